package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.datamodel.model.validator.ValidateResultItem;

/**
 * 索引. Columns keep their order; a descending column is kept as "NAME DESC".
 */
public class Index extends PDMObject {

    private final List<String> columns = new ArrayList<>();
    private boolean unique;
    private boolean cluster;
    private Table table;

    public Index(String name) {
        super(name);
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void addColumn(String column, boolean asc) {
        columns.add(asc ? column : column + " DESC");
    }

    public List<String> getColumns() {
        return columns;
    }

    public Table getTable() {
        return table;
    }

    void setTable(Table table) {
        this.table = table;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Index)) {
            return false;
        }
        Index other = (Index) obj;
        return getNumber().equalsIgnoreCase(other.getNumber()) && unique == other.unique && cluster == other.cluster
            && String.join(",", columns).equalsIgnoreCase(String.join(",", other.columns));
    }

    @Override
    public int hashCode() {
        return getNumber().toUpperCase(Locale.ENGLISH).hashCode();
    }

    /**
     * The statements that turn the other index into this one: a CREATE INDEX when there is none,
     * nothing when they are equal, else a drop of the other index and the create.
     */
    public String genDiffSql(Index other) {
        String create = "CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + getNumber() + " ON " + table.getNumber() + " (" + String.join(",", columns) + ");";
        if (other == null) {
            return create;
        }
        if (equals(other)) {
            return "";
        }
        return "EXEC p_DropIdx '" + other.getNumber() + "', '" + table.getNumber() + "';" + System.lineSeparator() + create;
    }

    @Override
    protected void validate(List<ValidateResultItem> items) {
        super.validate(items);
        validatePrefix("IDX_", items);
        if (columns.isEmpty()) {
            report(items, ResManager.loadKDString("索引“%s”没有引用字段。", "Index_0", BOS_DATAMODEL, getNumber()));
        }
    }

    /**
     * The index as the compare grids show it, for example IDX_A(FA,FB) UNIQUE.
     */
    @Override
    public String toString() {
        return getNumber() + "(" + String.join(",", columns) + ")" + (unique ? " UNIQUE" : "") + (cluster ? " CLUSTERED" : "");
    }
}
