// Stand-in for Cloud Firestore (DocumentSnapshot): the fields of one document as read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> fields;   // null when the document does not exist

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    /** The field's value, or null if the document or field is missing. */
    public Object get(String field) {
        // A dotted name is one key here; Firestore reads "a.b" as field b inside map a.
        return fields == null ? null : fields.get(field);
    }

    public String getId() {
        return id;
    }
}
