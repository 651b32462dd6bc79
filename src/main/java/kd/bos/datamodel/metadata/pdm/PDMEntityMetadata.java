/*
 * Turns saved designer elements into a physical model. buildDataModel first collects the table
 * elements by id, then attaches each column, index and primary key element to the table its parent
 * id names, and finally builds one Table per table element through TableAp.createDMO, in the order
 * the tables were listed.
 */
package kd.bos.datamodel.metadata.pdm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.datamodel.meta.element.BaseControl;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMClientMetadata;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.datamodel.pdm.model.Table;

/**
 * 物理模型元数据: a saved data model, its id and number, and its elements.
 */
public class PDMEntityMetadata extends DMClientMetadata {

    private String id;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Builds the model: every table element with the column, index and key elements whose parent
     * it is, through TableAp.createDMO.
     */
    public Object buildDataModel() {
        // A LinkedHashMap keeps the tables in element order; a repeated id keeps its first
        // position but takes the later table.
        Map<String, TableAp> tables = new LinkedHashMap<>();
        for (BaseControl item : getItems()) {
            if (item instanceof TableAp) {
                tables.put(item.getId(), (TableAp) item);
            }
        }
        // A second pass lets a column come before its table in the list; an element whose parent
        // is no table element is skipped.
        for (BaseControl item : getItems()) {
            TableAp table = tables.get(item.getParentId());
            // The contains checks, which use the elements' equals, keep a repeated build from
            // adding the same element twice.
            if (item instanceof ColumnAp && table != null && !table.getColumns().contains(item)) {
                table.getColumns().add((ColumnAp) item);
            } else if (item instanceof IndexAp && table != null && !table.getIndexs().contains(item)) {
                table.getIndexs().add((IndexAp) item);
            } else if (item instanceof PrimaryKeyAp && table != null) {
                table.setPrimaryKey((PrimaryKeyAp) item);
            }
        }
        PDModel model = new PDModel(number);
        tables.values().forEach(table -> model.getTables().add((Table) table.createDMO()));
        return model;
    }
}
