/*
 * Tests the physical model's own rules. These include column, index and primary key equality under
 * their ignore flags, and the statements each object writes to turn another object into itself.
 * They also cover tables that refuse duplicate names and indexes on unknown columns, naming
 * validation at its message levels, and the DataModelUtils naming checks and rollback values. The
 * column helper attaches each column to a new table, so the generated statements name that table.
 */
package kd.bos.datamodel.pdm.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResult;
import kd.bos.datamodel.model.validator.ValidateResultItem;
import kd.bos.designer.utils.DataModelUtils;

class PDMModelRulesTest {

    static Column column(String table, String name, DataType type, int length, boolean allowNull, String defaultValue) {
        Column column = new Column(name);
        column.setDataType(type);
        column.setLength(length);
        column.setAllowNull(allowNull);
        column.setDefaultValue(defaultValue);
        // The table is not kept; the column only needs to belong to it so that genDiffSql can
        // write ALTER TABLE with its name.
        new Table(table).addColumn(column);
        return column;
    }

    @Test
    void columnEqualityHonoursTheFlagsOfEitherSide() {
        Column varchar = column("T", "FA", DataType.VARCHAR, 50, false, "' '");
        Column nvarchar = column("T", "fa", DataType.NVARCHAR, 50, false, "' '");
        // FA and fa differ only in case, but VARCHAR against NVARCHAR keeps them unequal.
        assertNotEquals(varchar, nvarchar);
        // Setting the flag on one column alone is enough to make the pair equal.
        nvarchar.setIgnoreNChar(true);
        assertEquals(varchar, nvarchar);
        // Length still counts: 50 against 60 is unequal.
        assertNotEquals(varchar, column("T", "FA", DataType.VARCHAR, 60, false, "' '"));

        Column smallInt = column("T", "FB", DataType.SMALLINT, 5, false, "0");
        Column integer = column("T", "FB", DataType.INT, 10, false, "0");
        assertNotEquals(integer, smallInt);
        // The lengths 5 and 10 also differ, yet smallIntEqualInt on one side makes the columns
        // equal.
        smallInt.setSmallIntEqualInt(true);
        assertEquals(integer, smallInt);

        Column decimal = column("T", "FC", DataType.DECIMAL, 19, true, null);
        decimal.setPrecision(19);
        decimal.setScale(4);
        Column other = column("T", "FC", DataType.DECIMAL, 19, true, null);
        other.setPrecision(19);
        other.setScale(2);
        // Same precision, but scale 4 against 2 makes the columns unequal.
        assertNotEquals(decimal, other);

        Column nullable = column("T", "FD", DataType.INT, 0, true, "'1'::integer");
        Column notNull = column("T", "FD", DataType.INT, 0, false, "((1))");
        // toString normalizes defaults: '1'::integer loses its cast and ((1)) loses its brackets,
        // but the quotes stay, so the two defaults still differ.
        assertEquals("FD INT DEFAULT '1' NULL", nullable.toString());
        assertEquals("FD INT DEFAULT 1 NOT NULL", notNull.toString());
        notNull.setIgnoreCompareIsNull(true);
        // Ignoring nullability is not enough, because '1' and 1 remain different defaults.
        assertNotEquals(nullable, notNull);
        nullable.setIgnoreDefaultType(true);
        // ignoreDefaultType on the other column then lets the quoted '1' equal 1.
        assertEquals(nullable, notNull);
        Column otherDefault = column("T", "FD", DataType.INT, 0, false, "2");
        otherDefault.setIgnoreCompareDefault(true);
        // With ignoreCompareDefault set, default 2 equals default 1.
        assertEquals(notNull, otherDefault);
        // A default that is the literal NULL is left out of the text.
        assertEquals("FE INT NULL", column("T", "FE", DataType.INT, 0, true, "NULL").toString());
    }

