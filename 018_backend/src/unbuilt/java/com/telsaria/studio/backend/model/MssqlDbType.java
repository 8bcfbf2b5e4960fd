/*
 * Describes SQL Server, and is shared by the 2005 and 2012 variants through the three-argument
 * constructor. Its jdbc and testRuntime patterns widen for newer studio versions. It also supplies
 * its own schema, login timeout and missing-database checks.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

class MssqlDbType extends DbType {
    /**
     * The pattern overrides splice in this constant rather than the instance id.
     */
    private static final String ID = "mssql";

    MssqlDbType() {
        super("Microsoft SQL Server 2008", ID);
    }

    public MssqlDbType(String caption, String id, String dbmsVersion) {
        super(caption, id, dbmsVersion);
    }

    @Override
    public DbProperties createDbProperties() {
        return new MssqlDbProperties(this);
    }

    @Override
    public String getPrevJdbcDepPattern(String studioVersion) {
        // For studio versions above 6.4-SNAPSHOT, the pattern also accepts an optional { ... }
        // block after jdbc(mssql) that contains no nested braces, and captures the block body in
        // group 2. The whole match then includes that block.
        return PlatformVersion.compare(studioVersion, "6.4-SNAPSHOT") > 0 ?
                "jdbc\\s*?\\(\\s*?" + ID + "\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?" :
                "jdbc\\s*?\\(\\s*?" + ID + "\\s*?\\)";
    }

    @Override
    public String getPrevTestRuntimePattern(String studioVersion) {
        // Same version split as the jdbc pattern, applied to testRuntime(mssql).
        return PlatformVersion.compare(studioVersion, "6.4-SNAPSHOT") > 0 ?
                "testRuntime\\s*?\\(\\s*?" + ID + "\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?" :
                "testRuntime\\s*?\\(\\s*?" + ID + "\\s*?\\)";
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
       // Either the standard SQL state or vendor error code 4060 is enough here.
       return "3D000".equals(e.getSQLState()) ||
                e.getErrorCode() == 4060;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        String currentSchema = dbProperties.getConnectionParam("currentSchema");
        // A blank or missing currentSchema connection parameter falls back to DBO.
        return StringUtils.isNotBlank(currentSchema) ? currentSchema : "DBO";
    }

    @Override
    public boolean isMssql() {
        return true;
    }

    @Override
    public int getLoginTimeout() {
        return 5;
    }
}
