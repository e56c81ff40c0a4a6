// Stands in for Realm's RealmConfiguration: names the in-memory store and keeps the schema version and migration.
package io.realm;

/**
 * Accepts a negative schema version and a null migration; Realm's builder throws on both.
 */
public class RealmConfiguration {
    final String name = "default.realm";
    final long schemaVersion;
    final RealmMigration migration;

    RealmConfiguration(long schemaVersion, RealmMigration migration) {
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    public static class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(schemaVersion, migration);
        }
    }
}
