/*
 * Backs the form that edits one physical data model table: base info, columns, indexes and primary
 * key are held in entry grids, filled from a serialized table passed in by the parent page and
 * sent back to it on confirm. afterCreateNewData deserializes the passed map into a TableAp and
 * fills the grids; buildTableInfo does the reverse, and must run getColumns(true) before the index
 * and key builders because they read the column-name-to-id map it caches. Index and key rows refer
 * to columns by name in comma-joined strings, while the saved model refers to them by column id,
 * kept stable through JSON maps held in hidden fields. propertyChanged keeps those strings in step
 * as columns are renamed, ticked as keys or removed, and logs every changed element in the parent
 * page's MODIFIEDPROP cache, which btnOk reads to flag modified elements before validating,
 * serializing and returning the result.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.datamodel.meta.element.BaseControl;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMClientMetadata;
import kd.bos.datamodel.model.validator.IValidateResult;
import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResult;
import kd.bos.datamodel.model.validator.ValidateResultItem;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PDMValidator;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;
import kd.bos.designer.table.AbstractValidator;
import kd.bos.designer.table.ColumnValidator;
import kd.bos.designer.table.IndexValidator;
import kd.bos.designer.table.ValidatorResult;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.AbstractMetadataSerializer;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.mvc.SessionManager;

/**
 * 物理模型数据表编辑
 */
