/*
 * Produces HSQLDB-flavoured DDL for the studio's entity model. It maps entity attributes to SQL
 * column types and length or nullability suffixes, and builds create, alter, drop, rename and
 * sequence statements, most of them ending in " ^". Static lookup tables are filled once in the
 * static initializer and shared by every instance: Java class name to SQL type, temporal types,
 * default literals, synonym groups and convertible type pairs. AbstractDdlGenerator calls these
 * overrides: getMappedType supplies a column's type, while getParams and
 * getPrimaryKeyDefinitionParams supply the "(length) not null" part. Schema comparison relies on
 * typeChanged, precisionChanged and getSqlTypeSynonyms to decide whether a database column still
 * matches its attribute.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.m.SettingsFlags;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.functionality.FunctionalityManager;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TextDatatype;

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

public class HsqlDdlGenerator
        extends AbstractDdlGenerator
{
    /**
     * Keyed by datatype class name, except the literal keys "Date" and "Time"; UUID maps to
     * "varchar(36)" here, while the DDL paths below write plain "varchar" and add "(36)"
     * separately.
     */
    private static final Map<String, String> javaTypes;
    private static final Map<String, String> temporalTypes;
    /**
     * Each inner list holds spellings counted as one type; getSqlTypeSynonyms unions every group
     * that contains the looked-up name.
     */
    private static final List<List<String>> sqlTypeSynonymGroups;
    /**
     * Keyed by datatype label rather than class name, so getDefaultValue must be called with a
     * label.
     */
    private static final Map<String, String> defaultValues;
    /**
     * Lists, for an existing database type, the new types it may be changed to; read only by
     * isConvertibleType.
     */
    private static final Map<String, List<String>> convertibleTypes;
    /**
     * 16777216 is 2^24; typeChanged treats a varbinary column reporting exactly this length as
     * longvarbinary.
     */
    protected static Integer longVarbinaryLength = 16777216;
    /**
     * Returned by getMaxVarcharLength for every varchar type; typeChanged also reads a varchar of
     * exactly this length as longvarchar.
     */
    protected static Integer longVarcharLength = 16777216;
    /**
     * Length of a UUID in its 36-character hyphenated text form; used for UUID ids, UUID columns
     * and reference columns.
     */
    private static final int uuidLength = 36;

    /**
     * One dialect instance shared by all generators and returned from getDbDialect.
     */
    private static final DbDialect dbDialect = new HsqlDbDialect();

    /**
     * Reads the arguments as alternating key, value pairs: toMap("a", "x", "b", "y") gives {a=x,
     * b=y}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key
     * keeps its later value.
     */
    private static Map<String, String> toMap(String... tab)
    {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < tab.length; i += 2) {
            map.put(tab[i], tab[i + 1]);
        }
        return map;
    }

    /**
     * Only the two varchar spellings may widen to longvarchar, so isConvertibleType("varchar",
     * "longvarchar") is true and the reverse is false.
     */
    private static Map<String, List<String>> convertibleTypesMap()
    {
        Map<String, List<String>> map = new HashMap<>();
        map.put("varchar", Arrays.asList("longvarchar"));
        map.put("character varying", Arrays.asList("longvarchar"));
        return map;
    }

    /**
     * Resolves the real key attribute through getPrimaryKeyAttribute before looking up its class.
     * UUID yields bare "varchar" because getPrimaryKeyDefinitionParams appends "(36)"; the
     * javaTypes value "varchar(36)" would give the length twice. Any class missing from javaTypes
     * yields null.
     */
    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute idAttribute)
    {
        String class_ = getPrimaryKeyAttribute(idAttribute).getType().getClassName();
        if (class_.equals(Datatypes.BasicDatatype.UUID.getClassName()))
            return "varchar";
        return javaTypes.get(class_);
    }

    /**
     * Lookup is exact and case-sensitive. For example, "dec" gives {decimal, dec}, while a name in
     * no group gives an empty set, not a set containing itself.
     */
    @Override
    public Collection<String> getSqlTypeSynonyms(String type)
    {
        Set<String> actualTypes = new HashSet<>();
        for (Collection<String> synonymGroup : sqlTypeSynonymGroups) {
            if (synonymGroup.contains(type)) {
                actualTypes.addAll(synonymGroup);
            }
        }
        return actualTypes;
    }

    @Override
    public Map<String, String> getJavaTypes()
    {
        return javaTypes;
    }

    @Override
    public Map<String, String> getTemporalTypes()
    {
        return temporalTypes;
    }

    /**
     * Returns an immutable empty list, so no column type is treated as automatically generated for
     * this dialect.
     */
    @Override
    public List<String> getAutomaticallyGeneratedTypes()
    {
        return Collections.emptyList();
    }

    /**
     * A non-blank mapping from the parent wins outright. Next come datatype special cases, then
     * the single-argument lookup by class name; if all are empty, a RuntimeException names the
     * type, entity and attribute. A String with no length becomes "longvarchar", and a String with
     * length "255" falls through to the class lookup.
     */
    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute)
    {
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType))
            return mappedType;

        ClassInfo type = attribute.getType();

        if (attribute.isDatatype()) {
            // Without a declared length a String column gets the unbounded longvarchar type rather
            // than varchar.
            if (type == Datatypes.BasicDatatype.String && Strings.isNullOrEmpty(attribute.getLength())) {
                return "longvarchar";
            }
            if (type == Datatypes.BasicDatatype.ByteArray) {
                return "longvarbinary";
            }
            // UUID becomes bare varchar; the "(36)" suffix comes from getParams or
            // getPrimaryKeyDefinitionParams.
            if (type == Datatypes.BasicDatatype.UUID) {
                return "varchar";
            }
        }

        // Reached for all non-datatype attributes and for datatypes not handled above.
        String mappedTypeFromClass = getMappedType(type.getClassName());
        if (!Strings.isNullOrEmpty(mappedTypeFromClass)) {
            return mappedTypeFromClass;
        }
        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s",
                type.getFqn(), entity.getFqn(), attribute.getName()));
    }

    /**
     * Length comes from the resolved key attribute, but nullability from the attribute passed in.
     * A mandatory String key of length "50" gives "(50) not null", and a UUID id gives "(36) not
     * null". A String key without a length gets no parentheses, and many-to-many attributes are
     * always not null.
     */
    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute embeddedPK)
    {
        EntityAttribute pkAttribute = getPrimaryKeyAttribute(embeddedPK);
        String type = pkAttribute.getType().getClassName();
        String length = pkAttribute.getLength();

        String result = "";
        if (Datatypes.BasicDatatype.String.getClassName().equals(type) && !Strings.isNullOrEmpty(length)) {
            result = "(" + length + ")";
        } else if (Datatypes.BasicDatatype.UUID.getClassName().equals(type)) {
            result = "(" + uuidLength + ")";
        }

        if (embeddedPK.isMandatory() || embeddedPK.isId()
                || (embeddedPK.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY))
        {
            result = result + " not null";
        }

        return result;
    }

    /**
     * Ids and reference attributes take the key's suffix, so a reference column gets the same
     * length as the key it points to. Other attributes get a length from their kind, then any
     * decimal parameters, then " not null".
     */
    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean createTable)
    {
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        }

        StringBuilder sb = new StringBuilder();
        if (Datatypes.BasicDatatype.String == attribute.getType() ||
                TextDatatype.INSTANCE.equals(attribute.getType())) {

            // Even with a declared length, getColumnLength may return null, and then no
            // parentheses are written.
            if (!Strings.isNullOrEmpty(attribute.getLength())) {
                Integer length = getColumnLength(entity, attribute);
                if (length != null)
                    sb.append('(').append(length).append(')');
            }
        } else if (Datatypes.BasicDatatype.UUID.equals(attribute.getType()) || attribute.isClass()) {
            sb.append("(").append(uuidLength).append(")");
        } else if (attribute.isEnum() && ((com.telsaria.studio.common.model.Enum) attribute.getType()).getType()
                == com.telsaria.studio.common.model.Enum.Type.String) {
            // String-backed enums use the project-wide enum column length from SettingsFlags
            // instead of a per-attribute length.
            sb.append("(").append(SettingsFlags.getColumnLengthOfEnums(project)).append(")");
        }

        // The parent may append decimal parameters into the same builder, after any length written
        // above.
        processBigDecimalParams(attribute, sb);

        // A mandatory attribute is marked not null only while a table is being created; ids always
        // are, whatever createTable says.
        if ((attribute.isMandatory() && createTable) || attribute.isId()) {
            sb.append(" not null");
        }
        return sb.toString();
    }

    /**
     * Statements dropping foreign keys that reference the table are attached as constraint
     * scripts. "if exists cascade" lets the drop run when the table is absent and also removes
     * dependent objects.
     */
    @Override
    protected DdlScript generateDropTable(DatabaseMetaData meta, String catalog, String tableName)
    {
        ConstraintScript fkScript = generateDropReferencingFKConstraints(meta, catalog, tableName, true);
        List<ConstraintScript> constraintScripts = new ArrayList<>();
        if (fkScript != null)
            constraintScripts.add(fkScript);
        return new DdlScript(String.format("drop table %s if exists cascade ^", wrapTableInQuotesIfNeeded(tableName)), constraintScripts);
    }

    /**
     * The column name is quoted when needed but the table name is used as given. A foreign key
     * found on the column is added as a DROP constraint script beside the drop statement.
     */
    @Override
    public DdlScript generateDropColumn(String tableName, String columnName)
    {
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(columnName)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }
        String dropColumnStatement = String.format("alter table %s drop column %s cascade ^", tableName, wrapColumnInQuotesIfNeeded(columnName));
        String referenceName = findForeignKeyName(tableName, columnName);
        if (referenceName == null) {
            return new DdlScript(dropColumnStatement);
        } else {
            return new DdlScript(dropColumnStatement,
                    new ConstraintScript(DdlGenerator.ScriptAction.DROP, getDropConstraintStatement(tableName, referenceName)));
        }
    }

    /**
     * Opens its own connection through the inherited dbManager and reads imported keys for the
     * table in the project schema, comparing names after SchemaNames.toDbName. A row is returned
     * only if its foreign key column matches and both its referencing and referenced tables equal
     * the given table. Null metadata values become "" and never match. A failure reading keys
     * yields null; a failure opening the connection raises RuntimeException.
     */
    @Nullable
    private String findForeignKeyName(String tableName, String columnName)
    {
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String schema = SchemaNames.getSchema(project);
            try (ResultSet rs = metaData.getImportedKeys(metaData.getConnection().getCatalog(),
                    schema, SchemaNames.toDbName(project, tableName)))
            {
                while (rs.next()) {
                    if (!StringUtils.defaultString(rs.getString("FKCOLUMN_NAME"))
                            .equals(SchemaNames.toDbName(project, columnName)))
                    {
                        continue;
                    }
                    if (!StringUtils.defaultString(rs.getString("PKTABLE_NAME"))
                            .equals(SchemaNames.toDbName(project, tableName)))
                    {
                        continue;
                    }
                    if (!StringUtils.defaultString(rs.getString("FKTABLE_NAME"))
                            .equals(SchemaNames.toDbName(project, tableName)))
                    {
                        continue;
                    }
                    // The first matching row decides; any further matches are ignored.
                    return rs.getString("FK_NAME");
                }
                return null;
            } catch (SQLException e) {
                // imported keys could not be read: treat as no foreign key
                return null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }
    }

    /**
     * Leaves out names that start with "SYS_" in any case, the prefix HSQLDB gives its own
     * generated indexes. For example, "SYS_IDX_46" is dropped from the list and "IDX_NAME" is
     * kept.
     */
    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData meta, String catalog, String tableName, @Nullable String columnName)
    {
        return super.getDropColumnIndexNames(meta, catalog, tableName, columnName).stream()
                .filter(indexName -> !StringUtils.startsWithIgnoreCase(indexName, "SYS_"))
                .collect(Collectors.toList());
    }


    /**
     * Requires the entity to have a table, otherwise Assert fails. For a non-embedded attribute it
     * writes one "alter table ... add column ..." statement plus whatever
     * processScriptAddingMandatoryColumn adds. A non-empty tableName is upper-cased for
     * getColumnDefinition and also handed on as the column name. An embedded attribute only logs a
     * warning and returns "".
     */
    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, String tableName)
    {
        Assert.notNull(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder buf = new StringBuilder();
        // we create not null column only for mandatory reference attributes
        if (!attribute.isEmbedded()) {
            boolean makeNotNull = attribute.isMandatory() && attribute.isClass();
            if (!Strings.isNullOrEmpty(tableName))
                buf.append(
                        String.format("alter table %s add column %s ^",
                                entity.getDdlManipulationTable(),
                                getColumnDefinition(entity, attribute, tableName.toUpperCase(), makeNotNull)
                        )
                );
            else
                buf.append(
                        String.format("alter table %s add column %s ^",
                                entity.getDdlManipulationTable(),
                                getColumnDefinition(entity, attribute, makeNotNull)
                        )
                );

            // The name passed on is tableName when given, otherwise the attribute's DDL column, so
            // follow-up statements target the column just added.
            processScriptAddingMandatoryColumn(buf, entity, attribute, StringUtils.isBlank(tableName) ? attribute.getDdlManipulationColumn() : tableName);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }
        return buf.toString();
    }

    /**
     * A null or zero length is accepted only for String, which then gets the type without
     * parentheses; any other type throws IllegalArgumentException. Length 100 with "varchar" gives
     * "alter table T alter column C set data type varchar(100) ^".
     */
    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String sqlType, String columnName)
    {
        Integer length = getColumnLength(entity, attribute);
        String column = getColumnName(attribute, columnName);
        if (length == null || length == 0) {
            if (Datatypes.BasicDatatype.String.equals(attribute.getType()))
                return String.format("alter table %s alter column %s set data type %s ^",
                        entity.getDdlManipulationTable(),
                        column,
                        sqlType);
            else
                throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s",
                        sqlType,
                        length));
        }

        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                entity.getDdlManipulationTable(),
                column,
                sqlType,
                length);
    }

    /**
     * Precision and scale in the parentheses come from getDecimalParams for this entity and
     * attribute.
     */
    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String sqlType, String fieldName)
    {
        return String.format("alter table %s alter column %s set data type %s(%s) ^",
                entity.getDdlManipulationTable(),
                getColumnName(attribute, fieldName),
                sqlType,
                getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String sqlType, String fieldName)
    {
        return String.format("alter table %s alter column %s set data type %s ^",
                entity.getDdlManipulationTable(),
                getColumnName(attribute, fieldName),
                sqlType);
    }

    /**
     * fieldName is written verbatim, not passed through getColumnName like the type-changing
     * statements above.
     */
    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String fieldName)
    {
        return String.format("alter table %s alter column %s set %s ^",
                entity.getDdlManipulationTable(),
                fieldName,
                attribute.isMandatory() ? "not null" : "null");
    }

    /**
     * sqlType is not used: the "set null" or "set not null" form needs only table and column
     * names.
     */
    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String sqlType, boolean isNotNull)
    {
        return String.format("alter table %s alter column %s set %s ^",
                tableName,
                columnName,
                isNotNull ? "not null" : "null");
    }

    /**
     * Expects a datatype label; an unknown label returns null.
     */
    @Override
    public String getDefaultValue(String type)
    {
        return defaultValues.get(type);
    }

    /**
     * Ends in "^\n", with a newline that other statements here do not have.
     */
    @Override
    public String generateRenameTable(String oldName, String newName)
    {
        return String.format("alter table %s rename to %s ^\n", oldName, newName);
    }


    @Override
    public String generateRenameColumn(String table, String oldName, String newName)
    {
        return String.format("alter table %s alter column %s rename to %s ^\n", table, oldName, newName);
    }

    /**
     * Only BigDecimal attributes can differ. A scale of 128 from the database with precision 0 on
     * the attribute counts as unchanged. So 2 against 2 gives false, 128 against 0 gives false,
     * and 4 against 2 gives true.
     */
    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int sqlTypeScale, String sqlType)
    {
        return attribute.getType() == Datatypes.BasicDatatype.BigDecimal &&
                sqlTypeScale != attribute.getPrecision() && !(sqlTypeScale == 128 && attribute.getPrecision() == 0);
    }

    /**
     * First normalises the reported database type, then checks whether ormType shares its synonym
     * group. A varchar of length 16777216 becomes "longvarchar". A Boolean stored as bit(8)
     * becomes "bit(8)", which is in no group, so it counts as changed. An "integer" column with
     * ormType "int" counts as unchanged.
     */
    @Override
    public boolean typeChanged(EntityAttribute attribute, String sqlType, String ormType, int colLength)
    {
        if ("varbinary".equals(sqlType) && (colLength == longVarbinaryLength))
            sqlType = "longvarbinary";
        if ("varchar".equals(sqlType) && (colLength == longVarcharLength))
            sqlType = "longvarchar";
        if (attribute.getType() == Datatypes.BasicDatatype.Boolean && "bit".equals(sqlType) && colLength > 1)
            sqlType = sqlType + "(" + colLength + ")";
        return !getSqlTypeSynonyms(sqlType).contains(ormType);
    }

    /**
     * The argument is ignored; every varchar type has the same maximum.
     */
    @Override
    public Integer getMaxVarcharLength(String varcharType)
    {
        return longVarcharLength;
    }

    /**
     * A type absent from convertibleTypes has no allowed conversions, so it returns false.
     */
    @Override
    protected boolean isConvertibleType(String dbType, String dbTypeNew)
    {
        List<String> goodTypes = convertibleTypes.get(dbType);
        return goodTypes != null && goodTypes.contains(dbTypeNew);
    }

    /**
     * Ends with ";" rather than " ^". For example, ("SEQ_X", 1, 1) gives "create sequence SEQ_X as
     * bigint start with 1 increment by 1;".
     */
    @Override
    public String generateSequence(String name, long startValue, long increment)
    {
        return "create sequence " + name + " as bigint start with " + startValue + " increment by " + increment + ";";
    }

    /**
     * The name is upper-cased because HSQLDB stores unquoted identifiers in upper case. It is
     * placed inside the quoted literal as given, and the query returns one row only when the
     * sequence exists.
     */
    @Override
    public String sequenceExistsSql(String name)
    {
        return "select top 1 SEQUENCE_NAME from INFORMATION_SCHEMA.SYSTEM_SEQUENCES where SEQUENCE_NAME = '" + name.toUpperCase() + "' ;";
    }

    /**
     * Upper-cases the name so it matches the form checked by sequenceExistsSql.
     */
    @Override
    public String deleteSequenceSql(String name)
    {
        return "drop sequence " + (name != null ? name.toUpperCase() : null) + " ;";
    }

    @Override
    public DbDialect getDbDialect()
    {
        return dbDialect;
    }

    /**
     * "by default" identity still accepts explicit values on insert; generated values start at 1.
     */
    @Override
    protected String getLongIdentityType()
    {
        return "bigint generated by default as identity(start with 1)";
    }

    @Override
    protected String getIntegerIdentityType()
    {
        return "int generated by default as identity(start with 1)";
    }

    /**
     * Lower-case names written without length or precision; matching against them is
     * case-sensitive.
     */
    @Override
    public Collection<String> getNoParameterTypes()
    {
        return Arrays.asList("boolean",
                "int",
                "integer",
                "identity",
                "bigint",
                "long",
                "double precision",
                "double",
                "real",
                "float",
                "datetime",
                "timestamp",
                "date",
                "time",
                "longvarchar",
                "longvarbinary"
        );
    }

    @Override
    protected boolean isDeleteTsNeededIndex(Entity entity)
    {
        return false;
    }

    static {
        // Runs once when the class loads, so every static table is filled and made unmodifiable
        // before any instance uses it.
        convertibleTypes = Collections.unmodifiableMap(convertibleTypesMap());

        // The "Date" and "Time" keys are plain strings rather than datatype class names.
        javaTypes = Collections.unmodifiableMap(
                toMap(Datatypes.BasicDatatype.Boolean.getClassName(), "boolean",
                        Datatypes.BasicDatatype.ByteArray.getClassName(), "varbinary",
                        TextDatatype.INSTANCE.getClassName(), "char",
                        "Date", "timestamp",
                        "Time", "time",
                        Datatypes.BasicDatatype.BigDecimal.getClassName(), "decimal",
                        Datatypes.BasicDatatype.Double.getClassName(), "double precision",
                        Datatypes.BasicDatatype.Integer.getClassName(), "integer",
                        Datatypes.BasicDatatype.Long.getClassName(), "bigint",
                        Datatypes.BasicDatatype.String.getClassName(), "varchar",
                        Datatypes.BasicDatatype.UUID.getClassName(), "varchar(36)"));

        // Keyed by upper-case type names, with lower-case SQL spellings as values.
        temporalTypes = Collections.unmodifiableMap(
                toMap("DATE", "date",
                        "TIME", "time",
                        "TIMESTAMP", "timestamp"));

        defaultValues = Collections.unmodifiableMap(
                toMap(Datatypes.BasicDatatype.Boolean.getLabel(), "false",
                        Datatypes.BasicDatatype.ByteArray.getLabel(), "''",
                        Datatypes.BasicDatatype.Date.getLabel(), "current_date",
                        Datatypes.BasicDatatype.DateTime.getLabel(), "current_timestamp",
                        Datatypes.BasicDatatype.BigDecimal.getLabel(), "0",
                        Datatypes.BasicDatatype.Double.getLabel(), "0",
                        Datatypes.BasicDatatype.Integer.getLabel(), "0",
                        Datatypes.BasicDatatype.Long.getLabel(), "0",
                        Datatypes.BasicDatatype.String.getLabel(), "''",
                        Datatypes.BasicDatatype.Time.getLabel(), "current_time",
                        Datatypes.BasicDatatype.UUID.getLabel(), "'00000000-0000-0000-0000-000000000000'"));

        // The longvarchar and longvarbinary groups let typeChanged match the names it produces
        // when normalising long columns.
        sqlTypeSynonymGroups = Arrays.asList(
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
     * All collaborators go to AbstractDdlGenerator; fields used above, such as project, dbManager
     * and log, are inherited from it.
     */
    public HsqlDdlGenerator(Project project, SchemaNames schemaNames, EntitySchemaHelper entitySchemaHelper,
                            JavaParser javaParser,
                            DdlLoader databaseMetadataLoader,
                            StudioSettingsStore studioSettingsStore,
                            EventHub eventHub,
                            Messages messages,
                            FunctionalityManager functionality)
    {
        super(project, schemaNames, entitySchemaHelper, javaParser, databaseMetadataLoader, studioSettingsStore,
                eventHub, messages, functionality);
    }


}
