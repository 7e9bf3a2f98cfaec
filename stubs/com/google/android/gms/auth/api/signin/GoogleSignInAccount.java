// Stand-in for Google Sign-In's account: the Google account the person picked on the sign-in
// screen.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
