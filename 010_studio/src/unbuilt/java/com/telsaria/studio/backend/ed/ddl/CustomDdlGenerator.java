/*
 * Generates database DDL by routing each schema-change operation to a Groovy script object and
 * falling back to the inherited generator logic where a default is supplied. The script's property
 * maps (type mappings, temporal types, convertible types, default values, type synonyms, reserved
 * keywords) are read once at construction, and the script gets a back-reference to this generator
 * so it can call the public default* and helper methods. Most overrides pass a fallback supplier
 * or a null default to GroovyCallHelper, then coerce or type-check what comes back. Each script
 * call goes through getDynamicGeneratorNN, so a missing script surfaces as an
 * IllegalStateException naming the database type.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.GroovyCallHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.functionality.FunctionalityManager;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.GroovyDbProperties;
import com.telsaria.studio.common.model.Project;

import groovy.lang.GroovyObject;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * {@link AbstractDdlGenerator} implementation based on groovy template
 */
public class CustomDdlGenerator extends AbstractDdlGenerator {

    /**
     * Script object that supplies the dialect-specific statements; null when no script was given,
     * in which case every script-backed method throws through getDynamicGeneratorNN.
     */
    private GroovyObject dynamicGenerator;
    /**
     * Built from the script's reserved keyword list; stays null when there is no script, and
     * getDbDialect returns it as is.
     */
    private DbDialect customDbDialect;

    /**
     * The five tables below start empty and are replaced by the script's properties in the
     * constructor, so without a script the plain getters return empty collections.
     */
    private Map<String, String> javaTypes = new HashMap<>();
    private Map<String, String> temporalTypes = new HashMap<>();
    /**
     * Keyed by target SQL type, each value listing the source types that isConvertibleType accepts
     * for that target.
     */
    private Map<String, List<String>> convertibleTypes = new HashMap<>();
    private Map<String, String> defaultValues = new HashMap<>();
    /**
     * Groups of SQL type names treated as equivalent; getSqlTypeSynonyms returns the first group
     * that contains a type.
     */
    private List<List<String>> mappingTypesSynonyms = new ArrayList<>();

    /**
     * Reads the script's properties only when a script is present, casting each unchecked, so a
     * property of the wrong shape fails later at first use rather than here.
     */
    protected CustomDdlGenerator(Project projectModel,
                                 SchemaNames schemaNames,
                                 EntitySchemaHelper entitySchemaHelper,
                                 JavaParser codePrinter,
                                 DbManager dbManager,
                                 StudioSettingsStore studioSettingsStore,
                                 EventHub eventEngine,
                                 Messages messages,
                                 @Nullable GroovyObject dynamicGenerator,
                                 FunctionalityManager functionalityManager) {
        super(projectModel, schemaNames, entitySchemaHelper, codePrinter, dbManager, studioSettingsStore, eventEngine, messages, functionalityManager);

        this.dynamicGenerator = dynamicGenerator;
        if (dynamicGenerator != null) {
            this.javaTypes = (Map<String, String>) dynamicGenerator.getProperty("types");
            this.temporalTypes = (Map<String, String>) dynamicGenerator.getProperty("temporalTypes");
            this.convertibleTypes = (Map<String, List<String>>) dynamicGenerator.getProperty("convertibleTypes");
            this.defaultValues = (Map<String, String>) dynamicGenerator.getProperty("defaultValues");
            this.mappingTypesSynonyms = (List<List<String>>) dynamicGenerator.getProperty("typeSynonyms");
            // The reserved keyword list is copied into a HashSet so the dialect can check keywords
            // by set lookup.
            HashSet<String> reservedKeywordsSet = new HashSet<>((List<String>) dynamicGenerator.getProperty("reservedKeywords"));
            this.customDbDialect = new ReservedKeywordsDbDialect(reservedKeywordsSet);

            // create or replace 'delegate' property so the script can call back into this generator
            dynamicGenerator.setProperty("delegate", this);
        }
    }

