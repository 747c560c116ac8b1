// Stand-in for Cloud Firestore: an in-memory document store playing the game's server, loaded
// once from the class-path resource /server/firestore.json
// ({ "<collection path>": { "<document id>": { fields } } }).
package com.google.firebase.firestore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final String DATA_RESOURCE = "/server/firestore.json";

    private static FirebaseFirestore instance;

    /** collection path -> (document id -> fields); loaded on first use. */
    private Map<String, TreeMap<String, Map<String, Object>>> collections;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        // No FirebaseApp is needed here; Firestore's getInstance throws IllegalStateException when
        // the default FirebaseApp is not initialized.
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** Settings change nothing in an in-memory store. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String path) {
        // Any path is accepted; Firestore throws IllegalArgumentException for a null path or one
        // with an even number of segments, which names a document.
        return new CollectionReference(this, path);
    }

    // ---- store access (all copies, under the lock) ----

    /** The documents of a collection, in id order: [id, fields] pairs. */
    synchronized List<Map.Entry<String, Map<String, Object>>> readCollection(String path) {
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        TreeMap<String, Map<String, Object>> docs = store().get(path);
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                out.add(new java.util.AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(
                        e.getKey(), copyMap(e.getValue())));
            }
        }
        return out;
    }

    /** A copy of a document's fields, or null if it does not exist. */
    synchronized Map<String, Object> readDocument(String collectionPath, String id) {
        TreeMap<String, Map<String, Object>> docs = store().get(collectionPath);
        Map<String, Object> doc = docs == null ? null : docs.get(id);
        return doc == null ? null : copyMap(doc);
    }

    synchronized void writeDocument(String collectionPath, String id, Map<String, Object> fields) {
        TreeMap<String, Map<String, Object>> docs = store().get(collectionPath);
        if (docs == null) {
            docs = new TreeMap<>();
            store().put(collectionPath, docs);
        }
        docs.put(id, fields);
    }

    private Map<String, TreeMap<String, Map<String, Object>>> store() {
        if (collections == null) {
            collections = load();
        }
        return collections;
    }

    private static Map<String, TreeMap<String, Map<String, Object>>> load() {
        Map<String, TreeMap<String, Map<String, Object>>> result = new HashMap<>();
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream(DATA_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Firestore stand-in: " + DATA_RESOURCE
                        + " is not on the class path");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
            for (Iterator<String> paths = root.keys(); paths.hasNext(); ) {
                String path = paths.next();
                JSONObject jsonDocs = root.getJSONObject(path);
                TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
                for (Iterator<String> ids = jsonDocs.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    docs.put(id, fromJson(jsonDocs.getJSONObject(id)));
                }
                result.put(path, docs);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Firestore stand-in: cannot read " + DATA_RESOURCE, e);
        }
        return result;
    }

    private static HashMap<String, Object> fromJson(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJsonValue(object.get(key)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        }
        return normalizeValue(value);
    }

    // ---- values ----

    /** Deep copy of a value in the store's own types (whole numbers as Long, HashMap, ArrayList). */
    static Object normalizeValue(Object value) {
        // Only Integer is widened to Long; Firestore also stores Short and Byte as whole numbers
        // and Float as a double, so they read back as Long and Double, while here they stay
        // unchanged.
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            return copyMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(normalizeValue(item));
            }
            return list;
        }
        return value;
    }

    static HashMap<String, Object> copyMap(Map<?, ?> source) {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : source.entrySet()) {
            map.put((String) e.getKey(), normalizeValue(e.getValue()));
        }
        return map;
    }
}
