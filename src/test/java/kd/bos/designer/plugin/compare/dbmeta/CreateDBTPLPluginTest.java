/*
 * Exercises the createdbtpl form, which copies the table structure of a base database into a new
 * database, imports the rows and compares row counts per table. The base holds four tables, one
 * without rows and one with a binary column, so it covers types, defaults, composite keys, unique
 * indexes and byte data. Each test creates fresh destination databases and opens the form with
 * both connections filled in. The createtable, importdata and comparedata toolbar items then act
 * on that pair, with confirmations answered through the action list.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.testing.Forms;
import kd.bos.testing.TestDatabases;

class CreateDBTPLPluginTest {

    private static final TestDatabases DATABASES = new TestDatabases();
    private static String base;

    @BeforeAll
    static void createBase() throws Exception {
        base = DATABASES.create("CREATE TABLE t_order (fid BIGINT NOT NULL, fbillno VARCHAR(30) DEFAULT ' ' NOT NULL, famount NUMERIC(19,4) DEFAULT 0 NOT NULL,"
            + " fdate TIMESTAMP, fnote TEXT, fflag CHAR(1) DEFAULT '0' NOT NULL, CONSTRAINT pk_order PRIMARY KEY (fid));"
            + "CREATE INDEX idx_order_billno ON t_order (fbillno);"
            + "CREATE TABLE t_order_entry (fid BIGINT NOT NULL, fentryid BIGINT NOT NULL, fseq INT DEFAULT 0 NOT NULL, fprice FLOAT8,"
            + " CONSTRAINT pk_order_entry PRIMARY KEY (fid, fentryid));"
            + "CREATE UNIQUE INDEX idx_order_entry_seq ON t_order_entry (fid, fseq);"
            + "CREATE TABLE t_attach (fid BIGINT NOT NULL PRIMARY KEY, fdata BYTEA);"
            + "CREATE TABLE t_empty (fid INT NOT NULL);"
            + "INSERT INTO t_order VALUES (1, 'SO-001', 12.5, '2026-01-02 03:04:05', '说明', '1'), (2, 'SO-002', 0, NULL, NULL, '0');"
            + "INSERT INTO t_order_entry VALUES (1, 11, 1, 1.25), (1, 12, 2, NULL);"
            + "INSERT INTO t_attach VALUES (1, '\\xdeadbeef');");
    }

    @AfterAll
    static void dropDatabases() throws Exception {
        DATABASES.close();
    }

    private static FormView open(String dest, String... actions) {
        // Both sides use database type 5; the actions the caller passes run after the connection
        // fields are set.
        FormView view = Forms.open("createdbtpl", Map.of(), "set combo_sdbtype 5", "set txt_surl " + base, "set txt_suser " + TestDatabases.USER,
            "set txt_spwd " + TestDatabases.PASSWORD, "set combo_ddbtype 5", "set txt_durl " + dest, "set txt_duser " + TestDatabases.USER,
            "set txt_dpwd " + TestDatabases.PASSWORD);
        return Forms.run(view, actions);
    }

    private static List<String> schema(String url) throws Exception {
        // One line per column of the public schema, with type, length, precision and scale,
        // nullability and default, sorted; two databases with the same structure give equal lists.
        return TestDatabases.query(url, "SELECT table_name || '.' || column_name || ' ' || data_type || coalesce('(' || character_maximum_length || ')', '')"
            + " || coalesce(' ' || numeric_precision || ',' || numeric_scale, '') || ' ' || is_nullable || ' ' || coalesce(column_default, '')"
            + " FROM information_schema.columns WHERE table_schema = 'public' ORDER BY 1");
    }

    private static List<String> indexes(String url) throws Exception {
        return TestDatabases.query(url, "SELECT indexdef FROM pg_indexes WHERE schemaname = 'public' ORDER BY 1");
    }

    @Test
    void createTablesCopiesTheBaseSchema() throws Exception {
        String dest = DATABASES.create("");
        // Equal column and index lists show that types, defaults, keys and indexes were all
        // carried over.
        FormView view = open(dest, "item bar_createtable", "confirm ok");
        assertEquals("数据表创建完成。", Forms.last(view, "message: "));
        assertEquals(schema(base), schema(dest));
        assertEquals(indexes(base), indexes(dest));

        String other = DATABASES.create("");
        // With only-output-SQL set, the first run writes a script file and opens it instead of
        // creating tables. The second run, cancelled at the confirm, opens nothing, and the
        // database stays empty.
        view = open(other, "set cb_onlyoutputsql true", "item bar_createtable", "confirm ok", "item bar_createtable", "confirm cancel");
        String script = Files.readString(Path.of(URI.create(view.getOpenedUrls().get(0))));
        assertTrue(script.contains("CREATE TABLE T_ORDER (" + System.lineSeparator() + "FID BIGINT NOT NULL,"), script);
        assertTrue(script.contains("ALTER TABLE T_ORDER ADD CONSTRAINT PK_ORDER PRIMARY KEY (FID);"), script);
        assertEquals(1, view.getOpenedUrls().size());
        assertTrue(schema(other).isEmpty());

        // An empty destination URL, and a type 6 whose URL doesn't match its driver, are each
        // reported as an exception.
        view = open("", "item bar_createtable", "confirm ok", "set combo_ddbtype 6", "set txt_durl " + other, "item bar_createtable", "confirm ok");
        assertEquals(List.of("exception: 创建表新建库URL不能空。", "exception: 目标数据库类型'MySQL'与url驱动定义不匹配。"),
            view.getLog().stream().filter(line -> line.startsWith("exception")).toList());
    }

    @Test
    void importCopiesEveryRow() throws Exception {
        String dest = DATABASES.create("");
        FormView view = open(dest, "item bar_createtable", "confirm ok", "item bar_importdata", "confirm ok");
        assertEquals("数据导入完成。", Forms.last(view, "message: "));
        // Rows are compared in their text form, and the bytea column is compared through hex.
        for (String sql : new String[]{"SELECT t::text FROM t_order t ORDER BY fid", "SELECT t::text FROM t_order_entry t ORDER BY fentryid",
            "SELECT encode(fdata, 'hex') FROM t_attach"}) {
            assertEquals(TestDatabases.query(base, sql), TestDatabases.query(dest, sql));
        }
        assertEquals(List.of("deadbeef"), TestDatabases.query(dest, "SELECT encode(fdata, 'hex') FROM t_attach"));

        // This destination lacks fnote in t_order and has an extra fextra column in t_attach.
        String narrower = DATABASES.create("");
        open(narrower, "item bar_createtable", "confirm ok");
        TestDatabases.execute(narrower, "ALTER TABLE t_order DROP COLUMN fnote; ALTER TABLE t_attach ADD fextra INT;");
        // Reopening the form runs the import alone: t_order still gets its rows without fnote and
        // t_order_entry gets all of its rows, but t_attach stays empty.
        Forms.run(open(narrower), "item bar_importdata", "confirm ok");
        assertEquals(List.of("1,SO-001", "2,SO-002"), TestDatabases.query(narrower, "SELECT fid || ',' || fbillno FROM t_order ORDER BY fid"));
        assertEquals(TestDatabases.query(base, "SELECT count(*)::text FROM t_order_entry"), TestDatabases.query(narrower, "SELECT count(*)::text FROM t_order_entry"));
        assertEquals(List.of("0"), TestDatabases.query(narrower, "SELECT count(*)::text FROM t_attach"));
    }

    @Test
    void compareDataCountsRowsPerTable() throws Exception {
        String dest = DATABASES.create("");
        FormView view = open(dest, "item bar_createtable", "confirm ok");
        // The destination has the structure but no rows, plus an extra table holding two rows.
        TestDatabases.execute(dest, "CREATE TABLE t_extra (fid INT); INSERT INTO t_extra VALUES (1), (2);");
        Forms.run(view, "item bar_comparedata");
        // Of five tables only the row-less t_empty agrees; the other four differ in their counts
        // and are listed in the grid.
        assertEquals("基准库共 4 表，新建库共 5 表，其中相同 1 张，无数据 1 张，不同 4 张", view.getContents().get("lab_desc"));
        // Lines are sorted so that the check doesn't depend on the order of the grid rows.
        assertEquals("txt_tablename=T_ATTACH txt_scount=1 txt_dcount=0\ntxt_tablename=T_EXTRA txt_scount=0 txt_dcount=2\n"
                + "txt_tablename=T_ORDER txt_scount=2 txt_dcount=0\ntxt_tablename=T_ORDER_ENTRY txt_scount=2 txt_dcount=0\n",
            String.join("\n", Forms.grid(view, "entryentity", "txt_tablename", "txt_scount", "txt_dcount").lines().sorted().toList()) + "\n");
        assertEquals("数据比较完成。", Forms.last(view, "message: "));
    }
}
