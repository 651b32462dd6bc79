/*
 * Gives each test its own PostgreSQL databases on the server that KD_TEST_PG_URL names, runs SQL
 * in them and reads results back. create appends a generated name to that URL, makes the database
 * through the postgres database and records the name in made. close later walks made to drop them.
 * execute and query are static, open a new connection on every call and log in as USER with
 * PASSWORD.
 */
package kd.bos.testing;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Databases made for a test on the PostgreSQL cluster that KD_TEST_PG_URL names (start one with
 * stubs/pg.sh); close() drops the databases it made, and only those.
 */
public final class TestDatabases implements AutoCloseable {

    public static final String USER = setting("KD_TEST_PG_USER", "postgres");
    public static final String PASSWORD = setting("KD_TEST_PG_PASSWORD", "postgres");
    /**
     * Null when unset. Only create checks it, so the class still loads without a server.
     */
    private static final String SERVER = setting("KD_TEST_PG_URL", null);

    private final List<String> made = new ArrayList<>();

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Makes a database, runs the statements in it and returns its JDBC URL.
     */
    public String create(String statements) throws SQLException {
        if (SERVER == null) {
            throw new IllegalStateException("KD_TEST_PG_URL is not set: start PostgreSQL with eval \"$(bash stubs/pg.sh start)\"");
        }
        // The count of made databases and the clock keep names apart; for example, the third
        // database made here is kdt_2_ followed by nanoTime.
        String name = "kdt_" + made.size() + "_" + System.nanoTime();
        execute(SERVER + "postgres", "CREATE DATABASE " + name);
        // The name is recorded before the setup statements run, so close also drops a database
        // whose setup SQL failed.
        made.add(name);
        String url = SERVER + name;
        if (!statements.isBlank()) {
            execute(url, statements);
        }
        return url;
    }

    public static void execute(String url, String statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, USER, PASSWORD); Statement statement = connection.createStatement()) {
            statement.execute(statements);
        }
    }

    /**
     * The first column of each row, as text.
     */
    public static List<String> query(String url, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, USER, PASSWORD); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    @Override
    public void close() throws SQLException {
        for (String name : made) {
            // FORCE ends sessions still connected to the database. IF EXISTS lets a repeated close
            // pass over names already dropped, since made is never cleared.
            execute(SERVER + "postgres", "DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        }
    }
}
