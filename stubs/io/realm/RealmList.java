// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list field of a model class. Unmanaged, it is a plain list. Managed (the field of a stored
 * object), it must be changed inside a transaction, and an unmanaged object added to it is copied
 * into the Realm (copyToRealmOrUpdate when its class has a primary key).
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final ArrayList<E> items = new ArrayList<>();
    RealmStore store;
    Class<?> elementClass;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) throw new IllegalArgumentException("The objects argument cannot be null");
        items.addAll(Arrays.asList(objects));
    }

    @SuppressWarnings("unchecked")
    private E managed(E e) {
        if (store == null) return e;
        store.checkWrite();
        if (!(e instanceof RealmObject)) return e;
        Realm r = Realm.threadRealm(store);
        return (E) store.copyIn(r, e, store.hasPrimaryKey(e.getClass()), new java.util.IdentityHashMap<>());
    }

    @Override
    public E get(int location) { return items.get(location); }
    @Override
    public int size() { return items.size(); }
    @Override
    public E set(int location, E object) { return items.set(location, managed(object)); }

    @Override
    public void add(int location, E object) {
        items.add(location, managed(object));
        modCount++;
    }

    @Override
    public E remove(int location) {
        if (store != null) store.checkWrite();
        modCount++;
        return items.remove(location);
    }

    @Override
    public void clear() {
        if (store != null) store.checkWrite();
        modCount++;
        items.clear();
    }

    public void move(int oldPos, int newPos) { add(newPos, remove(oldPos)); }
    @Override
    public boolean isManaged() { return store != null; }
    @Override
    public boolean isValid() { return true; }
    @Override
    public boolean isLoaded() { return true; }
    @Override
    public boolean load() { return true; }

    @Override
    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        Realm r = Realm.threadRealm(store);
        if (r == null) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        return new RealmQuery<>(r, (Class<E>) elementClass, () -> new ArrayList<>(items));
    }

    @Override
    public RealmResults<E> sort(String fieldName) { return where().sort(fieldName).findAll(); }
    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) { return where().sort(fieldName, sortOrder).findAll(); }
    @Override
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) { return where().sort(fieldNames, sortOrders).findAll(); }

    @Override
    public boolean deleteAllFromRealm() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        boolean any = OrderedRealmCollection.super.deleteAllFromRealm();
        clear();
        return any;
    }

    @Override
    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        return new OrderedRealmCollectionSnapshot<>(Realm.threadRealm(store), items);
    }
}
