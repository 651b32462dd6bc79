/*
 * Tests the table comparator on PostgreSQL models that each hold one table, T_A. Each case builds
 * a source table, a target table and optionally a model table, runs the comparison, and checks the
 * differences found together with the script that the diff generator writes from them. The compare
 * helper flattens each difference into "type:source|target|model" and appends the script list, so
 * one string checks both steps. The cases cover the ignore options, comparison against a model
 * table, and objects that exist on one side only.
 */
package kd.bos.datamodel.compare.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.script.TableDiffConfig;
import kd.bos.datamodel.compare.script.TableDiffGenerator;
import kd.bos.datamodel.manager.DatabaseModel;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;

class TableComparatorTest {

    /**
     * T_A with a key of the given name on FID and a column FX with the given nullability and default.
     */
    private static Table table(String keyName, boolean allowNull, String defaultValue) {
        Table table = new Table("T_A");
        for (String name : new String[]{"FID", "FX"}) {
            Column column = new Column(name);
            column.setDataType(DataType.INT);
            table.addColumn(column);
        }
        // Only FX and the key name vary between cases, so every difference the tests expect comes
        // from those two.
        Column column = table.getColumn("FX");
        column.setAllowNull(allowNull);
        column.setDefaultValue(defaultValue);
        PrimaryKey key = new PrimaryKey(keyName);
        key.addCol("FID");
        table.setPrimaryKey(key);
        return table;
    }

    /**
     * The differences as "type:source|target|model" and the generated script, under the options.
     */
    private static String compare(Table source, Table target, Table model, TableDiffConfig.Builder options) {
        // The config is built once and passed to both the comparator and the generator, so both
        // steps see the same ignore options.
        TableDiffConfig config = options.build();
        // A null side becomes an empty model, which is how a table that exists on one side only is
        // set up.
        TableComparator comparator = new TableComparator(new DatabaseModel(DBType.PostgreSQL, source == null ? List.of() : List.of(source)),
            new DatabaseModel(DBType.PostgreSQL, target == null ? List.of() : List.of(target)), config);
        if (model != null) {
            comparator.setModelTable(List.of(model));
        }
        Map<String, List<SqlObjectDifference>> differences = comparator.compare();
        // Only T_A's differences are read, and a missing entry gives an empty list, so equal
        // tables print as an empty string before "=>".
        String found = differences.getOrDefault("T_A", List.of()).stream()
            .map(d -> d.getType() + ":" + d.getSourceObject() + "|" + d.getTargetObject() + "|" + d.getModelObject()).collect(Collectors.joining(" "));
        return found + " => " + new TableDiffGenerator(config).generateDiffScript(differences).getOrDefault("T_A", List.of());
    }

    @Test
    void eachOptionLeavesOutWhatItIgnores() {
        Table source = table("PK_A", true, "'1'");
        // With no options, both nullability and default differ, which gives one type-2 difference
        // and two ALTER statements. The quoted '1' differs from 1, so a SET DEFAULT is written.
        assertEquals("2:FX INT DEFAULT '1' NULL|FX INT DEFAULT 1 NOT NULL|null => [ALTER TABLE T_A ALTER COLUMN FX SET NOT NULL;, "
            + "ALTER TABLE T_A ALTER COLUMN FX SET DEFAULT 1;]", compare(source, table("PK_A", false, "1"), null, new TableDiffConfig.Builder()));
        assertEquals("2:FX INT DEFAULT '1' NULL|FX INT DEFAULT 1 NOT NULL|null => [ALTER TABLE T_A ALTER COLUMN FX SET DEFAULT 1;]",
            compare(source, table("PK_A", false, "1"), null, new TableDiffConfig.Builder().ignoreCompareIsNull(true)));
        // Adding ignoreDefaultType makes '1' and 1 compare equal, so with nullability also ignored
        // nothing is left.
        assertEquals(" => []", compare(source, table("PK_A", false, "1"), null, new TableDiffConfig.Builder().ignoreCompareIsNull(true).ignoreDefaultType(true)));
        // Nullability matches here, and ignoreCompareDefault removes the difference between
        // defaults '1' and 2.
        assertEquals(" => []", compare(source, table("PK_A", true, "2"), null, new TableDiffConfig.Builder().ignoreCompareDefault(true)));

        // A key that differs only in name is scripted as a p_AlterPK call with the new name, the
        // table, the column and '0'.
        assertEquals("2:PK_A(FID)|PK_B(FID)|null => [EXEC p_AlterPK 'PK_B', 'T_A', 'FID', '0';]",
            compare(source, table("PK_B", true, "'1'"), null, new TableDiffConfig.Builder()));
        assertEquals(" => []", compare(source, table("PK_B", true, "'1'"), null, new TableDiffConfig.Builder().ignorePKName(true)));
    }

    @Test
    void equalSourceAndTargetAreReportedAgainstTheModelUnlessIgnored() {
        // The model table makes FX NOT NULL and names the key PK_M, while the source and target
        // agree with each other.
        Table model = table("PK_M", false, "0");
        // Source and target are equal, yet each object that differs from the model is reported
        // with all three sides and scripted toward the model.
        assertEquals("2:FX INT DEFAULT 0 NULL|FX INT DEFAULT 0 NULL|FX INT DEFAULT 0 NOT NULL 2:PK_A(FID)|PK_A(FID)|PK_M(FID)"
                + " => [ALTER TABLE T_A ALTER COLUMN FX SET NOT NULL;, EXEC p_AlterPK 'PK_M', 'T_A', 'FID', '0';]",
            compare(table("PK_A", true, "0"), table("PK_A", true, "0"), model, new TableDiffConfig.Builder()));
        // With ignoreTargetEqModel set, these equal source and target tables produce no
        // differences against the model.
        assertEquals(" => []", compare(table("PK_A", true, "0"), table("PK_A", true, "0"), model, new TableDiffConfig.Builder().ignoreTargetEqModel(true)));
    }

    @Test
    void objectsOnOneSideOnlyAreAddedOrDropped() {
        Table source = table("PK_A", true, null);
        Table target = table("PK_A", true, null);
        // Removing FX, at index 1, and the key leaves the target with FID only, so FX and PK_A
        // exist only in the source.
        target.getColumns().remove(1);
        target.setPrimaryKey(null);
        // Type 0 marks objects that exist only in the source, and the script drops them.
        assertEquals("0:FX INT NULL|null|null 0:PK_A(FID)|null|null => [ALTER TABLE T_A DROP COLUMN FX;, ALTER TABLE T_A DROP CONSTRAINT PK_A;]",
            compare(source, target, null, new TableDiffConfig.Builder()));
        // Type 1 with no source table creates the whole table and then adds its key in a separate
        // statement.
        assertEquals("1:null|T_A|null => [CREATE TABLE T_A (FID INT NULL,FX INT NULL);, ALTER TABLE T_A ADD CONSTRAINT PK_A PRIMARY KEY (FID);]",
            compare(null, source, null, new TableDiffConfig.Builder()));
        // With no target table, the table itself is a type-0 difference and is dropped in one
        // statement.
        assertEquals("0:T_A|null|null => [DROP TABLE T_A;]", compare(source, null, null, new TableDiffConfig.Builder()));
    }
}
