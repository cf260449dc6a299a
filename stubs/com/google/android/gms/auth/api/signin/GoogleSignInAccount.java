/*
 * Stand-in for play-services-auth's GoogleSignInAccount (Google Sign-In is not rebuilt here): the
 * local account signed in through the sign-in stand-in, with the scopes granted to it.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes = new HashSet<>();

    GoogleSignInAccount(String email, Set<String> scopeUris) {
        this.email = email;
        for (String uri : scopeUris) {
            grantedScopes.add(new Scope(uri));
        }
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
