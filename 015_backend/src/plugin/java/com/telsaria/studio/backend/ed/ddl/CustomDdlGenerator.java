/*
 * Builds DDL statements for a custom database type by forwarding most generator steps to a Groovy
 * script, loaded once from a PSI file on first use. The script is compiled, instantiated, and
 * given this object as its `delegate` property, so it can call back into the public `default*`
 * methods and helper accessors. Each override passes the script method name, its arguments and
 * often a fallback supplier to GroovyUtils, and fallbacks usually reach the inherited
 * AbstractDdlGenerator logic. Type maps, synonyms, default values and the dialect are read once
 * from script properties and cached in fields.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.ddl.metadata.ConstraintInfo;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.ExceptionResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.GroovyUtils;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * DDL generator that delegates to a Groovy DDL generator script of a custom database type.
 */
public class CustomDdlGenerator extends AbstractDdlGenerator {

    /**
     * Matches a whole-word typed declaration, e.g. `DdlGeneratorDelegate  delegate`, but not
     * `MyDdlGeneratorDelegate delegate`, because the leading `\b` needs a word boundary before
     * `D`.
     */
    private static final Pattern DDL_GENERATOR_DELEGATE_PATTERN = Pattern.compile("\\bDdlGeneratorDelegate\\s+delegate\\b");

    /**
     * A smart pointer keeps resolving the script file after its PSI is rebuilt. It is null when
     * the constructor got no file, and then no generator can ever be loaded.
     */
    @Nullable
    private final SmartPsiElementPointer<PsiFile> ddlGeneratorFilePointer;

    /**
     * Set before the load is attempted, so a failed or missing script is tried only once per
     * instance, and `dynamicGenerator` stays null afterwards.
     */
    private volatile boolean isDdlGeneratorLoaded = false;

    /**
     * Script instance built in `loadDynamicGenerator`. Every script call goes through
     * `getDynamicGeneratorNN`, which throws while this is null.
     */
    @Nullable
    private GroovyObject dynamicGenerator;

    /**
     * Lazily filled caches of script properties. Once set, even to an empty default when the
     * script is absent, they are never re-read.
     */
    @Nullable
    private Map<String, String> javaTypes;
    @Nullable
    private Map<String, String> temporalTypes;
    @Nullable
    private Map<String, List<String>> convertibleTypes;
    @Nullable
    private Map<String, String> defaultValues;
    @Nullable
    private List<List<String>> mappingTypesSynonyms;

    /**
     * Built once in `getDbDialect` from the script's reserved keywords.
     */
    private DbDialect customDbDialect;

    protected CustomDdlGenerator(Project project, @Nullable PsiFile ddlGeneratorFile) {
        super(project);
        // Only a pointer is kept here; the script is not parsed until the first generator call
        // needs it.
        ddlGeneratorFilePointer = ddlGeneratorFile == null
                ? null : SmartPointerManager.createPointer(ddlGeneratorFile);
    }

