/*
 * Exercises the form selection screen end to end under Robolectric: each test signs in through the
 * real login screen, waits for the forced sync work, then reads the laid-out rows of a tab's
 * RecyclerView, where tab 0 lists templates and tabs 1 and 2 list tasks. Helpers change state from
 * several sides: database writes through put, local form rows through the ContentResolver, shared
 * preferences, and connectivity through the ConnectivityManager shadow and its callbacks. Reads
 * that the app exposes no other way go through reflection, into the database object's tree and the
 * forms provider's SQLite helper. Every test starts from a fresh launch, since the base class
 * resets process state after each one.
 */
package com.evnerel.nuftechforms;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evnerel.nuftechforms.activities.FirebaseLoginActivity;
import com.evnerel.nuftechforms.activities.FormListActivity;
import com.evnerel.nuftechforms.activities.FormSelectActivity;
import com.evnerel.nuftechforms.activities.UploadQueueActivity;
import com.evnerel.nuftechforms.fragments.TemplateListFragment;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.LocalStorageController;
import com.evnerel.nuftechforms.model.Template;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.sync.FormContract;
import com.evnerel.nuftechforms.util.ModelUtils;
import com.evnerel.nuftechforms.util.ParamUtils;
import com.evnerel.nuftechforms.util.PreferenceKeys;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 5: the form list, the sync of templates and tasks, and the upload queue. */
public class FormListTest extends AppTestCase {

    /**
     * Root of the organisation's tasks; every task path that put and db use is built on it.
     */
    private static final String TASKS = "organisations/org-acme/tasks/";

    // Job 1: the sign-in sync stores the published forms, analysed, and the New Form tab lists them.
    @Test
    public void signInSyncFillsNewFormTab() {
        // signIn has already waited for the sync, so the rows can be read at once and come in name
        // order.
        FormSelectActivity list = signIn();
        assertEquals(asList("Meter Reading", "Site Inspection"), rows(list, 0));
        for (String name : rows(list, 0)) {
            assertEquals(View.GONE, row(list, 0, name).findViewById(R.id.listitem_template_isLoading).getVisibility());
            assertEquals(View.GONE, row(list, 0, name).findViewById(R.id.listitem_template_draft).getVisibility());
        }
        IForm stored = stored("101");
        assertEquals("Site Inspection", stored.getName());
        // The stored copy of form 101, not the server's, must carry flowController with the value
        // visSwitch1 on its site-accessible element.
        assertTrue(ParamUtils.HasValue(ModelUtils.findElement(stored, "site-accessible"), "flowController", "visSwitch1"));
    }

    // Job 1: drafts by setting, deleted never, changed dates re-download, server removals and a new version.
    @Test
    public void syncFollowsServerAndSettings() throws Exception {
        FormSelectActivity list = signIn();
        // Both forms' downloaded data is kept before the local rows are swapped below.
        String siteData = formData("101");
        String meterData = formData("102");
        // Each row holds the other form; only 101's date differs from the server's.
        update("101", values("formData", meterData, "updated", "1"));
        update("102", values("formData", siteData));
        // commit, not apply, so the setting is written before the sync triggered by the pull reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("pref_show_draft", true).commit();
        pull(list, 0);
        waitForSync();
        assertEquals(asList("Meter Reading", "Site Inspection", "Vehicle Check"), rows(list, 0));
        assertEquals(View.VISIBLE, row(list, 0, "Vehicle Check").findViewById(R.id.listitem_template_draft).getVisibility());
        assertEquals("Site Inspection", stored("101").getName());
        // 102 still holds the other form's data, which shows the sync leaves a form with an
        // unchanged date alone.
        assertEquals("Site Inspection", stored("102").getName());
        List<IPage> pages = stored("103").getPages();
        assertTrue(ParamUtils.HasValue(pages.get(pages.size() - 1), "type", "confirmation"));

        // A form the server no longer lists, then the app starts again after an update.
        ContentValues retired = values("form_id", "999", "name", "Retired Form", "status", "PUBLISHED", "updated", "1", "filename", "999", "formData", siteData);
        // A stored row the server no longer lists, so the sync has to remove it.
        resolver().insert(FormContract.FormMeta.CONTENT_URI, retired);
        // With the stored version set to 0, the next start counts as the first after an update.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putInt(PreferenceKeys.CURRENT_VERSION, 0).commit();
        // The login screen signs the stored user in and finishes on its own, with no credentials
        // typed.
        FirebaseLoginActivity login = startNext(launch(), FirebaseLoginActivity.class);
        waitFor("the stored user to sign in", login::isFinishing);
        waitForSync();
        assertFalse(LocalStorageController.get().hasIndexString("999"));
        // After the version change 102 gets its own data back, although its date never differed.
        assertEquals("Meter Reading", stored("102").getName());
        // Drafts are still on from above, so the draft form stays listed.
        assertEquals(asList("Meter Reading", "Site Inspection", "Vehicle Check"), rows(list, 0));
    }