    @Test
    void columnDiffSqlTurnsTheOtherColumnIntoThisOne() {
        Column target = column("T_A", "FA", DataType.VARCHAR, 100, false, "' '");
        // Against null, the column writes its full ADD statement.
        assertEquals("ALTER TABLE T_A ADD FA VARCHAR(100) DEFAULT ' ' NOT NULL;", target.genDiffSql(null));
        Column source = column("T_A", "FA", DataType.VARCHAR, 50, true, null);
        // A nullable VARCHAR(50) source with no default needs three statements, one for each
        // differing property: length, then nullability, then default, joined by the line
        // separator.
        assertEquals(String.join(System.lineSeparator(), "ALTER TABLE T_A ALTER COLUMN FA VARCHAR(100);", "ALTER TABLE T_A ALTER COLUMN FA SET NOT NULL;",
            "ALTER TABLE T_A ALTER COLUMN FA SET DEFAULT ' ';"), target.genDiffSql(source));
        // Going the other way writes DROP NOT NULL and DROP DEFAULT.
        assertEquals("ALTER TABLE T_A ALTER COLUMN FA DROP NOT NULL;" + System.lineSeparator() + "ALTER TABLE T_A ALTER COLUMN FA DROP DEFAULT;",
            column("T_A", "FA", DataType.VARCHAR, 100, true, null).genDiffSql(target));
        source.setIgnoreCompareIsNull(true);
        source.setIgnoreCompareDefault(true);
        // The flags are set on the other column (the source), yet they still suppress the
        // nullability and default statements, leaving only the length change.
        assertEquals("ALTER TABLE T_A ALTER COLUMN FA VARCHAR(100);", target.genDiffSql(source));
        // An equal column yields an empty string.
        assertEquals("", target.genDiffSql(column("T_A", "FA", DataType.VARCHAR, 100, false, "' '")));
    }

    private static Table tableWithIndex(String indexName, boolean unique, String... columns) {
        Table table = new Table("T_A");
        for (String name : new String[]{"FA", "FB"}) {
            table.addColumn(new Column(name));
        }
        Index index = new Index(indexName);
        index.setUnique(unique);
        for (String name : columns) {
            // Every column except FB is ascending, so FB prints with DESC.
            index.addColumn(name, !name.equals("FB"));
        }
        table.addIndex(index);
        return table;
    }

    @Test
    void indexesCompareByNameColumnsAndUniqueness() {
        Index index = tableWithIndex("IDX_A", false, "FA", "FB").getIndex("IDX_A");
        assertEquals("IDX_A(FA,FB DESC)", index.toString());
        // Index names and column names compare without regard to case.
        assertEquals(index, tableWithIndex("idx_a", false, "fa", "FB").getIndex("idx_a"));
        assertNotEquals(index, tableWithIndex("IDX_A", true, "FA", "FB").getIndex("IDX_A"));
        Index other = tableWithIndex("IDX_A", false, "FA").getIndex("IDX_A");
        // Leaving out FB makes the index unequal.
        assertNotEquals(index, other);
        assertEquals("CREATE INDEX IDX_A ON T_A (FA,FB DESC);", index.genDiffSql(null));
        // A changed index is dropped through p_DropIdx and then recreated, in that order.
        assertEquals("EXEC p_DropIdx 'IDX_A', 'T_A';" + System.lineSeparator() + "CREATE INDEX IDX_A ON T_A (FA,FB DESC);", index.genDiffSql(other));
        assertEquals("", index.genDiffSql(tableWithIndex("IDX_A", false, "FA", "FB").getIndex("IDX_A")));
    }

    @Test
    void tablesRefuseDuplicatesAndIndexesOnMissingColumns() {
        Table table = tableWithIndex("IDX_A", false, "FA");
        // Duplicate column and index names are detected without regard to case.
        assertThrows(IllegalArgumentException.class, () -> table.addColumn(new Column("fa")));
        assertThrows(IllegalArgumentException.class, () -> table.addIndex(new Index("idx_a")));
        Index missing = new Index("IDX_B");
        missing.addColumn("FX", true);
        // An index over FX, which the table lacks, is refused.
        assertThrows(IllegalArgumentException.class, () -> table.addIndex(missing));
        // The refused additions leave the table as it was, with FA, FB and one index.
        assertEquals(2, table.getColumns().size());
        assertEquals(1, table.getIndexes().size());
    }

    private static PrimaryKey key(String name, boolean cluster, String... columns) {
        PrimaryKey key = new PrimaryKey(name);
        key.setCluster(cluster);
        for (String column : columns) {
            key.addCol(column);
        }
        return key;
    }

    @Test
    void keysCompareByNameColumnsAndCluster() {
        PrimaryKey key = key("PK_A", false, "FID", "FSEQ");
        // Key names and column names compare without regard to case.
        assertEquals(key, key("pk_a", false, "fid", "fseq"));
        PrimaryKey clustered = key("PK_A", true, "FID", "FSEQ");
        assertNotEquals(key, clustered);
        clustered.setIgnoreCompareCluster(true);
        assertEquals(key, clustered);
        // onlyNumberDifferent is true here because only the name differs. A shorter column list,
        // an equal name or null each give false.
        assertTrue(key.onlyNumberDifferent(key("PK_B", false, "FID", "FSEQ")));
        assertFalse(key.onlyNumberDifferent(key("PK_B", false, "FID")));
        assertFalse(key.onlyNumberDifferent(key("PK_A", false, "FID", "FSEQ")));
        assertFalse(key.onlyNumberDifferent(null));
    }

