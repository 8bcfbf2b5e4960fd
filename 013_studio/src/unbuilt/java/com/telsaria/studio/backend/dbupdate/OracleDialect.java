/*
 * Produces Oracle-specific DDL text, column types and type checks by overriding the hooks of
 * AbstractDdlGenerator. Static lookup tables hold the Oracle type name for each model class name,
 * a default-value expression for each type label, and groups of type names treated as
 * interchangeable. The type-detection and comparison methods read these tables when matching
 * database columns against the model. Most statement builders end their text with the "^"
 * delimiter. Generated constraint and index names are collected in generatedNames, which
 * isNameTaken checks before querying USER_CONSTRAINTS, and afterGeneration clears that set at the
 * end of a run.
 */
package com.telsaria.studio.backend.dbupdate;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.settings.SettingsStore;
import com.telsaria.studio.backend.settings.SettingsUtils;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.CharacterTypes;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ValueType;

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
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDialect extends AbstractDdlGenerator {
    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Keyed by DataType class name, with Oracle column types as values. Only UUID carries its
     * length here; other lengths are added by getColumnConstraints or buildColumnType. Read by
     * quoteName and getTypeName, and returned as-is by getSequenceMappings.
     */
    private static final Map<String, String> javaToSqlTypes=Collections.unmodifiableMap(toMap(
            DataType.Boolean.getClassName(), "char",
            DataType.ByteArray.getClassName(), "blob",
            CharacterTypes.CHARACTER.getClassName(), "char",
            DataType.Date.getClassName(), "timestamp",
            DataType.BigDecimal.getClassName(), "number",
            DataType.Double.getClassName(), "float",
            DataType.Integer.getClassName(), "number",
            DataType.Long.getClassName(), "number",
            DataType.String.getClassName(), "varchar2",
            DataType.UUID.getClassName(), "varchar2(32)"
    ));
    /**
     * Maps upper-case type names to their Oracle spelling, for example TIME to timestamp;
     * getViewNames returns this map.
     */
    private static final Map<String, String> sqlTypeAliases=Collections.unmodifiableMap(toMap(
            "DATE", "date",
            "TIME", "timestamp",
            "TIMESTAMP", "timestamp"
    ));
    /**
     * Keyed by type label rather than class name and read by getQuotedName. Booleans default to
     * '0' and strings to a single space. UUID relies on the NEWID function whose creation script
     * getDefaultSchemaName returns.
     */
    private static final Map<String,String> defaultValues=Collections.unmodifiableMap(toMap(
            DataType.Boolean.getLabel(),"'0'",
            DataType.ByteArray.getLabel(),"empty_blob()",
            DataType.Date.getLabel(),"current_date",
            DataType.DateTime.getLabel(),"current_timestamp",
            DataType.BigDecimal.getLabel(),"0",
            DataType.Double.getLabel(),"0",
            DataType.Integer.getLabel(),"0",
            DataType.Long.getLabel(),"0",
            DataType.String.getLabel(),"' '",
            DataType.Time.getLabel(),"current_timestamp",
            DataType.UUID.getLabel(),"newid()"));

    /**
     * Built from an empty HashMap and wrapped unmodifiable, so it stays empty and isSameType finds
     * no entry for any type.
     */
    private static final Map<String, List<String>> indexColumnMap = Collections.unmodifiableMap(newTypeMap());
    /**
     * Used by the precision comparison in isTypeChanged. A database precision above this value
     * only counts as a change when the model precision is non-zero.
     */
    private static final int DEFAULT_MAX_PRECISION = 1000;
    private static final int UUID_LENGTH = 32;
    private static final int INTEGER_LENGTH = 10;
    private static final int LONG_LENGTH = 19;

    /**
     * Caps primary-key constraint names in findCreateStep; getMaxNameLength also reports it.
     */
    public static final int MAX_IDENTIFIER_LENGTH = 30;
    private static final String UUID_SQL_TYPE = "varchar2(32)";
    /**
     * Requires a parenthesised digit count, so "timestamp(6)", "timestamp(6) with time zone" and
     * "timestamp(9) with local time zone" match, but a bare "timestamp" does not.
     */
    public static final Pattern TIMESTAMP_PATTERN = Pattern.compile("timestamp\\(\\d+?\\)(\\swith\\stime\\szone|\\swith\\slocal\\stime\\szone)?");

    public OracleDialect(Project project,SchemaManager schemaManager,EntityUtils2 entityUtils, ReservedWords reservedWords, ColumnTypeMapper columnTypeMapper, SettingsStore settingsStore, EventHub eventHub, LocalizationManager localization){

        super(project,schemaManager, entityUtils, reservedWords, columnTypeMapper, settingsStore, eventHub, localization);
    }

    @Override
    protected String replaceStatementDelimiters(String query) {
        // Collapses a "^^" pair into one "^" only when a non-caret character precedes it and a
        // non-caret character or the end of input follows. "a^^b" becomes "a^b", while "x^^^y" and
        // a "^^" at the very start are left unchanged.
        return query.replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    private static Map<String, List<String>> newTypeMap() {
        return new HashMap<>();
    }

    /**
     * Treats the arguments as key/value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException. A repeated key keeps the later value.
     */
    private static Map<String, String> toMap(String... values) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            result.put(values[i], values[i + 1]);
        }
        return result;
    }

    @Override
    public String getDefaultValueSql(ClassMetadata classMetadata, MetaPropertyInfo property) {
        // A non-blank superclass result wins. The only change made to it is that an integer-backed
        // enum mapped to "number" becomes "integer".
        String typeSql=(super.getDefaultValueSql(classMetadata, property));
        if (StringUtils.isNotBlank(typeSql)){

            if (property.isEnum()){
                ClassDescriptor enumDescriptor=(ClassDescriptor)property.getType();
                if (enumDescriptor.getType() == ValueType.Integer){
                    if (typeSql.equals("number")){
                        return "integer";
                    }
                }
            }

            return typeSql;
        }

        // A String without a declared length has no size limit to give varchar2, so it falls back
        // to clob.
        if (property.getType() == DataType.String && Strings.isNullOrEmpty(property.getLength())) {
            return "clob";
        }

        if (property.getType() == DataType.Boolean) {
            return "char";
        }

        // quoteName returns null for an unmapped class name, which fails the check below and leads
        // to the exception.
        String quoted=quoteName(property.getType().getClassName());
        if (!Strings.isNullOrEmpty(quoted)) {
            return quoted;
        }

        throw new RuntimeException("Cannot map to SQL type:"+property.getType());
    }

    @Override
    protected String getTableNamePattern(){
        // Normalised namespace plus "_%" forms a LIKE pattern matching every table prefixed by the
        // application namespace.
        return SchemaManager.normalizeAppIdentifier(metadata, metadata.getNamespace()) + "_%";
    }

    @Override
    public Map<String, String> getSequenceMappings(){
        return javaToSqlTypes;
    }

    @Override
    @Nullable
    public DataType getDataTypeBySqlType(String sqlType, int size, int scale) {
        // The order of checks matters. number(1,0) must become Boolean before the size rule would
        // make it Integer. For example, number(19,2) gives BigDecimal, number(10,0) gives Integer,
        // and number(19,0) or a size of 0 gives Long.
        if ("number".equals(sqlType)) {
            if (size == 1 && scale == 0) {
                return DataType.Boolean;
            }
            if (scale > 0) {
                return DataType.BigDecimal;
            }
            if (size > 0 && size <= INTEGER_LENGTH) {
                return DataType.Integer;
            }
            return DataType.Long;
        }
        if ("char".equals(sqlType) && size == 1) {
            return DataType.Boolean;
        }
        if ("clob".equals(sqlType) || "nclob".equals(sqlType)) {
            return DataType.String;
        }
        if (TIMESTAMP_PATTERN.matcher(sqlType).matches()) {
            return DataType.DateTime;
        }
        // Any varchar2 of exactly 32 characters is read back as UUID, matching the varchar2(32)
        // used when creating such columns.
        if ("varchar2".equals(sqlType) && size == UUID_LENGTH) {
            return DataType.UUID;
        }
        return super.getDataTypeBySqlType(sqlType, size, scale);
    }

    @Override
    public Map<String,String> getViewNames(){
        return sqlTypeAliases;
    }

    @Override
    public List<String> getDefaultSchemas(){
        return Collections.emptyList();
    }

    @Override
    protected String quoteName(String columnName){
        // Returns null on a miss after a debug log, so callers must test the result.
        String typeSql=javaToSqlTypes.get(columnName);
        if (typeSql==null){
            log.debug("Cannot map to sql type: "+columnName);
        }

        return typeSql;
    }

    @Override
    protected String getColumnConstraints(MetaPropertyInfo property){
        // Type and length come from the resolved property, but the mandatory and id flags are read
        // from the original property.
        MetaPropertyInfo resolvedProperty = resolveEntityIdAttribute(property);
        String type = resolvedProperty.getType().getClassName();
        String length=resolvedProperty.getLength();

        String result="";
        // Only one length suffix applies. For example, a mandatory non-id Long yields "(19) not
        // null", and a String without a length yields only the not-null part or an empty string.
        if (DataType.String.getClassName().equals(type) && (!Strings.isNullOrEmpty(length))) {
            result = "(" + length + ")";
        } else if (DataType.UUID.getClassName().equals(type)){
            result = "(" + UUID_LENGTH + ")";
        } else if (DataType.Integer.getClassName().equals(type)){
            result = "(" + INTEGER_LENGTH + ")";
        } else if (DataType.Long.getClassName().equals(type)){
            result = "(" + LONG_LENGTH + ")";
        }

        if (property.isMandatory() && !property.isId()) {
            result += " not null";
        }

        return result;
    }

    @Override
    protected String buildColumnType(ClassMetadata classInfo, MetaPropertyInfo property, boolean inCreateTable) {
        // Id and reference properties are delegated to getColumnConstraints; all other properties
        // get their suffix built here.
        if (!property.isId() && !property.isClass()) {
            StringBuilder sb = new StringBuilder();

            if (property.isClass()) {
                sb.append("(").append(UUID_LENGTH).append(")");
            }
            // The first matching branch picks the length suffix. Strings and characters use
            // getColumnLength, string-backed enums use the configured enum length, and Boolean,
            // Long and Integer use fixed widths.
            if ((property.getType() == DataType.String || CharacterTypes.CHARACTER.equals(property.getType())) && !Strings.isNullOrEmpty(property.getLength())) {
                Integer length = getColumnLength(classInfo, property);
                if (length != null){
                    sb.append('(').append(length).append(')');
                }

            } else if (property.isEnum() && (((ClassDescriptor)property.getType()).getType() == ValueType.String)) {
                sb.append("(").append(SettingsUtils.getEnumColumnLength(metadata)).append(")");
            } else if (property.getType() == DataType.Boolean) {
                sb.append("(1)");
            }else if (property.getType() == DataType.Long) {
                sb.append("(").append(LONG_LENGTH).append(")");
            }else if (property.getType() == DataType.Integer) {
                sb.append("(").append(INTEGER_LENGTH).append(")");
            }

            // Precision and scale are handled apart from the chain above. For example, precision
            // 10 with scale 0 gives "(10)", precision 10 with scale 2 gives "(10, 2)", and a
            // precision of 0 adds nothing.
            if (property.getType() == DataType.BigDecimal) {
                if (property.getPrecision() == -1 && property.getScale() == -1) {
                    // Если длина и точность не указаны - используем по умолчанию
                    String defaultPrecision = "(19, 2)";
                    log.warn("Decimal precision and scale haven't been set. Use default values " + defaultPrecision);
                    sb.append(defaultPrecision);
                } else if (property.getPrecision() != 0){
                    if (property.getScale() != 0) {
                        sb.append(String.format("(%d, %d)", property.getPrecision(), property.getScale()));
                    } else {
                        sb.append(String.format("(%d)", property.getPrecision()));
                    }
                }
            }

            // "not null" is only added inside create table.
            if (property.isMandatory() && !property.isId() && inCreateTable) {
                sb.append(" not null");
            }

            return sb.toString();
        } else {
            return getColumnConstraints(property);
        }
    }

    @Override
    protected String getTypeName(MetaPropertyInfo property) {
        // Integer and Long both map to number, with their widths supplied elsewhere. UUID maps to
        // plain varchar2 here, and any other type goes through javaToSqlTypes and may be null.
        MetaPropertyInfo resolvedProperty=resolveEntityIdAttribute(property);
        String type=resolvedProperty.getType().getClassName();

        switch (type){
            case "Integer": case "Long": {
                return "number";
            }
            case "UUID": {
                return "varchar2";
            }
            default: {
                return javaToSqlTypes.get(type);
            }
        }
    }

    @Override
    protected SqlStatement readColumnMetadata(DatabaseMetaData metaData, String tableName,String columnName) {
        // Ignores metaData and tableName and formats the columnName argument into a drop table ...
        // cascade constraints statement.
        return new SqlStatement(String.format("drop table %s cascade constraints ^", columnName));
    }

    @Override
    public SqlStatement getSequenceInfo(String sequenceName, String deprecatedSchema){
        // The second argument is upper-cased as the column name, so a null value throws
        // NullPointerException.
        return new SqlStatement(String.format(
                "alter table %s drop column %s cascade constraints ^",sequenceName, deprecatedSchema.toUpperCase()));
    }

    @Override
    public String getColumnTypeName(
            ClassMetadata classMetadata,
            MetaPropertyInfo property
    ){
        Preconditions.checkNotNull(classMetadata, "entity is null");
        Preconditions.checkNotNull(property, "attribute is null");
        // The column is resolved through the class metadata and upper-cased before being passed to
        // buildAddColumnStatement.
        String borderJoinColumn = classMetadata.resolveColumn(property);
        Preconditions.checkNotNull(borderJoinColumn, classMetadata + "." + property + " column is null");
        return buildAddColumnStatement(classMetadata, property, borderJoinColumn.toUpperCase());
    }

    @Override
    protected String buildAddColumnStatement(ClassMetadata classMetadata, MetaPropertyInfo property, String joinColumn) {
        Preconditions.checkNotNull(classMetadata.getTable(), "Table not found for "
                + classMetadata.getFqn());

        final StringBuilder sb = new StringBuilder();
        // An embedded property produces an empty string plus a warning instead of a statement.
        if (!property.isEmbedded()) {
            // A non-blank join column is used as the column name. Otherwise getColumnDefinition
            // derives the name itself.
            if (!Strings.isNullOrEmpty(joinColumn)) {
                String def = buildColumnDefinition(classMetadata, property, joinColumn.toUpperCase(), false);
                sb.append(String.format("alter table %s add ( %s ) ^", classMetadata.getTable(), def));
            } else {
                String def = getColumnDefinition(classMetadata, property, false);
                sb.append(String.format("alter table %s add ( %s ) ^", classMetadata.getTable(), def));
            }

            // Mandatory non-reference columns get follow-up SQL on a new line. A blank join column
            // is passed as null so the callee picks the name.
            if (property.isMandatory() && !property.isClass()) {
                sb.append("\n").append(getMandatoryColumnUpdateSql(classMetadata, property, StringUtils.isBlank(joinColumn)? null : joinColumn));
            }

            addMandatoryColumnComment(sb, classMetadata, property, StringUtils.isBlank(joinColumn) ? property.getColumn() : joinColumn);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }

        return sb.toString();
    }

    @Override
    public String getAlterTableSql(String tableName, String deprecatedSchema,
                                   ClassIdentity EntityIdentity, boolean required) {
        StringBuilder ddl = new StringBuilder();

        // The column type comes from quoteName on the identity class name, and the trailing "not
        // null " is included only when required is true.
        ddl.append(String.format("alter table %s add ( %s %s %s ) ^", tableName, deprecatedSchema, quoteName(EntityIdentity.getClassName()), required ? "not null " : ""));

        return ddl.toString();
    }

    @Override
    public Collection<String> getIndexNames(String columnName){
        // Folds any timestamp(n) variant to "timestamp" before the group search.
        if (TIMESTAMP_PATTERN.matcher(columnName).matches()) {
            columnName = "timestamp";
        }

        // The first group that contains the name wins. For example, "timestamp with time zone"
        // returns the group with "timestamptz", not the last group. An unknown name gives an empty
        // list, which isTypeChanged treats as a change.
        for (Collection<String> columnList : compatibleTypeGroups){
            if (columnList.contains(columnName)){
                return columnList;
            }
        }

        return Collections.emptyList();
    }

    @Override
    protected String buildAlterColumnStatement(ClassMetadata classMetadata, MetaPropertyInfo property, String tableName, String columnName) {
        // The tableName argument is placed after the column name as its type. For example,
        // "varchar2" with length 255 gives "alter table T modify ( NAME varchar2(255) ) ^".
        Integer length = getColumnLength(classMetadata, property);
        columnName = getColumnName(property, columnName);
        if (length != null && length != 0) {
            return String.format("alter table %s modify ( %s %s(%s) ) ^", classMetadata.getTable(), columnName, tableName, length);
        } else if (DataType.String.equals(property.getType())) {
            return String.format("alter table %s modify ( %s %s ) ^", classMetadata.getTable(), columnName, tableName);
        }

        throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", tableName, length));
    }

    @Override
    protected String buildAlterTypeStatement(ClassMetadata classMetadata, MetaPropertyInfo property, String targetType, String currentType) {
        // Whatever getPrecisionAndScale returns is wrapped in parentheses after the target type.
        return String.format("alter table %s modify ( %s %s(%s) ) ^", classMetadata.getTable(),
                getColumnName(property, currentType),
                targetType, getPrecisionAndScale(classMetadata, property));
    }

    @Override
    protected String buildAlterNullableStatement(ClassMetadata entity, MetaPropertyInfo property, String targetType, String currentType) {
        return String.format("alter table %s modify ( %s %s ) ^", entity.getTable(), getColumnName(property, currentType), targetType);
    }

    @Override
    protected String buildAddDefaultStatement(ClassMetadata entity, MetaPropertyInfo property, String columnName) {
        String table = entity.getTable();
        // The full column definition is built with its flag set to true. "null " follows only for
        // optional properties, and no space comes before the "^".
        return String.format("alter table %s modify %s %s^", table,
                buildColumnDefinition(entity, property, columnName, true), property.isMandatory() ? "" : "null ");
    }

    @Override
    public String getQuotedName(String name){
        // Looks up by type label and returns null when no default is defined.
        return defaultValues.get(name);
    }

    @Override
    public String getUniqueSql(String tableName, String oldColumnName, String newColumnName){
        StringBuilder ddl = new StringBuilder();
        // The statement ends with a newline after the delimiter.
        ddl.append(String.format("alter table %s rename column %s to %s ^\n", tableName, oldColumnName, newColumnName));
        return ddl.toString();
    }

    @Override
    protected boolean isSameType(String requiredType, String currentType) {
        List<String> sameTypeList = indexColumnMap.get(requiredType);
        return sameTypeList != null && sameTypeList.contains(currentType);
    }

    @Override
    public String getColumnAlterSql(ClassMetadata classInfo, MetaPropertyInfo column, @Nullable String alterType){
        // Only many-to-one references get an index statement. Every other property returns null,
        // so callers must handle null.
        if((column.isClass()&&column.getCardinality()==Cardinality.MANY_TO_ONE))
        {
            return buildCreateIndex(classInfo, column, alterType)+"^";
        }
        return null;
    }

    @Override
    protected String getSequenceDdl(ClassMetadata entity) {
        String primaryKey = getPrimaryKeyColumn(entity);

        return String.format("primary key (%s)", primaryKey);
    }

    @Override
    public DbScriptStep findCreateStep(String table, Collection<String> steps){
        // Key columns are joined with ", ", so an empty collection gives "primary key ()".
        String joined = Joiner.on(", ").join(steps);
        // Names the constraint PK_<table>, cut to MAX_IDENTIFIER_LENGTH characters. For example
        // table APP_ORDER with column ID gives "alter table APP_ORDER add constraint PK_APP_ORDER
        // primary key (ID) ^".
        String pkName = StringUtils.left("PK_" + table, MAX_IDENTIFIER_LENGTH);
        // The positional arguments place the table first, the constraint name third and the column
        // list second.
        return new DbScriptStep(DdlAction.CREATE, String.format("alter table %1$s add constraint %3$s primary key (%2$s) ^", table, joined, pkName));
    }

    @Override
    protected boolean isTypeChanged(ClassMetadata classMetadata, MetaPropertyInfo property, int currentPrecision, String currentScale){
        // Only BigDecimal precision is compared.
        if (property.getType() != DataType.BigDecimal){
            return false;
        }

        // For example, a database precision of 12 against a model precision of 10 counts as
        // changed. A database precision above 1000 against a model precision of 0 does not.
        return (currentPrecision != property.getPrecision() && (currentPrecision <= DEFAULT_MAX_PRECISION || property.getPrecision() != 0));
    }

    @Override
    public boolean isTypeChanged(ClassMetadata classInfo, MetaPropertyInfo metaProperty, String modelType, String scriptType, int columnSize){
        // The first three checks only normalise or excuse known representation differences; the
        // final group lookup decides everything else.
        int precision=columnSize;

        // UUID columns are stored as varchar2(32)
        if ((modelType.equals("varchar2"))&&(precision==UUID_LENGTH)&&(UUID_SQL_TYPE.equals(scriptType))) {
            scriptType = "varchar2";
        }
        if ("timestamp(6)".equals(modelType)){
            modelType = "timestamp";
        }
        // A Boolean stored as number(1) is accepted without change.
        if ("number".equals(modelType) && precision == 1 && metaProperty.getType() == DataType.Boolean) {
            return false;
        }
        // A char or nchar column against a varchar2 longer than one character is accepted without
        // change.
        if (Arrays.asList("char", "nchar").contains(modelType) && "varchar2".equals(scriptType) && precision > 1) {
            return false;
        }

        return !getIndexNames(modelType).contains(scriptType);
    }

    @Override
    protected boolean isScaleChanged(ClassMetadata entity, MetaPropertyInfo property, int currentScale, String currentName) {
        if (property.getType() != DataType.BigDecimal) {
            return false;
        }

        // For example, a database scale of 3 against a model scale of 2 counts as changed. A
        // database scale below -84 against a model scale of 0 does not.
        return (currentScale != property.getScale() && (currentScale >= -84 || property.getScale() != 0));
    }

    @Override
    protected String buildFkName(String tableName, String columnName){
        // The shortened column name is used. The name is recorded so that isNameTaken rejects it
        // for the rest of the run.
        String column=getShortColumnName(columnName);
        String name = generateIndexName("FK", tableName, null, new LinkedHashSet<String>(Collections.singletonList(column)));
        generatedNames.add(name);
        return name;
    }

    @Override
    protected String buildIndexName(String tableName, String columnName) {
        final String column=getShortColumnName(columnName);
        // Uses the "IDX_" prefix with no suffix and records the name just like buildFkName.
        final String name = generateIndexName("IDX_", tableName, null, new LinkedHashSet<String>(Collections.singletonList(column)));
        generatedNames.add(name);
        return name;
    }

    @Override
    protected String buildUniqueIndexName(String tableName, LinkedHashSet<String> columnNames) {
        // Uses the "IDX_" prefix and "UK" suffix over the whole ordered column set.
        final String name = generateIndexName("IDX_", tableName, "UK", columnNames);
        generatedNames.add(name);
        return name;
    }

    @Override
    public void afterGeneration() {
        // Clears the names collected during one generation run.
        generatedNames.clear();
    }

    @Override
    public void setNamespace(String namespace) {
        // Removes only the given string from generatedNames; nothing else in the set changes.
        generatedNames.remove(namespace);
    }

    @Override
    protected boolean isNameTaken(String name){
        // Names generated in this run count as taken without a database query.
        if (generatedNames.contains(name)){
            return true;
        }

        try (Connection connection=connectionProvider.getMainConnection();
             PreparedStatement preparedStatement=connection.prepareStatement(
                    "SELECT * FROM USER_CONSTRAINTS WHERE CONSTRAINT_NAME = ?"
            )){

            // The name is upper-cased for the lookup, and any returned row marks it as taken.
            preparedStatement.setString(1,name.toUpperCase());

            try (ResultSet resultSet=preparedStatement.executeQuery()) {
                return resultSet.next();
            }

        }
        catch(Exception e){
            log.warn("Can not check existence of constraint \"" + name + "\": " + e);
            return false;
        }
    }

    @Override
    public Integer getColumnLength(String property){
        // Ignores the argument and returns 4000 for every property.
        return 4000;
    }

    @Override
    public String getPaginationSql(String sequence,long nextValue,long increment){
        // Ends with ";" rather than "^". For example, ("SEQ", 100, 1) gives "create sequence SEQ
        // increment by 1 start with 100 nocache minvalue 0;".
        return "create sequence "+sequence+
                " increment by "+increment + " start with "+nextValue  +" nocache minvalue 0;";
    }

    @Override
    public String getUpperCaseName(String sequence){
        // The upper-cased name is inlined as a string literal in the query text.
        return "select SEQUENCE_NAME from USER_SEQUENCES where SEQUENCE_NAME = '"+sequence.toUpperCase()+"' ;";
    }

    @Override
    public String getEscapedName(String sequence){
        // A null name produces the text "drop sequence null ;".
        return "drop sequence "+(sequence!=null?sequence.toUpperCase():null)+" ;";

    }

    @Override
    public SequenceStrategy getSqlGenerator(){
        return sequenceStrategy;
    }

    /**
     * One OracleSequenceStrategy instance is shared by every OracleDialect.
     */
    private static final SequenceStrategy sequenceStrategy=new OracleSequenceStrategy();

    @Override
    protected String getIdentityType(){
        return "number";
    }

    @Override
    protected int getMaxNameLength(){
        return MAX_IDENTIFIER_LENGTH;
    }

    @Override
    @Nullable
    public String getDefaultSchemaName(
            DatabaseMetaData metaData,
            DbProperties props
    ){
        // Ignores both arguments and returns a script that creates NEWID. That function returns
        // the lower-case hex of sys_guid(), 32 characters, which fits the varchar2(32) UUID
        // columns and the "newid()" default.
        return "create or replace function NEWID return varchar2\n"
                +"is\n"
                +"begin\n"
                +"  return lower(rawtohex(sys_guid()));\n"
                +"end; ^";
    }

    /**
     * Searched in order by getIndexNames, so list position decides which group a name shared by
     * several groups resolves to.
     */
    private static final List<List<String>> compatibleTypeGroups=Arrays.asList(
            Arrays.asList("integer", "number"),
            Arrays.asList("character varying", "varchar", "varchar2","nvarchar2"),
            Collections.singletonList("varchar2"),
            Arrays.asList("character", "char", "nchar"),
            Arrays.asList("double precision", "float8","float"),
            Arrays.asList("time", "timez"),
            Arrays.asList("timestamp with time zone", "timestamptz"),
            Collections.singletonList("blob"),
            Arrays.asList("clob","nclob"),
            Collections.singletonList("date"),
            Arrays.asList("timestamp", "timestamp with time zone", "timestamp with local time zone"));

    /**
     * Per-instance record of the FK, index and unique-index names built in the current run, filled
     * by the build*Name methods.
     */
    private Set<String> generatedNames=new HashSet<>();
}
