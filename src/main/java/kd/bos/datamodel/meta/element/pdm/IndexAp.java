/*
 * Holds a designer index element: its name, owning table name, unique and cluster flags, and the
 * ordered references to its column elements by id.
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.meta.element.BaseControl;

/**
 * 索引元素: its columns are references to column elements.
 */
public class IndexAp extends BaseControl {

    private String indexName;
    private String tableName;
    private boolean unique;
    private boolean cluster;
    /**
     * Starts as an empty list; the getter returns this live list, so adding to it changes the
     * element, while the setter replaces the list itself.
     */
    private List<RefColumnAp> indexColumnAps = new ArrayList<>();

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public List<RefColumnAp> getIndexColumnAps() {
        return indexColumnAps;
    }

    public void setIndexColumnAps(List<RefColumnAp> indexColumnAps) {
        this.indexColumnAps = indexColumnAps;
    }
}
