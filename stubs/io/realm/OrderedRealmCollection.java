// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public interface OrderedRealmCollection<E> extends List<E>, RealmCollection<E> {
    default E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    default E first(E defaultValue) { return isEmpty() ? defaultValue : get(0); }

    default E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(size() - 1);
    }

    default E last(E defaultValue) { return isEmpty() ? defaultValue : get(size() - 1); }

    RealmResults<E> sort(String fieldName);

    RealmResults<E> sort(String fieldName, Sort sortOrder);

    RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders);

    default void deleteFromRealm(int location) { RealmObject.deleteFromRealm((RealmModel) get(location)); }

    default boolean deleteFirstFromRealm() {
        if (isEmpty()) return false;
        deleteFromRealm(0);
        return true;
    }

    default boolean deleteLastFromRealm() {
        if (isEmpty()) return false;
        deleteFromRealm(size() - 1);
        return true;
    }

    @Override
    default boolean deleteAllFromRealm() {
        if (isEmpty()) return false;
        for (E e : new ArrayList<>(this)) RealmObject.deleteFromRealm((RealmModel) e);
        return true;
    }

    OrderedRealmCollectionSnapshot<E> createSnapshot();
}
