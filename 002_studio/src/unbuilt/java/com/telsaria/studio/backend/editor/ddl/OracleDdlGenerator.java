/*
 * Generates Oracle DDL for project entities and maps attribute types to Oracle column types and
 * back. Static tables give the class-name-to-SQL type mapping, the default values per type label,
 * and the groups of interchangeable SQL types. The base generator calls the overridden hooks to
 * build create, alter, drop and rename statements, most of them ending with the ^ delimiter. When
 * comparing a live schema to the model, getJavaType, typeChanged, precisionChanged and
 * scaleChanged decide what counts as a difference. Known constraint names are kept in a set that
 * callers fill and clear, and constraintExists checks it before asking the database.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.db.connection.DbManager;
import com.telsaria.studio.backend.schema.EntityDdlUtils;
import com.telsaria.studio.backend.settings.EnumSettingsUtils;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.ddl.DdlOptions;
import com.telsaria.studio.common.model.AttributeDescriptor;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.CharacterDataType;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.EnumValueKind;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ValuedEnumTypeDescriptor;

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

/**
 * Most hooks only format strings; constraintExists is the only place that opens a database
 * connection.
 */
public class OracleDdlGenerator extends AbstractDdlGenerator {

    /**
     * The logger is taken from getClass(), so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * javaTypes is keyed by attribute class name, while defaultValues is keyed by type label, so
     * the two need different lookups.
     */
    private static final Map<String, String> javaTypes, temporalTypes, defaultValues;

    /**
     * The map is built empty and made unmodifiable, so isConvertibleType finds no entries.
     */
    private static final Map<String, List<String>> convertibleTypes = Collections.unmodifiableMap(createConvertibleTypeMap());

    /**
     * Used by precisionChanged: a database precision above this counts as a change only when the
     * model sets a precision of its own.
     */
    private static final int precisionThreshold = 1000;
    private static final int uuidLength = 32;
    private static final int integerLength = 10;
    private static final int longLength = 19;

    public static final int identifierMaxLength = 30;

    /**
     * Builds the string varchar2(32); typeChanged compares database type names against this exact
     * text.
     */
    private static final String uuidType = "varchar2(" + uuidLength + ")";

    /**
     * Needs at least one digit in parentheses, so it matches timestamp(6), timestamp(9) with time
     * zone and timestamp(3) with local time zone, but not a bare timestamp.
     */
    public static final Pattern timestampPattern = Pattern.compile("timestamp\\(\\d+?\\)(\\swith\\stime\\szone|\\swith\\slocal\\stime\\szone)?");

    /**
     * One dialect instance is shared by all generators, since the field is static.
     */
    private final static DbDialect dbDialect = new OracleDbDialect();

    /**
     * Constraint names known to exist, filled by callers through addExistingConstraint;
     * constraintExists checks it before querying the database.
     */
    private Set<String> existingConstraints = new HashSet<>();

    public OracleDdlGenerator(Project project,
                              DbSchemaManager schemaManager,
                              EntityDdlUtils ddlUtils,
                              DbManager dbManager,
                              AppScope appScope,
                              ProjectDbProperties projectDbProperties,
                              EventBus mbus,
                              LocalizationManager lm,
                              DdlOptions ddlOptions) {
        super(project, schemaManager, ddlUtils, dbManager, appScope, projectDbProperties, mbus, lm, ddlOptions);
    }

    private static Map<String, List<String>> createConvertibleTypeMap() {
        return new HashMap<>();
    }

