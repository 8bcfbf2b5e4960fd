/*
 * Adapts the shared DDL generation of AbstractDdlGenerator to a database whose dialect is
 * described by a Groovy script object. Most overrides forward to a named script method through
 * GroovyUtils and hand it the inherited behaviour as a fallback supplier. The "Required" calls
 * pass no fallback, so the script must supply those statements itself. Type maps, synonyms,
 * defaults and reserved keywords are read once from script properties in the constructor and
 * served from fields afterwards. The script receives this instance as its delegate, and the public
 * default* methods and helper accessors give it the inherited results and project data without
 * going back through the overrides that would call the script again.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.model.CustomDbType;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.TemporalType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.GroovyUtils;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import groovy.lang.GroovyObject;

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

@SuppressWarnings("unchecked")
public class CustomDdlGenerator extends AbstractDdlGenerator {

    /**
     * Script object that supplies the dialect; may be null, in which case every method that goes
     * through getDynamicGeneratorNN throws IllegalStateException, while the field-backed getters
     * still answer from their initial values.
     */
    private GroovyObject dynamicGenerator;
    /**
     * Built only in the constructor from the script's reserved keywords, so it stays unset when no
     * script is given.
     */
    private DbDialect customDbDialect;

    /**
     * These lookups start empty and are replaced wholesale by the script's properties; the
     * constructor assigns the returned maps and lists as they are.
     */
    private Map<String, String> javaTypes = new HashMap<>();
    private Map<String, String> temporalTypes = new HashMap<>();
    private Map<String, List<String>> convertibleTypes = new HashMap<>();
    private Map<String, String> defaultValues = new HashMap<>();
    /**
     * Each inner list is one group of SQL type names treated as equivalent, searched in order by
     * getSqlTypeSynonyms.
     */
    private List<List<String>> mappingTypesSynonyms = new ArrayList<>();

    /**
     * The casts below check only the raw Map or List type; element types are not checked until
     * values are read, so a badly typed script value fails later, where it is used.
     */
    protected CustomDdlGenerator(Project project, DbManager dbManager, DdlLoader ddlLoader, @Nullable GroovyObject dynamicGenerator, StudioProject studioProject) {
        super(project, dbManager, ddlLoader, studioProject);

        this.dynamicGenerator = dynamicGenerator;

        if (dynamicGenerator != null) {
            javaTypes = (Map<String, String>) dynamicGenerator.getProperty("types");
            temporalTypes = (Map<String, String>) dynamicGenerator.getProperty("temporalTypes");
            convertibleTypes = (Map<String, List<String>>) dynamicGenerator.getProperty("convertibleTypes");
            defaultValues = (Map<String, String>) dynamicGenerator.getProperty("defaultValues");
            mappingTypesSynonyms = (List<List<String>>) dynamicGenerator.getProperty("typeSynonyms");

            List<String> reservedKeywords = (List<String>) dynamicGenerator.getProperty("reservedKeywords");

            // The keyword list is copied into a set, so a null reservedKeywords value makes this
            // throw NullPointerException.
            Set<String> keywords = new HashSet<>(reservedKeywords);

            customDbDialect = new CustomDbDialect(keywords);

            //set delegate to CustomDdlGenerator instance
            dynamicGenerator.setProperty("delegate", this);
        }
    }

    /**
     * Asks the script's getPrimaryKeyStatement first; the lambda hands GroovyUtils the inherited
     * statement as the fallback.
     */
    @Override
    protected String generatePrimaryKey(Entity entity) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getPrimaryKeyStatement",
                new Object[]{entity}, () -> defaultGetPrimaryKeyStatement(entity));
    }

    /**
     * Public so the script, which holds this instance as its delegate, can reach the inherited
     * statement; calling generatePrimaryKey instead would re-enter the script.
     */
    public String defaultGetPrimaryKeyStatement(Entity entity) {
        return super.generatePrimaryKey(entity);
    }

    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean quote) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getPrimaryKeyConstraintStatement",
                new Object[]{entity, quote}, () -> defaultGetPrimaryKeyConstraintStatement(entity, quote));
    }

    /**
     * Same pattern as defaultGetPrimaryKeyStatement: exposes the inherited constraint text to the
     * script without re-entering it.
     */
    public String defaultGetPrimaryKeyConstraintStatement(Entity entity, boolean quote) {
        return super.generatePrimaryKeyConstraint(entity, quote);
    }

    /**
     * The script method looked up is getPrimaryOrForeignKeyType; here it is asked with the primary
     * key attribute alone.
     */
    @Override
    public String getPrimaryKeyDefinitionType(EntityAttribute attribute) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getPrimaryOrForeignKeyType",
                new Object[]{attribute}, () -> defaultGetPrimaryOrForeignKeyType(attribute));
    }

    public String defaultGetPrimaryOrForeignKeyType(EntityAttribute attribute) {
        return super.getPrimaryKeyDefinitionType(attribute);
    }

    /**
     * Reached from getParams for id and class attributes as well, so a script override changes
     * those columns' parameters too.
     */
    @Override
    public String getPrimaryKeyDefinitionParams(EntityAttribute attribute) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getPrimaryOrForeignKeyParams",
                new Object[]{attribute}, () -> defaultGetPrimaryOrForeignKeyParams(attribute));
    }

    public String defaultGetPrimaryOrForeignKeyParams(EntityAttribute attribute) {
        return super.getPrimaryKeyDefinitionParams(attribute);
    }

    /**
     * The inherited mapping wins whenever it yields a non-blank type; only a blank or null result
     * reaches the script's getColumnType, whose fallback maps by the datatype's class name.
     */
    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }

        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getColumnType",
                new Object[]{entity, attribute}, () -> defaultGetColumnType(attribute.getType().getClassName()));
    }

    /**
     * Uses the inherited name-based lookup; a blank result is not allowed to fall through, so an
     * unmappable datatype stops generation with a RuntimeException naming it.
     */
    public String defaultGetColumnType(String datatypeName) {
        String mappedType = getMappedType(datatypeName);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }

        throw new RuntimeException("Cannot map to SQL type:" + datatypeName);
    }

    @Override
    protected String generateDropIndex(String indexName, String tableName) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getDropIndexStatement",
                new Object[]{indexName, tableName}, () -> super.generateDropIndex(indexName, tableName));
    }

    /**
     * The result is cast to Integer, so a script returning another numeric type such as Long fails
     * here with ClassCastException.
     */
    @Override
    public Integer getMaxVarcharLength(String datatypeId) {
        return (Integer) GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getMaxVarcharLength",
                new Object[]{datatypeId}, () -> super.getMaxVarcharLength(datatypeId));
    }

    /**
     * The fallback returns the first synonym group containing the type, the type itself included;
     * e.g. with groups [[varchar, varchar2], [int, integer]], "integer" yields [int, integer], and
     * an unlisted type yields an empty list.
     */
    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        return (Collection<String>) GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getColumnTypeSynonyms",
                new Object[]{sqlType}, () -> {
                    for (Collection<String> synonyms : mappingTypesSynonyms) {
                        if (synonyms.contains(sqlType)) {
                            return synonyms;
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
     * A null property value means no automatically generated types; any other value must be a List
     * or the cast fails.
     */
    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        Object automaticallyGeneratedTypes = GroovyUtils.getProperty(getDynamicGeneratorNN(), "automaticallyGeneratedTypes", null);
        return automaticallyGeneratedTypes == null ? Collections.emptyList() : (List<String>) automaticallyGeneratedTypes;
    }

    /**
     * Plain lookup, so types without an entry get null.
     */
    @Override
    public String getDefaultValue(String type) {
        return defaultValues.get(type);
    }

    @Override
    protected String processDbColumnForAddScript(String column) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "prepareColumnForAddScript",
                new Object[]{column}, () -> defaultPrepareColumnForAddScript(column));
    }

    /**
     * Public so the script can reuse the inherited column preparation while adding its own
     * changes.
     */
    public String defaultPrepareColumnForAddScript(String column) {
        return super.processDbColumnForAddScript(column);
    }

    /**
     * This overload and the entity-based generateAddColumn both call a script method named
     * getAddColumnStatement, with four and three arguments, so the script must provide both
     * arities if both paths are used.
     */
    @Override
    public String generateAddColumn(String table, String column, Datatype type, boolean notNull) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getAddColumnStatement",
                new Object[]{table, column, type, notNull}, () -> super.generateAddColumn(table, column, type, notNull));
    }

    /**
     * A null result, including the fallback's own null, sends the request to the inherited lookup;
     * otherwise the script must return a Collection.
     */
    @Override
    protected Collection<ConstraintInfo> getDropTableConstraintNames(DatabaseMetaData metaData, String schema, String tableName) {
        Object constraintNamesObj = GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getDropTableConstraintNames",
                new Object[]{metaData, schema, tableName}, () -> null);

        if (constraintNamesObj == null) {
            return super.getDropTableConstraintNames(metaData, schema, tableName);
        }

        if (!(constraintNamesObj instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " + constraintNamesObj.getClass());
        }

        Collection<ConstraintInfo> constraintNames = new LinkedHashSet<>();

        // Only Map elements are converted, using the keys constraintName, fkTableName and
        // fkColumnName; elements of any other type are skipped silently. The LinkedHashSet keeps
        // the script's order.
        for (Object nameObject : (Collection) constraintNamesObj) {
            if (nameObject instanceof Map) {
                Map infoMap = (Map) nameObject;
                ConstraintInfo constraintInfo = convertToConstraintInfo(infoMap);
                constraintNames.add(constraintInfo);
            }
        }

        return constraintNames;
    }

    /**
     * Gives the script just the names from the inherited lookup, dropping the foreign-key table
     * and column details.
     */
    public Collection<String> defaultGetDropTableConstraintNames(DatabaseMetaData metaData, String schema, String tableName) {
        Collection<ConstraintInfo> constraintNames = super.getDropTableConstraintNames(metaData, schema, tableName);

        return constraintNames.stream()
                .map(cm -> cm.constraintName)
                .collect(Collectors.toList());
    }

    /**
     * Unlike the table variant, a null answer is not passed on to the inherited lookup: null or
     * any non-Collection result is rejected with IllegalStateException.
     */
    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) {
        Object indexNames = GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getColumnIndexNames",
                new Object[]{metaData, schema, tableName, columnName},
                () -> defaultGetColumnIndexNames(metaData, schema, tableName, columnName));

        if (!(indexNames instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " + (indexNames == null ? "null" : indexNames.getClass()));
        }

        return (Collection<String>) indexNames;
    }

    /**
     * The inherited lookup throws SQLException, which the fallback supplier cannot pass on, so it
     * is wrapped in an unchecked RuntimeException.
     */
    public Collection<String> defaultGetColumnIndexNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnIndexNames(metaData, schema, tableName, columnName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) {
        Object constraintNames = GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getColumnConstraintNames",
                new Object[]{metaData, schema, tableName, columnName},
                () -> defaultGetColumnConstraintNames(metaData, schema, tableName, columnName));

        if (!(constraintNames instanceof Collection)) {
            throw new IllegalStateException("Incorrect return type. Expected: java.util.Collection, Actual: " + (constraintNames == null ? "null" : constraintNames.getClass()));
        }

        return (Collection<String>) constraintNames;
    }

    /**
     * Same wrapping as defaultGetColumnIndexNames, for the column's constraint names.
     */
    public Collection<String> defaultGetColumnConstraintNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) {
        try {
            return super.getDropColumnConstraintNames(metaData, schema, tableName, columnName);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The drop statement itself must come from the script; the accompanying statements may come
     * from the script or from defaultGetDropColumnConstraintStatements, and each becomes a DROP
     * constraint script, with a null list treated as none.
     */
    @Override
    public GeneratedScript generateDropColumn(String tableName, String columnName) {
        String dropStatement = (String) GroovyUtils.invokeRequiredMethod(getDynamicGeneratorNN(), "getDropColumnStatement",
                new Object[]{tableName, columnName}, null);

        List<String> constraintsStatements = (List<String>) GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getDropColumnConstraintStatements",
                new Object[]{tableName, columnName},
                () -> defaultGetDropColumnConstraintStatements(tableName, columnName));

        List<DdlGenerator.ConstraintScript> constraints = constraintsStatements == null ? Collections.emptyList() :
                constraintsStatements.stream()
                        .map(code -> new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP, code))
                        .collect(Collectors.toList());

        return new GeneratedScript(dropStatement, constraints);
    }

    /**
     * Opens a connection that the try block closes, then collects index drops before constraint
     * drops. It calls the overridable name lookups, so script overrides of getColumnIndexNames and
     * getColumnConstraintNames apply here too.
     */
    public List<String> defaultGetDropColumnConstraintStatements(String tableName, String columnName) {
        List<String> constraints = new ArrayList<>();

        try (Connection connection = getConnection()) {

            DatabaseMetaData metaData = connection.getMetaData();
            String schema = getDefaultSchema();

            for (String indexName : getDropColumnIndexNames(metaData, schema, tableName, columnName)) {
                // Index drops use a fixed "drop index ... on ..." form ending with the ^ statement
                // delimiter rather than a script method.
                constraints.add(String.format("drop index %s on %s ^\n", indexName, tableName));
            }

            for (String constraintName : getDropColumnConstraintNames(metaData, schema, tableName, columnName)) {
                // Names are upper-cased before the statement is built through
                // getDropConstraintStatement, which the script may itself override.
                constraintName = constraintName.toUpperCase();
                constraints.add(getDropConstraintStatement(tableName, constraintName));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return constraints;
    }

    private ConstraintInfo convertToConstraintInfo(Map infoMap) {
        ConstraintInfo constraintInfo = new ConstraintInfo();
        constraintInfo.constraintName = (String) infoMap.get("constraintName");
        constraintInfo.fkTableName = (String) infoMap.get("fkTableName");
        constraintInfo.fkColumnName = (String) infoMap.get("fkColumnName");
        return constraintInfo;
    }

    /**
     * Reads the keys code and constraint and pairs the statement with a single constraint script
     * of the given action.
     */
    private GeneratedScript convertToGeneratedScript(Map infoMap, DdlGenerator.ScriptAction action) {
        String code = (String) infoMap.get("code");
        String constraint = (String) infoMap.get("constraint");
        return new GeneratedScript(code, new DdlGenerator.ConstraintScript(action, constraint));
    }

    /**
     * No fallback: the script must define a method named exactly getRenameTableSatement.
     */
    @Override
    public String generateRenameTable(String oldTableName, String newTableName) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getRenameTableSatement",
                new Object[]{oldTableName, newTableName}, null);
    }

    @Override
    public String generateRenameColumn(String tableName, String oldColumnName, String newColumnName) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getRenameColumnStatement",
                new Object[]{tableName, oldColumnName, newColumnName}, null);
    }

    /**
     * Sequence creation, the existence check and deletion all require script methods; none of them
     * has an inherited fallback.
     */
    @Override
    public String generateSequence(String sequenceName, long startValue, long increment) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getCreateSequenceStatement",
                new Object[]{sequenceName, startValue, increment}, null);
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getSequenceExistsStatement",
                new Object[]{sequenceName}, null);
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getDeleteSequenceStatement",
                new Object[]{sequenceName}, null);
    }

    @Override
    public DbDialect getDbDialect() {
        return customDbDialect;
    }

    /**
     * Id attributes and attributes for which isClass holds take the key parameters path, which the
     * script can override through getPrimaryOrForeignKeyParams; all other columns need the
     * script's getColumnParameters.
     */
    @Override
    protected String getParams(Entity entity, EntityAttribute attr, boolean hasPK) {
        if (attr.isId() || attr.isClass()) {
            return getPrimaryKeyDefinitionParams(attr);
        }

        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getColumnParameters",
                new Object[]{entity, attr, hasPK}, null);
    }

    /**
     * Both the drop statement and its constraint statements are required script methods here,
     * unlike generateDropColumn, where constraints have a default; a null list still means no
     * constraint scripts.
     */
    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData, String schema, String tableName) {
        String dropStatement = (String) GroovyUtils.invokeRequiredMethod(getDynamicGeneratorNN(), "getDropTableStatement",
                new Object[]{metaData, schema, tableName}, null);

        List<String> constraintsStatements = (List<String>) GroovyUtils.invokeRequiredMethod(getDynamicGeneratorNN(), "getDropTableConstraintStatements",
                new Object[]{metaData, schema, tableName}, null);

        List<DdlGenerator.ConstraintScript> constraints = constraintsStatements == null ? Collections.emptyList() :
                constraintsStatements.stream()
                        .map(code -> new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP, code))
                        .collect(Collectors.toList());

        return new GeneratedScript(dropStatement, constraints);
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attr, String dbType) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAddColumnStatement",
                new Object[]{entity, attr, dbType}, null);
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attr, String dbType, @Nullable String nullableStatement) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnStringLengthStatement",
                new Object[]{entity, attr, dbType, nullableStatement}, null);
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attr, String dbType, @Nullable String nullableStatement) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnDecimalParamsStatement",
                new Object[]{entity, attr, dbType, nullableStatement}, null);
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attr, String dbType, @Nullable String nullableStatement) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnTypeStatement",
                new Object[]{entity, attr, dbType, nullableStatement}, null);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attr, @Nullable String defaultValue) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnMandatoryStatement",
                new Object[]{entity, attr, defaultValue}, null);
    }

    /**
     * This overload and generateAlterColumnMandatoryStatement both call
     * getAlterColumnMandatoryStatement, with four and three arguments respectively, so the script
     * tells them apart by arity.
     */
    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String dbType, boolean lengthIncreased) {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getAlterColumnMandatoryStatement",
                new Object[]{tableName, columnName, dbType, lengthIncreased}, null);
    }

    @Override
    protected String getLongIdentityType() {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getLongIdentityType", new Object[]{}, null);
    }

    @Override
    protected String getIntegerIdentityType() {
        return GroovyUtils.invokeStrRequiredMethod(getDynamicGeneratorNN(), "getIntegerIdentityType", new Object[]{}, null);
    }

    /**
     * Keyed by the current column type: the change is allowed only if the script listed the target
     * among that type's convertible types; e.g. convertibleTypes {int: [bigint]} allows int to
     * bigint but not bigint to int.
     */
    @Override
    protected boolean isConvertibleType(String targetType, String currentType) {
        List<String> sqlTypes = convertibleTypes.get(currentType);
        return sqlTypes != null && sqlTypes.contains(targetType);
    }

    /**
     * Only BigDecimal attributes are compared; the script's answer counts as a change only if it
     * is Boolean true, and any other value means no change.
     */
    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int currentPrecision, String columnType) {
        if (attribute.getType() != BasicDatatype.BigDecimal) {
            return false;
        }

        Object res = GroovyUtils.invokeRequiredMethod(getDynamicGeneratorNN(), "isPrecisionDifferent",
                new Object[]{attribute.getPrecision(), currentPrecision, columnType}, null);

        return (res instanceof Boolean) && ((Boolean) res);
    }

    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int currentScale, String columnType) {
        if (attribute.getType() != BasicDatatype.BigDecimal) {
            return false;
        }

        // Unlike precision, scale comparison has an inherited-style default the script may leave
        // in place.
        Object res = GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "isScaleDifferent",
                new Object[]{attribute.getScale(), currentScale, columnType},
                () -> defaultIsScaleDifferent(attribute.getScale(), currentScale, columnType));

        return (res instanceof Boolean) && ((Boolean) res);
    }

    /**
     * A change is reported when the scales differ and the current scale is above -84 or the
     * desired one is zero. E.g. 2 vs 4 gives true; 2 vs -127 gives false, since -127 is not above
     * -84 and 2 is not zero; 0 vs -127 gives true.
     */
    public boolean defaultIsScaleDifferent(int scale1, int scale2, String columnType) {
        return scale1 != scale2 && (scale2 > -84 || scale1 == 0);
    }

    /**
     * The script's isTypeDifferent receives the current type before the expected type, the reverse
     * of this method's parameter order.
     */
    @Override
    public boolean typeChanged(EntityAttribute attribute, String expectedType, String currentType, int length) {
        Object res = GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "isTypeDifferent",
                new Object[]{attribute, currentType, expectedType, length},
                () -> defaultIsTypeDifferent(attribute, currentType, expectedType, length));

        return (res instanceof Boolean) && ((Boolean) res);
    }

    /**
     * Types count as the same only when the current type is in the expected type's synonym group;
     * an expected type in no group gets an empty group, so it is reported as different even from
     * an identical name.
     */
    public boolean defaultIsTypeDifferent(EntityAttribute attribute, String currentType, String expectedType, int length) {
        return !getSqlTypeSynonyms(expectedType).contains(currentType);
    }

    /**
     * The script speaks in temporal type ids, which are turned back into the enum here; the
     * default does the reverse conversion on the inherited result, keeping null as null.
     */
    @Nullable
    @Override
    public TemporalType getTemporalType(String attributeType) {
        return TemporalType.findById(GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getTemporalType",
                new Object[]{attributeType}, () -> defaultGetTemporalType(attributeType)));
    }

    public String defaultGetTemporalType(String attributeType) {
        TemporalType type = super.getTemporalType(attributeType);
        return type == null ? null : type.getId();
    }

    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getDropConstraintStatement",
                new Object[]{tableName, constraintName}, () -> super.getDropConstraintStatement(tableName, constraintName));
    }

    /**
     * Any non-Integer result, including null, becomes -1.
     */
    @Override
    protected int getIdentifierMaxLength() {
        Object res = GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "getIdentifierMaxLength",
                new Object[]{}, () -> super.getIdentifierMaxLength());
        return res instanceof Integer ? (Integer) res : -1;
    }

    /**
     * A non-Boolean result from the script is replaced by the inherited value.
     */
    @Override
    public boolean isDeleteTsInUniqueIndex() {
        Object res = GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "isDeleteTsInUniqueIndex",
                new Object[]{}, () -> super.isDeleteTsInUniqueIndex());
        return res instanceof Boolean ? (Boolean) res : super.isDeleteTsInUniqueIndex();
    }

    /**
     * Read as a property rather than a method; a null or non-Collection value gives an empty list.
     */
    @Override
    public Collection<String> getNoParameterTypes() {
        Object res = GroovyUtils.getProperty(getDynamicGeneratorNN(), "noParameterTypes", null);
        return res instanceof  Collection ? (Collection<String>) res : Collections.emptyList();
    }

    /**
     * The fallback goes through defaultReplaceDelimiter, the same inherited behaviour the script
     * can call itself.
     */
    @Override
    public String replaceDelimiter(String statement) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "replaceDelimiter",
                new Object[]{statement}, () -> defaultReplaceDelimiter(statement));
    }

    /**
     * The script's method is called with no arguments; metaData and dbProperties reach only the
     * inherited fallback.
     */
    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "generateImportInitScript", new Object[]{},
                () -> super.generateImportInitScript(metaData, dbProperties));
    }

    @Override
    protected String getUnusedPostfix() {
        return GroovyUtils.invokeStrMethod(getDynamicGeneratorNN(), "getUnusedPostfix", new Object[]{},
                () -> super.getUnusedPostfix());
    }

    /**
     * A non-Boolean result counts as false, unlike isDeleteTsInUniqueIndex, which falls back to
     * the inherited value.
     */
    @Override
    public boolean isGenerateSeparatelyDropScripts() {
        Object res = GroovyUtils.invokeMethod(getDynamicGeneratorNN(), "isGenerateSeparatelyDropScripts", new Object[]{},
                () -> super.isGenerateSeparatelyDropScripts());
        return res instanceof Boolean && ((Boolean) res);
    }

    /**
     * Guards every script call: with no script, the IllegalStateException names the main data
     * store's DB type and, for a custom type, its containing folder.
     */
    private GroovyObject getDynamicGeneratorNN() {
        if (dynamicGenerator == null) {
            DbType dbType = studioProject.getMainDbProperties().getType();
            VirtualFile containsDir = dbType instanceof CustomDbType ? ((CustomDbType) dbType).getContainsDir() : null;

            throw new IllegalStateException("DdlGenerator for '" + dbType.getId() + "' DB not found or the file is invalid. " +
                    "Please check " + (containsDir == null ? "<unknown> '" : containsDir.getPath()) + "' folder");
        }

        return dynamicGenerator;
    }

    @SuppressWarnings("WeakerAccess")
    public String defaultReplaceDelimiter(String statement) {
        return super.replaceDelimiter(statement);
    }

    /**
     * The helpers from here on are public so the script, holding this instance as its delegate,
     * can reach the project's connection, schema, namespace and other context.
     */
    public Connection getConnection() {
        return dbManager.getConnection();
    }

    public String getDefaultSchema() {
        return DbManager.getDefaultSchema(studioProject);
    }

    public String getProjectNamespace() {
        return studioProject.getNamespace();
    }

    public String getMainDataStoreDatabaseName() {
        return studioProject.getMainDbProperties().getDatabaseName();
    }

    /**
     * Returns null for entities with no id type; otherwise the id type's text with every space
     * removed.
     */
    public String getIdType(Entity entity) {
        IdType idType = IdTypeHelper.getIdType(entity);
        if (idType == null) {
            return null;
        }

        return idType.toString().replace(" ", "");
    }

    public EntityAttribute getIdAttribute(Entity entity) {
        return EntityDesignHelper.getIdAttribute(entity);
    }

    /**
     * Compares through PlatformVersion.compare with the project's platform version as the first
     * argument and the given version as the second.
     */
    public int compareWithCurrentPlatformVersion(String version) {
        return PlatformVersion.compare(PlatformVersion.getVersion(project), version);
    }

    public void showNotification(String text, @Nullable String title) {
        CubaNotificationsManager.showNotification(text, title);
    }
}
