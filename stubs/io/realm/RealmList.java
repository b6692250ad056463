// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * A list field of a model class. Unmanaged, it is a plain list. Managed (the field of a stored
 * object), its unmanaged objects are copied into the Realm at commit (copyToRealmOrUpdate when
 * their class has a primary key).
 */
public class RealmList<E> extends AbstractList<E> {
    final ArrayList<E> items = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int location) { return items.get(location); }
    @Override
    public int size() { return items.size(); }
    @Override
    public void add(int location, E object) { items.add(location, object); }
}
