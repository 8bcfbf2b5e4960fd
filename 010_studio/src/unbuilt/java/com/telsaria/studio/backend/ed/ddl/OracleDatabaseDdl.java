/*
 * Generates Oracle SQL for creating, altering, renaming and dropping tables, columns, constraints
 * and sequences, and maps between Oracle column types and the studio's Java datatypes in both
 * directions. Forward mapping goes through getMappedType, getParams and the primary-key helpers,
 * which produce a base type plus a parenthesised length and optional "not null". Reverse checks
 * such as getJavaType, getSqlTypeSynonyms, typeChanged, precisionChanged and scaleChanged compare
 * database metadata with the model. Most statements end with the '^' delimiter. Constraint
 * existence is answered first from a per-instance name set filled by add/remove/clear calls, and
 * only then by querying the database.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.m.SettingsFlags;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.functionality.FunctionalityManager;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.ExtendedDatatypes;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDatabaseDdl extends AbstractDdlGenerator {

    /**
     * Instance logger, used for the embedded-column warning and for failed constraint lookups.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    private static final Map<String, List<String>> convertibleTypes = Collections.unmodifiableMap(newEmptyMap());
    private static final Map<String, String> javaTypes;
    private static final Map<String, String> temporalTypes;
    private static final Map<String, String> defaultValues;

    private static final int PRECISION_LIMIT = 1000;
    
    /**
     * Length of a UUID stored as varchar2; also used by typeChanged to recognise UUID columns read
     * back from metadata.
     */
    private static final int UUID_LENGTH = 32;
    private static final int INTEGER_LENGTH = 10;
    private static final int LONG_LENGTH = 19;
    public static final int MAX_IDENTIFIER_LENGTH = 30;

    private static final String VARCHAR_UUID_TYPE = "varchar2(32)";

    public static final Pattern TIMESTAMP_PATTERN =
            Pattern.compile("timestamp\\(\\d+?\\)(\\swith\\stime\\szone|\\swith\\slocal\\stime\\szone)?");

    /**
     * Shared by every instance because it is static.
     */
    private static final DbDialect dbDialect = new DbDialectAdapter();

    /**
     * Constraint names known to exist; constraintExists consults this before any database query,
     * so callers must keep it current through the add, remove and clear methods.
     */
    private Set<String> existingConstraints = new HashSet<>();

    public OracleDatabaseDdl(Project project, SchemaNames schemaNames, EntitySchemaHelper astHelper, JavaParser parser, DdlLoader ddlLoader, StudioSettingsStore store, EventHub eventHub, Messages messages, FunctionalityManager functionalityManager) {
        super(project, schemaNames, astHelper, parser, ddlLoader, store, eventHub, messages, functionalityManager);
    }

    private static Map<String, List<String>> newEmptyMap() {
        return new HashMap<>();
    }

    /**
     * Only an exact pair of '^' preceded by a non-'^' character is collapsed: "a^^b" becomes "a^b"
     * and a trailing "a^^" becomes "a^", while "a^^^b" is left unchanged because the third '^'
     * fails the following character class.
     */
    @Override
    protected String replaceDelimiter(String sql) {
        // collapse doubled '^' delimiters into a single one
        return sql.replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    /**
     * Reads the arguments as key, value pairs; a later duplicate key overwrites an earlier one,
     * and an odd argument count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static Map<String, String> buildMap(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i+1]);
        }
        return map;
    }

    static {
        // Keyed by datatype class name; UUID maps to a full "varchar2(32)" type rather than a bare
        // name.
        javaTypes = Collections.unmodifiableMap(buildMap(
                Datatypes.BasicDatatype.Boolean.getClassName(), "char",
                Datatypes.BasicDatatype.ByteArray.getClassName(), "blob",
                ExtendedDatatypes.TextDatatype.getClassName(), "char",
                Datatypes.BasicDatatype.Date.getClassName(), "timestamp",
                Datatypes.BasicDatatype.BigDecimal.getClassName(), "number",
                Datatypes.BasicDatatype.Double.getClassName(), "float",
                Datatypes.BasicDatatype.Integer.getClassName(), "number",
                Datatypes.BasicDatatype.Long.getClassName(), "number",
                Datatypes.BasicDatatype.String.getClassName(), "varchar2",
                Datatypes.BasicDatatype.UUID.getClassName(), VARCHAR_UUID_TYPE
        ));

        temporalTypes = Collections.unmodifiableMap(buildMap(
                "DATE", "date",
                "TIME", "timestamp",
                "TIMESTAMP", "timestamp"
        ));

        // Keyed by datatype label, not class name, so getDefaultValue expects labels. The UUID
        // default calls the NEWID function that generateImportInitScript creates.
        defaultValues = Collections.unmodifiableMap(buildMap(
                Datatypes.BasicDatatype.Boolean.getLabel(), "'0'",
                Datatypes.BasicDatatype.ByteArray.getLabel(), "empty_blob()",
                Datatypes.BasicDatatype.Date.getLabel(), "current_date",
                Datatypes.BasicDatatype.DateTime.getLabel(), "current_timestamp",
                Datatypes.BasicDatatype.BigDecimal.getLabel(), "0",
                Datatypes.BasicDatatype.Double.getLabel(), "0",
                Datatypes.BasicDatatype.Integer.getLabel(), "0",
                Datatypes.BasicDatatype.Long.getLabel(), "0",
                Datatypes.BasicDatatype.String.getLabel(), "' '",
                Datatypes.BasicDatatype.Time.getLabel(), "current_timestamp",
                Datatypes.BasicDatatype.UUID.getLabel(), "newid()"
        ));
    }

    /**
     * Tries the superclass mapping first and falls back to fixed rules. An integer-backed enum
     * mapped to "number" becomes "integer". A String without a length becomes "clob" and Boolean
     * becomes "char". Anything else is looked up by class name, and if that is empty a
     * RuntimeException names the type, entity and attribute.
     */
    @Override
    public String getMappedType(Entity entity, EntityAttribute attr) {
        String mappedType = super.getMappedType(entity, attr);
        ClassInfo type = attr.getType();
        if (StringUtils.isNotBlank(mappedType)) {
            if (attr.isEnum() && ((Enum) type).getType() == Enum.Type.Integer && mappedType.equals("number")) {
                // create integer column instead of number for integer enums
                return "integer";
            }
            return mappedType;
        }
        if (type == Datatypes.BasicDatatype.String &&
                Strings.isNullOrEmpty(attr.getLength())) {
            return "clob";
        }
        if (type == Datatypes.BasicDatatype.Boolean) {
            return "char";
        }
        String classMappedType = getMappedType(type.getClassName());
        if (!Strings.isNullOrEmpty(classMappedType))
            return classMappedType;
        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s", type.getFqn(), entity.getFqn(), attr.getName()));
    }

    @Override
    protected String getTableNamePattern() {
        return SchemaNames.getTablePrefix(project, project.getNamespace()) + "_%";
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    /**
     * Reverse mapping from metadata. For "number": (1,0) gives Boolean, any positive scale gives
     * BigDecimal, length 1..10 with scale 0 gives Integer, and everything else, including length 0
     * or 19, gives Long. "timestamp(6) with time zone" matches TIMESTAMP_PATTERN and gives
     * DateTime, but a bare "timestamp" does not match and falls through to the superclass.
     */
    @Nullable
    @Override
    public Datatypes.BasicDatatype getJavaType(String type, int length, int scale, boolean isEnum) {
        if ("number".equals(type)) {
            if (length == 1 && scale == 0) {
                return Datatypes.BasicDatatype.Boolean;
            } else if (scale > 0) {
                return  Datatypes.BasicDatatype.BigDecimal;
            } else if (length > 0 && length <= INTEGER_LENGTH){
                return Datatypes.BasicDatatype.Integer;
            }
            return Datatypes.BasicDatatype.Long;
        } else if ("char".equals(type) && length == 1) {
            return Datatypes.BasicDatatype.Boolean;
        } else if ("clob".equals(type) || "nclob".equals(type)) {
            return Datatypes.BasicDatatype.String;
        } else if (TIMESTAMP_PATTERN.matcher(type).matches()) {
            return Datatypes.BasicDatatype.DateTime;
        } else if ("varchar2".equals(type) && length == UUID_LENGTH && isEnum) {
            return Datatypes.BasicDatatype.UUID;
        } else {
            return super.getJavaType(type, length, scale, isEnum);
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

    /**
     * The type and length come from the attribute returned by getPrimaryKeyAttribute, but the
     * not-null decision uses the passed attribute. An id attribute never gets "not null" here.
     * Example: a mandatory non-id reference resolving to a Long key yields "(19) not null".
     */
    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute pkAttribute) {
        StringBuilder params = new StringBuilder();

        EntityAttribute attribute = getPrimaryKeyAttribute(pkAttribute);

        String typeName = attribute.getType().getClassName();
        String length = attribute.getLength();
        if (Datatypes.BasicDatatype.String.getClassName().equals(typeName) && !Strings.isNullOrEmpty(length)) {
            params.append("(").append(length).append(")");
        } else if (Datatypes.BasicDatatype.UUID.getClassName().equals(typeName)) {
            params.append("(").append(UUID_LENGTH).append(")");
        } else if (Datatypes.BasicDatatype.Integer.getClassName().equals(typeName)) {
            params.append("(").append(INTEGER_LENGTH).append(")");
        } else if (Datatypes.BasicDatatype.Long.getClassName().equals(typeName)) {
            params.append("(").append(LONG_LENGTH).append(")");
        }

        if (pkAttribute.isMandatory() && !pkAttribute.isId()) {
            params.append(" not null");
        }

        return params.toString();
    }

    /**
     * Id and class-typed attributes get exactly the primary-key parameters. Other attributes get
     * at most one length suffix, then any BigDecimal parameters, then "not null" only when the
     * attribute is mandatory, not an id, and useNotNull is true.
     */
    @Override
    protected String getParams(Entity entity, EntityAttribute attr, boolean useNotNull) {
        if (attr.isId() || attr.isClass()) {
            return getPrimaryKeyDefinitionParams(attr);
        } else {
            StringBuilder params = new StringBuilder();
            if (attr.isClass()) {
                params.append("(").append(UUID_LENGTH).append(")");
            }

            if ((Datatypes.BasicDatatype.String == attr.getType() || ExtendedDatatypes.TextDatatype.equals(attr.getType())) &&
                    !Strings.isNullOrEmpty(attr.getLength())) {

                // A null result from getColumnLength means no length suffix is written at all.
                Integer length = getColumnLength(entity, attr);

                if (length != null) {
                    params.append('(').append(length).append(')');
                }

            } else if (attr.isEnum() && ((Enum) attr.getType()).getType() == Enum.Type.String) {
                // String-backed enums take their column length from a project setting instead of a
                // fixed constant.
                params.append("(").append(SettingsFlags.getColumnLengthOfEnums(project)).append(")");
            } else if (attr.getType() == Datatypes.BasicDatatype.Boolean) {
                params.append("(1)");
            } else if (attr.getType() == Datatypes.BasicDatatype.Long) {
                params.append("(").append(LONG_LENGTH).append(")");
            } else if (attr.getType() == Datatypes.BasicDatatype.Integer) {
                params.append("(").append(INTEGER_LENGTH).append(")");
            }

            processBigDecimalParams(attr, params);

            if (attr.isMandatory() && !attr.isId() && useNotNull) {
                params.append(" not null");
            }

            return params.toString();
        }
    }

    /**
     * UUID keys return bare "varchar2" because getPrimaryKeyDefinitionParams already appends
     * "(32)"; returning javaTypes' "varchar2(32)" would duplicate the length. Types not covered by
     * the switch come from javaTypes and may be null.
     */
    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute attr) {
        EntityAttribute attribute = getPrimaryKeyAttribute(attr);
        String type = attribute.getType().getClassName();
        switch (type) {
            case "UUID":
                return "varchar2";
            case "Integer":
            case "Long":
                return "number";
            default:
                return javaTypes.get(type);
        }
    }

    /**
     * Oracle's "cascade constraints" also drops foreign keys in other tables that reference this
     * one.
     */
    @Override
    protected DdlScript generateDropTable(DatabaseMetaData metaData, String catalog, String tableName) {
        return new DdlScript(String.format("drop table %s cascade constraints ^", wrapTableInQuotesIfNeeded(tableName)));
    }

    @Override
    public DdlScript generateDropColumn(String tableName, String columnName) {
        return new DdlScript(String.format("alter table %s drop column %s cascade constraints ^", tableName, wrapColumnInQuotesIfNeeded(columnName)));
    }

    /**
     * Requires the entity to have a table. Embedded attributes only log a warning and return an
     * empty string. When a related column name is given, it is used both for the definition and
     * for the mandatory-column follow-up script; otherwise the attribute's own column is used.
     */
    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute ea, String relatedEntityColumnName) {
        Assert.notNull(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder addColumnBuilder = new StringBuilder();
        if (!ea.isEmbedded()) {

            if (!Strings.isNullOrEmpty(relatedEntityColumnName)) {
                // Oracle stores unquoted column names in upper case
                addColumnBuilder.append(String.format("alter table %s add ( %s ) ^",
                        entity.getDdlManipulationTable(),
                        getColumnDefinition(entity, ea, relatedEntityColumnName.toUpperCase(), false)));
            } else {
                addColumnBuilder.append(String.format("alter table %s add ( %s ) ^",
                        entity.getDdlManipulationTable(),
                        getColumnDefinition(entity, ea, false)));
            }

            processScriptAddingMandatoryColumn(addColumnBuilder, entity, ea,
                    StringUtils.isBlank(relatedEntityColumnName) ? ea.getDdlManipulationColumn() : relatedEntityColumnName);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }
        return addColumnBuilder.toString();
    }

    /**
     * Example: table T, column C, a type mapping to "number", and mandatory true give "alter table
     * T add ( C number not null  ) ^".
     */
    @Override
    public String generateAddColumn(String tableName, String columnName, ClassInfo type, boolean mandatory) {
        return  String.format("alter table %s add ( %s %s %s ) ^",
                tableName,
                columnName,
                getMappedType(type.getClassName()),
                mandatory ? "not null " : "");
    }

    /**
     * Searched in list order and the first group containing the type wins, so a name listed in two
     * groups resolves only to the earlier one.
     */
    private static final List<List<String>> sqlTypeSynonymGroups = Arrays.asList(
            Arrays.asList("integer", "number"),
            Arrays.asList("character varying", "varchar", "varchar2", "nvarchar2"),
            Collections.singletonList("varchar2"),  //OracleDatabaseDdl uses only this type for Datatype.String
            Arrays.asList("character", "char", "nchar"),
            Arrays.asList("double precision", "float8", "float"),
            Arrays.asList("time", "timez"),
            Arrays.asList("timestamp with time zone", "timestamptz"),
            Collections.singletonList("blob"),
            Arrays.asList("clob", "nclob"),
            Collections.singletonList("date"),
            Arrays.asList("timestamp", "timestamp with time zone", "timestamp with local time zone")
    );

    /**
     * Any "timestamp(n)" form, with or without a time-zone suffix, is looked up as plain
     * "timestamp" and so gets the last group. An unknown type yields an empty list, which makes
     * typeChanged report a change for any requested type.
     */
    @Override
    public Collection<String> getSqlTypeSynonyms(String dbmsType) {
        String dbmsTypeToLookupTypeGroup = dbmsType;
        if (TIMESTAMP_PATTERN.matcher(dbmsTypeToLookupTypeGroup).matches()) {
            dbmsTypeToLookupTypeGroup = "timestamp";
        }

        for (Collection<String> group : sqlTypeSynonymGroups) {
            if (group.contains(dbmsTypeToLookupTypeGroup)) {
                return group;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Example: length 255 and type "varchar2" give "alter table T modify ( C varchar2(255) ) ^". A
     * null or zero length is accepted only for String attributes and omits the length; any other
     * type then throws IllegalArgumentException.
     */
    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attr, String type, String columnName) {
        Integer length = getColumnLength(entity, attr);
        String attrColumnName = getColumnName(attr, columnName);

        if (length != null && length != 0) {
            return String.format("alter table %s modify ( %s %s(%s) ) ^",
                    entity.getDdlManipulationTable(),
                    attrColumnName,
                    type,
                    length);
        } else if (Datatypes.BasicDatatype.String.equals(attr.getType())) {
            // string attribute without length: alter the type without a length
            return String.format("alter table %s modify ( %s %s ) ^",
                    entity.getDdlManipulationTable(),
                    attrColumnName,
                    type);
        } else {
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", type, length));
        }
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attr, String type, String columnName) {
        return String.format("alter table %s modify ( %s %s(%s) ) ^",
                entity.getDdlManipulationTable(),
                getColumnName(attr, columnName),
                type,
                getDecimalParams(entity, attr));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attr, String type, String columnName) {
        return String.format("alter table %s modify ( %s %s ) ^",
                entity.getDdlManipulationTable(),
                getColumnName(attr, columnName),
                type);
    }

    /**
     * getColumnDefinition is called with useNotNull true, so a mandatory column carries "not null"
     * in its definition. A non-mandatory one gets an explicit "null " appended to relax an
     * existing constraint.
     */
    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attr, String columnName) {
        return String.format("alter table %s modify %s %s^",
                entity.getDdlManipulationTable(),
                getColumnDefinition(entity, attr, columnName, true),
                (attr.isMandatory() ? "" : "null "));
    }

    /**
     * When isMandatory is false, only the type is written and no nullability keyword is added.
     */
    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String type, boolean isMandatory) {
        return String.format("alter table %s modify %s %s %s ^",
                tableName,
                columnName,
                type,
                isMandatory ? "not null": "");
    }

    @Override
    public String getDefaultValue(String datatype) {
        return defaultValues.get(datatype);
    }

    @Override
    public String generateRenameTable(String from, String to) {
        return String.format("rename %s to %s ^\n", from, to);
    }

    @Override
    public String generateRenameColumn(String tableName, String fromColumnName, String toColumnName) {
        return String.format("alter table %s rename column %s to %s ^\n", tableName, fromColumnName, toColumnName);
    }

    /**
     * Looks up the types allowed from currentType in convertibleTypes; a type with no entry is
     * never convertible.
     */
    @Override
    protected boolean isConvertibleType(String currentType, String requestedType) {
        List<String> allowedTypes = convertibleTypes.get(currentType);
        return allowedTypes != null && allowedTypes.contains(requestedType);
    }

    /**
     * Only BigDecimal attributes are checked. A differing precision counts as changed if the
     * database value is at most 1000 or the model's precision is non-zero. For example, 1200 in
     * the database against a model precision of 0 is not a change.
     */
    @Override
    protected boolean precisionChanged(EntityAttribute attr, int precision, String tableName) {
        if (attr.getType() == Datatypes.BasicDatatype.BigDecimal && precision != attr.getPrecision()) {
            return precision <= PRECISION_LIMIT || attr.getPrecision() != 0;
        } else {
            return false;
        }
    }

    /**
     * Both type names are normalised before the synonym check. varchar2 with scale 32 matches a
     * requested "varchar2(32)", and "timestamp(6)" is compared as "timestamp". A Boolean stored as
     * number with scale 1 is unchanged, and char/nchar with scale above 1 is not reported when
     * varchar2 is requested.
     */
    @Override
    public boolean typeChanged(EntityAttribute attr, String currentType, String requestedType, int scale) {
        if (currentType.equals("varchar2") &&
                scale == UUID_LENGTH &&
                VARCHAR_UUID_TYPE.equals(requestedType)) {
            requestedType = "varchar2";
        }

        if ("timestamp(6)".equals(currentType)) {
            currentType = "timestamp";
        }

        if ("number".equals(currentType) && scale == 1 && attr.getType() == Datatypes.BasicDatatype.Boolean) {
            return false;
        }

        if (Arrays.asList("char", "nchar").contains(currentType)
                && "varchar2".equals(requestedType)
                && scale > 1) {
            return false;
        }

        return !getSqlTypeSynonyms(currentType).contains(requestedType);
    }

    /**
     * Only BigDecimal attributes are checked. A differing scale counts as changed if the database
     * value is at least -84 or the model scale is non-zero, so for example -100 against a model
     * scale of 0 is not a change.
     */
    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attr, int scale, String tableName) {
        if (attr.getType() == Datatypes.BasicDatatype.BigDecimal && scale != attr.getScale()) {
            return scale >= -84 || attr.getScale() != 0;
        } else {
            return false;
        }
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

    /**
     * A name found in the in-memory set returns true without a query. Otherwise the database is
     * queried only when checkDbExistence is set, using the upper-cased name because Oracle stores
     * unquoted identifiers in upper case. Any failure is logged and treated as "does not exist".
     */
    @Override
    protected boolean constraintExists(String constraintName, boolean checkDbExistence) {
        if (existingConstraints.contains(constraintName)) {
            return true;
        }
        if (!checkDbExistence) {
            return false;
        }
        try (Connection connection = dbManager.getConnection()) {
            PreparedStatement stmt =
                    connection.prepareStatement("SELECT * FROM USER_CONSTRAINTS WHERE CONSTRAINT_NAME = ?");
            stmt.setString(1, constraintName.toUpperCase());
            ResultSet rs = stmt.executeQuery();
            return rs.next();

        } catch (Exception unhandled) {
            log.warn("Can not check existence of constraint \"" + constraintName + "\": " + unhandled);
            return false;
        }
    }

    /**
     * The type name is ignored; every varchar type gets the same limit.
     */
    @Override
    public Integer getMaxVarcharLength(String typeName) {
        return 4000; // VARCHAR2 may contain 4000 bytes (CHARs)
    }

    /**
     * Unlike the other statements, this ends with ';' rather than the '^' delimiter. With
     * "nocache" and "minvalue 0", a first value of 0 is allowed.
     */
    @Override
    public String generateSequence(String seqName, long firstValue, long incrementBy) {
        return "create sequence " + seqName + " increment by " + incrementBy + " start with " + firstValue + " nocache minvalue 0;";
    }

    @Override
    public String sequenceExistsSql(String seqName) {
        // escape single quotes inside the string literal
        return "select SEQUENCE_NAME from USER_SEQUENCES where SEQUENCE_NAME = '" + seqName.toUpperCase().replace("'", "''") + "' ;";
    }

    /**
     * The name is upper-cased to match how Oracle stores unquoted sequence names.
     */
    @Override
    public String deleteSequenceSql(String seqName) {
        return "drop sequence " + (seqName != null ? seqName.toUpperCase() : null) + " ;";
    }

    @Override
    public DbDialect getDbDialect() {
        return dbDialect;
    }

    @Override
    protected String getLongIdentityType() {
        return "number";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "number";
    }

    @Override
    protected int getIdentifierMaxLength() {
        return MAX_IDENTIFIER_LENGTH;
    }

    /**
     * Defines the NEWID function that the UUID default value "newid()" calls; it returns
     * sys_guid() as lower-case hex.
     */
    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        return "create or replace function NEWID return varchar2\n" +
                "is\n" +
                "begin\n" +
                "  return lower(rawtohex(sys_guid()));\n" +
                "end; ^";
    }

    /**
     * Type names that are written without a length or precision suffix; unlike the synonym groups,
     * "number" and the char/varchar families are not listed.
     */
    @Override
    public Collection<String> getNoParameterTypes() {

        return Arrays.asList(
                "integer",
                "double precision", "float8", "float",
                "time", "timez",
                "timestamp with time zone", "timestamptz",
                "blob", "clob", "nclob",
                "date",
                "timestamp", "timestamp with time zone", "timestamp with local time zone"
        );
    }
}
