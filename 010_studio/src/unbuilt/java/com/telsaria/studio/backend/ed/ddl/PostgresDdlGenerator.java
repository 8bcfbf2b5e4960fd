/*
 * Produces PostgreSQL DDL text for entity schema changes: column types and parameters, added,
 * dropped and renamed tables and columns, type and nullability changes, soft-deletion unique
 * indexes, sequences, and an init script that defines newid(). Most statements are format strings
 * ending in the '^' delimiter, and the methods override or fill in hooks of the base generator.
 * Lookup tables built once in the static block map Java datatypes, temporal kinds and datatype
 * labels to SQL, and group SQL type names into synonym sets that drive type-change detection.
 * Known constraint names are kept in a per-instance set that callers fill and clear, with an
 * optional database query as fallback.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper.IdType;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.m.SettingsFlags;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.functionality.FunctionalityManager;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.TemporalType;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TextDatatype;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresDdlGenerator extends AbstractDdlGenerator {
    /**
     * PostgreSQL's default limit on identifier length; getIdentifierMaxLength reports it.
     */
    public static final int MAX_IDENTIFIER_LENGTH = 63;
    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Java class name to SQL type name, keyed by the getClassName() values listed in the static
     * block.
     */
    private static final Map<String, String> javaTypes;
    /**
     * Temporal type id to SQL type: DATE to date, TIME to time, TIMESTAMP to timestamp.
     */
    private static final Map<String, String> temporalTypes;
    /**
     * Attribute SQL type to the database types it counts as convertible from, read by
     * isConvertibleType.
     */
    private static final Map<String, List<String>> convertibleTypes;
    /**
     * Datatype label to a SQL default expression, read by getDefaultValue.
     */
    private static final Map<String, String> defaultValues;
    /**
     * In precisionChanged, a database precision above this value counts as a change only when the
     * attribute declares a nonzero precision.
     */
    private static final int bigDecimalPrecisionLimit = 1000;
    /**
     * Ordered synonym groups; getSqlTypeSynonyms returns the first group that contains the asked
     * type.
     */
    private static final List<List<String>> sqlTypeSynonymGroups;
    private static final DbDialect dbDialect = new PostgresDbDialect();
    /**
     * Constraint names treated as already existing; constraintExists checks this set before it
     * queries the database.
     */
    private Set<String> existingConstraints = new HashSet();

    /**
     * Example: for attribute type "bigint", a database column of "int4" or "smallint" is
     * convertible.
     */
    private static Map<String, List<String>> createConvertibleTypes() {
        Map<String, List<String>> types = new HashMap();
        types.put("text", Arrays.asList("varchar", "character varying"));
        types.put("bigint", Arrays.asList("int4", "integer", "int", "int2", "smallint"));
        return types;
    }

    public PostgresDdlGenerator(Project project, SchemaNames schemaNames, EntitySchemaHelper entitySchemaHelper, JavaParser javaParser, DdlLoader ddlLoader, StudioSettingsStore settingsStore, EventHub eventHub, Messages messages, FunctionalityManager functionalityManager) {
        super(project, schemaNames, entitySchemaHelper, javaParser, ddlLoader, settingsStore, eventHub, messages, functionalityManager);
    }

    /**
     * Reads the arguments as key, value, key, value; a later duplicate key overwrites an earlier
     * one, and an odd count fails with an index error on the last key.
     */
    private static Map<String, String> toMap(String... args) {
        Map<String, String> map = new HashMap();

        for(int i = 0; i < args.length; i += 2) {
            map.put(args[i], args[i + 1]);
        }

        return map;
    }

    /**
     * Tries the base mapping first; if it is blank, a plain String with no length becomes "text",
     * otherwise the type's class name is mapped, and an exception naming the type, entity and
     * attribute is thrown when nothing matches.
     */
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        } else {
            ClassInfo type = attribute.getType();
            // A String with length "255" skips this branch and goes to the class-name mapping.
            if (attribute.isDatatype() && type == Datatypes.BasicDatatype.String && com.google.common.base.Strings.isNullOrEmpty(attribute.getLength())) {
                return "text";
            } else {
                String classMappedType = this.getMappedType(type.getClassName());
                if (!com.google.common.base.Strings.isNullOrEmpty(classMappedType)) {
                    return classMappedType;
                } else {
                    throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s", type.getFqn(), entity.getFqn(), attribute.getName()));
                }
            }
        }
    }

    public Map<String, String> getJavaTypes() {
        return javaTypes;
    }

    /**
     * Other database types, and single-bit columns, are left to the base class.
     */
    @Nullable
    public BasicDatatype getJavaType(String dbType, int length, int precision, boolean scale) {
        // bit(n) with n > 1 is a bit string, not a boolean
        if ("bit".equals(dbType) && length > 1) {
            return null;
        } else {
            return super.getJavaType(dbType, length, precision, scale);
        }
    }

    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    /**
     * PostgreSQL declares no types here as automatically generated.
     */
    public List<String> getAutomaticallyGeneratedTypes() {
        return Collections.emptyList();
    }

    /**
     * Identifiers and reference attributes get primary-key parameters; others get a suffix such as
     * "(50)" for a String of length 50, a fixed width for string enums, decimal parameters, and "
     * not null" only for mandatory attributes when isFkConstraint is true.
     */
    protected String getParams(Entity entity, EntityAttribute attribute, boolean isFkConstraint) {
        if (!attribute.isId() && !attribute.isClass()) {
            StringBuilder sb = new StringBuilder();
            if (BasicDatatype.String == attribute.getType() || TextDatatype.INSTANCE.equals(attribute.getType())) {
                if (!com.google.common.base.Strings.isNullOrEmpty(attribute.getLength())) {
                    // The declared length is resolved through getColumnLength, and nothing is
                    // appended if that yields null.
                    Integer columnLength = this.getColumnLength(entity, attribute);
                    if (columnLength != null) {
                        sb.append('(').append(columnLength).append(')');
                    }
                }
            } else if (attribute.isEnum() && ((Enum) attribute.getType()).getType() == Enum.Type.String) {
                // Enums stored as strings get the column width set in the project settings.
                sb.append("(").append(SettingsFlags.getColumnLengthOfEnums(this.project)).append(")");
            }

            // Decimal parameters are appended to the same builder, after any length.
            this.processBigDecimalParams(attribute, sb);
            if (attribute.isMandatory() && !attribute.isId() && isFkConstraint) {
                sb.append(" not null");
            }

            return sb.toString();
        } else {
            return this.getPrimaryKeyDefinitionParams(attribute);
        }
    }

    /**
     * A partial unique index: rows with a non-null DELETE_TS are left out, so soft-deleted rows do
     * not block new ones with the same key. Example: table T, index IX, columns A and B give
     * "create unique index IX on T (A, B) where DELETE_TS is null ^"; null column names are
     * skipped.
     */
    protected String generateUniqueIndexForSoftDeletion(String tableName, String tail2, LinkedHashSet<String> indexCols) {
        String indexColumnsJoined = Joiner.on(", ").skipNulls().join(indexCols);
        return String.format("create unique index %s on %s (%s) where %s is null ^", tail2, tableName, indexColumnsJoined, "DELETE_TS");
    }

    /**
     * PostgreSQL accepts WHERE clauses on indexes, as generateUniqueIndexForSoftDeletion produces.
     */
    protected boolean isPartialIndexSupported() {
        return true;
    }

    /**
     * The metadata and sequence filter are not read; "if exists" makes the drop a no-op for a
     * missing table, and cascade also drops objects that depend on it.
     */
    protected DdlScript generateDropTable(DatabaseMetaData metaData, String sequenceFilter, String tableName) {
        return new DdlScript(String.format("drop table if exists %s cascade ^", this.wrapTableInQuotesIfNeeded(tableName)));
    }

    /**
     * Only the column name goes through quoting; the table name is used as given.
     */
    public DdlScript generateDropColumn(String tableName, String columnName) {
        return new DdlScript(String.format("alter table %s drop column %s cascade ^", tableName, this.wrapColumnInQuotesIfNeeded(columnName)));
    }

    /**
     * Embedded attributes produce an empty string and a warning; an explicit column name is
     * upper-cased before use, and the same name is passed on so any follow-up script for a
     * mandatory column targets the column just added.
     */
    protected String generateAddColumn(Entity entity, EntityAttribute attr, @Nullable String explicitColumnName) {
        // Fails at once when the entity has no table.
        Assert.notNull(entity.getTable(),"Table not found for " + entity.getFqn());
        StringBuilder sb = new StringBuilder();
        if (!attr.isEmbedded()) {
            // Mandatory references need a default value in their definition.
            boolean defaultValueRequired = attr.isMandatory() && attr.isClass();
            String columnDefinition;
            if (StringUtils.isBlank(explicitColumnName)) {
                columnDefinition = this.getColumnDefinition(entity, attr, defaultValueRequired);
            } else {
                columnDefinition = this.getColumnDefinition(entity, attr, EntitySchemaHelper.toUpperIdentifier(explicitColumnName), defaultValueRequired);
            }

            sb.append(String.format("alter table %s add column %s ^", entity.getDdlManipulationTable(), columnDefinition));
            this.processScriptAddingMandatoryColumn(sb, entity, attr, StringUtils.isBlank(explicitColumnName) ? attr.getDdlManipulationColumn() : explicitColumnName);
        } else {
            this.logger.warn("Tried to generate add column statement for embedded entity");
        }

        return sb.toString();
    }

    /**
     * Linear search over the groups; an unknown type yields an empty list. Example: "int8" returns
     * the group bigint, int8, bigserial, serial8, which is the shared static list itself.
     */
    public Collection<String> getSqlTypeSynonyms(String t) {
        Iterator iterator = sqlTypeSynonymGroups.iterator();

        Collection group;
        do {
            if (!iterator.hasNext()) {
                return Collections.emptyList();
            }

            group = (Collection)iterator.next();
        } while(!group.contains(t));

        return group;
    }

    /**
     * A non-zero length gives "type(length)", e.g. "set data type varchar(100)"; a String with no
     * length gives the bare type; any other attribute without a length throws.
     */
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String sqlType, String columnName) {
        Integer length = this.getColumnLength(entity, attribute);
        String actualColumnName = this.getColumnName(attribute, columnName);
        if (length != null && length != 0) {
            return String.format("alter table %s alter column %s set data type %s(%s) ^", entity.getDdlManipulationTable(), actualColumnName, sqlType, length);
        } else if (BasicDatatype.String.equals(attribute.getType())) {
            return String.format("alter table %s alter column %s set data type %s ^", entity.getDdlManipulationTable(), actualColumnName, sqlType);
        } else {
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", sqlType, length));
        }
    }

    /**
     * Precision and scale come from getDecimalParams and go in parentheses after the type.
     */
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String sqlType, String columnName) {
        return String.format("alter table %s alter column %s set data type %s(%s) ^", entity.getDdlManipulationTable(), this.getColumnName(attribute, columnName), sqlType, this.getDecimalParams(entity, attribute));
    }

    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String sqlType, String columnName) {
        return String.format("alter table %s alter column %s set data type %s ^", entity.getDdlManipulationTable(), this.getColumnName(attribute, columnName), sqlType);
    }

    /**
     * Sets NOT NULL when the attribute is mandatory and drops it otherwise.
     */
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attr, String columnName) {
        return String.format("alter table %s alter column %s %s not null ^", entity.getDdlManipulationTable(), columnName, attr.isMandatory() ? "set" : "drop");
    }

    /**
     * PostgreSQL changes nullability on the column itself, so the statement is built from the
     * table, column and flag.
     */
    protected String generateAlterColumnMandatory(String tableName, String columnName, String constraintName, boolean isMandatory) {
        return String.format("alter table %s alter column %s %s not null ^", tableName, columnName, isMandatory ? "set" : "drop");
    }

    /**
     * Null for labels not in the map; the Boolean label gives "false".
     */
    public String getDefaultValue(String property) {
        return (String)defaultValues.get(property);
    }

    public String generateRenameTable(String oldName, String newName) {
        return String.format("alter table %s rename to %s ^\n", oldName, newName);
    }

    public String generateRenameColumn(String tableName, String oldColumnName, String newColumnName) {
        return String.format("alter table %s rename column %s to %s ^\n", tableName, oldColumnName, newColumnName);
    }

    /**
     * Only BigDecimal attributes can change precision. Example: attribute precision 0 against
     * database precision 2000 is no change, while against 10 it is a change.
     */
    protected boolean precisionChanged(EntityAttribute attribute, int dbPrecision, String type) {
        return attribute.getType() == BasicDatatype.BigDecimal && attribute.getPrecision() != dbPrecision && (dbPrecision <= bigDecimalPrecisionLimit || attribute.getPrecision() != 0);
    }

    /**
     * Returns true when the database type must be altered to reach newType. The explicit
     * text/varchar cases return true even though both names share one synonym group, which the
     * final check would treat as unchanged.
     */
    public boolean typeChanged(EntityAttribute attribute, String currentType, String newType, int length) {
        // a multi-bit column is not a boolean, so compare it with its length
        if (attribute.getType() == BasicDatatype.Boolean && "bit".equals(currentType) && length > 1) {
            currentType = currentType + "(" + length + ")";
        }

        if ("text".endsWith(currentType)) {
            if ("varchar".equals(newType)) {
                return true;
            }
        } else if (("varchar".equals(currentType) || "character varying".equals(currentType)) && "text".equals(newType)) {
            return true;
        }

        // A fixed-width char column with length above 1 is not reported as changed when the new
        // type is varchar.
        if (Arrays.asList("char", "bpchar", "character").contains(currentType) && "varchar".equals(newType) && length > 1) {
            return false;
        }

        // Without base projects, a reference to an entity whose parent uses LONG_IDENTITY ids is
        // not flagged when the column is an int-family type and bigint is expected.
        if (!ProjectUtils.hasBaseProjects(this.project.getBaseProjectsGroup()) && attribute.getType() instanceof Entity) {
            Entity refEntity = ((Entity)attribute.getType()).getParent();
            if (refEntity != null && IdTypeHelper.getIdType(refEntity) == IdType.LONG_IDENTITY && "bigint".equals(newType) && this.getSqlTypeSynonyms("int").contains(currentType)) {
                return false;
            }
        }

        // Otherwise the type changed unless newType is in currentType's synonym group; an unknown
        // currentType has no group, so it always counts as changed. Example: "int4" to "serial" is
        // no change.
        return !this.getSqlTypeSynonyms(currentType).contains(newType);
    }

    /**
     * Null-safe lookup: ("int4", "bigint") is true, but ("bigint", "int4") is false because "int4"
     * has no entry.
     */
    protected boolean isConvertibleType(String dbType, String attributeType) {
        List<String> types = (List)convertibleTypes.get(attributeType);
        return null != types && types.contains(dbType);
    }

    /**
     * The name is lower-cased and the statement ends with ';' rather than '^'. Example: ("SEQ_A",
     * 1, 1) gives "create sequence seq_a increment by 1 start with 1 minvalue 0;".
     */
    public String generateSequence(String name, long initialValue, long allocationSize) {
        return "create sequence " + name.toLowerCase() + " increment by " + allocationSize + " start with " + initialValue + " minvalue 0;";
    }

    /**
     * relkind 'S' selects sequences in pg_class; the name is lower-cased because PostgreSQL folds
     * unquoted names to lower case.
     */
    public String sequenceExistsSql(String name) {
        return "select relname from pg_class where relkind = 'S' and relname = '" + name.toLowerCase() + "' ;";
    }

    public String deleteSequenceSql(String name) {
        return "drop sequence " + name.toLowerCase() + " ;";
    }

    public DbDialect getDbDialect() {
        return dbDialect;
    }

    /**
     * Identity columns use PostgreSQL's auto-incrementing serial types: bigserial for long ids,
     * serial for integer ids.
     */
    protected String getLongIdentityType() {
        return "bigserial";
    }

    protected String getIntegerIdentityType() {
        return "serial";
    }

    protected int getIdentifierMaxLength() {
        return MAX_IDENTIFIER_LENGTH;
    }

    /**
     * The add, remove and clear methods below maintain the local set that constraintExists reads.
     */
    public void clearExistingConstraints() {
        this.existingConstraints.clear();
    }

    public void removeExistingConstraint(String name) {
        this.existingConstraints.remove(name);
    }

    public void addExistingConstraint(String name) {
        this.existingConstraints.add(name);
    }

    /**
     * Checks the local set first; with checkDb false an unknown name is reported absent. Otherwise
     * information_schema is queried with the lower-cased name, and the result is not added to the
     * set.
     */
    protected boolean constraintExists(String name, boolean checkDb) {
        if (this.existingConstraints.contains(name)) {
            return true;
        } else if (!checkDb) {
            return false;
        } else {
            // not known locally: look the constraint up in the database
            try {
                Connection conn = this.dbManager.getConnection();

                boolean exists;
                try {
                    PreparedStatement statement = conn.prepareStatement("select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where CONSTRAINT_NAME = ?");
                    statement.setString(1, name.toLowerCase());
                    ResultSet resultSet = statement.executeQuery();
                    // Any matching row means the constraint exists.
                    exists = resultSet.next();
                } catch (Throwable error) {
                    // On failure the connection is still closed, and a close error is attached to
                    // the original error as suppressed.
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    }

                    throw error;
                }

                if (conn != null) {
                    conn.close();
                }

                return exists;
            } catch (Exception e) {
                this.logger.warn("Can not check existence of constraint \"" + name + "\": " + e);
                return false;
            }
        }
    }

    /**
     * The arguments are not read and the script is always returned; newid() is the UUID default
     * expression listed in defaultValues.
     */
    @Nullable
    public String generateImportInitScript(DatabaseMetaData dbMeta, DbProperties dbProps) {
        return "-- Create newid() function\ncreate extension if not exists  \"uuid-ossp\"^\n\ncreate or replace function newid() returns uuid\nas 'select uuid_generate_v1();'\nlanguage sql^\n";
    }

    /**
     * SQL types written without a size or precision in parentheses.
     */
    public Collection<String> getNoParameterTypes() {
        return Arrays.asList("boolean", "bool", "timestamp", "timestamptz", "timestamp with time zone", "double precision", "float8", "real", "float4", "money", "int4", "integer", "int", "int2", "smallint", "serial", "serial4", "smallserial", "serial2", "bigint", "int8", "bigserial", "serial8", "uuid", "time", "text", "timetz", "time with time zone", "date");
    }

    static {
        // Every table is wrapped as unmodifiable, so the static contents cannot change after class
        // load.
        convertibleTypes = Collections.unmodifiableMap(createConvertibleTypes());
        javaTypes = Collections.unmodifiableMap(toMap(BasicDatatype.Boolean.getClassName(), "boolean", BasicDatatype.ByteArray.getClassName(), "bytea", TextDatatype.INSTANCE.getClassName(), "char", BasicDatatype.Date.getClassName(), "timestamp", BasicDatatype.BigDecimal.getClassName(), "decimal", BasicDatatype.Double.getClassName(), "double precision", BasicDatatype.Integer.getClassName(), "integer", BasicDatatype.Long.getClassName(), "bigint", BasicDatatype.String.getClassName(), "varchar", BasicDatatype.UUID.getClassName(), "uuid"));
        // "bit" shares the boolean group, which is why getJavaType and typeChanged handle
        // multi-bit columns separately.
        sqlTypeSynonymGroups = Arrays.asList(Arrays.asList("boolean", "bool", "bit"), Arrays.asList("bytea"), Arrays.asList("character", "char", "bpchar"), Arrays.asList("timestamp", "timestamptz", "timestamp with time zone"), Arrays.asList("decimal", "numeric"), Arrays.asList("double precision", "float8", "real", "float4", "money"), Arrays.asList("int4", "integer", "int", "int2", "smallint", "serial", "serial4", "smallserial", "serial2"), Arrays.asList("bigint", "int8", "bigserial", "serial8"), Arrays.asList("character varying", "varchar", "text"), Arrays.asList("uuid"), Arrays.asList("time", "timez", "time with time zone"), Arrays.asList("date"));
        temporalTypes = Collections.unmodifiableMap(toMap(TemporalType.DATE.getId(), "date", TemporalType.TIME.getId(), "time", TemporalType.TIMESTAMP.getId(), "timestamp"));
        // Defaults are keyed by datatype label, not class name; UUID columns default to newid(),
        // which the init script defines.
        defaultValues = Collections.unmodifiableMap(toMap(BasicDatatype.Boolean.getLabel(), "false", BasicDatatype.ByteArray.getLabel(), "''", BasicDatatype.Date.getLabel(), "current_date", BasicDatatype.DateTime.getLabel(), "current_timestamp", BasicDatatype.BigDecimal.getLabel(), "0", BasicDatatype.Double.getLabel(), "0", BasicDatatype.Integer.getLabel(), "0", BasicDatatype.Long.getLabel(), "0", BasicDatatype.String.getLabel(), "''", BasicDatatype.Time.getLabel(), "current_time", BasicDatatype.UUID.getLabel(), "newid()"));
    }
}
