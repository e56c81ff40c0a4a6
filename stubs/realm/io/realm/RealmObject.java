// Stands in for Realm's RealmObject: the base of the model classes. A managed object is the stored instance
// itself, so every holder sees its changes; once deleted it is no longer valid.
package io.realm;

public abstract class RealmObject {
    transient Store store;
    transient boolean deleted;

    /** False once the object has been deleted; an unmanaged object is valid. */
    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        Realm.writer(store);
        store.delete(this);
    }
}
