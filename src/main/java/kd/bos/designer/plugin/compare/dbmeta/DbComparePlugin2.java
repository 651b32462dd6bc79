/*
 * Compares the table metadata of two databases, optionally against model tables read from a
 * dictionary in a third database, and shows the result on a form. Clicking btn_ok builds
 * connection contexts from form fields, queries every table from source and target, and hands both
 * sets plus the dictionary tables to TableComparator. The per-table differences then go to
 * TableDiffGenerator for SQL scripts. The scripts are shown in the code editor and downloaded as a
 * file. updateView turns each table's differences into an entry row whose two sub-entries list
 * columns and indexes, with source, target and model values joined by object number.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.comparator.TableComparator;
import kd.bos.datamodel.compare.script.TableDiffConfig;
import kd.bos.datamodel.compare.script.TableDiffGenerator;
import kd.bos.datamodel.manager.CommandContext;
import kd.bos.datamodel.manager.DBMetaManager;
import kd.bos.datamodel.manager.DatabaseModel;
import kd.bos.datamodel.manager.IDBMetaManager;
import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResultItem;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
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
 * Form plugin whose state lives in the form model and view, so each click reads its settings
 * afresh and nothing but the logger is held between clicks.
 */
public class DbComparePlugin2 extends AbstractFormPlugin {

