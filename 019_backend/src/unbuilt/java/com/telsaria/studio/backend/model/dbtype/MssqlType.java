/*
 * Describes SQL Server 2008 and serves as the base for the 2005 and 2012 variants, which reuse its
 * constructors. It uses ";" to open and separate connection parameters, picks build-script
 * patterns by platform version, defaults the schema to "DBO", and flags itself through isMssql.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.sql.SQLException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MssqlType extends AbstractDbType {

    public static final String ID = "mssql";

    public static final String URL_PREFIX = "jdbc:sqlserver://";

    /**
     * Unlike the MySQL pattern, "$" is not allowed: "shop_db1" fits, "shop$db" does not.
     */
    public static final Pattern DB_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");

    MssqlType() {
        super("Microsoft SQL Server 2008", ID, ID, URL_PREFIX,null, ";", ";");
    }

    protected MssqlType(String caption, String id, String urlPrefix, String dbmsVersion) {
        // The given id becomes the type id while ID is always passed as the second identifier.
        super(caption, id, ID, urlPrefix, dbmsVersion, ";", ";");
    }

    protected MssqlType(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String dbmsVersion, @Nullable String connectionParamStart, @Nullable String connectionParamSeparator) {
        super(caption, ID, cubaDbmsId, urlPrefix, dbmsVersion, connectionParamStart, connectionParamSeparator);
    }

    @Override
    public DbProperties createDbProperties() {
        return new MssqlDbProperties(this);
    }

    @Override
    public String getPrevJdbcDepPattern(String platformVersion) {
        // For versions that compare ranks above "6.4-SNAPSHOT", the pattern also takes an optional
        // following brace block without nested braces, capturing its body in group 2, e.g.
        // "jdbc(mssql) { transitive = false }"; other versions match only "jdbc(mssql)".
        return PlatformVersion.compare(platformVersion, "6.4-SNAPSHOT") > 0 ? "jdbc\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?" : "jdbc\\s*?\\(\\s*?mssql\\s*?\\)";
    }

    @Override
    public String getPrevTestRuntimePattern(String platformVersion) {
        // Same version split as the jdbc pattern, applied to the testRuntime entry.
        return PlatformVersion.compare(platformVersion, "6.4-SNAPSHOT") > 0 ? "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?" : "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)";
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // Either condition alone is enough.
        return "3D000".equals(e.getSQLState()) || e.getErrorCode() == 4060;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        String schema = dbProperties.getConnectionParam("currentSchema");
        // A missing or blank "currentSchema" gives "DBO".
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

    @NotNull
    @Override
    public Pattern getDbNamePattern() {
        return DB_NAME_PATTERN;
    }
}
