/*
 * Adapts a database type described by a Groovy script to DbType, with each method asking the
 * script object through GroovyUtils. Behaviour that every custom type must define, such as URL
 * matching and the master URL, goes through invokeRequiredMethod with an error naming the caption.
 * Optional behaviour passes a lambda yielding the inherited value as an alternative. The
 * build-script patterns come from a single script hook that fills a map. Properties and DDL
 * generators are looked up in the shared CustomDbLoader by the type id, which doubles as the DBMS
 * id.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.util.GroovyUtils;
import com.intellij.openapi.vfs.VirtualFile;

import groovy.lang.GroovyObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * The string constants are the property and method names looked up on the Groovy object. Renaming
 * one breaks every script that defines it.
 */
public class CustomDbType extends AbstractDbType {
    public static final String dependencyInQuotes = "dependencyInQuotes";
    public static final String convertDbIdentifierCase = "convertDbIdentifierCase";
    public static final String deleteTsInUniqueIndex = "deleteTsInUniqueIndex";
    public static final String isNonexistentDatabaseException = "isNonexistentDatabaseException";
    public static final String getSchema = "getSchema";
    public static final String loginTimeout = "loginTimeout";

    public static final String prevDriverVarPattern = "prevDriverVarPattern";
    public static final String prevJdbcDepPattern = "prevJdbcDepPattern";
    public static final String prevTestRuntimePattern = "prevTestRuntimePattern";
    public static final String currDriverVar = "currDriverVar";
    public static final String currJdbcDep = "currJdbcDep";
    public static final String currTestRuntime = "currTestRuntime";

    public static final String isSuitableUrl = "isSuitableUrl";
    public static final String getMasterUrl = "getMasterUrl";

    private GroovyObject dynamicDbType;
    private CustomDbLoader customDbLoader;
    /**
     * Stays null until setContainsDir is called; nothing in this class sets it.
     */
    private VirtualFile containsDir;

    public CustomDbType(String caption, String id, GroovyObject dynamicDbType, CustomDbLoader customDbLoader) {
        // The id is passed twice, so getId and getCubaDbmsId agree and loader lookups by DBMS id
        // use the script's id. The URL prefix is null because it is kept per connection in
        // CustomDbProperties.
        super(caption, id, id, null, null, null, ";");
        this.dynamicDbType = dynamicDbType;
        this.customDbLoader = customDbLoader;
    }

    @Override
    @Contract("-> fail")
    public String getUrlPrefix() {
        // Always throws, so callers must get the prefix from the properties object instead.
        throw new UnsupportedOperationException("Use CustomDbProperties#getUrlPrefix");
    }

    public GroovyObject getDynamicDbType() {
        return dynamicDbType;
    }

    @Override
    public boolean isDependencyInQuotes() {
        Object property = GroovyUtils.getProperty(dynamicDbType, dependencyInQuotes, true);
        // Only an actual Boolean false turns quoting off. A missing property, the true default, or
        // any non-Boolean value such as the string "false" yields true.
        return !(property instanceof Boolean) || (boolean) property;
    }

    @Override
    public @Nullable DbProperties createDbProperties() {
        DbProperties dbProperties = customDbLoader.getDbProperties(getCubaDbmsId());
        // Returns a copy through the copy constructor, so edits by the caller do not reach the
        // loader's stored instance. Any other type, or nothing stored, gives null.
        return dbProperties instanceof CustomDbProperties ? new CustomDbProperties((CustomDbProperties) dbProperties) : null;
    }

    @Override
    public @NotNull String getPrevDriverVarPattern() {
        return getGradleChangesPatternProperty(prevDriverVarPattern, super.getPrevDriverVarPattern());
    }

    @Override
    public @NotNull String getPrevJdbcDepPattern(String cubaDbmsVersion) {
        return getGradleChangesPatternProperty(prevJdbcDepPattern, super.getPrevJdbcDepPattern(cubaDbmsVersion));
    }

    @Override
    public @NotNull String getPrevTestRuntimePattern(String cubaDbmsVersion) {
        return getGradleChangesPatternProperty(prevTestRuntimePattern, super.getPrevTestRuntimePattern(cubaDbmsVersion));
    }

