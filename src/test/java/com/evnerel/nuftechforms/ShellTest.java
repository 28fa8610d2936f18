/*
 * Drives the app's start, sign-in, password reset, settings and sign-out flows under Robolectric
 * against stubbed Firebase services, asserting what each screen shows and which screen opens next.
 * Most tests start on the main screen, reach the login screen, and hand its finished result back
 * to the main screen before expecting the next activity, as a user moving between screens would.
 * Asynchronous work is observed by polling with waitFor or by flushing the main looper with idle.
 * FirebaseUI sign-in is split across openFirebaseUi and handBack, which share the recorded request
 * code, so openFirebaseUi must run first each time. Tests that replace static or global state put
 * it back in a finally block.
 */
package com.evnerel.nuftechforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnerel.nuftechforms.activities.FirebaseLoginActivity;
import com.evnerel.nuftechforms.activities.FormSelectActivity;
import com.evnerel.nuftechforms.activities.MainActivity;
import com.evnerel.nuftechforms.activities.SettingsActivity;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.NetworkController;
import com.evnerel.nuftechforms.model.Task;
import com.evnerel.nuftechforms.util.SyncedTime;
import com.firebase.ui.auth.StubSignInActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Issue 4: start, sign-in, settings and sign-out, each reached from the launcher as a user does. */
public class ShellTest extends AppTestCase {

    /**
     * Database path prefix for the organisation's tasks; tests append a task id and child keys to
     * reach single nodes such as a task's status.
     */
    private static final String TASKS = "organisations/org-acme/tasks/";
    /**
     * Request code of the latest FirebaseUI launch, written by openFirebaseUi and read by
     * handBack; it is stale until openFirebaseUi has run in the current test.
     */
    private int firebaseUiRequestCode;

