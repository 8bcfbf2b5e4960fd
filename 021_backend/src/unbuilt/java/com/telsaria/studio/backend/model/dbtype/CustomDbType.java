/*
 * Adapts a database type defined by a Groovy script object to the DbType contract. Most overrides
 * ask the script, through GroovyUtils, for a property or method named by the public string
 * constants below. When the answer is missing or of the wrong kind, they fall back to the DbType
 * default. Build-script patterns come from one script method that fills a map. Properties and the
 * DDL generator are fetched from the shared CustomDbLoader by this type's dbms id. The URL prefix
 * is not held here; callers must use CustomDbProperties.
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

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class CustomDbType extends DbType {
    /**
     * Names of properties and methods looked up on the Groovy script object.
     */
    public static final String dependencyInQuotes = "dependencyInQuotes";
    public static final String convertDbIdentifierCase = "convertDbIdentifierCase";
    public static final String deleteTsInUniqueIndex = "deleteTsInUniqueIndex";
    public static final String isNonexistentDatabaseException = "isNonexistentDatabaseException";
    public static final String getSchema = "getSchema";
    public static final String loginTimeout = "loginTimeout";

    /**
     * Keys, not script members: they are read from the map that the script's
     * initBuildScriptChangePatterns fills, and a blank or absent entry keeps the DbType pattern.
     */
    public static final String prevDriverVarPattern = "prevDriverVarPattern";
    public static final String prevJdbcDepPattern = "prevJdbcDepPattern";
    public static final String prevTestRuntimePattern = "prevTestRuntimePattern";

    public static final String currDriverVar = "currDriverVar";
    public static final String currJdbcDep = "currJdbcDep";
    public static final String currTestRuntime = "currTestRuntime";

    /**
     * Names of script methods called through invokeRequiredMethod, with an error message that
     * names this type's caption.
     */
    public static final String isSuitableUrl = "isSuitableUrl";
    public static final String getMasterUrl = "getMasterUrl";

    private GroovyObject dynamicDbType;
    private CustomDbLoader customDbLoader;
    /**
     * Holds null until setContainsDir is called; the constructor does not set it.
     */
    private VirtualFile containsDir;

    public CustomDbType(String caption, String dbName, GroovyObject dynamicDbType, CustomDbLoader customDbLoader) {
        // The script name serves as both id and dbms id. No URL prefix, version or start separator
        // is set, and ';' is the parameter separator.
        super(caption, dbName, dbName, null, null, null, ";");

        this.dynamicDbType = dynamicDbType;
        this.customDbLoader = customDbLoader;
    }

    @Override
    @Contract("-> fail")
    public String getUrlPrefix() {
        throw new UnsupportedOperationException("Use CustomDbProperties#getUrlPrefix");
    }

    public GroovyObject getDynamicDbType() {
        return dynamicDbType;
    }

    @Override
    public boolean isDependencyInQuotes() {
        // The fallback passed is true, and only a Boolean answer is honoured, so a missing or
        // non-Boolean property also yields true.
        Object isDependencyInQuotes = GroovyUtils.getProperty(dynamicDbType, dependencyInQuotes, true);
        if (isDependencyInQuotes instanceof Boolean) {
            return (Boolean) isDependencyInQuotes;
        }
        return true;
    }

    @Override
    @Nullable
    public DbProperties createDbProperties() {
        // Looked up by dbms id, which here equals the script's name. The result is a new object
        // built by the copy constructor, not the loader's instance. A null or non-custom result
        // gives null, even though the base contract promises a new object.
        DbProperties dbProperties = customDbLoader.getDbProperties(getCubaDbmsId());
        return dbProperties instanceof CustomDbProperties ? new CustomDbProperties((CustomDbProperties)dbProperties) : null;
    }

    @NotNull
    @Override
    public String getPrevDriverVarPattern() {
        return getGradleChangesPatternProperty(prevDriverVarPattern, super.getPrevDriverVarPattern());
    }

    @NotNull
    @Override
    public String getPrevJdbcDepPattern(String cubaProjectVersion) {
        return getGradleChangesPatternProperty(prevJdbcDepPattern, super.getPrevJdbcDepPattern(cubaProjectVersion));
    }

    @NotNull
    @Override
    public String getPrevTestRuntimePattern(String cubaProjectVersion) {
        return getGradleChangesPatternProperty(prevTestRuntimePattern, super.getPrevTestRuntimePattern(cubaProjectVersion));
    }

    @NotNull
    @Override
    public String getCurrDriverVar(BaseProjectsGroup baseProjectsGroup, String cubaProjectVersion, @NotNull DbProperties dbProperties) {
        // The base value uses the loader's project group, not the baseProjectsGroup argument. It
        // is computed before the script is asked, even when the script's value will replace it.
        return getGradleChangesPatternProperty(currDriverVar,
                super.getCurrDriverVar(customDbLoader.getStudioProject().getBaseProjectsGroup(), cubaProjectVersion, dbProperties));
    }

    @NotNull
    @Override
    public String getCurrJdbcDep(String cubaProjectVersion, @NotNull DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currJdbcDep, super.getCurrJdbcDep(cubaProjectVersion, dbProperties));
    }

    @NotNull
    @Override
    public String getCurrTestRuntime(String cubaProjectVersion, @NotNull DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currTestRuntime, super.getCurrTestRuntime(cubaProjectVersion, dbProperties));
    }

    public boolean isSuitableUrl(String currUrl) {
        // Only a Boolean true from the script counts as suitable; null or any other type means
        // false.
        Object result = GroovyUtils.invokeRequiredMethod(dynamicDbType, isSuitableUrl,
                new Object[] {currUrl},
                "Required method '" + isSuitableUrl + "' not found in custom database type '" + getCaption() + "'"
                );
        return result instanceof Boolean && (Boolean) result;
    }

    @Nullable
    public DdlGenerator getDdlGenerator() {
        return customDbLoader.getDdlGenerator(getCubaDbmsId());
    }

    @NotNull
    @Override
    public String convertDbIdentifierCase(@NotNull String name) {
        // The base conversion, which returns the name unchanged, is the fallback supplier;
        // ObjectUtils.toString turns a null script answer into an empty string.
        return ObjectUtils.toString(
                GroovyUtils.invokeMethod(dynamicDbType, convertDbIdentifierCase, new Object[]{name},
                () -> super.convertDbIdentifierCase(name)));
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // A script without this method makes every exception count as not a missing database.
        Object nonexistentDatabaseException = GroovyUtils.invokeMethod(dynamicDbType, isNonexistentDatabaseException,
                new Object[]{e}, () -> false);
        return nonexistentDatabaseException instanceof Boolean && (Boolean)nonexistentDatabaseException;
    }

    @NotNull
    @Override
    public String getSchema(DbProperties dbProperties) {
        // With no script method the supplier yields null, which ObjectUtils.toString turns into an
        // empty string, so unlike the base version this never returns null.
        return ObjectUtils.toString(
                GroovyUtils.invokeMethod(dynamicDbType, getSchema, new Object[]{dbProperties},
                        () -> null));
    }

    @Override
    public int getLoginTimeout() {
        // The property may be of any type; it is stringified and parsed as an int. Example: 30 or
        // "30" gives 30, while "abc" or an empty string makes tryParse return null, and the base
        // value -1 is used.
        Integer integer = Ints.tryParse(ObjectUtils.toString(
                GroovyUtils.getProperty(dynamicDbType, loginTimeout, super.getLoginTimeout())
        ));
        return integer == null ? super.getLoginTimeout() : integer;
    }

    public VirtualFile getContainsDir() {
        return containsDir;
    }

    public void setContainsDir(VirtualFile containsDir) {
        this.containsDir = containsDir;
    }

    @NotNull
    @Override
    public String getMasterUrl(@NotNull DbProperties dbProperties) {
        // Unlike the base URL, the script also receives the database name, as the second of three
        // arguments: host, database name, connection parameters.
        String host = dbProperties.getHost();
        String databaseName = dbProperties.getDatabaseName();
        String connectionParams = dbProperties.getConnectionParams();
        return getStringInvokeMethod(getMasterUrl, new Object[]{host, databaseName, connectionParams});
    }

    private String getStringInvokeMethod(String methodName, Object[] args) {
        // Shared by required string-returning script methods; a null result becomes an empty
        // string.
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, methodName, args,
                "Required method '" + methodName + "' not found in custom database type '" + getCaption() + "'"
        ));
    }

    /**
     * A fresh map is handed to the script on every call, so the script method runs again for each
     * pattern and nothing is cached. Example: if the script puts currJdbcDep mapped to "jdbc(x)",
     * getCurrJdbcDep returns that string; if the key is absent or its value is "  ", the default
     * is returned.
     */
    private String getGradleChangesPatternProperty(String name, String defaultValue) {
        // filled by the custom type's script, values may be of any type
        Map<String, Object> initBuildScriptChangePatterns = new HashMap<>();
        // A script without this method leaves the map empty, so every lookup falls back to the
        // default.
        GroovyUtils.invokeMethod(dynamicDbType, "initBuildScriptChangePatterns",
                new Object[] {initBuildScriptChangePatterns}, () -> null);
        String result = Objects.toString(initBuildScriptChangePatterns.get(name), null);
        return StringUtils.isBlank(result) ? defaultValue : result;
    }

    public BaseProjectsGroup getBaseProjectGroup() {
        // Same project group that getCurrDriverVar passes to the base implementation.
        return customDbLoader.getStudioProject().getBaseProjectsGroup();
    }

}
