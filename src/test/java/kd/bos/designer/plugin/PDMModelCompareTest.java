/*
 * Checks that PDMModelCompare turns the difference between two physical data models into named
 * incremental SQL scripts, grouped by model key. A shared test database is built from a
 * parameter-table script before all tests and exposed through system properties. Rows in that
 * database set the version part of each script name, so the first test inserts a version row and
 * deletes it again before it ends. Models are read from JSON example files and deserialized as
 * PhysicalDataModel metadata. The second test instead stores the base model in a temporary
 * metadata directory and lets the one-argument compare load it by model key.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.testing.TestDatabases;

/**
 * The example models: the new one widens T_ORDER.FBILLNO and adds the table T_PAY.
 */
class PDMModelCompareTest {

    private static final TestDatabases DATABASES = new TestDatabases();
    private static final String ALTER = "ALTER TABLE T_ORDER ALTER COLUMN FBILLNO VARCHAR(50);";
    private static final String CREATE = String.join(System.lineSeparator(), "CREATE TABLE T_PAY (", "FID BIGINT DEFAULT 0 NOT NULL,",
        "FAMOUNT DECIMAL(19,4) DEFAULT 0 NOT NULL", ");", "ALTER TABLE T_PAY ADD CONSTRAINT PK_PAY PRIMARY KEY (FID);",
        "CREATE INDEX IDX_PAY_AMOUNT ON T_PAY (FAMOUNT);");
    private static String base;

    @BeforeAll
    static void createBaseDatabase() throws Exception {
        base = DATABASES.create(Files.readString(Path.of("stubs/sql/t_svc_customparam.sql")));
        // The URL, user and password are published as system properties for the code under test;
        // the name expectations below depend on rows inserted into this database.
        System.setProperty("kd.base.url", base);
        System.setProperty("kd.base.user", TestDatabases.USER);
        System.setProperty("kd.base.password", TestDatabases.PASSWORD);
    }

    @AfterAll
    static void dropBaseDatabase() throws Exception {
        System.clearProperty("kd.base.url");
        DATABASES.close();
    }

    @SuppressWarnings("unchecked")
    private static PDMEntityMetadata load(String name) throws Exception {
        // Reads an example file as a JSON map and deserializes it as PhysicalDataModel metadata
        // with a null second argument; callers either pass this metadata on or build a PDModel
        // from it.
        Map<String, Object> map = SerializationUtils.fromJsonString(Files.readString(Path.of("stubs/example/" + name)), Map.class);
        return (PDMEntityMetadata) new MetadataSerializer("PhysicalDataModel").deserializeFromMap(map, null);
    }

    private static long iteration() {
        // Grows by one for each whole week since a fixed day, starting from 272; for example, 13
        // days later gives 272 + 13/7 = 273 because of integer division. The expected names only
        // match if the compare derives the same number on the same day.
        return 272 + ChronoUnit.DAYS.between(LocalDate.parse("2024-10-28"), LocalDate.now()) / 7;
    }

    @Test
    void compareNamesTheIncrementalScripts() throws Exception {
        PDMModelCompare compare = new PDMModelCompare();
        String prefix = "kd_1.5." + iteration() + "_kdtest_model_";
        // The PDModel overload takes the new model first, whereas the metadata overload below
        // takes the base first; both yield an alter script with suffix 1 and a create script named
        // after the added table, with version 1.5 while the parameter table is empty.
        assertEquals(Map.of("kdtest_model", Map.of(prefix + "1.sql", ALTER, prefix + "T_PAY.sql", CREATE)),
            compare.comparePDModel((PDModel) load("new.json").buildDataModel(), (PDModel) load("base.json").buildDataModel()));

        // A kd_developversion row switches the version part of the names from 1.5 to 6.0.
        TestDatabases.execute(base, "INSERT INTO t_svc_customparam VALUES ('kd_developversion', '6.0')");
        Map<String, String> files = compare.comparePDModel(load("base.json"), load("new.json")).get("kdtest_model");
        assertEquals(Map.of("kd_6.0." + iteration() + "_kdtest_model_1.sql", ALTER, "kd_6.0." + iteration() + "_kdtest_model_T_PAY.sql", CREATE), files);

        // The single strategy drops the iteration and writes an underscore and a 17-digit number
        // after the version, so only the pattern is checked.
        compare.setCompareStrategy("single");
        files = compare.comparePDModel(load("base.json"), load("new.json")).get("kdtest_model");
        assertTrue(files.keySet().stream().allMatch(name -> name.matches("kd_6\\.0_\\d{17}_kdtest_model_(1|T_PAY)\\.sql")), files.toString());
        // Identical models give an empty outer map, with no entry at all for the model key.
        assertEquals(Map.of(), compare.comparePDModel(load("new.json"), load("new.json")));
        // Strips the TableName of T_PAY from the new model's JSON; both overloads then fail with
        // NullPointerException.
        Map<String, Object> unnamed = SerializationUtils.fromJsonString(Files.readString(Path.of("stubs/example/new.json")).replace("\"TableName\": \"T_PAY\", ", ""), Map.class);
        PDMEntityMetadata current = (PDMEntityMetadata) new MetadataSerializer("PhysicalDataModel").deserializeFromMap(unnamed, null);
        assertThrows(NullPointerException.class, () -> compare.comparePDModel(load("base.json"), current));
        assertThrows(NullPointerException.class, () -> compare.comparePDModel((PDModel) current.buildDataModel(), (PDModel) load("base.json").buildDataModel()));
        // All tests share this database, so the version row is removed to bring back the default
        // prefix.
        TestDatabases.execute(base, "DELETE FROM t_svc_customparam");
    }

    @Test
    void compareWithTheStoredBaseLoadsItById(@TempDir Path store) throws Exception {
        // The base model is looked up in this directory as the model key plus .json; with no such
        // file the compare fails with NoSuchFileException.
        System.setProperty("kd.metadata.dir", store.toString());
        try {
            PDMEntityMetadata newMeta = load("new.json");
            assertThrows(NoSuchFileException.class, () -> new PDMModelCompare().comparePDModel(newMeta));
            Files.copy(Path.of("stubs/example/base.json"), store.resolve("kdtest_model.json"));
            Map<String, String> files = new PDMModelCompare().comparePDModel(newMeta).get("kdtest_model");
            assertEquals(Map.of("kd_1.5." + iteration() + "_kdtest_model_1.sql", ALTER, "kd_1.5." + iteration() + "_kdtest_model_T_PAY.sql", CREATE), files);
        } finally {
            // Cleared in finally so that later tests never see the temporary directory.
            System.clearProperty("kd.metadata.dir");
        }
    }
}
