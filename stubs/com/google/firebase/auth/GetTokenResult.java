// Stand-in for com.google.firebase.auth.GetTokenResult.
package com.google.firebase.auth;

/**
 * Holds only the token, with no claims or expiry.
 */
public class GetTokenResult {

    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
