/*
 * Opens a new JDBC connection from a CommandContext for every call and closes it when the call
 * ends, so calls share no connection. executeDB and executeBatch run statements; queryAllTables
 * builds the Table model in passes: table names, then columns, then each table's primary key and
 * indexes. The key is read before the indexes because readIndexes skips the index named after the
 * key. Column types go through dataType, which throws on a type it does not map.
 */
package kd.bos.datamodel.manager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;

/**
 * 数据库元数据管理: runs statements over JDBC on a context's URL, user and password, and reads a
 * database's tables through JDBC DatabaseMetaData, which serves every database type alike.
 */
public class DBMetaManager implements IDBMetaManager {

    private static final DBMetaManager JDBC_META_MANAGER = new DBMetaManager();

    /**
     * The type is not consulted; the one JDBC reader is returned for every type.
     */
    public static IDBMetaManager getDBMetaManager(DBType dbType) {
        return JDBC_META_MANAGER;
    }

    private static Connection connect(CommandContext ctx) throws SQLException {
        return DriverManager.getConnection(ctx.getUrl(), ctx.getUser(), ctx.getPassword());
    }

    public static void executeDB(CommandContext ctx, String sql) throws SQLException {
        try (Connection connection = connect(ctx); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Runs a query with its parameters and hands the rows to the handler.
     */
    public static <T> T executeDB(CommandContext ctx, String sql, Object[] params, ResultSetHandler<T> handler) throws Exception {
        try (Connection connection = connect(ctx); PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1; a null array runs the query without parameters.
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            // The result set closes once handle returns, so the handler must read every row it
            // needs before returning.
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        }
    }

    /**
     * Runs the statement once for each parameter row, in one transaction.
     */
    public static void executeBatch(CommandContext ctx, String sql, List<Object[]> params) throws SQLException {
        try (Connection connection = connect(ctx); PreparedStatement statement = connection.prepareStatement(sql)) {
            // Autocommit is off so the whole batch commits once; if executeBatch throws, commit is
            // never reached.
            connection.setAutoCommit(false);
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        }
    }

    @Override
    public Collection<Table> queryAllTables(CommandContext ctx) throws SQLException {
        try (Connection connection = connect(ctx)) {
            DatabaseMetaData meta = connection.getMetaData();
            String catalog = connection.getCatalog();
            String schema = connection.getSchema();
            // Keyed by the name exactly as the database reports it, because the later metadata
            // calls need that spelling; only the Table gets the upper-cased name. The TreeMap also
            // fixes the order of the returned list.
            Map<String, Table> tables = new TreeMap<>();
            try (ResultSet rs = meta.getTables(catalog, schema, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.put(rs.getString("TABLE_NAME"), new Table(rs.getString("TABLE_NAME").toUpperCase(Locale.ENGLISH)));
                }
            }
            // One query fetches the columns of the whole schema; columns of objects not found as
            // tables above, such as views, are skipped.
            try (ResultSet rs = meta.getColumns(catalog, schema, "%", "%")) {
                while (rs.next()) {
                    Table table = tables.get(rs.getString("TABLE_NAME"));
                    if (table != null) {
                        table.addColumn(column(rs, table));
                    }
                }
            }
            for (Map.Entry<String, Table> entry : tables.entrySet()) {
                readPrimaryKey(meta, catalog, schema, entry.getKey(), entry.getValue());
                readIndexes(meta, catalog, schema, entry.getKey(), entry.getValue());
            }
            return new ArrayList<>(tables.values());
        }
    }

    private static Column column(ResultSet rs, Table table) throws SQLException {
        Column column = new Column(rs.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH));
        int size = rs.getInt("COLUMN_SIZE");
        // The third argument only names the column in the error dataType throws, for example
        // T_A.FID with its type name.
        column.setDataType(dataType(rs.getInt("DATA_TYPE"), size, table.getNumber() + "." + column.getNumber() + " " + rs.getString("TYPE_NAME")));
        // The reported size serves as both length and precision: for DECIMAL(18,2) both are 18 and
        // the scale is 2.
        column.setLength(size);
        column.setPrecision(size);
        column.setScale(rs.getInt("DECIMAL_DIGITS"));
        // Only columnNoNulls marks a column not null; unknown nullability counts as nullable.
        column.setAllowNull(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
        column.setDefaultValue(rs.getString("COLUMN_DEF"));
        return column;
    }

    /**
     * The data type of a JDBC type; a character type longer than a million characters, such as
     * PostgreSQL's text, is a CLOB.
     */
    static DataType dataType(int sqlType, int size, String column) {
        // Several JDBC codes collapse to one model type, so TINYINT reads as SMALLINT and DATE as
        // DATETIME.
        switch (sqlType) {
            case Types.CHAR:
                return DataType.CHAR;
            case Types.NCHAR:
                return DataType.NCHAR;
            case Types.VARCHAR:
                // A VARCHAR of size 255 stays VARCHAR, while one reporting 2147483647 exceeds
                // 1000000 and becomes CLOB; NVARCHAR follows the same rule with NCLOB.
                return size > 1000000 ? DataType.CLOB : DataType.VARCHAR;
            case Types.NVARCHAR:
                return size > 1000000 ? DataType.NCLOB : DataType.NVARCHAR;
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return DataType.CLOB;
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
                return DataType.NCLOB;
            case Types.TINYINT:
            case Types.SMALLINT:
                return DataType.SMALLINT;
            case Types.INTEGER:
                return DataType.INT;
            case Types.BIGINT:
                return DataType.BIGINT;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.DECIMAL;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return DataType.FLOAT;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DATETIME;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return DataType.BLOB;
            default:
                // queryAllTables does not catch this, so one unmapped column ends the whole read.
                throw new IllegalArgumentException("unsupported column type: " + column);
        }
    }

    private static void readPrimaryKey(DatabaseMetaData meta, String catalog, String schema, String tableName, Table table) throws SQLException {
        // Sorted by KEY_SEQ so the columns follow their position in the key, not the order of the
        // rows: for a key on FID, FSEQ they get 1 and 2.
        Map<Integer, String> columns = new TreeMap<>();
        String keyName = null;
        try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, tableName)) {
            while (rs.next()) {
                keyName = rs.getString("PK_NAME");
                columns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH));
            }
        }
        // No rows leave keyName null and the table without a key.
        if (keyName != null) {
            PrimaryKey primaryKey = new PrimaryKey(keyName.toUpperCase(Locale.ENGLISH));
            columns.values().forEach(primaryKey::addCol);
            table.setPrimaryKey(primaryKey);
        }
    }

    /**
     * Reads the indexes but the primary key's own; an index the table refuses, such as one on an
     * expression, is left out.
     */
    private static void readIndexes(DatabaseMetaData meta, String catalog, String schema, String tableName, Table table) throws SQLException {
        Map<String, Index> indexes = new LinkedHashMap<>();
        // unique false asks for every index, not only unique ones; approximate true lets the
        // driver answer from values that may be out of date.
        try (ResultSet rs = meta.getIndexInfo(catalog, schema, tableName, false, true)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                // Statistic rows and unnamed rows describe no index, and the key's own index is
                // skipped because the primary key already describes it.
                if (rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic || name == null
                    || table.getPrimaryKey() != null && name.equalsIgnoreCase(table.getPrimaryKey().getNumber())) {
                    continue;
                }
                // Each row holds one column of an index, so rows are grouped by name in arrival
                // order; a two-column index becomes one Index with two columns.
                Index index = indexes.computeIfAbsent(name, key -> new Index(key.toUpperCase(Locale.ENGLISH)));
                index.setUnique(!rs.getBoolean("NON_UNIQUE"));
                index.setCluster(rs.getShort("TYPE") == DatabaseMetaData.tableIndexClustered);
                // ASC_OR_DESC D means descending; A or null is taken as ascending.
                index.addColumn(rs.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH), !"D".equals(rs.getString("ASC_OR_DESC")));
            }
        }
        // Indexes are added only after all their rows are read, so addIndex sees each index with
        // all its columns.
        for (Index index : indexes.values()) {
            try {
                table.addIndex(index);
            } catch (IllegalArgumentException e) {
                // not a plain column index
            }
        }
    }
}
