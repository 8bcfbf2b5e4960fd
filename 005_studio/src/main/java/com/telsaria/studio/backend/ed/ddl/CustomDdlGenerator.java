/*
 * Builds DDL for a database type whose SQL rules live in a Groovy object passed to the
 * constructor, rather than in Java code. The constructor copies type maps, synonym groups and
 * reserved keywords from that object's properties and sets its "delegate" property to this
 * generator, so the script can call back the public default* methods and helpers at the end of the
 * class. Most overrides ask the script for a named method through GroovyUtils, passing a supplier
 * of the inherited result where the script may omit it and null where it must define it. Those
 * calls go through getDynamicGeneratorNN, so a generator built without a script fails on its first
 * use.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.common.GroovyUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.events.NotificationEvent;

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

import static com.telsaria.studio.common.GroovyUtils.invokeMethod;
import static com.telsaria.studio.common.GroovyUtils.invokeRequiredMethod;
import static com.telsaria.studio.common.GroovyUtils.invokeStrMethod;
import static com.telsaria.studio.common.GroovyUtils.invokeStrRequiredMethod;

public class CustomDdlGenerator extends AbstractDdlGenerator {

    /**
     * Null when no script was supplied; in that case the maps below stay empty and customDbDialect
     * stays null.
     */
    private GroovyObject dynamicGenerator;
    private DbDialect customDbDialect;

    /**
     * Replaced by the script's "types" property when a script exists; getJavaTypes hands this map
     * out as is.
     */
    private Map<String, String> javaTypes = new HashMap<>();
    private Map<String, String> temporalTypes = new HashMap<>();
    /**
     * Keyed by the new SQL type, each value listing the old SQL types a column may be converted
     * from (see isConvertibleType).
     */
    private Map<String, List<String>> convertibleTypes = new HashMap<>();
    private Map<String, String> defaultValues = new HashMap<>();
    /**
     * Groups of SQL type names treated as equal; getSqlTypeSynonyms returns the first group
     * containing a given name.
     */
    private List<List<String>> mappingTypesSynonyms = new ArrayList<>();

    protected CustomDdlGenerator(Project project,
                                 DbManager dbManager,
                                 EntityDesignHelper entityDesignHelper,
                                 JavaParser javaParser,
                                 DdlLoader ddlLoader,
                                 ProjectStudioSettings projectStudioSettings,
                                 EventEngine eventEngine,
                                 Messages messages,
                                 @Nullable GroovyObject dynamicGenerator,
                                 StudioFunctionalityManager functionalityManager) {
        super(project, dbManager, entityDesignHelper, javaParser, ddlLoader, projectStudioSettings, eventEngine, messages, functionalityManager);
        this.dynamicGenerator = dynamicGenerator;

        if (dynamicGenerator != null) {
            // Unchecked casts: a property of another shape is not detected here and only fails
            // where an entry is later read as the wrong type.
            javaTypes = (Map<String, String>) dynamicGenerator.getProperty("types");
            temporalTypes = (Map<String, String>) dynamicGenerator.getProperty("temporalTypes");
            convertibleTypes = (Map<String, List<String>>) dynamicGenerator.getProperty("convertibleTypes");
            defaultValues = (Map<String, String>) dynamicGenerator.getProperty("defaultValues");
            mappingTypesSynonyms = (List<List<String>>) dynamicGenerator.getProperty("typeSynonyms");

            // The script must expose reservedKeywords as a list; copying it into a HashSet gives
            // constant-time lookups, and a null value makes the HashSet constructor throw.
            Set<String> reservedKeywords = new HashSet<>((List<String>) dynamicGenerator.getProperty("reservedKeywords"));
            customDbDialect = new CustomDbDialect(reservedKeywords);

            // Setting the delegate lets the script call public members of this class, such as
            // defaultGetPrimaryKeyStatement or getConnection.
            dynamicGenerator.setProperty("delegate", this);
        }
    }

    @Override
    protected String generatePrimaryKey(Entity entity) {
        // If the script has no getPrimaryKeyStatement, the supplier computes the inherited
        // statement instead.
        return invokeStrMethod(getDynamicGeneratorNN(), "getPrimaryKeyStatement",
                new Object[]{entity},
                () -> defaultGetPrimaryKeyStatement(entity));
    }

    /**
     * Public so the script can reach the inherited statement through its delegate, which a super
     * call from outside the class cannot do.
     */
    public String defaultGetPrimaryKeyStatement(Entity entity) {
        return super.generatePrimaryKey(entity);
    }

    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean includeNotNullConstraint) {
        return invokeStrMethod(getDynamicGeneratorNN(), "getPrimaryKeyConstraintStatement",
                new Object[]{entity, includeNotNullConstraint},
                () -> defaultGetPrimaryKeyConstraintStatement(entity, includeNotNullConstraint));
    }

    public String defaultGetPrimaryKeyConstraintStatement(Entity entity, boolean notNull) {
        return super.generatePrimaryKeyConstraint(entity, notNull);
    }

    @Override
    public String getPrimaryKeyDefinitionType(EntityAttribute attribute) {
        return invokeStrMethod(getDynamicGeneratorNN(), "getPrimaryOrForeignKeyType",
                new Object[]{attribute},
                () -> defaultGetPrimaryOrForeignKeyType(attribute));
    }

    public String defaultGetPrimaryOrForeignKeyType(EntityAttribute attribute) {
        return super.getPrimaryKeyDefinitionType(attribute);
    }

    @Override
    public String getPrimaryKeyDefinitionParams(EntityAttribute attribute) {
        return invokeStrMethod(getDynamicGeneratorNN(), "getPrimaryOrForeignKeyParams",
                new Object[]{attribute},
                () -> defaultGetPrimaryOrForeignKeyParams(attribute));
    }

    public String defaultGetPrimaryOrForeignKeyParams(EntityAttribute attribute) {
        return super.getPrimaryKeyDefinitionParams(attribute);
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // The inherited mapping wins whenever it is non-blank; the script's getColumnType is
        // consulted only otherwise.
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        return invokeStrMethod(getDynamicGeneratorNN(), "getColumnType",
                new Object[]{entity, attribute},
                () -> defaultGetColumnType(attribute.getType().getClassName()));
    }

    /**
     * Maps by the attribute type's class name through the single-argument getMappedType; a blank
     * result throws instead of emitting a column with no type.
     */
    public String defaultGetColumnType(String attributeType) {
        String type = getMappedType(attributeType);
        if (StringUtils.isNotBlank(type)) {
            return type;
        }
        throw new RuntimeException("Cannot map to SQL type:" + attributeType);
    }

    @Override
    protected String generateDropIndex(String tableName, String constraintName) {
        return invokeStrMethod(getDynamicGeneratorNN(), "getDropIndexStatement",
                new Object[]{tableName, constraintName},
                () -> super.generateDropIndex(tableName, constraintName));
    }

    @Override
    public Integer getMaxVarcharLength(String sqlType) {
        // Whatever the script returns is cast to Integer, so it must return an Integer or null or
        // the cast throws ClassCastException.
        return (Integer) invokeMethod(getDynamicGeneratorNN(), "getMaxVarcharLength",
                new Object[]{sqlType},
                () -> super.getMaxVarcharLength(sqlType));
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        Object sqlTypes = invokeMethod(getDynamicGeneratorNN(), "getColumnTypeSynonyms",
                new Object[]{sqlType},
                () -> {
                    // For example, with groups [["int","integer"],["varchar","character varying"]]
                    // and sqlType "integer", the first group is returned; a type in no group
                    // yields an empty list.
                    for (Collection<String> synonyms : mappingTypesSynonyms) {
                        if (synonyms.contains(sqlType)) {
                            return synonyms;
                        }
                    }
                    return new ArrayList<>();
                });
        return (Collection<String>) sqlTypes;
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        // A missing property reads as null here, which becomes an empty list.
        Object types = GroovyUtils.getProperty(getDynamicGeneratorNN(), "automaticallyGeneratedTypes", null);
        if (types == null) {
            return Collections.emptyList();
        }
        return ((List<String>) types);
    }

    @Override
    public String getDefaultValue(String typeLabel) {
        // Unknown labels, and every label when no script was given, return null.
        return defaultValues.get(typeLabel);
    }

    @Override
    protected String processDbColumnForAddScript(String columnName) {
        return invokeStrMethod(getDynamicGeneratorNN(), "prepareColumnForAddScript",
                new Object[]{columnName},
                () -> defaultPrepareColumnForAddScript(columnName));
    }

    public String defaultPrepareColumnForAddScript(String columnName) {
        return super.processDbColumnForAddScript(columnName);
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, Datatype type, boolean notNull) {
        return invokeStrMethod(getDynamicGeneratorNN(), "getAddColumnStatement",
                new Object[]{tableName, columnName, type, notNull},
                () -> super.generateAddColumn(tableName, columnName, type, notNull));
    }

    @Override
    protected Collection<ConstraintInfo> getDropTableConstraintNames(DatabaseMetaData metaData, String schema, String tableName) throws SQLException {
        // The supplier returns null, so null means the script has no answer and the inherited
        // lookup below is used.
        Object constraints = invokeMethod(getDynamicGeneratorNN(), "getDropTableConstraintNames",
                new Object[]{metaData, schema, tableName}, () -> null);

        if (constraints == null) {
            return super.getDropTableConstraintNames(metaData, schema, tableName);
        } else if (!(constraints instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection," +
                    " Actual: " + constraints.getClass());
        }

        Set<ConstraintInfo> result = new LinkedHashSet<>();
        // Only Map elements are converted; any other element is skipped. The LinkedHashSet keeps
        // the script's order, and whether duplicates collapse depends on ConstraintInfo's equals.
        for (Object constraint : (Collection) constraints) {
            if (constraint instanceof Map) {
                result.add(convertToConstraintInfo((Map) constraint));
            }
        }
        return result;
    }

    public Collection<ConstraintInfo> defaultGetDropTableConstraintNames(DatabaseMetaData metaData, String schema, String tableName) throws SQLException {
        return super.getDropTableConstraintNames(metaData, schema, tableName);
    }

    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) throws SQLException {
        Object indexes = invokeMethod(getDynamicGeneratorNN(), "getColumnIndexNames",
                new Object[]{metaData, schema, tableName, columnName},
                () -> defaultGetColumnIndexNames(metaData, schema, tableName, columnName));

        // Unlike getDropTableConstraintNames, a null result here is rejected, with "null" shown as
        // the actual type in the message.
        if (!(indexes instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection," +
                    " Actual: " + (indexes == null ? "null" : indexes.getClass()));
        }
        return (Collection<String>) indexes;
    }

    /**
     * Rethrows SQLException unchecked, so the fallback supplier and the script can call it without
     * handling a checked exception.
     */
    public Collection<String> defaultGetColumnIndexNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnIndexNames(metaData, schema, tableName, columnName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) throws SQLException {
        Object constraints = invokeMethod(getDynamicGeneratorNN(), "getColumnConstraintNames",
                new Object[]{metaData, schema, tableName, columnName},
                () -> defaultGetColumnConstraintNames(metaData, schema, tableName, columnName));

        // Same return check as for index names: anything other than a Collection, including null,
        // throws.
        if (!(constraints instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection," +
                    " Actual: " + (constraints == null ? "null" : constraints.getClass()));
        }
        return (Collection<String>) constraints;
    }

    public Collection<String> defaultGetColumnConstraintNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnConstraintNames(metaData, schema, tableName, columnName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String column) {
        // The drop statement is required from the script, while the constraint statements below
        // are optional and fall back to a metadata query.
        String dropColumn = (String) invokeRequiredMethod(getDynamicGeneratorNN(), "getDropColumnStatement",
                new Object[]{tableName, column},
                null);

        List<String> dropConstraints = (List<String>) invokeMethod(getDynamicGeneratorNN(), "getDropColumnConstraintStatements",
                new Object[]{tableName, column},
                () -> defaultGetDropColumnConstraintStatements(tableName, column));
        // A null list from the script is treated as no constraints; each statement is wrapped as a
        // DROP constraint script.
        List<ConstraintScript> constraintScripts = dropConstraints == null ? Collections.emptyList() :
                dropConstraints.stream().map(s -> new ConstraintScript(ScriptAction.DROP, s)).collect(Collectors.toList());

        return new GeneratedScript(dropColumn, constraintScripts);
    }

    /**
     * Opens its own connection, closed by try-with-resources on every exit, including when a
     * lookup throws.
     */
    public List<String> defaultGetDropColumnConstraintStatements(String tableName, String columnName) {
        List<String> result = new ArrayList<>();
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String schema = getDefaultSchema();

            // Calls the overridable method rather than the default, so a script's
            // getColumnIndexNames still applies on this path.
            Collection<String> indexes = getDropColumnIndexNames(metaData, schema, tableName, columnName);
            for (String index : indexes) {
                // For index IDX_A on table T this adds "drop index IDX_A on T ^\n".
                result.add(String.format("drop index %s on %s ^\n", index, tableName));
            }
            Collection<String> constraints = getDropColumnConstraintNames(metaData, schema, tableName, columnName);
            for (String constraint : constraints) {
                // Constraint names are uppercased before building the statement, which itself may
                // come from the script's getDropConstraintStatement.
                result.add(getDropConstraintStatement(tableName, constraint.toUpperCase()));
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the keys constraintName, fkTableName and fkColumnName; a missing key leaves that field
     * null, and a non-String value throws ClassCastException.
     */
    private ConstraintInfo convertToConstraintInfo(Map infoMap) {
        ConstraintInfo info = new ConstraintInfo();
        info.constraintName = (String) infoMap.get("constraintName");
        info.fkTableName = (String) infoMap.get("fkTableName");
        info.fkColumnName = (String) infoMap.get("fkColumnName");
        return info;
    }

    /**
     * Reads the "code" and "constraint" entries and pairs them under the given action in one
     * GeneratedScript.
     */
    private GeneratedScript convertToGeneratedScript(Map generatedScriptMap, ScriptAction scriptAction) {
        String codeValue = (String) generatedScriptMap.get("code");
        String constraintValue = (String) generatedScriptMap.get("constraint");
        return new GeneratedScript(codeValue, new ConstraintScript(scriptAction, constraintValue));
    }

    @Override
    public String generateRenameTable(String oldTable, String newTable) {
        // The method name is looked up verbatim, so the script's method must match it exactly as
        // written here.
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getRenameTableSatement",
                new Object[]{oldTable, newTable},
                null);
    }

    @Override
    public String generateRenameColumn(String table, String oldColumn, String newColumn) {
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getRenameColumnStatement",
                new Object[]{table, oldColumn, newColumn},
                null);
    }

    @Override
    public String generateSequence(String sequenceName, long startValue, long increment) {
        // The long start value and increment are boxed and passed in this order after the sequence
        // name.
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getCreateSequenceStatement",
                new Object[]{sequenceName, startValue, increment},
                null);
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getSequenceExistsStatement",
                new Object[]{sequenceName},
                null);
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getDeleteSequenceStatement",
                new Object[]{sequenceName},
                null);
    }

    @Override
    public DbDialect getDbDialect() {
        // Null when the generator was built without a script, since the constructor only creates
        // the dialect when one exists.
        return customDbDialect;
    }


    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean includeNotNull) {
        // Id and class attributes reuse the key parameters, which the script may supply through
        // getPrimaryOrForeignKeyParams; every other column needs the script's getColumnParameters.
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        } else {
            return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getColumnParameters",
                    new Object[]{entity, attribute, includeNotNull},
                    null);
        }
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData,
                                                String schema,
                                                String tableName) {
        // Both the drop statement and the constraint list are required here, unlike
        // generateDropColumn where the constraint list has a fallback.
        String dropTable = (String) invokeRequiredMethod(getDynamicGeneratorNN(), "getDropTableStatement",
                new Object[]{metaData, schema, tableName},
                null);

        List<String> dropConstraints = (List<String>) invokeRequiredMethod(getDynamicGeneratorNN(), "getDropTableConstraintStatements",
                new Object[]{metaData, schema, tableName},
                null);
        // A null list from the required call still becomes an empty constraint list.
        List<ConstraintScript> constraintScripts = dropConstraints == null ? Collections.emptyList() :
                dropConstraints.stream().map(s -> new ConstraintScript(ScriptAction.DROP, s)).collect(Collectors.toList());

        return new GeneratedScript(dropTable, constraintScripts);
    }

    /**
     * Uses the same script method name as the four-argument overload but with three arguments, so
     * the script can define both overloads; this form has no fallback.
     */
    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, String column) {
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAddColumnStatement",
                new Object[]{entity, attribute, column},
                null);
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String newType, @Nullable String columnName) {
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnStringLengthStatement",
                new Object[]{entity, attribute, newType, columnName},
                null);
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String newType, @Nullable String columnName) {
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnDecimalParamsStatement",
                new Object[]{entity, attribute, newType, columnName},
                null);
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute,
                                             String newType, @Nullable String columnName) {
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnTypeStatement",
                new Object[]{entity, attribute, newType, columnName},
                null);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, @Nullable String columnName) {
        // Shares its script method name with generateAlterColumnMandatory below; the
        // three-argument and four-argument calls reach different overloads in the script.
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnMandatoryStatement",
                new Object[]{entity, attribute, columnName},
                null);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String columnDef, boolean isMandatory) {
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnMandatoryStatement",
                new Object[]{tableName, columnName, columnDef, isMandatory},
                null);
    }

    @Override
    protected String getLongIdentityType() {
        // Both identity types take no arguments and must be defined by the script.
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getLongIdentityType", new Object[0], null);
    }

    @Override
    protected String getIntegerIdentityType() {
        return invokeStrRequiredMethod(getDynamicGeneratorNN(), "getIntegerIdentityType", new Object[0], null);
    }

    @Override
    protected boolean isConvertibleType(String oldSqlType, String newType) {
        // For example, with {"bigint": ["int"]}, changing an int column to bigint is convertible,
        // but bigint to int is not unless listed under "int".
        List<String> types = convertibleTypes.get(newType);
        return types != null && types.contains(oldSqlType);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int oldPrecision, String oldSqlType) {
        // Precision is compared only for BigDecimal attributes; other types never report a change.
        if (attribute.getType() != Datatypes.BasicDatatype.BigDecimal) {
            return false;
        }
        Object value = invokeRequiredMethod(getDynamicGeneratorNN(), "isPrecisionDifferent",
                new Object[]{attribute.getPrecision(), oldPrecision, oldSqlType},
                null);
        // Any non-Boolean answer from the script, including null, counts as unchanged.
        return value instanceof Boolean && Boolean.TRUE.equals(value);
    }

    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int oldScale, String oldSqlType) {
        if (attribute.getType() != Datatypes.BasicDatatype.BigDecimal) {
            return false;
        }
        // Unlike precision, the scale check is optional in the script and falls back to
        // defaultIsScaleDifferent.
        Object value = invokeMethod(getDynamicGeneratorNN(), "isScaleDifferent",
                new Object[]{attribute.getScale(), oldScale, oldSqlType},
                () -> defaultIsScaleDifferent(attribute.getScale(), oldScale, oldSqlType));
        return value instanceof Boolean && Boolean.TRUE.equals(value);
    }

    public boolean defaultIsScaleDifferent(int attributeScale, int columnScale, String columnType) {
        // Examples: attribute 2, column 4 gives true; attribute 2, column -127 gives false because
        // -127 is not above -84; attribute 0, column -127 gives true.
        return columnScale != attributeScale && (columnScale > -84 || attributeScale == 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String oldType, String currentType, int oldLength) {
        // The script receives the current type before the old type, the reverse of this method's
        // own parameter order.
        Object value = invokeMethod(getDynamicGeneratorNN(), "isTypeDifferent",
                new Object[]{attribute, currentType, oldType, oldLength},
                () -> defaultIsTypeDifferent(attribute, currentType, oldType, oldLength));
        return value instanceof Boolean && Boolean.TRUE.equals(value);
    }

    public boolean defaultIsTypeDifferent(EntityAttribute attribute, String currentType, String oldType, int oldLength) {
        // Checks the old type's synonym group; if the old type is in no group the list is empty,
        // so even "int" to "int" reports a change.
        Collection<String> typeSynonyms = getSqlTypeSynonyms(oldType);
        return !typeSynonyms.contains(currentType);
    }

    @Nullable
    @Override
    public EntityAttribute.TemporalType getTemporalType(String sqlType) {
        // The script answers with a temporal type id string, which findById turns back into the
        // enum.
        String value = invokeStrMethod(getDynamicGeneratorNN(), "getTemporalType",
                new Object[]{sqlType},
                () -> defaultGetTemporalType(sqlType));
        return EntityAttribute.TemporalType.findById(value);
    }

    public String defaultGetTemporalType(String sqlType) {
        // Converts the inherited enum to its id so the script and the fallback both produce the
        // same string form.
        EntityAttribute.TemporalType t = super.getTemporalType(sqlType);
        return t == null ? null : t.getId();
    }

    @Override
    public String getDropConstraintStatement(String fkTableName, String constraintName) {
        return invokeStrMethod(getDynamicGeneratorNN(), "getDropConstraintStatement",
                new Object[]{fkTableName, constraintName},
                () -> super.getDropConstraintStatement(fkTableName, constraintName));
    }

    @Override
    protected int getIdentifierMaxLength() {
        Object maxLength = invokeMethod(getDynamicGeneratorNN(), "getIdentifierMaxLength",
                new Object[0],
                () -> super.getIdentifierMaxLength());
        // Any non-Integer result, null included, becomes -1.
        return maxLength instanceof Integer ? (Integer) maxLength : -1;
    }

    @Override
    public boolean isDeleteTsInUniqueIndex() {
        Object value = invokeMethod(getDynamicGeneratorNN(), "isDeleteTsInUniqueIndex",
                new Object[0],
                () -> super.isDeleteTsInUniqueIndex());
        // A non-Boolean answer falls back to the inherited value rather than to false.
        return (value instanceof Boolean ? (Boolean) value : super.isDeleteTsInUniqueIndex());
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        Object types = GroovyUtils.getProperty(getDynamicGeneratorNN(), "noParameterTypes", null);
        // A missing or non-collection property yields an empty list.
        return types instanceof Collection ? (Collection<String>) types : Collections.emptyList();
    }

    @Override
    public String replaceDelimiter(String script) {
        return invokeStrMethod(getDynamicGeneratorNN(), "replaceDelimiter",
                new Object[]{script},
                () -> defaultReplaceDelimiter(script));
    }

    /**
     * Fails fast when no script was supplied, naming the database type and, for a custom type, the
     * folder it was loaded from; otherwise the message shows "<unknown>".
     */
    private GroovyObject getDynamicGeneratorNN() {
        if (dynamicGenerator == null) {
            DbType dbType = project.getMainDbProperties().getType();
            Path dbPath = null;
            if (dbType instanceof CustomDbType) {
                dbPath = ((CustomDbType) dbType).getContainsDir();
            }
            throw new IllegalStateException("DdlGenerator for '" + dbType.getId() +
                    "' DB not found or the file is invalid. Please check " +
                    (dbPath == null ? "<unknown> '" : dbPath.toAbsolutePath().toString()) + "' folder");
        }
        return dynamicGenerator;
    }

    public String defaultReplaceDelimiter(String script) {
        return super.replaceDelimiter(script);
    }

    /**
     * Called from the script through its delegate; the caller owns the returned connection and
     * must close it, as defaultGetDropColumnConstraintStatements does.
     */
    public Connection getConnection() {
        return dbManager.getConnection();
    }

    public String getDefaultSchema() {
        return DbManager.getDefaultSchema(project);
    }

    public String getProjectNamespace() {
        return project.getNamespace();
    }

    public String getMainDataStoreDatabaseName() {
        return project.getMainDbProperties().getDatabaseName();
    }

    /**
     * Null when the entity has no id type; otherwise any space in the id type's string form is
     * removed.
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
     * Compares with the project's platform version as the first operand and the given version as
     * the second, returning BaseProjectVersions.compare's result unchanged.
     */
    public int compareWithCurrentPlatformVersion(String platformVersion) {
        return BaseProjectVersions.compare(project.getBaseProjectsGroup().getPlatformVersion(), platformVersion);
    }

    /**
     * Lets the script show a message to the user by posting a notification event to the event
     * engine.
     */
    public void showNotification(String title, @Nullable String message) {
        eventEngine.post(new NotificationEvent(title, message));
    }
}
