/*
 * Stand-in for play-services-auth's token service, which GoogleAccountCredential calls (Google
 * sign-in is not rebuilt here): it answers a local bearer token for the account that is signed in
 * through the sign-in stand-in and refuses any other.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("Not signed in: " + accountName);
        }
        return "local-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
