/*
 * Dialog fragment that browses directories from a start path. The current folder lives in the
 * folder field; each tap replaces it and rebuilds the list from entries(), and Choose passes
 * whatever folder is current at that moment. The path is saved with the instance state, so a
 * recreated dialog reopens at the folder last browsed. The host activity must implement Callback,
 * since Choose casts to it; dismissal is reported only when it does.
 */
package fennevio.apps.undelete.ui.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import fennevio.apps.undelete.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder chooser: lists the folders of the current folder ("..", then the sub-folders by name),
 * a tap opens one, Choose hands the current folder to the host activity's Callback, with a
 * "remember this folder" box.
 */
public class UFolderChooserDialog extends DialogFragment {

    public interface Callback {
        void onFolderChosen(UFolderChooserDialog dialog, File folder);

        void onFolderChooserDismissed(UFolderChooserDialog dialog);
    }

    private static final String KEY_PATH = "path";

    private File folder;
    private CheckBox rememberBox;

    public static UFolderChooserDialog show(FragmentActivity activity, String initialPath) {
        UFolderChooserDialog dialog = new UFolderChooserDialog();
        Bundle args = new Bundle();
        args.putString(KEY_PATH, initialPath);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "folder_chooser");
        return dialog;
    }

    public boolean shouldRememberFolder() {
        // False until onCreateDialog has made the box.
        return rememberBox != null && rememberBox.isChecked();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated dialog starts at the saved current folder rather than the path it was first
        // shown with; with no path at all it starts at /.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        folder = new File(state.getString(KEY_PATH, "/"));

        final ListView list = new ListView(getActivity());
        rememberBox = new CheckBox(getActivity());
        rememberBox.setText(R.string.remember_folder);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 lets the list take all the space left above the check box.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(rememberBox);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(folder.getAbsolutePath())
                .setView(layout)
                .setPositiveButton(R.string.choose_folder, (d, which) -> ((Callback) getActivity()).onFolderChosen(this, folder))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, entries()));
        list.setOnItemClickListener((parent, view, position, id) -> {
            File parentFolder = folder.getParentFile();
            // Position 0 is ".." only when the folder has a parent: at /x, position 0 opens / and
            // a tap on y opens /x/y. At /, which has no "..", position 0 opens the first
            // sub-folder.
            folder = position == 0 && parentFolder != null ? parentFolder : new File(folder, (String) parent.getItemAtPosition(position));
            dialog.setTitle(folder.getAbsolutePath());
            // A fresh adapter lists the new folder; the title was updated just above to match.
            list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, entries()));
        });
        return dialog;
    }

    private List<String> entries() {
        List<String> names = new ArrayList<>();
        if (folder.getParentFile() != null)
            names.add("..");
        // listFiles returns null for a folder it cannot read, which leaves only ".." in the list,
        // or nothing at /.
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs != null) {
            String[] sorted = new String[dirs.length];
            for (int i = 0; i < dirs.length; i++)
                sorted[i] = dirs[i].getName();
            // Case-insensitive, so "alpha", "Beta", "gamma" keep that order instead of capitals
            // sorting first.
            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            names.addAll(Arrays.asList(sorted));
        }
        return names;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PATH, folder.getAbsolutePath());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof Callback)
            ((Callback) getActivity()).onFolderChooserDismissed(this);
    }
}
