// Stand-in for FirebaseUI Auth's sign-in screen: no UI, it signs the current user in with the
// first requested provider, returns the IdpResponse as its result and finishes.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        if (providers == null || providers.isEmpty()) {
            setResult(RESULT_CANCELED, IdpResponse.errorIntent("No sign-in provider was requested"));
        } else {
            String providerId = providers.get(0);
            // Signs in at once, so a cancel never comes from here, unlike FirebaseUI's screen.
            FirebaseAuth.getInstance().signInWithProvider(providerId);
            setResult(RESULT_OK, IdpResponse.successIntent(providerId));
        }
        finish();
    }
}
