/*
 * Produces MySQL-specific DDL and maintenance SQL for the generic generator it extends. Static
 * tables map model Java types and date kinds to column types, group database type names treated as
 * interchangeable, and give literal defaults per type label. Overridden hooks build column
 * fragments (length, precision, not null) and add, alter and drop statements ending in '^', plus
 * statements on the SYS_SEQUENCE table. Comparing an existing column with the model goes through
 * the equivalence groups, so a type change is reported only when the new name lies outside every
 * group holding the old one. Two paths read database metadata: one looks up foreign keys, the
 * other checks whether a function or table exists before emitting setup statements.
 */
package com.telsaria.studio.backend.dbupdate;

import static com.telsaria.studio.backend.entity.dbupdate.DbScriptStepType.CREATE;
import static com.telsaria.studio.backend.entity.dbupdate.DbScriptStepType.DROP;
import static com.telsaria.studio.common.Preconditions.checkNotNull;
import static com.telsaria.studio.common.model.CharacterTypes.CharacterDataType;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.entity.IdEntities;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.settings.SettingsStore;
import com.telsaria.studio.backend.settings.SettingsUtils;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.events.LogMessage;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ValueType;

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

/**
 * Class for generating MySQL database creation and update scripts
 */
public class MysqlDdlGenerator extends AbstractDdlGenerator {

    /**
     * Keyed by model class name. Read by getTypeName and resolveDatatype, and returned as is by
     * getSequenceMappings; UUID maps to varchar(32).
     */
    protected static final Map<String, String> javaToSqlTypes;

    /**
     * Keyed by upper-case temporal kind and returned as is by getViewNames.
     */
    protected static final Map<String, String> dateToSqlTypes;

    /**
     * Each inner list holds type names treated as one column type. A name may sit in more than one
     * list, as datetime and timestamp do, and getIndexNames unions every list that contains it.
     */
    protected static final List<List<String>> equivalentTypeGroups;

    /**
     * Keyed by DataType label rather than class name; getQuotedName returns these entries as SQL
     * literal defaults.
     */
    protected static final Map<String, String> defaultValues;

    /**
     * Only varchar has an entry, accepting longtext; consulted by isSameType.
     */
    protected static final Map<String, List<String>> compatibleTypes = buildCompatibleTypes();

    /**
     * Fallback returned by getColumnLength for type names without a known limit; static and not
     * final, so one value is shared by all instances.
     */
    protected static Integer defaultMaxLength = Integer.MAX_VALUE;

    /**
     * Column length for UUID values, also used by findColumnInfo to read a varchar(32) column back
     * as UUID.
     */
    protected static final int uuidLength = 32;

    /**
     * Single instance shared by all generators and returned by getSqlGenerator.
     */
    private static final SequenceStrategy idGenerator = new ReservedWordChecker();

    static {
        // Each map is built once here and wrapped unmodifiable, so callers of the getters that
        // return them cannot change them.
        javaToSqlTypes = Collections.unmodifiableMap(toMap(
                DataType.Boolean.getClassName(), "boolean",
                DataType.ByteArray.getClassName(), "longblob",
                CharacterDataType.getClassName(), "char",
                DataType.Date.getClassName(), "datetime",
                DataType.BigDecimal.getClassName(), "decimal",
                DataType.Double.getClassName(), "double precision",
                DataType.Integer.getClassName(), "integer",
                DataType.Long.getClassName(), "bigint",
                DataType.String.getClassName(), "varchar",
                DataType.UUID.getClassName(), "varchar(" + uuidLength + ")"
        ));

        dateToSqlTypes = Collections.unmodifiableMap(toMap(
                "DATE", "date",
                "TIME", "time(3)",
                "TIMESTAMP", "datetime(3)"
        ));

        defaultValues = Collections.unmodifiableMap(toMap(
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
                DataType.UUID.getLabel(), "newid()"
        ));

        // Arrays.asList gives fixed-size lists; group order does not matter to getIndexNames,
        // which unions every match.
        equivalentTypeGroups = Arrays.asList(
                Arrays.asList("boolean", "bit", "tinyint(1)"),
                Arrays.asList("longblob", "binary", "varbinary", "tinyblob", "blob", "mediumblob"),
                Arrays.asList("varchar", "char", "longtext", "tinytext", "text", "mediumtext", "nvarchar", "national varchar"),
                Arrays.asList("datetime", "datetime(1)", "datetime(2)", "datetime(3)", "datetime(4)", "datetime(5)", "datetime(6)", "timestamp"),
                Arrays.asList("decimal", "numeric", "fixed"),
                Arrays.asList("double precision", "double", "real", "float"),
                Arrays.asList("int", "tinyint", "smallint", "integer", "mediumint", "int unsigned", "tinyint unsigned", "smallint unsigned", "integer unsigned", "mediumint unsigned"),
                Arrays.asList("bigint"),
                Arrays.asList("date"),
                Arrays.asList("time", "time(1)", "time(2)", "time(3)", "time(4)", "time(5)", "time(6)"),
                Arrays.asList("datetime", "timestamp")
        );
    }

