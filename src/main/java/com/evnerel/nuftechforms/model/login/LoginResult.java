/*
 * Lists the outcomes a login attempt can end in, each tied to a string resource that describes it
 * to the user. Callers can keep the raw resource id or resolve the text through a Context.
 */
package com.evnerel.nuftechforms.model.login;

import android.content.Context;

import com.evnerel.nuftechforms.R;

public enum LoginResult {

    SUCCESS(R.string.loginResult_success),
    CANCELLED(R.string.loginResult_cancelled),
    ERROR(R.string.loginResult_error),
    NO_CONNECTION(R.string.loginResult_fail_noConnection),
    NO_ENDPOINT(R.string.loginResult_fail_noEndpoint),
    TIMEOUT(R.string.loginResult_fail_timeout),
    CANNOT_AUTHENTICATE(R.string.loginResult_fail_noAuth),
    USER_NOT_FOUND(R.string.loginResult_fail_user_notFound),
    USER_NOT_ENABLED(R.string.loginResult_fail_user_notEnabled),
    USER_EXPIRED(R.string.loginResult_fail_user_expired),
    USER_BANNED(R.string.loginResult_fail_user_banned),
    USER_RECOVERABLE_AUTH_EXECPTION(R.string.loginResult_fail_user_recoverable_auth_exception);

    /**
     * Android string resource id, fixed per constant when the enum is loaded.
     */
    private final int msg;
    private LoginResult(int msg) {
        this.msg = msg;
    }

    public int getMessageResourceId() {
        return msg;
    }

    /**
     * Resolves the text with that Context's resources, so the language follows its current
     * configuration.
     */
    public String getMessage(Context context) {
        return context.getResources().getString(msg);
    }
}
