/*
 * Stand-in for the platform's data entity: the values of one form or grid row, held by property
 * name. Entry properties hold the row's sub-entry collections, which exist from the start.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (FieldProp property : type.getProperties()) {
            values.put(property.getName(), property instanceof EntryProp
                ? new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType(), this)
                : property.getDefaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String key) {
        property(key);
        return values.get(key);
    }

    /**
     * Converts the value to the field's kind, as the platform does when a field is written.
     */
    public void set(String key, Object value) {
        values.put(key, property(key).convert(value));
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    private FieldProp property(String key) {
        FieldProp property = type.getProperty(key);
        if (property == null) {
            throw new KDException(BosErrorCode.bOS, "no field " + key);
        }
        return property;
    }
}
