// Stands in for Realm's DynamicRealmObject: reads and writes a stored object's fields by name.
package io.realm;

public class DynamicRealmObject {
    private final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    public long getLong(String fieldName) {
        return ((Number) Store.get(object, Store.field(object.getClass(), fieldName))).longValue();
    }

    public void setLong(String fieldName, long value) {
        Store.set(object, Store.field(object.getClass(), fieldName), value);
    }
}
