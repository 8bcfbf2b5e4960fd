/*
 * Generates MySQL DDL and compares live database metadata with entity models for MySQL projects,
 * building on the flow inherited from AbstractDdlGenerator. Static tables built once in the static
 * initializer map Java datatypes to column types, group equivalent type names, and hold default
 * values and allowed conversions. The mapping, params and typeChanged methods feed the inherited
 * create and update logic. The alter, drop and rename methods return statement text, most of it
 * ending in the "^" separator. Methods that need current column or constraint facts open a
 * connection from dbManager, and SQL sequences are emulated through rows in a SYS_SEQUENCE table
 * that generateImportInitScript creates when absent.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.telsaria.studio.common.model.DbProperties;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MysqlDdlGenerator extends AbstractDdlGenerator {

    /**
     * Keyed by Java class name for basic types, giving the MySQL column type to use when no more
     * specific mapping applies.
     */
    protected static final Map<String, String> javaTypes;
    /**
     * Keyed by temporal type name (DATE, TIME, TIMESTAMP), giving MySQL types with millisecond
     * precision where relevant.
     */
    protected static final Map<String, String> temporalTypes;
    /**
     * Groups of type names treated as the same type when model and database types are compared; a
     * name may sit in more than one group.
     */
    protected static final List<List<String>> typesSynonyms;
    /**
     * Keyed by datatype label, not by class name, so callers of getDefaultValue must pass the
     * label.
     */
    protected static final Map<String, String> defaultValues;

    /**
     * Source type to the types it may be converted to, consulted only by isConvertibleType; holds
     * just varchar to longtext.
     */
    protected static final Map<String, List<String>> convertibleTypes;

    /**
     * Not final; returned by getMaxVarcharLength for any type without an explicit limit.
     */
    protected static Integer MAX_VARCHAR_LENGTH = Integer.MAX_VALUE;

    /**
     * A UUID stored as its 32 hex digits without hyphens, matching the newid() function created by
     * generateImportInitScript.
     */
    protected static final int PRIMARY_KEY_UUID_LENGTH = 32;

    private static final DbDialect MYSQL_DB_DIALECT = new MysqlDbDialect();

    /**
     * Reads arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException, and
     * a repeated key keeps its last value.
     */
    private static Map<String, String> aMap(String... keyValueKeyValue) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValueKeyValue.length; i += 2) {
            map.put(keyValueKeyValue[i], keyValueKeyValue[i + 1]);
        }
        return map;
    }

    private static Map<String, List<String>> initConvertibleTypes() {
        Map<String, List<String>> result = new HashMap<>();
        result.put("varchar", Arrays.asList("longtext"));
        return result;
    }

    static {
        convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());

        // UUID maps to "varchar(32)" here, while getPrimaryKeyDefinitionType and getMappedType
        // return bare "varchar" and leave the length to the params methods.
        Map<String, String> map = aMap(
                BasicDatatype.Boolean.getClassName(), "boolean",
                BasicDatatype.ByteArray.getClassName(), "longblob",
                CharDatatype.VALUE.getClassName(), "char",
                BasicDatatype.Date.getClassName(), "datetime",
                BasicDatatype.BigDecimal.getClassName(), "decimal",
                BasicDatatype.Double.getClassName(), "double precision",
                BasicDatatype.Integer.getClassName(), "integer",
                BasicDatatype.Long.getClassName(), "bigint",
                BasicDatatype.String.getClassName(), "varchar",
                BasicDatatype.UUID.getClassName(), "varchar(32)"
        );
        javaTypes = Collections.unmodifiableMap(map);

        map = aMap(
                "DATE", "date",
                "TIME", "time(3)",
                "TIMESTAMP", "datetime(3)"
        );
        temporalTypes = Collections.unmodifiableMap(map);

        // The UUID default calls newid(), which exists only once the init script has created it.
        map = aMap(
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
                BasicDatatype.UUID.getLabel(), "newid()"
        );
        defaultValues = Collections.unmodifiableMap(map);

        // datetime and timestamp appear both in the fourth group and the last one;
        // getSqlTypeSynonyms merges every group that contains a name.
        typesSynonyms = Arrays.asList(
                Arrays.asList("boolean", "bit", "tinyint(1)"),
                Arrays.asList("longblob", "binary", "varbinary", "tinyblob", "blob", "mediumblob"),
                Arrays.asList("varchar", "char", "longtext", "tinytext", "text", "mediumtext", "nvarchar", "national varchar"),
                Arrays.asList("datetime", "datetime(1)", "datetime(2)", "datetime(3)", "datetime(4)", "datetime(5)", "datetime(6)", "timestamp"),
                Arrays.asList("decimal", "numeric", "fixed"),
                Arrays.asList("double precision", "double", "real", "float"),
                Arrays.asList("int", "tinyint", "smallint", "integer", "mediumint", "int unsigned", "tinyint unsigned",
                        "smallint unsigned", "integer unsigned", "mediumint unsigned"),
                Arrays.asList("bigint"),
                Arrays.asList("date"),
                Arrays.asList("time", "time(1)", "time(2)", "time(3)", "time(4)", "time(5)", "time(6)"),
                Arrays.asList("datetime", "timestamp")
        );
    }

    public MysqlDdlGenerator(Project project, DbManager dbManager,
                             EntityDesignHelper entityDesignHelper, JavaParser javaLoader,
                             DdlLoader DdlLoader, ProjectStudioSettings projectStudioSettings,
                             EventEngine eventEngine, Messages messages,
                             StudioFunctionalityManager functionalityManager) {
        super(project, dbManager, entityDesignHelper, javaLoader, DdlLoader,
                projectStudioSettings, eventEngine, messages, functionalityManager);
    }

    @Override
    public String generateSequence(String seqName, long startValue, long increment) {
        // Inserts the sequence as a row rather than creating a database object, e.g. ("SEQ_A", 1,
        // 1) gives insert into SYS_SEQUENCE (NAME, CURR_VALUE, INCREMENT) values ('SEQ_A', 1, 1);
        // ending in ";" instead of "^".
        return "insert into SYS_SEQUENCE (NAME, CURR_VALUE, INCREMENT) values ('" + seqName + "', " + startValue + ", " + increment + ");";
    }

    @Override
    protected String getPrimaryKeyDefinitionType(EntityAttribute primaryKeyAttribute) {
        // Uses the resolved primary key attribute, so a reference column gets the type of the key
        // it points at; a class name missing from javaTypes yields null.
        String javaType = getPrimaryKeyAttribute(primaryKeyAttribute).getType().getClassName();
        if (javaType.equals(BasicDatatype.UUID.getClassName())) {
            // Bare type; getPrimaryKeyDefinitionParams appends the (32) length.
            return "varchar";
        }
        return javaTypes.get(javaType);
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        // Unions every group containing sqlType, so "timestamp" yields both datetime groups; an
        // unknown name yields an empty set, which typeChanged reads as a change.
        Set<String> sqlTypeSynonyms = new HashSet<>();
        for (Collection<String> synonyms : typesSynonyms) {
            if (synonyms.contains(sqlType)) {
                sqlTypeSynonyms.addAll(synonyms);
            }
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
        // MySQL identity columns are declared through getLongIdentityType and
        // getIntegerIdentityType, so no types are listed as automatically generated.
        return Collections.emptyList();
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // A mapping from the superclass wins; the datatype cases below only cover what it left
        // blank.
        String type = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(type)) {
            return type;
        } else if (attribute.isDatatype()) {
            if (attribute.getType() == Datatypes.BasicDatatype.Date) {
                return "datetime(3)";
            } else if (attribute.getType() == Datatypes.BasicDatatype.String && Strings.isNullOrEmpty(attribute.getLength())) {
                return "longtext";
            } else if (attribute.getType() == Datatypes.BasicDatatype.ByteArray) {
                return "longblob";
            } else if (attribute.getType() == Datatypes.BasicDatatype.UUID) {
                return "varchar";
            }
        }
        // Non-datatype attributes and unlisted datatypes are mapped by class name, and anything
        // still unmapped fails loudly instead of producing a column without a type.
        type = getMappedType(attribute.getType().getClassName());
        if (!Strings.isNullOrEmpty(type)) {
            return type;
        } else {
            throw new RuntimeException("Cannot map to SQL type:" + attribute.getType());
        }
    }

    @Override
    protected String getPrimaryKeyDefinitionParams(EntityAttribute attribute) {
        // Resolves the referenced key so foreign key columns match its type parameters.
        EntityAttribute primaryKeyAttribute = getPrimaryKeyAttribute(attribute);

        String type = primaryKeyAttribute.getType().getClassName();
        String len = primaryKeyAttribute.getLength();

        String params = "";
        // Example: a key String of length 20 gives "(20)"; a String without length gives no
        // parentheses.
        if (BasicDatatype.String.getClassName().equals(type) && !Strings.isNullOrEmpty(len)) {
            params = "(" + len + ")";
        } else if (BasicDatatype.UUID.getClassName().equals(type)) {
            params = "(" + MysqlDdlGenerator.PRIMARY_KEY_UUID_LENGTH + ")";
        }
        // Ids get no " not null" here, since the primary key clause makes them non-null;
        // generateAlterColumnMandatoryStatement adds it explicitly.
        if (attribute.isMandatory() && !attribute.isId()) {
            params += " not null";
        }

        return params;
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean includeNotNull) {
        // Ids and references share the primary key params, so a reference column mirrors the
        // length of the key it points at.
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        }

        StringBuilder params = new StringBuilder();
        if ((BasicDatatype.String == attribute.getType() || CharDatatype.VALUE.equals(attribute.getType())) && !Strings.isNullOrEmpty(attribute.getLength())) {
            // getColumnLength may still return null, in which case no length is written.
            Integer len = getColumnLength(entity, attribute);
            if (len != null) {
                params.append('(').append(len).append(')');
            }
        } else {
            if (BasicDatatype.UUID.equals(attribute.getType()) || attribute.isClass()) {
                params.append("(32)");
            } else if (attribute.isEnum()) {
                com.telsaria.studio.common.model.Enum anEnum = (com.telsaria.studio.common.model.Enum) attribute.getType();
                if (anEnum.getType() == com.telsaria.studio.common.model.Enum.Type.String) {
                    // String enums need a varchar length, taken from project settings; other enums
                    // get none.
                    params.append("(").append(SettingsHelper.getDefaultColumnLengthOfEnums(project)).append(")");
                }
            }
        }

        // Runs for every type, leaving precision and scale handling for BigDecimal to the
        // inherited helper.
        processBigDecimalParams(attribute, params);

        // includeNotNull lets callers such as generateAddColumn leave the constraint out and
        // handle mandatory columns separately.
        if (attribute.isMandatory() && !attribute.isId() && includeNotNull) {
            params.append(" not null");
        }

        return params.toString();
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData metaData, String schemaPattern, String tableName) {
        // Foreign keys in other tables that point at this one are dropped by a separate constraint
        // script, which is added only when one was generated.
        DdlGenerator.ConstraintScript constraintScript = generateDropReferencingFKConstraints(metaData, schemaPattern, tableName, false);
        List<DdlGenerator.ConstraintScript> constraintScripts = new ArrayList<>();
        if (constraintScript != null) {
            constraintScripts.add(constraintScript);
        }
        return new GeneratedScript(String.format("drop table if exists %s cascade ^", tableName), constraintScripts);
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String column) {
        // Both names are checked first because they are formatted straight into the statement.
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(column)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }

        // The column name is wrapped in backticks when needed, e.g. for reserved words.
        String dropColumnStatement = String.format("alter table %s drop column %s cascade ^", tableName, wrapColumnInQuotesIfNeeded(column));
        String dropConstraintsStatement = generateDropColumnConstraints(tableName, column);

        // With no foreign keys on the column, the script carries only the drop statement.
        if (StringUtils.isBlank(dropConstraintsStatement)) {
            return new GeneratedScript(dropColumnStatement);
        } else {
            return new GeneratedScript(dropColumnStatement,
                    new DdlGenerator.ConstraintScript(
                            DdlGenerator.ScriptAction.DROP,
                            dropConstraintsStatement
                    )
            );
        }
    }

    /**
     * Reads current foreign keys on the column from the live database and writes one upper-cased
     * "drop foreign key" statement per line; a SQLException becomes a RuntimeException.
     */
    private String generateDropColumnConstraints(String tableName, String column) {
        StringBuilder dropStatement = new StringBuilder();

        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String defaultSchema = DbManager.getDefaultSchema(project);
            Collection<String> dropColumnConstraintNames = getDropColumnConstraintNames(metaData, defaultSchema, tableName, column);
            dropColumnConstraintNames.forEach(cs -> dropStatement.append(String.format("alter table %s drop foreign key %s ^\n", tableName, cs.toUpperCase())));
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }

        return dropStatement.toString();
    }

    @Override
    protected String processDbColumnForAddScript(String column) {
        return column;
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, String column) {
        // Fails early because the table name is formatted into the statement.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        final StringBuilder addScript = new StringBuilder();
        if (attribute.isEmbedded()) {
            // Embedded attributes have no single column, so an empty script is returned after the
            // warning.
            log.warn("Tried to generate add column statement for embedded entity");
        } else {
            if (!Strings.isNullOrEmpty(column)) {
                // An explicit column name is upper-cased; otherwise the definition derives the
                // name from the attribute.
                addScript.append(String.format("alter table %s add column %s ^", entity.getTable(),
                        getColumnDefinition(entity, attribute, column.toUpperCase(), false)));
            } else {
                addScript.append(String.format("alter table %s add column %s ^", entity.getTable(),
                        getColumnDefinition(entity, attribute, false)));
            }
            // The column definition above is built without not null; making a mandatory column
            // non-null is left to this step, which gets the explicit column or the attribute's
            // manipulation column.
            processScriptAddingMandatoryColumn(addScript, entity, attribute, StringUtils.isBlank(column) ? attribute.getDdlManipulationColumn() : column);
        }
        return addScript.toString();
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String type, String column) {
        // Example: length 255 and type varchar give "alter table T modify column C varchar(255)
        // ^".
        Integer lengthInt = getColumnLength(entity, attribute);
        column = getColumnName(attribute, column);
        if (lengthInt != null && lengthInt != 0) {
            return String.format("alter table %s modify column %s %s(%s) ^", entity.getTable(), column, type, lengthInt);
        } else if (BasicDatatype.String.equals(attribute.getType())) {
            return String.format("alter table %s modify column %s %s ^", entity.getTable(), column, type);
        } else {
            throw new IllegalArgumentException(String.format("Cannot generate column type: %s with length %s", type, lengthInt));
        }
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String type, String column) {
        String decimalParams = getDecimalParams(entity, attribute);
        column = getColumnName(attribute, column);
        // decimalParams goes inside the parentheses, e.g. "19,2" gives decimal(19,2).
        return String.format("alter table %s modify column %s %s(%s) ^", entity.getTable(), column, type, decimalParams);
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String type, String column) {
        column = getColumnName(attribute, column);
        return String.format("alter table %s modify column %s %s ^", entity.getTable(), column, type);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String column, String columnDef, boolean isMandatory) {
        // MySQL's modify column redefines the whole column, so the full definition is repeated
        // with the nullability.
        return String.format("alter table %s modify column %s %s %s ^", tableName, column, columnDef, isMandatory ? "not null" : "null");
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String columnName) {
        String table = entity.getTable();
        String mandatoryExpr;
        // Mandatory ids get an explicit " not null" because the params methods skip it for ids;
        // other mandatory columns add nothing here, and optional ones get " null".
        if (attribute.isMandatory()) {
            if (attribute.isId()) {
                mandatoryExpr = " not null";
            } else {
                mandatoryExpr = "";
            }
        } else {
            mandatoryExpr = " null";
        }
        return String.format("alter table %s modify column %s%s ^", table, getColumnDefinition(entity, attribute, columnName, true), mandatoryExpr);
    }

    @Override
    public String getDefaultValue(String typeSimpleName) {
        // Returns null for an unknown label.
        return defaultValues.get(typeSimpleName);
    }

    @Override
    public String generateRenameTable(String prevTable, String currentTable) {
        return String.format("rename table %s to %s ^\n", prevTable, currentTable);
    }

    @Override
    public String generateRenameColumn(String tableName, String prevColumn, String currentColumn) {
        AbstractDdlGenerator.ColumnInfo info = null;
        try (Connection conn = dbManager.getConnection()) {
            DatabaseMetaData dbMetaData = conn.getMetaData();
            String catalog = null;
            String schemaPattern = DbManager.getDefaultSchema(project);
            // The table name is converted to the project's identifier case, and column names match
            // case-insensitively.
            try (ResultSet dbColumn = dbMetaData.getColumns(catalog, schemaPattern, DbManager.convertDbIdentifierCase(project, tableName), "%")) {
                while (dbColumn.next()) {
                    String columnName = Strings.nullToEmpty(dbColumn.getString("COLUMN_NAME"));
                    if (columnName.equalsIgnoreCase(prevColumn)) {
                        info = createColumnInfo(columnName, dbColumn);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            // A metadata failure and a missing column give the same message; only the first
            // carries the cause.
            throw new RuntimeException(String.format("Column '%s' from table '%s' not found", prevColumn, tableName), e);
        }
        if (info == null) {
            throw new RuntimeException(String.format("Column '%s' from table '%s' not found", prevColumn, tableName));
        }
        return String.format("alter table %s change column %s %s %s^\n", tableName, prevColumn, currentColumn, info.typeAndParams);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int decimalDigits, String sqlType) {
        // Only BigDecimal columns count. Example: db digits 10 with model precision 0 reads as
        // unchanged, while 10 against 2 is a change.
        return attribute.getType() == BasicDatatype.BigDecimal
                && decimalDigits != attribute.getPrecision()
                &&
                !(decimalDigits == 10 && attribute.getPrecision() == 0);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String metaTypes, String dbTypes, int sqlType) {
        // longtext in the model against varchar in the database is a change even though both share
        // a synonym group.
        if (metaTypes.equals(dbTypes)) {
            return false;
        } else if ("longtext".equals(metaTypes) && "varchar".equals(dbTypes)) {
            return true;
        }
        // Before platform 6.6, a reference to an entity whose parent uses LONG_IDENTITY may sit in
        // a bigint column while the model says an int type; that pairing is not a change.
        if (!BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup()) && attribute.getType() instanceof Entity) {
            Entity entity = ((Entity) attribute.getType()).getParent();
            if (entity != null) {
                IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);
                if (idType == IdTypeHelper.IdType.LONG_IDENTITY && "bigint".equals(dbTypes)) {
                    if (getSqlTypeSynonyms("int").contains(metaTypes)) {
                        return false;
                    }
                }
            }
        }
        // Otherwise, e.g. model "integer" and db "int" share a group and return false.
        final Collection<String> sqlTypeSynonyms = getSqlTypeSynonyms(metaTypes);
        return !sqlTypeSynonyms.contains(dbTypes);
    }

    @Override
    public Integer getMaxVarcharLength(String sqlType) {
        // varchar, char and text are capped at 65535 and mediumtext at 16777215; all other types
        // get MAX_VARCHAR_LENGTH.
        if ("varchar".equals(sqlType) || "char".equals(sqlType) || "text".equals(sqlType)) {
            return 65535;
        } else if ("mediumtext".equals(sqlType)) {
            return 16777215;
        }
        return MAX_VARCHAR_LENGTH;
    }

    @Override
    protected boolean isConvertibleType(String fromType, String toType) {
        List<String> list = convertibleTypes.get(fromType);
        // Unknown source types give false.
        return list != null && list.contains(toType);
    }

    @Override
    protected boolean canDeleteColumn(@Nullable Entity entity, String column) {
        // delete_ts_nn is kept in any letter case, whatever the superclass allows.
        return super.canDeleteColumn(entity, column)
                && !"delete_ts_nn".equalsIgnoreCase(column);
    }

    @Override
    public String getDropConstraintStatement(String tableName, String constraintName) {
        // MySQL removes foreign keys with "drop foreign key"; the name is upper-cased.
        return String.format("alter table %s drop foreign key %s^\n", tableName, constraintName.toUpperCase());
    }

    @Override
    public String generateDropPrimaryKey(String tableName, String primaryKeyConstraint) {
        // The constraint name is ignored because MySQL names no primary key in this statement.
        return String.format("alter table %s drop primary key ^\n", tableName);
    }

    @Override
    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> columns, Entity entity) {
        // Index columns are used unchanged.
        return columns;
    }

    @Nullable
    @Override
    public BasicDatatype getJavaType(String typeName, int precision, int scale, boolean idCol) {
        // A varchar(32) id column is read back as UUID, the reverse of the mapping used to create
        // it; non-id varchar(32) columns go to the superclass.
        if ("varchar".equals(typeName) && precision == PRIMARY_KEY_UUID_LENGTH && idCol) {
            return BasicDatatype.UUID;
        }
        return super.getJavaType(typeName, precision, scale, idCol);
    }

    @Override
    public String sequenceExistsSql(String name) {
        // Looks up the sequence row by name in SYS_SEQUENCE.
        return "select NAME from SYS_SEQUENCE where NAME = '" + name + "' ;";
    }

    @Override
    public String deleteSequenceSql(String name) {
        // Deleting the row removes the emulated sequence.
        return "delete from SYS_SEQUENCE where name = '" + name + "' ;";
    }

    @Override
    protected String generateUniqueIndexForSoftDeletion(String tableName, String columnName, LinkedHashSet<String> compound) {
        String compoundStr = Joiner.on(", ").skipNulls().join(compound);
        // Posts a warning for the user, then still returns the superclass index.
        eventEngine.post(new NotificationEvent("WARNING", String.format("Invalid unique index for attribute %s in SoftDelete entity %s", compoundStr, tableName)));
        return super.generateUniqueIndexForSoftDeletion(tableName, columnName, compound);
    }

    @Override
    protected String generateDropIndex(String tableName, String constraintName) {
        // MySQL's drop index needs the table name after "on".
        return String.format("drop index %s on %s ^", constraintName.toUpperCase(), tableName);
    }

    @Override
    public DbDialect getDbDialect() {
        // One dialect instance is shared by every generator.
        return MYSQL_DB_DIALECT;
    }

    @Override
    protected String getLongIdentityType() {
        // Identity key columns use MySQL auto_increment.
        return "bigint auto_increment";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "int auto_increment";
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        String defaultSchema = DbManager.getDefaultSchema(dbProperties);
        String result = "";

        try {
            if (!functionExist(metaData, dbProperties, defaultSchema, "newid")) {
                // uuid() returns 36 characters with four hyphens; removing them gives the 32
                // characters of PRIMARY_KEY_UUID_LENGTH.
                result += "create function newid() returns varchar(32) not deterministic\n" +
                        "return replace(uuid(), '-', '')^\n\n";
            }
        } catch (SQLException e) {
            log.error("Couldn't find function 'newid'", e);
        }

        try {
            if (!tableExists(metaData, dbProperties, defaultSchema, "SYS_SEQUENCE")) {
                result += "create table SYS_SEQUENCE (\n" +
                        "    NAME varchar(100) not null,\n" +
                        "    INCREMENT int unsigned not null default 1,\n" +
                        "    CURR_VALUE bigint unsigned default 0,\n" +
                        "    primary key (NAME)\n" +
                        ")^\n\n" +
                        "create unique index IDX_SYS_SEQUENCE_UNIQUE_NAME on SYS_SEQUENCE (NAME)^\n";
            }
        } catch (SQLException e) {
            log.error("Couldn't find table 'SYS_SEQUENCE'", e);
        }

        return result;
    }

    @Override
    public String getWrapQuote(boolean inJavaString) {
        // MySQL quotes identifiers with backticks, whatever inJavaString is.
        return "`";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Types written without a length or precision in parentheses.
        return Arrays.asList("boolean",
                "longblob", "tinyblob", "blob", "mediumblob",
                "longtext", "mediumtext", "tinytext",
                "timestamp",
                "double", "double precision", "real", "float",
                "int", "tinyint", "smallint", "integer", "mediumint", "int unsigned",
                "tinyint unsigned", "smallint unsigned", "integer unsigned", "mediumint unsigned",
                "bigint",
                "date",
                "time",
                "datetime");
    }
}
