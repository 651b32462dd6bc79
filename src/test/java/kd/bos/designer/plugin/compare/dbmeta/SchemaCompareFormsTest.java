/*
 * Runs the three schema compare forms against a shared source, destination and dictionary
 * database, checking the generated scripts, the per-table grids and the exported files. dbcompare
 * compares the source with the destination and, when a dictionary connection is given, tells which
 * side agrees with the model. dbmodelcompare has no destination and compares the source with the
 * model alone. dbcompare2 lists statements per table. Each form is driven by filling connection
 * fields with the s, d and dict prefixes and clicking btn_ok, with options to ignore defaults,
 * nullability or key names and to show equal tables.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.testing.Forms;
import kd.bos.testing.TestDatabases;

/**
 * The three schema compare forms on a source and a destination that differ in a table on one
 * side only, a column type, a default, nullability, a column on one side only, a changed and a
 * missing index and a key name, with a dictionary that holds the model of two of the tables.
 */
class SchemaCompareFormsTest {

    private static final TestDatabases DATABASES = new TestDatabases();
    private static String source;
    private static String dest;
    private static String dictionary;

    @BeforeAll
    static void createDatabases() throws Exception {
        // Source side: FNAME is 50 long, FQTY defaults to 0, and FOLD exists only here; T_A has an
        // extra index on FQTY, T_B's key is PK_B_SRC and its FX is nullable, and T_SRCONLY has no
        // destination counterpart.
        source = DATABASES.create("CREATE TABLE t_a (fid BIGINT NOT NULL, fname VARCHAR(50) DEFAULT ' ' NOT NULL, fqty INT DEFAULT 0 NOT NULL,"
            + " fold VARCHAR(10), CONSTRAINT pk_a PRIMARY KEY (fid));"
            + "CREATE INDEX idx_a_name ON t_a (fname); CREATE INDEX idx_a_qty ON t_a (fqty);"
            + "CREATE TABLE t_b (fid BIGINT NOT NULL, fx INT, CONSTRAINT pk_b_src PRIMARY KEY (fid));"
            + "CREATE TABLE t_same (fid INT NOT NULL, CONSTRAINT pk_same PRIMARY KEY (fid));"
            + "CREATE TABLE t_srconly (fid INT NOT NULL);");
        // Destination side: FNAME is 100 long, FQTY defaults to 1, and FNEW replaces FOLD;
        // IDX_A_NAME covers FNAME and FQTY and IDX_A_QTY is gone, T_B's key is PK_B with FX not
        // null, and T_DSTONLY is new.
        dest = DATABASES.create("CREATE TABLE t_a (fid BIGINT NOT NULL, fname VARCHAR(100) DEFAULT ' ' NOT NULL, fqty INT DEFAULT 1 NOT NULL,"
            + " fnew INT, CONSTRAINT pk_a PRIMARY KEY (fid));"
            + "CREATE INDEX idx_a_name ON t_a (fname, fqty);"
            + "CREATE TABLE t_b (fid BIGINT NOT NULL, fx INT NOT NULL, CONSTRAINT pk_b PRIMARY KEY (fid));"
            + "CREATE TABLE t_same (fid INT NOT NULL, CONSTRAINT pk_same PRIMARY KEY (fid));"
            + "CREATE TABLE t_dstonly (fid INT NOT NULL, CONSTRAINT pk_dstonly PRIMARY KEY (fid));");
        // The dictionary schema plus a model of T_A and T_B only. It agrees with the destination
        // on FNAME, on FNEW, on the key name PK_B and on the absence of FOLD and IDX_A_QTY. It
        // agrees with the source on FQTY's default, on IDX_A_NAME and on FX's nullability.
        dictionary = DATABASES.create(Files.readString(Path.of("src/main/resources/sql/datamodel_dict.sql"))
            + "INSERT INTO T_DM_DICTCOLUMN VALUES ('T_A','FID','BIGINT',0,0,0,' ',0), ('T_A','FNAME','VARCHAR',100,0,0,''' ''',0),"
            + " ('T_A','FQTY','INT',0,0,0,'0',0), ('T_A','FNEW','INT',0,0,0,' ',1), ('T_B','FID','BIGINT',0,0,0,' ',0), ('T_B','FX','INT',0,0,0,' ',1);"
            + "INSERT INTO T_DM_DICTINDEX VALUES ('T_A','PK_A',0,1,1,'FID'), ('T_A','IDX_A_NAME',0,0,0,'FNAME'), ('T_B','PK_B',0,1,1,'FID');");
    }

