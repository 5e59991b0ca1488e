/*
 * Stacks a RecyclerView and two spinners in one FrameLayout: the centred spinner is shown from the
 * start and the bottom one is hidden. The setters forward layout manager, adapter and decorations
 * to the inner list, and getRecyclerView() exposes it for everything else.
 */
package tiny.lib.views.recycler.superrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A RecyclerView with a progress indicator shown while the list loads, and one at the bottom
 * while more items load.
 */
public class SuperRecyclerView extends FrameLayout {
    private final RecyclerView recyclerView;
    private final ProgressBar progress;
    private final ProgressBar moreProgress;

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        // Added first, so the spinners added after it draw on top of it.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(context);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        moreProgress = new ProgressBar(context);
        // Starts hidden, unlike the centred spinner.
        moreProgress.setVisibility(View.GONE);
        addView(moreProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void hideProgress() {
        // GONE rather than INVISIBLE, though as a FrameLayout child it frees no space for the
        // list.
        progress.setVisibility(View.GONE);
    }

    public void hideMoreProgress() {
        moreProgress.setVisibility(View.GONE);
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        // The inner list lays out no items until a layout manager is set.
        recyclerView.setLayoutManager(manager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }
}
