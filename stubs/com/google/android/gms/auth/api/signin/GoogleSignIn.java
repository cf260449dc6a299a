/*
 * Stand-in for play-services-auth's GoogleSignIn (Google Sign-In is a service that is not rebuilt
 * here). Signing in always succeeds with the local account whose e-mail is the setting
 * "account_email" of the "sign_in_stand_in" preferences (user@localhost when unset) and grants the
 * scopes asked for; signing out forgets it.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class GoogleSignIn {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_SCOPES = "scopes";

    private GoogleSignIn() {}

    public static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("sign_in_stand_in", Context.MODE_PRIVATE);
    }

    /** Records the account as signed in, as the sign-in screen does. */
    public static void remember(Context context, String email, ArrayList<String> scopeUris) {
        settings(context).edit().putString("signed_in_email", email)
                .putStringSet("granted_scopes", new HashSet<>(scopeUris)).commit();
    }

    static void forget(Context context) {
        settings(context).edit().remove("signed_in_email").remove("granted_scopes").commit();
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = settings(context).getString("signed_in_email", null);
        if (email == null) {
            return null;
        }
        return new GoogleSignInAccount(email, settings(context).getStringSet("granted_scopes", new HashSet<>()));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, new HashSet<>(data.getStringArrayListExtra(EXTRA_SCOPES))));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }
}
