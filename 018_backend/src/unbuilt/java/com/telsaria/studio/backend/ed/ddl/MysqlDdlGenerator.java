/*
 * Generates MySQL DDL text for an entity model. It covers column types, length and precision
 * parameters, add, modify, drop and rename statements, sequence rows kept in a SYS_SEQUENCE table,
 * and an import init script. A static initializer builds fixed lookup tables once: Java class
 * names and temporal kinds mapped to SQL types, groups of equivalent SQL type names, and allowed
 * type conversions. Comparison methods such as typeChanged read these tables to decide whether a
 * column must be altered. Methods that inspect the live database open a JDBC connection from
 * dbManager, read metadata in the project's default schema, and rethrow SQLException as
 * RuntimeException.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ConstraintScript;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.Preconditions;
import com.intellij.notification.NotificationType;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

import static com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction.DROP;
import static java.lang.String.format;

public class MysqlDdlGenerator extends AbstractDdlGenerator {

    /**
     * Keyed by Java datatype class name. String maps to bare varchar, with its length added
     * elsewhere, while UUID carries its fixed length inside the type text.
     */
    protected static final Map<String, String> javaTypes;
    protected static final Map<String, String> temporalTypes;
    /**
     * A name may sit in more than one group; datetime and timestamp appear both in the datetime
     * group and in the last group. getSqlTypeSynonyms merges every group that holds the name.
     */
    protected static final List<List<String>> typesSynonyms;
    /**
     * Keyed by datatype label rather than class name; getDefaultValue reads it directly.
     */
    protected static final Map<String, String> defaultValues;
    protected static final Map<String, List<String>> convertibleTypes;

    /**
     * Fallback that getMaxVarcharLength returns for any type it does not list explicitly.
     */
    protected static Integer MAX_VARCHAR_LENGTH = Integer.MAX_VALUE;
    /**
     * Length of a UUID column. getJavaType also uses it to recognise a varchar column as a UUID.
     */
    protected static final int PRIMARY_KEY_UUID_LENGTH = 32;
    private static final DbDialect MYSQL_DB_DIALECT = new MysqlDbDialect();

    /**
     * Reads arguments in pairs, with even indexes as keys and the following odd index as the
     * value. An odd count fails with ArrayIndexOutOfBoundsException on the last key, and a
     * repeated key keeps its later value.
     */
    private static Map<String, String> aMap(String... keysAndValues) {
        Map<String, String> res = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            res.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return res;
    }

    static {
        Map<String, List<String>> _convertibleTypes = initConvertibleTypes();
        convertibleTypes = Collections.unmodifiableMap(_convertibleTypes);

        // The UUID entry is formatted here, so it becomes "varchar(32)".
        Map<String, String> _javaTypes = aMap(
                Datatypes.BasicDatatype.Boolean.getClassName(), "boolean",
                Datatypes.BasicDatatype.ByteArray.getClassName(), "longblob",
                Datatypes.CharDatatype.VALUE.getClassName(), "char",
                Datatypes.BasicDatatype.Date.getClassName(), "datetime",
                Datatypes.BasicDatatype.BigDecimal.getClassName(), "decimal",
                Datatypes.BasicDatatype.Double.getClassName(), "double precision",
                Datatypes.BasicDatatype.Integer.getClassName(), "integer",
                Datatypes.BasicDatatype.Long.getClassName(), "bigint",
                Datatypes.BasicDatatype.String.getClassName(), "varchar",
                Datatypes.BasicDatatype.UUID.getClassName(), String.format("varchar(%s)", PRIMARY_KEY_UUID_LENGTH)
        );
        javaTypes = Collections.unmodifiableMap(_javaTypes);

        // TIME and TIMESTAMP get fractional-second precision 3; DATE has none.
        Map<String, String> _temporalTypes = aMap(
                "DATE", "date",
                "TIME", "time(3)",
                "TIMESTAMP", "datetime(3)"
        );
        temporalTypes = Collections.unmodifiableMap(_temporalTypes);

        Map<String, String> _defaultValues = aMap(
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
        );
        defaultValues = Collections.unmodifiableMap(_defaultValues);

        // groups of SQL type names treated as equivalent
        typesSynonyms = Arrays.asList(
                Arrays.asList("boolean", "bit", "tinyint(1)"),
                Arrays.asList("longblob", "binary", "varbinary", "tinyblob", "blob", "mediumblob"),
                Arrays.asList("varchar", "char", "longtext", "tinytext", "text", "mediumtext", "nvarchar", "national varchar"),
                Arrays.asList("datetime", "datetime(1)", "datetime(2)", "datetime(3)",
                        "datetime(4)", "datetime(5)", "datetime(6)", "timestamp"),
                Arrays.asList("decimal", "numeric", "fixed"),
                Arrays.asList("double precision", "double", "real", "float"),
                Arrays.asList("int", "tinyint", "smallint", "integer", "mediumint", "int unsigned",
                        "tinyint unsigned", "smallint unsigned", "integer unsigned", "mediumint unsigned"),
                Arrays.asList("bigint"),
                Arrays.asList("date"),
                Arrays.asList("time", "time(1)", "time(2)", "time(3)",
                        "time(4)", "time(5)", "time(6)"),
                Arrays.asList("datetime", "timestamp")
        );
    }

    /**
     * Only varchar to longtext is listed, so isConvertibleType accepts just that one pair.
     */
    private static Map<String, List<String>> initConvertibleTypes() {
        Map<String, List<String>> convertibleTypes = new HashMap<>();
        convertibleTypes.put("varchar", Arrays.asList("longtext"));
        return convertibleTypes;
    }

    public MysqlDdlGenerator(Project project, DbManager dbManager, DdlLoader ddlLoader, StudioProject studioProject) {
        super(project, dbManager, ddlLoader, studioProject);
    }

    @Override
    public String generateSequence(String sequenceName, long currValue, long increment) {
        // Sequences are rows in SYS_SEQUENCE. For example, ("S", 0, 1) yields "... values ('S', 0,
        // 1);". This statement ends with a semicolon, not the " ^" separator.
        return format("insert into SYS_SEQUENCE (NAME, CURR_VALUE, INCREMENT) " +
                "values ('%s', %d, %d);", sequenceName, currValue, increment);
    }

    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute pk) {
        // Resolves the type through getPrimaryKeyAttribute. A UUID key returns bare "varchar",
        // because getPrimaryKeyDefinitionParams adds "(32)". A class name missing from javaTypes
        // yields null.
        EntityAttribute primaryAttribute = getPrimaryKeyAttribute(pk);
        String javaTypeName = primaryAttribute.getType().getClassName();
        if (javaTypeName.equals(Datatypes.BasicDatatype.UUID.getClassName()))
            return "varchar";
        return javaTypes.get(javaTypeName);
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Builds a fresh set on each call. For example, "timestamp" returns every datetime variant
        // plus timestamp. A name found in no group returns an empty set that does not even contain
        // the name itself.
        Set<String> synonyms = new HashSet<>();
        for (Collection<String> column : this.typesSynonyms) {
            if (column.contains(sqlType)) {
                synonyms.addAll(column);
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
        // An empty list means no MySQL type is reported as generated automatically.
        return Collections.emptyList();
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // A non-blank mapping from the superclass wins; only otherwise do the datatype-specific
        // rules below apply.
        String type = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(type)) return type;
        Datatype datatype = attribute.getType();
        if (attribute.isDatatype()) {
            if (datatype == Datatypes.BasicDatatype.Date) {
                return "datetime(3)";
            } else if (datatype == Datatypes.BasicDatatype.String && Strings.isNullOrEmpty(attribute.getLength())) {
                return "longtext";
            } else if (datatype == Datatypes.BasicDatatype.ByteArray) {
                return "longblob";
            } else if (datatype == Datatypes.BasicDatatype.UUID) {
                return "varchar";
            }
        }
        // Falls back to mapping by class name. A null or empty result throws, naming the datatype,
        // the entity and the attribute.
        String sqlType = getMappedType(datatype.getClassName());
        if (!Strings.isNullOrEmpty(sqlType)) {
            return sqlType;
        } else {
            throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s", datatype.getFqn(), entity.getFqn(), attribute.getName()));
        }
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute pk) {
        EntityAttribute primaryAttribute = getPrimaryKeyAttribute(pk);
        String javaType = primaryAttribute.getType().getClassName();
        // The processed length may be null; a String key then gets no parenthesised length.
        Integer pkLength = primaryAttribute.getProcessedLength();
        String res = "";
        if (Datatypes.BasicDatatype.String.getClassName().equals(javaType) && pkLength != null) {
            res = "(" + pkLength + ")";
        } else if (Datatypes.BasicDatatype.UUID.getClassName().equals(javaType)) {
            res = "(" + PRIMARY_KEY_UUID_LENGTH + ")";
        }
        // For example, a mandatory non-id String key of length 50 yields "(50) not null", while
        // the id attribute itself gets only "(50)".
        if (pk.isMandatory() && !pk.isId()) {
            res = res + " not null";
        }

        return res;
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean includeNotCreated) {
        // Id and class-typed attributes reuse the primary-key parameters, so their columns get the
        // same length as the key they point to.
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        }
        StringBuilder sb = new StringBuilder();

        // output length for string and BigDecimal types
        if ((Datatypes.BasicDatatype.String == attribute.getType() || Datatypes.CharDatatype.VALUE.equals(attribute.getType())
                ) && !Strings.isNullOrEmpty(attribute.getLength())) {

            // getColumnLength may return null, in which case no length is written.
            Integer fixedLength = getColumnLength(entity, attribute);
            if (fixedLength != null) {
                sb.append('(').append(fixedLength).append(')');
            }

        } else if (Datatypes.BasicDatatype.UUID.equals(attribute.getType()) || attribute.isClass()) {
            sb.append("(").append(PRIMARY_KEY_UUID_LENGTH).append(")");
        } else if (attribute.isEnum() && ((com.telsaria.studio.backend.model.Enum) attribute.getType()).getType()
                == com.telsaria.studio.backend.model.Enum.Type.String) {
            // String-backed enums take their column length from the project configuration.
            sb.append("(").append(projectConfigState.stringEnumsColumnLength).append(")");
        }

        // The inherited helper appends any decimal parameters to the same builder, after any
        // length written above.
        processBigDecimalParams(attribute, sb);


        // When includeNotCreated is false, the not null clause is left out even for mandatory
        // attributes.
        if (attribute.isMandatory() && !attribute.isId() && includeNotCreated) {
            sb.append(" not null");
        }

        return sb.toString();
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData, String tableName, String storeName) {
        // Foreign keys that reference this table are looked up first. They are returned as
        // separate constraint scripts, and a null result means there is nothing to drop.
        ConstraintScript constraintScript = generateDropReferencingFKConstraints(metaData, tableName, storeName, false);
        List<ConstraintScript> constraintScripts = new ArrayList<>();
        if (constraintScript != null) {
            constraintScripts.add(constraintScript);
        }

        // The drop names storeName, quoted if needed, while tableName is used only for the
        // foreign-key lookup. "if exists" keeps the statement valid when the table is already
        // gone.
        return new GeneratedScript(format("drop table if exists %s cascade ^", wrapTableInQuotesIfNeeded(storeName))
                , constraintScripts);
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String columnName) {
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(columnName)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }
        // Only the column name is passed through quoting; the table name is used as given.
        String script = String.format("alter table %s drop column %s cascade ^", tableName, wrapColumnInQuotesIfNeeded(columnName));

        // Queries the database for foreign keys on the column, so this call needs a working
        // connection.
        String constraintsScript = generateDropColumnConstraints(tableName, columnName);

        if (StringUtils.isBlank(constraintsScript)) {
            return new GeneratedScript(script);
        } else {
            // Foreign-key drops travel as a DROP constraint script next to the column drop.
            return new GeneratedScript(script, new ConstraintScript(DROP, constraintsScript));
        }
    }

    private String generateDropColumnConstraints(String tableName, String columnName) {
        StringBuilder res = new StringBuilder();
        try (Connection jdbcConnection = dbManager.getConnection()) {
            DatabaseMetaData metaData = jdbcConnection.getMetaData();

            String dbSchema = DbManager.getDefaultSchema(studioProject);
            List<String> constraintNames = getDropColumnConstraintNames(metaData, dbSchema, tableName, columnName);
            // Writes one statement per constraint, with the name upper-cased and the line ending
            // in " ^\n". An empty list yields an empty string, so the caller returns the plain
            // script.
            constraintNames.forEach(cn -> res.append(String.format("alter table %s drop foreign key %s ^\n", tableName, cn.toUpperCase())));
        } catch (SQLException e) {
            // Any SQLException, including one raised while closing the connection, becomes a
            // RuntimeException.
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return res.toString();
    }

    @Override
    protected String processDbColumnForAddScript(String dbColumn) {
        // The column text is returned unchanged.
        return dbColumn;
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, String dbColumnName) {
        // Fails fast when the entity has no table, naming the entity in the message.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());

        StringBuilder sb = new StringBuilder();
        // Embedded attributes produce an empty string and only a logged warning.
        if (!attribute.isEmbedded()) {
            // An explicit column name is upper-cased through the helper; otherwise the definition
            // derives the column name from the attribute.
            if (!Strings.isNullOrEmpty(dbColumnName)) {
                sb.append(format("alter table %s add column %s ^",
                        entity.getDdlManipulationTable(), getColumnDefinition(entity, attribute, DbIdentifierHelper.columnToUpperCase(dbColumnName), false)));
            } else {
                sb.append(format("alter table %s add column %s ^",
                        entity.getDdlManipulationTable(), getColumnDefinition(entity, attribute, false)));
            }
            // The mandatory-column handling gets the explicit name when it is not blank, and the
            // attribute's DDL column otherwise.
            String columnName = StringUtils.isBlank(dbColumnName) ? attribute.getDdlManipulationColumn() : dbColumnName;
            processScriptAddingMandatoryColumn(sb, entity, attribute, columnName);
        } else {
            log.warn("Tried to generate add column statement for embedded entity");
        }
        return sb.toString();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute,
                                                       String sqlTypes, String column) {
        // For example, length 255 gives "alter table T modify column C varchar(255) ^". A null or
        // zero length is allowed only for String attributes, which get the type without a length;
        // any other type throws.
        Integer fixedLength = getColumnLength(entity, attribute);
        String columnName = getColumnName(attribute, column);
        if (fixedLength == null || fixedLength == 0) {
            if (Datatypes.BasicDatatype.String.equals(attribute.getType())) {
                return format("alter table %s modify column %s %s ^",
                        entity.getDdlManipulationTable(), columnName, sqlTypes);
            }
            throw new IllegalArgumentException(format("Cannot generate column type: %s with length %s", sqlTypes, fixedLength));
        }

        return format("alter table %s modify column %s %s(%s) ^",
                entity.getDdlManipulationTable(), columnName, sqlTypes, fixedLength);
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String sqlTypes, String column) {
        // The text from getDecimalParams goes inside the parentheses after the type.
        return format("alter table %s modify column %s %s(%s) ^",
                entity.getDdlManipulationTable(), getColumnName(attribute, column), sqlTypes, getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String sqlTypes, String dbColumnName) {
        return format("alter table %s modify column %s %s ^",
                entity.getDdlManipulationTable(), getColumnName(attribute, dbColumnName), sqlTypes);
    }

    @Override
    protected String generateAlterColumnMandatory(String entityTableName, String columnName, String sqlType, boolean nullable) {
        // A true nullable flag writes "not null"; false writes "null".
        return format("alter table %s modify column %s %s %s ^",
                entityTableName, columnName,
                sqlType,
                (nullable ? "not null" : "null"));
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String dbColumnName) {
        // Mandatory id attributes get " not null", optional attributes get " null", and mandatory
        // non-id attributes get no extra clause after the definition.
        String clause;
        if (attribute.isMandatory()) {
            if (attribute.isId()) {
                clause = " not null";
            } else {
                clause = "";
            }
        } else {
            clause = " null";
        }
        return format("alter table %s modify column %s%s ^",
                entity.getDdlManipulationTable(),
                getColumnDefinition(entity, attribute, dbColumnName, true),
                clause);
    }

    @Override
    public String getDefaultValue(String javaType) {
        // A label with no entry returns null.
        return defaultValues.get(javaType);
    }

    @Override
    public String generateRenameTable(String oldName, String newName) {
        return format("rename table %s to %s ^\n", oldName, newName);
    }

    @Override
    public String generateRenameColumn(String tableName, String oldName, String newName) {
        // MySQL's change column needs the full column type, so the current type is read from
        // database metadata first.
        ColumnInfo foundColumn = null;
        try (Connection jdbcConnection = dbManager.getConnection()) {
            DatabaseMetaData metaData = jdbcConnection.getMetaData();

            String defaultSchema = DbManager.getDefaultSchema(studioProject);
            // The table name is converted to the project's identifier case and all columns are
            // listed. The first column whose name matches oldName, ignoring case, is used.
            try (ResultSet columns = metaData.getColumns(jdbcConnection.getCatalog(), defaultSchema,
                    DbManager.convertDbIdentifierCase(studioProject, tableName), "%")) {
                while (columns.next()) {
                    String columnName = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));
                    if (columnName.equalsIgnoreCase(oldName)) {
                        foundColumn = createColumnInfo(columnName, columns);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            // A metadata failure is reported with the same not-found message, with the
            // SQLException kept as the cause.
            throw new RuntimeException(format("Column '%s' from table '%s' not found", oldName, tableName), e);
        }

        if (foundColumn == null) {
            throw new RuntimeException(format("Column '%s' from table '%s' not found", oldName, tableName));
        }

        String columnType = foundColumn.typeAndParams;
        // For example, renaming A to B on a varchar(255) column gives "alter table T change column
        // A B varchar(255)^".
        return format("alter table %s change column %s %s %s^\n", tableName, oldName, newName, columnType);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int oldPrecision, String oldSqlType) {
        // Only BigDecimal attributes count. For example, old 12 and new 10 gives true, equal
        // values give false, and old 10 with new 0 is explicitly treated as unchanged.
        return attribute.getType() == Datatypes.BasicDatatype.BigDecimal
                && oldPrecision != attribute.getPrecision() && !(oldPrecision == 10 && attribute.getPrecision() == 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String oldSqlType, String newSqlType, int oldPrecision) {
        // Identical names are never a change. longtext to varchar is always a change even though
        // both share a synonym group. Otherwise a change means the new name is outside the old
        // name's synonyms, so int to integer is false.
        if (oldSqlType.equals(newSqlType)) {
            return false;
        }
        if (("longtext".equals(oldSqlType) && "varchar".equals(newSqlType))) {
            return true;
        } else {
            Collection<String> oldAliases = getSqlTypeSynonyms(oldSqlType);
            return !oldAliases.contains(newSqlType);
        }
    }

    @Override
    public Integer getMaxVarcharLength(String varcharSqlType) {
        if ("varchar".equals(varcharSqlType) || "char".equals(varcharSqlType) || "text".equals(varcharSqlType)) {
            // 0xffff is 65535 characters, the limit returned for varchar, char and text.
            return 0xffff;
        }
        if ("mediumtext".equals(varcharSqlType)) {
            // 0xffffff is 16777215 characters, the limit for mediumtext.
            return 0xffffff;
        }
        return MAX_VARCHAR_LENGTH;
    }

    @Override
    protected boolean isConvertibleType(String oldSqlType, String newSqlType) {
        // For example, ("varchar", "longtext") gives true. The reverse gives false, because
        // longtext has no entry.
        List<String> possibleNewTypes = convertibleTypes.get(oldSqlType);
        return possibleNewTypes != null && possibleNewTypes.contains(newSqlType);
    }

    @Override
    protected boolean canDeleteColumn(@Nullable Entity entity, String column) {
        // Adds one extra rule to the inherited check: a column named delete_ts_nn, in any case, is
        // never deletable.
        return super.canDeleteColumn(entity, column) && !"delete_ts_nn".equalsIgnoreCase(column);
    }

    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        // MySQL drops a foreign key with "drop foreign key"; the name is upper-cased to match the
        // other generated drops.
        return format("alter table %s drop foreign key %s^\n", tableName, constraintName.toUpperCase());
    }

    @Override
    public String generateDropPrimaryKey(String tableName, String constraintName) {
        // The statement is built from the table alone, since MySQL's drop primary key clause takes
        // no constraint name.
        return format("alter table %s drop primary key ^\n", tableName);
    }

    @Override
    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> columns, Entity entity) {
        // Index columns are returned as given, with no change.
        return columns;
    }

    @Nullable
    @Override
    public Datatypes.BasicDatatype getJavaType(String sqlType, int length, int scale, boolean nullable) {
        // A nullable varchar of exactly length 32 maps back to UUID. Any other length, or a
        // not-null column, is left to the superclass.
        if ("varchar".equals(sqlType) && length == PRIMARY_KEY_UUID_LENGTH && nullable) {
            return Datatypes.BasicDatatype.UUID;
        }
        return super.getJavaType(sqlType, length, scale, nullable);
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // Existence is a row lookup in SYS_SEQUENCE, with the name placed inside single quotes.
        return "select NAME from SYS_SEQUENCE where NAME = '" + sequenceName + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        // Deleting a sequence removes its row from SYS_SEQUENCE.
        return "delete from SYS_SEQUENCE where name = '" + sequenceName + "' ;";
    }

    @Override
    protected String generateUniqueIndexForSoftDeletion(Entity entity,
                                                        String columnNames, String indexName, LinkedHashSet<String> columns) {
        // Shows a warning notification in the IDE project, then still delegates, so an index is
        // generated anyway.
        CubaNotificationsManager.showNotification("WARNING", String.format("Invalid unique index for attribute %s in SoftDelete entity %s",
                Joiner.on(", ").skipNulls().join(columns), columnNames), NotificationType.WARNING, project);
        return super.generateUniqueIndexForSoftDeletion(entity, columnNames, indexName, columns);
    }

    @Override
    protected String generateDropIndex(String tableName, String indexName) {
        // The index name is upper-cased and the table is named after "on", as MySQL's drop index
        // requires.
        return format("drop index %s on %s ^", indexName.toUpperCase(), tableName);
    }

    @Override
    public DbDialect getDbDialect() {
        // One shared dialect instance serves every generator.
        return MYSQL_DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // Identity columns use auto_increment on the column type rather than a separate sequence.
        return "bigint auto_increment";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "int auto_increment";
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties properties) {
        // Each section is added only when its object is missing. A metadata error is logged and
        // that section skipped, so the result may be an empty string.
        String dbSchema = DbManager.getDefaultSchema(properties);
        String script = "";
        try {
            if (!functionExist(metaData, properties, dbSchema, "newid")) {
                // newid() strips the dashes from uuid(), giving 32 characters. That matches
                // PRIMARY_KEY_UUID_LENGTH and the newid() default listed for UUID.
                script += "create function newid() returns varchar(32) not deterministic\n"
                        + "return replace(uuid(), '-', '')^\n\n";
            }
        } catch (SQLException e) {
            log.error("Couldn't find function 'newid'", e);
        }

        try {
            if (!tableExists(metaData,properties, dbSchema, "SYS_SEQUENCE")) {
                // Creates the table that generateSequence, sequenceExistsSql and deleteSequenceSql
                // operate on.
                script += "create table SYS_SEQUENCE (\n"
                        + "    NAME varchar(100) not null,\n"
                        + "    INCREMENT int unsigned not null default 1,\n"
                        + "    CURR_VALUE bigint unsigned default 0,\n"
                        + "    primary key (NAME)\n"
                        + ")^\n\n"
                        + "create unique index IDX_SYS_SEQUENCE_UNIQUE_NAME on SYS_SEQUENCE (NAME)^\n";
            }
        } catch (SQLException e) {
            log.error("Couldn't find table 'SYS_SEQUENCE'", e);
        }
        return script;
    }

    @Override
    public String getWrapQuote(boolean backSingleQuote) {
        // Returns a backtick whatever the flag says.
        return "`";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // These type names are written without parenthesised parameters.
        return Arrays.asList("boolean", "longblob", "tinyblob", "blob", "mediumblob", "longtext", "mediumtext", "tinytext",
                "timestamp", "double", "double precision", "real", "float",
            "int", "tinyint", "smallint", "integer", "mediumint", "int unsigned", "tinyint unsigned",
                "smallint unsigned", "integer unsigned", "mediumint unsigned",
            "bigint", "date", "time", "datetime");
    }
}
