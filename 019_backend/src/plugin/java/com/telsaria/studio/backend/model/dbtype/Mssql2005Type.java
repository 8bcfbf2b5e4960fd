/*
 * Defines the SQL Server 2005 variant: it reuses all MssqlType behaviour with the jTDS URL prefix
 * and version "2005" and differs only in the properties object it creates.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlJtdsDbProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Mssql2005Type extends MssqlType {

    Mssql2005Type() {
        // Goes through the four-argument MssqlType constructor, which fixes ";" as both parameter
        // start and separator.
        super("Microsoft SQL Server 2005", "mssql", "jdbc:jtds:sqlserver://", "2005");
    }

    protected Mssql2005Type(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String dbmsVersion, @Nullable String connectionParamStart, @Nullable String connectionParamSeparator) {
        super(caption, cubaDbmsId, urlPrefix, dbmsVersion, connectionParamStart, connectionParamSeparator);
    }

    @Override
    public DbProperties createDbProperties() {
        return new MssqlJtdsDbProperties(this);
    }
}
