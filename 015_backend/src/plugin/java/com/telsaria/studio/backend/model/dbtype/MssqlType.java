/*
 * Describes Microsoft SQL Server as a database type. It hands fixed captions, ids, a URL prefix
 * and ";" separators to AbstractDbType. It also supplies the SQL Server rules: how to recognise
 * the old Gradle dependency lines, which SQL errors mean a missing database, which schema to use,
 * and which database names are allowed.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.sql.SQLException;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MssqlType extends AbstractDbType {

    public static final String ID = "mssql";

    public static final String URL_PREFIX = "jdbc:sqlserver://";
    public static final Pattern DB_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");

    MssqlType() {
        // Package-private default constructor; passes no path back to root, and ";" for both the
        // connection-parameter prefix and the delimiter.
        super("Microsoft SQL Server 2008", ID, "mssql", URL_PREFIX, null, ";", ";");
    }

    /**
     * Here the second super argument is baseProjectPath, where the other constructors pass ID; the
     * third argument stays fixed at "mssql".
     */
    protected MssqlType(String caption, String baseProjectPath, String urlPrefix, String pathBackToRoot) {
        super(caption, baseProjectPath, "mssql", urlPrefix, pathBackToRoot, ";", ";");
    }

    /**
     * The id is always ID, and the caller's cubaDbmsId goes into the third super slot.
     */
    protected MssqlType(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String pathBackToRoot, @Nullable String connectionParamsPref, @Nullable String connectionParamsDelimiter) {
        super(caption, ID, cubaDbmsId,
                urlPrefix, pathBackToRoot, connectionParamsPref, connectionParamsDelimiter);
    }

    @Override
    public DbProperties createDbProperties() {
        return new MssqlDbProperties(this);
    }

    @Override
    public String getPrevJdbcDepPattern(String platformVersion) {
        // Versions strictly newer than 6.4-SNAPSHOT get the long form, which also matches an
        // optional trailing brace block without nested braces and captures its body in group 2.
        // For example, "jdbc(mssql) { exclude x }" gives "exclude x " in that group. 6.4-SNAPSHOT
        // itself and older versions get the short form.
        return PlatformVersion.compare(platformVersion, "6.4-SNAPSHOT") > 0 ?
                "jdbc\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?" :
                "jdbc\\s*?\\(\\s*?mssql\\s*?\\)";
    }

    @Override
    public String getPrevTestRuntimePattern(String platformVersion) {
        return PlatformVersion.compare(platformVersion, "6.4-SNAPSHOT") > 0 ?
                "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?" :
                "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)";
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException ex) {
        // Either the SQL state or the vendor error code alone is enough here, unlike the MySQL
        // type, which needs both.
        return "3D000".equals(ex.getSQLState()) || ex.getErrorCode() == 4060;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        String currentSchema = dbProperties.getConnectionParam("currentSchema");
        // A missing or blank currentSchema connection parameter falls back to the upper-case
        // "DBO".
        if (StringUtils.isNotBlank(currentSchema)) {
            return currentSchema;
        } else {
            return "DBO";
        }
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
