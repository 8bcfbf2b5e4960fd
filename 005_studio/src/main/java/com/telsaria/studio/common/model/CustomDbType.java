/*
 * Adapts a type described by a Groovy script to the DbType API by sending each override to the
 * script object dynamicDbType through GroovyUtils, with the string constants below as property and
 * method names. Stored properties and DDL generators come from the CustomDbLoader, keyed by this
 * type's id. The six build script pattern getters share one path: the script fills a fresh map,
 * and an absent or blank entry falls back to the DbType value. isSuitableUrl and getMasterUrl call
 * required methods, while the other lookups pass a fallback value.
 */
package com.telsaria.studio.common.model;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.common.GroovyUtils;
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
 * A database type defined by a project's Groovy script (dbProperties.groovy). Behaviour comes
 * from the script object dynamicDbType: most overrides ask it first and fall back to the DbType
 * result when the script gives nothing usable.
 */
public class CustomDbType extends DbType {
    /**
     * Names looked up on dynamicDbType: dependencyInQuotes and loginTimeout are read as
     * properties, the other three are invoked as methods.
     */
    public static final String dependencyInQuotes = "dependencyInQuotes";
    public static final String convertDbIdentifierCase = "convertDbIdentifierCase";
    public static final String isNonexistentDatabaseException = "isNonexistentDatabaseException";
    public static final String getSchema = "getSchema";
    public static final String loginTimeout = "loginTimeout";

    /**
     * Keys the script may put into the map passed to initBuildScriptChangePatterns; each key
     * overrides the getter of the matching name.
     */
    public static final String prevDriverVarPattern = "prevDriverVarPattern";
    public static final String prevJdbcDepPattern = "prevJdbcDepPattern";
    public static final String prevTestRuntimePattern = "prevTestRuntimePattern";
    public static final String currDriverVar = "currDriverVar";
    public static final String currJdbcDep = "currJdbcDep";
    public static final String currTestRuntime = "currTestRuntime";

    /**
     * Names of the two methods the script must define; both are called through
     * invokeRequiredMethod.
     */
    public static final String isSuitableUrl = "isSuitableUrl";
    public static final String getMasterUrl = "getMasterUrl";

    /**
     * Set once in the constructor; every GroovyUtils call in this class goes to this object.
     */
    private GroovyObject dynamicDbType;
    /**
     * This class reads the type's stored properties and DDL generator from the loader by getId().
     */
    private CustomDbLoader customDbLoader;
    private Path containsDir;

    public CustomDbType(String caption, String id, GroovyObject dynamicDbType, CustomDbLoader customDbLoader) {
        super(caption, id);
        this.dynamicDbType = dynamicDbType;
        this.customDbLoader = customDbLoader;
    }

    public GroovyObject getDynamicDbType() {
        return dynamicDbType;
    }

    @Override
    public boolean isDependencyInQuotes() {
        Object result = GroovyUtils.getProperty(dynamicDbType, dependencyInQuotes, true);
        // getProperty is given true as its default, and any non-Boolean result also counts as
        // true, so only an explicit false turns quoting off.
        return !(result instanceof Boolean) || (boolean) result;
    }

    /**
     * A copy of the properties the loader read for this type, or null when it has none.
     */
    @Nullable
    @Override
    public DbProperties createDbProperties(Project project) {
        DbProperties dbProps = customDbLoader.getDbProperties(getId());
        // A null or non-custom properties object from the loader gives null; otherwise callers get
        // a new instance rather than the loader's own object.
        return dbProps instanceof CustomDbProperties ? new CustomDbProperties((CustomDbProperties) dbProps) : null;
    }

    @Override
    public String getPrevDriverVarPattern() {
        // The DbType value is computed on every call, even when the script's map then overrides
        // it.
        return getGradleChangesPatternProperty(prevDriverVarPattern, super.getPrevDriverVarPattern());
    }

    @Override
    public String getPrevJdbcDepPattern(String platformVersion) {
        return getGradleChangesPatternProperty(prevJdbcDepPattern, super.getPrevJdbcDepPattern(platformVersion));
    }

    @Override
    public String getPrevTestRuntimePattern(String platformVersion) {
        return getGradleChangesPatternProperty(prevTestRuntimePattern, super.getPrevTestRuntimePattern(platformVersion));
    }

