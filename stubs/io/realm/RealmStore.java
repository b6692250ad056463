// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.exceptions.RealmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The objects of one configuration (one file), shared by every Realm instance of that
 * configuration on any thread. Not part of Realm's API.
 *
 * The objects handed out are the stored instances themselves (model classes extending
 * RealmObject, read and written by reflection on their Java fields). Classes whose model class
 * has not been used yet (or all classes, during a migration) are held schema-agnostic ("raw"):
 * rows as maps field -> value, links as the target row's map. A model class is bound to its
 * raw rows the first time it is used (where, createObject, copyToRealm...).
 *
 * File format: one JSON object, written whole at each commit, read at first open:
 * <pre>
 * {
 *   "schemaVersion": 29,
 *   "schema": {                                   // class name -> field name -> field spec
 *     "Message": {
 *       "id":      {"type": "STRING", "required": true, "primaryKey": true, "indexed": true},
 *       "sheet":   {"type": "OBJECT", "linkedClass": "Sheet"},
 *       "files":   {"type": "LIST", "linkedClass": "SheetFile"},
 *       "deleted": "BOOLEAN"                      // short form: the type only (nullable, no index)
 *     }
 *   },
 *   "rows": {                                     // class name -> rows
 *     "Message": [ {"_row": 1, "id": "a", "sheet": 7, "files": [8, 9], "deleted": false} ]
 *   }
 * }
 * </pre>
 * Types are {@link RealmFieldType} names (short form "OBJECT:Sheet" / "LIST:Sheet" for links).
 * Values are plain JSON: DATE = epoch milliseconds, BINARY = base64, OBJECT = the target row's
 * "_row" number (or null), LIST = array of "_row" numbers, *_LIST = array of values.
 * "_row" (a number unique in the file) is only needed on rows that are link targets. A field
 * found in rows but missing from "schema" gets its type guessed from its JSON value, and a class
 * found in rows only is added to the schema, so a hand-written file may omit most of "schema".
 * A missing value gets the field's default (null, or 0 / false / "" / epoch 0 when required).
 *
 * When no Realm instance of the configuration is open and the file was changed or removed since
 * this store last wrote or read it (a test writing an old file), or the schema version asked for
 * differs, the next open reads the file again (and migrates it if needed).
 */
final class RealmStore {
    static final String ROW = "_row";
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    final RealmConfiguration config;
    private final File file;
    private String fileStamp;
    long schemaVersion;
    long version;
    private long nextRowId = 1;
    final ReentrantLock writeLock = new ReentrantLock();
    final List<Realm> openRealms = new ArrayList<>();
    final LinkedHashMap<String, RawClass> raw = new LinkedHashMap<>();
    private final Map<Class<?>, ClassInfo> byClass = new HashMap<>();
    private final LinkedHashMap<String, ClassInfo> byName = new LinkedHashMap<>();
    private final Map<Long, RealmObject> byRow = new HashMap<>();
    private int registering;
    private final List<RealmObject> txAdded = new ArrayList<>();
    private final List<RealmObject> txDeleted = new ArrayList<>();

    /** Field of a schema-agnostic class (and the schema part of a model field). */
    static final class FieldSpec {
        RealmFieldType type;
        boolean required, primaryKey, indexed;
        String linkedClass;

        FieldSpec(RealmFieldType type) { this.type = type; }
    }

    static final class RawClass {
        final String name;
        final LinkedHashMap<String, FieldSpec> fields = new LinkedHashMap<>();
        final List<Map<String, Object>> rows = new ArrayList<>();

        RawClass(String name) { this.name = name; }
    }

    static final class FieldInfo {
        final Field field;
        final String name;
        final FieldSpec spec;
        final Class<?> element;

        FieldInfo(Field field, String name, FieldSpec spec, Class<?> element) {
            this.field = field;
            this.name = name;
            this.spec = spec;
            this.element = element;
        }
    }

    static final class ClassInfo {
        final String name;
        final List<FieldInfo> fields = new ArrayList<>();
        FieldInfo pk;
        final List<RealmObject> objects = new ArrayList<>();
        final Map<Object, RealmObject> byPk = new HashMap<>();

