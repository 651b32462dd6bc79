package kd.bos.datamodel.pdm.model;

/**
 * 字段数据类型. The value of each type is the number the column type combo stores as a string.
 */
public enum DataType {
    VARCHAR(1), CHAR(2), NVARCHAR(3), NCHAR(4), SMALLINT(5), INT(6), BIGINT(7), DECIMAL(8), FLOAT(9), DATETIME(10), CLOB(11), NCLOB(12), BLOB(13);

    private final int value;

    DataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DataType valueOf(int value) {
        for (DataType dataType : values()) {
            if (dataType.value == value) {
                return dataType;
            }
        }
        throw new IllegalArgumentException("unknown data type " + value);
    }

    public boolean isCharOrTextType() {
        return hasLength() || this == CLOB || this == NCLOB;
    }

    /**
     * Character types whose length belongs to the type.
     */
    boolean hasLength() {
        return this == CHAR || this == VARCHAR || this == NCHAR || this == NVARCHAR;
    }

    /**
     * The same type without the unicode N prefix: NVARCHAR gives VARCHAR, NCHAR CHAR, NCLOB CLOB.
     */
    DataType withoutUnicode() {
        switch (this) {
            case NVARCHAR:
                return VARCHAR;
            case NCHAR:
                return CHAR;
            case NCLOB:
                return CLOB;
            default:
                return this;
        }
    }
}
