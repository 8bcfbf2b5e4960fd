/*
 * Picks the DDL generator that matches a data store's database type, binds it to that store and
 * returns it. Each built-in type family maps to a generator obtained through that generator's own
 * getInstance for the project. A custom type supplies its own generator, and any other type is
 * rejected with a RuntimeException.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlType;
import com.telsaria.studio.backend.model.dbtype.MariaType;
import com.telsaria.studio.backend.model.dbtype.Mssql2012Type;
import com.telsaria.studio.backend.model.dbtype.MssqlType;
import com.telsaria.studio.backend.model.dbtype.MysqlType;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.model.dbtype.PostgresType;
import com.telsaria.studio.backend.model.dbtype.RedshiftType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class DdlGeneratorFactory {
    private Project project;

    public DdlGeneratorFactory(Project project) {
        this.project = project;
    }

    /**
     * Looks up the project-level service registered for this class through the IntelliJ service
     * manager rather than constructing a new one.
     */
    public static DdlGeneratorFactory getInstance(Project project) {
        return ServiceManager.getService(project, DdlGeneratorFactory.class);
    }

    @NotNull
    public DdlGenerator getDdlGenerator(@NotNull RdbmsStore dataStore) {
        DbType dbType = dataStore.getDbProperties().getType();

        AbstractDdlGenerator ddlGenerator;

        if (dbType instanceof HsqlType) {
            ddlGenerator = HsqlDdlGenerator.getInstance(project);
        } else if (dbType instanceof PostgresType || dbType instanceof RedshiftType) {
            ddlGenerator = PostgresDdlGenerator.getInstance(project);
            ((PostgresDdlGenerator) ddlGenerator).clearExistingConstraints();
        } else if (dbType instanceof MssqlType && !(dbType instanceof Mssql2012Type)) {
            ddlGenerator = MssqlDdlGenerator.getInstance(project);
        } else if (dbType instanceof Mssql2012Type) {
            ddlGenerator = Mssql2012DdlGenerator.getInstance(project);
        } else if (dbType instanceof OracleType) {
            ddlGenerator = OracleDdlGenerator.getInstance(project);
            ((OracleDdlGenerator) ddlGenerator).clearExistingConstraints();
        } else if (dbType instanceof MysqlType || dbType instanceof MariaType) {
            ddlGenerator = MysqlDdlGenerator.getInstance(project);
        } else if (dbType instanceof CustomDbType) {
            // The custom type's generator is cast to CustomDdlGenerator. A null result raises a
            // RuntimeException naming the type's DBMS id.
            ddlGenerator = (CustomDdlGenerator) ((CustomDbType) dbType).getDdlGenerator();
            if (ddlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + dbType.getCubaDbmsId()
                        + "' not found or the file is invalid");
            }
        } else {
            throw new RuntimeException("Unsupported database management system:" + dbType);
        }

        // Each path that gets here holds a non-null generator, which is bound to the given store
        // before it is returned.
        ddlGenerator.activate(dataStore);
        return ddlGenerator;
    }
}
