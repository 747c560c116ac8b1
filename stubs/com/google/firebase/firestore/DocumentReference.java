// Stand-in for Cloud Firestore (DocumentReference): reads and writes one document of the
// in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    /** The subcollection "<collection>/<id>/<path>". */
    public CollectionReference collection(String path) {
        return new CollectionReference(firestore, collectionPath + "/" + id + "/" + path);
    }

    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        // Done at once from memory; Firestore completes this Task later.
        source.setResult(new DocumentSnapshot(id, firestore.readDocument(collectionPath, id)));
        return source.getTask();
    }

    /** Replaces the whole document with a copy of data (a Map of fields). */
    public Task<Void> set(Object data) {
        // Non-Map data throws ClassCastException; Firestore also accepts plain Java objects.
        firestore.writeDocument(collectionPath, id, FirebaseFirestore.copyMap((Map<?, ?>) data));
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
