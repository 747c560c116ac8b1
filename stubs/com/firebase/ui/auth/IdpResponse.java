// Stand-in for FirebaseUI Auth (IdpResponse): the outcome of the sign-in screen, read back
// from the result Intent (the provider used, or the error).
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA_PROVIDER = "com.firebase.ui.auth.extra.RESPONSE_PROVIDER";
    private static final String EXTRA_ERROR = "com.firebase.ui.auth.extra.RESPONSE_ERROR";

    private final String providerType;
    private final Exception error;

    private IdpResponse(String providerType, Exception error) {
        this.providerType = providerType;
        this.error = error;
    }

    /** The response carried by a sign-in result Intent, or null if it carries none. */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String provider = data.getStringExtra(EXTRA_PROVIDER);
        String error = data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            // The error is a plain Exception carrying the message, whereas FirebaseUI gives a
            // FirebaseUiException with an error code.
            return new IdpResponse(provider, new Exception(error));
        }
        if (provider != null) {
            return new IdpResponse(provider, null);
        }
        return null;
    }

    /** Null on success. */
    public Exception getError() {
        return error;
    }

    static Intent successIntent(String providerId) {
        return new Intent().putExtra(EXTRA_PROVIDER, providerId);
    }

    static Intent errorIntent(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }
}
