// Stand-in for FirebaseUI Auth (AuthUI): builds the Intent that starts the sign-in screen
// (the stand-in SignInActivity) for a list of identity providers.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.extra.PROVIDERS";

    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * The application context. FirebaseUI gets it from its FirebaseApp; this stand-in has no
     * FirebaseApp, so it asks the framework for the running application.
     */
    static Context applicationContext() {
        Object app = null;
        try {
            app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("AuthUI: cannot find the application context", e);
        }
        if (!(app instanceof Context)) {
            throw new IllegalStateException("AuthUI: no application is running");
        }
        return (Context) app;
    }

    public static final class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();

        SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            if (providers == null) {
                throw new NullPointerException("providers");
            }
            // Duplicate providers are kept as given here, whereas FirebaseUI's builder rejects a
            // provider set twice.
            this.providers.clear();
            for (IdpConfig config : providers) {
                if (config == null) {
                    throw new NullPointerException("provider config");
                }
                this.providers.add(config);
            }
            return this;
        }

        /** An explicit Intent for SignInActivity carrying the provider ids, in order. */
        public Intent build() {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.getProviderId());
            }
            Intent intent = new Intent(applicationContext(), SignInActivity.class);
            intent.putStringArrayListExtra(EXTRA_PROVIDERS, ids);
            return intent;
        }
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }
    }
}
