/*
 * Pairs a database type with its tables; TableComparator reads getTables on the source and target
 * models. The collection is held as passed.
 */
package kd.bos.datamodel.manager;

import java.util.Collection;

import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;

/**
 * The tables of one database, with its type.
 */
public class DatabaseModel {

    private final DBType dbType;
    private final Collection<Table> tables;

    public DatabaseModel(DBType dbType, Collection<Table> tables) {
        this.dbType = dbType;
        this.tables = tables;
    }

    public Collection<Table> getTables() {
        return tables;
    }
}
