/*
 * Adapts a database type defined by a Groovy object to the DbType API. Each override asks the
 * object for the property or method named by one of the string constants, and falls back to the
 * superclass result or a fixed value when there is no usable answer. isSuitableUrl and
 * getMasterUrl instead require their method. Build-script patterns are read from a map that the
 * object fills in initBuildScriptChangePatterns, rebuilt on every getter call. Properties and DDL
 * generators come from the CustomDbLoader, keyed by this type's id.
 */
package com.telsaria.studio.backend.model;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.util.GroovyUtils;
import com.intellij.openapi.vfs.VirtualFile;

import groovy.lang.GroovyObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CustomDbType extends DbType {

    /**
     * Names of the Groovy properties or methods looked up on dynamicDbType; each constant's value
     * equals its own name.
     */
    public static final String dependencyInQuotes = "dependencyInQuotes";
    public static final String convertDbIdentifierCase = "convertDbIdentifierCase";
    public static final String deleteTsInUniqueIndex = "deleteTsInUniqueIndex";
    public static final String isNonexistentDatabaseException = "isNonexistentDatabaseException";
    public static final String getSchema = "getSchema";
    public static final String loginTimeout = "loginTimeout";

    /**
     * These six are keys in the map that initBuildScriptChangePatterns fills, not members of the
     * Groovy object.
     */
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
    private VirtualFile containsDir;

    public CustomDbType(String id, String caption, GroovyObject dynamicDbType, CustomDbLoader customDbLoader) {
        super(id, caption);
        this.dynamicDbType = dynamicDbType;
        this.customDbLoader = customDbLoader;
    }

    public GroovyObject getDynamicDbType() {
        return dynamicDbType;
    }

    @Override
    public boolean isDependencyInQuotes() {
        // Only an explicit Boolean false turns quoting off: the fallback is true, and a
        // non-Boolean value such as the string "no" also gives true.
        Object result = GroovyUtils.getProperty(dynamicDbType, dependencyInQuotes, true);
        return !(result instanceof Boolean) || (boolean)result;
    }

    @Nullable
    @Override
    public DbProperties createDbProperties() {
        // If the loader's value is not a CustomDbProperties, including null, the result is null;
        // otherwise a new instance is built from it.
        DbProperties dbProps = customDbLoader.getDbProperties(getId());
        return dbProps instanceof CustomDbProperties ? new CustomDbProperties((CustomDbProperties) dbProps) : null;
    }

    @Override
    public @NotNull String getPrevDriverVarPattern() {
        // The superclass default is computed first, even when the Groovy map supplies a value.
        return getGradleChangesPatternProperty(prevDriverVarPattern, super.getPrevDriverVarPattern());
    }

    @Override
    public @NotNull String getPrevJdbcDepPattern(String groupId) {
        return getGradleChangesPatternProperty(prevJdbcDepPattern, super.getPrevJdbcDepPattern(groupId));
    }

    @Override
    public @NotNull String getPrevTestRuntimePattern(String dependency) {
        return getGradleChangesPatternProperty(prevTestRuntimePattern, super.getPrevTestRuntimePattern(dependency));
    }

    @Override
    public @NotNull String getCurrDriverVar(BaseProjectsGroup group, String name, @NotNull DbProperties dbProps) {
        return getGradleChangesPatternProperty(currDriverVar, super.getCurrDriverVar(
                customDbLoader.getStudioProject().getBaseProjectsGroup(), name, dbProps));
    }

    @Override
    public @NotNull String getCurrJdbcDep(String groupId, @NotNull DbProperties dbProps) {
        return getGradleChangesPatternProperty(currJdbcDep, super.getCurrJdbcDep(groupId, dbProps));
    }

    @Override
    public @NotNull String getCurrTestRuntime(String dependency, @NotNull DbProperties dbProps) {
        return getGradleChangesPatternProperty(currTestRuntime, super.getCurrTestRuntime(dependency, dbProps));

    }

    public boolean isSuitableUrl(String url) {
        // A null or non-Boolean result counts as unsuitable, so the URL matches only when the
        // method returns Boolean true.
        Object result = GroovyUtils.invokeRequiredMethod(dynamicDbType, isSuitableUrl, new Object[] {url},
                "Required method '" + isSuitableUrl + "' not found in custom database type '" + getCaption() + "'");
        return result instanceof Boolean && (boolean) result;
    }

    @Nullable
    public DdlGenerator getDdlGenerator() {
        return customDbLoader.getDdlGenerator(getId());
    }

    @Override
    @NotNull
    public String convertDbIdentifierCase(String name) {
        // The superclass conversion is the fallback; a null result is turned into an empty string
        // by ObjectUtils.toString.
        return ObjectUtils.toString(GroovyUtils.invokeMethod(dynamicDbType, convertDbIdentifierCase,
                new Object[] {name}, () -> super.convertDbIdentifierCase(name)));
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // The fallback is false, and only a Boolean true result marks the exception as a missing
        // database.
        Object result = GroovyUtils.invokeMethod(dynamicDbType, isNonexistentDatabaseException,
                new Object[] {e}, () -> false);
        return result instanceof Boolean && (boolean) result;
    }

    @NotNull
    @Override
    public String getSchema(DbProperties props) {
        // The fallback is null, which ObjectUtils.toString turns into an empty string, so the
        // NotNull contract holds.
        return ObjectUtils.toString(GroovyUtils.invokeMethod(dynamicDbType, getSchema,
                new Object[] {props}, () -> null));
    }

    @Override
    public int getLoginTimeout() {
        // The value is turned into a string and parsed, so Integer 30 or "30" gives 30, while
        // "abc", or null (which becomes an empty string), fails to parse and the superclass
        // timeout is used.
        Integer loginTimeout = Ints.tryParse(ObjectUtils.toString(
                GroovyUtils.getProperty(dynamicDbType, CustomDbType.loginTimeout, super.getLoginTimeout())));
        return loginTimeout == null ? super.getLoginTimeout() : loginTimeout;
    }

    public VirtualFile getContainsDir() {
        return containsDir;
    }

    public void setContainsDir(VirtualFile containsDir) {
        this.containsDir = containsDir;
    }

    @NotNull
    @Override
    public String getMasterUrl(@NotNull DbProperties props) {
        String host = props.getHost();
        String databaseName = props.getDatabaseName();
        String connectionParams = props.getConnectionParams();
        // The values are passed by position as host, database name and connection params, so the
        // Groovy method must take them in that order.
        return getStringInvokeMethod(getMasterUrl, new Object[]{host, databaseName, connectionParams});
    }

    private String getStringInvokeMethod(String methodName, Object[] args) {
        // The error message names the required method and this type's caption; a null return
        // becomes an empty string.
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, methodName, args,
                "Required method '" + methodName + "' not found in custom database type '" + getCaption() + "'"));
    }

    private String getGradleChangesPatternProperty(String propertyName, String defaultValue) {
        // A new map is made on each call, so the Groovy method runs again for every pattern getter
        // and nothing is kept between calls.
        Map changedPatterns = new HashMap<>();
        GroovyUtils.invokeMethod(dynamicDbType, "initBuildScriptChangePatterns", new Object[]{changedPatterns}, () -> null);
        String result = Objects.toString(changedPatterns.get(propertyName), null);
        // An absent, null or blank entry falls back to the default; for example an entry of "  "
        // under currJdbcDep returns the superclass dependency.
        return StringUtils.isBlank(result) ? defaultValue : result;
    }

    public BaseProjectsGroup getBaseProjectGroup() {
        return customDbLoader.getStudioProject().getBaseProjectsGroup();
    }
}
