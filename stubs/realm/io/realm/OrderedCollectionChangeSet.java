// Stands in for Realm's OrderedCollectionChangeSet. The callers read none of its members.
package io.realm;

public final class OrderedCollectionChangeSet {
    OrderedCollectionChangeSet() {
    }
}
