/*
 * Stand-in for the platform's metadata serializer, for the PhysicalDataModel model type. An
 * element is a map tagged with its class name under _Type_, holding each property that has a
 * getter and a setter under the property's name with a capital first letter (ColunmType is written
 * ColumnType, and a table's PrimaryKey DMPrimaryKey). Texts are written in the one locale the
 * stand-in has. Metadata is written as its Items; an element below an item is written inside it,
 * and an element that is itself an item is left to its own entry.
 */
package kd.bos.metadata.dao;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.datamodel.meta.element.BaseControl;
import kd.bos.datamodel.metadata.DMClientMetadata;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

@SuppressWarnings("unchecked")
public class MetadataSerializer extends AbstractMetadataSerializer {

    private static final String[] PACKAGES = {"kd.bos.datamodel.meta.element.pdm.", "kd.bos.datamodel.metadata.pdm.", "kd.bos.datamodel.metadata."};
    private static final Map<String, String> ALIASES = Map.of("ColumnAp.ColunmType", "ColumnType", "TableAp.PrimaryKey", "DMPrimaryKey");

    public MetadataSerializer(String modelType) {
        if (!"PhysicalDataModel".equals(modelType)) {
            throw new KDException(BosErrorCode.bOS, "no metadata serializer for model type " + modelType);
        }
    }

    public Map<String, Object> serializeToMap(DMClientMetadata metadata) {
        Set<Object> items = Collections.newSetFromMap(new IdentityHashMap<>());
        items.addAll(metadata.getItems());
        List<Object> list = new ArrayList<>();
        metadata.getItems().forEach(item -> list.add(toMap(item, items)));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", metadata.getClass().getSimpleName());
        map.put("Items", list);
        return map;
    }

    private Map<String, Object> toMap(Object element, Set<Object> items) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", element.getClass().getSimpleName());
        properties(element.getClass()).forEach((name, accessors) -> {
            Object value = invoke(accessors[0], element);
            if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            } else if (value instanceof BaseControl) {
                value = items.contains(value) ? null : toMap(value, items);
            } else if (value instanceof List) {
                List<Object> list = new ArrayList<>();
                ((List<Object>) value).stream().filter(part -> !items.contains(part)).forEach(part -> list.add(part instanceof BaseControl ? toMap(part, items) : part));
                value = list.isEmpty() ? null : list;
            }
            if (value != null) {
                map.put(name, value);
            }
        });
        return map;
    }

    @Override
    public Object deserializeFromMap(Map<String, Object> map, Object context) {
        Object element;
        try {
            element = type((String) map.get("_Type_")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.bOS, "cannot create " + map.get("_Type_"));
        }
        Map<String, Method[]> properties = properties(element.getClass());
        map.forEach((name, value) -> {
            Method[] accessors = properties.get(name);
            if (accessors != null && value != null) {
                invoke(accessors[1], element, convert(value, accessors[1].getParameterTypes()[0]));
            }
        });
        return element;
    }

    private Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            return value.toString();
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == LocaleString.class) {
            return new LocaleString(value instanceof Map ? String.valueOf(((Map<String, Object>) value).values().iterator().next()) : value.toString());
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(part -> list.add(part instanceof Map ? deserializeFromMap((Map<String, Object>) part, null) : part));
            return list;
        }
        return value instanceof Map ? deserializeFromMap((Map<String, Object>) value, null) : value;
    }

    private static Class<?> type(String name) {
        for (String pack : PACKAGES) {
            try {
                return Class.forName(pack + name);
            } catch (ClassNotFoundException e) {
                // look in the next package
            }
        }
        throw new KDException(BosErrorCode.bOS, "unknown metadata type " + name);
    }

    /**
     * The serialized name of each property with its getter and setter, in name order.
     */
    private static Map<String, Method[]> properties(Class<?> type) {
        Map<String, Method[]> properties = new TreeMap<>();
        for (Method setter : type.getMethods()) {
            if (setter.getName().startsWith("set") && setter.getParameterCount() == 1) {
                String name = setter.getName().substring(3);
                for (String prefix : new String[]{"get", "is"}) {
                    try {
                        Method getter = type.getMethod(prefix + name);
                        properties.put(ALIASES.getOrDefault(type.getSimpleName() + "." + name, name), new Method[]{getter, setter});
                    } catch (NoSuchMethodException e) {
                        // not this prefix
                    }
                }
            }
        }
        return properties;
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.bOS, e.toString());
        }
    }
}