    @AfterAll
    static void dropDatabases() throws Exception {
        DATABASES.close();
    }

    private static String[] connection(String prefix, String url) {
        // Four set actions that fill in type 5, URL, user and password for one side; the prefix
        // selects the side.
        return new String[]{"set combo_" + prefix + "dbtype 5", "set txt_" + prefix + "url " + url, "set txt_" + prefix + "user " + TestDatabases.USER,
            "set txt_" + prefix + "pwd " + TestDatabases.PASSWORD};
    }

    private static FormView open(String form, String dictionaryUrl, String... actions) {
        FormView view = Forms.open(form, Map.of(), connection("s", source));
        // dbmodelcompare has no destination fields, so only the other forms get the d connection.
        if (!form.equals("dbmodelcompare")) {
            Forms.run(view, connection("d", dest));
        }
        if (dictionaryUrl != null) {
            Forms.run(view, connection("dict", dictionaryUrl));
        }
        return Forms.run(view, actions);
    }

    private static List<String> script(FormView view) {
        return ((String) view.getContents().get("codeeditap")).lines().toList();
    }

    private static String exported(FormView view) throws Exception {
        // The last opened URL points at the most recently exported file.
        return Files.readString(Path.of(URI.create(view.getOpenedUrls().get(view.getOpenedUrls().size() - 1))));
    }

