/*
 * Supplies the PostgreSQL-specific parts of DDL generation on top of AbstractDdlGenerator. These
 * are mappings between model datatypes and SQL types, column parameter text, and
 * create/alter/drop/rename/sequence statement strings, most of them ending with " ^". Lookup
 * tables (javaTypes, temporalTypes, defaultValues, reverseConvertibleTypes, the synonym groups)
 * are built once in static initializers and shared read-only by all instances. The only
 * per-instance state is existingConstraints, which callers fill and clear through the
 * add/remove/clear methods and which constraintExists consults before querying INFORMATION_SCHEMA.
 * typeChanged leans on getSqlTypeSynonyms so that different spellings of one PostgreSQL type are
 * not reported as a change.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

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

public class PostgresDdlGenerator extends AbstractDdlGenerator {

    /**
     * PostgreSQL's default limit on identifier length; getIdentifierMaxLength returns it to the
     * superclass.
     */
    public static final int IDENTIFIER_MAX_LENGTH = 63;

    protected Logger log = LoggerFactory.getLogger(getClass());

    private static final Map<String, String> javaTypes;

    private static final Map<String, String> temporalTypes;

    private static final Map<String, List<String>> reverseConvertibleTypes;

    private static final Map<String, String> defaultValues;

    /**
     * One dialect instance shared by every generator and returned by getDbDialect.
     */
    private static final DbDialect DB_DIALECT = new PostgresDbDialect();

    /**
     * Threshold used by precisionChanged: a database precision above it is ignored when the
     * attribute declares precision 0.
     */
    private static final int MAX_DECIMAL_PRECISION = 1000;

    /**
     * Each inner list is one group of names for the same SQL type. getSqlTypeSynonyms returns the
     * first group containing a name, so "int2" and "integer" count as equal, while "integer" and
     * "bigint" fall in different groups.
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
            Arrays.asList("character varying", "varchar", "text"),
            Arrays.asList("uuid"),
            Arrays.asList("time", "timetz", "time with time zone"),
            Arrays.asList("date")
    );

    /**
     * Per-instance set of constraint names registered by callers; a name found here counts as
     * existing without any database query.
     */
    private Set<String> existingConstraints = new HashSet<>();

    /**
     * Keys are target types, values are old column types convertible into them;
     * isConvertibleType("int4", "bigint") is true, while ("bigint", "int4") is false because
     * "int4" is not a key.
     */
    private static Map<String, List<String>> initRevertConvertibleTypes() {
        Map<String, List<String>> result = new HashMap<>();
        result.put("text", Arrays.asList("varchar", "character varying"));
        result.put("bigint", Arrays.asList("int4", "integer", "int", "int2", "smallint"));
        return result;
    }

    public PostgresDdlGenerator(Project project, DbManager dbManager,
                                EntityDesignHelper entityDesignHelper,
                                JavaParser javaParser,
                                DdlLoader ddlLoader,
                                ProjectStudioSettings projectStudioSettings,
                                EventEngine eventEngine,
                                Messages messages,
                                StudioFunctionalityManager functionalityManager) {
        super(project, dbManager, entityDesignHelper, javaParser,
                ddlLoader, projectStudioSettings, eventEngine, messages, functionalityManager);
    }

    /**
     * Arguments alternate key, value; a repeated key keeps its last value, and an odd count fails
     * with an index error on the final key.
     */
    private static Map<String, String> createMap(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // A non-blank result from the superclass takes priority over every rule below.
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }

        Datatype attrType = attribute.getType();
        // String attributes without a length are mapped to unlimited text
        if (attribute.isDatatype() && attrType == Datatypes.BasicDatatype.String) {
            // A String with a length falls through to the lookup by class name instead.
            if (Strings.isNullOrEmpty(attribute.getLength())) {
                return "text";
            }
        }

        // Looks up by the datatype's class name; if that gives nothing, a RuntimeException names
        // the type, the entity and the attribute.
        String type = getMappedType(attrType.getClassName());
        if (!Strings.isNullOrEmpty(type)) {
            return type;
        }
        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s", attrType.getFqn(), entity.getFqn(), attribute.getName()));
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    @Nullable
    @Override
    public Datatypes.BasicDatatype getJavaType(String sqlType, int columnSize, int decimalDigits, boolean checkUuidType) {
        // bit(n) with n greater than 1 reports no Java type; bit(1) and every other type go to the
        // superclass.
        if ("bit".equals(sqlType) && columnSize > 1)
            return null;
        return super.getJavaType(sqlType, columnSize, decimalDigits, checkUuidType);
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        // No column types are treated as filled automatically by the database here.
        return Collections.emptyList();
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean includeNotNull) {
        // Id and reference attributes take only the primary-key parameters and skip length, enum
        // length and not-null handling.
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        }

        StringBuilder params = new StringBuilder();

        // Strings and chars with a length get "(n)" when getColumnLength resolves one, e.g. length
        // 255 gives "(255)"; enums stored as strings get the project's default enum column length
        // instead.
        if ((Datatypes.BasicDatatype.String == attribute.getType() || Datatypes.CharDatatype.VALUE.equals(attribute.getType())) && !Strings.isNullOrEmpty(attribute.getLength())) {
            Integer length = getColumnLength(entity, attribute);
            if (length != null) {
                params.append('(').append(length).append(')');
            }
        } else if (attribute.isEnum() && ((com.telsaria.studio.common.model.Enum) attribute.getType()).getType()
                == com.telsaria.studio.common.model.Enum.Type.String) {
            params.append("(").append(SettingsHelper.getDefaultColumnLengthOfEnums(project)).append(")");
        }

        // Decimal parameters are added after any length text.
        processBigDecimalParams(attribute, params);

        // A mandatory String of length 50 with includeNotNull thus yields "(50) not null".
        if (attribute.isMandatory() && !attribute.isId() && includeNotNull) {
            params.append(" not null");
        }
        return params.toString();
    }

    @Override
    protected String generateUniqueIndexForSoftDeletion(Entity entity, String tableName, String uniqueName, LinkedHashSet<String> columnNames) {
        // Null column names are skipped. With a delete-ts column the result is, e.g., "create
        // unique index U on T (A, B) where DELETE_TS is null ^", so uniqueness applies only among
        // rows not soft-deleted.
        String attrUnique = Joiner.on(", ").skipNulls().join(columnNames);
        String deleteTsColumnName = entity.getDeleteTsColumnName();
        StringBuilder sb = new StringBuilder(String.format("create unique index %s on %s (%s)", uniqueName, tableName, attrUnique));
        if (StringUtils.isNotBlank(deleteTsColumnName)) {
            sb.append(" where ").append(deleteTsColumnName).append(" is null");
        }
        // Statements produced here end with " ^", the marker that closes each statement in these
        // scripts.
        sb.append(" ^");
        return sb.toString();
    }

    @Override
    protected boolean isPartialIndexSupported() {
        return true;
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData, String schema, String tableName) {
        // "if exists" avoids an error when the table is absent, and "cascade" also drops objects
        // depending on it, such as foreign keys and views.
        return new GeneratedScript(String.format("drop table if exists %s cascade ^", wrapTableInQuotesIfNeeded(tableName)));
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String column) {
        // "cascade" also drops constraints and indexes depending on the column.
        return new GeneratedScript(String.format("alter table %s drop column %s cascade ^", tableName, wrapColumnInQuotesIfNeeded(column)));
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, @Nullable String column) {
        // Throws when the entity has no table.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder addScript = new StringBuilder();
        // Embedded attributes produce no statement, only a warning, and the method returns an
        // empty string.
        if (!attribute.isEmbedded()) {
            // Not-null is written into the column definition only for mandatory reference
            // attributes.
            boolean includeNotNull = attribute.isMandatory() && attribute.isClass();
            String attributeColumnStatement;
            // A blank column name means the definition derives the name from the attribute;
            // otherwise the given name is upper-cased.
            if (StringUtils.isBlank(column)) {
                attributeColumnStatement = getColumnDefinition(entity, attribute, includeNotNull);
            } else {
                attributeColumnStatement = getColumnDefinition(entity, attribute,
                        DbIdentifierHelper.columnToUpperCase(column), includeNotNull);
            }
            addScript.append(String.format("alter table %s add column %s ^",
                    entity.getDdlManipulationTable(),
                    attributeColumnStatement)
            );

            // Follow-up handling for a mandatory column, applied to the explicit column name if
            // given, else to the attribute's manipulation column.
            processScriptAddingMandatoryColumn(addScript, entity, attribute, StringUtils.isBlank(column) ? attribute.getDdlManipulationColumn() : column);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }
        return addScript.toString();
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Linear scan over the groups; an unknown type yields an empty list, which makes
        // typeChanged report any current type as a change.
        for (Collection<String> synonyms : mappingTypesSynonyms) {
            if (synonyms.contains(sqlType)) {
                return synonyms;
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String newType, String columnName) {
        Integer length = getColumnLength(entity, attribute);

        columnName = getColumnName(attribute, columnName);
        // A non-zero length gives, e.g., "set data type varchar(100)"; a String with null or zero
        // length gets no length and so stays unlimited; any other type without a length throws
        // IllegalArgumentException.
        if (length != null && length != 0) {
            return String.format("alter table %s alter column %s set data type %s(%s) ^",
                    entity.getDdlManipulationTable(),
                    columnName,
                    newType,
                    length
            );
        } else if (Datatypes.BasicDatatype.String.equals(attribute.getType())) { // length is null or 0. Expected to be infinite
            return String.format("alter table %s alter column %s set data type %s ^",
                    entity.getDdlManipulationTable(),
                    columnName,
                    newType
            );
        }
        throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", newType, length));
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String newType, String columnName) {
        // The decimal parameters from getDecimalParams go inside the parentheses after the type.
        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                entity.getDdlManipulationTable(), getColumnName(attribute, columnName), newType, getDecimalParams(entity, attribute)
        );
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String newType, String columnName) {
        return String.format("alter table %s alter column %s set data type %s ^",
                entity.getDdlManipulationTable(),
                getColumnName(attribute, columnName),
                newType);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String columnName) {
        // E.g. a mandatory attribute gives "alter table T alter column C set not null ^"; the
        // column name is used exactly as passed.
        return String.format("alter table %s alter column %s %s not null ^",
                entity.getDdlManipulationTable(),
                columnName,
                attribute.isMandatory() ? "set" : "drop"
        );
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String columnDef, boolean isMandatory) {
        // Only isMandatory chooses between "set" and "drop".
        return String.format("alter table %s alter column %s %s not null ^",
                tableName,
                columnName,
                isMandatory ? "set" : "drop");
    }

    @Override
    public String getDefaultValue(String typeLabel) {
        // Keyed by datatype label; an unknown label gives null. UUID defaults to newid(), the
        // function that generateImportInitScript creates.
        return defaultValues.get(typeLabel);
    }

    @Override
    public String generateRenameTable(String oldTable, String newTable) {
        // Ends with a newline after the delimiter, as the rename-column statement does.
        return String.format("alter table %s rename to %s ^\n",
                oldTable,
                newTable
        );
    }

    @Override
    public String generateRenameColumn(String table, String oldColumn, String newColumn) {
        return String.format("alter table %s rename column %s to %s ^\n",
                table,
                oldColumn,
                newColumn
        );
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int oldPrecision, String oldSqlType) {
        // A database precision above MAX_DECIMAL_PRECISION is not treated as a change when the attribute has no precision
        return attribute.getType() == Datatypes.BasicDatatype.BigDecimal && oldPrecision != attribute.getPrecision()
                && (oldPrecision <= MAX_DECIMAL_PRECISION || attribute.getPrecision() != 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String oldType, String currentType, int oldLength) {
        // A multi-bit column becomes "bit(8)", say, which is in no synonym group, so a Boolean
        // attribute on it is reported as changed at the end.
        if (attribute.getType() == Datatypes.BasicDatatype.Boolean
                && "bit".equals(oldType) && oldLength > 1) {
            oldType = oldType + "(" + oldLength + ")";
        }

        // Switching from text to varchar is always a type change
        if ("text".endsWith(oldType) && "varchar".equals(currentType)) {
            return true;
        }

        // Switching from varchar to text is always a type change
        if (("varchar".equals(oldType) || "character varying".equals(oldType)) && "text".equals(currentType)) {
            return true;
        }

        // We should not trigger an alter column statement in case of char(n) -> varchar(n) update as they are compatible
        if ((Arrays.asList("char", "bpchar", "character").contains(oldType) && "varchar".equals(currentType)) && oldLength > 1) {
            return false;
        }

        // Applies only to projects before platform 6.6 whose attribute refers to an entity.
        if (!BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup())
                && attribute.getType() instanceof Entity) {

            Entity parentTypeEntity = ((Entity) attribute.getType()).getParent();
            boolean parentTypeEntityIsLongID = parentTypeEntity != null
                    && IdTypeHelper.getIdType(parentTypeEntity) == IdTypeHelper.IdType.LONG_IDENTITY;
            // Before platform 6.6, an int column referencing a long identity entity is not treated as changed
            if (parentTypeEntityIsLongID && "bigint".equals(currentType)
                    && getSqlTypeSynonyms("int").contains(oldType)) {
                return false;
            }
        }

        // The result is false only when currentType shares a group with oldType: "int4" to
        // "integer" gives false, "int4" to "bigint" gives true.
        Collection<String> typeSynonyms = getSqlTypeSynonyms(oldType);
        return !typeSynonyms.contains(currentType);
    }

    @Override
    protected boolean isConvertibleType(String oldSqlType, String newType) {
        // Unknown target types have no entry and are never convertible.
        List<String> types = reverseConvertibleTypes.get(newType);
        return types != null && types.contains(oldSqlType);
    }

    @Override
    public String generateSequence(String sequenceName, long startValue, long increment) {
        // The name is lower-cased and "minvalue 0" allows a start value of 0; e.g. ("SEQ_A", 1, 1)
        // gives "create sequence seq_a increment by 1 start with 1 minvalue 0;", ending with ";"
        // rather than "^".
        return "create sequence " + sequenceName.toLowerCase() + " increment by " + increment + " start with " + startValue + " minvalue 0;";
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // relkind 'S' restricts pg_class to sequences; single quotes are doubled so the name stays
        // one literal, and it is lower-cased to match how PostgreSQL stores unquoted names.
        return "select relname from pg_class where relkind = 'S' and relname = '" + sequenceName.toLowerCase().replace("'", "''") + "' ;";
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
        // Identity columns use PostgreSQL's auto-incrementing serial types: bigserial for long
        // ids.
        return "bigserial";
    }

    @Override
    protected String getIntegerIdentityType() {
        // ...and serial for integer ids.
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
    protected boolean constraintExists(String constraintName, boolean checkDbDuplicateName) {
        // A registered name short-circuits to true; when checkDbDuplicateName is false, only the
        // set is consulted.
        if (existingConstraints.contains(constraintName)) {
            return true;
        }
        if (!checkDbDuplicateName) {
            return false;
        }

        try (Connection conn = dbManager.getConnection()) {
            PreparedStatement pstat = conn.prepareStatement("select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_NAME = ?");
            // Lower-cased because PostgreSQL stores unquoted identifiers in lower case.
            pstat.setString(1, constraintName.toLowerCase());
            ResultSet rs = pstat.executeQuery();
            // True when any constraint of that name exists in any schema.
            return rs.next();
        } catch (Exception e) {
            // Any failure, from connecting or querying, is logged and reported as "does not
            // exist".
            log.warn("Can not check existence of constraint \"" + constraintName + "\": " + e);
        }
        return false;
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        // Ignores its arguments and returns the same text every time: it enables the uuid-ossp
        // extension and defines newid() as a wrapper around uuid_generate_v1(), the function named
        // by the UUID default value.
        return "-- Create newid() function\n" +
                "create extension if not exists  \"uuid-ossp\"^\n" +
                "\n" +
                "create or replace function newid() returns uuid\n" +
                "as 'select uuid_generate_v1();'\n" +
                "language sql^\n";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Types written without length or precision parameters; varchar, char, decimal, bytea and
        // bit are not listed.
        return Arrays.asList(
                "boolean", "bool",
                "timestamp", "timestamptz", "timestamp with time zone",
                "double precision", "float8", "real", "float4", "money",
                "int4", "integer", "int", "int2", "smallint", "serial", "serial4", "smallserial", "serial2",
                "bigint", "int8", "bigserial", "serial8",
                "uuid",
                "time",
                "text",
                "timetz", "time with time zone",
                "date"
        );
    }

    static {
        // Built once at class load and wrapped unmodifiable so the shared map cannot be altered.
        reverseConvertibleTypes = Collections.unmodifiableMap(initRevertConvertibleTypes());
    }

    static {
        // Keyed by the model datatype's class name; Date maps to "timestamp" and String to
        // "varchar", which getMappedType replaces with "text" when no length is set.
        Map<String, String> map = createMap(
                Datatypes.BasicDatatype.Boolean.getClassName(), "boolean",
                Datatypes.BasicDatatype.ByteArray.getClassName(), "bytea",
                Datatypes.CharDatatype.VALUE.getClassName(), "char",
                Datatypes.BasicDatatype.Date.getClassName(), "timestamp",
                Datatypes.BasicDatatype.BigDecimal.getClassName(), "decimal",
                Datatypes.BasicDatatype.Double.getClassName(), "double precision",
                Datatypes.BasicDatatype.Integer.getClassName(), "integer",
                Datatypes.BasicDatatype.Long.getClassName(), "bigint",
                Datatypes.BasicDatatype.String.getClassName(), "varchar",
                Datatypes.BasicDatatype.UUID.getClassName(), "uuid");
        javaTypes = Collections.unmodifiableMap(map);
    }

    static {
        // Keyed by temporal type id, so a DATE attribute can map to "date" instead of the
        // "timestamp" used for Date in javaTypes.
        Map<String, String> map = createMap(
                EntityAttribute.TemporalType.DATE.getId(), "date",
                EntityAttribute.TemporalType.TIME.getId(), "time",
                EntityAttribute.TemporalType.TIMESTAMP.getId(), "timestamp"
        );
        temporalTypes = Collections.unmodifiableMap(map);
    }

    static {
        // Keyed by datatype label rather than class name; values are SQL literals or function
        // calls returned by getDefaultValue.
        Map<String, String> map = createMap(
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
        );
        defaultValues = Collections.unmodifiableMap(map);
    }
}
