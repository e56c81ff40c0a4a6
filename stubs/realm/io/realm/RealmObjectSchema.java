// Stands in for Realm's RealmObjectSchema. Fields are the model classes' own fields, so adding fields or changing
// their nullability changes nothing in memory; transform visits the stored objects of the class.
package io.realm;

public class RealmObjectSchema {
    private final Store store;
    private final String className;

    RealmObjectSchema(Store store, String className) {
        this.store = store;
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (RealmObject o : store.all(RealmObject.class))
            if (o.getClass().getSimpleName().equals(className)) function.apply(new DynamicRealmObject(o));
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
