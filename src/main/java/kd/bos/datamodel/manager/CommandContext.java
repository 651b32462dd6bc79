/*
 * Carries the database type and the URL, user and password that DBMetaManager hands to
 * DriverManager for each new connection; all are fixed at construction and read through getters.
 */
package kd.bos.datamodel.manager;

import kd.bos.db.DBType;

/**
 * 数据库连接上下文: the type, JDBC URL, user and password of a database.
 */
public class CommandContext {

    private final DBType dbType;
    private final String url;
    private final String user;
    private final String password;

    public CommandContext(DBType dbType, String url, String user, String password) {
        this.dbType = dbType;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
