// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

/** The classes of the stored data, during a migration. */
public class RealmSchema {
    final RealmStore store;

    RealmSchema(RealmStore store) { this.store = store; }

    /** Null when the stored data has no class of that name. */
    public RealmObjectSchema get(String className) {
        RealmStore.RawClass rc = store.raw.get(className);
        return rc == null ? null : new RealmObjectSchema(rc);
    }

    public RealmObjectSchema create(String className) {
        if (className == null || className.isEmpty()) throw new IllegalArgumentException("Null or empty class names are not allowed");
        if (store.raw.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
        RealmStore.RawClass rc = new RealmStore.RawClass(className);
        store.raw.put(className, rc);
        return new RealmObjectSchema(rc);
    }
}
