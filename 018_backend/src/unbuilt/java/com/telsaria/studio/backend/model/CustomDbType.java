/*
 * Adapts a database type whose behaviour is defined by a Groovy object. Each override reads a
 * property from, or calls a method on, that object through GroovyUtils and falls back to the
 * superclass value when nothing usable comes back. Build-script patterns are collected by asking
 * the Groovy object to fill a map on every call. Properties, the DDL generator and the project
 * group come from the CustomDbLoader passed to the constructor.
 */
package com.telsaria.studio.backend.model;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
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

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CustomDbType extends DbType {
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


    /**
     * The Groovy object that supplies the behaviour; each accessor looks up its member by the name
     * held in the matching constant above.
     */
    private GroovyObject dynamicDbType;
    private CustomDbLoader customDbLoader;
    private VirtualFile containsDir;

    public CustomDbType(String id,
                        String caption,
                        GroovyObject dynamicDbType,
                        CustomDbLoader customDbLoader) {
        super(id, caption, null);
        this.dynamicDbType = dynamicDbType;
        this.customDbLoader = customDbLoader;
    }

    public GroovyObject getDynamicDbType() {
        return dynamicDbType;
    }

    @Override
    public boolean isDependencyInQuotes() {
        // The default argument is true, and any non-Boolean result, null included, also gives
        // true.
        Object result = GroovyUtils.getProperty(dynamicDbType, dependencyInQuotes, true);

        if (!(result instanceof Boolean))
            return true;

        return (Boolean) result;
    }

    /**
     * Returns a new copy of the loader's properties for this type's id, so the caller can change
     * it without touching the stored instance. Any other kind of properties, or none at all, gives
     * null.
     */
    @Override
    public DbProperties createDbProperties() {
        DbProperties dbProperties = customDbLoader.getDbProperties(getId());

        if (dbProperties != null && dbProperties instanceof CustomDbProperties) {
            return new CustomDbProperties((CustomDbProperties) dbProperties);
        }

        return null;
    }

    @Override
    public String getPrevDriverVarPattern() {
        return getGradleChangesPatternProperty(prevDriverVarPattern, super.getPrevDriverVarPattern());
    }

    @Override
    public String getPrevJdbcDepPattern(String driver) {
        return getGradleChangesPatternProperty(prevJdbcDepPattern, super.getPrevJdbcDepPattern(driver));
    }

    @Override
    public String getPrevTestRuntimePattern(String driver) {
        return getGradleChangesPatternProperty(prevTestRuntimePattern, super.getPrevTestRuntimePattern(driver));
    }

    /**
     * The studioProject argument is not passed on; the superclass default is built from the
     * loader's project group instead.
     */
    @Override
    public String getCurrDriverVar(BaseProjectsGroup studioProject, String driver, DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currDriverVar, super.getCurrDriverVar(
                customDbLoader.getStudioProject().getBaseProjectsGroup(), driver, dbProperties));
    }

    @Override
    public String getCurrJdbcDep(String driver, DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currJdbcDep, super.getCurrJdbcDep(driver, dbProperties));
    }

    @Override
    public String getCurrTestRuntime(String driver, DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currTestRuntime, super.getCurrTestRuntime(driver, dbProperties));
    }

    public boolean isSuitableUrl(String url) {
        // Calls the required Groovy method; only a Boolean true result accepts the URL, and any
        // other result rejects it.
        Object result = GroovyUtils.invokeRequiredMethod(dynamicDbType, isSuitableUrl,
                new Object[]{url},
                "Required method '" + isSuitableUrl + "' not found in custom database type '" + getCaption() + "'");
        return result instanceof Boolean && (Boolean) result;
    }

    @Nullable
    public DdlGenerator getDdlGenerator() {
        return customDbLoader.getDdlGenerator(getId());
    }

    @Override
    public String convertDbIdentifierCase(String input) {
        // When the Groovy method gives no answer, the superclass conversion is used. A null result
        // becomes "" through ObjectUtils.toString.
        return ObjectUtils.toString(GroovyUtils.invokeMethod(dynamicDbType, convertDbIdentifierCase,
                new Object[]{input},
                () -> super.convertDbIdentifierCase(input)));
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // When the Groovy call gives no answer, the fallback is false, so only a Boolean true
        // result reports the exception as a missing database.
        Object result = GroovyUtils.invokeMethod(dynamicDbType, isNonexistentDatabaseException,
                new Object[]{e}, () -> false);

        return result instanceof Boolean && (Boolean) result;
    }

    @Override
    @Nullable
    public String getSchema(DbProperties dbProperties) {
        // A null result stays null rather than turning into the text "null".
        return Objects.toString(GroovyUtils.invokeMethod(dynamicDbType, "getSchema",
                new Object[]{dbProperties}, () -> null), null);
    }

    @Override
    public int getLoginTimeout() {
        // The value is turned into text and parsed as an int, so 30 or "30" gives 30. A value such
        // as "30s", or a null value that becomes "", does not parse and falls back to the
        // superclass timeout.
        Object property = GroovyUtils.getProperty(dynamicDbType, loginTimeout, super.getLoginTimeout());
        Integer intValue = Ints.tryParse(ObjectUtils.toString(property));
        if (intValue == null) {
            return super.getLoginTimeout();
        }
        return intValue;
    }

    public VirtualFile getContainsDir() {
        return containsDir;
    }

    public void setContainsDir(VirtualFile containsDir) {
        this.containsDir = containsDir;
    }

    public String getMasterUrl(DbProperties dbProperties) {
        String host = dbProperties.getHost();
        String databaseName = dbProperties.getDatabaseName();
        String connectionParams = dbProperties.getConnectionParams();
        // Arguments are passed to the Groovy method in the order host, database name, then
        // connection parameters.
        return getStringInvokeMethod(getMasterUrl, new Object[]{host, databaseName, connectionParams});
    }

    private String getStringInvokeMethod(String methodName, Object[] args) {
        // A null result from the required method becomes "" rather than null.
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, methodName,
                args, "Required method '" + methodName + "' not found in custom database type '" + getCaption() + "'"));
    }

    /**
     * Builds a fresh map for each call and lets the Groovy initBuildScriptChangePatterns method
     * fill it, then reads propertyName from it. A missing, null or blank entry returns
     * defaultValue. Because callers compute the superclass default first, that value is computed
     * even when the Groovy object overrides it.
     */
    private String getGradleChangesPatternProperty(String propertyName, String defaultValue) {
        Map<String, Object> patterns = new HashMap<>();
        GroovyUtils.invokeMethod(dynamicDbType, "initBuildScriptChangePatterns",
                new Object[]{patterns}, () -> null);
        String value = Objects.toString(patterns.get(propertyName), null);

        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    public BaseProjectsGroup getBaseProjectGroup() {
        return customDbLoader.getStudioProject().getBaseProjectsGroup();
    }

}
