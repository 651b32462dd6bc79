/*
 * Tests PDMCompare in two parts. compareTables pairs two table lists by name with the ignore flags
 * applied. compare produces the script that takes the base model to the new one, with each new
 * table keyed by its name and each changed or dropped table by a sequence number. The table helper
 * builds NOT NULL INT columns from NAME or NAME=default specs, puts the key on the first column
 * and an ascending index on the second.
 */
package kd.bos.datamodel.pdm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

class PDMCompareTest {

    /**
     * A table with INT columns given as NAME or NAME=default, a key on the first and an index
     * IDX_<table> on the second when there is one.
     */
    private static Table table(String name, String keyName, String... columns) {
        Table table = new Table(name);
        for (String spec : columns) {
            // The part before = is the column name. The part after it, if present, becomes the
            // default.
            Column column = new Column(spec.split("=")[0]);
            column.setDataType(DataType.INT);
            column.setAllowNull(false);
            column.setDefaultValue(spec.contains("=") ? spec.split("=")[1] : null);
            table.addColumn(column);
        }
        PrimaryKey key = new PrimaryKey(keyName);
        key.addCol(table.getColumns().get(0).getNumber());
        table.setPrimaryKey(key);
        // A one-column table gets no index.
        if (columns.length > 1) {
            Index index = new Index("IDX_" + name);
            index.addColumn(table.getColumns().get(1).getNumber(), true);
            table.addIndex(index);
        }
        return table;
    }

    private static PDModel model(Table... tables) {
        PDModel model = new PDModel("m");
        model.getTables().addAll(List.of(tables));
        return model;
    }

    @Test
    void compareTablesPairsByNameUnderTheIgnoreFlags() {
        PDMCompare compare = new PDMCompare();
        // Source t_b and destination T_B pair up because names are upper-cased, and T_C has no
        // source table.
        compare.compareTables(List.of(table("t_b", "PK_B", "FID"), table("T_A", "PK_A", "FID", "FX=0")),
            List.of(table("T_A", "PK_A", "FID", "FX=1"), table("T_B", "PK_B", "FID"), table("T_C", "PK_C", "FID")));
        // Pairs come out in name order. The equal t_b/T_B pair has diff 0, T_A differs in FX's
        // default, and T_C is new.
        assertEquals("T_A:T_A/T_A:1 T_B:t_b/T_B:0 T_C:null/T_C:1", compare.getCompareDataList().stream()
            .map(data -> data.getTableName() + ":" + data.getsObject() + "/" + data.getdObject() + ":" + data.getDiff()).collect(Collectors.joining(" ")));

        compare.setIgnoreCompareDefault(true);
        // The flag reaches the columns when they are paired, so the default difference between 0
        // and 1 no longer counts.
        compare.compareTables(List.of(table("T_A", "PK_A", "FID", "FX=0")), List.of(table("T_A", "PK_A", "FID", "FX=1")));
        assertEquals(0, compare.getCompareDataList().get(0).getDiff());
    }

    @Test
    void compareScriptsBringTheBaseModelToTheNewOne() {
        PDModel base = model(table("T_A", "PK_A", "FID", "FX=0", "FOLD"), table("T_GONE", "PK_GONE", "FID"));
        Table changed = table("T_A", "PK_A2", "FID", "FX=1", "FNEW");
        // Making the index unique forces IDX_T_A to be dropped and recreated.
        changed.getIndexes().get(0).setUnique(true);
        PDModel newModel = model(changed, table("T_NEW", "PK_NEW", "FID"));
        String n = System.lineSeparator();

        PDMCompare compare = new PDMCompare();
        // The new model comes first and the base model second.
        compare.compare(newModel, base);
        // Changed T_A is keyed 1 and new T_NEW by its name. With drops off by default, FOLD and
        // T_GONE appear nowhere, while the key rename appears as a p_AlterPK call.
        assertEquals(Map.of("1", "ALTER TABLE T_A ALTER COLUMN FX SET DEFAULT 1;" + n + "ALTER TABLE T_A ADD FNEW INT NOT NULL;" + n
                + "EXEC p_AlterPK 'PK_A2', 'T_A', 'FID', '0';" + n + "EXEC p_DropIdx 'IDX_T_A', 'T_A';" + n + "CREATE UNIQUE INDEX IDX_T_A ON T_A (FX);",
            "T_NEW", "CREATE TABLE T_NEW (" + n + "FID INT NOT NULL" + n + ");" + n + "ALTER TABLE T_NEW ADD CONSTRAINT PK_NEW PRIMARY KEY (FID);"),
            compare.getSqlScript());

        // Turning off key changes removes the p_AlterPK line. Turning on drops appends DROP COLUMN
        // FOLD and writes T_GONE's DROP TABLE under the next sequence number, 2.
        compare.setOutAlterPKSql(false);
        compare.setOutDropSql(true);
        compare.compare(newModel, base);
        assertEquals("ALTER TABLE T_A ALTER COLUMN FX SET DEFAULT 1;" + n + "ALTER TABLE T_A ADD FNEW INT NOT NULL;" + n
            + "EXEC p_DropIdx 'IDX_T_A', 'T_A';" + n + "CREATE UNIQUE INDEX IDX_T_A ON T_A (FX);" + n + "ALTER TABLE T_A DROP COLUMN FOLD;",
            compare.getSqlScript().get("1"));
        assertEquals("DROP TABLE T_GONE;", compare.getSqlScript().get("2"));

        // Comparing a model with itself gives an empty script, and the entries from the earlier
        // run are cleared.
        compare.compare(base, base);
        assertEquals(Map.of(), compare.getSqlScript());
    }
}
