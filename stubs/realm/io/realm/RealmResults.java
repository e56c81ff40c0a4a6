// Stands in for Realm's RealmResults: a live list over a query. It re-runs the query when the store has changed
// (as seen by its Realm: at once after the Realm's own writes, after the next looper turn for other threads'
// commits) and calls its listeners on its Realm's thread after commits that change it.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Store store;
    private final Realm realm; // null for linking objects, which follow the Realm of the calling thread
    private final Class<E> type;
    private final Supplier<List<E>> query;
    private final Comparator<E> order;
    private final List<Object> listeners = new ArrayList<>();
    private List<E> items;
    private List<E> told; // the list last handed to the listeners
    private long at;

    RealmResults(Store store, Realm realm, Class<E> type, Supplier<List<E>> query) {
        this(store, realm, type, query, null);
    }

    private RealmResults(Store store, Realm realm, Class<E> type, Supplier<List<E>> query, Comparator<E> order) {
        this.store = store;
        this.realm = realm;
        this.type = type;
        this.query = query;
        this.order = order;
    }

    private Realm realm() {
        return realm != null ? realm : Realm.current(store);
    }

    private List<E> items() {
        Realm r = realm();
        long v = r == null ? store.version : r.version();
        if (items == null || at != v) {
            List<E> l = query.get();
            if (order != null) l.sort(order);
            items = l;
            at = v;
        }
        return items;
    }

    @Override
    public E get(int index) {
        return items().get(index);
    }

    @Override
    public int size() {
        return items().size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Field f = Store.field(type, fieldName);
        Comparator<E> c = (a, b) -> {
            Comparable x = (Comparable) Store.get(a, f), y = (Comparable) Store.get(b, f);
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
        };
        return new RealmResults<>(store, realm, type, query, sortOrder == Sort.DESCENDING ? c.reversed() : c);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    private void listen(Object listener) {
        Realm r = realm();
        if (r == null) throw new IllegalStateException("No open Realm on this thread to deliver changes.");
        told = items();
        listeners.add(listener);
        r.watch(this);
    }

    /** Called on the Realm's thread after a commit: re-runs the query and tells the listeners if it changed since they were last told. */
    @SuppressWarnings("unchecked")
    void deliver(Set<RealmObject> changed) {
        List<E> old = told;
        items = null;
        told = items();
        boolean same = old != null && old.equals(told);
        for (E e : told) same &= !changed.contains(e);
        if (same) return;
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof RealmChangeListener) ((RealmChangeListener<RealmResults<E>>) l).onChange(this);
            else ((OrderedRealmCollectionChangeListener<RealmResults<E>>) l).onChange(this, new OrderedCollectionChangeSet());
        }
    }
}
