/*
 * Stand-in for the platform's SQL translator. It turns the statements the data-model generators
 * write (neutral type names, ALTER COLUMN <column> <type>) into the dialect of the databases that
 * run here, PostgreSQL (5) and MySQL (6); other database types are not served.
 */
package kd.bos.ksql;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.db.DBType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TransUtil {

    private static final Map<String, String> POSTGRESQL = new LinkedHashMap<>();
    private static final Map<String, String> MYSQL = new LinkedHashMap<>();

    static {
        POSTGRESQL.put("(?i)\\bNVARCHAR\\b", "VARCHAR");
        POSTGRESQL.put("(?i)\\bNCHAR\\b", "CHAR");
        POSTGRESQL.put("(?i)\\bN?CLOB\\b", "TEXT");
        POSTGRESQL.put("(?i)\\bBLOB\\b", "BYTEA");
        POSTGRESQL.put("(?i)\\bDATETIME\\b", "TIMESTAMP");
        POSTGRESQL.put("(?i)\\bFLOAT\\b", "DOUBLE PRECISION");
        POSTGRESQL.put("(?i)\\bALTER COLUMN (\\w+) (?!SET |DROP )", "ALTER COLUMN $1 TYPE ");
        MYSQL.put("(?i)\\bNVARCHAR\\b", "VARCHAR");
        MYSQL.put("(?i)\\bNCHAR\\b", "CHAR");
        MYSQL.put("(?i)\\bN?CLOB\\b", "LONGTEXT");
        MYSQL.put("(?i)\\bBLOB\\b", "LONGBLOB");
        MYSQL.put("(?i)\\bFLOAT\\b", "DOUBLE");
        MYSQL.put("(?i)\\bALTER COLUMN (\\w+) (?!SET |DROP )", "MODIFY COLUMN $1 ");
    }

    public static String translate(String sql, int dbType) {
        Map<String, String> rules;
        if (dbType == DBType.PostgreSQL.getValue()) {
            rules = POSTGRESQL;
        } else if (dbType == DBType.MySQL.getValue()) {
            rules = MYSQL;
        } else {
            throw new KDException(BosErrorCode.bOS, "no SQL translation for database type " + dbType);
        }
        String result = sql;
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            result = Pattern.compile(rule.getKey()).matcher(result).replaceAll(rule.getValue());
        }
        return result;
    }
}
