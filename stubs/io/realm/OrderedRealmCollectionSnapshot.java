// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** The elements of a collection at one moment; it does not change after commits. */
public class OrderedRealmCollectionSnapshot<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm realm;
    private final List<E> items;

    OrderedRealmCollectionSnapshot(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) { return items.get(index); }
    @Override
    public int size() { return items.size(); }
    @Override
    public RealmQuery<E> where() { throw new UnsupportedOperationException("This method is not supported by 'OrderedRealmCollectionSnapshot'."); }

    @Override
    public RealmResults<E> sort(String fieldName) {
        throw new UnsupportedOperationException("This method is not supported by 'OrderedRealmCollectionSnapshot'.");
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        throw new UnsupportedOperationException("This method is not supported by 'OrderedRealmCollectionSnapshot'.");
    }

    @Override
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        throw new UnsupportedOperationException("This method is not supported by 'OrderedRealmCollectionSnapshot'.");
    }

    @Override
    public boolean isValid() { return realm == null || !realm.isClosed(); }
    @Override
    public boolean isManaged() { return true; }
    @Override
    public boolean isLoaded() { return true; }
    @Override
    public boolean load() { return true; }
    @Override
    public OrderedRealmCollectionSnapshot<E> createSnapshot() { return this; }
}
