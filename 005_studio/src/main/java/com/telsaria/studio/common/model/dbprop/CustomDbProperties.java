/*
 * Holds connection settings for a user-defined database type whose behaviour comes from a Groovy
 * object taken from a CustomDbType. Driver, URL prefix and driver dependency are plain fields set
 * through setters or copied from another instance. URL building and parsing, the validation query
 * and the driver dependency config are first offered to the Groovy object through GroovyUtils, and
 * fall back to the inherited DbProperties logic when it lacks the method. The drop/create
 * statement and timestamp type calls always go to the Groovy object.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.GroovyUtils;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import groovy.lang.GroovyObject;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class CustomDbProperties extends DbProperties {

    /**
     * Names of methods looked up on the Groovy object; the lookups also match on the String
     * parameter types given at each call.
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
     * Taken from the CustomDbType; stays null when the type is any other DbType.
     */
    private GroovyObject dynamicDbType;

    /**
     * Copies the connection values and the custom fields from another instance, and takes the
     * Groovy object from the copied type.
     */
    public CustomDbProperties(CustomDbProperties properties) {
        dbType = properties.getType();
        url = properties.getUrl();
        user = properties.getUser();
        password = properties.getPassword();
        systemUser = properties.getSystemUser();
        systemPassword = properties.getSystemPassword();

        driver = properties.getDriver();
        urlPrefix = properties.getUrlPrefix();
        jdbcDriverDependency = properties.getJdbcDriverDependency();

        if (dbType instanceof  CustomDbType) {
            dynamicDbType = ((CustomDbType) dbType).getDynamicDbType();
        }
    }

    /**
     * dynamicDbType must be assigned before setUrl, since the overridden setUrl checks it to
     * choose between the script and the base URL format.
     */
    public CustomDbProperties(DbType dbType) {
        this.dbType = dbType;
        if (dbType instanceof  CustomDbType) {
            dynamicDbType = ((CustomDbType) dbType).getDynamicDbType();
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

    @Override
    @Nullable
    public String getValidationQuery() {
        // Uses the script's validation query only if it defines getValidationQuery, else the
        // inherited one.
        if (GroovyUtils.hasMethod(dynamicDbType, "getValidationQuery")) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, "getValidationQuery", new Object[]{}, null);
        }
        return super.getValidationQuery();
    }

    @Override
    public String getJdbcDriverDependency() {
        return jdbcDriverDependency;
    }

    @Override
    public DbProperties setUrl(String address, String dbName, String connectionParams) {
        // Used only if the script has createDbUrl taking three Strings; the result replaces url
        // directly and the base URL format is skipped.
        if (GroovyUtils.hasMethod(dynamicDbType, CREATE_DB_URL, String.class, String.class, String.class)) {
            url = GroovyUtils.invokeStrRequiredMethod(dynamicDbType, CREATE_DB_URL, new Object[]{address, dbName, connectionParams}, null);
            return this;
        }
        return super.setUrl(address, dbName, connectionParams);
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        // Each parser passes the current URL to the script method of the same name taking one
        // String, and otherwise falls back to the inherited parsing.
        if (GroovyUtils.hasMethod(dynamicDbType, GET_CONNECTION_PARAMS, String.class)) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Object[]{getUrl()}, null);
        }
        return super.getConnectionParams();
    }

    @Override
    public String getHost() {
        if (GroovyUtils.hasMethod(dynamicDbType, GET_HOST, String.class)) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_HOST, new Object[]{getUrl()}, null);
        }
        return super.getHost();
    }

    @Override
    public String getDatabaseName() {
        if (GroovyUtils.hasMethod(dynamicDbType, GET_DATABASE_NAME, String.class)) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_DATABASE_NAME, new Object[]{getUrl()}, null);
        }
        return super.getDatabaseName();
    }

    @Override
    public String getJdbcDriverDependencyConfig() {
        // Unlike the other calls there is no hasMethod check; the supplier gives the inherited
        // config as the fallback value.
        return GroovyUtils.invokeStrMethod(dynamicDbType, getJdbcDriverDependencyConfig, new Object[]{}, () -> super.getJdbcDriverDependencyConfig());
    }

    public String generateDropDatabase(String dbName) {
        // The script method is required here; ObjectUtils.toString turns a null result into an
        // empty string.
        Object generateDropDatabase = GroovyUtils.invokeRequiredMethod(dynamicDbType, "getDropDatabaseStatement", new Object[]{dbName}, null);
        return ObjectUtils.toString(generateDropDatabase);
    }

    public String generateCreateDatabase(String dbName) {
        Object generateDropDatabase = GroovyUtils.invokeRequiredMethod(dynamicDbType, "getCreateDatabaseStatement", new Object[]{dbName}, null);
        return ObjectUtils.toString(generateDropDatabase);
    }

    public String getTimeStampType() {
        // Reads the timestampType property from the script, with a null value becoming an empty
        // string.
        Object timeStampType = GroovyUtils.getRequiredProperty(dynamicDbType, "timestampType", null);
        return ObjectUtils.toString(timeStampType);
    }
}
