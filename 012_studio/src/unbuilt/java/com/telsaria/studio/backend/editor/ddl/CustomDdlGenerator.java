/*
 * Adapts the DdlContext schema-script generator to a Groovy object supplied at construction, which
 * supplies type tables as properties and may supply any individual statement builder as a method.
 * The constructor reads the type maps, synonym groups and reserved keywords from the Groovy object
 * once, then stores this instance in its "delegate" property. Most overrides ask the Groovy object
 * for a same-purpose method through ReflectionUtils, passing either the inherited behaviour as a
 * lambda or a fixed null value. Public default* methods and the helper accessors at the end expose
 * inherited logic, the database connection and project details to the script.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.query.ast.AstQuery;
import com.telsaria.studio.backend.editor.BaseEntityLookup;
import com.telsaria.studio.backend.editor.IdType;
import com.telsaria.studio.backend.editor.IdTypes;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.project.ProjectInfo;
import com.telsaria.studio.common.dbms.DbmsSetup;
import com.telsaria.studio.common.ProjectContext;
import com.telsaria.studio.common.ReflectionUtils;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.JavaDataType;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemporalType;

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
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Every dialect decision is routed through dynamicGenerator; the fields below are snapshots of its
 * properties taken in the constructor, so later changes to those script properties are not seen
 * through these fields.
 */
public class CustomDdlGenerator extends DdlContext {

    /**
     * The script object consulted by nearly every override; it is also given this instance as its
     * delegate.
     */
    private GroovyObject dynamicGenerator;

    /**
     * Java type name to SQL type map taken from the script's "types" property and returned
     * unchanged by getJavaTypes.
     */
    private Map<String, String> javaTypes;

    /**
     * Taken from the script's "temporalTypes" property and returned as is by getTemporalTypes.
     */
    private Map<String, String> temporalTypes;

    /**
     * Keyed by the new SQL type; each value lists the old types that may be converted to it, as
     * read by isConvertibleType.
     */
    private Map<String, List<String>> convertibleTypes;

    /**
     * Java type name to default SQL value; a type with no entry gives null from getDefaultValue.
     */
    private final Map<String, String> defaultValues;

    /**
     * Groups of SQL type names that count as the same type; only searched by the fallback in
     * getSqlTypeSynonyms.
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private final List<List<String>> mappingTypesSynonyms;

    /**
     * Built once from the script's reservedKeywords list and returned by getDbDialect.
     */
    private  DbDialect customDbDialect;

    /**
     * Each getProperty result is cast without checking, so a script property holding the wrong
     * shape surfaces as a ClassCastException here or on first use; a null reservedKeywords list
     * makes the HashSet constructor throw.
     */
    protected CustomDdlGenerator(Project project, SchemaNames schemaNames, BaseEntityLookup lookup,
                                 AstQuery astQuery, DbManager dbManager, ProjectInfo projectInfo,
                                 EventBus eventBus, ProjectContext context, GroovyObject dynamicGenerator,
                                 DbmsSetup dbmsSetup) {
        super(project, schemaNames, lookup, astQuery, dbManager, projectInfo, eventBus, context, dbmsSetup);
        this.dynamicGenerator = dynamicGenerator;
        javaTypes = (Map<String, String>) dynamicGenerator.getProperty("types");
        temporalTypes = (Map<String, String>) dynamicGenerator.getProperty("temporalTypes");
        convertibleTypes = (Map<String, List<String>>) dynamicGenerator.getProperty("convertibleTypes");
        defaultValues = (Map<String, String>) dynamicGenerator.getProperty("defaultValues");
        mappingTypesSynonyms = (List<List<String>>) dynamicGenerator.getProperty("typeSynonyms");
        // The list is copied into a HashSet so DefaultDbDialect receives a set rather than the
        // script's list.
        Set<String> reservedKeywords = new HashSet<>((List<String>) dynamicGenerator.getProperty("reservedKeywords"));
        customDbDialect = new DefaultDbDialect(reservedKeywords);

        // Done after all properties are read; from here on the script holds a reference to this
        // generator and can call its public default* and helper methods.
        dynamicGenerator.setProperty("delegate", this);

    }

