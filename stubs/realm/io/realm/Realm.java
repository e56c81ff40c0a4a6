// Stands in for Realm (io.realm.Realm): an in-memory store per configuration name that lives for the process
// (Realm.init starts it empty). One instance per thread and store, counted by getDefaultInstance and close; one
// write transaction at a time; commits tell the results' listeners on their own threads.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looper threads here follow the same rule as in Realm, but an instance on a thread without a
 * Looper is handled differently. Its listeners hear only of its own commits, at once inside
 * commitTransaction. Realm instead throws when a change listener is added on such a thread.
 */
public class Realm implements Closeable {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ThreadLocal<Map<Store, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private final Handler handler; // on a looper thread, other threads' commits are seen on its next turn
    private final Thread thread = Thread.currentThread();
    private final List<RealmResults<?>> watched = new CopyOnWriteArrayList<>();
    private int count = 1;
    private boolean closed, inTransaction;
    private long seen;
    private Set<RealmObject> pending;

    private Realm(Store store) {
        this.store = store;
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper);
        seen = store.version;
    }

    /** Starts with empty stores and the default configuration. */
    public static synchronized void init(Context context) {
        STORES.clear();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    /**
     * A null configuration is accepted here and only surfaces later, as the init error in
     * getDefaultInstance; Realm throws IllegalArgumentException at this call.
     */
    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        Store store;
        synchronized (Realm.class) {
            if (defaultConfiguration == null)
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            store = STORES.computeIfAbsent(defaultConfiguration.name, n -> new Store());
        }
        Realm r = current(store);
        if (r != null) {
            r.count++;
            return r;
        }
        r = new Realm(store);
        OPEN.get().put(store, r);
        store.instances.add(r);
        return r;
    }

    /** The open instance of this thread on the store, if any. */
    static Realm current(Store store) {
        Realm r = OPEN.get().get(store);
        return r == null || r.closed ? null : r;
    }

    /** The instance of this thread that is in a write transaction on the store, or throws. */
    static Realm writer(Store store) {
        Realm r = current(store);
        if (r == null || !r.inTransaction)
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        return r;
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        if (thread != Thread.currentThread())
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
    }

    /** The store version this instance's results show. */
    long version() {
        // Without a Looper, results follow the newest store version, so other threads' commits
        // show at once; Realm leaves such an instance at its version until refresh or
        // beginTransaction.
        return handler == null || inTransaction ? store.version : seen;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.writeLock.lock();
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        writer(store);
        Set<RealmObject> changed = store.commit();
        end();
        for (Realm r : store.instances) {
            if (r.watched.isEmpty() || r.handler == null && r != this) continue;
            boolean post;
            synchronized (r) { // commits before the looper's next turn are told at once
                post = r.pending == null;
                if (post) r.pending = Collections.newSetFromMap(new IdentityHashMap<>());
                r.pending.addAll(changed);
            }
            if (r.handler == null) r.deliver();
            else if (post) r.handler.post(r::deliver);
        }
    }

    public void cancelTransaction() {
        writer(store);
        store.cancel();
        end();
    }

    private void end() {
        inTransaction = false;
        seen = store.version;
        store.writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        writer(store);
        return store.create(clazz, primaryKeyValue);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        writer(store);
        return store.copyOrUpdate(object);
    }

    void watch(RealmResults<?> results) {
        for (RealmResults<?> r : watched) if (r == results) return;
        watched.add(results);
    }

    private void deliver() {
        Set<RealmObject> changed;
        synchronized (this) {
            changed = pending;
            pending = null;
        }
        if (closed) return;
        seen = store.version;
        for (RealmResults<?> r : watched) r.deliver(changed);
    }

    @Override
    public void close() {
        // There is no thread check: a close from another thread lowers this count, where Realm
        // throws IllegalStateException for a close off the instance's thread.
        if (closed || --count > 0) return;
        if (inTransaction) cancelTransaction();
        closed = true;
        watched.clear();
        OPEN.get().remove(store, this);
        store.instances.remove(this);
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
