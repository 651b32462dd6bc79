/*
 * Stand-in for the platform's database types. The value of each type is the code the forms'
 * database type combos use.
 */
package kd.bos.db;

public enum DBType {
    Oracle(2), SQLServer(3), PostgreSQL(5), MySQL(6), DM(11), YasDB(20), OceanBase_Oracle(17);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
