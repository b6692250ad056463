// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

public interface ObjectChangeSet {
    boolean isFieldChanged(String fieldName);
}