    @Override
    protected String generatePrimaryKey(Entity entity) {
        // Asks the script for `getPrimaryKeyStatement(entity)`, with the inherited primary key
        // statement as the fallback supplier.
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "getPrimaryKeyStatement",
                new Object[]{entity},
                () -> defaultGetPrimaryKeyStatement(entity));
    }

    /*Called from DDL generator properly*/
    public String defaultGetPrimaryKeyStatement(Entity entity) {
        // Public, so the script can reach the inherited primary key statement through its
        // `delegate` property, even when it overrides `getPrimaryKeyStatement`.
        return super.generatePrimaryKey(entity);
    }

    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean useSequence) {
        // Passes `useSequence` as a second argument, so the script method must accept both the
        // entity and the flag.
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "getPrimaryKeyConstraintStatement",
                new Object[]{entity, useSequence},
                () -> defaultGetPrimaryKeyConstraintStatement(entity, useSequence));
    }

    /*Called from DDL generator properly*/
    public String defaultGetPrimaryKeyConstraintStatement(Entity entity, boolean useSequence) {
        return super.generatePrimaryKeyConstraint(entity, useSequence);
    }

    @Override
    public String getPrimaryKeyDefinitionType(EntityAttribute id) {
        // Primary key type and primary key params share the script names
        // `getPrimaryOrForeignKeyType` and `getPrimaryOrForeignKeyParams`, so one script method
        // serves both key kinds.
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "getPrimaryOrForeignKeyType",
                new Object[]{id},
                () -> defaultGetPrimaryOrForeignKeyType(id));
    }

    /*Called from DDL generator properly*/
    public String defaultGetPrimaryOrForeignKeyType(EntityAttribute id) {
        return super.getPrimaryKeyDefinitionType(id);
    }

    @Override
    public String getPrimaryKeyDefinitionParams(EntityAttribute id) {
        // Also reached from `getParams` for id and class attributes, so column params for those
        // attributes come from here, not from `getColumnParameters`.
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "getPrimaryOrForeignKeyParams",
                new Object[]{id},
                () -> defaultGetPrimaryOrForeignKeyParams(id));
    }

    /*Called from DDL generator properly*/
    public String defaultGetPrimaryOrForeignKeyParams(EntityAttribute id) {
        return super.getPrimaryKeyDefinitionParams(id);
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // The built-in mapping wins; the script's `getColumnType` is consulted only when it yields
        // a blank type.
        final String standardType = super.getMappedType(entity, attribute);

        if (StringUtils.isNotBlank(standardType)) {
            return standardType;
        }

        // The fallback maps by the attribute type's class name through `defaultGetColumnType`,
        // which throws when that name has no mapping either.
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "getColumnType",
                new Object[]{entity, attribute},
                () -> defaultGetColumnType(attribute.getType().getClassName()));
    }

    /*Called from DDL generator properly*/
    @SuppressWarnings("unused")
    public String defaultGetColumnType(String typeName) {
        // Uses the string overload of `getMappedType`, which looks up the type name directly and
        // does not re-enter the entity-based override above.
        String type = getMappedType(typeName);

        if (StringUtils.isNotBlank(type)) {
            return type;
        }

        // A blank mapping is an error here, not an empty type; the message is the bundle text
        // followed by the unmapped type name.
        throw new RuntimeException(ExceptionResourceBundle.message("cannot.map.sql.type") + typeName);
    }

    @Override
    protected String generateDropIndex(String tableName, String indexName) {
        // The fallback is the inherited drop-index statement for the same table and index.
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(),
                "getDropIndexStatement",
                new Object[] {tableName, indexName},
                () -> super.generateDropIndex(tableName, indexName));
    }

    @Override
    public Integer getMaxVarcharLength(String dbName) {
        // The result is cast to Integer without a check, so a script returning another type fails
        // with a ClassCastException here.
        return (Integer) GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getMaxVarcharLength", new Object[]{dbName},
                () -> super.getMaxVarcharLength(dbName));
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String type) {
        // The script's `getColumnTypeSynonyms` may replace the lookup; the fallback scans the
        // cached `typeSynonyms` groups.
        return (Collection<String>) GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getColumnTypeSynonyms", new Object[]{type},
                () -> {
                    // Returns the first group that contains the type. With groups [[int, integer],
                    // [varchar, nvarchar]] and type "integer" the result is [int, integer]; a type
                    // found in no group gives a new empty list.
                    for (Collection<String> typeSynonyms : getMappingTypesSynonyms()) {
                        if (typeSynonyms.contains(type)) {
                            return typeSynonyms;
                        }
                    }
                    return new ArrayList<>();
                });
    }

    @NotNull
    private <T> T getDynamicGeneratorProperty(@NotNull String propertyName, @NotNull T defaultValue) {
        // Uses the nullable getter, so a missing script yields the default here instead of the
        // exception thrown by `getDynamicGeneratorNN`.
        GroovyObject gen = getDynamicGenerator();
        if (gen == null) {
            return defaultValue;
        }
        Object value = gen.getProperty(propertyName);
        // A null property value also yields the default. The cast is unchecked, so a wrong script
        // type surfaces only when a caller uses the value.
        return (T) (value != null ? value : defaultValue);
    }

    @NotNull
    private List<List<String>> getMappingTypesSynonyms() {
        // Cached after the first call. When no script loads, the empty list is cached and later
        // loads are never attempted for this value.
        if (mappingTypesSynonyms == null) {
            //noinspection unchecked
            mappingTypesSynonyms = getDynamicGeneratorProperty("typeSynonyms", Collections.emptyList());
        }
        return mappingTypesSynonyms;
    }

    /**
     * Return java to sql types mapping.
     *
     * @return Java to sql types mapping
     */
    @Override
    @NotNull
    public Map<String, String> getJavaTypes() {
        // Reads the script's `types` property, keyed as the script defines it, and caches it for
        // the life of this generator.
        if (javaTypes == null) {
            //noinspection unchecked
            javaTypes = getDynamicGeneratorProperty("types", Collections.emptyMap());
        }
        return javaTypes;
    }

    /**
     * Return java temporal types mapping.
     *
     * @return Java temporal types mapping
     */
    @Override
    @NotNull
    public Map<String, String> getTemporalTypes() {
        // Reads the script's `temporalTypes` property once; an absent property or script leaves an
        // empty map cached.
        if (temporalTypes == null) {
            //noinspection unchecked
            temporalTypes = getDynamicGeneratorProperty("temporalTypes", Collections.emptyMap());
        }
        return temporalTypes;
    }

    /**
     * Return map of default values per type.
     */
    @NotNull
    private Map<String, String> getDefaultValues() {
        // Reads the script's `defaultValues` property once; unknown types then map to null in
        // `getDefaultValue`.
        if (defaultValues == null) {
            //noinspection unchecked
            defaultValues = getDynamicGeneratorProperty("defaultValues", Collections.emptyMap());
        }
        return defaultValues;
    }

    /**
     * Return map from a target SQL type to the list of types that can be converted to it.
     *
     * @return Map of convertible types
     */
    @NotNull
    private Map<String, List<String>> getConvertibleTypes() {
        // Reads the script's `convertibleTypes` property once; its keys are target types and its
        // values list the source types, as used by `isConvertibleType`.
        if (convertibleTypes == null) {
            //noinspection unchecked
            convertibleTypes = getDynamicGeneratorProperty("convertibleTypes", Collections.emptyMap());
        }
        return convertibleTypes;
    }

    /**
     * Return list of automatically generated types declared by the Groovy generator.
     *
     * @return List of types
     */
    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        // Read on every call, not cached. A null property gives an empty list, and any other value
        // is cast unchecked to a list of strings.
        Object res = GroovyUtils.getProperty(getDynamicGeneratorNN(), "automaticallyGeneratedTypes", null);
        if (res == null) {
            return Collections.emptyList();
        }
        //noinspection unchecked
        return (List<String>) res;
    }

    /**
     * @return default value for specified type
     */
    @Override
    public String getDefaultValue(String type) {
        // Returns null for any type missing from the script's `defaultValues`, including when no
        // script property exists.
        return getDefaultValues().get(type);
    }

    @Override
    protected String processDbColumnForAddScript(String columnName) {
        // Lets the script reshape a column name before it goes into an add-column script; the
        // fallback keeps the inherited processing.
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(),
                "prepareColumnForAddScript",
                new Object[]{columnName},
                () -> defaultPrepareColumnForAddScript(columnName));
    }

    /*Called from DDL generator properly*/
    public String defaultPrepareColumnForAddScript(String columnName) {
        return super.processDbColumnForAddScript(columnName);
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, Datatype dataType, boolean optional) {
        // This four-argument call shares the script name `getAddColumnStatement` with the
        // three-argument overload below. Groovy dispatch must pick between them by their argument
        // count and types.
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "getAddColumnStatement",
                new Object[]{tableName, columnName, dataType, optional},
                () -> super.generateAddColumn(tableName, columnName, dataType, optional));
    }

    @Override
    protected Collection<ConstraintInfo> getDropTableConstraintNames(String owner) {
        // The fallback supplier returns null, so a missing script method and a script returning
        // null both lead to the inherited lookup below.
        Object statement = GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getDropTableConstraintNames", new Object[]{owner}, () -> null);

        if (statement == null) {
            return super.getDropTableConstraintNames(owner);
        }

        // A non-null, non-collection result is treated as a broken script contract and stops
        // generation.
        if (!(statement instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " + statement.getClass());
        }

        // Keeps the script's order and drops entries that equal an earlier one. Only Map elements
        // are converted; elements of any other type are silently skipped.
        Set<ConstraintInfo> constraints = new LinkedHashSet<>();
        for (Object c : ((Collection<Object>) statement)) {
            if (c instanceof Map) {
                constraints.add(convertToConstraintInfo((Map<String, Object>) c));
            }
        }
        return constraints;
    }

    /*Called from DDL generator properly*/
    @SuppressWarnings("unused")
    public Collection<String> defaultGetDropTableConstraintNames(String owner) {
        // Reduces the inherited constraint infos to their names, so a script sees plain strings
        // rather than ConstraintInfo objects.
        return super.getDropTableConstraintNames(owner)
                .stream()
                .map(constraintInfo -> constraintInfo.constraintName)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<String> getDropColumnIndexNames(Entity entity, @Nullable String columnName) {
        // Only the table name reaches the script, not the whole entity; the fallback still gets
        // the full entity.
        Object invokeResult = GroovyUtils.invokeMethod(getDynamicGeneratorNN(),
                "getColumnIndexNames",
                new Object[]{entity.getTable(), columnName},
                () -> defaultGetColumnIndexNames(entity, columnName));

        // Unlike `getDropTableConstraintNames`, null is rejected here too, so both the script and
        // the fallback must return a collection.
        if (!(invokeResult instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: "
                    + (invokeResult == null ? "null" : invokeResult.getClass()));
        }
        //noinspection unchecked
        return (Collection<String>) invokeResult;
    }

    /*Called from DDL generator properly*/
    @SuppressWarnings("unused")
    public Collection<String> defaultGetColumnIndexNames(Entity entity, @Nullable String columnName) {
        try {
            // Also called back by the script through `delegate` for the inherited index lookup.
            return super.getDropColumnIndexNames(entity, columnName);
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<String> getDropColumnConstraintNames(String tableName, @Nullable String columnName) {
        // The fallback reads column constraint names through the inherited implementation, and the
        // result must again be a non-null collection.
        Object invokeResult = GroovyUtils.invokeMethod(getDynamicGeneratorNN(),
                "getColumnConstraintNames",
                new Object[]{tableName, columnName},
                () -> defaultGetColumnConstraintNames(tableName, columnName));

        if (!(invokeResult instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: "
                    + (invokeResult == null ? "null" : invokeResult.getClass()));
        }
        //noinspection unchecked
        return (Collection<String>) invokeResult;
    }

    /*Called from DDL generator properly*/
    @SuppressWarnings("unused")
    public Collection<String> defaultGetColumnConstraintNames(String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnConstraintNames(tableName, columnName);
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            throw new RuntimeException(e);
        }
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String columnName) {
        // No fallback is passed (null), so the script supplies the drop-column statement itself.
        String dropColumnScript = (String) GroovyUtils.invokeRequiredMethod(
                getDynamicGeneratorNN(),
                "getDropColumnStatement",
                new Object[]{tableName, columnName},
                null);

        // Constraint drops are optional for the script. The fallback builds index and constraint
        // drops from database metadata.
        List<String> constraintList = (List<String>) GroovyUtils.invokeMethod(
                getDynamicGeneratorNN(),
                "getDropColumnConstraintStatements",
                new Object[]{tableName, columnName},
                () -> defaultGetDropColumnConstraintStatements(tableName, columnName));

        // A null list becomes no constraints; each string otherwise becomes a DROP constraint
        // script attached to the drop-column script.
        List<DdlGenerator.ConstraintScript> constraints = constraintList == null ? Collections.emptyList() :
                constraintList.stream()
                        .map(constraint -> new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP, constraint))
                        .collect(Collectors.toList());

        return new GeneratedScript(dropColumnScript, constraints);
    }

    /*Called from DDL generator properly*/
    @SuppressWarnings("unused")
    public List<String> defaultGetDropColumnConstraintStatements(String tableName, String columnName) {
        List<String> statements = new ArrayList<>();

        // A bare model that carries only the table name is enough for `getDropColumnIndexNames`,
        // which reads nothing but `getTable()`.
        EntityModel entity = new EntityModel();
        entity.setTable(tableName);

        //drop indexes
        for (String indexName : getDropColumnIndexNames(entity, columnName)) {
            // For index IDX_A on table T this yields "drop index IDX_A on T ^\n", with the caret
            // ending each statement.
            statements.add(String.format("drop index %s on %s ^\n", indexName, tableName));
        }

        //drop constraints
        for (String constName : getDropColumnConstraintNames(tableName, columnName)) {
            // Constraint names are upper-cased before the drop statement is built, which itself
            // may come from the script's `getDropConstraintStatement`.
            statements.add(getDropConstraintStatement(tableName, constName.toUpperCase()));
        }

        return statements;
    }

    private ConstraintInfo convertToConstraintInfo(Map<String, Object> map) {
        // Missing map keys leave the matching fields null; any non-string value under these keys
        // throws a ClassCastException.
        ConstraintInfo info = new ConstraintInfo();
        info.constraintName = (String) map.get("constraintName");
        info.fkTableName = (String) map.get("fkTableName");
        info.fkColumnName = (String) map.get("fkColumnName");
        return info;
    }

    private GeneratedScript convertToGeneratedScript(Map<String, Object> map, DdlGenerator.ScriptAction defaultAction) {
        // Reads the `code` and `constraint` keys and pairs them as one script whose single
        // constraint uses the given action.
        String code = (String) map.get("code");
        String constraint = (String) map.get("constraint");

        return new GeneratedScript(code, new DdlGenerator.ConstraintScript(defaultAction, constraint));
    }

    @Override
    public String generateRenameTable(String oldTableName, String newTableName) {
        // No fallback is passed, so renaming tables depends on the script's method of exactly this
        // name.
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getRenameTableSatement",
                new Object[]{oldTableName, newTableName},
                null);
    }

    @Override
    public String generateRenameColumn(Entity entity, String oldColumnName, String newColumnName) {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getRenameColumnStatement",
                new Object[]{entity.getTable(), oldColumnName, newColumnName},
                null);
    }

    @Override
    public String generateSequence(String sequenceName, long startValue, long increment) {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getCreateSequenceStatement",
                new Object[]{sequenceName, startValue, increment},
                null);
    }

    @Override
    public String sequenceExistsSql(String seqName) {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getSequenceExistsStatement",
                new Object[]{seqName},
                null);
    }

    @Override
    public String deleteSequenceSql(String seqName) {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getDeleteSequenceStatement",
                new Object[]{seqName},
                null);
    }

    @Override
    @NotNull
    public DbDialect getDbDialect() {
        if (customDbDialect == null) {
            // An absent property or script gives an empty keyword set. The keywords are copied
            // into a new HashSet before the dialect is built.
            Collection<String> reservedKeywords = getDynamicGeneratorProperty("reservedKeywords", Collections.emptySet());

            customDbDialect = new CustomDbDialect(new HashSet<>(reservedKeywords));
        }
        return customDbDialect;
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute entityAttribute, boolean optional) {
        // Id and class attributes take the primary key params path, which the script can still
        // override through `getPrimaryOrForeignKeyParams`.
        if (entityAttribute.isId() || entityAttribute.isClass()) {
            return getPrimaryKeyDefinitionParams(entityAttribute);
        }

        // All other columns need the script's `getColumnParameters`, which receives the entity,
        // the attribute and the optional flag.
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getColumnParameters",
                new Object[]{entity, entityAttribute, optional},
                null);
    }

    @Override
    protected GeneratedScript generateDropTable(String tableName) {
        // Both the drop statement and its constraint list are requested with no fallback, unlike
        // `generateDropColumn`, where constraints fall back to metadata.
        String dropTableScript = (String) GroovyUtils.invokeRequiredMethod(getDynamicGeneratorNN(),
                "getDropTableStatement",
                new Object[]{tableName},
                null);

        // A null constraint list is still accepted and becomes an empty list below.
        List<String> constraintList = (List<String>) GroovyUtils.invokeRequiredMethod(getDynamicGeneratorNN(),
                "getDropTableConstraintStatements",
                new Object[]{tableName},
                null);

        List<DdlGenerator.ConstraintScript> constraints = constraintList == null ? Collections.emptyList() :
                constraintList.stream()
                        .map(constraint -> new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP, constraint))
                        .collect(Collectors.toList());

        return new GeneratedScript(dropTableScript, constraints);
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute entityAttribute, String params) {
        // This entity-based add-column call reuses the script name `getAddColumnStatement`,
        // passing an entity, an attribute and the built params.
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getAddColumnStatement",
                new Object[]{entity, entityAttribute, params},
                null);
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute entityAttribute, String params, @Nullable String optional) {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getAlterColumnStringLengthStatement",
                new Object[]{entity, entityAttribute, params, optional},
                null);
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute entityAttribute, String params, @Nullable String optional) {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getAlterColumnDecimalParamsStatement",
                new Object[]{entity, entityAttribute, params, optional},
                null);
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute entityAttribute, String params, @Nullable String optional) {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getAlterColumnTypeStatement",
                new Object[]{entity, entityAttribute, params, optional},
                null);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute entityAttribute, @Nullable String nullValue) {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getAlterColumnMandatoryStatement",
                new Object[]{entity, entityAttribute, nullValue},
                null);
    }

    @Override
    protected String generateAlterColumnMandatory(String owner, String columnName, String nullValue) {
        // Calls the same script method as the entity variant, but with four arguments ending in
        // Boolean.FALSE, so the script must also handle this owner and column-name form.
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getAlterColumnMandatoryStatement",
                new Object[]{owner, columnName, nullValue, Boolean.FALSE},
                null);
    }

    @Override
    protected String getLongIdentityType() {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getLongIdentityType",
                new Object[0],
                null);
    }

    @Override
    protected String getIntegerIdentityType() {
        return GroovyUtils.invokeStrRequiredMethod(
                getDynamicGeneratorNN(),
                "getIntegerIdentityType",
                new Object[0],
                null);
    }

    @Override
    protected boolean isConvertibleType(String sqlType, String newSqlType) {
        // With convertibleTypes {"bigint": ["int", "smallint"]}, converting "int" to "bigint"
        // gives true; "bigint" to "int" gives false, because only the target type is looked up.
        List<String> typeHierarchy = getConvertibleTypes().get(newSqlType);
        return typeHierarchy != null && typeHierarchy.contains(sqlType);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int precision, String columnName) {
        // Only BigDecimal attributes are checked; every other type reports no precision change
        // without calling the script.
        if (attribute.getType() != Datatypes.BasicDatatype.BigDecimal) {
            return false;
        }

        Object result = GroovyUtils.invokeRequiredMethod(
                getDynamicGeneratorNN(),
                "isPrecisionDifferent",
                new Object[]{attribute.getPrecision(), precision, columnName},
                null);

        // Any result other than Boolean.TRUE, including null, counts as unchanged.
        return (result instanceof Boolean) && Boolean.TRUE.equals(result);
    }

    @Override
    @SuppressWarnings("RedundantIf")
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int scale, String columnName) {
        if (attribute.getType() != Datatypes.BasicDatatype.BigDecimal) {
            return false;
        }
        // Unlike precision, scale has a built-in fallback, `defaultIsScaleDifferent`, that the
        // script may also call through `delegate`.
        Object result = GroovyUtils.invokeMethod(
                getDynamicGeneratorNN(),
                "isScaleDifferent",
                new Object[]{attribute.getScale(), scale, columnName},
                () -> defaultIsScaleDifferent(attribute.getScale(), scale, columnName));
        return (result instanceof Boolean) && Boolean.TRUE.equals(result);
    }

    /*Called from DDL generator properly*/
    @SuppressWarnings({"unused", "RedundantIfStatement"})
    public boolean defaultIsScaleDifferent(int dbScale, int modelScale, String columnName) {
        // Traces: db scale 4 and model scale 2 gives true; model scale -90 and db scale 3 gives
        // false; model scale -90 and db scale 0 gives true; equal scales always give false.
        if (modelScale != dbScale) {
            if (modelScale > -84 || dbScale == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean typeChanged(EntityAttribute entityAttribute, String dbType, String columnName, int dbLength) {
        Object result = GroovyUtils.invokeMethod(getDynamicGeneratorNN(),
                "isTypeDifferent",
                new Object[]{entityAttribute, columnName, dbType, dbLength},
                () -> defaultIsTypeDifferent(entityAttribute, columnName, dbType, dbLength));
        return (result instanceof Boolean) && Boolean.TRUE.equals(result);
    }

    /*Called from DDL generator properly*/
    @SuppressWarnings("unused")
    public boolean defaultIsTypeDifferent(EntityAttribute entityAttribute, String columnName, String dbType, int dbLength) {
        // True when the synonym group of dbType lacks the value passed as columnName. With dbType
        // "int" in the group [int, integer], a columnName of "integer" gives false.
        final Collection<String> typeSynonyms = getSqlTypeSynonyms(dbType);
        return !typeSynonyms.contains(columnName);
    }

    @Override
    @Nullable
    public EntityAttribute.TemporalType getTemporalType(String columnName) {
        // The script returns a temporal type id string, which is mapped back to the enum here, so
        // an unknown id depends on `findById`.
        return EntityAttribute.TemporalType.findById(GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "getTemporalType",
                new Object[]{columnName},
                () -> defaultGetTemporalType(columnName)));
    }

    /*Called from DDL generator properly*/
    @SuppressWarnings("unused")
    public String defaultGetTemporalType(String temporalType) {
        final EntityAttribute.TemporalType type = super.getTemporalType(temporalType);

        // Converts the inherited enum to its id so the script and fallback share one string form;
        // a null type stays null.
        return type == null ? null : type.getId();
    }

    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "getDropConstraintStatement",
                new Object[]{tableName, constraintName},
                () -> super.getDropConstraintStatement(tableName, constraintName));
    }

    @Override
    protected int getIdentifierMaxLength() {
        // The inherited maximum length is the fallback for a missing script method.
        Object invokeResult = GroovyUtils.invokeMethod(getDynamicGeneratorNN(),
                "getIdentifierMaxLength",
                new Object[0],
                super::getIdentifierMaxLength);

        // A result that is not an Integer, null included, gives -1 here rather than the inherited
        // value.
        return invokeResult instanceof Integer ? (Integer) invokeResult : -1;
    }

    @Override
    public boolean isDeleteTsInUniqueIndex() {
        Object impl = GroovyUtils.invokeMethod(getDynamicGeneratorNN(),
                "isDeleteTsInUniqueIndex",
                new Object[0],
                super::isDeleteTsInUniqueIndex);

        // A non-Boolean script result falls back to the inherited setting, unlike the other
        // boolean hooks, which treat it as false.
        return impl instanceof Boolean ? (Boolean) impl : super.isDeleteTsInUniqueIndex();
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Read on each call. A property that is not a collection, or a null one, gives an empty
        // list.
        Object result = GroovyUtils.getProperty(getDynamicGeneratorNN(), "noParameterTypes", null);
        if (result instanceof Collection) {
            return (Collection<String>) result;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public String replaceDelimiter(String metaInfoGroovyTemplate) {
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "replaceDelimiter",
                new Object[]{metaInfoGroovyTemplate},
                () -> defaultReplaceDelimiter(metaInfoGroovyTemplate));
    }

    /** Called from DDL generator properly */
    @SuppressWarnings("unused")
    public String defaultReplaceDelimiter(String arg) {
        return super.replaceDelimiter(arg);
    }

    @Override
    @Nullable
    public String generateImportInitScript(DatabaseMetaData dmd, DbProperties additionalDatatypes) {
        // The script method takes no arguments, so `dmd` and `additionalDatatypes` reach only the
        // inherited fallback.
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "generateImportInitScript",
                new Object[0],
                () -> super.generateImportInitScript(dmd, additionalDatatypes));
    }

    @Override
    protected String getUnusedPostfix() {
        return GroovyUtils.invokeStrMethod(
                getDynamicGeneratorNN(),
                "getUnusedPostfix",
                new Object[0],
                super::getUnusedPostfix);
    }

    @Override
    public boolean isGenerateSeparatelyDropScripts() {
        Object result = GroovyUtils.invokeMethod(
                getDynamicGeneratorNN(),
                "isGenerateSeparatelyDropScripts",
                new Object[0],
                super::isGenerateSeparatelyDropScripts);
        // Only Boolean.TRUE enables separate drop scripts; any other value, null included,
        // disables them.
        return (result instanceof Boolean) && Boolean.TRUE.equals(result);
    }

    /**
     * Public, so the script can reach the project's connection through `delegate`; the caller owns
     * the returned connection.
     */
    public Connection getConnection() throws SQLException {
        return dbManager.getConnection(dataStore);
    }

    public String getDefaultSchema() {
        return DbManager.getDefaultSchema(dataStore);
    }

    public String getProjectNamespace() {
        return studioProject.getNamespace();
    }

    public String getMainDataStoreDatabaseName() {
        return dataStore.getDbProperties().getDatabaseName();
    }

    /**
     * Returns null when no id type is found for the entity; otherwise every space is removed from
     * the id type's string form.
     */
    public String getIdType(Entity entity) {
        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);
        if (idType == null) {
            return null;
        }
        return idType.toString().replace(" ", "");
    }

    public EntityAttribute getIdAttribute(Entity entity) {
        return EntityDesignHelper.getIdAttribute(entity);
    }

    /**
     * The current version is read from the project and compared with the given one through
     * `PlatformVersion.compare`, in that argument order.
     */
    public int compareWithCurrentPlatformVersion(String version) {
        final String currentVersion = PlatformVersion.getVersion(project);

        return PlatformVersion.compare(currentVersion, version);
    }

    /**
     * Public, so the script can raise notifications through `delegate`; the message may be null.
     */
    public void showNotification(String title, @Nullable String message) {
        CubaNotificationsManager.showNotification(title, message);
    }

    @Nullable
    private GroovyObject getDynamicGenerator() {
        // Load is attempted only while no instance exists; the flag in `loadDynamicGenerator`
        // stops repeat attempts after a failure.
        if (dynamicGenerator == null) {
            loadDynamicGenerator();
        }
        return dynamicGenerator;
    }

    @NotNull
    private GroovyObject getDynamicGeneratorNN() {
        GroovyObject gen = getDynamicGenerator();
        if (gen == null) {
            // Only builds the error message: the database type id and, for a custom type, the
            // folder that holds its script.
            final DbProperties dbProperties = dataStore.getDbProperties();
            final DbType dbType = dbProperties.getType();

            VirtualFile containsDir = null;
            if (dbType instanceof CustomDbType) {
                containsDir = ((CustomDbType) dbType).getContainsDir();
            }

            // Every script-backed method reaches this exception when no script loaded, including
            // the case of a null file pointer.
            throw new IllegalStateException("DdlGenerator for '" + dbType.getId() + "' DB not found or the file is invalid." +
                    " Please check " + (containsDir == null ? "<unknown> '" : containsDir.getPath()) + "' folder");
        }
        return gen;
    }

    private void loadDynamicGenerator() {
        // With no pointer there is nothing to load, and the flag is left unset.
        if (ddlGeneratorFilePointer == null) {
            return;
        }
        if (isDdlGeneratorLoaded) {
            return;
        }

        // Marked before parsing, so an exception below still leaves the flag set and the script is
        // never parsed again.
        isDdlGeneratorLoaded = true;

        // The pointer yields null once the file is gone; the load then ends with a warning,
        // leaving the generator null.
        final PsiFile ddlGeneratorFile = ddlGeneratorFilePointer.getElement();
        if (ddlGeneratorFile == null) {
            log.warn("DDL generator file not found in smart pointer");
            return;
        }

        // The typed delegate declaration is rewritten to `def delegate` before compiling, so the
        // property set below is declared with no static type.
        String ddlGeneratorSource = loadDdlGeneratorSource(ddlGeneratorFile);

        // The parent loader gives the script access to classes outside the Groovy loader; it is
        // created anew for each load.
        final CustomDbLoader.CompositeClassLoader parent = CustomDbLoader.CompositeClassLoader.create();

        try (GroovyClassLoader gcl = new GroovyClassLoader(parent)) {
            // The file path is passed as the script file name given to the Groovy compiler, next
            // to the source text.
            Class ddlGeneratorClass = gcl.parseClass(ddlGeneratorSource, ddlGeneratorFile.getVirtualFile().getPath());

            dynamicGenerator = (GroovyObject) ddlGeneratorClass.newInstance();
            // Wires the script back to this generator; the `default*` methods and helper accessors
            // are reached through this property.
            dynamicGenerator.setProperty("delegate", this);
        } catch (Exception e) {
            // IntelliJ cancellation must propagate, so it is rethrown and not reported as a load
            // error.
            if (e instanceof ProcessCanceledException) {
                throw (ProcessCanceledException) e;
            }

            final DbProperties dbProperties = dataStore.getDbProperties();
            final DbType dbType = dbProperties.getType();
            // Other failures are posted as an exception event for the project, not thrown, so
            // callers later fail in `getDynamicGeneratorNN` instead.
            new ExceptionEvent(this, e, "Exception during load custom DdlGenerator for '" + dbType.getId() + "' DB")
                    .post(project);
        }
    }

    /**
     * Reads the generator script and replaces the typed delegate declaration with an untyped one.
     */
    private String loadDdlGeneratorSource(PsiFile ddlGeneratorFile) {
        // PSI text is read inside a read action, as the IntelliJ platform requires for PSI access.
        String ddlGeneratorSource = ReadAction.compute(ddlGeneratorFile::getText);
        // Every match is replaced. `DdlGeneratorDelegate delegate = null` becomes `def delegate =
        // null`.
        return DDL_GENERATOR_DELEGATE_PATTERN.matcher(ddlGeneratorSource).replaceAll("def delegate");
    }
}
