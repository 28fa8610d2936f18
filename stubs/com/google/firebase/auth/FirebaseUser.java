// Stand-in for com.google.firebase.auth.FirebaseUser: the auth stand-in's signed-in account. Its id
// token is "stub-token:" + uid, which the functions stand-in reads.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("stub-token:" + mUid));
    }
}
