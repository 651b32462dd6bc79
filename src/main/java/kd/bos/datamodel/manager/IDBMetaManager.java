package kd.bos.datamodel.manager;

import java.util.Collection;

import kd.bos.datamodel.pdm.model.Table;

/**
 * 数据库元数据管理
 */
public interface IDBMetaManager {

    /**
     * Every table of the connected schema with its columns, primary key and indexes, named in
     * upper case as the data dictionary names them.
     */
    Collection<Table> queryAllTables(CommandContext ctx) throws Exception;
}
