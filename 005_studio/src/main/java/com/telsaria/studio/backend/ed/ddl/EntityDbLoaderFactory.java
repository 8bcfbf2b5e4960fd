/*
 * Returns one of six loader instances handed in at construction; no loader is created here. The
 * database type is read from the project on every call and never cached, so a change to the main
 * database properties takes effect the next time a loader is asked for. An unknown type ends in an
 * exception rather than a fallback.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;

/**
 * Picks the entity loader for the database type of the project's main data store. Every loader is
 * injected; a type without its own loader (a custom one) gets the custom loader.
 */
public class EntityDbLoaderFactory {

    private Project project;
    private HsqlEntityDbLoader hsqlEntityDbLoader;
    private CustomEntityDbLoader customEntityDbLoader;
    private PostgresEntityDbLoader postgresEntityDbLoader;
    private MssqlEntityDbLoader mssqlEntityDbLoader;
    private OracleEntityDbLoader oracleEntityDbLoader;
    private MysqlEntityDbLoader mysqlEntityDbLoader;

    public EntityDbLoaderFactory(Project project, HsqlEntityDbLoader hsqlEntityDbLoader,
                                 CustomEntityDbLoader customEntityDbLoader, PostgresEntityDbLoader postgresEntityDbLoader,
                                 MssqlEntityDbLoader mssqlEntityDbLoader, OracleEntityDbLoader oracleEntityDbLoader,
                                 MysqlEntityDbLoader mysqlEntityDbLoader) {
        this.project = project;
        this.hsqlEntityDbLoader = hsqlEntityDbLoader;
        this.customEntityDbLoader = customEntityDbLoader;
        this.postgresEntityDbLoader = postgresEntityDbLoader;
        this.mssqlEntityDbLoader = mssqlEntityDbLoader;
        this.oracleEntityDbLoader = oracleEntityDbLoader;
        this.mysqlEntityDbLoader = mysqlEntityDbLoader;
    }

    /**
     * Compares the type by identity against each known constant in turn and returns the first
     * match.
     */
    public EntityDbLoader getEntityDbLoader() {
        DbType type = project.getMainDbProperties().getType();
        if (type == DbType.HSQL) {
            return hsqlEntityDbLoader;
        } else if (type == DbType.POSTGRES) {
            return postgresEntityDbLoader;
        } else if (type == DbType.MSSQL || type == DbType.MSSQL_2005 || type == DbType.MSSQL_2012) {
            return mssqlEntityDbLoader;
        } else if (type == DbType.ORACLE) {
            return oracleEntityDbLoader;
        } else if (type == DbType.MYSQL) {
            return mysqlEntityDbLoader;
        } else if (type != DbType.UNKNOWN) {
            return customEntityDbLoader;
        }
        // Reached only when the type is UNKNOWN.
        throw new RuntimeException("Unsupported database management system:" + type);
    }
}
