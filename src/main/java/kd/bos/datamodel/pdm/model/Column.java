package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 字段. Equality takes the flags set on either column into account: ignoreNChar makes NVARCHAR,
 * NCHAR and NCLOB equal VARCHAR, CHAR and CLOB; smallIntEqualInt makes SMALLINT equal INT; the
 * compare's ignore flags leave out nullability, the default, or only the quoting of the default.
 * Lengths count for character types, precision and scale for DECIMAL.
 */
public class Column extends PDMObject {

    private DataType dataType;
    private int length;
    private int precision;
    private int scale;
    private boolean allowNull = true;
    private String defaultValue;
    private Table table;
    private boolean ignoreNChar;
    private boolean smallIntEqualInt;
    private boolean ignoreCompareDefault;
    private boolean ignoreCompareIsNull;
    private boolean ignoreDefaultType;

    public Column(String name) {
        super(name);
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    /**
     * Keeps the default as SQL text, without the casts or brackets a database adds around it:
     * '0'::bpchar and ((0)) become '0' and 0, and NULL or an empty text means no default.
     */
    public void setDefaultValue(String defaultValue) {
        String value = defaultValue == null ? "" : defaultValue.trim();
        while (value.startsWith("(") && value.endsWith(")")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        value = value.replaceFirst("::[A-Za-z ]+(\\(\\d+(,\\d+)?\\))?$", "");
        this.defaultValue = value.isEmpty() || "NULL".equalsIgnoreCase(value) ? null : value;
    }

    void setTable(Table table) {
        this.table = table;
    }

    public void setIgnoreNChar(boolean ignoreNChar) {
        this.ignoreNChar = ignoreNChar;
    }

    public void setSmallIntEqualInt(boolean smallIntEqualInt) {
        this.smallIntEqualInt = smallIntEqualInt;
    }

    public void setIgnoreCompareDefault(boolean ignoreCompareDefault) {
        this.ignoreCompareDefault = ignoreCompareDefault;
    }

    public void setIgnoreCompareIsNull(boolean ignoreCompareIsNull) {
        this.ignoreCompareIsNull = ignoreCompareIsNull;
    }

    public void setIgnoreDefaultType(boolean ignoreDefaultType) {
        this.ignoreDefaultType = ignoreDefaultType;
    }

    /**
     * The type as written in DDL, such as VARCHAR(50) or DECIMAL(19,4).
     */
    private String getTypeText() {
        if (dataType.hasLength()) {
            return dataType + "(" + length + ")";
        }
        return dataType == DataType.DECIMAL ? dataType + "(" + precision + "," + scale + ")" : dataType.name();
    }

    private boolean typeEquals(Column other) {
        DataType type = dataType;
        DataType otherType = other.dataType;
        if (ignoreNChar || other.ignoreNChar) {
            type = type.withoutUnicode();
            otherType = otherType.withoutUnicode();
        }
        if (smallIntEqualInt || other.smallIntEqualInt) {
            type = type == DataType.SMALLINT ? DataType.INT : type;
            otherType = otherType == DataType.SMALLINT ? DataType.INT : otherType;
        }
        if (type != otherType) {
            return false;
        }
        if (type.hasLength()) {
            return length == other.length;
        }
        return type != DataType.DECIMAL || precision == other.precision && scale == other.scale;
    }

    private boolean nullEquals(Column other) {
        return ignoreCompareIsNull || other.ignoreCompareIsNull || allowNull == other.allowNull;
    }

    private boolean defaultEquals(Column other) {
        if (ignoreCompareDefault || other.ignoreCompareDefault) {
            return true;
        }
        if (ignoreDefaultType || other.ignoreDefaultType) {
            return Objects.equals(unquoted(defaultValue), unquoted(other.defaultValue));
        }
        return Objects.equals(defaultValue, other.defaultValue);
    }

    private static String unquoted(String value) {
        return value != null && value.length() > 1 && value.startsWith("'") && value.endsWith("'") ? value.substring(1, value.length() - 1) : value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Column)) {
            return false;
        }
        Column other = (Column) obj;
        return getNumber().equalsIgnoreCase(other.getNumber()) && typeEquals(other) && nullEquals(other) && defaultEquals(other);
    }

    @Override
    public int hashCode() {
        return getNumber().toUpperCase().hashCode();
    }

    /**
     * The statements that turn the other column into this one: an ADD when there is none, else
     * one ALTER COLUMN line for each of type, nullability and default that differ.
     */
    public String genDiffSql(Column other) {
        String tableName = table.getNumber();
        if (other == null) {
            return "ALTER TABLE " + tableName + " ADD " + this + ";";
        }
        String alter = "ALTER TABLE " + tableName + " ALTER COLUMN " + getNumber();
        List<String> sqls = new ArrayList<>(3);
        if (!typeEquals(other)) {
            sqls.add(alter + " " + getTypeText() + ";");
        }
        if (!nullEquals(other)) {
            sqls.add(alter + (allowNull ? " DROP NOT NULL;" : " SET NOT NULL;"));
        }
        if (!defaultEquals(other)) {
            sqls.add(alter + (defaultValue == null ? " DROP DEFAULT;" : " SET DEFAULT " + defaultValue + ";"));
        }
        return String.join(System.lineSeparator(), sqls);
    }

    /**
     * The column as defined in DDL, which is also how the compare grids show it, for example
     * FNAME VARCHAR(50) DEFAULT ' ' NOT NULL.
     */
    @Override
    public String toString() {
        return getNumber() + " " + getTypeText() + (defaultValue == null ? "" : " DEFAULT " + defaultValue) + (allowNull ? " NULL" : " NOT NULL");
    }
}