    @Override
    public @NotNull String getCurrDriverVar(BaseProjectsGroup baseProjectsGroup, String jdbcVersion, @NotNull DbProperties dbProperties) {
        // The inherited value is built from the loader's project group, and then only used when
        // the script gives no pattern.
        return getGradleChangesPatternProperty(currDriverVar, super.getCurrDriverVar(customDbLoader.getStudioProject().getBaseProjectsGroup(), jdbcVersion, dbProperties));
    }

    @Override
    public @NotNull String getCurrJdbcDep(String jdbcVersion, @NotNull DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currJdbcDep, super.getCurrJdbcDep(jdbcVersion, dbProperties));
    }

    @Override
    public @NotNull String getCurrTestRuntime(String jdbcVersion, @NotNull DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currTestRuntime, super.getCurrTestRuntime(jdbcVersion, dbProperties));
    }

    public boolean isSuitableUrl(String url) {
        Object o = GroovyUtils.invokeRequiredMethod(dynamicDbType, isSuitableUrl, new Object[]{url},
                "Required method '" + isSuitableUrl + "' not found in custom database type '" + getCaption() + "'");
        // A non-Boolean result, including null, counts as not suitable.
        return o instanceof Boolean && (Boolean) o;
    }

    public @Nullable DdlGenerator getDdlGenerator() {
        return customDbLoader.getDdlGenerator(getCubaDbmsId());
    }

    @Override
    public @NotNull String convertDbIdentifierCase(@NotNull String identifier) {
        // Objects.toString turns a null script result into the text "null", not a Java null.
        Object o = GroovyUtils.invokeMethod(dynamicDbType, convertDbIdentifierCase, new Object[]{identifier}, () -> super.convertDbIdentifierCase(identifier));
        return Objects.toString(o);
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        Object o = GroovyUtils.invokeMethod(dynamicDbType, isNonexistentDatabaseException, new Object[]{e}, () -> false);
        return o instanceof Boolean && (boolean) o;
    }

    @Override
    public @Nullable String getSchema(DbProperties dbProperties) {
        // The two-argument toString keeps a null schema as null rather than the text "null".
        return Objects.toString(GroovyUtils.invokeMethod(dynamicDbType, getSchema, new Object[]{dbProperties}, () -> super.getSchema(dbProperties)), null);
    }

    @Override
    public int getLoginTimeout() {
        // Whatever the property holds is turned into text and parsed. For example, 30 or "30"
        // gives 30, while "abc" or null (text "null") fail to parse and fall back to the inherited
        // timeout.
        Integer parsed = Ints.tryParse(Objects.toString(GroovyUtils.getProperty(dynamicDbType, loginTimeout, super.getLoginTimeout())));
        return parsed == null ? super.getLoginTimeout() : parsed;
    }

    public VirtualFile getContainsDir() {
        return containsDir;
    }

    public void setContainsDir(VirtualFile containsDir) {
        this.containsDir = containsDir;
    }

    @Override
    public @NotNull String getMasterUrl(@NotNull DbProperties dbProperties) {
        String dbHost = dbProperties.getHost();
        String dbName = dbProperties.getDatabaseName();
        String dbParams = dbProperties.getConnectionParams();
        // The script method receives host, database name and connection parameters, in that order,
        // as positional arguments.
        return getStringInvokeMethod(getMasterUrl, new Object[]{dbHost, dbName, dbParams});
    }

    private String getStringInvokeMethod(String methodName, Object[] params) {
        // Fails through invokeRequiredMethod when the script lacks the method. A null result
        // becomes the text "null".
        return Objects.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, methodName, params,
                "Required method '" + methodName + "' not found in custom database type '" + getCaption() + "'"));
    }

    /**
     * A fresh map is filled on every call by the script's initBuildScriptChangePatterns hook, so
     * patterns are never cached and the hook runs once per lookup. The default is computed by the
     * caller before the script is consulted. A missing, null or blank entry such as "  " returns
     * that default.
     */
    private String getGradleChangesPatternProperty(String property, String defaultValue) {
        Map<String, String> patternMap = new HashMap<>();
        GroovyUtils.invokeMethod(dynamicDbType, "initBuildScriptChangePatterns", new Object[]{patternMap}, () -> null);
        String propertyValue = Objects.toString(patternMap.get(property), null);
        return StringUtils.isBlank(propertyValue) ? defaultValue : propertyValue;
    }

    public BaseProjectsGroup getBaseProjectGroup() {
        return customDbLoader.getStudioProject().getBaseProjectsGroup();
    }
}
