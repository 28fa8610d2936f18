/*
 * Login gate that opens the sign-in screen as soon as it is created, with a progress spinner in
 * place of the logo and button. On creation it also sets a hard-refresh preference when
 * VersionHelper reports a version change, and starts a time sync. onActivityResult routes the
 * outcome: a successful login opens form selection, forwarding this activity's launch intent once;
 * a cancelled login finishes; any other failure shows a dialog whose dismissal signs out. When
 * form selection returns OK this activity finishes; any other result restarts login.
 */
package com.evnerel.nuftechforms.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.RuggedApplication;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.model.login.LoginResult;
import com.evnerel.nuftechforms.util.IntentCodes;
import com.evnerel.nuftechforms.util.LogHelper;
import com.evnerel.nuftechforms.util.SettingsUtil;
import com.evnerel.nuftechforms.util.SyncedTime;
import com.evnerel.nuftechforms.util.VersionHelper;

public class MainActivity extends AppCompatActivity {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Login starts at once, so the logo and button only show again after
        // toggleWaitSpinner(false) runs on a failed login.
        showUI();
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        // Without the application singleton, the version check and time sync are skipped and only
        // a log entry is written.
        if(RuggedApplication.getInstance() == null){
            LogHelper.severe(TAG, "Application instance not present. This could cause problmes");
        }
        else {
            VersionHelper versionHelper = new VersionHelper(this);
            // hasVersionUpdated is called before updateSavedCurrentVersionNumber rewrites the
            // saved number on the next line.
            if (versionHelper.hasVersionUpdated())
                SettingsUtil.SavePreference("pref_force_hard_refresh", true);
            versionHelper.updateSavedCurrentVersionNumber();
            SyncedTime.get().sync();
        }
    }

    private void showUI() {

        startLogin();
    }

    /**
     * REORDER_TO_FRONT brings an existing login activity in the task forward instead of stacking a
     * new copy; its result comes back under LOGIN_ACTIVITY.
     */
    private void startLogin() {
        toggleWaitSpinner(true);
        Intent i = new Intent(this, FirebaseLoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(i, IntentCodes.LOGIN_ACTIVITY);
    }

    private void toggleWaitSpinner(boolean show) {
        if(show) {
            findViewById(R.id.login_title_logo).setVisibility(View.GONE);
            findViewById(R.id.login_button).setVisibility(View.GONE);
            findViewById(R.id.login_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.login_title_logo).setVisibility(View.VISIBLE);
            findViewById(R.id.login_button).setVisibility(View.VISIBLE);
            findViewById(R.id.login_progress).setVisibility(View.GONE);
        }
    }

    /**
     * CANCELLED finishes without a dialog; every other result restores the UI and shows its own
     * message resource.
     */
    private void loginFailed(LoginResult loginResult) {
        toggleWaitSpinner(false);
        if(loginResult == LoginResult.CANCELLED) {
            finish();
        } else {
            LoginFailedDialogFragment.LoginDialogListener listener = new LoginFailedDialogFragment.LoginDialogListener() {
                @Override
                public void onDialogDismiss(DialogFragment dialog) {
                    // The result is set before OnSignOut(…, false) runs, so the caller of this
                    // activity receives RESULT_OK after a failed login.
                    setResult(RESULT_OK);
                    ApplicationController.get().OnSignOut(MainActivity.this, false);
                }
            };

            LoginFailedDialogFragment loginFailedDialog = LoginFailedDialogFragment.newInstance(loginResult.getMessageResourceId(), listener);
            loginFailedDialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    //a dialogFragment requires a blank constructor operation. Since we need to get a new Instance with some
    //parameters I have implemented the newInstance operation.  The constructor needs to remain blank.
    public static class LoginFailedDialogFragment extends DialogFragment {
        /**
         * Neither field is stored in fragment arguments, so an instance the framework recreates
         * through the blank constructor shows this default message and has no listener.
         */
        private int messageResourceId = R.string.loginResult_error;
        private LoginDialogListener mListener;


        public static LoginFailedDialogFragment newInstance(int messageResourceId, LoginDialogListener listener) {
            LoginFailedDialogFragment f = new LoginFailedDialogFragment();
            f.messageResourceId = messageResourceId;
            // A null listener leaves mListener unset, and onDismiss then skips the callback.
            if(listener != null) {
                f.mListener = listener;
            }
            return f;
        }

        public interface LoginDialogListener {
            void onDialogDismiss(DialogFragment dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.loginFailedDialogTitle);
            // The handler is empty because pressing OK closes the dialog, and closing triggers
            // onDismiss.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setMessage(messageResourceId);

            // Create the AlertDialog object and return it
            return builder.create();
        }

        /**
         * onDismiss runs on any dismissal, including back or an outside tap, so sign-out follows
         * however the dialog is closed.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if(mListener != null) {
                mListener.onDialogDismiss(this);
            }
        }
    }


    private void startFormSelect() {
        Intent i = new Intent(this, FormSelectActivity.class);
        // A tag scanned before sign-in goes on to the form list, once.
        i.setAction(getIntent().getAction()).setType(getIntent().getType()).putExtras(getIntent());
        // The next call reads this empty intent, so a later login pass forwards no action, type or
        // extras.
        setIntent(new Intent());
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(i, IntentCodes.FORM_SELECT_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes other than these two are ignored.
        switch (requestCode) {
            case IntentCodes.LOGIN_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    startFormSelect();
                } else {
                    // A missing intent or missing reason extra counts as CANCELLED, so backing out
                    // of login finishes this activity.
                    LoginResult result = LoginResult.CANCELLED;
                    if(data != null && data.hasExtra("loginFailReason"))
                        result = (LoginResult) data.getSerializableExtra("loginFailReason");
                    loginFailed(result);
                }
                break;
            case IntentCodes.FORM_SELECT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    finish();
                } else {
                    startLogin();
                }
                break;
        }
    }
}