    private static String levels(List<ValidateResultItem> items) {
        // Joins each item as level:message, one per line, so the order and the level of each
        // message are checked together.
        return items.stream().map(item -> item.getMessageType() + ":" + item.getMessage()).collect(Collectors.joining("\n"));
    }

    @Test
    void validationReportsNamingRulesAtTheirLevel() {
        PrimaryKey pgKey = key("T_A_PKEY", false, "FID");
        assertEquals("Warn:“T_A_PKEY”的名称须以PK_开头。", levels(pgKey.validate()));
        // A key name that does not start with PK_ is a warning by default, and
        // setNoModifiedErrorLevel raises it to Error for this key.
        pgKey.setNoModifiedErrorLevel(MessageType.Error);
        assertEquals("Error:“T_A_PKEY”的名称须以PK_开头。", levels(pgKey.validate()));
        assertEquals("", levels(key("PK_A", false, "FID").validate()));

        Table table = tableWithIndex("MY_INDEX", false, "FA");
        // The index marked as modified is reported at Error, while the unmodified objects stay at
        // Warn.
        table.getIndex("MY_INDEX").setModified(true);
        // The 31-character name breaks the 30-character limit and the key has no columns, so the
        // key gives two warnings.
        table.setPrimaryKey(key("PK_A_WITH_A_NAME_LONGER_THAN_30", false));
        Column column = new Column("1FA");
        table.addColumn(column);
        // The expected items run in this order: the column, then the index, then the key's name
        // and the key's columns.
        ValidateResult result = (ValidateResult) new PDMValidator().validate(List.of(table)).get(0);
        assertEquals("Warn:名称“1FA”不合法：须以字母开头，只能包含字母、数字和下划线，且不超过30个字符。\n"
            + "Error:“MY_INDEX”的名称须以IDX_开头。\n"
            + "Warn:名称“PK_A_WITH_A_NAME_LONGER_THAN_30”不合法：须以字母开头，只能包含字母、数字和下划线，且不超过30个字符。\n"
            + "Warn:主键“PK_A_WITH_A_NAME_LONGER_THAN_30”没有引用字段。", levels(result.getResultItems()));
        PDMValidator validator = new PDMValidator();
        validator.setNoModifiedErrorLevel(MessageType.Error);
        // Setting the level on the validator turns the unmodified column's warning into an Error.
        assertTrue(levels(((ValidateResult) validator.validate(List.of(table)).get(0)).getResultItems()).startsWith("Error:名称“1FA”"));
    }

    @Test
    void namingChecksGiveAMessageAndARollbackValue() {
        assertEquals(Map.of(), DataModelUtils.checkNumber("T_ORDER_2", "表名"));
        assertEquals(Map.of("message", "表名“2T”不合法：须以字母开头，只能包含字母、数字和下划线，且不超过30个字符。"), DataModelUtils.checkNumber("2T", "表名"));
        assertFalse(DataModelUtils.checkNumber("T-ORDER", "表名").isEmpty());
        // T_ plus 30 digits is 32 characters, which exceeds checkNumber's limit of 30.
        assertFalse(DataModelUtils.checkNumber("T_123456789012345678901234567890", "表名").isEmpty());
        // checkNumber2 allows 50 characters, so kd_ plus 30 digits (33 characters) passes, while a
        // space fails.
        assertEquals(Map.of(), DataModelUtils.checkNumber2("kd_123456789012345678901234567890", "标识"));
        assertFalse(DataModelUtils.checkNumber2("kd order", "标识").isEmpty());
        // _9T_OR-DER loses the dash, then the leading _9, which leaves T_ORDER.
        assertEquals("T_ORDER", DataModelUtils.checkNumberAndReturnValue("_9T_OR-DER", false));
        // The 40-character value fits the 50-character key limit unchanged but is cut to 30
        // characters as a name.
        assertEquals("F123456789012345678901234567890123456789", DataModelUtils.checkNumberAndReturnValue("F123456789012345678901234567890123456789", true));
        assertEquals("F12345678901234567890123456789", DataModelUtils.checkNumberAndReturnValue("F123456789012345678901234567890123456789", false));
        // A null old value gives an empty value.
        assertEquals("", DataModelUtils.checkNumberAndReturnValue(null, false));
    }
}
