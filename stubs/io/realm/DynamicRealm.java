// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

/** The stored data without model classes, as a migration sees it (class and field names as strings). */
public class DynamicRealm {
    private final RealmStore store;
    private final RealmSchema schema;

    DynamicRealm(RealmStore store) {
        this.store = store;
        this.schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() { return schema; }

    /** The schema version of the data (the old version during a migration). */
    public long getVersion() { return store.schemaVersion; }
    public RealmConfiguration getConfiguration() { return store.config; }
    public boolean isInTransaction() { return true; }
}
