/*
 * Describes a user-defined database type whose behavior may come from a Groovy object attached to
 * its type. Driver class, URL prefix and dependency are plain fields set from outside. URL
 * building, URL reading and the validation query first look for a matching method on the Groovy
 * object and otherwise use the inherited logic. The dependency config and the drop, create and
 * timestamp helpers invoke it without that check.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.GroovyDbProperties;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.GroovyCallHelper;

import groovy.lang.GroovyObject;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class CustomDbProperties extends DbProperties {

    /**
     * These are Groovy method names; the URL readers are looked up with one String parameter, and
     * createDbUrl with three.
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
     * Taken from the type only when the type is a GroovyDbProperties; otherwise it stays null.
     */
    private GroovyObject dynamicDbType;

    /**
     * Copies the type, url, credentials and three driver fields through getters without running
     * setUrl, so the url is kept as is. The Groovy object is read again from the type rather than
     * copied.
     */
    public CustomDbProperties(CustomDbProperties properties) {
        this.dbType = properties.getType();
        this.url = properties.getUrl();
        this.user = properties.getUser();
        this.password = properties.getPassword();
        this.systemUser = properties.getSystemUser();
        this.systemPassword = properties.getSystemPassword();

        this.driver = properties.getDriver();
        this.urlPrefix = properties.getUrlPrefix();
        this.jdbcDriverDependency = properties.getJdbcDriverDependency();

        if (dbType instanceof GroovyDbProperties) {
            this.dynamicDbType = ((GroovyDbProperties) dbType).getDynamicDbType();
        }
    }

    public CustomDbProperties(DatabaseType dbType) {
        this.dbType = dbType;
        // Set before setUrl below, because setUrl looks for createDbUrl on this object.
        if (dbType instanceof GroovyDbProperties) {
            this.dynamicDbType = ((GroovyDbProperties) dbType).getDynamicDbType();
        }
        // Runs while driver and urlPrefix are still null, since their setters can only be called
        // after construction.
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
        // A no-argument getValidationQuery on the Groovy object replaces the inherited query; null
        // is passed as the fallback value.
        if (GroovyCallHelper.hasMethod(dynamicDbType, "getValidationQuery", new Class[0])) {
            return GroovyCallHelper.invokeOrDefault(dynamicDbType, "getValidationQuery", new Object[0], (String) null);
        } else {
            return super.getValidationQuery();
        }
    }

    @Override
    public String getJdbcDriverDependency() {
        return jdbcDriverDependency;
    }

    @Override
    public DbProperties setUrl(String host, String database, String params) {
        // When the Groovy object has createDbUrl(String, String, String), its result becomes url
        // directly and the inherited builder is skipped.
        if (GroovyCallHelper.hasMethod(dynamicDbType, CREATE_DB_URL, new Class[] {String.class, String.class, String.class})) {
            url = GroovyCallHelper.invokeOrDefault(dynamicDbType, CREATE_DB_URL, new Object[] {host, database, params}, (String) null);
            return this;
        } else {
            return super.setUrl(host, database, params);
        }
    }

    @Override
    @Nullable
    public String getConnectionParams() {
        // This reader hook, like the host and database-name hooks below, receives the full current
        // URL from getUrl(); without the hook the inherited parser runs.
        if (GroovyCallHelper.hasMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Class[] {String.class})) {
            return GroovyCallHelper.invokeOrDefault(dynamicDbType, GET_CONNECTION_PARAMS, new Object[] {getUrl()}, (String) null);
        } else {
            return super.getConnectionParams();
        }
    }

    @Override
    public String getHost() {
        if (GroovyCallHelper.hasMethod(dynamicDbType, GET_HOST, new Class[] {String.class})) {
            return GroovyCallHelper.invokeOrDefault(dynamicDbType, GET_HOST, new Object[] {getUrl()}, (String) null);
        } else {
            return super.getHost();
        }
    }

    @Override
    public String getDatabaseName() {
        if (GroovyCallHelper.hasMethod(dynamicDbType, GET_DATABASE_NAME, new Class[] {String.class})) {
            return GroovyCallHelper.invokeOrDefault(dynamicDbType, GET_DATABASE_NAME, new Object[] {getUrl()}, (String) null);
        } else {
            return super.getDatabaseName();
        }
    }

    @Override
    public String getJdbcDriverDependencyConfig() {
        // There is no hasMethod check here; the inherited config is passed as a method reference
        // for invokeOrElse to fall back to.
        return GroovyCallHelper.invokeOrElse(dynamicDbType, getJdbcDriverDependencyConfig, new Object[]{}, super::getJdbcDriverDependencyConfig);
    }

    public String generateDropDatabase(String databaseName) {
        // ObjectUtils.toString turns a null result into an empty string, so callers get "" rather
        // than null.
        return ObjectUtils.toString(GroovyCallHelper.invoke(
                dynamicDbType, "getDropDatabaseStatement", new Object[]{databaseName}, (String) null));
    }

    public String generateCreateDatabase(String databaseName) {
        return ObjectUtils.toString(GroovyCallHelper.invoke(
                dynamicDbType, "getCreateDatabaseStatement", new Object[]{databaseName}, (String) null));
    }

    public String getTimeStampType() {
        return ObjectUtils.toString(GroovyCallHelper.invoke(dynamicDbType, "timestampType", null));
    }
}
