/*
 * Generates Oracle-flavoured DDL text from the project's entity model and maps between model
 * datatypes and Oracle column types in both directions. Static lookup tables hold the forward maps
 * (Java class name to column type, datatype label to default expression) and groups of equivalent
 * type names, which typeChanged uses to decide whether a column in the database really differs
 * from the model. The superclass drives generation and calls the overridden hooks here for types,
 * parameters and single statements, most of which end with the "^" delimiter. The one piece of
 * mutable state is the set of known constraint names, filled through add, remove and clear calls
 * and consulted by constraintExists before it queries the database.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes$BasicDatatype;
import com.telsaria.studio.backend.model.Datatypes$CharDatatype;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Enum$Type;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.Preconditions;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

public class OracleDdlGenerator extends AbstractDdlGenerator {

    /**
     * Per-instance logger named after the runtime class, so subclasses log under their own name.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by model datatype Java class name; the defaultValues map below is keyed by datatype
     * label instead.
     */
    private static final Map<String, String> javaTypes;
    private static final Map<String, String> temporalTypes;
    private static final Map<String, String> defaultValues;
    private static final Map<String, List<String>> convertibleTypes;

    private static final int MAX_DECIMAL_PRECISION = 1000;
    /**
     * UUID keys are stored as 32-character varchar2 columns; the same length lets getJavaType
     * recognise a UUID key when reading columns back and lets typeChanged ignore them.
     */
    private static final int PRIMARY_KEY_UUID_LENGTH = 32;
    private static final String PRIMARY_KEY_UUID_TYPE = "varchar2(" + PRIMARY_KEY_UUID_LENGTH + ")";
    private static final int INTEGER_PRECISION = 10;
    private static final int LONG_PRECISION = 19;
    public static final int IDENTIFIER_MAX_LENGTH = 30;

    /**
     * Requires the precision digits, so "timestamp(6)" and "timestamp(3) with local time zone"
     * match but bare "timestamp" does not; each gap must be a single whitespace character.
     */
    public static final Pattern TIMESTAMP_PATTERN = Pattern.compile(
            "timestamp\\(\\d+?\\)(\\swith\\stime\\szone|\\swith\\slocal\\stime\\szone)?");

    private static final DbDialect DB_DIALECT = new OracleDbDialect();

    /**
     * Cached constraint names; lookups here are exact-case, unlike the upper-cased database query
     * in constraintExists.
     */
    private Set<String> existingConstraints = new HashSet<>();

    static {
        // initConvertibleTypes returns an empty map, so isConvertibleType answers false for every
        // pair.
        convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());
        // Boolean and Character both map to "char", and UUID maps to the full "varchar2(32)"
        // rather than a bare type name.
        javaTypes = Collections.unmodifiableMap(aMap(
                Datatypes$BasicDatatype.Boolean.getClassName(), "char",
                Datatypes$BasicDatatype.ByteArray.getClassName(), "blob",
                Datatypes$CharDatatype.VALUE.getClassName(), "char",
                Datatypes$BasicDatatype.Date.getClassName(), "timestamp",
                Datatypes$BasicDatatype.BigDecimal.getClassName(), "number",
                Datatypes$BasicDatatype.Double.getClassName(), "float",
                Datatypes$BasicDatatype.Integer.getClassName(), "number",
                Datatypes$BasicDatatype.Long.getClassName(), "number",
                Datatypes$BasicDatatype.String.getClassName(), "varchar2",
                Datatypes$BasicDatatype.UUID.getClassName(), PRIMARY_KEY_UUID_TYPE
        ));
        temporalTypes = Collections.unmodifiableMap(aMap(
                "DATE", "date",
                "TIME", "timestamp",
                "TIMESTAMP", "timestamp"
        ));
        // The UUID default calls the NEWID function that generateImportInitScript creates.
        defaultValues = Collections.unmodifiableMap(aMap(
                Datatypes$BasicDatatype.Boolean.getLabel(), "'0'",
                Datatypes$BasicDatatype.ByteArray.getLabel(), "empty_blob()",
                Datatypes$BasicDatatype.Date.getLabel(), "current_date",
                Datatypes$BasicDatatype.DateTime.getLabel(), "current_timestamp",
                Datatypes$BasicDatatype.BigDecimal.getLabel(), "0",
                Datatypes$BasicDatatype.Double.getLabel(), "0",
                Datatypes$BasicDatatype.Integer.getLabel(), "0",
                Datatypes$BasicDatatype.Long.getLabel(), "0",
                Datatypes$BasicDatatype.String.getLabel(), "' '",
                Datatypes$BasicDatatype.Time.getLabel(), "current_timestamp",
                Datatypes$BasicDatatype.UUID.getLabel(), "newid()"
        ));
    }

    /**
     * getSqlTypeSynonyms returns the first group containing a name, so order matters: "varchar2"
     * resolves to the second group, not its singleton, and "timestamp with time zone" resolves to
     * the seventh group, not the last.
     */
    private static final List<List<String>> mappingTypesSynonyms = Arrays.asList(
            asList("integer", "number"),
            asList("character varying", "varchar", "varchar2", "nvarchar2"),
            singletonList("varchar2"),
            asList("character", "char", "nchar"),
            asList("double precision", "float8", "float"),
            asList("time", "timez"),
            asList("timestamp with time zone", "timestamptz"),
            singletonList("blob"),
            asList("clob", "nclob"),
            singletonList("date"),
            asList("timestamp", "timestamp with time zone", "timestamp with local time zone")
    );

    public OracleDdlGenerator(Project project, DbManager dbManager, DdlLoader ddlLoader,
                                 StudioProject studioProject) {
        super(project, dbManager, ddlLoader, studioProject);
    }

    private static Map<String, List<String>> initConvertibleTypes() {
        return new HashMap<>();
    }

    /**
     * Collapses a doubled ^ that is not part of a longer run of carets into a single ^.
     */
    @Override
    protected String replaceDelimiter(String string) {
        // Examples: "a^^b" becomes "a^b", "a^^" becomes "a^", while "a^^^b" stays unchanged and a
        // doubled caret at the very start is not matched because a preceding non-caret character
        // is required.
        return string.replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    /**
     * Pairs consecutive arguments as key and value; with an odd count the last key has no value
     * and indexing past the array throws, and a repeated key keeps the later value.
     */
    private static Map<String, String> aMap(String... args) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            map.put(args[i], args[i + 1]);
        }
        return map;
    }

    @Override
    public String getMappedType(Entity currentEntity, EntityAttribute attribute) {
        // The superclass mapping wins; Oracle-specific rules below apply only when it yields a
        // blank name.
        String typeName = super.getMappedType(currentEntity, attribute);
        Datatype type = attribute.getType();
        if (StringUtils.isNotBlank(typeName)) {
            // Only rewrites when the base result is exactly "number", turning it into "integer",
            // which shares a synonym group with "number".
            if (attribute.isEnum() && ((com.telsaria.studio.backend.model.Enum) type).getType() == Enum$Type.Integer
                    && typeName.equals("number")) {
                //check if we are using explicit integer enums
                typeName = "integer";
            }
            return typeName;
        }
        // A String with no declared length becomes an unbounded clob instead of a varchar2.
        if (type == Datatypes$BasicDatatype.String && Strings.isNullOrEmpty(attribute.getLength())) {
            return "clob";
        }
        if (type == Datatypes$BasicDatatype.Boolean ) {
            return "char";
        }
        // Falls back to the class-name lookup; an empty or null result falls through to the
        // exception.
        typeName = getMappedType(type.getClassName());
        if (!Strings.isNullOrEmpty(typeName)) {
            return typeName;
        }
        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s",
                type.getFqn(), currentEntity.getFqn(), attribute.getName()));
    }

    @Override
    protected String getTableNamePattern() {
        // The pattern is the namespace in the project's identifier case followed by "_%", a LIKE
        // wildcard matching any table carrying that prefix.
        String dbPrefix = DbManager.convertDbIdentifierCase(studioProject, studioProject.getNamespace());
        return dbPrefix + "_%";
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    /**
     * Some types, like "number" may correspond to different java types
     */
    @Override
    @Nullable
    public Datatypes$BasicDatatype getJavaType(String columnType, int columnSize, int columnScale,
                                               boolean primaryKey) {
        // Order matters: number(1,0) gives Boolean before the Integer test can claim it;
        // number(19,2) gives BigDecimal; number(10,0) gives Integer; number(19,0) or a size of 0
        // gives Long.
        if ("number".equals(columnType)) {
            if (columnSize == 1 && columnScale == 0) {
                return Datatypes$BasicDatatype.Boolean;
            } else if (columnScale > 0) {
                return Datatypes$BasicDatatype.BigDecimal;
            } else if (columnSize > 0 && columnSize <= INTEGER_PRECISION) {
                return Datatypes$BasicDatatype.Integer;
            } else {
                return Datatypes$BasicDatatype.Long;
            }
        } else if ("char".equals(columnType) && columnSize == 1) {
            return Datatypes$BasicDatatype.Boolean;
        } else if ("clob".equals(columnType) || "nclob".equals(columnType)) {
            return Datatypes$BasicDatatype.String;
        } else if (TIMESTAMP_PATTERN.matcher(columnType).matches()) {
            return Datatypes$BasicDatatype.DateTime;
        } else if ("varchar2".equals(columnType) && columnSize == PRIMARY_KEY_UUID_LENGTH && primaryKey) {
            return Datatypes$BasicDatatype.UUID;
        } else {
            return super.getJavaType(columnType, columnSize, columnScale, primaryKey);
        }
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        return emptyList();
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute entityAttribute) {
        // Params follow the referenced key attribute: a String key with processed length 36 gives
        // "(36 char)", a UUID key gives "(32)", and other key types give an empty string.
        EntityAttribute id = getPrimaryKeyAttribute(entityAttribute);
        Datatype idType = id.getType();
        String className = idType.getClassName();
        Integer processedLength = id.getProcessedLength();
        String params = "";
        if (Datatypes$BasicDatatype.String.getClassName().equals(className) && processedLength != null) {
            params = "(" + processedLength + " " + "char" + ")";
        } else if (Datatypes$BasicDatatype.UUID.getClassName().equals(className)) {
            params = "(" + PRIMARY_KEY_UUID_LENGTH + ")";
        }
        // " not null" is added only for mandatory attributes that are not ids themselves, such as
        // references to another entity.
        if (entityAttribute.isMandatory() && !entityAttribute.isId()) {
            params +=  " not null";
        }
        return params;
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean lenghtIfNeeded) {

        // Ids and class-typed attributes take the key-parameter path, so their length matches the
        // referenced key.
        if (attribute.isId() || attribute.isClass())
        {
            return getPrimaryKeyDefinitionParams(attribute);
        }
        else
        {
            StringBuilder params = new StringBuilder();
            if (attribute.isClass()) {
                params.append("(").append(PRIMARY_KEY_UUID_LENGTH).append(")");
            }

            // Length comes from getColumnLength; a String of length 50 gives "(50 char)"
            // (character semantics), while a Character gives "(50)"; a null length appends
            // nothing.
            if ((Datatypes$BasicDatatype.String == attribute.getType() || Datatypes$CharDatatype.VALUE.equals(attribute.getType()))
                    && !Strings.isNullOrEmpty(attribute.getLength())) {
                Integer length = getColumnLength(entity, attribute);
                if (length != null) {
                    params.append('(').append(length);
                    if (!Datatypes$CharDatatype.VALUE.equals(attribute.getType()))
                        params.append(" ").append("char");
                    params.append(')');
                }
            } else if (attribute.isEnum() && ((com.telsaria.studio.backend.model.Enum) attribute.getType()).getType() == Enum$Type.String) {
                // String enums use the project-wide configured length, for example 255 gives "(255
                // char)".
                params.append("(").append(projectConfigState.stringEnumsColumnLength).append(" ").append("char").append(")");
            } else if (attribute.getType() == Datatypes$BasicDatatype.Boolean) {
                // These fixed sizes match getPrimaryKeyDefinitionType: Boolean "(1)", Long "(19)",
                // Integer "(10)".
                params.append("(1)");
            } else if (attribute.getType() == Datatypes$BasicDatatype.Long) {
                params.append("(" + LONG_PRECISION + ")");
            } else if (attribute.getType() == Datatypes$BasicDatatype.Integer) {
                params.append("(" + INTEGER_PRECISION + ")");
            }

            // BigDecimal handling is delegated to the inherited helper, which appends to the same
            // builder.
            processBigDecimalParams(attribute, params);

            // "not null" is emitted only when the caller asks for it through the flag, and never
            // for ids.
            if (attribute.isMandatory() && !attribute.isId() && lenghtIfNeeded) {
                params.append(" not null");
            }

            return params.toString();
        }
    }

    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute entityAttribute) {
        EntityAttribute id = getPrimaryKeyAttribute(entityAttribute);
        Datatype idType = id.getType();
        String className = idType.getClassName();
        // The UUID case returns bare "varchar2" because "(32)" is added by
        // getPrimaryKeyDefinitionParams; other types use javaTypes, for example String gives
        // "varchar2".
        switch (className) {
            case "Integer":
                return "number(" + INTEGER_PRECISION + ")";
            case "Long":
                return "number(" + LONG_PRECISION + ")";
            case "UUID":
                return "varchar2";
            default:
                return javaTypes.get(className);
        }
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData, String catalogName, String originTableName) {
        String tableName = wrapTableInQuotesIfNeeded(originTableName);
        // "cascade constraints" also drops foreign keys that reference the table, so the drop is
        // not blocked by them.
        return new GeneratedScript(String.format("drop table %s cascade constraints ^", tableName));
    }

    @Override
    public GeneratedScript generateDropColumn(String table, String columnName) {
        String column = wrapColumnInQuotesIfNeeded(columnName);
        // Same cascade rule for a single column, removing constraints that involve it.
        return new GeneratedScript(String.format("alter table %s drop column %s cascade constraints ^", table, column));
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attr, String currentColumnName) {
        // Fails fast when the entity has no table.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder script = new StringBuilder();
        if (!attr.isEmbedded()) {
            // A supplied current column name is upper-cased before building the definition;
            // processScriptAddingMandatoryColumn receives that name as given, or the attribute's
            // manipulation column when it is blank.
            if (!Strings.isNullOrEmpty(currentColumnName))
                script.append(String.format("alter table %s add ( %s ) ^", entity.getDdlManipulationTable(), getColumnDefinition(entity, attr, DbIdentifierHelper.columnToUpperCase(currentColumnName), false)));
            else
                script.append(String.format("alter table %s add ( %s ) ^", entity.getDdlManipulationTable(), getColumnDefinition(entity, attr, false)));
            processScriptAddingMandatoryColumn(script, entity, attr, StringUtils.isBlank(currentColumnName) ? attr.getDdlManipulationColumn() : currentColumnName);
        } else {
            // Embedded attributes produce an empty script and only a warning.
            log.warn("Tried to generate add column statement for embedded entity");
        }
        return script.toString();
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, Datatype dataType, boolean mandatory) {
        // Mandatory columns get "not null " inside the parentheses; optional ones get nothing
        // there.
        return String.format("alter table %s add ( %s %s %s ) ^",
                tableName, columnName, getMappedType(dataType.getClassName()), mandatory ? "not null " : "");
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String type) {
        // Precision-qualified timestamps are normalised first, so "timestamp(6) with time zone"
        // resolves to the last group via "timestamp".
        if (TIMESTAMP_PATTERN.matcher(type).matches()) {
            type = "timestamp";
        }
        // Returns the shared group list itself; an unknown type yields an empty list, which makes
        // typeChanged report a change.
        for (Collection<String> col : mappingTypesSynonyms) {
            if (col.contains(type)) {
                return col;
            }
        }
        return emptyList();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attr, String type, String currentColumnName) {
        String script;
        Integer length = getColumnLength(entity, attr);
        String columnName = getColumnName(attr, currentColumnName);
        // A null or zero length is accepted only for Strings, where the type goes in without
        // length; any other type throws.
        if (length == null || length == 0) {
            if (Datatypes$BasicDatatype.String.equals(attr.getType())) {
                script = String.format("alter table %s modify ( %s %s ) ^", entity.getDdlManipulationTable(), columnName, type);
            } else
                throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", type, length));
        } else {
            // Example: length 100 and type varchar2 give "alter table T modify ( C varchar2(100) )
            // ^".
            script = String.format("alter table %s modify ( %s %s(%s) ) ^", entity.getDdlManipulationTable(), columnName, type, length);
        }
        return script;
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attr, String type, String currentColumnName) {
        // getDecimalParams supplies the parenthesised precision and scale text.
        return String.format("alter table %s modify ( %s %s(%s) ) ^",
                entity.getDdlManipulationTable(), getColumnName(attr, currentColumnName), type, getDecimalParams(entity, attr));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attr, String type, String currentColumnName) {
        return String.format("alter table %s modify ( %s %s ) ^", entity.getDdlManipulationTable(), getColumnName(attr, currentColumnName), type);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attr, String currentColumnName) {
        // An optional attribute gets "null " appended; a mandatory one gets nothing after the
        // definition. There is no space before the "^".
        return String.format("alter table %s modify %s %s^",
                entity.getDdlManipulationTable(),
                getColumnDefinition(entity, attr, currentColumnName, true),
                attr.isMandatory() ? "" : "null ");
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName,  String type, boolean mandatory) {
        // Unlike generateAlterColumnMandatoryStatement, the optional case adds no "null" keyword.
        return String.format("alter table %s modify %s %s %s ^",
                tableName, columnName, type, mandatory ? "not null" : "");
    }

    @Override
    public String getDefaultValue(String mappedName) {
        // Lookup is by datatype label; an unknown label returns null.
        return defaultValues.get(mappedName);
    }

    @Override
    public String generateRenameTable(String oldName, String newName) {
        // Rename statements end with the delimiter plus a newline.
        return String.format("rename %s to %s ^\n", oldName, newName);
    }

    @Override
    public String generateRenameColumn(String tableName, String oldColumnName, String newColumnName) {
        return String.format("alter table %s rename column %s to %s ^\n", tableName, oldColumnName, newColumnName);
    }

    @Override
    protected boolean isConvertibleType(String type, String opType) {
        // The local variable shadows the static field of the same name.
        List<String> convertibleTypes = OracleDdlGenerator.convertibleTypes.get(type);
        return convertibleTypes != null && convertibleTypes.contains(opType);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attr, int precision, String type) {
        // Only BigDecimal attributes count; with database precision 38 and model 10 it reports a
        // change, but with database precision above 1000 and model precision 0 it does not.
        return attr.getType() == Datatypes$BasicDatatype.BigDecimal
                && precision != attr.getPrecision()
                && (precision <= MAX_DECIMAL_PRECISION || attr.getPrecision() != 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attr, String currentType, String newType, int length) {
        // A varchar2 column of length 32 compared with "varchar2(32)" is treated as plain
        // varchar2, so UUID columns do not look changed.
        if (currentType.equals("varchar2") && length == PRIMARY_KEY_UUID_LENGTH && PRIMARY_KEY_UUID_TYPE.equals(newType)) {
            newType = "varchar2";
        }

        // Only the exact default "timestamp(6)" is normalised here.
        if ("timestamp(6)".equals(currentType)) {
            currentType = "timestamp";
        }

        if ("number".equals(currentType) && length == 1 && attr.getType() == Datatypes$BasicDatatype.Boolean) {
            return false; // Oracle does not have a boolean column type so we use regular number for it
        }

        if (asList("char", "nchar").contains(currentType) && "varchar2".equals(newType) && length > 1) {
            return false; // varchar2 can masquerade as a fixed-length character strings (char) if specified this way
        }

        // Final check by synonym group: "nvarchar2" against "varchar2" is unchanged, while
        // "number" against "varchar2" is a change.
        return !getSqlTypeSynonyms(currentType).contains(newType);
    }

    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attr, int scale, String type) {
        // Only BigDecimal attributes count; -84 is Oracle's lowest NUMBER scale. Database scale 2
        // against model 4 reports a change.
        return attr.getType() == Datatypes$BasicDatatype.BigDecimal
                && scale != attr.getScale()
                && (scale >= -84 || attr.getScale() != 0);
    }

    @Override
    public void clearExistingConstraints() {
        // Cache maintenance: names are stored exactly as passed in.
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
    protected boolean constraintExists(String constraintName, boolean inDb) {
        // A cache hit answers true without touching the database.
        if (existingConstraints.contains(constraintName)) {
            return true;
        }
        // Without the database flag, a cache miss simply means false.
        if (inDb) {
            // The connection is closed by try-with-resources; the name is upper-cased because
            // Oracle stores unquoted identifiers in upper case.
            try (Connection connection = dbManager.getConnection()) {
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT * FROM USER_CONSTRAINTS WHERE CONSTRAINT_NAME = ?");
                statement.setString(1, constraintName.toUpperCase());
                ResultSet rtn = statement.executeQuery();
                return rtn.next();
            } catch (Exception e) {
                log.warn("Can not check existence of constraint \"" + constraintName + "\": " + e);
                return false;
            }
        }
        return false;
    }

    @Override
    public Integer getMaxVarcharLength(String modelVersion) {
        // The same 4000 limit is returned whatever model version is passed.
        return 4000;
    }

    @Override
    public String generateSequence(String name, long start, long increment) {
        // Example: ("SEQ", 1, 1) gives "create sequence SEQ increment by 1 start with 1 nocache
        // minvalue 0;", ending with ";" rather than "^".
        return "create sequence " + name + " increment by " + increment +
                " start with " + start + " nocache minvalue 0;";
    }

    @Override
    public String sequenceExistsSql(String name) {
        // The name is upper-cased and placed inside a quoted literal, matching how Oracle stores
        // unquoted sequence names.
        return "select SEQUENCE_NAME from USER_SEQUENCES where SEQUENCE_NAME = '" + name.toUpperCase() + "' ;";
    }

    @Override
    public String deleteSequenceSql(String name) {
        return "drop sequence " + (name != null ? name.toUpperCase() : null) + " ;";
    }

    @Override
    public DbDialect getDbDialect() {
        // One dialect instance is shared by all generators.
        return DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // Identity columns fill the value only when the inserted value is null; the comment text
        // travels inside the emitted type.
        return "number(" + LONG_PRECISION + ") generated by default on null as identity /** Supported from version 12c **/";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "number(" + INTEGER_PRECISION + ") generated by default on null as identity /** Supported from version 12c **/";
    }

    @Override
    protected int getIdentifierMaxLength() {
        return IDENTIFIER_MAX_LENGTH;
    }

    @Override
    @Nullable
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties props) {
        // sys_guid returns 16 raw bytes, which rawtohex renders as 32 hex characters, matching
        // PRIMARY_KEY_UUID_LENGTH and the "newid()" default.
        return "create or replace function NEWID return varchar2\n" +
                "is\n" +
                "begin\n" +
                "  return lower(rawtohex(sys_guid()));\n" +
                "end; ^";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // The number, varchar and char families are absent here, so those types are the ones
        // reported as taking parameters.
        return Arrays.asList("integer", "double precision", "float8", "float", "time",
                "timez", "timestamp with time zone", "timestamptz", "blob",
                "clob", "nclob", "date", "timestamp", "timestamp with time zone",
                "timestamp with local time zone");
    }

}
