package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.meta.element.BaseControl;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

/**
 * 表元素: the table with its column, index and primary key elements, which refer to columns by
 * their ids.
 */
public class TableAp extends BaseControl {

    private String tableName;
    private String sourceTableId;
    private boolean allowDict;
    private long version;
    private List<ColumnAp> columns = new ArrayList<>();
    private List<IndexAp> indexs = new ArrayList<>();
    private PrimaryKeyAp primaryKey;
    private List<BaseControl> items;
    private Map<String, BaseControl> mapItems;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSourceTableId() {
        return sourceTableId;
    }

    public void setSourceTableId(String sourceTableId) {
        this.sourceTableId = sourceTableId;
    }

    public boolean isAllowDict() {
        return allowDict;
    }

    public void setAllowDict(boolean allowDict) {
        this.allowDict = allowDict;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public List<ColumnAp> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnAp> columns) {
        this.columns = columns;
    }

    public List<IndexAp> getIndexs() {
        return indexs;
    }

    public void setIndexs(List<IndexAp> indexs) {
        this.indexs = indexs;
    }

    public PrimaryKeyAp getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyAp primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Indexes the table's elements: getItems() then gives its columns, indexes and primary key,
     * and getMapItems() every element below the table by id, the column references included. An
     * index already built is kept unless rebuild is true.
     */
    public void createIndex(boolean rebuild) {
        if (mapItems != null && !rebuild) {
            return;
        }
        items = new ArrayList<>(columns);
        items.addAll(indexs);
        List<RefColumnAp> refs = new ArrayList<>();
        indexs.forEach(index -> refs.addAll(index.getIndexColumnAps()));
        if (primaryKey != null) {
            items.add(primaryKey);
            refs.addAll(primaryKey.getPkColumnList());
        }
        mapItems = new LinkedHashMap<>();
        items.forEach(item -> mapItems.put(item.getId(), item));
        refs.forEach(ref -> mapItems.put(ref.getId(), ref));
    }

    /**
     * The table's elements as built by createIndex, or null before it.
     */
    public List<BaseControl> getItems() {
        return items;
    }

    /**
     * The elements by id as built by createIndex, or null before it.
     */
    public Map<String, BaseControl> getMapItems() {
        return mapItems;
    }

    /**
     * Builds the physical table: the columns (a DECIMAL's length is its precision and its column
     * precision its scale), then the primary key and the indexes over the referenced columns.
     */
    public Object createDMO() {
        Table table = new Table(tableName);
        table.setModified(isModified());
        Map<String, ColumnAp> columnById = new HashMap<>();
        for (ColumnAp columnAp : columns) {
            columnById.put(columnAp.getId(), columnAp);
            DataType dataType = DataType.valueOf(columnAp.getColunmType());
            Column column = new Column(columnAp.getColumnName());
            column.setDataType(dataType);
            column.setLength(columnAp.getColumnLength());
            if (dataType == DataType.DECIMAL) {
                column.setPrecision(columnAp.getColumnLength());
                column.setScale(columnAp.getColumnPrecision());
            }
            column.setAllowNull(!columnAp.isNotNull());
            column.setDefaultValue(StringUtils.isBlank(columnAp.getColumnDef()) ? null : columnAp.getColumnDef());
            column.setModified(columnAp.isModified());
            table.addColumn(column);
        }
        if (primaryKey != null) {
            PrimaryKey key = new PrimaryKey(primaryKey.getPk());
            key.setCluster(primaryKey.isCluster());
            key.setModified(primaryKey.isModified());
            referenced(primaryKey.getPkColumnList(), columnById).forEach(key::addCol);
            table.setPrimaryKey(key);
        }
        for (IndexAp indexAp : indexs) {
            Index index = new Index(indexAp.getIndexName());
            index.setUnique(indexAp.isUnique());
            index.setCluster(indexAp.isCluster());
            index.setModified(indexAp.isModified());
            referenced(indexAp.getIndexColumnAps(), columnById).forEach(column -> index.addColumn(column, true));
            table.addIndex(index);
        }
        return table;
    }

    private static List<String> referenced(List<RefColumnAp> refs, Map<String, ColumnAp> columnById) {
        List<String> names = new ArrayList<>(refs.size());
        for (RefColumnAp ref : refs) {
            ColumnAp column = columnById.get(ref.getRefId());
            if (column != null) {
                names.add(column.getColumnName());
            }
        }
        return names;
    }
}
