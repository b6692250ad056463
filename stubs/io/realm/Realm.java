// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One thread's view of a configuration's store (see RealmStore). getDefaultInstance returns the same
 * instance again on the same thread (reference counted; close() releases one reference). The data
 * is shared and live across threads; RealmResults are re-evaluated after commits, and listeners are
 * called on the Looper of the thread that added them.
 */
public class Realm implements Closeable {
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> THREAD_REALMS = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() { return new HashMap<>(); }
    };

    private final RealmConfiguration configuration;
    final RealmStore store;
    private final Handler handler;
    private int references = 1;
    private boolean closed;
    private boolean inTransaction;
    /** Store version this instance's results reflect. */
    long version;
    final List<RealmResults<?>> observedResults = new ArrayList<>();
    final List<RealmObject.ObjectListener> objectListeners = new ArrayList<>();
    private final List<WeakReference<RealmObject>> placeholders = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
        Looper looper = Looper.myLooper();
        this.handler = looper == null ? null : new Handler(looper);
        this.version = store.version;
    }

    // ---- setup and instances

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File filesDir() {
        if (filesDir == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() { return defaultConfiguration; }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        Map<String, Realm> mine = THREAD_REALMS.get();
        Realm r = mine.get(configuration.getPath());
        if (r != null && !r.closed) {
            r.store.checkFile();
            r.references++;
            return r;
        }
        synchronized (RealmStore.class) {
            RealmStore store = RealmStore.open(configuration);
            r = new Realm(configuration, store);
            synchronized (store) {
                store.openRealms.add(r);
            }
        }
        mine.put(configuration.getPath(), r);
        return r;
    }

    /** This thread's open instance over a store, if any. */
    static Realm threadRealm(RealmStore store) {
        Realm r = THREAD_REALMS.get().get(store.config.getPath());
        return r != null && !r.closed && r.store == store ? r : null;
    }

    private String getPath() { return configuration.getPath(); }
    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        if (closed || --references > 0) return;
        if (inTransaction) cancelTransaction();
        closed = true;
        Map<String, Realm> mine = THREAD_REALMS.get();
        if (mine.get(getPath()) == this) mine.remove(getPath());
        synchronized (store) {
            store.openRealms.remove(this);
        }
        observedResults.clear();
        objectListeners.clear();
    }

    /**
     * Only the closed state is checked here. Realm itself also throws IllegalStateException when
     * an instance is used on a thread other than the one that opened it; this stub allows that.
     */
    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    void checkLooper(String message) {
        if (handler == null) throw new IllegalStateException(message);
    }

    void post(Runnable r) { handler.post(r); }

    // ---- transactions

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        store.writeLock.lock();
        inTransaction = true;
        version = store.version;
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Changes cannot be written: the Realm is not in a write transaction.");
        try {
            for (RealmObject p : livePlaceholders()) store.writeBack(p);
            store.commit(this);
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
        version = store.version;
        List<Realm> realms;
        synchronized (store) {
            realms = new ArrayList<>(store.openRealms);
        }
        for (Realm r : realms) {
            if (r.handler != null) r.handler.post(r::notifyChanges);
        }
    }

    /** Drops objects created and restores objects deleted in the transaction (field writes stay). */
    public void cancelTransaction() {
        // Realm itself discards every change made in the transaction, including field values
        // written to existing objects. This stub's rollback only drops created objects and
        // restores deleted ones.
        if (!inTransaction) throw new IllegalStateException("Can't cancel a non-existing write transaction");
        try {
            store.rollback();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
        if (inTransaction) commitTransaction();
    }

    // ---- objects

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        store.register(clazz);
        return new RealmQuery<>(this, clazz, () -> store.objectsOf(clazz));
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkOpen();
        return store.create(this, clazz, null, false);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return store.create(this, clazz, primaryKeyValue, true);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (!store.hasPrimaryKey(object.getClass())) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return (E) store.copyIn(this, object, new IdentityHashMap<>());
    }

    /** A detached deep copy (links and lists copied too). */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        if (!RealmObject.isManaged(realmObject) || !RealmObject.isValid(realmObject)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) store.detach(realmObject, new IdentityHashMap<>());
    }

    // ---- JSON import: keys are field names, dates epoch milliseconds (see RealmStore.importJson)

    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) { fromJson(clazz, json); }
    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) { return fromJson(clazz, json); }

    private <E extends RealmModel> E fromJson(Class<E> clazz, Object json) {
        if (clazz == null || json == null) return null;
        checkOpen();
        if (!store.hasPrimaryKey(clazz)) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
        if (json instanceof JSONObject) return clazz.cast(store.importJson(this, clazz, (JSONObject) json));
        JSONArray array = (JSONArray) json;
        for (int i = 0; i < array.length(); i++) {
            if (!(array.opt(i) instanceof JSONObject)) throw new RealmException("Could not map JSON: item " + i + " is not an object");
            store.importJson(this, clazz, array.optJSONObject(i));
        }
        return null;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.deleteAll(clazz);
    }

    // ---- notifications

    /** Brings this instance to the latest data and delivers pending notifications. */
    public void refresh() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        notifyChanges();
    }

    /** On this instance's thread, after a commit: re-evaluates results and calls the listeners. */
    void notifyChanges() {
        if (closed || inTransaction) return;
        version = store.version;
        for (RealmObject p : livePlaceholders()) store.syncFromTarget(p);
        for (RealmResults<?> r : new ArrayList<>(observedResults)) r.deliver(false);
        for (RealmObject.ObjectListener l : new ArrayList<>(objectListeners)) l.check();
    }

    /** findFirstAsync: an object that mirrors the first match once the query ran on this thread's Looper. */
    <E> E placeholder(Class<E> clazz, java.util.function.Supplier<List<E>> query) {
        checkLooper("Async query cannot be created on current thread. Realm cannot be automatically updated on a thread without a looper.");
        RealmObject p = RealmStore.newInstance(clazz);
        p.store = store;
        p.realm = this;
        p.placeholder = true;
        p.pendingLoad = true;
        p.pendingQuery = query;
        placeholders.add(new WeakReference<>(p));
        handler.post(() -> {
            if (closed || !p.resolve()) return;
            for (RealmObject.ObjectListener l : new ArrayList<>(objectListeners)) if (l.object == p) l.loaded();
        });
        return clazz.cast(p);
    }

    private List<RealmObject> livePlaceholders() {
        List<RealmObject> out = new ArrayList<>();
        placeholders.removeIf(w -> w.get() == null);
        for (WeakReference<RealmObject> w : placeholders) {
            RealmObject p = w.get();
            if (p != null && !p.pendingLoad) out.add(p);
        }
        return out;
    }
}
