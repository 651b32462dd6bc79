/*
 * The model that PDMEntityMetadata.buildDataModel returns: its number and a mutable table list
 * that callers fill through getTables.
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 物理数据模型: a model's number and its tables.
 */
public class PDModel {

    private final String number;
    private final List<Table> tables = new ArrayList<>();

    public PDModel(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public List<Table> getTables() {
        return tables;
    }
}
