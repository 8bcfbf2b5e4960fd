/*
 * Generates HSQLDB DDL and metadata queries for the schema update code by overriding the hooks of
 * AbstractDdlGenerator. The static initializer builds the tables behind most answers once.
 * javaToSqlTypes maps attribute class names to SQL type names. typeAliases groups spellings that
 * count as the same type when compared with the database. defaultValueLiterals maps data type
 * labels to literal defaults, and compatibleTypes lists wider types accepted in place of a
 * declared one. A column definition is built from a type name plus a suffix for length, precision
 * or not null from buildColumnType or getColumnConstraints. Most generated statements end in a
 * caret, and the sequence statements end in a semicolon.
 */
package com.telsaria.studio.backend.dbupdate;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.settings.SettingsStore;
import com.telsaria.studio.backend.settings.SettingsUtils;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.CharacterTypes;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class HsqldbDialect extends AbstractDdlGenerator {

    /**
     * Keyed by attribute class name. A class with no entry makes quoteName return null, and
     * getDefaultValueSql turns that null into an exception.
     */
    private final static Map<String, String> javaToSqlTypes;
    /**
     * Maps upper-case date and time type names to lower-case SQL names. getViewNames hands this
     * map out unchanged.
     */
    private final static Map<String, String> dateSqlTypes;
    /**
     * Each inner list is one group of spellings. getIndexNames joins every group that contains a
     * name, so timestamp, which sits in four groups, collects datetime, timestamp, date and time.
     */
    private final static List<List<String>> typeAliases;
    /**
     * Keyed by DataType label, not by class name as javaToSqlTypes is. Only getQuotedName reads
     * it.
     */
    private final static Map<String, String> defaultValueLiterals;
    /**
     * Maps a declared SQL type to the database types isSameType accepts for it. Only varchar and
     * character varying have entries, and each accepts longvarchar.
     */
    private final static Map<String, List<String>> compatibleTypes;
    /**
     * Length at which isColumnTypeMatching treats a varbinary column as longvarbinary. This limit
     * and the next are static, protected and not final, so a change affects every instance.
     */
    protected static Integer binaryLengthLimit = 16_777_216;
    /**
     * Length at which a String varchar column counts as longvarchar. getMaxColumnLength returns it
     * whatever type is asked about.
     */
    protected static Integer stringLengthLimit = 16_777_216;
    /**
     * Used both in the UUID type name and in the length suffix that getColumnConstraints and
     * buildColumnType add for UUID columns.
     */
    private final static int uuidLength = 36;

    /**
     * One instance shared by every dialect object and returned by getSqlGenerator.
     */
    private static final SequenceStrategy sequenceSupport = new HsqldbSequenceStrategy();

    static {
        // The maps are wrapped unmodifiable because getSequenceMappings and getViewNames return
        // the shared javaToSqlTypes and dateSqlTypes directly to callers.
        compatibleTypes = Collections.unmodifiableMap(buildCompatibleTypeMap());

        // The UUID entry carries its length in the type name, but getTypeName looks up the String
        // entry for UUID attributes, so there the length comes from the constraint suffix.
        javaToSqlTypes = Collections.unmodifiableMap(buildMap(
                DataType.Boolean.getClassName(), "boolean",
                DataType.ByteArray.getClassName(), "varbinary",
                CharacterTypes.CharacterDataType.getClassName(), "char",
                "Date", "timestamp",
                "Time", "time",
                DataType.BigDecimal.getClassName(), "decimal",
                DataType.Double.getClassName(), "double precision",
                DataType.Integer.getClassName(), "integer",
                DataType.Long.getClassName(), "bigint",
                DataType.String.getClassName(), "varchar",
                DataType.UUID.getClassName(), "varchar(" + uuidLength + ")"
        ));

        dateSqlTypes = Collections.unmodifiableMap(buildMap(
                "DATE", "date",
                "TIME", "time",
                "TIMESTAMP", "timestamp"

        ));

        defaultValueLiterals = Collections.unmodifiableMap(buildMap(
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
                DataType.UUID.getLabel(), "'00000000-0000-0000-0000-000000000000'"

        ));

        // getIndexNames scans every group, so order does not matter. A one-element group such as
        // varbinary matches only itself.
        typeAliases = Arrays.asList(Arrays.asList("boolean", "bit"),
                Arrays.asList("decimal", "dec"),
                Arrays.asList("int", "integer", "identity"),
                Arrays.asList("bigint", "long"),
                Arrays.asList("character varying", "varchar"),
                Arrays.asList("character", "char"),
                Arrays.asList("varbinary"),
                Arrays.asList("double precision", "double"),
                Arrays.asList("real", "float"),
                Arrays.asList("datetime", "timestamp"),
                Arrays.asList("date", "timestamp"),
                Arrays.asList("time", "timestamp"),
                Arrays.asList("longvarchar"),
                Arrays.asList("longvarbinary"));
    }

    /**
     * Reads the arguments as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> buildMap(String... keyValuePairs) {
        String key;
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            key = keyValuePairs[i];
            map.put(key, keyValuePairs[i + 1]);
        }

        return map;
    }
    
    private static Map<String, List<String>> buildCompatibleTypeMap() {
        Map<String, List<String>> map = new HashMap<>();
        map.put("varchar", Arrays.asList("longvarchar"));
        map.put("character varying", Arrays.asList("longvarchar"));
        return map;
    }

    /**
     * Passes every collaborator unchanged to AbstractDdlGenerator. The dialect keeps no instance
     * fields of its own.
     */
    public HsqldbDialect(Project project,
                         SchemaManager schemaManager,
                         EntityUtils2 entityUtils,
                         ReservedWords reservedWords,
                         ColumnTypeMapper columnTypeMapper,
                         SettingsStore settingsStore,
                         EventHub eventHub,
                         LocalizationManager localizationManager) {
        super(project, schemaManager, entityUtils, reservedWords, columnTypeMapper, settingsStore, eventHub,
                localizationManager);
    }

    /**
     * Returns a primary key clause built from the key column, e.g. a key column ID gives primary
     * key (ID).
     */
    @Override
    protected String getSequenceDdl(ClassMetadata entity) {
        String idColumn = getPrimaryKeyColumn(entity);
        return String.format("primary key (%s)", idColumn);
    }

    /**
     * Names the constraint after the table. For example, table ORDERS with columns ID and VERSION
     * gives alter table ORDERS add constraint PK_ORDERS primary key (ID, VERSION). An empty column
     * collection leaves the parentheses empty.
     */
    @Override
    public DbScriptStep findCreateStep(String tableName, Collection<String> columns) {
        String primaryKey = "PK_" + tableName;
        String colString = Joiner.on(", ").join(columns);

        return new DbScriptStep(DdlAction.CREATE, String.format("alter table %s add constraint %s primary key (%s)", tableName, primaryKey, colString));
    }

    /**
     * Resolves the attribute through resolveEntityIdAttribute before mapping its class name. UUID
     * is looked up as String and gives plain varchar, and a class with no mapping gives null.
     */
    @Override
    protected String getTypeName(MetaPropertyInfo attribute) {
        MetaPropertyInfo resolvedAttribute = resolveEntityIdAttribute(attribute);
        String className = resolvedAttribute.getType().getClassName();
        if (className.equals( DataType.UUID.getClassName())) {
            return javaToSqlTypes.get(DataType.String.getClassName());
        }

        return javaToSqlTypes.get(className);
    }

    /**
     * Only a many-to-one class reference gets SQL: a foreign key constraint ended by a caret.
     * Every other attribute returns null, which callers must expect.
     */
    @Override
    public String getColumnAlterSql(ClassMetadata entity, MetaPropertyInfo attribute, @Nullable  String typeName) {
        if (attribute.isClass() && attribute.getCardinality() == Cardinality.MANY_TO_ONE) {
            return buildForeignKeyConstraint(entity, attribute, typeName) + "^";
        }

        return null;
    }

    /**
     * Returns every spelling grouped with the type, e.g. int gives int, integer and identity. A
     * type in no group gives an empty set, and the match is case-sensitive.
     */
    @Override
    public Collection<String> getIndexNames(String type) {
        boolean found;
        Collection<String> names = new HashSet<>();

        for (Collection<String> aliases : typeAliases) {
            found = aliases.contains(type);
            if (found) {
                names.addAll(aliases);
            }
        }

        return names;
    }

    /**
     * Returns the shared, unmodifiable table from class name to SQL type.
     */
    @Override
    public Map<String, String> getSequenceMappings() {
        return javaToSqlTypes;
    }

    /**
     * Returns the shared, unmodifiable date and time type table.
     */
    @Override
    public Map<String, String> getViewNames() {
        return dateSqlTypes;
    }

    /**
     * The result is an immutable empty list.
     */
    @Override
    public List<String> getDefaultSchemas() {
        return Collections.emptyList();
    }

    /**
     * Resolves a SQL type name for the attribute. A non-blank result from the superclass wins.
     */
    @Override
    public String getDefaultValueSql(ClassMetadata entity, MetaPropertyInfo attribute) {
        String value = super.getDefaultValueSql(entity, attribute);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }

        // Datatype attributes are checked first. A String with no length becomes longvarchar, a
        // byte array becomes longvarbinary, and a UUID becomes varchar.
        if (attribute.isDatatype()) {
            if (attribute.getType() == DataType.String && Strings.isNullOrEmpty(attribute.getLength())) {
                return "longvarchar";
            }

            if (attribute.getType() == DataType.ByteArray) {
                return "longvarbinary";
            }

            if (attribute.getType() == DataType.UUID) {
                return "varchar";
            }
        }

        // Otherwise the class name goes through javaToSqlTypes, e.g. an Integer attribute gives
        // integer. A class with no mapping reaches the exception below.
        String quotedName = quoteName(attribute.getType().getClassName());
        if (!Strings.isNullOrEmpty(quotedName)) {
            return quotedName;
        }
        throw new RuntimeException("Cannot map to SQL type:" + attribute.getType());
    }

    /**
     * Looks up a class name in javaToSqlTypes. An unmapped name is logged at debug level and comes
     * back as null.
     */
    @Override
    protected String quoteName(String name) {
        String type = javaToSqlTypes.get(name);

        if (type == null) {
            logger.debug("Cannot map to sql type: " + name);
            return type;
        }

        return type;
    }

    /**
     * Builds the text that follows the type for ids and class references. It adds a length for a
     * String that declares one, 36 for a UUID, and then not null. For example, a mandatory String
     * of length 50 gives (50) not null.
     */
    @Override
    protected String getColumnConstraints(MetaPropertyInfo attribute) {
        MetaPropertyInfo info = resolveEntityIdAttribute(attribute);

        String typeName = info.getType().getClassName();
        String len = info.getLength();

        String result = "";

        if (DataType.String.getClassName() .equals(typeName) && !Strings.isNullOrEmpty(len)) {
            result = "(" + len + ")";
        } else
            //if column is uuid, then set limit to 36 char (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx)
            if (DataType.UUID.getClassName().equals(typeName)) {
                result = "(" + uuidLength + ")";
            }

        // These flags are read from the attribute as passed, whereas the type and length above
        // come from the resolved attribute.
        if (attribute.isMandatory() || attribute.isId()
                || attribute.getCardinality() == Cardinality.MANY_TO_MANY) {
            result += " not null";
        }

        return result;
    }

    /**
     * Ids and class references take their suffix from getColumnConstraints. Every other attribute
     * gets its length, precision, scale and not-null clause built here.
     */
    @Override
    protected String buildColumnType(ClassMetadata entity, MetaPropertyInfo attribute, boolean ddlGeneration) {
        if (attribute.isId() || attribute.isClass()) {
            return getColumnConstraints(attribute);
        } else {

            StringBuilder sb = new StringBuilder();
            // The length comes from getColumnLength rather than the raw length string. It is left
            // out when that call returns null.
            if ((DataType.String == attribute.getType() || CharacterTypes.CharacterDataType.equals(attribute.getType()))
                    && !Strings.isNullOrEmpty(attribute.getLength())) {


                Integer length = getColumnLength(entity, attribute);
                if (length != null) {
                    sb.append('(').append(length).append(')');
                }
            } else if (DataType.UUID.equals(attribute.getType()) || attribute.isClass()) {
                // UUID columns get the fixed 36-character length.
                sb.append("(" + uuidLength + ")");
            } else if (attribute.isEnum()) {
                ClassDescriptor clazz = (ClassDescriptor) attribute.getType();
                if (clazz.getType() == ValueType.String) {
                    sb.append("(").append(SettingsUtils.getEnumIdLength(metadata)).append(")");
                }
            }

            // Precision and scale both at -1 mean neither was set, and this gives (19, 2). A
            // precision of 0 adds nothing. Precision 10 with scale 3 gives (10, 3), and precision
            // 10 with scale 0 gives (10).
            if (attribute.getType() == DataType.BigDecimal) {
                if (attribute.getPrecision() == -1 && attribute.getScale() == -1) {
                    String defaultScale = "(19, 2)";
                    logger.warn("Decimal precision and scale didn't set. Use default values " + defaultScale);
                    sb.append(defaultScale);
                } else if (attribute.getPrecision() != 0) {
                    if (attribute.getScale() != 0) {
                        sb.append(String.format("(%d, %d)", attribute.getPrecision(), attribute.getScale()));
                    } else {
                        sb.append(String.format("(%d)", attribute.getPrecision()));
                    }
                }
            }

            // For full DDL only not null is added. Otherwise a default from getDefaultValue comes
            // first, e.g. default 0 not null, so that a not-null column can be added to a table
            // that already holds rows.
            if (attribute.isMandatory() || attribute.isId()) {
                if (ddlGeneration) {
                    sb.append(" not null");
                } else {
                    sb.append(" default ").append(getDefaultValue(attribute)).append(" not null");
                }
            }

            return sb.toString();
        }
    }

    /**
     * Builds a cascading drop of the table. A foreign key drop step from
     * buildDropForeignKeyStatement is attached as cleanup when one is returned, and the cleanup
     * list is empty otherwise.
     */
    @Override
    protected SqlStatement readColumnMetadata(DatabaseMetaData schema, String schemaName, String table) {
        DbScriptStep step = buildDropForeignKeyStatement(schema, schemaName, table, true);
        List<DbScriptStep> cleanup = new ArrayList<>();
        if (step != null) {
            cleanup.add(step);
        }
        return new SqlStatement(String.format("drop table %s cascade ^", table), cleanup);
    }


    /**
     * Drops the column with cascade and upper-cases only the column name, e.g. ORDERS and customer
     * give alter table ORDERS drop column CUSTOMER cascade ^.
     */
    @Override
    public SqlStatement getSequenceInfo(String table, String column) {
        if (Strings.isNullOrEmpty(table) || Strings.isNullOrEmpty(column)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }
        String dropStep = String.format("alter table %s drop column %s cascade ^",
                table,
                column.toUpperCase());
        // This lookup opens a database connection. When a key name is found, a DROP step built by
        // getRenameSql is attached to the statement.
        String foreignKeyName = findForeignKeyName(table, column);


        if (foreignKeyName == null) {
            return new SqlStatement(dropStep);
        } else {
            return new SqlStatement(dropStep, new DbScriptStep(DdlAction.DROP, getRenameSql(table, foreignKeyName)));
        }
    }

    /**
     * Searches the table's imported keys for one whose foreign key column is the given column and
     * whose referenced and referencing tables are both the given table, then returns that key's
     * name. defaultString turns null metadata into an empty string, which never matches a name.
     */
    @Nullable
    private String findForeignKeyName(String table, String column) {
        try (Connection conn = connectionProvider.getConnection()) {
            DatabaseMetaData schema = conn.getMetaData();
            String schemaName = SchemaManager.getSchemaName(metadata);
            // The catalog comes from the connection. The schema and the table name are normalized
            // with the same helper used in the comparisons below.
            try (ResultSet keys = schema.getImportedKeys(schema.getConnection().getCatalog(), schemaName, SchemaManager.normalizeAppIdentifier(metadata, table))) {
                while (keys.next()) {
                    if (StringUtils.defaultString(keys.getString("FKCOLUMN_NAME")).equals(SchemaManager.normalizeAppIdentifier(metadata, column))
                            && StringUtils.defaultString(keys.getString("PKTABLE_NAME")).equals(SchemaManager.normalizeAppIdentifier(metadata, table))
                            && StringUtils.defaultString(keys.getString("FKTABLE_NAME")).equals(SchemaManager.normalizeAppIdentifier(metadata, table)))
                        return keys.getString("FK_NAME");
                }
            } catch (SQLException e) {
                // An error while reading the keys counts as no key found. An error while
                // connecting or reading metadata becomes a RuntimeException instead.
                return null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return null;
    }

    /**
     * Checks that the entity, the attribute and the resolved column are not null, then builds the
     * add column statement for the upper-cased column name.
     */
    @Override
    public String getColumnTypeName(ClassMetadata entity, MetaPropertyInfo attribute) {
        Checks.checkNotNull(entity, "entity is null");
        Checks.checkNotNull(attribute, "attribute is null");
        String column = entity.resolveColumn(attribute);
        Checks.checkNotNull(column, entity + "." + attribute + " column is null");
        return buildAddColumnStatement(entity, attribute, column.toUpperCase());
    }

    /**
     * An embedded attribute yields an empty string and a warning. Otherwise a named column gets a
     * typed definition under its upper-cased name, a blank name falls back to getColumnDefinition,
     * and addMandatoryColumnComment appends its text last.
     */
    @Override
    protected String buildAddColumnStatement(ClassMetadata entity, MetaPropertyInfo attribute, String column) {
        Checks.checkNotNull(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder s = new StringBuilder();
        if (!attribute.isEmbedded()) {
            if (!Strings.isNullOrEmpty(column)) {
                s.append(String.format("alter table %s add column %s ^", entity.getTable(),
                        getTypedColumnDefinition(entity, attribute, column.toUpperCase(), false)));
            } else {
                s.append(String.format("alter table %s add column %s ^", entity.getTable(),
                        getColumnDefinition(entity, attribute, false)));
            }
            addMandatoryColumnComment(s, entity, attribute, StringUtils.isBlank(column) ? attribute.getColumn() : column);
        } else {
            logger.warn("Tried to generate add column statement for embedded entity");
        }
        return s.toString();
    }

    /**
     * The type comes from quoteName. not null is written when nullable is true, and nothing is
     * written otherwise.
     */
    @Override
    public String getAlterTableSql(String table, String column, ClassIdentity type, boolean nullable) {
        return String.format("alter table %s add column %s %s %s ^", table, column,
                quoteName(type.getClassName()), nullable ? "not null " : "");
    }

    /**
     * A non-zero length is appended to the type, e.g. varchar with 100 gives set data type
     * varchar(100). A null or zero length is allowed only for String attributes, which get the
     * bare type; any other type throws IllegalArgumentException.
     */
    @Override
    protected String buildAlterColumnStatement(ClassMetadata entity,
                                               MetaPropertyInfo attribute,
                                               String type,
                                               String column) {
        Integer length = getColumnLength(entity, attribute);
        String name = getColumnName(attribute, column);

        if (length == null || length == 0) {

            if (DataType.String.equals(attribute.getType())) {
                return String.format("alter table %s alter column %s set data type %s ^",
                        entity.getTable(),
                        name,
                        type);
            } else {
                throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", type, length));
            }

        } else {
            return String.format("alter table %s alter column %s set data type %s(%s) ^",
                    entity.getTable(),
                    name,
                    type,
                    length);
        }
    }

    /**
     * Always appends the result of getPrecisionAndScale to the type, in parentheses.
     */
    @Override
    protected String buildAlterTypeStatement(ClassMetadata entity,
                                             MetaPropertyInfo attribute,
                                             String type,
                                             String column) {
        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                entity.getTable(),
                getColumnName(attribute, column),
                type,
                getPrecisionAndScale(entity, attribute));

    }

    /**
     * Sets the data type again with no length or nullability clause.
     */
    @Override
    protected String buildAlterNullableStatement(ClassMetadata entity,
                                                 MetaPropertyInfo attribute,
                                                 String type,
                                                 String column) {
        return String.format("alter table %s alter column %s set data type %s ^",
                entity.getTable(),
                getColumnName(attribute, column),
                type);
    }

    /**
     * Sets nullability from isMandatory, e.g. a mandatory attribute gives set not null. The column
     * name is used as given and no default is written.
     */
    @Override
    protected String buildAddDefaultStatement(ClassMetadata entity, MetaPropertyInfo attribute, String column) {
        String tableName = entity.getTable();
        return String.format("alter table %s alter column %s set %s ^", tableName, column, attribute.isMandatory() ? "not null" : "null");
    }

    /**
     * Returns the default literal for a DataType label, e.g. the Integer label gives 0. An unknown
     * label gives null.
     */
    @Override
    public String getQuotedName(String name) {
        return defaultValueLiterals.get(name);
    }

    /**
     * Renames a column. This statement, unlike the others, ends with a newline after the caret.
     */
    @Override
    public String getUniqueSql(String table, String oldColumnName, String newColumnName) {
        return String.format("alter table %s alter column %s rename to %s ^\n",
                table,
                oldColumnName,
                newColumnName);
    }

    /**
     * Here sqlType is compared as a number with the precision. For example, precision 10 against a
     * database value of 12 gives true, and a non-BigDecimal attribute always gives false.
     */
    @Override
    protected boolean isTypeChanged(ClassMetadata entity,
                                    MetaPropertyInfo attribute,
                                    int sqlType,
                                    String typeAlias) {

        // a database precision of 128 is not a change when the attribute has no precision
        return attribute.getType() == DataType.BigDecimal
                && (sqlType != attribute.getPrecision())
                && ((sqlType != 128) || (attribute.getPrecision() != 0));
    }

    /**
     * Normalizes the expected type, then returns true when dbType is not among its aliases. For
     * example, a String of the maximal length with dbType longvarchar gives false. A bit(n) type
     * belongs to no alias group, so any dbType gives true for it.
     */
    @Override
    public boolean isColumnTypeMatching(ClassMetadata entity,
                                        MetaPropertyInfo attribute,
                                        String sqlType,
                                        String dbType,
                                        int length) {
        //varbinary of the maximal length is treated as longvarbinary
        if (attribute.getType() == DataType.ByteArray
                && "varbinary".equals(sqlType)
                && length == binaryLengthLimit) {
            sqlType = "longvarbinary";
        }

        //varchar of the maximal length is treated as longvarchar
        if (attribute.getType() == DataType.String
                && "varchar".equals(sqlType)
                && length == stringLengthLimit) {
            sqlType = "longvarchar";
        }

        //a bit column longer than one keeps its length in the type name
        if (attribute.getType() == DataType.Boolean && "bit".equals(sqlType) && length > 1) {
            sqlType = sqlType + "(" + length + ")";
        }

        Collection<String> validTypes = getIndexNames(sqlType);
        if (!validTypes.contains(dbType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignores sqlType and returns the string length limit for every type.
     */
    @Override
    public Integer getMaxColumnLength(String sqlType) {
        return stringLengthLimit;
    }

    /**
     * True only when sqlType has a compatibleTypes entry that lists dbType, e.g. varchar with
     * longvarchar. A type without an entry never matches, not even itself.
     */
    @Override
    protected boolean isSameType(String sqlType, String dbType) {
        List<String> candidates = compatibleTypes.get(sqlType);
        return (candidates != null && candidates.contains(dbType));
    }

    /**
     * Builds a bigint sequence creation ended by a semicolon, e.g. SEQ_A, 1, 1 gives create
     * sequence SEQ_A as bigint start with 1 increment by 1;.
     */
    @Override
    public String getPaginationSql(String sequenceName, long startValue, long incrementValue) {
        StringBuilder sb = new StringBuilder();
        sb.append("create sequence ").append(sequenceName).append(" as bigint start with ").append(startValue).append(" increment by ").append(incrementValue).append(";");
        return sb.toString();
    }

    /**
     * Builds a query that looks up the upper-cased sequence name in the HSQLDB system sequence
     * view. A null name throws NullPointerException.
     */
    @Override
    public String getUpperCaseName(String sequenceName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select top 1 SEQUENCE_NAME from INFORMATION_SCHEMA.SYSTEM_SEQUENCES where SEQUENCE_NAME = '").append(sequenceName.toUpperCase()).append("' ;");
        return sb.toString();
    }

    /**
     * Builds a drop statement for the upper-cased sequence name. A null name produces the text
     * null rather than an exception.
     */
    @Override
    public String getEscapedName(String sequenceName) {
        StringBuilder sb = new StringBuilder();
        sb.append("drop sequence ").append((sequenceName != null) ? sequenceName.toUpperCase() : null).append(" ;");
        return sb.toString();
    }

   @Override
    public SequenceStrategy getSqlGenerator() {
        return sequenceSupport;
    }

    /**
     * The column type used for identity ids: bigint followed by HSQLDB's identity keyword.
     */
    @Override
    protected String getIdentityType() {

        return "bigint identity";
    }

}
