/* Stand-in for play-services-auth's GoogleAuthException (the token service is not rebuilt here). */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
