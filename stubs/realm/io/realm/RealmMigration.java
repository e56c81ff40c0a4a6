// Stands in for Realm's RealmMigration. The in-memory store never holds an older schema, so it is not called.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
