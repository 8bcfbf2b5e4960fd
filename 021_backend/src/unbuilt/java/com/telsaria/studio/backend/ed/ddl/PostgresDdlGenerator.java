/*
 * Turns an entity model into PostgreSQL DDL text. It maps model datatypes to column types and
 * back, emits create, alter, drop and rename statements that end with a "^" separator, and decides
 * whether a live column's type differs from the expected one by checking synonym groups. Fixed
 * lookup tables are built once in the static initializer and only read by the overrides. A
 * per-instance set of constraint names is filled through the add, remove and clear methods, and
 * constraintExists consults it before querying the database. Instances are obtained per project
 * through getInstance.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes$BasicDatatype;
import com.telsaria.studio.backend.model.Datatypes$CharDatatype;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute$TemporalType;
import com.telsaria.studio.backend.model.Enum$Type;
import com.telsaria.studio.backend.util.Preconditions;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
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

public class PostgresDdlGenerator extends AbstractDdlGenerator {

    /**
     * Maximum identifier length in PostgreSQL
     */
    public static final int IDENTIFIER_MAX_LENGTH = 63;

    protected Logger log = Logger.getInstance(getClass());

    /**
     * Keyed by model class name; note that the Date class maps to "timestamp", not "date".
     */
    private static final Map<String, String> javaTypes;
    private static final Map<String, String> temporalTypes;
    /**
     * Keyed by target type; each list holds the source types that may be converted to that target
     * (see isConvertibleType).
     */
    private static final Map<String, List<String>> reverseConvertibleTypes;
    /**
     * Keyed by datatype label, not by SQL type name; the UUID default "newid()" relies on the
     * function created by generateImportInitScript.
     */
    private static final Map<String, String> defaultValues;
    /**
     * Upper bound used by precisionChanged when comparing database-reported decimal precision.
     */
    private static final int MAX_DECIMAL_PRECISION = 1000;
    /**
     * Each inner list is one group of names PostgreSQL or its catalogs use for the same column
     * type; getSqlTypeSynonyms returns a whole group.
     */
    private static final List<List<String>> mappingTypesSynonyms;

    private static final DbDialect DB_DIALECT = new PostgresDbDialect();

    /**
     * Constraint names known to exist, kept across calls on this instance so repeated checks need
     * no database round trip.
     */
    private Set<String> existingConstraints = new HashSet<>();

    static {
        reverseConvertibleTypes = Collections.unmodifiableMap(initRevertConvertibleTypes());

        javaTypes = Collections.unmodifiableMap(aMap(
                Datatypes$BasicDatatype.Boolean.getClassName(), "boolean",
                Datatypes$BasicDatatype.ByteArray.getClassName(), "bytea",
                Datatypes$CharDatatype.VALUE.getClassName(), "char",
                Datatypes$BasicDatatype.Date.getClassName(), "timestamp",
                Datatypes$BasicDatatype.BigDecimal.getClassName(), "decimal",
                Datatypes$BasicDatatype.Double.getClassName(), "double precision",
                Datatypes$BasicDatatype.Integer.getClassName(), "integer",
                Datatypes$BasicDatatype.Long.getClassName(), "bigint",
                Datatypes$BasicDatatype.String.getClassName(), "varchar",
                Datatypes$BasicDatatype.UUID.getClassName(), "uuid"
        ));

        // Group order has no effect on lookup because no name appears in two groups.
        mappingTypesSynonyms = Arrays.asList(
                Arrays.asList("boolean", "bool", "bit"),
                Collections.singletonList("bytea"),
                Arrays.asList("character", "char", "bpchar"),
                Arrays.asList("timestamp", "timestamptz", "timestamp with time zone"),
                Arrays.asList("decimal", "numeric"),
                Arrays.asList("double precision", "float8", "real", "float4", "money"),
                Arrays.asList("int4", "integer", "int", "int2", "smallint" , "serial" ,"serial4" , "smallserial", "serial2"),
                Arrays.asList("bigint", "int8", "bigserial", "serial8"),
                Arrays.asList("character varying", "varchar", "text", "citext"),
                Collections.singletonList("uuid"),
                Arrays.asList("time", "timetz", "time with time zone"),
                Collections.singletonList("date")
        );

        // Keyed by temporal type id, so an attribute's DATE, TIME or TIMESTAMP setting can
        // override the class-based mapping.
        temporalTypes = Collections.unmodifiableMap(aMap(EntityAttribute$TemporalType.DATE.getId(), "date", EntityAttribute$TemporalType.TIME.getId(), "time", EntityAttribute$TemporalType.TIMESTAMP.getId(), "timestamp"));
        defaultValues = Collections.unmodifiableMap(aMap(
                Datatypes$BasicDatatype.Boolean.getLabel(), "false",
                Datatypes$BasicDatatype.ByteArray.getLabel(), "''",
                Datatypes$BasicDatatype.Date.getLabel(), "current_date",
                Datatypes$BasicDatatype.DateTime.getLabel(), "current_timestamp",
                Datatypes$BasicDatatype.BigDecimal.getLabel(), "0",
                Datatypes$BasicDatatype.Double.getLabel(), "0",
                Datatypes$BasicDatatype.Integer.getLabel(), "0",
                Datatypes$BasicDatatype.Long.getLabel(), "0",
                Datatypes$BasicDatatype.String.getLabel(), "''",
                Datatypes$BasicDatatype.Time.getLabel(), "current_time",
                Datatypes$BasicDatatype.UUID.getLabel(), "newid()"
        ));
    }

    /**
     * Only widening conversions are listed; for example, int4 to bigint is allowed, but bigint to
     * int4 finds no key and is refused.
     */
    private static Map<String, List<String>> initRevertConvertibleTypes() {
        Map<String, List<String>> types = new HashMap<>();

        types.put("text", Arrays.asList("varchar", "character varying"));
        types.put("bigint", Arrays.asList("int4", "integer", "int", "int2", "smallint"));

        return types;
    }


    public PostgresDdlGenerator(Project project) {
        super(project);
    }

    /**
     * Returns the project-level service instance, so the constraint cache is shared by every
     * caller within that project.
     */
    public static PostgresDdlGenerator getInstance(Project project) {
        return ServiceManager.getService(project, PostgresDdlGenerator.class);
    }

    /**
     * Arguments must come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key, and a repeated key keeps its later value.
     */
    private static Map<String, String> aMap(String... keysAndValues) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // A non-blank mapping from the superclass wins; only when it is blank does the
        // PostgreSQL-specific fallback below apply.
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        final Datatype type = attribute.getType();
        // A String datatype attribute with no length becomes unbounded "text" rather than
        // "varchar".
        if (attribute.isDatatype() && type == Datatypes$BasicDatatype.String && Strings.isNullOrEmpty(attribute.getLength())) {
            return "text";
        }
        final String mappedClassType = getMappedType(type.getClassName());
        if (!Strings.isNullOrEmpty(mappedClassType)) {
            return mappedClassType;
        }
        // Reaching here means neither the superclass nor the class-name table knows the type, so
        // the mapping fails loudly instead of returning an empty type.
        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s", type.getFqn(), entity.getFqn(), attribute.getName()));
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    @Nullable
    @Override
    public Datatypes$BasicDatatype getJavaType(String sqlType, int size, int scale, boolean nullable) {
        // A bit column wider than one bit cannot be read as a boolean, so it gets no Java type;
        // "bit" of size 1 goes to the superclass.
        if ("bit".equals(sqlType) && size > 1) {
            return null;
        } else {
            return super.getJavaType(sqlType, size, scale, nullable);
        }
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        return Collections.emptyList();
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean migration) {
        // Id and reference attributes take their parameters from the primary-key definition,
        // bypassing length and not-null handling.
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Example: a String attribute with length "255" that is mandatory, during a migration,
        // yields "(255) not null"; when getColumnLength returns null no parentheses are written.
        if ((Datatypes$BasicDatatype.String == attribute.getType() || Datatypes$CharDatatype.VALUE.equals(attribute.getType()))
                && !Strings.isNullOrEmpty(attribute.getLength())) {
            final Integer columnLength = getColumnLength(entity, attribute);
            if (columnLength != null) {
                stringBuilder.append('(')
                        .append(columnLength).append(')');
            }
        } else if (attribute.isEnum() && Enum$Type.String == ((com.telsaria.studio.backend.model.Enum) attribute.getType()).getType()) {
            // String-backed enums have no per-attribute length, so the project-wide configured
            // enum column length is used.
            stringBuilder.append("(").append(projectConfigState.stringEnumsColumnLength).append(")");
        }
        processBigDecimalParams(attribute, stringBuilder);
        // Not null is appended only in migration scripts and never for id attributes.
        if (attribute.isMandatory() && !attribute.isId() && migration) {
            stringBuilder.append(" not null");
        }
        return stringBuilder.toString();
    }

    @Override
    protected String generateUniqueIndexForSoftDeletion(Entity entity, String manipulationTableName, String indexName, LinkedHashSet<String> columns) {

        // Null column names are dropped rather than written as "null".
        final String joinedColumns = Joiner.on(", ")
                .skipNulls()
                .join(columns);
        final String deleteTsColumnName = entity.getDeleteTsColumnName();

        StringBuilder result = new StringBuilder(String.format("create unique index %s on %s (%s)", indexName, manipulationTableName, joinedColumns));
        // The partial index makes uniqueness apply only to rows not soft-deleted; for example,
        // index IDX_A on table T with column NAME gives "create unique index IDX_A on T (NAME)
        // where DELETE_TS is null ^". With no delete-timestamp column the index covers all rows.
        if (StringUtils.isNotBlank(deleteTsColumnName)) {
            result.append(" where ")
                    .append(deleteTsColumnName)
                    .append(" is null");
        }

        result.append(" ^");
        return result.toString();
    }

    @Override
    protected boolean isPartialIndexSupported() {
        return true;
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData, String prefix, String tableName) {
        // Metadata and prefix are not consulted; "if exists" keeps a missing table from failing
        // the script, and "cascade" also drops objects that depend on the table.
        return new GeneratedScript(String.format("drop table if exists %s cascade ^", tableName));
    }

    @Override
    public GeneratedScript generateDropColumn(String table, String column) {
        return new GeneratedScript(String.format("alter table %s drop column %s cascade ^", table, wrapColumnInQuotesIfNeeded(column)));
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, @Nullable String realColumnName) {
        // Fails early when the entity has no table, since the statement needs a table name.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());

        StringBuilder stringBuilder = new StringBuilder();
        // Embedded attributes have no column of their own; for them only a warning is logged and
        // an empty string is returned.
        if (!attribute.isEmbedded()) {
            // Only reference attributes pass their mandatory flag into the column definition;
            // other mandatory columns are handled by processScriptAddingMandatoryColumn.
            boolean isMandatory = attribute.isMandatory() && attribute.isClass();
            String column = StringUtils.isBlank(realColumnName) ?
                    getColumnDefinition(entity, attribute, isMandatory) :
                    getColumnDefinition(entity, attribute, DbIdentifierHelper.columnToUpperCase(realColumnName), isMandatory);

            String addColumnStatement = String.format("alter table %s add column %s ^", entity.getDdlManipulationTable(), column);
            stringBuilder.append(addColumnStatement);

            // The follow-up script must target the same column name used in the definition: the
            // real name when given, otherwise the attribute's manipulation column.
            processScriptAddingMandatoryColumn(stringBuilder, entity, attribute, StringUtils.isBlank(realColumnName) ? attribute.getDdlManipulationColumn() : realColumnName);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }
        return stringBuilder.toString();
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Returns the first group containing the name, or an empty list for an unknown type, which
        // typeChanged then treats as a change.
        for (Collection<String> mappingTypes : mappingTypesSynonyms) {
            if (mappingTypes.contains(sqlType)) {
                return mappingTypes;
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String sqlType, String entityPrefix) {
        Integer length = getColumnLength(entity, attribute);

        String column = getColumnName(attribute, entityPrefix);

        // Without a usable length only String columns may be altered, and then to the bare type;
        // any other type raises an error. Example: varchar with length 100 gives "set data type
        // varchar(100)".
        if (length == null || length == 0) {
            if (Datatypes$BasicDatatype.String.equals(attribute.getType())) {
                return String.format("alter table %s alter column %s set data type %s ^", entity.getDdlManipulationTable(), column, sqlType);
            }
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", sqlType, length));
        } else {
            return String.format("alter table %s alter column %s set data type %s(%s) ^", entity.getDdlManipulationTable(), column, sqlType, length);
        }
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String sqlType, String entityPrefix) {
        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                entity.getDdlManipulationTable(),
                getColumnName(attribute, entityPrefix),
                sqlType,
                getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String sqlType, String entityPrefix) {
        return String.format("alter table %s alter column %s set data type %s ^", entity.getDdlManipulationTable(), getColumnName(attribute, entityPrefix), sqlType);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String columnName) {
        // Sets or drops not null according to whether the attribute is currently mandatory.
        return String.format("alter table %s alter column %s %s not null ^", entity.getDdlManipulationTable(), columnName, attribute.isMandatory() ? "set" : "drop");
    }

    @Override
    protected String generateAlterColumnMandatory(String table, String column, String sqlType, boolean mandatory) {
        return String.format("alter table %s alter column %s %s not null ^", table, column, mandatory ? "set" : "drop");
    }

    @Override
    public String getDefaultValue(String sqlType) {
        // Returns null when no default is registered for the label.
        return defaultValues.get(sqlType);
    }

    @Override
    public String generateRenameTable(String oldTableName, String newTableName) {
        // Rename statements, unlike the others here, end with a newline after the separator.
        return String.format("alter table %s rename to %s ^\n", oldTableName, newTableName);
    }

    @Override
    public String generateRenameColumn(Entity entity, String oldColumnName, String newColumnName) {
        return String.format("alter table %s rename column %s to %s ^\n", entity.getDdlManipulationTable(), oldColumnName, newColumnName);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int sqlPrecision, String sqlType) {
        // Example: an attribute precision of 10 against a database precision of 12 counts as
        // changed; an attribute precision of 0 against a database precision of 1001 does not,
        // because the database value exceeds the bound and the model gives no explicit precision.
        return attribute.getType() == Datatypes$BasicDatatype.BigDecimal
                && sqlPrecision != attribute.getPrecision()
                && (sqlPrecision <= MAX_DECIMAL_PRECISION || attribute.getPrecision() != 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String expectedSqlType, String sqlType, int length) {
        // Example: a Boolean attribute expected as "bit" with length 3 becomes "bit(3)", which
        // belongs to no synonym group, so the final check reports a change.
        if (attribute.getType() == Datatypes$BasicDatatype.Boolean) {
            if ("bit".equals(expectedSqlType) && length > 1) {
                expectedSqlType = expectedSqlType + "(" + length + ")";
            }
        }

        // When the expected type is "text" and the live column is varchar, a change is reported so
        // the column is widened.
        if ("text".endsWith(expectedSqlType)) {
            if ("varchar".equals(sqlType)) {
                return true;
            }
        }

        // Varchar expected but text found also counts as a change, even though both share a
        // synonym group.
        if (("varchar".equals(expectedSqlType)
                || "character varying".equals(expectedSqlType)) && "text".equals(sqlType)) {
            return true;
        } else if (Arrays.asList("char", "bpchar", "character").contains(expectedSqlType) && "varchar".equals(sqlType) && length > 1) {
            return false;
        } else {
            return !getSqlTypeSynonyms(expectedSqlType).contains(sqlType);
        }
    }

    @Override
    protected boolean isConvertibleType(String from, String to) {
        // Only conversions listed in reverseConvertibleTypes qualify; an unknown target yields
        // false.
        List<String> types = reverseConvertibleTypes.get(to);

        return types != null && types.contains(from);
    }

    @Override
    public String generateSequence(String name, long startFrom, long step) {
        // The name is lowercased because PostgreSQL folds unquoted identifiers to lower case,
        // matching the pg_class lookup in sequenceExistsSql; minvalue 0 allows a start value of 0.
        // Example: "SEQ_A", start 1, step 1 gives "create sequence seq_a increment by 1 start with
        // 1 minvalue 0;".
        return "create sequence " + name.toLowerCase() + " increment by " + step + " start with " + startFrom + " minvalue 0;";
    }

    @Override
    public String sequenceExistsSql(String name) {
        // quotes are doubled so the name stays inside the string literal
        return "select relname from pg_class where relkind = 'S' and relname = '" + name.toLowerCase().replace("'", "''") + "' ;";
    }

    @Override
    public String deleteSequenceSql(String name) {
        return "drop sequence " + name.toLowerCase() + " ;";
    }

    @Override
    public DbDialect getDbDialect() {
        return DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // Long identity columns use the bigserial pseudo-type, which creates a backing sequence;
        // Integer identities use serial.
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
    public void removeExistingConstraint(String constraint) {
        existingConstraints.remove(constraint);
    }

    @Override
    public void addExistingConstraint(String constraint) {
        existingConstraints.add(constraint);
    }

    @Override
    protected boolean constraintExists(String constraint, boolean checkDb) {
        // A cached name answers at once; a name found only in the database is not added to the
        // cache.
        if (existingConstraints.contains(constraint)) {
            return true;
        }
        if (checkDb) {
            try (Connection connection = dbManager.getConnection()) {
                PreparedStatement statement = connection.prepareStatement(
                        "select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_NAME = ?");
                // The name is lowercased to match how PostgreSQL stores unquoted identifiers in
                // the information schema.
                statement.setString(1, constraint.toLowerCase());
                return statement.executeQuery().next();
            } catch (Exception e) {
                // Any failure, including a missing connection, is logged and treated as "does not
                // exist".
                log.warn("Can not check existence of constraint \"" + constraint + "\": " + e);
                return false;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData existingMetadata, DbProperties dbProperties) {
        // Creates the uuid-ossp extension and a newid() function returning uuid_generate_v1(),
        // which the UUID default value calls; "or replace" and "if not exists" let the script run
        // more than once.
        return "-- Create newid() function\n" +
                "create extension if not exists  \"uuid-ossp\"^\n\n" +
                "create or replace function newid() returns uuid\n" +
                "as 'select uuid_generate_v1();'\n" +
                "language sql^\n";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Type names, synonyms included, that carry no length or precision argument; varchar,
        // char, decimal and bytea are not in this list.
        return Arrays.asList("boolean", "bool", "timestamp", "timestamptz","timestamp with time zone",
                "double precision", "float8", "real", "float4", "money",
                "int4", "integer", "int", "int2", "smallint",
                "serial", "serial4", "smallserial", "serial2",
                "bigint", "int8", "bigserial", "serial8",
                "uuid",
                "time", "text", "timetz", "time with time zone",
                "date");
    }
}
