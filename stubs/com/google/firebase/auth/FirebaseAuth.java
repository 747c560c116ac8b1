// Stand-in for Firebase Auth: an in-process auth service (anonymous and provider sign-in),
// results delivered as gms Tasks and auth state changes posted to the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static FirebaseAuth instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp, whereas the real getInstance throws if none was initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null until someone signs in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in as a new anonymous user (fresh uid, no providers). */
    public Task<AuthResult> signInAnonymously() {
        // Always makes a new uid and replaces any current user, even one with providers. The Task
        // is already complete when returned, whereas Firebase Auth completes it once the server
        // answers.
        final FirebaseUser user = new FirebaseUser(newUid());
        synchronized (this) {
            currentUser = user;
        }
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() { });
        notifyListeners();
        return source.getTask();
    }

    /**
     * Signs the current user in with a provider (used by the FirebaseUI stand-in): creates a
     * user with a fresh uid if nobody is signed in, then links the provider to it.
     */
    public void signInWithProvider(@NonNull String providerId) {
        FirebaseUser user;
        synchronized (this) {
            if (currentUser == null) {
                currentUser = new FirebaseUser(newUid());
            }
            user = currentUser;
        }
        user.linkProvider(providerId);
        notifyListeners();
    }

    /** Registers a listener; it is called soon after (on the main thread) and at every sign-in change. */
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}
