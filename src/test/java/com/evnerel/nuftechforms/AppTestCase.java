package com.evnerel.nuftechforms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evnerel.nuftechforms.activities.FirebaseLoginActivity;
import com.evnerel.nuftechforms.activities.FormSelectActivity;
import com.evnerel.nuftechforms.activities.MainActivity;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.managers.NetworkController;
import com.evnerel.nuftechforms.sync.SyncController;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import functions.FunctionsServer;

/**
 * Base of the app's tests: starts the functions stand-in, drives the app from its launcher activity, and
 * clears the process-wide state (singletons, the database stand-in, WorkManager) that Robolectric keeps
 * between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        try {
            FunctionsServer.start();
        } catch (java.net.BindException e) {
            // another run's functions stand-in already answers on the port; it keeps no state
        }
    }

    @AfterClass
    public static void stopServer() {
        FunctionsServer.stop();
    }

    @After
    public void resetProcessState() throws Exception {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.reset();
        setStatic(ApplicationController.class, "instance", null);
        setStatic(NetworkController.class, "CONNECTIVITY_MANAGER", null);
        setStatic(NetworkController.class, "networkConnected", false);
        setStatic(SyncController.class, "instance", null);
        Class<?> workManager = Class.forName("androidx.work.impl.WorkManagerImpl");
        setStatic(workManager, "sDefaultInstance", null);
        setStatic(workManager, "sDelegatedInstance", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while background threads do their part. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getName() + " but got " + intent.getComponent());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished activity back to the one that started it. */
    public static void returnResult(Activity finished, Activity caller) {
        Intent request = shadowOf(caller).peekNextStartedActivityForResult() == null
                ? finished.getIntent() : shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** From the launcher: email sign-in on the login screen. */
    public static FirebaseLoginActivity enterCredentials(MainActivity main, String email, String password) {
        FirebaseLoginActivity login = startNext(main, FirebaseLoginActivity.class);
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
        return login;
    }

    /** Signs Alice in through the login screen and opens the form list, as the app does. */
    public static FormSelectActivity signInToFormList() {
        MainActivity main = launch();
        FirebaseLoginActivity login = enterCredentials(main, "alice@example.com", "alice-pass");
        waitFor("sign-in to finish", login::isFinishing);
        returnResult(login, main);
        return startNext(main, FormSelectActivity.class);
    }

    public static List<View> allViews(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(allViews(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }
}
