package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;

/**
 * Picks the DDL generator for a database type. The built-in generators are injected once and
 * reused on every lookup; a custom database type gets the generator its definition provides.
 */
public class DdlGeneratorFactory {

    private Project project;
    private CustomDbLoader customDbLoader;
    private HsqlDdlGenerator hsqlDdlGenerator;
    private PostgresDdlGenerator postgresDdlGenerator;
    private MssqlDdlGenerator mssqlDdlGenerator;
    private Mssql2012DdlGenerator mssql2012DdlGenerator;
    private OracleDdlGenerator oracleDdlGenerator;
    private MysqlDdlGenerator mysqlDdlGenerator;

    public DdlGeneratorFactory(Project project, CustomDbLoader customDbLoader,
                               HsqlDdlGenerator hsqlDdlGenerator, PostgresDdlGenerator postgresDdlGenerator,
                               MssqlDdlGenerator mssqlDdlGenerator, Mssql2012DdlGenerator mssql2012DdlGenerator,
                               OracleDdlGenerator oracleDdlGenerator, MysqlDdlGenerator mysqlDdlGenerator) {
        this.project = project;
        this.customDbLoader = customDbLoader;
        this.hsqlDdlGenerator = hsqlDdlGenerator;
        this.postgresDdlGenerator = postgresDdlGenerator;
        this.mssqlDdlGenerator = mssqlDdlGenerator;
        this.mssql2012DdlGenerator = mssql2012DdlGenerator;
        this.oracleDdlGenerator = oracleDdlGenerator;
        this.mysqlDdlGenerator = mysqlDdlGenerator;
    }

    /**
     * Uses the project's main database properties.
     */
    public DdlGenerator getDdlGenerator() {
        return getDdlGenerator(project.getMainDbProperties());
    }

    public DdlGenerator getDdlGenerator(DbProperties dbProperties) {
        DbType type = dbProperties.getType();
        if (type == DbType.HSQL) {
            return hsqlDdlGenerator;
        } else if (type == DbType.POSTGRES) {
            // The Postgres and Oracle generators forget the constraints they found on every
            // lookup, not only on the first.
            postgresDdlGenerator.clearExistingConstraints();
            return postgresDdlGenerator;
        } else if (type == DbType.MSSQL || type == DbType.MSSQL_2005) {
            return mssqlDdlGenerator;
        } else if (type == DbType.MSSQL_2012) {
            return mssql2012DdlGenerator;
        } else if (type == DbType.ORACLE) {
            oracleDdlGenerator.clearExistingConstraints();
            return oracleDdlGenerator;
        } else if (type == DbType.MYSQL) {
            return mysqlDdlGenerator;
        } else if (type != DbType.UNKNOWN) {
            // Any other type is a custom one, defined in the project or a base project.
            DdlGenerator ddlGenerator = customDbLoader.getDdlGenerator(type.getId());
            if (ddlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + type.getId() + "' not found or the file is invalid");
            }
            return ddlGenerator;
        }
        throw new RuntimeException("Unsupported database management system:" + type);
    }
}
