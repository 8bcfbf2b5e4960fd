/*
 * Generates Oracle DDL for the studio's entity model and reads Oracle column metadata back into
 * model datatypes. Forward mapping goes through getMappedType, getPrimaryKeyDefinitionType and
 * getParams, which pick a base type and then append size, precision and not-null clauses. The
 * alter, drop, rename and sequence builders wrap those pieces into statements that mostly end with
 * the "^" delimiter. Reverse mapping and change detection use getJavaType, getSqlTypeSynonyms,
 * typeChanged, precisionChanged and scaleChanged to compare a live column with its attribute. The
 * only mutable state is the per-instance set of known constraint names, which constraintExists
 * checks before it queries the database.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.msg.ExceptionResourceBundle;
import com.telsaria.studio.common.Preconditions;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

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

public class OracleDdlGenerator extends AbstractDdlGenerator {
    /**
     * Created per instance with getClass(), so a subclass logs under its own name.
     */
    protected Logger log = Logger.getInstance(getClass());

    /**
     * Keyed by model class name and holding bare Oracle types without sizes. UUID is the
     * exception: it maps to the full "varchar2(32)".
     */
    private final static Map<String, String> javaTypes;
    private final static Map<String, String> temporalTypes;
    /**
     * Keyed by datatype label rather than class name. Values are SQL default expressions, and
     * unknown labels yield null from getDefaultValue.
     */
    private static final Map<String, String> defaultValues;
    /**
     * Read only by isConvertibleType.
     */
    private static final Map<String, List<String>> convertibleTypes;

    /**
     * Equals 1000 and is used only by precisionChanged.
     */
    private static final int MAX_DECIMAL_PRECISION = 100 * 10;
    /**
     * Hex length of a UUID key, matching the size in PRIMARY_KEY_UUID_TYPE below.
     */
    private static final int PRIMARY_KEY_UUID_LENGTH = 32;
    private static final int INTEGER_PRECISION = 10;
    private static final int LONG_PRECISION = 19;
    public final static int IDENTIFIER_MAX_LENGTH = 30;

    private final static String PRIMARY_KEY_UUID_TYPE = "varchar2(32)";
    /**
     * Matches a whole type string with a digit count in parentheses, such as "timestamp(6)" or
     * "timestamp(3) with local time zone". A bare "timestamp" does not match.
     */
    public final static Pattern TIMESTAMP_PATTERN = Pattern.compile("timestamp\\(\\d+?\\)(\\swith\\stime\\szone|\\swith\\slocal\\stime\\szone)?");

    private final static DbDialect DB_DIALECT = new OracleDbDialect();

    /**
     * Names registered through addExistingConstraint and friends. Lookups use the name exactly as
     * given, with no case folding.
     */
    private Set<String> existingConstraints = new HashSet<>();

    public OracleDdlGenerator(Project project) {
        super(project);
    }

    /**
     * Returns the project-level service registered for this class rather than building a new
     * generator.
     */
    public static OracleDdlGenerator getInstance(Project project) {
        return ServiceManager.getService(project, OracleDdlGenerator.class);
    }

    private static Map<String, List<String>> initConvertibleTypes() {
        // The returned map has no entries, so isConvertibleType finds no list for any type.
        Map<String, List<String>> map = new HashMap<>();return map;
    }

    static {
        // All static maps are wrapped unmodifiable, so the public getters cannot alter shared
        // state.
        convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());

        // Boolean and the char datatype both map to "char". Boolean gets its "(1)" size in
        // getParams.
        javaTypes = Collections.unmodifiableMap(aMap(
                BasicDatatype.Boolean.getClassName(), "char",
                BasicDatatype.ByteArray.getClassName(), "blob",
                CharDatatype.VALUE.getClassName(), "char",
                BasicDatatype.Date.getClassName(), "timestamp",
                BasicDatatype.BigDecimal.getClassName(), "number",
                BasicDatatype.Double.getClassName(), "float",
                BasicDatatype.Integer.getClassName(), "number",
                BasicDatatype.Long.getClassName(), "number",
                BasicDatatype.String.getClassName(), "varchar2",
                BasicDatatype.UUID.getClassName(), PRIMARY_KEY_UUID_TYPE
        ));

        temporalTypes = Collections.unmodifiableMap(aMap(
                "DATE", "date",
                "TIME", "timestamp",
                "TIMESTAMP", "timestamp"
        ));

        // Includes DateTime and Time labels that javaTypes lacks. "newid()" relies on the function
        // that generateImportInitScript creates.
        defaultValues = Collections.unmodifiableMap(aMap(
                BasicDatatype.Boolean.getLabel(), "'0'",
                BasicDatatype.ByteArray.getLabel(), "empty_blob()",
                BasicDatatype.Date.getLabel(), "current_date",
                BasicDatatype.DateTime.getLabel(), "current_timestamp",
                BasicDatatype.BigDecimal.getLabel(), "0",
                BasicDatatype.Double.getLabel(), "0",
                BasicDatatype.Integer.getLabel(), "0",
                BasicDatatype.Long.getLabel(), "0",
                BasicDatatype.String.getLabel(), "' '",
                BasicDatatype.Time.getLabel(), "current_timestamp",
                BasicDatatype.UUID.getLabel(), "newid()"
        ));
    }

    @Override
    protected String replaceDelimiter(String statement) {
        // Collapses a doubled "^^" to a single "^" only when a non-caret character precedes it and
        // a non-caret or the end follows. For example "a^^b" becomes "a^b" and "x^^" becomes "x^",
        // while "a^^^b" is left alone.
        return statement.replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    /**
     * Treats arguments as key, value pairs in order, so it expects an even count. A repeated key
     * keeps its last value.
     */
    private static Map<String, String> aMap(String... data) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        return map;
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attr) {
        // The inherited mapping takes priority. The String, Boolean and class-name lookups below
        // run only when it returns blank.
        String mappedType = super.getMappedType(entity, attr);
        Datatype type = attr.getType();
        if (StringUtils.isNotBlank(mappedType)) {
            // A "number" base type for an integer-backed enum is narrowed to "integer".
            if (attr.isEnum() && ((Enum) type).getType() == Enum.Type.Integer && mappedType.equals("number")) {
                return "integer";
            } else {
                return mappedType;
            }
        } else if (type == BasicDatatype.String && Strings.isNullOrEmpty(attr.getLength())) {
            // A String without a declared length becomes an unbounded clob instead of varchar2.
            return "clob";
        } else {
            if (type == BasicDatatype.Boolean)
                return "char";

            String dbType = getMappedType(type.getClassName());
            if (!Strings.isNullOrEmpty(dbType)) {
                return dbType;
            }
        }

        // Reached when no mapping applies; the message names the datatype, entity and attribute.
        throw new RuntimeException(String.format(ExceptionResourceBundle.message("cannot.map.sql.type") + " %s of %s#%s",
                type.getFqn(),
                entity.getFqn(),
                attr.getName()));
    }

    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    @Nullable
    public BasicDatatype getJavaType(String sqlType, int precision, int scale, boolean isId) {
        BasicDatatype type;
        if ("number".equals(sqlType)) {
            if (precision == 1 && scale == 0)
                type = BasicDatatype.Boolean;
            else if (scale > 0)
                type = BasicDatatype.BigDecimal;
            else if (precision > 0 && precision <= INTEGER_PRECISION)
                type = BasicDatatype.Integer;
            else
                type = BasicDatatype.Long;
        } else if ("char".equals(sqlType) && precision == 1) {
            type = BasicDatatype.Boolean;
        } else if ("clob".equals(sqlType) || "nclob".equals(sqlType)) {
            type = BasicDatatype.String;
        } else if (TIMESTAMP_PATTERN.matcher(sqlType).matches()) {
            type = BasicDatatype.DateTime;
        } else if ("varchar2".equals(sqlType) && precision == PRIMARY_KEY_UUID_LENGTH && isId) {
            type = BasicDatatype.UUID;
        } else {
            type = super.getJavaType(sqlType, precision, scale, isId);
        }

        return type;
    }

    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    public List<String> getAutomaticallyGeneratedTypes() {
        return Collections.emptyList();
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute attr) {
        // Sizes come from the resolved key attribute, while the not-null decision below uses the
        // attribute passed in.
        EntityAttribute primaryKeyAttr = getPrimaryKeyAttribute(attr);
        String datatype = primaryKeyAttr.getType().getClassName();
        Integer length = primaryKeyAttr.getProcessedLength();

        String params = "";
        if (BasicDatatype.String.getClassName().equals(datatype) && (length != null)) {
            // Char semantics: a String key of length 40 yields "(40 char)".
            params = "(" + length + " char)";
        } else if (BasicDatatype.UUID.getClassName().equals(datatype)) {
            // Paired with the plain "varchar2" from getPrimaryKeyDefinitionType, this produces
            // varchar2(32). Integer and Long keys get no params because their type string already
            // carries the precision.
            params = "(" + PRIMARY_KEY_UUID_LENGTH + ")";
        }

        // The id column itself gets no "not null" here, but a mandatory reference does.
        if (attr.isMandatory() && !attr.isId())
            params += " not null";

        return params;
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attr, boolean includeNotNull) {
        StringBuilder params = new StringBuilder();
        // Id and reference attributes always take the primary-key path, so their sizes follow the
        // referenced key type.
        if (attr.isId() || attr.isClass()) {
            return getPrimaryKeyDefinitionParams(attr);
        } else {
            if (attr.isClass()) {
                params.append("(")
                        .append(PRIMARY_KEY_UUID_LENGTH)
                        .append(")");
            }
            if ((BasicDatatype.String == attr.getType() || CharDatatype.VALUE.equals(attr.getType())) &&
                    !Strings.isNullOrEmpty(attr.getLength())) {
                // When getColumnLength yields null, no size is written at all.
                Integer length = getColumnLength(attr);
                if (length != null) {
                    params.append('(')
                            .append(length);
                    // Yields "(50 char)" for a String of length 50, but just "(5)" for the char
                    // datatype.
                    if (!CharDatatype.VALUE.equals(attr.getType()))
                        params.append(" char");
                    params.append(')');
                }
            } else if (attr.isEnum() && ((Enum) attr.getType()).getType() == Enum.Type.String) {
                // The width of string enum columns comes from project settings, not from the
                // attribute.
                params.append("(")
                        .append(projectConfigState.stringEnumsColumnLength)
                        .append(" char")
                        .append(")");
            } else if (attr.getType() == BasicDatatype.Boolean) {
                params.append("(1)");
            } else if (attr.getType() == BasicDatatype.Long) {
                params.append("(")
                        .append(LONG_PRECISION)
                        .append(")");
            } else if (attr.getType() == BasicDatatype.Integer) {
                params.append("(")
                        .append(INTEGER_PRECISION)
                        .append(")");
            }

            // Decimal precision and scale are appended after any size chosen above.
            processBigDecimalParams(attr, params);

            // Callers pass includeNotNull false when adding a column, so the mandatory handling
            // happens afterwards.
            if (attr.isMandatory() && !attr.isId() && includeNotNull)
                params.append(" not null");
        }
        return params.toString();
    }

    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute attr) {
        String dbType;

        // The switch uses the key attribute's class name. The default branch can return null when
        // javaTypes has no entry for it.
        String javaType = getPrimaryKeyAttribute(attr).getType().getClassName();
        switch (javaType) {
            case "Integer":
                dbType = "number(" + INTEGER_PRECISION + ")";
                break;
            case "Long":
                dbType = "number(" + LONG_PRECISION + ")";
                break;
            case "UUID":
                dbType = "varchar2";
                break;
            default:
                dbType = javaTypes.get(javaType);
                break;
        }

        return dbType;
    }

    @Override
    protected GeneratedScript generateDropTable(String tableName) {
        // "cascade constraints" also drops foreign keys in other tables that point at this one.
        return new GeneratedScript(String.format("drop table %s cascade constraints ^", tableName));
    }

    public GeneratedScript generateDropColumn(String tableName, String columnName) {
        return new GeneratedScript(String.format("alter table %s drop column %s cascade constraints ^", tableName, wrapColumnInQuotesIfNeeded(columnName)));
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attr, String columnName) {
        // Fails early when the entity has no table, before any SQL is built.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder sql = new StringBuilder();
        // Embedded attributes produce an empty string, and only a warning is logged.
        if (!attr.isEmbedded()) {
            if (!Strings.isNullOrEmpty(columnName)) {
                // An explicit column name is uppercased for the definition. The mandatory
                // follow-up script below receives it unchanged, or the attribute's own column name
                // when it is blank.
                sql.append(String.format("alter table %s add ( %s ) ^", entity.getDdlManipulationTable(), getColumnDefinition(entity, attr, DbIdentifierHelper.columnToUpperCase(columnName), false)));
            } else {
                sql.append(String.format("alter table %s add ( %s ) ^", entity.getDdlManipulationTable(), getColumnDefinition(entity, attr, false)));
            }
            processScriptAddingMandatoryColumn(sql, entity, attr, StringUtils.isBlank(columnName) ? attr.getDdlManipulationColumn() : columnName);

        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }

        return sql.toString();
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, Datatype datatype, boolean required) {
        String dbType = getMappedType(datatype.getClassName());
        // For required columns "not null " is inserted before the closing parenthesis. No size is
        // added beyond what getMappedType returns.
        return String.format("alter table %s add ( %s %s %s ) ^", tableName, columnName, dbType, required ? "not null " : "");
    }

    /**
     * Each inner list is a group of interchangeable type names. getSqlTypeSynonyms returns the
     * first group that contains the name.
     */
    private final static List<List<String>> mappingTypesSynonyms = Arrays.asList(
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
            Arrays.asList("timestamp", "timestamp with time zone", "timestamp with local time zone")
    );

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Sized timestamps are normalised first. For example, "timestamp(6) with time zone"
        // becomes "timestamp" and resolves to the last group.
        if (TIMESTAMP_PATTERN.matcher(sqlType).matches())
            sqlType = "timestamp";

        for (Collection<String> synonyms : mappingTypesSynonyms) {
            if (synonyms.contains(sqlType))
                return synonyms;
        }

        // An unknown type yields an empty list, so typeChanged then always reports a change.
        return Collections.emptyList();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String sqlType, String columnName) {
        Integer length = getColumnLength(attribute);
        columnName = getColumnName(attribute, columnName);

        // Treats a length of 0 like a missing length.
        if (length != null && length != 0) {
            return String.format("alter table %s modify ( %s %s(%s) ) ^", entity.getDdlManipulationTable(), columnName, sqlType, length);
        } else if (BasicDatatype.String.equals(attribute.getType())) {
            // An unsized String, for example a clob column, is modified without a length. Any
            // other type without a length throws.
            return String.format("alter table %s modify ( %s %s ) ^", entity.getDdlManipulationTable(), columnName, sqlType);
        } else {
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", sqlType, length));
        }
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String sqlType, String columnName) {

        // The text inside the parentheses comes from getDecimalParams, for example a precision and
        // scale pair.
        return String.format("alter table %s modify (" + " %s %s(%s) ) ^",
                entity.getDdlManipulationTable(),
                getColumnName(attribute, columnName),
                sqlType,
                getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String sqlType, String columnName) {
        return String.format("alter table %s modify (" + " %s %s ) ^", entity.getDdlManipulationTable(), getColumnName(attribute, columnName), sqlType);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String columnName) {
        String newNullable = "";
        // A mandatory attribute leaves this empty, so not-null comes from the column definition
        // built with its last argument true. Otherwise "null " is appended so Oracle drops the
        // constraint, for example "alter table T modify COL varchar2(50 char) null ^".
        if (attribute.isMandatory()) {
            newNullable = "";
        } else {
            newNullable = "null ";
        }

        return String.format("alter table %s modify %s %s^", entity.getDdlManipulationTable(), getColumnDefinition(entity, attribute, columnName, true), newNullable);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName,
                                                  String newNullable) {
        // The trailing empty argument leaves a double space before the delimiter.
        return String.format("alter table %s modify %s %s %s ^", tableName, columnName, newNullable, "");
    }

    @Override
    public String getDefaultValue(String typeLabel) {
        return defaultValues.get(typeLabel);
    }

    @Override
    public String generateRenameTable(String oldName, String newName) {
        // Unlike most builders here, the rename statements also end with a newline.
        return String.format("rename %s to %s ^\n", oldName, newName);
    }

    @Override
    public String generateRenameColumn(Entity entity, String oldName, String newName) {
        return String.format("alter table %s rename column %s to %s ^\n", entity.getDdlManipulationTable(), oldName, newName);
    }

    @Override
    protected boolean isConvertibleType(String dbType, String dbType2) {
        // A dbType that is absent from the map yields false, not an exception.
        List<String> compatibleTypes = convertibleTypes.get(dbType);
        return compatibleTypes != null && compatibleTypes.contains(dbType2);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int mappedPrecision, String sqlType) {
        // Only BigDecimal attributes are compared. A differing precision does not count when the
        // mapped value exceeds 1000 and the attribute's precision is 0. For example, mapped 10
        // against attribute 12 reports a change.
        return attribute.getType() == BasicDatatype.BigDecimal &&
                mappedPrecision != attribute.getPrecision() &&
                (mappedPrecision <= MAX_DECIMAL_PRECISION || attribute.getPrecision() != 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String sqlType, String dbTypeFromLength, int metaDataLength) {
        // A 32-character varchar2 column backing a UUID is compared as plain varchar2, so
        // "varchar2(32)" is not seen as a different type.
        if (sqlType.equals("varchar2") && metaDataLength == PRIMARY_KEY_UUID_LENGTH && PRIMARY_KEY_UUID_TYPE.equals(dbTypeFromLength))
            dbTypeFromLength = "varchar2";
        if ("timestamp(6)".equals(sqlType)) {
            sqlType = "timestamp";
        }
        // A number(1) column holding a Boolean is accepted as unchanged.
        if ("number".equals(sqlType) && metaDataLength == 1 && attribute.getType() == BasicDatatype.Boolean)
            return false;

        // A char or nchar column longer than 1 is accepted where the model expects varchar2.
        if (Arrays.asList("char", "nchar").contains(sqlType) && "varchar2".equals(dbTypeFromLength) && metaDataLength > 1)
            return false;

        // Final check against the synonym group. For example, a live "nvarchar2" against
        // "varchar2" shares a group, so no change is reported.
        Collection<String> synonyms = getSqlTypeSynonyms(sqlType);
        return !synonyms.contains(dbTypeFromLength);
    }

    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int mappedScale, String sqlType) {
        // Only BigDecimal attributes are compared. A mapped scale below -84 is ignored when the
        // attribute's scale is 0.
        return attribute.getType() == BasicDatatype.BigDecimal &&
                mappedScale != attribute.getScale() &&
                (mappedScale >= -84 || attribute.getScale() != 0);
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
    protected boolean constraintExists(String constraintName, boolean checkInDb) {
        // Without a database check the name counts as absent, even if it is in the local set.
        if (!checkInDb)
            return false;

        if (existingConstraints.contains(constraintName))
            return true;

        try {
            // The lambda gathers both constraint and index names from the current user's schema,
            // so a name matches either kind.
            Set<String> constraints = studioMetaData.compute("OracleDdlGenerator#constraintExists", (md, key) -> {
                Set<String> constraintNames = new HashSet<>();

                Connection connection = md.getConnection();
                String searchSql = "SELECT * FROM USER_CONSTRAINTS";
                try (PreparedStatement ps = connection.prepareStatement(searchSql); ResultSet resultSet = ps.executeQuery()) {
                    while (resultSet.next()) {
                        constraintNames.add(resultSet.getString("CONSTRAINT_NAME"));
                    }
                }

                searchSql = "SELECT * FROM USER_INDEXES";
                try (PreparedStatement ps = connection.prepareStatement(searchSql); ResultSet resultSet = ps.executeQuery()) {
                    while (resultSet.next()) {
                        constraintNames.add(resultSet.getString("INDEX_NAME"));
                    }
                }

                return constraintNames;
            });
            // Oracle returns unquoted identifiers in upper case, so the name is uppercased before
            // comparison.
            return constraints.contains(constraintName.toUpperCase());
        } catch (Exception e) {
            log.warn("Can not check existence of constraint \"" + constraintName + "\": " + e);
            // Any failure in the lookup is logged, and the name is then treated as not existing.
            return false;
        }
    }

    @Override
    public Integer getMaxVarcharLength(String value) {
        // Returns 4000 whatever value is passed.
        return 4000;
    }

    @Override
    public String generateSequence(String sequenceName, long startValue, long incrementBy) {
        // Ends with ";" rather than "^". For example, ("S", 1, 1) gives "create sequence S
        // increment by 1 start with 1 nocache minvalue 0;".
        return "create sequence " + sequenceName +
                " increment by " + incrementBy + " start with " + startValue + " nocache minvalue 0;";
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // Uppercased to match how Oracle stores unquoted sequence names in USER_SEQUENCES.
        return "select SEQUENCE_NAME from USER_SEQUENCES where SEQUENCE_NAME = '" +
                sequenceName.toUpperCase() + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        return "drop sequence " + (sequenceName != null ? sequenceName.toUpperCase() : null) + " ;";
    }

    @Override
    public DbDialect getDbDialect() {
        return DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // The block comment inside the string becomes part of the generated column type.
        return "number(" + LONG_PRECISION + ") generated by default on null as identity " +
                "/** Supported from version 12c **/";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "number(" + INTEGER_PRECISION + ") generated by default on null as identity " +
                "/** Supported from version 12c **/";
    }

    @Override
    protected int getIdentifierMaxLength() {
        return IDENTIFIER_MAX_LENGTH;
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        // Defines the NEWID function that the UUID default "newid()" calls. sys_guid returns 16
        // raw bytes, and rawtohex turns them into 32 hex characters, which fits varchar2(32). The
        // metadata and property arguments are not used.
        String script = "create or replace function NEWID return varchar2\n" +
                "is\n" +
                "begin\n" +
                "  return lower(rawtohex(sys_guid()));\n" +
                "end; ^"
                ;

        return script;
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Types written without a size or precision suffix. The list is fixed-size, and "timestamp
        // with time zone" appears twice.
        return Arrays.asList(
                "integer",
                "double precision",
                "float8",
                "float",
                "time",
                "timez",
                "timestamp with time zone",
                "timestamptz",
                "blob",
                "clob",
                "nclob",
                "date",
                "timestamp",
                "timestamp with time zone",
                "timestamp with local time zone"
        );
    }

}