public class TablePlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * 列标识
     */
    private static final String COLUMN = "column";

    private static final String TAB_AP = "tabap";

    /**
     * 实体标识
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Grid keys are the tab key plus ENTRY_ENTITY, so tab column gives columnentryentity, tab
     * index gives indexentryentity and tab primarykey gives primarykeyentryentity; itemClick and
     * propertyChanged build grid keys this way from the cached tab.
     */
    private static final String COLUMN_ENTRYENTITY = "columnentryentity";
    private static final String INDEX_ENTRYENTITY = "indexentryentity";
    private static final String PRIMARY_ENTRYENTITY = "primarykeyentryentity";

    /**
     * 字段标识
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String COLUMN_TYPE = "columntype";
    private static final String LENGTH = "length";
    private static final String PRECISION = "precision";
    private static final String ISNOTNULL = "isnotnull";
    private static final String DEFAULT = "default";
    private static final String ISPRIMARYKEY = "isprimarykey";
    /**
     * 索引标识
     */
    private static final String INDEX_ID = "indexid";
    private static final String INDEX_NAME = "indexname";
    private static final String INDEX_NUMBER = "indexnumber";
    private static final String TABLE_NAME = "tablename";
    private static final String UNIQUE = "unique";
    private static final String INDEX_CLUSTER = "indexcluster";
    /**
     * Index rows keep their columns as names joined by commas; when edited here they are wrapped
     * in a leading and trailing comma, e.g. ,FA,FB, and getIndexRefColumnAps strips both ends
     * before splitting.
     */
    private static final String INDEX_COLUMNS = "index_columns";
    /**
     * Hidden field holding JSON that maps a column id to the id of the index reference element
     * loaded for it, so references that survive an edit keep their ids when the table is rebuilt.
     */
    private static final String REF_MAPPING = "refidmapping";
    /**
     * 主键标识
     */
    private static final String INDEX_CURRENT_ROW = "indexCurrentRow";
    private static final String PRIMARYKEY_ID = "primarykeyid";
    private static final String PRIMARYKEY_NAME = "primarykeyname";
    private static final String PRIMARYKEY_NUMBER = "primarykeynumber";
    /**
     * Primary key columns are names joined by commas with no surrounding commas, e.g. FA,FB; the
     * key grid only ever uses row 0.
     */
    private static final String PRIMARYKEY_COLUMNS = "primarykeycolumns";
    private static final String NEW_ENTRY = "newentry";
    private static final String COPY = "copy";
    /**
     * Page cache key holding the selected tab key; tabSelected writes it and itemClick and
     * propertyChanged read it to find the active grid.
     */
    private static final String CURRENT_TAB = "currentTab";
    private static final String BTN_OK = "btnok";
    private static final String PARAM = "param";
    private static final String MODEL_TYPE = "PhysicalDataModel";
    private static final String BOS_MODELASSET_COLUMN = "bos_modelasset_column";
    private static final String COLUMN_CALL_BACK = "columnCallBack";
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";
    private static final String BOS_MODELASSET_DEFAULT = "bos_modelasset_default";
    private static final String DEFAULT_CALL_BACK = "defaultCallBack";
    /**
     * Cache keys written by convertParam: TABLE_ID becomes the parent id of every column, index
     * and key element, and TABLE_INFO keeps the incoming table map as JSON for buildTableInfo.
     */
    private static final String TABLE_ID = "tableId";
    private static final String TABLE_INFO = "tableInfo";
    /**
     * Hidden field with the same role as REF_MAPPING, mapping column id to reference id for the
     * primary key.
     */
    private static final String PRIMARY_MAPPING = "primarymapping";
    private static final String KING_DEE = "kingdee";
    /**
     * Prefix of generated column names, upper-cased by getColumnNumber.
     */
    private static final String FFIELD = "ffield_";
    private static final String TABLE_NUMBER="tablenumber";
    private static final String TB_NAME="tbname";
    private static final String DESCRIPTION="description";
    private static final String TABLENAME="table_name";
    private static final String CODE_EDIT_AP="codeeditap";
    private static final String DDL="ddl";
    private static final String PRIMARY_CLUSTER="primarycluster";
    private static final String INDEX="index";
    private static final String BASEINFO="baseinfo";
    private static final String PRIMARY_KEY="primarykey";
    private static final String DELETE_ENTRY="deleteentry";
    private static final String COLUMN_DESCRIPTION="columndescription";
    /**
     * Suffix added to the name and number of a copied column before they are cut to 30 characters.
     */
    private static final String COLUMN_COPY="_COPY";

    @Override
    public void initialize() {
        // Stores false under this page cache key before any data is loaded; this class never reads
        // it back.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow","false");
    }

    @Override
    public void registerListener(EventObject e) {
        // The tab control feeds both tab switches (tabSelected) and toolbar operations
        // (itemClick); the btnok and default buttons reach click.
        Tab tab = this.getView().getControl(TAB_AP);
        tab.addTabSelectListener(this);
        tab.addItemClickListener(this);
        addClickListeners(BTN_OK, DEFAULT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
       // Called directly so CURRENT_TAB holds baseinfo before any property change or toolbar click
       // arrives; otherwise the cached tab would be null and grid keys would be built from it.
       this.tabSelected(new TabSelectEvent(this, BASEINFO));
        ComboEdit dataTypeEdit = this.getControl(COLUMN_TYPE);
        DataType[] dataTypes = DataType.values();
        List<ComboItem> itemList = new ArrayList<>(10);
        // Column type choices come from DataType: CLOB is left out, BLOB and NCLOB get a suffixed
        // caption, and each value is the enum's numeric value as a string, which getColumnType and
        // handleColumnDefault parse back to a number.
        Arrays.stream(dataTypes).forEach(dataType -> {
            if(DataType.CLOB != dataType){
                String name ;
                if(DataType.BLOB == dataType){
                    name = dataType.name() + "(IMAGE)";
                }else if(DataType.NCLOB == dataType){
                    name = dataType.name() + "(NTEXT)";
                }else {
                    name = dataType.name();
                }
                itemList.add(new ComboItem(new LocaleString(name), String.valueOf(dataType.getValue())));
            }
        });
        // Choices are sorted alphabetically by their caption in the current locale, not by numeric
        // value.
        itemList.sort(Comparator.comparing(o -> o.getCaption().getLocaleValue()));
        dataTypeEdit.setComboItems(itemList);
        // convertParam returns null when the form was opened without the param custom parameter;
        // the grids then start empty and the type combo is still filled.
        TableAp tableAp = this.convertParam();
        this.initIndexColumn(tableAp);
        if (tableAp != null) {
            tableAp.createIndex(false);
            // The fill steps write into grids that are empty at this point, and the index and key
            // fills resolve column references through the TableAp's own element map.
            this.fillBaseInfo(tableAp);
            this.fillColumnEntity(tableAp);
            this.fillIndexEntity(tableAp);
            this.fillPrimaryKeyEntity(tableAp);
        }
    }

    private void initIndexColumn(TableAp tableAp){
        // Returns early when there are no columns, so the index column combo keeps whatever items
        // it had.
        if(tableAp == null || tableAp.getColumns().isEmpty()){
            return;
        }
        this.initIndexColumn(tableAp.getColumns());
    }

    /**
     * 加载索引字段
     */
    private void initIndexColumn(){
        // Reads the current column rows, so the index column choices follow edits made on the
        // column tab; runs each time the index tab is selected.
        List<ColumnAp> columns = this.getColumns();
        this.initIndexColumn(columns);
    }

    private void changePrimaryRefColumn(String oldColumnValue,String newColumnValue){
        // Rewrites every key row whose list holds an item equal to the old name, e.g. FA,FB with
        // FA renamed to FX becomes FX,FB; blank items are dropped and the result has no
        // surrounding commas. Does nothing when there are no rows or either name is blank.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        if(entryEntity.isEmpty() || StringUtils.isBlank(newColumnValue) || StringUtils.isBlank(oldColumnValue)){
            return;
        }
        for(int i=0;i<entryEntity.size();i++){
            String value = (String)this.getModel().getValue(PRIMARYKEY_COLUMNS, i);
            List<String> primaryRefColumns = new ArrayList<>(10);
            // The substring test only preselects rows; the exact item comparison below decides
            // what is replaced.
            if(StringUtils.isNotBlank(value) && value.contains(oldColumnValue)){
                String[] items = value.split(",");
                for (String item : items) {
                    if(StringUtils.isNotBlank(item)){
                        if(item.equals(oldColumnValue)){
                            primaryRefColumns.add(newColumnValue);
                        }else{
                            primaryRefColumns.add(item);
                        }
                    }
                }
                String v = StringUtils.join(primaryRefColumns.toArray(), ",");
                this.getModel().setValue(PRIMARYKEY_COLUMNS,v,i);
            }
        }

    }

    /**
     * 修改字段后,索引自动修改引用字段
     * @param oldColumnValue
     * @param newColumnValue
     */
    private void changeIndexRefColumn(String oldColumnValue, String newColumnValue){
        // Same replacement over every index row, but the result is wrapped in commas to keep the
        // index format: ,FA,FB, with FA renamed to FX becomes ,FX,FB, and the empty first item
        // from split is skipped as blank.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INDEX_ENTRYENTITY);
        if(entryEntity.isEmpty() || StringUtils.isBlank(newColumnValue) || StringUtils.isBlank(oldColumnValue)){
            return;
        }
        for(int i=0;i<entryEntity.size();i++){
            String value = (String)this.getModel().getValue(INDEX_COLUMNS, i);
            List<String> refColumnValue = new ArrayList<>(10);
            if(StringUtils.isNotBlank(value) && value.contains(oldColumnValue)){
                final String[] items = value.split(",");
                for (String item : items) {
                    if(StringUtils.isNotBlank(item)){
                        if(item.equals(oldColumnValue)){
                            refColumnValue.add(newColumnValue);
                        }else{
                            refColumnValue.add(item);
                        }
                    }
                }
                String v = ","+StringUtils.join(refColumnValue.toArray(), ",")+",";
                this.getModel().setValue(INDEX_COLUMNS,v,i);
            }
        }
    }

    /**
     * Caption and value are both the column name, so the index combo stores names rather than ids;
     * getIndexRefColumnAps later turns those names into ids through columnIdMapping.
     */
    private void initIndexColumn(List<ColumnAp> columnAps){
        List<ComboItem> comboItems = new ArrayList<>(columnAps.size());
        for (ColumnAp columnAp : columnAps) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(columnAp.getColumnName()));
            comboItem.setValue(columnAp.getColumnName());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getView().getControl(INDEX_COLUMNS);
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The operation key picks the action; the grid it acts on comes from the cached tab, e.g.
        // tab index plus entryentity gives indexentryentity.
        String key = evt.getOperationKey();
        String currentTab = this.getPageCache().get(CURRENT_TAB);
        String currentEntryEntity = currentTab + ENTRY_ENTITY;
        if (NEW_ENTRY.equals(key)) {
            this.newEntry(currentEntryEntity);
        } else if(DELETE_ENTRY.equals(key)){
            // Reference cleanup runs only for deletions on the column grid, since only removed
            // columns can leave index or key lists pointing at missing names.
            if(COLUMN.equals(evt.getItemKey())){
                this.deleteEntry();
            }
        }else if(COPY.equals(key)){
            this.copy();
        }
    }

    /**
     * 复制行
     */
    private void copy(){
        // Copies the one selected column row into a new row; zero or several selected rows only
        // show a tip.
        EntryGrid entryGrid = this.getView().getControl(COLUMN_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "TablePlugin_0", BOS_DATAMODEL_PLUGIN));
            return;
        }
        int newRowIndex = this.getModel().createNewEntryRow(COLUMN_ENTRYENTITY);
        DynamicObject row = this.getModel().getEntryEntity(COLUMN_ENTRYENTITY).get(selectRows[0]);
        this.getModel().beginInit();
        // A blank name stays empty; otherwise the suffix is added and the result cut to 30
        // characters, e.g. a 27-character name plus _COPY is 32 characters and keeps its first 30.
        String name = StringUtils.isBlank(row.getString(NAME))?"":row.getString(NAME)+COLUMN_COPY;
        if(name.length() > 30){
           name = name.substring(0,30);
        }
        String number = StringUtils.isBlank(row.getString(NUMBER))?"":row.getString(NUMBER)+COLUMN_COPY;
        if(number.length() > 30){
            number = number.substring(0,30);
        }
        this.getModel().setValue(NAME, name,newRowIndex);
        this.getModel().setValue(NUMBER, number,newRowIndex);
        this.getModel().setValue(COLUMN_TYPE,row.getString(COLUMN_TYPE),newRowIndex);
        // The copy gets a fresh id, because ids key columnIdMapping and the index and key
        // references built on save.
        this.getModel().setValue(ID, Uuid16.create().toString(),newRowIndex);
        this.getModel().setValue(LENGTH, row.getInt(LENGTH),newRowIndex);
        this.getModel().setValue(PRECISION,row.getInt(PRECISION),newRowIndex);
        this.getModel().setValue(ISNOTNULL,row.getBoolean(ISNOTNULL),newRowIndex);
        this.getModel().setValue(DEFAULT, row.get(DEFAULT),newRowIndex);
        this.getModel().setValue(COLUMN_DESCRIPTION, row.getString(COLUMN_DESCRIPTION),newRowIndex);
        this.getModel().setValue(ISPRIMARYKEY, row.getBoolean(ISPRIMARYKEY),newRowIndex);
        this.getModel().endInit();
        // The uniqueness check runs after endInit on the possibly truncated number; copying the
        // same row twice gives a second FA_COPY, whose number is then cleared and its key flag
        // removed.
        this.checkColumnNumberIsUnique(newRowIndex,number);
        this.getView().updateView(COLUMN_ENTRYENTITY);
        // Leaves the copy selected so the next edits in the grid apply to it.
        entryGrid.selectRows(newRowIndex);
    }

    /**
     * 新增分录行
     */
    private void newEntry(String currentEntryEntity){
        int newEntryRow = this.getModel().createNewEntryRow(currentEntryEntity);
        if(COLUMN_ENTRYENTITY.equals(currentEntryEntity)){
            // Row indexes start at 0, so the first row gets suffix 1; under the KING_DEE id row
            // index 2 is named FFIELD_3, used as both name and number. A suffix that another row
            // already uses, as after a middle row was deleted, moves on to the next free one.
            int suffix = newEntryRow + 1;
            String columnNumber = this.getColumnNumber(suffix);
            while (this.getColumnNumbers(newEntryRow).contains(columnNumber)) {
                columnNumber = this.getColumnNumber(++suffix);
            }
            this.getModel().beginInit();
            this.getModel().setValue(NAME, columnNumber,newEntryRow);
            this.getModel().setValue(NUMBER, columnNumber,newEntryRow);
            // New columns start with type value 1, length 50 and not-null set; handleColumnDefault
            // then writes the default for that type, all inside the init bracket, and updateView
            // refreshes the grid afterwards.
            this.getModel().setValue(COLUMN_TYPE,"1",newEntryRow);
            this.getModel().setValue(ID, Uuid16.create().toString(),newEntryRow);
            this.getModel().setValue(LENGTH, 50,newEntryRow);
            this.getModel().setValue(ISNOTNULL,true,newEntryRow);
            this.handleColumnDefault(newEntryRow);
            this.getModel().endInit();
            this.getView().updateView(COLUMN_ENTRYENTITY);
        }else if(INDEX_ENTRYENTITY.equals(currentEntryEntity)){
            // Named from the row position and upper-cased, e.g. row index 0 gives IDX_1 as both
            // name and number, with a fresh id; a number in use moves on to the next free suffix.
            String indexName = "idx_" + (newEntryRow+1);
            List<String> indexNumbers = new ArrayList<>();
            this.getModel().getEntryEntity(INDEX_ENTRYENTITY).forEach(row -> indexNumbers.add(row.getString(INDEX_NUMBER)));
            for (int suffix = newEntryRow + 2; indexNumbers.contains(indexName.toUpperCase(Locale.ENGLISH)); suffix++) {
                indexName = "idx_" + suffix;
            }
            this.getModel().setValue(INDEX_NAME,indexName.toUpperCase(Locale.ENGLISH),newEntryRow);
            this.getModel().setValue(INDEX_NUMBER,indexName.toUpperCase(Locale.ENGLISH),newEntryRow);
            this.getModel().setValue(INDEX_ID,Uuid16.create().toString(),newEntryRow);
        }else if(PRIMARY_ENTRYENTITY.equals(currentEntryEntity)){
            // The key name comes from the table name: T_ORDER gives PK_ORDER and TK_ABC_TABLE
            // gives PK_ABC_TABLE; any other or blank table name falls back to the row position,
            // e.g. PK_1.
            String table = (String)this.getModel().getValue(TABLENAME);
            String pkName = null;
            if(StringUtils.isNotBlank(table)){
                if (table.startsWith("T_") || table.startsWith("t_")) {
                    pkName = "pk_" + table.substring(2);
                } else if (table.startsWith("TK_") || table.startsWith("tk_")) {
                    pkName = "pk_" + table.substring(3);
                }
            }
            if(pkName == null){
                pkName = "pk_" + (newEntryRow+1);
            }
            this.getModel().setValue(PRIMARYKEY_NAME,pkName.toUpperCase(Locale.ENGLISH),newEntryRow);
            this.getModel().setValue(PRIMARYKEY_NUMBER,pkName.toUpperCase(Locale.ENGLISH),newEntryRow);
            this.getModel().setValue(PRIMARYKEY_ID,Uuid16.create().toString(),newEntryRow);
        }
    }

    /**
     * 删除列，清理索引引用关系，主键引用信息
     */
    private void deleteEntry(){
        // Index lists are reconciled first, then the primary key; both compare against the column
        // rows present in the grid when this runs.
        this.checkIndexRefColumn();
        this.checkPrimaryKeyRefColumn();
    }

    private void checkIndexRefColumn(){
        List<ColumnAp> columns = this.getColumns();
        this.checkIndexRefColumn(columns);
    }

    private void checkIndexRefColumn(List<ColumnAp> columns){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INDEX_ENTRYENTITY);
        if(entryEntity.isEmpty()){
            return;
        }
        // Keeps only names still present among the columns, e.g. ,FA,FB, with FB gone becomes
        // ,FA,; an index left with no names is set to null, which getIndexRefColumnAps treats as
        // having no references.
        Set<String> newColumn = new HashSet<>(columns.size());
        columns.forEach(c -> newColumn.add(c.getColumnName()));
        for(int i=0;i<entryEntity.size();i++){
            String value = (String)this.getModel().getValue(INDEX_COLUMNS, i);
            List<String> newValue = new ArrayList<>(10);
            if(StringUtils.isNotBlank(value)){
                String[] items = value.split(",");
                for (String item : items) {
                    if(StringUtils.isNotBlank(item) && newColumn.contains(item)){
                        newValue.add(item);
                    }
                }
                if(!newValue.isEmpty()){
                    String comValue = ","+StringUtils.join(newValue.toArray(), ",")+",";
                    this.getModel().setValue(INDEX_COLUMNS,comValue,i);
                }else{
                    this.getModel().setValue(INDEX_COLUMNS,null,i);
                }
            }
        }
    }

    private void checkPrimaryKeyRefColumn(){
        List<ColumnAp> columns = this.getColumns();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        if(entryEntity.isEmpty()){
            return;
        }
        //目前主键是单行
        String primaryKeyValue = (String)this.getModel().getValue(PRIMARYKEY_COLUMNS, 0);
        if(StringUtils.isNotBlank(primaryKeyValue)){
            Set<String> newColumn = new HashSet<>(columns.size());
            columns.forEach(c -> newColumn.add(c.getColumnName()));
            List<String> newValue = new ArrayList<>(10);
            String[] items = primaryKeyValue.split(",");
            for (String item : items) {
                if(StringUtils.isNotBlank(item) && newColumn.contains(item)){
                    newValue.add(item);
                }
            }
            if(!newValue.isEmpty()){
                String comValue = StringUtils.join(newValue.toArray(), ",");
                this.getModel().setValue(PRIMARYKEY_COLUMNS,comValue,0);
            }else{
                this.getModel().deleteEntryRow(PRIMARY_ENTRYENTITY,0);
            }
        }
    }

    /**
     * 获取列编码
     * @param suffix 后缀
     * @return
     */
    private String getColumnNumber(int suffix){
        // Under the KING_DEE ISV id the name is FFIELD_ plus the suffix; otherwise the ISV id is
        // embedded, e.g. id abc with suffix 2 gives FK_ABC_FFIELD_2 after upper-casing.
        String id = ISVService.getISVInfo().getId();
        String number;
        if (KING_DEE.equals(id)) {
            number = FFIELD + suffix;
        } else {
            number = "fk_" + id + "_" + FFIELD + suffix;
        }
        return number.toUpperCase(Locale.ENGLISH);
    }

    @Override
    public void click(EventObject evt) {
        // Routes the two registered buttons: btnok confirms the table and default opens the
        // default value dialog for the selected column.
        Control control = ((Control) evt.getSource());
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            btnOk();
        } else if (DEFAULT.equals(key)) {
            showDefaultView();
        }
    }

    /**
     * 点击保存
     */
    private void btnOk() {
        // The TableAp is rebuilt from the grids, then elements named in MODIFIEDPROP are flagged
        // so the flags are already set on the model that createDMO and the validator see.
        TableAp tableAp = this.buildTableInfo();
        this.updateModelModifiedStatus(tableAp);
        try {
            Table table = (Table) tableAp.createDMO();
            PDMValidator pdmValidator = new PDMValidator();
            List<PDMObject> tableList = Collections.singletonList(table);
            // Sets the level the validator uses for its no-modified case to Warn; since only Error
            // items are kept below, problems reported at that level do not block confirming.
            pdmValidator.setNoModifiedErrorLevel(MessageType.Warn);
            List<IValidateResult> resultList = pdmValidator.validate(tableList);
            List<ValidateResultItem> validate = new ArrayList<>();
            for (IValidateResult result : resultList) {
                if (result instanceof ValidateResult) {
                    validate.addAll(((ValidateResult) result).getResultItems());
                }
            }
            // Only Error items stop the confirm; their messages are appended one after another
            // with no separator.
            validate.removeIf(validateResultItem -> validateResultItem.getMessageType() != MessageType.Error);
            if (!validate.isEmpty()) {
                StringBuilder message = new StringBuilder();
                validate.forEach(v -> message.append(v.getMessage()));
                this.getView().showErrorNotification(message.toString());
                return;
            }
        }catch (Exception e){
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        // createIndex(true) runs only once validation has passed.
        tableAp.createIndex(true);
        List<BaseControl> items = tableAp.getItems();
        DMClientMetadata dmClientMetadata = new DMClientMetadata();
        // The table goes first in the item list so that after serialization it is element 0 of
        // Items; it is split off as table and the remaining maps are returned as fields.
        items.add(0,tableAp);
        dmClientMetadata.setItems(items);
        MetadataSerializer serializer = new MetadataSerializer(MODEL_TYPE);
        Map<String, Object> dm = serializer.serializeToMap(dmClientMetadata);
        List<Object> fields = (List<Object>)dm.get("Items");
        Map<String, Object> res = new LinkedHashMap<>(2);
        res.put("table",fields.get(0));
        fields.remove(0);
        this.handlerColumnType(fields);
        res.put("fields",fields);
        // The parent receives a map with the keys table and fields, in that order, and this form
        // then closes.
        this.getView().returnDataToParent(res);
        this.getView().close();
    }

    /**
     * Every serialized ColumnAp map leaves with a ColumnType entry, 0 when serialization produced
     * none; maps of other element types are left as they are.
     */
    private void handlerColumnType(List<Object> fields){
        if(fields.isEmpty()){
            return;
        }
        for (Object field : fields) {
            Map<String, Object> f = (Map<String, Object>)field;
            String type =(String)f.get("_Type_");
            if("ColumnAp".equals(type)){
                f.putIfAbsent("ColumnType",0);
            }
        }
    }

    /**
     * 构建表模型
     * @return
     */
    private TableAp buildTableInfo(){
        TableAp tableAp = new TableAp();
        String str = this.getPageCache().get(TABLE_INFO);
        // When the form was opened with a table, its Id, ParentId, AllowDict and SourceTableId
        // come from the JSON cached by convertParam, since the grids hold none of them; AllowDict
        // is only set when present.
        if(StringUtils.isNotBlank(str)){
            Map<String, Object> oldTable  = (Map<String, Object>) SerializationUtils.fromJsonString(str, Map.class);
            String parentId = (String)oldTable.get("ParentId");
            Boolean allowDict = (Boolean)oldTable.get("AllowDict");
            String id = (String)oldTable.get("Id");
            tableAp.setId(id);
            tableAp.setParentId(parentId);
            if(allowDict != null){
                tableAp.setAllowDict(allowDict);
            }
            String sourceTableId = (String)oldTable.get("SourceTableId");
            tableAp.setSourceTableId(sourceTableId);
        }
        String tableNumber = (String)this.getModel().getValue(TABLE_NUMBER);
        String tableName = (String)this.getModel().getValue(TABLENAME);
        String name = (String)this.getModel().getValue(TB_NAME);
        String description=(String) this.getModel().getValue(DESCRIPTION);
        tableAp.setKey(tableNumber);
        tableAp.setName(new LocaleString(name));
        tableAp.setTableName(tableName);
        tableAp.setDescription(description);
        // Each build stamps a new version from the current time in milliseconds, so confirming and
        // the DDL tab each produce a fresh value.
        tableAp.setVersion(System.currentTimeMillis());
        // getColumns(true) must run before getIndex and getPrimaryKey: it rewrites the
        // columnIdMapping cache they read to turn column names into ids.
        tableAp.setColumns(this.getColumns(true));
        tableAp.setIndexs(this.getIndex());
        tableAp.setPrimaryKey(this.getPrimaryKey(tableAp.getTableName()));
        return tableAp;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Handles only the default dialog's close with data, writing the chosen value into the
        // first selected column row; it relies on a row still being selected, as showDefaultView
        // required when opening the dialog.
        if (DEFAULT_CALL_BACK.equals(actionId) && e.getReturnData() != null) {
            Map<String, Object> res = (Map<String, Object>) e.getReturnData();
            EntryGrid entryGrid = this.getView().getControl(COLUMN_ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            this.getModel().setValue(DEFAULT, res.get("value"), selectRows[0]);
        }
    }

    private List<ColumnAp> getColumns(){
        // Variant that does not refresh columnIdMapping, used where only column names matter:
        // reference cleanup and the index column combo.
        return this.getColumns(false);
    }

    /**
     * 获取列
     * @return
     */
    private List<ColumnAp> getColumns(boolean isCollectColumn) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(COLUMN_ENTRYENTITY);
        List<ColumnAp> columns = new ArrayList<>(entryEntity.size());
        // Each column row becomes a ColumnAp parented to the cached table id, with its numeric
        // type parsed from the combo value.
        String tableId = this.getPageCache().get(TABLE_ID);
        Map<String,String> columnIdMapping= new HashMap<>(entryEntity.size());
        for (DynamicObject object : entryEntity) {
            ColumnAp columnAp = new ColumnAp();
            columnAp.setId(object.getString(ID));
            columnAp.setParentId(tableId);
            columnAp.setColumnDef(object.getString(DEFAULT));
            columnAp.setPrimaryKey(object.getBoolean(ISPRIMARYKEY));
            columnAp.setColunmType(this.getColumnType(object));
            columnAp.setNotNull(object.getBoolean(ISNOTNULL));
            columnAp.setColumnLength(object.getInt(LENGTH));
            columnAp.setColumnPrecision(object.getInt(PRECISION));
            columnAp.setName(new LocaleString(object.getString(NAME)));
            columnAp.setDescription(object.getString(COLUMN_DESCRIPTION));
            columnAp.setColumnName(object.getString(NUMBER));
            // The key is the column name in lower case while the column name keeps its case, e.g.
            // number FA gives key fa.
            columnAp.setKey(object.getString(NUMBER).toLowerCase());
            columns.add(columnAp);
            // Collected as name to id, e.g. FA to its Uuid16 id; a duplicated name keeps only the
            // id of the later row.
            if(isCollectColumn){
                columnIdMapping.put(columnAp.getColumnName(),columnAp.getId());
            }
        }
        // The mapping is cached only when at least one column was collected.
        if(!columnIdMapping.isEmpty()){
            this.getPageCache().put("columnIdMapping", SerializationUtils.toJsonString(columnIdMapping));
        }
        return columns;
    }

    /**
     * 获取索引
     * @return
     */
    private List<IndexAp> getIndex(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INDEX_ENTRYENTITY);
        List<IndexAp> indexAps = new ArrayList<>(entryEntity.size());
        String tableId = this.getPageCache().get(TABLE_ID);
        // Uses the name-to-id map written by getColumns(true); with no cached map every index
        // reference is skipped.
        String columnIdMapping = this.getPageCache().get("columnIdMapping");
        Map<String,String> columnIdMappings  = new LinkedHashMap<>(10);
        if(StringUtils.isNotBlank(columnIdMapping)){
            columnIdMappings =(Map<String, String>) SerializationUtils.fromJsonString(columnIdMapping, Map.class);
        }
        for (DynamicObject object : entryEntity) {
            IndexAp indexAp = new IndexAp();
            indexAp.setId(object.getString(INDEX_ID));
            indexAp.setParentId(tableId);
            indexAp.setIndexName(object.getString(INDEX_NAME));
            // Every index takes the table name from the base info field, not from the index row.
            indexAp.setTableName((String)this.getModel().getValue(TABLENAME));
            indexAp.setKey(object.getString(INDEX_NUMBER));
            indexAp.setName(new LocaleString(object.getString(INDEX_NAME)));
            indexAp.setCluster(object.getBoolean(INDEX_CLUSTER));
            indexAp.setUnique(object.getBoolean(UNIQUE));
            List<RefColumnAp> refColumnAps = this.getIndexRefColumnAps(object, indexAp.getId(), columnIdMappings);
            // A blank column list yields null, and the index is then left without reference
            // elements.
            if(refColumnAps != null ){
                indexAp.setIndexColumnAps(refColumnAps);
            }
            indexAps.add(indexAp);
        }
        return indexAps;
    }

    /**
     * 组装索引列引用关系
     * @param object
     * @param indexId
     * @param columnIdMappings
     * @return
     */
    private List<RefColumnAp> getIndexRefColumnAps(DynamicObject object,String indexId,Map<String,String> columnIdMappings){
        String mapping = object.getString(REF_MAPPING);
        Map<String,String> refMapping = new HashMap<>(16);
        // Restores the column id to reference id map saved in the hidden field; blank means every
        // reference gets a new id.
        if (StringUtils.isNotBlank(mapping)) {
            refMapping = (Map<String, String>) SerializationUtils.fromJsonString(object.getString(REF_MAPPING), Map.class);
        }
        String indexRefs = object.getString(INDEX_COLUMNS);
        if (StringUtils.isBlank(indexRefs)) {
            return null;
        }
        // Strips the wrapping commas so ,FA,FB, splits into FA and FB; names absent from
        // columnIdMappings are skipped without notice.
        if (indexRefs.startsWith(",")) {
            indexRefs = indexRefs.substring(1);
        }
        //索引引用列字段以逗号分割
        if (indexRefs.endsWith(",")) {
            indexRefs = indexRefs.substring(0, indexRefs.length() - 1);
        }
        String[] split = indexRefs.trim().split(",");
        List<RefColumnAp> refColumnApList = new ArrayList<>(split.length);
        for (String s : split) {
            RefColumnAp refColumnAp = new RefColumnAp();
            String refCoId = columnIdMappings.get(s);
            if (!StringUtils.isBlank(refCoId)) {
                // Reuses the reference id recorded for that column when the table was loaded, else
                // a new Uuid16, so unchanged references keep their ids across edits.
                String id = refMapping.get(refCoId);
                refColumnAp.setRefId(refCoId);
                refColumnAp.setId(id == null ? Uuid16.create().toString() : id);
                refColumnAp.setParentId(indexId);
                refColumnApList.add(refColumnAp);
            }
        }
        return refColumnApList;
    }

    /**
     * 获取主键
     * @return
     */
    private PrimaryKeyAp getPrimaryKey(String tableName){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        // No key row means no primary key at all on the built table.
        if(entryEntity.isEmpty()){
            return null;
        }
        String tableId = this.getPageCache().get(TABLE_ID);
        String columnIdMapping = this.getPageCache().get("columnIdMapping");
        Map<String,String> columnIdMappings  = new HashMap<>(16);
        if(StringUtils.isNotBlank(columnIdMapping)){
            columnIdMappings =(Map<String, String>) SerializationUtils.fromJsonString(columnIdMapping, Map.class);
        }
        PrimaryKeyAp primaryKeyAp = new PrimaryKeyAp();
        // Every row writes into the same PrimaryKeyAp, so the result reflects the last row; the
        // form only ever fills row 0.
        for (DynamicObject object : entryEntity) {
            primaryKeyAp.setId(object.getString(PRIMARYKEY_ID));
            primaryKeyAp.setParentId(tableId);
            primaryKeyAp.setKey(object.getString(PRIMARYKEY_NUMBER));
            primaryKeyAp.setName(new LocaleString(object.getString(PRIMARYKEY_NAME)));
            // The key name serves as both the display name and the Pk value, while Key comes from
            // the number field.
            primaryKeyAp.setPk(object.getString(PRIMARYKEY_NAME));
            primaryKeyAp.setTableName(tableName);
            primaryKeyAp.setCluster(object.getBoolean(PRIMARY_CLUSTER));
            List<RefColumnAp> pkColumnList = this.getPrimaryKeyRefColumnAps(object, primaryKeyAp.getId(), columnIdMappings);
            primaryKeyAp.setPkColumnList(pkColumnList);
        }
        return primaryKeyAp;
    }

    /**
     * 组装主键列引用关系
     * @param object
     * @param primaryId
     * @param columnIdMappings
     * @return
     */
    private List<RefColumnAp> getPrimaryKeyRefColumnAps(DynamicObject object,String primaryId,Map<String,String> columnIdMappings){
        // Unlike the index variant, a blank list gives an empty list rather than null, and no
        // comma stripping is done because key columns are stored as plain FA,FB; ids are reused
        // from PRIMARY_MAPPING the same way.
        String indexRefs = object.getString(PRIMARYKEY_COLUMNS);
        String mapping = object.getString(PRIMARY_MAPPING);
        Map<String,String> primaryMapping = new HashMap<>(16);
        if(StringUtils.isNotBlank(mapping)){
            primaryMapping = (Map<String, String>)SerializationUtils.fromJsonString(mapping, Map.class);
        }
        List<RefColumnAp> refColumnApList = new ArrayList<>(10);
        if (StringUtils.isBlank(indexRefs)) {
            return refColumnApList;
        }
        String[] split = indexRefs.trim().split(",");
        for (String s : split) {
            RefColumnAp refColumnAp = new RefColumnAp();
            String refColId = columnIdMappings.get(s);
            if (!StringUtils.isBlank(refColId)) {
                String id = primaryMapping.get(refColId);
                refColumnAp.setRefId(refColId);
                refColumnAp.setId(id == null ? Uuid16.create().toString() : id);
                refColumnAp.setParentId(primaryId);
                refColumnApList.add(refColumnAp);
            }
        }
        return refColumnApList;
    }

    /**
     * 获取列类型
     * @param object
     * @return
     */
    private int getColumnType(DynamicObject object){
        // The combo value is the DataType numeric value as a string, as built in
        // afterCreateNewData, so parsing returns that number.
        return Integer.parseInt(object.getString(COLUMN_TYPE));
    }

    /**
     * 保存前校验列
     * @return
     */
    private boolean checkColumn() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(COLUMN_ENTRYENTITY);
        if (entryEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("字段不能为空。", "TablePlugin_1", BOS_DATAMODEL_PLUGIN));
            return false;
        }
        AbstractValidator validator = new ColumnValidator(entryEntity);
        validator.setValidatorField(Arrays.asList(NAME, NUMBER, COLUMN_TYPE, LENGTH, PRECISION));
        ValidatorResult result = validator.validator();
        if (!result.isSuccess()) {
            this.showMessage(result);
        }
        return result.isSuccess();
    }

    /**
     * 保存前校验索引 <br>
     * 索引不填则不校验
     * @return
     */
    private boolean checkIndex(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INDEX_ENTRYENTITY);
        if(entryEntity.isEmpty()){
            return true;
        }
        AbstractValidator validator = new IndexValidator(entryEntity);
        validator.setValidatorField(Arrays.asList(INDEX_NAME, INDEX_NUMBER, INDEX_COLUMNS));
        ValidatorResult result = validator.validator();
        if (!result.isSuccess()) {
            this.showMessage(result);
        }
        return result.isSuccess();
    }

    /**
     * 保存前校验主键字段
     * @return
     */
    private boolean checkPrimaryKey(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        if(entryEntity.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("主键不能为空。", "TablePlugin_16", BOS_DATAMODEL_PLUGIN));
            return false;
        }
        AbstractValidator validator = new IndexValidator(entryEntity);
        validator.setValidatorField(Arrays.asList(PRIMARYKEY_NAME,PRIMARYKEY_COLUMNS));
        ValidatorResult result = validator.validator();
        if (!result.isSuccess()) {
            this.showMessage(result);
        }
        return result.isSuccess();
    }

    /**
     * 格式化提示信息
     * @param result 校验结果
     */
    private void showMessage(ValidatorResult result) {
        StringBuilder builder = new StringBuilder();
        result.getMessage().forEach(message -> builder.append(message).append(" "));
        this.getView().showTipNotification(builder.toString());
    }

    /**
     * 转换数据库模型表数据为物理模型数据
     * @return
     */
    @SuppressWarnings("unchecked")
    private TableAp convertParam() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The param custom parameter is expected to be a map with a table map and a fields list of
        // serialized elements, each tagged by _Type_.
        Map<String, Object> params = (Map<String, Object>) parameter.getCustomParam(PARAM);
        if (params == null) {
            return null;
        }
        Map<String, Object> tableInfo = (Map<String, Object>) params.get("table");
        // Caches the incoming table as JSON plus its Id and TableName, so later builds can restore
        // what the grids do not hold.
        this.getPageCache().put(TABLE_INFO, SerializationUtils.toJsonString(tableInfo));
        this.getPageCache().put(TABLE_ID,(String)tableInfo.get("Id"));
        this.getPageCache().put(TABLE_NAME,(String)tableInfo.get("TableName"));
        List<Map<String, Object>> columnAp = new ArrayList<>(10);
        List<Map<String, Object>> indexAp = new ArrayList<>(10);
        Map<String,Object> primaryKeyAp = null;
        List<Map<String, Object>> param = (List<Map<String, Object>>) params.get("fields");
        // Sorts the fields by _Type_ into columns, indexes and the key; a later PrimaryKeyAp
        // replaces an earlier one and other types are ignored.
        for (Map<String, Object> map : param) {
            String type =(String)map.get("_Type_");
            if("ColumnAp".equals(type)){
                columnAp.add(map);
            }else if("IndexAp".equals(type)){
                indexAp.add(map);
            }else if("PrimaryKeyAp".equals(type)){
                primaryKeyAp = map;
            }
        }
        // Rebuilds a TableAp-shaped map holding the table's own entries plus Columns, Indexs and
        // DMPrimaryKey, each left out when empty, and deserializes it with the serializer chosen
        // by the modelType custom parameter.
        Map<String,Object> tableParam = new HashMap<>();
        tableParam.put("_Type_","TableAp");
        tableParam.put("TableName",tableInfo.get("TableName"));
        tableParam.put("Id",tableInfo.get("Id"));
        tableParam.put("Comment",tableInfo.get("Comment"));
        tableParam.put("Name",tableInfo.get("Name"));
        tableParam.put("Key",tableInfo.get("Key"));
        tableParam.put("SourceTableId",tableInfo.get("SourceTableId"));
        tableParam.put("Description",tableInfo.get("Description"));
        if(!columnAp.isEmpty()){
            tableParam.put("Columns",columnAp);
        }
        if(!indexAp.isEmpty()){
            tableParam.put("Indexs",indexAp);
        }
        if(primaryKeyAp != null){
            tableParam.put("DMPrimaryKey",primaryKeyAp);
        }
        String modelType = (String)parameter.getCustomParam("modelType");
        AbstractMetadataSerializer serializer = new MetadataSerializer(modelType);
        return (TableAp) serializer.deserializeFromMap(tableParam, null);
    }

    /**
     * 填充基本信息
     * @param tableAp 表信息
     */
    private void fillBaseInfo(TableAp tableAp){
        this.getModel().setValue(TABLE_NUMBER,tableAp.getKey());
        // A blank table name gets a default: T_TABLE under the KING_DEE id, otherwise the
        // upper-cased ISV id is embedded, e.g. id abc gives TK_ABC_TABLE.
        if(StringUtils.isBlank(tableAp.getTableName())){
            String id = ISVService.getISVInfo().getId();
            if(KING_DEE.equals(id)){
                this.getModel().setValue(TABLENAME,"T_TABLE");
            }else{
                this.getModel().setValue(TABLENAME,String.format("TK_%s_TABLE",id.toUpperCase()));
            }
        }else{
            this.getModel().setValue(TABLENAME,tableAp.getTableName());
        }
        // The display name is taken from its zh_CN value.
        this.getModel().setValue(TB_NAME,tableAp.getName().getLocaleValue_zh_CN());
        this.getModel().setValue(DESCRIPTION,tableAp.getDescription());
    }

    private void fillColumnEntity(TableAp tableAp){
        List<ColumnAp> columnList = tableAp.getColumns();
        if(columnList.isEmpty()){
            return;
        }
        // Values are written by position i, which lines up with the new rows only because the
        // column grid is empty when this runs.
        int[] row = this.getModel().batchCreateNewEntryRow(COLUMN_ENTRYENTITY, columnList.size());
        // Rows are filled between beginInit and endInit, so the column change handling in
        // propertyChanged does not run for the loaded values.
        this.getModel().beginInit();
        for(int i=0;i<row.length;i++){
            ColumnAp columnAp = columnList.get(i);
            this.getModel().setValue(ID,columnAp.getId(),i);
            this.getModel().setValue(NAME,columnAp.getName().getLocaleValue(),i);
            this.getModel().setValue(NUMBER,columnAp.getColumnName(),i);
            this.getModel().setValue(COLUMN_TYPE,columnAp.getColunmType(),i);
            this.getModel().setValue(LENGTH,columnAp.getColumnLength(),i);
            this.getModel().setValue(PRECISION,columnAp.getColumnPrecision(),i);
            this.getModel().setValue(ISNOTNULL,columnAp.isNotNull(),i);
            this.getModel().setValue(DEFAULT,columnAp.getColumnDef(),i);
            this.getModel().setValue(ISPRIMARYKEY,columnAp.isPrimaryKey(),i);
            this.getModel().setValue(COLUMN_DESCRIPTION,columnAp.getDescription(),i);
        }
        this.getModel().endInit();
    }

    private void fillIndexEntity(TableAp tableAp){
        if(tableAp == null || tableAp.getIndexs().isEmpty()){
            return;
        }
        List<IndexAp> indexList = tableAp.getIndexs();
        int[] row = this.getModel().batchCreateNewEntryRow(INDEX_ENTRYENTITY, indexList.size());
        for(int i=0;i<row.length;i++){
            IndexAp indexAp = indexList.get(i);
            this.getModel().setValue(INDEX_ID,indexAp.getId(),i);
            this.getModel().setValue(INDEX_NAME,indexAp.getIndexName(),i);
            this.getModel().setValue(INDEX_NUMBER,indexAp.getKey(),i);
            this.getModel().setValue(UNIQUE,indexAp.isUnique(),i);
            this.getModel().setValue(INDEX_CLUSTER,indexAp.isCluster(),i);
            // getIndexColumn returns two strings: the joined column names and the JSON map from
            // column id to reference id, stored in the hidden REF_MAPPING field for reuse on save.
            List<String> indexColumn = this.getIndexColumn(indexAp, tableAp);
            this.getModel().setValue(INDEX_COLUMNS,indexColumn.get(0),i);
            this.getModel().setValue(REF_MAPPING,indexColumn.get(1),i);
        }
    }

    private void fillPrimaryKeyEntity(TableAp tableAp){
        if(tableAp == null || tableAp.getPrimaryKey() == null){
            return;
        }
        PrimaryKeyAp primaryKey = tableAp.getPrimaryKey();
        // Always a single row at index 0, which checkPrimaryKeyRefColumn and setPrimaryEntryEntity
        // assume.
        this.getModel().batchCreateNewEntryRow(PRIMARY_ENTRYENTITY, 1);
        this.getModel().setValue(PRIMARYKEY_ID,primaryKey.getId(),0);
        this.getModel().setValue(PRIMARYKEY_NAME,primaryKey.getPk(),0);
        this.getModel().setValue(PRIMARYKEY_NUMBER,primaryKey.getKey(),0);
        this.getModel().setValue(PRIMARY_CLUSTER,primaryKey.isCluster(),0);
        List<String> primaryMapping = this.getPrimaryColumns(tableAp,primaryKey);
        this.getModel().setValue(PRIMARYKEY_COLUMNS,primaryMapping.get(0),0);
        this.getModel().setValue(PRIMARY_MAPPING,primaryMapping.get(1),0);

    }

    private List<String> getPrimaryColumns(TableAp tableAp,PrimaryKeyAp primaryKey){
        // Resolves each key reference to its column through tableAp.getMapItems(); references to
        // columns FA and FB give FA,FB and a map from each column id to its reference id, while
        // references whose column is not found are left out of both results.
        List<RefColumnAp> pkColumnList = primaryKey.getPkColumnList();
        StringBuilder builder = new StringBuilder();
        List<String> primaryMapping = new ArrayList<>(2);
        Map<String,String> primaryMap = new HashMap<>(pkColumnList.size());
        for(int i=0; i < pkColumnList.size(); i++){
            RefColumnAp refColumnAp = pkColumnList.get(i);
            String refId = refColumnAp.getRefId();
            if(tableAp.getMapItems() != null ){
                ColumnAp columnAp = (ColumnAp) tableAp.getMapItems().get(refId);
                if(columnAp != null){
                    builder.append(columnAp.getColumnName());
                    primaryMap.put(refId,refColumnAp.getId());
                    if(i < pkColumnList.size() - 1){
                        builder.append(",");
                    }
                }
            }
        }
        // Element 0 is the joined names and element 1 the JSON mapping, the order
        // fillPrimaryKeyEntity reads them in.
        primaryMapping.add(builder.toString());
        primaryMapping.add(SerializationUtils.toJsonString(primaryMap));
        return primaryMapping;
    }

    /**
     * 获取索引中引用的列
     * @param indexAp
     * @param tableAp
     * @return
     */
    private List<String> getIndexColumn(IndexAp indexAp,TableAp tableAp){
        // Unlike getPrimaryColumns, the id mapping is recorded for every reference even when its
        // target is not a ColumnAp, and names come out without surrounding commas, e.g. FA,FB.
        List<RefColumnAp> indexColumnApList = indexAp.getIndexColumnAps();
        List<String> refColumnInfo = new ArrayList<>(2);
        Map<String,String> refIdMapping = new HashMap<>(indexColumnApList.size());
        StringBuilder builder = new StringBuilder();
        for(int i = 0;i < indexColumnApList.size();i++){
            RefColumnAp indexColumnAp = indexColumnApList.get(i);
            refIdMapping.put(indexColumnAp.getRefId(),indexColumnAp.getId());
            String indexRefId = indexColumnAp.getRefId();
            BaseControl baseControl = tableAp.getMapItems().get(indexRefId);
            if(baseControl instanceof ColumnAp){
                builder.append(((ColumnAp) baseControl).getColumnName());
            }
            //逗号拼接
            if(i < indexColumnApList.size() - 1){
                builder.append(",");
            }
        }
        refColumnInfo.add(builder.toString());
        refColumnInfo.add(SerializationUtils.toJsonString(refIdMapping));
        return refColumnInfo;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read for the old and new values.
        String propertyName = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Any real change is logged for the parent page before the field checks below, including
        // values those checks then roll back.
        if(!Objects.equals(oldValue,newValue)){
            recordModifiedInfo(propertyName);
        }
        if(TABLENAME.equals(propertyName)){
            String tableName = (String)newValue;
            // A new table name is checked by DataModelUtils.checkNumber; a non-empty result rolls
            // the field back through setTableInfo to a value derived from the old name and shows
            // the returned message.
            if(StringUtils.isBlank(tableName) || tableName.equals(oldValue)){
                return;
            }
            String name = ResManager.loadKDString("表名", "TablePlugin_4", BOS_DATAMODEL_PLUGIN);
            Map<String, Object> res = DataModelUtils.checkNumber(tableName, name);
            if (!res.isEmpty()) {
                String numberAndReturnValue = DataModelUtils.checkNumberAndReturnValue((String)oldValue, false);
                this.setTableInfo(TABLENAME,numberAndReturnValue);
                this.getView().showTipNotification((String) res.get("message"));
            }
            return;
        }else if(TABLE_NUMBER.equals(propertyName)){
            String tableNumber = (String)newValue;
            if(StringUtils.isBlank(tableNumber) || tableNumber.equals(oldValue)){
                return;
            }
            String name = ResManager.loadKDString("标识", "TablePlugin_10", BOS_DATAMODEL_PLUGIN);
            // The table number uses checkNumber2 and derives its rollback with the flag true
            // instead of false.
            Map<String, Object> res = DataModelUtils.checkNumber2(tableNumber, name);
            if (!res.isEmpty()) {
                String numberAndReturnValue = DataModelUtils.checkNumberAndReturnValue((String)oldValue, true);
                this.setTableInfo(TABLE_NUMBER,numberAndReturnValue);
                this.getView().showTipNotification((String) res.get("message"));
            }
            return;
        }
        String tab = this.getPageCache().get(CURRENT_TAB);
        // The remaining cases are grid fields; the base info and DDL tabs have no grid to read, so
        // handling stops here.
        if(BASEINFO.equals(tab) || DDL.equals(tab)){
            return;
        }
        String currentEntryEntity = tab + ENTRY_ENTITY;
        final EntryGrid grid = this.getControl(currentEntryEntity);
        int[] selectRows = grid.getSelectRows();
        // With no selected row there is no row index to check against, so the change is left as
        // is.
        if(selectRows.length < 1){
            return;
        }
        if(ISPRIMARYKEY.equals(propertyName)){
            //主键引用修改
            boolean isSelect = (boolean)newValue;
            String number = (String)this.getModel().getValue(NUMBER,selectRows[0]);
            this.setPrimaryEntryEntity(number,isSelect);
        }else if(NUMBER.equals(propertyName)){
            String columnNumber = (String)newValue;
            if(StringUtils.isBlank(columnNumber) || columnNumber.equals(oldValue)){
                return;
            }
            // A duplicate name is caught first: checkColumnNumberIsUnique clears it and unticks the
            // key, and the old name of a key column then leaves the key list.
            boolean wasPrimaryKey = (boolean)this.getModel().getValue(ISPRIMARYKEY,selectRows[0]);
            boolean isUnique = this.checkColumnNumberIsUnique(selectRows[0],columnNumber);
            if(!isUnique){
                if(wasPrimaryKey){
                    this.setPrimaryEntryEntity((String)oldValue,false);
                }
                return;
            }
            String name = ResManager.loadKDString("字段名", "TablePlugin_17", BOS_DATAMODEL_PLUGIN);
            // Only a name that passes checkNumber is carried into the index lists, and into the key
            // list only when this column is ticked as a key.
            Map<String, Object> res = this.checkNumber(NUMBER, name, e, selectRows[0]);
            if(res.isEmpty()){
                //修改主键引用的列
                boolean isPrimaryKey = (boolean)this.getModel().getValue(ISPRIMARYKEY,selectRows[0]);
                if(isPrimaryKey){
                    this.changePrimaryRefColumn((String)oldValue,columnNumber);
                }
                //修改索引中引用的列
                this.changeIndexRefColumn((String)oldValue,columnNumber);
            }
        } else if (COLUMN_TYPE.equals(propertyName)) {
            // Changing the type resets the default to the one for the new type, replacing any
            // default typed before.
            this.handleColumnDefault(selectRows[0]);
        }else if(PRECISION.equals(propertyName)){
            // A cleared precision or an unchanged one is ignored; a precision above the row's
            // length is rolled back to the old value, e.g. length 10 with precision 12.
            if(newValue == null || oldValue !=null && ((Integer)newValue).intValue() == ((Integer) oldValue).intValue()){
                return;
            }
            int precision = (int) this.getModel().getValue(PRECISION, selectRows[0]);
            int length = (int) this.getModel().getValue(LENGTH, selectRows[0]);
            if(precision > length){
                this.getModel().setValue(PRECISION,oldValue,selectRows[0]);
                this.getView().showTipNotification(ResManager.loadKDString("精度不能大于长度。", "TablePlugin_14", BOS_DATAMODEL_PLUGIN));
            }
        }else if(INDEX_NAME.equals(propertyName)){
            String name = ResManager.loadKDString("索引名称", "TablePlugin_5", BOS_DATAMODEL_PLUGIN);
            // Index and key names and numbers get the same check, rolled back on failure via
            // checkNumber.
            this.checkNumber(INDEX_NAME, name, e, selectRows[0]);
        }else if(INDEX_NUMBER.equals(propertyName)){
            String name = ResManager.loadKDString("索引编码", "TablePlugin_6", BOS_DATAMODEL_PLUGIN);
            this.checkNumber(INDEX_NUMBER, name, e, selectRows[0]);
        }else if(PRIMARYKEY_NAME.equals(propertyName)){
            String name = ResManager.loadKDString("主键名称", "TablePlugin_7", BOS_DATAMODEL_PLUGIN);
            this.checkNumber(PRIMARYKEY_NAME, name, e, selectRows[0]);
        }else if(PRIMARYKEY_NUMBER.equals(propertyName)){
            String name = ResManager.loadKDString("主键编码", "TablePlugin_8", BOS_DATAMODEL_PLUGIN);
            this.checkNumber(PRIMARYKEY_NUMBER, name, e, selectRows[0]);
        }
    }

    private boolean checkColumnNumberIsUnique(int selectRow,String columnNumber){
        // Blank numbers always count as unique.
        if(StringUtils.isBlank(columnNumber)){
            return true;
        }
        List<String> collect = this.getColumnNumbers(selectRow);
        // Compares with every other column row; on a match this row's number is cleared, its key
        // flag unticked, the clash shown, and false returned.
        boolean isContains = collect.stream().anyMatch(columnNumber::equals);
        if(isContains){
            this.getModel().setValue(NUMBER,null,selectRow);
            boolean isPrimaryKey = (boolean)this.getModel().getValue(ISPRIMARYKEY,selectRow);
            if(isPrimaryKey){
                this.getModel().setValue(ISPRIMARYKEY,false,selectRow);
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString("字段“编码”值%s已存在，请输入其他值。", "TablePlugin_2", BOS_DATAMODEL_PLUGIN),columnNumber));
            return false;
        }
        return true;
    }

    private Map<String, Object> checkNumber(String number, String name, PropertyChangedArgs e, int rowIndex) {
        // Returns an empty map when the value is blank, unchanged or valid; a non-empty map from
        // DataModelUtils.checkNumber carries its text under message and makes the field named by
        // the number argument take the value checkNumberAndReturnValue derives from the old value.
        Map<String, Object> res = new HashMap<>(1);
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        if (StringUtils.isBlank(newValue) || newValue.equals(oldValue)) {
            return res;
        }
        res = DataModelUtils.checkNumber(newValue, name);
        if (!res.isEmpty()) {
            String numberAndReturnValue = DataModelUtils.checkNumberAndReturnValue((String) oldValue, false);
            this.getModel().setValue(number, numberAndReturnValue, rowIndex);
            this.getView().showTipNotification((String) res.get("message"));
        }
        return res;
    }

    private void setTableInfo(String key,String value){
        // Writes a base info field between beginInit and endInit, then refreshes that field's
        // control with updateView.
        this.getModel().beginInit();
        this.getModel().setValue(key,value);
        this.getModel().endInit();
        this.getView().updateView(key);
    }

    /**
     * 处理列默认值
     */
    private void handleColumnDefault(int rowIndex) {
        String columnTypeValue = (String) this.getModel().getValue(COLUMN_TYPE, rowIndex);
        // A row with no type gets no default.
        if (StringUtils.isBlank(columnTypeValue)) {
            return;
        }
        int value = Integer.parseInt(columnTypeValue);
        DataType dataType = DataType.valueOf(value);
        // Every branch below overwrites this starting value.
        String columnValue = "\' \'";
        // CHAR gets '0', VARCHAR, NVARCHAR and NCHAR get a quoted space, SMALLINT, INT, BIGINT and
        // DECIMAL get 0.
        if (dataType == DataType.CHAR) {
            columnValue = "\'0\'";
        } else if (dataType == DataType.VARCHAR || dataType == DataType.NVARCHAR || dataType == DataType.NCHAR) {
            columnValue = "\' \'";
        } else if (dataType == DataType.SMALLINT || dataType == DataType.BIGINT || dataType == DataType.INT) {
            columnValue = "0";
        } else if (dataType == DataType.DECIMAL) {
            columnValue = "0";
        } else {
            // Any other type, such as BLOB or NCLOB, gets an empty default.
            columnValue = "";
        }
        this.getModel().setValue(DEFAULT, columnValue, rowIndex);
    }


    /**
     * 获取列表中所有列名
     * @param excludeRowIndex 当前行（排除）
     * @return
     */
    private List<String> getColumnNumbers(int excludeRowIndex) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(COLUMN_ENTRYENTITY);
        // Collects the names of every column row except the given index, so a row is never
        // compared with itself.
        List<String> columns = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i != excludeRowIndex) {
                columns.add(entryEntity.get(i).getString(NUMBER));
            }
        }
        return columns;
    }

    /**
     * 展示默认值界面
     */
    private void showDefaultView() {
        EntryGrid entryGrid = this.getView().getControl(COLUMN_ENTRYENTITY);
        // Opens the modal default editor for the first selected column row, passing its type,
        // current default and precision; closedCallBack writes the chosen value back under
        // defaultCallBack.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            return;
        }
        String columnType = (String) this.getModel().getValue(COLUMN_TYPE, selectRows[0]);
        String columnDefault = (String) this.getModel().getValue(DEFAULT, selectRows[0]);
        // Precision is read as Integer and unboxed to int.
        int precision = (Integer) this.getModel().getValue(PRECISION, selectRows[0]);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_MODELASSET_DEFAULT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(COLUMN_TYPE, columnType);
        parameter.setCustomParam("columnValue", columnDefault);
        parameter.setCustomParam(PRECISION, precision);
        parameter.setCloseCallBack(new CloseCallBack(this, DEFAULT_CALL_BACK));
        this.getView().showForm(parameter);
    }

    /**
     * 主键引用变化
     * @param columnKey
     * @param isSelect
     */
    private void setPrimaryEntryEntity(String columnKey,boolean isSelect){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        // With no key row yet, ticking a column creates one through newEntry, which derives the
        // key name from the table name, and sets its list to that single column.
        if(entryEntity.isEmpty()){
            if(isSelect){
                this.newEntry(PRIMARY_ENTRYENTITY);
                this.getModel().setValue(PRIMARYKEY_COLUMNS,columnKey,0);
            }
        }else{
            String value = (String)this.getModel().getValue(PRIMARYKEY_COLUMNS,0);
            //选中主键
            if(isSelect){
                if(StringUtils.isBlank(value)){
                    value = columnKey;
                }else{
                    // Ticking appends to the existing list, e.g. FA with FB ticked becomes FA,FB;
                    // the list is not checked for repeats.
                    value = value + String.format("%s%s",",",columnKey);
                }
                this.getModel().setValue(PRIMARYKEY_COLUMNS,value,0);
            }else{
                // Unticking removes every item equal to the column name, e.g. FA,FB,FC with FB
                // unticked becomes FA,FC.
                String[] split = value.split(",");
                List<String> columns = Arrays.asList(split);
                List<String> columnList = new ArrayList<>(columns);
                columnList.removeIf(columnKey::equals);
                StringBuilder builder = new StringBuilder();
                for(int i=0;i<columnList.size();i++){
                    String col = columnList.get(i);
                    if(StringUtils.isNotBlank(col)){
                        builder.append(col);
                        if(i < columnList.size()-1){
                            builder.append(",");
                        }
                    }
                }
                if(StringUtils.isNotBlank(builder.toString())){
                    this.getModel().setValue(PRIMARYKEY_COLUMNS,builder.toString(),0);
                }else{
                    // When no column is left the key row itself is deleted, so a key with no
                    // columns is never kept.
                    this.getModel().deleteEntryRow(PRIMARY_ENTRYENTITY,0);
                }
            }
        }
    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
        String key = evt.getTabKey();
        // Caches the tab key first so later property changes and toolbar clicks know the active
        // grid.
        this.getPageCache().put(CURRENT_TAB, key);
        if(DDL.equals(key)){
            // The DDL tab rebuilds its script each time it is shown, so it reflects the current
            // grid contents.
            this.buildTableDDL();
        }else if(INDEX.equals(key)){
            // The index tab reloads its column choices from the column rows.
            this.initIndexColumn();
        }
    }

    private void buildTableDDL(){
        try {
            // Builds the same TableAp as confirming does, without the modified flags, and shows
            // its scripts: the create table statement, then the constraint script plus a newline
            // when a key exists, then a newline and the index script when there are indexes.
            TableAp tableAp = this.buildTableInfo();
            Table table = (Table)tableAp.createDMO();
            ScriptGenerator scriptGenerator = ScriptGenerator.createScriptGenerator();
            StringBuilder sql = new StringBuilder(scriptGenerator.createTableSql(table));
            //主键sql
            if(tableAp.getPrimaryKey() != null){
                String pkSql = scriptGenerator.createConstraintSql(table);
                if(StringUtils.isNotBlank(pkSql)){
                    sql.append(pkSql).append("\n");
                }
            }
            //索引sql
            if(!tableAp.getIndexs().isEmpty()){
                String indexSQL = scriptGenerator.createIndexesSql(table);
                if(StringUtils.isNotBlank(indexSQL)){
                    sql.append("\n").append(indexSQL);
                }
            }
            CodeEdit codeEdit = this.getView().getControl(CODE_EDIT_AP);
            codeEdit.setText(sql.toString());
        }catch (Exception e){
            // Any failure while building the model or generating scripts is shown as an error and
            // leaves the code editor text unchanged.
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 将已修改的模型属性更新到tableAp
     *
     * @param tableAp
     */
    private void updateModelModifiedStatus(TableAp tableAp) {
        // MODIFIEDPROP in the parent page cache is JSON mapping a table name to names of changed
        // elements; with no entry for this table nothing is flagged.
        String modifiedStr = this.getParentPageCache().get("MODIFIEDPROP");
        if(modifiedStr == null){
            return;
        }
        Map<String, List<String>> modifiedPropMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(modifiedStr, Map.class);
        if(modifiedPropMap.isEmpty()){
            return;
        }
        List<String> propList = modifiedPropMap.get(tableAp.getTableName());
        if(propList == null || propList.isEmpty()){
            return;
        }
        //列
        for(ColumnAp col : tableAp.getColumns()){
            if(propList.contains(col.getColumnName())){
                col.setModified(true);
            }
        }
        for(IndexAp indexAp : tableAp.getIndexs()){
            if(propList.contains(indexAp.getIndexName())){
                indexAp.setModified(true);
            }
        }
        PrimaryKeyAp pkAp = tableAp.getPrimaryKey();
        if(pkAp != null){
            if(propList.contains(pkAp.getPk())){
                pkAp.setModified(true);
            }
        }
    }

    /**
     * 记录模型属性被修改的数据
     *
     * @param propertyName
     */
    private void recordModifiedInfo(String propertyName) {
        // Picks the name identifying the changed element: column fields use NUMBER, index fields
        // INDEX_NAME and key fields PRIMARYKEY_NAME; a blank name records nothing.
        String propName = "";
        switch (propertyName) {
            case NUMBER:
            case COLUMN_TYPE:
            case LENGTH:
            case PRECISION:
            case ISNOTNULL:
            case DEFAULT:
            case ISPRIMARYKEY:
                    propName = (String) this.getModel().getValue(NUMBER);
                    if(StringUtils.isBlank(propName)){
                        return;
                    }
                    break;
            case INDEX_NAME:
            case UNIQUE:
            case INDEX_CLUSTER:
            case INDEX_COLUMNS:
                    propName = (String)this.getModel().getValue(INDEX_NAME);
                    if(StringUtils.isBlank(propName)){
                        return;
                    }
                    break;
            case PRIMARYKEY_NAME:
            case PRIMARY_CLUSTER:
            case PRIMARYKEY_COLUMNS:
                    propName = (String)this.getModel().getValue(PRIMARYKEY_NAME);
                    if(StringUtils.isBlank(propName)){
                        return;
                    }
                    break;
            default:
                break;
        }
        // Appends the name under the current table name in the parent page's cache, e.g. changing
        // the length of FA in T_X yields {"T_X":["FA"]}; repeated changes append repeats, which
        // contains checks in updateModelModifiedStatus tolerate.
        String modifiedStr = this.getParentPageCache().get("MODIFIEDPROP");
        Map<String, List<String>> modifiedPropMap;
        if(modifiedStr != null){
            modifiedPropMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(modifiedStr, Map.class);
        }else{
            modifiedPropMap = new HashMap<>(2);
        }
        String tableName = (String)this.getModel().getValue(TABLENAME);
        List<String> propList = modifiedPropMap.get(tableName);
        if(propList == null){
            propList = new ArrayList<>(5);
            modifiedPropMap.put(tableName, propList);
        }
        propList.add(propName);
        this.getParentPageCache().put("MODIFIEDPROP", SerializationUtils.toJsonString(modifiedPropMap));
    }

    private IPageCache getParentPageCache(){
        // Looks up the page cache of the page that opened this form by its parent page id;
        // MODIFIEDPROP lives there so it outlives this form.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        return SessionManager.getCurrent().getPageCache(parentPageId);
    }

}
