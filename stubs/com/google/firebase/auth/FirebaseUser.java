// Stand-in for Firebase Auth: a signed-in user, with a uid and the providers linked to it.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Concrete here, made from a uid; Firebase's FirebaseUser is abstract and obtained through
 * FirebaseAuth.
 */
public class FirebaseUser {
    private final String uid;
    private final List<UserInfo> providers = new ArrayList<>();

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** A copy of the providers linked to this user, in linking order. */
    public synchronized List<? extends UserInfo> getProviderData() {
        return Collections.unmodifiableList(new ArrayList<>(providers));
    }

    /** Links a provider to this user. */
    synchronized void linkProvider(final String providerId) {
        providers.add(new UserInfo() {
            @Override
            public String getProviderId() {
                return providerId;
            }
        });
    }
}
