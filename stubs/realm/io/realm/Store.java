// Stands in for a Realm file: the in-memory store of one configuration. Objects are the model instances
// themselves (one per primary key), read and written through their fields by reflection.
package io.realm;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds each object's values in the one instance that all threads share, so a write shows at once
 * in every thread's objects and only results lists wait for a Looper turn. Realm instead gives
 * each thread the data of the version it last advanced to.
 */
final class Store {
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    final List<Realm> instances = new CopyOnWriteArrayList<>();
    volatile long version;
    private Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    // The state at beginTransaction: what commit compares against and what cancel restores.
    private Map<Class<?>, List<RealmObject>> tablesBefore;
    private Map<RealmObject, Object[]> before;

    // ---- fields by reflection

    /** The stored fields of a model class (its own and its superclasses' up to RealmObject). */
    static synchronized List<Field> fields(Class<?> c) {
        List<Field> fs = FIELDS.get(c);
        if (fs == null) {
            fs = new ArrayList<>();
            // Fields of model superclasses are collected too, a form of model inheritance that
            // Realm itself does not support.
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    fs.add(f);
                }
            FIELDS.put(c, fs);
        }
        return fs;
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + c.getSimpleName());
    }

    static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, Field f, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean linking(Field f) {
        return f.isAnnotationPresent(LinkingObjects.class);
    }

    // ---- objects

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> c) {
        List<E> out = new ArrayList<>();
        for (Map.Entry<Class<?>, List<RealmObject>> t : tables.entrySet())
            if (c.isAssignableFrom(t.getKey())) out.addAll((List<E>) t.getValue());
        return out;
    }

    <E extends RealmObject> E find(Class<E> c, Object key) {
        Field pk = primaryKey(c);
        if (pk != null)
            for (E e : all(c)) if (Objects.equals(get(e, pk), key)) return e;
        return null;
    }

    <E extends RealmObject> E create(Class<E> c, Object key) {
        Field pk = primaryKey(c);
        if (pk == null) throw new IllegalStateException(c.getSimpleName() + " has no primary key");
        if (find(c, key) != null)
            throw new IllegalArgumentException("Primary key value already exists: " + key);
        E e = newInstance(c);
        set(e, pk, key);
        return manage(e);
    }

    /** Stores a copy of an unmanaged object, or copies its values onto the stored object with its key. */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyOrUpdate(E o) {
        if (o.store == this) return o;
        Class<E> c = (Class<E>) o.getClass();
        Field pk = primaryKey(c);
        // A class without a primary key is stored as a new copy on every call; Realm's
        // copyToRealmOrUpdate throws IllegalArgumentException for such a class.
        E target = pk == null ? null : find(c, get(o, pk));
        boolean fresh = target == null;
        if (fresh) target = newInstance(c);
        for (Field f : fields(c)) {
            if (linking(f)) continue;
            Object v = get(o, f);
            if (RealmList.class.isAssignableFrom(f.getType())) {
                List<Object> items = new ArrayList<>();
                if (v != null) for (Object x : (RealmList<?>) v) items.add(x instanceof RealmObject ? copyOrUpdate((RealmObject) x) : x);
                RealmList<Object> l = fresh ? null : (RealmList<Object>) get(target, f);
                if (l == null) set(target, f, l = new RealmList<>());
                l.replace(items);
            } else {
                set(target, f, v instanceof RealmObject ? copyOrUpdate((RealmObject) v) : v);
            }
        }
        version++;
        return fresh ? manage(target) : target;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <E extends RealmObject> E manage(E e) {
        for (Field f : fields(e.getClass())) {
            if (linking(f)) {
                Class<RealmObject> source = (Class<RealmObject>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                Field link = field(source, f.getAnnotation(LinkingObjects.class).value());
                set(e, f, new RealmResults<>(this, null, source, () -> {
                    List<RealmObject> out = new ArrayList<>();
                    for (RealmObject s : all(source)) {
                        Object v = get(s, link);
                        if (v == e || v instanceof List && ((List) v).contains(e)) out.add(s);
                    }
                    return out;
                }));
            } else if (RealmList.class.isAssignableFrom(f.getType())) {
                RealmList<?> l = (RealmList<?>) get(e, f);
                if (l == null) set(e, f, l = new RealmList<>());
                l.store = this;
            }
        }
        e.store = this;
        synchronized (this) {
            tables.computeIfAbsent(e.getClass(), k -> new ArrayList<>()).add(e);
        }
        version++;
        return e;
    }

    void delete(RealmObject o) {
        synchronized (this) {
            List<RealmObject> t = tables.get(o.getClass());
            if (t == null || !t.remove(o)) throw new IllegalStateException("Object is no longer valid to operate on.");
        }
        // Links to it go too.
        for (RealmObject s : all(RealmObject.class))
            for (Field f : fields(s.getClass())) {
                Object v = get(s, f);
                if (v instanceof RealmList) ((RealmList<?>) v).removeIf(x -> x == o);
                else if (v == o) set(s, f, null);
            }
        o.deleted = true;
        version++;
    }

    private static <E> E newInstance(Class<E> c) {
        try {
            java.lang.reflect.Constructor<E> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + c.getName(), e);
        }
    }

    // ---- transactions

    private static Object[] values(RealmObject o) {
        List<Field> fs = fields(o.getClass());
        Object[] v = new Object[fs.size()];
        for (int i = 0; i < v.length; i++) {
            Field f = fs.get(i);
            if (linking(f)) continue;
            Object x = get(o, f);
            v[i] = x instanceof RealmList ? new ArrayList<>((RealmList<?>) x) : x;
        }
        return v;
    }

    synchronized void begin() {
        tablesBefore = new LinkedHashMap<>();
        before = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> t : tables.entrySet()) {
            tablesBefore.put(t.getKey(), new ArrayList<>(t.getValue()));
            for (RealmObject o : t.getValue()) before.put(o, values(o));
        }
    }

    /** Ends the transaction and gives the objects it added, deleted or changed. */
    synchronized Set<RealmObject> commit() {
        Set<RealmObject> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject o : all(RealmObject.class))
            if (!Arrays.equals(before.remove(o), values(o))) changed.add(o);
        changed.addAll(before.keySet());
        before = null;
        tablesBefore = null;
        version++;
        return changed;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    synchronized void cancel() {
        for (RealmObject o : all(RealmObject.class)) if (!before.containsKey(o)) o.deleted = true;
        tables = tablesBefore;
        for (Map.Entry<RealmObject, Object[]> b : before.entrySet()) {
            RealmObject o = b.getKey();
            o.deleted = false;
            List<Field> fs = fields(o.getClass());
            for (int i = 0; i < fs.size(); i++) {
                Field f = fs.get(i);
                if (linking(f)) continue;
                Object old = b.getValue()[i], now = get(o, f);
                if (now instanceof RealmList && old instanceof List) ((RealmList) now).replace((List) old);
                else set(o, f, old);
            }
        }
        before = null;
        tablesBefore = null;
        version++;
    }
}
