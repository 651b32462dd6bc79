package kd.bos.datamodel.pdm.sqlscript;

import java.util.stream.Collectors;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

/**
 * 建表脚本生成: the create table statement, the primary key constraint and the indexes of a table,
 * with neutral type names that TransUtil turns into a database's dialect.
 */
public class ScriptGenerator {

    public static ScriptGenerator createScriptGenerator() {
        return new ScriptGenerator();
    }

    /**
     * One column a line, ending with a line break.
     */
    public String createTableSql(Table table) {
        String separator = System.lineSeparator();
        return "CREATE TABLE " + table.getNumber() + " (" + separator
            + table.getColumns().stream().map(Column::toString).collect(Collectors.joining("," + separator))
            + separator + ");" + separator;
    }

    public String createConstraintSql(Table table) {
        PrimaryKey primaryKey = table.getPrimaryKey();
        return primaryKey == null ? "" : "ALTER TABLE " + table.getNumber() + " ADD CONSTRAINT " + primaryKey.getNumber()
            + " PRIMARY KEY (" + String.join(",", primaryKey.getColNumbers()) + ");";
    }

    /**
     * One CREATE INDEX a line.
     */
    public String createIndexesSql(Table table) {
        return table.getIndexes().stream().map(index -> index.genDiffSql(null)).collect(Collectors.joining(System.lineSeparator()));
    }
}
