/*
 * Generates MySQL DDL text for the project's entity model by supplying the dialect-specific pieces
 * that AbstractDdlGenerator asks for. These pieces are type mappings from attribute types to SQL
 * types, column length and precision suffixes, synonym groups used to decide whether a column type
 * really changed, and alter, drop and rename statements that each end with the "^" separator. The
 * static lookup tables are shared by every instance and are read by many of the overrides. Some
 * methods first open a connection through dbManager and read JDBC metadata, for dropping foreign
 * keys, renaming a column or building the init script. Sequences are kept as rows of a
 * SYS_SEQUENCE table, which generateImportInitScript creates when it is missing; the sequence
 * methods then insert, query and delete those rows.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.db.connection.DbManager;
import com.telsaria.studio.backend.schema.AttributeTypes;
import com.telsaria.studio.backend.schema.EntityDdlUtils;
import com.telsaria.studio.backend.schema.IdType;
import com.telsaria.studio.backend.settings.EnumSettingsUtils;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.event.NotificationEvent;
import com.telsaria.studio.common.model.AdditionalDataType;
import com.telsaria.studio.common.model.AttributeDescriptor;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.EnumValueKind;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.options.DdlOptions;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MysqlDdlGenerator extends AbstractDdlGenerator {

    /**
     * Keyed by attribute class name and returned by getJavaTypes; getPrimaryKeyDefinitionType also
     * looks here for non-UUID key types. UUID maps to "varchar(32)" here, while the key and column
     * paths use plain "varchar" and append uuidLength themselves.
     */
    protected static final Map<String, String> javaToSqlTypes = Collections.unmodifiableMap(toMap(
            DataType.Boolean.getClassName(), "boolean",
            DataType.ByteArray.getClassName(), "longblob",
            AdditionalDataType.Character.getClassName(), "char",
            DataType.Date.getClassName(), "datetime",
            DataType.BigDecimal.getClassName(), "decimal",
            DataType.Double.getClassName(), "double precision",
            DataType.Integer.getClassName(), "integer",
            DataType.Long.getClassName(), "bigint",
            DataType.String.getClassName(), "varchar",
            DataType.UUID.getClassName(), "varchar(32)"));

    /**
     * Maps temporal kinds to SQL types; time and timestamp carry a fractional-second precision of
     * 3 digits. Returned by getTemporalTypes.
     */
    protected static final Map<String, String> temporalToSqlTypes = Collections.unmodifiableMap(toMap(
            "DATE", "date",
            "TIME", "time(3)",
            "TIMESTAMP", "datetime(3)"));

    /**
     * Keyed by DataType label, not class name as javaToSqlTypes is, so callers must pass the
     * label; getDefaultValue returns null for a label not listed here.
     */
    protected static final Map<String, String> defaultValues = Collections.unmodifiableMap(toMap(
            DataType.Boolean.getLabel(), "false",
            DataType.ByteArray.getLabel(), "''",
            DataType.Date.getLabel(), "current_date",
            DataType.DateTime.getLabel(), "current_timestamp",
            DataType.BigDecimal.getLabel(), "0",
            DataType.Double.getLabel(), "0",
            DataType.Integer.getLabel(), "0",
            DataType.Long.getLabel(), "0",
            DataType.String.getLabel(), "''",
            DataType.Time.getLabel(), "current_time",
            DataType.UUID.getLabel(), "newid()"));

    /**
     * Each inner list is a set of type names treated as equivalent when comparing model and
     * database types. A name may sit in more than one group: "datetime" and "timestamp" appear in
     * both the fourth and the last list, and getSqlTypeSynonyms merges every group that contains
     * the name.
     */
    protected static final List<List<String>> sqlTypeSynonymGroups = Arrays.asList(
            Arrays.asList("boolean", "bit", "tinyint(1)"),
            Arrays.asList("longblob", "binary", "varbinary", "tinyblob", "blob", "mediumblob"),
            Arrays.asList("varchar", "char", "longtext", "tinytext", "text", "mediumtext", "nvarchar",
                    "national varchar"),
            Arrays.asList("datetime", "datetime(1)", "datetime(2)", "datetime(3)", "datetime(4)", "datetime(5)",
                    "datetime(6)", "timestamp"),
            Arrays.asList("decimal", "numeric", "fixed"),
            Arrays.asList("double precision", "double", "real", "float"),
            Arrays.asList("int", "tinyint", "smallint", "integer", "mediumint", "int unsigned", "tinyint unsigned",
                    "smallint unsigned", "integer unsigned", "mediumint unsigned"),
            Arrays.asList("bigint"),
            Arrays.asList("date"),
            Arrays.asList("time", "time(1)", "time(2)", "time(3)", "time(4)", "time(5)", "time(6)"),
            Arrays.asList("datetime", "timestamp"));

    /**
     * Holds only varchar to longtext; isConvertibleType reads it and is true for that single pair.
     */
    protected static final Map<String, List<String>> convertibleTypes =
            Collections.unmodifiableMap(defaultConvertibleTypes());

    /**
     * Fallback limit that getMaxVarcharLength returns for any type other than varchar, char, text
     * and mediumtext.
     */
    protected static Integer maxVarcharLength = Integer.MAX_VALUE;

    /**
     * Length of a UUID column; getParams and getPrimaryKeyDefinitionParams append it, and
     * getJavaType reads a varchar of this precision back as UUID.
     */
    protected static final int uuidLength = 32;

    private static final DbDialect dbDialect = new MysqlDialect();

    /**
     * Treats consecutive arguments as key then value, so an odd argument count throws
     * ArrayIndexOutOfBoundsException at keyValue[i + 1]; a repeated key keeps the later value.
     */
    private static Map<String, String> toMap(String ... keyValue) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValue.length; i += 2) {
            map.put(keyValue[i], keyValue[i + 1]);
        }
        return map;
    }

    private static Map<String, List<String>> defaultConvertibleTypes() {
        Map<String, List<String>> map = new HashMap<>();
        map.put("varchar", Arrays.asList("longtext"));
        return map;
    }

    public MysqlDdlGenerator(Project project,
                             DbSchemaManager dbSchemaManager,
                             EntityDdlUtils entityDdlUtils,
                             DbManager dbManager,
                             DdlContext context,
                             ProjectDbProperties projectDbProperties,
                             EventBus eventBus,
                             LocalizationManager localizationManager,
                             DdlOptions ddlOptions
    ) {
        // Hands every dependency unchanged to the superclass; this class keeps no instance state
        // of its own.
        super(project, dbSchemaManager, entityDdlUtils, dbManager, context, projectDbProperties, eventBus, localizationManager, ddlOptions);
    }

    /**
     * Generate the insert script for SYS_SEQUENCE
     *
     * @param sequenceName sequence name
     * @param startValue   initial sequence value
     * @return insert script
     */
    @Override
    public String generateSequence(String sequenceName, long startValue, long incrementValue) {
        // The name goes between single quotes exactly as given. Example: ("SEQ_A", 1, 1) gives
        // insert into SYS_SEQUENCE (NAME, CURR_VALUE, INCREMENT) values ('SEQ_A', 1, 1);
        final StringBuilder sb = new StringBuilder();
        sb.append("insert into SYS_SEQUENCE (NAME, CURR_VALUE, INCREMENT) values ('")
                .append(sequenceName).append("', ")
                .append(startValue).append(", ")
                .append(incrementValue)
                .append(");");
        return sb.toString();
    }

    @Override
    protected String getPrimaryKeyDefinitionType(AttributeDescriptor attribute) {
        // Works on the attribute returned by getPrimaryKeyAttribute rather than the attribute
        // itself. A UUID key yields bare "varchar" so that getPrimaryKeyDefinitionParams can add
        // "(32)"; any other type is looked up in javaToSqlTypes and gives null when absent.
        AttributeDescriptor primaryKeyAttribute = getPrimaryKeyAttribute(attribute);
        final String type = primaryKeyAttribute.getType().getClassName();
        if (type.equals(DataType.UUID.getClassName())) return "varchar";
        else return javaToSqlTypes.get(type);
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Returns the union of every group containing sqlType, including sqlType itself; an
        // unknown name gives an empty set. Example: "timestamp" returns all datetime variants plus
        // "timestamp".
        Set<String> res = new HashSet<>();
        for (Collection<String> synonyms : sqlTypeSynonymGroups) {
            if (synonyms.contains(sqlType))
                res.addAll(synonyms);
        }
        return res;
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaToSqlTypes;
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalToSqlTypes;
    }

    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        // No column type is reported as generated by the database.
        return Collections.emptyList();
    }

    @Override
    public String getMappedType(ClassDescriptor entity, AttributeDescriptor attribute) {
        // A non-blank mapping from the superclass wins. Otherwise datatype attributes get fixed
        // types: Date becomes datetime(3), String without a length becomes longtext, ByteArray
        // becomes longblob and UUID becomes varchar.
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) return mappedType;
        AttributeType type = attribute.getType();

        if (attribute.isDatatype()) {
            if (type == DataType.Date) {
                return "datetime(3)";
            } else if (type == DataType.String && Strings.isNullOrEmpty(attribute.getLength())) {
                return "longtext";
            } else if (type == DataType.ByteArray) {
                return "longblob";
            } else if (type == DataType.UUID) {
                return "varchar";
            }
        }
        // Reached by non-datatype attributes and by datatypes not special-cased above, such as a
        // String that has a length; an empty lookup result ends in the exception below.
        String className = type.getClassName();
        String result = getMappedType(className);
        if (!Strings.isNullOrEmpty(result)) return result;

        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s",
                type.getFqn(), entity.getFqn(), attribute.getName()));
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(AttributeDescriptor attribute) {
        // A String key with a length gives "(length)", a UUID key gives "(32)" and any other key
        // type gives "". Example: a mandatory reference to a UUID-keyed entity gives "(32) not
        // null", while the id attribute itself never gets " not null" from this method.
        AttributeDescriptor primaryKeyAttribute = getPrimaryKeyAttribute(attribute);
        final String type = primaryKeyAttribute.getType().getClassName();
        final String length = primaryKeyAttribute.getLength();
        String result = "";
        if (DataType.String.getClassName().equals(type) && !Strings.isNullOrEmpty(length))
            result = "(" + length + ")";
        else if (DataType.UUID.getClassName().equals(type))
            result = "(" + uuidLength + ")";
        if (attribute.isMandatory() && !attribute.isId()) result += " not null";
        return result;
    }

    @Override
    protected String getParams(ClassDescriptor entity, AttributeDescriptor attribute, boolean usePrimary) {
        // Id and reference attributes take their suffix from the key attribute through
        // getPrimaryKeyDefinitionParams, so the usePrimary flag does not apply to them.
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        }
        final StringBuilder sb = new StringBuilder();
        // String and character columns with a declared length get "(n)" from getColumnLength; when
        // that returns null, no suffix is added.
        if ((DataType.String == attribute.getType() || AdditionalDataType.Character.equals(attribute.getType()))
                && !Strings.isNullOrEmpty(attribute.getLength())) {
            final Integer length = getColumnLength(entity, attribute);
            if (length != null) sb.append('(').append(length).append(')');
        } else if (DataType.UUID.equals(attribute.getType()) || attribute.isClass()) {
            sb.append('(').append(uuidLength).append(')');
        } else if (attribute.isEnum() && ((EnumType) attribute.getType()).getType() == EnumValueKind.String) {
            sb.append("(").append(EnumSettingsUtils.getEnumColumnLength(project)).append(")");
        }

        // Any decimal parameters are appended after a length suffix, if one was written.
        processBigDecimalParams(attribute, sb);

        // " not null" is added only when usePrimary is true, so a mandatory column built with
        // false stays without the constraint.
        if (attribute.isMandatory() && !attribute.isId() && usePrimary)
            sb.append(" not null");
        return sb.toString();
    }

    @Override
    protected DdlScript generateDropTable(DatabaseMetaData metaData, String schemaName, String tableName) {
        // Drops of foreign keys that reference this table go into a separate statement list of the
        // script; a null result means none were found, and the list stays empty.
        final DdlStatement dropStatement = generateDropReferencingFKConstraints(
                metaData, schemaName, tableName, false);
        List<DdlStatement> fkStatements = new ArrayList<>();
        if (dropStatement != null) fkStatements.add(dropStatement);
        return new DdlScript(String.format("drop table if exists %s cascade ^", tableName), fkStatements);
    }

    @Override
    public DdlScript generateDropColumn(String tableName, String columnName) {
        // Both names are required because they are placed directly into the statement text.
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(columnName)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }

        StringBuilder sb = new StringBuilder();

        // The column name is passed through wrapColumnInQuotesIfNeeded, which can wrap it in the
        // backtick given by getWrapQuote.
        sb.append(String.format("alter table %s drop column %s cascade ^",
                tableName, wrapColumnInQuotesIfNeeded(columnName)));

        // When no foreign key involves the column, the script holds only the drop statement;
        // otherwise the key drops are attached as a DROP action statement.
        String dropReferencedFKs = buildDropForeignKeys(tableName, columnName);
        if (StringUtils.isBlank(dropReferencedFKs)) {
            return new DdlScript(sb.toString());
        } else {
            return new DdlScript(sb.toString(),
                    new DdlStatement(DropAction.DROP, dropReferencedFKs));
        }
    }

    private String buildDropForeignKeys(String tableName, String columnName) {
        StringBuilder result = new StringBuilder();
        // Opens its own connection and closes it through try-with-resources. Each constraint name
        // is uppercased and yields one line ending in " ^\n". An SQLException is rethrown
        // unchecked, which aborts generation.
        try (Connection conn = dbManager.getConnection()) {
            List<String> fkConstraints =
                    getDropColumnConstraintNames(conn.getMetaData(),
                            DbSchemaManager.getDefaultSchema(project), tableName,
                            columnName);
            fkConstraints.forEach(c ->
                    result.append(String.format("alter table %s drop foreign key %s ^\n", tableName, c.toUpperCase())));
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return result.toString();
    }

    @Override
    protected String processDbColumnForAddScript(String dbCol) {
        // Column names need no change before being used in an add-column script.
        return dbCol;
    }

    @Override
    protected String generateAddColumn(ClassDescriptor entity, AttributeDescriptor attribute, String dbCol) {
        // Fails at once when the entity has no table name, since every statement below begins with
        // it.
        Assert.notNull(entity.getTable(), "Table not found for " + entity.getFqn());

        final StringBuilder sb = new StringBuilder();
        // Embedded attributes produce nothing here apart from a warning, so the method returns an
        // empty string.
        if (!attribute.isEmbedded()) {
            // An explicit database column name is uppercased and used as the column name;
            // otherwise getColumnDefinition derives the name from the attribute.
            if (!Strings.isNullOrEmpty(dbCol))
                sb.append(String.format("alter table %s add column %s ^",
                        entity.getTable(), getColumnDefinition(entity, attribute, dbCol.toUpperCase(), false)));
            else
                sb.append(String.format("alter table %s add column %s ^",
                        entity.getTable(), getColumnDefinition(entity, attribute, false)));
            // Extra statements for a mandatory column are appended to the same builder, using
            // dbCol or, when that is blank, the attribute's DDL manipulation column.
            processScriptAddingMandatoryColumn(sb, entity, attribute,
                    StringUtils.isBlank(dbCol) ? attribute.getDdlManipulationColumn() : dbCol);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }
        return sb.toString();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(
            ClassDescriptor entity, AttributeDescriptor attribute, String type,
            String nameInDb) {

        // A non-null, non-zero length gives type(length); a String with no length gives the bare
        // type; anything else throws. Example: varchar with length 255 on table T and column NAME
        // gives alter table T modify column NAME varchar(255) ^
        Integer length = getColumnLength(entity, attribute);
        nameInDb = getColumnName(attribute, nameInDb);
        if (length != null && length != 0) {
            return String.format("alter table %s modify column %s %s(%s) ^",
                    entity.getTable(), nameInDb, type, length);
        } else if (DataType.String.equals(attribute.getType())) {
            return String.format("alter table %s modify column %s %s ^", entity.getTable(), nameInDb, type);
        } else {
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s",
                    type, length));
        }
    }

    @Override
    protected String generateAlterColumnDecimal(
            ClassDescriptor entity, AttributeDescriptor attribute, String type,
            String nameInDb) {
        // The decimal parameters from getDecimalParams are placed inside the parentheses after the
        // type.
        return String.format("alter table %s modify column %s %s(%s) ^",
                entity.getTable(), getColumnName(attribute, nameInDb), type, getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(
            ClassDescriptor entity, AttributeDescriptor attribute, String type,
            String nameInDb) {
        return String.format("alter table %s modify column %s %s ^",
                entity.getTable(), getColumnName(attribute, nameInDb), type);
    }

    @Override
    protected String generateAlterColumnMandatory(String table, String nameInDb, String type, boolean mandatory) {
        // modify column restates the whole column, so the type must be passed along with the
        // nullability.
        return String.format("alter table %s modify column %s %s %s ^",
                table, nameInDb, type, mandatory ? "not null" : "null");
    }


    @Override
    protected String generateAlterColumnMandatoryStatement(ClassDescriptor entity, AttributeDescriptor attribute, String nameInDb) {
        // Mandatory id columns get " not null", optional columns get " null", and mandatory non-id
        // columns get no suffix after the definition built with the true flag.
        String mandatory;
        final String table = entity.getTable();

        if (attribute.isMandatory()) {
            if (attribute.isId()) {
                mandatory = " not null";
            } else {
                mandatory = "";
            }
        } else {
            mandatory = " null";
        }
        return String.format("alter table %s modify column %s%s ^",
                table, getColumnDefinition(entity, attribute, nameInDb, true), mandatory);
    }

    @Override
    public String getDefaultValue(String defaultValueLabel) {
        // Returns null when no default is defined for the label.
        return defaultValues.get(defaultValueLabel);
    }

    @Override
    public String generateRenameTable(String tableName, String newTableName) {
        // Each rename statement ends with "^" and a newline.
        return String.format("rename table %s to %s ^\n", tableName, newTableName);
    }

    @Override
    public String generateRenameColumn(String tableName, String oldName, String newName) {
        // Looks the column up through metadata in the default schema, using the formatted table
        // name and a case-insensitive match on oldName. The type it reports is reused because
        // change column must restate the definition. A missing column or an SQLException throws.
        // Example: column A of type int in T renamed to B gives alter table T change column A B
        // int ^
        ColumnInfo columnType = null;
        try (Connection Connection = dbManager.getConnection()) {
            try (ResultSet columns = Connection.getMetaData().getColumns(
                    null, DbSchemaManager.getDefaultSchema(project), DbSchemaManager.formatName(project, tableName), "%")) {
                while (columns.next()) {
                    String colName = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));
                    if (colName.equalsIgnoreCase(oldName)) {
                        columnType = createColumnInfo(colName, columns);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(String.format("Column '%s' from table '%s' not found", oldName, tableName), e);
        }
        if (columnType == null) {
            throw new RuntimeException(String.format("Column '%s' from table '%s' not found", oldName, tableName));
        }
        return String.format("alter table %s change column %s %s %s ^\n",
                tableName, oldName, newName, columnType.type);
    }

    @Override
    protected boolean precisionChanged(AttributeDescriptor attribute, int metaDataPrecision, String dbType) {
        // Only BigDecimal attributes can report a change. A stored precision of 10 against an
        // attribute precision of 0 is ignored, so 0 counts as unset. Example: stored 12 and model
        // 10 gives true; stored 10 and model 0 gives false.
        return attribute.getType() == DataType.BigDecimal
                && metaDataPrecision != attribute.getPrecision()
                && !(metaDataPrecision == 10 && attribute.getPrecision() == 0);
    }

    @Override
    public boolean typeChanged(AttributeDescriptor attribute, String dbTypeName, String mappedSqlType, int dbScale) {
        // Identical names never count as a change.
        if (dbTypeName.equals(mappedSqlType))
            return false;

        // longtext is in the same synonym group as varchar, but a model that maps to varchar with
        // a longtext column in the database must still be reported as changed.
        if ("longtext".equals(dbTypeName) && "varchar".equals(mappedSqlType)) {
            return true;
        }
        // Projects for which isAfter65Snapshot is false accept an int-family column for a bigint
        // reference when the referenced entity's parent uses LONG_IDENTITY ids.
        if (!VersionUtils.isAfter65Snapshot(project.getBaseProjectsGroup())
                && attribute.getType() instanceof ClassDescriptor) {
            ClassDescriptor classDescriptor = (ClassDescriptor) attribute.getType();
            ClassDescriptor parent = classDescriptor.getParent();
            if (parent != null && AttributeTypes.getIdType(parent) == IdType.LONG_IDENTITY
                    && "bigint".equals(mappedSqlType) && getSqlTypeSynonyms("int").contains(dbTypeName)) {
                return false;
            }
        }
        // Otherwise, a type counts as unchanged when it shares a synonym group. Example: "integer"
        // in the database against "int" in the model gives false.
        return !getSqlTypeSynonyms(dbTypeName).contains(mappedSqlType);
    }

    @Override
    public Integer getMaxVarcharLength(String sqlType) {
        // varchar, char and text are limited to 65535 and mediumtext to 16777215.
        if ("varchar".equals(sqlType) || "char".equals(sqlType) || "text".equals(sqlType))
            return 65535;
        else if ("mediumtext".equals(sqlType)) return 16777215;
        return maxVarcharLength;
    }

    @Override
    protected boolean isConvertibleType(String from, String to) {
        List<String> types = convertibleTypes.get(from);
        return types != null && types.contains(to);
    }

    @Override
    protected boolean canDeleteColumn(@Nullable ClassDescriptor entity, String dbCol) {
        // A column named delete_ts_nn, in any letter case, is never deleted even when the
        // superclass allows it.
        return super.canDeleteColumn(entity, dbCol) && !"delete_ts_nn".equalsIgnoreCase(dbCol);
    }

    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        // The constraint name is uppercased, and the statement ends with "^" and a newline.
        return String.format("alter table %s drop foreign key %s^\n", tableName, constraintName.toUpperCase());
    }

    @Override
    public String generateDropPrimaryKey(String tableName, String expectedPkConstraintName) {
        // The primary key is dropped without naming a constraint, so expectedPkConstraintName does
        // not appear in the output.
        return String.format("alter table %s drop primary key ^\n", tableName);
    }

    @Override
    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> columns, ClassDescriptor entity) {
        // Index columns are returned exactly as given.
        return columns;
    }

    @Override
    @Nullable
    public DataType getJavaType(String sqlType, int precision, int scale, boolean isTypeOrigin) {
        // A varchar of precision 32 whose isTypeOrigin flag is set is read as UUID; any other
        // combination goes to the superclass. Example: varchar(32) gives UUID, while varchar(36)
        // is resolved by the superclass.
        return ("varchar".equals(sqlType) && precision == uuidLength && isTypeOrigin) ? DataType.UUID :
                super.getJavaType(sqlType, precision, scale, isTypeOrigin);
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // The name goes into a quoted literal as given; a returned row means the sequence exists.
        return "select NAME from SYS_SEQUENCE where NAME = '" + sequenceName + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        // The name goes into a quoted literal as given, matching the row that generateSequence
        // inserts.
        return "delete from SYS_SEQUENCE where name = '" + sequenceName + "' ;";
    }

    @Override
    protected String generateUniqueIndexForSoftDeletion(String entityName, String tableName, LinkedHashSet<String> columns) {
        // Posts a warning notification that names the columns, with nulls skipped, then still
        // returns the superclass index statement.
        eventEngine.post(new NotificationEvent("WARNING", String.format("Invalid unique index for attribute %s in SoftDelete entity %s",
                Joiner.on(", ").skipNulls().join(columns), entityName)));
        return super.generateUniqueIndexForSoftDeletion(entityName, tableName, columns);
    }

    @Override
    protected String generateDropIndex(String tableName, String indexName) {
        // The index name is uppercased, as constraint names are elsewhere in this class.
        return String.format("drop index %s on %s ^",
                indexName.toUpperCase(), tableName);
    }

    @Override
    public DbDialect getDbDialect() {
        return dbDialect;
    }


    @Override
    protected String getLongIdentityType() {
        // Long identity keys rely on auto_increment rather than a SYS_SEQUENCE row.
        return "bigint auto_increment";
    }

    @Override
    protected String getIntegerIdentityType() {
        // Integer identity keys also rely on auto_increment.
        return "int auto_increment";
    }

    @Override
    @Nullable
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties properties) {
        // Adds each missing object to the script. A metadata error is logged and that object is
        // left out, so the result is an empty string when both objects exist or cannot be checked.
        String schema = DbSchemaManager.getSchemaName(properties);
        String initScript = "";
        try {
            // The created newid() returns uuid() with its dashes removed, giving 32 characters to
            // match uuidLength and the UUID default in defaultValues.
            if (!functionExist(metaData, properties, schema, "newid")) {
                initScript += "create function newid() returns varchar(32) not deterministic\n" +
                        "return replace(uuid(), '-', '')^\n\n";
            }
        } catch (SQLException e) {
            log.error("Couldn't find function 'newid'", e);
        }
        try {
            // The SYS_SEQUENCE table holds the rows written by generateSequence and read by
            // sequenceExistsSql.
            if (!tableExists(metaData, properties, schema, "SYS_SEQUENCE")) {
                initScript += "create table SYS_SEQUENCE (\n" +
                        "    NAME varchar(100) not null,\n" +
                        "    INCREMENT int unsigned not null default 1,\n" +
                        "    CURR_VALUE bigint unsigned default 0,\n" +
                        "    primary key (NAME)\n" +
                        ")^\n\n" +
                        "create unique index IDX_SYS_SEQUENCE_UNIQUE_NAME on SYS_SEQUENCE (NAME)^\n";
            }
        } catch (SQLException e) {
            log.error("Couldn't find table 'SYS_SEQUENCE'", e);
        }
        return initScript;
    }

    @Override
    public String getWrapQuote(boolean cascade) {
        // Every identifier is quoted with a backtick, whatever the value of cascade.
        return "`";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Lists types that take no length or precision in parentheses; a new list is built on each
        // call.
        return Arrays.asList(
                "boolean",
                "longblob",
                "tinyblob",
                "blob",
                "mediumblob",
                "longtext",
                "mediumtext",
                "tinytext",
                "timestamp",
                "double",
                "double precision",
                "real",
                "float",
                "int",
                "tinyint",
                "smallint",
                "integer",
                "mediumint",
                "int unsigned",
                "tinyint unsigned",
                "smallint unsigned",
                "integer unsigned",
                "mediumint unsigned",
                "bigint",
                "date",
                "time",
                "datetime"
        );

    }
}
