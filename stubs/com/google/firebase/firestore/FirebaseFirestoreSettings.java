// Stand-in for Cloud Firestore: client settings (accepted and kept; nothing to tune in memory).
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {
    }

    /**
     * This Builder has no setters, unlike Firestore's.
     */
    public static final class Builder {
        public Builder() {
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