    /**
     * Same pattern as most overrides below: the script method is tried with the inherited logic as
     * the supplied fallback, and a public default* twin exposes that inherited logic to the script
     * itself.
     */
    @Override
    protected String generatePrimaryKey(Entity entity) {
        return GroovyCallHelper.invokeForString(
                getDynamicGeneratorNN(), "getPrimaryKeyStatement", new Object[] {entity},
                () -> defaultGetPrimaryKeyStatement(entity));
    }

    /**
     * Public so the script can reach the superclass implementation through its 'delegate'
     * property, which it cannot do through the overridden method without calling back into itself.
     */
    public String defaultGetPrimaryKeyStatement(Entity entity) {
        return super.generatePrimaryKey(entity);
    }

    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean isIdConstraint) {
        return GroovyCallHelper.invokeForString(
                getDynamicGeneratorNN(), "getPrimaryKeyConstraintStatement", new Object[] {entity, isIdConstraint},
                () -> defaultGetPrimaryKeyConstraintStatement(entity, isIdConstraint));
    }

    public String defaultGetPrimaryKeyConstraintStatement(Entity entity, boolean isIdConstraint) {
        return super.generatePrimaryKeyConstraint(entity, isIdConstraint);
    }

    /**
     * Used for both primary and foreign key column types, as the script method name shows;
     * getParams also routes id and class attributes here indirectly.
     */
    @Override
    public String getPrimaryKeyDefinitionType(EntityAttribute pkAttribute) {
        return GroovyCallHelper.invokeForString(
                getDynamicGeneratorNN(), "getPrimaryOrForeignKeyType", new Object[] {pkAttribute},
                () -> defaultGetPrimaryOrForeignKeyType(pkAttribute));
    }

    public String defaultGetPrimaryOrForeignKeyType(EntityAttribute pkAttribute) {
        return super.getPrimaryKeyDefinitionType(pkAttribute);
    }

    @Override
    public String getPrimaryKeyDefinitionParams(EntityAttribute pkAttribute) {
        return GroovyCallHelper.invokeForString(
                getDynamicGeneratorNN(), "getPrimaryOrForeignKeyParams", new Object[] {pkAttribute},
                () -> defaultGetPrimaryOrForeignKeyParams(pkAttribute));
    }

    public String defaultGetPrimaryOrForeignKeyParams(EntityAttribute pkAttribute) {
        return super.getPrimaryKeyDefinitionParams(pkAttribute);
    }

    /**
     * The inherited mapping wins when it yields a non-blank type; only a blank result reaches the
     * script, and only then the class-name based default.
     */
    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        String columnType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(columnType)) {
            return columnType;
        }

        return GroovyCallHelper.invokeForString(
                getDynamicGeneratorNN(), "getColumnType", new Object[] {entity, attribute},
                () -> defaultGetColumnType(attribute.getType().getClassName()));
    }

    /**
     * Looks the Java class name up through the inherited single-argument getMappedType; a blank
     * lookup ends the DDL generation with a RuntimeException rather than emitting an empty type.
     */
    public String defaultGetColumnType(String type) {
        String mappedType = getMappedType(type);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        else {
            throw new RuntimeException("Cannot map to SQL type:" + type);
        }
    }

    @Override
    protected String generateDropIndex(String indexName, String tableName) {
        return GroovyCallHelper.invokeForString(
                getDynamicGeneratorNN(), "getDropIndexStatement", new Object[] {indexName, tableName},
                () -> super.generateDropIndex(indexName, tableName));
    }

    /**
     * The script result is cast to Integer, so a script returning another numeric type fails with
     * ClassCastException.
     */
    @Override
    public Integer getMaxVarcharLength(String dbType) {
        return (Integer) GroovyCallHelper.invokeForObject(
                getDynamicGeneratorNN(), "getMaxVarcharLength", new Object[] {dbType},
                () -> super.getMaxVarcharLength(dbType));
    }

    /**
     * Fallback scans mappingTypesSynonyms in order and returns the whole group, which includes
     * sqlType itself; for groups [["int","integer"],["varchar","character varying"]] and sqlType
     * "integer" it returns ["int","integer"], and an unknown type yields a new empty list.
     */
    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        return (Collection<String>) GroovyCallHelper.invokeForObject(
                getDynamicGeneratorNN(),
                "getColumnTypeSynonyms", new Object[]{sqlType}, () -> {
                    for (Collection<String> groupSynonyms : mappingTypesSynonyms) {
                        if (groupSynonyms.contains(sqlType)) {
                            return groupSynonyms;
                        }
                    }

                    return new ArrayList<>();
                });
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    /**
     * A null result from the script call becomes an empty list, so callers can iterate without a
     * null check.
     */
    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        Object generatedTypes =
                GroovyCallHelper.invokeForObject(getDynamicGeneratorNN(), "automaticallyGeneratedTypes", (Object) null);
        return generatedTypes == null ? Collections.emptyList() : (List<String>) generatedTypes;
    }

    /**
     * Plain map lookup; a type with no entry gives null.
     */
    @Override
    public String getDefaultValue(String type) {
        return defaultValues.get(type);
    }

    @Override
    protected String processDbColumnForAddScript(String column) {
        return GroovyCallHelper.invokeForString(
                getDynamicGeneratorNN(), "prepareColumnForAddScript", new Object[] {column},
                () -> defaultPrepareColumnForAddScript(column));
    }

    public String defaultPrepareColumnForAddScript(String column) {
        return super.processDbColumnForAddScript(column);
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, ClassInfo data, boolean isMandatory) {
        return GroovyCallHelper.invokeForString(
                getDynamicGeneratorNN(), "getAddColumnStatement", new Object[] {tableName, columnName, data, isMandatory},
                () -> super.generateAddColumn(tableName, columnName, data, isMandatory));
    }

    /**
     * A null fallback is used here so that the superclass path runs directly instead of through a
     * supplier.
     */
    @Override
    protected Collection<ConstraintInfo> getDropTableConstraintNames(DatabaseMetaData metaData, String catalog, String tableName) {
        Object constraintNames = GroovyCallHelper.invokeForObject(
                getDynamicGeneratorNN(),
                "getDropTableConstraintNames", new Object[]{metaData, catalog, tableName}, () -> null);

        // Null means the script gave nothing, so the inherited metadata lookup supplies the
        // constraints.
        if (constraintNames == null) {
            return super.getDropTableConstraintNames(metaData, catalog, tableName);
        }
        else if (constraintNames instanceof Collection) {
            // Each Map element is converted by its constraintName, fkTableName and fkColumnName
            // keys; non-Map elements are skipped without error, and the LinkedHashSet keeps the
            // script's order.
            Set<ConstraintInfo> result = new LinkedHashSet<>();
            Collection<?> collection = (Collection<?>) constraintNames;
            for (Object data : collection) {
                if (data instanceof Map) {
                    result.add(convertToConstraintInfo((Map<?, ?>) data));
                }
            }
            return result;
        }
        else {
            // Any non-null, non-Collection result is rejected so a script returning a single map
            // or string fails loudly.
            throw new IllegalStateException(
                        "Incorrect return type. Expected: java.util.Collection, " +
                                "Actual: " + constraintNames.getClass());
        }
    }

    /**
     * Reduces the inherited ConstraintInfo results to bare names for the script, which works with
     * strings rather than ConstraintInfo objects.
     */
    public Collection<String> defaultGetDropTableConstraintNames(DatabaseMetaData metaData, String catalog, String tableName) {
        return super.getDropTableConstraintNames(metaData, catalog, tableName).stream()
                .map(constraintInfo -> constraintInfo.constraintName)
                .collect(Collectors.toList());
    }

    /**
     * Unlike the table-constraint variant, a null result here is an error, since the fallback
     * itself returns a collection.
     */
    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String catalog, String tableName, @Nullable  String columnName) {
        Object indexNames = GroovyCallHelper.invokeForObject(
                getDynamicGeneratorNN(),
                "getColumnIndexNames", new Object[]{metaData, catalog, tableName, columnName},
                () -> defaultGetColumnIndexNames(metaData, catalog, tableName, columnName));

        if (indexNames instanceof Collection) {
            return (Collection<String>) indexNames;
        }
        else {
            throw new IllegalStateException(
                    "Incorrect return type. Expected: java.util.Collection, " +
                            "Actual: " + (indexNames == null ? "null" : indexNames.getClass()));
        }
    }

    /**
     * The supplier used as fallback cannot throw the checked SQLException from the superclass
     * call, so it is rethrown wrapped in a RuntimeException.
     */
    public Collection<String> defaultGetColumnIndexNames(DatabaseMetaData metaData, String catalog, String tableName, @Nullable  String columnName) {
        try {
            return super.getDropColumnIndexNames(metaData, catalog, tableName, columnName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors getDropColumnIndexNames: the result must be a Collection of constraint names, and
     * null is rejected.
     */
    @Override
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData metaData, String catalog, String tableName, @Nullable String columnName) {
        Object indexNames = GroovyCallHelper.invokeForObject(
                getDynamicGeneratorNN(),
                "getColumnConstraintNames", new Object[]{metaData, catalog, tableName, columnName},
                () -> defaultGetColumnConstraintNames(metaData, catalog, tableName, columnName));

        if (indexNames instanceof Collection) {
            return (Collection<String>) indexNames;
        }
        else {
            throw new IllegalStateException(
                    "Incorrect return type. Expected: java.util.Collection, " +
                            "Actual: " + (indexNames == null ? "null" : indexNames.getClass()));
        }
    }

    public Collection<String> defaultGetColumnConstraintNames(DatabaseMetaData metaData, String catalog, String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnConstraintNames(metaData, catalog, tableName, columnName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The drop statement has a null default, so without a script method the returned DdlScript
     * carries a null statement alongside any constraint scripts.
     */
    @Override
    public DdlScript generateDropColumn(String tableName, String columnName) {
        String statement = (String) GroovyCallHelper.invokeForObject(
                getDynamicGeneratorNN(),
                "getDropColumnStatement", new Object[]{tableName, columnName}, (String) null);

        List<String> constraintsStatements =
                (List<String>) GroovyCallHelper.invokeForObject(
                        getDynamicGeneratorNN(), "getDropColumnConstraintStatements", new Object[]{tableName, columnName},
                        () -> defaultGetDropColumnConstraintStatements(tableName, columnName));

        // A null list from the script becomes no constraint scripts; every returned string is
        // tagged as a DROP action.
        List<ConstraintScript> constraintScripts = constraintsStatements == null ?
                        Collections.emptyList() :
                        constraintsStatements.stream()
                                .map(s -> new ConstraintScript(DdlGenerator.ScriptAction.DROP, s))
                                .collect(Collectors.toList());

        return new DdlScript(statement, constraintScripts);
    }

    /**
     * Opens a connection for metadata and closes it with try-with-resources, emitting index drops
     * before constraint drops; the default schema is passed in the catalog position of the name
     * lookups.
     */
    public List<String> defaultGetDropColumnConstraintStatements(String tableName, String columnName) {
        List<String> statements = new ArrayList<>();
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String schemaName = getDefaultSchema();
            // Calls the overridable lookup, so a script override of getColumnIndexNames also
            // shapes this default; an index IDX_A on table T gives "drop index IDX_A on T ^\n".
            for (String indexName : getDropColumnIndexNames(metaData, schemaName, tableName, columnName)) {
                statements.add(String.format("drop index %s on %s ^\n", indexName, tableName));
            }
            for (String constraintName : getDropColumnConstraintNames(metaData, schemaName, tableName, columnName)) {
                // Constraint names are upper-cased before being handed to
                // getDropConstraintStatement, which may itself be script-provided.
                statements.add(getDropConstraintStatement(tableName, constraintName.toUpperCase()));
            }

            return statements;
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private ConstraintInfo convertToConstraintInfo(Map dropConstraintData) {
        ConstraintInfo constraintInfo = new ConstraintInfo();
        constraintInfo.constraintName = (String) dropConstraintData.get("constraintName");
        constraintInfo.fkTableName = (String) dropConstraintData.get("fkTableName");
        constraintInfo.fkColumnName = (String) dropConstraintData.get("fkColumnName");
        return constraintInfo;
    }

    private DdlScript convertToGeneratedScript(Map scriptData, DdlGenerator.ScriptAction constraintAction) {
        String code = (String) scriptData.get("code");
        String constraint = (String) scriptData.get("constraint");
        return new DdlScript(code, new ConstraintScript(constraintAction, constraint));
    }

    /**
     * Every method from here through getIntegerIdentityType has a null default, so the script is
     * the only source of these statements and the result is null when it provides none.
     */
    @Override
    public String generateRenameTable(String oldTableName, String newTableName) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getRenameTableSatement",
                        new Object[]{oldTableName, newTableName}, (String) null);
    }

    @Override
    public String generateRenameColumn(String tableName, String oldColumnName, String newColumnName) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getRenameColumnStatement",
                        new Object[]{tableName, oldColumnName, newColumnName}, (String) null);
    }

    @Override
    public String generateSequence(String name, long initialValue, long allocationSize) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getCreateSequenceStatement",
                        new Object[]{name, initialValue, allocationSize}, (String) null);
    }

    @Override
    public String sequenceExistsSql(String seqName) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getSequenceExistsStatement",
                new Object[]{seqName}, (String) null);
    }

    @Override
    public String deleteSequenceSql(String seqName) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getDeleteSequenceStatement",
                new Object[]{seqName}, (String) null);
    }

    @Override
    public DbDialect getDbDialect() {
        return customDbDialect;
    }

    /**
     * Id and class attributes bypass getColumnParameters and take the key parameters path, so keys
     * share the parameters used for primary and foreign key definitions.
     */
    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean isAddColumn) {
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        }
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(),
                "getColumnParameters", new Object[]{entity, attribute, isAddColumn},
                (String) null);
    }

    @Override
    protected DdlScript generateDropTable(DatabaseMetaData metamodel, String catalogName, String tableName) {
        String statement = (String) GroovyCallHelper.invokeForObject(getDynamicGeneratorNN(),
                "getDropTableStatement", new Object[]{metamodel, catalogName, tableName}, (String) null);

        List<String> constraintsStatements =
                        (List<String>) GroovyCallHelper.invokeForObject(
                                getDynamicGeneratorNN(), "getDropTableConstraintStatements", new Object[]{metamodel, catalogName, tableName},
                                (String) null);

        List<ConstraintScript> constraintScripts = constraintsStatements == null ?
                Collections.emptyList() :
                constraintsStatements.stream()
                        .map(s -> new ConstraintScript(DdlGenerator.ScriptAction.DROP, s))
                        .collect(Collectors.toList());

        return new DdlScript(statement, constraintScripts);
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, String columnType) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getAddColumnStatement",
                new Object[]{entity, attribute, columnType}, (String) null);
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String statementRightPart, @Nullable String expectedParams) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getAlterColumnStringLengthStatement",
                new Object[]{entity, attribute, statementRightPart, expectedParams}, (String) null);
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String statementRightPart, @Nullable String intAdditionalSQL) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getAlterColumnDecimalParamsStatement",
                new Object[]{entity, attribute, statementRightPart, intAdditionalSQL}, (String) null);
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String statementRightPart, @Nullable String intAdditionalSQL) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getAlterColumnTypeStatement",
                new Object[]{entity, attribute, statementRightPart, intAdditionalSQL}, (String) null);
    }

    /**
     * This overload and the string-based one below call the same script method name with three and
     * four arguments respectively, so the script must accept both argument lists.
     */
    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, @Nullable String defaultVal) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getAlterColumnMandatoryStatement",
                new Object[]{entity, attribute, defaultVal}, (String) null);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String statementRightPart, boolean mandatory) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "getAlterColumnMandatoryStatement",
                        new Object[]{tableName, columnName, statementRightPart, mandatory}, (String) null);
    }

    @Override
    protected String getLongIdentityType() {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(),
                "getLongIdentityType", new Object[0], (String) null);
    }

    @Override
    protected String getIntegerIdentityType() {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(),
                "getIntegerIdentityType", new Object[0], (String) null);
    }

    /**
     * Direction matters: the table is keyed by the target type, so a table {"bigint": ["int"]}
     * allows int to bigint but not bigint to int.
     */
    @Override
    protected boolean isConvertibleType(String fromType, String toType) {
        List<String> convertions = convertibleTypes.get(toType);
        return convertions != null && convertions.contains(fromType);
    }

    /**
     * Only BigDecimal attributes are compared; anything other than Boolean.TRUE from the script,
     * including the null default, counts as unchanged.
     */
    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int precision, String dbType) {
        if (attribute.getType() != Datatypes.BasicDatatype.BigDecimal) {
            return false;
        }

        Object isDifferent =
                GroovyCallHelper.invokeForObject(getDynamicGeneratorNN(), "isPrecisionDifferent",
                        new Object[]{attribute.getPrecision(), precision, dbType}, (String) null);

        return isDifferent instanceof Boolean && Boolean.TRUE.equals(isDifferent);
    }

    /**
     * Same BigDecimal restriction and Boolean.TRUE test as precisionChanged, but with
     * defaultIsScaleDifferent as the fallback.
     */
    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int scale, String dbType) {
        if (attribute.getType() != Datatypes.BasicDatatype.BigDecimal) {
            return false;
        }

        Object isDifferent =
                GroovyCallHelper.invokeForObject(getDynamicGeneratorNN(), "isScaleDifferent",
                        new Object[]{attribute.getScale(), scale, dbType},
                        () -> defaultIsScaleDifferent(attribute.getScale(), scale, dbType));

        return isDifferent instanceof Boolean && Boolean.TRUE.equals(isDifferent);
    }

    /**
     * For example model scale 2 against DB scale 2 gives false, 2 against -127 gives false, and 0
     * against -127 gives true.
     */
    public boolean defaultIsScaleDifferent(int modelScale, int dbScale, String dbType) {
        // a DB scale of -84 or less only counts as a difference when the model scale is 0
        return modelScale != dbScale && (dbScale > -84 ||
                modelScale == 0);
    }

    /**
     * Argument order to the script is attribute, target type, current DB type, length, which
     * differs from this method's parameter order.
     */
    @Override
    public boolean typeChanged(EntityAttribute attribute, String dbType, String typeToModify, int length) {
        Object isDifferent =
                GroovyCallHelper.invokeForObject(getDynamicGeneratorNN(), "isTypeDifferent",
                        new Object[]{attribute, typeToModify, dbType, length},
                        () -> defaultIsTypeDifferent(attribute, typeToModify, dbType, length));
        return isDifferent instanceof Boolean && Boolean.TRUE.equals(isDifferent);
    }

    /**
     * Types count as the same when the target appears among the DB type's synonyms; with the group
     * ["int","integer"], dbType "int" and typeToModify "integer" give false.
     */
    public boolean defaultIsTypeDifferent(EntityAttribute attribute, String typeToModify, String dbType, int length) {
        return !getSqlTypeSynonyms(dbType).contains(typeToModify);
    }

    @Nullable
    @Override
    public EntityAttribute.TemporalType getTemporalType(String mappedType) {
        String temporalType = GroovyCallHelper.invokeForString(getDynamicGeneratorNN(),
                "getTemporalType", new Object[]{mappedType},
                () -> defaultGetTemporalType(mappedType));

        return EntityAttribute.TemporalType.findById(temporalType);
    }

    public @Nullable String defaultGetTemporalType(String mappedType) {
        EntityAttribute.TemporalType temporalType = super.getTemporalType(mappedType);
        return temporalType == null ? null : temporalType.getId();
    }

    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(),
                "getDropConstraintStatement", new Object[]{tableName, constraintName},
                () -> super.getDropConstraintStatement(tableName, constraintName));
    }

    /**
     * A script result that is not an Integer becomes -1 instead of an error.
     */
    @Override
    protected int getIdentifierMaxLength() {
        Object length = GroovyCallHelper.invokeForObject(
                getDynamicGeneratorNN(), "getIdentifierMaxLength", new Object[0],
                () -> super.getIdentifierMaxLength());

        return length instanceof Integer ? ((Integer) length) : -1;
    }

    /**
     * A non-Boolean result falls back to the inherited answer, unlike
     * isGenerateSeparatelyDropScripts below, which treats it as false.
     */
    @Override
    public boolean isDeleteTsInUniqueIndex() {
        Object result = GroovyCallHelper.invokeForObject(
                getDynamicGeneratorNN(), "isDeleteTsInUniqueIndex", new Object[0],
                () -> super.isDeleteTsInUniqueIndex());

        return result instanceof Boolean ? (Boolean) result : super.isDeleteTsInUniqueIndex();
    }

    /**
     * Anything other than a Collection, including null, yields an empty list.
     */
    @Override
    public Collection<String> getNoParameterTypes() {
        Object noParameterTypes = GroovyCallHelper.invokeForObject(
                getDynamicGeneratorNN(), "noParameterTypes", (Object) null);

        return noParameterTypes instanceof Collection ? ((Collection<String>) noParameterTypes) : Collections.emptyList();
    }

    @Override
    public String replaceDelimiter(String script) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(), "replaceDelimiter", new Object[]{script},
                () -> defaultReplaceDelimiter(script));
    }

    /**
     * The script method receives no arguments; the metadata and properties reach only the
     * inherited fallback.
     */
    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metamodel, DbProperties dbProperties) {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(),
                "generateImportInitScript", new Object[0],
                () -> super.generateImportInitScript(metamodel, dbProperties));
    }

    @Override
    protected String getUnusedPostfix() {
        return GroovyCallHelper.invokeForString(getDynamicGeneratorNN(),
                "getUnusedPostfix", new Object[0],
                () -> super.getUnusedPostfix());
    }

    @Override
    public boolean isGenerateSeparatelyDropScripts() {
        Object result = GroovyCallHelper.invokeForObject(getDynamicGeneratorNN(),
                "isGenerateSeparatelyDropScripts", new Object[0],
                () -> super.isGenerateSeparatelyDropScripts());

        return result instanceof Boolean && Boolean.TRUE.equals(result);
    }

    /**
     * Central guard for every script call: without a script it reports the main database type id
     * and, when the type carries one, the absolute path of its folder in the exception message.
     */
    private GroovyObject getDynamicGeneratorNN() {
        if (dynamicGenerator == null) {
            // The folder is only known when the type is a GroovyDbProperties; otherwise the
            // message shows a placeholder.
            DatabaseType databaseType = project.getMainDbProperties().getType();
            Path containerDir =
                    databaseType instanceof GroovyDbProperties ?
                            ((GroovyDbProperties) databaseType).getContainsDir() : null;

            throw new IllegalStateException("DdlGenerator for '" + databaseType.getId() + "' DB not found "
                    + "or the file is invalid. Please check " +
                    (containerDir == null ? "<unknown> '" : containerDir.toAbsolutePath().toString()) + "' folder");
        }
        return dynamicGenerator;
    }

    // methods for use from 'delegate' property

    public String defaultReplaceDelimiter(String sql) {
        return super.replaceDelimiter(sql);
    }

    /**
     * Each call hands out a connection from dbManager; callers such as
     * defaultGetDropColumnConstraintStatements close it themselves.
     */
    public Connection getConnection() {
        return dbManager.getConnection();
    }

    public String getDefaultSchema() {
        return SchemaNames.getDefaultSchema(project);
    }

    public String getProjectNamespace() {
        return project.getNamespace();
    }

    public String getMainDataStoreDatabaseName() {
        return project.getMainDbProperties().getDatabaseName();
    }

    /**
     * Returns null when the helper finds no id type; otherwise spaces are removed from its text,
     * so a value printed as "A B" becomes "AB".
     */
    public String getIdType(Entity entity) {
        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);
        return idType == null ? null : idType.toString().replace(" ", "");
    }

    /**
     * Delegates to the schema helper's required lookup, so the script gets the entity's id
     * attribute without its own null handling.
     */
    public EntityAttribute getIdAttribute(Entity entity) {
        return EntitySchemaHelper.getRequiredIdAttribute(entity);
    }

    /**
     * The project's platform version is passed first and the script's version second, and the
     * result of ProjectUtils.compareVersions is returned as is.
     */
    public int compareWithCurrentPlatformVersion(String testVersion) {
        return ProjectUtils.compareVersions(
                project.getBaseProjectsGroup().getPlatformVersion(),
                testVersion);
    }

    /**
     * Lets the script raise a user notification by posting an event on the shared hub; the message
     * may be null.
     */
    public void showNotification(String title, @Nullable String message) {
        eventEngine.post(new NotificationEvent(title, message));
    }
}
