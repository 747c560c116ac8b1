// Stand-in for Firebase Auth: one sign-in provider linked to a user (e.g. "google.com", "facebook.com").
package com.google.firebase.auth;

/**
 * Only getProviderId here; Firebase's UserInfo also gives uid, email and display name.
 */
public interface UserInfo {
    String getProviderId();
}
