/*
 * Supplies HSQLDB-specific answers to the shared DDL generator. These cover how model attribute
 * types map to column types and length parameters, which reported column types count as equal or
 * convertible, and default literals per data type label. They also cover the text of drop, add,
 * alter, rename and sequence statements. Lookup tables are built once in the static block and
 * shared read-only by every instance, and the constructor only passes its collaborators to the
 * base class. Schema comparison goes through typeChanged, which normalizes the type the database
 * reports before checking it against getSqlTypeSynonyms. Most generated statements end with a
 * caret marker, while the sequence statements end with a semicolon.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.core.db.DbManager;
import com.telsaria.studio.backend.schema.EntityDdlUtils;
import com.telsaria.studio.backend.settings.EnumSettingsUtils;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.ddl.DdlOptions;
import com.telsaria.studio.common.model.AttributeDescriptor;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.CharacterType;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.EnumValueKind;
import com.telsaria.studio.common.model.Project;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class HsqldbDialect extends AbstractDdlGenerator {

    /**
     * Keyed by class name, plus the literal keys "Date" and "Time"; values are column type text,
     * and UUID maps to varchar(36) with its length included.
     */
    private static final Map<String, String> javaTypes;
    private static final Map<String, String> temporalTypes;
    private static final List<List<String>> sqlTypeSynonyms;
    /**
     * Keyed by data type label, not class name, so lookups in getDefaultValue must pass a label.
     */
    private static final Map<String, String> defaultValues;
    /**
     * Reported column type to the wanted types it may be converted into; read only by
     * isConvertibleType.
     */
    private static final Map<String, List<String>> convertibleTypes;

    /**
     * A reported varbinary or varchar length equal to these thresholds makes typeChanged treat the
     * column as longvarbinary or longvarchar; getMaxVarcharLength returns the varchar one for
     * every type.
     */
    protected static Integer varbinaryLengthThreshold = 16777216;
    protected static Integer varcharLengthThreshold = 16777216;
    /**
     * Length of a UUID in its canonical hyphenated text form, used for UUID and reference column
     * lengths.
     */
    private static final int UUID_LENGTH = 36;

    /**
     * One instance is shared by all dialect objects through getDbDialect.
     */
    private static final DbDialect dbDialect = new DefaultDbDialect();

    /**
     * Reads arguments as consecutive key/value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException on the last read, and a repeated key keeps its last value.
     */
    private static Map<String, String> toMap(String... objects) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < objects.length; ) {
            String k = objects[i++];
            String v = objects[i++];
            map.put(k, v);
        }
        return map;
    }

    private static Map<String, List<String>> createConvertibleTypes() {
        Map<String, List<String>> map = new HashMap<>();
        map.put("varchar", Arrays.asList("longvarchar"));
        map.put("character varying", Arrays.asList("longvarchar"));
        return map;
    }

    static {
        // The tables are wrapped unmodifiable so callers of getJavaTypes and getTemporalTypes
        // cannot alter the shared static state.
        convertibleTypes = Collections.unmodifiableMap(createConvertibleTypes());

        javaTypes = Collections.unmodifiableMap(toMap(
                DataType.Boolean.getClassName(), "boolean",
                DataType.ByteArray.getClassName(), "varbinary",
                CharacterType.CHAR.getClassName(), "char",
                "Date", "timestamp",
                "Time", "time",
                DataType.BigDecimal.getClassName(), "decimal",
                DataType.Double.getClassName(), "double precision",
                DataType.Integer.getClassName(), "integer",
                DataType.Long.getClassName(), "bigint",
                DataType.String.getClassName(), "varchar",
                DataType.UUID.getClassName(), "varchar(36)"
        ));

        temporalTypes = Collections.unmodifiableMap(toMap(
                "DATE", "date",
                "TIME", "time",
                "TIMESTAMP", "timestamp"
        ));

        defaultValues = Collections.unmodifiableMap(toMap(
                DataType.Boolean.getLabel(), "false",
                DataType.ByteArray.getLabel(), "''",
                DataType.Date.getLabel(), "current_date",
                DataType.DateTime.getLabel(), "current_timestamp",
                DataType.BigDecimal.getLabel(), "0",
                DataType.Double.getLabel(), "0",
                DataType.Integer.getLabel(), "0",
                DataType.Long.getLabel(), "0",
                DataType.String.getLabel(), "''",
                DataType.Time.getLabel(), "current_time",
                DataType.UUID.getLabel(), "'00000000-0000-0000-0000-000000000000'"
        ));

        // Each inner list is one group of interchangeable type names. No name appears in two
        // groups, and a name found in no group has no synonyms at all, not even itself.
        sqlTypeSynonyms = Arrays.asList(
                Arrays.asList("boolean", "bit"),
                Arrays.asList("decimal", "dec"),
                Arrays.asList("int", "integer", "identity"),
                Arrays.asList("bigint", "long"),
                Arrays.asList("character varying", "varchar"),
                Arrays.asList("character", "char"),
                Collections.singletonList("varbinary"),
                Arrays.asList("double precision", "double"),
                Arrays.asList("real", "float"),
                Arrays.asList("datetime", "timestamp"),
                Collections.singletonList("date"),
                Collections.singletonList("time"),
                Collections.singletonList("longvarchar"),
                Collections.singletonList("longvarbinary")
        );
    }

    public HsqldbDialect(Project project, DbSchemaManager dbSchemaManager, EntityDdlUtils ddlUtils,
                         DbManager dbManager, DdlContext ddlContext, ProjectDbProperties projectDbProperties,
                         EventBus eventBus, LocalizationManager localizationManager, DdlOptions options) {
        super(project, dbSchemaManager, ddlUtils, dbManager, ddlContext, projectDbProperties, eventBus, localizationManager, options);
    }

    @Override
    protected String getPrimaryKeyDefinitionType(AttributeDescriptor primaryKey) {
        // UUID keys get a bare varchar because their length is added separately by
        // getPrimaryKeyDefinitionParams; a class missing from javaTypes yields null.
        String classType = getPrimaryKeyAttribute(primaryKey).getType().getClassName();

        if (classType.equals(DataType.UUID.getClassName()))
            return "varchar";
        else
            return javaTypes.get(classType);
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String columnType) {
        // Unions every group containing columnType, for example "integer" gives {int, integer,
        // identity}; an unlisted type gives an empty set.
        Set<String> result = new HashSet<>();

        for (Collection<String> synonyms : sqlTypeSynonyms) {
            if (synonyms.contains(columnType))
                result.addAll(synonyms);
        }
        return result;
    }

    @Override
    public Map<String, String> getJavaTypes() {
        return javaTypes;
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
    public String getMappedType(ClassDescriptor clazz, AttributeDescriptor columnInfo) {
        // A non-blank mapping from the base class always wins; the rules below only fill the gaps.
        String mappedType = super.getMappedType(clazz, columnInfo);
        if (StringUtils.isNotBlank(mappedType))
            return mappedType;

        AttributeType attributeType = columnInfo.getType();

        if (columnInfo.isDatatype()) {
            // A String with no length becomes longvarchar; a String with a length falls through to
            // the class-name lookup below.
            if (attributeType == DataType.String && Strings.isNullOrEmpty(columnInfo.getLength()))
                return "longvarchar";
            else if (attributeType == DataType.ByteArray)
                return "longvarbinary";
            else if (attributeType == DataType.UUID)
                return "varchar";
        }

        // An empty result from the class-name lookup is fatal, and the message names the attribute
        // type, owning class and attribute.
        mappedType = getMappedType(attributeType.getClassName());
        if (!Strings.isNullOrEmpty(mappedType))
            return mappedType;
        else
            throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s", attributeType.getFqn(), clazz.getFqn(), columnInfo.getName()));
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(AttributeDescriptor attributeDescriptor) {
        // Type and length come from the resolved key attribute, but the not-null decision uses the
        // flags of the attribute passed in. For example, a String key of length 50 referenced by a
        // mandatory attribute gives "(50) not null".
        AttributeDescriptor id = getPrimaryKeyAttribute(attributeDescriptor);
        String type = id.getType().getClassName();
        String params = id.getLength();

        String result = "";
        if (DataType.String.getClassName().equals(type) && !Strings.isNullOrEmpty(params))
            result = "(" + params + ")";
        else if (DataType.UUID.getClassName().equals(type))
            result = "(" + UUID_LENGTH + ")";

        if (attributeDescriptor.isMandatory() || attributeDescriptor.isId() || attributeDescriptor.getCardinality() == Cardinality.MANY_TO_MANY)
            result += " not null";

        return result;
    }

    @Override
    protected String getParams(ClassDescriptor classDescriptor, AttributeDescriptor attr, boolean isForced) {
        // Identifiers and reference attributes take their parameters from the key they point to.
        if (attr.isId() || attr.isClass())
            return getPrimaryKeyDefinitionParams(attr);

        StringBuilder result = new StringBuilder();

        if ((DataType.String == attr.getType() || CharacterType.CHAR.equals(attr.getType())) && !Strings.isNullOrEmpty(attr.getLength())) {
            // If getColumnLength yields null, the column gets no parentheses at all.
            Integer length = getColumnLength(classDescriptor, attr);
            if (length != null)
                result.append('(').append(length).append(')');
        } else if (DataType.UUID.equals(attr.getType()) || attr.isClass())
            result.append("(").append(UUID_LENGTH).append(")");
        else if (attr.isEnum() && ((EnumType) attr.getType()).getType() == EnumValueKind.String)
            result.append("(").append(EnumSettingsUtils.getDefaultEnumColumnLength(project)).append(")");

        // Receives the builder after any length part, so whatever it adds follows the length.
        processBigDecimalParams(attr, result);

        // Reads as (mandatory and forced) or id, so a mandatory column is made not null here only
        // when forced.
        if (attr.isMandatory() && isForced || attr.isId())
            result.append(" not null");

        return result.toString();
    }

    @Override
    protected DdlScript generateDropTable(DatabaseMetaData meta, String tableName, String fqn) {
        // Drops of foreign keys that reference this table are attached as a separate statement
        // when any are found.
        DdlStatement constraints = generateDropReferencingFKConstraints(meta, tableName, fqn, true);
        List<DdlStatement> cons = new ArrayList<>();
        if (constraints != null)
            cons.add(constraints);

        return new DdlScript(
                String.format("drop table %s if exists cascade ^", fqn),
                cons
        );
    }

    @Override
    public DdlScript generateDropColumn(String tableName, String columnName) {
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(columnName))
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        // Both names are required up front; the column name is quoted when needed, and cascade
        // drops dependents along with the column.
        String dropScript = String.format("alter table %s drop column %s cascade ^", tableName, wrapColumnInQuotesIfNeeded(columnName));
        // When a self-referencing foreign key sits on the column, its constraint drop is attached
        // to the script alongside the column drop.
        String constraintName = findForeignKeyName(tableName, columnName);
        if (constraintName == null)
            return new DdlScript(dropScript);
        else {
            DdlStatement statement = new DdlStatement(DropAction.DROP,
                    getDropConstraintStatement(tableName, constraintName));
            return new DdlScript(dropScript, statement);
        }
    }

    // Looks up a self-referencing foreign key on the given column; null if none or metadata is unavailable
    @Nullable
    private String findForeignKeyName(String tableName, String columnName) {
        // Failing to open a connection is fatal, while a failure in the metadata query is treated
        // below as no key found.
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData meta = connection.getMetaData();
            String schema = DbSchemaManager.getDefaultSchema(project);
            try (ResultSet resultSet = meta.getImportedKeys(meta.getConnection().getCatalog(), schema,
                    DbSchemaManager.formatName(project, tableName))) {
                while (resultSet.next()) {
                    // Every name is passed through formatName before comparing, and null metadata
                    // values are read as empty strings instead of throwing.
                    if (StringUtils.defaultString(resultSet.getString("FKCOLUMN_NAME")).equals(DbSchemaManager.formatName(project, columnName))
                            && StringUtils.defaultString(resultSet.getString("PKTABLE_NAME")).equals(DbSchemaManager.formatName(project, tableName))
                            && StringUtils.defaultString(resultSet.getString("FKTABLE_NAME")).equals(DbSchemaManager.formatName(project, tableName)))
                        return resultSet.getString("FK_NAME");
                }
            } catch (SQLException e) {
                return null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return null;
    }

    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData meta, String tableName, String fqn, @Nullable String columnName) {
        // Index names beginning with SYS_, in any case, are removed from the base list before it
        // is returned.
        return super.getDropColumnIndexNames(meta, tableName, fqn, columnName).stream()
                .filter(indexName -> !StringUtils.startsWithIgnoreCase(indexName, "SYS_"))
                .collect(Collectors.toList());
    }

    @Override
    protected String generateAddColumn(ClassDescriptor classData, AttributeDescriptor attribute, String updCode) {
        // Fails fast when the class has no table, since every statement below embeds it.
        Assert.notNull(classData.getTable(), "Table not found for " + classData.getFqn());

        StringBuilder sql = new StringBuilder();
        if (!attribute.isEmbedded()) {
            // Extended column definitions are requested only for attributes that are both
            // mandatory and references.
            boolean extendedModel = attribute.isMandatory() && attribute.isClass();
            if (!Strings.isNullOrEmpty(updCode)) {
                // A supplied update code is upper-cased for the column definition but passed
                // unchanged to the mandatory-column step below.
                sql.append(String.format("alter table %s add column %s ^", classData.getTable(), getColumnDefinition(classData, attribute, updCode.toUpperCase(), extendedModel)));
            } else
                sql.append(String.format("alter table %s add column %s ^", classData.getTable(), getColumnDefinition(classData, attribute, extendedModel)));
            // A blank update code falls back to the attribute's own DDL manipulation column.
            processScriptAddingMandatoryColumn(sql, classData, attribute, StringUtils.isBlank(updCode)
                    ? attribute.getDdlManipulationColumn()
                    : updCode);
        } else {
            // Embedded attributes produce only a warning, and the method returns an empty string.
            log.warn("Tried to generate add column statement for embedded entity");
        }

        return sql.toString();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(ClassDescriptor classData, AttributeDescriptor attr, String type, String updCode) {
        Integer length = getColumnLength(classData, attr);
        String columnName = getColumnName(attr, updCode);
        // A length of 255 on a varchar gives "set data type varchar(255)"; a null or zero length
        // on a String drops the parentheses.
        if (length != null && length != 0)
            return String.format("alter table %s alter column %s set data type %s(%s) ^", classData.getTable(),
                    columnName, type, length);
        else if (DataType.String.equals(attr.getType()))
            return String.format("alter table %s alter column %s set data type %s ^", classData.getTable(),
                    columnName, type);

        // Any other type without a usable length is rejected, for example "Cannot generate column
        // type: varbinary with length null".
        throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", type, length));
    }

    @Override
    protected String generateAlterColumnDecimal(ClassDescriptor classData, AttributeDescriptor attr, String type, String updCode) {
        // Precision and scale come from getDecimalParams and are placed inside the parentheses.
        return String.format("alter table %s alter column %s set data type %s(%s) ^", classData.getTable(),
                getColumnName(attr, updCode), type, getDecimalParams(classData, attr));
    }

    @Override
    protected String generateAlterColumnType(ClassDescriptor classData, AttributeDescriptor attr, String type, String updCode) {
        return String.format("alter table %s alter column %s set data type %s ^",
                classData.getTable(), getColumnName(attr, updCode), type);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(ClassDescriptor classData, AttributeDescriptor mandatoryAttr, String columnName) {
        String tableName = classData.getTable();
        // The direction follows the attribute's current mandatory flag: not null when mandatory,
        // null otherwise.
        return String.format("alter table %s alter column %s set %s ^", tableName, columnName,
                mandatoryAttr.isMandatory() ? "not null" : "null");
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String altColumnName, String envers, boolean value) {
        // The direction comes only from value; the other arguments supply just the table and
        // column names.
        return String.format("alter table %s alter column %s set %s ^",
                tableName, altColumnName,
                value ? "not null" : "null");
    }

    @Override
    public String getDefaultValue(String type) {
        // Returns null for any label not in defaultValues.
        return defaultValues.get(type);
    }

    @Override
    public String generateRenameTable(String prevName, String renamed) {
        // Unlike most statements here, rename statements add a newline after the caret marker.
        return String.format("alter table %s rename to %s ^\n", prevName, renamed);
    }

    @Override
    public String generateRenameColumn(String tableName, String prevName, String renamed) {
        return String.format("alter table %s alter column %s rename to %s ^\n", tableName, prevName, renamed);
    }

    @Override
    protected boolean precisionChanged(AttributeDescriptor attr, int dbPrecision, String type) {
        // A database precision of 128 counts as equal to a model precision of 0. So db 128 with
        // model 0 gives false, while db 19 with model 0 gives true; non-BigDecimal attributes
        // always give false.
        return attr.getType() == DataType.BigDecimal
                && dbPrecision != attr.getPrecision()
                && !(dbPrecision == 128 && attr.getPrecision() == 0);
    }

    @Override
    public boolean typeChanged(AttributeDescriptor attr, String dbTypeName, String wantedType, int dbTypeLength) {
        // A varbinary or varchar whose length equals the threshold is compared as its long form,
        // so varchar of length 16777216 against wanted longvarchar gives false.
        if ("varbinary".equals(dbTypeName) && dbTypeLength == varbinaryLengthThreshold)
            dbTypeName = "longvarbinary";
        if ("varchar".equals(dbTypeName) && dbTypeLength == varcharLengthThreshold)
            dbTypeName = "longvarchar";
        // A Boolean stored as bit(8) is renamed to "bit(8)", which is in no synonym group, so it
        // is always reported as changed.
        if (attr.getType() == DataType.Boolean && "bit".equals(dbTypeName) && dbTypeLength > 1)
            dbTypeName = dbTypeName + "(" + dbTypeLength + ")";
        // An unknown reported type has no synonyms, so it always counts as changed.
        return !getSqlTypeSynonyms(dbTypeName).contains(wantedType);
    }

    @Override
    public Integer getMaxVarcharLength(String dbType) {
        return varcharLengthThreshold;
    }

    @Override
    protected boolean isConvertibleType(String dbType, String wantedType) {
        // Only varchar and character varying convert, and only to longvarchar: ("varchar",
        // "longvarchar") gives true, while any type not in the table gives false.
        List<String> convertibleTypeList = convertibleTypes.get(dbType);
        return convertibleTypeList != null && convertibleTypeList.contains(wantedType);
    }

    @Override
    public String generateSequence(String name, long startValue, long incrementValue) {
        // The name is used exactly as given, and values are printed as plain longs.
        return "create sequence " + name + " as bigint start with " + startValue + " increment by " + incrementValue + ";";
    }

    @Override
    public String sequenceExistsSql(String name) {
        // The name is upper-cased and any single quote doubled before being placed in the literal,
        // so seq'a becomes 'SEQ''A'.
        return "select top 1 SEQUENCE_NAME from INFORMATION_SCHEMA.SYSTEM_SEQUENCES where SEQUENCE_NAME = '" + name.toUpperCase().replace("'", "''") + "' ;";
    }

    @Override
    public String deleteSequenceSql(String name) {
        // The name is upper-cased here as well, matching how sequenceExistsSql looks it up.
        return "drop sequence " + (name != null ? name.toUpperCase() : null) + " ;";
    }

    @Override
    public DbDialect getDbDialect() {
        return dbDialect;
    }

    @Override
    protected String getLongIdentityType() {
        // "Generated by default" still accepts explicitly supplied key values, with generated ones
        // starting at 1.
        return "bigint generated by default as identity(start with 1)";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "int generated by default as identity(start with 1)";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Builds a new list on each call, so callers can't affect later results through it.
        return Arrays.asList(
                "boolean", "int", "integer", "identity",
                "bigint", "long",
                "double precision", "double", "real", "float",
                "datetime", "timestamp",
                "date",
                "time",
                "longvarchar", "longvarbinary"
        );
    }

    @Override
    protected boolean isDeleteTsNeededIndex(ClassDescriptor classDescriptor) {
        // HSQLDB never gets the delete-timestamp index, whatever the class.
        return false;
    }
}
