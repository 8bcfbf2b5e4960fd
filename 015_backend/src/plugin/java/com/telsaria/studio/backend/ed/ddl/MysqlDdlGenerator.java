/*
 * Generates MySQL DDL and metadata queries for the project's entity model: it maps model datatypes
 * to MySQL column types, builds the type parameters, and writes create, alter, drop and rename
 * statements. Most of these statements end with the "^" delimiter. Static lookup tables built once
 * in the class initializer feed getMappedType, getSqlTypeSynonyms, typeChanged, isConvertibleType
 * and getDefaultValue. Some methods read the live database through studioMetaData, tableExists or
 * getDropColumnConstraintNames, and each handles a SQLException on its own terms. Instances are
 * per project and come from getInstance.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.metadata.DbColumn;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.msg.ExceptionResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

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
import org.jetbrains.annotations.NotNull;

public class MysqlDdlGenerator extends AbstractDdlGenerator {

    /**
     * Keyed by datatype class name, giving the base MySQL type without length. UUID maps to
     * varchar(32) here, but primary keys and mapped UUID attributes use plain "varchar" and get
     * "(32)" from the params methods instead.
     */
    protected static final Map<String, String> javaTypes;
    /**
     * Maps the upper-case keys DATE, TIME and TIMESTAMP to MySQL types; time and datetime carry
     * fractional-second precision 3.
     */
    protected static final Map<String, String> temporalTypes;
    /**
     * Groups of MySQL type names treated as equivalent. A name may sit in more than one group:
     * "datetime" and "timestamp" appear in the fourth group and again in the last one.
     */
    protected static final List<List<String>> typesSynonyms;
    /**
     * Keyed by datatype label, unlike javaTypes, which is keyed by class name.
     */
    protected static final Map<String, String> defaultValues;
    /**
     * Maps an existing database type to the new types it may be converted into.
     */
    protected static final Map<String, List<String>> convertibleTypes;

    static {
        // Every table is wrapped unmodifiable because the getters hand these shared static maps
        // straight to callers.
        convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());

        // aMap reads alternating key and value arguments, so each line below is one key-value
        // pair.
        javaTypes = Collections.unmodifiableMap(aMap(
                                                             Datatypes.BasicDatatype.Boolean.getClassName(), "boolean",
                                                             Datatypes.BasicDatatype.ByteArray.getClassName(), "longblob",
                                                             CharDatatype.VALUE.getClassName(), "char",
                                                             Datatypes.BasicDatatype.Date.getClassName(), "datetime",
                                                             Datatypes.BasicDatatype.BigDecimal.getClassName(), "decimal",
                                                             Datatypes.BasicDatatype.Double.getClassName(), "double precision",
                                                             Datatypes.BasicDatatype.Integer.getClassName(), "integer",
                                                             Datatypes.BasicDatatype.Long.getClassName(), "bigint",
                                                             Datatypes.BasicDatatype.String.getClassName(), "varchar",
                                                             Datatypes.BasicDatatype.UUID.getClassName(), "varchar(32)"
        ));

        temporalTypes = Collections.unmodifiableMap(aMap(
                "DATE", "date",
                "TIME", "time(3)",
                "TIMESTAMP", "datetime(3)"
        ));
        defaultValues = Collections.unmodifiableMap(aMap(
                Datatypes.BasicDatatype.Boolean.getLabel(), "false",
                Datatypes.BasicDatatype.ByteArray.getLabel(), "''",
                Datatypes.BasicDatatype.Date.getLabel(), "current_date",
                Datatypes.BasicDatatype.DateTime.getLabel(), "current_timestamp",
                Datatypes.BasicDatatype.BigDecimal.getLabel(), "0",
                Datatypes.BasicDatatype.Double.getLabel(), "0",
                Datatypes.BasicDatatype.Integer.getLabel(), "0",
                Datatypes.BasicDatatype.Long.getLabel(), "0",
                Datatypes.BasicDatatype.String.getLabel(), "''",
                Datatypes.BasicDatatype.Time.getLabel(), "current_time",
                Datatypes.BasicDatatype.UUID.getLabel(), "newid()"
        ));

        // Example: getSqlTypeSynonyms("timestamp") unions the fourth group with the last one,
        // which yields every datetime variant plus "timestamp".
        typesSynonyms = Arrays.asList(
                Arrays.asList("boolean", "bit", "tinyint(1)"),
                Arrays.asList("longblob", "binary", "varbinary", "tinyblob", "blob", "mediumblob"),
                Arrays.asList("varchar", "char", "longtext", "tinytext", "text", "mediumtext", "nvarchar", "national varchar"),
                Arrays.asList("datetime", "datetime(1)", "datetime(2)", "datetime(3)", "datetime(4)", "datetime(5)", "datetime(6)", "timestamp"),
                Arrays.asList("decimal", "numeric", "fixed"),
                Arrays.asList("double precision", "double", "real", "float"),
                Arrays.asList("int", "tinyint", "smallint", "integer", "mediumint", "int unsigned", "tinyint unsigned", "smallint unsigned", "integer unsigned", "mediumint unsigned"),
                Collections.singletonList("bigint"),
                Collections.singletonList("date"),
                Arrays.asList("time", "time(1)", "time(2)", "time(3)", "time(4)", "time(5)", "time(6)"),
                Arrays.asList("datetime", "timestamp"));
    }

    /**
     * Returned by getMaxVarcharLength for any type it does not list.
     */
    protected static Integer MAX_VARCHAR_LENGTH = Integer.MAX_VALUE;
    /**
     * UUID columns hold 32 characters, which matches newid() in generateImportInitScript, since it
     * removes the dashes from uuid().
     */
    protected static final int PRIMARY_KEY_UUID_LENGTH = 32;

    private static final DbDialect MYSQL_DB_DIALECT = new MysqlDbDialect();

    public MysqlDdlGenerator(Project project) {
        super(project);
    }

    /**
     * Resolves the per-project instance through the IntelliJ service manager instead of
     * constructing one.
     */
    public static MysqlDdlGenerator getInstance(Project project) {
        return ServiceManager.getService(project, MysqlDdlGenerator.class);
    }

    /**
     * Expects an even number of arguments; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. If a key repeats, the later value wins.
     */
    private static Map<String, String> aMap(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public String generateSequence(String sequenceName, long curValue, long increment) {
        // Writes a row into the SYS_SEQUENCE table that generateImportInitScript creates. The name
        // goes between quotes as given, and this statement ends with ";" rather than "^".
        return "insert into SYS_SEQUENCE (NAME, CURR_VALUE, INCREMENT)"
                + " values ('" + sequenceName + "', " + curValue + ", " + increment + ");";
    }

    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute attribute) {
        // The type comes from the attribute that getPrimaryKeyAttribute resolves, not necessarily
        // from the attribute passed in.
        EntityAttribute primaryKeyAttribute = getPrimaryKeyAttribute(attribute);
        String javaType = primaryKeyAttribute.getType().getClassName();
        // UUID keys get bare "varchar" because getPrimaryKeyDefinitionParams appends "(32)". Any
        // other type is looked up in javaTypes and yields null when it is not mapped there.
        if (javaType.equals(Datatypes.BasicDatatype.UUID.getClassName())) {
            return "varchar";
        } else {
            return javaTypes.get(javaType);
        }
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Collects every group that contains sqlType. A type found in no group gives an empty set.
        Set<String> synonyms = new HashSet<>();
        for (Collection<String> synList : typesSynonyms) {
            if (synList.contains(sqlType)) {
                synonyms.addAll(synList);
            }
        }
        return synonyms;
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
        // No MySQL types are reported as automatically generated.
        return Collections.emptyList();
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // A non-blank mapping from the base class takes precedence over the MySQL rules below.
        String type = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(type))
            return type;

        Datatype datatype = attribute.getType();

        // Date attributes get millisecond precision, which is finer than the plain "datetime"
        // found in javaTypes.
        if (attribute.isDatatype() && datatype == Datatypes.BasicDatatype.Date) {
            return "datetime(3)";
        }
        // A String with no length becomes longtext. With a length it falls through to the
        // class-name lookup ("varchar"), and getParams appends the length.
        if (attribute.isDatatype() && datatype == Datatypes.BasicDatatype.String && Strings.isNullOrEmpty(attribute.getLength())) {
            return "longtext";
        }

        if (attribute.isDatatype() && datatype == Datatypes.BasicDatatype.ByteArray) {
            return "longblob";
        }
        // UUID maps to bare varchar because getParams supplies "(32)".
        if (attribute.isDatatype() && datatype == Datatypes.BasicDatatype.UUID) {
            return "varchar";
        }
        type = getMappedType(datatype.getClassName());
        if (!Strings.isNullOrEmpty(type)) {
            return type;
        }

        // Reached only when neither the base mapping nor the class-name lookup finds a type.
        throw new RuntimeException(String.format(ExceptionResourceBundle.message("cannot.map.sql.type") + " %s of %s#%s", datatype.getFqn(), entity.getFqn(), attribute.getName()));
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute attribute) {
        // Example: a String key of length 50 gives "(50)" and a UUID key gives "(32)". A String
        // key with a null length, or any other type, gives no parentheses.
        EntityAttribute primaryKeyAttribute = getPrimaryKeyAttribute(attribute);
        String javaType = primaryKeyAttribute.getType().getClassName();
        Integer length = primaryKeyAttribute.getProcessedLength();
        String params = "";
        if (Datatypes.BasicDatatype.String.getClassName().equals(javaType) && length != null) {
            params = "(" + length + ")";
        } else if (Datatypes.BasicDatatype.UUID.getClassName().equals(javaType)) {
            params = "(" + PRIMARY_KEY_UUID_LENGTH + ")";
        }
        // Checks mandatory and id on the attribute passed in, not the resolved key attribute. Ids
        // never get " not null" from this method.
        if (attribute.isMandatory() && !attribute.isId()) {
            params += " not null";
        }

        return params;
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attr, boolean inTableDef) {
        // Ids and reference attributes take their parameters from the primary key they point to,
        // so a reference column gets the target key's length.
        if (attr.isId() || attr.isClass()) {
            return getPrimaryKeyDefinitionParams(attr);
        }

        StringBuilder sb = new StringBuilder();
        // Strings and chars get a length only when one is set and getColumnLength returns
        // non-null. Otherwise nothing is appended.
        if (((Datatypes.BasicDatatype.String == attr.getType()) || CharDatatype.VALUE.equals(attr.getType()))
                && !Strings.isNullOrEmpty(attr.getLength())) {
            Integer length = getColumnLength(attr);
            if (length != null) {
                sb.append('(').append(length).append(')');
            }
        } else if (Datatypes.BasicDatatype.UUID.equals(attr.getType()) || attr.isClass()) {
            sb.append("(" + PRIMARY_KEY_UUID_LENGTH + ")");
        } else if (attr.isEnum() && ((Enum) attr.getType()).getType() == Enum.Type.String) {
            sb.append("(").append(projectConfigState.stringEnumsColumnLength).append(")");
        }

        // Lets the base class append any decimal parameters to sb.
        processBigDecimalParams(attr, sb);

        // " not null" is added only inside a table definition, never to ids, and not for callers
        // that pass inTableDef false.
        if (attr.isMandatory() && !attr.isId() && inTableDef) {
            sb.append(" not null");
        }
        return sb.toString();
    }

    @Override
    protected GeneratedScript generateDropTable(String ddlTableName) {
        // Foreign keys that reference this table are returned as a separate constraint script.
        // When there are none the call returns null and the list stays empty.
        DdlGenerator.ConstraintScript constraintScript = generateDropReferencingFKConstraints(ddlTableName, false);
        List<DdlGenerator.ConstraintScript> constraints = new ArrayList<>();
        if (constraintScript != null) {
            constraints.add(constraintScript);
        }
        String script = String.format("drop table if exists %s cascade ^", ddlTableName);

        return new GeneratedScript(script, constraints);
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String columnName) {
        // Both names are required; null and "" are rejected alike.
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(columnName)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }
        String script = String.format("alter table %s drop column %s cascade ^", tableName, wrapColumnInQuotesIfNeeded(columnName));
        // The constraint script is attached only when at least one foreign-key statement was
        // produced.
        String constraints = generateDropColumnConstraints(tableName,columnName);
        if(StringUtils.isBlank(constraints)){
            return new GeneratedScript(script);
        } else {
            return new GeneratedScript(script,
                    new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP,constraints));
        }
    }

    /**
     * Builds one "drop foreign key" statement per line for each constraint name found for the
     * column, with each name upper-cased.
     */
    private String generateDropColumnConstraints(String tableName, String columnName) {
        StringBuilder script = new StringBuilder();
        try {
            getDropColumnConstraintNames(tableName, columnName)
                    .forEach(cn -> script.append(String.format("alter table %s drop foreign key %s ^\n", tableName, cn.toUpperCase())));

        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            // Wraps the metadata SQLException so that callers receive an unchecked failure.
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return script.toString();
    }

    @Override
    protected String processDbColumnForAddScript(String dbColumn) {
        // MySQL needs no rewriting of the column text, so it is returned unchanged.
        return dbColumn;
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute entityAttribute, String ddlColumnName) {
        // A table is required because the statement targets entity.getDdlManipulationTable().
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());

        StringBuilder script = new StringBuilder();

        // Embedded attributes produce an empty string plus a warning, not a statement.
        if (entityAttribute.isEmbedded()) {
            log.warn("Tried to generate add column statement for embedded entity");
            return script.toString();
        }
        // An explicit column name is upper-cased before it is used. Without one, the definition
        // takes its name from the attribute.
        if (!Strings.isNullOrEmpty(ddlColumnName)) {
            script.append(String.format("alter table %s add column %s ^", entity.getDdlManipulationTable(),
                    getColumnDefinition(entity, entityAttribute, DbIdentifierHelper.columnToUpperCase(ddlColumnName), false)));
        } else {
            script.append(String.format("alter table %s add column %s ^", entity.getDdlManipulationTable(),
                    getColumnDefinition(entity, entityAttribute, false)));
        }

        // The mandatory-column handling gets the same column name the statement used: the explicit
        // one when it is non-blank, otherwise the attribute's manipulation column.
        processScriptAddingMandatoryColumn(script, entity, entityAttribute, StringUtils.isBlank(ddlColumnName) ?
                entityAttribute.getDdlManipulationColumn() : ddlColumnName);

        return script.toString();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String type, String dbColumnName) {
        // Example: length 255 with type varchar gives "alter table T modify column C varchar(255)
        // ^". A null or 0 length is accepted only for String attributes, which get the type alone
        // (for instance longtext). Any other type throws.
        Integer length = getColumnLength(attribute);
        String columnName = getColumnName(attribute, dbColumnName);

        if (length != null && length != 0) {
            return String.format("alter table %s modify column %s %s(%s) ^", entity.getDdlManipulationTable(), columnName, type, length);
        } else if (Datatypes.BasicDatatype.String.equals(attribute.getType())) {
            return String.format("alter table %s modify column %s %s ^", entity.getDdlManipulationTable(), columnName, type);
        } else {
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", type, length));
        }
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String type, String dbColumnName) {
        // Precision and scale come from getDecimalParams and are placed inside the parentheses
        // after the type.
        return String.format("alter table %s modify column %s %s(%s) ^", entity.getDdlManipulationTable(), getColumnName(attribute, dbColumnName),
                type, getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String type, String dbColumnName) {
        return String.format("alter table %s modify column %s %s ^", entity.getDdlManipulationTable(), getColumnName(attribute, dbColumnName), type);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String dbArrtColumn, String type) {
        // Always produces a nullable column, whatever the type.
        return String.format("alter table %s modify column %s %s %s ^", tableName, dbArrtColumn, type, "null");
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String type) {
        // Mandatory ids get an explicit " not null" because getParams never appends it for ids. A
        // mandatory non-id gets nothing here, and an optional attribute gets " null".
        String nullableStrategy;
        if (attribute.isMandatory()) {
            nullableStrategy = attribute.isId() ? " not null" : "";
        } else {
            nullableStrategy = " null";
        }
        return String.format("alter table %s modify column %s%s ^", entity.getDdlManipulationTable(), getColumnDefinition(entity, attribute, type, true), nullableStrategy);
    }

    @Override
    public String getDefaultValue(String type) {
        // The type argument is a datatype label; an unknown label returns null.
        return defaultValues.get(type);
    }

    @Override
    public String generateRenameTable(String oldName, String newName) {
        // MySQL's own "rename table" syntax.
        return String.format("rename table %s to %s ^\n", oldName, newName);
    }

    @Override
    public String generateRenameColumn(Entity entity, String oldName, String newName) {
        try {
            // MySQL's "change column" must restate the full column type, so the current column is
            // read from live metadata and its type and parameters are reused. The name match goes
            // through compareIdentifier, and a missing column throws.
            Collection<DbColumn> columns = studioMetaData.getColumns(entity.getTable());
            DbColumn dbColumn = columns.stream().filter(c -> DbIdentifierHelper.compareIdentifier(oldName, c.getName())).findFirst().orElseThrow(() ->
                    new RuntimeException(String.format("Column '%s' from table '%s' not found", oldName, entity)));
            ColumnInfo columnInfo = createColumnInfo(dbColumn);
            return String.format("alter table %s change column %s %s %s^\n", entity.getDdlManipulationTable(), oldName, newName, columnInfo.typeAndParams);
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            throw new RuntimeException(String.format("Column '%s' from table '%s' not found", oldName, entity), e);
        }
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int precision, String type) {
        // Example: database precision 10 with model precision 0 is treated as unchanged, since 10
        // is MySQL's default decimal precision. Database 12 with model 10 counts as changed. Only
        // BigDecimal attributes are checked.
        return attribute.getType() == Datatypes.BasicDatatype.BigDecimal &&
                precision != attribute.getPrecision() && !(precision == 10 && attribute.getPrecision() == 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String dbType, String newType, int length) {
        // Identical strings are never a change.
        if (dbType.equals(newType)) {
            return false;
        }

        // longtext and varchar share a synonym group, so without this check a switch from longtext
        // to varchar would go unnoticed.
        if ("longtext".equals(dbType) && "varchar".equals(newType)) {
            return true;
        }

        // Example: "int" to "integer" is in the same group, so there is no change. "bigint" to
        // "integer" is a change, and so is any type that appears in no group.
        Collection<String> dbTypeSynonyms = getSqlTypeSynonyms(dbType);
        return !dbTypeSynonyms.contains(newType);
    }

    @Override
    public Integer getMaxVarcharLength(String dbType) {
        // 65535 is 2^16-1 and 16777215 is 2^24-1. Every other type falls back to
        // MAX_VARCHAR_LENGTH.
        if ("varchar".equals(dbType) || "char".equals(dbType) || "text".equals(dbType)) {
            return 65535;
        } else if ("mediumtext".equals(dbType)) {
            return 16777215;
        }
        return MAX_VARCHAR_LENGTH;
    }

    /**
     * The only conversion allowed is varchar to longtext.
     */
    private static Map<String, List<String>> initConvertibleTypes() {
        Map<String, List<String>> convertibleTypes = new HashMap<>();
        convertibleTypes.put("varchar", Collections.singletonList("longtext"));
        return convertibleTypes;
    }

    @Override
    protected boolean isConvertibleType(String dbType, String newType) {
        // isConvertibleType("varchar", "longtext") is true. The reverse is false because longtext
        // has no entry.
        List<String> typeConversions = convertibleTypes.get(dbType);
        return typeConversions != null && typeConversions.contains(newType);
    }

    @Override
    protected boolean canDeleteColumn(@NotNull Entity entity, String columnName) {
    // These two column names are never deletable, compared case-insensitively, whatever the base
    // class decides.
    return !"delete_ts_nn".equalsIgnoreCase(columnName) && !"sys_tenant_id_nn".equalsIgnoreCase(columnName) && super.canDeleteColumn(entity, columnName);
    }


    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        // MySQL removes foreign keys with "drop foreign key". The name is upper-cased here, as in
        // generateDropColumnConstraints.
        return String.format("alter table %s drop foreign key %s^\n", tableName, constraintName.toUpperCase());
    }

    @Override
    public String generateDropPrimaryKey(String tableName, String constraintName) {
        // MySQL's syntax takes no constraint name, since a table has at most one primary key.
        return String.format("alter table %s drop primary key ^\n", tableName);
    }

    @Override
    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> dbIndexColumns, Entity ownerEntity) {
        // Index columns go through unchanged for MySQL.
        return dbIndexColumns;
    }

    @Nullable
    @Override
    public Datatypes.BasicDatatype getJavaType(String dbDataType, int dataLength, int dataScale, boolean dataPrecision) {
        // A varchar of exactly 32 characters with dataPrecision true is read back as UUID,
        // matching how UUIDs are written. Everything else is left to the base class.
        if ("varchar".equals(dbDataType) && dataLength == PRIMARY_KEY_UUID_LENGTH && dataPrecision) {
            return Datatypes.BasicDatatype.UUID;
        } else {
            return super.getJavaType(dbDataType, dataLength, dataScale, dataPrecision);
        }
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // Looks the sequence up by name in SYS_SEQUENCE, since sequences live in that table here.
        return "select NAME from SYS_SEQUENCE where NAME = '" + sequenceName + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        // Deleting a sequence means removing its row from SYS_SEQUENCE.
        return "delete from SYS_SEQUENCE where name = '" + sequenceName + "' ;";
    }

    @Override
    protected String generateUniqueIndexForSoftDeletion(Entity entity, String tableName, String uniLimitingExpression, LinkedHashSet<String> indexColumns) {
        // Warns the user and names the index columns, with nulls skipped, but still returns the
        // base class's index statement.
        CubaNotificationsManager.showNotification("WARNING", String.format("Invalid unique index for attribute %s in SoftDelete entity %s",
                Joiner.on(", ").skipNulls().join(indexColumns), tableName), NotificationType.WARNING, project);
        return super.generateUniqueIndexForSoftDeletion(entity, tableName, uniLimitingExpression, indexColumns);
    }


    @Override
    protected String generateDropIndex(String indexName, String tableName) {
        // MySQL's "drop index" must name the table with "on". The index name is upper-cased.
        return String.format("drop index %s on %s ^", indexName.toUpperCase(), tableName);
    }

    @Override
    public DbDialect getDbDialect() {
        return MYSQL_DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // Identity columns are emulated with auto_increment.
        return "bigint auto_increment";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "int auto_increment";
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties properties) {
        // Adds a newid() function and the SYS_SEQUENCE table when each is missing. If a check
        // fails, it is logged and that part is skipped, so the script may be empty. newid() is
        // also the UUID default in defaultValues.
        String defaultSchema = DbManager.getDefaultSchema(properties);

        String script = "";
        try {
            if (!functionExist(metaData, properties, defaultSchema, "newid")) {
                script = script + "create function newid() returns varchar(32) not deterministic\n" +
                        "return replace(uuid(), '-', '')^\n\n";
            }
        } catch (SQLException e) {
            log.warn("Couldn't find function 'newid'", e);
        }

        try {
            if (!tableExists("SYS_SEQUENCE")) {
                script = script +
                        "create table SYS_SEQUENCE (\n" +
                        "    NAME varchar(100) not null,\n" +
                        "    INCREMENT int unsigned not null default 1,\n" +
                        "    CURR_VALUE bigint unsigned default 0,\n" +
                        "    primary key (NAME)\n" +
                        ")^\n" +
                        "\n" +
                        "create unique index IDX_SYS_SEQUENCE_UNIQUE_NAME on SYS_SEQUENCE (NAME)^\n";
            }
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            log.warn("Couldn't find table 'SYS_SEQUENCE'", e);
        }

        return script;
    }

    protected boolean functionExist(DatabaseMetaData metaData, DbProperties properties, String schema, String function) throws SQLException {
        // Searches the connection's current catalog for the function name, with its case converted
        // for the database. Any row means the function exists, and try-with-resources closes the
        // result set.
        try (ResultSet rs = metaData.getFunctions(metaData.getConnection().getCatalog(), schema, DbManager.convertDbIdentifierCase(properties, function))) {
            return rs.next();
        }
    }

    @Override
    public String getWrapQuote(boolean reservedWord) {
        // Backquotes are used whether or not the identifier is a reserved word.
        return "`";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Types listed here are written without a length or precision suffix.
        return Arrays.asList(
                "boolean",
                "longblob",
                "tinyblob",
                "blob",
                "mediumblob",
                "longtext",
                "mediumtext",
                "tinytext",
                "timestamp",
                "double",
                "double precision",
                "real",
                "float",
                "int",
                "tinyint",
                "smallint",
                "integer",
                "mediumint",
                "int unsigned",
                "tinyint unsigned",
                "smallint unsigned",
                "integer unsigned",
                "mediumint unsigned",
                "bigint",
                "date",
                "time",
                "datetime"
        );
    }
}
