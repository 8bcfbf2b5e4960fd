/*
 * Generates PostgreSQL DDL text for the studio's entity model by overriding the hooks of
 * AbstractDdlGenerator. It maps attribute types to Postgres column types, builds create, alter,
 * drop and rename statements that end in the "^" terminator, and decides whether a column's
 * database type differs from the model's. Static lookup tables are built once and shared by every
 * instance. The only per-instance state is a set of constraint names known to exist, which callers
 * fill and clear through the add, remove and clear methods and which constraintExists reads before
 * it queries a live database.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.db.connection.DbManager;
import com.telsaria.studio.backend.schema.AttributeTypes;
import com.telsaria.studio.backend.schema.EntityDdlUtils;
import com.telsaria.studio.backend.schema.IdType;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.backend.settings.EnumSettingsUtils;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.ddl.DdlOptions;
import com.telsaria.studio.common.model.AttributeDescriptor;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.CharDataType;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.EnumValueKind;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemporalType;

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

/**
 * Postgres dialect of the DDL generator; every generated statement is returned as text and nothing
 * here executes DDL itself.
 */
public class PostgresDdlDialect extends AbstractDdlGenerator {

    /**
     * Postgres's default limit on identifier length, reported to the superclass through
     * getIdentifierMaxLength.
     */
    public static final int IDENTIFIER_MAX_LENGTH = 63;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by the model data type's Java class name, with the Postgres column type as the value;
     * exposed through getJavaTypes.
     */
    private static final Map<String, String> javaTypes;

    private static final Map<String, String> temporalTypes;

    /**
     * Keyed by the new type, listing the current types that can change to it in place: varchar to
     * text and integer to bigint pass, while text to varchar fails because there is no "varchar"
     * key.
     */
    private static final Map<String, List<String>> convertibleTypes
            = Collections.unmodifiableMap(buildConvertibleTypeMap());

    /**
     * Keyed by data type label rather than class name; labels without an entry, such as Char, give
     * null from getDefaultValue.
     */
    private static final Map<String, String> defaultValues;

    /**
     * Used in precisionChanged: a database precision above this, paired with a model precision of
     * 0, counts as unchanged.
     */
    private static final int PRECISION_LIMIT = 1000;

    /**
     * Groups of type names that count as the same type; no name appears in two groups, so
     * getSqlTypeSynonyms finds at most one match.
     */
    private static final List<List<String>> sqlTypeSynonymGroups;

    private static final DbDialect dbDialect = new PostgresDbDialect();

    /**
     * Constraint names already known to exist in this generation run; a plain HashSet changed only
     * by the three constraint methods below.
     */
    private Set<String> existingConstraints = new HashSet<>();

    static {

        // Pairs are key then value, as toMap expects; Date maps to timestamp because the model
        // Date carries a time part here.
        javaTypes = Collections.unmodifiableMap(toMap(
                DataType.Boolean.getClassName(), "boolean",
                DataType.ByteArray.getClassName(), "bytea",
                CharDataType.Char.getClassName(), "char",
                DataType.Date.getClassName(), "timestamp",
                DataType.BigDecimal.getClassName(), "decimal",
                DataType.Double.getClassName(), "double precision",
                DataType.Integer.getClassName(), "integer",
                DataType.Long.getClassName(), "bigint",
                DataType.String.getClassName(), "varchar",
                DataType.UUID.getClassName(), "uuid"
        ));

        // int4 and int8 sit in separate groups, so integer against bigint is always reported as a
        // type change by typeChanged.
        sqlTypeSynonymGroups = Arrays.asList(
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
                Arrays.asList("time", "timez", "time with time zone"),
                Arrays.asList("date")
        );

        temporalTypes = Collections.unmodifiableMap(toMap(
                TemporalType.DATE.getId(), "date",
                TemporalType.TIME.getId(), "time",
                TemporalType.TIMESTAMP.getId(), "timestamp"
        ));
        // The UUID default calls newid(), which exists only after the script from
        // generateImportInitScript has run.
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
    }

