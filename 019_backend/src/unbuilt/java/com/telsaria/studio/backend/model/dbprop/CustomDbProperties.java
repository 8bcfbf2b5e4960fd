/*
 * Holds connection settings for a user-defined database type whose behaviour comes from a Groovy
 * object taken from its CustomDbType. Most overrides first ask GroovyUtils whether that object
 * defines a method with the expected name and parameter types, and call it if so; otherwise they
 * fall back to DbProperties. Driver class, URL prefix and driver artifact are plain fields filled
 * through setters or copied. The create and drop statements and the timestamp type come only from
 * the script.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.GroovyUtils;
import com.intellij.util.ArrayUtil;

import groovy.lang.GroovyObject;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomDbProperties extends DbProperties {

    private static final String CREATE_DB_URL = "createDbUrl";
    private static final String GET_CONNECTION_PARAMS = "getConnectionParams";
    private static final String GET_HOST = "getHost";
    private static final String GET_DATABASE_NAME = "getDatabaseName";
    private static final String getJdbcDriverDependencyConfig = "getJdbcDriverDependencyConfig";

    private String driver;
    private String urlPrefix;
    private String jdbcDriverDependency;
    /**
     * Script object that supplies type-specific behaviour; it is only assigned when the type is a
     * CustomDbType.
     */
    private GroovyObject dynamicDbType;

    /**
     * The copy takes the url string as it is, without rebuilding it through setUrl, so it keeps
     * every parameter the source had.
     */
    public CustomDbProperties(CustomDbProperties dbProperties) {
        this.dbType = dbProperties.getType();
        this.url = dbProperties.getUrl();
        this.user = dbProperties.getUser();
        this.password = dbProperties.getPassword();
        this.systemUser = dbProperties.getSystemUser();
        this.systemPassword = dbProperties.getSystemPassword();
        this.driver = dbProperties.getDriver();
        this.urlPrefix = dbProperties.getUrlPrefix();
        // The driver artifact and the script object are copied only for a CustomDbType; for any
        // other type both fields stay null.
        if (dbType instanceof CustomDbType) {
            this.jdbcDriverDependency = dbProperties.getJdbcDriverDependency(((CustomDbType) dbType).getBaseProjectGroup());
            this.dynamicDbType = ((CustomDbType) dbType).getDynamicDbType();
        }
    }

    public CustomDbProperties(DbType type) {
        this.dbType = type;
        // The script object is assigned before setUrl because the overridden setUrl consults it
        // when it builds the default localhost/db URL.
        if (dbType instanceof CustomDbType) {
            this.dynamicDbType = ((CustomDbType) type).getDynamicDbType();
        }
        setUrl("localhost", "db", "");
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public void setJdbcDriverDependency(String jdbcDriverDependency) {
        this.jdbcDriverDependency = jdbcDriverDependency;
    }

    @Override
    public String getDriver() {
        return driver;
    }

    @Override
    public String getUrlPrefix() {
        return urlPrefix;
    }

    @Nullable
    @Override
    public String getValidationQuery() {
        if (GroovyUtils.hasMethod(dynamicDbType, "getValidationQuery", ArrayUtil.EMPTY_CLASS_ARRAY)) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, "getValidationQuery", ArrayUtil.EMPTY_OBJECT_ARRAY, null);
        } else {
            return super.getValidationQuery();
        }
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // Returns the stored artifact whatever projects group is passed.
        return jdbcDriverDependency;
    }

    @Override
    public DbProperties setUrl(@NotNull String address, @NotNull String dbName, @NotNull String connParams) {
        // The script's createDbUrl is used only when it takes three Strings; its result replaces
        // url directly, and the inherited URL format is skipped.
        if (GroovyUtils.hasMethod(dynamicDbType, CREATE_DB_URL, new Class[]{String.class, String.class, String.class})) {
            this.url = GroovyUtils.invokeStrRequiredMethod(dynamicDbType, CREATE_DB_URL,
                    new Object[]{address, dbName, connParams}, null);
            return this;
        } else {
            return super.setUrl(address, dbName, connParams);
        }
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        // The script receives the full current URL and parses it itself; getHost and
        // getDatabaseName below follow the same pattern with their own method names.
        if (GroovyUtils.hasMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Object[]{getUrl()}, null);
        } else {
            return super.getConnectionParams();
        }
    }

    @Nullable
    @Override
    public String getHost() {
        if (GroovyUtils.hasMethod(dynamicDbType, GET_HOST, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_HOST, new Object[]{getUrl()}, null);
        } else {
            return super.getHost();
        }
    }

    @NotNull
    @Override
    public String getDatabaseName() {
        if (GroovyUtils.hasMethod(dynamicDbType, GET_DATABASE_NAME, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_DATABASE_NAME, new Object[]{getUrl()}, null);
        } else {
            return super.getDatabaseName();
        }
    }

    @NotNull
    @Override
    public String getJdbcDriverDependencyConfig() {
        // No hasMethod check is made here; instead, the superclass implementation is handed to
        // GroovyUtils as the fallback.
        return GroovyUtils.invokeStrMethod(dynamicDbType, getJdbcDriverDependencyConfig,
                ArrayUtil.EMPTY_OBJECT_ARRAY, super::getJdbcDriverDependencyConfig);
    }

    public String generateDropDatabase(String dbName) {
        // Objects.toString turns the script result into text, so a null result comes back as the
        // string "null".
        return Objects.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, "getDropDatabaseStatement",
                new Object[]{dbName}, null));
    }

    public String generateCreateDatabase(String dbName) {
        return Objects.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, "getCreateDatabaseStatement",
                new Object[]{dbName}, null));
    }

    @NotNull
    @Override
    public String getTimeStampType() {
        // Reads the script's timestampType property instead of calling a method, and there is no
        // superclass fallback.
        return Objects.toString(GroovyUtils.getRequiredProperty(dynamicDbType, "timestampType", null));
    }
}
