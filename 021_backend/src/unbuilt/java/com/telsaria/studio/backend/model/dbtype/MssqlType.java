/*
 * SQL Server variant of DbType that builds MssqlDbProperties bound to this type and supplies
 * regexes for the mssql jdbc and testRuntime build-script entries, choosing the form by platform
 * version. The schema comes from the currentSchema connection parameter, with a fallback.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MssqlType extends DbType {

    public static final String ID = "mssql";
    public static final String URL_PREFIX = "jdbc:sqlserver://";

    MssqlType() {
        super("Microsoft SQL Server 2008", ID, ID, URL_PREFIX, null, ";", ";");
    }

    protected MssqlType(String caption, String id, String urlPrefix, String dbmsVersion) {
        // The third argument stays ID whatever id a subclass passes, so subclasses keep the mssql
        // value there.
        super(caption, id, ID, urlPrefix, dbmsVersion, ";", ";");
    }

    @Override
    public DbProperties createDbProperties() {
        return new MssqlDbProperties(this);
    }

    @Override
    public String getPrevJdbcDepPattern(String platformVersion) {
        // Above '6.4-SNAPSHOT' the pattern also takes an optional brace block after jdbc(mssql)
        // and captures its body in group 2 if the body has no nested braces. At exactly
        // '6.4-SNAPSHOT' compare returns 0, so only the bare call matches.
        return PlatformVersion.compare(platformVersion, "6.4-SNAPSHOT") > 0
                ? "jdbc\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?"
                : "jdbc\\s*?\\(\\s*?mssql\\s*?\\)";
    }

    @Override
    public String getPrevTestRuntimePattern(String platformVersion) {
        return PlatformVersion.compare(platformVersion, "6.4-SNAPSHOT") > 0
                ? "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?"
                : "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)";
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // Either test alone is enough here, unlike the MySQL and Oracle types, which need the
        // state and the code to match together.
        return "3D000".equals(e.getSQLState()) || e.getErrorCode() == 4060;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        String schema = dbProperties.getConnectionParam("currentSchema");
        // A blank value such as '  ' falls back to 'DBO', while 'sales' is returned as is.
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