    /**
     * Records per-phase timings and the names of optional checkboxes whose reads throw.
     */
    Log logger = LogFactory.getLog("DbComparePlugin");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // btn_ok is the only key click acts on; any other key falls to the default branch and does
        // nothing.
        addClickListeners("btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case "btn_ok":
                if (!checkValue()) {
                    return;
                }

                // Both contexts are built before the try block, so a blank URL, user or password,
                // a driver mismatch or an unknown type code throws a plain RuntimeException here
                // and stops the click before any query runs.
                CommandContext sctx = createSourCtx();
                CommandContext dctx = createDestCtx();

                //数据库元数据管理器
                IDBMetaManager sourDBMetaManager = null;
                if (sctx != null) {
                    // A metadata manager is chosen per database type, so source and target may be
                    // different kinds of database.
                    sourDBMetaManager = DBMetaManager.getDBMetaManager(sctx.getDbType());
                }
                IDBMetaManager destDBMetaManager = null;
                if (dctx != null) {
                    destDBMetaManager = DBMetaManager.getDBMetaManager(dctx.getDbType());
                }

                // Each of these three options starts as false; if reading its field throws
                // KDException, the error is logged and the comparison runs with that option off.
                boolean ignoreDefaultType = false;
                try {
                    ignoreDefaultType = (Boolean) this.getModel().getValue("cb_ignoredefaulttype");
                } catch (KDException ex) {
                    logger.error("cb_ignoredefaulttype is not exist");
                }

                boolean ignoreTargetEqModel = false;
                try {
                    ignoreTargetEqModel = (Boolean) this.getModel().getValue("cb_ignoretargeteqmodel");
                } catch (KDException ex) {
                    logger.error("cb_ignoretargeteqmodel is not exist");
                }

                boolean ignorePKName = false;
                try {
                    ignorePKName = (Boolean) this.getModel().getValue("cb_ignorepkname");
                } catch (KDException ex) {
                    logger.error("cb_ignorepkname is not exist");
                }

                // These two options are read without a guard, so the form must define
                // cb_ignoredefault and cb_ignoreisnull, and their values must be non-null for the
                // Boolean unboxing.
                boolean ignoreDefault = (Boolean) this.getModel().getValue("cb_ignoredefault");
                boolean ignoreIsNull = (Boolean) this.getModel().getValue("cb_ignoreisnull");

                //增加请求超时时间到10分钟
                RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
                // The current automatic-timeout flag is saved so that the finally block can put it
                // back once the comparison ends.
                boolean autoTimeOut = requestTimeoutContext.isAutomaticTimeout();

                try {
                    // Automatic timeout is turned off for the duration of the work, and the
                    // finally block restores the saved flag whether the work succeeds or throws.
                    requestTimeoutContext.setTimeout(600000L);
                    requestTimeoutContext.setAutomaticTimeout(false);

                    //获取源数据库表，存储元数据
                    long t1 = System.currentTimeMillis();
                    // Starts as an empty list, so the database model below always gets a
                    // collection even when no manager was obtained.
                    Collection<Table> sourTableList = new ArrayList<>(0);
                    if (sourDBMetaManager != null) {
                        sourTableList = sourDBMetaManager.queryAllTables(sctx);
                        long t2 = System.currentTimeMillis();
                        logger.info("sour {} query cost:{}", sctx.getUrl(), (t2 - t1));
                    }

                    //获取目标数据库表，存储元数据
                    long t2 = System.currentTimeMillis();
                    Collection<Table> destTableList = new ArrayList<>(0);
                    if (destDBMetaManager != null) {
                        destTableList = destDBMetaManager.queryAllTables(dctx);
                        long t3 = System.currentTimeMillis();
                        logger.info("dest {} query cost:{}", dctx.getUrl(), (t3 - t2));
                    }

                    //开始数据库元数据比较
                    long t3 = System.currentTimeMillis();
                    // Each side's table collection is paired with its own database type; the
                    // export file name below records both types.
                    DatabaseModel sourDBModel = new DatabaseModel(sctx.getDbType(), sourTableList);
                    DatabaseModel destDBModel = new DatabaseModel(dctx.getDbType(), destTableList);

                    //设置数据库表比较的config
                    TableDiffConfig tableDiffConfig =
                        new TableDiffConfig.Builder()
                            .ignoreCompareIsNull(ignoreIsNull) //忽略NULL与NOT NULL的不同
                            .ignoreCompareDefault(ignoreDefault) //忽略默认值的不同
                            .ignoreDefaultType(ignoreDefaultType) //忽略默认值类型的不同
                            .ignoreTargetEqModel(ignoreTargetEqModel) //忽略目标库与模型一致的差异
                            .ignorePKName(ignorePKName) //忽略主键名称的不同
                            .build();

                    //获取数据字典中的table
                    Map<String, Table> modelTables = queryDataDictionary();

                    //数据库表比较器，负责比较元数据、生成比较的差异
                    TableComparator tableComparator = new TableComparator(sourDBModel, destDBModel, tableDiffConfig);
                    if (modelTables != null) {
                        tableComparator.setModelTable(modelTables.values());
                    }
                    //获取比较结果
                    Map<String, List<SqlObjectDifference>> differenceMap = tableComparator.compare();

                    //初始化差异生成器
                    TableDiffGenerator tableDiffGenerator = new TableDiffGenerator(tableDiffConfig);
                    //生成差异脚本
                    Map<String, List<String>> diffScriptMap = tableDiffGenerator.generateDiffScript(differenceMap);

                    // Produces a name like diff_Oracle_MySQL_<millis>.sql; the millisecond suffix
                    // keeps repeated exports from sharing a name.
                    String sqlName = String.format("diff_%s_%s_%s.sql", sctx.getDbType(), dctx.getDbType(), System.currentTimeMillis());
                    // Runs before updateView, so the script is shown and exported even if building
                    // the grid fails afterwards.
                    updateSqlCodeEdit(sqlName, diffScriptMap);

                    long t4 = System.currentTimeMillis();
                    logger.info("compare query cost:{}", (t4 - t3));

                    //开始更新单据
                    updateView(sctx, dctx, differenceMap);

                    long t5 = System.currentTimeMillis();
                    // Phases are t1 to t2 for the source query, t2 to t3 for the target query, t3
                    // to t4 for comparison plus script export, and t4 to t5 for the grid update.
                    // The t2 and t3 used here are the outer values taken just before each next
                    // phase, not the ones logged inside the if blocks.
                    long sourCost = t2 - t1;
                    long destCost = t3 - t2;
                    long compareCost = t4 - t3;
                    long updateCost = t5 - t4;
                    logger.info("sour query cost:{}, dest query cost:{}, compare cost:{}, updateview cost:{}", sourCost, destCost, compareCost, updateCost);
                } catch (Exception e) {
                    // Any exception from the try block reaches the user as a KDBizException that
                    // carries the original cause and message.
                    throw new KDBizException(e, BosErrorCode.bOS, e.getMessage());
                } finally {
                    //恢复请求超时
                    requestTimeoutContext.setAutomaticTimeout(autoTimeOut);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Writes each script as a line of the form key, tab, script. Keys are sorted ascending, so
     * output order does not depend on map order. Example: key T_A with scripts s1 and s2 gives
     * "T_A \t s1" and "T_A \t s2" on separate lines.
     */
    private void updateSqlCodeEdit(String fileName, Map<String, List<String>> scriptMap) {
        CodeEdit codeEdit = getView().getControl("codeeditap");

        //显示sql语句
        StringBuilder sb2 = new StringBuilder();
        String codeText = null;
        int sqlCount = 0;

        List<Map.Entry<String, List<String>>> list =
            new ArrayList<>(scriptMap.entrySet());
        list.sort(Map.Entry.comparingByKey());

        for (Map.Entry<String, List<String>> entry : list) {
            sb2.append(entry.getKey()).append(" \t ");

            // The key is already written for the first script, so hasNext adds it again only from
            // the second script on. A key with an empty list leaves "key \t " with no line break,
            // which runs into the next key.
            boolean hasNext = false;
            for (String script : entry.getValue()) {
                if (hasNext) {
                    sb2.append(entry.getKey()).append(" \t ");
                }

                sb2.append(script).append(System.lineSeparator());
                hasNext = true;
            }

            // sqlCount counts keys, not script lines. Once it passes 3000, the text so far is
            // frozen as the editor text. With 3005 keys, the editor shows the first 3001 groups
            // while the builder keeps growing for the exported file.
            sqlCount++;
            if (codeText == null && sqlCount > 3000) {
                codeText = sb2.toString();
            }
        }

        if (codeText == null) {
            codeText = sb2.toString();
        }

        codeEdit.setText(codeText);
        getView().updateView("entryentity");

        // The exported file always gets the whole builder rather than the capped editor text.
        // Try-with-resources closes the stream after exportFile has handed it to the cache.
        try (InputStream ins = new ByteArrayInputStream(sb2.toString().getBytes(StandardCharsets.UTF_8))) {
            exportFile(ins, fileName);
        } catch (Exception e) {
            // Export failures surface as KDException with the downloadFailed code and the
            // underlying message.
            throw new KDException(e, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
        }
    }

    /**
     * Replaces the whole entryentity grid with one row per table in diffMap. Rows are built in
     * descending table-name order into a detached collection, and their id and seq count up from 0
     * in that order. Example: for keys T_A, T_B and T_C, T_C gets 0, T_B gets 1 and T_A gets 2.
     */
    private void updateView(CommandContext sCtx, CommandContext dCtx, Map<String, List<SqlObjectDifference>> diffMap) throws Exception {
        // Clearing first means old rows never mix with new ones, and an empty diffMap leaves an
        // empty grid.
        getModel().deleteEntryData("entryentity");

        EntryProp entryProp = (EntryProp) getModel().getDataEntityType().getProperty("entryentity");
        DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entryEntities = new DynamicObjectCollection(entryType, null);

        // An AtomicInteger is used because a lambda cannot assign a local int. The stream is
        // sequential, so the increments follow the sort order.
        AtomicInteger idx = new AtomicInteger(0);
        List<String> scriptList = new ArrayList<>(16);
        diffMap.entrySet().stream()
            .sorted((c1, c2) -> c2.getKey().compareTo(c1.getKey()))
            .forEach(m -> {
                //创建每个对比条目的显示数据
                DynamicObject row = createEntryData(idx.get(), entryType, sCtx, dCtx, m.getKey(), m.getValue());
                entryEntities.add(row);
                idx.getAndIncrement();
            });

        // The grid was emptied above, so inserting the batch at index 0 leaves the rows in
        // collection order.
        getModel().batchInsertEntryRow(entryProp, 0, entryEntities);

        CodeEdit codeEdit = getView().getControl("codeeditap");

        StringBuilder sb2 = new StringBuilder();
        String codeText = null;
        int sqlCount = 0;
        // Uses the same cap as updateSqlCodeEdit, but here each counted item is one line: the
        // editor text freezes once more than 3000 lines are appended. The editor keeps the script
        // that updateSqlCodeEdit set, as nothing fills scriptList here.
        for (String sql : scriptList) {
            sb2.append(sql).append(System.lineSeparator());
            sqlCount++;

            if (codeText == null && sqlCount > 3000) {
                codeText = sb2.toString();
            }
        }

        if (codeText == null) {
            codeText = sb2.toString();
        }

        getView().updateView("entryentity");
    }

    /**
     * Builds one grid row for a table from a source and target table pair. When one side is
     * missing, it lists every column and index of the side that exists and returns early.
     * Otherwise source objects are laid out first, then target objects are merged in by number,
     * and equal pairs are dropped according to the show-equal and show-model-diff options. The
     * Table, Column and key objects passed in are changed through their ignore flags. Returns null
     * when nothing remains to show, so callers must skip null rows.
     */
    private DynamicObject createEntryDataV1(int rowIdx, DynamicObjectType entryType, CommandContext sCtx, CommandContext dCtx, PDMCompare.CompareData compareData, Map<String, Table> modelTables, List<String> scriptList) {
        // Options are read from the model on every call, which means one read per table row.
        boolean showEquals = (Boolean) this.getModel().getValue("cb_showequals");
        boolean showModelDiff = (Boolean) this.getModel().getValue("cb_showmodeldiff");
        boolean ignoreDefault = (Boolean) this.getModel().getValue("cb_ignoredefault");
        boolean ignoreIsNull = (Boolean) this.getModel().getValue("cb_ignoreisnull");
        boolean modelBased = true;

        DynamicObject row = new DynamicObject(entryType);
        row.set("id", rowIdx);
        row.set("seq", rowIdx);
        row.set("txt_tablename", compareData.getTableName());

        Table sourTable = (Table) compareData.getsObject();
        Table destTable = (Table) compareData.getdObject();

        // Stays true unless both tables have a primary key and the two differ; a key present on
        // only one side leaves it true.
        boolean pkEquals = true;
        // Unicode support of each database type decides further down whether N-prefixed character
        // types count as a difference.
        boolean sourIsUnicode = false;
        if (sCtx != null) {
            sourIsUnicode = hasUnicodeType(sCtx.getDbType());
        }
        boolean destIsUnicode = false;
        if (dCtx != null) {
            destIsUnicode = hasUnicodeType(dCtx.getDbType());
        }

        // A table absent from modelTables leaves both model maps empty, so every model lookup
        // below yields null.
        Table modelTable = modelTables.get(compareData.getTableName());
        Map<String, Column> modelCols = new HashMap<>(16);
        Map<String, Index> modelIndexes = new HashMap<>(16);

        if (modelTable != null) {
            for (Column col : modelTable.getColumns()) {
                modelCols.put(col.getNumber(), col);
            }

            for (Index idx : modelTable.getIndexes()) {
                modelIndexes.put(idx.getNumber(), idx);
            }
        }

        // Sub-rows are gathered in maps keyed by column or index number before being copied into
        // the row. This lets the target pass reuse the sub-row made by the source pass.
        SubEntryProp sub1Prop = (SubEntryProp) row.getDynamicObjectType().getProperty("subentryentity");
        DynamicObjectType sub1RowType = sub1Prop.getDynamicCollectionItemPropertyType();
        Map<String, DynamicObject> sub1RowMap = new HashMap<>(16);

        SubEntryProp sub2Prop = (SubEntryProp) row.getDynamicObjectType().getProperty("subentryentity1");
        DynamicObjectType sub2RowType = sub2Prop.getDynamicCollectionItemPropertyType();
        Map<String, DynamicObject> sub2RowMap = new HashMap<>(16);

        // Only the target has this table, so destTable must be non-null here. Its key goes to
        // txt_dpk, and every target column and index becomes a sub-row with an empty source side.
        if (sourTable == null) {
            if (destTable.getPrimaryKey() != null) {
                row.set("txt_dpk", destTable.getPrimaryKey().getNumber() + "(" + String.join(",", destTable.getPrimaryKey().getColNumbers()) + ")");
            }

            int rowNum = 1;
            for (Column col : destTable.getColumns()) {
                Column modelCol = modelCols.get(col.getNumber());
                addSub1Row(rowNum, null, col, modelCol, sub1RowType, sub1RowMap);

                rowNum++;
            }

            rowNum = 1;
            for (Index index : destTable.getIndexes()) {
                Index modelIndex = modelIndexes.get(index.getNumber());
                addSub2Row(rowNum, null, index, modelIndex, sub2RowType, sub2RowMap);

                rowNum++;
            }

            addEntryEntities("subentryentity", row, sub1RowMap);
            addEntryEntities("subentryentity1", row, sub2RowMap);

            return row;
        }

        // Only the source has this table. Its key goes to txt_spk, and every source column and
        // index becomes a sub-row with an empty target side.
        if (destTable == null) {
            if (sourTable.getPrimaryKey() != null) {
                row.set("txt_spk", sourTable.getPrimaryKey().getNumber() + "(" + String.join(",", sourTable.getPrimaryKey().getColNumbers()) + ")");
            }

            int rowNum = 1;
            for (Column col : sourTable.getColumns()) {
                Column modelCol = modelCols.get(col.getNumber());
                addSub1Row(rowNum, col, null, modelCol, sub1RowType, sub1RowMap);

                rowNum++;
            }

            rowNum = 1;
            for (Index index : sourTable.getIndexes()) {
                Index modelIndex = modelIndexes.get(index.getNumber());
                addSub2Row(rowNum, index, null, modelIndex, sub2RowType, sub2RowMap);

                rowNum++;
            }

            addEntryEntities("subentryentity", row, sub1RowMap);
            addEntryEntities("subentryentity1", row, sub2RowMap);

            return row;
        }

        // For Oracle, the primary key is flagged to skip the clustered attribute when compared.
        // The flag is set before the pkEquals test further down, so that test ignores clustering
        // on the flagged side.
        if (sourTable.getPrimaryKey() != null) {
            //忽略oracle主键元数据的是否聚簇差异
            if (sCtx != null && sCtx.getDbType() == DBType.Oracle) {
                sourTable.getPrimaryKey().setIgnoreCompareCluster(true);
            }
            row.set("txt_spk", sourTable.getPrimaryKey().getNumber() + "(" + String.join(",", sourTable.getPrimaryKey().getColNumbers()) + ")");
        }
        if (destTable.getPrimaryKey() != null) {
            //忽略oracle主键元数据的是否聚簇差异
            if (dCtx != null && dCtx.getDbType() == DBType.Oracle) {
                destTable.getPrimaryKey().setIgnoreCompareCluster(true);
            }
            row.set("txt_dpk", destTable.getPrimaryKey().getNumber() + "(" + String.join(",", destTable.getPrimaryKey().getColNumbers()) + ")");
        }
        if (modelTable != null && modelTable.getPrimaryKey() != null) {
            row.set("txt_pk", modelTable.getPrimaryKey().getNumber() + "(" + String.join(",", modelTable.getPrimaryKey().getColNumbers()) + ")");
        }

        // Compares the target key against the source key after the Oracle cluster flags above have
        // been applied.
        if (sourTable.getPrimaryKey() != null && destTable.getPrimaryKey() != null && !destTable.getPrimaryKey().equals(sourTable.getPrimaryKey())) {
            pkEquals = false;
        }

        // These maps let the target pass find the matching source object by number in constant
        // time.
        Map<String, Column> sourColMap = new HashMap<>(16);
        Map<String, Index> sourIdxMap = new HashMap<>(5);

        //generate source table
        int rowNum = 1;
        for (Column col : sourTable.getColumns()) {
            sourColMap.put(col.getNumber(), col);

            Column modelCol = modelCols.get(col.getNumber());
            addSub1Row(rowNum, col, null, modelCol, sub1RowType, sub1RowMap);
            rowNum++;
        }

        //generate source table index
        rowNum = 1;
        for (Index index : sourTable.getIndexes()) {
            sourIdxMap.put(index.getNumber(), index);

            Index modelIdx = modelIndexes.get(index.getNumber());
            addSub2Row(rowNum, index, null, modelIdx, sub2RowType, sub2RowMap);

            rowNum++;
        }

        //generate dest table
        rowNum = sub1RowMap.size();

        //generate dest and source compare table
        for (Column col : destTable.getColumns()) {
            rowNum++;

            Column sourCol = sourColMap.get(col.getNumber());
            sourColMap.remove(col.getNumber()); //消除source列表中已判定过的列

            Column modelCol = modelCols.get(col.getNumber());
            addSub1Row(rowNum, sourCol, col, modelCol, sub1RowType, sub1RowMap);

            //指定oracle的smallint等于int
            boolean colEqual = false;
            // Only one column is flagged per pair. The source column is flagged when the source is
            // Oracle and the source column is INT; otherwise the target column is flagged under
            // the same test on the target side. The flag is set before the equality test below, so
            // it takes effect there.
            if (sCtx != null && sCtx.getDbType() == DBType.Oracle && sourCol != null && sourCol.getDataType() == DataType.INT) {
                sourCol.setSmallIntEqualInt(true);
            } else if (dCtx != null && dCtx.getDbType() == DBType.Oracle &&
                col.getDataType() == DataType.INT) {
                col.setSmallIntEqualInt(true);
            }

            // For a target-only column sourCol is null, so colEqual stays false and the sub-row is
            // kept.
            if (col.equals(sourCol)) {
                colEqual = true;
            }

            boolean sourEqualModel = false;
            if (modelCol != null) {
                // if source is not unicode, ignore N char.
                if (!sourIsUnicode) {
                    modelCol.setIgnoreNChar(true);
                }

                if (modelCol.equals(sourCol)) {
                    sourEqualModel = true;
                }
            }

            // An equal pair is hidden when equal rows are not shown, unless showModelDiff is on
            // and the source differs from the model. Example: with showEquals off, showModelDiff
            // on, and source equal to target but not to the model, the sub-row stays.
            if (!showEquals && colEqual) {
                if (!showModelDiff || sourEqualModel) {
                    sub1RowMap.remove(col.getNumber());
                }
            }

            // different db type but not unicode then ignore N type.
            if (sourCol != null && !showEquals && !colEqual) {
                // Runs only for unequal character or text columns when exactly one side is a
                // Unicode database. The Unicode side gets ignoreNChar and the pair is compared
                // again. The sub-row is dropped only when that side still has the model's data
                // type and now equals the other side.
                if (sourCol.getDataType().isCharOrTextType() && col.getDataType().isCharOrTextType() && (sourIsUnicode != destIsUnicode)) {
                    if (sourIsUnicode) {
                        sourCol.setIgnoreNChar(true);
                        if (modelCol != null && sourCol.getDataType() == modelCol.getDataType() && sourCol.equals(col)) {
                            sub1RowMap.remove(col.getNumber());
                        }
                    } else {
                        col.setIgnoreNChar(true);
                        if (modelCol != null && col.getDataType() == modelCol.getDataType() && col.equals(sourCol)) {
                            sub1RowMap.remove(col.getNumber());
                        }
                    }
                }
            }
        }

        //generate dest table index
        rowNum = sub2RowMap.size();
        //generate dest and source compare table index
        for (Index idx : destTable.getIndexes()) {
            rowNum++;

            boolean idxEqual = false;
            Index sourIndex = sourIdxMap.get(idx.getNumber());
            sourIdxMap.remove(idx.getNumber());
            // idxEqual can be true only when showEquals is off, so with showEquals on every index
            // sub-row stays.
            if (idx.equals(sourIndex) && !showEquals) {
                idxEqual = true;
            }

            Index modelIdx = modelIndexes.get(idx.getNumber());
            addSub2Row(rowNum, sourIndex, idx, modelIdx, sub2RowType, sub2RowMap);

            boolean sourEqualModel = false;
            if (modelIdx != null && modelIdx.equals(sourIndex)) {
                sourEqualModel = true;
            }

            if (!showEquals && idxEqual) {
                if (!showModelDiff || sourEqualModel) {
                    sub2RowMap.remove(idx.getNumber());
                }
            }
        }

        // addEntryEntities inserts each map value at index 0, so sub-row order is the reverse of
        // HashMap iteration order, not id order.
        addEntryEntities("subentryentity", row, sub1RowMap);
        addEntryEntities("subentryentity1", row, sub2RowMap);

        // When showEquals is on, an equal table still returns a row that lists all its columns and
        // indexes.
        if (pkEquals && sub1RowMap.size() == 0 && sub2RowMap.size() == 0) {
            if (!showEquals) {
                row = null;
            }
        }

        return row;

    }

    /**
     * Builds one grid row for a table from the comparator's difference list. Each difference is
     * classified by the type of its source or target object, checked in the order primary key,
     * table, column, index. The first match wins, and a difference that matches none is ignored.
     * Column and index sub-rows are keyed by object number through getSubRow, so source, target
     * and model values for one object share a sub-row even when they come from separate
     * differences.
     */
    private DynamicObject createEntryData(int rowIdx, DynamicObjectType entryType,
                                          CommandContext sCtx, CommandContext dCtx,
                                          String tableName, List<SqlObjectDifference> diffList) {
        boolean modelBased = true;

        DynamicObject row = new DynamicObject(entryType);
        row.set("id", rowIdx);
        row.set("seq", rowIdx);
        // id and seq both take rowIdx, so the row's display sequence follows the caller's counter.
        row.set("txt_tablename", tableName);

        SubEntryProp subProp1 =
            (SubEntryProp) row.getDynamicObjectType().getProperty("subentryentity");
        DynamicObjectType subRowType1 = subProp1.getDynamicCollectionItemPropertyType();
        Map<String, DynamicObject> sub1RowMap = new HashMap<>(16);

        SubEntryProp subProp2 =
            (SubEntryProp) row.getDynamicObjectType().getProperty("subentryentity1");
        Map<String, DynamicObject> sub2RowMap = new HashMap<>(16);
        DynamicObjectType subRowType2 = subProp2.getDynamicCollectionItemPropertyType();

        for (SqlObjectDifference sqlObjectDifference : diffList) {
            // Each key present is shown as name(col1,col2), for example PK_T_A(FID,FSEQ). A null
            // side leaves its field unset.
            if (isPrimaryKeyDifference(sqlObjectDifference)) {
                //如果表主键变化
                PrimaryKey sourcePrimaryKey = (PrimaryKey) sqlObjectDifference.getSourceObject();
                if (sourcePrimaryKey != null) {
                    row.set("txt_spk", sourcePrimaryKey.getNumber() + "("
                        + String.join(",", sourcePrimaryKey.getColNumbers()) + ")");
                }

                PrimaryKey targetPrimaryKey = (PrimaryKey) sqlObjectDifference.getTargetObject();
                if (targetPrimaryKey != null) {
                    row.set("txt_dpk", targetPrimaryKey.getNumber() + "("
                        + String.join(",", targetPrimaryKey.getColNumbers()) + ")");
                }

                PrimaryKey modelPrimaryKey = (PrimaryKey) sqlObjectDifference.getModelObject();
                if (modelPrimaryKey != null) {
                    row.set("txt_pk", modelPrimaryKey.getNumber() + "("
                        + String.join(",", modelPrimaryKey.getColNumbers()) + ")");
                }
            } else if (isTableDifference(sqlObjectDifference)) {
                Table modelTable = (Table) sqlObjectDifference.getModelObject();

                // For a whole-table difference, type 0 lists every column of the source table and
                // type 1 every column of the target table, each paired with the model column of
                // the same number. Any other type aborts the row build with a KDException. Indexes
                // of such a table are not listed here.
                if (sqlObjectDifference.getType() == 0) {
                    Table sourTable = (Table) sqlObjectDifference.getSourceObject();

                    for (Column col : sourTable.getColumns()) {
                        Column modelCol = getModelColumn(modelTable, col.getNumber());
                        DynamicObject sub1Row =
                            getSubRow(subRowType1, sub1RowMap, col.getNumber());

                        modifySubRow("field", sub1Row, col, null, modelCol);
                    }
                } else if (sqlObjectDifference.getType() == 1) {
                    Table targetTable = (Table) sqlObjectDifference.getTargetObject();

                    for (Column col : targetTable.getColumns()) {
                        Column modelCol = getModelColumn(modelTable, col.getNumber());
                        DynamicObject sub1Row = getSubRow(subRowType1, sub1RowMap, col.getNumber());

                        modifySubRow("field", sub1Row, null, col, modelCol);
                    }
                } else {
                    throw new KDException(BosErrorCode.bOS, "not supported");
                }
            } else if (isColumnDifference(sqlObjectDifference)) {
                Column sCol = (Column) sqlObjectDifference.getSourceObject();
                Column dCol = (Column) sqlObjectDifference.getTargetObject();
                // The number comes from the source column, or from the target when the source is
                // null. One side is always a Column here, because isColumnDifference matched.
                String colNumber = (sCol != null ? sCol.getNumber() : dCol.getNumber());

                Column modelCol = (Column) sqlObjectDifference.getModelObject();
                DynamicObject sub1Row = getSubRow(subRowType1, sub1RowMap, colNumber);

                modifySubRow("field", sub1Row, sCol, dCol, modelCol);

            } else if (isIndexDifference(sqlObjectDifference)) {
                Index sIndex = (Index) sqlObjectDifference.getSourceObject();
                Index dIndex = (Index) sqlObjectDifference.getTargetObject();
                // The number comes from the source index, or from the target when the source is
                // null. isIndexDifference guarantees that one side is an Index.
                String idxNumber = (sIndex != null ? sIndex.getNumber() : dIndex.getNumber());

                Index modelIndex = (Index) sqlObjectDifference.getModelObject();
                DynamicObject sub2Row = getSubRow(subRowType2, sub2RowMap, idxNumber);

                modifySubRow("index", sub2Row, sIndex, dIndex, modelIndex);

            }
        }

        // Sub-rows are copied into the row's collections. Every add goes to index 0, so the final
        // order is the reverse of map iteration order, while the ids keep the first-seen order
        // assigned by getSubRow.
        DynamicObjectCollection subEntryEntities1 =
            (DynamicObjectCollection) row.get("subentryentity");
        subEntryEntities1.clear();
        int r = 0;
        for (Map.Entry<String, DynamicObject> entry : sub1RowMap.entrySet()) {
            subEntryEntities1.add(r, entry.getValue());
        }

        DynamicObjectCollection subEntryEntities2 =
            (DynamicObjectCollection) row.get("subentryentity1");
        r = 0;
        subEntryEntities2.clear();
        for (Map.Entry<String, DynamicObject> entry : sub2RowMap.entrySet()) {
            subEntryEntities2.add(r, entry.getValue());
        }


        return row;
    }

    /**
     * Does a linear, case-sensitive search by column number. Returns null when there is no model
     * table or no column with that number.
     */
    private Column getModelColumn(Table modelTable, String colNumber) {
        if (modelTable == null) {
            return null;
        } else {
            Collection<Column> columns = modelTable.getColumns();
            for (Column column : columns) {
                if (column.getNumber().equals(colNumber)) {
                    return column;
                }
            }
        }

        return null;
    }

    /**
     * Returns the existing sub-row for a number, or creates one whose id and seq equal the count
     * of sub-rows so far plus one. The size is read inside computeIfAbsent before the new entry is
     * stored, so the third distinct number gets 3.
     */
    private DynamicObject getSubRow(DynamicObjectType subRowType, Map<String, DynamicObject> subRowMap, String number) {
        return subRowMap.computeIfAbsent(number, k -> {
            int id = subRowMap.size() + 1;
            DynamicObject subRow = (DynamicObject) subRowType.createInstance();
            subRow.set("id", id);
            subRow.set("seq", id);

            return subRow;
        });
    }

    /**
     * Field names are built from key. With "field" the sub-row gets txt_sfield, txt_dfield and
     * txt_field; with "index" it gets txt_sindex, txt_dindex and txt_index. A null object leaves
     * its field untouched, so repeated calls for one number only fill fields in and never clear
     * them.
     */
    private void modifySubRow(String key, DynamicObject subRow,
                              PDMObject sourceObj, PDMObject targetObj, PDMObject modelObj) {
        if (sourceObj != null) {
            subRow.set("txt_s" + key, sourceObj.toString());
        }

        if (targetObj != null) {
            subRow.set("txt_d" + key, targetObj.toString());
        }

        if (modelObj != null) {
            subRow.set("txt_" + key, modelObj.toString());
        }
    }

    private boolean isColumnDifference(SqlObjectDifference sqlObjectDifference) {
        // Matches when either side is a Column; a null side is just not an instance, so one-sided
        // differences still match.
        return sqlObjectDifference.getSourceObject() instanceof Column
            || sqlObjectDifference.getTargetObject() instanceof Column;
    }

    private boolean isPrimaryKeyDifference(SqlObjectDifference sqlObjectDifference) {
        return sqlObjectDifference.getSourceObject() instanceof PrimaryKey
            || sqlObjectDifference.getTargetObject() instanceof PrimaryKey;
    }

    private boolean isTableDifference(SqlObjectDifference sqlObjectDifference) {
        return sqlObjectDifference.getSourceObject() instanceof Table
            || sqlObjectDifference.getTargetObject() instanceof Table;
    }

    private boolean isIndexDifference(SqlObjectDifference sqlObjectDifference) {
        return sqlObjectDifference.getSourceObject() instanceof Index
            || sqlObjectDifference.getTargetObject() instanceof Index;
    }

    //生成比较后的dest的SQL
    private List<String> createColScript(Column sourCol, boolean sourIsUnicode, Column destCol, boolean destIsUnicode, Column modelCol, boolean showModelDiff, boolean modelBased) {
        // Returns up to two lines per column, each made of a case label, tab-separated SQL and the
        // source text. Without a model, the only line is the target's diff against the source.
        // Without a source, both the model's and the target's SQL are listed. Otherwise nothing is
        // emitted when the source equals the model in model-based mode or equals the target. If
        // not, the model's SQL is listed, plus the target's when the target differs from the model
        // too.
        List<String> sqlList = new ArrayList<>(2);
        String colSql;
        String sourString =
            sourCol != null ? sourCol.toString() : "";

        // In both branches without a model, destCol must be non-null, since genDiffSql is called
        // on it.
        if (modelCol == null) {
            if (sourCol != null && sourCol.equals(destCol)) {
                return sqlList;
            }

            colSql = destCol.genDiffSql(sourCol);
            if (StringUtils.isNotBlank(colSql)) {
                // Line separators are stripped from the generated SQL, so each entry stays on one
                // text line.
                sqlList.add("column sql \t model not exists, dest sql \t "
                    + colSql.replace(System.lineSeparator(), "") + " \t sour:"
                    + sourString);
            }

            return sqlList;
        }

        //如果源端不存在
        if (sourCol == null) {
            //根据模型生成SQL
            colSql = modelCol.genDiffSql(sourCol);
            if (StringUtils.isNotBlank(colSql)) {
                sqlList.add("column sql \t sour not exists, 1. model sql \t "
                    + colSql.replace(System.lineSeparator(), ""));
            }

            //源库不存在，就应该参考目标库
            colSql = destCol.genDiffSql(sourCol);
            if (StringUtils.isNotBlank(colSql)) {
                sqlList.add("column sql \t sour not exists, 2. dest sql \t "
                    + colSql.replace(System.lineSeparator(), ""));
            }

            return sqlList;
        }

        //如果源端和目标端相同无差异
        boolean sourEqualsDest = sourCol.equals(destCol);
        //根据数据库类型实际判断
        sourCol.setIgnoreNChar(!sourIsUnicode);
        modelCol.setIgnoreNChar(!sourIsUnicode);
        boolean sourEqualsModel = sourCol.equals(modelCol);
        if (modelBased && sourEqualsModel) {
            return sqlList;
        }

        if (sourEqualsDest) {
            return sqlList;
        }

        colSql = modelCol.genDiffSql(sourCol);
        // When the target already matches the model, only the model's SQL is emitted, under a
        // label saying the target was changed.
        if (modelCol.equals(destCol)) { //表明dest被修改
            if (StringUtils.isNotBlank(colSql)) {
                sqlList.add("column sql \t sour not equals dest and dest equals model, model sql \t "
                    + colSql.replace(System.lineSeparator(), "") + " \t sour:"
                    + sourString);
            }
        } else {
            // 1. 根据模型生成SQL
            if (StringUtils.isNotBlank(colSql)) {
                sqlList.add("column sql \t sour not equals dest and not equals model, 1. model sql \t "
                    + colSql.replace(System.lineSeparator(), "") + " \t sour:"
                    + sourString);
            }

            // 2. 根据dest与源的差异生成sql
            colSql = destCol.genDiffSql(sourCol);
            if (StringUtils.isNotBlank(colSql)) {
                sqlList.add("column sql \t sour not equals dest and not equals model, 2. dest sql \t "
                    + colSql.replace(System.lineSeparator(), "") + " \t sour:"
                    + sourString);
            }
        }

        return sqlList;
    }

    /**
     * Chooses p_AlterPK lines for a table's primary key. sourString is the source key in argument
     * form, for example 'PK_T_A', 'T_A', 'FID', '1', or empty when the source has no key. Its
     * clustered flag comes from the source table's hasCluster.
     */
    private List<String> createPKScript(Table sourTable, Table destTable, Table modelTable, boolean showModelDiff, boolean modelBased) {
        List<String> sqlList = new ArrayList<>(2);
        // Called first, so destTable must have a primary key. pkIsStandardized also sets the key's
        // no-modified error level.
        boolean pkIsStandardized = pkIsStandardized(destTable);

        String sourString = "";
        if (sourTable != null && sourTable.getPrimaryKey() != null) {
            String clusterStr =
                sourTable.hasCluster() ? "1" : "0";

            sourString = String.format("'%s', '%s', '%s', '%s'",
                sourTable.getPrimaryKey().getNumber(),
                sourTable.getNumber(),
                String.join(",", sourTable.getPrimaryKey().getColNumbers()),
                clusterStr);
        }

        // Without a model, identical keys yield nothing. Otherwise the target key is used as it is
        // when it validates, or rebuilt under a standard name by genStandardPKSql when it does
        // not.
        if (modelTable == null) {
            if (sourTable != null && sourTable.getPrimaryKey() != null
                && sourTable.getPrimaryKey().equals(destTable.getPrimaryKey())) {
                return sqlList;
            }

            boolean onlyNumberDiff =
                sourTable != null && sourTable.getPrimaryKey() != null &&
                    sourTable.getPrimaryKey().onlyNumberDifferent(destTable.getPrimaryKey());
            if (onlyNumberDiff) {
                if (pkIsStandardized) {
                    sqlList.add("PK sql \t model not exists, only pk name different, dest sql \t "
                        + genDestPKSql(destTable) + " \t sour:" + sourString);
                } else {
                    // In the name-only, non-standard case, a line is added only when the source
                    // has no key or its own key is also not standardized.
                    if (sourTable == null || sourTable.getPrimaryKey() == null || !pkIsStandardized(sourTable)) {
                        sqlList.add("PK sql \t model not exists, only pk name different, dest not standardized, auto gen dest sql \t "
                            + genStandardPKSql(destTable) + " \t sour:" + sourString);
                    }
                }
            } else {
                if (pkIsStandardized) {
                    sqlList.add("PK sql \t sour not equals dest, model not exists, dest sql \t "
                        + genDestPKSql(destTable) + " \t sour:" + sourString);
                } else {
                    sqlList.add("PK sql \t sour not equals dest, model not exists, dest not standardized, auto gen dest sql \t "
                        + genStandardPKSql(destTable) + " \t sour:" + sourString);
                }
            }

            return sqlList;
        }

        // With a model, equal source and target keys produce a line only when showModelDiff is on
        // and the target differs from the model.
        if (sourTable != null && destTable.getPrimaryKey().equals(sourTable.getPrimaryKey())) {//相同的
            //显示与模型不一致的主键
            if (showModelDiff && !destTable.getPrimaryKey().equals(modelTable.getPrimaryKey())) {
                sqlList.add("PK sql \t sour equals dest not equals model \t "
                    + genDestPKSql(modelTable) + " \t sour:" + sourString);
            }
        } else if (sourTable != null
            && (sourTable.getPrimaryKey() != null
            && sourTable.getPrimaryKey().equals(modelTable.getPrimaryKey()))) { //目标端被修改
            // The source matches the model but the target differs, so the target's own key is
            // emitted under a warning label.
            sqlList.add("PK sql \t WARNING!!! sour not equals dest, sour equals model, dest sql \t "
                + genDestPKSql(destTable) + " \t sour:" + sourString);
        } else { //共同修改
            boolean destOnlyNumberDiff =
                sourTable != null && sourTable.getPrimaryKey() != null &&
                    sourTable.getPrimaryKey().onlyNumberDifferent(destTable.getPrimaryKey());

            if (!destTable.getPrimaryKey().equals(modelTable.getPrimaryKey())) { //dest与model不一致，需要修改
                boolean modelOnlyNumberDiff =
                    sourTable != null && sourTable.getPrimaryKey() != null &&
                        sourTable.getPrimaryKey().onlyNumberDifferent(modelTable.getPrimaryKey());

                // When the target differs from the model, two lines are always added, the model's
                // SQL and then the target's. Only the labels change, depending on whether the
                // source differs from the target or the model only by key name.
                if (destOnlyNumberDiff) {
                    if (modelOnlyNumberDiff) {
                        sqlList.add("PK sql \t sour and dest and model only pk name different, 1. model sql \t "
                            + genDestPKSql(modelTable) + " \t sour:" + sourString);
                        sqlList.add("PK sql \t sour and dest and model only pk name different, 2. dest sql \t "
                            + genDestPKSql(destTable));
                    } else {
                        sqlList.add("PK sql \t sour and dest only pk name different and sour not equals model, 1. model sql \t "
                            + genDestPKSql(modelTable) + " \t sour:" + sourString);
                        sqlList.add("PK sql \t sour and dest only pk name different and sour not equals model, 2. dest sql \t "
                            + genDestPKSql(destTable));
                    }
                } else {
                    sqlList.add("PK sql \t sour and dest not equals model, 1. model sql \t "
                        + genDestPKSql(modelTable) + " \t sour:" + sourString);
                    sqlList.add("PK sql \t sour and dest not equals model, 2. dest sql \t "
                        + genDestPKSql(destTable));
                }
            } else { //dest与model一致
                sqlList.add("PK sql \t dest equals model, dest sql \t "
                    + genDestPKSql(destTable) + " \t sour:" + sourString);
            }
        }

        return sqlList;
    }

    /**
     * Returns up to two lines per index, and destIndex must be non-null. Without a model, a
     * differing index that exists in the source yields a p_DropIdx call naming the source index
     * and its table in upper case. With a model, a source equal to the model yields nothing;
     * otherwise the model and target diff SQL, or only the target's, are listed.
     */
    private List<String> createIndexScript(Index sourIndex, Index destIndex, Index modelIndex, boolean showModelDiff, boolean modelBased) {
        List<String> sqlList = new ArrayList<>(2);
        String idxSql;
        String sourString =
            sourIndex != null ? sourIndex.toString() : "";

        if (modelIndex == null) {
            if (destIndex.equals(sourIndex)) {
                return sqlList;
            }

            if (sourIndex != null) {
                sqlList.add(String.format("index sql \t sour not equals dest and not equals model, model sql \t EXEC p_DropIdx '%s', '%s';  \t sour: %s",
                    sourIndex.getNumber().toUpperCase(Locale.ENGLISH), sourIndex.getTable().getNumber().toUpperCase(), sourString));
            }

            return sqlList;
        }

        // Equal source and target produce a line only when showModelDiff is on and the target
        // differs from the model.
        if (destIndex.equals(sourIndex)) {
            if (showModelDiff) {
                if (!destIndex.equals(modelIndex)) {
                    idxSql = modelIndex.genDiffSql(sourIndex).replace(System.lineSeparator(), "");
                    if (StringUtils.isNotBlank(idxSql)) {
                        sqlList.add("index sql \t sour equals dest not equals model, model sql \t "
                            + idxSql + " \t sour:"
                            + sourString);
                    }
                }
            }
        } else {
            if (sourIndex != null && sourIndex.equals(modelIndex)) {
                return sqlList;
            }

            if (!destIndex.equals(modelIndex)) {
                idxSql = modelIndex.genDiffSql(sourIndex).replace(System.lineSeparator(), "");
                if (StringUtils.isNotBlank(idxSql)) {
                    sqlList.add("index sql \t sour not equals dest and not equals model, 1. model sql \t "
                        + idxSql + " \t sour:"
                        + sourString);
                }

                idxSql = destIndex.genDiffSql(sourIndex).replace(System.lineSeparator(), "");
                if (StringUtils.isNotBlank(idxSql)) {
                    sqlList.add("index sql \t sour not equals dest and not equals model, 2. dest sql \t "
                        + idxSql + " \t sour:"
                        + sourString);
                }
            } else {
                sqlList.add("index sql \t sour not equals dest and dest equals model, dest sql \t "
                    + destIndex.genDiffSql(sourIndex).replace(System.lineSeparator(), "") + " \t sour:"
                    + sourString);
            }
        }

        return sqlList;
    }


    /**
     * Replaces the sub-entry collection under entryKey with the map's rows. Each row is inserted
     * at index 0, so the collection holds them in reverse map iteration order. The return value is
     * always true.
     */
    private boolean addEntryEntities(String entryKey, DynamicObject row,
                                     Map<String, DynamicObject> subRowMap) {
        DynamicObjectCollection subEntryEntities =
            (DynamicObjectCollection) row.get(entryKey);
        subEntryEntities.clear();

        for (Map.Entry<String, DynamicObject> entry : subRowMap.entrySet()) {
            subEntryEntities.add(0, entry.getValue());
        }

        return true;
    }

    //添加子分录1（字段）行
    private void addSub1Row(int rowNum, Column sCol, Column dCol, Column modelCol,
                            DynamicObjectType subRowType, Map<String, DynamicObject> subRowMap) {
        // Adds or updates the sub-row for one column number, taken from the source column when
        // present, else the target; with neither it does nothing. rowNum is used only for a new
        // sub-row, so a number first seen in the source pass keeps its source-pass id. Non-null
        // columns overwrite their text field.
        String colNumber;

        if (sCol != null) {
            colNumber = sCol.getNumber();
        } else if (dCol != null) {
            colNumber = dCol.getNumber();
        } else {
            return;
        }

        DynamicObject subRow = subRowMap.get(colNumber);
        if (subRow == null) {
            subRow = (DynamicObject) subRowType.createInstance();
            subRow.set("id", rowNum);
            subRow.set("seq", rowNum);
            subRowMap.put(colNumber, subRow);
        }

        if (sCol != null) {
            subRow.set("txt_sfield", sCol.toString());
        }

        if (dCol != null) {
            subRow.set("txt_dfield", dCol.toString());
        }

        if (modelCol != null) {
            subRow.set("txt_field", modelCol.toString());
        }
    }

    //添加子分录2（索引）行
    private void addSub2Row(int rowNum, Index sindex, Index dindex, Index modelIndex,
                            DynamicObjectType subRowType, Map<String, DynamicObject> subRowMap) {
        // Index counterpart of addSub1Row: keyed by index number, it writes txt_sindex, txt_dindex
        // and txt_index, and rowNum applies only to new sub-rows.
        String indexNumber;

        if (sindex != null) {
            indexNumber = sindex.getNumber();
        } else if (dindex != null) {
            indexNumber = dindex.getNumber();
        } else {
            return;
        }

        DynamicObject subRow = subRowMap.get(indexNumber);
        if (subRow == null) {
            subRow = (DynamicObject) subRowType.createInstance();
            subRow.set("id", rowNum);
            subRow.set("seq", rowNum);
            subRowMap.put(indexNumber, subRow);
        }

        if (sindex != null) {
            subRow.set("txt_sindex", sindex.toString());
        }

        if (dindex != null) {
            subRow.set("txt_dindex", dindex.toString());
        }

        if (modelIndex != null) {
            subRow.set("txt_index", modelIndex.toString());
        }
    }

    private void genDiffSql(Table sourTable, Table destTable, Table modelTable) {
    }

    private boolean checkValue() {
        String surl = (String) this.getModel().getValue("txt_surl");
        String durl = (String) this.getModel().getValue("txt_durl");

        return true;
    }

    /**
     * Builds the source connection from form fields. The type code is resolved first, so an
     * unknown code fails before the blank checks. The URL's second colon-separated part must name
     * the same type, ignoring case: jdbc:oracle:thin:... yields oracle, which matches
     * DBType.Oracle.
     */
    private CommandContext createSourCtx() {
        String sDbType = (String) this.getModel().getValue("combo_sdbtype");
        String surl = (String) this.getModel().getValue("txt_surl");
        String suser = (String) this.getModel().getValue("txt_suser");
        String spwd = (String) this.getModel().getValue("txt_spwd");

        DBType dbType = getDBType(sDbType);
        if (StringUtils.isBlank(surl)) {
            throw new RuntimeException("源数据库类型url不能为空。");
        }

        if (StringUtils.isBlank(suser)) {
            throw new RuntimeException("源数据库类型用户名不能为空。");
        }

        if (StringUtils.isBlank(spwd)) {
            throw new RuntimeException("源数据库类型密码不能为空。");
        }

        String[] urlStrArray = surl.split(":");
        if (!dbType.name().equalsIgnoreCase(urlStrArray[1])) {
            throw new RuntimeException(String.format("源数据库类型'%s'与url驱动定义不匹配。", dbType.name()));
        }

        // getDBType is called again with the same code, so the result equals dbType.
        return new CommandContext(getDBType(sDbType), surl, suser, spwd);
    }

    /**
     * Same checks as createSourCtx, applied to the target fields, with messages that name the
     * target database.
     */
    private CommandContext createDestCtx() {
        String dDbType = (String) this.getModel().getValue("combo_ddbtype");
        String durl = (String) this.getModel().getValue("txt_durl");
        String duser = (String) this.getModel().getValue("txt_duser");
        String dpwd = (String) this.getModel().getValue("txt_dpwd");

        DBType dbType = getDBType(dDbType);
        if (StringUtils.isBlank(durl)) {
            throw new RuntimeException("目标数据库类型url不能为空。");
        }

        if (StringUtils.isBlank(duser)) {
            throw new RuntimeException("目标数据库类型用户名不能为空。");
        }

        if (StringUtils.isBlank(dpwd)) {
            throw new RuntimeException("目标数据库类型密码不能为空。");
        }

        String[] urlStrArray = durl.split(":");
        if (!dbType.name().equalsIgnoreCase(urlStrArray[1])) {
            throw new RuntimeException(String.format("目标数据库类型'%s'与url驱动定义不匹配。", dbType.name()));
        }

        return new CommandContext(getDBType(dDbType), durl, duser, dpwd);
    }

    /**
     * Maps the form's combo codes to DBType; any code outside the six listed throws a
     * RuntimeException.
     */
    private DBType getDBType(String type) {
        DBType dbType;

        switch (type) {
            case "2":
                dbType = DBType.Oracle;
                break;
            case "3":
                dbType = DBType.SQLServer;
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

    /**
     * Loads model tables from T_DM_DICTCOLUMN and T_DM_DICTINDEX, keyed by upper-case table name.
     * All four dictionary fields must be non-blank, or the result is an empty map. The column
     * query runs first and creates the tables. The index query then adds keys and indexes to the
     * same map, creating a table if it had no columns.
     */
    private Map<String, Table> queryDataDictionary() throws Exception {
        String dDbType = (String) this.getModel().getValue("combo_dictdbtype");
        String durl = (String) this.getModel().getValue("txt_dicturl");
        String duser = (String) this.getModel().getValue("txt_dictuser");
        String dpwd = (String) this.getModel().getValue("txt_dictpwd");

        if (!StringUtils.isBlank(dDbType) && !StringUtils.isBlank(durl)
            && !StringUtils.isBlank(duser) && !StringUtils.isBlank(dpwd)) {
            CommandContext ctx = new CommandContext(getDBType(dDbType), durl, duser, dpwd);
            DBMetaManager.getDBMetaManager(ctx.getDbType());

            String colSql = "select FTABLENAME, FCOLUMNNAME, FDATATYPE, FLENGTH, FPRECISION," +
                " FSCOLE, FDEFAULT, FALLOWNULL from T_DM_DICTCOLUMN";
            String idxSql = "select FTABLENAME, FINDEXNAME, FISCLUSTER, FISUNIQUE, FTYPE, FCOLUMNS" +
                " from T_DM_DICTINDEX";

            Map<String, Table> tableMap = new HashMap<>(200);

            try {
                DBMetaManager.executeDB(ctx, colSql, null, rs -> {
                    while (rs.next()) {
                        // Upper-casing makes rows for t_a and T_A fill the same Table.
                        String tabName = rs.getString("FTABLENAME").toUpperCase();
                        Table table = tableMap.get(tabName);
                        if (table == null) {
                            table = new Table(tabName);
                            tableMap.put(tabName, table);
                        }

                        String colName = rs.getString("FCOLUMNNAME").toUpperCase();
                        // FDATATYPE is resolved by name through DataType.valueOf, so it must hold
                        // one of DataType's constant names.
                        String dataType = rs.getString("FDATATYPE");
                        int length = rs.getInt("FLENGTH");
                        int precision = rs.getInt("FPRECISION");
                        int scale = rs.getInt("FSCOLE");
                        String defaultVal = rs.getString("FDEFAULT");
                        boolean allowNull = rs.getBoolean("FALLOWNULL");

                        Column column = new Column(colName);
                        column.setDataType(DataType.valueOf(dataType));
                        column.setLength(length);
                        column.setPrecision(precision);
                        column.setScale(scale);
                        column.setAllowNull(allowNull);

                        // A single space in FDEFAULT means no default and becomes null; any other
                        // value is kept as it is.
                        if (" ".equals(defaultVal)) {
                            column.setDefaultValue(null);
                        } else {
                            column.setDefaultValue(defaultVal);
                        }

                        // A column rejected by addColumn is skipped, so that row does not end the
                        // load.
                        try {
                            table.addColumn(column);
                        } catch (Exception e) {
                            //忽略
                        }
                    }

                    return null;
                });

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
                        // A true FTYPE makes the row the table's primary key; false makes it an
                        // ordinary index.
                        boolean type = rs.getBoolean("FTYPE");
                        String columns = rs.getString("FCOLUMNS");
                        // FCOLUMNS is comma-separated and each name is trimmed, so "FID, FSEQ"
                        // gives FID and FSEQ. These column names are not upper-cased, unlike table
                        // and index names.
                        String[] cols = columns.split(",");

                        if (type) {
                            //1. 添加主键
                            PrimaryKey primaryKey = new PrimaryKey(idxName);
                            primaryKey.setCluster(isCluster);
                            for (String col : cols) {
                                primaryKey.addCol(col.trim());
                            }
                            table.setPrimaryKey(primaryKey);
                        } else {
                            //2. 添加索引
                            Index index = new Index(idxName);
                            index.setNumber(idxName);
                            index.setCluster(isCluster);
                            index.setUnique(isUnique);
                            for (String col : cols) {
                                index.addColumn(col.trim(), true);
                            }

                            try {
                                table.addIndex(index);
                            } catch (Exception e) {
                                //忽略
                            }
                        }
                    }

                    return null;
                });

                return tableMap;
            } catch (Exception e) {
                this.getView().showTipNotification("connect datamodel database error:" + e.getMessage());

                return new HashMap<>(0);
            }
        }

        return new HashMap<>(0);
    }

    /**
     * Formats the table's own primary key as a p_AlterPK call with key name, table name,
     * comma-joined columns, and 1 or 0 for clustered, for example EXEC p_AlterPK 'PK_T_A', 'T_A',
     * 'FID', '1'; The table must have a primary key.
     */
    @NotNull
    private String genDestPKSql(Table destTable) {
        return "EXEC p_AlterPK '" + destTable.getPrimaryKey().getNumber()
            + "', '" + destTable.getNumber() + "', '"
            + String.join(",", destTable.getPrimaryKey().getColNumbers())
            + "', '" + (destTable.getPrimaryKey().isCluster() ? "1" : "0")
            + "';";
    }

    /**
     * Builds the same call with a derived key name: the upper-cased table name with a leading T_
     * turned into PK_, or PK_ prefixed otherwise. T_BD_ITEM gives PK_BD_ITEM and ORDERS gives
     * PK_ORDERS. replaceFirst takes a regex, but T_ has no special characters, and the startsWith
     * check puts the first match at the start.
     */
    private String genStandardPKSql(Table destTable) {
        String clustered = "0";
        if (destTable.getPrimaryKey().isCluster()) {
            clustered = "1";
        }

        String tableName = destTable.getNumber().toUpperCase();
        String pkName;
        if (tableName.startsWith("T_")) {
            pkName = tableName.replaceFirst("T_", "PK_");
        } else {
            pkName = "PK_" + tableName;
        }

        String cols = String.join(",", destTable.getPrimaryKey().getColNumbers());

        return "EXEC p_AlterPK '" + pkName + "', '" + tableName
            + "', '" + cols + "', '" + clustered + "';";
    }

    /**
     * Returns true unless validating the table's primary key yields an item of type Error. The
     * no-modified error level is set to Error on the key first and stays set afterwards; the table
     * must have a primary key.
     */
    private boolean pkIsStandardized(Table destTable) {
        boolean destPkStandardized = true;
        destTable.getPrimaryKey().setNoModifiedErrorLevel(MessageType.Error);
        List<ValidateResultItem> validateResultItemList =
            destTable.getPrimaryKey().validate();
        for (ValidateResultItem item : validateResultItemList) {
            if (item.getMessageType() == MessageType.Error) {
                destPkStandardized = false;
                break;
            }
        }
        return destPkStandardized;
    }

    /**
     * Types listed here count as having separate Unicode character types; every other type,
     * including MySQL and PostgreSQL, returns false.
     */
    private boolean hasUnicodeType(DBType dbType) {
        switch (dbType) {
            case SQLServer:
            case Oracle:
            case OceanBase_Oracle:
            case DM:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores the stream in the common temp-file cache under the given name, passing 5000 through
     * to saveAsUrl, then opens the returned URL in the view so the browser fetches the file.
     */
    private void exportFile(InputStream ins, String sqlFileName) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
        this.getView().openUrl(url);
    }
}
