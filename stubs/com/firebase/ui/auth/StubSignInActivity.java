// Stand-in for FirebaseUI's sign-in screens: one button signs in the auth stand-in's Google account
// and returns RESULT_OK with an IdpResponse under "extra_idp_response". Leaving returns
// RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class StubSignInActivity extends Activity {

    public static final String ACTION = "com.firebase.ui.auth.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        Button button = new Button(this);
        button.setText("Sign in with Google");
        button.setOnClickListener(v -> signIn());
        layout.addView(button);
        setContentView(layout);
    }

    private void signIn() {
        // No account picker is shown: the first loaded account marked google is signed in
        // directly.
        FirebaseAuth.getInstance().signInWithGoogleAccount().addOnCompleteListener(task -> {
            Intent data = new Intent();
            if (task.isSuccessful()) {
                data.putExtra("extra_idp_response", new IdpResponse(null));
                setResult(RESULT_OK, data);
            } else {
                data.putExtra("extra_idp_response", new IdpResponse(new FirebaseUiException(task.getException().getMessage())));
                setResult(RESULT_CANCELED, data);
            }
            finish();
        });
    }
}
