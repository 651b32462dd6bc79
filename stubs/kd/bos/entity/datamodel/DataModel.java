/*
 * Stand-in for the platform's form data model: the form's data entity, with its header fields and
 * grids. Writing a field outside beginInit/endInit tells the plugin through propertyChanged. Each
 * grid keeps its selected rows; the first selected row, or else the first row, is its current row,
 * which a field read without a row index reads.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel {

    private final DynamicObjectType type;
    private final DynamicObject data;
    private final AbstractFormPlugin plugin;
    private final Map<String, int[]> selections = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private int initDepth;

    public DataModel(DynamicObjectType type, AbstractFormPlugin plugin) {
        this.type = type;
        this.data = new DynamicObject(type);
        this.plugin = plugin;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        int row = currentRow(entry);
        return row < 0 ? null : getEntryEntity(entry).get(row).get(key);
    }

    public Object getValue(String key, int row) {
        return getEntryEntity(entryOf(key)).get(row).get(key);
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            write(key, data, key, value);
        } else if (currentRow(entry) >= 0) {
            setValue(key, value, currentRow(entry));
        }
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        write(entry, getEntryEntity(entry).get(row), key, value);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return (DynamicObjectCollection) data.get(entry);
    }

    public int createNewEntryRow(String entry) {
        int row = batchCreateNewEntryRow(entry, 1)[0];
        selectRows(entry, row);
        return row;
    }

    /**
     * The platform tells plugins of added rows through afterAddRow; this stub calls the plugin
     * only when a field is written.
     */
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = rows.size();
            rows.add(new DynamicObject(rows.getItemType()));
        }
        changed.add(entry);
        return created;
    }

    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
        selections.remove(entry);
        changed.add(entry);
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        selections.remove(entry);
        changed.add(entry);
    }

    public void batchInsertEntryRow(EntryProp entryProp, int index, DynamicObjectCollection rows) {
        getEntryEntity(entryProp.getName()).addAll(index, rows);
        changed.add(entryProp.getName());
    }

    public int[] getSelectRows(String entry) {
        return selections.getOrDefault(entry, new int[0]).clone();
    }

    public void selectRows(String entry, int... rows) {
        selections.put(entry, rows.clone());
        changed.add(entry);
    }

    /**
     * The fields and grids changed since the last call, for the view to show again.
     */
    public Set<String> takeChanged() {
        Set<String> keys = new LinkedHashSet<>(changed);
        changed.clear();
        return keys;
    }

    public void markChanged(String key) {
        changed.add(key);
    }

    private int currentRow(String entry) {
        int size = getEntryEntity(entry).size();
        int[] selected = selections.get(entry);
        if (selected != null && selected.length > 0 && selected[0] < size) {
            return selected[0];
        }
        return size > 0 ? 0 : -1;
    }

    /**
     * The grid holding a field, or null for a header field; a key the form lacks throws.
     */
    public String entryOf(String key) {
        FieldProp property = type.getProperty(key);
        if (property != null && !(property instanceof EntryProp)) {
            return null;
        }
        for (FieldProp candidate : type.getProperties()) {
            if (candidate instanceof EntryProp && ((EntryProp) candidate).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return candidate.getName();
            }
        }
        throw new KDException(BosErrorCode.bOS, "the form has no field " + key);
    }

    private void write(String changedKey, DynamicObject target, String key, Object value) {
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        changed.add(changedKey);
        if (initDepth == 0 && !Objects.equals(oldValue, newValue)) {
            FieldProp property = target.getDynamicObjectType().getProperty(key);
            plugin.propertyChanged(new PropertyChangedArgs(property, new PropertyChangedArgs.ChangeData(oldValue, newValue)));
        }
    }
}
