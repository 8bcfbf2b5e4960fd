/*
 * Builds a database type whose behaviour comes from a Groovy object, looking up each setting on it
 * by the name constants this class declares. Most overrides ask that object, through GroovyUtils,
 * for a property or an optional method, and fall back to the AbstractDbType result or a fixed
 * value when it has none. The isSuitableUrl and getMasterUrl methods are required instead: their
 * lookups go through invokeRequiredMethod with a message naming the type's caption. The Gradle
 * pattern overrides come from a map that the object's initBuildScriptChangePatterns method fills,
 * and that map is rebuilt on each call. The CustomDbLoader supplies the properties, the DDL
 * generator and the project's base projects group for this type's cubaDbmsId.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.model.DbProperties;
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
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class CustomDbType extends AbstractDbType {

    // Each constant is the name of a property or method looked up on the Groovy object.
    public static final String dependencyInQuotes = "dependencyInQuotes";
    public static final String convertDbIdentifierCase = "convertDbIdentifierCase";
    public static final String deleteTsInUniqueIndex = "deleteTsInUniqueIndex";
    public static final String isNonexistentDatabaseException = "isNonexistentDatabaseException";
    public static final String getSchema = "getSchema";
    public static final String loginTimeout = "loginTimeout";

    // These six are keys in the map filled by initBuildScriptChangePatterns, not members of the
    // Groovy object.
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

    public CustomDbType(String caption, String cubaDbmsId, GroovyObject dynamicDbType, CustomDbLoader customDbLoader) {
        // cubaDbmsId serves as both the id and the dbms id. The URL prefix, the path back to root
        // and the parameter prefix are null, and the delimiter is ";".
        super(caption, cubaDbmsId, cubaDbmsId, null, null, null, ";");
        this.dynamicDbType = dynamicDbType;
        this.customDbLoader = customDbLoader;
    }

    /**
     * Throws exception. Use CustomDbProperties#getUrlPrefix()
     *
     * @return UrlPrefix
     */
    @Contract("-> fail")
    @Override
    public String getUrlPrefix() {
        throw new UnsupportedOperationException("Use CustomDbProperties#getUrlPrefix");
    }

    public GroovyObject getDynamicDbType() {
        return dynamicDbType;
    }

    @Override
    public boolean isDependencyInQuotes() {
        // The third argument is the default used when the property is absent. Any non-Boolean
        // value, including null, also ends up as true.
        Object property = GroovyUtils.getProperty(dynamicDbType, dependencyInQuotes, true);
        if (property instanceof Boolean) {
            return (Boolean) property;
        }
        return true;
    }

    @Nullable
    @Override
    public DbProperties createDbProperties() {
        // Only a CustomDbProperties from the loader is used, and it is wrapped in a new
        // CustomDbProperties built from it; any other result, including null, gives null.
        DbProperties properties = customDbLoader.getDbProperties(getCubaDbmsId());
        return properties instanceof CustomDbProperties ? new CustomDbProperties((CustomDbProperties) properties) : null;
    }

    @NotNull
    @Override
    public String getPrevDriverVarPattern() {
        // A blank or missing map entry falls back to the base class pattern.
        return getGradleChangesPatternProperty(prevDriverVarPattern, super.getPrevDriverVarPattern());
    }

    @NotNull
    @Override
    public String getPrevJdbcDepPattern(String platformVersion) {
        return getGradleChangesPatternProperty(prevJdbcDepPattern, super.getPrevJdbcDepPattern(platformVersion));
    }

    @NotNull
    @Override
    public String getPrevTestRuntimePattern(String platformVersion) {
        return getGradleChangesPatternProperty(prevTestRuntimePattern, super.getPrevTestRuntimePattern(platformVersion));
    }

    @NotNull
    @Override
    public String getCurrDriverVar(BaseProjectsGroup baseProjectsGroup, String driverVarName, @NotNull DbProperties dbProperties) {
        // The baseProjectsGroup argument is not used; the loader's project group is passed to
        // super instead.
        return getGradleChangesPatternProperty(currDriverVar, super.getCurrDriverVar(customDbLoader.getStudioProject().getBaseProjectsGroup(), driverVarName, dbProperties));
    }

    @NotNull
    @Override
    public String getCurrJdbcDep(String driverVarName, @NotNull DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currJdbcDep, super.getCurrJdbcDep(driverVarName, dbProperties));
    }

    @NotNull
    @Override
    public String getCurrTestRuntime(String driverVarName, @NotNull DbProperties dbProperties) {
        return getGradleChangesPatternProperty(currTestRuntime, super.getCurrTestRuntime(driverVarName, dbProperties));
    }

    /**
     * Asks the custom database type whether it can handle the given url
     *
     * @param url url to check
     * @return boolean
     */
    public boolean isSuitableUrl(String url) {
        // A missing method goes through invokeRequiredMethod with the message built here; a
        // non-Boolean or null result means false.
        Object invoke = GroovyUtils.invokeRequiredMethod(dynamicDbType, isSuitableUrl,
                new Object[]{url}, "Required method '" + isSuitableUrl + "' not found in custom database type '" + getCaption() + "'");
        return invoke instanceof Boolean && (boolean) invoke;
    }

    @Nullable
    public DdlGenerator getDdlGenerator() {
        return customDbLoader.getDdlGenerator(getCubaDbmsId());
    }

    /**
     * Delegates to the custom database type, falling back to the default conversion
     *
     * @param identifier DB identifier name
     * @return converted string
     */
    @NotNull
    @Override
    public String convertDbIdentifierCase(@NotNull String identifier) {
        // When the Groovy object has no such method, the supplier runs the base class conversion.
        // A null result becomes "" through ObjectUtils.toString.
        return ObjectUtils.toString(GroovyUtils.invokeMethod(dynamicDbType, convertDbIdentifierCase,
                new Object[]{identifier}, () -> super.convertDbIdentifierCase(identifier)));
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException ex) {
        // When the method is absent, the fallback is false, and any non-Boolean return is also
        // treated as false.
        Object invoke = GroovyUtils.invokeMethod(dynamicDbType, isNonexistentDatabaseException,
                new Object[]{ex}, () -> false);
        return invoke instanceof Boolean && (boolean) invoke;
    }

    @NotNull
    @Override
    public String getSchema(DbProperties dbProperties) {
        // When the method is absent or returns null, ObjectUtils.toString turns the result into
        // "".
        return ObjectUtils.toString(GroovyUtils.invokeMethod(dynamicDbType, getSchema,
                new Object[]{dbProperties}, () -> null));
    }

    @Override
    public int getLoginTimeout() {
        // The property value is turned into a string and parsed as an int. A missing property
        // yields the base timeout, which parses back unchanged; a value like "abc" or "5.5" fails
        // to parse and also falls back to the base timeout.
        Integer tryParse = Ints.tryParse(ObjectUtils.toString(GroovyUtils.getProperty(dynamicDbType, loginTimeout, super.getLoginTimeout())));
        return tryParse == null ? super.getLoginTimeout() : tryParse;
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
        String host = dbProperties.getHost();
        String databaseName = dbProperties.getDatabaseName();
        String connectionParamsStr = dbProperties.getConnectionParams();
        // The Groovy method receives three arguments in this order: host, database name and the
        // raw connection parameter string.
        return getStringInvokeMethod(getMasterUrl, new Object[]{host, databaseName, connectionParamsStr});
    }

    private String getStringInvokeMethod(String methodName, Object[] args) {
        return ObjectUtils.toString(GroovyUtils.invokeRequiredMethod(dynamicDbType, methodName, args,
                "Required method '" + methodName + "' not found in custom database type '" + getCaption() + "'"));
    }

    private String getGradleChangesPatternProperty(String name, String defaultValue) {
        Map<String, Object> map = new HashMap<>();
        // A fresh map is built on every lookup, so the Groovy method runs each time. If the method
        // is absent, the map stays empty and every pattern falls back to its default.
        GroovyUtils.invokeMethod(dynamicDbType, "initBuildScriptChangePatterns", new Object[]{map}, () -> null);
        // Objects.toString with a null default keeps a missing key as null, so isBlank sends it to
        // the default value.
        String str = Objects.toString(map.get(name), null);
        return StringUtils.isBlank(str) ? defaultValue : str;
    }

    // This is the same group that getCurrDriverVar passes to super.
    public BaseProjectsGroup getBaseProjectGroup() {
        return customDbLoader.getStudioProject().getBaseProjectsGroup();
    }
}
