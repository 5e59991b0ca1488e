/*
 * Builds real SQLite databases in temporary app data folders and deletes three rows with
 * secure_delete off, so that SQLite does not zero the deleted content. Each test then opens
 * AppDataRestoreActivity for a restore type and checks that only those deleted rows are listed,
 * grouped, exported to HTML, previewed and shared. makeApp writes the database and a matching
 * PackageInfo. open starts the activity with the restore type, root flag and package extras, then
 * waits until no progress dialog is showing. groups and expected turn the adapter's contents and
 * the known answer into maps that compare regardless of order. Type 0 is the call log, read with
 * root; types 1 to 3 are message sources grouped by contact.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.ui.AppDataRestoreActivity;
import fennevio.apps.undelete.ui.HtmlPreviewActivity;
import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.ui.fragments.SmsExportSelectFragment;
import fennevio.apps.undelete.util.AppEvents;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tiny.root.rt.ServiceManagerShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class AppDataRestoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * makeApp takes the table name as the third space-separated word, so every schema must start
     * with "CREATE TABLE <name> " and use single spaces.
     */
    private static final String SMS = "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
        + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
        + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
        + " error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)";
    private static final String CALLS = "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
        + " presentation INTEGER NOT NULL DEFAULT 1, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT,"
        + " numbertype INTEGER, numberlabel TEXT, countryiso TEXT, is_read INTEGER)";
    /**
     * key_remote_jid and key_id are NOT NULL, so the matching insert must supply both; it passes a
     * fixed 'k' for key_id.
     */
    private static final String WHATSAPP = "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " key_remote_jid TEXT NOT NULL, key_from_me INTEGER, key_id TEXT NOT NULL, status INTEGER, needs_push INTEGER,"
        + " data TEXT, timestamp INTEGER, media_url TEXT, media_mime_type TEXT, media_size INTEGER, media_name TEXT,"
        + " media_caption TEXT, latitude REAL, longitude REAL, received_timestamp INTEGER, raw_data BLOB, starred INTEGER)";
    /**
     * The date column is declared LONG, which SQLite treats with numeric affinity, so the long
     * values are stored as integers.
     */
    private static final String VIBER = "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
        + " person INTEGER, date LONG, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER DEFAULT 0,"
        + " body TEXT, description TEXT, conversation_id INTEGER)";

    /** Rows 2, 4 and 6 are deleted: the first two from contact 1, the third from contact 2. */
    private static final int[] CONTACT = {0, 1, 1, 2, 1, 1, 2, 2};

    /** The app's data folder with its database: seven rows of which 2, 4 and 6 are deleted. */
    private PackageInfo makeApp(String dbName, String schema, String insert, String[] numbers) throws Exception {
        // A fresh folder on each call, so several apps in one test do not share a database.
        File dataDir = tmp.newFolder();
        // Follows the dataDir/databases/<name> layout, where the restore screen looks for the
        // database.
        File dbFile = new File(new File(dataDir, "databases"), dbName);
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL(schema);
        for (int i = 1; i <= 7; i++) {
            boolean deleted = i == 2 || i == 4 || i == 6;
            // Every insert takes exactly three parameters in this order: number, subject text
            // ("gone i" or "kept i") and a value that is distinct for each row.
            db.execSQL(insert, new Object[] {numbers[CONTACT[i] - 1], (deleted ? "gone " : "kept ") + i, 1700000000000L + i});
        }
        db.beginTransaction();
        Cursor c = db.rawQuery("PRAGMA secure_delete = 0", null);
        c.moveToFirst();
        c.close();
        // Deletes rows 2, 4 and 6, whose content then stays only in free space in the database
        // file.
        db.execSQL("DELETE FROM " + schema.split(" ")[2] + " WHERE _id IN (2, 4, 6)");
        db.setTransactionSuccessful();
        db.endTransaction();
        // Closing writes the database to the file before the restore code reads it.
        db.close();

        PackageInfo info = new PackageInfo();
        // The name is derived from the file, for example mmssms.db becomes app.mmssms_db, so each
        // database gets a different package.
        info.packageName = "app." + dbName.replace('.', '_');
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.dataDir = dataDir.getPath();
        info.applicationInfo.nonLocalizedLabel = "Chats";
        return info;
    }

    /**
     * type chooses the source (0 call log, 1 to 3 message sources), and root chooses whether the
     * storage service reads the file.
     */
    private static BaseRestoreSupportFragment open(int type, boolean root, PackageInfo info) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDataRestoreActivity.class)
            .putExtra(AppEvents.Companion.getEXTRA_RESTORE_TYPE(), type)
            .putExtra(AppEvents.Companion.getEXTRA_USE_ROOT(), root)
            .putExtra(AppEvents.Companion.getEXTRA_PACKAGE_INFO(), info);
        AppDataRestoreActivity activity = Robolectric.buildActivity(AppDataRestoreActivity.class, intent).setup().get();
        // The cast fails at once if the activity put a different fragment in mainFrame.
        BaseRestoreSupportFragment fragment =
            (BaseRestoreSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        // Loading runs behind a progress dialog, so the list is complete once no such dialog is
        // showing.
        waitWhile(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) return true;
            }
            return false;
        });
        return fragment;
    }

    private static void waitWhile(java.util.function.BooleanSupplier busy) throws InterruptedException {
        // Twenty-second deadline; the do-while idles the looper at least once before the first
        // check.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Reached only when busy still holds at the deadline.
        fail("timed out");
    }

    /** The listed messages: group key to the subjects in it. */
    private static Map<String, Set<String>> groups(MessageRestoreFragment fragment) {
        // A TreeMap and sets of subjects make the comparison ignore both group order and row
        // order.
        Map<String, Set<String>> out = new TreeMap<>();
        for (CellGroup g : fragment.getAdapter().getGroups()) {
            Set<String> subjects = new HashSet<>();
            for (ValueSource cell : g.getItems()) subjects.add(fragment.getCellSubject(cell).toString());
            out.put(g.getKey(), subjects);
        }
        return out;
    }

    /**
     * From CONTACT, the deleted rows 2 and 4 belong to key1 and row 6 to key2; kept rows must not
     * appear at all.
     */
    private static Map<String, Set<String>> expected(String key1, String key2) {
        Map<String, Set<String>> out = new TreeMap<>();
        out.put(key1, new HashSet<>(java.util.Arrays.asList("gone 2", "gone 4")));
        out.put(key2, new HashSet<>(java.util.Arrays.asList("gone 6")));
        return out;
    }

    /**
     * Each source lists exactly its deleted rows: messages grouped by contact (WhatsApp by the number
     * of the jid), the call log flat, read through the storage service.
     */
    @Test
    public void eachSourceListsItsDeletedRows() throws Exception {
        String[] numbers = {"+15550101", "+15550202"};
        PackageInfo sms = makeApp("mmssms.db", SMS, "INSERT INTO sms (thread_id, address, body, date, type) VALUES (1, ?, ?, ?, 1)", numbers);
        assertEquals(expected("+15550101", "+15550202"), groups((MessageRestoreFragment) open(1, false, sms)));

        PackageInfo whatsApp = makeApp("msgstore.db", WHATSAPP,
            "INSERT INTO messages (key_remote_jid, key_from_me, key_id, data, timestamp) VALUES (?, 0, 'k', ?, ?)",
            new String[] {"15550101@s.whatsapp.net", "15550202@s.whatsapp.net"});
        assertEquals(expected("15550101", "15550202"), groups((MessageRestoreFragment) open(2, false, whatsApp)));

        PackageInfo viber = makeApp("viber_messages", VIBER,
            "INSERT INTO messages (address, body, date, type) VALUES (?, ?, ?, 1)", numbers);
        assertEquals(expected("+15550101", "+15550202"), groups((MessageRestoreFragment) open(3, false, viber)));

        PackageInfo calls = makeApp("calllog.db", CALLS,
            "INSERT INTO calls (number, name, date, duration, type) VALUES (?, ?, ?, 42, 2)", numbers);
        // The call log is read with root through the storage service and listed flat, without
        // groups.
        BaseRestoreSupportFragment callLog = open(0, true, calls);
        RecyclerView list = ((tiny.lib.views.recycler.superrecyclerview.SuperRecyclerView) callLog.getView().findViewById(R.id.itemsView)).getRecyclerView();
        Map<String, Integer> titles = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A fresh holder is bound for every position, so the titles are read even for rows
            // that were never laid out.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            titles.merge(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString(), 1, Integer::sum);
        }
        Map<String, Integer> want = new HashMap<>();
        // The name column holds the "gone i" text, but the titles are expected to be the formatted
        // numbers: two calls from the first number (rows 2 and 4) and one from the second (row 6).
        want.put(callLog.formatPhoneNumberLocale(numbers[0]), 2);
        want.put(callLog.formatPhoneNumberLocale(numbers[1]), 1);
        assertEquals(want, titles);
    }

    /** The deleted messages of one contact are told apart in the list: each row has its own id. */
    @Test
    public void rowsOfOneContactHaveTheirOwnIds() throws Exception {
        PackageInfo sms = makeApp("mmssms.db", SMS, "INSERT INTO sms (thread_id, address, body, date, type) VALUES (1, ?, ?, ?, 1)",
            new String[] {"+15550101", "+15550202"});
        MessageRestoreFragment.MessageExpandableItemAdapter adapter = ((MessageRestoreFragment) open(1, false, sms)).getAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            Set<Long> ids = new HashSet<>();
            // Collects each group's child ids; a repeated id would make the set smaller than the
            // child count.
            for (int c = 0; c < adapter.getChildCount(g); c++) ids.add(adapter.getChildId(g, c));
            assertEquals(adapter.getChildCount(g), ids.size());
        }
    }

    /** Two selected messages, saved from the selection bar, become one HTML page, which the preview screen then shows. */
    @Test
    public void exportingTwoSmsWritesAPageAndOpensIt() throws Exception {
        PackageInfo sms = makeApp("mmssms.db", SMS, "INSERT INTO sms (thread_id, address, body, date, type) VALUES (1, ?, ?, ?, 1)",
            new String[] {"+15550101", "+15550202"});
        MessageRestoreFragment fragment = (MessageRestoreFragment) open(1, false, sms);
        RecyclerView list = fragment.getRecyclerView();
        // Finds the group holding rows 2 and 4; if no group has that key, the list lookup runs
        // past its end and throws.
        int group = 0;
        while (!fragment.getAdapter().getGroups().get(group).getKey().equals("+15550101")) group++;
        // Binds a group holder by hand so its select box exists whether or not the list has laid
        // it out.
        MessageRestoreFragment.GroupViewHolder holder = fragment.getAdapter().onCreateGroupViewHolder(list, 0);
        fragment.getAdapter().onBindGroupViewHolder(holder, group, 0);
        // Selecting the group selects both of its messages.
        holder.getSelectCheck().performClick();

        // Save in the action mode that the selection started, as a tap on it in its menu.
        fragment.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_save_menu, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The save item shows the export choice as a fragment found by its tag.
        SmsExportSelectFragment choice = (SmsExportSelectFragment) fragment.getActivity().getSupportFragmentManager()
            .findFragmentByTag(SmsExportSelectFragment.Companion.getTag());
        Preference toFile = choice.getPrefItemRestoreToFile();
        // Calls the click listener directly instead of going through the preference screen.
        toFile.getOnPreferenceClickListener().onPreferenceClick(toFile);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        // The export runs in the background, and the preview is started only when the page is
        // written.
        waitWhile(() -> (started[0] = shadowOf(fragment.getActivity()).getNextStartedActivity()) == null);

        assertEquals(HtmlPreviewActivity.class.getName(), started[0].getComponent().getClassName());
        File page = new File(started[0].getStringExtra(AppEvents.Companion.getEXTRA_FILE_PATH()));
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        int body = html.indexOf("<body>");
        assertTrue(html, html.startsWith("<!DOCTYPE html>") && body > html.indexOf("</head>"));
        // Both selected messages are in the body, and the other contact's row 6 is absent.
        assertTrue(html, html.indexOf("gone 2") > body && html.indexOf("gone 4") > body && !html.contains("gone 6"));
        // The page ends with a newline after the closing tags.
        assertTrue(html, html.endsWith("</body>\n</html>\n"));

        HtmlPreviewActivity preview = Robolectric.buildActivity(HtmlPreviewActivity.class, started[0]).setup().get();
        // The preview loads the written file through its file URI.
        assertEquals(Uri.fromFile(page).toString(), shadowOf(preview.getWebView()).getLastLoadedUrl());
    }

    /** The deleted calls, saved from the selection bar, become a page whose every div is closed. */
    @Test
    public void exportingCallsWritesAPageWithBalancedMarkup() throws Exception {
        PackageInfo calls = makeApp("calllog.db", CALLS,
            "INSERT INTO calls (number, name, date, duration, type) VALUES (?, ?, ?, 42, 2)", new String[] {"+15550101", "+15550202"});
        CallLogRestoreFragment fragment = (CallLogRestoreFragment) open(0, true, calls);
        RecyclerView list = ((tiny.lib.views.recycler.superrecyclerview.SuperRecyclerView) fragment.getView().findViewById(R.id.itemsView)).getRecyclerView();
        // Clicking a row starts selection and the action mode whose save item is used next.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        fragment.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_save_menu, 0);
        shadowOf(Looper.getMainLooper()).idle();
        CallLogRestoreFragment.ExportSelectFragment choice = (CallLogRestoreFragment.ExportSelectFragment) fragment.getActivity()
            .getSupportFragmentManager().findFragmentByTag(CallLogRestoreFragment.ExportSelectFragment.Companion.getTAG());
        Preference toFile = choice.getPrefItemRestoreToFile();
        toFile.getOnPreferenceClickListener().onPreferenceClick(toFile);
        Intent[] started = new Intent[1];
        waitWhile(() -> (started[0] = shadowOf(fragment.getActivity()).getNextStartedActivity()) == null);

        String html = new String(Files.readAllBytes(new File(started[0].getStringExtra(AppEvents.Companion.getEXTRA_FILE_PATH())).toPath()),
            StandardCharsets.UTF_8);
        // With limit -1, split keeps empty trailing pieces, so each piece count is occurrences
        // plus one; "</div>" never matches "<div", so equal counts mean every div is closed.
        assertEquals(html, html.split("<div", -1).length, html.split("</div>", -1).length);
    }

    /** The preview's share item hands the page over as the stream that a share target reads. */
    @Test
    public void thePreviewSharesThePage() throws Exception {
        // An empty page is enough, since only the share intent is checked.
        File page = tmp.newFile("chats.html");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlPreviewActivity.class)
            .putExtra(AppEvents.Companion.getEXTRA_FILE_PATH(), page.getPath());
        HtmlPreviewActivity preview = Robolectric.buildActivity(HtmlPreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the intent the share item offers its targets (its model's class is not public)
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
            ReflectionHelpers.ClassParameter.from(Context.class, preview), ReflectionHelpers.ClassParameter.from(String.class, "export_share_history.xml"));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The stream extra and the intent's data point to the same page.
        assertEquals(share.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** An app without its database: the list stays empty and a message says the database is missing. */
    @Test
    public void missingDatabaseShowsEmptyListAndSaysSo() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        // A bare data folder with no databases subfolder.
        info.applicationInfo.dataDir = tmp.newFolder().getPath();

        MessageRestoreFragment fragment = (MessageRestoreFragment) open(2, false, info);

        assertTrue(fragment.getAdapter().getGroups().isEmpty());
        // Type 2 looks for msgstore.db, and the toast names that file.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_restore_no_database, "msgstore.db"),
            ShadowToast.getTextOfLatestToast());
    }
}
