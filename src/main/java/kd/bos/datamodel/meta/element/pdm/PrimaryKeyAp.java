/*
 * Holds a designer primary key element: its name, owning table name, cluster flag and references
 * to its column elements.
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.meta.element.BaseControl;

/**
 * 主键元素: the key's name is Pk; its columns are references to column elements.
 */
public class PrimaryKeyAp extends BaseControl {

    private String pk;
    private String tableName;
    private boolean cluster;
    /**
     * Starts empty; getPkColumnList hands out this same list, so columns are added through it,
     * while setPkColumnList swaps in another list.
     */
    private List<RefColumnAp> pkColumnList = new ArrayList<>();

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public List<RefColumnAp> getPkColumnList() {
        return pkColumnList;
    }

    public void setPkColumnList(List<RefColumnAp> pkColumnList) {
        this.pkColumnList = pkColumnList;
    }
}
