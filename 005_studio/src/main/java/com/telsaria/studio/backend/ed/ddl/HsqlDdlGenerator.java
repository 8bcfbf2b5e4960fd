/*
 * Supplies the HSQL-specific parts of DDL generation that the abstract generator calls into.
 * Static tables map Java attribute types to SQL types, datatype labels to column default literals,
 * and group equivalent SQL type names. The overridden methods build type parameters and the text
 * of alter, drop, rename and sequence statements. Most statements end with a ^ marker, while the
 * sequence statements end with a semicolon. typeChanged normalises an existing column's type and
 * checks it against the synonym groups, and dropping tables and columns also consults database
 * metadata for foreign keys and indexes.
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
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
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

public class HsqlDdlGenerator extends AbstractDdlGenerator {

    /**
     * Keyed by Java class name. Date and Time are keyed by bare names instead of datatype
     * constants, and the UUID entry already carries its length, giving varchar(36).
     */
    private static final Map<String, String> javaTypes;

    /**
     * Maps upper-case temporal keywords to their lower-case HSQL spelling.
     */
    private static final Map<String, String> temporalTypes;

    /**
     * Groups of SQL type names treated as the same type; a name that appears in no group has no
     * synonyms at all, not even itself.
     */
    private static final List<List<String>> typesSynonyms;

    /**
     * Keyed by datatype label rather than class name, unlike javaTypes; the values are SQL
     * literals or HSQL functions.
     */
    private static final Map<String, String> defaultValues;

    /**
     * Maps an old SQL type to the new types it may convert to; only varchar and its synonym
     * character varying are listed, and both convert to longvarchar.
     */
    private static final Map<String, List<String>> convertibleTypes;

    /**
     * Both limits equal 16 * 1024 * 1024 = 16777216; typeChanged compares the length it is given
     * with them to recognise the long types.
     */
    protected static Integer MAX_VARBINARY_PRECISION = 16 * 1024 * 1024;
    protected static Integer MAX_VARCHAR_LENGTH = 16 * 1024 * 1024;

    /**
     * Used for UUID columns, both in the javaTypes entry and as the length parameter of UUID and
     * primary key columns.
     */
    private static final int PRIMARY_KEY_UUID_LENGTH = 36;

    private static final DbDialect DB_DIALECT = new HsqlDbDialect();

    public HsqlDdlGenerator(Project project, DbManager dbManager, EntityDesignHelper entityDesignHelper, JavaParser javaParser, DdlLoader ddlLoader, ProjectStudioSettings projectStudioSettings, EventEngine eventEngine, Messages messages, StudioFunctionalityManager functionalityManager) {
        super(project, dbManager, entityDesignHelper, javaParser, ddlLoader, projectStudioSettings, eventEngine, messages, functionalityManager);
    }

    // Builds a map from alternating keys and values
    private static Map<String, String> aMap(String... keyValueKeyValue) {
        // Arguments are read in pairs, so an odd count makes keyValueKeyValue[i + 1] throw
        // ArrayIndexOutOfBoundsException; if a key repeats, its last value wins.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValueKeyValue.length; i += 2) {
            map.put(keyValueKeyValue[i], keyValueKeyValue[i + 1]);
        }
        return map;
    }

    static {
        // Wrapped unmodifiable, so any later put fails instead of altering the shared static
        // table.
        convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());
    }

    private static Map<String, List<String>> initConvertibleTypes() {
        Map<String, List<String>> result = new HashMap<>();
        result.put("varchar", Arrays.asList("longvarchar"));
        result.put("character varying", Arrays.asList("longvarchar"));

        return result;
    }

    static {
        Map<String, String> map = aMap(
                BasicDatatype.Boolean.getClassName(), "boolean",
                BasicDatatype.ByteArray.getClassName(), "varbinary",
                CharDatatype.VALUE.getClassName(), "char",

                "Date", "timestamp",
                "Time", "time",

                BasicDatatype.BigDecimal.getClassName(), "decimal",
                BasicDatatype.Double.getClassName(), "double precision",
                BasicDatatype.Integer.getClassName(), "integer",
                BasicDatatype.Long.getClassName(), "bigint",
                BasicDatatype.String.getClassName(), "varchar",
                BasicDatatype.UUID.getClassName(), "varchar(" + PRIMARY_KEY_UUID_LENGTH + ")");
        javaTypes = Collections.unmodifiableMap(map);
    }

    static {
        Map<String, String> map = aMap(
                "DATE", "date",
                "TIME", "time",
                "TIMESTAMP", "timestamp"
        );
        temporalTypes = Collections.unmodifiableMap(map);
    }

    static {
        // Date, DateTime and Time default to HSQL's current date, timestamp and time functions
        // rather than to fixed values.
        Map<String, String> map = aMap(
                BasicDatatype.Boolean.getLabel(), "false",
                BasicDatatype.ByteArray.getLabel(), "''",
                BasicDatatype.Date.getLabel(), "current_date",
                BasicDatatype.DateTime.getLabel(), "current_timestamp",
                BasicDatatype.BigDecimal.getLabel(), "0",
                BasicDatatype.Double.getLabel(), "0",
                BasicDatatype.Integer.getLabel(), "0",
                BasicDatatype.Long.getLabel(), "0",
                BasicDatatype.String.getLabel(), "''",
                BasicDatatype.Time.getLabel(), "current_time",
                BasicDatatype.UUID.getLabel(), "'00000000-0000-0000-0000-000000000000'");
        defaultValues = Collections.unmodifiableMap(map);
    }

    static {
        // Single-element lists make a name its own synonym, so getSqlTypeSynonyms returns a
        // non-empty set for varbinary, date, time, longvarchar and longvarbinary.
        typesSynonyms = Arrays.asList(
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

    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute primaryKeyAttribute) {
        // Type is read from the attribute returned by getPrimaryKeyAttribute. UUID gives bare
        // varchar instead of the javaTypes entry varchar(36), since getPrimaryKeyDefinitionParams
        // adds the (36).
        EntityAttribute enityPrimaryKeyAttribute = getPrimaryKeyAttribute(primaryKeyAttribute);
        String fqnOfClass = enityPrimaryKeyAttribute.getType().getClassName();
        if (fqnOfClass.equals(BasicDatatype.UUID.getClassName())) {
            return "varchar";
        } else
            return javaTypes.get(fqnOfClass);
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Scans every group; "int" returns int, integer and identity, while an unknown name
        // returns an empty set.
        Set<String> sqlTypeSynonyms = new HashSet<>();
        for (Collection<String> synonyms : typesSynonyms)
            if (synonyms.contains(sqlType)) {
                sqlTypeSynonyms.addAll(synonyms);
            }
        return sqlTypeSynonyms;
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
        // No HSQL types are listed as automatically generated.
        return Collections.emptyList();
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute namedElement) {
        // A non-blank mapping from the superclass wins; the HSQL special cases below apply only
        // when it is blank.
        String mappedType = super.getMappedType(entity, namedElement);
        if (StringUtils.isNotBlank(mappedType))
            return mappedType;

        if (namedElement.isDatatype()) {
            // A String without a length becomes longvarchar; with a length it falls through to the
            // class-name mapping below.
            if (namedElement.getType() == BasicDatatype.String && Strings.isNullOrEmpty(namedElement.getLength())) {
                return "longvarchar";
            }

            // Byte arrays always map to longvarbinary, whatever their length.
            if (namedElement.getType() == BasicDatatype.ByteArray) {
                return "longvarbinary";
            }

            // Bare varchar, because getParams appends (36) for UUID columns.
            if (namedElement.getType() == BasicDatatype.UUID) {
                return "varchar";
            }
        }

        // Falls back to the lookup by class name; a null or empty result reaches the exception
        // below.
        String type = getMappedType(namedElement.getType().getClassName());
        if (!Strings.isNullOrEmpty(type)) {
            return type;
        }

        throw new RuntimeException("Cannot map to SQL type:" + namedElement.getType());
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute primaryKeyAttribute) {
        // Type and length come from the resolved key attribute, but the mandatory, id and
        // cardinality checks below read the attribute passed in.
        EntityAttribute enityPrimaryKeyAttribute = getPrimaryKeyAttribute(primaryKeyAttribute);
        String fqnOfClass = enityPrimaryKeyAttribute.getType().getClassName();
        String length = enityPrimaryKeyAttribute.getLength();

        String params = "";
        // Example: a String key with length 50 gives "(50)", or "(50) not null" if mandatory; a
        // String key without a length gets no parentheses.
        if (BasicDatatype.String.getClassName().equals(fqnOfClass) && !Strings.isNullOrEmpty(length)) {
            params = "(" + length + ")";
        } else if (BasicDatatype.UUID.getClassName().equals(fqnOfClass)) {
            params = "(" + PRIMARY_KEY_UUID_LENGTH + ")";
        }
        // Mandatory, id and many-to-many attributes are always not null here.
        if (primaryKeyAttribute.isMandatory() || primaryKeyAttribute.isId() || primaryKeyAttribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY) {
            params += " not null";
        }

        return params;
    }

    @Override
    protected String getParams(Entity fromEntity, EntityAttribute namedElement, boolean createTable) {
        // Ids and references take the primary key path, so their not null depends on isMandatory
        // and isId and ignores createTable.
        if (namedElement.isId() || namedElement.isClass()) {
            return getPrimaryKeyDefinitionParams(namedElement);
        }

        StringBuilder params = new StringBuilder();
        // getColumnLength may still return null when a length string is set, and then no
        // parentheses are written.
        if ((BasicDatatype.String == namedElement.getType() || CharDatatype.VALUE.equals(namedElement.getType()))
                && !Strings.isNullOrEmpty(namedElement.getLength())) {
            Integer length = getColumnLength(fromEntity, namedElement);
            if (length != null)
                params.append('(').append(length).append(')');
        } else if (BasicDatatype.UUID.equals(namedElement.getType()) || namedElement.isClass()) {
            // UUID columns always get the fixed length of 36.
            params.append("(" + PRIMARY_KEY_UUID_LENGTH + ")");
        } else if (namedElement.isEnum()
                && ((com.telsaria.studio.common.model.Enum) namedElement.getType()).getType() == com.telsaria.studio.common.model.Enum.Type.String) {
            //add length for enum columns
            params.append("(").append(SettingsHelper.getDefaultColumnLengthOfEnums(project)).append(")");
        }

        // Decimal parameters are left to the shared helper and come after any length already
        // appended.
        processBigDecimalParams(namedElement, params);

        // A mandatory column gets not null only when createTable is true; id columns always get
        // it.
        if ((namedElement.isMandatory() && createTable) || namedElement.isId()) {
            params.append(" not null");
        }

        return params.toString();
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData, String schema, String tableName) {
        // Foreign keys that reference this table from elsewhere are returned as a separate
        // constraint script, and a null result adds none. The drop uses if exists cascade, so a
        // missing table does not fail the statement.
        DdlGenerator.ConstraintScript constraintScript = generateDropReferencingFKConstraints(metaData, schema, tableName, true);
        List<DdlGenerator.ConstraintScript> dropReferencingConstraintScripts = new ArrayList<>();
        if (constraintScript != null) {
            dropReferencingConstraintScripts.add(constraintScript);
        }
        return new GeneratedScript(String.format("drop table %s if exists cascade ^", tableName), dropReferencingConstraintScripts);
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String column) {
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(column)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }

        // Only the column name may be quoted by wrapColumnInQuotesIfNeeded; the table name is used
        // as given.
        String code = String.format("alter table %s drop column %s cascade ^", tableName, wrapColumnInQuotesIfNeeded(column));
        // If the column carries a foreign key to its own table, a drop-constraint script for that
        // key is attached to the column drop.
        String itselfConstraintName = getConstraintToItselfName(tableName, column);
        if (itselfConstraintName == null) {
            return new GeneratedScript(code);
        } else {
            return new GeneratedScript(code,
                    new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP, getDropConstraintStatement(tableName, itselfConstraintName)));
        }
    }

    @Nullable
    private String getConstraintToItselfName(String tableName, String column) {
        // Opens its own connection, which try-with-resources closes. Names pass through
        // convertDbIdentifierCase so they match the case used in the metadata.
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String defaultSchema = DbManager.getDefaultSchema(project);
            // getImportedKeys lists the foreign keys declared on this table; the loop returns the
            // first one on the given column whose referenced and referencing tables are both this
            // table.
            try (ResultSet rs = metaData.getImportedKeys(metaData.getConnection().getCatalog(), defaultSchema, DbManager.convertDbIdentifierCase(project, tableName))) {
                while (rs.next()) {
                    if (com.google.common.base.Objects.equal(StringUtils.defaultString(rs.getString("FKCOLUMN_NAME")), DbManager.convertDbIdentifierCase(project, column))) {
                        if (com.google.common.base.Objects.equal(StringUtils.defaultString(rs.getString("PKTABLE_NAME")), DbManager.convertDbIdentifierCase(project, tableName))
                                && com.google.common.base.Objects.equal(StringUtils.defaultString(rs.getString("FKTABLE_NAME")), DbManager.convertDbIdentifierCase(project, tableName))) {
                            return rs.getString("FK_NAME");
                        }
                    }
                }
            } catch (SQLException e) {
                // A failure while reading the keys reports no constraint, but a failure getting
                // the connection or its metadata is rethrown as a RuntimeException.
                return null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        // Reached when no row matches.
        return null;
    }

    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String schema, String tableName,
                                                      @Nullable String columnName) throws SQLException {
        // Indexes whose names start with SYS_ in any case are removed; for example SYS_IDX_46 is
        // filtered out while IDX_ORDER_NAME stays.
        Collection<String> columnIndexesForDrop = super.getDropColumnIndexNames(metaData, schema, tableName, columnName);
        return columnIndexesForDrop.stream()
                .filter((indexName) -> !StringUtils.startsWithIgnoreCase(indexName, "SYS_"))
                .collect(Collectors.toList());
    }

    @Override
    protected String generateAddColumn(Entity fromEntity, EntityAttribute namedElement, String columnName) {
        // Fails early when the entity has no table, since the table name goes into the statement.
        Preconditions.checkNotNullArgument(fromEntity.getTable(), "Table not found for " + fromEntity.getFqn());
        StringBuilder addScript = new StringBuilder();

        if (!namedElement.isEmbedded()) {
            //not null is added here only for mandatory references
            boolean includeNotNull = namedElement.isMandatory() && namedElement.isClass();
            // An explicit column name is upper-cased before use; otherwise getColumnDefinition
            // works out the name itself.
            if (!Strings.isNullOrEmpty(columnName)) {
                addScript.append(String.format("alter table %s add column %s ^", fromEntity.getTable(), getColumnDefinition(fromEntity, namedElement, columnName.toUpperCase(), includeNotNull)));
            } else {
                addScript.append(String.format("alter table %s add column %s ^", fromEntity.getTable(), getColumnDefinition(fromEntity, namedElement, includeNotNull)));
            }
            // Extra statements for mandatory columns are appended to the same builder, using the
            // given column name or, when it is blank, the attribute's DDL manipulation column.
            processScriptAddingMandatoryColumn(addScript, fromEntity, namedElement, StringUtils.isBlank(columnName) ? namedElement.getDdlManipulationColumn() : columnName);

        } else {
            // Embedded attributes yield an empty string, not an exception.
            log.warn("Tried to generate add column statement for embedded entity");

        }
        return addScript.toString();
    }


    @Override
    protected String generateAlterColumnTypeWithLength(Entity fromEntity, EntityAttribute namedElement, String newType, String columnName) {
        // A null or zero length is allowed only for String, which then gets the type without
        // parameters. Example: String with length 100 and type varchar gives "set data type
        // varchar(100)"; any other type with no length throws.
        Integer length = getColumnLength(fromEntity, namedElement);
        columnName = getColumnName(namedElement, columnName);

        if (length == null || length == 0) {
            if (BasicDatatype.String.equals(namedElement.getType())) {
                return String.format("alter table %s alter column %s set data type %s ^", fromEntity.getTable(), columnName, newType);
            } else
                throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", newType, length));
        }

        return String.format("alter table %s alter column %s set data type %s(%s) ^", fromEntity.getTable(), columnName, newType, length);
    }

    @Override
    protected String generateAlterColumnDecimal(Entity fromEntity, EntityAttribute namedElement, String newType, String columnName) {
        // getDecimalParams supplies the text placed inside the parentheses.
        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                fromEntity.getTable(), getColumnName(namedElement, columnName), newType, getDecimalParams(fromEntity, namedElement));
    }

    @Override
    protected String generateAlterColumnType(Entity fromEntity, EntityAttribute namedElement, String newType, String columnName) {
        return String.format("alter table %s alter column %s set data type %s ^", fromEntity.getTable(), getColumnName(namedElement, columnName), newType);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity fromEntity, EntityAttribute namedElement, String columnName) {
        // Sets null or not null from the attribute's current mandatory flag; unlike the other
        // alter methods, the column name is used exactly as passed.
        String table = fromEntity.getTable();

        return String.format("alter table %s alter column %s set %s ^", table, columnName, namedElement.isMandatory() ? "not null" : "null");
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String columnDef, boolean mandatory) {
        // Builds the same statement as generateAlterColumnMandatoryStatement, driven by an
        // explicit table, column and flag instead of an entity.
        return String.format("alter table %s alter column %s set %s ^", tableName, columnName, mandatory ? "not null" : "null");
    }

    @Override
    public String getDefaultValue(String label) {
        // Returns null for a label not in defaultValues.
        return defaultValues.get(label);
    }

    @Override
    public String generateRenameTable(String oldTableName, String newTableName) {
        // Both rename statements end with a newline after the ^ marker.
        return String.format("alter table %s rename to %s ^\n", oldTableName, newTableName);
    }

    @Override
    public String generateRenameColumn(String table, String oldColumnName, String newColumnName) {
        return String.format("alter table %s alter column %s rename to %s ^\n", table, oldColumnName, newColumnName);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute namedElement, int oldPrecision, String oldType) {
        // Only BigDecimal attributes count, and an old precision of 128 against a new precision of
        // 0 is treated as unchanged. Example: old 10, new 12 is a change; old 128, new 0 is not.
        return namedElement.getType() == BasicDatatype.BigDecimal
                && oldPrecision != namedElement.getPrecision() && !(oldPrecision == 128 && namedElement.getPrecision() == 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute namedElement, String oldType, String newType, int charactersMaxLength) {

        // A varbinary or varchar whose length equals the maximum is treated as the long type that
        // getMappedType produces for unsized strings and byte arrays. Example: varchar with length
        // 16777216 becomes longvarchar, which shares no group with varchar.
        if ("varbinary".equals(oldType) && charactersMaxLength == MAX_VARBINARY_PRECISION)
            oldType = "longvarbinary";

        if ("varchar".equals(oldType) && charactersMaxLength == MAX_VARCHAR_LENGTH)
            oldType = "longvarchar";

        // A Boolean stored as a bit wider than 1 becomes a name such as bit(8), which is in no
        // synonym group and so always counts as changed.
        if (namedElement.getType() == BasicDatatype.Boolean && "bit".equals(oldType) && charactersMaxLength > 1) {
            oldType = oldType + "(" + charactersMaxLength + ")";
        }

        // The type is unchanged only if the new type shares a group with the old one; an old type
        // in no group always counts as changed.
        Collection<String> typeSynonyms = getSqlTypeSynonyms(oldType);
        return !typeSynonyms.contains(newType);
    }

    @Override
    public Integer getMaxVarcharLength(String sqlType) {
        // Returns the same limit for every SQL type.
        return MAX_VARCHAR_LENGTH;
    }

    @Override
    protected boolean isConvertibleType(String oldType, String newType) {
        List<String> types = convertibleTypes.get(oldType);
        return types != null && types.contains(newType);
    }

    @Override
    public String generateSequence(String seqName, long startValue, long increment) {
        // Example: name S, start 1, increment 1 gives "create sequence S as bigint start with 1
        // increment by 1;".
        String sql = "create sequence %s as bigint start with %d increment by %d;";
        return String.format(sql, seqName, startValue, increment);
    }

    @Override
    public String sequenceExistsSql(String seqName) {
        String sql = "select top 1 SEQUENCE_NAME " +
                "from INFORMATION_SCHEMA.SYSTEM_SEQUENCES " +
                "where SEQUENCE_NAME = '%s' ;";
        // The name is upper-cased to compare with SEQUENCE_NAME, and single quotes are doubled so
        // the name stays inside the string literal.
        return String.format(sql, seqName.toUpperCase().replace("'", "''"));
    }

    @Override
    public String deleteSequenceSql(String seqName) {
        String sql = "drop sequence %s ;";
        // A null name is formatted as the text null.
        return String.format(sql, seqName != null ? seqName.toUpperCase() : null);
    }

    @Override
    public DbDialect getDbDialect() {
        return DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // Both identity types start at 1, and "generated by default" lets an insert supply its own
        // value.
        return "bigint generated by default as identity(start with 1)";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "int generated by default as identity(start with 1)";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Leaves out bit, decimal, dec, the char and varchar forms, and varbinary, which can carry
        // parameters.
        return Arrays.asList("boolean", "int", "integer", "identity", "bigint", "long", "double precision", "double", "real", "float", "datetime", "timestamp", "date", "time", "longvarchar", "longvarbinary");
    }

    @Override
    protected boolean isDeleteTsNeededIndex(Entity entity) {
        // Always false for this dialect.
        return false;
    }

}
