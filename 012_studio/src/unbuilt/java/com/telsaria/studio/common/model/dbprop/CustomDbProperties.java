/*
 * Holds connection settings for a database type that may be defined at runtime by a Groovy object.
 * When the DbType is a DynamicDbType, its Groovy object is kept and looked up by method name to
 * build the URL, read host, database name and connection parameters back out of it, and supply the
 * validation query and driver dependency config. Where the object lacks a matching method, each of
 * these falls back to DbPropertiesBase. Driver, URL prefix and driver dependency are plain fields
 * filled through setters. The object must be assigned before any URL is built, so both
 * constructors set it before touching the URL.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbPropertiesBase;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DynamicDbType;
import com.telsaria.studio.common.ReflectionUtils;

import groovy.lang.GroovyObject;

import javax.annotation.Nullable;

public class CustomDbProperties extends DbPropertiesBase {

    private static final String CREATE_DB_URL = "createDbUrl";

    private static final String GET_CONNECTION_PARAMS = "getConnectionParams";

    private static final String GET_HOST = "getHost";

    private static final String GET_DATABASE_NAME = "getDatabaseName";

    private static final String getJdbcDriverDependencyConfig = "getJdbcDriverDependencyConfig";

    private String driver;
    private String urlPrefix;
    private String jdbcDriverDependency;

    /**
     * Stays null when dbType is not a DynamicDbType; every hook below is looked up on this field.
     */
    private GroovyObject dynamicDbType;

    /**
     * Copies the base credentials and the three custom fields, and takes the URL verbatim rather
     * than rebuilding it through setUrl. The Groovy object is taken again from the copied type
     * instead of being read from the source instance.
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

        if (dbType instanceof DynamicDbType) {
            dynamicDbType = ((DynamicDbType) dbType).getDynamicDbType();
        }
    }

    public CustomDbProperties(DbType dbType) {
        this.dbType = dbType;
        if (dbType instanceof DynamicDbType) {
            dynamicDbType = ((DynamicDbType) dbType).getDynamicDbType();
        }
        // Builds a default URL from host "localhost", database "db" and empty params. This must
        // follow the assignment above so that this class's setUrl can find the Groovy type's
        // createDbUrl.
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
        // Only a no-argument getValidationQuery on the Groovy type is used.
        if (ReflectionUtils.hasMethod(dynamicDbType, "getValidationQuery", new Class[0])) {
            return ReflectionUtils.invokeMethod(dynamicDbType, "getValidationQuery", new Object[]{}, (String) null);
        } else {
            return super.getValidationQuery();
        }
    }

    @Override
    public String getJdbcDriverDependency() {
        return jdbcDriverDependency;
    }

    @Override
    public DbPropertiesBase setUrl(String host, String dbName, String params) {
        // The Groovy method must take exactly three String parameters. For the constructor default
        // this is createDbUrl("localhost", "db", ""), whose result replaces url directly.
        if (ReflectionUtils.hasMethod(dynamicDbType, CREATE_DB_URL, new Class[]{String.class, String.class, String.class})) {
            url = ReflectionUtils.invokeMethod(dynamicDbType, CREATE_DB_URL, new Object[]{host, dbName, params}, (String) null);
            return this;
        } else {
            return super.setUrl(host, dbName, params);
        }
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        // This hook and the host and database-name hooks pass the current URL to a one-String
        // method, so the Groovy type parses the same string its createDbUrl produced.
        if (ReflectionUtils.hasMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Class[]{String.class})) {
            return ReflectionUtils.invokeMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Object[]{getUrl()}, (String) null);
        } else {
            return super.getConnectionParams();
        }
    }

    @Override
    public String getHost() {
        if (ReflectionUtils.hasMethod(dynamicDbType, GET_HOST, new Class[]{String.class})) {
            return ReflectionUtils.invokeMethod(dynamicDbType, GET_HOST, new Object[]{getUrl()}, (String) null);
        } else {
            return super.getHost();
        }
    }

    @Override
    public String getDatabaseName() {
        if (ReflectionUtils.hasMethod(dynamicDbType, GET_DATABASE_NAME, new Class[]{String.class})) {
            return ReflectionUtils.invokeMethod(dynamicDbType, GET_DATABASE_NAME, new Object[]{getUrl()}, (String) null);
        } else {
            return super.getDatabaseName();
        }
    }

    @Override
    public String getJdbcDriverDependencyConfig() {
        // Unlike the other hooks, there is no signature check here. The no-argument method is
        // called by name, and the superclass value is passed as a lazily evaluated fallback.
        return ReflectionUtils.invokeMethodOrElseGet(dynamicDbType, getJdbcDriverDependencyConfig, new Object[]{}, () -> super.getJdbcDriverDependencyConfig());
    }
}
