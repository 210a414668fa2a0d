// Stand-in for Realm's io.realm.RealmQuery: filters and sorts one class's stored objects by field name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final RealmCache cache;
    private final Class<E> clazz;
    /** Conditions of the open groups, innermost first; the outermost is the whole query. */
    private final Deque<List<Predicate<Object>>> groups = new ArrayDeque<>();
    private final Deque<Boolean> groupNegated = new ArrayDeque<>();
    private boolean negateNext;
    private Comparator<Object> order;

    RealmQuery(RealmCache cache, Class<E> clazz) {
        this.cache = cache;
        this.clazz = clazz;
        groups.push(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return condition(fieldName, v -> {
            for (Integer value : values)
                if (RealmCache.compare(v, value) == 0)
                    return true;
            return false;
        });
    }

    public RealmQuery<E> between(String fieldName, int from, int to) {
        return condition(fieldName, v -> v != null && RealmCache.compare(v, from) >= 0 && RealmCache.compare(v, to) <= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return condition(fieldName, v -> v != null && RealmCache.compare(v, value) >= 0);
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groupNegated.push(negateNext);
        negateNext = false;
        groups.push(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<Predicate<Object>> group = groups.pop();
        negateNext = groupNegated.pop();
        return add(row -> matchesAll(group, row));
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /**
     * Unlike Realm, which rejects field and order arrays of different lengths, this stub does not
     * check that they match.
     */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        for (int i = 0; i < fieldNames.length; i++) {
            Field field = RealmCache.field(clazz, fieldNames[i]);
            Comparator<Object> byField = (a, b) -> RealmCache.compare(RealmCache.get(field, a), RealmCache.get(field, b));
            if (sortOrders[i] == Sort.DESCENDING)
                byField = byField.reversed();
            order = order == null ? byField : order.thenComparing(byField);
        }
        return this;
    }

    /**
     * The results are a fixed list taken when this runs, unlike Realm's live results, which update
     * as the stored data changes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(cache, run());
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run().size();
    }

    private RealmQuery<E> equal(String fieldName, Object value) {
        return condition(fieldName, v -> RealmCache.compare(v, value) == 0);
    }

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        Field field = RealmCache.field(clazz, fieldName);
        return add(row -> test.test(RealmCache.get(field, row)));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        groups.peek().add(negateNext ? condition.negate() : condition);
        negateNext = false;
        return this;
    }

    private static boolean matchesAll(List<Predicate<Object>> conditions, Object row) {
        for (Predicate<Object> condition : conditions)
            if (!condition.test(row))
                return false;
        return true;
    }

    private List<E> run() {
        List<Predicate<Object>> all = groups.peekLast();
        List<E> rows = cache.snapshot(clazz);
        rows.removeIf(row -> !matchesAll(all, row));
        if (order != null)
            rows.sort(order);
        return rows;
    }
}
