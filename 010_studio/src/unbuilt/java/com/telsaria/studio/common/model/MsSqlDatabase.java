/*
 * Database type for SQL Server. It picks driver settings from the project, builds regex patterns
 * for build-script dependency calls that depend on the platform version, and classifies connection
 * errors. Subclasses reuse it and change only the description, version or driver choice.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.model.dbprop.JtdsProperties;
import com.telsaria.studio.common.model.dbprop.SqlServerProperties;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

class MsSqlDatabase extends DatabaseType {
    private static final String TYPE_CODE = "mssql";

    MsSqlDatabase() {
        super("Microsoft SQL Server", TYPE_CODE);
    }

    public MsSqlDatabase(String descr, String code, String dbmsVersion) {
        super(descr, code, dbmsVersion);
    }

    @Override
    public DbProperties createDriverConfig(Project project) {
        // Returns SqlServerProperties when the project's base projects group supports that driver,
        // otherwise JtdsProperties.
        return ProjectUtils.isSqlServerDriverSupported(project.getBaseProjectsGroup())
                ? new SqlServerProperties(this)
                : new JtdsProperties(this);
    }

    @Override
    public String jdbcCallPattern(String cubaVersion) {
        // Only versions strictly after 6.4-SNAPSHOT also match an optional brace block with no
        // nested braces, and group 2 captures its contents. For jdbc(mssql) { exclude x }, group 2
        // holds "exclude x ". The version 6.4-SNAPSHOT itself still gets the plain pattern.
        return ProjectUtils.compareVersions(cubaVersion, "6.4-SNAPSHOT") > 0
                ? "jdbc\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?"
                : "jdbc\\s*?\\(\\s*?mssql\\s*?\\)";
    }

    @Override
    public String testRuntimeCallPattern(String cubaVersion) {
        return ProjectUtils.compareVersions(cubaVersion, "6.4-SNAPSHOT") > 0
                ? "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?"
                : "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)";
    }

    @Override
    public boolean isTransientError(SQLException sqlException) {
        // Either the SQL state or the error code alone is enough to mark the error as transient.
        return "3D000".equals(sqlException.getSQLState()) || sqlException.getErrorCode() == 4060;
    }

    @Nullable
    @Override
    public String getDefaultSchema(DbProperties dbProperties) {
        String schema = dbProperties.getConnectionParam("currentSchema");
        // A blank or missing currentSchema connection parameter falls back to DBO.
        return StringUtils.isNotBlank(schema) ? schema : "DBO";
    }

    @Override
    public int getLoginTimeout() {
        return 5;
    }

    @Override
    public boolean isMssql() {
        return true;
    }
}