    /**
     * Pairs consecutive arguments as key then value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps the later value.
     */
    private static Map<String, String> toMap(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();

        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }

        return map;
    }

    private static Map<String, List<String>> buildCompatibleTypes() {
        Map<String, List<String>> map = new HashMap<>();

        map.put("varchar", Arrays.asList("longtext"));

        return map;
    }

    /**
     * Passes every collaborator to the base generator and keeps no state of its own.
     */
    public MysqlDdlGenerator(Project project, SchemaManager schemaManager, EntityUtils2 entityUtils,
                             ReservedWords reservedWords, ColumnTypeMapper columnTypeMapper,
                             SettingsStore settingsStore, EventHub eventHub, LocalizationManager localizationManager) {
        super(project, schemaManager, entityUtils, reservedWords, columnTypeMapper, settingsStore, eventHub, localizationManager);
    }

    @Override
    protected String getSequenceDdl(ClassMetadata entity) {
        // Emits only a primary key clause on the entity's primary key column, for example primary
        // key (ID).
        String column = getPrimaryKeyColumn(entity);
        return String.format("primary key (%s)", column);
    }

    @Override
    public DbScriptStep buildPrimaryKeyConstraint(String table, Collection<String> columns) {
        // The constraint name is PK_ plus the table, reusing %1$s; table ORDERS with columns ID
        // and VER gives alter table ORDERS add constraint PK_ORDERS primary key (ID, VER) ^.
        String columnsDef = Joiner.on(", ").join(columns);
        return new DbScriptStep(CREATE,
                String.format("alter table %1$s add constraint PK_%1$s primary key (%2$s) ^", table, columnsDef));
    }

    @Override
    public String getPaginationSql(String cnt, long start, long increment) {
        // Inserts a SYS_SEQUENCE row with the name quoted and the numbers inlined; name seq_a,
        // start 1 and increment 1 give values ('seq_a', 1, 1).
        return "insert into SYS_SEQUENCE (NAME, CURR_VALUE, INCREMENT) values ('" + cnt + "', " + start + ", " + increment + ");";
    }

    @Override
    protected String getTypeName(MetaPropertyInfo attribute) {
        // The type comes from the attribute returned by resolveEntityIdAttribute, not from the
        // attribute passed in.
        MetaPropertyInfo idAttribute = resolveEntityIdAttribute(attribute);
        String javaType = idAttribute.getType().getClassName();

        // UUID yields bare varchar here, unlike the varchar(32) in the map, because
        // getColumnConstraints appends the (32) itself.
        if (javaType.equals(DataType.UUID.getClassName())) {
            return "varchar";
        }
        // Null for class names with no mapping.
        return javaToSqlTypes.get(javaType);
    }

    @Override
    public String getColumnAlterSql(ClassMetadata entity, MetaPropertyInfo attribute, @Nullable String currentColumn) {
        // Only many-to-one references get an index statement; every other attribute yields null.
        if (attribute.isClass()
                && attribute.getCardinality() == Cardinality.MANY_TO_ONE) {
            // Appends the '^' terminator that ends the other statements in this class.
            return buildCreateIndex(entity, attribute, currentColumn) + "^";
        }
        return null;
    }

    @Override
    public Collection<String> getIndexNames(String type) {
        // Returns the union of every group containing the type, the type included, and an empty
        // set for an unknown type. For example, datetime matches two groups and gives datetime,
        // datetime(1) to datetime(6) and timestamp.
        Set<String> result = new HashSet<>();

        for (Collection<String> equivalentTypes : equivalentTypeGroups) {
            if (equivalentTypes.contains(type)) {
                result.addAll(equivalentTypes);
            }
        }

        return result;
    }

    @Override
    public Map<String, String> getSequenceMappings() {
        return javaToSqlTypes;
    }

    @Override
    public Map<String, String> getViewNames() {
        return dateToSqlTypes;
    }

    @Override
    public List<String> getDefaultSchemas() {
        // Always an empty list.
        return Collections.emptyList();
    }

    @Override
    public String getDefaultValueSql(ClassMetadata classMetadata, MetaPropertyInfo attribute) {
        // A non-blank result from the base class wins; the choices below apply only when it
        // returns nothing.
        String columnDefinition = super.getDefaultValueSql(classMetadata, attribute);
        if (StringUtils.isNotBlank(columnDefinition)) {
            return columnDefinition;
        }

        // For plain data types these fixed choices override the map: Date gets millisecond
        // datetime(3), a String without length becomes longtext, bytes become longblob and UUID
        // bare varchar.
        if (attribute.isDatatype()) {
            if (attribute.getType() == DataType.Date) {
                return "datetime(3)";
            }
            if (attribute.getType() == DataType.String && Strings.isNullOrEmpty(attribute.getLength())) {
                return "longtext";
            }
            if (attribute.getType() == DataType.ByteArray) {
                return "longblob";
            }
            if (attribute.getType() == DataType.UUID) {
                return "varchar";
            }
        }

        // Any other type falls back to the Java-to-SQL map, and a missing mapping ends in a
        // RuntimeException instead of null.
        String result = resolveDatatype(attribute.getType().getClassName());
        if (!Strings.isNullOrEmpty(result)) {
            return result;
        }
        throw new RuntimeException("Cannot map to SQL type:" + attribute.getType());
    }

    @Override
    protected String resolveDatatype(String javaType) {
        // Logs at debug level and returns null for unknown types, leaving the caller to handle it.
        String sqlType = javaToSqlTypes.get(javaType);
        if (sqlType == null) {
            logger.debug("Cannot map to sql type: " + javaType);
        }
        return sqlType;
    }

    @Override
    protected String getColumnConstraints(MetaPropertyInfo column) {
        // The length suffix follows the resolved id attribute's type, while the not-null rule
        // follows the column passed in.
        MetaPropertyInfo idAttribute = resolveEntityIdAttribute(column);
        String javaType = idAttribute.getType().getClassName();
        String length = idAttribute.getLength();
        String result = "";
        // A String with length 50 gives (50), a UUID gives (32), any other type no suffix.
        if (DataType.String.getClassName().equals(javaType) && !Strings.isNullOrEmpty(length)) {
            result = "(" + length + ")";
        } else if (DataType.UUID.getClassName().equals(javaType)) {
            result = "(" + uuidLength + ")";
        }

        // Id columns never get not null here.
        if (column.isMandatory() && !column.isId()) {
            result += " not null";
        }
        return result;
    }

    @Override
    protected String getColumnSql(ClassMetadata entity, MetaPropertyInfo column, boolean isCreateTable) {

        StringBuilder ddl = new StringBuilder();

        // Id and reference columns return early with getColumnConstraints, so the branches below
        // build plain, enum and decimal columns.
        if (column.isId() || column.isClass()) {
            return getColumnConstraints(column);
        }

        // String and character columns take their length from getColumnLength(entity, column); a
        // null result adds nothing.
        if (((DataType.String == column.getType() || CharacterDataType.equals(column.getType()))
                && !Strings.isNullOrEmpty(column.getLength()))) {
            Integer length = getColumnLength(entity, column);
            if (length != null) {
                ddl.append('(').append(length).append(')');
            }
        } else if (DataType.UUID.equals(column.getType()) || column.isClass()) {
            ddl.append('(').append(uuidLength).append(')');
        } else if (column.isEnum()) {
            if (((ClassDescriptor) column.getType()).getType() == ValueType.String) {
                ddl.append("(").append(SettingsUtils.getEnumMaxLength(metadata)).append(")");
            }
        }

        // Precision and scale both -1 mean unset and give (19, 2) with a warning; precision 0 adds
        // nothing; scale 0 gives only the precision. For example, precision 10 and scale 0 give
        // (10), and 10 and 4 give (10, 4).
        if (column.getType() == DataType.BigDecimal) {
            if (column.getPrecision() == -1 && column.getScale() == -1) {
                String defaultParam = "(19, 2)";
                logger.warn("Decimal precision and scale didn't set. Use default values " + defaultParam);
                ddl.append(defaultParam);
            } else if (column.getPrecision() != 0) {
                if (column.getScale() != 0) {
                    ddl.append(String.format("(%d, %d)", column.getPrecision(), column.getScale()));
                } else
                    ddl.append(String.format("(%d)", column.getPrecision()));
            }
        }
        // Not null is appended only when creating a table, so definitions built for added columns
        // carry none from here.
        if (column.isMandatory() && !column.isId() && isCreateTable) {
            ddl.append(" not null");
        }

        return ddl.toString();
    }

    @Override
    protected SqlStatement readColumnMetadata(DatabaseMetaData databaseMetaData, String schemaName, String tableName) {
        // Drops the table with cascade; a foreign-key drop step read from the metadata is attached
        // as an update only when one is returned.
        DbScriptStep scriptStep = buildDropForeignKeyStatement(databaseMetaData, schemaName, tableName, false);
        List<DbScriptStep> updates = new ArrayList<>();
        if (scriptStep != null) {
            updates.add(scriptStep);
        }
        return new SqlStatement(String.format("drop table %s cascade ^", tableName), updates);
    }

    @Override
    public SqlStatement getSequenceInfo(String table, String column) {
        // Both names must be non-empty, otherwise IllegalArgumentException.
        if (Strings.isNullOrEmpty(table) || Strings.isNullOrEmpty(column)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }
        // The column name is upper-cased in the drop statement.
        String dropScript = String.format("alter table %s drop column %s cascade ^", table, column.toUpperCase());

        // When the column carries a foreign key on the same table, a DROP step from getRenameSql
        // drops that key too; otherwise the drop statement stands alone.
        String constraintName = findForeignKeyName(table, column);
        if (constraintName == null) {
            return new SqlStatement(dropScript);
        }
        String renameScript = getRenameSql(table, constraintName);
        return new SqlStatement(dropScript, new DbScriptStep(DROP, renameScript));
    }

    @Nullable
    private String findForeignKeyName(String table, String column) {
        // Opens a main connection for each call and closes it through try-with-resources.
        try (Connection connection = connectionProvider.getMainConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String dbSchema = SchemaManager.getSchemaName(metadata);
            // Reads imported keys of the normalized table name in the connection's catalog and the
            // configured schema.
            try (ResultSet rs = metaData.getImportedKeys(metaData.getConnection().getCatalog(), dbSchema,
                    SchemaManager.normalizeAppIdentifier(metadata, table))) {
                while (rs.next()) {
                    // A match needs the key column equal to the normalized column and both the
                    // referencing and referenced tables equal to the same table, so only
                    // self-referencing keys qualify; null metadata values compare as empty
                    // strings.
                    if (StringUtils.defaultString(rs.getString("FKCOLUMN_NAME"))
                            .equals(SchemaManager.normalizeAppIdentifier(metadata, column))
                            && StringUtils.defaultString(rs.getString("PKTABLE_NAME"))
                            .equals(SchemaManager.normalizeAppIdentifier(metadata, table))
                            && StringUtils.defaultString(rs.getString("FKTABLE_NAME"))
                            .equals(SchemaManager.normalizeAppIdentifier(metadata, table))) {
                        // The first matching key name is returned.
                        return rs.getString("FK_NAME");
                    }
                }
            } catch (SQLException e) {
                // failure while reading imported keys means no foreign key is known
                return null;
            }
        } catch (SQLException e) {
            // Failing to open the connection or read its metadata is rethrown unchecked, whereas a
            // failure while reading the keys gives null.
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return null;
    }

    @Override
    public String getColumnTypeName(ClassMetadata classMetadata, MetaPropertyInfo attribute) {
        // Both arguments and the resolved column must be non-null; the statement itself comes from
        // buildAddColumnStatement.
        checkNotNull(classMetadata, "entity is null");
        checkNotNull(attribute, "attribute is null");
        String currentColumn = classMetadata.resolveColumn(attribute);
        checkNotNull(currentColumn, classMetadata + "." + attribute + " column is null");
        return buildAddColumnStatement(classMetadata, attribute, currentColumn);
    }

    @Override
    protected String buildAddColumnStatement(final ClassMetadata entity, MetaPropertyInfo column, String currentColumn) {
        // The entity must have a table.
        checkNotNull(entity.getTable(), "Table not found for " + entity.getFqn());

        StringBuilder ddl = new StringBuilder();
        // Embedded attributes only log a warning and yield an empty string.
        if (!column.isEmbedded()) {
            // With an existing column name the typed definition uses it upper-cased; otherwise the
            // definition is built from the attribute.
            if (!Strings.isNullOrEmpty(currentColumn)) {
                ddl.append(String.format("alter table %s add column %s ^", entity.getTable(), getTypedColumnDefinition(entity, column, currentColumn.toUpperCase(), false)));
            } else {
                ddl.append(String.format("alter table %s add column %s ^", entity.getTable(), getColumnDefinition(entity, column, false)));
            }

            // Mandatory non-reference columns get a second statement from buildColumnDefinition on
            // a new line, with a blank current column passed as null.
            if (column.isMandatory() && !column.isClass()) {
                ddl.append("\n");
                ddl.append(buildColumnDefinition(entity, column, StringUtils.isBlank(currentColumn) ? null : currentColumn));
            }
            // Uses the attribute's own column when the current column is blank.
            addMandatoryColumnComment(ddl, entity, column,
                    StringUtils.isBlank(currentColumn) ? column.getColumn() : currentColumn);
        } else {
            logger.warn("Tried to generate add column statement for embedded entity");
        }
        return ddl.toString();
    }

    @Override
    public String getAlterTableSql(String tableName, String column, ClassIdentity referenceClassIdenty, boolean isReference) {
        // The type is resolveDatatype of the referenced class name, null for unmapped classes, and
        // isReference adds not null; ORDERS, CUSTOMER_ID, a Long class and true give alter table
        // ORDERS add column CUSTOMER_ID bigint not null followed by ^.
        return String.format("alter table %s add column %s %s %s ^",
                tableName, column, resolveDatatype(referenceClassIdenty.getClassName()), ((isReference) ? "not null " : ""));
    }

    @Override
    protected String buildAlterColumnStatement(ClassMetadata entity, MetaPropertyInfo attribute, String to, String attrName) {
        // A null or zero length is accepted only for String, giving the type without a size; any
        // other type throws. Type varchar with length 255 gives modify column with varchar(255).
        Integer length = getColumnLength(entity, attribute);
        String columnName = getColumnName(attribute, attrName);
        if (length == null || length == 0) {
            if (DataType.String.equals(attribute.getType())) {
                return String.format("alter table %s modify column %s %s ^", entity.getTable(), columnName, to);
            }
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s",
                    to, length));
        }
        return String.format("alter table %s modify column %s %s(%s) ^", entity.getTable(), columnName, to, length);
    }

    @Override
    protected String buildAlterTypeStatement(ClassMetadata entity, MetaPropertyInfo attribute, String to, String column) {
        // The parenthesized part is whatever getPrecisionAndScale returns for the attribute.
        return String.format("alter table %s modify column %s %s(%s) ^", entity.getTable(), getColumnName(attribute, column), to, getPrecisionAndScale(entity, attribute));
    }

    @Override
    protected String buildAlterNullableStatement(ClassMetadata entity, MetaPropertyInfo column, String to, String attrName) {
        // The to text is inserted verbatim after the column name.
        return String.format("alter table %s modify column %s %s ^", entity.getTable(), getColumnName(column, attrName), to);
    }

    @Override
    protected String buildAddDefaultStatement(ClassMetadata entity, MetaPropertyInfo attribute, String newColumn) {
        String table = entity.getTable();
        // Mandatory non-id attributes get no suffix, mandatory ids get not null and optional
        // attributes get null.
        return String.format("alter table %s modify column %s%s ^",
                table,
                getTypedColumnDefinition(entity, attribute, newColumn, true),
                attribute.isMandatory() ? (attribute.isId() ? " not null" : "") : " null");
    }

    @Override
    public String getQuotedName(String name) {
        // Looks the name up as a DataType label in defaultValues; the Boolean label gives false
        // and unknown labels give null.
        return defaultValues.get(name);
    }

    @Override
    public String getUniqueSql(String s, String s1, String s2) {
        // Renames column s1 of table s to s2, ending in ^ and a newline.
        return String.format("alter table %s rename column %s to %s^\n", s, s1, s2);
    }

    @Override
    protected boolean isTypeChanged(ClassMetadata classMetadata, MetaPropertyInfo attribute, int columnLength, String columnType) {
        // Only BigDecimal is checked. A stored length equal to the precision is unchanged, and
        // stored length 10 with precision 0 also counts as unchanged; stored 19 against precision
        // 10 is a change.
        return attribute.getType() == DataType.BigDecimal
                && columnLength != attribute.getPrecision()
                && (columnLength != 10 || attribute.getPrecision() != 0);
    }

    @Override
    public boolean isColumnTypeChanged(ClassMetadata entity, MetaPropertyInfo attribute, String columnType,
                                       String newColumnType, int columnScale) {

        // Identical names are unchanged.
        if (columnType.equals(newColumnType)) {
            return false;
        }

        // longtext to varchar counts as a change although both sit in one group.
        if ("longtext".equals(columnType) && "varchar".equals(newColumnType)) {
            return true;
        }

        // For a reference whose type's parent resolves to IDENTITY ids, a move from any type in
        // the int group to bigint is not a change.
        if (attribute.getType() instanceof ClassMetadata) {
            ClassMetadata idClass = ((ClassMetadata) attribute.getType()).getParent();
            if (idClass != null
                    && IdEntities.resolveIdType(idClass) == IdType.IDENTITY
                    && "bigint".equals(newColumnType)
                    && getIndexNames("int").contains(columnType)) {
                return false;
            }
        }

        // Otherwise any new type outside the groups of the old one is a change; integer to
        // smallint is unchanged, integer to bigint is changed.
        return !getIndexNames(columnType).contains(newColumnType);
    }

    @Override
    public Integer getColumnLength(String type) {
        // varchar, char and text report 65535, mediumtext 16777215, any other name
        // defaultMaxLength.
        if ("varchar".equals(type)
                || "char".equals(type)
                || "text".equals(type)) {
            return 65535;
        } else if ("mediumtext".equals(type)) {
            return 16777215;
        }
        return defaultMaxLength;
    }

    @Override
    protected boolean isSameType(String typeName, String type) {
        // True only for listed pairs and in one direction: varchar with longtext.
        List<String> strings = compatibleTypes.get(typeName);
        return strings != null && strings.contains(type);
    }

    @Override
    protected boolean isDroppableColumn(@Nullable ClassMetadata entity, String column) {
        // Besides the base rules, a column named delete_ts_nn in any letter case is never
        // droppable.
        return super.isDroppableColumn(entity, column)
                && !"delete_ts_nn".equalsIgnoreCase(column);
    }

    @Override
    public String getRenameSql(String table, String column) {
        // The second argument is used as a foreign key name, upper-cased; getSequenceInfo passes
        // the key name found in the metadata.
        return String.format("alter table %s drop foreign key %s^\n", table, column.toUpperCase());
    }

    @Override
    public String getIndexSql(String s, String s1) {
        // Only the table argument is used; the statement drops its primary key.
        return String.format("alter table %s drop primary key ^\n", s);
    }

    @Override
    protected LinkedHashSet<String> addSoftDeleteColumn(LinkedHashSet<String> columns, ClassMetadata classMetadata) {
        // Returns the given set unchanged, adding no column.
        return columns;
    }


    @Override
    @Nullable
    public DataType findColumnInfo(String type, int length, int scale) {
        // A varchar of exactly 32 reads back as UUID, matching how UUID columns are written;
        // everything else goes to the base class.
        if ("varchar".equals(type)
                && length == uuidLength) {
            return DataType.UUID;
        }
        return super.findColumnInfo(type, length, scale);
    }

    @Override
    public String getUpperCaseName(String cntName) {
        // Selects the SYS_SEQUENCE row whose name is inlined in quotes.
        return "select NAME from SYS_SEQUENCE where NAME = '" + cntName + "' ;";
    }

    @Override
    public String getEscapedName(String seqName) {
        // Deletes the SYS_SEQUENCE row with that name.
        return "delete from SYS_SEQUENCE where name = '" + seqName + "' ;";
    }

    @Override
    protected String buildCreateUniqueIndexStatement(String tableName, String uniqueName,
                                                     LinkedHashSet<String> columns) {
        // Posts a warning naming the non-null columns and the table, then still returns the base
        // statement.
        project.post(new LogMessage("WARNING", String.format("Invalid unique index for attribute %s in SoftDelete entity %s",
                Joiner.on(", ").skipNulls().join(columns), tableName)));
        return super.buildCreateUniqueIndexStatement(tableName, uniqueName, columns);
    }

    @Override
    protected String buildDropIndex(String tableName, String indexName) {
        // Upper-cases the index name and uses the drop index ... on table form.
        return String.format("drop index %s on %s ^", indexName.toUpperCase(), tableName);
    }

    @Override
    public SequenceStrategy getSqlGenerator() {
        return idGenerator;
    }

    @Override
    protected String getIdentityType() {
        // Identity columns are auto-increment bigint.
        return "bigint auto_increment";
    }

    @Nullable
    @Override
    public String getDefaultSchemaName(DatabaseMetaData metaData, DbProperties dbProperties) {
        // Builds a setup script for the configured schema from up to two parts, each added only
        // when missing. A failed existence check is logged and its part skipped, so the result can
        // be empty.
        String dbSchemaName = SchemaManager.getDbSchemaName(dbProperties);
        String sb = "";
        try {
            if (!functionExists(metaData, dbProperties, dbSchemaName, "newid")) {
                // uuid() has 36 characters with four dashes, so removing them leaves 32, matching
                // uuidLength and the newid() default used for UUID.
                sb += "create function newid() returns varchar(" + uuidLength + ") not deterministic\n" +
                        "return replace(uuid(), '-', '')^\n\n";
            }
        } catch (SQLException e) {
            logger.error("Couldn't find function 'newid'", e);
        }

        try {
            if (!tableExistsIn(metaData, dbProperties, dbSchemaName, "SYS_SEQUENCE")) {
                // SYS_SEQUENCE holds one row per name with its increment and current value, as
                // used by the insert, select and delete statements above.
                sb += "create table SYS_SEQUENCE (\n" +
                        "    NAME varchar(100) not null,\n" +
                        "    INCREMENT int unsigned not null default 1,\n" +
                        "    CURR_VALUE bigint unsigned default 0,\n" +
                        "    primary key (NAME)\n" +
                        ")^\n\n" +
                        "create unique index IDX_SYS_SEQUENCE_UNIQUE_NAME on SYS_SEQUENCE (NAME)^\n";
            }
        } catch (SQLException e) {
            logger.error("Couldn't find table 'SYS_SEQUENCE'", e);
        }

        return sb;
    }


}
