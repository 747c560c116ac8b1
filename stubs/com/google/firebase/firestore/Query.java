// Stand-in for Cloud Firestore (Query): filters and orders that really run on the stored
// documents of a collection when get() is called.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    /** Marks a field a document does not have (as opposed to a field holding null). */
    private static final Object MISSING = new Object();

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

    /** Documents whose field is greater than value (same kind of value: numbers or strings...). */
    public Query whereGreaterThan(String field, Object value) {
        checkField(field);
        if (value == null) {
            throw new IllegalArgumentException("Invalid query: cannot compare with null");
        }
        List<Object[]> filters = new ArrayList<>(greaterThan);
        filters.add(new Object[] {field, FirebaseFirestore.normalizeValue(value)});
        return new Query(firestore, path, filters, orders);
    }

    /** Orders by a field; documents lacking it are left out. */
    public Query orderBy(String field, Direction direction) {
        checkField(field);
        if (direction == null) {
            throw new NullPointerException("direction");
        }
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
        Collections.sort(results, comparator());
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        source.setResult(new QuerySnapshot(results));
        return source.getTask();
    }

    private boolean matches(Map<String, Object> doc) {
        for (Object[] filter : greaterThan) {
            Object value = fieldValue(doc, (String) filter[0]);
            if (value == MISSING || typeRank(value) != typeRank(filter[1])
                    || compareValues(value, filter[1]) <= 0) {
                return false;
            }
        }
        for (Object[] order : orders) {
            if (fieldValue(doc, (String) order[0]) == MISSING) {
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

    /** Follows a dotted field path ("podium.us") into nested maps. */
    static Object fieldValue(Map<String, Object> doc, String field) {
        Object current = doc;
        for (String part : field.split("\\.", -1)) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    static Object fieldOrNull(Map<String, Object> doc, String field) {
        Object value = fieldValue(doc, field);
        return value == MISSING ? null : value;
    }

    private static void checkField(String field) {
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("Invalid field path");
        }
    }

    /** Firestore's order of value kinds: null, booleans, numbers, strings, arrays, maps. */
    private static int typeRank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        if (value instanceof List) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int rankA = typeRank(a);
        int rankB = typeRank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        switch (rankA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            case 4: {
                List<?> listA = (List<?>) a;
                List<?> listB = (List<?>) b;
                for (int i = 0; i < Math.min(listA.size(), listB.size()); i++) {
                    int c = compareValues(listA.get(i), listB.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(listA.size(), listB.size());
            }
            default: {
                Iterator<? extends Map.Entry<?, ?>> itA =
                        new TreeMap<Object, Object>((Map<?, ?>) a).entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> itB =
                        new TreeMap<Object, Object>((Map<?, ?>) b).entrySet().iterator();
                while (itA.hasNext() && itB.hasNext()) {
                    Map.Entry<?, ?> ea = itA.next();
                    Map.Entry<?, ?> eb = itB.next();
                    int c = ((String) ea.getKey()).compareTo((String) eb.getKey());
                    if (c == 0) {
                        c = compareValues(ea.getValue(), eb.getValue());
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return itA.hasNext() ? 1 : itB.hasNext() ? -1 : 0;
            }
        }
    }
}
