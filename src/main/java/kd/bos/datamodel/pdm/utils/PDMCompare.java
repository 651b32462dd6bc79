package kd.bos.datamodel.pdm.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.datamodel.manager.CompareTable;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.datamodel.pdm.model.Table;

/**
 * 物理模型比较. compareTables pairs two table lists by upper-cased name, in name order, and sets
 * the ignore flags on every column so that later equals calls honour them. compare brings a
 * database at the base model to the new model: each new table's script is keyed by its name, each
 * changed table's by a sequence number. Primary key changes are written unless switched off; drops
 * only when switched on.
 */
public class PDMCompare {

    private boolean ignoreCompareDefault;
    private boolean ignoreCompareIsNull;
    private boolean outAlterPKSql = true;
    private boolean outDropSql;
    private final List<CompareData> compareDataList = new ArrayList<>();
    private final Map<String, String> sqlScript = new LinkedHashMap<>();

    public void setIgnoreCompareDefault(boolean ignoreCompareDefault) {
        this.ignoreCompareDefault = ignoreCompareDefault;
    }

    public void setIgnoreCompareIsNull(boolean ignoreCompareIsNull) {
        this.ignoreCompareIsNull = ignoreCompareIsNull;
    }

    public void setOutAlterPKSql(boolean outAlterPKSql) {
        this.outAlterPKSql = outAlterPKSql;
    }

    public boolean isOutAlterPKSql() {
        return outAlterPKSql;
    }

    public void setOutDropSql(boolean outDropSql) {
        this.outDropSql = outDropSql;
    }

    public boolean isOutDropSql() {
        return outDropSql;
    }

    public void compareTables(Collection<Table> sourTables, Collection<Table> destTables) {
        Map<String, Table[]> pairs = new TreeMap<>();
        for (Table table : sourTables) {
            pairs.computeIfAbsent(table.getNumber().toUpperCase(Locale.ENGLISH), name -> new Table[2])[0] = prepare(table);
        }
        for (Table table : destTables) {
            pairs.computeIfAbsent(table.getNumber().toUpperCase(Locale.ENGLISH), name -> new Table[2])[1] = prepare(table);
        }
        compareDataList.clear();
        pairs.forEach((name, pair) -> compareDataList.add(new CompareData(pair[0], pair[1], name, pair[0] != null && pair[0].equals(pair[1]) ? 0 : 1)));
    }

    private Table prepare(Table table) {
        for (Column column : table.getColumns()) {
            column.setIgnoreCompareDefault(ignoreCompareDefault);
            column.setIgnoreCompareIsNull(ignoreCompareIsNull);
        }
        return table;
    }

    public List<CompareData> getCompareDataList() {
        return compareDataList;
    }

    public void compare(PDModel newModel, PDModel baseModel) {
        compareTables(baseModel.getTables(), newModel.getTables());
        sqlScript.clear();
        int sequence = 0;
        for (CompareData compareData : compareDataList) {
            if (compareData.getDiff() != 0) {
                CompareTable compareTable = new CompareTable((Table) compareData.getsObject(), (Table) compareData.getdObject(), this);
                compareTable.genDiffSql();
                if (!compareTable.getSql().isEmpty()) {
                    String key = compareData.getsObject() == null ? compareData.getTableName() : String.valueOf(++sequence);
                    sqlScript.put(key, String.join(System.lineSeparator(), compareTable.getSql()));
                }
            }
        }
    }

    public Map<String, String> getSqlScript() {
        return sqlScript;
    }

    /**
     * One table name with its source and destination tables, either of which may be missing;
     * diff is 0 when both are there and equal.
     */
    public static class CompareData {

        private final Table sObject;
        private final Table dObject;
        private final String tableName;
        private final int diff;

        CompareData(Table sObject, Table dObject, String tableName, int diff) {
            this.sObject = sObject;
            this.dObject = dObject;
            this.tableName = tableName;
            this.diff = diff;
        }

        public Object getsObject() {
            return sObject;
        }

        public Object getdObject() {
            return dObject;
        }

        public String getTableName() {
            return tableName;
        }

        public int getDiff() {
            return diff;
        }
    }
}