    @Test
    public void launchOpensSignInAndChecksVersion() throws Exception {
        // Cleared first so the non-null check after launch proves this start created the time
        // sync, not an earlier test.
        setStatic(SyncedTime.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the launcher entry from the manifest, so the test also checks that the main
        // screen is what the device would open.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        startNext(main, FirebaseLoginActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue("a first start counts as a new version", prefs.getBoolean("pref_force_hard_refresh", false));
        assertNotNull("time sync started", readStatic(SyncedTime.class, "instance"));

        // Reset with commit, which writes synchronously, so the second launch starts from false
        // and the check after it shows a repeat start with the same version leaves the flag unset.
        prefs.edit().putBoolean("pref_force_hard_refresh", false).commit();
        startNext(launch(), FirebaseLoginActivity.class);
        assertFalse("same version again", prefs.getBoolean("pref_force_hard_refresh", false));
    }

    @Test
    public void emailSignInChecksFieldsAndCredentialsThenOpensFormList() {
        MainActivity main = launch();
        // With both fields empty both errors appear at once, so validation reports every field
        // rather than stopping at the first.
        FirebaseLoginActivity login = enterCredentials(main, "", "");
        assertEquals("Please enter an email address", error(login, R.id.emailError));
        assertEquals("Please enter a password", error(login, R.id.passError));
        // An address with no dot in its domain fails the format check even though the password is
        // filled.
        type(login, "carol@example", "x");
        assertEquals("Please enter a valid email address", error(login, R.id.emailError));
        type(login, "carol@example.com", "");
        assertEquals("Please enter a password", error(login, R.id.passError));
        // Flushes queued main-thread work before checking that none of the rejected inputs reached
        // authentication.
        idle();
        assertNull("nobody signed in", FirebaseAuth.getInstance().getCurrentUser());

        // A wrong password and an unknown account each surface as a toast while the login screen
        // stays open for another try.
        type(login, "alice@example.com", "wrong");
        waitForToast("Incorrect password entered.");
        type(login, "zed@example.com", "x");
        waitForToast("A user with that email was not found.");
        assertFalse(login.isFinishing());

        type(login, "alice@example.com", "alice-pass");
        // A good sign-in finishes the login screen; the form list then shows the expected title
        // and the account controller holds the fetched profile name.
        assertEquals("Acme Surveys", title(formListAfter(main, login)));
        assertEquals("Alice Able", ApplicationController.get().getAccountController().getCurrentUser().name);
    }

    @Test
    public void firebaseUiSignInSucceedsAndLeavingReturnsToForm() {
        MainActivity main = launch();
        FirebaseLoginActivity login = startNext(main, FirebaseLoginActivity.class);
        // The Google button starts FirebaseUI for a result; openFirebaseUi picks that launch up
        // and builds the stub screen.
        login.findViewById(R.id.googleSignInButton).performClick();
        StubSignInActivity google = openFirebaseUi(login);
        // Backing out of FirebaseUI gives a cancelled result; after handBack the controls come
        // back and the spinner hides without leaving the login screen.
        google.onBackPressed();
        handBack(google, login);
        idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_controls_layout).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_loading_spinner).getVisibility());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.googleSignInButton).performClick();
        google = openFirebaseUi(login);
        // Pressing the stub's button signs in; the test waits for the stub to finish so its result
        // is set before handBack delivers it.
        clickButton(google);
        waitFor("FirebaseUI to finish", google::isFinishing);
        handBack(google, login);
        assertEquals("Acme Surveys", title(formListAfter(main, login)));
        assertEquals("carol@example.com", ApplicationController.get().getAccountController().getCurrentUser().email);
    }

    @Test
    public void signedInUserGoesStraightToProfileFetch() {
        // Signing in before launch means the login screen needs no input and goes on to fetch the
        // profile and open the form list.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@example.com", "alice-pass");
        MainActivity main = launch();
        FirebaseLoginActivity login = startNext(main, FirebaseLoginActivity.class);
        assertEquals("Acme Surveys", title(formListAfter(main, login)));
    }

    @Test
    public void forgotPasswordSendsOnlyForValidKnownEmail() {
        FirebaseLoginActivity login = startNext(launch(), FirebaseLoginActivity.class);
        login.findViewById(R.id.forgot_password).performClick();
        // The reset dialog is an AppCompat dialog, not a framework AlertDialog, so it is taken
        // from ShadowDialog rather than ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.forgot_pass_email);
        TextInputLayout emailError = dialog.findViewById(R.id.forgot_pass_email_error);
        TextView text = dialog.findViewById(R.id.forgot_pass_text);
        TextView prompt = dialog.findViewById(R.id.forgot_pass_prompt);
        Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        send.performClick();
        assertEquals("Please enter an email address", emailError.getError().toString());
        // The email field stays enabled as long as no request was sent, so it serves as the check
        // that validation stopped the send.
        assertTrue("nothing sent", email.isEnabled());
        email.setText("alice@example");
        send.performClick();
        assertEquals("Please enter a valid email address", emailError.getError().toString());
        assertTrue("nothing sent", email.isEnabled());

        // A well-formed but unknown address reaches the service, and its error shows in the
        // dialog's text view.
        email.setText("zed@example.com");
        send.performClick();
        waitFor("the error", () -> text.getVisibility() == View.VISIBLE);
        assertEquals("A user with that email was not found.", text.getText().toString());

        // The trailing space shows surrounding whitespace does not fail validation; success hides
        // the send button and rewrites the prompt while the dialog stays open.
        email.setText("alice@example.com ");
        send.performClick();
        waitFor("the confirmation", () -> send.getVisibility() == View.GONE);
        assertTrue(prompt.getText().toString().startsWith("Ok, we sent you an email!"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void failedProfileFetchShowsDialogAndDismissShowsLoginButton() {
        MainActivity main = launch();
        // This account authenticates but its profile fetch fails, so the user is signed out again
        // and the login controls return.
        FirebaseLoginActivity login = enterCredentials(main, "bob@example.com", "bob-pass");
        String noAuth = login.getString(R.string.loginResult_fail_noAuth);
        waitForToast(noAuth);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_controls_layout).getVisibility());

        // Backing out returns the failure to the main screen, which shows the same message in an
        // alert; dismissing it reveals a login button that reopens the login screen.
        login.onBackPressed();
        returnResult(login, main);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(noAuth, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
        assertNull(ApplicationController.get().getAccountController().getCurrentUser());
        main.findViewById(R.id.login_button).performClick();
        startNext(main, FirebaseLoginActivity.class);
    }

    @Test
    public void offlineWithNoStoredUserFailsWithNoConnection() throws Exception {
        // Cleared here and again in finally, so the static is null on both sides of this test.
        setStatic(NetworkController.class, "CONNECTIVITY_MANAGER", null);
        try {
            // No active network makes the device look offline, and with no stored user the sign-in
            // fails with the no-connection message.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            FirebaseLoginActivity login = enterCredentials(launch(), "alice@example.com", "alice-pass");
            waitForToast(login.getString(R.string.loginResult_fail_noConnection));
            assertFalse(login.isFinishing());
        } finally {
            setStatic(NetworkController.class, "CONNECTIVITY_MANAGER", null);
        }
    }

    @Test
    public void settingsFromFormListMenuChangeThePreferences() {
        FormSelectActivity list = signInToFormList();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = startNext(list, SettingsActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Each switch click toggles its own preference: show-draft goes true, the photo switch
        // then turns on, and a second show-draft click turns that one back to false.
        settings.findViewById(R.id.settings_show_draft_switch).performClick();
        assertTrue(prefs.getBoolean("pref_show_draft", false));
        assertFalse(prefs.getBoolean("pref_save_photos_to_device", false));
        settings.findViewById(R.id.settings_save_photos_switch).performClick();
        settings.findViewById(R.id.settings_show_draft_switch).performClick();
        assertTrue(prefs.getBoolean("pref_save_photos_to_device", false));
        assertFalse(prefs.getBoolean("pref_show_draft", true));
    }

    @Test
    public void signOutRefusedWithUploadsQueuedAndAsksWithFormsInProgress() {
        MainActivity main = launch();
        FormSelectActivity list = formListAfter(main, enterCredentials(main, "alice@example.com", "alice-pass"));
        // Status node of the in-progress task, written directly to move the task between states.
        DatabaseReference status = FirebaseDatabase.getInstance().getReference(TASKS + "t-alice-inprogress/info/status");
        // Waits until the tasks datastore reflects the database before changing anything.
        waitFor("alice's tasks", () -> "INPROGRESS".equals(taskStatus("t-alice-inprogress")));
        // a photo still uploading from another device keeps the task queued (PENDING)
        Map<String, Object> photo = new HashMap<>();
        photo.put("assetType", "PHOTO");
        photo.put("localPath", "/sdcard/photo-1.jpg");
        photo.put("sourceDevice", "stub-device-2");
        FirebaseDatabase.getInstance().getReference(TASKS + "t-alice-inprogress/fields/site-photos/assets/photo-1").setValue(photo);
        status.setValue("PENDING");
        waitFor("the task to be queued", () -> "PENDING".equals(taskStatus("t-alice-inprogress")));
        // With the task queued, sign-out is refused with a toast and the user stays signed in.
        shadowOf(list).clickMenuItem(R.id.action_sign_out);
        assertEquals("Cannot sign out - there are still forms waiting to be uploaded. Try refreshing first.", ShadowToast.getTextOfLatestToast());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        status.setValue("INPROGRESS");
        waitFor("the task back in progress", () -> "INPROGRESS".equals(taskStatus("t-alice-inprogress")));
        // Back in progress, sign-out asks first; the negative button keeps the form list open, and
        // the positive one on a second attempt signs out.
        shadowOf(list).clickMenuItem(R.id.action_sign_out);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("You still have forms in progress."));
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(list.isFinishing());
        shadowOf(list).clickMenuItem(R.id.action_sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertSignedOutToLogin(main, list);
    }

    @Test
    public void signOutWithNothingInProgressSignsOutAtOnce() {
        MainActivity main = launch();
        FormSelectActivity list = formListAfter(main, enterCredentials(main, "alice@example.com", "alice-pass"));
        waitFor("alice's tasks", () -> taskStatus("t-alice-inprogress") != null);
        // Removing the whole task node leaves nothing in progress or queued, so sign-out needs no
        // prompt.
        FirebaseDatabase.getInstance().getReference(TASKS + "t-alice-inprogress").removeValue();
        // Polls the datastore, where taskStatus returns null once the task is gone.
        waitFor("the task to go", () -> taskStatus("t-alice-inprogress") == null);
        shadowOf(list).clickMenuItem(R.id.action_sign_out);
        idle();
        assertNull("no prompt", ShadowAlertDialog.getLatestAlertDialog());
        assertSignedOutToLogin(main, list);
    }

    @Test
    public void firebaseUiErrorHidesSpinner() throws Exception {
        // The temporary accounts file lists a single email account, and the stub's FirebaseUI
        // sign-in then ends in an error, as the toast below asserts.
        File accounts = File.createTempFile("accounts", ".json");
        Files.write(accounts.toPath(), "[{\"email\":\"alice@example.com\",\"password\":\"alice-pass\",\"uid\":\"u-alice\"}]".getBytes());
        System.setProperty("stubs.accounts", accounts.getPath());
        // Cleared here and again in finally, with the accounts property set only between the two.
        setStatic(FirebaseAuth.class, "sInstance", null);
        try {
            FirebaseLoginActivity login = startNext(launch(), FirebaseLoginActivity.class);
            login.findViewById(R.id.googleSignInButton).performClick();
            // The spinner shows as soon as FirebaseUI is started, before any result comes back.
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_loading_spinner).getVisibility());
            StubSignInActivity google = openFirebaseUi(login);
            clickButton(google);
            waitFor("FirebaseUI to fail", google::isFinishing);
            handBack(google, login);
            idle();
            // After the failed result the spinner hides and the controls return.
            assertEquals("An error occurred during login, please try again.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, login.findViewById(R.id.login_loading_spinner).getVisibility());
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_controls_layout).getVisibility());
        } finally {
            System.clearProperty("stubs.accounts");
            setStatic(FirebaseAuth.class, "sInstance", null);
            accounts.delete();
        }
    }

    @Test
    public void backDuringProfileFetchDoesNotOpenFormList() {
        List<Runnable> held = new ArrayList<>();
        // The io scheduler now only collects its tasks in held and never runs them, so the profile
        // fetch started after sign-in stays pending.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(held::add));
        try {
            MainActivity main = launch();
            FirebaseLoginActivity login = enterCredentials(main, "alice@example.com", "alice-pass");
            idle();
            // Authentication finished while the fetch is still held, so the spinner is still up.
            assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
            assertEquals("fetch under way", View.VISIBLE, login.findViewById(R.id.login_loading_spinner).getVisibility());
            // Leaving mid-fetch must not open the form list: the main screen starts nothing and
            // finishes.
            login.onBackPressed();
            returnResult(login, main);
            idle();
            assertNull("no form list", shadowOf(main).getNextStartedActivity());
            assertTrue(main.isFinishing());
        } finally {
            // Passing null restores RxJava's default io scheduler for later tests.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted callbacks and dialogs update before
        // asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills both fields and presses sign-in, so each call is one submission attempt.
     */
    private static void type(FirebaseLoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
    }

    private static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        // Null when the layout shows no error, so callers can compare against null as well as a
        // message.
        return error == null ? null : error.toString();
    }

    private static void waitForToast(String text) {
        // Compares only the most recent toast text, so the expected message must be the last one
        // shown when the poll checks.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static FormSelectActivity formListAfter(MainActivity main, FirebaseLoginActivity login) {
        // Waits for the login screen to finish, returns its result to the main screen and expects
        // the form list to be the next screen the main screen starts.
        waitFor("sign-in to finish", login::isFinishing);
        returnResult(login, main);
        return startNext(main, FormSelectActivity.class);
    }

    private static String title(FormSelectActivity list) {
        // The form list's action bar title, which tests compare with the expected title.
        return list.getSupportActionBar().getTitle().toString();
    }

    /** The FirebaseUI intent resolved through the manifest, as Android would, and its screen built. */
    private StubSignInActivity openFirebaseUi(FirebaseLoginActivity login) {
        // Takes the next activity the login screen started for a result and keeps its request code
        // for handBack.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        firebaseUiRequestCode = started.requestCode;
        // Checks that the intent resolves through the manifest to the stub before building that
        // screen with the same intent.
        assertEquals(StubSignInActivity.class.getName(), login.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        return Robolectric.buildActivity(StubSignInActivity.class, started.intent).setup().get();
    }

    /**
     * FirebaseUI's result back to the login screen under the request code it was started with (Robolectric
     * rewrites the started implicit intent, so receiveResult can't find it).
     */
    private void handBack(StubSignInActivity google, FirebaseLoginActivity login) {
        // Delivers the stub's result code and intent directly to the login screen's
        // onActivityResult.
        login.onActivityResult(firebaseUiRequestCode, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
    }

    private static void clickButton(Activity screen) {
        // Clicks every Button under the decor view in the order allViews returns them; on a screen
        // with one button this is that button.
        for (View v : allViews(screen.getWindow().getDecorView())) {
            if (v instanceof Button) v.performClick();
        }
    }

    private static String taskStatus(String id) {
        // Linear scan over the datastore's current tasks matching on info.id; returns null when no
        // task has that id.
        for (Task task : ApplicationController.get().getTasksDatastore().getTasks()) {
            if (task.info.id.equals(id)) return task.info.status;
        }
        return null;
    }

    private static void assertSignedOutToLogin(MainActivity main, FormSelectActivity list) {
        // The form list finishes, neither the auth stub nor the account controller holds a user,
        // and the main screen then opens the login screen again.
        assertTrue(list.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(ApplicationController.get().getAccountController().getCurrentUser());
        returnResult(list, main);
        startNext(main, FirebaseLoginActivity.class);
    }

    private static Object readStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds fields declared on that class only, not inherited ones; get(null)
        // reads the field as a static.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
