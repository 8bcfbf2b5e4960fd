/*
 * Database type whose behavior comes from a Groovy object, with a registry that supplies stored
 * properties and DDL generators by this type's id. Most overrides ask the Groovy object, through
 * GroovyCallHelper, for a property or method and fall back to the inherited DatabaseType behavior
 * when it is absent. isSuitableUrl and getMasterUrl use invokeRequired instead. Build script
 * patterns come from a single script method that fills a map, and patternOrDefault calls it afresh
 * on every request.
 */
package com.telsaria.studio.common.model;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ed.ddl.CustomDbRegistry;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.common.GroovyCallHelper;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;

import groovy.lang.GroovyObject;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Custom database type configured via groovy script
 *
 */
public class GroovyDbProperties extends DatabaseType {

    /**
     * Names of the Groovy properties and methods this type looks up on the script object.
     */
    public static final String DEPENDENCY_IN_QUOTES = "dependencyInQuotes";
    public static final String CONVERT_DB_IDENTIFIER_CASE = "convertDbIdentifierCase";
    public static final String DELETE_TS_IN_UNIQUE_INDEX = "deleteTsInUniqueIndex";
    public static final String IS_NONEXISTENT_DATABASE_EXCEPTION = "isNonexistentDatabaseException";
    public static final String GET_SCHEMA = "getSchema";
    public static final String LOGIN_TIMEOUT = "loginTimeout";

    /**
     * Keys that the script's initBuildScriptChangePatterns may put into the map it is given.
     */
    public static final String PREV_DRIVER_VAR_PATTERN = "prevDriverVarPattern";
    public static final String PREV_JDBC_DEP_PATTERN = "prevJdbcDepPattern";
    public static final String PREV_TEST_RUNTIME_PATTERN = "prevTestRuntimePattern";
    public static final String CURR_DRIVER_VAR = "currDriverVar";
    public static final String CURR_JDBC_DEP = "currJdbcDep";
    public static final String CURR_TEST_RUNTIME = "currTestRuntime";

    public static final String IS_SUITABLE_URL = "isSuitableUrl";
    public static final String GET_MASTER_URL = "getMasterUrl";

    /**
     * Both collaborators are set once in the constructor, have no setters, and every script or
     * registry lookup goes through them.
     */
    private GroovyObject dynamicDbType;
    private CustomDbRegistry ddlRegistry;

    /**
     * Dir to which db type belongs in project tree
     */
    private Path containsDir;

    public GroovyDbProperties(String id, String caption, GroovyObject dynamicDbType, CustomDbRegistry ddlRegistry) {
        super(id, caption, null);

        this.dynamicDbType = dynamicDbType;
        this.ddlRegistry = ddlRegistry;
    }

    public GroovyObject getDynamicDbType() {
        return dynamicDbType;
    }

    @Override
    public boolean isDependencyInQuotes() {
        // Defaults to true when the script has no such property; any value that is not a Boolean
        // also counts as true, so only an explicit false turns quoting off.
        Object dependencyInQuotesObj = GroovyCallHelper.getPropertyOrDefault(dynamicDbType, DEPENDENCY_IN_QUOTES, Boolean.TRUE);
        return !(dependencyInQuotesObj instanceof Boolean) || (Boolean) dependencyInQuotesObj;
    }

    @Override
    public DbProperties createDriverConfig(Project project) {
        // Looks up the registered properties for this id; a missing entry or one that is not a
        // CustomDbProperties gives null, otherwise a new CustomDbProperties is built from the
        // registered one.
        DbProperties currentProperties = ddlRegistry.getDbPropertiesById(getId());
        if (currentProperties == null || !(currentProperties instanceof CustomDbProperties)) {
            return null;
        }
        return new CustomDbProperties((CustomDbProperties) currentProperties);
    }

    @Override
    public String getPrevDriverVarPattern() {
        // Each pattern method computes the inherited default first, then lets patternOrDefault
        // replace it with the script's map entry for the matching key.
        return patternOrDefault(PREV_DRIVER_VAR_PATTERN, super.getPrevDriverVarPattern());
    }

    @Override
    public String jdbcCallPattern(String artifact) {
        return patternOrDefault(PREV_JDBC_DEP_PATTERN, super.jdbcCallPattern(artifact));
    }

    @Override
    public String testRuntimeCallPattern(String artifact) {
        return patternOrDefault(PREV_TEST_RUNTIME_PATTERN, super.testRuntimeCallPattern(artifact));
    }

    @Override
    public String driverVarDeclaration(String varName, DbProperties dbProperties) {
        // The three statement methods read the CURR keys, while the three pattern methods above
        // read the PREV keys of the same map.
        return patternOrDefault(CURR_DRIVER_VAR, super.driverVarDeclaration(varName, dbProperties));
    }

