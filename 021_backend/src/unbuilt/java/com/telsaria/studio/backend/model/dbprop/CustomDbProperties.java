/*
 * Holds connection settings for a user-defined database type, whose behaviour comes from a Groovy
 * object held by a CustomDbType. Driver, URL prefix and dependency are plain fields, filled
 * through setters or by the copy constructor. URL building, URL parsing and the validation query
 * go to the Groovy object when it defines a method with that name and matching String parameters;
 * otherwise they fall back to the parent. Drop and create statements and the timestamp type have
 * no fallback and call the Groovy object directly.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.GroovyUtils;
import com.intellij.util.ArrayUtil;

import groovy.lang.GroovyObject;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomDbProperties extends DbProperties {

    /**
     * These constants are the method names looked up on the Groovy object. Each URL method is
     * checked for String parameters before it is invoked.
     */
    private static final String CREATE_DB_URL = "createDbUrl";

    private static final String GET_CONNECTION_PARAMS = "getConnectionParams";

    private static final String GET_HOST = "getHost";

    private static final String GET_DATABASE_NAME = "getDatabaseName";

    private static final String getJdbcDriverDependencyConfig = "getJdbcDriverDependencyConfig";

    private String driver;

    private String urlPrefix;

    private String jdbcDriverDependency;

    /**
     * Set by both constructors, but only when the type is a CustomDbType; otherwise it stays null.
     */
    private GroovyObject dynamicDbType;

    /**
     * Copies through getters. The dependency is resolved by calling getJdbcDriverDependency with
     * the type's project group, and dynamicDbType is re-read from the type rather than copied. For
     * a type that is not a CustomDbType, both stay null.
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

        if (dbType instanceof CustomDbType) {
            this.jdbcDriverDependency = dbProperties.getJdbcDriverDependency(((CustomDbType) dbType).getBaseProjectGroup());
            this.dynamicDbType = ((CustomDbType) dbType).getDynamicDbType();
        }
    }

    public CustomDbProperties(DbType dbType) {
        this.dbType = dbType;
        if (dbType instanceof CustomDbType) {
            this.dynamicDbType = ((CustomDbType) dbType).getDynamicDbType();
        }
        // Runs after dynamicDbType is assigned, so a createDbUrl method on the Groovy object
        // builds the initial URL. Note that driver and urlPrefix are still null at this point.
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
        // Checking hasMethod first lets a Groovy type without getValidationQuery keep the parent's
        // query.
        if (GroovyUtils.hasMethod(dynamicDbType, "getValidationQuery", ArrayUtil.EMPTY_CLASS_ARRAY))
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, "getValidationQuery", ArrayUtil.EMPTY_OBJECT_ARRAY, null);
        return super.getValidationQuery();
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // The project group argument is ignored; the stored value is returned as set.
        return jdbcDriverDependency;
    }

    @Override
    public DbProperties setUrl(@NotNull String address, @NotNull String dbName, @NotNull String connectionParams) {
        // createDbUrl must accept three Strings. It receives address, dbName and connectionParams
        // in that order, and its result replaces url.
        if (GroovyUtils.hasMethod(dynamicDbType, CREATE_DB_URL, new Class[]{String.class, String.class, String.class})) {
            url = GroovyUtils.invokeStrRequiredMethod(dynamicDbType, CREATE_DB_URL, new Object[]{address, dbName, connectionParams}, null);
            return this;
        }
        return super.setUrl(address, dbName, connectionParams);
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        // Each parsing method on the Groovy object receives the full current URL as its only
        // argument.
        if (GroovyUtils.hasMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Object[]{getUrl()}, null);
        }
        return super.getConnectionParams();
    }

    @Nullable
    @Override
    public String getHost() {
        if (GroovyUtils.hasMethod(dynamicDbType, GET_HOST, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_HOST, new Object[]{getUrl()}, null);
        }
        return super.getHost();
    }

    @NotNull
    @Override
    public String getDatabaseName() {
        if (GroovyUtils.hasMethod(dynamicDbType, GET_DATABASE_NAME, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_DATABASE_NAME, new Object[]{getUrl()}, null);
        }
        return super.getDatabaseName();
    }

    @NotNull
    @Override
    public String getJdbcDriverDependencyConfig() {
        // Passes the parent's implementation as the fallback supplier for the Groovy call.
        return GroovyUtils.invokeStrMethod(dynamicDbType, getJdbcDriverDependencyConfig, ArrayUtil.EMPTY_OBJECT_ARRAY,
                super::getJdbcDriverDependencyConfig);
    }

    public String generateDropDatabase(String dbUserName) {
        // ObjectUtils.toString turns a null result into "". The create and drop methods both
        // receive the database user name.
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, "getDropDatabaseStatement", new Object[]{dbUserName}, null));
    }

    public String generateCreateDatabase(String dbUserName) {
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, "getCreateDatabaseStatement", new Object[]{dbUserName}, null));
    }

    @NotNull
    @Override
    public String getTimeStampType() {
        // The timestamp type is read as the Groovy property timestampType, not through a method,
        // and a null value becomes "".
        return ObjectUtils.toString(GroovyUtils.getRequiredProperty(dynamicDbType, "timestampType", null));
    }

}
