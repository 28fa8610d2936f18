/*
 * Lists the outcomes of a sync, each tied to a string resource ID that getMessage resolves into
 * user-facing text through a Context.
 */
package com.evnerel.nuftechforms.sync;

import android.content.Context;

import com.evnerel.nuftechforms.R;

/**
 * Result of the application synchronisation activity. This should summarise any issues the user should be aware of.
 */
public enum SyncResult {
    SUCCESS(R.string.syncResult_success),
    /**
     * BUSY shows the same text as SUCCESS.
     */
    BUSY(R.string.syncResult_success),
    ERROR(R.string.syncResult_error),
    FAIL_NO_NETWORK(R.string.syncResult_error_NoConnection),
    FAIL_NO_ENDPOINT(R.string.syncResult_error_NoEndpoint),
    FAIL_UNKNOWN_HOST(R.string.syncResult_error_UnknownHost),
    FAIL_UNAUTHORISED(R.string.syncResult_error_401),
    FAIL_NOT_FOUND(R.string.syncResult_error_404),
    FAIL_SERVICE_UNAVAILABLE(R.string.syncResult_error_503),
    FAIL_TIMEOUT(R.string.syncResult_error_Timeout),
    FAIL_SOCKET_EXCEPTION(R.string.syncResult_error_SocketException),
    FAIL_LOST_CONNECTION(R.string.syncResult_error_LostConnection);


    private final int msg;

    SyncResult(int msg) {
        this.msg = msg;
    }

    public int getMessageResourceId() {
        return msg;
    }

    /**
     * The ID is resolved through the Context's Resources; an ID with no matching string throws
     * Resources.NotFoundException.
     */
    public String getMessage(Context c) {
        return c.getResources().getString(msg);
    }
}
