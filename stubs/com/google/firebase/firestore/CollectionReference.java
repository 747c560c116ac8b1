// Stand-in for Cloud Firestore (CollectionReference): a collection of the in-memory store.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /**
     * Any id is taken unchecked; Firestore throws for a null or empty path.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path, id);
    }
}
