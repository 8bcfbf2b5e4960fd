/*
 * Picks the DDL generator for a database type. Built-in generators are injected once through the
 * constructor and shared, so every lookup for the same type returns the same instance, while
 * custom types supply their own generator. Each lookup calls activate on the chosen generator
 * before returning it. The Postgres and Oracle generators also get clearExistingConstraints called
 * first.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.model.CustomDbType;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class DdlGeneratorFactory {

    private StudioProject studioProject;
    private HsqlDdlGenerator hsqlDdlGenerator;
    private PostgresDdlGenerator postgresDdlGenerator;
    private MssqlDdlGenerator mssqlDdlGenerator;
    private Mssql2012DdlGenerator mssql2012DdlGenerator;
    private OracleDdlGenerator oracleDdlGenerator;
    private MysqlDdlGenerator mysqlDdlGenerator;
    private final EntityLoader entityLoader;

    public DdlGeneratorFactory(StudioProject project, HsqlDdlGenerator hsqlDdlGenerator, PostgresDdlGenerator postgresDdlGenerator, MssqlDdlGenerator mssqlDdlGenerator, Mssql2012DdlGenerator mssql2012DdlGenerator, OracleDdlGenerator oracleDdlGenerator, MysqlDdlGenerator mysqlDdlGenerator, EntityLoader entityLoader) {
        this.studioProject = project;
        this.hsqlDdlGenerator = hsqlDdlGenerator;
        this.postgresDdlGenerator = postgresDdlGenerator;
        this.mssqlDdlGenerator = mssqlDdlGenerator;
        this.mssql2012DdlGenerator = mssql2012DdlGenerator;
        this.oracleDdlGenerator = oracleDdlGenerator;
        this.mysqlDdlGenerator = mysqlDdlGenerator;
        this.entityLoader = entityLoader;
    }

    /**
     * Returns the factory registered as a service for the given IDE project.
     */
    public static DdlGeneratorFactory getInstance(Project project) {
        return ServiceManager.getService(project, DdlGeneratorFactory.class);
    }

    /**
     * Uses the main database properties of the project passed to the constructor.
     */
    public DdlGenerator getDdlGenerator() {
        return getDdlGenerator(studioProject.getMainDbProperties());
    }

    @NotNull
    public DdlGenerator getDdlGenerator(DbProperties mainDbProperties) {
        AbstractDdlGenerator ddlGenerator;

        DbType type = mainDbProperties.getType();
        if (type == DbType.HSQL) {
            ddlGenerator = hsqlDdlGenerator;
        } else if (type == DbType.POSTGRES) {
            postgresDdlGenerator.clearExistingConstraints();
            ddlGenerator = postgresDdlGenerator;
        } else if (type == DbType.MSSQL || type == DbType.MSSQL_2005) {
            ddlGenerator = mssqlDdlGenerator;
        } else if (type == DbType.MSSQL_2012) {
            ddlGenerator = mssql2012DdlGenerator;
        } else if (type == DbType.ORACLE) {
            oracleDdlGenerator.clearExistingConstraints();
            ddlGenerator = oracleDdlGenerator;
        } else if (type == DbType.MYSQL) {
            ddlGenerator = mysqlDdlGenerator;
        } else if (type instanceof CustomDbType) {
            CustomDbType customDbType = (CustomDbType) type;
            ddlGenerator = (CustomDdlGenerator) customDbType.getDdlGenerator();
            if (ddlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + customDbType.getId() + "' not found or the file is invalid");
            }
        } else {
            throw new RuntimeException("Unsupported database management system:" + type);
        }

        // Runs on every call, including repeated lookups of the same shared instance.
        ddlGenerator.activate();
        return ddlGenerator;
    }


}
