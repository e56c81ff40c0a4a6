// Stands in for Realm's OrderedRealmCollectionChangeListener: called on the listener's thread after a commit
// changes the results.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
