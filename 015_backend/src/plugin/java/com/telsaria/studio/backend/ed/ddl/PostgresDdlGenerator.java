/*
 * Generates PostgreSQL DDL for entity models by specialising AbstractDdlGenerator: Java datatypes
 * and temporal kinds map to column types, and create, alter, drop and rename statements are built
 * as strings ended with the "^" separator. Static lookup tables are built once when the class
 * loads and are shared by every instance. typeChanged, precisionChanged and isConvertibleType
 * compare a column type read from the database with the model's target type, using groups of type
 * synonyms. The only per-instance state is a set of constraint names, filled through
 * add/remove/clear calls and checked by constraintExists before it optionally queries the live
 * database.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.ExceptionResourceBundle;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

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

public class PostgresDdlGenerator extends AbstractDdlGenerator {

    /**
     * PostgreSQL's limit for identifier length, returned by getIdentifierMaxLength.
     */
    public static final int IDENTIFIER_MAX_LENGTH = 63;

    protected Logger log = Logger.getInstance(getClass());

    /**
     * Java class name to PostgreSQL type name, filled in the static block and exposed by
     * getJavaTypes.
     */
    private static final Map<String, String> javaTypes;

    /**
     * Temporal type id to PostgreSQL type name; a DATE attribute maps to "date", not "timestamp".
     */
    private static final Map<String, String> temporalTypes;

    /**
     * Target type to the existing types that may be converted into it, read by isConvertibleType;
     * it is built here by a static method that does not depend on the fields filled later in the
     * static block.
     */
    private static final Map<String, List<String>> reverseConvertibleTypes = Collections.unmodifiableMap(initRevertConvertibleTypes());

    /**
     * Datatype label (not class name) to a SQL default expression; the UUID entry calls newid(),
     * which exists only after the script from generateImportInitScript has run.
     */
    private static final Map<String, String> defaultValues;

    /**
     * Upper bound used by precisionChanged to decide whether a database-reported decimal precision
     * is worth comparing.
     */
    private static final int MAX_DECIMAL_PRECISION = 1000;

    /**
     * Groups of names PostgreSQL treats as the same kind of type; every name appears in just one
     * group, so getSqlTypeSynonyms finds at most one match, e.g. "int2" and "integer" share a
     * group, so moving between them is not a type change.
     */
    private static final List<List<String>> mappingTypesSynonyms = Arrays.asList(
            Arrays.asList("boolean", "bool", "bit"),
            Collections.singletonList("bytea"),
            Arrays.asList("character", "char", "bpchar"),
            Arrays.asList("timestamp", "timestamptz", "timestamp with time zone"),
            Arrays.asList("decimal", "numeric"),
            Arrays.asList("double precision", "float8", "real", "float4", "money"),
            Arrays.asList("int4", "integer", "int", "int2", "smallint", "serial", "serial4", "smallserial", "serial2"),
            Arrays.asList("bigint", "int8", "bigserial", "serial8"),
            Arrays.asList("character varying", "varchar", "text", "citext"),
            Collections.singletonList("uuid"),
            Arrays.asList("time", "timetz", "time with time zone"),
            Collections.singletonList("date")
    );

    /**
     * Only text and bigint have entries, e.g. an int4 column may become bigint.
     */
    private static Map<String, List<String>> initRevertConvertibleTypes() {
        Map<String, List<String>> m = new HashMap<>();
        m.put("text", Arrays.asList("varchar", "character varying"));
        m.put("bigint", Arrays.asList("int4", "integer", "int", "int2", "smallint"));
        return m;
    }

    /**
     * One dialect object shared by all generators and returned by getDbDialect.
     */
    private static final DbDialect DB_DIALECT = new PostgresDbDialect();

    public PostgresDdlGenerator(Project project) {
        super(project);
    }

    /**
     * Fetches the per-project instance through the IntelliJ ServiceManager instead of constructing
     * one.
     */
    public static PostgresDdlGenerator getInstance(Project project) {
        return ServiceManager.getService(project, PostgresDdlGenerator.class);
    }

    /**
     * Arguments must come as key/value pairs; an odd count would index past the end of the array,
     * and a repeated key keeps its last value.
     */
    private static Map<String, String> aMap(String... initData) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < initData.length; i += 2) {
            map.put(initData[i], initData[i + 1]);
        }
        return map;
    }

    static {
        // Date maps to timestamp, and String to varchar, whose length getParams appends later.
        javaTypes = Collections.unmodifiableMap(aMap(
                Datatypes.BasicDatatype.Boolean.getClassName(), "boolean",
                Datatypes.BasicDatatype.ByteArray.getClassName(), "bytea",
                CharDatatype.VALUE.getClassName(), "char",
                Datatypes.BasicDatatype.Date.getClassName(), "timestamp",
                Datatypes.BasicDatatype.BigDecimal.getClassName(), "decimal",
                Datatypes.BasicDatatype.Double.getClassName(), "double precision",
                Datatypes.BasicDatatype.Integer.getClassName(), "integer",
                Datatypes.BasicDatatype.Long.getClassName(), "bigint",
                Datatypes.BasicDatatype.String.getClassName(), "varchar",
                Datatypes.BasicDatatype.UUID.getClassName(), "uuid"
        ));

        temporalTypes = Collections.unmodifiableMap(aMap(
                EntityAttribute.TemporalType.DATE.getId(), "date",
                EntityAttribute.TemporalType.TIME.getId(), "time",
                EntityAttribute.TemporalType.TIMESTAMP.getId(), "timestamp"
        ));

        // Date and DateTime are separate labels here, giving current_date and current_timestamp
        // respectively.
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
     * Resolves the column type in three steps: a non-blank type from the superclass wins;
     * otherwise a String with no length becomes text; otherwise the datatype's class name is
     * looked up, and a failed lookup raises an error naming the datatype, entity and attribute.
     */
    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        Datatype datatype = attribute.getType();
        // An unbounded string cannot be varchar(n), so text is used instead.
        if (attribute.isDatatype() && (datatype == Datatypes.BasicDatatype.String) && Strings.isNullOrEmpty(attribute.getLength())) {
            return "text";
        }

        String type = getMappedType(datatype.getClassName());
        if (!Strings.isNullOrEmpty(type)) {
            return type;
        } else {
            throw new RuntimeException(String.format(ExceptionResourceBundle.message("cannot.map.sql.type") + " %s of %s#%s",
                    datatype.getFqn(), entity.getFqn(), attribute.getName()));
        }

    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    /**
     * A bit(1) column still goes to the superclass mapping.
     */
    @Nullable
    @Override
    public Datatypes.BasicDatatype getJavaType(String sqlTypeName, int precision, int scale, boolean isOneToMany) {
        if ("bit".equals(sqlTypeName) && precision > 1) //multi-bit columns have no matching Java type
            return null;
        else
            return super.getJavaType(sqlTypeName, precision, scale, isOneToMany);
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    /**
     * Reports no type names as automatically generated.
     */
    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        return Collections.emptyList();
    }

    /**
     * Builds the suffix that follows the type name. Ids and reference (class) attributes use the
     * primary-key params. Otherwise a length is appended for strings and chars, or the
     * project-configured length for string enums, then decimal params, then "not null". Example: a
     * mandatory String with length "50" and withMandatory true gives "(50) not null".
     */
    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean withMandatory) {
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        }

        StringBuilder sb = new StringBuilder();

        if ((Datatypes.BasicDatatype.String == attribute.getType() || CharDatatype.VALUE.equals(attribute.getType())) && !Strings.isNullOrEmpty(attribute.getLength())) {
            Integer length = getColumnLength(attribute);
            // A null length leaves the type unparameterised.
            if (length != null) {
                sb.append('(').append(length).append(')');
            }
        } else if (attribute.isEnum() && ((Enum) attribute.getType()).getType() == Enum.Type.String) {
            // The length for string-backed enums comes from project configuration, not from the
            // attribute.
            sb.append("(").append(projectConfigState.stringEnumsColumnLength).append(")");
        }

        processBigDecimalParams(attribute, sb);

        if (attribute.isMandatory() && !attribute.isId() && withMandatory) {
            sb.append(" not null");
        }
        return sb.toString();
    }

    /**
     * Builds a partial unique index that covers only rows not soft-deleted, so a deleted row does
     * not block a new row with the same values, e.g. "create unique index IDX on T (A, B) where
     * DELETE_TS is null ^".
     */
    @Override
    protected String generateUniqueIndexForSoftDeletion(Entity entity, String tableName, String indexName, LinkedHashSet<String> fieldsSet) {
        //a JOINED inheritance child without its own deleteTs attribute cannot get a soft-deletion index
        if (entity.isSoftDeleteEx() && entity.getAttribute("deleteTs") == null && EntityDesignHelper.getInheritanceType(entity) == InheritanceType.JOINED &&
                EntityDesignHelper.getPersistentParent(entity) != null) {
            // Raises the error only when the entity is soft-deletable, has no own deleteTs, uses
            // JOINED inheritance and has a persistent parent.
            throw new IllegalStateException(EntityResourceBundle.message("IndexesEditor.noDeleteTs", entity.getName()));
        }

        // Null field names are dropped instead of being written as "null".
        String fields = Joiner.on(", ").skipNulls().join(fieldsSet);

        String deleteTsColumnName = entity.getDeleteTsColumnName();

        StringBuilder sb = new StringBuilder(String.format("create unique index %s on %s (%s)", indexName, tableName, fields));
        // A blank deleteTs column name yields a plain unique index without the where clause.
        if (StringUtils.isNotBlank(deleteTsColumnName))
            sb.append(" where ").append(deleteTsColumnName).append(" is null");

        // Every statement built here ends with "^", which separates statements in the produced
        // script.
        sb.append(" ^");

        return sb.toString();
    }

    /**
     * Tells the base class that indexes may carry a WHERE clause, as in the soft-deletion index
     * above.
     */
    @Override
    protected boolean isPartialIndexSupported() {
        return true;
    }

    @Override
    protected GeneratedScript generateDropTable(String tableName) {
        // "if exists" avoids an error when the table is absent, and "cascade" also drops objects
        // that depend on it.
        return new GeneratedScript(String.format("drop table if exists %s cascade ^", tableName));
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String columnName) {
        // The column name is quoted when needed, and cascade removes dependent objects such as
        // constraints.
        return new GeneratedScript(String.format("alter table %s drop column %s cascade ^", tableName, wrapColumnInQuotesIfNeeded(columnName)));
    }

    /**
     * Requires the entity to have a table. Embedded attributes only log a warning and yield an
     * empty string. For any other attribute the column definition is wrapped in "alter table ...
     * add column ... ^", then processScriptAddingMandatoryColumn appends its part for the same
     * column.
     */
    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, @Nullable String columnName) {
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());

        StringBuilder sb = new StringBuilder();

        if (!attribute.isEmbedded()) {
            // The flag passed to getColumnDefinition is true only for mandatory reference
            // attributes.
            boolean makeNullable = attribute.isMandatory() && attribute.isClass();
            String script;
            if (StringUtils.isBlank(columnName)) {
                script = getColumnDefinition(entity, attribute, makeNullable);
            } else {
                // An explicitly given column name is upper-cased through DbIdentifierHelper before
                // use.
                script = getColumnDefinition(entity, attribute, DbIdentifierHelper.columnToUpperCase(columnName), makeNullable);
            }
            sb.append(String.format("alter table %s add column %s ^", entity.getDdlManipulationTable(), script));

            // The follow-up statement uses the explicit column name when one is given, else the
            // attribute's own manipulation column.
            processScriptAddingMandatoryColumn(sb, entity, attribute, StringUtils.isBlank(columnName) ? attribute.getDdlManipulationColumn() : columnName);
        } else
            log.warn("Tried to generate add column statement for embedded entity");
        return sb.toString();
    }

    /**
     * Returns the whole group, including sqlType itself; an unknown name gives an empty list,
     * which makes typeChanged report a change.
     */
    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        for (Collection<String> strings : mappingTypesSynonyms) {
            if (strings.contains(sqlType)) {
                return strings;
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String targetType, String existingColumnName) {
        Integer length = getColumnLength(attribute);
        String column = getColumnName(attribute, existingColumnName);
        // The null test must come first, because comparing with 0 unboxes the Integer.
        if (length != null && length != 0)
            return String.format("alter table %s alter column %s set data type %s(%s) ^", entity.getDdlManipulationTable(), column, targetType, length);
        else if (Datatypes.BasicDatatype.String.equals(attribute.getType()))
            return String.format("alter table %s alter column %s set data type %s ^", entity.getDdlManipulationTable(), column, targetType);
        else
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", targetType, length));
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String targetType, String existingColumnName) {
        String column = getColumnName(attribute, existingColumnName);
        // Precision and scale come from getDecimalParams and go inside the parentheses after the
        // target type.
        String params = getDecimalParams(entity, attribute);
        return String.format("alter table %s alter column %s set data type %s(%s) ^", entity.getDdlManipulationTable(), column, targetType, params);
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String targetType, String existingColumnName) {
        return String.format("alter table %s alter column %s set data type %s ^", entity.getDdlManipulationTable(), getColumnName(attribute, existingColumnName), targetType);
    }

    /**
     * Sets or drops the not-null constraint to match whether the attribute is mandatory.
     */
    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String column) {
        return String.format(
                "alter table %s alter column %s %s not null ^",
                entity.getDdlManipulationTable(),
                column,
                attribute.isMandatory() ? "set" : "drop"
        );
    }

    /**
     * Always produces a "drop not null" statement for the given table and column.
     */
    @Override
    protected String generateAlterColumnMandatory(String tableName, String column, String defaultValue) {
        return String.format(
                "alter table %s alter column %s %s not null ^",
                tableName,
                column,
                "drop"
        );
    }

    @Override
    public String getDefaultValue(String datatype) {
        // Keyed by datatype label; an unknown label gives null.
        return defaultValues.get(datatype);
    }

    @Override
    public String generateRenameTable(String oldName, String newName) {
        // Rename statements end with "^" and a newline, unlike the other statements here.
        return String.format("alter table %s rename to %s ^\n", oldName, newName);
    }

    @Override
    public String generateRenameColumn(Entity entity, String oldName, String newName) {
        return String.format("alter table %s rename column %s to %s ^\n", entity.getDdlManipulationTable(), oldName, newName);
    }

    /**
     * Only BigDecimal attributes can report a change. A database precision above the limit is
     * ignored while the attribute has no explicit precision. Example: attribute precision 0,
     * database 19 gives true; attribute precision 0, database 2000 gives false.
     */
    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int precision, String typeName) {
        return attribute.getType() == Datatypes.BasicDatatype.BigDecimal && precision != attribute.getPrecision() && (precision <= MAX_DECIMAL_PRECISION || attribute.getPrecision() != 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String existingType, String targetType, int precision) {
        // A Boolean column stored as bit(8) becomes "bit(8)", which is in no synonym group, so it
        // counts as changed.
        if (attribute.getType() == Datatypes.BasicDatatype.Boolean && "bit".equals(existingType) && precision > 1)
            existingType += "(" + precision + ")";

        // An existing text column with a varchar target counts as changed, though both share a
        // synonym group.
        if ("text".endsWith(existingType) && "varchar".equals(targetType))
            return true;

        if (("varchar".equals(existingType) || "character varying".equals(existingType)) && "text".equals(targetType))
            return true;

        // A char column longer than one character moving to varchar keeps its type; a
        // single-character one falls through and counts as changed, because char and varchar are
        // in different groups.
        if (Arrays.asList("char", "bpchar", "character").contains(existingType) && "varchar".equals(targetType)) {
            if (precision > 1) {
                return false;
            }
        }

        // Otherwise the type has changed only when the target is outside the existing type's
        // synonym group.
        return !getSqlTypeSynonyms(existingType).contains(targetType);
    }

    @Override
    protected boolean isConvertibleType(String existingType, String targetType) {
        // Example: existing "int2" and target "bigint" gives true; a target with no entry, such as
        // "varchar", gives false.
        List<String> types = reverseConvertibleTypes.get(targetType);
        return types != null && types.contains(existingType);
    }

    @Override
    public String generateSequence(String sequenceName, long startValue, long increment) {
        // Names are lower-cased so they match how PostgreSQL stores unquoted identifiers, which is
        // what sequenceExistsSql compares against. "minvalue 0" lets a sequence start at 0. These
        // statements end with ";" rather than "^".
        return "create sequence " + sequenceName.toLowerCase() + " increment by " + increment + " start with " + startValue + " minvalue 0;";
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // relkind 'S' limits the pg_class lookup to sequences.
        return "select relname from pg_class where relkind = 'S' and relname = '" + sequenceName.toLowerCase() + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        return "drop sequence " + sequenceName.toLowerCase() + " ;";
    }

    @Override
    public DbDialect getDbDialect() {
        return DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // bigserial gives a bigint column backed by an auto-created sequence.
        return "bigserial";
    }

    @Override
    protected String getIntegerIdentityType() {
        // serial is the integer counterpart of bigserial.
        return "serial";
    }

    @Override
    protected int getIdentifierMaxLength() {
        return IDENTIFIER_MAX_LENGTH;
    }

    /**
     * Constraint names recorded during generation, so names created earlier in the same script
     * count as existing; matching is case-sensitive.
     */
    private Set<String> existingConstraints = new HashSet<>();

    @Override
    public void clearExistingConstraints() {
        existingConstraints.clear();
    }

    @Override
    public void removeExistingConstraint(String oldIndexName) {
        existingConstraints.remove(oldIndexName);
    }

    @Override
    public void addExistingConstraint(String value) {
        existingConstraints.add(value);
    }

    /**
     * The in-memory set is checked first. With fromDb false the answer comes from that set alone;
     * otherwise all names in INFORMATION_SCHEMA.TABLE_CONSTRAINTS are fetched through
     * studioMetaData and the name is compared in lower case.
     */
    @Override
    protected boolean constraintExists(String constraintName, boolean fromDb) {
        if (existingConstraints.contains(constraintName)) {
            return true;
        } else if (!fromDb) {
            return false;
        }
        try {
            return studioMetaData.<Set<String>>compute("OracleDdlGenerator#constraintExists", (meta, name) -> {
                Set<String> constraintNames = new HashSet<>();
                try (PreparedStatement statement = meta.getConnection().prepareStatement("select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS");
                     ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        constraintNames.add(rs.getString("CONSTRAINT_NAME"));
                    }
                }
                return constraintNames;
            }).contains(constraintName.toLowerCase());
        } catch (Exception e) {
            log.warn("Can not check existence of constraint \"" + constraintName + "\": " + e);
            return false;
        }
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        // Creates the uuid-ossp extension and a newid() function wrapping uuid_generate_v1, which
        // the UUID entry in defaultValues depends on.
        return "-- Create newid() function\n" +
                "create extension if not exists  \"uuid-ossp\"^\n" +
                "\n" +
                "create or replace function newid() returns uuid\n" +
                "as 'select uuid_generate_v1();'\n" +
                "language sql^\n" ;
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Type names written without length or precision parameters, covering most synonym groups
        // plus text.
        return Arrays.asList(
                "boolean", "bool",
                "timestamp", "timestamptz", "timestamp with time zone",
                "double precision", "float8", "real", "float4", "money",
                "int4", "integer", "int", "int2", "smallint",
                "serial", "serial4", "smallserial", "serial2",
                "bigint", "int8", "bigserial", "serial8",
                "uuid",
                "time", "text",
                "timetz", "time with time zone",
                "date"
        );
    }
}
