/*
 * Finds the schema differences between two databases, grouped per upper-cased table name for
 * TableDiffGenerator to turn into statements. compare merges the table names of both sides; for a
 * table on both sides it walks columns and indexes through compareParts and the primary key
 * through comparePair, which decides whether a pair is kept. setModelTable must run before
 * compare, or every model lookup finds nothing. same is the equality rule, and TableDiffGenerator
 * reuses it.
 */
package kd.bos.datamodel.compare.comparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.script.TableDiffConfig;
import kd.bos.datamodel.manager.DatabaseModel;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

/**
 * 表比较器. Pairs the source and target tables by name. A table on one side only is one
 * difference; for a table on both sides each column, index and primary key pair is compared
 * under the config's flags. A pair that differs is a difference; an equal pair is one too when
 * the model's object of that name differs from it, unless the config ignores that case.
 */
public class TableComparator {

    private final DatabaseModel source;
    private final DatabaseModel target;
    private final TableDiffConfig config;
    /**
     * Keyed like byName, by upper-cased number, so compare finds model tables under the same names
     * it takes from source and target.
     */
    private final Map<String, Table> modelTables = new HashMap<>();

    public TableComparator(DatabaseModel source, DatabaseModel target, TableDiffConfig config) {
        this.source = source;
        this.target = target;
        this.config = config;
    }

    public void setModelTable(Collection<Table> tables) {
        tables.forEach(table -> modelTables.put(key(table), table));
    }

    /**
     * The differences per table name, in name order; a table without differences is left out.
     */
    public Map<String, List<SqlObjectDifference>> compare() {
        Map<String, Table> sourceTables = byName(source.getTables());
        Map<String, Table> targetTables = byName(target.getTables());
        // Source names come first, then target-only names; the set drops duplicates, and the
        // TreeMap below puts the result in name order anyway.
        Set<String> names = new LinkedHashSet<>(sourceTables.keySet());
        names.addAll(targetTables.keySet());
        Map<String, List<SqlObjectDifference>> differences = new TreeMap<>();
        for (String name : names) {
            Table sourceTable = sourceTables.get(name);
            Table targetTable = targetTables.get(name);
            Table modelTable = modelTables.get(name);
            List<SqlObjectDifference> list = new ArrayList<>();
            // A table missing on one side gives one difference for the whole table, with no
            // per-column detail.
            if (sourceTable == null || targetTable == null) {
                list.add(new SqlObjectDifference(sourceTable, targetTable, modelTable));
            } else {
                // Used when there is no model table: every model lookup then returns null, so
                // comparePair weighs only source against target.
                Function<String, PDMObject> noModel = number -> null;
                compareParts(sourceTable.getColumns(), targetTable.getColumns(), targetTable::getColumn,
                    modelTable == null ? noModel : modelTable::getColumn, list);
                compareParts(sourceTable.getIndexes(), targetTable.getIndexes(), targetTable::getIndex,
                    modelTable == null ? noModel : modelTable::getIndex, list);
                // When both keys are missing nothing is added, because comparePair returns early
                // when both sides are null.
                comparePair(sourceTable.getPrimaryKey(), targetTable.getPrimaryKey(), modelTable == null ? null : modelTable.getPrimaryKey(), list);
            }
            if (!list.isEmpty()) {
                differences.put(name, list);
            }
        }
        return differences;
    }

    private static String key(Table table) {
        // Upper-casing with the English locale puts t_item and T_ITEM on one key, whatever the
        // default locale is.
        return table.getNumber().toUpperCase(Locale.ENGLISH);
    }

    private static Map<String, Table> byName(Collection<Table> tables) {
        Map<String, Table> map = new TreeMap<>();
        tables.forEach(table -> map.put(key(table), table));
        return map;
    }

    private <T extends PDMObject> void compareParts(List<T> sourceParts, List<T> targetParts, Function<String, T> targetPart,
                                                    Function<String, ? extends PDMObject> modelPart, List<SqlObjectDifference> list) {
        // Keyed by upper-cased name so the second loop can tell which target parts have a source
        // part of the same name, whatever its case.
        Map<String, T> sourceByName = new HashMap<>();
        for (T part : sourceParts) {
            sourceByName.put(part.getNumber().toUpperCase(Locale.ENGLISH), part);
            // Target and model parts are looked up by the source part's number as it stands; a
            // null target makes comparePair record a source-only difference.
            comparePair(part, targetPart.apply(part.getNumber()), modelPart.apply(part.getNumber()), list);
        }
        for (T part : targetParts) {
            if (!sourceByName.containsKey(part.getNumber().toUpperCase(Locale.ENGLISH))) {
                comparePair(null, part, modelPart.apply(part.getNumber()), list);
            }
        }
    }

    private void comparePair(PDMObject sourcePart, PDMObject targetPart, PDMObject modelPart, List<SqlObjectDifference> list) {
        if (sourcePart == null && targetPart == null) {
            return;
        }
        // Kept when a side is missing or the two differ. Equal source and target are still kept
        // when the model has the part, the config does not ignore that case and the target differs
        // from the model: equal columns of length 100 with a model column of length 200 are kept.
        if (sourcePart == null || targetPart == null || !same(config, sourcePart, targetPart)
            || modelPart != null && !config.isIgnoreTargetEqModel() && !same(config, targetPart, modelPart)) {
            list.add(new SqlObjectDifference(sourcePart, targetPart, modelPart));
        }
    }

    /**
     * Equality under the config: columns get its ignore flags, keys may differ by name.
     */
    public static boolean same(TableDiffConfig config, PDMObject one, PDMObject other) {
        // The ignore flags are written onto both columns before equals runs, so they stay set on
        // those objects after the call.
        if (one instanceof Column) {
            for (Column column : new Column[]{(Column) one, (Column) other}) {
                column.setIgnoreCompareIsNull(config.isIgnoreCompareIsNull());
                column.setIgnoreCompareDefault(config.isIgnoreCompareDefault());
                column.setIgnoreDefaultType(config.isIgnoreDefaultType());
            }
        }
        // With ignorePKName on, keys that onlyNumberDifferent reports as differing only by name
        // count as equal without calling equals.
        if (one instanceof PrimaryKey && config.isIgnorePKName() && ((PrimaryKey) one).onlyNumberDifferent((PrimaryKey) other)) {
            return true;
        }
        return one.equals(other);
    }
}
