// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** One stored class during a migration: its fields, and its rows (changed in place). */
public class RealmObjectSchema {
    private final RealmStore.RawClass rc;

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    RealmObjectSchema(RealmStore.RawClass rc) {
        this.rc = rc;
    }

    private RealmStore.FieldSpec spec(String fieldName) {
        RealmStore.FieldSpec s = rc.fields.get(fieldName);
        if (s == null) throw new IllegalArgumentException("Field name doesn't exist on object '" + rc.name + "': " + fieldName);
        return s;
    }

    private RealmObjectSchema put(String fieldName, RealmStore.FieldSpec s) {
        if (fieldName == null || fieldName.isEmpty()) throw new IllegalArgumentException("Field name can not be null or empty");
        if (rc.fields.containsKey(fieldName)) throw new IllegalArgumentException("Field already exists in '" + rc.name + "': " + fieldName);
        if (s.primaryKey && hasPrimaryKey()) throw new IllegalStateException("A primary key is already defined");
        rc.fields.put(fieldName, s);
        for (Map<String, Object> row : rc.rows) row.put(fieldName, RealmStore.defaultValue(s));
        if (s.primaryKey) checkUnique(fieldName);
        return this;
    }

    private void checkUnique(String fieldName) {
        Set<Object> seen = new HashSet<>();
        for (Map<String, Object> row : rc.rows) {
            if (!seen.add(row.get(fieldName))) {
                throw new IllegalArgumentException("Field \"" + fieldName + "\" cannot be a primary key, it already contains duplicate values: " + row.get(fieldName));
            }
        }
    }

    /** Existing rows get the Java default: null, or 0 / false / "" / epoch 0 when required (primitive types are). */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        RealmFieldType type = RealmStore.typeOf(fieldType);
        if (type == null || type == RealmFieldType.OBJECT) throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        RealmStore.FieldSpec s = new RealmStore.FieldSpec(type);
        s.required = fieldType.isPrimitive();
        for (FieldAttribute a : attributes) {
            if (a == FieldAttribute.REQUIRED) s.required = true;
            if (a == FieldAttribute.PRIMARY_KEY) s.primaryKey = s.indexed = true;
            if (a == FieldAttribute.INDEXED) s.indexed = true;
        }
        return put(fieldName, s);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        RealmStore.FieldSpec s = new RealmStore.FieldSpec(RealmFieldType.LIST);
        s.linkedClass = objectSchema.rc.name;
        return put(fieldName, s);
    }

    /** A list of values (String, Long, Boolean, Date, ...), or of objects of a model class. */
    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        RealmFieldType type = RealmStore.listTypeOf(primitiveType);
        if (type == null) throw new IllegalArgumentException("Realm doesn't support lists of this type: " + primitiveType);
        RealmStore.FieldSpec s = new RealmStore.FieldSpec(type);
        if (type == RealmFieldType.LIST) s.linkedClass = primitiveType.getSimpleName();
        return put(fieldName, s);
    }

    public RealmObjectSchema removeField(String fieldName) {
        spec(fieldName);
        rc.fields.remove(fieldName);
        for (Map<String, Object> row : rc.rows) row.remove(fieldName);
        return this;
    }

    /**
     * Unlike Realm, which rejects a null or empty new name, this checks only that the current
     * field exists and that the new name is not already in use.
     */
    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        spec(currentFieldName);
        if (rc.fields.containsKey(newFieldName)) throw new IllegalArgumentException("Field already exists in '" + rc.name + "': " + newFieldName);
        Map<String, RealmStore.FieldSpec> fields = new LinkedHashMap<>(rc.fields);
        rc.fields.clear();
        for (Map.Entry<String, RealmStore.FieldSpec> e : fields.entrySet()) {
            rc.fields.put(e.getKey().equals(currentFieldName) ? newFieldName : e.getKey(), e.getValue());
        }
        for (Map<String, Object> row : rc.rows) row.put(newFieldName, row.remove(currentFieldName));
        return this;
    }

    public boolean hasField(String fieldName) { return rc.fields.containsKey(fieldName); }

    public RealmObjectSchema addIndex(String fieldName) {
        RealmStore.FieldSpec s = spec(fieldName);
        if (s.indexed) throw new IllegalStateException(fieldName + " already has an index.");
        s.indexed = true;
        return this;
    }

    public RealmObjectSchema removeIndex(String fieldName) {
        RealmStore.FieldSpec s = spec(fieldName);
        if (!s.indexed) throw new IllegalStateException("Field is not indexed: " + fieldName);
        s.indexed = false;
        return this;
    }

    /**
     * Unlike Realm, which refuses field types it cannot use as a primary key (such as boolean or
     * double), this accepts a field of any type. It checks only that the class has no key yet and
     * that the existing values are unique.
     */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        RealmStore.FieldSpec s = spec(fieldName);
        if (hasPrimaryKey()) throw new IllegalStateException(rc.name + " already has a primary key.");
        checkUnique(fieldName);
        s.primaryKey = s.indexed = true;
        return this;
    }

    /** Also drops the primary key's index, as Realm does. */
    public RealmObjectSchema removePrimaryKey() {
        RealmStore.FieldSpec s = rc.fields.get(getPrimaryKey());
        s.primaryKey = s.indexed = false;
        return this;
    }

    private boolean hasPrimaryKey() {
        for (RealmStore.FieldSpec s : rc.fields.values()) if (s.primaryKey) return true;
        return false;
    }

    private String getPrimaryKey() {
        for (Map.Entry<String, RealmStore.FieldSpec> e : rc.fields.entrySet()) if (e.getValue().primaryKey) return e.getKey();
        throw new IllegalStateException(rc.name + " doesn't have a primary key.");
    }

    /** Required: existing nulls become the type's default value. */
    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        RealmStore.FieldSpec s = spec(fieldName);
        s.required = required;
        if (required) for (Map<String, Object> row : rc.rows) if (row.get(fieldName) == null) row.put(fieldName, RealmStore.defaultValue(s));
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Map<String, Object> row : new ArrayList<>(rc.rows)) function.apply(new DynamicRealmObject(rc, row));
        return this;
    }
}
