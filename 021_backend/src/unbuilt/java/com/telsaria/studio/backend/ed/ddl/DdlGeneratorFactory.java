/*
 * Chooses the DDL generator for a database type and activates it before handing it back. Built-in
 * types map to per-project generator instances, and some types share one. Custom types supply
 * their own generator. The no-argument overload uses the project's main database properties.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Class returns ddl generator
 */
public class DdlGeneratorFactory {

    private Project project;

    public DdlGeneratorFactory(Project project) {
        this.project = project;
    }

    /**
     * Obtained as a project service, so each project has one factory bound to it.
     */
    public static DdlGeneratorFactory getInstance(Project project) {
        return ServiceManager.getService(project, DdlGeneratorFactory.class);
    }

    public DdlGenerator getDdlGenerator() {
        return getDdlGenerator(StudioProject.getInstance(project).getMainDbProperties());
    }

    @NotNull
    public DdlGenerator getDdlGenerator(DbProperties dbProperties) {

        AbstractDdlGenerator ddlGenerator;

        DbType dbType = dbProperties.getType();
        if (dbType == DbType.HSQL) {
            ddlGenerator = HsqlDdlGenerator.getInstance(project);
        } else if (dbType == DbType.POSTGRES || dbType == DbType.REDSHIFT) {
            ddlGenerator = PostgresDdlGenerator.getInstance(project);

            ((PostgresDdlGenerator) ddlGenerator).clearExistingConstraints();
        } else if (dbType == DbType.MSSQL || dbType == DbType.MSSQL_2005) {
            ddlGenerator = MssqlDdlGenerator.getInstance(project);
        } else if (dbType == DbType.MSSQL_2012) {
            ddlGenerator = Mssql2012DdlGenerator.getInstance(project);
        } else if (dbType == DbType.ORACLE) {
            ddlGenerator = OracleDdlGenerator.getInstance(project);

            ((OracleDdlGenerator) ddlGenerator).clearExistingConstraints();
        } else if (dbType == DbType.MYSQL || dbType == DbType.MARIA) {
            ddlGenerator = MysqlDdlGenerator.getInstance(project);
        } else if (dbType instanceof CustomDbType) {
            // The custom type's generator is cast to CustomDdlGenerator so it fits the
            // AbstractDdlGenerator variable.
            ddlGenerator = (CustomDdlGenerator) ((CustomDbType) dbType).getDdlGenerator();

            if (ddlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + dbType.getCubaDbmsId() +
                        "' not found or the file is invalid");
            }
        } else {
            throw new RuntimeException("Unsupported database management system:" + dbType);
        }

        // Every branch that returns a generator reaches this line, so activate runs once per call,
        // including on shared instances.
        ddlGenerator.activate();

        return ddlGenerator;
    }
}
