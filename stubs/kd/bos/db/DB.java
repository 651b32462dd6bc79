/*
 * Stand-in for the platform's database access. A route's database is reached over JDBC at the
 * URL, user and password of the settings kd.<route>.url, kd.<route>.user and kd.<route>.password
 * (kd.base.url for the base database).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.Settings;

public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        String prefix = "kd." + route.getRouteKey() + ".";
        String url = Settings.get(prefix + "url", null);
        if (url == null) {
            throw new KDException(BosErrorCode.bOS, "no database set for route " + route.getRouteKey() + " (" + prefix + "url)");
        }
        try (Connection connection = DriverManager.getConnection(url, Settings.get(prefix + "user", null), Settings.get(prefix + "password", null));
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