    /**
     * The named fields of the sub-rows of the grid row of a table, sorted.
     */
    private static List<String> subRows(FormView view, String table, String sub, String... fields) {
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            if (table.equals(row.get("txt_tablename"))) {
                List<String> lines = new ArrayList<>();
                for (DynamicObject subRow : (DynamicObjectCollection) row.get(sub)) {
                    lines.add(Arrays.stream(fields).map(field -> field + "=" + subRow.get(field)).collect(Collectors.joining(" ")));
                }
                return lines.stream().sorted().toList();
            }
        }
        // Null when the table has no row in the grid.
        return null;
    }

    private static List<String> tables(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> (String) row.get("txt_tablename")).toList();
    }

    @Test
    void dbCompareReportsTheDifferencesWithTheModel() throws Exception {
        // Each line names the kind of object, why it differs and whose statement applies.
        // Differences where the source matches the model, such as FQTY's default, IDX_A_NAME and
        // FX's nullability, produce no line. FNEW, missing from the source, gives both a model and
        // a dest statement.
        FormView view = open("dbcompare", dictionary, "click btn_ok");
        assertEquals(List.of(
            "column sql \t sour not equals dest and dest equals model, model sql \t ALTER TABLE T_A ALTER COLUMN FNAME VARCHAR(100); \t sour:FNAME VARCHAR(50) DEFAULT ' ' NOT NULL",
            "column sql \t sour not exists, 1. model sql \t ALTER TABLE T_A ADD FNEW INT NULL;",
            "column sql \t sour not exists, 2. dest sql \t ALTER TABLE T_A ADD FNEW INT NULL;",
            "column sql \t dest not exists, dest sql \t alter table T_A drop column FOLD;",
            "index sql \t dest not exists, dest sql \t EXEC p_DropIdx 'IDX_A_QTY', 'T_A';",
            "PK sql \t dest equals model, dest sql \t EXEC p_AlterPK 'PK_B', 'T_B', 'FID', '0'; \t sour:'PK_B_SRC', 'T_B', 'FID', '0'",
            "table sql \t create table: \t CREATE TABLE T_DSTONLY (FID INT NOT NULL);",
            "PK sql \t create PK: \t EXEC p_AlterPK 'PK_DSTONLY', 'T_DSTONLY', 'FID', '0';",
            "table sql \t drop table: \t drop table T_SRCONLY;"), script(view));
        // The script is exported as PostgreSQL_ plus the user name plus .sql, holding the editor's
        // text.
        assertTrue(view.getOpenedUrls().get(0).endsWith("/PostgreSQL_" + TestDatabases.USER + ".sql"));
        assertEquals(view.getContents().get("codeeditap"), exported(view));
        // T_SAME has no row while equal tables are hidden, and txt_pk is empty for tables the
        // dictionary doesn't hold.
        assertEquals("txt_tablename=T_A txt_spk=PK_A(FID) txt_dpk=PK_A(FID) txt_pk=PK_A(FID)\ntxt_tablename=T_B txt_spk=PK_B_SRC(FID) txt_dpk=PK_B(FID) txt_pk=PK_B(FID)\n"
            + "txt_tablename=T_DSTONLY txt_spk= txt_dpk=PK_DSTONLY(FID) txt_pk=\ntxt_tablename=T_SRCONLY txt_spk= txt_dpk= txt_pk=\n",
            Forms.grid(view, "entryentity", "txt_tablename", "txt_spk", "txt_dpk", "txt_pk"));
        // Every column that differs on any side gets a sub-row, including FQTY, whose difference
        // produces no statement.
        assertEquals(List.of(
            "txt_sfield= txt_dfield=FNEW INT NULL txt_field=FNEW INT NULL",
            "txt_sfield=FNAME VARCHAR(50) DEFAULT ' ' NOT NULL txt_dfield=FNAME VARCHAR(100) DEFAULT ' ' NOT NULL txt_field=FNAME VARCHAR(100) DEFAULT ' ' NOT NULL",
            "txt_sfield=FOLD VARCHAR(10) NULL txt_dfield= txt_field=",
            "txt_sfield=FQTY INT DEFAULT 0 NOT NULL txt_dfield=FQTY INT DEFAULT 1 NOT NULL txt_field=FQTY INT DEFAULT 0 NOT NULL"), subRows(view, "T_A", "subentryentity", "txt_sfield", "txt_dfield", "txt_field"));
        assertEquals(List.of("txt_sindex=IDX_A_NAME(FNAME) txt_dindex=IDX_A_NAME(FNAME,FQTY) txt_index=IDX_A_NAME(FNAME)", "txt_sindex=IDX_A_QTY(FQTY) txt_dindex= txt_index="),
            subRows(view, "T_A", "subentryentity1", "txt_sindex", "txt_dindex", "txt_index"));

        assertEquals(List.of("txt_sfield=FX INT NULL txt_dfield=FX INT NOT NULL txt_field=FX INT NULL"),
            subRows(view, "T_B", "subentryentity", "txt_sfield", "txt_dfield", "txt_field"));

        // Showing equal tables adds T_SAME to the grid.
        Forms.run(view, "set cb_showequals true", "click btn_ok");
        assertEquals(List.of("T_A", "T_B", "T_DSTONLY", "T_SAME", "T_SRCONLY"), tables(view));
        // Ignoring defaults and nullability drops the FQTY sub-row of T_A, leaving 3 of 4. T_B's
        // only difference was FX's nullability, so it has no sub-rows left.
        Forms.run(view, "set cb_showequals false", "set cb_ignoredefault true", "set cb_ignoreisnull true", "click btn_ok");
        assertEquals(3, subRows(view, "T_A", "subentryentity", "txt_sfield").size());
        assertEquals(List.of(), subRows(view, "T_B", "subentryentity", "txt_sfield"));
    }

    @Test
    void dbCompareWithoutDictionaryComparesSourceAndDestination() {
        // Without a model every reason reads model not exists and the destination's form wins.
        // FQTY gets SET DEFAULT 1, the changed index is dropped and created again, and the key
        // rename is marked as a name-only change.
        List<String> script = script(open("dbcompare", null, "click btn_ok"));
        assertTrue(script.contains("column sql \t model not exists, dest sql \t ALTER TABLE T_A ALTER COLUMN FQTY SET DEFAULT 1; \t sour:FQTY INT DEFAULT 0 NOT NULL"), script.toString());
        assertTrue(script.contains("index sql \t model not exists, dest sql \t EXEC p_DropIdx 'IDX_A_NAME', 'T_A';CREATE INDEX IDX_A_NAME ON T_A (FNAME,FQTY); \t sour:IDX_A_NAME(FNAME)"));
        assertTrue(script.contains("PK sql \t model not exists, only pk name different, dest sql \t EXEC p_AlterPK 'PK_B', 'T_B', 'FID', '0'; \t sour:'PK_B_SRC', 'T_B', 'FID', '0'"));
    }

    @Test
    void dbModelCompareReportsTheSourceAgainstTheDictionary() throws Exception {
        // T_SAME is absent from the dictionary, so it is dropped like T_SRCONLY. FNEW is added,
        // and FOLD and IDX_A_QTY go. FQTY's DEFAULT 0 matches the model's '0', so it gets no line.
        FormView view = open("dbmodelcompare", dictionary, "click btn_ok");
        assertEquals(List.of(
            "column sql \t sour not equals model, model sql: \t ALTER TABLE T_A ALTER COLUMN FNAME VARCHAR(100); \t sour:FNAME VARCHAR(50) DEFAULT ' ' NOT NULL",
            "column sql \t sour not equals model, model sql: \t ALTER TABLE T_A ADD FNEW INT NULL; \t sour:",
            "column sql \t model not exists, sql: \t alter table T_A drop column FOLD;",
            "index sql \t model not exists, sql: \t EXEC p_DropIdx 'IDX_A_QTY', 'T_A'; \t sour:IDX_A_QTY(FQTY)",
            "PK sql \t only pk name different, model sql: \t EXEC p_AlterPK 'PK_B', 'T_B', 'FID', '0'; \t sour:'PK_B_SRC', 'T_B', 'FID', '0'",
            "table sql \t drop table: \t drop table T_SAME;",
            "table sql \t drop table: \t drop table T_SRCONLY;"), script(view));
        assertEquals(view.getContents().get("codeeditap"), exported(view));
        assertEquals("txt_tablename=T_A txt_spk=PK_A(FID) txt_pk=PK_A(FID)\ntxt_tablename=T_B txt_spk=PK_B_SRC(FID) txt_pk=PK_B(FID)\n"
            + "txt_tablename=T_SAME txt_spk=PK_SAME(FID) txt_pk=\ntxt_tablename=T_SRCONLY txt_spk= txt_pk=\n",
            Forms.grid(view, "entryentity", "txt_tablename", "txt_spk", "txt_pk"));

        // Replacing the last path segment of the URL points the dictionary at a database that
        // doesn't exist. The form shows a tip, logs an exception naming that database and fills no
        // script.
        FormView unreachable = open("dbmodelcompare", source.replaceAll("/[^/]*$", "/kdt_missing"), "click btn_ok");
        assertTrue(Forms.last(unreachable, "tip: ").startsWith("connect datamodel database error:"));
        assertTrue(Forms.last(unreachable, "exception: ").contains("kdt_missing"));
        assertNull(unreachable.getContents().get("codeeditap"));
    }

    @Test
    void tablesWithoutADestinationOrModelKeyAreCompared() throws Exception {
        // t_c has keys with different names on the two sides, t_k has a key only in the source,
        // and t_none has no key at all. The dictionary holds columns for all three tables but no
        // index or key rows.
        String keyed = DATABASES.create("CREATE TABLE t_c (fid INT NOT NULL, CONSTRAINT pk_c PRIMARY KEY (fid)); CREATE TABLE t_k (fid INT NOT NULL,"
            + " CONSTRAINT pk_k PRIMARY KEY (fid)); CREATE TABLE t_none (fid INT NOT NULL);");
        String other = DATABASES.create("CREATE TABLE t_c (fid INT NOT NULL, CONSTRAINT pk_c2 PRIMARY KEY (fid)); CREATE TABLE t_k (fid INT NOT NULL);"
            + " CREATE TABLE t_none (fid INT NOT NULL);");
        String model = DATABASES.create(Files.readString(Path.of("src/main/resources/sql/datamodel_dict.sql"))
            + "INSERT INTO T_DM_DICTCOLUMN VALUES ('T_C','FID','INT',0,0,0,' ',0), ('T_K','FID','INT',0,0,0,' ',0), ('T_NONE','FID','INT',0,0,0,' ',0);");
        FormView view = Forms.open("dbcompare", Map.of(), connection("s", keyed));
        Forms.run(view, connection("d", other));
        Forms.run(view, connection("dict", model));
        Forms.run(view, "click btn_ok");
        // Only t_c's key name difference is reported; a key absent from the destination or from
        // the model gives no statement.
        assertEquals(List.of("PK sql \t model not exists, only pk name different, dest sql \t EXEC p_AlterPK 'PK_C2', 'T_C', 'FID', '0'; \t sour:'PK_C', 'T_C', 'FID', '0'"),
            script(view));

        view = Forms.open("dbmodelcompare", Map.of(), connection("s", keyed));
        Forms.run(view, connection("dict", model));
        Forms.run(view, "click btn_ok");
        // With no model keys, the model compare reports nothing for these tables.
        assertEquals(List.of(), script(view));
    }

    @Test
    void dbCompare2ShowsAndExportsTheDiffScript() throws Exception {
        FormView view = open("dbcompare2", dictionary, "click btn_ok");
        // Statements are grouped per table and, unlike dbcompare, always follow the destination
        // even where the source matches the model, as in FQTY's SET DEFAULT 1. The dropped table
        // uses an upper-case DROP TABLE.
        assertEquals(List.of(
            "T_A \t ALTER TABLE T_A ALTER COLUMN FNAME VARCHAR(100);",
            "T_A \t ALTER TABLE T_A ALTER COLUMN FQTY SET DEFAULT 1;",
            "T_A \t ALTER TABLE T_A DROP COLUMN FOLD;",
            "T_A \t ALTER TABLE T_A ADD FNEW INT NULL;",
            "T_A \t EXEC p_DropIdx 'IDX_A_NAME', 'T_A';",
            "T_A \t CREATE INDEX IDX_A_NAME ON T_A (FNAME,FQTY);",
            "T_A \t EXEC p_DropIdx 'IDX_A_QTY', 'T_A';",
            "T_B \t ALTER TABLE T_B ALTER COLUMN FX SET NOT NULL;",
            "T_B \t EXEC p_AlterPK 'PK_B', 'T_B', 'FID', '0';",
            "T_DSTONLY \t CREATE TABLE T_DSTONLY (FID INT NOT NULL);",
            "T_DSTONLY \t ALTER TABLE T_DSTONLY ADD CONSTRAINT PK_DSTONLY PRIMARY KEY (FID);",
            "T_SRCONLY \t DROP TABLE T_SRCONLY;"), script(view));
        // The export name carries both database types and a number.
        assertTrue(view.getOpenedUrls().get(0).matches(".*/diff_PostgreSQL_PostgreSQL_\\d+\\.sql"), view.getOpenedUrls().get(0));
        assertEquals(view.getContents().get("codeeditap"), exported(view));
        // Tables are listed in descending name order, and T_SAME, which has no differences, is
        // left out.
        assertEquals(List.of("T_SRCONLY", "T_DSTONLY", "T_B", "T_A"), tables(view));
        assertEquals("txt_tablename=T_B txt_spk=PK_B_SRC(FID) txt_dpk=PK_B(FID) txt_pk=PK_B(FID)",
            Forms.grid(view, "entryentity", "txt_tablename", "txt_spk", "txt_dpk", "txt_pk").split("\n")[2]);
        assertTrue(subRows(view, "T_A", "subentryentity", "txt_sfield", "txt_dfield", "txt_field")
            .contains("txt_sfield=FQTY INT DEFAULT 0 NOT NULL txt_dfield=FQTY INT DEFAULT 1 NOT NULL txt_field=FQTY INT DEFAULT 0 NOT NULL"));
        // A source-only table shows its columns with an empty destination side.
        assertEquals(List.of("txt_sfield=FID INT NOT NULL txt_dfield="), subRows(view, "T_SRCONLY", "subentryentity", "txt_sfield", "txt_dfield"));

        // Ignoring defaults and key names removes the SET DEFAULT and p_AlterPK statements, but
        // T_B stays because FX's nullability still differs; ignoring nullability as well removes
        // T_B.
        Forms.run(view, "set cb_ignoredefault true", "set cb_ignorepkname true", "click btn_ok");
        assertEquals(List.of("T_SRCONLY", "T_DSTONLY", "T_B", "T_A"), tables(view));
        assertTrue(script(view).stream().noneMatch(line -> line.contains("SET DEFAULT") || line.contains("p_AlterPK")));
        Forms.run(view, "set cb_ignoreisnull true", "click btn_ok");
        assertEquals(List.of("T_SRCONLY", "T_DSTONLY", "T_A"), tables(view));

        // An empty source URL, and then an empty destination password, are each rejected before
        // any compare and logged as exceptions.
        FormView blank = open("dbcompare2", null, "set txt_surl", "click btn_ok", "set txt_surl " + source, "set txt_dpwd", "click btn_ok");
        assertEquals(List.of("exception: 源数据库类型url不能为空。", "exception: 目标数据库类型密码不能为空。"),
            blank.getLog().stream().filter(line -> line.startsWith("exception")).toList());
    }
}
