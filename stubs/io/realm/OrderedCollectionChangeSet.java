// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

public interface OrderedCollectionChangeSet {
    enum State {
        INITIAL,
        UPDATE
    }

    int[] getDeletions();

    int[] getInsertions();

    int[] getChanges();

    State getState();
}
