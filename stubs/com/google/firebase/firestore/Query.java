// Stand-in for Cloud Firestore (Query): filters and orders that really run on the stored
// documents of a collection when get() is called.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> greaterThan;   // {field, bound}
    private final List<Object[]> orders;        // {field, Direction}

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<Object[]>(), new ArrayList<Object[]>());
    }

    private Query(FirebaseFirestore firestore, String path,
                  List<Object[]> greaterThan, List<Object[]> orders) {
        this.firestore = firestore;
        this.path = path;
        this.greaterThan = greaterThan;
        this.orders = orders;
    }

    /** Documents whose field is greater than value (numbers with numbers, strings with strings). */
    public Query whereGreaterThan(String field, Object value) {
        List<Object[]> filters = new ArrayList<>(greaterThan);
        filters.add(new Object[] {field, value});
        return new Query(firestore, path, filters, orders);
    }

    /** Orders by a field; documents lacking it are left out. */
    public Query orderBy(String field, Direction direction) {
        List<Object[]> newOrders = new ArrayList<>(orders);
        newOrders.add(new Object[] {field, direction});
        return new Query(firestore, path, greaterThan, newOrders);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> results = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : firestore.readCollection(path)) {
            if (matches(doc.getValue())) {
                results.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
            }
        }
        // Sorted only by orderBy fields and id; Firestore also orders an inequality query by its
        // filtered field when no orderBy names it.
        Collections.sort(results, comparator());
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        source.setResult(new QuerySnapshot(results));
        return source.getTask();
    }

    private boolean matches(Map<String, Object> doc) {
        for (Object[] filter : greaterThan) {
            Object value = doc.get(filter[0]);
            if (!comparable(value, filter[1]) || compareValues(value, filter[1]) <= 0) {
                return false;
            }
        }
        for (Object[] order : orders) {
            if (doc.get(order[0]) == null) {
                return false;
            }
        }
        return true;
    }

    /** The orderBy fields in turn, then the document id (in the last order's direction). */
    private Comparator<DocumentSnapshot> comparator() {
        return new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                Direction last = Direction.ASCENDING;
                for (Object[] order : orders) {
                    String field = (String) order[0];
                    last = (Direction) order[1];
                    // Values of different types compare as equal here, leaving the tie to the id;
                    // Firestore orders by type first, every number before every string.
                    int c = compareValues(a.get(field), b.get(field));
                    if (c != 0) {
                        return last == Direction.ASCENDING ? c : -c;
                    }
                }
                int c = a.getId().compareTo(b.getId());
                return last == Direction.ASCENDING ? c : -c;
            }
        };
    }

    private static boolean comparable(Object a, Object b) {
        return a != null && b != null && (a instanceof Number && b instanceof Number || a.getClass() == b.getClass());
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return comparable(a, b) ? ((Comparable<Object>) a).compareTo(b) : 0;
    }
}
