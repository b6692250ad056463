// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.Collection;

public interface RealmCollection<E> extends Collection<E> {
    RealmQuery<E> where();

    boolean isValid();

    boolean isManaged();

    boolean isLoaded();

    boolean load();

    boolean deleteAllFromRealm();
}
