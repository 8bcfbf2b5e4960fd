/*
 * Generates Microsoft SQL Server DDL for the entity designer and compares live column metadata
 * with entity attributes to decide what needs altering. Static lookup tables, built once and
 * shared by every instance, map attribute datatypes to column types, default values and groups of
 * equivalent type names. Generated statements end with the ^ separator, while the sequence helpers
 * end with a semicolon. Before a table or column is dropped, the code queries INFORMATION_SCHEMA
 * and the sys catalog views through studioMetaData for the foreign keys, other constraints,
 * default constraints and indexes that depend on it. Drops for those are returned as a separate
 * DROP ConstraintScript next to the main statement.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.TemporalType;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.Enum.Type;
import com.telsaria.studio.backend.msg.ExceptionResourceBundle;
import com.telsaria.studio.common.Preconditions;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ConstraintScript;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction;

/**
 * Looked up as a per-project service through getInstance; the project settings it reads through
 * projectConfigState come from the base class.
 */
public class MssqlDdlGenerator extends AbstractDdlGenerator {

    /**
     * Maps a database type to the entity types it may be converted to; it is filled from
     * initConvertibleTypes, which returns an empty map, so isConvertibleType finds no pairs.
     */
    private static final Map<String, List<String>> convertibleTypes;
    /**
     * Keyed by datatype class name; getJavaTypes may hand out a copy with String remapped to
     * nvarchar.
     */
    private static final Map<String, String> javaTypes;
    /**
     * Every temporal kind maps to datetime, so DATE, TIME and TIMESTAMP attributes get the same
     * column type.
     */
    private static final Map<String, String> temporalTypes;
    /**
     * Each inner list is one group of interchangeable type names; getSqlTypeSynonyms returns the
     * first group containing an exact, case-sensitive match.
     */
    private static final List<List<String>> mappingTypesSynonyms;
    /**
     * Keyed by datatype label, not class name, unlike javaTypes; values are SQL expressions such
     * as newid() used as column defaults.
     */
    private static final Map<String, String> defaultValues;
    /**
     * Column types whose values the server fills in itself, so they need no generated value.
     */
    private static final List<String> automaticallyGeneratedType;
    private static final DbDialect DB_DIALECT = new MssqlDbDialect();

    static {
        convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());
        javaTypes = Collections.unmodifiableMap(
                aMap(
                        BasicDatatype.Boolean.getClassName(), "tinyint",
                        BasicDatatype.ByteArray.getClassName(), "image",
                        BasicDatatype.Date.getClassName(), "datetime",
                        CharDatatype.VALUE.getClassName(), "char",
                        BasicDatatype.BigDecimal.getClassName(), "decimal",
                        BasicDatatype.Double.getClassName(), "double precision",
                        BasicDatatype.Integer.getClassName(), "integer",
                        BasicDatatype.Long.getClassName(), "bigint",
                        BasicDatatype.String.getClassName(), "varchar",
                        BasicDatatype.UUID.getClassName(), "uniqueidentifier"
                ));

        temporalTypes = Collections.unmodifiableMap(aMap(
                TemporalType.TIMESTAMP.getId(), "datetime",
                TemporalType.DATE.getId(), "datetime",
                TemporalType.TIME.getId(), "datetime"
        ));

        // Date and Time defaults convert current_timestamp to date or time, while DateTime keeps
        // the full timestamp.
        defaultValues = Collections.unmodifiableMap(aMap(
                BasicDatatype.Boolean.getLabel(), "0",
                BasicDatatype.ByteArray.getLabel(), "''",
                BasicDatatype.Date.getLabel(), "convert (date, current_timestamp)",
                BasicDatatype.DateTime.getLabel(), "current_timestamp",
                BasicDatatype.BigDecimal.getLabel(), "0",
                BasicDatatype.Double.getLabel(), "0",
                BasicDatatype.Integer.getLabel(), "0",
                BasicDatatype.Long.getLabel(), "0",
                BasicDatatype.String.getLabel(), "''",
                BasicDatatype.Time.getLabel(), "convert (time, current_timestamp)",
                BasicDatatype.UUID.getLabel(), "newid()"
        ));