    // collapses a doubled delimiter "^^" into a single "^"
    @Override
    protected String replaceDelimiter(String sql) {
        // Example: "end ^^ x" becomes "end ^ x". The character before the pair must not be a
        // caret, so "^^" at the very start of the string is left alone. In "a^^^b" no match is
        // found, so a run of three stays as it is.
        return sql.replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    /**
     * Arguments are read as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
     * on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> buildMap(String ... attr) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < attr.length; i+=2) {
            map.put(attr[i], attr[i+1]);
        }
        return map;
    }

    static {
        // Integer, Long and BigDecimal all map to a bare number here; the precision is added later
        // by getParams and getPrimaryKeyDefinitionParams.
        javaTypes = Collections.unmodifiableMap(buildMap(
                DataType.Boolean.getClassName(), "char",
                DataType.ByteArray.getClassName(), "blob",
                CharacterDataType.Character.getClassName(), "char",
                DataType.Date.getClassName(), "timestamp",
                DataType.BigDecimal.getClassName(), "number",
                DataType.Double.getClassName(), "float",
                DataType.Integer.getClassName(), "number",
                DataType.Long.getClassName(), "number",
                DataType.String.getClassName(), "varchar2",
                DataType.UUID.getClassName(), uuidType
        ));

        temporalTypes = Collections.unmodifiableMap(buildMap(
                "DATE", "date",
                "TIME", "timestamp",
                "TIMESTAMP", "timestamp"));

        // The UUID default calls newid(), the function that generateImportInitScript creates in
        // the schema.
        defaultValues = Collections.unmodifiableMap(buildMap(
                DataType.Boolean.getLabel(), "'0'",
                DataType.ByteArray.getLabel(), "empty_blob()",
                DataType.Date.getLabel(), "current_date",
                DataType.DateTime.getLabel(), "current_timestamp",
                DataType.BigDecimal.getLabel(), "0",
                DataType.Double.getLabel(), "0",
                DataType.Integer.getLabel(), "0",
                DataType.Long.getLabel(), "0",
                DataType.String.getLabel(), "' '",
                DataType.Time.getLabel(), "current_timestamp",
                DataType.UUID.getLabel(), "newid()"));
    }

    @Override
    public String getMappedType(ClassDescriptor entity, AttributeDescriptor valuedAttribute) {
        // A type set by the user wins over every built-in rule below.
        String userDefinedType = super.getMappedType(entity, valuedAttribute);
        AttributeType attributeType = valuedAttribute.getType();
        if (StringUtils.isNotBlank(userDefinedType)) {
            // An integer-valued enum whose user type is number is written as integer, which
            // getNoParameterTypes lists as taking no length.
            if (valuedAttribute.isEnum()) {
                ValuedEnumTypeDescriptor enumDescriptor = (ValuedEnumTypeDescriptor) attributeType;
                if (enumDescriptor.getType() == EnumValueKind.Integer &&
                        userDefinedType.equals("number")) {
                    return "integer";
                }
            }
            return userDefinedType;
        }
        // A String with no length becomes clob, because a varchar2 column needs a length.
        if (attributeType == DataType.String && Strings.isNullOrEmpty(valuedAttribute.getLength())) {
            return "clob";
        }
        if (attributeType == DataType.Boolean) {
            return "char";
        }
        // Fallback lookup by class name; an unmapped type ends in the exception below, naming the
        // entity and attribute.
        String mappedType = getMappedType(attributeType.getClassName());
        if (!Strings.isNullOrEmpty(mappedType))
            return mappedType;

        // Fails fast so a column is never emitted without a type.
        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s",
                attributeType.getFqn(), entity.getFqn(), valuedAttribute.getName()));
    }

    @Override
    protected String getTableNamePattern() {
        // The trailing _% makes this a SQL LIKE pattern that matches every table whose name starts
        // with the formatted namespace and an underscore.
        return DbSchemaManager.formatName(project, project.getNamespace())+"_%";
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    @Override
    @Nullable
    public DataType getJavaType(String sqlType, int precision, int scale, boolean primaryKey) {
        // Order matters. number(1,0) gives Boolean before the Integer range is tested;
        // number(12,2) gives BigDecimal; number(10,0) gives Integer; number(11,0) and number with
        // precision 0 give Long.
        if ("number".equals(sqlType)) {
            if (precision == 1 && scale == 0)
                return DataType.Boolean;
            if (scale > 0)
                return DataType.BigDecimal;
            if (precision > 0 && precision <= integerLength)
                return DataType.Integer;
            return DataType.Long;
        }
        // char(1) is read as Boolean, matching how getMappedType and getParams write Boolean
        // columns.
        if ("char".equals(sqlType) && precision == 1) {
            return DataType.Boolean;
        }
        if ("clob".equals(sqlType) || "nclob".equals(sqlType)) {
            return DataType.String;
        }
        if (timestampPattern.matcher(sqlType).matches()) {
            return DataType.DateTime;
        }
        // A varchar2(32) is treated as UUID only when it is a primary key; any other varchar2(32)
        // goes to the base class.
        if ("varchar2".equals(sqlType) && precision == uuidLength && primaryKey) {
            return DataType.UUID;
        }
        return super.getJavaType(sqlType, precision, scale, primaryKey);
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
    protected String getPrimaryKeyDefinitionParams(AttributeDescriptor embeddedPk) {
        // Length and nullability come from the resolved key attribute, but the not-null decision
        // below reads the flags of the attribute passed in.
        AttributeDescriptor pk = getPrimaryKeyAttribute(embeddedPk);
        String className = pk.getType().getClassName();
        String length = pk.getLength();
        String result = "";
        if (DataType.String.getClassName().equals(className) && !Strings.isNullOrEmpty(length)) {
            result = "(" + length + ")";
        } else if (DataType.UUID.getClassName().equals(className)) {
            result = "(" + uuidLength + ")";
        } else if (DataType.Integer.getClassName().equals(className)) {
            result = "(" + integerLength + ")";
        } else if (DataType.Long.getClassName().equals(className)) {
            result = "(" + longLength + ")";
        }
        // Identifier columns never get an explicit not null here. Other mandatory key parts do,
        // e.g. a mandatory Long gives "(19) not null".
        if (embeddedPk.isMandatory() && !embeddedPk.isId()) {
            result += " not null";
        }
        return result;
    }

    @Override
    protected String getParams(ClassDescriptor entity, AttributeDescriptor valuedAttribute, boolean inTransformationScript) {
        // Identifier and reference attributes take the primary-key sizing, so a foreign key column
        // matches the key it points to.
        if (valuedAttribute.isId() || valuedAttribute.isClass()) {
            return getPrimaryKeyDefinitionParams(valuedAttribute);
        } else {
            StringBuilder sb = new StringBuilder();
            if (valuedAttribute.isClass()) {
                sb.append("(").append(uuidLength).append(")");
            }
            // getColumnLength may return null even when a length is set, and then no size is
            // written.
            if ((DataType.String == valuedAttribute.getType() || CharacterDataType.Character.equals(valuedAttribute.getType()))
                    && !Strings.isNullOrEmpty(valuedAttribute.getLength())) {
                Integer length = getColumnLength(entity, valuedAttribute);
                if (length != null) {
                    sb.append('(').append(length).append(')');
                }
            } else if (valuedAttribute.isEnum()) {
                ValuedEnumTypeDescriptor enumType = (ValuedEnumTypeDescriptor) valuedAttribute.getType();
                // Only string-valued enums get a size, taken from the project's enum settings;
                // integer enums are left without one.
                if (enumType.getType() == EnumValueKind.String)
                    sb.append("(").append(EnumSettingsUtils.getEnumIdLength(project)).append(")");
            } else if (valuedAttribute.getType() == DataType.Boolean) {
                sb.append("(1)");
            } else if (valuedAttribute.getType() == DataType.Long) {
                sb.append("(").append(longLength).append(")");
            } else if (valuedAttribute.getType() == DataType.Integer) {
                sb.append("(").append(integerLength).append(")");
            }
            // Called for every remaining attribute, after any length already added to sb.
            processBigDecimalParams(valuedAttribute, sb);
            // not null is added only inside transformation scripts. Elsewhere mandatory columns
            // are handled by processScriptAddingMandatoryColumn.
            if (valuedAttribute.isMandatory() && !valuedAttribute.isId() && inTransformationScript) {
                sb.append(" not null");
            }
            return sb.toString();
        }
    }

    @Override
    protected String getPrimaryKeyDefinitionType(AttributeDescriptor embeddedPk) {
        AttributeDescriptor pk = getPrimaryKeyAttribute(embeddedPk);
        String type = pk.getType().getClassName();
        // The switch matches on the raw class-name string; any other name goes to javaTypes and
        // gives null if absent.
        switch (type) {
            case "Integer":
            case "Long":
                return "number";
            // A bare varchar2 is returned because getPrimaryKeyDefinitionParams adds "(32)". The
            // javaTypes entry already holds varchar2(32), so using it would write the length
            // twice.
            case "UUID":
                return "varchar2";
            default:
                return javaTypes.get(type);
        }
    }

    @Override
    protected DdlScript generateDropTable(DatabaseMetaData metaData, String catalog, String name) {
        // cascade constraints also drops the foreign keys in other tables that point at this one,
        // so the drop does not fail on them.
        return new DdlScript(String.format("drop table %s cascade constraints ^", name));
    }

    @Override
    public DdlScript generateDropColumn(String table, String column) {
        return new DdlScript(String.format("alter table %s drop column %s cascade constraints ^", table, wrapColumnInQuotesIfNeeded(column)));
    }

    @Override
    protected String generateAddColumn(ClassDescriptor entity, AttributeDescriptor valuedAttribute,
                                       String nameOfColumn) {
        com.telsaria.studio.common.Assert.notNull(entity.getTable(), "Table not found for " + entity.getFqn());

        StringBuilder script = new StringBuilder();
        // Embedded attributes produce no column here. An empty string is returned and only a
        // warning is logged.
        if (!valuedAttribute.isEmbedded()) {
            if (!Strings.isNullOrEmpty(nameOfColumn)) {
                script.append(String.format("alter table %s add ( %s ) ^", entity.getTable(),
                        getColumnDefinition(entity, valuedAttribute, nameOfColumn.toUpperCase(), false)));
            } else {
                script.append(String.format("alter table %s add ( %s ) ^", entity.getTable(),
                        getColumnDefinition(entity, valuedAttribute, false)));
            }
            // Given the explicit column name when one is set, otherwise the attribute's DDL
            // column, so later mandatory handling targets the column just added.
            processScriptAddingMandatoryColumn(script, entity, valuedAttribute,
                    StringUtils.isBlank(nameOfColumn) ? valuedAttribute.getDdlManipulationColumn() : nameOfColumn);
        } else {
            // Logged as a warning rather than thrown, so script generation goes on with the
            // remaining columns.
            logger.warn("Tried to generate add column statement for embedded entity");
        }
        return script.toString();
    }

    @Override
    public String generateAddColumn(String table, String column, AttributeType type, boolean fixNotNull) {
        // Example: table T, column C, fixNotNull true gives "alter table T add ( C <type> not null
        // ) ^".
        return String.format("alter table %s add ( %s %s %s ) ^", table, column, getMappedType(type.getClassName()),
                fixNotNull ? "not null " : "");
    }

    /**
     * getSqlTypeSynonyms returns the first group that contains a type. So varchar2 resolves to the
     * four-name group, never to the singleton, and "timestamp with time zone" resolves to the
     * group with timestamptz, not the last one.
     */
    private static final List<List<String>> sqlTypeSynonyms = Arrays.asList(
            Arrays.asList("integer", "number"),
            Arrays.asList("character varying", "varchar", "varchar2", "nvarchar2"),
            Collections.singletonList("varchar2"),
            Arrays.asList("character", "char", "nchar"),
            Arrays.asList("double precision", "float8", "float"),
            Arrays.asList("time", "timez"),
            Arrays.asList("timestamp with time zone", "timestamptz"),
            Collections.singletonList("blob"),
            Arrays.asList("clob", "nclob"),
            Collections.singletonList("date"),
            Arrays.asList("timestamp", "timestamp with time zone", "timestamp with local time zone"));

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Any timestamp(n) form, with or without a zone clause, is collapsed to timestamp and so
        // resolves to the final group.
        if (timestampPattern.matcher(sqlType).matches()) {
            sqlType = "timestamp";
        }
        // A type listed in no group gives an empty list, which typeChanged then treats as changed.
        for (Collection<String> typeGroup : sqlTypeSynonyms) {
            if (typeGroup.contains(sqlType)) {
                return typeGroup;
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(ClassDescriptor entity, AttributeDescriptor valuedAttribute, String type, String oldColumnName) {
        Integer length = getColumnLength(entity, valuedAttribute);
        String updatedColumnName = getColumnName(valuedAttribute, oldColumnName);
        // A missing or zero length is allowed only for String, which gets a modify with no size.
        // Any other type throws, e.g. "Cannot generate column type: number with length null".
        if (length == null || length == 0) {
            if (DataType.String.equals(valuedAttribute.getType()))
                return String.format("alter table %s modify ( %s %s ) ^", entity.getTable(), updatedColumnName, type);
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", type, length));
        } else {
            return String.format("alter table %s modify ( %s %s(%s) ) ^", entity.getTable(), updatedColumnName, type, length);
        }
    }

    @Override
    protected String generateAlterColumnDecimal(ClassDescriptor entity, AttributeDescriptor valuedAttribute, String type, String oldColumnName) {
        return String.format("alter table %s modify ( %s %s(%s) ) ^", entity.getTable(), getColumnName(valuedAttribute, oldColumnName),
                type, getDecimalParams(entity, valuedAttribute));
    }

    @Override
    protected String generateAlterColumnType(ClassDescriptor entity, AttributeDescriptor valuedAttribute, String type, String oldColumnName) {
        return String.format("alter table %s modify ( %s %s ) ^", entity.getTable(), getColumnName(valuedAttribute, oldColumnName), type);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(ClassDescriptor entity, AttributeDescriptor valuedAttribute, String oldColumnName) {
        String table = entity.getTable();
        // No space comes before ^ here. For an optional attribute "null " is appended, which makes
        // Oracle lift an existing not-null constraint on the column.
        return String.format("alter table %s modify %s %s^",
                table, getColumnDefinition(entity, valuedAttribute, oldColumnName, true), valuedAttribute.isMandatory() ? "" : "null ");
    }

    @Override
    protected String generateAlterColumnMandatory(String table, String column, String type, boolean fixNotNull) {
        return String.format("alter table %s modify %s %s %s ^", table, column, type, fixNotNull ? "not null" : "");
    }

    @Override
    public String getDefaultValue(String javaType) {
        // Keys are type labels; an unknown label returns null.
        return defaultValues.get(javaType);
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
        return identifierMaxLength;
    }

    @Override
    public String generateRenameTable(String oldName, String newName) {
        return String.format("rename %s to %s ^\n", oldName, newName);
    }

    @Override
    public String generateRenameColumn(String tableName, String oldColumnName, String newColumnName) {
        return String.format("alter table %s rename column %s to %s ^\n", tableName, oldColumnName, newColumnName);
    }

    @Override
    protected boolean isConvertibleType(String oldType, String newType) {
        // With the empty convertibleTypes map every lookup gives null, so this returns false for
        // every pair.
        final List<String> list = convertibleTypes.get(oldType);
        return list != null && list.contains(newType);
    }

    @Override
    protected boolean precisionChanged(AttributeDescriptor valuedAttribute, int precision, String javaType) {
        // Only BigDecimal is checked. Example: model precision 0 and database precision 38 gives
        // true, but model 0 and database 1500 gives false because it is above precisionThreshold.
        return valuedAttribute.getType() == DataType.BigDecimal
                && precision != valuedAttribute.getPrecision()
                && (precision <= precisionThreshold || valuedAttribute.getPrecision() != 0);
    }

    @Override
    public boolean typeChanged(AttributeDescriptor attribute, String typeName, String dbTypeName, int length) {
        // A varchar2 of length 32 whose stored type is the UUID type is reduced to plain varchar2,
        // so it then matches its own synonym group.
        if (typeName.equals("varchar2") && length == uuidLength && uuidType.equals(dbTypeName))
            dbTypeName = "varchar2";

        if ("timestamp(6)".equals(typeName))
            typeName = "timestamp";

        // A number(1) column holding a Boolean attribute is accepted as unchanged.
        if ("number".equals(typeName) && length == 1 && attribute.getType() == DataType.Boolean)
            return false;

        // A char or nchar in the model matches an existing varchar2 longer than one character, so
        // such columns are not flagged.
        if (Arrays.asList("char", "nchar").contains(typeName) && "varchar2".equals(dbTypeName) && length > 1)
            return false;
        // After the special cases, any database type outside the synonym group of typeName counts
        // as a change.
        return !getSqlTypeSynonyms(typeName).contains(dbTypeName);
    }

    @Override
    protected boolean scaleChanged(ClassDescriptor entity, AttributeDescriptor valuedAttribute, int scale, String type) {
        // Only BigDecimal is checked. Example: model scale 0 and database scale -127 gives false,
        // while model scale 2 and database scale 4 gives true.
        return valuedAttribute.getType() == DataType.BigDecimal &&
                scale != valuedAttribute.getScale() && (scale >= -84 || valuedAttribute.getScale() != 0);
    }

    @Override
    public void clearExistingConstraints() {
        // Empties the cache, so later checks of unique constraints go to the database again.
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
    protected boolean constraintExists(String name, boolean isUnique) {
        // A cached name returns true without touching the database, whether or not it is unique.
        if (existingConstraints.contains(name))
            return true;
        // Non-unique names not in the cache are reported as absent without a query.
        if (!isUnique)
            return false;

        // look the constraint up in the database
        try (Connection connection = dbManager.getConnection()) {
            PreparedStatement ps = connection.prepareStatement(
                    "SELECT * FROM USER_CONSTRAINTS WHERE CONSTRAINT_NAME = ?");
            ps.setString(1, name.toUpperCase());
            ResultSet resultSet = ps.executeQuery();
            return resultSet.next();
        } catch (Exception e) {
            // Any failure, including an unreachable database, is logged and falls through to
            // false, so a lookup error reads as "does not exist".
            logger.warn("Can not check existence of constraint \""+name+"\": "+e);
        }
        return false;
    }

    @Override
    public Integer getMaxVarcharLength(String typeName) {
        // Returns 4000 for every type name, since the argument is not used.
        return 4000;
    }

    @Override
    public String generateSequence(String name, long start, long step) {
        // Unlike the other statements, this ends with ";" not ^. Example: S, 1, 1 gives "create
        // sequence S increment by 1 start with 1 nocache minvalue 0;".
        return "create sequence "+name+" increment by "+step+" start with "+start+" nocache minvalue 0;";
    }

    @Override
    public String sequenceExistsSql(String name) {
        // The name is uppercased because Oracle stores unquoted identifiers in upper case in
        // USER_SEQUENCES.
        return "select SEQUENCE_NAME from USER_SEQUENCES where SEQUENCE_NAME = '"+name.toUpperCase()+"' ;";
    }

    @Override
    public String deleteSequenceSql(String name) {
        // A null name is written as the text null instead of throwing.
        return "drop sequence "+(name != null ? name.toUpperCase() : null) +" ;";
    }

    @Override
    public DbDialect getDbDialect() {
        // Always the shared static instance created at class load.
        return dbDialect;
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        // sys_guid returns 16 raw bytes, so rawtohex gives 32 hex characters, matching uuidLength.
        // This creates the NEWID used by the UUID default in defaultValues.
        return "create or replace function NEWID return varchar2\n" +
                "is\n" +
                "begin\n" +
                "  return lower(rawtohex(sys_guid()));\n" +
                "end; ^";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Types written with no size in parentheses. "timestamp with time zone" is listed twice,
        // which does not affect a contains check.
        return Arrays.asList("integer", "double precision", "float8", "float", "time", "timez",
                "timestamp with time zone", "timestamptz", "blob", "clob", "nclob", "date",
                "timestamp", "timestamp with time zone", "timestamp with local time zone");
    }

}
