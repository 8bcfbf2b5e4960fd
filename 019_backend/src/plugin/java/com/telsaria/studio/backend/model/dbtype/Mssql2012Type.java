package com.telsaria.studio.backend.model.dbtype;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Mssql2012Type extends MssqlType {

    Mssql2012Type() {
        // Differs from the 2008 type only by caption, dbmsVersion "2012" and this URL prefix.
        super("Microsoft SQL Server 2012+", "mssql", "jdbc:sqlserver://",  "2012");
    }

    protected Mssql2012Type(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String dbmsVersion, @Nullable String connectionParamStart, @Nullable String connectionParamSeparator) {
        super(caption, cubaDbmsId, urlPrefix, dbmsVersion, connectionParamStart, connectionParamSeparator);
    }
}
