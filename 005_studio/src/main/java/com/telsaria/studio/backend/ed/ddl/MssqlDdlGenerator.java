/*
 * Generates SQL Server DDL for the studio's entity model by overriding the hooks of
 * AbstractDdlGenerator. Static tables map model datatypes, temporal kinds and default values to
 * SQL Server types and expressions, and group type names into synonym sets used to decide whether
 * a column's type really changed. Most statements it builds end with " ^", while the sequence
 * statements end with ";". Before dropping a table or column it queries the live database catalog
 * (INFORMATION_SCHEMA and sys views) for foreign keys, indexes and default constraints, and
 * returns their drop statements in a separate DROP ConstraintScript next to the main code.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ConstraintScript;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.TemporalType;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Project;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MssqlDdlGenerator extends AbstractDdlGenerator {
    /**
     * Starts empty, so isConvertibleType finds no entry and returns false for any pair of types.
     */
    private static final Map<String, List<String>> convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());
    /**
     * Keyed by datatype class name; values are base SQL type names without length or precision,
     * which getParams appends separately.
     */
    private static final Map<String, String> javaTypes = Collections.unmodifiableMap(aMap(
            BasicDatatype.Boolean.getClassName(), "tinyint",
            BasicDatatype.ByteArray.getClassName(), "image",
            BasicDatatype.Date.getClassName(), "datetime",
            CharDatatype.VALUE.getClassName(), "char",
            BasicDatatype.BigDecimal.getClassName(), "decimal",
            BasicDatatype.Double.getClassName(), "double precision",
            BasicDatatype.Integer.getClassName(), "integer",
            BasicDatatype.Long.getClassName(), "bigint",
            BasicDatatype.String.getClassName(), "varchar",
            BasicDatatype.UUID.getClassName(), "uniqueidentifier"
    ));
    /**
     * All three temporal kinds map to the same datetime type, so the temporal type alone never
     * selects a different column type.
     */
    private static final Map<String, String> temporalTypes = Collections.unmodifiableMap(aMap(
            TemporalType.TIMESTAMP.getId(), "datetime",
            TemporalType.DATE.getId(), "datetime",
            TemporalType.TIME.getId(), "datetime"
    ));

    /**
     * Returns the first group in mappingTypesSynonyms that contains the exact, case-sensitive
     * name: "nvarchar" yields the varchar group, and an unknown name yields an empty list.
     */
    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        for (Collection<String> synonyms : mappingTypesSynonyms) {
            if (synonyms.contains(sqlType))
                return synonyms;
        }
        return Collections.emptyList();
    }

    /**
     * Each inner list is one equivalence group; a name in several groups only ever resolves to the
     * first one, so "timestamp" resolves to the binary group, not the datetime group.
     */
    private static final List<List<String>> mappingTypesSynonyms = Arrays.asList(
            Arrays.asList("tinyint", "boolean", "bit"),
            Arrays.asList("image", "binary varying", "varbinary", "binary varying", "varbinary(max)", "timestamp", "rowversion", "binary"),
            Arrays.asList("datetime", "datetime2", "datetimeoffset", "smalldatetime", "date", "time"),
            Arrays.asList("character", "char", "nchar"),
            Arrays.asList("decimal", "dec", "numeric", "money", "smallmoney"),
            Arrays.asList("double precision", "float", "real"),
            Arrays.asList("int4", "int", "integer", "int identity", "smallint"),
            Arrays.asList("bigint", "long", "long identity", "bigint identity"),
            Arrays.asList("character varying", "varchar", "nvarchar", "text", "varchar(max)", "ntext"),
            Arrays.asList("uniqueidentifier", "uuid")
    );

    /**
     * Column types whose values the server fills in itself.
     */
    private static final List<String> automaticallyGeneratedType = Arrays.asList("rowversion", "timestamp");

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
        return automaticallyGeneratedType;
    }

    public MssqlDdlGenerator(Project project, DbManager dbManager, EntityDesignHelper entityDesignHelper,
                             JavaParser javaParser, DdlLoader ddlLoader, ProjectStudioSettings projectStudioSettings,
                             EventEngine eventEngine, Messages messages, StudioFunctionalityManager functionalityManager) {
        super(project, dbManager, entityDesignHelper, javaParser, ddlLoader, projectStudioSettings, eventEngine, messages, functionalityManager);
    }

    /**
     * The returned map is wrapped unmodifiable by the field initializer, so it stays empty.
     */
    private static Map<String, List<String>> initConvertibleTypes() {
        return new HashMap<>();
    }

    /**
     * Arguments alternate key, value, key, value: aMap("a", "1", "b", "2") gives {a=1, b=2}. An
     * odd count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, String> aMap(String... keyValueKeyValue) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValueKeyValue.length; i += 2) {
            map.put(keyValueKeyValue[i], keyValueKeyValue[i + 1]);
        }
        return map;
    }

    /**
     * The superclass mapping wins when it yields a non-blank type; otherwise the attribute's class
     * name is mapped, and a null or empty result throws instead of producing a column without a
     * type.
     */
    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        String type = getMappedType(attribute.getType().getClassName());
        if (!Strings.isNullOrEmpty(type)) {
            return type;
        } else {
            throw new RuntimeException("Cannot map to SQL type:" + attribute.getType());
        }
    }

    @Override
    protected String generateDropIndex(String tableName, String constraintName) {
        // Only the index name is uppercased; the table name is used as given.
        return String.format("drop index %s on %s ^", constraintName.toUpperCase(), tableName);
    }

    /**
     * Builds the text that follows the type name. Id and class-typed attributes delegate to the
     * primary key parameters. Strings and chars get their length, for example "(255)", or "(max)"
     * when no length is known; string-backed enums get the project's default enum column length.
     * Decimal parameters are appended next, and " not null" only when the attribute is mandatory
     * and the caller asked for it.
     */
    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean includeNotNull) {
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        } else {
            StringBuilder params = new StringBuilder();
            if (BasicDatatype.String == attribute.getType() || CharDatatype.VALUE.equals(attribute.getType())) {
                Integer length = getColumnLength(entity, attribute);
                if (length != null) {
                    params.append('(').append(length).append(')');
                } else {
                    params.append("(max)");
                }
            } else {
                if (attribute.isEnum() && ((Enum) attribute.getType()).getType() == Enum.Type.String) {
                    params.append("(").append(SettingsHelper.getDefaultColumnLengthOfEnums(project)).append(")");
                }
            }
            processBigDecimalParams(attribute, params);
            if (attribute.isMandatory() && includeNotNull) {
                params.append(" not null");
            }
            return params.toString();
        }
    }

    /**
     * The metaData and schema arguments are unused; foreign key drops come from a fresh catalog
     * query and travel in their own constraint script, apart from the drop table code.
     */
    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData, String schema, String tableName) {
        StringBuilder code = new StringBuilder();
        List<ConstraintScript> constraints = new ArrayList<>();
        ConstraintScript script = generateDropConstraints(tableName);
        if (script != null) {
            constraints.add(script);
        }
        code.append(String.format("drop table %s ^", tableName));
        return new GeneratedScript(code.toString(), constraints);
    }

    /**
     * Opens its own connection from dbManager and looks up foreign keys by the main database name
     * as catalog and the table name. Each name is uppercased into a drop statement; null is
     * returned when the table has no foreign keys, and SQLException is rethrown unchecked.
     */
    @Nullable
    protected ConstraintScript generateDropConstraints(String tableName) {
        StringBuilder sb = new StringBuilder();
        final String dbName = project.getMainDbProperties().getDatabaseName();
        try (Connection connection = dbManager.getConnection()) {
            try (PreparedStatement pstat = connection.prepareStatement("select CONSTRAINT_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_CATALOG = ? and TABLE_NAME = ? and CONSTRAINT_TYPE = 'FOREIGN KEY';")) {
                pstat.setString(1, dbName);
                pstat.setString(2, tableName);
                try (ResultSet rs = pstat.executeQuery()) {
                    while (rs.next()) {
                        String constraintName = rs.getString("CONSTRAINT_NAME");
                        sb.append(getDropConstraintStatement(tableName, constraintName.toUpperCase()));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (sb.length() > 0) {
            return new ConstraintScript(ScriptAction.DROP, sb.toString());
        } else {
            return null;
        }
    }

    /**
     * Reuses the connection behind metaData without closing it, so the caller keeps ownership;
     * schema is unused. Names are uppercased, and the LinkedHashSet keeps query order while
     * removing repeats.
     */
    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String schema,
                                                      String tableName, @Nullable String columnName) throws SQLException {
        Connection c = metaData.getConnection();
        Set<String> indexes = new LinkedHashSet<>();
        try (PreparedStatement pstat = c.prepareStatement("select distinct i.name, i.is_unique from sys.indexes i" +
                "   join sys.index_columns ic on i.index_id = ic.index_id and ic.object_id = i.object_id" +
                "   join sys.all_columns c on ic.column_id = c.column_id and c.object_id = ic.object_id" +
                "   join sys.all_objects t on c.object_id = t.object_id and i.object_id = t.object_id" +
                " where t.name = ? and c.name = ?")) {
            pstat.setString(1, tableName);
            pstat.setString(2, columnName);
            try (ResultSet rs = pstat.executeQuery()) {
                while (rs.next()) {
                    String indexName = rs.getString("NAME").toUpperCase();
                    int isUnique = rs.getInt("IS_UNIQUE");
                    // Unique indexes named with the project prefix are left out: for namespace
                    // "shop", a unique index "IDX_SHOP_ORDER_NUM" is skipped, but a non-unique one
                    // with the same prefix is kept.
                    if (isUnique == 1 && indexName.startsWith("IDX_" + project.getNamespace().toUpperCase())) {
                        continue;
                    }
                    indexes.add(indexName);
                }
            }
        }
        return indexes;
    }

    /**
     * Collects constraint names in two passes over the caller's connection: constraints that use
     * the column according to INFORMATION_SCHEMA, then default constraints bound to the column
     * from the sys views. Names keep the server's case here, and the set stores a name returned by
     * both queries only once.
     */
    @Override
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData metaData, String schema,
                                                           String tableName, @Nullable String columnName) throws SQLException {
        Connection c = metaData.getConnection();
        Set<String> constraints = new LinkedHashSet<>();
        final String dbName = project.getMainDbProperties().getDatabaseName();
        try (PreparedStatement pstat = c.prepareStatement(
                "select * from INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE where CONSTRAINT_CATALOG = ? and TABLE_NAME = ? and COLUMN_NAME = ?;")) {
            pstat.setString(1, dbName);
            pstat.setString(2, tableName);
            pstat.setString(3, columnName);
            try (ResultSet rs = pstat.executeQuery()) {
                while (rs.next()) {
                    String constraintName = rs.getString("CONSTRAINT_NAME");
                    constraints.add(constraintName);
                }
            }
        }
        try (PreparedStatement defaultConstraintStatement = c.prepareStatement(
                "select dc.NAME from sys.TABLES t inner join sys.DEFAULT_CONSTRAINTS dc on t.OBJECT_ID = dc.PARENT_OBJECT_ID " +
                        "inner join sys.COLUMNS c on dc.PARENT_OBJECT_ID = c.OBJECT_ID and c.COLUMN_ID = dc.PARENT_COLUMN_ID " +
                        "where t.NAME = ? and c.NAME = ?;")) {
            defaultConstraintStatement.setString(1, tableName);
            defaultConstraintStatement.setString(2, columnName);
            try (ResultSet rs = defaultConstraintStatement.executeQuery()) {
                while (rs.next()) {
                    String constraintName = rs.getString("NAME");
                    constraints.add(constraintName);
                }
            }
        }
        return constraints;
    }


    @Override
    public GeneratedScript generateDropColumn(String tableName, String column) {
        // Both names are required because they go into catalog queries and into the statement
        // text.
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(column)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }
        String constraintsCode = generateDropColumnConstraints(tableName, column);
        String code = String.format("alter table %s drop column %s ^", tableName, wrapColumnInQuotesIfNeeded(column));
        // The constraint script is created even when constraintsCode is empty.
        return new GeneratedScript(code, new ConstraintScript(ScriptAction.DROP, constraintsCode));
    }

    /**
     * Index drops come before constraint drops in the result; the connection opened here is closed
     * by the try block, and SQLException is rethrown unchecked.
     */
    private String generateDropColumnConstraints(String tableName, String column) {
        StringBuilder sb = new StringBuilder();
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String schema = DbManager.getDefaultSchema(project);
            Collection<String> indexes = getDropColumnIndexNames(metaData, schema, tableName, column);
            indexes.forEach(indexName -> sb.append(String.format("drop index %s on %s ^\n", indexName, tableName)));
            Collection<String> constraints = getDropColumnConstraintNames(metaData, schema, tableName, column);
            constraints.forEach(constraintName ->
                    sb.append(getDropConstraintStatement(tableName, constraintName.toUpperCase())));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    @Override
    protected String processDbColumnForAddScript(String columnName) {
        // Column names pass through unchanged for add-column scripts.
        return columnName;
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, String column) {
        // Fails fast when the entity has no table, since the table name is part of every statement
        // built here.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder sb = new StringBuilder();
        if (!attribute.isEmbedded()) {
            // The not null clause is emitted only for mandatory class-typed attributes; other
            // mandatory columns are left to processScriptAddingMandatoryColumn, which receives the
            // column name in its original case.
            boolean includeNotNull = attribute.isMandatory() && attribute.isClass();
            // With a blank column name, the attribute's DDL manipulation column is used
            // instead.
            String columnName = StringUtils.isBlank(column) ? attribute.getDdlManipulationColumn() : column;
            sb.append(String.format("alter table %s add %s ^", entity.getTable(),
                    getColumnDefinition(entity, attribute, columnName.toUpperCase(), includeNotNull)));
            processScriptAddingMandatoryColumn(sb, entity, attribute, columnName);
        } else {
            // Embedded attributes add no column of their own and are expanded into the embedded
            // type's columns instead.
            sb.append(getAddColumnsForEmbeddedAttrStatements(entity, attribute, Collections.emptyList()));
        }
        return sb.toString();
    }

    /**
     * With type Integer and notNull true this yields "alter table T add C integer not null ^";
     * with false it yields "alter table T add C integer ^".
     */
    @Override
    public String generateAddColumn(String tableName, String columnName, Datatype type, boolean notNull) {
        return String.format("alter table %s add %s %s %s^", tableName, columnName,
                getMappedType(type.getClassName()), (notNull ? "not null " : ""));
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute,
                                                       String newType, String columnName) {
        Integer length = getColumnLength(entity, attribute);
        // Both a missing length and a length of 0 become "max": length 100 gives "varchar(100)",
        // null gives "varchar(max)".
        String newLength = length != null && length != 0 ? length.toString() : "max";

        return String.format("alter table %s alter column %s %s(%s) ^", entity.getTable(),
                getColumnName(attribute, columnName), newType, newLength);
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute,
                                                String newType, String columnName) {
        return String.format("alter table %s alter column %s %s(%s) ^", entity.getTable(),
                getColumnName(attribute, columnName), newType, getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute,
                                             String newType, String columnName) {
        return String.format("alter table %s alter column %s %s ^", entity.getTable(),
                getColumnName(attribute, columnName), newType);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName,
                                                  String columnDef, boolean isMandatory) {
        return String.format("alter table %s alter column %s %s %s ^", tableName, columnName, columnDef, (isMandatory ? "not null" : ""));
    }

    /**
     * Id columns get no statement and the empty string is returned; other columns are redefined
     * with their full definition including the not null clause.
     */
    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String columnName) {
        String tableName = entity.getTable();
        String alterTable = "";
        if (!attribute.isId()) {
            alterTable = String.format("alter table %s alter column %s ^", tableName, getColumnDefinition(entity, attribute, columnName, true));
        }
        return alterTable;
    }

    @Override
    public String getDefaultValue(String typeLabel) {
        // Returns null for a label that has no entry.
        return defaultValues.get(typeLabel);
    }

    /**
     * Keyed by datatype label rather than class name; the values are SQL expressions, and strings
     * and byte arrays default to an empty literal.
     */
    private static final Map<String, String> defaultValues = Collections.unmodifiableMap(aMap(
            BasicDatatype.Boolean.getLabel(), "0",
            BasicDatatype.ByteArray.getLabel(), "''",
            BasicDatatype.Date.getLabel(), "convert (date, current_timestamp)",
            BasicDatatype.DateTime.getLabel(), "current_timestamp",
            BasicDatatype.BigDecimal.getLabel(), "0",
            BasicDatatype.Double.getLabel(), "0",
            BasicDatatype.Integer.getLabel(), "0",
            BasicDatatype.Long.getLabel(), "0",
            BasicDatatype.String.getLabel(), "''",
            BasicDatatype.Time.getLabel(), "convert (time, current_timestamp)",
            BasicDatatype.UUID.getLabel(), "newid()"
    ));

    @Override
    public String generateRenameTable(String oldTable, String newTable) {
        // Renames the table through the sp_rename system procedure; the column variant below adds
        // "exec" and the 'COLUMN' object type.
        return String.format("sp_rename '%s', '%s' ^\n", oldTable, newTable);
    }

    @Override
    public String generateRenameColumn(String table, String oldColumn, String newColumn) {
        return String.format("exec sp_rename '%s.%s', '%s', 'COLUMN' ^\n", table, oldColumn, newColumn);
    }

    /**
     * Only BigDecimal attributes can report a precision change. Money types have fixed precision,
     * 19 for money and 10 for smallmoney. Otherwise an attribute precision of 0 matches an old
     * precision of 18: old 18 with attribute 0 gives false, old 10 with attribute 12 gives true.
     */
    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int oldPrecision, String oldSqlType) {
        if (attribute.getType() != BasicDatatype.BigDecimal) {
            return false;
        } else {
            int attrPrecision = attribute.getPrecision();
            // money and smallmoney have a fixed precision
            if ("money".equals(oldSqlType)) {
                return attrPrecision != 19;
            } else if ("smallmoney".equals(oldSqlType)) {
                return attrPrecision != 10;
            } else {
                return oldPrecision != attrPrecision && (oldPrecision != 18 || attrPrecision != 0);
            }
        }
    }

    /**
     * Money and smallmoney both have fixed scale 4. Otherwise differing scales count as changed
     * when the old scale is above -84 or the attribute scale is 0: old 2 with attribute 4 gives
     * true.
     */
    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int oldScale, String oldSqlType) {
        if (attribute.getType() != BasicDatatype.BigDecimal) {
            return false;
        } else {
            int attrScale = attribute.getScale();
            if ("money".equals(oldSqlType) || "smallmoney".equals(oldSqlType)) {
                return attrScale != 4;
            } else {
                return oldScale != attrScale && (oldScale > -84 || attrScale == 0);
            }
        }
    }

    @Override
    protected String generatePrimaryKey(Entity entity) {
        String primaryKeyColumn = getPrimaryKeyColumn(entity);
        // UUID keys are declared nonclustered; other id types get a plain primary key, which SQL
        // Server makes clustered by default.
        if (IdTypeHelper.getIdType(entity) == IdType.UUID) {
            return String.format("primary key nonclustered (%s)", primaryKeyColumn.toUpperCase());
        }
        return String.format("primary key (%s)", primaryKeyColumn.toUpperCase());

    }

    /**
     * Identity ids skip the not null alteration, and it is also skipped when not requested;
     * otherwise it comes first so the column is made not null before the constraint is added. %1$s
     * repeats the table name, so table SHOP_ORDER gets the constraint PK_SHOP_ORDER.
     */
    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean includeNotNullConstraint) {
        EntityAttribute idAttr = EntityDesignHelper.getIdAttribute(entity);
        Preconditions.checkNotNullArgument(idAttr, "Id attribute not found. Entity: " + entity.getFqn());
        String idColumnName = entity.getColumnName(idAttr);
        String tableName = entity.getTable();
        String notNullConstraint = "";
        if (!IdTypeHelper.isIdentityIdType(entity)) {
            notNullConstraint = includeNotNullConstraint ?
                    String.format("alter table %s alter column %s", entity.getTable(),
                            getColumnDefinition(entity, idAttr, idColumnName, true)) + " not null ^\n"
                    : "";
        }
        if (IdTypeHelper.getIdType(entity) == IdType.UUID) {
            return notNullConstraint + String.format("alter table %1$s add constraint PK_%1$s primary key nonclustered (%2$s)^",
                    tableName, idColumnName);
        }
        return notNullConstraint + String.format("alter table %1$s add constraint PK_%1$s primary key (%2$s)^",
                tableName, idColumnName);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String oldType, String currentType, int oldLength) {
        // A fixed char or nchar column longer than one character that now maps to varchar is not
        // treated as a type change.
        if (("char".equals(oldType) || "nchar".equals(oldType)) && "varchar".equals(currentType) && oldLength > 1) {
            return false;
        }
        // On platforms before 6.6, a reference to an entity whose parent uses LONG_IDENTITY ids
        // may show as an int-group column while the model says bigint; that pair is not counted as
        // a change.
        if (!BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup())) {
            if (attribute.getType() instanceof Entity) {
                Entity parentTypeEntity = ((Entity) attribute.getType()).getParent();
                if (parentTypeEntity != null && IdTypeHelper.getIdType(parentTypeEntity) == IdType.LONG_IDENTITY
                        && "bigint".equals(currentType) && getSqlTypeSynonyms("int").contains(oldType)) {
                    return false;
                }
            }
        }
        // Falls back to the synonym check: old "nvarchar" with current "varchar" gives false, old
        // "int" with current "bigint" gives true, and an unknown old type always gives true
        // because its synonym list is empty.
        Collection<String> typeSynonyms = getSqlTypeSynonyms(oldType);
        return !typeSynonyms.contains(currentType);
    }

    @Override
    protected boolean isConvertibleType(String oldSqlType, String newType) {
        List<String> types = convertibleTypes.get(oldSqlType);
        return types != null && types.contains(newType);
    }

    // Sequences are emulated with tables that have an identity column
    @Override
    public String generateSequence(String sequenceName, long startValue, long increment) {
        // For ("seq_x", 1, 1) this gives "create table SEQ_X (ID bigint identity(1,1), CREATE_TS
        // datetime);".
        return String.format("create table %s (ID bigint identity(%d,%d), CREATE_TS datetime);",
                sequenceName.toUpperCase(), startValue, increment);
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // Checks for the emulating table by its uppercased name; any returned row means the
        // sequence exists.
        return String.format("select * from INFORMATION_SCHEMA.TABLES where TABLE_NAME = '%s'", sequenceName.toUpperCase()) + " ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        return "drop table " + (sequenceName != null ? sequenceName.toUpperCase() : null) + " ;";
    }

    @Override
    public Integer getMaxVarcharLength(String sqlType) {
        if (Arrays.asList("nchar", "nvarchar", "ntext").contains(sqlType)) {
            // National character types allow Integer.MAX_VALUE / 2 = 1073741823; every other type
            // gets Integer.MAX_VALUE.
            return 1073741823;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * A single dialect instance shared by all generators of this class.
     */
    private static final DbDialect DB_DIALECT = new MssqlDbDialect();

    @Override
    public DbDialect getDbDialect() {
        return DB_DIALECT;
    }

    @Nullable
    @Override
    public TemporalType getTemporalType(String sqlType) {
        // Date and time keep their own temporal types, compared case-insensitively; any other type
        // the superclass recognizes collapses to TIMESTAMP, and unrecognized types give null.
        if ("date".equalsIgnoreCase(sqlType))
            return TemporalType.DATE;
        if ("time".equalsIgnoreCase(sqlType))
            return TemporalType.TIME;
        TemporalType temporalType = super.getTemporalType(sqlType);
        return temporalType == null ? null : TemporalType.TIMESTAMP;
    }

    @Override
    protected String getLongIdentityType() {
        // Matches an entry of the bigint synonym group, so an identity column of this type
        // compares equal to plain bigint.
        return "bigint identity";
    }

    @Override
    protected String getIntegerIdentityType() {
        // Matches an entry of the int synonym group, so an identity column of this type compares
        // equal to plain int.
        return "int identity";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Types that never take a length or precision suffix; varchar, char and decimal are absent
        // because getParams appends their parameters.
        return Arrays.asList("tinyint", "boolean",
                "image",
                "rowversion", "timestamp", "binary",
                "datetime", "datetime2", "datetimeoffset", "smalldatetime", "date", "time",
                "double precision", "float", "real",
                "int4", "int", "integer", "int identity",
                "smallint", "bigint",
                "long", "long identity", "bigint identity",
                "uniqueidentifier",
                "uuid"
        );
    }
}
