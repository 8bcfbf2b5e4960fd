/*
 * Produces PostgreSQL DDL text and answers schema-comparison questions for model entities and
 * attributes by filling in the hooks of AbstractDdlGenerator. Static tables map model class names
 * to SQL type names, temporal ids to date and time types, and type labels to default-value
 * expressions, and they group database type spellings into alias sets that drive the column-type
 * comparison. Most statement builders end their SQL with '^', while the sequence helpers end with
 * ';'. Index, foreign-key and unique-key names built here are recorded in an instance set that
 * isNameTaken checks before it queries the database, and afterGeneration empties that set, so one
 * instance tracks one generation run at a time.
 */
package com.telsaria.studio.backend.dbupdate;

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
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.CharacterTypes;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.ValueType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresDialect extends AbstractDdlGenerator {

    /**
     * PostgreSQL truncates identifiers longer than 63 bytes, and getMaxNameLength returns this
     * value as the name limit.
     */
    public static final int MAX_IDENTIFIER_LENGTH = 63;
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private static final Map<String, String> sqlTypes;
    private static final Map<String, String> temporalTypes;
    /**
     * Keyed by the model-side type name, each value lists the database types that isSameType
     * accepts as equal to it.
     */
    private static final Map<String, List<String>> compatibleTypes;
    private static final Map<String, String> defaultValues;

    /**
     * Used by isTypeChanged: a reported decimal precision above this value counts as a change only
     * when the model precision is non-zero.
     */
    private static final int DECIMAL_PRECISION_LIMIT = 1000;

    /**
     * getIndexNames returns the first group that contains a spelling, so the group order decides
     * where a name lands.
     */
    private static final List<List<String>> typeAliases;

    static {
        compatibleTypes = Collections.unmodifiableMap(buildCompatibleTypes());

        // Keyed by model class name, not label, and read by quoteName and getTypeName, which
        // return null for any class missing here.
        sqlTypes = Collections.unmodifiableMap(pairsToMap(
                DataType.Boolean.getClassName(), "boolean",
                DataType.ByteArray.getClassName(), "bytea",
                CharacterTypes.CharacterDataType.getClassName(), "char",
                DataType.Date.getClassName(), "timestamp",
                DataType.BigDecimal.getClassName(), "decimal",
                DataType.Double.getClassName(), "double precision",
                DataType.Integer.getClassName(), "integer",
                DataType.Long.getClassName(), "bigint",
                DataType.String.getClassName(), "varchar",
                DataType.UUID.getClassName(), "uuid")
        );

        // groups of type names that are treated as the same type
        typeAliases = Arrays.asList(
                Arrays.asList("boolean", "bool", "bit"),
                Arrays.asList("bytea"),
                Arrays.asList("character", "char", "bpchar"),
                Arrays.asList("timestamp", "timestamptz", "timestamp with time zone"),
                Arrays.asList("decimal", "numeric"),
                Arrays.asList("double precision", "float8", "real", "float4", "money"),
                Arrays.asList("int4", "integer", "int", "int2", "smallint", "serial", "serial4", "smallserial", "serial2"),
                Arrays.asList("bigint", "int8", "bigserial", "serial8"),
                Arrays.asList("character varying", "varchar", "text"),
                Arrays.asList("uuid"),
                Arrays.asList("time", "timetz", "time with time zone"),
                Arrays.asList("date")
        );

        temporalTypes = Collections.unmodifiableMap(pairsToMap(
                TemporalType.DATE.getId(), "date",
                TemporalType.TIME.getId(), "time",
                TemporalType.TIMESTAMP.getId(), "timestamp")
        );

        // Keyed by type label rather than class name and read by getQuotedName; the UUID entry
        // relies on the newid() function created by the script from getDefaultSchemaName.
        defaultValues = Collections.unmodifiableMap(pairsToMap(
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
    }

    private static Map<String, List<String>> buildCompatibleTypes() {
        Map<String, List<String>> map = new HashMap<>();
        map.put("text", Arrays.asList("varchar", "character varying"));
        map.put("bigint", Arrays.asList("int4", "integer", "int", "int2", "smallint"));
        return map;
    }

    public PostgresDialect(Project project, SchemaManager schemaManager, EntityUtils2 entityUtils,
                           ReservedWords reservedWords, ColumnTypeMapper columnTypeMapper,
                           SettingsStore settingsStore, EventHub eventHub, LocalizationManager localizationManager) {
        super(project, schemaManager, entityUtils, reservedWords, columnTypeMapper, settingsStore, eventHub,
                localizationManager);
    }

    /**
     * Arguments alternate key then value, so "a","x","b","y" gives {a=x, b=y}. An odd count throws
     * ArrayIndexOutOfBoundsException at vals[i + 1], and a repeated key keeps its last value.
     */
    private static Map<String, String> pairsToMap(String... vals) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < vals.length; i += 2)
            map.put(vals[i], vals[i + 1]);
        return map;
    }

    @Override
    public String getDefaultValueSql(ClassMetadata entity, MetaPropertyInfo property) {
        // A non-blank result from the base class always wins. Otherwise a String attribute with no
        // length maps to unbounded "text", and every other type goes through the sqlTypes lookup,
        // so a String with length "255" returns "varchar". A type missing from sqlTypes ends in
        // the RuntimeException.
        String dDefaultValueSql = super.getDefaultValueSql(entity, property);
        if (StringUtils.isNotBlank(dDefaultValueSql))
            return dDefaultValueSql;

        if (property.isDatatype() && property.getType() == DataType.String && Strings.isNullOrEmpty(property.getLength()))
            return "text";

        final String sqlType = quoteName(property.getType().getClassName());
        if (!Strings.isNullOrEmpty(sqlType))
            return sqlType;

        throw new RuntimeException("Cannot map to SQL type:" + property.getType());
    }

    @Override
    public Map<String, String> getSequenceMappings() {
        return sqlTypes;
    }

    @Override
    @Nullable
    public DataType findColumnInfo(String dbType, int jdbcType, int typeId) {
        // A "bit" column whose jdbcType is above 1 is matched to no data type instead of going to
        // the base lookup.
        if ("bit".equals(dbType) && jdbcType > 1)
            return null;
        return super.findColumnInfo(dbType, jdbcType, typeId);
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    @Override
    public List<String> getDefaultSchemas() {
        return Collections.emptyList();
    }

    @Override
    protected String quoteName(String metaType) {
        // Returns null for unmapped class names and logs only at debug level, so each caller has
        // to handle the null itself.
        String sqlType = sqlTypes.get(metaType);
        if (sqlType == null)
            log.debug("Cannot map to sql type: " + metaType);

        return sqlType;
    }

    @Override
    protected String getColumnConstraints(MetaPropertyInfo property) {
        // Type and length come from the attribute returned by resolveEntityIdAttribute, while the
        // mandatory and id flags are read from the original property. For a mandatory, non-id
        // String with length "50" the result is "(50) not null".
        MetaPropertyInfo attribute = resolveEntityIdAttribute(property);
        String type = attribute.getType().getClassName();
        String length = attribute.getLength();

        String len = "";
        if (DataType.String.getClassName().equals(type) && !Strings.isNullOrEmpty(length))
            len = "(" + length + ")";

        if (property.isMandatory() && !property.isId())
            len += " not null";

        return len;
    }

    @Override
    protected String buildColumnType(ClassMetadata entity, MetaPropertyInfo column, boolean isNullAdded) {
        // Id and reference columns bypass isNullAdded, so for them " not null" depends only on the
        // mandatory and id flags.
        if (column.isId() || column.isClass())
            return getColumnConstraints(column);

        StringBuilder sqlBuilder = new StringBuilder();

        // The length suffix is added only when getColumnLength returns a value. String enums
        // instead take their length from the project setting read through the inherited metadata.
        if ((DataType.String == column.getType() || CharacterTypes.CharacterDataType.equals(column.getType())) &&
                !Strings.isNullOrEmpty(column.getLength())) {
            Integer length = getColumnLength(entity, column);
            if (length != null)
                sqlBuilder.append('(').append(length).append(')');
        } else if (column.isEnum() && ((ClassDescriptor) column.getType()).getType() == ValueType.String) {
            sqlBuilder.append("(").append(SettingsUtils.getEnumLength(metadata)).append(")");
        }

        if (column.getType() == DataType.BigDecimal) {
            // With precision and scale both -1, the default "(19, 2)" is used. Precision 10 with
            // scale 2 gives "(10, 2)", precision 10 with scale 0 gives "(10)", and precision 0
            // appends nothing.
            if (column.getPrecision() == -1 && column.getScale() == -1) {
                String defaults = "(19, 2)";
                log.warn("Decimal precision and scale haven't been set. Use default values " + defaults);
                sqlBuilder.append(defaults);
            } else if (column.getPrecision() != 0) {
                if (column.getScale() != 0)
                    sqlBuilder.append(String.format("(%d, %d)", column.getPrecision(), column.getScale()));
                else
                    sqlBuilder.append(String.format("(%d)", column.getPrecision()));
            }
        }

        // Unlike getColumnConstraints, the not-null suffix here also requires isNullAdded.
        if (column.isMandatory() && !column.isId() && isNullAdded)
            sqlBuilder.append(" not null");

        return sqlBuilder.toString();
    }

    @Override
    protected String getTypeName(MetaPropertyInfo column) {
        MetaPropertyInfo resolvedAttr = resolveEntityIdAttribute(column);
        String type = resolvedAttr.getType().getClassName();
        return sqlTypes.get(type);
    }

    @Override
    protected String buildCreateUniqueIndexStatement(String escapedTableName, String indexName, LinkedHashSet<String> columns) {
        // skipNulls drops null column names. The partial index "where DELETE_TS is null" enforces
        // uniqueness only among rows whose DELETE_TS is null, which fits the soft delete reported
        // by isSoftDeleteSupported.
        String quotedColumns = Joiner.on(", ").skipNulls().join(columns);

        return String.format("create unique index %s on %s (%s) where %s is null ^",
                indexName, escapedTableName, quotedColumns, "DELETE_TS");
    }

    @Override
    protected boolean isSoftDeleteSupported() {
        return true;
    }

    @Override
    protected SqlStatement readColumnMetadata(DatabaseMetaData metaData, String catalog, String table) {
        // metaData and catalog are ignored; the result drops the given table with cascade, which
        // also removes objects that depend on it.
        return new SqlStatement(String.format("drop table %s cascade ^", table));
    }

    @Override
    public SqlStatement getDropColumnSql(String escapedTableName, String colName) {
        // The column name is upper-cased, and cascade also removes dependent objects such as views
        // or constraints.
        return new SqlStatement(String.format("alter table %s drop column %s cascade ^",
                escapedTableName, colName.toUpperCase()));
    }

    @Override
    public String getColumnTypeName(ClassMetadata entity, MetaPropertyInfo attribute) {
        Preconditions.checkNotNull(entity, "entity is null");
        Preconditions.checkNotNull(attribute, "attribute is null");

        // The resolved column must be non-null. It is upper-cased and passed as an explicit name,
        // so buildAddColumnStatement takes its typed-definition branch.
        String column = entity.resolveColumn(attribute);
        Preconditions.checkNotNull(column, entity + "." + attribute + " column is null");

        return buildAddColumnStatement(entity, attribute, column.toUpperCase());
    }

    @Override
    protected String buildAddColumnStatement(ClassMetadata entity, MetaPropertyInfo attribute, @Nullable String column) {
        Preconditions.checkNotNull(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder script = new StringBuilder();
        // Embedded attributes yield an empty script and a warning. A blank column uses
        // getColumnDefinition, and any other column uses the typed definition with an upper-cased
        // name.
        if (!attribute.isEmbedded()) {
            boolean notNull = attribute.isMandatory();
            String buff = StringUtils.isBlank(column) ? getColumnDefinition(entity, attribute, notNull)
                    : getTypedColumnDefinition(entity, attribute, column.toUpperCase(), notNull);

            // The default clause is emitted only for mandatory attributes that have a default
            // value, so rows that already exist get a value when a not-null column is added.
            script.append(String.format("alter table %s add column %s %s^", entity.getTable(), buff,
                    notNull && getDefaultValue(attribute) != null ? "default " + getDefaultValue(attribute) + " " : ""));
            addMandatoryColumnComment(script, entity, attribute, StringUtils.isBlank(column) ? attribute.getColumn() : column);
        } else
            log.warn("Tried to generate add column statement for embedded entity");
        return script.toString();
    }

    @Override
    public String getAlterTableSql(String table, String column, ClassIdentity attrType, boolean notNull) {
        // The type comes from quoteName, and "not null " is added only when notNull is true.
        return String.format("alter table %s add column %s %s %s ^", table, column, quoteName(attrType.getClassName()),
                notNull ? "not null " : "");
    }

    @Override
    public Collection<String> getIndexNames(String dbType) {
        // Matching is exact and case-sensitive: "int8" returns [bigint, int8, bigserial, serial8],
        // and an unknown spelling returns an empty list.
        for (Collection<String> types : typeAliases) {
            if (types.contains(dbType))
                return types;
        }
        return Collections.emptyList();
    }

    @Override
    protected String buildAlterColumnStatement(ClassMetadata entity, MetaPropertyInfo attribute, String targetType, String column) {
        // A non-zero length gives "type(len)", for example "set data type varchar(100)". A String
        // without a length gets the bare type, and any other type without a length throws.
        Integer len = getColumnLength(entity, attribute);

        String colName = getColumnName(attribute, column);

        if (len != null && len != 0)
            return String.format("alter table %s alter column %s set data type %s(%s) ^", entity.getTable(), colName, targetType, len);
        else if (DataType.String.equals(attribute.getType()))
            return String.format("alter table %s alter column %s set data type %s ^", entity.getTable(), colName, targetType);
        else {
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", targetType, len));
        }
    }

    @Override
    protected String buildAlterTypeStatement(ClassMetadata entity, MetaPropertyInfo attribute, String targetType, String column) {
        // The parenthesized part is whatever getPrecisionAndScale returns for the attribute.
        return String.format("alter table %s alter column %s set data type %s(%s) ^", entity.getTable(),
                getColumnName(attribute, column), targetType, getPrecisionAndScale(entity, attribute));
    }

    @Override
    protected String buildAlterNullableStatement(ClassMetadata entity, MetaPropertyInfo attribute, String targetType, String column) {
        // Emits the target type alone, with no length, precision or nullability clause.
        return String.format("alter table %s alter column %s set data type %s ^", entity.getTable(),
                getColumnName(attribute, column), targetType);
    }

    @Override
    protected String buildAddDefaultStatement(ClassMetadata entity, MetaPropertyInfo attribute, String dbColumn) {
        String escapedTable = entity.getTable();
        // dbColumn is used exactly as given, and the mandatory flag chooses between set and drop
        // not null.
        return String.format("alter table %s alter column %s %s not null ^", escapedTable, dbColumn,
                attribute.isMandatory() ? "set" : "drop");
    }

    @Override
    public String getQuotedName(String name) {
        // Returns the default-value expression for a type label, or null for any label missing
        // from defaultValues.
        return defaultValues.get(name);
    }

    @Override
    public String getUniqueSql(String escapedTableName, String oldName, String newName) {
        return String.format("alter table %s rename column %s to %s ^\n", escapedTableName, oldName, newName);
    }

    @Override
    public String getColumnAlterSql(ClassMetadata entity, MetaPropertyInfo attr, @Nullable String column) {
        // Only many-to-one references get an index statement; every other attribute returns null.
        if (!attr.isClass() || attr.getCardinality() != Cardinality.MANY_TO_ONE)
            return null;

        return buildCreateIndex(entity, attr, column) + "^";
    }

    @Override
    protected String getSequenceDdl(ClassMetadata entity) {
        // Returns only the primary-key clause for a create-table body, built from
        // getPrimaryKeyColumn.
        String primaryKey = getPrimaryKeyColumn(entity);
        return String.format("primary key (%s)", primaryKey);
    }

    @Override
    public DbScriptStep findCreateStep(String escapedTableName, Collection<String> pks) {
        String quoted = Joiner.on(", ").join(pks);
        // %1$s is used twice, so the table "T" with pks [ID] gives "alter table T add constraint
        // PK_T primary key (ID) ^".
        return new DbScriptStep(DdlAction.CREATE, String.format("alter table %1$s add constraint PK_%1$s primary key (%2$s) ^", escapedTableName, quoted));
    }

    @Override
    protected boolean isTypeChanged(ClassMetadata entity, MetaPropertyInfo property, int sqlType, String dbType) {
        // Only BigDecimal attributes can change here, with sqlType compared against the model
        // precision. Model precision 0 against a reported 19 is a change, against 1200 it is not,
        // and precision 10 against 10 is not.
        return property.getType() == DataType.BigDecimal
                && sqlType != property.getPrecision()
                && (sqlType <= DECIMAL_PRECISION_LIMIT
                || property.getPrecision() != 0);
    }

    @Override
    public boolean isColumnTypeChanged(ClassMetadata entity, MetaPropertyInfo property, String dbType, String type, int precision) {
        // A Boolean stored as bit(n) with n above 1 becomes, for example, "bit(3)", which is in no
        // alias group, so the final check reports a change.
        if (property.getType() == DataType.Boolean && "bit".equals(dbType) && precision > 1)
            dbType = dbType + "(" + precision + ")";
        // Switching between text and varchar counts as a change in both directions, even though
        // both spellings belong to the same alias group.
        if ("text".endsWith(dbType) && "varchar".equals(type))
            return true;
        if (("varchar".equals(dbType) || "character varying".equals(dbType)) && "text".equals(type))
            return true;

        // A char-family database column with a varchar model type and precision above 1 is treated
        // as unchanged.
        if (Arrays.asList("char", "bpchar", "character").contains(dbType)
                && "varchar".equals(type) && precision > 1)
            return false;

        // For references to entities whose parent uses IDENTITY ids, a bigint model type over any
        // int-family database column counts as unchanged. getIndexNames("int") returns that int
        // group.
        if (property.getType() instanceof ClassMetadata) {
            ClassMetadata parent = ((ClassMetadata) property.getType()).getParent();
            if (parent != null && (IdEntities.resolveIdType(parent) == IdType.IDENTITY)) {
                if ("bigint".equals(type) && getIndexNames("int").contains(dbType))
                    return false;
            }
        }

        // In every other case the type has changed unless the model type is in the database type's
        // alias group, so "int4" against "integer" returns false.
        return !getIndexNames(dbType).contains(type);
    }

    @Override
    protected boolean isSameType(String dbType, String propertyType) {
        // Lookup is by the model-side type: property "bigint" with database "int4" matches, while
        // a property type that is not a key always gives false.
        List<String> types = compatibleTypes.get(propertyType);
        return types != null && types.contains(dbType);
    }

    @Override
    public String getPaginationSql(String sequenceName, long startWith, long increment) {
        // The name is lower-cased, so ("SEQ_A", 1, 1) gives "create sequence seq_a increment by 1
        // start with 1 minvalue 0;".
        return "create sequence " + sequenceName.toLowerCase() + " increment by " + increment + " start with " + startWith + " minvalue 0;";
    }

    @Override
    public String getUpperCaseName(String sequenceName) {
        // relkind 'S' limits pg_class rows to sequences. The name is lower-cased, and single
        // quotes are doubled so it fits inside the string literal.
        return "select relname from pg_class where relkind = 'S' and relname = '" + sequenceName.toLowerCase().replace("'", "''") + "' ;";
    }

    @Override
    public String getEscapedName(String name) {
        // The name is lower-cased to match the name used by getPaginationSql.
        return "drop sequence " + name.toLowerCase() + " ;";
    }

    /**
     * A single static instance is shared by every PostgresDialect.
     */
    private static final SequenceStrategy idGenerator = new DefaultSequenceStrategy();

    @Override
    public SequenceStrategy getSqlGenerator() {
        return idGenerator;
    }

    @Override
    protected String getIdentityType() {
        return "bigserial";
    }

    @Override
    protected int getMaxNameLength() {
        return MAX_IDENTIFIER_LENGTH;
    }

    /**
     * Names produced during the current generation run: the build*Name methods add to it,
     * setNamespace removes the given entry, and afterGeneration clears it.
     */
    private Set<String> createdConstraints = new HashSet<>();

    @Override
    protected String buildIndexName(String tableName, String columnName) {
        // Each name is recorded right away so that isNameTaken sees it within the same run, before
        // any DDL has been executed.
        String columnShort = getShortColumnName(columnName);
        String indexName = generateIndexName("IDX_", tableName, null, new LinkedHashSet<String>(Collections.singletonList(columnShort)));
        createdConstraints.add(indexName);
        return indexName;
    }

    @Override
    protected String buildFkName(String tableName, String columnName) {
        String columnShort = getShortColumnName(columnName);
        // Uses the "FK" prefix with the shortened column name, otherwise built like
        // buildIndexName.
        String fkName = generateIndexName("FK", tableName, null, new LinkedHashSet<String>(Collections.singletonList(columnShort)));
        createdConstraints.add(fkName);
        return fkName;
    }

    @Override
    protected String buildUniqueIndexName(String tableName, LinkedHashSet<String> columns) {
        // Uses the "IDX_" prefix together with the "UK" part over all given columns.
        String indexName = generateIndexName("IDX_", tableName, "UK", columns);
        createdConstraints.add(indexName);
        return indexName;
    }

    @Override
    public void afterGeneration() {
        createdConstraints.clear();
    }

    @Override
    public void setNamespace(String namespace) {
        createdConstraints.remove(namespace);
    }

    @Override
    protected boolean isNameTaken(String name) {
        // Names recorded in this run count as taken without a database round trip.
        if (createdConstraints.contains(name))
            return true;

        try (Connection connection = connectionProvider.getConnection();
             PreparedStatement statement = connection.prepareStatement("select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_NAME = ?")) {
            // The name is lower-cased because PostgreSQL folds unquoted identifiers to lower case
            // in the catalog.
            statement.setString(1, name.toLowerCase());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (Exception e) {
            // Any failure, including a failed connection, is logged and treated as the name being
            // free.
            log.warn("Can not check existence of constraint \"" + name + "\": " + e);
            return false;
        }
    }

    @Override
    public @Nullable
    String getDefaultSchemaName(DatabaseMetaData dbMetaData, DbProperties dbProps) {
        //function that generates UUID
        String id = "-- Create newid() function\n";
        id += "create extension if not exists  \"uuid-ossp\"^\n";
        id += "\n";
        id += "create or replace function newid() returns uuid\n" +
                "as 'select uuid_generate_v1();'\n" +
                "language sql^\n";
        return id;
    }
}