        // Identity forms such as "int identity" sit in the same group as int, so a column created
        // with getIntegerIdentityType still matches an Integer attribute.
        mappingTypesSynonyms = Arrays.asList(
                Arrays.asList("tinyint", "boolean", "bit"),
                Arrays.asList("image", "binary varying", "varbinary", "binary varying", "varbinary(max)", "timestamp", "rowversion", "binary"),
                Arrays.asList("datetime", "datetime2", "datetimeoffset", "smalldatetime", "date", "time"),
                Arrays.asList("character", "char", "nchar"),
                Arrays.asList("decimal", "dec", "numeric", "money", "smallmoney"),
                Arrays.asList("double precision", "float", "real"),
                Arrays.asList("int4", "int", "integer", "int identity", "smallint"),
                Arrays.asList("bigint", "long", "long identity", "bigint identity"),
                Arrays.asList("character varying", "varchar", "nvarchar", "text", "varchar(max)", "nvarchar(max)", "ntext"),
                Arrays.asList("uniqueidentifier", "uuid")
        );

        automaticallyGeneratedType = Arrays.asList("rowversion", "timestamp");
    }

    public MssqlDdlGenerator(Project project) {
        super(project);
    }

    /**
     * Returns the instance registered as a project service with the IntelliJ ServiceManager rather
     * than building a new one.
     */
    public static MssqlDdlGenerator getInstance(Project project) {
        return ServiceManager.getService(project, MssqlDdlGenerator.class);
    }

    private static Map<String, List<String>> initConvertibleTypes() {
        return new HashMap<>();
    }

    /**
     * Reads the arguments as key, value, key, value pairs, so ("a","1","b","2") gives {a=1, b=2};
     * an odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps
     * its later value.
     */
    private static Map<String, String> aMap(String... keyValues) {
        Map<String, String> map = new HashMap<>();

        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }

        return map;
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlType) {
        for (Collection<String> collection : mappingTypesSynonyms) {
            if (collection.contains(sqlType)) {
                return collection;
            }
        }

        return Collections.emptyList();
    }

    @Override
    public Map<String, String> getJavaTypes() {
        // With the nvarchar setting on, a fresh copy is built on each call so the shared static
        // map stays untouched; only the String entry changes.
        if (projectConfigState.useNvarcharForMssql) {
            Map<String, String> javaTypes = new HashMap<>(MssqlDdlGenerator.javaTypes);
            javaTypes.put(BasicDatatype.String.getClassName(), "nvarchar");
            return Collections.unmodifiableMap(javaTypes);
        }

        return MssqlDdlGenerator.javaTypes;
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        return automaticallyGeneratedType;
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }
        Datatype datatype = attribute.getType();
        mappedType = getMappedType(datatype.getClassName());
        if (!Strings.isNullOrEmpty(mappedType)) {
            return mappedType;
        }

        throw new RuntimeException(String.format(ExceptionResourceBundle.message("cannot.map.sql.type")
                + " %s of %s#%s", datatype.getFqn(), entity.getFqn(), attribute.getName()));
    }

    @Override
    protected String generateDropIndex(String tablename, String indexName) {
        // The index name is upper-cased but the table name is used as given.
        return String.format("drop index %s on %s ^", indexName.toUpperCase(), tablename);
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean generateNotNull) {
        if (attribute.isId() || attribute.isClass()) {
            return getPrimaryKeyDefinitionParams(attribute);
        }

        StringBuilder builder = new StringBuilder();
        if (BasicDatatype.String == attribute.getType() || CharDatatype.VALUE.equals(attribute.getType())) {
            Integer columnLength = getColumnLength(attribute);
            if (columnLength != null) {
                builder.append('(').append(columnLength).append(')');
            } else {
                builder.append("(max)");
            }
        } else if (attribute.isEnum()
                && ((com.telsaria.studio.backend.model.Enum) attribute.getType()).getType() == Type.String) {
            builder.append("(").append(projectConfigState.stringEnumsColumnLength).append(")");
        }
        // Runs for every non-key attribute, so decimal precision and scale are appended here when
        // they apply.
        processBigDecimalParams(attribute, builder);
        // Mandatory attributes only get not null when the caller asks for it, which lets
        // add-column scripts create the column nullable first.
        if (attribute.isMandatory() && generateNotNull) {
            builder.append(" not null");
        }
        return builder.toString();
    }

    @Override
    protected GeneratedScript generateDropTable(String table) {
        StringBuilder builder = new StringBuilder();
        List<ConstraintScript> constraintScripts = new ArrayList<>();

        ConstraintScript constraintScript = generateDropConstraints(table);
        if (constraintScript != null) {
            constraintScripts.add(constraintScript);
        }

        builder.append(String.format("drop table %s ^", table));

        return new GeneratedScript(builder.toString(), constraintScripts);
    }

    /**
     * Reads every foreign key in the current database catalog, keeps those whose table name equals
     * the given name exactly (case-sensitive), and emits one drop statement per constraint with
     * its name upper-cased. Returns null when no foreign key matches, so callers add no constraint
     * script.
     */
    protected ConstraintScript generateDropConstraints(String tableName) {
        try {
            List<SysConstraintInfo> constraints = studioMetaData.compute("MssqlDdlGenerator#generateDropConstraints", (data, query) -> {
                String catalog = dataStore.getDbProperties().getDatabaseName();

                List<SysConstraintInfo> list = new ArrayList<>();
                try (PreparedStatement statement = data.getConnection()
                        .prepareStatement("select TABLE_NAME, CONSTRAINT_NAME " +
                                "from INFORMATION_SCHEMA.TABLE_CONSTRAINTS " +
                                "where CONSTRAINT_CATALOG = ? " +
                                "and CONSTRAINT_TYPE = 'FOREIGN KEY';")) {
                    statement.setString(1, catalog);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            SysConstraintInfo info = new SysConstraintInfo();
                            info.tableName = resultSet.getString("TABLE_NAME");
                            info.constraintName = resultSet.getString("CONSTRAINT_NAME");
                            // Rows missing either name are skipped, so the later equals calls on
                            // tableName never see null.
                            if (StringUtil.isNotEmpty(info.tableName) && StringUtil.isNotEmpty(info.constraintName)) {
                                list.add(info);
                            }
                        }
                    }
                }
                return list;
            });

            StringBuilder dropSqlBuilder = new StringBuilder();
            constraints.stream()
                    .filter(sysConstraintInfo -> sysConstraintInfo.tableName.equals(tableName))
                    .forEach(info -> dropSqlBuilder.append(getDropConstraintStatement(tableName, info.constraintName.toUpperCase())));

            return dropSqlBuilder.length() > 0
                    ? new ConstraintScript(ScriptAction.DROP, dropSqlBuilder.toString())
                    : null;
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<String> getDropColumnIndexNames(Entity entity, @Nullable String dbColumn) {
        return studioMetaData.compute("MssqlDdlGenerator#getDropColumnIndexNames", (data, query) -> {
            List<SysIndexInfo> list = new ArrayList<>();
            try (PreparedStatement statement = data.getConnection()
                    .prepareStatement("select distinct t.name as TABLE_NAME, c.name as COLUMN_NAME, i.name as INDEX_NAME, i.is_unique as IS_UNIQUE " +
                            "from sys.indexes i " +
                            "  join sys.index_columns ic on i.index_id = ic.index_id and ic.object_id = i.object_id " +
                            "  join sys.all_columns c on ic.column_id = c.column_id and c.object_id = ic.object_id " +
                            "  join sys.all_objects t on c.object_id = t.object_id and i.object_id = t.object_id");
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    SysIndexInfo info = new SysIndexInfo();
                    info.tableName = resultSet.getString("TABLE_NAME");
                    info.columnName = resultSet.getString("COLUMN_NAME");
                    info.indexName = resultSet.getString("INDEX_NAME");
                    info.isUnique = resultSet.getInt("IS_UNIQUE");
                    // Rows without a table or column name are dropped here so the filter below can
                    // call equals on them.
                    if (StringUtil.isNotEmpty(info.tableName) && StringUtil.isNotEmpty(info.columnName)) {
                        list.add(info);
                    }
                }
            }
            return list;
        }).stream().filter(sysIndexInfo ->
                sysIndexInfo.tableName.equals(entity.getClearTable()) && sysIndexInfo.columnName.equals(dbColumn) &&
                        (sysIndexInfo.isUnique != 1 || !sysIndexInfo.indexName.startsWith("IDX_" + studioProject.getNamespace().toUpperCase())))
                .map(sysIndexInfo -> sysIndexInfo.indexName).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Collection<String> getDropColumnConstraintNames(String tableName, @Nullable String columnName) {
        return studioMetaData.compute("MssqlDdlGenerator#getDropColumnConstraintNames", (data, query) -> {
            List<SysConstraintInfo> list = new ArrayList<>();
            String catalog = dataStore.getDbProperties().getDatabaseName();

            Connection connection = data.getConnection();
            try (PreparedStatement statement = connection.prepareStatement(
                    "select * from INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE where CONSTRAINT_CATALOG = ?;")) {
                statement.setString(1, catalog);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        SysConstraintInfo info = new SysConstraintInfo();
                        info.tableName = resultSet.getString("TABLE_NAME");
                        info.columnName = resultSet.getString("COLUMN_NAME");
                        info.constraintName = resultSet.getString("CONSTRAINT_NAME");
                        if (StringUtil.isNotEmpty(info.tableName)) {
                            list.add(info);
                        }
                    }
                }
            }
            // Default constraints are read from the sys views, joined on the parent table and
            // column they are bound to.
            try (PreparedStatement statement = connection.prepareStatement(
                    "select t.NAME as TABLE_NAME, c.NAME as COLUMN_NAME, dc.NAME as CONSTRAINT_NAME " +
                            "from sys.TABLES t " +
                            "inner join sys.DEFAULT_CONSTRAINTS dc on t.OBJECT_ID = dc.PARENT_OBJECT_ID " +
                            "inner join sys.COLUMNS c on dc.PARENT_OBJECT_ID = c.OBJECT_ID and c.COLUMN_ID = dc.PARENT_COLUMN_ID");
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    SysConstraintInfo info = new SysConstraintInfo();
                    info.tableName = resultSet.getString("TABLE_NAME");
                    info.columnName = resultSet.getString("COLUMN_NAME");
                    info.constraintName = resultSet.getString("CONSTRAINT_NAME");
                    if (StringUtil.isNotEmpty(info.tableName)) {
                        list.add(info);
                    }
                }
            }

            return list;
        }).stream().filter(sysConstraintInfo -> sysConstraintInfo.tableName.equals(tableName) && sysConstraintInfo.columnName.equals(columnName))
                .map(sysConstraintInfo -> sysConstraintInfo.constraintName).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String dbColumn) {
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(dbColumn)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }

        // Indexes and constraints on the column are gathered first, because SQL Server refuses to
        // drop a column they still depend on.
        String constraintsScript = generateDropColumnConstraints(tableName, dbColumn);

        String script = String.format("alter table %s drop column %s ^", tableName, wrapColumnInQuotesIfNeeded(dbColumn));
        return new GeneratedScript(script, new ConstraintScript(ScriptAction.DROP, constraintsScript));
    }

    /**
     * Index drops come before constraint drops in the text. Unlike generateDropIndex, the index
     * name keeps the case returned by the query, while constraint names are upper-cased.
     */
    private String generateDropColumnConstraints(String tableName, String dbColumn) {
        StringBuilder builder = new StringBuilder();
        try {
            // A throwaway EntityModel carries only the table name, because getDropColumnIndexNames
            // takes an Entity and compares it through getClearTable.
            EntityModel entity = new EntityModel();
            entity.setTable(tableName);

            getDropColumnIndexNames(entity, dbColumn)
                    .forEach(indexName -> builder.append(String.format("drop index %s on %s ^\n", indexName, tableName)));

            // generate drop constraints
            Collection<String> constraintNames = getDropColumnConstraintNames(tableName, dbColumn);
            constraintNames.forEach(constraintName -> builder.append(getDropConstraintStatement(tableName, constraintName.toUpperCase())));
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            throw new RuntimeException(e);
        }

        return builder.toString();
    }

    @Override
    protected String processDbColumnForAddScript(String column) {
        // Returns the column as given, without any change of case.
        return column; // don't change case
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, String column) {
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());

        StringBuilder builder = new StringBuilder();
        if (!attribute.isEmbedded()) {
            // Only mandatory class attributes are created not null at once; other mandatory
            // columns are added nullable and left to processScriptAddingMandatoryColumn.
            boolean generateNotNull = attribute.isMandatory() && attribute.isClass();
            // An explicit column argument wins; a blank one falls back to the attribute's
            // manipulation column, which is then upper-cased for the statement.
            String columnName = StringUtils.isBlank(column) ? attribute.getDdlManipulationColumn() : column;

            // generate add column
            builder.append(String.format("alter table %s add %s ^", entity.getDdlManipulationTable(), getColumnDefinition(
                    entity, attribute, DbIdentifierHelper.columnToUpperCase(columnName), generateNotNull)));

            // generate add constraint
            processScriptAddingMandatoryColumn(builder, entity, attribute, columnName);
        } else {
            // only add constraints for embedded attr
            builder.append(getAddColumnsForEmbeddedAttrStatements(entity, attribute, Collections.emptyList()));
        }

        return builder.toString();
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, Datatype datatype, boolean notNull) {
        // Maps the datatype by class name; with notNull true an Integer column gives something
        // like "alter table T add C integer not null ^".
        return String.format("alter table %s add %s %s %s" + "^", tableName,
                columnName, getMappedType(datatype.getClassName()), notNull ? "not null " : "");
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String type, String columnName) {
        Integer columnLength = getColumnLength(attribute);
        // A missing or zero length becomes max, so a length of 100 on nvarchar gives
        // "nvarchar(100)" and an unset length gives "nvarchar(max)".
        String length = columnLength == null || columnLength == 0 ? "max" : columnLength.toString();
        return String.format("alter table %s alter column %s %s(%s) ^", entity.getDdlManipulationTable(),
                getColumnName(attribute, columnName), type, length);
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String type, String columnName) {
        // Precision and scale come from getDecimalParams and are placed inside the parentheses
        // after the type.
        return String.format("alter table %s alter column %s %s(%s) ^", entity.getDdlManipulationTable(),
                getColumnName(attribute, columnName), type, getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String type, String columnName) {
        return String.format("alter table %s alter column %s %s ^", entity.getDdlManipulationTable(),
                getColumnName(attribute, columnName), type);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String columnName, String datatype) {
        // Emits only the column name and type, with an empty string in the final slot and no
        // nullability clause.
        return String.format("alter table %s alter column %s %s %s ^", tableName, columnName, datatype, "");
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String dbColumn) {
        String addConstraintScript = "";
        if (!attribute.isId()) {
            addConstraintScript = String.format("alter table %s alter column %s ^",
                    entity.getDdlManipulationTable(), getColumnDefinition(entity, attribute, dbColumn, true));
        }
        return addConstraintScript;
    }

    @Override
    public String getDefaultValue(String datatype) {
        // Looks up by datatype label, returning null for a label missing from defaultValues.
        return defaultValues.get(datatype);
    }

    @Override
    public String generateRenameTable(String oldTableName, String newTableName) {
        // Uses the system procedure sp_rename with the old and new table names quoted.
        return String.format("sp_rename '%s', '%s' ^\n", oldTableName, newTableName);
    }

    @Override
    public String generateRenameColumn(Entity entity, String oldColumnName, String newColumnName) {
        // The old name is qualified as table.column, and the 'COLUMN' argument tells sp_rename it
        // is renaming a column, not an object.
        return String.format("exec sp_rename '%s.%s', '%s', 'COLUMN' ^\n", entity.getDdlManipulationTable(), oldColumnName, newColumnName);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int precision, String datatypeFromDb) {
        if (attribute.getType() != BasicDatatype.BigDecimal) {
            return false;
        }

        int entityPrecision = attribute.getPrecision();
        if ("money".equals(datatypeFromDb)) {
            return entityPrecision != 19;
        } else if ("smallmoney".equals(datatypeFromDb)) {
            return entityPrecision != 10;
        }

        return precision != entityPrecision && !(precision == 18 && entityPrecision == 0);
    }

    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int scale, String datatypeFromDb) {
        if (attribute.getType() != BasicDatatype.BigDecimal) {
            return false;
        }

        int entityScale = attribute.getScale();
        if ("money".equals(datatypeFromDb) || "smallmoney".equals(datatypeFromDb)) {
            return entityScale != 4;
        }

        return scale != entityScale && !(scale <= -84 && entityScale != 0);
    }

    @Override
    protected String generatePrimaryKey(Entity entity) {
        String id = getPrimaryKeyColumn(entity);
        final String idTrimmed = DbIdentifierHelper.trimEscapeQuotes(id, false);
        if (IdTypeHelper.getIdType(entity) == IdType.UUID) {
            return String.format("primary key nonclustered (%s)",
                    DbIdentifierHelper.columnToUpperCase(idTrimmed));
        }
        return String.format("primary key (%s)",
                DbIdentifierHelper.columnToUpperCase(idTrimmed));
    }

    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean generateNotNull) {
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttribute(entity);
        Preconditions.checkNotNullArgument(idAttribute, "Id attribute not found. Entity: " + entity.getFqn());

        String dbColumn = DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(idAttribute), false);
        String table = entity.getDdlManipulationTable();

        String generateNotNullScript = "";
        if (!IdTypeHelper.isIdentityIdType(entity)) {
            generateNotNullScript = generateNotNull
                    ? String.format("alter table %s alter column %s",
                    table, getColumnDefinition(entity, idAttribute, dbColumn, true)) + " not null ^\n"
                    : "";
        }

        if (IdTypeHelper.getIdType(entity) == IdType.UUID) {
            // The constraint is named PK_ plus the table turned into a clear identifier and
            // upper-cased, for example PK_DEMO_ORDER for table DEMO_ORDER.
            return generateNotNullScript + String.format(
                    "alter table %1$s add constraint PK_%2$s primary key nonclustered (%3$s)^", table,
                    DbIdentifierHelper.convertToClearValidIdentifier(table).toUpperCase(), dbColumn);
        }
        return generateNotNullScript + String.format(
                "alter table %1$s add constraint PK_%2$s primary key (%3$s)^", table,
                DbIdentifierHelper.convertToClearValidIdentifier(table).toUpperCase(), dbColumn);
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String dbType, String entityType, int length) {
        if (("char".equals(dbType) || "nchar".equals(dbType)) && ("varchar".equals(entityType) || "nvarchar".equals(entityType))
                && length > 1) { // a char column longer than 1 counts as matching a varchar attribute
            return false;
        }
        return !getSqlTypeSynonyms(dbType).contains(entityType);
    }

    @Override
    protected boolean isConvertibleType(String dbType, String entityType) {
        List<String> toTypes = convertibleTypes.get(dbType);
        return toTypes != null && toTypes.contains(entityType);
    }

    @Override
    public String generateSequence(String sequenceName, long initialValue, long increment) {
        return String.format("create table %s (ID bigint identity(%d,%d), CREATE_TS datetime);",
                sequenceName.toUpperCase(), initialValue, increment);
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // Since a sequence is a table here, its existence is checked in INFORMATION_SCHEMA.TABLES
        // under the upper-cased name.
        return String.format("select * from INFORMATION_SCHEMA.TABLES where TABLE_NAME = '%s'", sequenceName.toUpperCase()) + " ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        // Drops the backing table under the upper-cased name, matching how generateSequence
        // created it.
        return "drop table " + (sequenceName != null ? sequenceName.toUpperCase() : null) + " ;";
    }

    @Override
    public Integer getMaxVarcharLength(String dbType) {
        if (Arrays.asList("nchar", "nvarchar", "ntext").contains(dbType)) {
            return 1073741823;
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public DbDialect getDbDialect() {
        return DB_DIALECT;
    }

    @Nullable
    @Override
    public TemporalType getTemporalType(String sqlType) {
        if ("date".equalsIgnoreCase(sqlType)) {
            return TemporalType.DATE;
        } else if ("time".equalsIgnoreCase(sqlType)) {
            return TemporalType.TIME;
        } else {
            if (super.getTemporalType(sqlType) == null) {
                return null;
            }
            return TemporalType.TIMESTAMP;
        }
    }

    @Override
    protected String getLongIdentityType() {
        // These identity type strings also appear in the synonym groups, so typeChanged sees them
        // as bigint and int.
        return "bigint identity";
    }

    @Override
    protected String getIntegerIdentityType() {
        return "int identity";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        return Arrays.asList("tinyint", "boolean", "image", "rowversion", "timestamp",
                "binary", "datetime", "datetime2", "datetimeoffset", "smalldatetime", "date", "time",
                "double precision", "float", "real", "int4", "int", "integer",
                "int identity", "smallint", "bigint", "long", "long identity", "bigint identity",
                "uniqueidentifier", "uuid");
    }
}
