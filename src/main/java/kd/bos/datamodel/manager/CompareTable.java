package kd.bos.datamodel.manager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;
import kd.bos.datamodel.pdm.utils.PDMCompare;

/**
 * 表差异脚本: the statements that turn the source table into the destination table, one a line.
 * A missing source gives the create statements of the destination with its key and indexes. The
 * compare options say whether key changes and drops are written; without them, the defaults of
 * PDMCompare apply.
 */
public class CompareTable {

    private final Table source;
    private final Table dest;
    private final PDMCompare options;
    private final List<String> sql = new ArrayList<>();

    public CompareTable(Table source, Table dest, PDMCompare options) {
        this.source = source;
        this.dest = dest;
        this.options = options == null ? new PDMCompare() : options;
    }

    public void genDiffSql() {
        sql.clear();
        if (source == null) {
            ScriptGenerator generator = ScriptGenerator.createScriptGenerator();
            sql.add(generator.createTableSql(dest).trim());
            if (dest.getPrimaryKey() != null) {
                sql.add(generator.createConstraintSql(dest));
            }
            dest.getIndexes().forEach(index -> add(index.genDiffSql(null)));
            return;
        }
        String tableName = source.getNumber();
        if (dest == null) {
            if (options.isOutDropSql()) {
                sql.add("DROP TABLE " + tableName + ";");
            }
            return;
        }
        for (Column column : dest.getColumns()) {
            add(column.genDiffSql(source.getColumn(column.getNumber())));
        }
        PrimaryKey destKey = dest.getPrimaryKey();
        PrimaryKey sourKey = source.getPrimaryKey();
        if (destKey != null && !destKey.equals(sourKey) && options.isOutAlterPKSql()) {
            sql.add(alterPKSql(tableName, destKey));
        }
        for (Index index : dest.getIndexes()) {
            add(index.genDiffSql(source.getIndex(index.getNumber())));
        }
        if (options.isOutDropSql()) {
            source.getColumns().stream().filter(column -> dest.getColumn(column.getNumber()) == null)
                .forEach(column -> sql.add("ALTER TABLE " + tableName + " DROP COLUMN " + column.getNumber() + ";"));
            if (destKey == null && sourKey != null) {
                sql.add("ALTER TABLE " + tableName + " DROP CONSTRAINT " + sourKey.getNumber() + ";");
            }
            source.getIndexes().stream().filter(index -> dest.getIndex(index.getNumber()) == null)
                .forEach(index -> sql.add(dropIndexSql(tableName, index)));
        }
    }

    /**
     * Adds each line of the statements.
     */
    private void add(String statements) {
        for (String line : statements.split(System.lineSeparator())) {
            if (!line.isBlank()) {
                sql.add(line);
            }
        }
    }

    public List<String> getSql() {
        return sql;
    }

    /**
     * The p_AlterPK call that gives a table this key, for example EXEC p_AlterPK 'PK_A', 'T_A', 'FID', '0';
     */
    public static String alterPKSql(String tableName, PrimaryKey key) {
        return "EXEC p_AlterPK '" + key.getNumber() + "', '" + tableName + "', '" + String.join(",", key.getColNumbers()) + "', '" + (key.isCluster() ? "1" : "0") + "';";
    }

    public static String dropIndexSql(String tableName, Index index) {
        return "EXEC p_DropIdx '" + index.getNumber() + "', '" + tableName + "';";
    }
}
