// Stand-in for com.firebase.ui.auth.IdpResponse: the outcome of the stand-in sign-in screen, null
// error on success.
package com.firebase.ui.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds only the error, unlike FirebaseUI's IdpResponse, which also carries the provider, email,
 * tokens and user.
 */
public class IdpResponse implements Parcelable {

    private final FirebaseUiException mError;

    IdpResponse(FirebaseUiException error) {
        mError = error;
    }

    public FirebaseUiException getError() {
        return mError;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mError);
    }

    public static final Creator<IdpResponse> CREATOR = new Creator<IdpResponse>() {
        @Override
        public IdpResponse createFromParcel(Parcel in) {
            return new IdpResponse((FirebaseUiException) in.readSerializable());
        }

        @Override
        public IdpResponse[] newArray(int size) {
            return new IdpResponse[size];
        }
    };
}
