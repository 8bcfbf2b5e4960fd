/*
 * Maps the configured database type to one of six injected dialect objects and returns it as a
 * DbDialect. getDialect reads the project's main DbProperties on every call, so the next call sees
 * any change to the type. resolveDialect can also be called directly with any other properties.
 * The resolver creates no dialects itself and returns the same instances each time.
 */
package com.telsaria.studio.backend.dbupdate;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;

public class DialectResolver {

    private Project settings;
    private HsqldbDialect hsqlDialect;
    private PostgresDialect postgresDialect;
    private MssqlDialect mssqlDialect;
    private Mssql2012Dialect mssql2012Dialect;
    private OracleDialect oracleDialect;
    private MysqlDdlGenerator mysqlDialect;

    public DialectResolver(Project settings, HsqldbDialect hsqlDialect,
                           PostgresDialect postgresDialect, MssqlDialect mssqlDialect,
                           Mssql2012Dialect mssql2012Dialect, OracleDialect oracleDialect,
                           MysqlDdlGenerator mysqlDialect) {
        this.settings = settings;
        this.hsqlDialect = hsqlDialect;
        this.postgresDialect = postgresDialect;
        this.mssqlDialect = mssqlDialect;
        this.mssql2012Dialect = mssql2012Dialect;
        this.oracleDialect = oracleDialect;
        this.mysqlDialect = mysqlDialect;
    }

    public DbDialect getDialect() {
        return resolveDialect(settings.getMainDbProperties());
    }

    public DbDialect resolveDialect(DbProperties mainProperties) {
        DbType type = mainProperties.getType();
        if (type == DbType.HSQL) {
            return hsqlDialect;
        } else if (type == DbType.POSTGRES) {
            // PostgreSQL and Oracle get afterGeneration called on every resolve, before being
            // returned; the other four dialects are returned unchanged.
            postgresDialect.afterGeneration();
            return postgresDialect;
        } else if (type == DbType.MSSQL) {
            return mssqlDialect;
        } else if (type == DbType.MSSQL_2012) {
            return mssql2012Dialect;
        } else if (type == DbType.ORACLE) {
            oracleDialect.afterGeneration();
            return oracleDialect;
        } else if (type == DbType.MYSQL) {
            return mysqlDialect;
        } else {
            // Any other value ends here instead of falling back to a default dialect; a null type
            // also lands here, giving a message that ends in null.
            throw new RuntimeException("Unsupported database management system:" + type);
        }
    }

}
