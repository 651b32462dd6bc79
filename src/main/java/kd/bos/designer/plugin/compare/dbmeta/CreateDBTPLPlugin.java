/*
 * Copies one database's table structure and data into another and compares per-table row counts,
 * driven by toolbar buttons on a form. Both connections are built from form fields by
 * createSourCtx and createDestCtx; each action rebuilds them, so the form values read at click
 * time decide the databases. Creating tables and importing data first show a confirmation, and the
 * real work runs in confirmCallBack. Comparing data runs straight from the click and fills the
 * form's entry grid. Every long action turns off the request's automatic timeout and restores the
 * previous setting in a finally block.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.NClob;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.manager.CommandContext;
import kd.bos.datamodel.manager.CompareTable;
import kd.bos.datamodel.manager.DBMetaManager;
import kd.bos.datamodel.manager.IDBMetaManager;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.utils.PDMCompare;
import kd.bos.datamodel.pdm.utils.PDMCompare.CompareData;
import kd.bos.db.DBType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.TransUtil;

public class CreateDBTPLPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the keys handled in itemClick do anything; other registered keys fall through to
		// the default case.
		addItemClickListeners(new String[]{"toolbarap", "bar_createtable", "bar_importdata", "bar_comparedata"});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Create and import are destructive, so they only open an OK/Cancel confirm whose callback
		// id is matched in confirmCallBack; compare only reads, so it runs at once.
		switch(key) {
		case "bar_createtable":
			this.getView().showConfirm("创建表将按基准表结构在新建库创建表，新建库已有表可能会被删除，请确保新建库为空库。确认是否执行创建表？",
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("CreateTablesCallback"));
			break;
		case "bar_importdata":
			this.getView().showConfirm("导入数据是从基准库复制所有表的数据到新建库，需确保新建库所有表为空表，确认是否导入数据？",
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("ImportDataCallback"));
			break;
		case "bar_comparedata":
			compareData();
			this.getView().showMessage("数据比较完成。");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String actionId = messageBoxClosedEvent.getCallBackId();
		// The previous timeout flag is saved so the finally block can put it back even when the
		// action throws; the inner methods do the same save/restore again.
		RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
		boolean autoTimeOut = requestTimeoutContext.isAutomaticTimeout();
		try {
		    requestTimeoutContext.setAutomaticTimeout(false);
			switch(actionId) {
			case "CreateTablesCallback":
				// Only OK or Yes runs the action; Cancel or closing the box does nothing.
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes || messageBoxClosedEvent.getResult() == MessageBoxResult.OK) {
					destDBCreateTables();
					this.getView().showMessage("数据表创建完成。");
				}
				break;
			case "ImportDataCallback":
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes || messageBoxClosedEvent.getResult() == MessageBoxResult.OK) {
					importData();
					this.getView().showMessage("数据导入完成。");
				}
				break;
			}
		} finally {
			requestTimeoutContext.setAutomaticTimeout(autoTimeOut);
		}
	}
	
	private CommandContext createSourCtx() {
		String sDbType = (String)this.getModel().getValue("combo_sdbtype");
		String surl = (String)this.getModel().getValue("txt_surl");
		String suser = (String)this.getModel().getValue("txt_suser");
		String spwd = (String)this.getModel().getValue("txt_spwd");
		// The combo code is mapped before the blank check, so an unknown code throws even when the
		// URL is empty.
		DBType dbType = getDBType(sDbType);
		if (StringUtils.isBlank(surl)) {
			return null;
		}
		String[] urlStrArray = surl.split(":");
		if (!dbType.name().equalsIgnoreCase(urlStrArray[1])) {
			throw new RuntimeException(String.format("源数据库类型'%s'与url驱动定义不匹配。", dbType.name()));
		}
		
		return new CommandContext(getDBType(sDbType), surl, suser, spwd);
	}
	
	private CommandContext createDestCtx() {
		String dDbType = (String)this.getModel().getValue("combo_ddbtype");
		String durl = (String)this.getModel().getValue("txt_durl");
		String duser = (String)this.getModel().getValue("txt_duser");
		String dpwd = (String)this.getModel().getValue("txt_dpwd");
		DBType dbType = getDBType(dDbType);
		if (StringUtils.isBlank(durl)) {
			return null;
		}
		String[] urlStrArray = durl.split(":");
		if (!dbType.name().equalsIgnoreCase(urlStrArray[1])) {
			throw new RuntimeException(String.format("目标数据库类型'%s'与url驱动定义不匹配。", dbType.name()));
		}
		
		return new CommandContext(getDBType(dDbType), durl, duser, dpwd);
	}
	
	/**
	 * Maps the combo's stored code to a DBType, for example "6" to MySQL; any other code throws
	 * instead of returning null.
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
		}
		throw new RuntimeException("illegal database type");
	}
	
	/**
	 * Builds creation DDL from the source database's tables and either runs it on the destination
	 * or, when the only-output box is ticked, downloads it as a script. Both URLs must be filled
	 * even in script mode.
	 */
	private void destDBCreateTables() {
		CommandContext sctx = this.createSourCtx();
		CommandContext dctx = this.createDestCtx();
		if (sctx == null) {
			throw new KDBizException("创建表基准库URL不能空。");
		}
		IDBMetaManager sourDBMetaManager = DBMetaManager.getDBMetaManager(sctx.getDbType());
		
		if (dctx == null) {
			throw new KDBizException("创建表新建库URL不能空。");
		}
		// An unset checkbox value is null, which counts as false.
		boolean onlyOutputSql = false;
		Object onlyOutputSqlParam = this.getModel().getValue("cb_onlyoutputsql");
		if (onlyOutputSqlParam != null) {
			onlyOutputSql = (boolean)onlyOutputSqlParam;
		}
		StringBuilder sqlScript = new StringBuilder(200);
		
		RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
		boolean autoTimeOut = requestTimeoutContext.isAutomaticTimeout();
		try {
		    requestTimeoutContext.setAutomaticTimeout(false);
			if (sourDBMetaManager != null) {
				// Comparing against an empty list means the diff is taken against nothing, so the
				// generated SQL describes the source tables as they are.
				Collection<Table> destTableList = new ArrayList<Table>(0);
				Collection<Table> sourTableList = sourDBMetaManager.queryAllTables(sctx);
				PDMCompare pdmCompare = new PDMCompare();
				pdmCompare.compareTables(destTableList, sourTableList);
				List<CompareData> compareDataList = pdmCompare.getCompareDataList();
				for (CompareData compareData : compareDataList) {
					CompareTable compareTable = new CompareTable((Table)compareData.getsObject(), (Table)compareData.getdObject(), null);
					compareTable.genDiffSql();
					List<String> sqls = compareTable.getSql();
					for (String sql : sqls) {
						// Script mode keeps the SQL untranslated; direct mode translates each
						// statement for the destination type before running it.
						if (onlyOutputSql) {
							sqlScript.append(sql).append(System.lineSeparator());
						} else {
							int dbType = dctx.getDbType().getValue();
							String ksql = TransUtil.translate(sql, dbType);
							//这些库翻译后可能存在多段SQL，需要分段执行
							if (dbType == 1 || dbType == 9 || dbType == 6 || dbType == 17 || dbType == 19) {
								String[] multiSqls = ksql.split("\r\n");
								if (multiSqls.length == 3 && multiSqls[0].startsWith("CREATE PROCEDURE ") && multiSqls[1].startsWith("CALL ") && multiSqls[2].startsWith("DROP PROCEDURE ")) {
									for(int i = 0 ; i < multiSqls.length; i++)
									{
										DBMetaManager.executeDB(dctx, multiSqls[i]);
									}
								}else {
									DBMetaManager.executeDB(dctx, ksql);
								}
							} else {
								DBMetaManager.executeDB(dctx, ksql);
							}
						}
					}
				}
			}
			if (onlyOutputSql) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				// The file name joins the source user and a yyyyMMddHHmmss stamp, so repeated
				// exports by one user get distinct names.
				String sqlFileName = "DB_CreateTable_" + sctx.getUser() + "_" + dateFormat.format(new Date());
				try (InputStream ins = new ByteArrayInputStream(sqlScript.toString().getBytes(StandardCharsets.UTF_8))) {
					this.exportFile(ins, sqlFileName);
		        } catch (Exception e) {
		        	throw new KDException(e, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
		        }
			}
		}  catch (Exception e) {
			// Every failure, including the download KDException above, is rewrapped as a
			// KDBizException that keeps the original message.
			throw new KDBizException(e, BosErrorCode.bOS, e.getMessage());
		} finally {
			requestTimeoutContext.setAutomaticTimeout(autoTimeOut);
		}
	}
	
	/**
	 * Copies rows for each destination table that has a same-named source table holding every
	 * destination column. Tables that lack a source match or a column are skipped and listed in
	 * one notification at the end.
	 */
	private void importData() {
		CommandContext sctx = this.createSourCtx();
		CommandContext dctx = this.createDestCtx();
		if (sctx == null) {
			throw new KDBizException("导入数据源库URL不能空。");
		}
		IDBMetaManager sourDBMetaManager = DBMetaManager.getDBMetaManager(sctx.getDbType());
		if (dctx == null) {
			throw new KDBizException("导入数据目标库URL不能空。");
		}
		IDBMetaManager destDBMetaManager = DBMetaManager.getDBMetaManager(dctx.getDbType());
		
		RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
		boolean autoTimeOut = requestTimeoutContext.isAutomaticTimeout();
		try {
		    requestTimeoutContext.setAutomaticTimeout(false);
		    Collection<Table> sourTableList = sourDBMetaManager.queryAllTables(sctx);
			Collection<Table> destTableList = destDBMetaManager.queryAllTables(dctx);
			List<String> sourNotMatchedTableList = new ArrayList<>(10);
			// Source tables are keyed by name; a duplicate name keeps the last one.
			Map<String, Table> sourTableMap = new HashMap<>(sourTableList.size());
			for (Table table : sourTableList) {
				sourTableMap.put(table.getNumber(), table);
			}
			Iterator<Table> destTableIterator = destTableList.iterator();
			while (destTableIterator.hasNext()) {
				Table destTable = destTableIterator.next();
				
				Table sourTable = sourTableMap.get(destTable.getNumber());
				if (sourTable == null) {
					sourNotMatchedTableList.add(destTable.getNumber());
					continue;
				}
				StringBuilder insertSqlBuilder = new StringBuilder();
				StringBuilder insertValues = new StringBuilder();
				StringBuilder selectSqlBuilder = new StringBuilder();
				// Columns come from the destination table in its order, and the SELECT uses the
				// same names, so value i of each row fills placeholder i. For columns id and name
				// on table t this gives "INSERT INTO t (id,name) VALUES (?,?)" and "SELECT id,name
				// FROM t". The first column is read with get(0), so the table needs at least one
				// column.
				insertSqlBuilder.append("INSERT INTO ").append(destTable.getNumber()).append(" (");
				Column destColFirst = destTable.getColumns().get(0);
				insertSqlBuilder.append(destColFirst.getNumber());
				insertValues.append("?");
				selectSqlBuilder.append("SELECT ");
				selectSqlBuilder.append(destColFirst.getNumber());
				Map<String, Column> destColMap = new HashMap<>(destTable.getColumns().size());
				destColMap.put(destColFirst.getNumber(), destColFirst);
				for (int i = 1; i < destTable.getColumns().size(); i++) {
					Column destCol = destTable.getColumns().get(i);
					destColMap.put(destCol.getNumber(), destCol);
					insertSqlBuilder.append(",").append(destCol.getNumber());
					insertValues.append(",?");
					selectSqlBuilder.append(",").append(destCol.getNumber());
				}
				insertSqlBuilder.append(") VALUES (").append(insertValues).append(")");
				selectSqlBuilder.append(" FROM ").append(sourTable.getNumber());
				boolean isMatched = true;
				for (Column destCol : destTable.getColumns()) {
					// A table is listed at most once here thanks to the break; extra source
					// columns do not matter, only missing ones.
					if (sourTable.getColumns().stream().noneMatch(col -> col.getNumber().equals(destCol.getNumber()))) {
						sourNotMatchedTableList.add(destTable.getNumber());
						isMatched = false;
						break;
					}
				}
				if (isMatched) {
					// All source rows of the table are held in memory, then written by one batch
					// call.
					List<Object[]> params = new ArrayList<>(16);
					DBMetaManager.executeDB(sctx, selectSqlBuilder.toString(), null, rs -> {
						while (rs.next()) {
							Object[] param = new Object[destTable.getColumns().size()];
							for (int i = 0; i < destTable.getColumns().size(); i++) {
								Column destCol = destTable.getColumns().get(i);
								Object val = rs.getObject(destCol.getNumber());
								// Large objects are turned into plain values, a String for NClob
								// and a byte array for Blob, so the batch insert can bind them.
								if (val instanceof NClob) {
									param[i] = ((NClob)val).getSubString(1, (int)((NClob)val).length());
								} else if (val instanceof Blob) {
									byte[] blob = ((Blob)val).getBytes(1, (int)((Blob)val).length());
									InputStream is = ((Blob)val).getBinaryStream();
									byte[] blobBytes = readAllBytes(is);
									is.close();
									param[i] = blobBytes; 
								} else {
									param[i] = val;
								}
							}
							params.add(param);
						}
						return null;
					});
					DBMetaManager.executeBatch(dctx, insertSqlBuilder.toString(), params);
				}
				// The finished or skipped table is removed from the destination list as the loop
				// goes.
				destTableIterator.remove();
			}
			if (!sourNotMatchedTableList.isEmpty()) {
				this.getView().showTipNotification(String.format("以下表在基准库不存在或缺少字段，未导入数据：%s", String.join(",", sourNotMatchedTableList)));
			}
		}  catch (Exception e) {
			throw new KDBizException(e, BosErrorCode.bOS, e.getMessage());
		} finally {
			requestTimeoutContext.setAutomaticTimeout(autoTimeOut);
		}
	}
	
	/**
	 * Compares every table of the two databases and shows the result in the grid. With comparePk
	 * false, the row counts are compared.
	 */
	private void compareData() {
		boolean comparePk = false; // 可按行数或主键比较，目前使用count方案
		CommandContext sctx = this.createSourCtx();
		CommandContext dctx = this.createDestCtx();
		if (sctx == null) {
			throw new KDBizException("比较数据基准库URL不能空。");
		}
		IDBMetaManager sourDBMetaManager = DBMetaManager.getDBMetaManager(sctx.getDbType());
		if (dctx == null) {
			throw new KDBizException("比较数据新建库URL不能空。");
		}
		int zeroCount = 0;
		Map<String, Integer[]> tabDataCount = new HashMap<>(10);
		IDBMetaManager destDBMetaManager = DBMetaManager.getDBMetaManager(dctx.getDbType());
		RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
		boolean autoTimeOut = requestTimeoutContext.isAutomaticTimeout();
		try {
			requestTimeoutContext.setAutomaticTimeout(false);
			if (comparePk) {
				Map<String, Set<String>> sourTabDataPK = getTabDataPK(sctx, sourDBMetaManager);
				int sourCount = sourTabDataPK.size();
				Map<String, Set<String>> destTabDataPK = getTabDataPK(dctx, destDBMetaManager);
				int destCount = destTabDataPK.size();
				Iterator<Entry<String, Set<String>>> sourTableIterator = sourTabDataPK.entrySet().iterator();
				while (sourTableIterator.hasNext()) {
					int notEqualCount = 0;
					Entry<String, Set<String>> entry = sourTableIterator.next();
					String tabName = entry.getKey();
					Set<String> spks = entry.getValue();
					Set<String> dpks = destTabDataPK.get(tabName);
					// In key mode a table missing from the destination records its source key
					// count with a null destination value.
					if (dpks == null) {
						tabDataCount.put(tabName, new Integer[]{entry.getValue().size(), null});
					} else {
						if (dpks.size() == 0 && spks.size() == 0) {
							zeroCount++;
						} else {
							// Each source key is removed from both sets, so what stays in dpks
							// afterwards is the keys only the destination has. The pair stored is
							// the missing count and that count plus those extra keys.
							Iterator<String> sIterator = spks.iterator();
							while (sIterator.hasNext()) {
								String pk = sIterator.next();
								if (!dpks.contains(pk)) {
									notEqualCount++;
								}
								sIterator.remove();
								dpks.remove(pk);
							}
							if (notEqualCount > 0) {
								tabDataCount.put(tabName, new Integer[]{notEqualCount, notEqualCount + dpks.size()});
							}
						}
					}
					sourTableIterator.remove();
					destTabDataPK.remove(tabName);
				}
				int equalsCount = sourCount - tabDataCount.size();
				updateView(tabDataCount, sourCount, destCount, equalsCount, zeroCount);
			} else {
				Map<String, Integer> sourTabDataCount = getTabDataCount(sctx, sourDBMetaManager);
				int sourCount = sourTabDataCount.size();
				Map<String, Integer> destTabDataCount = getTabDataCount(dctx, destDBMetaManager);
				int destCount = destTabDataCount.size();
				Iterator<Entry<String, Integer>> sourTableIterator = sourTabDataCount.entrySet().iterator();
				while(sourTableIterator.hasNext()) {
					Entry<String, Integer> entry = sourTableIterator.next();
					String tabName = entry.getKey();
					Integer scount = entry.getValue();
					Integer dcount = destTabDataCount.get(tabName);
					// equals is used because a table absent from the destination gives a null
					// dcount, which then counts as different.
					if (!scount.equals(dcount)) {
						tabDataCount.put(tabName, new Integer[]{scount, dcount});
					} else {
						// A table with zero rows on both sides counts as equal and also as empty.
						if (scount == 0) {
							zeroCount++;
						}
					}
					sourTableIterator.remove();
					destTabDataCount.remove(tabName);
				}
				// This must run before destination-only tables are added below. Example: source
				// {a:5, b:0, c:3} and destination {a:5, b:0, d:2} give equal 2 (a, b), empty 1
				// (b), then c as [3,null] and d as [0,2], so different is 2.
				int equalsCount = sourCount - tabDataCount.size();
				for (Entry<String, Integer> entry : destTabDataCount.entrySet()) {
					String tabName = entry.getKey();
					tabDataCount.put(tabName, new Integer[]{0, entry.getValue()});
				}
				updateView(tabDataCount, sourCount, destCount, equalsCount, zeroCount);
			}
		}  catch (Exception e) {
			throw new KDBizException(e, BosErrorCode.bOS, e.getMessage());
		} finally {
			requestTimeoutContext.setAutomaticTimeout(autoTimeOut);
		}
	}
	
	private void updateView(Map<String, Integer[]> tabDataCount, int sourCount, int destCount, int equalsCount, int zeroCount) {
		Label label = this.getView().getControl("lab_desc");
		// The different count is the map size, which includes tables found on only one side.
		label.setText(String.format("基准库共 %s 表，新建库共 %s 表，其中相同 %s 张，无数据 %s 张，不同 %s 张", sourCount, destCount, equalsCount, zeroCount, tabDataCount.size()));
		// Old rows are cleared so each compare replaces the grid rather than adding to it.
		this.getModel().deleteEntryData("entryentity");
		EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperty("entryentity");
		DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
		DynamicObjectCollection entryEntities = new DynamicObjectCollection(entryType, null);
		int rowIdx = 0;
		for (Entry<String, Integer[]> entry : tabDataCount.entrySet()) {
			String tableName = entry.getKey();
			Integer[] counts = entry.getValue();
			DynamicObject row = new DynamicObject(entryType);
			// Rows are numbered from 0 for both id and seq, in the map's iteration order, which is
			// not sorted by name.
			row.set("id", rowIdx);
			row.set("seq", rowIdx);
			row.set("txt_tablename", tableName);
			// A missing count shows as the text "null" rather than an empty cell.
			row.set("txt_scount", counts[0] == null ? "null" : counts[0]);
			row.set("txt_dcount", counts[1] == null ? "null" : counts[1]);

			if (row != null) {
				entryEntities.add(row);
				rowIdx++;
			}
		}
		// All rows are inserted at once at index 0, then the grid control is refreshed so the
		// client sees them.
		this.getModel().batchInsertEntryRow(entryProp, 0, entryEntities);
		this.getView().updateView("entryentity");
	}
	
	/**
	 * Runs one count query per table and keys the result by table name; a query that returns no
	 * row counts as 0.
	 */
	private Map<String, Integer> getTabDataCount(CommandContext ctx, IDBMetaManager dBMetaManager) throws Exception {
		Collection<Table> tableList = dBMetaManager.queryAllTables(ctx);
		Map<String, Integer> tabDataCount = new HashMap<>(16);
		Iterator<Table> tableIterator = tableList.iterator();
		while (tableIterator.hasNext()) {
			Table table = tableIterator.next();
			String countSql = "select count(1) from " + table.getNumber();
			DBMetaManager.executeDB(ctx, countSql, null, rs -> {
				int count = 0;
				if(rs.next()) {
					count = rs.getInt(1);
				}
				tabDataCount.put(table.getNumber(), count);
				return null;
			});
		}
		return tabDataCount;
	}
	
	/**
	 * Tables without a primary key are left out of the map. Each row's key values are joined with
	 * "||" after every column; for example key values 1 and A give "1||A||", and a null value
	 * gives "null||".
	 */
	private Map<String, Set<String>> getTabDataPK(CommandContext ctx, IDBMetaManager dBMetaManager) throws Exception {
		Collection<Table> tableList = dBMetaManager.queryAllTables(ctx);
		Map<String, Set<String>> tabDataPK = new HashMap<>(16);
		Iterator<Table> tableIterator = tableList.iterator();
		while (tableIterator.hasNext()) {
			Table table = tableIterator.next();
			if (table.getPrimaryKey() != null && table.getPrimaryKey().getColNumbers().size() > 0) {
				String countSql = "select " + String.join(",", table.getPrimaryKey().getColNumbers()) + " from " + table.getNumber();
				DBMetaManager.executeDB(ctx, countSql, null, rs -> {
					Set<String> pkValSet = new HashSet<>(10);
					while (rs.next()) {
						StringBuilder pk = new StringBuilder(); 
						for (String col : table.getPrimaryKey().getColNumbers()) {
							if (col != null) {
								pk.append(rs.getObject(col)).append("||");
							}
						}
						pkValSet.add(pk.toString());
					}
					tabDataPK.put(table.getNumber(), pkValSet);
					return null;
				});
			}
		}
		return tabDataPK;
	}
	
	/**
	 * Reads in 1024-byte chunks until read returns -1; the stream is left open for the caller to
	 * close.
	 */
	private static byte[] readAllBytes(InputStream inputStream) throws IOException {       //读取输入流的全部字节
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();                 
        byte[] data = new byte[1024];
        int nRead;
        while ((nRead = inputStream.read(data, 0, data.length)) != -1)
        {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
	}
	
	/**
	 * Returns true for DM, Oracle, OceanBase in Oracle mode and SQLServer, and false for every
	 * other type.
	 */
	private boolean hasUnicodeType(DBType dbType){
		switch(dbType){
		case DM:
		case Oracle:
		case OceanBase_Oracle://OB租户是oracle模式
		case SQLServer:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Stores the script stream in the temp file cache and opens the returned URL, which makes the
	 * browser download the file.
	 */
	private void exportFile(InputStream ins, String sqlFileName) {

		String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsUrl(sqlFileName, ins, 5000);
		// 打开url，下载文件
		this.getView().openUrl(url);
	}
}
