// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** One stored row during a migration; field values by name (integers as Long, links as DynamicRealmObject). */
public class DynamicRealmObject extends RealmObject {
    private final RealmStore dataStore;
    private final RealmStore.RawClass rc;
    private final Map<String, Object> row;

    DynamicRealmObject(RealmStore dataStore, RealmStore.RawClass rc, Map<String, Object> row) {
        this.dataStore = dataStore;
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
        RealmStore.FieldSpec s = spec(fieldName);
        Object v = row.get(fieldName);
        if (s.type == RealmFieldType.OBJECT) {
            return v == null ? null : (E) new DynamicRealmObject(dataStore, dataStore.raw.get(s.linkedClass), (Map<String, Object>) v);
        }
        if (v instanceof List) {
            RealmList<Object> l = new RealmList<>();
            for (Object e : (List<?>) v) l.add(s.type == RealmFieldType.LIST ? new DynamicRealmObject(dataStore, dataStore.raw.get(s.linkedClass), (Map<String, Object>) e) : e);
            return (E) l;
        }
        return (E) v;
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
            case FLOAT: if (v instanceof Number) return ((Number) v).floatValue(); if (v instanceof String) return Float.parseFloat((String) v); break;
            case DOUBLE: if (v instanceof Number) return ((Number) v).doubleValue(); if (v instanceof String) return Double.parseDouble((String) v); break;
            case DATE: if (v instanceof Date) return new Date(((Date) v).getTime()); break;
            case BINARY: if (v instanceof byte[]) return v; break;
            case OBJECT: if (v instanceof DynamicRealmObject) return ((DynamicRealmObject) v).row; break;
            default:
                if (!(v instanceof List)) break;
                List<Object> out = new ArrayList<>();
                for (Object e : (List<?>) v) out.add(s.type == RealmFieldType.LIST ? ((DynamicRealmObject) e).row : e);
                return out;
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' of type " + s.type + " cannot be set to a " + v.getClass().getSimpleName());
    }

    public String getString(String fieldName) { return (String) get(fieldName); }
    public long getLong(String fieldName) { return (Long) get(fieldName); }
    public int getInt(String fieldName) { return ((Long) get(fieldName)).intValue(); }
    public boolean getBoolean(String fieldName) { return (Boolean) get(fieldName); }
    public float getFloat(String fieldName) { return (Float) get(fieldName); }
    public double getDouble(String fieldName) { return (Double) get(fieldName); }
    public Date getDate(String fieldName) { return (Date) get(fieldName); }
    public byte[] getBlob(String fieldName) { return (byte[]) get(fieldName); }
    public DynamicRealmObject getObject(String fieldName) { return get(fieldName); }
    public RealmList<DynamicRealmObject> getList(String fieldName) { return get(fieldName); }

    public boolean isNull(String fieldName) {
        spec(fieldName);
        return row.get(fieldName) == null;
    }

    public boolean hasField(String fieldName) { return rc.fields.containsKey(fieldName); }
    public String[] getFieldNames() { return rc.fields.keySet().toArray(new String[0]); }
    public RealmFieldType getFieldType(String fieldName) { return spec(fieldName).type; }
    public String getType() { return rc.name; }
    public void setString(String fieldName, String value) { set(fieldName, value); }
    public void setLong(String fieldName, long value) { set(fieldName, value); }
    public void setInt(String fieldName, int value) { set(fieldName, value); }
    public void setBoolean(String fieldName, boolean value) { set(fieldName, value); }
    public void setDouble(String fieldName, double value) { set(fieldName, value); }
    public void setDate(String fieldName, Date value) { set(fieldName, value); }
    public void setObject(String fieldName, DynamicRealmObject value) { set(fieldName, value); }
    public void setNull(String fieldName) { set(fieldName, null); }
}
