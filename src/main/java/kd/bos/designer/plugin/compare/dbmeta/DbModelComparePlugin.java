/*
 * Compares the schema of a live source database with a data dictionary schema and shows the
 * differences on a form, along with script lines that would align the source with the dictionary.
 * Clicking btn_ok builds the source context from the form fields. It reads every source table and
 * loads the dictionary tables from T_DM_DICTCOLUMN and T_DM_DICTINDEX. PDMCompare pairs the two
 * sets, and updateView then turns each pair into a grid row through createEntryData. Rows carry
 * sub-grids for columns and indexes. createEntryData, createPKScript and createColScript all
 * append to one shared script list, which ends up in the code editor and in a downloaded .sql
 * file. The checkbox options are read from the model at each step, and automatic request timeout
 * is switched off for the whole run and restored afterwards.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.manager.CommandContext;
import kd.bos.datamodel.manager.DBMetaManager;
import kd.bos.datamodel.manager.IDBMetaManager;
import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResultItem;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;
import kd.bos.datamodel.pdm.utils.PDMCompare;
import kd.bos.db.DBType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Form plugin. The form must carry the source and dictionary connection fields, the cb_* option
 * checkboxes, entryentity with sub-entries subentryentity (columns) and subentryentity1 (indexes),
 * and the codeeditap editor.
 */
public class DbModelComparePlugin extends AbstractFormPlugin {

