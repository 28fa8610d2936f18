package com.evnerel.nuftechforms.activities;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for the app's screens that ask for permissions, show snackbars or a loading dialog.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public interface IPermissionListener {
        void permissionGranted();

        void permissionDenied();
    }

    private final Map<Integer, IPermissionListener> mPermissionListeners = new HashMap<>();
    private int mNextPermissionRequestCode = 1;
    private ProgressDialog mLoadingDialog;

    /**
     * Answers at once when every permission is already granted. Otherwise asks for them and
     * answers once the user has decided: granted only if all of them were.
     */
    public void checkPermission(String[] permissions, IPermissionListener listener) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        if (allGranted) {
            listener.permissionGranted();
            return;
        }

        int requestCode = mNextPermissionRequestCode;
        mNextPermissionRequestCode = mNextPermissionRequestCode % 0xFFFF + 1;
        mPermissionListeners.put(requestCode, listener);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        IPermissionListener listener = mPermissionListeners.remove(requestCode);
        if (listener == null) {
            return;
        }

        // An empty result means the request was interrupted, which counts as a refusal.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        if (allGranted) {
            listener.permissionGranted();
        } else {
            listener.permissionDenied();
        }
    }

    /**
     * Hides the status bar. Call before setContentView.
     */
    public void makeFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showLoading(String message) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setCancelable(false);
        }
        mLoadingDialog.setMessage(message);
        mLoadingDialog.show();
    }

    public void hideLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    public void showSnackbar(String message) {
        Snackbar snackbar = makeSnackbar(message, Snackbar.LENGTH_SHORT);
        if (snackbar != null) {
            snackbar.show();
        }
    }

    /**
     * Shows and returns a long snackbar, or null when the screen has no content view yet.
     */
    @Nullable
    public Snackbar showLongSnackbar(String message) {
        Snackbar snackbar = makeSnackbar(message, Snackbar.LENGTH_LONG);
        if (snackbar != null) {
            snackbar.show();
        }
        return snackbar;
    }

    @Nullable
    private Snackbar makeSnackbar(String message, int duration) {
        View view = findViewById(android.R.id.content);
        if (view == null) {
            return null;
        }
        return Snackbar.make(view, message, duration);
    }
}
