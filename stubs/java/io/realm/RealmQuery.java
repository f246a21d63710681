// Stand-in for Realm's RealmQuery (in-memory store for running under Robolectric),
// written for this project. Conditions name stored fields and are all ANDed; a field name that is
// not stored, or a value of the wrong kind for the field, is refused with IllegalArgumentException.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> type;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, String.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, Long.class, v -> Objects.equals(v, Realm.normalize(value)));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return where(fieldName, Long.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, Boolean.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return where(fieldName, Long.class, v -> !Objects.equals(v, Realm.normalize(value)));
    }

    /**
     * An empty values array matches no row here, whereas Realm rejects an empty array with
     * IllegalArgumentException.
     */
    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> allowed = Arrays.asList(values);
        return where(fieldName, String.class, allowed::contains);
    }

    /**
     * As with the String form, an empty array matches nothing here instead of being rejected as
     * Realm does.
     */
    public RealmQuery<E> in(String fieldName, Integer[] values) {
        List<Object> allowed = new ArrayList<>();
        for (Integer value : values) {
            allowed.add(Realm.normalize(value));
        }
        return where(fieldName, Long.class, allowed::contains);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return where(fieldName, Long.class, v -> v != null && (Long) v <= value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return where(fieldName, Long.class, v -> v != null && (Long) v >= value);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return where(fieldName, Long.class, v -> v != null && (Long) v > value);
    }

    /**
     * The results are a fixed list of the rows that match at this call, while Realm's results are
     * live and follow later changes to the store.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (RealmObject row : realm.rows(type)) {
            if (matches(row)) {
                found.add(type.cast(row));
            }
        }
        return new RealmResults<>(realm, found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAllSorted(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        Comparator<E> order = comparator(fieldName1, sortOrder1).thenComparing(comparator(fieldName2, sortOrder2));
        List<E> found = new ArrayList<>(findAll());
        found.sort(order);
        return new RealmResults<>(realm, found);
    }

    private RealmQuery<E> where(String fieldName, Class<?> kind, Predicate<Object> test) {
        Field field = Realm.storedField(type, fieldName);
        if (Realm.kindOf(field.getType()) != kind) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + type.getSimpleName()
                    + " cannot be compared with a value of type " + kind.getSimpleName());
        }
        conditions.add(row -> test.test(Realm.normalize(Realm.read(field, row))));
        return this;
    }

    private boolean matches(Object row) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(row)) {
                return false;
            }
        }
        return true;
    }

    /** Orders by one field, nulls first when ascending. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<E> comparator(String fieldName, Sort sortOrder) {
        Field field = Realm.storedField(type, fieldName);
        Comparator<E> ascending = (a, b) -> {
            Comparable x = (Comparable) Realm.normalize(Realm.read(field, a));
            Comparable y = (Comparable) Realm.normalize(Realm.read(field, b));
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return x.compareTo(y);
        };
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }
}
