/*
 * Adapts a database type defined by a Groovy script object to the DbType API. Most overrides read
 * a script property, or call a script method, named by the matching constant. When the script
 * gives nothing usable they fall back to the superclass or to a fixed default. isSuitableUrl and
 * getMasterUrl instead use invokeRequiredMethod, with an error message that names the method and
 * this type's caption. DB properties and DDL generators come from the CustomDbLoader, looked up by
 * this type's id.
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
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class CustomDbType extends DbType {

    /**
     * Each constant's value is the name of the script member it reads, so changing a value changes
     * which Groovy property or method is looked up.
     */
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
    private VirtualFile containsDir;


    public CustomDbType(String id, String caption, GroovyObject dynamicDbType, CustomDbLoader customDbLoader) {
        super(id, caption);
        this.dynamicDbType = dynamicDbType;
        this.customDbLoader = customDbLoader;
    }

    @Override
    @Contract(" -> fail")
    public String getUrlPrefix() {
        throw new UnsupportedOperationException("Use CustomDbProperties#getUrlPrefix");
    }

    public GroovyObject getDynamicDbType() {
        return dynamicDbType;
    }

    @Override
    public boolean isDependencyInQuotes() {
        Object dependencyInQuotesProp = GroovyUtils.getProperty(dynamicDbType, dependencyInQuotes, true);
        // Only a Boolean false turns quoting off; any value that is not a Boolean, including the
        // default true, counts as true.
        return !(dependencyInQuotesProp instanceof Boolean) || (Boolean) dependencyInQuotesProp;
    }


    @Nullable
    @Override
    public DbProperties createDbProperties() {
        DbProperties dbProperties = customDbLoader.getDbProperties(getId());
        // Only a CustomDbProperties from the loader is wrapped in a new CustomDbProperties; any
        // other kind, or null, gives null.
        if (dbProperties instanceof CustomDbProperties) {
            return new CustomDbProperties((CustomDbProperties) dbProperties);
        }
        return null;
    }

    @NotNull
    @Override
    public String getPrevDriverVarPattern() {
        return getGradleChangesPatternProperty(prevDriverVarPattern, super.getPrevDriverVarPattern());
    }

    @NotNull
    @Override
    public String getPrevJdbcDepPattern(String version) {
        return getGradleChangesPatternProperty(prevJdbcDepPattern, super.getPrevJdbcDepPattern(version));
    }

    @NotNull
    @Override
    public String getPrevTestRuntimePattern(String version) {
        return getGradleChangesPatternProperty(prevTestRuntimePattern, super.getPrevTestRuntimePattern(version));
    }

    @NotNull
    @Override
    public String getCurrDriverVar(BaseProjectsGroup baseProjectsGroup, String version, @NotNull DbProperties dbProperties) {
        // The baseProjectsGroup argument is not used; the loader's studio project supplies the
        // group passed to the superclass.
        return getGradleChangesPatternProperty(currDriverVar, super.getCurrDriverVar(
                customDbLoader.getStudioProject().getBaseProjectsGroup(), version, dbProperties));
    }

    @NotNull
    @Override
    public String getCurrJdbcDep(String version, @NotNull DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currJdbcDep, super.getCurrJdbcDep(version, dbProperties));
    }

    @NotNull
    @Override
    public String getCurrTestRuntime(String version, @NotNull DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currTestRuntime, super.getCurrTestRuntime(version, dbProperties));
    }


    public boolean isSuitableUrl(String url) {
        Object result = GroovyUtils.invokeRequiredMethod(this.dynamicDbType, isSuitableUrl, new Object[]{url},
                "Required method '" + isSuitableUrl + "' not found in custom database type '" + getCaption() + "'");
        // Any result other than Boolean true, such as null or the string "true", counts as an
        // unsuitable URL.
        return result instanceof Boolean && (Boolean) result;
    }


    @Nullable
    public DdlGenerator getDdlGenerator() {
        return customDbLoader.getDdlGenerator(getId());
    }

    @NotNull
    @Override
    public String convertDbIdentifierCase(final String dbColumnName) {
        // The supplier offers the superclass conversion as the fallback, and ObjectUtils.toString
        // turns a null result into "", so the @NotNull contract holds.
        String convertDbIdentifierCase = ObjectUtils.toString(GroovyUtils.invokeMethod(this.dynamicDbType, CustomDbType.convertDbIdentifierCase,
                new Object[]{dbColumnName}, () -> super.convertDbIdentifierCase(dbColumnName)));
        return convertDbIdentifierCase;
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        Object result = GroovyUtils.invokeMethod(this.dynamicDbType, isNonexistentDatabaseException, new Object[]{e},
                () -> false);

        return result instanceof Boolean && (Boolean) result;
    }

    @NotNull
    @Override
    public String getSchema(final DbProperties properties) {
        // A null from the script or the fallback becomes "" through ObjectUtils.toString, so this
        // never returns null.
        return ObjectUtils.toString(GroovyUtils.invokeMethod(this.dynamicDbType, getSchema, new Object[]{properties},
                () -> null));
    }

    @Override
    public int getLoginTimeout() {
        Object propertyValue = GroovyUtils.getProperty(this.dynamicDbType, loginTimeout,
                super.getLoginTimeout());
        // The script value is turned into a string and parsed: "30" gives 30, while "30s" parses
        // to null and so falls back to the superclass timeout.
        Integer value = Ints.tryParse(ObjectUtils.toString(propertyValue));
        return (value == null) ? super.getLoginTimeout() : value;
    }

    public VirtualFile getContainsDir() {
        return containsDir;
    }

    public void setContainsDir(VirtualFile containsDir) {
        this.containsDir = containsDir;
    }

    @NotNull
    @Override
    public String getMasterUrl(@NotNull final DbProperties dbProperties) {
        // Host, database name and connection parameters go to the script's getMasterUrl as
        // positional arguments, in that order.
        final String dbHost = dbProperties.getHost();
        final String dbName = dbProperties.getDatabaseName();
        final String connectionParams = dbProperties.getConnectionParams();

        return getStringInvokeMethod(getMasterUrl, new Object[]{dbHost, dbName, connectionParams});
    }

    /**
     * Converts the result of the required method to a string, with a null result becoming "".
     */
    private String getStringInvokeMethod(String methodName, Object[] params) {
        Object result = GroovyUtils.invokeRequiredMethod(this.dynamicDbType, methodName, params,
                "Required method '" + methodName + "' not found in custom database type '" + getCaption() + "'");
        return ObjectUtils.toString(result);
    }


    // falls back to defaultValue when the script gives no non-blank pattern for propertyName
    private String getGradleChangesPatternProperty(String propertyName, String defaultValue) {
        // Each lookup builds a new map and runs the script's initBuildScriptChangePatterns again
        // to fill it, so every pattern getter runs the script separately.
        Map<String, Object> params = new HashMap<>();
        GroovyUtils.invokeMethod(this.dynamicDbType, "initBuildScriptChangePatterns", new Object[]{ params},
                () -> null);
        // A missing key stays null rather than becoming "null", so isBlank treats it like a blank
        // value such as "  ".
        String result = Objects.toString(params.get(propertyName), null);
        return StringUtils.isBlank(result) ? defaultValue : result;
    }

    public BaseProjectsGroup getBaseProjectGroup() {
        return customDbLoader.getStudioProject().getBaseProjectsGroup();
    }
}
