// Stands in for Realm's RealmQuery: conditions on the fields of one model class, run over the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Tests the store's objects field by field; a dotted link path such as owner.name throws as an
 * unknown field, where Realm's queries follow the link.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> type;
    private final List<Predicate<Object>> tests = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    private RealmQuery<E> test(String fieldName, Predicate<Object> test) {
        Field f = Store.field(type, fieldName);
        tests.add(o -> test.test(Store.get(o, f)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return test(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return test(fieldName, v -> v instanceof Number && value != null ? ((Number) v).longValue() == value : v == value);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return test(fieldName, v -> v instanceof String && ((String) v).contains(value));
    }

    private List<E> run() {
        List<E> out = realm.store.all(type);
        out.removeIf(o -> !tests.stream().allMatch(t -> t.test(o)));
        return out;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm.store, realm, type, this::run);
    }

    public E findFirst() {
        realm.checkOpen();
        List<E> l = run();
        return l.isEmpty() ? null : l.get(0);
    }

    public long count() {
        realm.checkOpen();
        return run().size();
    }
}
