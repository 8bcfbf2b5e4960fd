/*
 * Generates DDL by forwarding most hooks of AbstractDdlGenerator to a Groovy script object, after
 * the constructor copies the script's type maps, synonym groups and reserved keywords into fields.
 * Many overrides hand the script a method name, its arguments and a fallback, which is often a
 * public default* method that calls the superclass logic; others pass a null fallback. The
 * constructor also sets this instance as the script's "delegate" property, so the script can call
 * back into the default* methods and the helper methods at the end. Every script-backed method
 * first calls getDynamicGeneratorNN, which throws when no script was supplied. The field-backed
 * getters read only the constructor's copies and never touch the script.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.db.connection.DbManager;
import com.telsaria.studio.backend.schema.AttributeTypes;
import com.telsaria.studio.backend.schema.EntityDdlUtils;
import com.telsaria.studio.backend.schema.IdType;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.ScriptInvoker;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.ddl.DdlOptions;
import com.telsaria.studio.common.model.AttributeDescriptor;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ContainerDbType;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemporalType;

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

@SuppressWarnings("unused")
public class CustomDdlGenerator extends AbstractDdlGenerator {
    /**
     * Target of every script call; null when the generator was built without a script, in which
     * case each script-backed method throws through getDynamicGeneratorNN.
     */
    private GroovyObject dynamicGenerator;
    /**
     * Built from the script's reservedKeywords list in the constructor; without a script it stays
     * null, and getDbDialect then returns null.
     */
    private DbDialect customDbDialect;

    /**
     * These empty defaults are replaced by the script's properties in the constructor; without a
     * script they stay empty, so getJavaTypes and getTemporalTypes return empty maps.
     */
    private Map<String, String> javaTypes = new HashMap<>();
    private Map<String, String> temporalTypes = new HashMap<>();
    /**
     * Keyed by the current column type; each value lists the types that column may be converted
     * to, as read by isConvertibleType.
     */
    private Map<String, List<String>> convertibleTypes = new HashMap<>();
    private Map<String, String> defaultValues = new HashMap<>();
    /**
     * Each inner list is a group of SQL type names treated as the same type; getSqlTypeSynonyms
     * returns the first group that contains a given name.
     */
    private List<List<String>> mappingTypesSynonyms = new ArrayList<>();

    protected CustomDdlGenerator(Project project,
                                 DbSchemaManager schemaManager,
                                 EntityDdlUtils entityDdlUtils,
                                 DbManager dbManager,
                                 AppScope appScope,
                                 ProjectDbProperties projectDbProperties,
                                 EventBus eventBus,
                                 LocalizationManager localizationManager,
                                 @Nullable GroovyObject dynamicGenerator,
                                 DdlOptions ddlOptions) {
        // The superclass is set up first, so the fields it owns (project, dbManager and the rest)
        // exist before the script is given this instance as its delegate.
        super(project, schemaManager, entityDdlUtils, dbManager, appScope,
                projectDbProperties, eventBus, localizationManager, ddlOptions);
        this.dynamicGenerator = dynamicGenerator;

        if (dynamicGenerator != null) {
            // The raw casts are unchecked, so entries of the wrong type only fail later, where a
            // map value is read as a String or a List.
            javaTypes = (Map) dynamicGenerator.getProperty("types");
            temporalTypes = (Map) dynamicGenerator.getProperty("temporalTypes");
            convertibleTypes = (Map) dynamicGenerator.getProperty("convertibleTypes");
            defaultValues = (Map) dynamicGenerator.getProperty("defaultValues");
            mappingTypesSynonyms = (List) dynamicGenerator.getProperty("typeSynonyms");

            // The reservedKeywords property must be a non-null List, since the HashSet copy would
            // fail on null; repeated keywords collapse into one entry.
            Set<String> reservedWords = new HashSet<>((List) dynamicGenerator.getProperty("reservedKeywords"));
            customDbDialect = new ReservedWordsDbDialect(reservedWords);
            // Set last, after all reads, so the script receives a fully initialised generator;
            // through it the script can call the public methods of this class.
            dynamicGenerator.setProperty("delegate", this);
        }
    }

    @Override
    protected String generatePrimaryKey(ClassDescriptor entityClassDescriptor) {
        //noinspection Convert2MethodRef
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getPrimaryKeyStatement", new Object[]{entityClassDescriptor},
                () -> defaultGetPrimaryKeyStatement(entityClassDescriptor));
    }

    /**
     * A public wrapper is needed because neither the fallback lambda's caller nor the script can
     * invoke super on this object; the same pattern repeats for each default* method.
     */
    public String defaultGetPrimaryKeyStatement(ClassDescriptor classDescriptor) {
        return super.generatePrimaryKey(classDescriptor);
    }

    @Override
    public String generatePrimaryKeyConstraint(ClassDescriptor classDescriptor, boolean sameName) {
        //noinspection Convert2MethodRef
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getPrimaryKeyConstraintStatement", new Object[]{classDescriptor, sameName},
                () -> defaultGetPrimaryKeyConstraintStatement(classDescriptor, sameName));
    }

    public String defaultGetPrimaryKeyConstraintStatement(ClassDescriptor classDescriptor, boolean sameName) {
        return super.generatePrimaryKeyConstraint(classDescriptor, sameName);
    }

    @Override
    public String getPrimaryKeyDefinitionType(AttributeDescriptor attributeDescriptor) {
        //noinspection Convert2MethodRef
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getPrimaryOrForeignKeyType", new Object[]{attributeDescriptor},
                () -> defaultGetPrimaryOrForeignKeyType(attributeDescriptor));
    }

    public String defaultGetPrimaryOrForeignKeyType(AttributeDescriptor attributeDescriptor) {
        return super.getPrimaryKeyDefinitionType(attributeDescriptor);
    }

    @Override
    public String getPrimaryKeyDefinitionParams(AttributeDescriptor attributeDescriptor) {
        //noinspection Convert2MethodRef
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getPrimaryOrForeignKeyParams", new Object[]{attributeDescriptor},
                () -> defaultGetPrimaryOrForeignKeyParams(attributeDescriptor));
    }

    public String defaultGetPrimaryOrForeignKeyParams(AttributeDescriptor attributeDescriptor) {
        return super.getPrimaryKeyDefinitionParams(attributeDescriptor);
    }

    @Override
    public String getMappedType(ClassDescriptor entityDescriptor, AttributeDescriptor attribute) {
        // The superclass mapping always wins: if it yields a non-blank type, for example a mapped
        // varchar, the script's getColumnType is never asked.
        String mappedType = super.getMappedType(entityDescriptor, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }

        // Only a blank or null superclass result reaches the script; its fallback maps by the
        // attribute type's class name alone.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getColumnType", new Object[]{entityDescriptor, attribute},
                () -> defaultGetColumnType(attribute.getType().getClassName()));
    }

    /**
     * Throws rather than returning a blank type, so an unmapped class stops generation instead of
     * emitting a column with no SQL type.
     */
    public String defaultGetColumnType(String className) {
        String mappedValue = getMappedType(className);
        if (StringUtils.isNotBlank(mappedValue)) {
            return mappedValue;
        }
        throw new RuntimeException("Cannot map to SQL type:" + className);
    }

    @Override
    protected String generateDropIndex(String indexName, String tableName) {
        // The fallback calls super directly inside the lambda, so no default* wrapper exists for
        // the script to reuse here.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getDropIndexStatement", new Object[]{indexName, tableName},
                () -> super.generateDropIndex(indexName, tableName));
    }

    @Override
    public Integer getMaxVarcharLength(String dbType) {
        // Uses invokeForResult rather than invoke, and the fallback supplies the superclass limit
        // for the given database type.
        return ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getMaxVarcharLength", new Object[]{dbType},
                () -> super.getMaxVarcharLength(dbType));
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String type) {
        // The fallback scans the synonym groups in order and returns the matching group itself; a
        // type found in no group yields a new empty list.
        return ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getColumnTypeSynonyms", new Object[]{type},
                () -> {
                    // Example: with groups [["int","integer"],["text","clob"]], a type of
                    // "integer" returns ["int","integer"], and "clob" returns the second group.
                    for (Collection group : mappingTypesSynonyms) {
                        if (group.contains(type)) {
                            return group;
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
     * Returns the script property unchanged, with no copy; a null result becomes an immutable
     * empty list.
     */
    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "automaticallyGeneratedTypes", (Object) null);
        // A non-List result fails here with ClassCastException; element types are not checked.
        return result == null ? Collections.emptyList() : (List<String>) result;
    }

    @Override
    public String getDefaultValue(String javaType) {
        // A plain map lookup with no script call; a Java type with no entry yields null.
        return defaultValues.get(javaType);
    }

    @Override
    protected String processDbColumnForAddScript(String columnDefinition) {
        //noinspection Convert2MethodRef
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "prepareColumnForAddScript", new Object[]{columnDefinition},
                () -> defaultPrepareColumnForAddScript(columnDefinition));
    }

    public String defaultPrepareColumnForAddScript(String columnDefinition) {
        return super.processDbColumnForAddScript(columnDefinition);
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, AttributeType type, boolean mandatory) {
        // Shares the script method name getAddColumnStatement with the descriptor-based overload
        // further down; this one passes table name, column name, type and mandatory flag, so the
        // script must tell the two apart by their arguments.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getAddColumnStatement", new Object[]{tableName, columnName, type, mandatory},
                () -> super.generateAddColumn(tableName, columnName, type, mandatory));
    }

    @Override
    protected Collection<ConstraintInfo> getDropTableConstraintNames(DatabaseMetaData metaData, String ownerName, String tableName) {
        // The fallback returns null on purpose, so a script that gives no answer falls through to
        // the superclass lookup two lines down.
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getDropTableConstraintNames", new Object[]{metaData, ownerName, tableName},
                () -> null);

        if (result == null) {
            return super.getDropTableConstraintNames(metaData, ownerName, tableName);
        }
        // Any non-null result that is not a Collection is treated as a script error rather than
        // ignored.
        if (!(result instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " + result.getClass());
        }
        // A LinkedHashSet keeps the order in which the script listed the constraints.
        LinkedHashSet<ConstraintInfo> constraintNames = new LinkedHashSet<>();
        for (Object data : ((Collection) result)) {
            // Entries that are not maps are skipped without error; each map must use the keys read
            // by convertToConstraintInfo.
            if (data instanceof Map) {
                constraintNames.add(convertToConstraintInfo((Map) data));
            }
        }
        return constraintNames;
    }

    /**
     * Not used as a fallback above; it exposes the superclass lookup to the script reduced to
     * constraint names only, dropping table and column names.
     */
    public Collection<String> defaultGetDropTableConstraintNames(DatabaseMetaData metaData, String ownerName, String tableName) {
        return super.getDropTableConstraintNames(metaData, ownerName, tableName).stream()
                .map(ci -> ci.name)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String ownerName, String tableName, @Nullable String columnName) {
        // A null result is rejected like any other non-Collection, so the script must return an
        // empty collection when nothing has to be dropped.
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getColumnIndexNames", new Object[]{metaData, ownerName, tableName, columnName},
                () -> defaultGetColumnIndexNames(metaData, ownerName, tableName, columnName));
        if (result instanceof Collection) {
            return (Collection<String>) result;
        }
        throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " + (result == null ? "null" : result.getClass()));
    }

    /**
     * The SQLException is rethrown unchecked, so callers need not handle a checked exception; the
     * columnName may be null and is passed on unchanged.
     */
    public Collection<String> defaultGetColumnIndexNames(DatabaseMetaData metaData, String ownerName, String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnIndexNames(metaData, ownerName, tableName, columnName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData metaData, String ownerName, String tableName, @Nullable String columnName) {
        // Same contract as the index lookup above: the result must be a Collection, and null
        // throws IllegalStateException.
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getColumnConstraintNames", new Object[]{metaData, ownerName, tableName, columnName},
                () -> defaultGetColumnConstraintNames(metaData, ownerName, tableName, columnName));
        if (result instanceof Collection) {
            return (Collection<String>) result;
        }
        throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " + (result == null ? "null" : result.getClass()));
    }

    public Collection<String> defaultGetColumnConstraintNames(DatabaseMetaData metaData, String ownerName, String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnConstraintNames(metaData, ownerName, tableName, columnName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DdlScript generateDropColumn(String tableName, String columnName) {
        // The drop statement has a null fallback, so a script without getDropColumnStatement
        // leaves the script's code null.
        String code = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getDropColumnStatement", new Object[]{tableName, columnName}, (String) null);

        // Without a script answer, the constraint statements come from
        // defaultGetDropColumnConstraintStatements, which queries the live database.
        List<String> constraints = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getDropColumnConstraintStatements", new Object[]{tableName, columnName},
                () -> defaultGetDropColumnConstraintStatements(tableName, columnName));

        // A null list means no extra statements; otherwise each string becomes a DROP statement,
        // keeping the list order.
        List<DdlStatement> statements = constraints == null
                ? Collections.emptyList()
                : constraints.stream()
                .map(ds -> new DdlStatement(DropAction.DROP, ds))
                .collect(Collectors.toList());

        return new DdlScript(code, statements);
    }

    public List<String> defaultGetDropColumnConstraintStatements(String tableName, String columnName) {
        List<String> result = new ArrayList<>();
        // The connection is closed when the block ends, even when a lookup throws.
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String ownerName = getDefaultSchema();

            // Goes through the overridable lookups, so the script's getColumnIndexNames and
            // getColumnConstraintNames hooks apply here as well; indexes are listed before
            // constraints.
            for (String indexName : getDropColumnIndexNames(metaData, ownerName, tableName, columnName)) {
                // Example: index IDX_A on table T gives "drop index IDX_A on T ^" followed by a
                // newline.
                result.add(String.format("drop index %s on %s ^\n", indexName, tableName));
            }

            for (String constraintName : getDropColumnConstraintNames(metaData, ownerName, tableName, columnName)) {
                // Constraint names are upper-cased before the drop statement is built, so a name
                // such as fk_a becomes FK_A.
                result.add(getDropConstraintStatement(tableName, constraintName.toUpperCase()));
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing key leaves that field null; a value that is not a String throws
     * ClassCastException.
     */
    private ConstraintInfo convertToConstraintInfo(Map data) {
        ConstraintInfo ci = new ConstraintInfo();
        ci.name = (String) data.get("constraintName");
        ci.tableName = (String) data.get("fkTableName");
        ci.columnName = (String) data.get("fkColumnName");
        return ci;
    }

    private DdlScript convertToGeneratedScript(Map data, DropAction dropAction) {
        String code = (String) data.get("code");
        String constraint = (String) data.get("constraint");
        return new DdlScript(code, new DdlStatement(dropAction, constraint));
    }

    @Override
    public String generateRenameTable(String oldTableName, String newTableName) {
        // No fallback: without a script answer the rename statement is null.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getRenameTableSatement", new Object[]{oldTableName, newTableName}, (String) null);
    }

    @Override
    public String generateRenameColumn(String table, String oldColumnName, String newColumnName) {
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getRenameColumnStatement", new Object[]{table, oldColumnName, newColumnName}, (String) null);
    }

    /**
     * The start and increment values reach the script as boxed Long values.
     */
    @Override
    public String generateSequence(String name, long start, long increment) {
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getCreateSequenceStatement", new Object[]{name, start, increment}, (String) null);
    }

    @Override
    public String sequenceExistsSql(String name) {
        // The script supplies both the existence query and the delete statement; each has a null
        // fallback.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getSequenceExistsStatement", new Object[]{name}, (String) null);
    }

    @Override
    public String deleteSequenceSql(String name) {
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getDeleteSequenceStatement", new Object[]{name}, (String) null);
    }

    @Override
    public DbDialect getDbDialect() {
        // Returns the dialect built from the script's reserved keywords; no script call happens
        // here.
        return customDbDialect;
    }

    @Override
    protected String getParams(ClassDescriptor entityClassDescriptor, AttributeDescriptor attributeDescriptor, boolean nullable) {
        // Id and class attributes take their parameters from the primary/foreign key hook, so they
        // never reach the script's getColumnParameters.
        if (attributeDescriptor.isId() || attributeDescriptor.isClass()) {
            return getPrimaryKeyDefinitionParams(attributeDescriptor);
        }
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getColumnParameters", new Object[]{entityClassDescriptor, attributeDescriptor, nullable},
                (String) null);
    }

    @Override
    protected DdlScript generateDropTable(DatabaseMetaData metaData, String ownerName, String tableName) {
        // Unlike dropping a column, dropping a table has no default for the constraint statements:
        // a null answer means the script emits none.
        String code = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getDropTableStatement", new Object[]{metaData, ownerName, tableName}, (String) null);

        List<String> constraints = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getDropTableConstraintStatements", new Object[]{metaData, ownerName, tableName}, (String) null);

        List<DdlStatement> statements = constraints == null
                ? Collections.emptyList()
                : constraints.stream()
                .map(ds -> new DdlStatement(DropAction.DROP, ds))
                .collect(Collectors.toList());

        return new DdlScript(code, statements);
    }

    @Override
    protected String generateAddColumn(ClassDescriptor entityClassDescriptor,
                                       AttributeDescriptor attributeDescriptor,
                                       String notNullParam) {
        // The descriptor-based overload of getAddColumnStatement; it receives the entity, the
        // attribute and the prepared not-null fragment.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getAddColumnStatement",
                new Object[]{entityClassDescriptor, attributeDescriptor, notNullParam}, (String) null);
    }

    @Override
    protected String generateAlterColumnTypeWithLength(ClassDescriptor entityClassDescriptor,
                                                       AttributeDescriptor attributeDescriptor,
                                                       String notNullParam, @Nullable String length) {
        // Length may be null; it is passed to the script unchanged, and there is no fallback.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getAlterColumnStringLengthStatement", new Object[]{entityClassDescriptor,
                        attributeDescriptor, notNullParam, length}, (String) null);
    }

    @Override
    protected String generateAlterColumnDecimal(ClassDescriptor entityClassDescriptor,
                                                AttributeDescriptor attributeDescriptor,
                                                String notNullParam, @Nullable String precisionScale) {
        // Precision and scale arrive as one nullable string, passed on unchanged.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getAlterColumnDecimalParamsStatement", new Object[]{entityClassDescriptor,
                        attributeDescriptor, notNullParam, precisionScale}, (String) null);
    }

    @Override
    protected String generateAlterColumnType(ClassDescriptor entityClassDescriptor,
                                             AttributeDescriptor attributeDescriptor,
                                             String notNullParam, @Nullable String columnName) {
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getAlterColumnTypeStatement", new Object[]{entityClassDescriptor,
                        attributeDescriptor, notNullParam, columnName}, (String) null);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(ClassDescriptor entityClassDescriptor,
                                                           AttributeDescriptor attributeDescriptor,
                                                           @Nullable String sqlType) {
        // Shares the script name getAlterColumnMandatoryStatement with the next overload: this one
        // passes two descriptors and a nullable SQL type.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getAlterColumnMandatoryStatement", new Object[]{entityClassDescriptor,
                        attributeDescriptor, sqlType}, (String) null);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName,
                                                  String sqlType, boolean mandatory) {
        // This overload passes table name, column name, SQL type and the mandatory flag, four
        // arguments against three above.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getAlterColumnMandatoryStatement", new Object[]{tableName, columnName, sqlType, mandatory}, (String) null);
    }

    @Override
    protected String getLongIdentityType() {
        // An empty argument array is passed, so the script method takes no parameters.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(), "getLongIdentityType", new Object[0], (String) null);
    }

    @Override
    protected String getIntegerIdentityType() {
        return ScriptInvoker.invoke(getDynamicGeneratorNN(), "getIntegerIdentityType", new Object[0], (String) null);
    }

    @Override
    protected boolean isConvertibleType(String newType, String type) {
        // The lookup is keyed by the old type. Example: with {"varchar": ["text"]},
        // isConvertibleType("text", "varchar") is true, while isConvertibleType("varchar", "text")
        // is false unless text has its own entry.
        List<String> supportedTypes = convertibleTypes.get(type);
        return supportedTypes != null && supportedTypes.contains(newType);
    }

    @Override
    protected boolean precisionChanged(AttributeDescriptor attributeDescriptor,
                                       int precision, String tableName) {
        // Only BigDecimal attributes are compared; every other type reports no change without
        // asking the script.
        if (attributeDescriptor.getType() != DataType.BigDecimal) {
            return false;
        }
        // The descriptor's precision comes first, the precision argument second; with the null
        // fallback a missing answer counts as unchanged.
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "isPrecisionDifferent", new Object[]{attributeDescriptor.getPrecision(), precision, tableName}, (String) null);
        // Only Boolean.TRUE counts as a change; any other value, including a truthy non-Boolean,
        // counts as none.
        return result instanceof Boolean && Boolean.TRUE.equals(result);
    }

    @Override
    protected boolean scaleChanged(ClassDescriptor entityClassDescriptor,
                                   AttributeDescriptor attributeDescriptor,
                                   int scale, String tableName) {
        if (attributeDescriptor.getType() != DataType.BigDecimal) {
            return false;
        }
        // The descriptor's scale is passed as the first argument, which defaultIsScaleDifferent
        // receives as scaleInDb.
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "isScaleDifferent", new Object[]{attributeDescriptor.getScale(), scale, tableName},
                () -> defaultIsScaleDifferent(attributeDescriptor.getScale(), scale, tableName));
        return result instanceof Boolean && Boolean.TRUE.equals(result);
    }

    /**
     * Examples: (2, 4) gives true; (2, 2) gives false; (0, -84) gives true; (2, -90) gives false.
     */
    public boolean defaultIsScaleDifferent(int scaleInDb, int newScale, String tableName) {
        // a new scale of -84 or below only counts as a change when the other scale is 0
        return newScale != scaleInDb && (newScale > -84 || scaleInDb == 0);
    }

    @Override
    public boolean typeChanged(AttributeDescriptor attributeDescriptor, String type, String dbType, int valueLength) {
        // The script receives dbType before type, while the method takes type first; the fallback
        // keeps the script's order.
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "isTypeDifferent", new Object[]{attributeDescriptor, dbType, type, valueLength},
                () -> defaultIsTypeDifferent(attributeDescriptor, dbType, type, valueLength));
        return result instanceof Boolean && Boolean.TRUE.equals(result);
    }

    /**
     * Example: with the group ["int","integer"], a type of "integer" against a dbType of "int" is
     * not a change.
     */
    public boolean defaultIsTypeDifferent(AttributeDescriptor attributeDescriptor, String dbType, String type, int valueLength) {
        return !getSqlTypeSynonyms(type).contains(dbType);
    }

    @Nullable
    @Override
    public TemporalType getTemporalType(String dbType) {
        // The script answers with a temporal type id string, which TemporalType.fromId turns back
        // into the enum.
        return TemporalType.fromId(ScriptInvoker.invoke(getDynamicGeneratorNN(), "getTemporalType",
                new Object[]{dbType}, () -> defaultGetTemporalType(dbType)));
    }

    /**
     * Converts the superclass enum back to its id so the fallback returns the same string shape as
     * the script; null stays null.
     */
    public String defaultGetTemporalType(String dbType) {
        TemporalType temporalType = super.getTemporalType(dbType);
        return temporalType == null ? null : temporalType.getId();
    }

    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        // Also called by defaultGetDropColumnConstraintStatements, so a script override changes
        // column drops as well.
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "getDropConstraintStatement", new Object[]{tableName, constraintName},
                () -> super.getDropConstraintStatement(tableName, constraintName));
    }

    @Override
    protected int getIdentifierMaxLength() {
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "getIdentifierMaxLength", new Object[0],
                () -> super.getIdentifierMaxLength());
        // Only an Integer is accepted; any other result, including a Long, yields -1.
        return result instanceof Integer ? (int) result : -1;
    }

    @Override
    public boolean isDeleteTsInUniqueIndex() {
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "isDeleteTsInUniqueIndex", new Object[0],
                () -> super.isDeleteTsInUniqueIndex());
        // A non-Boolean result falls back to the superclass value, which is computed a second time
        // here.
        return result instanceof Boolean ? (Boolean) result : super.isDeleteTsInUniqueIndex();
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Called with a single null argument, like automaticallyGeneratedTypes; a non-Collection
        // result becomes an empty list.
        Object result = ScriptInvoker.invokeForResult(getDynamicGeneratorNN(),
                "noParameterTypes", (Object) null);
        return result instanceof Collection ? (Collection<String>) result : Collections.emptyList();
    }

    @Override
    public String replaceDelimiter(String originName) {
        //noinspection Convert2MethodRef
        return ScriptInvoker.invoke(getDynamicGeneratorNN(),
                "replaceDelimiter", new Object[]{originName},
                () -> defaultReplaceDelimiter(originName));
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        //noinspection Convert2MethodRef
        return ScriptInvoker.invoke(getDynamicGeneratorNN(), "generateImportInitScript", new Object[0],
                () -> super.generateImportInitScript(metaData, dbProperties));
    }

    @Override
    protected String getUnusedPostfix() {
        //noinspection Convert2MethodRef
        return ScriptInvoker.invoke(getDynamicGeneratorNN(), "getUnusedPostfix",
                new Object[0], () -> super.getUnusedPostfix());
    }

    /**
     * Called at the start of each script-backed method, so a missing script surfaces on first use,
     * not during construction.
     */
    private GroovyObject getDynamicGeneratorNN() {
        if (dynamicGenerator == null) {
            // The message names the main database type, and its containing folder when the type is
            // a ContainerDbType; otherwise it reads <unknown>.
            DbType dbType = project.getMainDbProperties().getType();
            Path containsDir = null;
            if (dbType instanceof ContainerDbType) {
                containsDir = ((ContainerDbType) dbType).getContainsDir();
            }
            throw new IllegalStateException("DdlGenerator for '" + dbType.getId() + "' DB not found or the file is invalid. " +
                    "Please check " + (containsDir == null ? "<unknown> '" : containsDir.toAbsolutePath().toString()) +
                    "' folder");
        }
        return dynamicGenerator;
    }

    // methods available to the dynamic generator through its delegate

    public String defaultReplaceDelimiter(String originName) {
        return super.replaceDelimiter(originName);
    }

    /**
     * The one caller in this class closes the returned connection with try-with-resources.
     */
    public Connection getConnection() {
        return dbManager.getConnection();
    }

    public String getDefaultSchema() {
        return DbSchemaManager.getDefaultSchema(project);
    }

    public String getProjectNamespace() {
        return project.getNamespace();
    }

    public String getMainDataStoreDatabaseName() {
        return project.getMainDbProperties().getDatabaseName();
    }

    public String getIdType(ClassDescriptor entityDescriptor) {
        IdType idType = AttributeTypes.getIdType(entityDescriptor);
        // Spaces are removed from the id type's text form, so "A B" becomes "AB"; an entity with
        // no id type yields null.
        return idType == null ? null : idType.toString().replace(" ", "");
    }

    public AttributeDescriptor getIdAttribute(ClassDescriptor entityDescriptor) {
        // Delegates to requireIdAttribute, so an entity without an id attribute is handled there
        // rather than returning null here.
        return EntityDdlUtils.requireIdAttribute(entityDescriptor);
    }

    public int compareWithCurrentPlatformVersion(String versionToCompare) {
        String currentVersion = project.getBaseProjectsGroup().getPlatformVersion();
        // The current platform version is the first argument, so the sign of the result follows
        // VersionUtils' ordering of current against the given version.
        return VersionUtils.compareVersions(currentVersion, versionToCompare);
    }

    public void showNotification(String caption, @Nullable String description) {
        // Posts a NotificationEvent with the caption and the optional description; null
        // descriptions are passed as they are.
        eventEngine.post(new NotificationEvent(caption, description));
    }
}
