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

    public static <E extends RealmModel> boolean isValid(E object) {
        if (!(object instanceof RealmObject) || ((RealmObject) object).store == null) return true;
        RealmObject o = (RealmObject) object;
        if (o.placeholder) return !o.pendingLoad && o.target != null && !o.target.deleted;
        return !o.deleted;
    }

    public final boolean isManaged() { return isManaged(this); }
    public static <E extends RealmModel> boolean isManaged(E object) { return object instanceof RealmObject && ((RealmObject) object).store != null; }
    public final boolean isLoaded() { return isLoaded(this); }

    public static <E extends RealmModel> boolean isLoaded(E object) {
        return !(object instanceof RealmObject) || !((RealmObject) object).pendingLoad;
    }

    public final boolean load() {
        resolve();
        return true;
    }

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

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        if (!isManaged(object)) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        RealmObject o = (RealmObject) object;
        if (o.placeholder) o = o.target;
        if (o == null || o.deleted) throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        o.store.delete(o);
    }

    public Realm getRealm() { return getRealm(this); }

    public static Realm getRealm(RealmModel model) {
        if (model == null) throw new IllegalArgumentException("Null objects do not have a Realm.");
        if (!isManaged(model)) return null;
        RealmObject o = (RealmObject) model;
        Realm mine = Realm.threadRealm(o.store);
        return mine != null ? mine : o.realm;
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) { listen(this, listener); }
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) { listen(this, listener); }
    public static <E extends RealmModel> void addChangeListener(E object, RealmObjectChangeListener<E> listener) { listen(object, listener); }
    public static <E extends RealmModel> void addChangeListener(E object, RealmChangeListener<E> listener) { listen(object, listener); }

    private static void listen(RealmModel object, Object listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (!isManaged(object)) throw new IllegalArgumentException("Only RealmObjects managed by Realm can be observed");
        RealmObject o = (RealmObject) object;
        Realm r = getRealm(o);
        r.checkLooper("Realm cannot be automatically updated on a thread without a looper.");
        r.objectListeners.add(new ObjectListener(o, listener));
    }

    public final void removeChangeListener(RealmObjectChangeListener listener) { removeListeners(this, listener); }
    public final void removeChangeListener(RealmChangeListener listener) { removeListeners(this, listener); }

    public static <E extends RealmModel> void removeChangeListener(E object, RealmObjectChangeListener<E> listener) {
        removeListeners(object, listener);
    }

    public static <E extends RealmModel> void removeChangeListener(E object, RealmChangeListener<E> listener) { removeListeners(object, listener); }
    public final void removeAllChangeListeners() { removeListeners(this, null); }
    public static <E extends RealmModel> void removeAllChangeListeners(E object) { removeListeners(object, null); }

    private static void removeListeners(RealmModel object, Object listener) {
        if (!isManaged(object)) return;
        List<Realm> realms;
        RealmStore store = ((RealmObject) object).store;
        synchronized (store) {
            realms = new ArrayList<>(store.openRealms);
        }
        for (Realm r : realms) r.objectListeners.removeIf(l -> l.object == object && (listener == null || l.listener == listener));
    }

    /** A listener on one object, with the field values it was last told about. */
    static final class ObjectListener {
        final RealmObject object;
        final Object listener;
        Map<String, Object> seen;

        ObjectListener(RealmObject object, Object listener) {
            this.object = object;
            this.listener = listener;
            if (isValid(object)) seen = object.store.snapshot(object, 1);
        }

        /** After a commit: calls the listener when the object changed or was deleted. */
        void check() {
            if (object.pendingLoad || seen == null) return;
            if (!isValid(object)) {
                seen = null;
                fire(new Changes(true, new String[0]));
                return;
            }
            Map<String, Object> now = object.store.snapshot(object, 1);
            List<String> changed = new ArrayList<>();
            for (Map.Entry<String, Object> e : now.entrySet()) {
                if (!java.util.Objects.equals(e.getValue(), seen.get(e.getKey()))) changed.add(e.getKey());
            }
            seen = now;
            if (!changed.isEmpty()) fire(new Changes(false, changed.toArray(new String[0])));
        }

        /** After an async load: the listener is called with a null change set. */
        void loaded() {
            seen = isValid(object) ? object.store.snapshot(object, 1) : null;
            fire(null);
        }

        @SuppressWarnings("unchecked")
        private void fire(ObjectChangeSet changes) {
            if (listener instanceof RealmObjectChangeListener) ((RealmObjectChangeListener<RealmObject>) listener).onChange(object, changes);
            else ((RealmChangeListener<RealmObject>) listener).onChange(object);
        }
    }

    private static final class Changes implements ObjectChangeSet {
        private final boolean deleted;
        private final String[] fields;

        Changes(boolean deleted, String[] fields) {
            this.deleted = deleted;
            this.fields = fields;
        }

        @Override
        public boolean isDeleted() { return deleted; }
        @Override
        public String[] getChangedFields() { return fields; }

        @Override
        public boolean isFieldChanged(String fieldName) {
            for (String f : fields) if (f.equals(fieldName)) return true;
            return false;
        }
    }
}