    /**
     * Built before the static block runs, because field initializers and static blocks execute in
     * textual order and this field comes first.
     */
    private static Map<String, List<String>> buildConvertibleTypeMap() {
        Map<String, List<String>> result = new HashMap<>();
        result.put("text", Arrays.asList("varchar", "character varying"));
        result.put("bigint", Arrays.asList("int4", "integer", "int", "int2", "smallint"));
        return result;
    }

    public PostgresDdlDialect(Project project, DbSchemaManager dbSchemaManager, EntityDdlUtils entityDdlUtils,
                              DbManager dbManager, DdlContext ddlContext,
                              ProjectDbProperties projectDbProperties, EventBus eventBus,
                              LocalizationManager localizationManager, DdlOptions ddlOptions) {
        super(project, dbSchemaManager, entityDdlUtils, dbManager, ddlContext, projectDbProperties, eventBus,
                localizationManager, ddlOptions);
    }

    /**
     * Reads alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException at s[i + 1], and a repeated key keeps its last value.
     */
    private static Map<String, String> toMap(String... s) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < s.length; i += 2) {
            result.put(s[i], s[i + 1]);
        }
        return result;
    }

    /**
     * Resolution order: a non-blank mapping from the superclass wins, then a String with no length
     * becomes text, then the class-name lookup is tried; anything still unmapped throws with the
     * entity and attribute names.
     */
    @Override
    public String getMappedType(ClassDescriptor classDescriptor, AttributeDescriptor attribute) {
        String ddlType = super.getMappedType(classDescriptor, attribute);
        if (StringUtils.isNotBlank(ddlType)) {
            return ddlType;
        }
        AttributeType attributeType = attribute.getType();
        // A String with a null or empty length has no size to declare, so it becomes unbounded
        // text instead of a sized type.
        if (attribute.isDatatype() && attributeType == DataType.String && Strings.isNullOrEmpty(attribute.getLength()))
            return "text";

        String sqlType = getMappedType(attributeType.getClassName());
        if (!Strings.isNullOrEmpty(sqlType))
            return sqlType;

        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s", attributeType.getFqn(),
                classDescriptor.getFqn(), attribute.getName()));
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    @Override
    @Nullable
    public DataType getJavaType(String type, int precision, int scale, boolean nullable) {
        // A bit column wider than one bit, such as bit(8), is a bit string rather than a boolean,
        // so it gets no model type; bit(1) falls through to the superclass.
        if ("bit".equals(type) && precision > 1) {
            return null;
        }
        return super.getJavaType(type, precision, scale, nullable);
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        // Postgres has no column types here that the database fills in by itself, so the list is
        // empty.
        return Collections.emptyList();
    }

    @Override
    protected String getParams(ClassDescriptor classDescriptor, AttributeDescriptor attribute, boolean includeNotNull) {
        // Id and reference attributes take the primary-key parameters; all other attributes build
        // a suffix of size, decimal parameters and nullability.
        if (!attribute.isId() && !attribute.isClass()) {
            StringBuilder params = new StringBuilder();

            // A sized String or Char appends its length: a mandatory String of length "50" with
            // includeNotNull gives "(50) not null".
            if ((DataType.String == attribute.getType()
                    || CharDataType.Char.equals(attribute.getType()))
                    && !Strings.isNullOrEmpty(attribute.getLength())) {
                Integer length = getColumnLength(classDescriptor, attribute);
                if (length != null) {
                    params.append('(').append(length).append(')');
                }

            } else if (attribute.isEnum() && ((EnumType) attribute.getType()).getType() == EnumValueKind.String) {
                params.append("(").append(EnumSettingsUtils.getStringEnumLength(project)).append(")");
            }

            // Runs for every non-id attribute and is given the builder, so decimal parameters are
            // appended after any length.
            processBigDecimalParams(attribute, params);

            if (attribute.isMandatory() && !attribute.isId() && includeNotNull) {
                params.append(" not null");
            }

            return params.toString();
        } else {
            return getPrimaryKeyDefinitionParams(attribute);
        }
    }

    @Override
    protected String generateUniqueIndexForSoftDeletion(String tableName, String index, LinkedHashSet<String> attributes) {
        // skipNulls drops null names; table T, index IDX_X and attributes [A, B] give "create
        // unique index IDX_X on T (A, B) where DELETE_TS is null ^", so uniqueness is enforced
        // only among rows whose DELETE_TS is null.
        String attributeStr = Joiner.on(", ").skipNulls().join(attributes);
        return String.format("create unique index %s on %s (%s) where %s is null ^", index, tableName, attributeStr,
                "DELETE_TS");
    }

    @Override
    protected boolean isPartialIndexSupported() {
        // Reports that the filtered index form built above can be generated for Postgres.
        return true;
    }

    @Override
    protected DdlScript generateDropTable(DatabaseMetaData metaData, String table, String table1) {
        // "if exists" keeps the script from failing when the table is already gone, and cascade
        // also drops objects that depend on the table.
        return new DdlScript(String.format("drop table if exists %s cascade ^", table1));
    }

    @Override
    public DdlScript generateDropColumn(String tableName, String columnName) {
        // Only the column name goes through quoting; cascade also drops objects that depend on the
        // column.
        return new DdlScript(String.format("alter table %s drop column %s cascade ^", tableName,
                wrapColumnInQuotesIfNeeded(columnName)));
    }

    @Override
    protected String generateAddColumn(ClassDescriptor classDescriptor, AttributeDescriptor attribute, @Nullable String ddlTypeOfColumn) {
        // The table name is required because it is written straight into the alter statement.
        Assert.notNull(classDescriptor.getTable(), "Table not found for " + classDescriptor.getFqn());

        StringBuilder sb = new StringBuilder();
        if (!attribute.isEmbedded()) {
            // Only mandatory reference columns get "not null" inline; other mandatory columns are
            // left to processScriptAddingMandatoryColumn.
            boolean includeNotNull = attribute.isMandatory() && attribute.isClass();
            String columnDefinition;
            String currentColumnDdlType;

            // With no explicit DDL type, both the definition and the current type come from the
            // attribute; otherwise the given DDL is parsed and also passed on as the current type.
            if (StringUtils.isBlank(ddlTypeOfColumn)) {
                columnDefinition = getColumnDefinition(classDescriptor, attribute, includeNotNull);
                currentColumnDdlType = attribute.getDdlManipulationColumn();
            } else {
                columnDefinition = getColumnDefinition(classDescriptor, attribute,
                        EntityDdlUtils.parseDdlColumn(ddlTypeOfColumn), includeNotNull);
                currentColumnDdlType = ddlTypeOfColumn;
            }
            sb.append(String.format("alter table %s add column %s ^", classDescriptor.getTable(), columnDefinition));

            processScriptAddingMandatoryColumn(sb, classDescriptor, attribute, currentColumnDdlType);

        } else {
            // Embedded attributes produce an empty string rather than a statement.
            logger.warn("Tried to generate add column statement for embedded entity");
        }
        return sb.toString();
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String type) {
        // Returns the shared group list itself; an unknown type gives an empty list, which makes
        // typeChanged report a change.
        for (Collection<String> group: sqlTypeSynonymGroups)
            if (group.contains(type))
                return group;
        return Collections.emptyList();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(ClassDescriptor classDescriptor, AttributeDescriptor attribute,
                                                       String newSqlType, String ddlTypeOfColumn) {
        Integer length = getColumnLength(classDescriptor, attribute);
        String column = getColumnName(attribute, ddlTypeOfColumn);
        // A zero or missing length is allowed only for String, which drops the size; any other
        // type throws. Length 100 with varchar gives "set data type varchar(100)".
        if (length == null || length == 0) {
            if (DataType.String.equals(attribute.getType())) {
                return String.format("alter table %s alter column %s set data type %s ^", classDescriptor.getTable(),
                        column, newSqlType);
            }
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s",
                    newSqlType, length));
        }
        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                classDescriptor.getTable(), column, newSqlType, length);
    }

    @Override
    protected String generateAlterColumnDecimal(ClassDescriptor classDescriptor, AttributeDescriptor attribute,
                                                String newSqlType, String ddlTypeOfColumn) {
        // The precision and scale text from getDecimalParams is placed inside the parentheses
        // after the type.
        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                classDescriptor.getTable(), getColumnName(attribute, ddlTypeOfColumn), newSqlType,
                getDecimalParams(classDescriptor, attribute));

    }

    @Override
    protected String generateAlterColumnType(ClassDescriptor classDescriptor, AttributeDescriptor attribute, String newSqlType, String ddlInsertedColumn) {
        return String.format("alter table %s alter column %s set data type %s ^", classDescriptor.getTable(),
                getColumnName(attribute, ddlInsertedColumn), newSqlType);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(ClassDescriptor classDescriptor,
                                                           AttributeDescriptor attribute, String columnName) {
        String table = classDescriptor.getTable();
        // A mandatory attribute sets the constraint, and an optional one drops it.
        return String.format("alter table %s alter column %s %s not null ^", table, columnName,
                attribute.isMandatory() ? "set" : "drop");
    }

    @Override
    protected String generateAlterColumnMandatory(String table, String columnName, String attribute, boolean mandatory) {
        return String.format("alter table %s alter column %s %s not null ^", table, columnName, mandatory ? "set" : "drop");
    }

    @Override
    public String getDefaultValue(String type) {
        // Returns null for any label not in defaultValues.
        return defaultValues.get(type);
    }

    @Override
    public String generateRenameTable(String oldName, String newName) {
        // Ends with a newline after the terminator, unlike the alter-column statements.
        return String.format("alter table %s rename to %s ^\n", oldName, newName);
    }

    @Override
    public String generateRenameColumn(String table, String oldName, String newName) {
        return String.format("alter table %s rename column %s to %s ^\n", table, oldName, newName);
    }

    @Override
    protected boolean precisionChanged(AttributeDescriptor attribute, int dbPrecision, String javaType) {
        // Only BigDecimal is checked. With model 0: database 1001 is unchanged, while database
        // 1000 is changed because the limit test is strict; model 19 against database 19 is
        // unchanged.
        int currentPrecision = attribute.getPrecision();
        return attribute.getType() == DataType.BigDecimal && dbPrecision != currentPrecision
                && !(dbPrecision > PRECISION_LIMIT && currentPrecision == 0);
    }

    @Override
    public boolean typeChanged(AttributeDescriptor attribute, String currentType, String dbType, int argument) {
        // Appending the width, such as "bit(8)", makes the name match no synonym group, so a wide
        // bit column ends up reported as changed.
        if ((attribute.getType() == DataType.Boolean) && "bit".equals(currentType) && argument > 1) {
            // Postgres specific
            currentType += "(" + argument + ")";
        }
        // Text and varchar share a synonym group, so these two checks are needed to report a
        // switch in either direction as a change.
        if ("text".endsWith(currentType) && "varchar".equals(dbType)) {
            return true;
        }

        if (("varchar".equals(currentType) || "character varying".equals(currentType)) && "text".equals(dbType)) {
            return true;
        }

        // A char-like model type against a varchar column longer than one is not treated as a
        // change.
        if (Arrays.asList("char", "bpchar", "character").contains(currentType) && "varchar".equals(dbType)  && argument > 1) {
            // Postgres specific
            return false;
        }
        // Only when VersionUtils.isAfter65Snapshot is false for the project's base group: a
        // reference to a class whose parent uses LONG_IDENTITY ids may stay bigint in the database
        // while the model says int.
        if (!VersionUtils.isAfter65Snapshot(project.getBaseProjectsGroup())) {
            if (attribute.getType() instanceof ClassDescriptor) {
                ClassDescriptor idEntity = ((ClassDescriptor) attribute.getType()).getParent();
                if (idEntity != null && AttributeTypes.getIdType(idEntity) == IdType.LONG_IDENTITY
                        && "bigint".equals(dbType) && getSqlTypeSynonyms("int").contains(currentType)) {
                    return false;
                }
            }
        }
        // Final check by synonyms: int4 against integer is unchanged, while int4 against bigint is
        // changed.
        return !getSqlTypeSynonyms(currentType).contains(dbType);
    }

    @Override
    protected boolean isConvertibleType(String currentDbType, String newDbType) {
        // Looks up by the new type: current integer to new bigint is true, current bigint to new
        // integer is false.
        List<String> targetTypes = convertibleTypes.get(newDbType);
        return targetTypes != null && targetTypes.contains(currentDbType);
    }

    @Override
    public String generateSequence(String sequenceName, long start, long increment) {
        // Names are lower-cased so they match what sequenceExistsSql and deleteSequenceSql look
        // for; "SEQ_A" with start 1 and increment 1 gives "create sequence seq_a increment by 1
        // start with 1 minvalue 0;".
        String sql = "create sequence " + sequenceName.toLowerCase() +
                " increment by " + increment +
                " start with " + start +
                " minvalue 0;";
        return sql;
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // relkind 'S' limits the pg_class search to sequences, and a returned row means the
        // sequence exists.
        String sql = "select relname from pg_class where relkind = 'S' and relname = '" +
                sequenceName.toLowerCase() + "' ;";
        return sql;
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        String sql = "drop sequence " + sequenceName.toLowerCase() + " ;";
        return sql;
    }

    @Override
    public DbDialect getDbDialect() {
        // A single dialect object shared by all instances.
        return dbDialect;
    }

    @Override
    protected String getLongIdentityType() {
        // Identity ids use Postgres auto-increment column types: bigserial for long ids and serial
        // for integer ids.
        return "bigserial";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "serial";
    }

    @Override
    protected int getIdentifierMaxLength() {
        return IDENTIFIER_MAX_LENGTH;
    }

    @Override
    public void clearExistingConstraints() {
        existingConstraints.clear();
    }

    @Override
    public void removeExistingConstraint(String constraintName) {
        existingConstraints.remove(constraintName);
    }

    @Override
    public void addExistingConstraint(String constraintName) {
        existingConstraints.add(constraintName);
    }

    @Override
    protected boolean constraintExists(String constraintName, boolean checkImportedDb) {
        // The cache is checked first, so constraints created earlier in the same run are found
        // without a query.
        if (existingConstraints.contains(constraintName)) {
            return true;
        }

        if (!checkImportedDb){
            return false;
        }

        // The connection and statement close through try-with-resources; the name is lower-cased
        // because Postgres stores unquoted names in lower case.
        try (Connection connection = dbManager.getConnection();
             PreparedStatement st = connection.
                    prepareStatement("select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_NAME = ?")) {
            st.setString(1, constraintName.toLowerCase());
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            // Any failure, including a missing connection, is logged and treated as "does not
            // exist".
            logger.warn("Can not check existence of constraint \"" + constraintName + "\": " + e);
            return false;
        }
    }

    @Override
    @Nullable
    public String generateImportInitScript(DatabaseMetaData databaseMetaData, DbProperties dbProperties) {
        // Creates the uuid-ossp extension if absent and defines newid() over uuid_generate_v1,
        // which the UUID column default relies on.
        StringBuilder sb = new StringBuilder();
        sb.append("-- Create newid() function\n");
        sb.append("create extension if not exists ");
        sb.append(" \"uuid-ossp\"^\n");
        sb.append("\n");
        sb.append("create or replace function newid() returns uuid\n");
        sb.append("as 'select uuid_generate_v1();'\n");
        sb.append("language sql^\n");
        return sb.toString();
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Types written without a size or precision suffix in column definitions.
        return Arrays.asList("boolean", "bool", "timestamp", "timestamptz", "timestamp with time zone",
                "double precision", "float8", "real", "float4", "money", "int4", "integer", "int", "int2",
                "smallint", "serial", "serial4", "smallserial", "serial2", "bigint", "int8", "bigserial",
                "serial8", "uuid", "time", "text", "timetz", "time with time zone", "date");
    }
}
