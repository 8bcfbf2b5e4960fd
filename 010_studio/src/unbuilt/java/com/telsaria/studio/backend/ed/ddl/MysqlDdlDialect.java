/*
 * Generates MySQL DDL text for the shared generator base. It maps entity attributes to column
 * types, builds column parameter suffixes, and writes alter, drop, rename and index statements,
 * most of them ending with a caret. Static tables built once in the initializer drive every type
 * lookup: javaTypes and temporalTypes map model types to SQL, sqlTypeSynonymGroups decides when
 * two SQL type names count as the same, and defaultValues supplies fill-in literals. Some methods
 * open a connection through dbManager and read JDBC metadata to find foreign keys or an existing
 * column's type before writing a statement. Sequences are rows in a SYS_SEQUENCE table, which
 * generateImportInitScript creates when it is absent, together with a newid() function.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper;
import com.telsaria.studio.backend.m.SettingsFlags;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.functionality.FunctionalityManager;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Enum;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableMap;

public class MysqlDdlDialect extends AbstractDdlGenerator {
    /**
     * Keyed by model class name. UUID maps to varchar(32) because newid() strips the four hyphens
     * from MySQL's 36-character uuid(), leaving 32 characters.
     */
    protected static final Map<String, String> javaTypes;
    /**
     * Keyed by temporal kind. TIME and TIMESTAMP carry fractional precision 3, which is
     * millisecond resolution.
     */
    protected static final Map<String, String> temporalTypes;
    /**
     * A type name may sit in more than one group, and getSqlTypeSynonyms merges every group that
     * contains it.
     */
    protected static final List<List<String>> sqlTypeSynonymGroups;
    /**
     * Keyed by datatype label, not by class name as javaTypes is, so getDefaultValue must be given
     * a label.
     */
    protected static final Map<String, String> defaultValues;
    /**
     * Maps a source SQL type to the target types isConvertibleType accepts. The only entry allows
     * varchar to longtext.
     */
    protected static final Map<String, List<String>> convertibleTypes;
    /**
     * Returned by getMaxVarcharLength for types without a fixed ceiling. It is not final, so any
     * code in the package or a subclass can reassign it.
     */
    protected static Integer unlimitedVarcharLength = Integer.MAX_VALUE;
    /**
     * Width of UUID and reference columns and of the newid() return type. getJavaType also uses it
     * to read a strict varchar(32) back as UUID.
     */
    protected static final int idColumnLength = 32;

    /**
     * One static instance is returned by getDbDialect to every generator.
     */
    private static final DbDialect dialect = new MysqlDbDialect();

    static {
        convertibleTypes = unmodifiableMap(convertibleTypeMap());
        javaTypes = unmodifiableMap(pairsToMap(BasicDatatype.Boolean.getClassName(), "boolean", BasicDatatype.ByteArray.getClassName(), "longblob", TextDatatype.INSTANCE.getClassName(), "char", BasicDatatype.Date.getClassName(), "datetime", BasicDatatype.BigDecimal.getClassName(), "decimal", BasicDatatype.Double.getClassName(), "double precision", BasicDatatype.Integer.getClassName(), "integer", BasicDatatype.Long.getClassName(), "bigint", BasicDatatype.String.getClassName(), "varchar", BasicDatatype.UUID.getClassName(), "varchar(" + idColumnLength + ")"));
        temporalTypes = unmodifiableMap(pairsToMap("DATE", "date", "TIME", "time(3)", "TIMESTAMP", "datetime(3)"));
        defaultValues = unmodifiableMap(pairsToMap(BasicDatatype.Boolean.getLabel(), "false", BasicDatatype.ByteArray.getLabel(), "''", BasicDatatype.Date.getLabel(), "current_date", BasicDatatype.DateTime.getLabel(), "current_timestamp", BasicDatatype.BigDecimal.getLabel(), "0", BasicDatatype.Double.getLabel(), "0", BasicDatatype.Integer.getLabel(), "0", BasicDatatype.Long.getLabel(), "0", BasicDatatype.String.getLabel(), "''", BasicDatatype.Time.getLabel(), "current_time", BasicDatatype.UUID.getLabel(), "newid()"));
        sqlTypeSynonymGroups = Arrays.asList(
                asList("boolean", "bit", "tinyint(1)"),
                asList("longblob", "binary", "varbinary", "tinyblob", "blob", "mediumblob"),
                asList("varchar", "char", "longtext", "tinytext", "text", "mediumtext", "nvarchar", "national varchar"),
                asList("datetime", "datetime(1)", "datetime(2)", "datetime(3)", "datetime(4)", "datetime(5)", "datetime(6)", "timestamp"),
                asList("decimal", "numeric", "fixed"),
                asList("double precision", "double", "real", "float"),
                asList("int", "tinyint", "smallint", "integer", "mediumint", "int unsigned", "tinyint unsigned","smallint unsigned","integer unsigned","mediumint unsigned"),
                asList("bigint"),
                asList("date"),
                asList("time", "time(1)", "time(2)", "time(3)", "time(4)", "time(5)", "time(6)"),
                asList("datetime", "timestamp")

        );
    }

    /**
     * Reads the arguments as key, value, key, value. An odd count fails with
     * ArrayIndexOutOfBoundsException at values[i + 1], and a repeated key keeps its last value.
     */
    private static Map<String, String> pairsToMap(String... values) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            map.put(values[i], values[i + 1]);
        }
        return map;
    }

    /**
     * Builds a mutable map that the static initializer then wraps as unmodifiable.
     */
    private static Map<String, List<String>> convertibleTypeMap() {
        Map<String, List<String>> result = new HashMap<>();
        result.put("varchar", Arrays.asList("longtext"));
        return result;
    }

    public MysqlDdlDialect(Project project, SchemaNames schemaNames, EntitySchemaHelper entitySchemaHelper,
                           JavaParser javaParser,
                           DdlLoader ddlLoader,
                           StudioSettingsStore settingsStore,
                           EventHub eventHub,
                           Messages messages,
                           FunctionalityManager functionalityManager) {
        super(project, schemaNames, entitySchemaHelper, javaParser, ddlLoader, settingsStore, eventHub, messages, functionalityManager);
    }

    @Override
    public String generateSequence(String name, long actualElement, long sequenceInc) {
        return "insert into SYS_SEQUENCE (NAME, CURR_VALUE, INCREMENT) values ('" + name + "', " + actualElement + ", " + sequenceInc + ");";
    }

    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute attribute) {
        EntityAttribute embeddedId = getPrimaryKeyAttribute(attribute);
        String type = embeddedId.getType().getClassName();

        if (type.equals(BasicDatatype.UUID.getClassName())) {
            return "varchar";
        }

        return javaTypes.get(type);
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        Set<String> result = new HashSet<>();
        for (Collection<String> group : sqlTypeSynonymGroups) {
            if (group.contains(sqlType)) {
                result.addAll(group);
            }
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
    public String getMappedType(Entity entity, EntityAttribute attr) {
        String mappedType = super.getMappedType(entity, attr);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        ClassInfo parameterInfo = attr.getType();

        if (attr.isDatatype()) {
            if (parameterInfo == BasicDatatype.Date)
                return "datetime(3)";
            if (parameterInfo == BasicDatatype.String && Strings.isNullOrEmpty(attr.getLength())) {
                return "longtext";
            }
            if (parameterInfo == BasicDatatype.ByteArray) {
                return "longblob";
            }
            if (parameterInfo == BasicDatatype.UUID) {
                return "varchar";
            }
        }
        // Last resort is the class-name lookup. If it is empty, a RuntimeException names the type,
        // entity and attribute.
        String resultType = getMappedType(parameterInfo.getClassName());

        if (!Strings.isNullOrEmpty(resultType))
            return resultType;
        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s", parameterInfo.getFqn(), entity.getFqn(), attr.getName()));
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute attribute) {
        EntityAttribute embeddedIdProperty = getPrimaryKeyAttribute(attribute);
        String primaryKeyType = embeddedIdProperty.getType().getClassName();
        String length = embeddedIdProperty.getLength();

        String params = "";
        if (BasicDatatype.String.getClassName().equals(primaryKeyType) && !Strings.isNullOrEmpty(length)) {
            params = "(" + length + ")";
        } else if (BasicDatatype.UUID.getClassName().equals(primaryKeyType)) {
            params = "(" + idColumnLength + ")";
        }

        if (attribute.isMandatory() && !attribute.isId()) {
            params += " not null";
        }
        return params;
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attr, boolean islast) {
        if (attr.isId() || attr.isClass()) {
            return getPrimaryKeyDefinitionParams(attr);
        }

        StringBuilder params = new StringBuilder();
        // A String or Text attribute with a declared length gets "(n)" only when getColumnLength
        // returns non-null. Otherwise no parentheses are added.
        if ((BasicDatatype.String == attr.getType() || TextDatatype.INSTANCE.equals(attr.getType())) && !Strings.isNullOrEmpty(attr.getLength())) {
            Integer len = getColumnLength(entity, attr);
            if (len != null) {
                params.append('(').append(len).append(')');
            }
        } else if (BasicDatatype.UUID.equals(attr.getType()) || attr.isClass()) {
            params.append("(" + idColumnLength + ")");
        } else if (attr.isEnum() && ((Enum) attr.getType()).getType() == Enum.Type.String) {
            params.append("(").append(SettingsFlags.getColumnLengthOfEnums(project)).append(")");
        }
        // Decimal handling runs after the length branches, so its output follows any length
        // already appended.
        processBigDecimalParams(attr, params);
        // " not null" is added only when islast is true. With false, a mandatory attribute gets
        // only its type parameters.
        if (attr.isMandatory() && !attr.isId()) {
            if (islast)
                params.append(" not null");
        }
        return params.toString();
    }

    @Override
    protected DdlScript generateDropTable(DatabaseMetaData meta, String name, String newName) {
        ConstraintScript fkDrop = generateDropReferencingFKConstraints(meta, name, newName, false);

        List<ConstraintScript> drops = new ArrayList<>();
        if (fkDrop != null) {
            drops.add(fkDrop);
        }
        return new DdlScript(String.format("drop table if exists %s cascade ^", wrapTableInQuotesIfNeeded(newName)), drops);
    }

    @Override
    public DdlScript generateDropColumn(String table, String column) {
        if (Strings.isNullOrEmpty(table) || Strings.isNullOrEmpty(column))
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        String dropScript = String.format("alter table %s drop column %s cascade ^", table, wrapColumnInQuotesIfNeeded(column));
        String fkDropScript = dropForeignKeyScript(table, column);
        if (StringUtils.isBlank(fkDropScript)) {
            return new DdlScript(dropScript);
        } else {
            ConstraintScript drop = new ConstraintScript(DdlGenerator.ScriptAction.DROP, fkDropScript);
            return new DdlScript(dropScript, drop);
        }
    }

    /**
     * Opens its own connection, reads the constraint names for the column, and writes one "drop
     * foreign key" line per name in upper case. It returns an empty string when there are none,
     * and wraps any SQLException in a RuntimeException.
     */
    private String dropForeignKeyScript(String table, String column) {
        StringBuilder sb = new StringBuilder();
        try (Connection con = dbManager.getConnection()) {
            DatabaseMetaData metaData = con.getMetaData();
            Set<String> fKs = getDropColumnConstraintNames(metaData, SchemaNames.getSchemaName(project), table, column);
            fKs.forEach(fk -> sb.append(
                    String.format("alter table %s drop foreign key %s ^\n", table, fk.toUpperCase())
            ));
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }

        return sb.toString();
    }

    @Override
    protected String processDbColumnForAddScript(String ddlManipulationColumn) {

        return ddlManipulationColumn;
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute property, String definition) {
        Assert.notNull(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder sb = new StringBuilder();

        if (!property.isEmbedded()) {
            if (!Strings.isNullOrEmpty(definition)) {
                sb.append(String.format("alter table %s add column %s ^",
                        entity.getDdlManipulationTable(),
                        getColumnDefinition(entity, property, definition.toUpperCase(), false)));
            } else {
                sb.append(String.format("alter table %s add column %s ^", entity.getDdlManipulationTable(), getColumnDefinition(entity, property, false)));
            }

            // The mandatory-column follow-up receives the definition when one was given, otherwise
            // the attribute's manipulation column name.
            processScriptAddingMandatoryColumn(sb, entity, property, StringUtils.isBlank(definition) ? property.getDdlManipulationColumn() : definition);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }

        return sb.toString();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attr, String type, String columnName) {
        Integer length = getColumnLength(entity, attr);
        String wrappedColumnName = getColumnName(attr, columnName);
        if (length != null && length.intValue() != 0) {
            return String.format("alter table %s modify column %s %s(%s) ^",
                    entity.getDdlManipulationTable(), wrappedColumnName, type, length);
        } else if (BasicDatatype.String.equals(attr.getType())) {
            return String.format("alter table %s modify column %s %s ^",
                    entity.getDdlManipulationTable(), wrappedColumnName, type);
        } else { //it's impossible to specify length for Clob/Blob
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", type, length));
        }
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attr, String type, String columnName) {
        return String.format("alter table %s modify column %s %s(%s) ^",
                entity.getDdlManipulationTable(),
                getColumnName(attr, columnName), type, getDecimalParams(entity, attr));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attr, String type, String columnName) {
        return String.format("alter table %s modify column %s %s ^",
                entity.getDdlManipulationTable(),
                getColumnName(attr, columnName), type);
    }

    @Override
    protected String generateAlterColumnMandatory(String table, String column, String type, boolean isMandatory) {
        return String.format("alter table %s modify column %s %s %s ^",
                table, column, type, isMandatory ? "not null" : "null");
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attr, String type) {
        // A mandatory id adds " not null", a mandatory non-id adds nothing, and an optional
        // attribute adds " null".
        String nullStatement = attr.isMandatory() ? (attr.isId() ? " not null" : "") : " null";

        return String.format("alter table %s modify column %s%s ^",
                entity.getDdlManipulationTable(),
                getColumnDefinition(entity, attr, type, true),
                nullStatement);
    }

    @Override
    public String getDefaultValue(String typeName) {
        return defaultValues.get(typeName);
    }

    @Override
    public String generateRenameTable(String oldTableName, String newTableName) {
        return String.format("rename table %s to %s ^\n", oldTableName, newTableName);
    }


    @Override
    public String generateRenameColumn(String tableName, String oldColumnName, String newColumnName) {
        ColumnDropInfo oldColumn = null;
        try (Connection con = dbManager.getConnection()) {
            DatabaseMetaData meta = con.getMetaData();
            // Schema and table names go through SchemaNames so that the metadata lookup uses the
            // stored forms.
            ResultSet columnsRS = meta.getColumns(null, SchemaNames.getSchemaName(project), SchemaNames.getTableName(project, tableName), "%");
            try {
                while (columnsRS.next()) {
                    String column = Strings.nullToEmpty(columnsRS.getString("COLUMN_NAME"));
                    if (column.equalsIgnoreCase(oldColumnName)) {
                        oldColumn = createColumnInfo(column, columnsRS);
                        break;
                    }
                }
            } finally {
                // The result set is not in the try-with-resources, so it is closed here before the
                // connection closes.
                if (columnsRS != null) {
                    columnsRS.close();
                }
            }
        } catch (SQLException e) {
            // A metadata failure is reported with the same "not found" message as a missing
            // column, keeping the SQLException as its cause.
            throw new RuntimeException(String.format("Column '%s' from table '%s' not found", oldColumnName, tableName), e);
        }

        if (oldColumn == null)
            throw new RuntimeException(String.format("Column '%s' from table '%s' not found", oldColumnName, tableName));

        // No space separates the type from the caret here, unlike most other statements.
        return String.format("alter table %s change column %s %s %s^\n", tableName, oldColumnName, newColumnName, oldColumn.columnType);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute property, int precision, String javaType) {
        return property.getType() == BasicDatatype.BigDecimal && precision != property.getPrecision()
                && !(precision == 10 && property.getPrecision() == 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute property, String prevType, String type, int precision) {
        if (prevType.equals(type)) {
            return false;
        }
        if ("longtext".equals(prevType) && "varchar".equals(type)) {
            return true;
        }
        // Only when the project has no base projects: a reference to an entity whose parent uses
        // LONG_IDENTITY, moving from an int-family type to bigint, is not treated as a change.
        if (!ProjectUtils.hasBaseProjects(project.getBaseProjectsGroup())) {
            if (property.getType() instanceof Entity) {
                Entity entity = ((Entity) property.getType()).getParent();
                if (entity != null
                        && IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.LONG_IDENTITY
                        && "bigint".equals(type)
                        && getSqlTypeSynonyms("int").contains(prevType)) {
                    return false;
                }
            }
        }
        // Otherwise the types differ unless type is a synonym of prevType. "int" to "integer"
        // gives false, and an unknown prevType gives true because its synonym set is empty.
        return !getSqlTypeSynonyms(prevType).contains(type);
    }

    @Override
    public Integer getMaxVarcharLength(String fieldType) {
        if ("varchar".equals(fieldType) || "char".equals(fieldType) || "text".equals(fieldType))
            return 65535;
        if ("mediumtext".equals(fieldType))
            return 16777215;
        return unlimitedVarcharLength;
    }

    @Override
    protected boolean isConvertibleType(String fromSqlType, String toSqlType) {
        List<String> convertibleMap = convertibleTypes.get(fromSqlType);
        return convertibleMap != null && convertibleMap.contains(toSqlType);
    }

    @Override
    protected boolean canDeleteColumn(@Nullable Entity tmpEntity, String column) {
        return super.canDeleteColumn(tmpEntity, column) && !"delete_ts_nn".equalsIgnoreCase(column);
    }

    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        return String.format("alter table %s drop foreign key %s^\n", tableName, constraintName.toUpperCase());
    }

    @Override
    public String generateDropPrimaryKey(String tableName, String pkName) {
        return String.format("alter table %s drop primary key ^\n", tableName);
    }

    @Override
    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> columns, Entity entity) {
        return columns;
    }

    @Override
    @Nullable
    public BasicDatatype getJavaType(String sqlType, int scale, int precision, boolean strict) {
        if ("varchar".equals(sqlType) && scale == idColumnLength && strict) {
            return BasicDatatype.UUID;
        } else {
            return super.getJavaType(sqlType, scale, precision, strict);
        }
    }

    @Override
    public String sequenceExistsSql(String name) {
        return "select NAME from SYS_SEQUENCE where NAME = '" + name + "' ;";
    }

    @Override
    public String deleteSequenceSql(String name) {
        return "delete from SYS_SEQUENCE where name = '" + name + "' ;";
    }

    @Override
    protected String generateUniqueIndexForSoftDeletion(String tname, String tableName, LinkedHashSet<String> columns) {
        eventEngine.publish(new NotificationEvent(
                "WARNING",
                String.format("Invalid unique index for attribute %s in SoftDelete entity %s", Joiner.on(", ").skipNulls().join(columns), tname)
        ));
        return super.generateUniqueIndexForSoftDeletion(tname, tableName, columns);
    }

    @Override
    protected String generateDropIndex(String tname, String indexName) {
        return String.format("drop index %s on %s ^", indexName.toUpperCase(), tname);
    }

    @Override
    public DbDialect getDbDialect() {
        return dialect;
    }

    @Override
    protected String getLongIdentityType() {
        return "bigint auto_increment";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "int auto_increment";
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData meta, DbProperties properties) {
        String schemaName = SchemaNames.getDbSchemaName(properties);

        String ddl = "";
        try {
            if (!functionExist(meta, properties, schemaName, "newid")) {
                // newid() returns uuid() without hyphens, 32 characters, which fits varchar(32).
                ddl += "create function newid() returns varchar(" + idColumnLength + ") not deterministic\n" +
                        "return replace(uuid(), '-', '')^\n\n";
            }
        } catch (SQLException e) {
            log.error("Couldn't find function 'newid'", e);
        }

        try {
            if (!tableExists(meta, properties, schemaName, "SYS_SEQUENCE")) {
                ddl += "create table SYS_SEQUENCE (\n" +
                        "    NAME varchar(100) not null,\n" +
                        "    INCREMENT int unsigned not null default 1,\n" +
                        "    CURR_VALUE bigint unsigned default 0,\n" +
                        "    primary key (NAME)\n" +
                        ")^\n" +
                        "\n" +
                        "create unique index IDX_SYS_SEQUENCE_UNIQUE_NAME on SYS_SEQUENCE (NAME)^\n";
            }
        } catch (SQLException e) {
            log.error("Couldn't find table 'SYS_SEQUENCE'", e);
        }

        return ddl;
    }

    @Override
    public String getWrapQuote(boolean caseSensitive) {
        return "`";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        return Arrays.asList("boolean", "longblob", "tinyblob", "blob", "mediumblob", "longtext", "mediumtext", "tinytext", "timestamp", "double", "double precision", "real", "float", "int","tinyint", "smallint", "integer","mediumint", "int unsigned", "tinyint unsigned","smallint unsigned","integer unsigned","mediumint unsigned", "bigint", "date", "time", "datetime");
    }
}