    @Override
    public String getCurrDriverVar(String platformVersion, DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currDriverVar, super.getCurrDriverVar(platformVersion, dbProperties));
    }

    @Override
    public String getCurrJdbcDep(String platformVersion, DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currJdbcDep, super.getCurrJdbcDep(platformVersion, dbProperties));
    }

    @Override
    public String getCurrTestRuntime(String platformVersion, DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currTestRuntime, super.getCurrTestRuntime(platformVersion, dbProperties));
    }

    /**
     * Asks the script's required isSuitableUrl method; a missing method throws.
     */
    public boolean isSuitableUrl(String url) {
        Object result = GroovyUtils.invokeRequiredMethod(dynamicDbType, isSuitableUrl, new Object[]{url},
                "Required method '" + isSuitableUrl + "' not found in custom database type '" + getCaption() + "'");
        // A null or non-Boolean result counts as false.
        return result instanceof Boolean && (boolean) result;
    }

    @Nullable
    public DdlGenerator getDdlGenerator() {
        return customDbLoader.getDdlGenerator(getId());
    }

    @Override
    public String convertDbIdentifierCase(String identifier) {
        // The lambda gives DbType's conversion as the fallback; commons-lang's
        // ObjectUtils.toString turns a null result into an empty string.
        return ObjectUtils.toString(GroovyUtils.invokeMethod(dynamicDbType, convertDbIdentifierCase,
                new Object[]{identifier}, () -> super.convertDbIdentifierCase(identifier)));
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException sqlException) {
        // False is the fallback, and any result that is not a Boolean, null included, also reads
        // as false.
        Object result = GroovyUtils.invokeMethod(dynamicDbType, isNonexistentDatabaseException,
                new Object[]{sqlException}, () -> false);
        return result instanceof Boolean && (boolean) result;
    }

    @Override
    public String getSchema(DbProperties dbProperties) {
        // Objects.toString with a null default keeps a null result as null instead of the text
        // "null".
        return Objects.toString(GroovyUtils.invokeMethod(dynamicDbType, getSchema,
                new Object[]{dbProperties}, () -> null), null);
    }

    @Override
    public int getLoginTimeout() {
        // The property's text is parsed, so 30 or "30" gives 30, while "abc" or null (which
        // becomes "") fails to parse and falls back to DbType's timeout.
        Integer timeout = Ints.tryParse(ObjectUtils.toString(
                GroovyUtils.getProperty(dynamicDbType, loginTimeout, super.getLoginTimeout())));
        return timeout == null ? super.getLoginTimeout() : timeout;
    }

    /**
     * The directory holding the type's script files.
     */
    public Path getContainsDir() {
        return containsDir;
    }

    public void setContainsDir(Path containsDir) {
        this.containsDir = containsDir;
    }

    /**
     * Asks the script's required getMasterUrl method with host, database name and connection
     * params; a null result becomes "".
     */
    public String getMasterUrl(DbProperties dbProperties) {
        // The three values go in this order, so the script's method must take host, database name
        // and connection params positionally.
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, getMasterUrl,
                new Object[]{dbProperties.getHost(), dbProperties.getDatabaseName(), dbProperties.getConnectionParams()},
                "Required method '" + getMasterUrl + "' not found in custom database type '" + getCaption() + "'"));
    }

    /**
     * The script fills the map afresh on every lookup. A missing method, absent key or blank value
     * returns defaultValue.
     */
    private String getGradleChangesPatternProperty(String propertyName, String defaultValue) {
        // A new map per call, so entries never carry over between lookups; the raw type lets the
        // script store any key and value types.
        Map changedPatterns = new HashMap<>();
        // The call's return value is ignored; only what the script stores into the map counts.
        GroovyUtils.invokeMethod(dynamicDbType, "initBuildScriptChangePatterns", new Object[]{changedPatterns}, () -> null);
        String result = Objects.toString(changedPatterns.get(propertyName), null);
        // Any stored object is turned into its toString text before the blank check, and a missing
        // entry stays null.
        return StringUtils.isBlank(result) ? defaultValue : result;
    }
}
