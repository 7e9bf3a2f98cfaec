// Stand-in for Google Play services' GoogleAuthUtil: the token for an account is the account's
// name, which the Drive stand-in server (org.cybemex.birthdaymanager.stubs.DriveStubServer) takes
// as the account the request is for.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return accountName;
    }

    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
