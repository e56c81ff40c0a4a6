// Stands in for Realm's FieldAttribute (schema edits in a migration).
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
