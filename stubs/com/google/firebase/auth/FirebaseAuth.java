// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): accounts (email,
// password, uid, google) come from accounts.json on the class path, or from the file named by the
// system property stubs.accounts. The signed-in user lasts as long as the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FirebaseAuth {

    private static FirebaseAuth sInstance;

    private final Account[] mAccounts = load();
    private volatile FirebaseUser mUser;

    private static class Account {
        String email;
        String password;
        String uid;
        boolean google;
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    private static Account[] load() {
        String file = System.getProperty("stubs.accounts");
        try (InputStream in = file != null ? new FileInputStream(file)
                : FirebaseAuth.class.getClassLoader().getResourceAsStream("accounts.json")) {
            // With neither a file nor the resource there are no accounts, so every email sign-in
            // fails as an unknown user.
            return in == null ? new Account[0] : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Account[].class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the stand-in accounts", e);
        }
    }

    private Account find(String email) {
        for (Account a : mAccounts) {
            if (a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    /**
     * Answers from the loaded accounts and returns a finished task with no network call, whereas
     * Firebase's task completes later.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = find(email);
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user with the email " + email + "."));
        }
        if (!account.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return signIn(account);
    }

    /** Signs in the account marked "google"; the FirebaseUI stand-in's screen calls this. */
    public Task<AuthResult> signInWithGoogleAccount() {
        for (Account a : mAccounts) {
            if (a.google) return signIn(a);
        }
        return Tasks.forException(new FirebaseAuthInvalidUserException("There is no Google account."));
    }

    private Task<AuthResult> signIn(Account account) {
        mUser = new FirebaseUser(account.uid);
        return Tasks.forResult(new AuthResult() { });
    }

    /**
     * Sends no mail; it only checks that some account has the email and completes at once.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (find(email) == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user with the email " + email + "."));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        mUser = null;
    }
}