    /**
     * The script's getPrimaryKeyStatement(entity) is tried first; the lambda carries the inherited
     * primary key text through defaultGetPrimaryKeyStatement.
     */
    @Override
    protected String generatePrimaryKey(EntityModel entity) {
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "getPrimaryKeyStatement", new Object[]{entity}, () ->
                defaultGetPrimaryKeyStatement(entity));
    }

    /**
     * Public so the script can reuse the inherited primary key text; it bypasses the override
     * above and so never re-enters the script.
     */
    public String defaultGetPrimaryKeyStatement(EntityModel entity) {
        return super.generatePrimaryKey(entity);
    }

    /**
     * Same pattern for the constraint clause, passing the quoted flag through to both the script
     * method and the inherited version.
     */
    @Override
    public String generatePrimaryKeyConstraint(EntityModel entity, boolean quoted) {
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "getPrimaryKeyConstraintStatement",
                new Object[]{entity, quoted}, () -> defaultGetPrimaryKeyConstraintStatement(entity, quoted));
    }

    public String defaultGetPrimaryKeyConstraintStatement(EntityModel entity, boolean quoted) {
        return super.generatePrimaryKeyConstraint(entity, quoted);
    }

    /**
     * Both the primary key type and the params below use script methods named for primary or
     * foreign keys, so one script method serves both key kinds.
     */
    @Override
    public String getPrimaryKeyDefinitionType(EntityAttribute idAttribute) {
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "getPrimaryOrForeignKeyType", new Object[]{idAttribute},
                () -> defaultGetPrimaryOrForeignKeyType(idAttribute));
    }

    public String defaultGetPrimaryOrForeignKeyType(EntityAttribute idAttribute) {
        return super.getPrimaryKeyDefinitionType(idAttribute);
    }

    @Override
    public String getPrimaryKeyDefinitionParams(EntityAttribute idAttribute) {
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "getPrimaryOrForeignKeyParams", new Object[]{idAttribute},
                () -> defaultGetPrimaryOrForeignKeyParams(idAttribute));
    }

    public String defaultGetPrimaryOrForeignKeyParams(EntityAttribute idAttribute) {
        return super.getPrimaryKeyDefinitionParams(idAttribute);
    }

    /**
     * The inherited mapping wins whenever it yields a non-blank type; only a null or blank result
     * consults the script's getColumnType or the Java type table.
     */
    @Override
    public String getMappedType(EntityModel entity, EntityAttribute attribute) {
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "getColumnType", new Object[]{entity, attribute},
                () -> defaultGetColumnType(attribute.getType().getClassName()));
    }

    /**
     * Maps the Java class name through the inherited one-argument getMappedType; a blank result is
     * not accepted, so an unmapped type throws a RuntimeException naming the Java type.
     */
    public String defaultGetColumnType(String javaType) {
        String mappedType = getMappedType(javaType);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        throw new RuntimeException("Cannot map to SQL type:" + javaType);
    }

    @Override
    protected String generateDropIndex(String indexName, String tableName) {
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "getDropIndexStatement", new Object[]{indexName, tableName},
                () -> super.generateDropIndex(indexName, tableName));
    }

    /**
     * The cast expects an Integer from either the script or the inherited method; any other
     * non-null type throws ClassCastException here.
     */
    @Override
    public Integer getMaxVarcharLength(String length) {
        return (Integer) ReflectionUtils.callOrDefault(dynamicGenerator, "getMaxVarcharLength", new Object[]{length},
                () -> super.getMaxVarcharLength(length));
    }

    /**
     * Without a script method, the fallback returns the first synonym group containing the type.
     * For example, groups [["int","integer"],["varchar","varchar2"]] and "varchar2" give the
     * second group, while an unknown type gives a fresh empty list.
     */
    @Override
    public Collection<String> getSqlTypeSynonyms(final String dbDriverType) {
        return (Collection<String>) ReflectionUtils.callOrDefault(dynamicGenerator, "getColumnTypeSynonyms", new Object[]{dbDriverType},
                () -> {
                    for (Collection<String> mapStrings : mappingTypesSynonyms) {
                        if (mapStrings.contains(dbDriverType)) {
                            return mapStrings;
                        }
                    }
                    return new ArrayList<String>();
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
     * A missing or null automaticallyGeneratedTypes property becomes an empty list, so callers
     * never receive null here.
     */
    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        Object result = ReflectionUtils.getPropertyOrDefault(dynamicGenerator, "automaticallyGeneratedTypes", null);
        return result == null ? Collections.emptyList() : (List<String>) result;
    }

    @Override
    public String getDefaultValue(String javaType) {
        return defaultValues.get(javaType);
    }

    /**
     * Lets the script rewrite a column definition before it is placed in an add-column script,
     * falling back to the inherited processing.
     */
    @Override
    protected String processDbColumnForAddScript(String dbColumn) {
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "prepareColumnForAddScript", new Object[]{dbColumn},
                () -> defaultPrepareColumnForAddScript(dbColumn));
    }

    public String defaultPrepareColumnForAddScript(String dbColumn) {
        return super.processDbColumnForAddScript(dbColumn);
    }

    /**
     * The four-argument overload passes table, column, attribute type and required flag to the
     * script's getAddColumnStatement; the entity-based overload further down uses the same script
     * method name with three arguments.
     */
    @Override
    public String generateAddColumn(String tableName, String columnName, AttributeType type, boolean isRequired) {
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "getAddColumnStatement",
                new Object[]{tableName, columnName, type, isRequired},
                () -> super.generateAddColumn(tableName, columnName, type, isRequired));
    }

    /**
     * A null script result, including the null given by the lambda, falls through to the inherited
     * lookup. A non-collection result is rejected, and only elements that are Maps are converted,
     * so other elements are silently skipped.
     */
    @Override
    protected Collection<ConstraintInfo> getDropTableConstraintNames(DatabaseMetaData metaData, String schema,
                                                                     String tableName){
        Object result = ReflectionUtils.callOrDefault(dynamicGenerator, "getDropTableConstraintNames",
                new Object[]{metaData, schema, tableName}, () -> null);
        if (result == null)
            return super.getDropTableConstraintNames(metaData, schema, tableName);
        if (!(result instanceof Collection))
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " + result.getClass());
        // LinkedHashSet keeps the order in which the script listed the constraints.
        Set<ConstraintInfo> constraintInfos = new LinkedHashSet<>();
        for (Object constraintInfo : (Collection<?>) result) {
            if (constraintInfo instanceof Map)
                constraintInfos.add(convertToConstraintInfo((Map<String, Object>) constraintInfo));
        }
        return constraintInfos;
    }

    /**
     * Exposes the inherited constraint lookup to the script without going through the override
     * above.
     */
    public Collection<ConstraintInfo> defaultGetDropTableConstraintNames(DatabaseMetaData metaData, String schema,
                                                                     String tableName) {
        return super.getDropTableConstraintNames(metaData, schema, tableName);
    }

    /**
     * Unlike the table variant, a null result is not treated as fall-back but rejected with the
     * same IllegalStateException as any non-collection.
     */
    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName){
        Object result = ReflectionUtils.callOrDefault(dynamicGenerator, "getColumnIndexNames",
                new Object[]{metaData, schema, tableName, columnName},
                () -> defaultGetColumnIndexNames(metaData, schema, tableName, columnName));
        if (!(result instanceof Collection))
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " +
                    (result == null ? "null" : result.getClass()));
        return (Collection<String>) result;
    }

    /**
     * The inherited lookup declares SQLException; wrapping it in RuntimeException lets it run
     * inside the fallback lambda.
     */
    public Collection<String> defaultGetColumnIndexNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnIndexNames(metaData, schema, tableName, columnName);
        } catch (SQLException sqlException) {
            throw new RuntimeException(sqlException);
        }
    }

    /**
     * Mirrors getDropColumnIndexNames for constraint names: the result must be a non-null
     * Collection.
     */
    @Override
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) {
        Object result = ReflectionUtils.callOrDefault(dynamicGenerator, "getColumnConstraintNames",
                new Object[]{metaData, schema, tableName, columnName},
                () -> defaultGetColumnConstraintNames(metaData, schema, tableName, columnName));
        if (!(result instanceof Collection))
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " +
                    (result == null ? "null" : result.getClass()));
        return (Collection<String>) result;
    }

    public Collection<String> defaultGetColumnConstraintNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnConstraintNames(metaData, schema, tableName, columnName);
        } catch (SQLException sqlException) {
            throw new RuntimeException(sqlException);
        }
    }


    /**
     * The drop statement itself has no inherited fallback and is null when the script gives none;
     * the surrounding constraint drops default to a metadata scan. A null list becomes no
     * constraint statements, and each string becomes a DROP script statement.
     */
    @Override
    public ScriptResult generateDropColumn(String tableName, String columnName) {
        String statement = (String) ReflectionUtils.callOrValue(dynamicGenerator, "getDropColumnStatement",
                new Object[]{tableName, columnName}, (String) null);
        List<String> constraintNames = (List<String>) ReflectionUtils.callOrDefault(dynamicGenerator, "getDropColumnConstraintStatements",
                new Object[]{tableName, columnName}, () -> defaultGetDropColumnConstraintStatements(tableName, columnName));
        List<ScriptStatement> constraintStatements = constraintNames == null ?
                Collections.emptyList() :
                constraintNames.stream().map(name -> new ScriptStatement(ScriptType.DROP, name)).collect(Collectors.toList());
        return new ScriptResult(statement, constraintStatements);
    }

    /**
     * Index drops are listed before constraint drops. Both name lookups go through the overridable
     * getters, so the script can still filter names even when this default is in use. For index
     * IDX_A on table T the first entry is "drop index IDX_A on T ^\n".
     */
    public List<String> defaultGetDropColumnConstraintStatements(String tableName,
                                                                 String columnName) {
        List<String> statements = new ArrayList<String>();
        // The connection is opened only for reading metadata and closed by try-with-resources when
        // the method returns or throws.
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String schemaName = getDefaultSchema();
            for (String indexName : getDropColumnIndexNames(metaData, schemaName, tableName, columnName)) {
                statements.add(String.format("drop index %s on %s ^\n", indexName, tableName));
            }

            for (String constraintName : getDropColumnConstraintNames(metaData, schemaName, tableName, columnName)) {
                // Constraint names are upper-cased before the drop statement is built, so a name
                // read as fk_a is dropped as FK_A.
                statements.add(getDropConstraintStatement(tableName, constraintName.toUpperCase()));
            }
            return statements;
        } catch (SQLException sqlException) {
            throw new RuntimeException(sqlException);
        }
    }

    /**
     * Reads the keys constraintName, fkTableName and fkColumnName; a missing key leaves that field
     * null, and a non-String value throws ClassCastException.
     */
    private ConstraintInfo convertToConstraintInfo(Map<String , Object> map){
        ConstraintInfo constraintInfo = new ConstraintInfo();
        constraintInfo.constraintName = (String) map.get("constraintName");
        constraintInfo.tableName = (String) map.get("fkTableName");
        constraintInfo.columnName = (String) map.get("fkColumnName");
        return constraintInfo;
    }

    private ScriptResult convertToGeneratedScript(Map<String, Object> map, ScriptType type) {
        String code = (String) map.get("code");
        String constraint = (String) map.get("constraint");

        return new ScriptResult(code, new ScriptStatement(type, constraint));
    }

    /**
     * This and the following rename and sequence builders have no inherited fallback; null is the
     * value given when the script supplies nothing. The script method name for table renames is
     * spelled getRenameTableSatement, and a script must use that exact spelling.
     */
    @Override
    public String generateRenameTable(String oldTableName, String newName){
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getRenameTableSatement",
                new Object[]{oldTableName, newName}, (String) null);
    }

    @Override
    public String generateRenameColumn(String tableName, String columnName, String newColumnName){
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getRenameColumnStatement",
                new Object[]{tableName, columnName, newColumnName}, (String) null);
    }

    /**
     * startFrom and increment are passed as longs, so script code receives them boxed as Long.
     */
    @Override
    public String generateSequence(String sequenceName, long startFrom, long increment) {
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getCreateSequenceStatement",
                new Object[]{sequenceName, startFrom, increment}, (String) null);
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getSequenceExistsStatement",
                new Object[]{sequenceName}, (String) null);
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getDeleteSequenceStatement",
                new Object[]{sequenceName}, (String) null);
    }

    @Override
    public DbDialect getDbDialect() {
        return customDbDialect;
    }

    /**
     * Id and class attributes take the primary key params path, which itself may be
     * script-provided. Every other column asks the script's getColumnParameters, with null as the
     * value used otherwise.
     */
    @Override
    protected String getParams(EntityModel entity, EntityAttribute attr, boolean idColumn) {
        if (attr.isId() || attr.isClass()) {
            return getPrimaryKeyDefinitionParams(attr);
        }

        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getColumnParameters", new Object[]{entity, attr, idColumn},
                (String) null);
    }

    /**
     * Statement and constraint list both come only from the script. A null list yields an empty
     * statement list, and each name becomes a DROP statement.
     */
    @Override
    protected ScriptResult generateDropTable(DatabaseMetaData metaData, String schema, String tableName){
        String statement = (String) ReflectionUtils.callOrValue(dynamicGenerator, "getDropTableStatement", new Object[]{metaData, schema, tableName},
                (String) null);
        List<String> constraintNames = (List<String>) ReflectionUtils.callOrValue(dynamicGenerator, "getDropTableConstraintStatements",
                new Object[]{metaData, schema, tableName}, (String) null);
        List<ScriptStatement> constraintStatements = constraintNames == null ?
                Collections.emptyList() :
                constraintNames.stream().map(name -> new ScriptStatement(ScriptType.DROP, name)).collect(Collectors.toList());
        return new ScriptResult(statement, constraintStatements);
    }

    /**
     * Entity-based overload sharing the script name getAddColumnStatement with the four-argument
     * overload above, so Groovy chooses between them by argument count and types.
     */
    @Override
    protected String generateAddColumn(EntityModel entity, EntityAttribute attr, String type) {
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getAddColumnStatement",
                new Object[]{entity, attr, type}, (String) null);
    }

    /**
     * The three alter-column builders below each pass the optional change-type suffix, which may
     * be null, to a separate script method.
     */
    @Override
    protected String generateAlterColumnTypeWithLength(EntityModel entity, EntityAttribute attr, String type, @Nullable String changeTypeSuffix) {
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getAlterColumnStringLengthStatement",
                new Object[]{entity, attr, type, changeTypeSuffix}, (String) null);
    }

    @Override
    protected String generateAlterColumnDecimal(EntityModel entity, EntityAttribute attr, String type, @Nullable String changeTypeSuffix) {
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getAlterColumnDecimalParamsStatement",
                new Object[]{entity, attr, type, changeTypeSuffix}, (String) null);
    }

    @Override
    protected String generateAlterColumnType(EntityModel entity, EntityAttribute attr, String type,  @Nullable String changeTypeSuffix) {
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getAlterColumnTypeStatement",
                new Object[]{entity, attr, type, changeTypeSuffix}, (String) null);
    }

    /**
     * Both mandatory-alter overloads call the same script method name with different arguments,
     * three here and four below, so the script needs a matching signature for each form it should
     * handle.
     */
    @Override
    protected String generateAlterColumnMandatoryStatement(EntityModel entity, EntityAttribute attribute, @Nullable String changeTypeSuffix) {
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getAlterColumnMandatoryStatement",
                new Object[]{entity, attribute, changeTypeSuffix}, (String) null);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String type, boolean mandatory) {
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getAlterColumnMandatoryStatement",
                new Object[]{tableName, columnName, type, mandatory}, (String) null);
    }

    /**
     * The two identity-type getters call a no-argument script method and have no inherited
     * fallback.
     */
    @Override
    protected String getLongIdentityType(){
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getLongIdentityType", new Object[]{}, (String) null);
    }

    @Override
    protected String getIntegerIdentityType(){
        return ReflectionUtils.callStringOrValue(dynamicGenerator, "getIntegerIdentityType", new Object[]{}, (String) null);
    }

    /**
     * Membership is directional. With convertibleTypes {"bigint": ["integer"]}, integer to bigint
     * is convertible, but bigint to integer is not, because "integer" has no entry; a new type
     * with no entry is never convertible.
     */
    @Override
    protected boolean isConvertibleType(String oldType, String newType) {
        List<String> convertibleTypeList = convertibleTypes.get(newType);
        return convertibleTypeList != null && convertibleTypeList.contains(oldType);
    }

    /**
     * Only BigDecimal attributes are compared; any other type reports no change without consulting
     * the script. A script result other than Boolean TRUE, including null, counts as unchanged.
     */
    @Override
    protected boolean precisionChanged(EntityAttribute attr, int precision, String dbTable) {
        if (attr.getType() != JavaDataType.BigDecimal) {
            return false;
        }
        Object obj = ReflectionUtils.callOrValue(dynamicGenerator, "isPrecisionDifferent",
                new Object[]{attr.getPrecision(), precision, dbTable},
                (String) null);
        return obj instanceof Boolean && Boolean.TRUE.equals(obj);
    }

    /**
     * Same BigDecimal guard as precision, but with an inherited fallback for the comparison.
     */
    @Override
    protected boolean scaleChanged(EntityModel entity, EntityAttribute attr, int scale, String dbTable) {
        if (attr.getType() != JavaDataType.BigDecimal) {
            return false;
        }
        Object obj = ReflectionUtils.callOrDefault(dynamicGenerator, "isScaleDifferent",
                new Object[]{attr.getScale(), scale, dbTable},
                () -> defaultIsScaleDifferent(attr.getScale(), scale, dbTable));
        return obj instanceof Boolean && Boolean.TRUE.equals(obj);
    }

    /**
     * Differs only when the scales differ and either the database scale is above -84 or the model
     * scale is 0. For example, model 2 and db 4 differ; model 2 and db -84 do not; model 0 and db
     * -84 do.
     */
    public boolean defaultIsScaleDifferent(int attrScale, int scale, String dbTable) {
        return scale != attrScale && (scale > -84 || attrScale == 0);
    }

    /**
     * Only a Boolean TRUE result reports a type change; null or any other value means unchanged.
     */
    @Override
    public boolean typeChanged(EntityAttribute attr, String dbTable, String dbType, int dbLength) {
        Object obj = ReflectionUtils.callOrDefault(dynamicGenerator, "isTypeDifferent",
                new Object[]{attr, dbType, dbTable, dbLength},
                () -> defaultIsTypeDifferent(attr, dbType, dbTable, dbLength));
        return obj instanceof Boolean && Boolean.TRUE.equals(obj);
    }

    /**
     * Looks up the synonym group for the dbTable argument and reports a change when dbType is not
     * in it. An empty group therefore marks every dbType as changed; attr and dbLength are not
     * used here.
     */
    public boolean defaultIsTypeDifferent(EntityAttribute attr, String dbType, String dbTable, int dbLength) {
        Collection<String> sqlTypes = getSqlTypeSynonyms(dbTable);
        return !sqlTypes.contains(dbType);
    }

    /**
     * ObjectUtils.toString turns a null result into an empty string, so callers get "" rather than
     * null when the script gives no statement.
     */
    public String generateDropDatabase(String databaseName) {
        return ObjectUtils.toString(ReflectionUtils.callOrValue(dynamicGenerator, "getDropDatabaseStatement",
                new Object[]{databaseName},
                (String) null));
    }

    /**
     * Same null-to-empty conversion as the drop-database builder.
     */
    public String generateCreateDatabase(String databaseName) {
        return ObjectUtils.toString(ReflectionUtils.callOrValue(dynamicGenerator, "getCreateDatabaseStatement",
                new Object[]{databaseName},
                (String) null));
    }

    /**
     * Reads a property rather than calling a method; a missing or null timestampType property
     * yields "".
     */
    public String getTimeStampType() {
        return ObjectUtils.toString(ReflectionUtils.getPropertyOrDefault(dynamicGenerator, "timestampType",
                null));
    }

    /**
     * The script works with temporal type id strings; both paths produce an id that
     * TemporalType.fromId turns back into the enum.
     */
    @Nullable
    @Override
    public TemporalType getTemporalType(String field) {
        return TemporalType.fromId(ReflectionUtils.callStringOrDefault(dynamicGenerator, "getTemporalType", new Object[]{field},
                () -> defaultGetTemporalType(field)));
    }

    /**
     * Converts the inherited enum to its id so it fits the string-based script contract; a null
     * enum stays null.
     */
    public String defaultGetTemporalType(String field) {
        TemporalType temporalType = super.getTemporalType(field);
        return temporalType == null ? null : temporalType.getId();
    }

    /**
     * Also used by defaultGetDropColumnConstraintStatements, so a script override changes how
     * those constraint drops are written too.
     */
    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "getDropConstraintStatement",
                new Object[]{tableName, constraintName},
                () -> super.getDropConstraintStatement(tableName, constraintName));
    }

    /**
     * A non-Integer result from either path, including null, becomes -1.
     */
    @Override
    protected int getIdentifierMaxLength() {
        Object result = ReflectionUtils.callOrDefault(dynamicGenerator, "getIdentifierMaxLength", new Object[]{},
                () -> super.getIdentifierMaxLength());
        return result instanceof Integer ? (Integer) result : -1;
    }

    /**
     * Unlike the other flags, a non-Boolean result falls back to the inherited value rather than
     * to false.
     */
    @Override
    public boolean isDeleteTsInUniqueIndex() {
        Object result = ReflectionUtils.callOrDefault(dynamicGenerator, "isDeleteTsInUniqueIndex", new Object[]{},
                () -> super.isDeleteTsInUniqueIndex());
        return result instanceof Boolean ? (Boolean) result : super.isDeleteTsInUniqueIndex();
    }

    /**
     * Property-based; anything that is not a Collection, including a missing property, gives an
     * empty list.
     */
    @Override
    public Collection<String> getNoParameterTypes() {
        Object result = ReflectionUtils.getPropertyOrDefault(dynamicGenerator, "noParameterTypes", null);
        return result instanceof Collection ?  (Collection<String>) result : Collections.emptyList();
    }

    @Override
    public String replaceDelimiter(String dataType) {
        return ReflectionUtils.callStringOrDefault(dynamicGenerator, "replaceDelimiter", new Object[]{dataType},
                () -> defaultReplaceDelimiter(dataType));
    }

    /**
     * Lets the script reuse the inherited delimiter replacement while overriding replaceDelimiter.
     */
    public String defaultReplaceDelimiter(String dataType) {
        return super.replaceDelimiter(dataType);
    }

    /**
     * Each call asks dbManager for a connection; callers own it and must close it, as
     * defaultGetDropColumnConstraintStatements does.
     */
    public Connection getConnection() {
        return dbManager.getConnection();
    }

    /**
     * Schema used by the default drop-column scan when reading metadata.
     */
    public String getDefaultSchema(){
        return SchemaNames.defaultFor(project);
    }

    public String getProjectNamespace() {
        return project.getNamespace();
    }

    public String getMainDataStoreDatabaseName() {
        return project.getMainDbProperties().getDatabaseName();
    }

    /**
     * An entity without an id type gives null; otherwise spaces are removed from the id type's
     * text, so "A B" becomes "AB".
     */
    public String getIdType(EntityModel entityModel) {
        IdType idType = IdTypes.getIdType(entityModel);
        if (idType == null)
            return null;
        return idType.toString().replace(" ", "");
    }

    public EntityAttribute getIdAttribute(EntityModel model) {
        return BaseEntityLookup.findIdAttribute(model);
    }

    /**
     * Passes the project's platform version first and the given version second to
     * ProjectGroupUtils.compareVersions and returns its result unchanged.
     */
    public int compareWithCurrentPlatformVersion(String versionName) {
        Project currentProject = this.project;
        String platformVersion = currentProject.getBaseProjectsGroup().getPlatformVersion();
        return ProjectGroupUtils.compareVersions(platformVersion, versionName);
    }
}