        ClassInfo(Class<?> cls) {
            this.name = cls.getSimpleName();
            // Fields are gathered up the superclass chain, so a model class that extends another
            // model class also stores its parent's fields; Realm does not allow one model class to
            // inherit from another.
            for (Class<?> k = cls; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, transient and synthetic fields are skipped. A field marked with
                    // Realm's @Ignore is still stored here, whereas Realm leaves it out. A
                    // @LinkingObjects field of type RealmResults reaches the unsupported-type
                    // error below, whereas Realm computes it as backlinks.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    Class<?> element = null;
                    RealmFieldType type;
                    if (RealmList.class.isAssignableFrom(t)) {
                        element = f.getGenericType() instanceof ParameterizedType
                            ? (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] : Object.class;
                        type = listTypeOf(element);
                    } else {
                        type = typeOf(t);
                        if (type == RealmFieldType.OBJECT) element = t;
                    }
                    if (type == null) {
                        throw new IllegalArgumentException("Field '" + f.getName() + "' of '" + cls.getName()
                            + "' has a type Realm does not support: " + f.getGenericType());
                    }
                    FieldSpec s = new FieldSpec(type);
                    s.primaryKey = f.isAnnotationPresent(PrimaryKey.class);
                    s.required = t.isPrimitive() || f.isAnnotationPresent(Required.class);
                    s.indexed = s.primaryKey || f.isAnnotationPresent(Index.class);
                    // Class and field names in the store are always the simple Java class name and
                    // the Java field name. Realm's naming annotations, such as @RealmClass(name)
                    // and @RealmField, are not read, whereas Realm honours them.
                    s.linkedClass = element != null && RealmModel.class.isAssignableFrom(element) ? element.getSimpleName() : null;
                    FieldInfo fi = new FieldInfo(f, f.getName(), s, element);
                    fields.add(fi);
                    // If a class has more than one @PrimaryKey field, the last one seen silently
                    // becomes the key, and a field of any type may be the key. Realm's annotation
                    // processor rejects both cases and allows keys only on a limited set of types,
                    // such as String and the integer types.
                    if (s.primaryKey) pk = fi;
                }
            }
        }
    }

    private RealmStore(RealmConfiguration config) {
        this.config = config;
        this.file = new File(config.getPath());
    }

    // ---- opening, loading, migrating, saving

    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore s = STORES.get(config.getPath());
        if (s != null) {
            synchronized (s) {
                boolean idle = s.openRealms.isEmpty();
                // While instances are open, only the schema version is compared. Realm compares
                // the whole configuration with equals() and throws this error for any other
                // difference too, such as another migration object or encryption key.
                if (s.schemaVersion != config.getSchemaVersion() && !idle) {
                    throw new IllegalArgumentException("Configurations cannot be different if used to open the same file. The most likely cause is that equals() and hashCode() are not overridden in the migration class: " + config.getPath());
                }
                if (!idle) s.checkFile();
                if (idle && (s.schemaVersion != config.getSchemaVersion() || !stamp(s.file).equals(s.fileStamp))) s = null;
            }
        }
        if (s == null) {
            s = new RealmStore(config);
            s.init();
            STORES.put(config.getPath(), s);
        }
        return s;
    }

    private void init() {
        long wanted = config.getSchemaVersion();
        if (!file.exists()) {
            schemaVersion = wanted;
            save();
            return;
        }
        try {
            load();
        } catch (IOException | JSONException e) {
            throw new RealmException("Could not read " + file + ": " + e);
        }
        if (schemaVersion > wanted) {
            throw new IllegalArgumentException(String.format("Provided schema version %d is less than last set version %d.", wanted, schemaVersion));
        }
        if (schemaVersion < wanted) {
            if (config.getMigration() == null) {
                // Realm throws RealmMigrationNeededException in this case. This stub throws a
                // plain RealmException, so a catch clause for RealmMigrationNeededException does
                // not catch it.
                throw new RealmException("Migration is required due to the following errors:\n- Schema version changed from "
                    + schemaVersion + " to " + wanted + " and no migration is set.");
            } else {
                config.getMigration().migrate(new DynamicRealm(this), schemaVersion, wanted);
            }
            schemaVersion = wanted;
            save();
        }
    }

    /** A file replaced under open instances cannot be taken in (close them all first). */
    synchronized void checkFile() {
        if (!stamp(file).equals(fileStamp)) {
            throw new IllegalStateException("The Realm file " + file + " was changed by someone else while Realm instances of it are open: close them all before reopening it.");
        }
    }

    private static String stamp(File f) { return f.exists() ? f.length() + ":" + f.lastModified() : "none"; }

    private void load() throws IOException, JSONException {
        byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            bytes = out.toByteArray();
        }
        fileStamp = stamp(file);
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        schemaVersion = root.optLong("schemaVersion", 0);
        JSONObject schema = root.optJSONObject("schema");
        JSONObject rows = root.optJSONObject("rows");
        for (Iterator<String> it = schema == null ? null : schema.keys(); it != null && it.hasNext(); ) {
            String name = it.next();
            RawClass rc = rawClass(name);
            JSONObject fs = schema.getJSONObject(name);
            for (Iterator<String> fi = fs.keys(); fi.hasNext(); ) {
                String field = fi.next();
                rc.fields.put(field, parseSpec(fs.get(field)));
            }
        }
        Map<Long, Map<String, Object>> all = new HashMap<>();
        List<Map<String, Object>> unnumbered = new ArrayList<>();
        for (Iterator<String> it = rows == null ? null : rows.keys(); it != null && it.hasNext(); ) {
            String name = it.next();
            RawClass rc = rawClass(name);
            JSONArray arr = rows.getJSONArray(name);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                Map<String, Object> row = new HashMap<>();
                for (Iterator<String> ki = r.keys(); ki.hasNext(); ) {
                    String k = ki.next();
                    Object v = r.get(k);
                    row.put(k, v);
                    if (!k.equals(ROW) && !rc.fields.containsKey(k) && v != JSONObject.NULL) rc.fields.put(k, new FieldSpec(guessType(v)));
                }
                if (r.has(ROW)) {
                    long id = r.getLong(ROW);
                    row.put(ROW, id);
                    all.put(id, row);
                    nextRowId = Math.max(nextRowId, id + 1);
                } else {
                    unnumbered.add(row);
                }
                rc.rows.add(row);
            }
        }
        for (Map<String, Object> row : unnumbered) row.put(ROW, nextRowId++);
        for (RawClass rc : raw.values()) {
            for (Map<String, Object> row : rc.rows) {
                for (Map.Entry<String, FieldSpec> f : rc.fields.entrySet()) {
                    Object v = row.get(f.getKey());
                    row.put(f.getKey(), v == null || v == JSONObject.NULL ? defaultValue(f.getValue()) : fromJson(v, f.getValue().type, all));
                }
                row.keySet().removeIf(k -> !k.equals(ROW) && !rc.fields.containsKey(k));
            }
        }
    }

    private RawClass rawClass(String name) {
        RawClass rc = raw.get(name);
        if (rc == null) raw.put(name, rc = new RawClass(name));
        return rc;
    }

    private static FieldSpec parseSpec(Object j) throws JSONException {
        if (j instanceof String) {
            String[] p = ((String) j).split(":");
            FieldSpec s = new FieldSpec(RealmFieldType.valueOf(p[0]));
            s.linkedClass = p.length > 1 ? p[1] : null;
            return s;
        }
        JSONObject o = (JSONObject) j;
        FieldSpec s = new FieldSpec(RealmFieldType.valueOf(o.getString("type")));
        s.required = o.optBoolean("required");
        s.primaryKey = o.optBoolean("primaryKey");
        s.indexed = o.optBoolean("indexed") || s.primaryKey;
        s.linkedClass = o.isNull("linkedClass") ? null : o.optString("linkedClass", null);
        return s;
    }

    private static RealmFieldType guessType(Object v) throws JSONException {
        if (v instanceof Boolean) return RealmFieldType.BOOLEAN;
        if (v instanceof Integer || v instanceof Long) return RealmFieldType.INTEGER;
        if (v instanceof Number) return RealmFieldType.DOUBLE;
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            return a.length() == 0 ? RealmFieldType.STRING_LIST : RealmFieldType.valueOf(guessType(a.get(0)).name() + "_LIST");
        }
        return RealmFieldType.STRING;
    }

    private static Object fromJson(Object v, RealmFieldType type, Map<Long, Map<String, Object>> all) throws JSONException {
        if (v == null || v == JSONObject.NULL) return null;
        switch (type) {
            case STRING: return v.toString();
            case INTEGER: return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
            case BOOLEAN: return v instanceof Boolean ? v : Boolean.parseBoolean(v.toString());
            case FLOAT: return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(v.toString());
            case DOUBLE: return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
            case DATE: return new Date(v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString()));
            case BINARY: return Base64.getDecoder().decode(v.toString());
            case OBJECT: return all.get(((Number) v).longValue());
            default:
                JSONArray a = (JSONArray) v;
                List<Object> out = new ArrayList<>();
                RealmFieldType et = elementType(type);
                for (int i = 0; i < a.length(); i++) {
                    Object e = fromJson(a.get(i), et, all);
                    if (e != null || type != RealmFieldType.LIST) out.add(e);
                }
                return out;
        }
    }

    private static RealmFieldType elementType(RealmFieldType listType) {
        return listType == RealmFieldType.LIST ? RealmFieldType.OBJECT : RealmFieldType.valueOf(listType.name().replace("_LIST", ""));
    }

    private static Object toJson(Object v, RealmFieldType type) {
        if (v == null) return JSONObject.NULL;
        switch (type) {
            case DATE: return ((Date) v).getTime();
            case BINARY: return Base64.getEncoder().encodeToString((byte[]) v);
            case FLOAT:
            case DOUBLE: return Double.isInfinite(((Number) v).doubleValue()) || Double.isNaN(((Number) v).doubleValue()) ? v.toString() : v;
            case OBJECT:
                if (v instanceof RealmObject) return ((RealmObject) v).deleted ? JSONObject.NULL : ((RealmObject) v).rowId;
                return ((Map<?, ?>) v).get(ROW);
            case STRING: case INTEGER: case BOOLEAN: return v;
            default:
                JSONArray a = new JSONArray();
                for (Object e : (List<?>) v) {
                    Object j = toJson(e, elementType(type));
                    if (j != JSONObject.NULL || type != RealmFieldType.LIST) a.put(j);
                }
                return a;
        }
    }

    private static JSONObject specJson(FieldSpec s) throws JSONException {
        JSONObject o = new JSONObject().put("type", s.type.name()).put("required", s.required)
            .put("primaryKey", s.primaryKey).put("indexed", s.indexed);
        if (s.linkedClass != null) o.put("linkedClass", s.linkedClass);
        return o;
    }

    /** Writes the whole store to its file. */
    synchronized void save() {
        try {
            JSONObject schema = new JSONObject();
            JSONObject rows = new JSONObject();
            for (ClassInfo ci : byName.values()) {
                JSONObject fs = new JSONObject();
                for (FieldInfo f : ci.fields) fs.put(f.name, specJson(f.spec));
                schema.put(ci.name, fs);
                JSONArray arr = new JSONArray();
                for (RealmObject o : ci.objects) {
                    if (o.deleted) continue;
                    JSONObject r = new JSONObject().put(ROW, o.rowId);
                    for (FieldInfo f : ci.fields) r.put(f.name, toJson(get(o, f), f.spec.type));
                    arr.put(r);
                }
                rows.put(ci.name, arr);
            }
            for (RawClass rc : raw.values()) {
                JSONObject fs = new JSONObject();
                for (Map.Entry<String, FieldSpec> f : rc.fields.entrySet()) fs.put(f.getKey(), specJson(f.getValue()));
                schema.put(rc.name, fs);
                JSONArray arr = new JSONArray();
                for (Map<String, Object> row : rc.rows) {
                    JSONObject r = new JSONObject().put(ROW, row.get(ROW));
                    for (Map.Entry<String, FieldSpec> f : rc.fields.entrySet()) r.put(f.getKey(), toJson(row.get(f.getKey()), f.getValue().type));
                    arr.put(r);
                }
                rows.put(rc.name, arr);
            }
            JSONObject root = new JSONObject().put("schemaVersion", schemaVersion).put("schema", schema).put("rows", rows);
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) throw new IOException("cannot rename " + tmp);
            fileStamp = stamp(file);
        } catch (IOException | JSONException e) {
            throw new RealmException("Could not write " + file + ": " + e);
        }
    }

    // ---- schema of model classes

    static RealmFieldType typeOf(Class<?> t) {
        if (t == String.class) return RealmFieldType.STRING;
        if (t == long.class || t == int.class || t == short.class || t == byte.class || t == Long.class
            || t == Integer.class || t == Short.class || t == Byte.class) return RealmFieldType.INTEGER;
        if (t == boolean.class || t == Boolean.class) return RealmFieldType.BOOLEAN;
        if (t == float.class || t == Float.class) return RealmFieldType.FLOAT;
        if (t == double.class || t == Double.class) return RealmFieldType.DOUBLE;
        if (t == Date.class) return RealmFieldType.DATE;
        if (t == byte[].class) return RealmFieldType.BINARY;
        if (RealmModel.class.isAssignableFrom(t)) return RealmFieldType.OBJECT;
        return null;
    }

    static RealmFieldType listTypeOf(Class<?> element) {
        RealmFieldType t = typeOf(element);
        return t == null ? null : t == RealmFieldType.OBJECT ? RealmFieldType.LIST : RealmFieldType.valueOf(t.name() + "_LIST");
    }

    static Object defaultValue(FieldSpec s) {
        if (s.type == RealmFieldType.OBJECT) return null;
        if (s.type == RealmFieldType.LIST || s.type.name().endsWith("_LIST")) return new ArrayList<>();
        if (!s.required) return null;
        switch (s.type) {
            case STRING: return "";
            case INTEGER: return 0L;
            case BOOLEAN: return false;
            case FLOAT: return 0f;
            case DOUBLE: return 0d;
            case DATE: return new Date(0);
            default: return new byte[0];
        }
    }

    /** Binds a model class (and the classes it links to) to its stored rows. */
    synchronized ClassInfo register(Class<?> cls) {
        ClassInfo ci = byClass.get(cls);
        if (ci != null) return ci;
        if (!RealmObject.class.isAssignableFrom(cls) || Modifier.isAbstract(cls.getModifiers())) {
            throw new IllegalArgumentException(cls.getName() + " is not a model class: the Realm stand-in needs classes that extend io.realm.RealmObject");
        }
        ci = new ClassInfo(cls);
        RawClass rc = raw.get(ci.name);
        // Only fields that are both declared and stored are compared, and only by type. A field or
        // class that was added or removed, or a change of nullability or of primary key, passes
        // without a migration; a missing stored value leaves the Java field at its initial value.
        // Realm checks the whole schema when the file is opened and requires a migration for all
        // of these changes too.
        for (FieldInfo f : rc == null ? new ArrayList<FieldInfo>() : ci.fields) {
            FieldSpec stored = rc.fields.get(f.name);
            if (stored != null && stored.type != f.spec.type) {
                // Here too Realm would throw RealmMigrationNeededException rather than a plain
                // RealmException.
                throw new RealmException("Migration is required due to the following errors:\n- Property '"
                    + ci.name + "." + f.name + "' has been changed from '" + stored.type + "' to '" + f.spec.type + "'.");
            }
        }
        registering++;
        byClass.put(cls, ci);
        byName.put(ci.name, ci);
        raw.remove(ci.name);
        List<RealmObject> made = new ArrayList<>();
        if (rc != null) {
            for (Map<String, Object> row : rc.rows) {
                RealmObject o = newInstance(cls);
                o.store = this;
                o.rowId = (Long) row.get(ROW);
                ci.objects.add(o);
                byRow.put(o.rowId, o);
                made.add(o);
            }
        }
        for (FieldInfo f : ci.fields) {
            if (f.spec.type == RealmFieldType.OBJECT || f.spec.type == RealmFieldType.LIST) register(f.element);
        }
        for (int i = 0; i < made.size(); i++) {
            RealmObject o = made.get(i);
            Map<String, Object> row = rc.rows.get(i);
            for (FieldInfo f : ci.fields) {
                Object v = row.get(f.name);
                if (f.spec.type == RealmFieldType.OBJECT) {
                    v = v == null ? null : byRow.get((Long) ((Map<?, ?>) v).get(ROW));
                    v = f.element.isInstance(v) && !((RealmObject) v).deleted ? v : null;
                } else if (v instanceof List) {
                    RealmList<Object> l = new RealmList<>();
                    for (Object e : (List<?>) v) {
                        if (f.spec.type != RealmFieldType.LIST) l.items.add(convert(e, f.element));
                        else if ((e = byRow.get((Long) ((Map<?, ?>) e).get(ROW))) != null && f.element.isInstance(e)) l.items.add(e);
                    }
                    v = l;
                } else if (row.containsKey(f.name)) {
                    v = convert(v, f.field.getType());
                } else {
                    continue;
                }
                set(o, f, v);
            }
            initLists(ci, o);
            if (ci.pk != null) ci.byPk.put(pkKey(get(o, ci.pk)), o);
        }
        if (--registering == 0 && raw.isEmpty()) byRow.clear();
        return ci;
    }

    // ---- reflection helpers

    static Field field(Class<?> c, String name) {
        Map<String, Field> m = FIELDS.get(c);
        if (m == null) {
            m = new HashMap<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || m.containsKey(f.getName())) continue;
                    f.setAccessible(true);
                    m.put(f.getName(), f);
                }
            }
            FIELDS.put(c, m);
        }
        Field f = m.get(name);
        if (f == null) {
            throw new IllegalArgumentException(String.format("Invalid query: field '%s' not found in class '%s'.", name, c.getSimpleName()));
        }
        return f;
    }

    static Object read(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.toString());
        }
    }

    static Object get(Object o, FieldInfo f) {
        try {
            return f.field.get(o);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.toString());
        }
    }

    static void set(Object o, FieldInfo f, Object v) {
        if (v == null && f.field.getType().isPrimitive()) return;
        try {
            f.field.set(o, v);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.toString());
        }
    }

    /** Converts a stored value to a Java field type (numbers are stored as Long / Double). */
    static Object convert(Object v, Class<?> t) {
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == byte.class || t == Byte.class) return n.byteValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == Date.class) return new Date(n.longValue());
        }
        if (t == String.class && v != null && !(v instanceof String)) return v.toString();
        return v;
    }

    static RealmObject newInstance(Class<?> cls) {
        try {
            java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return (RealmObject) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an instance of " + cls.getName() + " (it needs a no-argument constructor): " + e);
        }
    }

    private static final Object NULL_KEY = new Object();

    private static Object pkKey(Object v) { return v instanceof Number ? ((Number) v).longValue() : v == null ? NULL_KEY : v; }

    private void initLists(ClassInfo ci, RealmObject o) {
        for (FieldInfo f : ci.fields) {
            if (f.element != null && f.spec.type != RealmFieldType.OBJECT && get(o, f) == null) set(o, f, new RealmList<>());
        }
    }

    // ---- reading

    synchronized <E> List<E> objectsOf(Class<E> cls) {
        List<E> out = new ArrayList<>();
        for (RealmObject o : register(cls).objects) if (!o.deleted) out.add(cls.cast(o));
        return out;
    }

    /** Field values of an object (links as identities, and one level of linked values) to detect changes. */
    Map<String, Object> snapshot(RealmObject o, int depth) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (FieldInfo f : register(o.getClass()).fields) {
            Object v = get(o, f);
            if (v instanceof RealmObject) v = link((RealmObject) v, depth);
            else if (v instanceof Date) v = ((Date) v).getTime();
            else if (v instanceof byte[]) v = ByteBuffer.wrap(((byte[]) v).clone());
            else if (v instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object e : (List<?>) v) l.add(e instanceof RealmObject ? link((RealmObject) e, depth) : e instanceof Date ? ((Date) e).getTime() : e);
                v = l;
            }
            m.put(f.field.getName(), v);
        }
        return m;
    }

    private Object link(RealmObject t, int depth) {
        Ref r = new Ref(t);
        return depth > 0 && !t.deleted && t.store == this ? Arrays.asList(r, snapshot(t, depth - 1)) : r;
    }

    static final class Ref {
        final Object o;

        Ref(Object o) { this.o = o; }

        @Override
        public boolean equals(Object other) { return other instanceof Ref && ((Ref) other).o == o; }
        @Override
        public int hashCode() { return System.identityHashCode(o); }
    }

    // ---- writing

    void checkWrite() {
        // Only this thread's hold on the file's shared write lock is checked. Nothing checks which
        // Realm instance or thread the object belongs to, whereas Realm checks the object's own
        // instance and thread as well.
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    synchronized <E> E create(Realm realm, Class<E> cls, Object pk, boolean withPk) {
        checkWrite();
        ClassInfo ci = register(cls);
        if (withPk && ci.pk == null) throw new RealmException(String.format("'%s' does not have a primary key defined", ci.name));
        if (!withPk && ci.pk != null) {
            throw new RealmException(String.format("'%s' has a primary key, use 'createObject(Class<E>, Object)' instead.", ci.name));
        }
        RealmObject o = newInstance(cls);
        if (withPk) {
            Object key = convert(pk, ci.pk.field.getType());
            // Realm throws RealmPrimaryKeyConstraintException for a duplicate primary key. This
            // stub throws a plain RealmException with the same message.
            if (findByPk(ci, key) != null) throw new RealmException("Primary key value already exists: " + pk + " .");
            set(o, ci.pk, key);
        }
        add(ci, o, realm);
        initLists(ci, o);
        if (ci.pk != null) ci.byPk.put(pkKey(get(o, ci.pk)), o);
        return cls.cast(o);
    }

    private RealmObject findByPk(ClassInfo ci, Object key) {
        RealmObject o = ci.byPk.get(pkKey(key));
        return o == null || o.deleted ? null : o;
    }

    private void add(ClassInfo ci, RealmObject o, Realm realm) {
        o.store = this;
        o.realm = realm;
        o.rowId = nextRowId++;
        o.deleted = false;
        ci.objects.add(o);
        txAdded.add(o);
    }

    boolean hasPrimaryKey(Class<?> cls) { return register(cls).pk != null; }

    /** copyToRealmOrUpdate of an object and, recursively, of what it links to. */
    synchronized RealmObject copyIn(Realm realm, Object obj, Map<Object, RealmObject> done) {
        checkWrite();
        if (!(obj instanceof RealmObject)) throw new IllegalArgumentException(obj.getClass().getName() + " does not extend io.realm.RealmObject");
        RealmObject src = (RealmObject) obj;
        if (src.store == this) return src.placeholder ? src.target : src;
        if (src.store != null) throw new IllegalArgumentException("Objects which belong to another Realm cannot be copied into this Realm instance.");
        RealmObject dst = done.get(src);
        if (dst != null) return dst;
        ClassInfo ci = register(src.getClass());
        if (ci.pk != null) dst = findByPk(ci, get(src, ci.pk));
        boolean isNew = dst == null;
        if (isNew) add(ci, dst = newInstance(src.getClass()), realm);
        done.put(src, dst);
        for (FieldInfo f : ci.fields) {
            Object v = get(src, f);
            if (f.spec.type == RealmFieldType.OBJECT) {
                v = v == null ? null : copyIn(realm, v, done);
            } else if (f.element != null) {
                RealmList<Object> l = new RealmList<>();
                for (Object e : v == null ? new ArrayList<>() : (List<?>) v) {
                    e = f.spec.type == RealmFieldType.LIST && e != null ? copyIn(realm, e, done) : e;
                    if (e != null || f.spec.type != RealmFieldType.LIST) l.items.add(e);
                }
                v = l;
            }
            set(dst, f, v);
        }
        if (isNew && ci.pk != null) ci.byPk.put(pkKey(get(dst, ci.pk)), dst);
        return dst;
    }

    /** Deep, detached copy (copyFromRealm). */
    synchronized Object detach(Object obj, Map<Object, Object> done) {
        RealmObject src = (RealmObject) obj;
        if (src.placeholder && src.target != null) src = src.target;
        Object got = done.get(src);
        if (got != null) return got;
        ClassInfo ci = register(src.getClass());
        RealmObject dst = newInstance(src.getClass());
        done.put(src, dst);
        for (FieldInfo f : ci.fields) {
            Object v = get(src, f);
            if (v instanceof RealmObject) {
                v = ((RealmObject) v).deleted ? null : detach(v, done);
            } else if (v instanceof List) {
                RealmList<Object> l = new RealmList<>();
                for (Object e : (List<?>) v) {
                    if (e instanceof RealmObject && ((RealmObject) e).deleted) continue;
                    l.items.add(e instanceof RealmObject ? detach(e, done) : e instanceof Date ? new Date(((Date) e).getTime()) : e);
                }
                v = l;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            } else if (v instanceof byte[]) {
                v = ((byte[]) v).clone();
            }
            set(dst, f, v);
        }
        return dst;
    }

    synchronized void delete(RealmObject o) {
        checkWrite();
        if (o.deleted) return;
        // Deleting only marks the object. Links and list entries in other stored objects keep
        // pointing at it until commit() drops them, and it stays in its class's object list until
        // then. Realm clears every link to a deleted object and removes it from every RealmList at
        // once.
        o.deleted = true;
        txDeleted.add(o);
        ClassInfo ci = register(o.getClass());
        if (ci.pk != null) ci.byPk.remove(pkKey(get(o, ci.pk)), o);
    }

    synchronized void deleteAll(Class<?> cls) {
        checkWrite();
        for (RealmObject o : new ArrayList<>(register(cls).objects)) delete(o);
    }

    /** Copies values a placeholder's owner wrote on it since the last sync onto the stored object. */
    synchronized void writeBack(RealmObject p) {
        if (p.target == null || p.target.deleted || p.synced == null) return;
        Map<String, Object> now = snapshot(p, 0);
        for (FieldInfo f : register(p.getClass()).fields) {
            String n = f.field.getName();
            if (!java.util.Objects.equals(p.synced.get(n), now.get(n))) set(p.target, f, get(p, f));
        }
        p.synced = now;
    }

    synchronized void syncFromTarget(RealmObject p) {
        if (p.target == null || p.target.deleted) return;
        for (FieldInfo f : register(p.getClass()).fields) set(p, f, get(p.target, f));
        p.synced = snapshot(p, 0);
    }

    /** Adopts unmanaged objects set into managed links and lists, drops links to deleted objects, saves. */
    @SuppressWarnings("unchecked")
    synchronized void commit(Realm realm) {
        Map<Object, RealmObject> done = new IdentityHashMap<>();
        for (ClassInfo ci : new ArrayList<>(byName.values())) {
            for (RealmObject o : new ArrayList<>(ci.objects)) {
                if (o.deleted) continue;
                initLists(ci, o);
                for (FieldInfo f : ci.fields) {
                    if (f.spec.type == RealmFieldType.OBJECT) {
                        Object v = get(o, f);
                        Object n = managed(realm, v, done);
                        if (n != v) set(o, f, n);
                    } else if (f.spec.type == RealmFieldType.LIST) {
                        List<?> items = ((RealmList<?>) get(o, f)).items;
                        for (int i = items.size() - 1; i >= 0; i--) {
                            Object v = items.get(i);
                            Object n = managed(realm, v, done);
                            if (n == null) items.remove(i);
                            else if (n != v) ((List<Object>) items).set(i, n);
                        }
                    }
                }
            }
        }
        for (ClassInfo ci : byName.values()) ci.objects.removeIf(o -> o.deleted);
        txAdded.clear();
        txDeleted.clear();
        version++;
        save();
    }

    private Object managed(Realm realm, Object v, Map<Object, RealmObject> done) {
        if (!(v instanceof RealmObject)) return v;
        RealmObject r = (RealmObject) v;
        if (r.store != this) return copyIn(realm, r, done);
        if (r.placeholder) r = r.target;
        return r == null || r.deleted ? null : r;
    }

    /**
     * Rollback undoes only this transaction's creations and deletions. Field values written on
     * stored objects during the transaction keep their new values, unlike Realm's
     * cancelTransaction, which discards every change made in the transaction.
     */
    synchronized void rollback() {
        Map<RealmObject, Boolean> added = new IdentityHashMap<>();
        for (RealmObject o : txAdded) {
            added.put(o, true);
            o.deleted = true;
        }
        for (RealmObject o : txDeleted) {
            if (added.containsKey(o)) continue;
            o.deleted = false;
            ClassInfo ci = register(o.getClass());
            if (ci.pk != null) ci.byPk.put(pkKey(get(o, ci.pk)), o);
        }
        for (ClassInfo ci : byName.values()) {
            ci.objects.removeIf(o -> o.deleted);
            ci.byPk.values().removeIf(o -> o.deleted);
        }
        txAdded.clear();
        txDeleted.clear();
    }

    // ---- JSON import (createOrUpdateObjectFromJson, createOrUpdateAllFromJson)

    /**
     * An object of cls from one JSON object, as Realm's generated proxies do it: keys are Java field
     * names (others are skipped). The object with the same primary key is changed, only in the
     * fields present; otherwise (and for classes without a primary key) a new one is created.
     * Linked JSON objects are imported the same way; a JSON array replaces a list's content.
     */
    @SuppressWarnings("unchecked")
    synchronized RealmObject importJson(Realm realm, Class<?> cls, JSONObject json) {
        checkWrite();
        ClassInfo ci = register(cls);
        RealmObject o = null;
        try {
            if (ci.pk != null) {
                String n = ci.pk.field.getName();
                if (!json.has(n)) throw new IllegalArgumentException("JSON object doesn't have the primary key field '" + n + "'.");
                Object key = json.isNull(n) ? null : jsonValue(json.get(n), ci.pk.field.getType());
                o = findByPk(ci, key);
                if (o == null) o = (RealmObject) create(realm, cls, key, true);
            } else {
                o = (RealmObject) create(realm, cls, null, false);
            }
            initLists(ci, o);
            for (FieldInfo f : ci.fields) {
                String n = f.field.getName();
                if (f == ci.pk || !json.has(n)) continue;
                boolean list = f.element != null && f.spec.type != RealmFieldType.OBJECT;
                Object v = null;
                if (list) {
                    List<Object> items = ((RealmList<Object>) get(o, f)).items;
                    items.clear();
                    JSONArray a = json.isNull(n) ? new JSONArray() : json.getJSONArray(n);
                    for (int i = 0; i < a.length(); i++) {
                        if (f.spec.type == RealmFieldType.LIST) items.add(importJson(realm, f.element, a.getJSONObject(i)));
                        else items.add(a.isNull(i) ? null : jsonValue(a.get(i), f.element));
                    }
                    continue;
                }
                if (json.isNull(n)) {
                    if (f.spec.required) throw new IllegalArgumentException("Trying to set non-nullable field '" + n + "' to null.");
                } else if (f.spec.type == RealmFieldType.OBJECT) {
                    v = importJson(realm, f.element, json.getJSONObject(n));
                } else {
                    v = jsonValue(json.get(n), f.field.getType());
                }
                set(o, f, v);
            }
        } catch (JSONException | NumberFormatException e) {
            throw new RealmException("Could not map JSON: " + e);
        }
        return o;
    }

    /** A JSON value as a field type, coerced as JSONObject's getters do (a date: epoch milliseconds, as a number or a string). */
    private static Object jsonValue(Object v, Class<?> t) throws JSONException {
        if (t == String.class) return v.toString();
        if (t == byte[].class) return Base64.getDecoder().decode(v.toString());
        if (t == boolean.class || t == Boolean.class) {
            if (v instanceof Boolean) return v;
            if ("true".equalsIgnoreCase(v.toString()) || "false".equalsIgnoreCase(v.toString())) return Boolean.valueOf(v.toString());
            throw new JSONException("Value " + v + " cannot be converted to boolean");
        }
        if (v instanceof Boolean) throw new JSONException("Value " + v + " cannot be converted to " + t.getSimpleName());
        // A date given as text is read only as a number of epoch milliseconds; any other text
        // fails as "Could not map JSON". Realm's JSON import also accepts dates written as
        // "/Date(ms)/" and as ISO 8601 text.
        return convert(v instanceof Number ? v : new java.math.BigDecimal(v.toString().trim()), t);
    }
}
