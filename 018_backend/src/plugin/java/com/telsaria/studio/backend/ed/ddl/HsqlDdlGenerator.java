/*
 * Generates DDL and metadata queries for an HSQL database dialect on top of AbstractDdlGenerator,
 * which calls back into these overrides. Static tables built once in the initializer map model
 * class names to SQL types, datatype labels to column defaults, and SQL type names to synonym
 * groups and allowed widenings. Column, alter, drop and rename builders turn entity attributes
 * into statements that end with a "^" delimiter. When a column is dropped, a self-referencing
 * foreign key is found through JDBC metadata and returned as a separate constraint script.
 * typeChanged and precisionChanged compare model types with types read back from the database,
 * normalising long types and synonyms first.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ConstraintScript;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.common.Preconditions;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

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
     * Keyed by model class name, except the literal "Date" and "Time" keys. UUID maps to
     * "varchar(36)" here, while getMappedType and getPrimaryKeyDefinitionType return bare
     * "varchar" and add the length through params.
     */
    private static final Map<String, String> javaTypes;
    private static final Map<String, String> temporalTypes;
    /**
     * Each inner list groups names treated as the same SQL type; getSqlTypeSynonyms unions every
     * group that contains a given name.
     */
    private static final List<List<String>> typesSynonyms;
    /**
     * Keyed by datatype label rather than class name, unlike javaTypes; read only through
     * getDefaultValue.
     */
    private static final Map<String, String> defaultValues;
    /**
     * Source SQL type to the target types isConvertibleType accepts.
     */
    private static final Map<String, List<String>> convertibleTypes;
    /**
     * A size equal to either limit makes typeChanged treat a reported varbinary or varchar as its
     * long variant.
     */
    protected static Integer MAX_VARBINARY_PRECISION = 16777216;
    protected static Integer MAX_VARCHAR_LENGTH = 16777216;
    /**
     * UUIDs and class references are stored as strings of this many characters, giving "(36)" in
     * column parameters.
     */
    private static final int PRIMARY_KEY_UUID_LENGTH = 36;

    private static final DbDialect DB_DIALECT = new HsqlDbDialect();

    static {
        // Every table is wrapped unmodifiable, so callers of getJavaTypes and getTemporalTypes
        // cannot alter the shared static state.
        convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());
        javaTypes = Collections.unmodifiableMap(aMap(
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
                BasicDatatype.UUID.getClassName(), "varchar(36)"
        ));

        // Keys are upper case, values lower case.
        temporalTypes = Collections.unmodifiableMap(aMap("DATE", "date", "TIME", "time", "TIMESTAMP", "timestamp"));

        defaultValues = Collections.unmodifiableMap(aMap(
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
                BasicDatatype.UUID.getLabel(), "'00000000-0000-0000-0000-000000000000'"
        ));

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

    /**
     * Reads arguments as alternating key and value, so ("a","x","b","y") gives {a=x, b=y}. A
     * repeated key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException on
     * the final key.
     */
    private static Map<String, String> aMap(String... keyValues) {
        Map<String, String> res = new HashMap<>();
        for (int i = 0; i < keyValues.length; i = i + 2) {
            res.put(keyValues[i], keyValues[i + 1]);
        }
        return res;
    }

    /**
     * Only the two varchar spellings can widen, and only to longvarchar.
     */
    private static Map<String, List<String>> initConvertibleTypes() {
        Map<String, List<String>> map = new HashMap<>();
        map.put("varchar", Collections.singletonList("longvarchar"));
        map.put("character varying", Collections.singletonList("longvarchar"));
        return map;
    }

    public HsqlDdlGenerator(Project project) {
        super(project);
    }

    /**
     * Obtained as a per-project IDE service, as the other generators are.
     */
    public static HsqlDdlGenerator getInstance(Project project) {
        return ServiceManager.getService(project, HsqlDdlGenerator.class);
    }

    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute entityAttribute) {
        // The type comes from the attribute getPrimaryKeyAttribute returns, not necessarily the
        // attribute itself.
        String className = getPrimaryKeyAttribute(entityAttribute).getType().getClassName();
        // UUID gets bare "varchar" because getPrimaryKeyDefinitionParams appends "(36)"; the map
        // value already holds the length and would double it.
        if (className.equals(BasicDatatype.UUID.getClassName())) {
            return "varchar";
        }

        // A class name absent from javaTypes yields null.
        return javaTypes.get(className);
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Matching is exact and case-sensitive. "int" gives {int, integer, identity}, and an
        // unknown name gives an empty set, which typeChanged reports as a change.
        Set<String> res = new HashSet<>();
        for (Collection<String> entry : typesSynonyms) {
            if (entry.contains(sqlType)) {
                res.addAll(entry);
            }
        }
        return res;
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
        // No type is treated as generated by the database.
        return Collections.emptyList();
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute entityAttribute) {
        // A non-blank mapping from the superclass takes precedence over the rules below.
        String mappedType = super.getMappedType(entity, entityAttribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        Datatype datatype = entityAttribute.getType();
        if (entityAttribute.isDatatype()) {
            // A String with no length becomes longvarchar; one with a length falls through to the
            // class-name lookup, and getParams adds the length.
            if (datatype == BasicDatatype.String && Strings.isNullOrEmpty(entityAttribute.getLength())) {
                return "longvarchar";
            }

            if (datatype == BasicDatatype.ByteArray) {
                return "longvarbinary";
            }

            if (datatype == BasicDatatype.UUID) {
                return "varchar";
            }
        }
        // Fallback lookup by class name; a null or empty result ends in the RuntimeException
        // naming the datatype, entity and attribute.
        String mappedBasicDbType = getMappedType(datatype.getClassName());
        if (!Strings.isNullOrEmpty(mappedBasicDbType)) {
            return mappedBasicDbType;
        }
        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s",
                datatype.getFqn(), entity.getFqn(), entityAttribute.getName()));
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute entityAttribute) {
        EntityAttribute primaryKeyAttribute = getPrimaryKeyAttribute(entityAttribute);
        String className = primaryKeyAttribute.getType().getClassName();
        // For a String key with processed length 50 that is an id, the result is "(50) not null";
        // a String with no processed length gets no parentheses.
        Integer processedLength = primaryKeyAttribute.getProcessedLength();
        String params = "";

        if (BasicDatatype.String.getClassName().equals(className) && processedLength != null) {
            params = "(" + processedLength + ")";
        } else if (BasicDatatype.UUID.getClassName().equals(className)) {
            params = "(" + PRIMARY_KEY_UUID_LENGTH + ")";
        }

        // Not-null is forced for ids and many-to-many attributes even when they are not marked
        // mandatory.
        if (entityAttribute.isMandatory()
                || entityAttribute.isId()
                || entityAttribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY) {
            params += " not null";
        }

        return params;
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute entityAttribute, boolean mandatory) {
        // Ids and class references take the primary-key parameters, so the mandatory argument has
        // no effect for them.
        if (entityAttribute.isId() || entityAttribute.isClass()) {
            return getPrimaryKeyDefinitionParams(entityAttribute);
        }

        StringBuilder params = new StringBuilder();
        // Length parentheses are added only for String or char attributes that declare a length
        // and whose getColumnLength result is non-null.
        if (((BasicDatatype.String == entityAttribute.getType()) || (CharDatatype.VALUE.equals(entityAttribute.getType())))
                && !Strings.isNullOrEmpty(entityAttribute.getLength())) {
            Integer length = getColumnLength(entityAttribute);
            if (length != null) {
                params.append('(').append(length).append(')');
            }
        } else if (BasicDatatype.UUID.equals(entityAttribute.getType()) || entityAttribute.isClass()) {
            params.append("(").append(PRIMARY_KEY_UUID_LENGTH).append(")");
        } else if (entityAttribute.isEnum() && ((Enum) entityAttribute.getType()).getType() == Enum.Type.String) {
            params.append("(").append(projectConfigState.stringEnumsColumnLength).append(")");
        }
        // Receives the same builder, so any decimal parameters follow whatever length text was
        // appended above.
        processBigDecimalParams(entityAttribute, params);

        // Groups as (isMandatory && mandatory) || isId, so an id is always not null.
        if (entityAttribute.isMandatory() && mandatory || entityAttribute.isId()) {
            params.append(" not null");
        }
        return params.toString();
    }

    @Override
    protected GeneratedScript generateDropTable(String tableName) {
        // Foreign keys referencing the table are dropped through a separate constraint script
        // returned with the drop statement; none is added when the helper returns null.
        ConstraintScript fkDropConstraintScript = generateDropReferencingFKConstraints(tableName, true);
        List<ConstraintScript> constraintScripts = new ArrayList<>();
        if (fkDropConstraintScript != null) {
            constraintScripts.add(fkDropConstraintScript);
        }
        // "if exists cascade" keeps the script from failing on a missing table and drops dependent
        // objects with it.
        String script = String.format("drop table %s if exists cascade ^", wrapTableInQuotesIfNeeded(tableName));
        return new GeneratedScript(script, constraintScripts);
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String columnName) {
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(columnName)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }
        String script = String.format("alter table %s drop column %s cascade ^",
                tableName, wrapColumnInQuotesIfNeeded(columnName));
        // A foreign key from this column back to its own table has to be dropped too, returned as
        // a DROP constraint script beside the column statement.
        String constraintToItselfName = getConstraintToItselfName(tableName, columnName);
        if (constraintToItselfName == null) {
            return new GeneratedScript(script);
        } else {
            return new GeneratedScript(script, new ConstraintScript(ScriptAction.DROP,
                getDropConstraintStatement(tableName, constraintToItselfName)));
        }
    }

    @Nullable
    private String getConstraintToItselfName(String tableName, String columnName) {
        try (Connection connection = dbManager.getConnection(dataStore)) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            String dbName = DbManager.getDefaultSchema(dataStore);
            try (ResultSet rs = databaseMetaData.getImportedKeys(databaseMetaData.getConnection().getCatalog(),
                dbName, DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), tableName))) {
                while (rs.next()) {
                    if (StringUtils.defaultString(rs.getString("FKCOLUMN_NAME"))
                        .equals(DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), columnName)) &&
                        StringUtils.defaultString(rs.getString("PKTABLE_NAME"))
                            .equals(DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), tableName)) &&
                        StringUtils.defaultString(rs.getString("FKTABLE_NAME"))
                            .equals(DbManager.convertDbIdentifierCase(dataStore.getDbProperties(), tableName))) {
                        return rs.getString("FK_NAME");
                    }
                }
            } catch (SQLException e) {
                //do nothing
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return null;
    }

    @Override
    public Collection<String> getDropColumnIndexNames(Entity entity, @Nullable String columnName) {
        // Names starting with "SYS_" in any case, such as "sys_idx_10", are removed from the
        // superclass result.
        return super.getDropColumnIndexNames(entity, columnName).stream()
                .filter(indexName -> !StringUtils.startsWithIgnoreCase(indexName, "SYS_")).collect(Collectors.toList());
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute entityAttribute, String columnName) {
        // The entity must have a table before any statement is built.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        boolean isMandatory;
        StringBuilder builder = new StringBuilder();
        if (!entityAttribute.isEmbedded()) {
            // The not-null flag passed on is set only for mandatory class references; other
            // mandatory columns rely on processScriptAddingMandatoryColumn below.
            isMandatory = entityAttribute.isMandatory() && entityAttribute.isClass();
            if (!Strings.isNullOrEmpty(columnName)) {
                String ddl = entity.getDdlManipulationTable();
                // An explicit column name is upper-cased before it goes into the definition.
                String columnDefinition = getColumnDefinition(entity, entityAttribute, columnName.toUpperCase(), isMandatory);
                builder.append(String.format("alter table %s add column %s ^", ddl, columnDefinition));
            } else {
                String ddl = entity.getDdlManipulationTable();
                String columnDefinition = getColumnDefinition(entity, entityAttribute, isMandatory);
                builder.append(String.format("alter table %s add column %s ^", ddl, columnDefinition));
            }
            // Receives the explicit name, or the attribute's DDL column when that name is blank.
            processScriptAddingMandatoryColumn(builder, entity, entityAttribute,
                    StringUtils.isBlank(columnName) ? entityAttribute.getDdlManipulationColumn() : columnName);
        } else {
            // Embedded attributes produce an empty script.
            log.warn("Tried to generate add column statement for embedded entity");
        }

        return builder.toString();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute entityAttribute,
                                                       String sqlType, String columnName) {
        Integer length = getColumnLength(entityAttribute);
        String alias = getColumnName(entityAttribute, columnName);
        String script;
        // A null or zero length is allowed only for String, which gets the bare type such as
        // longvarchar; any other type throws. With sqlType "varchar" and length 255, the result is
        // "set data type varchar(255)".
        if (length == null || length == 0) {
            if (BasicDatatype.String.equals(entityAttribute.getType())) {
                script = String.format("alter table %s alter column %s set data type %s ^",
                    entity.getDdlManipulationTable(), alias, sqlType);
            } else {
                throw new IllegalArgumentException(
                    String.format("Cannot generate column type: %s with length %s", sqlType, length));
            }
        } else {
            script = String.format("alter table %s alter column %s set data type %s(%s) ^",
                entity.getDdlManipulationTable(), alias, sqlType, length);
        }

        return script;
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute entityAttribute, String sqlType,
                                                String name) {
        // The getDecimalParams text goes inside the parentheses after sqlType.
        String params = getDecimalParams(entity, entityAttribute);
        String alias = getColumnName(entityAttribute, name);
        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                entity.getDdlManipulationTable(), alias, sqlType, params);
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute entityAttribute, String sqlType,
                                             String columnName) {
        String alias = getColumnName(entityAttribute, columnName);
        return String.format("alter table %s alter column %s set data type %s ^",
                entity.getDdlManipulationTable(), alias, sqlType);
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute entityAttribute,
                                                           String alias) {
        // The direction follows the attribute's current mandatory flag.
        return String.format("alter table %s alter column %s set %s ^",
                entity.getDdlManipulationTable(),
                alias,
                entityAttribute.isMandatory() ? "not null" : "null");
    }

    /**
     * The three-argument form is what the update generator calls for a column it renames before
     * dropping: that column is made nullable.
     */
    @Override
    protected String generateAlterColumnMandatory(String tableName, String alias, String params) {
        return generateAlterColumnMandatory(tableName, alias, params, false);
    }

    /**
     * The params argument does not appear in the statement; only the mandatory flag chooses "not
     * null" or "null".
     */
    protected String generateAlterColumnMandatory(String tableName, String alias, String params, boolean mandatory) {
        return String.format("alter table %s alter column %s set %s ^", tableName, alias, mandatory ? "not null" : "null");
    }

    @Override
    public String getDefaultValue(String datatype) {
        // An unknown label returns null.
        return defaultValues.get(datatype);
    }

    @Override
    public String generateRenameTable(String oldName, String newName) {
        // Rename statements end with "^" and a newline, unlike the other builders.
        return String.format("alter table %s rename to %s ^\n", oldName, newName);
    }

    @Override
    public String generateRenameColumn(Entity entity, String oldName, String newName) {
        return String.format("alter table %s alter column %s rename to %s ^\n", entity.getDdlManipulationTable(), oldName, newName);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute entityAttribute, int precision, String sqlType) {
        // Applies only to BigDecimal. A database precision of 128 against an attribute precision
        // of 0 is not a change; 10 against 12 is.
        return entityAttribute.getType() == BasicDatatype.BigDecimal
                && precision != entityAttribute.getPrecision()
                && (precision != 128 || entityAttribute.getPrecision() != 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute entityAttribute, String sqlType, String sqlTypeFromDb,
                               int scaleFromDb) {
        // With sqlType "varchar", scaleFromDb 16777216 and "longvarchar" from the database,
        // sqlType becomes longvarchar, its group contains the database type, and false is
        // returned.
        if ("varbinary".equals(sqlType) && scaleFromDb == MAX_VARBINARY_PRECISION) {
            sqlType = "longvarbinary";
        }
        if ("varchar".equals(sqlType) && scaleFromDb == MAX_VARCHAR_LENGTH) {
            sqlType = "longvarchar";
        }
        // A Boolean read as bit with size above 1, such as bit(8), becomes "bit(8)", which no
        // synonym group holds, so the column is always reported as changed.
        if (entityAttribute.getType() == BasicDatatype.Boolean && "bit".equals(sqlType) && scaleFromDb > 1) {
            sqlType = sqlType + "(" + scaleFromDb + ")";
        }
        return !getSqlTypeSynonyms(sqlType).contains(sqlTypeFromDb);
    }

    @Override
    public Integer getMaxVarcharLength(String sqlType) {
        // The same maximum is returned whatever sqlType is passed.
        return MAX_VARCHAR_LENGTH;
    }

    @Override
    protected boolean isConvertibleType(String fromType, String toType) {
        // Direction matters: varchar to longvarchar is accepted, the reverse is not.
        List<String> possibleTypes = convertibleTypes.get(fromType);
        return possibleTypes != null && possibleTypes.contains(toType);
    }

    @Override
    public String generateSequence(String name, long from, long increment) {
        // The sequence is always bigint, and this statement ends with ";" rather than "^".
        return "create sequence " + name + " as bigint start with " + from + " increment by " + increment + ";";
    }

    @Override
    public String sequenceExistsSql(String name) {
        // The name is upper-cased and placed inside a quoted literal, so the query returns one row
        // only when the sequence exists under that upper-case name.
        return "select top 1 SEQUENCE_NAME from INFORMATION_SCHEMA.SYSTEM_SEQUENCES where SEQUENCE_NAME = '"
                + name.toUpperCase() + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        // The name is upper-cased, matching the lookup in sequenceExistsSql.
        return "drop sequence " + (sequenceName != null ? sequenceName.toUpperCase() : null) + " ;";
    }

    @Override
    public DbDialect getDbDialect() {
        return DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // Identity columns generate values from 1 unless a value is supplied.
        return "bigint generated by default as identity(start with 1)";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "int generated by default as identity(start with 1)";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Type names written without length or precision parameters.
        return Arrays.asList("boolean", "int", "integer", "identity", "bigint", "long", "double precision", "double",
                "real", "float", "datetime", "timestamp", "date", "time", "longvarchar", "longvarbinary");
    }

    @Override
    protected boolean isDeleteTsNeededIndex(Entity entity) {
        // This dialect never requests the index that the superclass builds for the delete
        // timestamp.
        return false;
    }
}
