package com.evnerel.nuftechforms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import functions.FunctionsServer;

/**
 * The app's start under Robolectric, its host here (not a test; the README's start command runs it):
 * starts the functions stand-in, lets Robolectric create the application from the manifest, launches the
 * launcher activity as Android does, follows it to the screen it opens, prints that screen's texts and
 * saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FunctionsServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = open(launch);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = open(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (View view : AppTestCase.allViews(root)) {
            if (view instanceof TextView && view.isShown()) {
                TextView text = (TextView) view;
                String shown = text.getText().length() == 0 && view instanceof EditText ? "[" + text.getHint() + "]" : text.getText().toString();
                if (!shown.isEmpty()) System.out.println("  " + shown);
            }
        }
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("buildDir", "target") + "/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FunctionsServer.stop();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
