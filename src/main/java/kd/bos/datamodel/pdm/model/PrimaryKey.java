package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.datamodel.model.validator.ValidateResultItem;

/**
 * 主键. Two keys are equal when name, columns and cluster flag agree; a key set to ignore the
 * cluster flag, on either side, leaves it out.
 */
public class PrimaryKey extends PDMObject {

    private final List<String> colNumbers = new ArrayList<>();
    private boolean cluster;
    private boolean ignoreCompareCluster;

    public PrimaryKey(String name) {
        super(name);
    }

    public void addCol(String column) {
        colNumbers.add(column);
    }

    public List<String> getColNumbers() {
        return colNumbers;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public void setIgnoreCompareCluster(boolean ignoreCompareCluster) {
        this.ignoreCompareCluster = ignoreCompareCluster;
    }

    private boolean sameShape(PrimaryKey other) {
        return String.join(",", colNumbers).equalsIgnoreCase(String.join(",", other.colNumbers))
            && (ignoreCompareCluster || other.ignoreCompareCluster || cluster == other.cluster);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PrimaryKey && getNumber().equalsIgnoreCase(((PrimaryKey) obj).getNumber()) && sameShape((PrimaryKey) obj);
    }

    @Override
    public int hashCode() {
        return getNumber().toUpperCase().hashCode();
    }

    /**
     * True when the other key has the same columns and cluster flag under another name.
     */
    public boolean onlyNumberDifferent(PrimaryKey other) {
        return other != null && !getNumber().equalsIgnoreCase(other.getNumber()) && sameShape(other);
    }

    /**
     * Besides the naming rule, a key name starts with PK_, as the designer and the p_AlterPK
     * scripts name keys, and a key has columns.
     */
    @Override
    protected void validate(List<ValidateResultItem> items) {
        super.validate(items);
        validatePrefix("PK_", items);
        if (colNumbers.isEmpty()) {
            report(items, ResManager.loadKDString("主键“%s”没有引用字段。", "PrimaryKey_0", BOS_DATAMODEL, getNumber()));
        }
    }

    /**
     * The key as the compare grids show it, for example PK_X(FA,FB).
     */
    @Override
    public String toString() {
        return getNumber() + "(" + String.join(",", colNumbers) + ")";
    }
}