    // Job 2: Alice's tasks by status, nobody else's, and live changes.
    @Test
    public void tasksFollowTheDatabase() {
        FormSelectActivity list = signIn();
        // Task rows come from database listeners, so they are waited for rather than read at once.
        waitFor("the inbox", () -> rows(list, 1).equals(asList("Meter Reading")));
        assertEquals("MTR-0042", text(row(list, 1, "Meter Reading"), R.id.listitem_task_identMain));
        assertEquals("dave@example.com", text(row(list, 1, "Meter Reading"), R.id.listitem_task_startedBy));
        // Selecting the tab before reading its rows makes sure its page and view exist.
        tab(list, 2);
        waitFor("in progress", () -> rows(list, 2).equals(asList("Site Inspection")));
        assertEquals("Harbour Pumping Station", text(row(list, 2, "Site Inspection"), R.id.listitem_task_identMain));

        // A live status change moves the task from the inbox to the in-progress tab with no sync.
        put(TASKS + "t-alice-assigned/info/status", "INPROGRESS");
        waitFor("the task to move", () -> rows(list, 1).isEmpty() && rows(list, 2).size() == 2);
        // Clearing the user's read flag on the task drops it from the in-progress list.
        put(TASKS + "t-alice-assigned/info/users/u-alice/read", false);
        waitFor("the task to go", () -> rows(list, 2).equals(asList("Site Inspection")));
    }

    // Job 3: the search narrows both lists by name, ignoring case, as the text changes.
    @Test
    public void searchNarrowsBothLists() {
        FormSelectActivity list = signIn();
        // Waiting for the inbox row makes the task list non-empty, so the filter is seen to act on
        // both lists.
        waitFor("the inbox", () -> rows(list, 1).size() == 1);
        // menu idles the main looper first, so the toolbar menu has been inflated.
        android.view.MenuItem item = menu(list).findItem(R.id.forms_action_search);
        // The SearchView is only usable once its item has been expanded.
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // Submit is false, so the lists narrow on the text change alone; the mixed case shows case
        // is ignored.
        search.setQuery("sItE", false);
        assertEquals(asList("Site Inspection"), rows(list, 0));
        assertEquals(asList(), rows(list, 1));
        search.setQuery("METER", false);
        assertEquals(asList("Meter Reading"), rows(list, 0));
        assertEquals(asList("Meter Reading"), rows(list, 1));
    }

    // Job 4: refresh from the menu submits PRESUBMIT tasks and syncs, shown in the status bar; a pull syncs too.
    @Test
    public void refreshAndPullSyncNow() throws Exception {
        FormSelectActivity list = signIn();
        // PRESUBMIT takes the task out of the inbox, which is waited on before the refresh.
        put(TASKS + "t-alice-assigned/info/status", "PRESUBMIT");
        waitFor("the inbox to empty", () -> rows(list, 1).isEmpty());
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("pref_show_draft", true).commit();
        // Holding a transaction on the provider's database keeps the background sync waiting at
        // its first read, so the status bar stays up while the test checks it.
        SQLiteDatabase forms = formsDatabase();
        forms.beginTransaction();
        try {
            menu(list).performIdentifierAction(R.id.action_refresh, 0);
            // The PRESUBMIT task is already SUBMITTED right after the menu action, before any
            // wait, so the refresh submits it itself.
            assertEquals("SUBMITTED", db(TASKS + "t-alice-assigned/info/status"));
            View bar = list.findViewById(R.id.formselect_statusbar);
            waitFor("the status bar", () -> bar.getVisibility() == View.VISIBLE);
            assertEquals("Syncing", text(bar, R.id.formselect_statusbar_text));
            bar.findViewById(R.id.formselect_statusbar_dismiss).performClick();
            // Idling runs the hide that the dismiss click posts.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, bar.getVisibility());
        } finally {
            // Ending without marking success rolls back, but nothing was written here; it just
            // lets the waiting sync go on.
            forms.endTransaction();
        }
        waitForSync();
        assertEquals(asList("Meter Reading", "Site Inspection", "Vehicle Check"), rows(list, 0));

        // With drafts turned off, a pull on the task tab syncs as well and the draft form leaves
        // the template list.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("pref_show_draft", false).commit();
        pull(list, 1);
        waitForSync();
        assertEquals(asList("Meter Reading", "Site Inspection"), rows(list, 0));
    }

