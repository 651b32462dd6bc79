/*
 * Holds a designer column element's database settings on top of the common element fields: name,
 * type code, length, precision, not-null flag, default text and key membership.
 */
package kd.bos.datamodel.meta.element.pdm;

import kd.bos.datamodel.meta.element.BaseControl;

/**
 * 字段元素. The column type is a DataType value.
 */
public class ColumnAp extends BaseControl {

    private String columnName;
    /**
     * Holds the DataType value as an int; the field, getter and setter all spell it colunmType.
     */
    private int colunmType;
    private int columnLength;
    private int columnPrecision;
    /**
     * True means the column rejects nulls, the reverse sense of a nullable flag.
     */
    private boolean notNull;
    private String columnDef;
    /**
     * Marks the column as part of the key; PrimaryKeyAp keeps the key's own column references
     * separately.
     */
    private boolean primaryKey;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getColunmType() {
        return colunmType;
    }

    public void setColunmType(int colunmType) {
        this.colunmType = colunmType;
    }

    public int getColumnLength() {
        return columnLength;
    }

    public void setColumnLength(int columnLength) {
        this.columnLength = columnLength;
    }

    public int getColumnPrecision() {
        return columnPrecision;
    }

    public void setColumnPrecision(int columnPrecision) {
        this.columnPrecision = columnPrecision;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public String getColumnDef() {
        return columnDef;
    }

    public void setColumnDef(String columnDef) {
        this.columnDef = columnDef;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
