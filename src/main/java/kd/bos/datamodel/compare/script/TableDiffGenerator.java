/*
 * Turns the differences from TableComparator into SQL text per table name. generateDiffScript
 * splits each difference's statements into lines and drops blank ones; statements picks the
 * statement from which sides hold the object and whether source and target are equal under
 * TableComparator.same with this config.
 */
package kd.bos.datamodel.compare.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.comparator.TableComparator;
import kd.bos.datamodel.manager.CompareTable;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;

/**
 * 差异脚本生成: per table name, the statements, one a line, that bring the source to the target.
 * Where source and target are equal and only the model differs, they bring the source to the
 * model instead.
 */
public class TableDiffGenerator {

    private final TableDiffConfig config;

    public TableDiffGenerator(TableDiffConfig config) {
        this.config = config;
    }

    public Map<String, List<String>> generateDiffScript(Map<String, List<SqlObjectDifference>> differences) {
        Map<String, List<String>> scripts = new TreeMap<>();
        differences.forEach((tableName, list) -> {
            List<String> lines = new ArrayList<>();
            for (SqlObjectDifference difference : list) {
                // Statements may span several lines; splitting on the platform separator gives one
                // list entry per line.
                for (String line : statements(tableName, difference).split(System.lineSeparator())) {
                    if (!line.isBlank()) {
                        lines.add(line);
                    }
                }
            }
            // A table whose differences yield only blank text is left out of the result.
            if (!lines.isEmpty()) {
                scripts.put(tableName, lines);
            }
        });
        return scripts;
    }

    private String statements(String tableName, SqlObjectDifference difference) {
        PDMObject source = difference.getSourceObject();
        PDMObject target = difference.getTargetObject();
        // Table differences arise only when one side lacks the table: without a target it is
        // dropped, otherwise created with its constraint and indexes, the create statement joined
        // onto one line.
        if (source instanceof Table || target instanceof Table) {
            if (target == null) {
                return "DROP TABLE " + tableName + ";";
            }
            ScriptGenerator generator = ScriptGenerator.createScriptGenerator();
            return generator.createTableSql((Table) target).replace(System.lineSeparator(), "") + System.lineSeparator()
                + generator.createConstraintSql((Table) target) + System.lineSeparator() + generator.createIndexesSql((Table) target);
        }
        // Equal source and target mean the difference was kept for the model, so the model object
        // is the goal; otherwise the target is.
        PDMObject goal = source != null && target != null && TableComparator.same(config, source, target) ? difference.getModelObject() : target;
        if (goal == null) {
            // A null goal drops the source: a column by DROP COLUMN, an index through
            // dropIndexSql, a key as a constraint by its number.
            if (source instanceof Column) {
                return "ALTER TABLE " + tableName + " DROP COLUMN " + source.getNumber() + ";";
            }
            return source instanceof Index ? CompareTable.dropIndexSql(tableName, (Index) source)
                : "ALTER TABLE " + tableName + " DROP CONSTRAINT " + source.getNumber() + ";";
        }
        if (goal instanceof Column) {
            return ((Column) goal).genDiffSql((Column) source);
        }
        return goal instanceof Index ? ((Index) goal).genDiffSql((Index) source) : CompareTable.alterPKSql(tableName, (PrimaryKey) goal);
    }
}
