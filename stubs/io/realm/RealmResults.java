// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Live results: re-evaluated once their Realm has seen a newer commit. Listeners are called on the
 * Looper of the thread that added them, after commits that changed the results (elements added,
 * removed, moved, or with changed field values), and once after an async query is loaded (state
 * INITIAL, empty change set).
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Supplier<List<E>> query;
    private List<E> items = Collections.emptyList();
    private long evaluated = -1;
    private boolean loaded;
    private boolean frozen;
    private final List<Object> listeners = new ArrayList<>();
    private List<E> delivered;
    private Map<Object, Map<String, Object>> deliveredValues;

    RealmResults(Realm realm, Supplier<List<E>> query, boolean async) {
        this.realm = realm;
        this.query = query;
        if (!async) {
            load();
            return;
        }
        realm.checkLooper("Async query cannot be created on current thread. Realm cannot be automatically updated on a thread without a looper.");
        realm.post(() -> {
            if (realm.isClosed() || loaded) return;
            load();
            deliver(true);
        });
    }

    private List<E> current() {
        if (loaded && evaluated < realm.version) evaluate();
        return items;
    }

    private void evaluate() {
        evaluated = realm.version;
        items = query.get();
        for (E e : items) if (e instanceof RealmObject) ((RealmObject) e).realm = realm;
    }

    /**
     * Unlike Realm, get and size here do not check that the Realm is open or that the caller is on
     * its thread. After a newer commit they re-run the query even once the Realm is closed.
     */
    @Override
    public E get(int index) { return current().get(index); }
    @Override
    public int size() { return current().size(); }
    public boolean isLoaded() { return loaded; }

    private void load() {
        if (!loaded) {
            evaluate();
            loaded = true;
        }
    }

    public boolean isValid() { return !realm.isClosed(); }

    public boolean deleteAllFromRealm() {
        if (isEmpty()) return false;
        for (E e : new ArrayList<>(this)) RealmObject.deleteFromRealm((RealmModel) e);
        return true;
    }

    /** Results that keep their current elements (the objects themselves stay live, unlike Realm's frozen copies). */
    public RealmResults<E> freeze() {
        List<E> fixed = new ArrayList<>(current());
        RealmResults<E> f = new RealmResults<>(realm, () -> new ArrayList<>(fixed), false);
        f.frozen = true;
        return f;
    }

    // ---- listeners

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) { addListener(listener); }
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) { addListener(listener); }

    private void addListener(Object listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (frozen) throw new IllegalStateException("Listeners cannot be used on frozen Realm objects.");
        realm.checkOpen();
        realm.checkLooper("Realm cannot be automatically updated on a thread without a looper.");
        if (listeners.isEmpty()) {
            realm.observedResults.add(this);
            if (loaded) remember();
        }
        // Adding the same listener twice registers it twice here, so it is called twice for each
        // change. Realm keeps a single registration per listener.
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        realm.observedResults.removeIf(r -> r == this);
    }

    private void remember() {
        delivered = new ArrayList<>(current());
        deliveredValues = new IdentityHashMap<>();
        for (E e : delivered) if (e instanceof RealmObject) deliveredValues.put(e, realm.store.snapshot((RealmObject) e, 1));
    }

    /** Calls the listeners if the results changed since they were last called (or first load). */
    @SuppressWarnings("unchecked")
    void deliver(boolean initial) {
        if (!loaded || listeners.isEmpty()) return;
        List<E> before = delivered;
        Map<Object, Map<String, Object>> beforeValues = deliveredValues;
        remember();
        ChangeSet changes = initial || before == null ? new ChangeSet(OrderedCollectionChangeSet.State.INITIAL)
            : ChangeSet.diff(before, beforeValues, delivered, deliveredValues);
        if (changes == null) return;
        for (Object l : new ArrayList<>(listeners)) {
            if (!listeners.contains(l)) continue;
            if (l instanceof RealmChangeListener) ((RealmChangeListener<RealmResults<E>>) l).onChange(this);
            else ((OrderedRealmCollectionChangeListener<RealmResults<E>>) l).onChange(this, changes);
        }
    }

    private static final class ChangeSet implements OrderedCollectionChangeSet {
        private final State state;
        private int[] deletions = new int[0], insertions = new int[0], changes = new int[0];

        ChangeSet(State state) { this.state = state; }

        /** Compares by identity; a moved object counts as deleted and inserted. Null when nothing changed. */
        static ChangeSet diff(List<?> before, Map<Object, Map<String, Object>> beforeValues, List<?> after, Map<Object, Map<String, Object>> afterValues) {
            Map<Object, Integer> oldIndex = new IdentityHashMap<>();
            for (int i = 0; i < before.size(); i++) oldIndex.put(before.get(i), i);
            Map<Object, Boolean> kept = new IdentityHashMap<>();
            List<Integer> del = new ArrayList<>(), ins = new ArrayList<>(), chg = new ArrayList<>();
            int lastOld = -1;
            for (int j = 0; j < after.size(); j++) {
                Object e = after.get(j);
                Integer i = oldIndex.get(e);
                if (i == null) {
                    ins.add(j);
                } else if (i < lastOld) {
                    del.add(i);
                    ins.add(j);
                } else {
                    lastOld = i;
                    kept.put(e, true);
                    if (!Objects.equals(beforeValues.get(e), afterValues.get(e))) chg.add(j);
                }
            }
            for (int i = 0; i < before.size(); i++) if (!kept.containsKey(before.get(i)) && !del.contains(i)) del.add(i);
            if (del.isEmpty() && ins.isEmpty() && chg.isEmpty()) return null;
            ChangeSet c = new ChangeSet(State.UPDATE);
            c.deletions = del.stream().sorted().mapToInt(Integer::intValue).toArray();
            c.insertions = ins.stream().mapToInt(Integer::intValue).toArray();
            c.changes = chg.stream().mapToInt(Integer::intValue).toArray();
            return c;
        }

        @Override
        public int[] getDeletions() { return deletions; }
        @Override
        public int[] getInsertions() { return insertions; }
        @Override
        public int[] getChanges() { return changes; }
        @Override
        public State getState() { return state; }
    }
}
