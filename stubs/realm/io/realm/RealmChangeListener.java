// Stands in for Realm's RealmChangeListener: called on the listener's thread after a commit changes the results.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
