// Stand-in for Cloud Firestore (CollectionReference): a collection of the in-memory store.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String id) {
        String full = FirebaseFirestore.normalizePath(path + "/" + id);
        int slash = full.lastIndexOf('/');
        if (full.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document path: " + full);
        }
        return new DocumentReference(firestore, full.substring(0, slash), full.substring(slash + 1));
    }
}
