/*
 * Generates PostgreSQL DDL text for the entity model: it maps model attributes to SQL column
 * types, builds column parameter suffixes, and emits create, alter, drop and rename statements
 * plus sequence SQL. Most statements end with the "^" separator, but the sequence statements end
 * with ";". Static lookup tables hold the type mappings, default value literals, synonym groups
 * and one-way conversions. typeChanged, getSqlTypeSynonyms and isConvertibleType use these tables
 * to decide whether an existing column must be altered. A per-instance set of known constraint
 * names is checked by constraintExists before it can optionally query INFORMATION_SCHEMA, and
 * callers keep that set current through the add, remove and clear methods.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.Preconditions;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresDdlGenerator extends AbstractDdlGenerator {
    /**
     * Reported to the superclass through getIdentifierMaxLength.
     */
    public static final int IDENTIFIER_MAX_LENGTH = 63;
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private static final DbDialect DB_DIALECT = new PostgresDbDialect();

    private static final Map<String, String> javaTypes;
    private static final Map<String, String> temporalTypes;
    /**
     * Keyed by the expected SQL type; each value lists the current column types that count as
     * convertible into it. For example, an existing varchar column is convertible to text. Read
     * only by isConvertibleType.
     */
    private static final Map<String, List<String>> reverseConvertibleTypes;
    /**
     * Keyed by datatype label, unlike javaTypes, which is keyed by class name. Values are SQL
     * default expressions. The UUID entry calls newid(), the function that
     * generateImportInitScript creates.
     */
    private static final Map<String, String> defaultValues;
    /**
     * Bound used by precisionChanged to tell a real precision change from a very large reported
     * column length.
     */
    private static final int MAX_DECIMAL_PRECISION = 1000;

    /**
     * Builds a mutable map that the static block wraps as unmodifiable.
     */
    private static Map<String, List<String>> initRevertConvertibleTypes() {
        Map<String, List<String>> reverseConvertibleTypes = new HashMap<>();

        reverseConvertibleTypes.put("text", Arrays.asList("varchar", "character varying"));
        reverseConvertibleTypes.put("bigint", Arrays.asList("int4", "integer", "int", "int2", "smallint"));

        return reverseConvertibleTypes;
    }

    static {
        reverseConvertibleTypes = Collections.unmodifiableMap(initRevertConvertibleTypes());

        // Keyed by the datatype's class name. Date maps to timestamp here, while String maps to
        // varchar; getMappedType turns an unbounded String into text before this table is
        // consulted.
        javaTypes = Collections.unmodifiableMap(aMap(
                Datatypes.BasicDatatype.Boolean.getClassName(), "boolean",
                Datatypes.BasicDatatype.ByteArray.getClassName(), "bytea",
                Datatypes.CharDatatype.VALUE.getClassName(), "char",
                Datatypes.BasicDatatype.Date.getClassName(), "timestamp",
                Datatypes.BasicDatatype.BigDecimal.getClassName(), "decimal",
                Datatypes.BasicDatatype.Double.getClassName(), "double precision",
                Datatypes.BasicDatatype.Integer.getClassName(), "integer",
                Datatypes.BasicDatatype.Long.getClassName(), "bigint",
                Datatypes.BasicDatatype.String.getClassName(), "varchar",
                Datatypes.BasicDatatype.UUID.getClassName(), "uuid"
        ));

        // Keyed by the TemporalType id, so DATE, TIME and TIMESTAMP attributes get their own
        // column types.
        temporalTypes = Collections.unmodifiableMap(aMap(
                EntityAttribute.TemporalType.DATE.getId(), "date",
                EntityAttribute.TemporalType.TIME.getId(), "time",
                EntityAttribute.TemporalType.TIMESTAMP.getId(), "timestamp"
        ));

        defaultValues = Collections.unmodifiableMap(aMap(
                Datatypes.BasicDatatype.Boolean.getLabel(), "false",
                Datatypes.BasicDatatype.ByteArray.getLabel(), "''",
                Datatypes.BasicDatatype.Date.getLabel(), "current_date",
                Datatypes.BasicDatatype.DateTime.getLabel(), "current_timestamp",
                Datatypes.BasicDatatype.BigDecimal.getLabel(), "0",
                Datatypes.BasicDatatype.Double.getLabel(), "0",
                Datatypes.BasicDatatype.Integer.getLabel(), "0",
                Datatypes.BasicDatatype.Long.getLabel(), "0",
                Datatypes.BasicDatatype.String.getLabel(), "''",
                Datatypes.BasicDatatype.Time.getLabel(), "current_time",
                Datatypes.BasicDatatype.UUID.getLabel(), "newid()"
        ));
    }

    /**
     * Each inner list is a group of names treated as the same column type. getSqlTypeSynonyms
     * returns the first group that contains a name. For example, "int8" falls in the bigint group,
     * so an int8 column expected as bigint is not reported as changed.
     */
    private static final List<List<String>> mappingTypesSynonyms = Arrays.asList(
            Arrays.asList("boolean", "bool", "bit"),
            Arrays.asList("bytea"),
            Arrays.asList("character", "char", "bpchar"),
            Arrays.asList("timestamp", "timestamptz", "timestamp with time zone"),
            Arrays.asList("decimal", "numeric"),
            Arrays.asList("double precision", "float8", "real", "float4", "money"),
            Arrays.asList("int4", "integer", "int", "int2", "smallint", "serial", "serial4", "smallserial", "serial2"),
            Arrays.asList("bigint", "int8", "bigserial", "serial8"),
            Arrays.asList("character varying", "varchar", "text", "citext"),
            Arrays.asList("uuid"),
            Arrays.asList("time", "timez", "time with time zone"),
            Arrays.asList("date")
    );

    /**
     * Constraint names known to exist, filled through addExistingConstraint and consulted first by
     * constraintExists. Lookups are exact and case-sensitive.
     */
    private Set<String> existingConstraints = new HashSet<>();

    // Builds a map from alternating key/value arguments
    private static Map<String, String> aMap(String... items) {
        Map<String, String> result = new HashMap<>();
        // The items must alternate key and value. With an odd count, items[i + 1] throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < items.length; i += 2) {
            result.put(items[i], items[i + 1]);
        }
        return result;
    }

    public PostgresDdlGenerator(@Nullable Project project, DbManager dbManager,
                                DdlLoader ddlLoader, StudioProject studioProjectConfig) {
        super(project, dbManager, ddlLoader, studioProjectConfig);
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attr) {
        // A non-blank mapping from the superclass wins, so Postgres-specific rules apply only when
        // it finds nothing.
        String sqlType = super.getMappedType(entity, attr);
        if (StringUtils.isNotBlank(sqlType)) {
            return sqlType;
        }

        Datatype type = attr.getType();

        // A plain String attribute with no declared length becomes unbounded text instead of
        // varchar.
        if (attr.isDatatype() && type == Datatypes.BasicDatatype.String && Strings.isNullOrEmpty(attr.getLength())) {
            return "text";
        }

        // Falls back to the single-argument overload, which looks up by class name. A null or
        // empty result ends in the exception below, which names the attribute's type and its
        // entity#attribute.
        sqlType = getMappedType(type.getClassName());

        if (!Strings.isNullOrEmpty(sqlType)) {
            return sqlType;
        } else {
            throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s",
                    type.getFqn(), entity.getFqn(), attr.getName()
            ));
        }
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    @Nullable
    @Override
    public Datatypes.BasicDatatype getJavaType(String sqlType, int length, int scale, boolean datatype) {
        // A bit column wider than one bit is not mapped to any basic Java type; bit(1) still goes
        // through the superclass.
        if ("bit".equals(sqlType) && length > 1) {
            return null;
        } else {
            return super.getJavaType(sqlType, length, scale, datatype);
        }
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        // An empty list means no column type is treated as generated by the database.
        return Collections.emptyList();
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attr, boolean isIdentifier) {
        // Id and reference attributes take their parameters from getPrimaryKeyDefinitionParams, so
        // none of the length, decimal or not-null handling below applies to them.
        if (attr.isId() || attr.isClass()) {
            return getPrimaryKeyDefinitionParams(attr);
        }

        StringBuilder sb = new StringBuilder();

        // String and char attributes with a declared length get a suffix such as "(255)", but only
        // when getColumnLength resolves to a non-null value.
        if ((Datatypes.BasicDatatype.String == attr.getType() || Datatypes.CharDatatype.VALUE.equals(attr.getType()))
                && !Strings.isNullOrEmpty(attr.getLength())) {
            Integer length = getColumnLength(entity, attr);
            if (length != null) {
                sb.append('(').append(length).append(')');
            }
        } else if (attr.isEnum() && ((Enum) attr.getType()).getType() == Enum.Type.String) {
            sb.append("(").append(projectConfigState.stringEnumsColumnLength).append(")");
        }

        // Runs for every non-id, non-reference attribute and appends to the same builder after any
        // length suffix.
        processBigDecimalParams(attr, sb);

        // "not null" is added only when the caller passes isIdentifier as true.
        if (attr.isMandatory() && !attr.isId() && isIdentifier) {
            sb.append(" not null");
        }

        return sb.toString();
    }

    @Override
    protected String generateUniqueIndexForSoftDeletion(Entity entity, String tableName, String indexName, LinkedHashSet<String> columns) {
        // Null column names are dropped from the list rather than written as "null".
        String columnList = Joiner.on(", ").skipNulls().join(columns);
        String deleteTsColumnName = entity.getDeleteTsColumnName();
        StringBuilder script = new StringBuilder(String.format(
                "create unique index %s on %s (%s)", indexName, tableName, columnList));
        // With a delete timestamp column, the index is partial. For example, "create unique index
        // IDX on T (A, B) where DELETE_TS is null ^" enforces uniqueness only among rows that are
        // not soft-deleted, so a deleted row never blocks a live duplicate. Without such a column,
        // it is a plain unique index.
        if (StringUtils.isNotBlank(deleteTsColumnName)) {
            script.append(" where ").append(deleteTsColumnName).append(" is null");
        }
        script.append(" ^");
        return script.toString();
    }

    @Override
    protected boolean isPartialIndexSupported(){
        // Tells the superclass it may rely on partial (filtered) indexes such as the one above.
        return true;
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData dbMetaData, String catalog, String tableName)  {
        // "if exists" keeps the statement from failing on a missing table, and "cascade" also
        // drops the objects that depend on the table.
        return new GeneratedScript(String.format("drop table if exists %s cascade ^", wrapTableInQuotesIfNeeded(tableName)));
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String columnName) {
        // Only the column name is quoted when needed; the table name is used as given.
        return new GeneratedScript(String.format("alter table %s drop column %s cascade ^", tableName, wrapColumnInQuotesIfNeeded(columnName)));
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attr, @Nullable String besideColumn) {
        // Fails fast when the entity has no table to alter.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());

        StringBuilder script = new StringBuilder();

        // Embedded attributes yield an empty script and only a warning in the log.
        if (!attr.isEmbedded()) {
            // Only mandatory reference attributes are passed as required to the column definition.
            boolean required = attr.isMandatory() && attr.isClass();

            String columnDefinition;
            // When besideColumn is given, it is upper-cased and used as the column name instead of
            // the attribute's own.
            if (StringUtils.isBlank(besideColumn)) {
                columnDefinition = getColumnDefinition(entity, attr, required);
            } else {
                columnDefinition = getColumnDefinition(entity, attr,
                        DbIdentifierHelper.columnToUpperCase(besideColumn), required);
            }

            script.append(String.format("alter table %s add column %s ^",
                    entity.getDdlManipulationTable(),
                    columnDefinition));

            // Appends any extra steps for a mandatory column to the same script, using the name
            // the column was actually added under.
            processScriptAddingMandatoryColumn(script, entity, attr,
                    StringUtils.isBlank(besideColumn) ? attr.getDdlManipulationColumn() : besideColumn);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }

        return script.toString();
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Linear scan in group order. An unknown type returns an empty list, which makes
        // typeChanged report a change for any expected type.
        for (Collection<String> group : mappingTypesSynonyms) {
            if (group.contains(sqlType)) {
                return group;
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute,
                                                       String sqlType, String name) {
        // Example: length 50 gives "set data type varchar(50)". A null or zero length is allowed
        // only for String attributes, which get the bare type; any other type throws
        // IllegalArgumentException.
        Integer length = getColumnLength(entity, attribute);
        String column = getColumnName(attribute, name);

        if (length != null && length != 0) {
            return String.format("alter table %s alter column %s set data type %s(%s) ^",
                    entity.getDdlManipulationTable(), column, sqlType, length);
        } else {
            if (Datatypes.BasicDatatype.String.equals(attribute.getType())) {
                return String.format("alter table %s alter column %s set data type %s ^",
                        entity.getDdlManipulationTable(), column, sqlType);
            } else {
                throw new IllegalArgumentException(
                        String.format("Cannot generate column type: %s with length %s", sqlType, length));
            }
        }
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute,
                                                String sqlType, String name) {
        // The precision and scale come from getDecimalParams and are placed inside the parentheses
        // after the type.
        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                entity.getDdlManipulationTable(), getColumnName(attribute, name), sqlType,
                getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute,
                                             String sqlType, String name) {
        return String.format("alter table %s alter column %s set data type %s ^",
                entity.getDdlManipulationTable(),
                getColumnName(attribute, name), sqlType);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute,
                                                           String columnName) {
        // Sets NOT NULL for mandatory attributes and drops it otherwise, for example "alter table
        // T alter column C set not null ^".
        return String.format("alter table %s alter column %s %s not null ^",
                entity.getDdlManipulationTable(),
                columnName,
                attribute.isMandatory() ? "set" : "drop");
    }

    @Override
    protected String generateAlterColumnMandatory(String table, String columnName, String type,
                                                  boolean isMandatory) {
        // Same statement as above, but driven by the isMandatory flag instead of an attribute.
        return String.format("alter table %s alter column %s %s not null ^",
                table,
                columnName,
                isMandatory ? "set" : "drop");
    }

    @Override
    public String getDefaultValue(String typeLabel) {
        // Returns null for labels that are not in the table.
        return defaultValues.get(typeLabel);
    }

    @Override
    public String generateRenameTable(String oldDdlName, String newDdlName) {
        // The rename statements end with "^" plus a newline.
        return String.format("alter table %s rename to %s ^\n", oldDdlName, newDdlName);
    }

    @Override
    public String generateRenameColumn(String ddlName, String oldDdlName, String newDdlName) {
        return String.format("alter table %s rename column %s to %s ^\n",
                ddlName, oldDdlName, newDdlName);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int length, String sqlType) {
        // Only BigDecimal attributes qualify. Example: model precision 10 against column length 12
        // is a change. A reported length above 1000 counts only when the model precision is
        // non-zero, so an unbounded numeric column against precision 0 is not reported.
        return attribute.getType() == Datatypes.BasicDatatype.BigDecimal
                && length != attribute.getPrecision() && (length <= MAX_DECIMAL_PRECISION || attribute.getPrecision() != 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attr, String currentType, String expectedType, int length) {
        // A Boolean attribute on a bit column of length 8 becomes "bit(8)". That name is in no
        // synonym group, so the final check reports a change.
        if (attr.getType() == Datatypes.BasicDatatype.Boolean && "bit".equals(currentType) && length > 1) {
            currentType = currentType + "(" + length + ")";
        }

        // Text and varchar share a synonym group, so this check and the next force a change
        // between them in both directions, which the synonym lookup alone would not report.
        if ("text".endsWith(currentType) && "varchar".equals(expectedType)) {
            return true;
        }
        if (("varchar".equals(currentType) || "character varying".equals(currentType)) && "text".equals(expectedType)) {
            return true;
        }
        // A char column longer than one character, expected as varchar, is left as it is.
        if (Arrays.asList("char", "bpchar", "character").contains(currentType)
                && "varchar".equals(expectedType)
                && length > 1) {
            return false;
        }

        // Example: current "int4" with expected "integer" share a group, so the result is false.
        return !getSqlTypeSynonyms(currentType).contains(expectedType);
    }

    @Override
    protected boolean isConvertibleType(String currentType, String expectedType) {
        // Example: expected "bigint" with current "int2" returns true. Expected types without an
        // entry, such as "varchar", always return false.
        List<String> strings = reverseConvertibleTypes.get(expectedType);
        return strings != null && strings.contains(currentType);
    }

    @Override
    public String generateSequence(String sequenceName, long initialValue, long allocationSize) {
        // Example: ("SEQ_A", 1, 50) gives "create sequence seq_a increment by 50 start with 1
        // minvalue 0;". Setting minvalue 0 lets the start value be 0.
        return "create sequence " + sequenceName.toLowerCase() +
                " increment by " + allocationSize +
                " start with " + initialValue +
                " minvalue 0;";
    }

    /**
     * relkind 'S' limits pg_class to sequences. The name is lower-cased like in generateSequence,
     * matching how PostgreSQL stores unquoted identifiers.
     */
    @Override
    public String sequenceExistsSql(String sequenceName) {
        // single quotes are doubled so the name stays inside the string literal
        return "select relname from pg_class where relkind = 'S' and relname = '"
                + sequenceName.toLowerCase().replace("'", "''") + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        // Lower-cased to match the name generateSequence created.
        return "drop sequence " + sequenceName.toLowerCase() + " ;";
    }

    @Override
    public DbDialect getDbDialect() {
        return DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // Long identity ids use bigserial, and integer ids use serial.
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
    public void removeExistingConstraint(String name) {
        existingConstraints.remove(name);
    }

    @Override
    public void addExistingConstraint(String name) {
        existingConstraints.add(name);
    }

    @Override
    protected boolean constraintExists(String constraintName, boolean searchInDatabase) {
        // A cached name returns true without touching the database.
        if (existingConstraints.contains(constraintName)) {
            return true;
        }

        // When a database search is not requested, any name missing from the cache counts as
        // absent.
        if (!searchInDatabase) {
            return false;
        }

        // The connection is closed by try-with-resources. Any failure is logged and falls through
        // to false, so an error reads as "constraint does not exist". A positive database result
        // is not added to existingConstraints.
        try (Connection connection = dbManager.getConnection()) {
            PreparedStatement statement = connection.prepareStatement(
                    "select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_NAME = ?");
            // Lower-cased because PostgreSQL stores unquoted constraint names in lower case.
            statement.setString(1, constraintName.toLowerCase());
            return statement.executeQuery().next();
        } catch (Exception e) {
            log.warn("Can not check existence of constraint \"" + constraintName + "\": " + e);
        }

        return false;
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        // Creates the uuid-ossp extension and a newid() function that wraps uuid_generate_v1().
        // The UUID default value "newid()" in defaultValues depends on this function.
        return "-- Create newid() function\n" +
                "create extension if not exists  \"uuid-ossp\"^\n\n" +
                "create or replace function newid() returns uuid\n" +
                "as 'select uuid_generate_v1();'\n" +
                "language sql^\n";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // SQL type names whose declarations carry no length or precision parameters.
        return Arrays.asList(
                "boolean", "bool",
                "timestamp", "timestamptz", "timestamp with time zone",
                "double precision", "float8", "real", "float4", "money",
                "int4", "integer", "int", "int2", "smallint", "serial", "serial4", "smallserial", "serial2",
                "bigint", "int8", "bigserial", "serial8",
                "uuid",
                "time", "text", "timetz", "time with time zone",
                "date"
        );
    }
}
