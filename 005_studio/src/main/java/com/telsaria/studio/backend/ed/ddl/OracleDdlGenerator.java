/*
 * Generates Oracle DDL for the entity designer and interprets Oracle column metadata when
 * comparing entities with an existing schema. Attribute types flow outward through getMappedType,
 * getParams and getPrimaryKeyDefinitionParams into column definitions. Database types flow back
 * through getJavaType, typeChanged, precisionChanged and scaleChanged, which decide whether a
 * column needs altering. Most generated statements end with the "^" delimiter, while the sequence
 * statements end with ";". The only mutable state is the per-instance set of known constraint
 * names, which callers fill and clear and which constraintExists checks before it queries the
 * database.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Enum;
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

/**
 * Oracle dialect of AbstractDdlGenerator; the superclass drives generation and calls these
 * overrides for type names, column parameters and statement text.
 */
public class OracleDdlGenerator extends AbstractDdlGenerator {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by the datatype class name; returned by getJavaTypes and used as the fallback in
     * getPrimaryKeyDefinitionType.
     */
    private final static Map<String, String> javaTypes;

    /**
     * Keys are upper-case temporal names; DATE keeps "date" while TIME and TIMESTAMP both map to
     * "timestamp".
     */
    private final static Map<String, String> temporalTypes;

    /**
     * Keyed by datatype label rather than class name; the UUID default "newid()" calls the
     * function that generateImportInitScript creates.
     */
    private final static Map<String, String> defaultValues;

    /**
     * Filled from initConvertibleTypes, which returns an empty map, so isConvertibleType returns
     * false for every pair.
     */
    private final static Map<String, List<String>> convertibleTypes;

    /**
     * Threshold used by precisionChanged to ignore a very large stored precision when the
     * attribute's precision is 0.
     */
    private static final int MAX_DECIMAL_PRECISION = 1000;

    /**
     * Length shared by the UUID column type "varchar2(32)", its primary key parameters and the
     * reverse check in getJavaType.
     */
    private static final int PRIMARY_KEY_UUID_LENGTH = 32;

    private static final int INTEGER_PRECISION = 10;

    private static final int LONG_PRECISION = 19;

    public static final int IDENTIFIER_MAX_LENGTH = 30;

    private static final String PRIMARY_KEY_UUID_TYPE = "varchar2(32)";

    /**
     * Requires at least one digit in parentheses, so "timestamp(6)" and "timestamp(9) with local
     * time zone" match but bare "timestamp" does not.
     */
    public static final Pattern TIMESTAMP_PATTERN = Pattern.compile("timestamp\\(\\d+?\\)" +
                                                                        "(\\swith\\stime\\szone|\\swith\\slocal\\stime\\szone)?");

    private static final DbDialect DB_DIALECT = new OracleDbDialect();

    /**
     * Names of constraints known to exist, managed through the add/remove/clear methods and read
     * first by constraintExists.
     */
    private Set<String> existingConstraints = new HashSet<>();

    static {
        convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());

        // Boolean maps to "char" and UUID to the full "varchar2(32)", while the other numeric
        // types share "number" and get their precision from getParams.
        Map<String, String> map = aMap(
                Datatypes.BasicDatatype.Boolean.getClassName(), "char",
                Datatypes.BasicDatatype.ByteArray.getClassName(), "blob",
                Datatypes.CharDatatype.VALUE.getClassName(), "char",
                Datatypes.BasicDatatype.Date.getClassName(), "timestamp",
                Datatypes.BasicDatatype.BigDecimal.getClassName(), "number",
                Datatypes.BasicDatatype.Double.getClassName(), "float",
                Datatypes.BasicDatatype.Integer.getClassName(), "number",
                Datatypes.BasicDatatype.Long.getClassName(), "number",
                Datatypes.BasicDatatype.String.getClassName(), "varchar2",
                Datatypes.BasicDatatype.UUID.getClassName(), PRIMARY_KEY_UUID_TYPE);
        javaTypes = Collections.unmodifiableMap(map);

        map = aMap("DATE", "date",
                "TIME", "timestamp",
                "TIMESTAMP", "timestamp");
        temporalTypes = Collections.unmodifiableMap(map);

