/*
 * Stand-in for the platform's data entity type: the named properties of a form, of an entry row
 * or of a sub-entry row, built from the form definition.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {

    private final Map<String, FieldProp> properties = new LinkedHashMap<>();

    public void addProperty(FieldProp property) {
        properties.put(property.getName(), property);
    }

    /**
     * Returns null for a name the type does not hold.
     */
    public FieldProp getProperty(String name) {
        return properties.get(name);
    }

    public Iterable<FieldProp> getProperties() {
        return properties.values();
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
