/*
 * Compares the table schemas of a source and a destination database, optionally against a third
 * data-dictionary database used as the model, and shows the differences in a form grid together
 * with generated SQL. A click on btn_ok builds connection contexts from form fields, loads every
 * table on each side, and runs PDMCompare over the two lists. updateView then loads the dictionary
 * tables and calls createEntryData for each compare entry. That call fills the column and index
 * sub-grids and appends script lines produced by createPKScript, createColScript and
 * createIndexScript. The script goes to a code editor and is exported as a temporary .sql file.
 * Comparisons set ignore flags on the Column, Index and PrimaryKey objects themselves, so the
 * order of the equals calls changes their results.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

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
import kd.bos.datamodel.pdm.utils.PDMCompare.CompareData;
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
 * Form plugin that keeps no state between clicks except the logger. Every run rereads all options
 * from the form model.
 */
public class DbComparePlugin extends AbstractFormPlugin {
   /**
    * Used only for the timing lines of each comparison run.
    */
   Log logger = LogFactory.getLog("DbComparePlugin");

   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);
      // Only btn_ok is registered, so click sees no other key.
      this.addClickListeners("btn_ok");
   }

   @Override
   public void click(EventObject evt) {
      Control control = (Control)evt.getSource();
      String key = control.getKey();
      switch (key) {
         case "btn_ok":
            if (!this.checkValue()) {
               return;
            }

            // Either context is null when its URL field is blank. A null side then acts as an
            // empty table list, so every table of the other side is reported as existing on one
            // side only. A type code that does not match the URL throws here, outside the try, so
            // it is not wrapped in KDBizException.
            CommandContext sctx = this.createSourCtx();
            CommandContext dctx = this.createDestCtx();
            IDBMetaManager sourDBMetaManager = null;
            if (sctx != null) {
               sourDBMetaManager = DBMetaManager.getDBMetaManager(sctx.getDbType());
            }

            IDBMetaManager destDBMetaManager = null;
            if (dctx != null) {
               destDBMetaManager = DBMetaManager.getDBMetaManager(dctx.getDbType());
            }

            // Passed to PDMCompare for the table-level diff. createEntryData reads the same flags
            // again when it builds the grid rows.
            boolean ignoreDefault = (Boolean)this.getModel().getValue("cb_ignoredefault");
            boolean ignoreIsNull = (Boolean)this.getModel().getValue("cb_ignoreisnull");
            // The current automatic-timeout flag is saved so the finally block can put it back.
            // Whole-schema queries and the compare then run under a 600000 ms (ten-minute) timeout
            // with automatic timeout off.
            RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
            boolean autoTimeOut = requestTimeoutContext.isAutomaticTimeout();

            try {
               requestTimeoutContext.setTimeout(600000L);
               requestTimeoutContext.setAutomaticTimeout(false);
               long t1 = System.currentTimeMillis();
               // Starts as an empty list, so compareTables still gets a collection when there is
               // no source context.
               Collection<Table> sourTableList = new ArrayList<>(0);
               if (sourDBMetaManager != null) {
                  sourTableList = sourDBMetaManager.queryAllTables(sctx);
                  long t2 = System.currentTimeMillis();
                  this.logger.info("sour {} query cost:{}", sctx.getUrl(), t2 - t1);
               }

               // Taken again outside the if, so destCost = t3 - t2 measures only the destination
               // query even when the source query was skipped.
               long t2 = System.currentTimeMillis();
               Collection<Table> destTableList = new ArrayList<>(0);
               if (destDBMetaManager != null) {
                  destTableList = destDBMetaManager.queryAllTables(dctx);
                  long t3 = System.currentTimeMillis();
                  this.logger.info("dest {} query cost:{}", dctx.getUrl(), t3 - t2);
               }

               long t3 = System.currentTimeMillis();
               // PDMCompare is told to emit primary-key alter SQL and drop SQL. compareTables
               // fills the list that updateView reads through getCompareDataList.
               PDMCompare pdmCompare = new PDMCompare();
               pdmCompare.setIgnoreCompareDefault(ignoreDefault);
               pdmCompare.setIgnoreCompareIsNull(ignoreIsNull);
               pdmCompare.setOutAlterPKSql(true);
               pdmCompare.setOutDropSql(true);
               pdmCompare.compareTables(sourTableList, destTableList);
               long t4 = System.currentTimeMillis();
               this.logger.info("compare query cost:{}", t4 - t3);
               // Rebuilds the grid, the script editor and the export file from the compare result.
               // Any exception from it is wrapped like the query failures.
               this.updateView(sctx, dctx, pdmCompare);
               long t5 = System.currentTimeMillis();
               long sourCost = t2 - t1;
               long destCost = t3 - t2;
               long compareCost = t4 - t3;
               long updateCost = t5 - t4;
               this.logger.info(
                  "sour query cost:{}, dest query cost:{}, compare cost:{}, updateview cost:{}", sourCost, destCost, compareCost, updateCost
               );
            } catch (Exception e) {
               // Any failure in the queries, the compare or updateView reaches the user as a
               // KDBizException that carries the original message.
               throw new KDBizException(e, BosErrorCode.bOS, e.getMessage());
            } finally {
               // Restores only the automatic-timeout flag; the raised timeout value set above is
               // left as it is.
               requestTimeoutContext.setAutomaticTimeout(autoTimeOut);
            }
         default:
      }
   }

   /**
    * Replaces the grid "entryentity" with one row for each compare entry that createEntryData
    * keeps. Script lines are collected in scriptList in table order. The editor text and the .sql
    * export are written once all entries are processed. The outer and inner while(true) loops act
    * as one loop over the iterator: a break moves on to the next entry, and the only exit is the
    * return after the iterator runs out.
    */
   private void updateView(CommandContext sCtx, CommandContext dCtx, PDMCompare pdmCompare) throws Exception {
      Map<String, Table> modelTables = this.queryDataDictionary();
      List<CompareData> compareDataList = pdmCompare.getCompareDataList();
      boolean showEquals = (Boolean)this.getModel().getValue("cb_showequals");
      // Counts the rows that would be shown. For example, with 10 entries of which 4 have diff 0
      // and showEquals off, size ends at 6.
      int size = 0;

      for(CompareData compareData : compareDataList) {
         int diff = compareData.getDiff();
         if (diff == 0) {
            if (showEquals) {
               ++size;
            }
         } else {
            ++size;
         }
      }

      // Existing rows are deleted first, so repeated clicks do not pile up rows from earlier runs.
      this.getModel().deleteEntryData("entryentity");
      EntryProp entryProp = (EntryProp)this.getModel().getDataEntityType().getProperty("entryentity");
      DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
      // Rows are collected off-model and inserted in one batch when iteration ends, not one by
      // one.
      DynamicObjectCollection entryEntities = new DynamicObjectCollection(entryType, null);
      int idx = 0;
      List<String> scriptList = new ArrayList<>(16);
      Iterator<CompareData> compareDataIterator = compareDataList.iterator();

      while(true) {
         CompareData compareData;
         int diff;
         while(true) {
            if (!compareDataIterator.hasNext()) {
               // All kept rows are inserted at position 0 in a single call, after the last entry
               // has been handled.
               this.getModel().batchInsertEntryRow(entryProp, 0, entryEntities);
               CodeEdit codeEdit = this.getView().getControl("codeeditap");
               StringBuilder sb2 = new StringBuilder();
               String codeText = null;
               int sqlCount = 0;

               // the editor gets only the first 3001 statements, the exported file gets all of them
               for(String sql : scriptList) {
                  sb2.append(sql).append(System.lineSeparator());
                  ++sqlCount;
                  // The codeText == null test takes the snapshot only once. For example, with 3005
                  // statements the editor text stops after the 3001st, while sb2 goes on to hold
                  // all 3005.
                  if (codeText == null && sqlCount > 3000) {
                     codeText = sb2.toString();
                  }
               }

               // With 3000 statements or fewer no snapshot was taken, so the editor gets the full
               // text.
               if (codeText == null) {
                  codeText = sb2.toString();
               }

               codeEdit.setText(codeText);
               this.getView().updateView("entryentity");
               String sqlFileName;
               // The file is named after whichever context exists, source first. For example, a
               // source of type T and user U gives T_U.sql; with neither context the fixed name is
               // used.
               if (sCtx != null) {
                  sqlFileName = String.format("%s_%s.sql", sCtx.getDbType(), sCtx.getUser());
               } else if (dCtx != null) {
                  sqlFileName = String.format("%s_%s.sql", dCtx.getDbType(), dCtx.getUser());
               } else {
                  sqlFileName = "db_null.sql";
               }

               // The whole script, not the truncated editor text, is encoded as UTF-8.
               try (InputStream ins = new ByteArrayInputStream(sb2.toString().getBytes(StandardCharsets.UTF_8))) {
                  this.exportFile(ins, sqlFileName);
                  // The only normal way out of the loop, reached after the export has been opened.
                  return;
               } catch (Exception e) {
                  // Failures while exporting become a KDException with the downloadFailed code, so
                  // the grid may already be updated when this is thrown.
                  throw new KDException(e, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
               }
            }

            compareData = compareDataIterator.next();
            diff = compareData.getDiff();
            // An unchanged entry is skipped without calling createEntryData, so it adds no row and
            // no script lines.
            if (diff == 0 && !showEquals) {
               break;
            }

            // A null result means nothing differs for the table. idx advances only when a row is
            // added, so row ids stay contiguous from 0.
            DynamicObject row = this.createEntryData(idx, entryType, sCtx, dCtx, compareData, modelTables, scriptList);
            if (row != null) {
               entryEntities.add(row);
               ++idx;
               break;
            }
         }
      }
   }

   /**
    * Builds a grid row with column and index sub-rows in the same shape as createEntryData,
    * through addSub1Row and addSub2Row. It appends nothing to scriptList. It returns null when the
    * primary keys match, every sub-row was removed and showEquals is off.
    */
   private DynamicObject createEntryDataV1(
      int rowIdx, DynamicObjectType entryType, CommandContext sCtx, CommandContext dCtx, CompareData compareData, Map<String, Table> modelTables, List<String> scriptList
   ) {
      boolean showEquals = (Boolean)this.getModel().getValue("cb_showequals");
      boolean showModelDiff = (Boolean)this.getModel().getValue("cb_showmodeldiff");
      boolean ignoreUnicode = (Boolean)this.getModel().getValue("cb_ignoreunicode");
      boolean ignoreDefault = (Boolean)this.getModel().getValue("cb_ignoredefault");
      boolean ignoreIsNull = (Boolean)this.getModel().getValue("cb_ignoreisnull");
      boolean modelBased = true;
      DynamicObject row = new DynamicObject(entryType);
      row.set("id", rowIdx);
      row.set("seq", rowIdx);
      row.set("txt_tablename", compareData.getTableName());
      Table sourTable = (Table)compareData.getsObject();
      Table destTable = (Table)compareData.getdObject();
      boolean pkEquals = true;
      boolean sourIsUnicode = false;
      if (sCtx != null) {
         sourIsUnicode = this.hasUnicodeType(sCtx.getDbType());
      }

      boolean destIsUnicode = false;
      if (dCtx != null) {
         destIsUnicode = this.hasUnicodeType(dCtx.getDbType());
      }

      // Dictionary keys are upper-cased by queryDataDictionary, so a model table is found only
      // when the compare entry's table name is upper case too.
      Table modelTable = modelTables.get(compareData.getTableName());
      Map<String, Column> modelCols = new HashMap<>(16);
      Map<String, Index> modelIndexes = new HashMap<>(16);
      if (modelTable != null) {
         for(Column col : modelTable.getColumns()) {
            modelCols.put(col.getNumber(), col);
         }

         for(Index idx : modelTable.getIndexes()) {
            modelIndexes.put(idx.getNumber(), idx);
         }
      }

      SubEntryProp sub1Prop = (SubEntryProp)row.getDynamicObjectType().getProperty("subentryentity");
      DynamicObjectType sub1RowType = sub1Prop.getDynamicCollectionItemPropertyType();
      Map<String, DynamicObject> sub1RowMap = new HashMap<>(16);
      SubEntryProp sub2Prop = (SubEntryProp)row.getDynamicObjectType().getProperty("subentryentity1");
      DynamicObjectType sub2RowType = sub2Prop.getDynamicCollectionItemPropertyType();
      Map<String, DynamicObject> sub2RowMap = new HashMap<>(16);
      // A compare entry always has at least one side here, so a missing source means destTable is
      // present. Only destination columns and indexes are listed, each paired with its model
      // counterpart.
      if (sourTable == null) {
         if (destTable.getPrimaryKey() != null) {
            row.set("txt_dpk", destTable.getPrimaryKey().getNumber() + "(" + String.join(",", destTable.getPrimaryKey().getColNumbers()) + ")");
         }

         int rowNum = 1;

         for(Column col : destTable.getColumns()) {
            Column modelCol = modelCols.get(col.getNumber());
            this.addSub1Row(rowNum, null, col, modelCol, sub1RowType, sub1RowMap);
            ++rowNum;
         }

         rowNum = 1;

         for(Index index : destTable.getIndexes()) {
            Index modelIndex = modelIndexes.get(index.getNumber());
            this.addSub2Row(rowNum, null, index, modelIndex, sub2RowType, sub2RowMap);
            ++rowNum;
         }

         this.addEntryEntities("subentryentity", row, sub1RowMap);
         this.addEntryEntities("subentryentity1", row, sub2RowMap);
         return row;
      } else if (destTable == null) {
         if (sourTable.getPrimaryKey() != null) {
            row.set("txt_spk", sourTable.getPrimaryKey().getNumber() + "(" + String.join(",", sourTable.getPrimaryKey().getColNumbers()) + ")");
         }

         int rowNum = 1;

         for(Column col : sourTable.getColumns()) {
            Column modelCol = modelCols.get(col.getNumber());
            this.addSub1Row(rowNum, col, null, modelCol, sub1RowType, sub1RowMap);
            ++rowNum;
         }

         rowNum = 1;

         for(Index index : sourTable.getIndexes()) {
            Index modelIndex = modelIndexes.get(index.getNumber());
            this.addSub2Row(rowNum, index, null, modelIndex, sub2RowType, sub2RowMap);
            ++rowNum;
         }

         this.addEntryEntities("subentryentity", row, sub1RowMap);
         this.addEntryEntities("subentryentity1", row, sub2RowMap);
         return row;
      } else {
         if (sourTable.getPrimaryKey() != null) {
            // On Oracle the clustered flag of a primary key is ignored in equality, so keys that
            // differ only in clustering still compare equal.
            if (sCtx != null && sCtx.getDbType() == DBType.Oracle) {
               sourTable.getPrimaryKey().setIgnoreCompareCluster(true);
            }

            row.set("txt_spk", sourTable.getPrimaryKey().getNumber() + "(" + String.join(",", sourTable.getPrimaryKey().getColNumbers()) + ")");
         }

         if (destTable.getPrimaryKey() != null) {
            if (dCtx != null && dCtx.getDbType() == DBType.Oracle) {
               destTable.getPrimaryKey().setIgnoreCompareCluster(true);
            }

            row.set("txt_dpk", destTable.getPrimaryKey().getNumber() + "(" + String.join(",", destTable.getPrimaryKey().getColNumbers()) + ")");
         }

         if (modelTable != null && modelTable.getPrimaryKey() != null) {
            row.set("txt_pk", modelTable.getPrimaryKey().getNumber() + "(" + String.join(",", modelTable.getPrimaryKey().getColNumbers()) + ")");
         }

         // A difference is recorded only when both keys exist and differ. A key present on one
         // side only leaves pkEquals true.
         if (sourTable.getPrimaryKey() != null && destTable.getPrimaryKey() != null && !destTable.getPrimaryKey().equals(sourTable.getPrimaryKey())) {
            pkEquals = false;
         }

         Map<String, Column> sourColMap = new HashMap<>(16);
         Map<String, Index> sourIdxMap = new HashMap<>(5);
         int rowNum = 1;

         for(Column col : sourTable.getColumns()) {
            sourColMap.put(col.getNumber(), col);
            Column modelCol = modelCols.get(col.getNumber());
            this.addSub1Row(rowNum, col, null, modelCol, sub1RowType, sub1RowMap);
            ++rowNum;
         }

         rowNum = 1;

         for(Index index : sourTable.getIndexes()) {
            sourIdxMap.put(index.getNumber(), index);
            Index modelIdx = modelIndexes.get(index.getNumber());
            this.addSub2Row(rowNum, index, null, modelIdx, sub2RowType, sub2RowMap);
            ++rowNum;
         }

         // Destination-only columns are numbered after the source columns. Columns found in both
         // tables keep the number given in the source pass, because addSub1Row sets id and seq
         // only when it creates a row.
         rowNum = sub1RowMap.size();

         for(Column col : destTable.getColumns()) {
            ++rowNum;
            Column sourCol = sourColMap.get(col.getNumber());
            sourColMap.remove(col.getNumber());
            Column modelCol = modelCols.get(col.getNumber());
            this.addSub1Row(rowNum, sourCol, col, modelCol, sub1RowType, sub1RowMap);
            boolean colEqual = false;
            // Only one side is flagged, source first, so that equals treats small int and int as
            // the same on Oracle. The flag has to be set before the equals call below.
            if (sCtx != null && sCtx.getDbType() == DBType.Oracle && sourCol != null && sourCol.getDataType() == DataType.INT) {
               sourCol.setSmallIntEqualInt(true);
            } else if (dCtx != null && dCtx.getDbType() == DBType.Oracle && col.getDataType() == DataType.INT) {
               col.setSmallIntEqualInt(true);
            }

            if (col.equals(sourCol)) {
               colEqual = true;
            }

            boolean sourEqualModel = false;
            if (modelCol != null) {
               // For a non-unicode source the model column ignores the N prefix of char types.
               // Otherwise a model nvarchar would never equal a source varchar.
               if (!sourIsUnicode) {
                  modelCol.setIgnoreNChar(true);
               }

               if (modelCol.equals(sourCol)) {
                  sourEqualModel = true;
               }
            }

            // An equal column is hidden unless model differences are being shown and the source
            // differs from the model.
            if (!showEquals && colEqual && (!showModelDiff || sourEqualModel)) {
               sub1RowMap.remove(col.getNumber());
            }

            // Handles columns that differ only because one database uses unicode char types and
            // the other does not. The side that is unicode is told to ignore the N prefix, and the
            // row is dropped if the columns then match and the data type agrees with the model.
            if (sourCol != null && !showEquals && !colEqual && ignoreUnicode && sourCol.getDataType().isCharOrTextType()
               && col.getDataType().isCharOrTextType() && sourIsUnicode != destIsUnicode) {
               if (sourIsUnicode) {
                  sourCol.setIgnoreNChar(true);
                  if (modelCol != null && sourCol.getDataType() == modelCol.getDataType() && sourCol.equals(col)) {
                     sub1RowMap.remove(col.getNumber());
                  }

                  continue;
               }

               col.setIgnoreNChar(true);
               if (modelCol != null && col.getDataType() == modelCol.getDataType() && col.equals(sourCol)) {
                  sub1RowMap.remove(col.getNumber());
               }
            }
         }

         rowNum = sub2RowMap.size();

         for(Index idx : destTable.getIndexes()) {
            ++rowNum;
            boolean idxEqual = false;
            Index sourIndex = sourIdxMap.get(idx.getNumber());
            sourIdxMap.remove(idx.getNumber());
            // idxEqual is set only when showEquals is off, so with showEquals on no index row is
            // ever removed.
            if (idx.equals(sourIndex) && !showEquals) {
               idxEqual = true;
            }

            Index modelIdx = modelIndexes.get(idx.getNumber());
            this.addSub2Row(rowNum, sourIndex, idx, modelIdx, sub2RowType, sub2RowMap);
            boolean sourEqualModel = false;
            if (modelIdx != null && modelIdx.equals(sourIndex)) {
               sourEqualModel = true;
            }

            if (!showEquals && idxEqual && (!showModelDiff || sourEqualModel)) {
               sub2RowMap.remove(idx.getNumber());
            }
         }

         this.addEntryEntities("subentryentity", row, sub1RowMap);
         this.addEntryEntities("subentryentity1", row, sub2RowMap);
         // Null tells updateView to skip this table and not advance the row index.
         if (pkEquals && sub1RowMap.size() == 0 && sub2RowMap.size() == 0 && !showEquals) {
            row = null;
         }

         return row;
      }
   }

   /**
    * Builds the grid row for one compare entry and appends its SQL lines to scriptList, which
    * updateView shares across all tables. Each script line has tab-separated parts: kind, case,
    * statement, and often the source definition after "sour:". The statements move the source
    * toward the destination or the model: create when only the destination has a table, drop when
    * only the source has one. Returns null when the table has no visible difference and showEquals
    * is off.
    */
   private DynamicObject createEntryData(
      int rowIdx, DynamicObjectType entryType, CommandContext sCtx, CommandContext dCtx, CompareData compareData, Map<String, Table> modelTables, List<String> scriptList
   ) {
      boolean showEquals = (Boolean)this.getModel().getValue("cb_showequals");
      // When true, a destination that already equals the source produces no script even if it
      // differs from the model.
      boolean ignoreTargetEqModel = true;

      // Any exception while reading this option is logged, and the default true is kept.
      try {
         ignoreTargetEqModel = (Boolean)this.getModel().getValue("cb_ignoretargeteqmodel");
      } catch (Exception e) {
         this.logger.error("cb_ignoretargeteqmodel is not exist");
      }

      boolean ignoreUnicode = (Boolean)this.getModel().getValue("cb_ignoreunicode");
      boolean ignoreDefault = (Boolean)this.getModel().getValue("cb_ignoredefault");
      boolean ignoreIsNull = (Boolean)this.getModel().getValue("cb_ignoreisnull");
      // Always true in this method. It is passed to createColScript, where a source column that
      // already equals the model produces no script.
      boolean modelBased = true;
      boolean ignoreOracleSmallInt = true;
      DynamicObject row = new DynamicObject(entryType);
      row.set("id", rowIdx);
      row.set("seq", rowIdx);
      row.set("txt_tablename", compareData.getTableName());
      Table modelTable = modelTables.get(compareData.getTableName());
      Table sourTable = (Table)compareData.getsObject();
      boolean pkEquals = true;
      boolean sourIsUnicode = false;
      if (sCtx != null) {
         sourIsUnicode = this.hasUnicodeType(sCtx.getDbType());
      }

      boolean destIsUnicode = false;
      if (dCtx != null) {
         destIsUnicode = this.hasUnicodeType(dCtx.getDbType());
      }

      if (sourTable != null && sourTable.getPrimaryKey() != null) {
         if (sCtx != null && sCtx.getDbType() == DBType.Oracle) {
            sourTable.getPrimaryKey().setIgnoreCompareCluster(true);
         }

         row.set("txt_spk", sourTable.getPrimaryKey().getNumber() + "(" + String.join(",", sourTable.getPrimaryKey().getColNumbers()) + ")");
      }

      Table destTable = (Table)compareData.getdObject();
      if (destTable != null && destTable.getPrimaryKey() != null) {
         if (dCtx != null && dCtx.getDbType() == DBType.Oracle) {
            destTable.getPrimaryKey().setIgnoreCompareCluster(true);
         }

         row.set("txt_dpk", destTable.getPrimaryKey().getNumber() + "(" + String.join(",", destTable.getPrimaryKey().getColNumbers()) + ")");
      }

      if (modelTable != null && modelTable.getPrimaryKey() != null) {
         row.set("txt_pk", modelTable.getPrimaryKey().getNumber() + "(" + String.join(",", modelTable.getPrimaryKey().getColNumbers()) + ")");
      }

      // The name used in drop statements comes from the source table first, then the destination.
      // With neither table present, row becomes null and the whole block below is skipped.
      String tableName = "";
      if (sourTable != null) {
         tableName = sourTable.getNumber();
      } else if (destTable != null) {
         tableName = destTable.getNumber();
      } else {
         row = null;
      }

      if (row != null) {
         // Only the destination has the table, so its create statement is added with line breaks
         // removed to keep it on one script line. A separate primary-key line is added when the
         // table has a key.
         if (sourTable == null) {
            scriptList.add(
               "table sql \t create table: \t " + ScriptGenerator.createScriptGenerator().createTableSql(destTable).replace(System.lineSeparator(), "")
            );
            if (destTable.getPrimaryKey() != null) {
               String pkSql = this.genDestPKSql(destTable);
               if (StringUtils.isNotBlank(pkSql)) {
                  scriptList.add("PK sql \t create PK: \t " + pkSql);
               }
            }
         } else if (destTable == null) {
            // Only the source has the table, so a drop statement is the whole script for it.
            scriptList.add("table sql \t drop table: \t drop table " + tableName + ";");
         } else if (destTable.getPrimaryKey() != null) {
            // Any non-blank key statement marks the key as different, which keeps the row visible
            // even when no column or index row is left. A destination without a key has no key
            // statement to build, as for a destination-only table.
            List<String> pkSql = this.createPKScript(sourTable, destTable, modelTable, ignoreTargetEqModel, modelBased);

            for(String sql : pkSql) {
               if (StringUtils.isNotBlank(sql)) {
                  pkEquals = false;
                  scriptList.add(sql);
               }
            }
         }

         SubEntryProp subProp1 = (SubEntryProp)row.getDynamicObjectType().getProperty("subentryentity");
         DynamicObjectType subRowType1 = subProp1.getDynamicCollectionItemPropertyType();
         Map<String, DynamicObject> sub1RowMap = new HashMap<>(16);
         Map<String, Column> sourColMap = new HashMap<>(16);
         Map<String, Index> sourIdxMap = new HashMap<>(5);
         SubEntryProp subProp2 = (SubEntryProp)row.getDynamicObjectType().getProperty("subentryentity1");
         Map<String, DynamicObject> sub2RowMap = new HashMap<>(16);
         DynamicObjectType subRowType2 = subProp2.getDynamicCollectionItemPropertyType();
         Map<String, Column> modelCols = new HashMap<>(16);
         Map<String, Index> modelIndexes = new HashMap<>(16);
         if (modelTable != null) {
            for(Column col : modelTable.getColumns()) {
               modelCols.put(col.getNumber(), col);
            }

            for(Index idx : modelTable.getIndexes()) {
               modelIndexes.put(idx.getNumber(), idx);
            }
         }

         if (sourTable != null) {
            // rowNum is advanced twice per sub-row, so id and seq differ. For example, the first
            // column gets id 0 and seq 1 and the second gets 2 and 3. The index loop below
            // continues from the value the columns reach.
            int rowNum = 0;

            for(Column col : sourTable.getColumns()) {
               sourColMap.put(col.getNumber(), col);
               DynamicObject subRow1 = (DynamicObject)subRowType1.createInstance();
               subRow1.set("id", rowNum++);
               subRow1.set("seq", rowNum++);
               subRow1.set("txt_sfield", col.toString());
               Column modelCol = modelCols.get(col.getNumber());
               if (modelCol != null) {
                  subRow1.set("txt_field", modelCol.toString());
               }

               // Sub-rows are keyed by column number, so the destination pass below can find and
               // complete the row for a column that exists in both tables.
               sub1RowMap.put(col.getNumber(), subRow1);
            }

            for(Index idx : sourTable.getIndexes()) {
               sourIdxMap.put(idx.getNumber(), idx);
               DynamicObject subRow2 = (DynamicObject)subRowType2.createInstance();
               subRow2.set("id", rowNum++);
               subRow2.set("seq", rowNum++);
               subRow2.set("txt_sindex", idx.toString());
               Index modelIdx = modelIndexes.get(idx.getNumber());
               if (modelIdx != null) {
                  subRow2.set("txt_index", modelIdx.toString());
               }

               sub2RowMap.put(idx.getNumber(), subRow2);
            }
         }

         if (destTable != null) {
            // Destination-only column rows start after the source rows, which took two numbers
            // each, and advance rowNum as they do; the index loop later continues from there.
            int rowNum = (sub1RowMap.size() + sub2RowMap.size()) * 2;

            for(Column col : destTable.getColumns()) {
               Column sourCol = sourColMap.get(col.getNumber());
               // Removing matched names leaves only source-only columns in sourColMap, which
               // produce drop statements after the loop.
               sourColMap.remove(col.getNumber());
               boolean colEqual = false;
               if (sCtx != null && sCtx.getDbType() == DBType.Oracle && sourCol != null && sourCol.getDataType() == DataType.INT) {
                  sourCol.setSmallIntEqualInt(true);
               } else if (dCtx != null && dCtx.getDbType() == DBType.Oracle && col.getDataType() == DataType.INT) {
                  col.setSmallIntEqualInt(true);
               }

               if (col.equals(sourCol)) {
                  colEqual = true;
               }

               // A column already seen in the source keeps its row. A destination-only column gets
               // a new row that has no source text.
               DynamicObject subRow1 = sub1RowMap.get(col.getNumber());
               if (subRow1 == null) {
                  subRow1 = (DynamicObject)subRowType1.createInstance();
                  subRow1.set("id", rowNum++);
                  subRow1.set("seq", rowNum++);
                  sub1RowMap.put(col.getNumber(), subRow1);
               }

               subRow1.set("txt_dfield", col.toString());
               boolean sourEqualModel = false;
               Column modelCol = modelCols.get(col.getNumber());
               if (modelCol != null) {
                  if (!sourIsUnicode) {
                     modelCol.setIgnoreNChar(true);
                  }

                  if (modelCol.equals(sourCol)) {
                     sourEqualModel = true;
                  }

                  subRow1.set("txt_field", modelCol.toString());
               }

               // Because colEqual must be true for the whole test to pass, this removes the row
               // exactly when showEquals is off, source equals destination, and either
               // ignoreTargetEqModel is set or the source equals the model.
               if ((ignoreTargetEqModel || !colEqual || sourEqualModel) && !showEquals && colEqual) {
                  sub1RowMap.remove(col.getNumber());
               }

               // Same unicode handling as in createEntryDataV1: the unicode side ignores the N
               // prefix, and the row is dropped when the columns then match and the type agrees
               // with the model.
               if (sourCol != null && !showEquals && !colEqual && ignoreUnicode
                  && sourCol.getDataType().isCharOrTextType() && col.getDataType().isCharOrTextType() && sourIsUnicode != destIsUnicode) {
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

               // Inside this block the destination always exists, so column scripts are produced
               // only when the source table exists as well. A destination-only table is already
               // covered by its create statement.
               if (sourTable != null && destTable != null) {
                  List<String> sqlList = this.createColScript(sourCol, sourIsUnicode, col, destIsUnicode, modelCol, ignoreTargetEqModel, modelBased);

                  for(String sql : sqlList) {
                     if (StringUtils.isNotBlank(sql)) {
                        scriptList.add(sql);
                     }
                  }
               }
            }

            // Columns left in sourColMap exist only in the source and get an alter-table drop
            // statement. For example, an unmatched source column FX in table T gives "alter table
            // T drop column FX;".
            if (!sourColMap.isEmpty()) {
               for(String colNumber : sourColMap.keySet()) {
                  scriptList.add("column sql \t dest not exists, dest sql \t alter table " + tableName + " drop column " + colNumber + ";");
               }
            }

            for(Index idx : destTable.getIndexes()) {
               boolean idxEqual = false;
               Index sourIndex = sourIdxMap.get(idx.getNumber());
               sourIdxMap.remove(idx.getNumber());
               // As in createEntryDataV1, idxEqual is true only when showEquals is off, so the
               // removal below never happens with showEquals on.
               if (idx.equals(sourIndex) && !showEquals) {
                  idxEqual = true;
               }

               // Like the column rows, an index already listed from the source is completed here.
               // A destination-only index gets a new row numbered from the shared rowNum.
               DynamicObject subRow2 = sub2RowMap.get(idx.getNumber());
               if (subRow2 == null) {
                  subRow2 = (DynamicObject)subRowType2.createInstance();
                  subRow2.set("id", rowNum++);
                  subRow2.set("seq", rowNum++);
                  sub2RowMap.put(idx.getNumber(), subRow2);
               }

               subRow2.set("txt_dindex", idx.toString());
               boolean sourEqualModel = false;
               Index modelIdx = modelIndexes.get(idx.getNumber());
               if (modelIdx != null) {
                  if (modelIdx.equals(sourIndex)) {
                     sourEqualModel = true;
                  }

                  subRow2.set("txt_index", modelIdx.toString());
               }

               // Reduces to removing the row when showEquals is off, the indexes are equal, and
               // either ignoreTargetEqModel is set or the source equals the model.
               if ((ignoreTargetEqModel || !idxEqual || sourEqualModel) && !showEquals && idxEqual) {
                  sub2RowMap.remove(idx.getNumber());
               }

               // With a dictionary table the three-way rules of createIndexScript apply. Without
               // one, a differing index simply gets the destination's diff SQL against the source.
               if (modelTable != null) {
                  List<String> sqlList = this.createIndexScript(sourIndex, idx, modelIdx, ignoreTargetEqModel, modelBased);

                  for(String sql : sqlList) {
                     if (StringUtils.isNotBlank(sql)) {
                        scriptList.add(sql);
                     }
                  }
               } else if (!idx.equals(sourIndex)) {
                  String idxSql = idx.genDiffSql(sourIndex).replace(System.lineSeparator(), "");
                  if (StringUtils.isNotBlank(idxSql)) {
                     String sourString = sourIndex != null ? sourIndex.toString() : "";
                     String sql = "index sql \t model not exists, dest sql \t " + idxSql + " \t sour:" + sourString;
                     scriptList.add(sql);
                  }
               }
            }

            // source-only indexes that match the model are kept, the rest get a drop statement
            Iterator<Entry<String, Index>> iterator = sourIdxMap.entrySet().iterator();

            // Removing through the iterator lets the map shrink while it is being walked without a
            // concurrent modification error.
            while(iterator.hasNext()) {
               Entry<String, Index> entry = iterator.next();
               Index modelIdx = modelIndexes.get(entry.getKey());
               Index sourIndex = entry.getValue();
               if (sourIndex.equals(modelIdx)) {
                  iterator.remove();
               }
            }

            // Each remaining source-only index becomes one p_DropIdx line with the index and table
            // names upper-cased.
            if (!sourIdxMap.isEmpty()) {
               for(String sourIndex : sourIdxMap.keySet()) {
                  scriptList.add(
                     String.format("index sql \t dest not exists, dest sql \t EXEC p_DropIdx '%s', '%s';", sourIndex.toUpperCase(Locale.ENGLISH), tableName.toUpperCase())
                  );
               }
            }
         }

         // r is never advanced, so every add inserts at the front. The sub-rows end up in reverse
         // HashMap iteration order, not in column order.
         DynamicObjectCollection subEntryEntities1 = (DynamicObjectCollection)row.get("subentryentity");
         subEntryEntities1.clear();
         int r = 0;

         for(Entry<String, DynamicObject> entry : sub1RowMap.entrySet()) {
            subEntryEntities1.add(r, entry.getValue());
         }

         DynamicObjectCollection subEntryEntities2 = (DynamicObjectCollection)row.get("subentryentity1");
         r = 0;
         subEntryEntities2.clear();

         for(Entry<String, DynamicObject> entry : sub2RowMap.entrySet()) {
            subEntryEntities2.add(r, entry.getValue());
         }

         // Null tells updateView to leave this table out. Its script lines have still been added
         // to scriptList.
         if (pkEquals && subEntryEntities1.size() == 0 && subEntryEntities2.size() == 0 && !showEquals) {
            row = null;
         }
      }

      return row;
   }

   /**
    * Returns zero to two script lines for one destination column, which must not be null. Without
    * a model column, the destination's diff against the source is emitted unless the two are
    * equal. With a model but no source column, both the model's and the destination's add SQL are
    * emitted. With all three present, sourEqualsDest is computed before the N-prefix flags are
    * set. Nothing is emitted when the source equals the model (with modelBased) or equals the
    * destination. Otherwise the model SQL is emitted, plus the destination SQL when the
    * destination differs from the model.
    */
   private List<String> createColScript(
      Column sourCol, boolean sourIsUnicode, Column destCol, boolean destIsUnicode, Column modelCol, boolean ignoreTargetEqModel, boolean modelBased
   ) {
      List<String> sqlList = new ArrayList<>(2);
      String sourString = sourCol != null ? sourCol.toString() : "";
      if (modelCol == null) {
         if (sourCol != null && sourCol.equals(destCol)) {
            return sqlList;
         }

         String sql = destCol.genDiffSql(sourCol);
         if (StringUtils.isNotBlank(sql)) {
            sqlList.add("column sql \t model not exists, dest sql \t " + sql.replace(System.lineSeparator(), "") + " \t sour:" + sourString);
         }

         return sqlList;
      } else if (sourCol == null) {
         String sql = modelCol.genDiffSql(sourCol);
         if (StringUtils.isNotBlank(sql)) {
            sqlList.add("column sql \t sour not exists, 1. model sql \t " + sql.replace(System.lineSeparator(), ""));
         }

         sql = destCol.genDiffSql(sourCol);
         if (StringUtils.isNotBlank(sql)) {
            sqlList.add("column sql \t sour not exists, 2. dest sql \t " + sql.replace(System.lineSeparator(), ""));
         }

         return sqlList;
      } else {
         boolean sourEqualsDest = sourCol.equals(destCol);
         // For a non-unicode source, both the source and the model column ignore the N prefix, so
         // nvarchar in the model does not count as a difference from source varchar.
         sourCol.setIgnoreNChar(!sourIsUnicode);
         modelCol.setIgnoreNChar(!sourIsUnicode);
         boolean sourEqualsModel = sourCol.equals(modelCol);
         if (modelBased && sourEqualsModel) {
            return sqlList;
         } else if (sourEqualsDest) {
            return sqlList;
         } else {
            String colSql = modelCol.genDiffSql(sourCol);
            if (modelCol.equals(destCol)) {
               if (StringUtils.isNotBlank(colSql)) {
                  sqlList.add(
                     "column sql \t sour not equals dest and dest equals model, model sql \t "
                        + colSql.replace(System.lineSeparator(), "")
                        + " \t sour:"
                        + sourString
                  );
               }
            } else {
               if (StringUtils.isNotBlank(colSql)) {
                  sqlList.add(
                     "column sql \t sour not equals dest and not equals model, 1. model sql \t "
                        + colSql.replace(System.lineSeparator(), "")
                        + " \t sour:"
                        + sourString
                  );
               }

               // Only when the destination differs from the model is a second statement built from
               // the destination itself. That gives the maintainer both ways to move the source.
               colSql = destCol.genDiffSql(sourCol);
               if (StringUtils.isNotBlank(colSql)) {
                  sqlList.add(
                     "column sql \t sour not equals dest and not equals model, 2. dest sql \t "
                        + colSql.replace(System.lineSeparator(), "")
                        + " \t sour:"
                        + sourString
                  );
               }
            }

            return sqlList;
         }
      }
   }

   /**
    * Returns the primary-key script lines for a table present on both sides. It reads the
    * destination key straight away through pkIsStandardized, so the caller passes only a
    * destination table that has a primary key. Without a model, or with a model table that has no
    * key, the destination key is used, or a generated standard-named key when the destination name
    * fails validation. With a model key, the three-way result picks which of the model and
    * destination p_AlterPK statements to emit.
    */
   private List<String> createPKScript(Table sourTable, Table destTable, Table modelTable, boolean ignoreTargetEqModel, boolean modelBased) {
      List<String> sqlList = new ArrayList<>(2);
      boolean pkIsStandardized = this.pkIsStandardized(destTable);
      String sourString = "";
      if (sourTable != null && sourTable.getPrimaryKey() != null) {
         // sourString records the source key in p_AlterPK argument form. For example, key PK_A on
         // table T_A over columns X and Y with a cluster gives "'PK_A', 'T_A', 'X,Y', '1'".
         String clusterStr = sourTable.hasCluster() ? "1" : "0";
         sourString = String.format(
            "'%s', '%s', '%s', '%s'",
            sourTable.getPrimaryKey().getNumber(),
            sourTable.getNumber(),
            String.join(",", sourTable.getPrimaryKey().getColNumbers()),
            clusterStr
         );
      }

      if (modelTable == null || modelTable.getPrimaryKey() == null) {
         if (sourTable != null && sourTable.getPrimaryKey() != null && sourTable.getPrimaryKey().equals(destTable.getPrimaryKey())) {
            return sqlList;
         } else {
            // Keys that differ only in name are handled apart from real structural differences.
            boolean onlyNumberDiff = sourTable != null
               && sourTable.getPrimaryKey() != null
               && sourTable.getPrimaryKey().onlyNumberDifferent(destTable.getPrimaryKey());
            if (onlyNumberDiff) {
               if (pkIsStandardized) {
                  sqlList.add(
                     "PK sql \t model not exists, only pk name different, dest sql \t "
                        + this.genDestPKSql(destTable)
                        + " \t sour:"
                        + sourString
                  );
               } else {
                  // When the destination name is not standard but the source name is, the source
                  // is already in the standard form, so nothing is emitted.
                  if (sourTable != null && sourTable.getPrimaryKey() != null && this.pkIsStandardized(sourTable)) {
                     return sqlList;
                  }

                  String destPKSql = this.genStandardPKSql(destTable);
                  sqlList.add("PK sql \t model not exists, only pk name different, dest not standardized, auto gen dest sql \t " + destPKSql + " \t sour:" + sourString);
               }
            } else if (pkIsStandardized) {
               sqlList.add("PK sql \t sour not equals dest, model not exists, dest sql \t " + this.genDestPKSql(destTable) + " \t sour:" + sourString);
            } else {
               String destPKSql = this.genStandardPKSql(destTable);
               sqlList.add(
                  "PK sql \t sour not equals dest, model not exists, dest not standardized, auto gen dest sql \t " + destPKSql + " \t sour:" + sourString
               );
            }

            return sqlList;
         }
      } else if (sourTable != null && destTable.getPrimaryKey().equals(sourTable.getPrimaryKey())) {
         if (!ignoreTargetEqModel && !destTable.getPrimaryKey().equals(modelTable.getPrimaryKey())) {
            sqlList.add("PK sql \t sour equals dest not equals model \t " + this.genDestPKSql(modelTable) + " \t sour:" + sourString);
         }

         return sqlList;
      } else if (sourTable != null && sourTable.getPrimaryKey() != null && sourTable.getPrimaryKey().equals(modelTable.getPrimaryKey())) {
         sqlList.add("PK sql \t WARNING!!! sour not equals dest, sour equals model, dest sql \t " + this.genDestPKSql(destTable) + " \t sour:" + sourString);
         return sqlList;
      } else {
         boolean destOnlyNumberDiff = sourTable != null
            && sourTable.getPrimaryKey() != null
            && sourTable.getPrimaryKey().onlyNumberDifferent(destTable.getPrimaryKey());
         // From here on the source differs from both the destination and the model. The labels
         // tell whether only the key name differs, and a second statement from the destination is
         // added unless it equals the model.
         if (!destTable.getPrimaryKey().equals(modelTable.getPrimaryKey())) {
            boolean modelOnlyNumberDiff = sourTable != null
               && sourTable.getPrimaryKey() != null
               && sourTable.getPrimaryKey().onlyNumberDifferent(modelTable.getPrimaryKey());
            if (destOnlyNumberDiff) {
               if (modelOnlyNumberDiff) {
                  sqlList.add(
                     "PK sql \t sour and dest and model only pk name different, 1. model sql \t " + this.genDestPKSql(modelTable) + " \t sour:" + sourString
                  );
                  sqlList.add("PK sql \t sour and dest and model only pk name different, 2. dest sql \t " + this.genDestPKSql(destTable));
               } else {
                  sqlList.add(
                     "PK sql \t sour and dest only pk name different and sour not equals model, 1. model sql \t "
                        + this.genDestPKSql(modelTable)
                        + " \t sour:"
                        + sourString
                  );
                  sqlList.add("PK sql \t sour and dest only pk name different and sour not equals model, 2. dest sql \t " + this.genDestPKSql(destTable));
               }
            } else {
               sqlList.add("PK sql \t sour and dest not equals model, 1. model sql \t " + this.genDestPKSql(modelTable) + " \t sour:" + sourString);
               sqlList.add("PK sql \t sour and dest not equals model, 2. dest sql \t " + this.genDestPKSql(destTable));
            }
         } else {
            sqlList.add("PK sql \t dest equals model, dest sql \t " + this.genDestPKSql(destTable) + " \t sour:" + sourString);
         }

         return sqlList;
      }
   }

   /**
    * Returns the index script lines for one destination index, which must not be null. Without a
    * model index, a differing source index gets a p_DropIdx line, and a destination-only index
    * gets nothing here. With a model, the rules follow createColScript: nothing when the source
    * equals the model, and model and destination diff SQL when the destination differs from the
    * model.
    */
   private List<String> createIndexScript(Index sourIndex, Index destIndex, Index modelIndex, boolean ignoreTargetEqModel, boolean modelBased) {
      List<String> sqlList = new ArrayList<>(2);
      String sourString = sourIndex != null ? sourIndex.toString() : "";
      if (modelIndex == null) {
         if (destIndex.equals(sourIndex)) {
            return sqlList;
         }

         if (sourIndex != null) {
            sqlList.add(
               String.format(
                  "index sql \t sour not equals dest and not equals model, model sql \t EXEC p_DropIdx '%s', '%s';  \t sour: %s",
                  sourIndex.getNumber().toUpperCase(Locale.ENGLISH),
                  sourIndex.getTable().getNumber().toUpperCase(),
                  sourString
               )
            );
         }
      } else if (destIndex.equals(sourIndex)) {
         // Source equals destination, so only a model-driven change can be emitted, and only when
         // ignoreTargetEqModel is off.
         if (!ignoreTargetEqModel && !destIndex.equals(modelIndex)) {
            String sql = modelIndex.genDiffSql(sourIndex).replace(System.lineSeparator(), "");
            if (StringUtils.isNotBlank(sql)) {
               sqlList.add("index sql \t sour equals dest not equals model, model sql \t " + sql + " \t sour:" + sourString);
            }
         }
      } else {
         if (sourIndex != null && sourIndex.equals(modelIndex)) {
            return sqlList;
         }

         if (!destIndex.equals(modelIndex)) {
            String sql = modelIndex.genDiffSql(sourIndex).replace(System.lineSeparator(), "");
            if (StringUtils.isNotBlank(sql)) {
               sqlList.add("index sql \t sour not equals dest and not equals model, 1. model sql \t " + sql + " \t sour:" + sourString);
            }

            sql = destIndex.genDiffSql(sourIndex).replace(System.lineSeparator(), "");
            if (StringUtils.isNotBlank(sql)) {
               sqlList.add("index sql \t sour not equals dest and not equals model, 2. dest sql \t " + sql + " \t sour:" + sourString);
            }
         } else {
            sqlList.add(
               "index sql \t sour not equals dest and dest equals model, dest sql \t "
                  + destIndex.genDiffSql(sourIndex).replace(System.lineSeparator(), "")
                  + " \t sour:"
                  + sourString
            );
         }
      }

      return sqlList;
   }

   /**
    * Fills a sub-grid from the map, inserting each row at the front so the final order is the
    * reverse of the map's iteration order. Always returns true.
    */
   private boolean addEntryEntities(String entryKey, DynamicObject row, Map<String, DynamicObject> subRowMap) {
      DynamicObjectCollection subEntryEntities = (DynamicObjectCollection)row.get(entryKey);
      subEntryEntities.clear();

      for(Entry<String, DynamicObject> entry : subRowMap.entrySet()) {
         DynamicObject value = entry.getValue();
         subEntryEntities.add(0, value);
      }

      return true;
   }

   /**
    * Gets or creates the sub-row for a column, keyed by the source column number and falling back
    * to the destination's. When both are null it does nothing. A reused row keeps the id and seq
    * from when it was created, so rowNum applies only to new rows. For example, a column first
    * added from the source with rowNum 1 stays at 1 when the destination pass passes 5. Only the
    * non-null sides write their text fields, so earlier values are not cleared.
    */
   private void addSub1Row(int rowNum, Column sCol, Column dCol, Column modelCol, DynamicObjectType subRowType, Map<String, DynamicObject> subRowMap) {
      String colNumber = null;
      if (sCol != null) {
         colNumber = sCol.getNumber();
      } else {
         if (dCol == null) {
            return;
         }

         colNumber = dCol.getNumber();
      }

      DynamicObject subRow = subRowMap.get(colNumber);
      if (subRow == null) {
         subRow = (DynamicObject)subRowType.createInstance();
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

   /**
    * The index counterpart of addSub1Row: one row per index number, with the source, destination
    * and model text filled in as they are present.
    */
   private void addSub2Row(int rowNum, Index sindex, Index dindex, Index modelIndex, DynamicObjectType subRowType, Map<String, DynamicObject> subRowMap) {
      String indexNumber = null;
      if (sindex != null) {
         indexNumber = sindex.getNumber();
      } else {
         if (dindex == null) {
            return;
         }

         indexNumber = dindex.getNumber();
      }

      DynamicObject subRow = subRowMap.get(indexNumber);
      if (subRow == null) {
         subRow = (DynamicObject)subRowType.createInstance();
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
      String surl = (String)this.getModel().getValue("txt_surl");
      String durl = (String)this.getModel().getValue("txt_durl");
      return true;
   }

   /**
    * The type code is converted before the blank-URL check, so an unknown code throws even when no
    * URL is given. The URL's second colon-separated part must equal the type name ignoring case.
    * For example, "jdbc:oracle:thin" gives "oracle", which matches Oracle. A URL without any colon
    * fails on urlStrArray[1].
    */
   private CommandContext createSourCtx() {
      String sDbType = (String)this.getModel().getValue("combo_sdbtype");
      String surl = (String)this.getModel().getValue("txt_surl");
      String suser = (String)this.getModel().getValue("txt_suser");
      String spwd = (String)this.getModel().getValue("txt_spwd");
      DBType dbType = this.getDBType(sDbType);
      if (StringUtils.isBlank(surl)) {
         return null;
      } else {
         String[] urlStrArray = surl.split(":");
         if (!dbType.name().equalsIgnoreCase(urlStrArray[1])) {
            throw new RuntimeException(String.format("源数据库类型'%s'与url驱动定义不匹配。", dbType.name()));
         } else {
            return new CommandContext(this.getDBType(sDbType), surl, suser, spwd);
         }
      }
   }

   /**
    * Same rules as createSourCtx, applied to the destination fields.
    */
   private CommandContext createDestCtx() {
      String dDbType = (String)this.getModel().getValue("combo_ddbtype");
      String durl = (String)this.getModel().getValue("txt_durl");
      String duser = (String)this.getModel().getValue("txt_duser");
      String dpwd = (String)this.getModel().getValue("txt_dpwd");
      DBType dbType = this.getDBType(dDbType);
      if (StringUtils.isBlank(durl)) {
         return null;
      } else {
         String[] urlStrArray = durl.split(":");
         if (!dbType.name().equalsIgnoreCase(urlStrArray[1])) {
            throw new RuntimeException(String.format("目标数据库类型'%s'与url驱动定义不匹配。", dbType.name()));
         } else {
            return new CommandContext(this.getDBType(dDbType), durl, duser, dpwd);
         }
      }
   }

   /**
    * Maps the combo codes to database types: 2 Oracle, 3 SQLServer, 5 PostgreSQL, 6 MySQL, 11 DM,
    * 20 YasDB. Any other code throws. A null code throws as well, since a switch on a null string
    * fails.
    */
   private DBType getDBType(String type) {
      switch(type) {
         case "2":
            return DBType.Oracle;
         case "3":
            return DBType.SQLServer;
         case "5":
            return DBType.PostgreSQL;
         case "6":
            return DBType.MySQL;
         case "11":
            return DBType.DM;
         case "20":
            return DBType.YasDB;
         default:
            throw new RuntimeException("illegal database type");
      }
   }

   /**
    * Loads the dictionary schema used as the model as a map of upper-cased table name to Table.
    * Column rows are read first, then index rows, and a table is created for each new name. An
    * empty map is returned when any connection field is blank or a query fails, and the comparison
    * then runs without a model.
    */
   private Map<String, Table> queryDataDictionary() throws Exception {
      String dDbType = (String)this.getModel().getValue("combo_dictdbtype");
      String durl = (String)this.getModel().getValue("txt_dicturl");
      String duser = (String)this.getModel().getValue("txt_dictuser");
      String dpwd = (String)this.getModel().getValue("txt_dictpwd");
      if (!StringUtils.isBlank(dDbType) && !StringUtils.isBlank(durl) && !StringUtils.isBlank(duser) && !StringUtils.isBlank(dpwd)) {
         CommandContext ctx = new CommandContext(this.getDBType(dDbType), durl, duser, dpwd);
         DBMetaManager.getDBMetaManager(ctx.getDbType());
         String colSql = "select FTABLENAME, FCOLUMNNAME, FDATATYPE, FLENGTH, FPRECISION, FSCOLE, FDEFAULT, FALLOWNULL from T_DM_DICTCOLUMN";
         String idxSql = "select FTABLENAME, FINDEXNAME, FISCLUSTER, FISUNIQUE, FTYPE, FCOLUMNS from T_DM_DICTINDEX";
         Map<String, Table> tableMap = new HashMap<>(200);

         try {
            DBMetaManager.executeDB(ctx, colSql, null, rs -> {
               while(rs.next()) {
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
                  column.setDataType(DataType.valueOf(dataType));
                  column.setLength(length);
                  column.setPrecision(precision);
                  column.setScale(scale);
                  column.setAllowNull(allowNull);
                  // A single-space default in the dictionary is stored as no default.
                  if (" ".equals(defaultVal)) {
                     column.setDefaultValue(null);
                  } else {
                     column.setDefaultValue(defaultVal);
                  }

                  // Exceptions from addColumn are ignored, so one rejected column does not stop
                  // loading the rest.
                  try {
                     table.addColumn(column);
                  } catch (Exception e) {
                  }
               }

               return null;
            });
            DBMetaManager.executeDB(ctx, idxSql, null, rs -> {
               while(rs.next()) {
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
                  String[] cols = columns.split(",");
                  // FTYPE true marks the row as the primary key. Its comma-separated FCOLUMNS are
                  // trimmed, so "A, B" becomes the columns A and B.
                  if (type) {
                     PrimaryKey primaryKey = new PrimaryKey(idxName);
                     primaryKey.setCluster(isCluster);

                     for(String col : cols) {
                        primaryKey.addCol(col.trim());
                     }

                     table.setPrimaryKey(primaryKey);
                  } else {
                     Index index = new Index(idxName);
                     index.setNumber(idxName);
                     index.setCluster(isCluster);
                     index.setUnique(isUnique);

                     for(String col : cols) {
                        index.addColumn(col.trim(), true);
                     }

                     // As with columns, a rejected index is dropped without stopping the load.
                     try {
                        table.addIndex(index);
                     } catch (Exception e) {
                     }
                  }
               }

               return null;
            });
            return tableMap;
         } catch (Exception e) {
            // A connection or query failure is shown as a tip instead of being thrown.
            this.getView().showTipNotification("connect datamodel database error:" + e.getMessage());
            return new HashMap<>(0);
         }
      } else {
         return new HashMap<>(0);
      }
   }

   /**
    * Builds a p_AlterPK call from the table's own key. For example, key PK_A on table T_A over X
    * and Y without a cluster gives EXEC p_AlterPK 'PK_A', 'T_A', 'X,Y', '0';
    */
   @NotNull
   private String genDestPKSql(Table destTable) {
      return "EXEC p_AlterPK '"
         + destTable.getPrimaryKey().getNumber()
         + "', '"
         + destTable.getNumber()
         + "', '"
         + String.join(",", destTable.getPrimaryKey().getColNumbers())
         + "', '"
         + (destTable.getPrimaryKey().isCluster() ? "1" : "0")
         + "';";
   }

   /**
    * Builds a p_AlterPK call that keeps the key's columns and cluster flag but derives the key
    * name from the upper-cased table name. For example, T_BD_ITEM becomes PK_BD_ITEM, and ITEM
    * becomes PK_ITEM.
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
      return "EXEC p_AlterPK '" + pkName + "', '" + tableName + "', '" + cols + "', '" + clustered + "';";
   }

   /**
    * Sets the key's no-modified level to Error before validating, so that check counts against the
    * key. The name is standardized only when validation returns no Error items. The level stays
    * set on the key after this call.
    */
   private boolean pkIsStandardized(Table destTable) {
      boolean destPkStandardized = true;
      destTable.getPrimaryKey().setNoModifiedErrorLevel(MessageType.Error);
      List<ValidateResultItem> validateResultItemList = destTable.getPrimaryKey().validate();

      for(ValidateResultItem item : validateResultItemList) {
         if (item.getMessageType() == MessageType.Error) {
            destPkStandardized = false;
            break;
         }
      }

      return destPkStandardized;
   }

   /**
    * Only these four types report unicode char types. The result decides which side ignores the N
    * prefix when char columns are compared.
    */
   private boolean hasUnicodeType(DBType dbType) {
      switch(dbType) {
         case SQLServer:
         case Oracle:
         case DM:
         case OceanBase_Oracle:
            return true;
         default:
            return false;
      }
   }

   /**
    * Saves the script through the common temp-file cache and opens the returned URL in the view,
    * which hands the .sql file to the user.
    */
   private void exportFile(InputStream ins, String sqlFileName) {
      String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
      this.getView().openUrl(url);
   }
}
