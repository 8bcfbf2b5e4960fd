package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MssqlDbProperties extends DbProperties {
    /**
     * Captures word characters after ;databaseName=, for example "db" in
     * "...;databaseName=db;encrypt=true".
     */
    public static final Pattern MSSQL_DB_PATTERN = Pattern.compile(";databaseName=(\\w+)");
    /**
     * Group 1 is the run of ;key=value pairs after the first segment, for example
     * ";databaseName=db;a=1" from "localhost;databaseName=db;a=1".
     */
    public static final Pattern MSSQL_CONN_PARAMS_PATTERN = Pattern.compile("[^;]*((;[^;=]*=[^;=]*)+)");
    public static final String JDBC_DRIVER_DEPENDENCY = "com.microsoft.sqlserver:mssql-jdbc:7.0.0.jre8";
    public static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    /**
     * Unlike the other dialects, the DbType comes from the caller, so one class can serve several
     * SQL Server types.
     */
    public MssqlDbProperties(DbType dbType) {
        this.dbType = dbType;
        user = "sa";
        password = "saPass1";
        setUrl("localhost", "db", "");
    }

    @Override
    public DbType getType() {
        return dbType;
    }

    @Override
    public String getDriver() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:sqlserver://";
    }

    @Override
    public DbProperties setUrl(String host, String databaseName, String params) {
        // params is appended as is, so it must start with ';' to form a separate pair, for example
        // ";encrypt=true"; an empty string adds nothing.
        url = getUrlPrefix() + host + ";databaseName=" + databaseName + params;
        return this;
    }

    @Override
    public String getHost() {
        if (url == null)
            return null;

        int index = url.lastIndexOf("/");
        if (index <= 0)
            return "";

        String tail = url.substring(index + 1);
        index = tail.indexOf(';');
        if (index < 0)
            return tail;

        return tail.substring(0, index);
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        if (url == null) {
            return null;
        }
        String tail = substringWithLastSlash();

        if (StringUtils.isBlank(tail)) {
            return "";
        }

        Matcher matcher = MSSQL_CONN_PARAMS_PATTERN.matcher(tail);

        if (matcher.find()) {
            // For the tail "localhost;databaseName=db;a=1", s is ";databaseName=db;a=1", and
            // removing the database pair leaves ";a=1", which setUrl accepts back as params.
            String s = matcher.group(1);


            // We should remove databaseName parameter
            // jdbc:sqlserver://${host};databaseName=${db}${params}

            Matcher dbMatcher = MSSQL_DB_PATTERN.matcher(s);
            if (dbMatcher.find()) {
                s = dbMatcher.replaceFirst("");
            }
            return s;
        }
        return "";
    }

    @Override
    public String getDatabaseName() {
        Matcher matcher = MSSQL_DB_PATTERN.matcher(url);
        // Returns "" when the url has no databaseName pair.
        return matcher.find()
                ? matcher.group(1)
                : "";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // Always the same coordinates, whatever group is passed.
        return JDBC_DRIVER_DEPENDENCY;
    }

    @Override
    public String getJdbcDriverDependencyConfig() {
        // A Gradle closure that excludes the azure-keyvault module from the driver's transitive
        // dependencies.
        return " { exclude(group: 'com.microsoft.azure', module: 'azure-keyvault') }";
    }
}
