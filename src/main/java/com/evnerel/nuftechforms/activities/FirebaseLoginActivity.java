/*
 * Runs sign-in in two steps: a Firebase account first, then the app's own profile. Email and
 * password go through FirebaseAuth directly, and Google sign-in goes through a FirebaseUI intent.
 * Both paths end in onActivityResult under RC_SIGN_IN, which checks that a Firebase user exists
 * and then calls AttemptRuggedDataLogin to fetch the profile from the network controller. If the
 * profile loads, the activity returns RESULT_OK with LoginResult.SUCCESS under LOGIN_RESULT_KEY
 * and finishes. If it fails, the error text is mapped to a LoginResult, RESULT_CANCELED is set, a
 * toast is shown, OnSignOut is called and the form comes back. setLoading swaps the form for a
 * spinner while any request is running.
 */
package com.evnerel.nuftechforms.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.evnerel.nuftechforms.FirebaseHelper;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.managers.ApplicationController;
import com.evnerel.nuftechforms.model.UserInfo;
import com.evnerel.nuftechforms.model.login.LoginResult;
import com.evnerel.nuftechforms.util.LogHelper;
import com.evnerel.nuftechforms.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FirebaseLoginActivity extends AppCompatActivity {

    /**
     * Built from getClass(), so it holds the full runtime class name and has to be an instance
     * field rather than static. It is passed to the LogHelper calls below.
     */
    public final String TAG = getClass().getName();

    /**
     * Extras under this key carry a LoginResult for both outcomes: SUCCESS from LoginSucceeded and
     * the failure reason from LoginFailed.
     */
    public static final String LOGIN_RESULT_KEY = "loginFailReason";
    /**
     * This request code is used to launch FirebaseUI, and the email path also passes it to
     * onActivityResult so both paths share one handler.
     */
    private static final int RC_SIGN_IN = 123;

    private LinearLayout loginLayout, loginControlsLayout, privacyTermsLayout;
    private ProgressBar loginLoadingSpinner;
    /**
     * The sign-in button reads the error state held on these layouts to decide whether to submit.
     */
    private TextInputLayout emailError, passError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_login);

        loginLayout = findViewById(R.id.login_layout);
        loginLoadingSpinner = findViewById(R.id.login_loading_spinner);
        loginControlsLayout = findViewById(R.id.login_controls_layout);
        privacyTermsLayout = findViewById(R.id.privacy_terms_layout);

        // An existing Firebase session skips the form and goes straight to the profile fetch. This
        // must come after the layouts above are found, because setLoading uses them. The rest of
        // onCreate still runs and wires up the form.
        if (FirebaseHelper.getUser() != null)
            AttemptRuggedDataLogin();

        EditText emailEditText = findViewById(R.id.emailEditText);
        EditText passwordEditText = findViewById(R.id.passwordEditText);
        Button signInButton = findViewById(R.id.signInButton);
        emailError = findViewById(R.id.emailError);
        passError = findViewById(R.id.passError);

        // Makes the links in the privacy and terms text clickable. Any exception here is swallowed
        // so a missing view cannot stop the screen from being built.
        try {
            TextView privacyTextView = findViewById(R.id.privacy_textview);
            TextView termsTextView = findViewById(R.id.terms_textview);
            privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {
        }

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The email is checked again on every edit, so its error appears or clears as the
                // user types.
                validateEmail(s.toString().trim());
            }
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validatePassword(s.toString());
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is trimmed but the password is not, so spaces typed in a password are
                // kept.
                final String email = emailEditText.getText().toString().trim();
                final String pass = passwordEditText.getText().toString();
                // Both fields are validated before checking either result, so a single click shows
                // both errors at once.
                validateEmail(email);
                validatePassword(pass);
                if (emailError.getError() != null || passError.getError() != null) {
                    return;
                }
                // The form stays hidden until the failure listener or the result handler turns
                // loading off.
                setLoading(true);

                FirebaseAuth.getInstance().signInWithEmailAndPassword(email, pass)
                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                // This reuses the Google result path. Passing null data works
                                // because the RESULT_OK branch never reads data.
                                onActivityResult(RC_SIGN_IN, RESULT_OK, null);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("onFailure", e.getMessage());
                        setLoading(false);
                        // The message depends on the exception type, and any other failure gets
                        // the generic text.
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            showErrorToast("Incorrect password entered.");
                        } else if (e instanceof FirebaseAuthInvalidUserException) {
                            showErrorToast("A user with that email was not found.");
                        } else {
                            showErrorToast("There was an error logging in.");
                        }
                    }
                }).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // This listener only logs; the success and failure listeners above do all
                        // the work.
                        Log.e("onComplete", "It completed");
                    }
                });

            }
        });
        findViewById(R.id.googleSignInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the Google provider is offered, so FirebaseUI goes straight to Google's
                // flow.
                StartFirebaseLogin(new AuthUI.IdpConfig.GoogleBuilder().build());
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });
    }

    /**
     * Opens a dialog that sends a password reset email. It validates the address as it is typed
     * and again on send. On success the dialog becomes a confirmation; on failure the error is
     * shown inside the dialog and the controls come back.
     */
    private void showForgotPasswordDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Forgotten your password?");

        final View v = getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        final TextInputLayout emailError = v.findViewById(R.id.forgot_pass_email_error);
        final EditText emailEditText = v.findViewById(R.id.forgot_pass_email);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String error = getEmailError(s.toString().trim());
                if (error != null) {
                    emailError.setErrorEnabled(true);
                    emailError.setError(error);
                } else {
                    emailError.setErrorEnabled(false);
                    emailError.setError(null);
                }
            }
        });

        builder.setView(v);
        // The listener starts as null and is replaced at show time. A listener set through the
        // builder would dismiss the dialog on every click, including when validation fails.
        builder.setPositiveButton("Send reset link", null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton only returns the button once the dialog is shown, so this has to follow
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                final String email = emailEditText.getText().toString().trim();
                final ProgressBar forgotPassLoader = v.findViewById(R.id.forgot_pass_loader);
                final TextView forgotPassPrompt = v.findViewById(R.id.forgot_pass_prompt);
                final TextView forgotPassText = v.findViewById(R.id.forgot_pass_text);

                String emailErrorText = getEmailError(email);
                if (emailErrorText != null) {
                    emailError.setErrorEnabled(true);
                    emailError.setError(emailErrorText);
                    return;
                }

                emailError.setErrorEnabled(false);
                emailError.setError(null);

                // The field and the send button are disabled so a second request cannot start, and
                // any earlier failure text is hidden.
                forgotPassLoader.setVisibility(View.VISIBLE);
                emailEditText.setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                forgotPassText.setVisibility(View.GONE);
                FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                forgotPassLoader.setVisibility(View.GONE);
                                // With the send button hidden and Cancel relabelled "OK", the only
                                // thing left to do is close the dialog.
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("OK");
                                emailError.setVisibility(View.GONE);
                                forgotPassPrompt.setText("Ok, we sent you an email!\nPlease click the link in the email you receive to reset your password.");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        String message;
                        if (e instanceof FirebaseAuthInvalidUserException) {
                            message = "A user with that email was not found.";
                        } else {
                            message = "An error occurred when trying to send the password reset email.";
                        }

                        // The controls are turned back on so the user can correct the address and
                        // retry.
                        forgotPassLoader.setVisibility(View.GONE);
                        emailEditText.setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        forgotPassText.setVisibility(View.VISIBLE);
                        forgotPassText.setText(message);
                    }
                });
            }
        });
    }

    /**
     * Returns an error message, or null when the address is acceptable. Emptiness is checked
     * before format: "" gives "Please enter an email address", and "abc" fails
     * Patterns.EMAIL_ADDRESS, giving "Please enter a valid email address".
     */
    private String getEmailError(String email) {
        if (TextUtils.isEmpty(email)) {
            return "Please enter an email address";
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return "Please enter a valid email address";
        }
        return null;
    }

    /**
     * Does nothing until the emailError field has been assigned in onCreate.
     */
    private void validateEmail(String email) {
        if (emailError == null) {
            return;
        }
        String emailErrorText = getEmailError(email);
        if (emailErrorText != null) {
            emailError.setErrorEnabled(true);
            emailError.setError(emailErrorText);
        } else {
            emailError.setErrorEnabled(false);
            emailError.setError(null);
        }
    }

    /**
     * The only rule is that the password is not empty. There is no length or content check.
     */
    private void validatePassword(String pass) {
        if (passError == null) {
            return;
        }
        String passErrorText = null;
        if (TextUtils.isEmpty(pass)) {
            passErrorText = "Please enter a password";
        }
        if (passErrorText != null) {
            passError.setErrorEnabled(true);
            passError.setError(passErrorText);
        } else {
            passError.setErrorEnabled(false);
            passError.setError(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only RC_SIGN_IN is handled, and only RESULT_OK and RESULT_CANCELED inside it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            switch (resultCode) {
                case RESULT_OK: {
                    // FirebaseUI or FirebaseAuth can report success while no user can be read
                    // here. That case is treated as a generic ERROR.
                    if (FirebaseHelper.getUser() == null) {
                        LogHelper.severe(TAG, "User not retrieved from firebase");
                        LoginFailed(LoginResult.ERROR);
                        return;
                    }

                    AttemptRuggedDataLogin();
                    break;

                }
                case RESULT_CANCELED: {
                    try {
                        // FirebaseUI stores its IdpResponse under this extra. An error in it means
                        // sign-in failed rather than was dismissed. That branch resets the form
                        // without setting a result.
                        if (data != null && data.hasExtra("extra_idp_response")) {
                            IdpResponse idpResponse = data.getParcelableExtra("extra_idp_response");
                            FirebaseUiException error = idpResponse.getError();
                            if (error != null) {
                                Toast.makeText(this, "An error occurred during login, please try again.", Toast.LENGTH_SHORT).show();
                                setLoading(false);
                                return;
                            }
                        }
                    } catch (Exception ignored) {

                    }
                    // No error was found, as when the user backed out of the provider screen, so
                    // the cancel is passed on to the caller and the form reappears.
                    setResult(RESULT_CANCELED);
                    setLoading(false);
                    break;
                }
            }
        }
    }

    /**
     * Builds a FirebaseUI sign-in intent limited to the given provider. The method-choice screen
     * and Smart Lock are turned off, so the user goes straight to that provider. The outcome comes
     * back through onActivityResult.
     */
    private void StartFirebaseLogin(AuthUI.IdpConfig provider) {
        setLoading(true);
        List<AuthUI.IdpConfig> providers = new ArrayList<>();
        providers.add(provider);

        // Create and launch sign-in intent
        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAlwaysShowSignInMethodScreen(false)
                .setAvailableProviders(providers)
                .setLogo(R.drawable.logo_login)
                .setIsSmartLockEnabled(false)
                .setTheme(R.style.LoginTheme)
                .setTosAndPrivacyPolicyUrls(getString(R.string.terms_url), getString(R.string.privacy_url))
                .build();

        startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    /**
     * Needs a signed-in Firebase user, and both callers check for one first. Success goes to
     * LoginSucceeded and errors go to LoginFailed.
     */
    public void AttemptRuggedDataLogin() {
        setLoading(true);
        LogHelper.info("Starting rugged data login");
        ApplicationController.get().getNetworkController().GetProfile().subscribe(this::LoginSucceeded, err -> {
            LogHelper.severe(TAG, "Login Error", err);

            // The checks run in order and a later match overrides an earlier one. "401 User not
            // found" becomes USER_NOT_FOUND, while "timeout ... 401" becomes CANNOT_AUTHENTICATE
            // because the 401 check runs last. A blank message stays ERROR.
            LoginResult reason = LoginResult.ERROR;
            String errMsg = err.getMessage();
            if (StringUtils.isNotBlank(errMsg)) {
                if (errMsg.contains("timeout")) reason = LoginResult.TIMEOUT;
                if (errMsg.contains("No Connection")) reason = LoginResult.NO_CONNECTION;
                if (errMsg.contains("401")) {
                    if (errMsg.contains("User not found")) reason = LoginResult.USER_NOT_FOUND;
                    else reason = LoginResult.CANNOT_AUTHENTICATE;
                }

            }
            this.LoginFailed(reason);
        });
    }

    /**
     * The result is set before finish() so the caller receives the SUCCESS extra. The profile is
     * handed to the controller before the activity closes.
     */
    private void LoginSucceeded(UserInfo info) {
        Intent i = new Intent();
        i.putExtra(LOGIN_RESULT_KEY, LoginResult.SUCCESS);
        setResult(RESULT_OK, i);
        ApplicationController.get().OnSignIn(info);
        finish();
    }

    /**
     * The activity stays open on failure. The reason is set as a RESULT_CANCELED result so that
     * leaving the screen returns it. The user sees the reason's own message text.
     */
    private void LoginFailed(LoginResult reason) {
        this.setLoading(false);
        LogHelper.warning(TAG, "Login Failed: " + reason.toString(), true);
        Intent i = new Intent();
        i.putExtra(LOGIN_RESULT_KEY, reason);
        setResult(RESULT_CANCELED, i);
        this.showErrorToast(reason.getMessage(this));
        ApplicationController.get().OnSignOut(this, false);
    }

    /**
     * Posts to the UI thread so it can be called from network and Firebase callbacks. INVISIBLE
     * keeps the form's space in the layout while it is hidden, and the spinner is GONE when not
     * loading.
     */
    private void setLoading(final boolean isLoading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginLayout.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
                loginLoadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                loginControlsLayout.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
                privacyTermsLayout.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * Posted to the UI thread for the same reason as setLoading, since callbacks call it.
     */
    private void showErrorToast(final String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtils.MakeToast(errorMsg);
            }
        });
    }
}
