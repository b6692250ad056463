// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.Map;

/** One stored row during a migration; field values by name (integers as Long). */
public class DynamicRealmObject extends RealmObject {
    private final RealmStore.RawClass rc;
    private final Map<String, Object> row;

    DynamicRealmObject(RealmStore.RawClass rc, Map<String, Object> row) {
        this.rc = rc;
        this.row = row;
    }

    private RealmStore.FieldSpec spec(String fieldName) {
        RealmStore.FieldSpec s = rc.fields.get(fieldName);
        if (s == null) throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName + " in " + rc.name);
        return s;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        spec(fieldName);
        return (E) row.get(fieldName);
    }

    /** Sets a value converted to the field's type (a String is parsed for number and boolean fields). */
    public void set(String fieldName, Object value) {
        RealmStore.FieldSpec s = spec(fieldName);
        row.put(fieldName, stored(fieldName, s, value));
    }

    private static Object stored(String fieldName, RealmStore.FieldSpec s, Object v) {
        boolean list = s.type == RealmFieldType.LIST || s.type.name().endsWith("_LIST");
        if (v == null) {
            if (s.required || list) throw new IllegalArgumentException("Trying to set non-nullable field '" + fieldName + "' to null.");
            return null;
        }
        switch (s.type) {
            case STRING: if (v instanceof String) return v; break;
            case INTEGER: if (v instanceof Number) return ((Number) v).longValue(); if (v instanceof String) return Long.parseLong((String) v); break;
            case BOOLEAN: if (v instanceof Boolean) return v; if (v instanceof String) return Boolean.parseBoolean((String) v); break;
            default: break;
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' of type " + s.type + " cannot be set to a " + v.getClass().getSimpleName());
    }
}
