/*
 * Builds database connection settings for a custom database type whose behaviour comes from a
 * Groovy object held by a CustomDbType. The driver class, URL prefix and driver dependency are
 * plain fields set from outside. The validation query, URL building, host, database name and
 * connection parameters are each looked up on the Groovy object by method name, and the
 * DbProperties implementation is used when that method is missing. Both constructors capture the
 * Groovy object from the type, and setUrl depends on it. The drop and create statements and the
 * timestamp type are read only from the Groovy object, with no superclass path.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.GroovyUtils;

import groovy.lang.GroovyObject;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class CustomDbProperties extends DbProperties {

    /**
     * Names of methods looked up on the Groovy type object; each one is invoked only after
     * hasMethod reports a matching parameter signature.
     */
    private static final String CREATE_DB_URL = "createDbUrl";
    private static final String GET_CONNECTION_PARAMS = "getConnectionParams";
    private static final String GET_HOST = "getHost";
    private static final String GET_DATABASE_NAME = "getDatabaseName";
    /**
     * Name of the method passed to invokeStrMethod, which receives the base implementation as its
     * fallback.
     */
    private static final String getJdbcDriverDependencyConfig = "getJdbcDriverDependencyConfig";

    private String driver;
    private String urlPrefix;
    private String jdbcDriverDependency;
    /**
     * Groovy object taken from the CustomDbType; it stays null when the type is any other DbType.
     */
    private GroovyObject dynamicDbType;

    /**
     * Copies every connection field from another instance, and url is kept exactly as it was
     * rather than rebuilt. The dependency is read through getJdbcDriverDependency, which here
     * ignores its group argument and returns the stored field. It is copied only when the type is
     * a CustomDbType.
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

    public CustomDbProperties(DbType type) {
        this.dbType = type;
        if (dbType instanceof CustomDbType) {
            this.dynamicDbType = ((CustomDbType) dbType).getDynamicDbType();
        }
        // dynamicDbType has to be assigned before this call, because setUrl checks it for
        // createDbUrl before falling back to the base URL format.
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

    @Override
    @Nullable
    public String getValidationQuery() {
        // The empty Class array asks for a no-argument method.
        if (GroovyUtils.hasMethod(dynamicDbType, "getValidationQuery", new Class[]{})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, "getValidationQuery", new Object[]{}, null);
        } else {
            return super.getValidationQuery();
        }
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return jdbcDriverDependency;
    }

    @Override
    public DbProperties setUrl(String host, String dbName, String params) {
        // Looks for a method taking host, database name and params, all Strings. When it exists,
        // its result is stored straight in url and this instance is returned; otherwise the base
        // method builds and returns the URL.
        if (GroovyUtils.hasMethod(dynamicDbType, CREATE_DB_URL, new Class[]{String.class, String.class, String.class})) {
            this.url = GroovyUtils.invokeStrRequiredMethod(dynamicDbType,
                    CREATE_DB_URL, new Object[]{host, dbName, params}, null);
        } else {
            return super.setUrl(host, dbName, params);
        }
        return this;
    }

    @Override
    @Nullable
    public String getConnectionParams() {
        // Each URL parser on the Groovy object gets the current url as its single String argument;
        // getHost and getDatabaseName follow the same pattern.
        if (GroovyUtils.hasMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_CONNECTION_PARAMS,
                    new Object[]{getUrl()}, null);
        } else {
            return super.getConnectionParams();
        }
    }

    @Override
    public String getHost() {
        if (GroovyUtils.hasMethod(dynamicDbType, GET_HOST, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_HOST,
                    new Object[]{getUrl()}, null);
        } else {
            return super.getHost();
        }
    }

    @Override
    public String getDatabaseName() {
        if (GroovyUtils.hasMethod(dynamicDbType, GET_DATABASE_NAME, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_DATABASE_NAME,
                    new Object[]{getUrl()}, null);
        } else {
            return super.getDatabaseName();
        }
    }

    @Override
    public String getJdbcDriverDependencyConfig() {
        // Unlike the other lookups there is no hasMethod check; the lambda supplies the base
        // implementation as the fallback.
        return GroovyUtils.invokeStrMethod(dynamicDbType, getJdbcDriverDependencyConfig,
                new Object[]{}, () -> super.getJdbcDriverDependencyConfig());
    }

    /**
     * ObjectUtils.toString turns a null result into an empty string; generateCreateDatabase does
     * the same.
     */
    public String generateDropDatabase(String dbName) {
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType,
                "getDropDatabaseStatement", new Object[]{dbName}, null));
    }

    public String generateCreateDatabase(String dbName) {
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod( dynamicDbType,
                "getCreateDatabaseStatement", new Object[]{dbName}, null));
    }

    public String getTimeStampType() {
        // Reads the timestampType property instead of calling a method.
        return ObjectUtils.toString(GroovyUtils.getRequiredProperty(dynamicDbType,
                "timestampType", null));
    }

}
