/*
 * Database connection settings for a DbType whose behaviour comes from a Groovy object held by
 * CustomDbType. Most overrides first check whether that object has the named method with matching
 * String parameters. If it does, they call it; if not, they fall back to DbProperties. The drop
 * and create statements and the timestamp type have no fallback and always go to the Groovy
 * object.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.CustomDbType;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.GroovyUtils;
import com.intellij.util.ArrayUtil;

import groovy.lang.GroovyObject;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomDbProperties extends DbProperties {

    /**
     * dynamicDbType is set before setUrl, so the default URL (localhost, db, no params) can come
     * from the script's createDbUrl. For a type that is not a CustomDbType, the field stays null.
     */
    public CustomDbProperties(DbType structureHandler) {
        this.dbType = structureHandler;
        if (dbType instanceof CustomDbType) {
            this.dynamicDbType = ((CustomDbType) dbType).getDynamicDbType();
        }

        setUrl("localhost", "db", "");
    }

    /**
     * dynamicDbType is taken from the copied type, not from the original's field. It and the
     * driver dependency are copied only when the type is a CustomDbType.
     */
    public CustomDbProperties(CustomDbProperties original) {
        this.dbType = original.getType();
        this.url = original.getUrl();
        this.user = original.getUser();
        this.password = original.getPassword();
        this.systemUser = original.getSystemUser();
        this.systemPassword = original.getSystemPassword();
        this.driver = original.getDriver();
        this.urlPrefix = original.getUrlPrefix();
        if (dbType instanceof CustomDbType) {
            this.jdbcDriverDependency = original.getJdbcDriverDependency(((CustomDbType) dbType).getBaseProjectGroup());
            this.dynamicDbType = ((CustomDbType) dbType).getDynamicDbType();
        }
    }

    /**
     * Method names looked up on the Groovy object. getJdbcDriverDependencyConfig reuses the
     * getter's name as a constant.
     */
    private final static String CREATE_DB_URL = "createDbUrl";
    private final static String GET_CONNECTION_PARAMS = "getConnectionParams";
    private final static String GET_HOST = "getHost";
    private final static String GET_DATABASE_NAME = "getDatabaseName";
    private final static String getJdbcDriverDependencyConfig = "getJdbcDriverDependencyConfig";

    private GroovyObject dynamicDbType;
    private String driver;
    private String urlPrefix;
    private String jdbcDriverDependency;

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

    @Nullable
    @Override
    public String getValidationQuery() {
        if (GroovyUtils.hasMethod(dynamicDbType, "getValidationQuery", ArrayUtil.EMPTY_CLASS_ARRAY)) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, "getValidationQuery", ArrayUtil.EMPTY_OBJECT_ARRAY, null);
        }
        return super.getValidationQuery();
    }

    /**
     * The group argument is ignored, and the value stored by the setter or copy constructor is
     * returned.
     */
    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup group) {
        return jdbcDriverDependency;
    }

    @Override
    public DbProperties setUrl(@NotNull String address, @NotNull String dbName, @NotNull String connectionParams) {
        // The script method must take exactly three String parameters. When present, url is
        // assigned directly and the superclass URL building is skipped.
        if (GroovyUtils.hasMethod(dynamicDbType, CREATE_DB_URL, new Class[]{String.class, String.class, String.class})) {
            url = GroovyUtils.invokeStrRequiredMethod(dynamicDbType, CREATE_DB_URL, new Object[]{address, dbName, connectionParams}, null);
            return this;
        }
        return super.setUrl(address, dbName, connectionParams);
    }

    @Nullable
    @Override
    public String getConnectionParams() {
        // The current URL is passed to the script so that it can parse the value out. getHost and
        // getDatabaseName below follow the same pattern.
        if (GroovyUtils.hasMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Class[]{String.class})) {
            return GroovyUtils.invokeStrRequiredMethod(dynamicDbType, GET_CONNECTION_PARAMS, new Object[]{getUrl()}, null);
        }
        return super.getConnectionParams();
    }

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
        // The superclass value is passed as a lazy supplier for GroovyUtils to use in place of the
        // script's result.
        return GroovyUtils.invokeStrMethod(dynamicDbType, getJdbcDriverDependencyConfig, ArrayUtil.EMPTY_OBJECT_ARRAY,
                () -> super.getJdbcDriverDependencyConfig());
    }

    public String generateDropDatabase(String dbName) {
        // ObjectUtils.toString turns a null result into an empty string, so the caller never
        // receives null.
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, "getDropDatabaseStatement", new Object[]{dbName}, null));
    }

    public String generateCreateDatabase(String dbName) {
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, "getCreateDatabaseStatement", new Object[]{dbName}, null));
    }

    @NotNull
    @Override
    public String getTimeStampType() {
        // Reads the timestampType property from the Groovy object rather than calling a method,
        // with no superclass fallback.
        return ObjectUtils.toString(GroovyUtils.getRequiredProperty(dynamicDbType, "timestampType", null));
    }
}