    // Job 5: without a network both lists show the offline header and refresh says why nothing syncs.
    @Test
    public void offlineListsShowHeader() {
        FormSelectActivity list = signIn();
        goOffline();
        String header = list.getString(R.string.offline_header);
        // The header is the first row, ahead of the templates.
        assertEquals(asList(header, "Meter Reading", "Site Inspection"), rows(list, 0));
        waitFor("the inbox", () -> rows(list, 1).equals(asList(header, "Meter Reading")));
        menu(list).performIdentifierAction(R.id.action_refresh, 0);
        // Refresh checks the network first and gives this toast instead of syncing.
        assertEquals("Couldn't refresh - no network detected", ShadowToast.getTextOfLatestToast());
    }

    // Job 6: the menu opens the upload queue, which lists PENDING tasks with their upload percentage.
    @Test
    public void uploadQueueShowsProgress() {
        // Set before sign-in, so the queue has the task from its first load.
        put(TASKS + "t-alice-inprogress/info/status", "PENDING");
        // One uploaded photo and one with a blank remote path: 1 of 2 done, which the queue shows
        // as 50%.
        addPhotos("t-alice-inprogress", "file:///photos/a.jpg", "");
        FormSelectActivity list = signIn();
        menu(list).performIdentifierAction(R.id.action_upload_progress, 0);
        UploadQueueActivity queue = startNext(list, UploadQueueActivity.class);
        assertEquals("Upload queue", queue.getTitle().toString());
        waitFor("the queue", () -> rows(queue, 0).equals(asList("Site Inspection")));
        assertEquals("UPLOADING: 50%", text(row(queue, 0, "Site Inspection"), R.id.listitem_task_identSub));
        // The other tablet finishes the second photo.
        put(TASKS + "t-alice-inprogress/fields/site-photos/assets/1709630000001_1/remotePath", "file:///photos/b.jpg");
        // The put above gives the second asset, key 1709630000001_1 from addPhotos, its remote
        // path, so every photo is up and the task is submitted.
        waitFor("the task to leave the queue", () -> rows(queue, 0).isEmpty());
        assertEquals("SUBMITTED", db(TASKS + "t-alice-inprogress/info/status"));
    }

