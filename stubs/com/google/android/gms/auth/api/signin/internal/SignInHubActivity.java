/*
 * Stand-in for play-services-auth's sign-in screen (Google Sign-In is not rebuilt here): it signs
 * in the local account of the setting "account_email" at once, grants the scopes asked for and
 * returns the account.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.ArrayList;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = GoogleSignIn.settings(this).getString("account_email", "user@localhost");
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES);
        GoogleSignIn.remember(this, email, scopes);
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                .putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, scopes));
        finish();
    }
}
