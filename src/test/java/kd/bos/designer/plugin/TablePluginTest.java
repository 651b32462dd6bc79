/*
 * Drives the table designer form through a scripted test session, opened with the
 * PhysicalDataModel model type and optionally a table definition. The definition holds a table
 * plus its column, index and primary key items, which the form spreads over three grids and turns
 * back into the same shape on OK. Indexes and keys refer to columns by id. The tests therefore
 * check that renaming, deleting, copying and toggling columns keep the index and key column lists
 * in step, and that invalid edits are reverted with a tip. Results are read as grid dumps of
 * field=value lines.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.testing.Forms;

@SuppressWarnings("unchecked")
class TablePluginTest {

    /**
     * One table with three columns, a unique index over c2 and c3, and a primary key over c1;
     * column types are given by code (7, 1, 8), and FQTY has no NotNull or ColumnDef, which the
     * grid reads as false and empty.
     */
    private static final String TABLE = "{\"table\": {\"_Type_\": \"TableAp\", \"Id\": \"t1\", \"ParentId\": \"m1\", \"TableName\": \"T_ORDER\","
        + " \"Key\": \"kd_order\", \"Name\": \"订单\", \"Description\": \"orders\", \"AllowDict\": true, \"SourceTableId\": \"s1\"}, \"fields\": ["
        + "{\"_Type_\": \"ColumnAp\", \"Id\": \"c1\", \"ParentId\": \"t1\", \"ColumnName\": \"FID\", \"Key\": \"fid\", \"Name\": \"编号\","
        + " \"ColumnType\": 7, \"NotNull\": true, \"ColumnDef\": \"0\", \"PrimaryKey\": true},"
        + "{\"_Type_\": \"ColumnAp\", \"Id\": \"c2\", \"ParentId\": \"t1\", \"ColumnName\": \"FNAME\", \"Key\": \"fname\", \"Name\": \"名称\","
        + " \"ColumnType\": 1, \"ColumnLength\": 50, \"NotNull\": true, \"ColumnDef\": \"' '\"},"
        + "{\"_Type_\": \"ColumnAp\", \"Id\": \"c3\", \"ParentId\": \"t1\", \"ColumnName\": \"FQTY\", \"Key\": \"fqty\", \"Name\": \"数量\","
        + " \"ColumnType\": 8, \"ColumnLength\": 10, \"ColumnPrecision\": 2},"
        + "{\"_Type_\": \"IndexAp\", \"Id\": \"i1\", \"ParentId\": \"t1\", \"IndexName\": \"IDX_ORDER_NAME\", \"Key\": \"IDX_ORDER_NAME\", \"Unique\": true,"
        + " \"IndexColumnAps\": [{\"_Type_\": \"RefColumnAp\", \"Id\": \"r1\", \"RefId\": \"c2\"}, {\"_Type_\": \"RefColumnAp\", \"Id\": \"r2\", \"RefId\": \"c3\"}]},"
        + "{\"_Type_\": \"PrimaryKeyAp\", \"Id\": \"p1\", \"ParentId\": \"t1\", \"Pk\": \"PK_ORDER\", \"Key\": \"PK_ORDER\","
        + " \"PkColumnList\": [{\"_Type_\": \"RefColumnAp\", \"Id\": \"r3\", \"RefId\": \"c1\"}]}]}";
    /**
     * Grid fields compared by the open and reopen checks.
     */
    private static final String[] COLUMN = {"id", "name", "number", "columntype", "length", "precision", "isnotnull", "default", "isprimarykey"};
    private static final String[] INDEX = {"indexid", "indexname", "indexnumber", "unique", "index_columns", "refidmapping"};
    private static final String[] KEY = {"primarykeyid", "primarykeyname", "primarykeycolumns", "primarymapping"};

    private static FormView open(Object param, String... actions) {
        // A mutable copy so that the optional param can be added; without it the form opens with
        // empty grids.
        Map<String, Object> params = new HashMap<>(Map.of("modelType", "PhysicalDataModel"));
        if (param != null) {
            params.put("param", param);
        }
        return Forms.open("table", params, actions);
    }

    private static FormView openTable(String... actions) {
        return open(SerializationUtils.fromJsonString(TABLE, Map.class), actions);
    }

    @Test
    void openFillsTheGridsFromTheTable() {
        FormView view = openTable();
        assertEquals("kd_order T_ORDER 订单 orders", String.join(" ", (String) view.getModel().getValue("tablenumber"),
            (String) view.getModel().getValue("table_name"), (String) view.getModel().getValue("tbname"), (String) view.getModel().getValue("description")));
        // A missing length or precision reads as 0, and a missing default reads as an empty
        // string.
        assertEquals("id=c1 name=编号 number=FID columntype=7 length=0 precision=0 isnotnull=true default=0 isprimarykey=true\n"
            + "id=c2 name=名称 number=FNAME columntype=1 length=50 precision=0 isnotnull=true default=' ' isprimarykey=false\n"
            + "id=c3 name=数量 number=FQTY columntype=8 length=10 precision=2 isnotnull=false default= isprimarykey=false\n",
            Forms.grid(view, "columnentryentity", COLUMN));
        // The index's column references are shown by column name, joined with commas.
        assertEquals("indexid=i1 indexname=IDX_ORDER_NAME indexnumber=IDX_ORDER_NAME unique=true index_columns=FNAME,FQTY\n",
            Forms.grid(view, "indexentryentity", "indexid", "indexname", "indexnumber", "unique", "index_columns"));
        // Each index row keeps, in refidmapping, a JSON map from column id to reference id, so the
        // references survive the round trip.
        assertEquals(Map.of("c2", "r1", "c3", "r2"), SerializationUtils.fromJsonString((String) view.getModel().getValue("refidmapping", 0), Map.class));
        assertEquals("primarykeyid=p1 primarykeyname=PK_ORDER primarykeycolumns=FID primarymapping={\"c1\":\"r3\"}\n",
            Forms.grid(view, "primarykeyentryentity", KEY));
        // The type combo lists twelve types with their codes, sorted by name; the index column
        // combo offers the table's column names.
        assertEquals("[BIGINT=7, BLOB(IMAGE)=13, CHAR=2, DATETIME=10, DECIMAL=8, FLOAT=9, INT=6, NCHAR=4, NCLOB(NTEXT)=12, NVARCHAR=3, SMALLINT=5, VARCHAR=1]",
            view.getContents().get("columntype").toString());
        assertEquals("[FID=FID, FNAME=FNAME, FQTY=FQTY]", view.getContents().get("index_columns").toString());

        // Without a table the column grid stays empty, but the type combo is still filled.
        FormView empty = open(null);
        assertTrue(empty.getModel().getEntryEntity("columnentryentity").isEmpty());
        assertEquals(view.getContents().get("columntype").toString(), empty.getContents().get("columntype").toString());
    }

    @Test
    void newEntryBuildsColumnIndexAndKeyRows() {
        // New columns start as code 1 with length 50, not null and default ' '. They are named
        // FK_DEV_FFIELD_ plus a running number, and their ids are 16 characters long.
        FormView view = open(null, "set table_name T_ORDER", "tab column", "item newcolumn", "item newcolumn", "tab index", "item newindex",
            "tab primarykey", "item newprimarykey");
        String columns = Forms.grid(view, "columnentryentity", "name", "number", "columntype", "length", "isnotnull", "default");
        assertEquals("name=FK_DEV_FFIELD_1 number=FK_DEV_FFIELD_1 columntype=1 length=50 isnotnull=true default=' '\n"
            + "name=FK_DEV_FFIELD_2 number=FK_DEV_FFIELD_2 columntype=1 length=50 isnotnull=true default=' '\n", columns);
        assertEquals(16, view.getModel().getValue("id", 1).toString().length());
        assertEquals("indexname=IDX_1 indexnumber=IDX_1\n", Forms.grid(view, "indexentryentity", "indexname", "indexnumber"));
        // The key name is derived from the table name: T_ORDER gives PK_ORDER here, and
        // TK_ABC_TABLE gives PK_ABC_TABLE below.
        assertEquals("primarykeyname=PK_ORDER primarykeynumber=PK_ORDER\n", Forms.grid(view, "primarykeyentryentity", "primarykeyname", "primarykeynumber"));

        // Numbers are not reused: after columns 1, 2 and 3, deleting 2 and adding one gives 4, and
        // indexes follow the same rule.
        FormView gap = open(null, "set table_name T_ORDER", "tab column", "item newcolumn", "item newcolumn", "item newcolumn", "select columnentryentity 1",
            "item column", "item newcolumn", "tab index", "item newindex", "item newindex", "item newindex", "select indexentryentity 1", "item deleteindex",
            "item newindex");
        assertEquals("number=FK_DEV_FFIELD_1\nnumber=FK_DEV_FFIELD_3\nnumber=FK_DEV_FFIELD_4\n", Forms.grid(gap, "columnentryentity", "number"));
        assertEquals("indexnumber=IDX_1\nindexnumber=IDX_3\nindexnumber=IDX_4\n", Forms.grid(gap, "indexentryentity", "indexnumber"));

        FormView isv = open(null, "set table_name TK_ABC_TABLE", "tab primarykey", "item newprimarykey");
        assertEquals("primarykeyname=PK_ABC_TABLE\n", Forms.grid(isv, "primarykeyentryentity", "primarykeyname"));
    }

    @Test
    void copyAddsACopyOfTheSelectedColumn() {
        // The copy is appended as row 3 with _COPY added to its name and number, and it becomes
        // the selected row.
        FormView view = openTable("tab column", "select columnentryentity 1", "item copycolumn");
        assertEquals("name=名称_COPY number=FNAME_COPY columntype=1 length=50 default=' '",
            Forms.grid(view, "columnentryentity", "name", "number", "columntype", "length", "default").split("\n")[3]);
        assertEquals("[3]", java.util.Arrays.toString(view.getModel().getSelectRows("columnentryentity")));

        // A second copy of FNAME would repeat FNAME_COPY, so its number is left empty and a
        // duplicate tip is shown.
        Forms.run(view, "select columnentryentity 1", "item copycolumn");
        assertEquals("", view.getModel().getValue("number", 4));
        assertEquals("字段“编码”值FNAME_COPY已存在，请输入其他值。", Forms.last(view, "tip: "));

        // The copied number is cut to 30 characters: the 27-character name plus _COPY is 32 long,
        // which leaves FABCDEFGHIJKLMNOPQRSTUVWXYZ_CO.
        Forms.run(view, "set number[2] FABCDEFGHIJKLMNOPQRSTUVWXYZ", "item copycolumn");
        assertEquals("FABCDEFGHIJKLMNOPQRSTUVWXYZ_CO", view.getModel().getValue("number", 5));

        // With no row selected, nothing is copied and a tip asks for a row; the grid keeps its six
        // rows.
        Forms.run(view, "select columnentryentity", "item copycolumn");
        assertEquals("请选择一行数据。", Forms.last(view, "tip: "));
        assertEquals(6, view.getModel().getEntryEntity("columnentryentity").size());
    }

    @Test
    void deletingColumnsCleansIndexAndKeyReferences() {
        // Deleting FNAME leaves the index on FQTY alone, stored wrapped in commas, and leaves the
        // key untouched.
        FormView view = openTable("tab column", "select columnentryentity 1", "item column");
        assertEquals(",FQTY,", view.getModel().getValue("index_columns", 0));
        assertEquals("FID", view.getModel().getValue("primarykeycolumns", 0));

        // Removing the only key column removes the key row as well.
        Forms.run(view, "select columnentryentity 0", "item column");
        assertTrue(view.getModel().getEntryEntity("primarykeyentryentity").isEmpty());
        assertEquals(1, view.getModel().getEntryEntity("columnentryentity").size());
    }

    @Test
    void editsAreCheckedAndReferencesFollow() {
        // Renaming columns renames their entries in the index and key column lists.
        FormView view = openTable("tab column", "set number[1] FNAME2", "set number[0] FID2");
        assertEquals(",FNAME2,FQTY,", view.getModel().getValue("index_columns", 0));
        assertEquals("FID2", view.getModel().getValue("primarykeycolumns", 0));

        // An invalid column name is reverted to its previous value and the index list is
        // unchanged; a name already used in another row is cleared instead.
        Forms.run(view, "set number[2] 9QTY");
        assertEquals("FQTY", view.getModel().getValue("number", 2));
        assertEquals(",FNAME2,FQTY,", view.getModel().getValue("index_columns", 0));
        assertTrue(Forms.last(view, "tip: ").startsWith("字段名“9QTY”不合法"));
        Forms.run(view, "set number[2] FNAME2");
        assertEquals("", view.getModel().getValue("number", 2));

        // Toggling isprimarykey adds the column to the key column list or removes it.
        Forms.run(view, "set isprimarykey[1] true");
        assertEquals("FID2,FNAME2", view.getModel().getValue("primarykeycolumns", 0));
        Forms.run(view, "set isprimarykey[0] false");
        assertEquals("FNAME2", view.getModel().getValue("primarykeycolumns", 0));
        // Giving row 1 the name FID2 of row 0 clears both its number and its key flag; since it
        // was the only key column, the key row goes away, and the DDL tab still renders a script.
        Forms.run(view, "set number[2] FQTY", "set number[1] FID2", "tab ddl", "tab column");
        assertEquals("字段“编码”值FID2已存在，请输入其他值。", Forms.last(view, "tip: "));
        assertEquals(List.of("", false), List.of(view.getModel().getValue("number", 1), view.getModel().getValue("isprimarykey", 1)));
        assertTrue(view.getContents().get("codeeditap").toString().startsWith("CREATE TABLE T_ORDER"));
        assertTrue(view.getModel().getEntryEntity("primarykeyentryentity").isEmpty());
        Forms.run(view, "set isprimarykey[0] true");

        // Changing the type resets the default to suit it: CHAR gets '0', and INT gets 0 in place
        // of the earlier 'x'.
        Forms.run(view, "set columntype[1] 2");
        assertEquals("'0'", view.getModel().getValue("default", 1));
        Forms.run(view, "set default[1] 'x'", "set columntype[1] 6");
        assertEquals("0", view.getModel().getValue("default", 1));

        // A precision of 12 over a length of 10 is rejected and reset to 0.
        Forms.run(view, "set length[1] 10", "set precision[1] 12");
        assertEquals(0, view.getModel().getValue("precision", 1));
        assertEquals("精度不能大于长度。", Forms.last(view, "tip: "));

        // An invalid table name and an invalid key are both reverted; the tip refers to the last
        // rejected value.
        Forms.run(view, "set table_name 1T_BAD", "set tablenumber bad-key");
        assertEquals("T_ORDER", view.getModel().getValue("table_name"));
        assertEquals("kd_order", view.getModel().getValue("tablenumber"));
        assertTrue(Forms.last(view, "tip: ").startsWith("标识“bad-key”不合法"));

        // Index and key names containing a hyphen or a space are reverted in the same way.
        Forms.run(view, "tab index", "set indexname[0] IDX-1", "tab primarykey", "set primarykeyname[0] PK ORDER");
        assertEquals("IDX_ORDER_NAME", view.getModel().getValue("indexname", 0));
        assertEquals("PK_ORDER", view.getModel().getValue("primarykeyname", 0));
        assertTrue(Forms.last(view, "tip: ").startsWith("主键名称“PK ORDER”不合法"));
    }

    @Test
    void ddlTabShowsTheTableScripts() {
        FormView view = openTable("tab ddl");
        String n = System.lineSeparator();
        // Lines inside CREATE TABLE use the system line separator, while the key statement and the
        // index statement are separated by a blank line written with \n.
        assertEquals("CREATE TABLE T_ORDER (" + n + "FID BIGINT DEFAULT 0 NOT NULL," + n + "FNAME VARCHAR(50) DEFAULT ' ' NOT NULL," + n
            + "FQTY DECIMAL(10,2) NULL" + n + ");" + n + "ALTER TABLE T_ORDER ADD CONSTRAINT PK_ORDER PRIMARY KEY (FID);\n\n"
            + "CREATE UNIQUE INDEX IDX_ORDER_NAME ON T_ORDER (FNAME,FQTY);", view.getContents().get("codeeditap"));
    }

    @Test
    void defaultDialogWritesTheChosenDefault() {
        // Clicking the default field of the new row opens a modal dialog given the column type,
        // the current value and the precision; the value returned on close is written back to that
        // row.
        FormView view = openTable("tab column", "item newcolumn", "click default");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_modelasset_default Modal {columntype=1, columnValue=' ', precision=0}", shown.toString());
        Forms.run(view, "close {\"value\": \"'abc'\"}");
        assertEquals("'abc'", view.getModel().getValue("default", 3));
    }

    @Test
    void okValidatesAndReturnsTheTableThatReopensTheSame() {
        // OK checks that index names begin with IDX_, and the error keeps the form open.
        FormView view = openTable("tab index", "set indexname[0] MYINDEX", "click btnok");
        assertEquals("“MYINDEX”的名称须以IDX_开头。", Forms.last(view, "error: "));
        assertFalse(view.isClosed());

        Forms.run(view, "set indexname[0] IDX_MINE", "click btnok");
        assertTrue(view.isClosed());
        Map<String, Object> result = (Map<String, Object>) view.getReturnData();
        Map<String, Object> table = (Map<String, Object>) result.get("table");
        // The returned table keeps ids and properties that the grids don't show, such as ParentId,
        // AllowDict and SourceTableId.
        assertEquals(List.of("t1", "m1", true, "s1", "T_ORDER"), List.of(table.get("Id"), table.get("ParentId"), table.get("AllowDict"),
            table.get("SourceTableId"), table.get("TableName")));
        List<Map<String, Object>> fields = (List<Map<String, Object>>) result.get("fields");
        List<String> modified = new ArrayList<>();
        fields.forEach(field -> modified.add(field.get("_Type_") + ":" + field.get("Modified")));
        // Each field carries a Modified flag; after the index rename only the index and key items
        // are flagged.
        assertEquals(List.of("ColumnAp:false", "ColumnAp:false", "ColumnAp:false", "IndexAp:true", "PrimaryKeyAp:true"), modified);
        // The changed names are also recorded in the opener's page cache under MODIFIEDPROP, as a
        // JSON map from table name to a list of names.
        String opener = SessionManager.getCurrent().getPageCache(view.getFormShowParameter().getParentPageId()).get("MODIFIEDPROP");
        assertTrue(((Map<String, List<String>>) SerializationUtils.fromJsonString(opener, Map.class)).get("T_ORDER").contains("IDX_MINE"));

        // Reopening with the returned data must rebuild the same grids; the edited view may hold
        // index columns wrapped in commas, which the replace removes before comparing.
        FormView reopened = open(result);
        for (String[] grid : new String[][]{COLUMN, INDEX, KEY}) {
            String key = grid == COLUMN ? "columnentryentity" : grid == INDEX ? "indexentryentity" : "primarykeyentryentity";
            assertEquals(Forms.grid(view, key, grid).replace(",FNAME,FQTY,", "FNAME,FQTY"), Forms.grid(reopened, key, grid));
        }
    }
}