    Log logger = LogFactory.getLog("DbModelComparePlugin");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives events from the compare button.
        addClickListeners("btn_ok");
    }

     /**
      * Only btn_ok is handled. createSourCtx runs before the try block, so a type/URL mismatch
      * throws before the timeout setting is touched and is not wrapped in KDBizException.
      */
     @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                CommandContext sctx = createSourCtx();
                boolean compareUnicode = (boolean) this.getModel().getValue("cb_ignoreunicode");
                IDBMetaManager sourDBMetaManager = DBMetaManager.getDBMetaManager(sctx.getDbType());
                boolean ignoreDefault = (boolean) this.getModel().getValue("cb_ignoredefault");
                boolean ignoreIsNull = (boolean) this.getModel().getValue("cb_ignoreisnull");
                // 大批量操作，防止超时
                RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
                // Keeps the caller's setting so the finally block can put it back whatever
                // happens.
                boolean autoTimeOut = requestTimeoutContext.isAutomaticTimeout();
                Collection<Table> sourTableList;
                try {
                    // Reading all tables from two databases and comparing them can outlast the
                    // normal request limit, so the automatic timeout is off until the finally
                    // block.
                    requestTimeoutContext.setAutomaticTimeout(false);

                    long t1 = System.currentTimeMillis();
                    // 查询源表
                    sourTableList = sourDBMetaManager.queryAllTables(sctx);
                    long t2 = System.currentTimeMillis();
                    logger.info("sour {} query cost:{}", sctx.getUrl(), t2 - t1);
                    // 查询对比的表
                    Map<String, Table> dictMap = queryDataDictionary();
                    long t3 = System.currentTimeMillis();
                    logger.info("dict {} query cost:{}", sctx.getUrl(), t3 - t2);
                    PDMCompare pdmCompare = new PDMCompare();
                    // The ignore flags come from the form checkboxes. PK alter output and drop
                    // output are switched on for every run.
                    pdmCompare.setIgnoreCompareDefault(ignoreDefault);
                    pdmCompare.setIgnoreCompareIsNull(ignoreIsNull);
                    pdmCompare.setOutAlterPKSql(true);
                    pdmCompare.setOutDropSql(true);
                    // 源
                    // 目标
                    pdmCompare.compareTables(sourTableList, dictMap.values());
                    long t4 = System.currentTimeMillis();
                    logger.info("compare query cost:{}", t4 - t3);
                    // 添加到view
                    updateView(sctx, pdmCompare);
                    long t5 = System.currentTimeMillis();
                    // Each phase duration comes from consecutive timestamps. For example, t1=1000
                    // and t2=1800 give a source query cost of 800 ms.
                    long sourCost = t2 - t1;
                    long destCost = t3 - t2;
                    long compareCost = t4 - t3;
                    long updateCost = t5 - t4;
                    logger.info("sour query cost:{}, dest query cost:{}, compare cost:{}, updateview cost:{}", sourCost, destCost, compareCost, updateCost);
                } catch (Exception e) {
                    // Any failure, including RuntimeExceptions from createEntryData or getDBType,
                    // reaches the user as a KDBizException carrying the original message.
                    throw new KDBizException(e, BosErrorCode.bOS, e.getMessage());
                } finally {
                    // Runs even when the comparison fails, so a failed run never leaves the
                    // request with automatic timeout disabled.
                    requestTimeoutContext.setAutomaticTimeout(autoTimeOut);
                }

                break;
        }
    }

    /**
     * Rebuilds the result grid, fills the code editor and starts the .sql download. All three use
     * the script list that createEntryData fills while the rows are built.
     */
    private void updateView(CommandContext sCtx, PDMCompare pdmCompare) throws Exception {
        List<PDMCompare.CompareData> compareDataList = pdmCompare.getCompareDataList();
        boolean showEquals = (boolean) this.getModel().getValue("cb_showequals");
        int size = 0;
        for (PDMCompare.CompareData compareData: compareDataList) {
            if (compareData.getDiff() == 0) {
                if (showEquals) {
                    size++;
                }
            } else {
                size++;
            }
        }
        // Clears the previous run's rows so that repeated clicks replace the results instead of
        // adding to them.
        this.getModel().deleteEntryData("entryentity");
        EntryProp entryProp = (EntryProp) getModel().getDataEntityType().getProperty("entryentity");
        DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entryEntities = new DynamicObjectCollection(entryType, null);

        // idx advances only for rows that are actually kept, so id and seq stay contiguous even
        // when createEntryData returns null for an unchanged table.
        int idx = 0;
        // Shared output list. createEntryData appends one tab-separated line per difference it
        // finds.
        List<String> scriptList = new ArrayList<>(16);
        for (PDMCompare.CompareData compareData: compareDataList) {
            if (compareData.getDiff() != 0 || showEquals) {
                DynamicObject row = createEntryData(idx, entryType, sCtx, compareData, scriptList);
                if (row != null) {
                    entryEntities.add(row);
                    idx++;
                }
            }
        }
        // All kept rows are inserted in one batch at the top of the entry.
        getModel().batchInsertEntryRow(entryProp, 0, entryEntities);

        CodeEdit codeEdit = getView().getControl("codeeditap");
        StringBuilder sb2 = new StringBuilder();
        String codeText = null;
        int sqlCount =  0;
        // Every script line is followed by the platform line separator. The generators strip
        // separators from inside each line, so one difference occupies exactly one line.
        for (String sql : scriptList) {
            sb2.append(sql).append(System.lineSeparator());
            sqlCount++;
            if (sqlCount > 1000) {
                codeText = sb2.toString();
            }
        }
        if (codeText == null) {
            codeText = sb2.toString();
        }
        codeEdit.setText(codeText);
        // Refreshes the entry grid so the batch-inserted rows become visible.
        this.getView().updateView("entryentity");
        // The download is named after the source context's database type and user, followed by
        // ".sql".
        String sqlFileName = String.format("%s_%s.sql", sCtx.getDbType(), sCtx.getUser());
        try {
            // The file holds the same text as the editor, encoded as UTF-8. Try-with-resources
            // closes the stream once exportFile returns.
            try (InputStream ins = new ByteArrayInputStream(sb2.toString().getBytes(StandardCharsets.UTF_8))) {
                this.exportFile(ins, sqlFileName);
            }
        }
        catch (Exception e) {
            // Export failures are reported with the downloadFailed code rather than as a
            // comparison error.
            throw new KDException(e, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
        }
    }

    /**
     * Builds one grid row for a compare result and appends that table's script lines to scriptList
     * as a side effect. It returns null when there is no source table. It also returns null when
     * the primary key matches, no column or index row survives filtering, and cb_showequals is
     * off.
     */
    private DynamicObject createEntryData(int rowIdx, DynamicObjectType entryType, CommandContext sCtx, PDMCompare.CompareData compareData, List<String> scriptList) {

        boolean showEquals = (boolean) this.getModel().getValue("cb_showequals");
        boolean showModelDiff = (boolean) this.getModel().getValue("cb_showmodeldiff");
        boolean ignoreUnicode = (boolean) this.getModel().getValue("cb_ignoreunicode");
        boolean ignoreDefault = (boolean) this.getModel().getValue("cb_ignoredefault");
        boolean ignoreIsNull = (boolean) this.getModel().getValue("cb_ignoreisnull");
        boolean ignoreOracleSmallInt = true;

        try {
            DynamicObject row = new DynamicObject(entryType);

            row.set("id", rowIdx);
            row.set("seq", rowIdx);
            row.set("txt_tablename", compareData.getTableName());
            Table sourTable = (Table)compareData.getsObject();
            // Tables that exist only in the dictionary produce neither a row nor a script line.
            if (sourTable == null) {
                return null;
            }
            boolean pkEquals = true;
            if (sourTable != null && sourTable.getPrimaryKey() != null) {
                // On Oracle the primary key's cluster flag is excluded from the comparison.
                if (sCtx.getDbType() == DBType.Oracle)
                    sourTable.getPrimaryKey().setIgnoreCompareCluster(true);
                // Shows the key as its name followed by the comma-joined columns. For example, key
                // PK_T_A on FID and FSEQ is shown as "PK_T_A(FID,FSEQ)".
                row.set("txt_spk", sourTable.getPrimaryKey().getNumber() + "(" + String.join(",", sourTable.getPrimaryKey().getColNumbers()) + ")");
            }
            Table modelTable = (Table)compareData.getdObject();
            if (modelTable != null && modelTable.getPrimaryKey() != null) {
                row.set("txt_pk", modelTable.getPrimaryKey().getNumber() + "(" + String.join(",", modelTable.getPrimaryKey().getColNumbers()) + ")");
            }

            if (sourTable == null) {
                scriptList.add("table sql \t create table: \t " + ScriptGenerator.createScriptGenerator().createTableSql(modelTable));
            } else if (modelTable == null) {
                // A table that the dictionary does not have gets a drop-table line.
                scriptList.add("table sql \t drop table: \t drop table " + sourTable.getNumber() + ";");
            } else if (modelTable.getPrimaryKey() != null) {
                // When both tables exist and the model has a key, a non-blank result means the keys
                // differ. That marks pkEquals false, which keeps the row even if every column and
                // index matches.
                String pkSql = createPKScript(sourTable, modelTable, showModelDiff);
                if (StringUtils.isNotBlank(pkSql)) {
                    pkEquals = false;
                    scriptList.add(pkSql);
                }
            }
            SubEntryProp subProp1 = (SubEntryProp) row.getDynamicObjectType().getProperty("subentryentity");
            DynamicObjectType subRowType1 = subProp1.getDynamicCollectionItemPropertyType();
            // Sub-rows are keyed by column number so the model pass can fill the model side of the
            // same sub-row that the source pass created.
            Map<String, DynamicObject> sub1RowMap = new HashMap<>(16);

            Map<String, Column> sourColMap = new HashMap<>(16);
            Map<String, Index> sourIdxMap = new HashMap<>(5);
            SubEntryProp subProp2 = (SubEntryProp) row.getDynamicObjectType().getProperty("subentryentity1");
            Map<String, DynamicObject> sub2RowMap = new HashMap<>(16);
            DynamicObjectType subRowType2 = subProp2.getDynamicCollectionItemPropertyType();
            if (sourTable != null) {
                int rowNum = 0;
                for (Column col : sourTable.getColumns()) {
                    // Every source column goes into this map. Matched ones are removed during the
                    // model pass, so whatever remains exists only in the source.
                    sourColMap.put(col.getNumber(), col);
                    //开始处理字段
                    DynamicObject subRow1 = (DynamicObject) subRowType1.createInstance();
                    subRow1.set("id", rowNum++);
                    subRow1.set("seq", rowNum++);
                    // txt_sfield holds the source side of the column. The model pass later writes
                    // txt_field on the same sub-row.
                    subRow1.set("txt_sfield", col.toString());
                    sub1RowMap.put(col.getNumber(), subRow1);
                }
                for (Index index : sourTable.getIndexes()) {
                    sourIdxMap.put(index.getNumber(), index);
                    //开始处理索引
                    DynamicObject subRow2 = (DynamicObject) subRowType2.createInstance();
                    subRow2.set("id", rowNum++);
                    subRow2.set("seq", rowNum++);
                    subRow2.set("txt_sindex", index.toString());
                    sub2RowMap.put(index.getNumber(), subRow2);
                }
            }
            if (sourTable != null && modelTable != null) {
                // Sub-rows for columns that exist only in the model start numbering after the
                // source rows, which took two numbers each.
                int rowNum = (sub1RowMap.size() + sub2RowMap.size()) * 2;
                for (Column col : modelTable.getColumns()) {
                    Column sourCol = sourColMap.get(col.getNumber());
                    sourColMap.remove(col.getNumber());
                    boolean colEqual = false;
                    // On Oracle, a source INT column is allowed to equal a smallint model column.
                    if (sCtx.getDbType() == DBType.Oracle && sourCol != null && sourCol.getDataType() == DataType.INT) {
                        sourCol.setSmallIntEqualInt(true);
                    }
                    if (col.equals(sourCol)) {
                        colEqual = true;
                    }
                    DynamicObject subRow1 = sub1RowMap.get(col.getNumber());
                    if (subRow1 == null) {
                        subRow1 = (DynamicObject) subRowType1.createInstance();
                        subRow1.set("id", rowNum++);
                        subRow1.set("seq", rowNum++);
                        sub1RowMap.put(col.getNumber(), subRow1);
                    }
                    subRow1.set("txt_field", col.toString());
                    // 未选中显示简单相等的记录
                    if (!showEquals && colEqual && !showModelDiff) {
                        sub1RowMap.remove(col.getNumber());
                    }
                    // Only runs when the unicode option is on and a char/text column pair still
                    // differs. Databases with separate unicode types get the ignore flag on the
                    // source column, and the others get it on the model column. This happens
                    // before createColScript so that the generated script honours the flag.
                    if (sourCol != null && !showEquals && !colEqual && ignoreUnicode && sourCol.getDataType().isCharOrTextType() && col.getDataType().isCharOrTextType()) {
                        if (hasUnicodeType(sCtx.getDbType())) {
                            sourCol.setIgnoreNChar(true);
                        } else {
                            col.setIgnoreNChar(true);
                        }
                    }
                    String sql = createColScript(sourCol, col, showModelDiff);
                    if (StringUtils.isNotBlank(sql)) {
                        scriptList.add(sql);
                    }
                }
                // Source columns that the model lacks each get an alter-table drop-column line.
                if (!sourColMap.isEmpty()) {
                    for (String colNumber : sourColMap.keySet()) {
                        scriptList.add("column sql \t model not exists, sql: \t alter table " + sourTable.getNumber() + " drop column " + colNumber + ";");
                    }
                }

                // 对比索引
                for (Index idx : modelTable.getIndexes()) {
                    // Indexes are matched by number, in the same way as columns. sourIdxMap ends
                    // up holding only indexes that exist solely in the source.
                    boolean idxEqual = false;
                    Index sourIndex = sourIdxMap.get(idx.getNumber());
                    sourIdxMap.remove(idx.getNumber());
                    // idxEqual is only ever true when cb_showequals is off, so the hiding check
                    // below only applies in that mode.
                    if (idx.equals(sourIndex) && !showEquals) {
                        idxEqual = true;
                    }
                    DynamicObject subRow2 = sub2RowMap.get(idx.getNumber());
                    if (subRow2 == null) {
                        subRow2 = (DynamicObject) subRowType2.createInstance();
                        subRow2.set("id", rowNum++);
                        subRow2.set("seq", rowNum++);
                        sub2RowMap.put(idx.getNumber(), subRow2);
                    }
                    subRow2.set("txt_index", idx.toString());
                    // 未选中显示简单相等的记录
                    if (!showEquals && idxEqual && !showModelDiff) {
                        sub2RowMap.remove(idx.getNumber());
                    }
                    String sql = "";
                    if (!idx.equals(sourIndex)) {
                        // The model index's diff SQL against the source index, which may be null,
                        // has its line separators removed so the script stays on one line.
                        String idxSql = idx.genDiffSql(sourIndex).replace(System.lineSeparator(), "");
                        if (StringUtils.isNotBlank(idxSql)) {
                            String sourString = sourIndex != null ? sourIndex.toString() : "";
                            sql = "index sql \t sour not equals model, model sql: \t " + idxSql + " \t sour:" + sourString;
                            scriptList.add(sql);
                        }
                    }
                }
                if (!sourIdxMap.isEmpty()) {
                    for (Map.Entry<String, Index> sourIndex : sourIdxMap.entrySet()) {
                        String sourString = sourIndex.getValue() != null ? sourIndex.getValue().toString() : "";
                        // Source-only indexes get a p_DropIdx call with the index and table names
                        // in upper case. The source index text is appended after "sour:".
                        scriptList.add(String.format("index sql \t model not exists, sql: \t EXEC p_DropIdx '%s', '%s'; \t sour:%s",
                                sourIndex.getKey().toUpperCase(Locale.ENGLISH), sourTable.getNumber().toUpperCase(), sourString));
                    }
                }
            }

            // The sub-entry collections are emptied and refilled from the maps, so sub-row order
            // follows HashMap iteration rather than the table's column order.
            DynamicObjectCollection subEntryEntities1 = (DynamicObjectCollection) row.get("subentryentity");
            subEntryEntities1.clear();
            int r = 0;
            for (Map.Entry<String, DynamicObject> entry : sub1RowMap.entrySet()) {
                subEntryEntities1.add(r, entry.getValue());
            }
            DynamicObjectCollection subEntryEntities2 = (DynamicObjectCollection) row.get("subentryentity1");
            r = 0;
            subEntryEntities2.clear();
            for (Map.Entry<String, DynamicObject> entry : sub2RowMap.entrySet()) {
                subEntryEntities2.add(r, entry.getValue());
            }
            // A table with an equal key and no remaining column or index sub-rows is skipped
            // unless cb_showequals is on.
            if (pkEquals && subEntryEntities1.size() == 0 && subEntryEntities2.size() == 0 && !showEquals) {
                row = null;
            }

            return row;
        }
        catch (Exception e) {
            // Checked exceptions become RuntimeExceptions, and click wraps those in
            // KDBizException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an empty string when the columns are equal or genDiffSql produces nothing. Otherwise
     * it returns "column sql", the description, the model's diff SQL on one line, and the source
     * column text, separated by tabs.
     */
    private String createColScript(Column sourCol, Column destCol, boolean showModelDiff) {
        String sql = "";
        String sourString = sourCol != null ? sourCol.toString() : "";
        if (sourCol == null || !sourCol.equals(destCol)) {
            sql = destCol.genDiffSql(sourCol);
            if (StringUtils.isNotBlank(sql)) {
                return "column sql \t sour not equals model, model sql: \t " + sql.replace(System.lineSeparator(), "") + " \t sour:" + sourString;
            }
        }
        return sql;
    }

    private String createPKScript(Table sourTable, Table modelTable, boolean showModelDiff) {

        // Holds the source key as quoted name, table, columns and a cluster flag of "1" or "0",
        // the same argument order that p_AlterPK receives. It stays empty when the source has no
        // key.
        String sourString = "";
        if (sourTable != null && sourTable.getPrimaryKey() != null) {
            String clusterStr = sourTable.hasCluster() ? "1" : "0";
            sourString = String.format("'%s', '%s', '%s', '%s'", sourTable.getPrimaryKey().getNumber(),
                    sourTable.getNumber(), String.join(",", sourTable.getPrimaryKey().getColNumbers()), clusterStr);
        }
        // Validation of the model's key decides which of the four script forms below is produced.
        boolean pkIsStandardized = pkIsStandardized(modelTable);
        //主键定义不规范 OR 主键名称或主键列发生改变 OR 主键规范，源库主键为空
        if (modelTable.getPrimaryKey() == null || sourTable == null || !modelTable.getPrimaryKey().equals(sourTable.getPrimaryKey())) {
            // True when the source key differs from the model key only by name. For example,
            // PK_X(FID) against PK_Y(FID) gives "only pk name different".
            boolean onlyNumberDiff = sourTable!= null && sourTable.getPrimaryKey() != null &&
                    sourTable.getPrimaryKey().onlyNumberDifferent(modelTable.getPrimaryKey());
            String diffDesc = onlyNumberDiff ? "only pk name different" : "sour not equals model";
            // If the model key is valid, or the source has no key at all, the model's own
            // definition is emitted. If the model key is invalid but the source key is valid, only
            // an "update model" note is produced. In every other case a conventionally named key
            // is generated.
            if (pkIsStandardized) {
                return "PK sql \t " + diffDesc + ", model sql: \t " + genDestPKSql(modelTable) + " \t sour:" + sourString;
            } else if (sourTable != null && sourTable.getPrimaryKey() == null) {
                return "PK sql \t sour pk is null, model not standardized, model sql: \t " + genDestPKSql(modelTable) + " \t sour:" + sourString;
            } else if (sourTable != null && pkIsStandardized(sourTable)) {
                return "update model \t sour not equals model, model not standardized: \t update model";
            } else {
                return "PK sql \t " + diffDesc + ", model not standardized, auto gen sql: \t " + genStandardPKSql(modelTable) + " \t sour:" + sourString;
            }
        }
        return "";
    }

    // 从数据字典获取数据
    private Map<String, Table> queryDataDictionary() throws Exception {
        // All four dictionary connection fields must be non-blank. Otherwise an empty map is
        // returned and nothing is queried.
        String dDbType = (String) this.getModel().getValue("combo_dictdbtype");
        String durl = (String) this.getModel().getValue("txt_dicturl");
        String duser = (String) this.getModel().getValue("txt_dictuser");
        String dpwd = (String) this.getModel().getValue("txt_dictpwd");
        if (!StringUtils.isBlank(dDbType) && !StringUtils.isBlank(durl) && !StringUtils.isBlank(duser) && !StringUtils.isBlank(dpwd)) {
            CommandContext ctx = new CommandContext(getDBType(dDbType), durl, duser, dpwd);
            DBMetaManager.getDBMetaManager(ctx.getDbType());
            // Columns are read ordered by table name. Index rows are read in whatever order the
            // database returns them.
            String colSql = "select FTABLENAME, FCOLUMNNAME, FDATATYPE, FLENGTH, FPRECISION, FSCOLE, FDEFAULT, FALLOWNULL from T_DM_DICTCOLUMN order by FTABLENAME";
            String idxSql = "select FTABLENAME, FINDEXNAME, FISCLUSTER, FISUNIQUE, FTYPE, FCOLUMNS from T_DM_DICTINDEX";
            Map<String, Table> tableMap = new LinkedHashMap<>(200);
            try {
                // First pass: builds tables keyed by upper-cased name. The LinkedHashMap keeps
                // tables in first-seen order.
                DBMetaManager.executeDB(ctx, colSql, null, rs -> {
                    while (rs.next()) {
                        String tabName = rs.getString("FTABLENAME").toUpperCase();
                        Table table = tableMap.get(tabName);
                        if (table == null) {
                            table = new Table(tabName);
                            tableMap.put(tabName, table);
                        }
                        String colName = rs.getString("FCOLUMNNAME").toUpperCase();
                        String dataType = rs.getString("FDATATYPE");
                        int length = rs.getInt("FLENGTH");
                        int precision = rs.getInt("FPRECISION");
                        int scale = rs.getInt("FSCOLE");
                        String defaultVal = rs.getString("FDEFAULT");
                        boolean allowNull = rs.getBoolean("FALLOWNULL");
                        Column column = new Column(colName);
                        // FDATATYPE must match a DataType constant name exactly. Any other value
                        // throws IllegalArgumentException, which ends the whole read in the catch
                        // block below.
                        column.setDataType(DataType.valueOf(dataType));
                        column.setLength(length);
                        column.setPrecision(precision);
                        column.setScale(scale);
                        column.setAllowNull(allowNull);
                        // A single space stored as the default means the column has no default
                        // value.
                        if (" ".equals(defaultVal)) {
                            column.setDefaultValue(null);
                        } else {
                            column.setDefaultValue(defaultVal);
                        }
                        try {
                            // A column that addColumn rejects is left out, and reading continues
                            // with the next row.
                            table.addColumn(column);
                        }
                        catch (Exception e) {

                        }
                    }
                    return null;
                });
                // Second pass: attaches keys and indexes, creating tables that appear only in the
                // index dictionary.
                DBMetaManager.executeDB(ctx, idxSql, null, rs -> {
                    while (rs.next()) {
                        String tabName = rs.getString("FTABLENAME").toUpperCase();
                        Table table = tableMap.get(tabName);
                        if (table == null) {
                            table = new Table(tabName);
                            tableMap.put(tabName, table);
                        }
                        String idxName = rs.getString("FINDEXNAME").toUpperCase();
                        boolean isCluster = rs.getBoolean("FISCLUSTER");
                        boolean isUnique = rs.getBoolean("FISUNIQUE");
                        boolean type = rs.getBoolean("FTYPE");
                        String columns = rs.getString("FCOLUMNS");
                        // FCOLUMNS is a comma-separated list whose entries are trimmed but not
                        // upper-cased. For example, "FID, FSEQ" yields FID and FSEQ.
                        String[] cols = columns.split(",");
                        // A true FTYPE marks the row as the table's primary key. Any other value
                        // makes it an ordinary index.
                        if (type) {
                            //主键
                            PrimaryKey primaryKey = new PrimaryKey(idxName);
                            primaryKey.setCluster(isCluster);
                            for (String col : cols) {
                                primaryKey.addCol(col.trim());
                            }
                            table.setPrimaryKey(primaryKey);
                        } else {
                            //索引
                            Index index = new Index(idxName);
                            index.setNumber(idxName);
                            index.setCluster(isCluster);
                            index.setUnique(isUnique);
                            for (String col : cols) {
                                index.addColumn(col.trim(), true);
                            }
                            try {
                                // As with columns, an index that addIndex rejects is left out
                                // silently.
                                table.addIndex(index);
                            }
                            catch (Exception e) {

                            }
                        }
                    }
                    return null;
                });
                return tableMap;
            } catch (Exception e) {
                // Connection or query errors become a tip on the form, and the comparison stops
                // instead of treating every source table as missing from the dictionary.
                this.getView().showTipNotification("connect datamodel database error:" + e.getMessage());
                throw e;
            }
        } else {
            return new HashMap<>(0);
        }
    }

    /**
     * Builds a p_AlterPK call from the table's own key. For example, key PK_T_A on FID, clustered,
     * gives "EXEC p_AlterPK 'PK_T_A', 'T_A', 'FID', '1';".
     */
    @NotNull
    private String genDestPKSql(Table destTable) {
        return "EXEC p_AlterPK '" + destTable.getPrimaryKey().getNumber() + "', '" + destTable.getNumber() + "', '" +
                String.join(",", destTable.getPrimaryKey().getColNumbers()) + "', '" + (destTable.getPrimaryKey().isCluster() ? "1" : "0") + "';";
    }

    /**
     * Builds a p_AlterPK call with a conventional key name while keeping the table's own key
     * columns and cluster flag.
     */
    private String genStandardPKSql(Table destTable) {
        String clustered = "0";
        if (destTable.getPrimaryKey().isCluster()) {
            clustered = "1";
        }
        String tableName = destTable.getNumber().toUpperCase();
        String pkName;
        // T_BD_X becomes PK_BD_X, and a name without the T_ prefix such as ABC becomes PK_ABC.
        if (tableName.startsWith("T_")) {
            pkName = tableName.replaceFirst("T_", "PK_");
        } else {
            pkName = "PK_" + tableName;
        }
        String cols = String.join(",", destTable.getPrimaryKey().getColNumbers());
        return "EXEC p_AlterPK '" + pkName + "', '" + tableName + "', '" + cols + "', '" + clustered + "';";
    }

    /**
     * Raises the key's not-modified check to error level and then validates it. Any Error item
     * makes the key count as non-standard. The level change stays on the key object afterwards.
     */
    private boolean pkIsStandardized(Table destTable) {
        boolean destPkStandardized = true;
        destTable.getPrimaryKey().setNoModifiedErrorLevel(MessageType.Error);
        List<ValidateResultItem> validateResultItemList = destTable.getPrimaryKey().validate();
        for (ValidateResultItem item : validateResultItemList) {
            if (item.getMessageType() == MessageType.Error) {
                destPkStandardized = false;
                break;
            }
        }
        return destPkStandardized;
    }

    /**
     * DM, Oracle, OceanBase_Oracle and SQLServer return true. Every other type returns false.
     */
    private boolean hasUnicodeType(DBType dbType) {
        switch (dbType) {
            case DM:
            case Oracle:
            case OceanBase_Oracle:
            case SQLServer:
                return true;
        }
        return false;
    }

    /**
     * Maps the form's combo value to a DBType. An unlisted value throws "illegal database type",
     * and a null value fails in the String switch.
     */
    private DBType getDBType(String type) {
        DBType dbType;
        switch (type) {
            case "3":
                dbType = DBType.SQLServer;
                break;
            case "2":
                dbType = DBType.Oracle;
                break;
            case "5":
                dbType = DBType.PostgreSQL;
                break;
            case "6":
                dbType = DBType.MySQL;
                break;
            case "11":
                dbType = DBType.DM;
                break;
            case "20":
                dbType = DBType.YasDB;
                break;
            default:
                throw new RuntimeException("illegal database type");
        }
        return dbType;
    }

    private void exportFile(InputStream ins, String sqlFileName){
        // Stores the stream in the temporary file cache under the given name and opens the
        // returned URL in the view, which starts the download.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
        this.getView().openUrl(url);
    }

    private CommandContext createSourCtx() {
        String sDbType = (String) this.getModel().getValue("combo_sdbtype");
        String surl = (String) this.getModel().getValue("txt_surl");
        String suser = (String) this.getModel().getValue("txt_suser");
        String spwd = (String) this.getModel().getValue("txt_spwd");
        DBType dbType = getDBType(sDbType);
        String[] urlStrArray = surl.split(":");
        if(!dbType.name().equalsIgnoreCase(urlStrArray[1])){
            throw new RuntimeException(String.format("源数据库类型'%s'与url驱动定义不匹配。",dbType.name()));
        }
        return new CommandContext(getDBType(sDbType), surl, suser, spwd);
    }

    /**
     * Builds a dictionary context from combo_dicttype and the dictionary connection fields, with
     * the same URL type check as the source.
     */
    private CommandContext createDictCtx() {
        String dDbType = (String) this.getModel().getValue("combo_dicttype");
        String durl = (String) this.getModel().getValue("txt_dicturl");
        String duser = (String) this.getModel().getValue("txt_dictuser");
        String dpwd = (String) this.getModel().getValue("txt_dictpwd");
        DBType dbType = getDBType(dDbType);
        String[] urlStrArray = durl.split(":");
        if(!dbType.name().equalsIgnoreCase(urlStrArray[1])){
            throw new RuntimeException(String.format("数据库类型'%s'与url驱动定义不匹配。",dbType.name()));
        }
        return new CommandContext(getDBType(dDbType), durl, duser, dpwd);
    }

}