    // Job 7: the returned task gets the snackbar; letting it go submits every PRESUBMIT task.
    @Test
    public void submittedTaskGoesWhenSnackbarTimesOut() {
        put(TASKS + "t-alice-inprogress/info/status", "PRESUBMIT");
        put(TASKS + "t-alice-assigned/info/status", "PRESUBMIT");
        // A single photo that is still uploading.
        addPhotos("t-alice-inprogress", "");
        FormSelectActivity list = signIn();
        // The return makes the list show the submit snackbar for this task.
        returnFromForm(list, "t-alice-inprogress");
        assertEquals("Submitting form", text(list.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
        // Advancing the paused main looper's clock five seconds lets the snackbar time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The returned task, with its photo still uploading, goes to PENDING; the other, with no
        // assets, is submitted.
        assertEquals("PENDING", db(TASKS + "t-alice-inprogress/info/status"));
        assertEquals("SUBMITTED", db(TASKS + "t-alice-assigned/info/status"));
    }

    // Slip: dismissing the snackbar after Undo submitted the task all the same.
    @Test
    public void undoKeepsTaskInProgress() {
        put(TASKS + "t-alice-inprogress/info/status", "PRESUBMIT");
        FormSelectActivity list = signIn();
        returnFromForm(list, "t-alice-inprogress");
        // Undo, then the same timeout as above, must not submit the task.
        list.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("INPROGRESS", db(TASKS + "t-alice-inprogress/info/status"));
        tab(list, 2);
        waitFor("in progress", () -> rows(list, 2).equals(asList("Site Inspection")));
    }

    // Slip: with the offline header shown, a downloaded template refreshed the row above its own.
    @Test
    public void downloadUnderOfflineHeaderClearsItsSpinner() {
        FormSelectActivity list = signIn();
        // The stored form is kept to be handed back later as the downloaded one.
        IForm meter = stored("102");
        // With its data emptied, row 102 shows as loading once the templates are reloaded.
        update("102", values("formData", ""));
        // Offline, the header sits above the rows, so each row's adapter position is shifted by
        // one.
        goOffline();
        // What the sync does after its merge, then once the form is stored.
        ApplicationController.get().getTemplatesDatastore().loadTemplates();
        waitFor("the spinner", () -> row(list, 0, "Meter Reading").findViewById(R.id.listitem_template_isLoading).getVisibility() == View.VISIBLE);
        // The spinner must clear on the Meter Reading row itself, not on the row above it.
        ApplicationController.get().getTemplatesDatastore().templateDownloaded(meter);
        waitFor("the spinner to go", () -> row(list, 0, "Meter Reading").findViewById(R.id.listitem_template_isLoading).getVisibility() == View.GONE);
    }

    // Slip: a template stored after the New Form page got its list but before it made its view crashed the
    // list. No screen path here leaves a page in that state, so the page is driven as its activity drives it.
    @Test
    public void templateStoredBeforeThePageMadeItsViewIsShownWithIt() {
        FormSelectActivity list = signIn();
        List<Template> templates = ApplicationController.get().getTemplatesDatastore().getTemplates();
        TemplateListFragment page = TemplateListFragment.newInstance("New Form", null);
        // The page gets its list and a change while it still has no view.
        page.updateItems(new ArrayList<>(templates));
        page.notifyItemChanged(templates.get(0));
        // commitNow attaches the page and makes its view at once; the count of 2 matches the
        // published templates.
        list.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        assertEquals(2, ((RecyclerView) page.getView().findViewById(R.id.list)).getAdapter().getItemCount());
    }

    // Slip: the system tells of a lost network on its own thread, and the list's rows changed before the
    // list was told, so the next frame showed a row twice.
    @Test
    public void networkLostOnTheSystemThreadChangesTheListOnItsOwn() throws Exception {
        FormSelectActivity list = signIn();
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);
        Thread system = new Thread(() -> {
            // A copy is walked, so a callback that registers or unregisters does not change the
            // list under the loop.
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
        });
        system.start();
        // The join makes sure every callback has run before the list is read.
        system.join();
        // Before the main looper runs, the rows must not have changed yet.
        assertEquals(asList("Meter Reading", "Site Inspection"), rows(list, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(list.getString(R.string.offline_header), "Meter Reading", "Site Inspection"), rows(list, 0));
    }

    private static FormSelectActivity signIn() {
        FormSelectActivity list = signInToFormList();
        // Each test starts only after the sync that sign-in triggers has ended.
        waitForSync();
        return list;
    }

    /** Waits until the sync requested last (the forced one-time work) has run. */
    private static void waitForSync() {
        waitFor("the sync", () -> {
            try {
                // get blocks on the future; an empty list counts as done, and any finished state,
                // even failed or cancelled, ends the wait.
                for (WorkInfo info : WorkManager.getInstance().getWorkInfosForUniqueWork("FORM_SYNC_TASK_FORCED").get()) {
                    if (!info.getState().isFinished()) return false;
                }
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The form screen's return after a submit, as onNewIntent gets it. */
    private static void returnFromForm(FormSelectActivity list, String taskId) {
        // These flags deliver the intent to the running list through onNewIntent rather than a new
        // activity.
        Intent intent = new Intent(list, FormSelectActivity.class).putExtra("SubmittedTaskId", taskId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, new intent, resume is the order Android uses for a single-top activity.
        instrumentation.callActivityOnPause(list);
        instrumentation.callActivityOnNewIntent(list, intent);
        instrumentation.callActivityOnResume(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.view.Menu menu(FormSelectActivity list) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) list.findViewById(R.id.formselect_toolbar)).getMenu();
    }

    private static Fragment page(FormListActivity activity, int tab) {
        // The tag that FragmentPagerAdapter gives each page: the pager's id and the position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.formselect_pager + ":" + tab);
    }

    private static void tab(FormSelectActivity list, int tab) {
        ((com.google.android.material.tabs.TabLayout) list.findViewById(R.id.formselect_tablayout)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pull on a list: the listener the list gave its SwipeRefreshLayout. */
    private static void pull(FormListActivity activity, int tab) throws Exception {
        // The listener field is private; calling onRefresh directly skips the swipe gesture and
        // its animation.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page(activity, tab).getView())).onRefresh();
    }

    /** The rows a list shows, laid out: each row's name, or the offline header's text. */
    private static List<View> rowViews(FormListActivity activity, int tab) {
        RecyclerView list = page(activity, tab).getView().findViewById(R.id.list);
        // An exact 480 by 4000 size lays out and binds every row that fits; only those rows become
        // children, so rows past that height would not be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> rows(FormListActivity activity, int tab) {
        List<String> names = new ArrayList<>();
        for (View row : rowViews(activity, tab)) names.add(name(row));
        return names;
    }

    private static View row(FormListActivity activity, int tab, String name) {
        for (View row : rowViews(activity, tab)) {
            // The first row whose name matches exactly is returned.
            if (name.equals(name(row))) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static String name(View row) {
        View name = row.findViewById(R.id.listitem_template_name);
        if (name == null) name = row.findViewById(R.id.listitem_task_name);
        // A row with neither name view is taken to be the offline header, whose root is a
        // TextView.
        return ((TextView) (name == null ? row : name)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void goOffline() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network plus each callback's onLost is how the app is told the network is
        // gone.
        shadowOf(manager).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // Idling lets the list apply the change on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void put(String path, Object value) {
        // setValue is asynchronous and is not waited on; callers wait for its effect instead.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** Photos on the task's site-photos field, taken on another tablet; a blank remote path is still uploading. */
    private static void addPhotos(String task, String... remotePaths) {
        // Keys are 170963000000 followed by the index, an underscore and the index, so the second
        // photo's key is 1709630000001_1.
        for (int i = 0; i < remotePaths.length; i++) {
            Map<String, Object> asset = new HashMap<>();
            asset.put("assetType", "PHOTO");
            asset.put("filename", "p" + i + ".jpg");
            asset.put("localPath", "/photos/p" + i + ".jpg");
            asset.put("remotePath", remotePaths[i]);
            asset.put("sourceDevice", "other-tablet");
            put(TASKS + task + "/fields/site-photos/assets/170963000000" + i + "_" + i, asset);
        }
    }

    /** Reads the database stand-in's tree. */
    private static Object db(String path) {
        try {
            java.lang.reflect.Field root = FirebaseDatabase.class.getDeclaredField("mRoot");
            root.setAccessible(true);
            Object node = root.get(FirebaseDatabase.getInstance());
            // Each path segment steps one map deeper; any missing segment or non-map node gives
            // null.
            for (String key : path.split("/")) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            return node;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static IForm stored(String id) {
        try {
            // Any failure to load the form fails the test with the form id in the message.
            return LocalStorageController.get().getForm(id);
        } catch (Exception e) {
            throw new AssertionError("form " + id + " not stored", e);
        }
    }

    private static String formData(String id) {
        // The filename column holds the form id; the row must exist, or moveToFirst leaves no row
        // to read.
        try (Cursor c = resolver().query(FormContract.FormMeta.CONTENT_URI, new String[]{"formData"}, "filename=?", new String[]{id}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static void update(String id, ContentValues values) {
        resolver().update(FormContract.FormMeta.CONTENT_URI, values, "filename=?", new String[]{id});
    }

    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        // Arguments are taken as name and value pairs, so an odd count throws on the last name.
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    /** The forms provider's database, to hold a sync at its first read while the test looks. */
    private static SQLiteDatabase formsDatabase() throws Exception {
        // The provider runs in the same process, so its object can be reached and its helper field
        // read by reflection.
        Object provider = resolver().acquireContentProviderClient(FormContract.CONTENT_AUTHORITY).getLocalContentProvider();
        java.lang.reflect.Field helper = provider.getClass().getDeclaredField("mDatabaseHelper");
        helper.setAccessible(true);
        return ((SQLiteOpenHelper) helper.get(provider)).getWritableDatabase();
    }
}