    @Override
    public String jdbcCallStatement(String varName, DbProperties dbProperties) {
        return patternOrDefault(CURR_JDBC_DEP, super.jdbcCallStatement(varName, dbProperties));
    }

    @Override
    public String testRuntimeCallStatement(String varName, DbProperties dbProperties) {
        return patternOrDefault(CURR_TEST_RUNTIME, super.testRuntimeCallStatement(varName, dbProperties));
    }

    public boolean isSuitableUrl(String jdbcUrl) {
        // Passes the JDBC URL to the script's isSuitableUrl, with a message naming the method and
        // this type's caption; any result other than Boolean true gives false.
        Object result = GroovyCallHelper.invokeRequired(dynamicDbType, IS_SUITABLE_URL, new Object[] {jdbcUrl},
                "Required method 'isSuitableUrl' not found in custom database type '" + getCaption() + "'");
        return result instanceof Boolean && (Boolean) result;
    }

    @Nullable
    public DdlGenerator getDdlGenerator() {
        // Looks up the generator by this type's id; the result may be null.
        return ddlRegistry.getDdlGeneratorById(getId());
    }

    @Override
    public String normalizeIdentifier(String identifier) {
        // Falls back to the inherited normalization when the script lacks convertDbIdentifierCase;
        // ObjectUtils.toString turns a null result into an empty string.
        Object result = GroovyCallHelper.invokeOrElse(dynamicDbType, CONVERT_DB_IDENTIFIER_CASE, new Object[] {identifier},
                () -> super.normalizeIdentifier(identifier));
        return ObjectUtils.toString(result);
    }

    @Override
    public boolean isTransientError(SQLException se) {
        // Without the script method every SQLException counts as not transient; only a Boolean
        // true result marks it transient.
        Object result = GroovyCallHelper.invokeOrElse(dynamicDbType, IS_NONEXISTENT_DATABASE_EXCEPTION, new Object[] {se},
                () -> false);
        return result instanceof Boolean && (Boolean) result;
    }

    @Nullable
    @Override
    public String getDefaultSchema(final DbProperties props) {
        // Without getSchema the supplier gives null, and ObjectUtils.toString turns that, or any
        // null script result, into an empty string.
        Object result = GroovyCallHelper.invokeOrElse(dynamicDbType, GET_SCHEMA, new Object[] {props}, () -> null);
        return ObjectUtils.toString(result);
    }

    @Override
    public int getLoginTimeout() {
        // Reads the loginTimeout property, with the inherited value as default, and parses its
        // text: 30 or "30" gives 30, while "30s" or any text that is not an integer falls back to
        // the inherited timeout.
        Object hostname = GroovyCallHelper.getPropertyOrDefault(dynamicDbType, LOGIN_TIMEOUT, super.getLoginTimeout());
        Integer number = Ints.tryParse(ObjectUtils.toString(hostname));
        return number == null ? super.getLoginTimeout() : number;
    }

    public Path getContainsDir() {
        return containsDir;
    }

    public void setContainsDir(Path containsDir) {
        this.containsDir = containsDir;
    }

    public String getMasterUrl(DbProperties dbProperties) {
        // Host, database name and connection params are passed to the script's getMasterUrl in
        // that order.
        String dbHost = dbProperties.getHost();
        String dbName = dbProperties.getDatabaseName();
        String params = dbProperties.getConnectionParams();

        return callGroovy(GET_MASTER_URL, new Object[] {dbHost, dbName, params});
    }

    private String callGroovy(final String methodName, final Object[] args) {
        // The error text names the missing method and this type's caption; ObjectUtils.toString
        // maps a null script result to an empty string.
        Object groovyResult = GroovyCallHelper.invokeRequired(dynamicDbType, methodName, args,
                "Required method '" + methodName + "' not found in custom database type '" + getCaption() + "'");
        return ObjectUtils.toString(groovyResult);
    }

    // Lets the script override a build script pattern; blank or missing values fall back to the default
    private String patternOrDefault(final String methodKey, String defaultValue) {
        // A fresh map is filled on every call, so the script runs each time a pattern is
        // requested; without initBuildScriptChangePatterns the map stays empty. Objects.toString
        // turns a non-string value into its text, so an Integer 5 becomes "5".
        Map<String, Object> resultMap = new HashMap<>();
        GroovyCallHelper.invokeOrElse(dynamicDbType, "initBuildScriptChangePatterns", new Object[] {resultMap},
                () -> null);
        String patternFromMap = Objects.toString(resultMap.get(methodKey), null);
        return StringUtils.isBlank(patternFromMap) ? defaultValue : patternFromMap;
    }
}
