// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of model classes. A managed object is the stored instance itself: its setters write the
 * store directly (inside a transaction, as Realm requires; not checked here).
 */
public abstract class RealmObject implements RealmModel {
    transient RealmStore store;
    transient Realm realm;
    transient long rowId;
    transient boolean deleted;
    // findFirstAsync: this object mirrors `target` (null when nothing was found) once loaded.
    transient boolean placeholder;
    transient boolean pendingLoad;
    transient RealmObject target;
    transient Map<String, Object> synced;
    transient java.util.function.Supplier<? extends List<?>> pendingQuery;

    public final boolean isValid() { return isValid(this); }

    static <E extends RealmModel> boolean isValid(E object) {
        if (!(object instanceof RealmObject) || ((RealmObject) object).store == null) return true;
        RealmObject o = (RealmObject) object;
        if (o.placeholder) return !o.pendingLoad && o.target != null && !o.target.deleted;
        return !o.deleted;
    }

    public final boolean isManaged() { return isManaged(this); }
    static <E extends RealmModel> boolean isManaged(E object) { return object instanceof RealmObject && ((RealmObject) object).store != null; }

    /** Runs a pending findFirstAsync query; true if it was pending. */
    boolean resolve() {
        if (!pendingLoad) return false;
        List<?> found = pendingQuery.get();
        target = found.isEmpty() ? null : (RealmObject) found.get(0);
        pendingLoad = false;
        pendingQuery = null;
        if (target != null) store.syncFromTarget(this);
        return true;
    }

    public final void deleteFromRealm() { deleteFromRealm(this); }

    static <E extends RealmModel> void deleteFromRealm(E object) {
        if (!isManaged(object)) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        RealmObject o = (RealmObject) object;
        if (o.placeholder) o = o.target;
        if (o == null || o.deleted) throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        o.store.delete(o);
    }

    public Realm getRealm() {
        if (store == null) return null;
        Realm mine = Realm.threadRealm(store);
        return mine != null ? mine : realm;
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (!isManaged(this)) throw new IllegalArgumentException("Only RealmObjects managed by Realm can be observed");
        Realm r = getRealm();
        r.checkLooper("Realm cannot be automatically updated on a thread without a looper.");
        r.objectListeners.add(new ObjectListener(this, listener));
    }

    public final void removeAllChangeListeners() {
        if (!isManaged(this)) return;
        List<Realm> realms;
        synchronized (store) {
            realms = new ArrayList<>(store.openRealms);
        }
        for (Realm r : realms) r.objectListeners.removeIf(l -> l.object == this);
    }

    /** A listener on one object, with the field values it was last told about. */
    static final class ObjectListener {
        final RealmObject object;
        final RealmObjectChangeListener<RealmObject> listener;
        Map<String, Object> seen;

        @SuppressWarnings("unchecked")
        ObjectListener(RealmObject object, RealmObjectChangeListener<?> listener) {
            this.object = object;
            this.listener = (RealmObjectChangeListener<RealmObject>) listener;
            if (isValid(object)) seen = object.store.snapshot(object, 1);
        }

        /** After a commit: calls the listener when the object changed or was deleted. */
        void check() {
            if (object.pendingLoad || seen == null) return;
            if (!isValid(object)) {
                seen = null;
                listener.onChange(object, fieldName -> false);
                return;
            }
            Map<String, Object> now = object.store.snapshot(object, 1);
            List<String> changed = new ArrayList<>();
            for (Map.Entry<String, Object> e : now.entrySet()) {
                if (!java.util.Objects.equals(e.getValue(), seen.get(e.getKey()))) changed.add(e.getKey());
            }
            seen = now;
            if (!changed.isEmpty()) listener.onChange(object, changed::contains);
        }

        /** After an async load: the listener is called with a null change set. */
        void loaded() {
            seen = isValid(object) ? object.store.snapshot(object, 1) : null;
            listener.onChange(object, null);
        }
    }
}
