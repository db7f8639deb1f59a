/*
 * Stand-in for the host platform's data object: a bill, an entry row or a base data reference,
 * held in memory. A dotted path such as "org.id" reads through references; entries are
 * DynamicObjectCollections that are created on first use and emptied when set to null.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final EntityType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(EntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public EntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        Object current = values.get(name);
        if (current instanceof DynamicObjectCollection && !(value instanceof DynamicObjectCollection)) {
            ((DynamicObjectCollection) current).clear();
            return;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public int getInt(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(dataEntityType == null ? null : dataEntityType.getEntryType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** The id, a Long, 0 while the object is new. */
    public Object getPkValue() {
        return getLong("id");
    }
}
