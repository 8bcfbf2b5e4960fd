/*
 * Lists the supported database kinds, each with a display caption, a short id and an optional
 * version string.
 */
package com.telsaria.studio.common.model;

public enum DatabaseType {
    UNKNOWN("Unknown", "unknown", null),
    POSTGRES("PostgreSQL", "postgres", null),
    MSSQL("Microsoft SQL Server", "mssql", null),
    /**
     * Shares the id "mssql" with MSSQL, so the id alone cannot tell the two apart; only
     * dbmsVersion, "2012" here, differs.
     */
    MSSQL_2012("Microsoft SQL Server 2012+", "mssql", "2012"),
    ORACLE("Oracle Database", "oracle", null),
    HSQL("HSQLDB", "hsql", null),
    MYSQL("MySQL", "mysql", null);

    private String caption;
    private String id;
    /**
     * Null for every constant except MSSQL_2012.
     */
    private String dbmsVersion;

    DatabaseType(String caption, String id, String dbmsVersion) {
        this.caption = caption;
        this.id = id;
        this.dbmsVersion = dbmsVersion;
    }

    public String getDbmsVersion() {
        return dbmsVersion;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Returns the caption rather than the constant name, so POSTGRES shows as "PostgreSQL".
     */
    @Override
    public String toString() {
        return caption;
    }
}