        map = aMap(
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
                Datatypes.BasicDatatype.UUID.getLabel(), "newid()");
        defaultValues = Collections.unmodifiableMap(map);
    }

    public OracleDdlGenerator(Project project, DbManager dbManager, EntityDesignHelper entityDesignHelper,
                              JavaParser javaParser, DdlLoader ddlLoader, ProjectStudioSettings projectStudioSettings,
                              EventEngine eventEngine, Messages messages, StudioFunctionalityManager functionalityManager) {
        super(project, dbManager, entityDesignHelper, javaParser, ddlLoader, projectStudioSettings, eventEngine, messages, functionalityManager);
    }

    private static Map<String, List<String>> initConvertibleTypes() {
        return new HashMap<>();
    }

    @Override
    protected String replaceDelimiter(String script) {
        // Collapses an isolated "^^" into "^": "a ^^ b" becomes "a ^ b" and a trailing "x^^"
        // becomes "x^". A run of three carets, or a "^^" at the very start of the script, is left
        // unchanged because a non-caret character must precede the pair.
        return script.replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    /**
     * Takes alternating keys and values; an odd argument count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its later value.
     */
    private static Map<String, String> aMap(String... keyValueKeyValue) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValueKeyValue.length; i += 2) {
            map.put(keyValueKeyValue[i], keyValueKeyValue[i + 1]);
        }
        return map;
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // The superclass mapping wins when it is non-blank, except that an integer-backed enum
        // mapped to "number" is emitted as "integer".
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            if (attribute.isEnum() && ((Enum) attribute.getType()).getType() == Enum.Type.Integer
                    && mappedType.equals("number")) {
                return "integer";
            } else {
                return mappedType;
            }
        }
        // Если у атрибута есть тип, для которого он должен отображаться в БД отлично от других, вернем его.
        if (attribute.getType() == Datatypes.BasicDatatype.String
                && Strings.isNullOrEmpty(attribute.getLength())) {
            return "clob";
        } else if (attribute.getType() == Datatypes.BasicDatatype.Boolean) {
            return "char";
        }

        // Falls back to the lookup by class name; an empty or null result ends in a
        // RuntimeException naming the type.
        String type = getMappedType(attribute.getType().getClassName());
        if (!Strings.isNullOrEmpty(type)) {
            return type;
        }
        throw new RuntimeException("Cannot map to SQL type:" + attribute.getType());
    }

    @Override
    protected String getTableNamePattern() {
        // LIKE pattern "<namespace>_%" in the project's identifier case; in LIKE patterns the "_"
        // is itself a single-character wildcard.
        return DbManager.convertDbIdentifierCase(project, project.getNamespace()) + "_%";
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    @Nullable
    @Override
    public Datatypes.BasicDatatype getJavaType(String sqlType, int columnSize, int decimalDigits, boolean checkUuidType) {
        // The order matters: number(1,0) → Boolean, any positive scale → BigDecimal, size 1..10 →
        // Integer, and everything else, including size 0 or 19, → Long. For example, number(10,0)
        // gives Integer and number(12,2) gives BigDecimal.
        if ("number".equals(sqlType)) {
            if (columnSize == 1 && decimalDigits == 0) {
                return Datatypes.BasicDatatype.Boolean;
            }
            if (decimalDigits > 0) {
                return Datatypes.BasicDatatype.BigDecimal;
            }
            if (columnSize > 0 && columnSize <= INTEGER_PRECISION) {
                return Datatypes.BasicDatatype.Integer;
            }
            return Datatypes.BasicDatatype.Long;
        }
        // Mirrors the Boolean → "char" mapping written with the "(1)" parameter in getParams.
        if ("char".equals(sqlType) && columnSize == 1) {
            return Datatypes.BasicDatatype.Boolean;
        }
        if ("clob".equals(sqlType) || "nclob".equals(sqlType)) {
            return Datatypes.BasicDatatype.String;
        }
        // Timestamps with an explicit precision, with or without a time zone clause, are read back
        // as DateTime.
        if (TIMESTAMP_PATTERN.matcher(sqlType).matches()) {
            return Datatypes.BasicDatatype.DateTime;
        }
        // varchar2(32) counts as UUID only when the caller asks for it; otherwise it falls through
        // to the superclass.
        if ("varchar2".equals(sqlType) && columnSize == PRIMARY_KEY_UUID_LENGTH && checkUuidType) {
            return Datatypes.BasicDatatype.UUID;
        }
        return super.getJavaType(sqlType, columnSize, decimalDigits, checkUuidType);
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
    protected String getPrimaryKeyDefinitionParams(EntityAttribute attribute) {
        // The length comes from the attribute resolved by getPrimaryKeyAttribute. String uses its
        // own length, UUID uses 32, Integer uses 10 and Long uses 19, and any other type gets no
        // parameters.
        EntityAttribute primaryKeyAttribute = getPrimaryKeyAttribute(attribute);
        String className = primaryKeyAttribute.getType().getClassName();
        String length = primaryKeyAttribute.getLength();
        String params = "";
        if (Datatypes.BasicDatatype.String.getClassName().equals(className) && !Strings.isNullOrEmpty(length)) {
            params = "(" + length + ")";
        } else if (Datatypes.BasicDatatype.UUID.getClassName().equals(className)) {
            params = "(" + PRIMARY_KEY_UUID_LENGTH + ")";
        } else if (Datatypes.BasicDatatype.Integer.getClassName().equals(className)) {
            params = "(" + INTEGER_PRECISION + ")";
        } else if (Datatypes.BasicDatatype.Long.getClassName().equals(className)) {
            params = "(" + LONG_PRECISION + ")";
        }
        // "not null" is added only for mandatory attributes that are not ids, so an id column
        // never gets it from here.
        if (attribute.isMandatory() && !attribute.isId())
            params += " not null";
        return params;
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean includeNotNull) {
        // Id and class attributes take the primary key path, so class references share the key's
        // type parameters.
        if (!attribute.isId() && !attribute.isClass()) {
            StringBuilder params = new StringBuilder();

            if (attribute.isClass()) {
                params.append("(" + PRIMARY_KEY_UUID_LENGTH + ")");
            }

            // A String or char without a length gets no parameters, which matches the clob mapping
            // in getMappedType.
            if (Datatypes.BasicDatatype.String == attribute.getType() ||
                    Datatypes.CharDatatype.VALUE.equals(attribute.getType())) {
                if (!Strings.isNullOrEmpty(attribute.getLength())) {
                    // getColumnLength may still return null, and in that case nothing is appended.
                    Integer length = getColumnLength(entity, attribute);

                    if (length != null) {
                        params
                                .append('(')
                                .append(length)
                                .append(')');
                    }
                }
            } else if (attribute.isEnum() && ((Enum) attribute.getType()).getType() == Enum.Type.String) {
                // String enums use the project-wide default enum column length, not a
                // per-attribute length.
                params.append("(").append(SettingsHelper.getDefaultColumnLengthOfEnums(project)).append(")");
            } else if (attribute.getType() == Datatypes.BasicDatatype.Boolean) {
                params.append("(1)");
            } else if (attribute.getType() == Datatypes.BasicDatatype.Long) {
                params.append("(" + LONG_PRECISION + ")");
            } else if (attribute.getType() == Datatypes.BasicDatatype.Integer) {
                params.append("(" + INTEGER_PRECISION + ")");
            }

            // BigDecimal handling is delegated to processBigDecimalParams, which receives the same
            // builder after the type branches.
            processBigDecimalParams(attribute, params);

            if (attribute.isMandatory() && !attribute.isId() && includeNotNull)
                params.append(" not null");

            return params.toString();
        } else {
            return getPrimaryKeyDefinitionParams(attribute);
        }
    }

    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute attribute) {
        // Integer, Long and UUID get fixed Oracle types; any other name is looked up in javaTypes,
        // which yields null for unknown names.
        String className = getPrimaryKeyAttribute(attribute).getType().getClassName();
        switch (className) {
            case "Integer":
                return "number";
            case "Long":
                return "number";
            case "UUID":
                return "varchar2";
            default:
                return javaTypes.get(className);
        }
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData, String schema, String tableName) {
        // "cascade constraints" makes Oracle also drop the referential constraints that point at
        // the table.
        return new GeneratedScript(String.format("drop table %s cascade constraints ^", tableName));
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String column) {
        // The column name goes through wrapColumnInQuotesIfNeeded, but the table name is used as
        // given.
        return new GeneratedScript(String.format("alter table %s drop column %s cascade constraints ^", tableName, wrapColumnInQuotesIfNeeded(column)));
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, String column) {
        // Requires the entity to have a table; embedded attributes produce an empty string and
        // only a warning.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder addScript = new StringBuilder();
        if (!attribute.isEmbedded()) {
            if (!Strings.isNullOrEmpty(column)) {
                // An explicit column name is upper-cased before it goes into the definition, and
                // the false argument is passed on to getColumnDefinition.
                addScript.append(String.format("alter table %s add ( %s ) ^", entity.getTable(), getColumnDefinition(entity, attribute, column.toUpperCase(), false)));
            } else {
                addScript.append(String.format("alter table %s add ( %s ) ^", entity.getTable(), getColumnDefinition(entity, attribute, false)));
            }
            // Gets the explicit column, or the attribute's DDL manipulation column when none was
            // given, for handling a mandatory column.
            processScriptAddingMandatoryColumn(addScript, entity, attribute,
                    StringUtils.isBlank(column) ? attribute.getDdlManipulationColumn() : column);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }
        return addScript.toString();
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, Datatype type, boolean notNull) {
        // With notNull this yields "alter table T add ( C type not null  ) ^", with the type taken
        // from the class-name mapping.
        return String.format("alter table %s add ( %s %s %s ) ^",
                tableName,
                columnName,
                getMappedType(type.getClassName()),
                notNull ? "not null " : "");
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Any timestamp(n) variant, including one with a time zone clause, is reduced to
        // "timestamp" before the lookup.
        if (TIMESTAMP_PATTERN.matcher(sqlType).matches()) {
            sqlType = "timestamp";
        }
        // The groups are scanned in order and the first one containing the type wins; for example,
        // "timestamp with time zone" resolves to the group with "timestamptz". An unknown type
        // yields an empty list.
        for (Collection<String> synonyms : mappingTypesSynonyms) {
            if (synonyms.contains(sqlType)) {
                return synonyms;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Groups of type names treated as equivalent when typeChanged compares stored and mapped
     * types.
     */
    private static final List<List<String>> mappingTypesSynonyms = Arrays.asList(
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
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String newType, String columnName) {
        // With length 255 this yields "alter table T modify ( C varchar2(255) ) ^". A null or zero
        // length is accepted only for String, which is modified without a size; other types throw
        // IllegalArgumentException.
        Integer length = getColumnLength(entity, attribute);
        columnName = getColumnName(attribute, columnName);
        if (length == null || length == 0) {
            if (Datatypes.BasicDatatype.String.equals(attribute.getType())) {
                return String.format("alter table %s modify ( %s %s ) ^", entity.getTable(), columnName, newType);
            } else {
                throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", newType, length));

            }
        } else {
            return String.format("alter table %s modify ( %s %s(%s) ) ^", entity.getTable(), columnName, newType, length);
        }
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String newType, String columnName) {
        // The precision and scale text inside the parentheses comes from getDecimalParams.
        return String.format("alter table %s modify ( %s %s(%s) ) ^", entity.getTable(), getColumnName(attribute, columnName), newType, getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String newType, String columnName) {
        return String.format("alter table %s modify ( %s %s ) ^", entity.getTable(), getColumnName(attribute, columnName), newType);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String columnName) {
        final String tableName = entity.getTable();
        // Builds the full column definition with not-null included. A non-mandatory attribute adds
        // an explicit "null " so that Oracle drops an existing NOT NULL.
        return String.format("alter table %s modify %s %s^", tableName,
                getColumnDefinition(entity, attribute, columnName, true),
                attribute.isMandatory() ? "" : "null ");

    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String columnDef, boolean isMandatory) {
        // When isMandatory is false, no nullability keyword follows the column definition.
        return String.format("alter table %s modify %s %s %s ^", tableName, columnName, columnDef, isMandatory ? "not null" : "");
    }

    @Override
    public String getDefaultValue(String typeLabel) {
        // Looked up by datatype label; a label without an entry returns null.
        return defaultValues.get(typeLabel);
    }

    @Override
    public String generateRenameTable(String oldTable, String newTable) {
        // Unlike the other statements, the rename statements end with a newline after the
        // delimiter.
        return String.format("rename %s to %s ^\n", oldTable, newTable);
    }

    @Override
    public String generateRenameColumn(String table, String oldColumn, String newColumn) {
        return String.format("alter table %s rename column %s to %s ^\n", table, oldColumn, newColumn);
    }

    @Override
    protected boolean isConvertibleType(String oldSqlType, String newType) {
        List<String> types = convertibleTypes.get(oldSqlType);
        return types != null && types.contains(newType);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int oldPrecision, String oldSqlType) {
        // Only BigDecimal attributes count. Old 38 with new 19 is a change, old 1500 with new 0 is
        // not, and old 1500 with new 10 is.
        return attribute.getType() == Datatypes.BasicDatatype.BigDecimal
                && oldPrecision != attribute.getPrecision()
                && (oldPrecision <= MAX_DECIMAL_PRECISION || attribute.getPrecision() != 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String oldType, String currentType, int oldLength) {
        // A stored varchar2 of length 32 is compared as plain "varchar2" when the mapped type is
        // the UUID type "varchar2(32)".
        if (oldType.equals("varchar2") && oldLength == PRIMARY_KEY_UUID_LENGTH
                && PRIMARY_KEY_UUID_TYPE.equals(currentType)) {
            currentType = "varchar2";
        }
        // "timestamp(6)" is normalized so that it finds the timestamp synonym group.
        if ("timestamp(6)".equals(oldType)) {
            oldType = "timestamp";
        }
        // number(1) columns backing Boolean attributes are accepted as they are, even though
        // Boolean now maps to char.
        if ("number".equals(oldType) && oldLength == 1
                && (attribute.getType() == Datatypes.BasicDatatype.Boolean)) {
            //boolean compatibility marker for Oracle
            return false;
        }
        // A char or nchar longer than one character is accepted where varchar2 is expected.
        if (Arrays.asList("char", "nchar").contains(oldType)
                && "varchar2".equals(currentType)
                && oldLength > 1) {
            return false;
        }
        // An old type with no synonym group gives an empty list, so it is always reported as
        // changed.
        Collection<String> typeSynonyms = getSqlTypeSynonyms(oldType);
        return !typeSynonyms.contains(currentType);
    }

    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int oldScale, String oldSqlType) {
        // Only BigDecimal attributes count. Old 2 with new 4 is a change, old -127 with new 0 is
        // not, and old -127 with new 3 is.
        return attribute.getType() == Datatypes.BasicDatatype.BigDecimal
                && oldScale != attribute.getScale()
                && (oldScale >= -84 || attribute.getScale() != 0);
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
        // The in-memory set is consulted first. Only when checkDbDuplicateName is set is
        // USER_CONSTRAINTS queried with the upper-cased name; a name found there is not added to
        // the set, and any exception is logged and treated as absent.
        if (existingConstraints.contains(constraintName)) {
            return true;
        }
        if (!checkDbDuplicateName) {
            return false;
        }
        // Try-with-resources closes only the connection; the statement and result set are not
        // closed explicitly.
        try (Connection conn = dbManager.getConnection()) {
            PreparedStatement pstat = conn.prepareStatement(
                    "SELECT * FROM USER_CONSTRAINTS WHERE CONSTRAINT_NAME = ?");
            pstat.setString(1, constraintName.toUpperCase());
            ResultSet rs = pstat.executeQuery();
            return rs.next();
        } catch (Exception e) {
            log.warn("Can not check existence of constraint \"" + constraintName + "\": " + e);
            return false;
        }
    }

    @Override
    public Integer getMaxVarcharLength(String sqlType) {
        // Returns a fixed 4000 whatever the sqlType argument is.
        return 4000;
    }

    @Override
    public String generateSequence(String sequenceName, long startValue, long increment) {
        // The sequence starts at startValue with minvalue 0 and no caching, and the statement ends
        // with ";" rather than the "^" delimiter.
        return "create sequence " + sequenceName + " increment by " + increment
                + " start with " + startValue + " nocache minvalue 0;";
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // quotes are doubled so the name stays inside the string literal
        return "select SEQUENCE_NAME from USER_SEQUENCES where SEQUENCE_NAME = '"
                + sequenceName.toUpperCase().replace("'", "''") + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        // The name is upper-cased as in sequenceExistsSql, but quotes are not escaped because it
        // is an identifier, not a string literal.
        return "drop sequence " + (sequenceName != null ? sequenceName.toUpperCase() : null) + " ;";
    }

    @Override
    public DbDialect getDbDialect() {
        // One dialect instance is shared by all generators.
        return DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // Identity columns use plain "number"; getPrimaryKeyDefinitionParams adds the precision,
        // 10 or 19.
        return "number";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "number";
    }

    @Override
    protected int getIdentifierMaxLength() {
        // Oracle identifiers here are limited to 30 characters, the value the superclass reads.
        return IDENTIFIER_MAX_LENGTH;
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        // NEWID returns the 16-byte sys_guid as 32 lower-case hex characters, which fits the
        // varchar2(32) UUID columns.
        return "create or replace function NEWID return varchar2\n" +
                "is\n" +
                "begin\n" +
                "  return lower(rawtohex(sys_guid()));\n" +
                "end; ^";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Types listed here are written without a length or precision; "timestamp with time zone"
        // appears twice, which has no effect on a contains check.
        return Arrays.asList(
                "integer", "double precision", "float8", "float",
                "time", "timez", "timestamp with time zone", "timestamptz", "blob", "clob", "nclob",
                "date", "timestamp", "timestamp with time zone", "timestamp with local time zone");
    }
}
