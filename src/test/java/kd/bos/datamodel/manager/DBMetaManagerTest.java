/*
 * Checks how DBMetaManager.dataType maps a JDBC type code, a size and a column description to a
 * model data type. It also checks that an unmapped code fails with the description in the message.
 */
package kd.bos.datamodel.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;

import org.junit.jupiter.api.Test;

import kd.bos.datamodel.pdm.model.DataType;

class DBMetaManagerTest {

    @Test
    void jdbcTypesMapToDataTypes() {
        assertEquals(DataType.VARCHAR, DBMetaManager.dataType(Types.VARCHAR, 50, "T.C"));
        // The same VARCHAR code gives CLOB instead when the size is Integer.MAX_VALUE.
        assertEquals(DataType.CLOB, DBMetaManager.dataType(Types.VARCHAR, Integer.MAX_VALUE, "T.C text"));
        assertEquals(DataType.NVARCHAR, DBMetaManager.dataType(Types.NVARCHAR, 50, "T.C"));
        // TINYINT widens to SMALLINT, and the next lines map NUMERIC to DECIMAL, DOUBLE to FLOAT
        // and DATE to DATETIME.
        assertEquals(DataType.SMALLINT, DBMetaManager.dataType(Types.TINYINT, 3, "T.C"));
        assertEquals(DataType.DECIMAL, DBMetaManager.dataType(Types.NUMERIC, 19, "T.C"));
        assertEquals(DataType.FLOAT, DBMetaManager.dataType(Types.DOUBLE, 17, "T.C"));
        assertEquals(DataType.DATETIME, DBMetaManager.dataType(Types.DATE, 13, "T.C"));
        assertEquals(DataType.BLOB, DBMetaManager.dataType(Types.BINARY, Integer.MAX_VALUE, "T.C bytea"));
        // BIT has no mapping, and the exception message repeats the description that was passed
        // in.
        assertEquals("unsupported column type: T.C bool", assertThrows(IllegalArgumentException.class, () -> DBMetaManager.dataType(Types.BIT, 1, "T.C bool")).getMessage());
    }
}
