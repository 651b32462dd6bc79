/*
 * Holds one physical table and its parts, matched by case-insensitive names. addColumn and
 * addIndex link each part back to this table, whose name the parts' genDiffSql reads. addIndex
 * checks the column names it references, so columns must be added before the indexes that name
 * them. validate reports the table's own problems, then those of its parts at its no-modified
 * level.
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.datamodel.model.validator.ValidateResultItem;

/**
 * 物理表: its columns, indexes and primary key. Names are matched ignoring case.
 */
public class Table extends PDMObject {

    private final List<Column> columns = new ArrayList<>();
    private final List<Index> indexes = new ArrayList<>();
    private PrimaryKey primaryKey;

    public Table(String name) {
        super(name);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * A linear search ignoring case, giving null when absent; FNAME finds a column stored as
     * fname.
     */
    public Column getColumn(String name) {
        return columns.stream().filter(c -> c.getNumber().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Index getIndex(String name) {
        return indexes.stream().filter(i -> i.getNumber().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Refuses a column whose name the table already has.
     */
    public void addColumn(Column column) {
        // Duplicates are caught ignoring case: adding Fid after FID throws.
        if (getColumn(column.getNumber()) != null) {
            throw new IllegalArgumentException("duplicate column " + column.getNumber() + " in " + getNumber());
        }
        // The back reference is set first because Column.genDiffSql reads the table's name from
        // it.
        column.setTable(this);
        columns.add(column);
    }

    /**
     * Refuses an index whose name the table already has, or that names a column it lacks.
     */
    public void addIndex(Index index) {
        if (getIndex(index.getNumber()) != null) {
            throw new IllegalArgumentException("duplicate index " + index.getNumber() + " in " + getNumber());
        }
        for (String column : index.getColumns()) {
            // An entry may read "FNAME DESC"; splitting at the space leaves FNAME for the lookup.
            if (getColumn(column.split(" ")[0]) == null) {
                throw new IllegalArgumentException("index " + index.getNumber() + " names the missing column " + column);
            }
        }
        index.setTable(this);
        indexes.add(index);
    }

    /**
     * True when the primary key or an index is clustered.
     */
    public boolean hasCluster() {
        // && binds tighter than ||, so a clustered index counts even when the key is absent or not
        // clustered.
        return primaryKey != null && primaryKey.isCluster() || indexes.stream().anyMatch(Index::isCluster);
    }

    /**
     * Tables are equal when their names, columns, indexes and keys are equal, under the flags set
     * on those objects.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Table)) {
            return false;
        }
        Table other = (Table) obj;
        // With equal counts, every column finding an equal partner by name means the other table
        // has no extra column; a missing name gives null from getColumn and fails.
        return getNumber().equalsIgnoreCase(other.getNumber()) && columns.size() == other.columns.size() && indexes.size() == other.indexes.size()
            && columns.stream().allMatch(c -> c.equals(other.getColumn(c.getNumber())))
            && indexes.stream().allMatch(i -> i.equals(other.getIndex(i.getNumber())))
            && Objects.equals(primaryKey, other.primaryKey);
    }

    @Override
    public int hashCode() {
        return getNumber().toUpperCase().hashCode();
    }

    @Override
    protected void validate(List<ValidateResultItem> items) {
        super.validate(items);
        if (columns.isEmpty()) {
            report(items, ResManager.loadKDString("表“%s”没有字段。", "Table_0", BOS_DATAMODEL, getNumber()));
        }
        columns.forEach(column -> validatePart(column, items));
        indexes.forEach(index -> validatePart(index, items));
        if (primaryKey != null) {
            validatePart(primaryKey, items);
        }
    }
}
