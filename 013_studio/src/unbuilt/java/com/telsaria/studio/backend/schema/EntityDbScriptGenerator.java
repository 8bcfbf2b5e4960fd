/*
 * Generates SQL update scripts that bring existing database tables in line with the entity models
 * mapped from them. Table names and the tables that reference them are read through JDBC metadata,
 * and DbMappingGenerator turns the tables into DbTable models. addSystemAttributes and its helpers
 * then reconcile the system attributes on a model, such as version, timestamps and uuid.
 * buildInitScripts turns each model into a per-table script keyed by file name. All SQL text comes
 * from the DbDialect in sqlBuilder, which is resolved from the current DbProperties and resolved
 * again whenever those properties change, either through the setter or through the session event
 * the constructor subscribes to.
 */
package com.telsaria.studio.backend.schema;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.dbupdate.DbDialect;
import com.telsaria.studio.backend.dbupdate.DialectResolver;
import com.telsaria.studio.backend.dbupdate.SchemaManager;
import com.telsaria.studio.backend.dbupdate.SqlStatement;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.SystemAttribute;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.ValidationCode;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.NamingStrategy;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.Preconditions;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class EntityDbScriptGenerator {

    protected final SchemaManager connectionProvider;
    protected final Project project;
    /**
     * Not final because it must always match dbProperties; both the setter and
     * onDbPropertiesChanged resolve it again after the properties change.
     */
    protected DbDialect sqlBuilder;
    protected final EventHub eventBus;
    protected final DialectResolver sqlBuilderFactory;
    protected final LocalizationManager messages;

    /**
     * Starts as the project's main database properties but can be replaced to target another
     * database.
     */
    protected DbProperties dbProperties;
    protected NamingStrategy namingStrategy;

    /**
     * Map key under which buildInitScripts puts the schema setup script, ahead of every table
     * script.
     */
    public static final String INIT_SCRIPT_NAME = "1-init.sql";

    public EntityDbScriptGenerator(SchemaManager schemaManager, Project project,
                                   DialectResolver sqlBuilderFactory, EventHub eventHub,
                                   LocalizationManager messages) {
        this.connectionProvider = schemaManager;
        this.project = project;
        this.dbProperties = project.getMainDbProperties();
        this.sqlBuilder = sqlBuilderFactory.resolveDialect(dbProperties);
        this.namingStrategy = new NamingStrategy(project);
        this.eventBus = eventHub;
        this.sqlBuilderFactory = sqlBuilderFactory;
        this.messages = messages;
        // Registration comes after every field is assigned, so an event delivered to
        // onDbPropertiesChanged finds them set.
        eventHub.register(this);
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public void setDbProperties(DbProperties dbProperties) {
        this.dbProperties = dbProperties;
        // The dialect is resolved again here, so generated SQL follows the type of the newly set
        // database.
        this.sqlBuilder = sqlBuilderFactory.resolveDialect(dbProperties);
    }

    public void setNamingStrategy(NamingStrategy strategy) {
        this.namingStrategy = strategy;
    }

    public NamingStrategy getNamingStrategy() {
        return namingStrategy;
    }

    protected String getDateTimeSqlType() {
        // The quoted label of the date-time type is the default value given to the update and
        // create timestamp system columns.
        return sqlBuilder.getQuotedName(DataType.DateTime.getLabel());
    }

    /**
     * Returns every TABLE-type table in the schema, in metadata order, each with the names of
     * tables whose foreign keys reference it. JDBC returns one exported-key row per key column, so
     * a composite key or two keys from the same table report that table more than once.
     */
    public List<DbTable> loadTablesWithDependents() throws SQLException {
        List<DbTable> dbTables = new ArrayList<>();
        String dbSchema = SchemaManager.getDbSchemaName(dbProperties);
        try (Connection connection = connectionProvider.getConnection(dbProperties)) {
            DatabaseMetaData dbmd = connection.getMetaData();
            // Column 3 of a getTables row is TABLE_NAME.
            try (ResultSet rs = dbmd.getTables(null, dbSchema, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    DbTable dbTable = new DbTable();
                    dbTable.setTable(rs.getString(3));
                    dbTables.add(dbTable);
                }
            }

            // The dependents are read in a second pass, after the table cursor is closed, but
            // still on the same connection.
            for (DbTable dbTable : dbTables) {
                try (ResultSet exportedKeys = dbmd.getExportedKeys(
                        null, dbSchema, SchemaManager.resolveTableName(dbProperties, dbTable.getTable()))) {
                    while (exportedKeys.next()) {
                        String dependentTable = exportedKeys.getString("FKTABLE_NAME");
                        dbTable.getDependentTables().add(dependentTable);
                    }
                }
            }
        }
        return dbTables;
    }

    /**
     * Maps the given tables into entity models over live metadata and appends the mapped tables to
     * croppedEntities, which acts as the output. For an empty input it returns before any
     * connection is opened, leaving croppedEntities untouched. SneakyThrows lets an SQLException
     * escape without being declared.
     */
    @SneakyThrows
    public void collectScripts(List<DbTable> tables, List<DbTable> allTables, List<DbTable> croppedEntities) {
        if (tables.isEmpty())
            return;
        try (Connection connection = connectionProvider.getConnection(dbProperties)) {
            DatabaseMetaData dbmd = connection.getMetaData();
            DbMappingGenerator dbMappingGenerator = new DbMappingGenerator(dbmd, this, tables, allTables);
            dbMappingGenerator.setPackageName(namingStrategy.getPackageName());
            dbMappingGenerator.generate();
            // The mapped tables are collected while the connection is still open, because the
            // generator works on this connection's metadata.
            croppedEntities.addAll(dbMappingGenerator.getMappedTables());
        }
    }

    /**
     * ListUtils.union appends the mapped tables after the input and keeps duplicates, so for an
     * input [A] whose mapping yields [A2] the result is [A, A2].
     */
    public List<DbTable> generateScripts(List<DbTable> tables) {
        List<DbTable> updatedTables = new ArrayList<>();
        collectScripts(tables, Collections.emptyList(), updatedTables);
        return ListUtils.union(tables, updatedTables);
    }

    /**
     * Each table flag decides whether its system attribute is ensured or taken away. The fifth
     * argument is the default value written for the new column: "0" for version, the quoted
     * literal 'import' for the user columns, and null for the soft-delete pair, which
     * buildTableScript then leaves out of its value statement.
     */
    public void addSystemAttributes(DbTable dbTable) {
        ensureSystemAttribute(dbTable, "version", "VERSION", DataType.Integer, "0", dbTable.isVersioned());
        ensureSystemAttribute(dbTable, "updateTs", "UPDATE_TS", DataType.Date, getDateTimeSqlType(), dbTable.isUpdatable());
        ensureSystemAttribute(dbTable, "updatedBy", "UPDATED_BY", DataType.String, "'import'", dbTable.isUpdatable());
        ensureSystemAttribute(dbTable, "createTs", "CREATE_TS", DataType.Date, getDateTimeSqlType(), dbTable.isCreatable());
        ensureSystemAttribute(dbTable, "createdBy", "CREATED_BY", DataType.String, "'import'", dbTable.isCreatable());
        ensureSystemAttribute(dbTable, "uuid", "UUID", DataType.UUID, sqlBuilder.getQuotedName(DataType.UUID.getLabel()), dbTable.isHasUuid());
        ensureSystemAttribute(dbTable, "deleteTs", "DELETE_TS", DataType.Date, null, dbTable.isSoftDelete());
        ensureSystemAttribute(dbTable, "deletedBy", "DELETED_BY", DataType.String, null, dbTable.isSoftDelete());
    }

    /**
     * An attribute that already uses the system name but is not marked system is rejected. When
     * the attribute is required and missing, an existing column of the same type is reused or a
     * new column is created. When it is not required but present, it is dropped if its column is
     * new; otherwise it becomes an ordinary attribute renamed with a "1" suffix, for example
     * version becomes version1.
     */
    private void ensureSystemAttribute(DbTable dbTable,
                                       String attributeName,
                                       String columnName,
                                       DataType dataType,
                                       String columnValue,
                                       boolean required) {
        MetaPropertyInfo attr = dbTable.findAttributeByName(attributeName);

        if (attr != null && !attr.isSystem()) {
            throw new IllegalStateException(
                    "Entity has an attribute with the system name(" + attributeName + ")," +
                            " but is not the system attribute");
        }

        if (required) {
            if (attr == null) {
                MetaPropertyInfo systemAttr = findSystemAttribute(attributeName, columnName, dataType, dbTable);
                // A column is reused only when its type matches. Otherwise the found attribute is
                // passed on, so the new column gets a suffixed name and does not clash with it.
                if (systemAttr != null && SqlUtils.isSameType(systemAttr, dataType, null)) {
                    //if we found an attribute with the same column and data type then just make the found attribute a system
                    systemAttr.setSystem(true);
                    systemAttr.setName(attributeName);
                    // "NO" marks the column as already in the database, so buildTableScript emits
                    // no column creation for it.
                    systemAttr.getAdditionalProperties().put("newColumn", "NO");
                } else {
                    createSystemAttribute(attributeName, columnName, dataType, dbTable, columnValue, systemAttr);
                }
            }
        } else {
            if (attr != null) {
                // A column that exists only in the script is removed outright, since nothing in
                // the database needs keeping.
                if (SqlUtils.isNewColumn(dbTable, attr)) {
                    dbTable.getAttributes().remove(attr);
                } else {
                    attr.setSystem(false);
                    // The rename frees the system name for later use while keeping the existing
                    // column mapped.
                    attr.setName(attr.getName() + "1");
                }
            }
        }
    }

    /**
     * Tries to find an attribute allowing to make it system.
     * <ul>
     * <li>Trying to find by column name from NamingStrategy. If found and has the same data type
     * -  use it.</li>
     * <li>Otherwise find by the default column name (e.g. "CREATE_TS").</li>
     * </ul>
     */
    public MetaPropertyInfo findSystemAttribute(String attributeName, String columnName, DataType dataType, DbTable dbTable) {
        MetaPropertyInfo systemAttr;
        String namingStrategyColumnName = namingStrategy.toColumnName(attributeName);

        // try to find by column name from NamingStrategy
        if (StringUtils.isNotBlank(namingStrategyColumnName)) {
            systemAttr = dbTable.findAttributeByColumn(namingStrategyColumnName, false);
        } else {
            systemAttr = null;
        }

        // if not found - try to find by the default column name (e.g. CREATE_TS)
        if (systemAttr == null || !SqlUtils.isSameType(systemAttr, dataType, null)) {
            systemAttr = dbTable.findAttributeByColumn(columnName, false);
        }
        return systemAttr;
    }

    /**
     * A value for an attribute tracked in the inherited system attribute map is stored there; any
     * other value goes into the attribute's own "columnValue" property, the same slot
     * createSystemAttribute fills.
     */
    public void setInheritedColumnValue(DbTable dbTable, MetaPropertyInfo systemAttr, String value) {
        SystemAttribute systemAttrInfo = dbTable.getInheritanceSystemAttrInfoMap().get(systemAttr.getName());

        if (systemAttrInfo != null) {
            systemAttrInfo.setValue(value);
        } else {
            systemAttr.getAdditionalProperties().put("columnValue", value);
        }
    }

    /**
     * Perform actions for attributes that are inherited from a mapped superclass.
     */
    public void renameSystemAttribute(Object oldName, DbTable dbTable, MetaPropertyInfo systemAttr, String attributeName) {
        // if we found system attribute with the same data type and different name than just update a name
        if (oldName instanceof MetaPropertyInfo && !systemAttr.equals(oldName)) {
            // oldName is an attribute object different from systemAttr, so systemAttr takes over
            // its system role.
            MetaPropertyInfo oldSysAttr = (MetaPropertyInfo) oldName;

            SystemAttribute inheritanceSystemAttrInfo = dbTable.getInheritanceSystemAttrInfoMap().get(oldSysAttr.getName());

            // For an attribute inherited from the superclass, the inherited entry stays in place.
            // systemAttr is removed, and an attribute override points the inherited name at
            // systemAttr's column instead of creating a new column.
            if (inheritanceSystemAttrInfo != null) {
                //update system attribute inherited from MappedSuperclass
                dbTable.getAttributes().remove(systemAttr);
                inheritanceSystemAttrInfo.setNew(false);
                inheritanceSystemAttrInfo.setSqlType((String) systemAttr.getAdditionalProperties().get("columnSqlType"));
                // A null value means no default is written for the inherited column.
                inheritanceSystemAttrInfo.setValue(null);

                dbTable.getAttributeOverrides().put(oldSysAttr.getName(), systemAttr.getColumn());
            } else {
                // Otherwise the old attribute is dropped and systemAttr takes its name, marked as
                // an existing column.
                dbTable.getAttributes().remove(oldSysAttr);
                systemAttr.getAdditionalProperties().put("newColumn", "NO");
                systemAttr.setSystem(true);
                systemAttr.setName(oldSysAttr.getName());
            }
        } else if (oldName instanceof String) {
            // oldName holds the previous attribute name
            String oldSysAttrName = (String) oldName;

            // For createTs, createdBy and uuid, the existing column is kept as a non-system copy
            // under the old name, and the inherited entry for that name is dropped.
            if (Arrays.asList("createTs", "createdBy", "uuid").contains(attributeName)) {
                // keep a non-system copy of the attribute under the old name
                MetaPropertyInfo attrCopy = new MetaPropertyInfo(systemAttr);
                attrCopy.setSystem(false);
                attrCopy.getAdditionalProperties().put("newColumn", "NO");
                attrCopy.setName(oldSysAttrName);

                dbTable.getInheritanceSystemAttrInfoMap().remove(attributeName);
                dbTable.getAllAttributes().add(attrCopy);
            } else {
                // For a system attribute in any other case, the existing column becomes an
                // ordinary attribute under the old name. A system copy marked as new is added with
                // the uppercased column name plus a fixed suffix, so "ver" becomes "VER" followed
                // by the suffix; defaultString turns a null column into just the suffix.
                if (systemAttr.isSystem()) {
                    systemAttr.setName(oldSysAttrName);
                    systemAttr.setSystem(false);

                    MetaPropertyInfo attrCopy = new MetaPropertyInfo(systemAttr);
                    attrCopy.setSystem(true);
                    attrCopy.getAdditionalProperties().put("newColumn", "YES");
                    attrCopy.setName(attributeName);
                    attrCopy.setColumn(StringUtils.defaultString(systemAttr.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM");

                    dbTable.getAttributes().add(attrCopy);

                } else {
                    // An attribute that is not system only needs the old name back.
                    systemAttr.setName(oldSysAttrName);
                }
            }
        }
    }

    /**
     * A non-null systemAttr means a column with the default name already exists with another type,
     * so the new column gets a fixed suffix. String columns are given a length of 50. The SQL type
     * is computed only after type, kind and length are set, because the dialect derives it from
     * them.
     */
    public void createSystemAttribute(String attributeName,
                                      String columnName,
                                      DataType dataType,
                                      DbTable dbTable,
                                      String columnValue,
              @Nullable MetaPropertyInfo systemAttr) {
        MetaPropertyInfo attr = new MetaPropertyInfo();

        attr.setPersistent(true);
        attr.setName(attributeName);
        attr.setColumn(systemAttr == null ? columnName : columnName + "_FOR_CUBA_PLATFORM");
        attr.setType(dataType);
        attr.setMappingType(PropertyKind.DATATYPE);
        attr.setSystem(true);
        if (dataType == DataType.String)
            attr.setLength("50");

        attr.getAdditionalProperties().put("columnSqlType", sqlBuilder.getColumnSqlType(dbTable, attr));
        attr.getAdditionalProperties().put("columnValue", columnValue);
        // "YES" makes buildTableScript emit the column and include its columnValue in the value
        // statement.
        attr.getAdditionalProperties().put("newColumn", "YES");

        dbTable.getAttributes().add(attr);
    }

    /**
     * Returns file name mapped to script text, in the order of dbTables, leaving out tables whose
     * script is blank. For a database other than the main one, the dialect's default schema text
     * is placed first under INIT_SCRIPT_NAME, but only when some script contains " newid()" or "
     * sys_sequence ".
     */
    @SneakyThrows
    public Map<String, String> buildInitScripts(List<DbTable> dbTables) {
        try (Connection connection = connectionProvider.getConnection(dbProperties)) {
            DatabaseMetaData dbmd = connection.getMetaData();
            Map<String, String> fileNameToScript = new LinkedHashMap<>();
            String initScriptString = null;
            for (DbTable dbTable : dbTables) {
                String str = buildTableScript(dbTable, dbmd);
                if (StringUtils.isNotBlank(str)) {
                    fileNameToScript.put(getScriptFileName(dbTable), str);
                }
            }

            // The comparison uses equals. For the main database initScriptString stays null, so no
            // init script is added.
            if (!Objects.equals(project.getMainDbProperties(), dbProperties)) {
                initScriptString = sqlBuilder.getDefaultSchemaName(dbmd, dbProperties);
            }
            if (!fileNameToScript.isEmpty() && !StringUtils.isBlank(initScriptString)) {
                for (String scriptText : fileNameToScript.values()) {
                    String lowerCaseScriptText = scriptText.toLowerCase();

                    // The text is lowercased so the match ignores case, and the leading space is
                    // required: "default NEWID()" matches but "(newid())" does not.
                    if (lowerCaseScriptText.contains(" newid()") || lowerCaseScriptText.contains(" sys_sequence ")) {
                        // A new map is built so the init entry comes first while the table scripts
                        // keep their order; the first matching script ends the search.
                        Map<String, String> result = new LinkedHashMap<>();

                        result.put(INIT_SCRIPT_NAME, initScriptString);
                        result.putAll(fileNameToScript);

                        return result;
                    }
                }
            }

            return fileNameToScript;
        }
    }

    private String getScriptFileName(DbTable dbTable) {
        // For example, table ORDERS gives "ORDERS.sql". Two tables with the same name share one
        // map entry, and the later one overwrites the earlier.
        return dbTable.getTable() + ".sql";
    }

    /**
     * Assembles one table's script in a fixed order: primary key fixes driven by status, a
     * sequence section for the two integer and long id base classes, new columns, and then default
     * values. A table with errors or a JOIN_TABLE status yields "", which buildInitScripts skips.
     */
    private String buildTableScript(DbTable dbTable, DatabaseMetaData dbMetaData) {
        List<ValidationCode> statuses = dbTable.getStatus();
        if (dbTable.hasErrors() || statuses.contains(ValidationCode.JOIN_TABLE))
            return "";

        StringBuilder buf = new StringBuilder();
        for (ValidationCode status : statuses) {
            if (status == ValidationCode.PK_IS_IDENTITY) {
                buf.append(buildRemoveIdentityScript(dbTable, dbMetaData));
            } else if (status == ValidationCode.MIGRATE_COMPOSITE_PRIMARY_KEY) {
                buf.append(buildDropCompositePkScript(dbTable));
            } else if (status == ValidationCode.ADD_PK_CONSTRAINT_TO_ID_COLUMN && !statuses.contains(ValidationCode.PK_IS_IDENTITY)) {
                buf.append(buildAddPrimaryKeyScript(dbTable));
            }
        }
        ClassMetadata parent = dbTable.getParent();
        // A parent is required, and the check message names the entity.
        Preconditions.checkNotNull(parent, "Parent is null. Entity: " + dbTable.getFqn());
        if (Objects.equals(parent.getFqn(), "com.telsaria.cuba.core.entity.BaseIntegerIdEntity") ||
                Objects.equals(parent.getFqn(), "com.telsaria.cuba.core.entity.BaseLongIdEntity")) {
            String schemaName = SchemaManager.getSchemaName(project);
            buf.append("-- Create a sequence for id column\n");
            String sequenceName = sqlBuilder.getLowerCaseName(dbTable.getName());
            // MySQL never gets the escaped-name line. Other databases get it only when hasRows
            // finds a row for the uppercased name.
            if (dbProperties.getType() != DbType.MYSQL &&
                    hasRows(sqlBuilder.getUpperCaseName(sequenceName), dbMetaData))
                buf.append(sqlBuilder.getEscapedName(sequenceName)).append("\n");
            buf.append(sqlBuilder.getUpdateSql(dbTable, dbMetaData, schemaName)).append("\n\n");
        }
        boolean isFirst = true;

        for (MetaPropertyInfo attr : dbTable.getAllAttributes()) {
            if (SqlUtils.isNewColumn(dbTable, attr)) {
                if (isFirst) {
                    buf.append("-- Create new columns\n");
                    isFirst = false;
                }
                boolean isIdAttr = attr.isId();
                // The id flag is cleared while the column text is built and then restored before
                // the key statement. A former id column is also left mandatory.
                attr.setId(false);
                if (isIdAttr) {
                    attr.setMandatory(true);
                }
                buf.append(sqlBuilder.getColumnTypeName(dbTable, attr)).append("\n");

                attr.setId(isIdAttr);
                if (isIdAttr) {
                    buf.append(sqlBuilder.getCreateTableSql(dbTable, false)).append("\n");
                }
            }
        }
        final Map<String, String> map = new LinkedHashMap<>();

        // A second pass collects column-to-value pairs for one value statement. Because && binds
        // tighter than ||, a value is skipped when it is null or "null" (ignoring case), or when
        // the attribute is mandatory and the value equals the quoted type label. For example, a
        // mandatory UPDATE_TS with the quoted date-time label is skipped, but the same value on a
        // non-mandatory column is kept.
        for (MetaPropertyInfo attr : dbTable.getAllAttributes()) {
            if (SqlUtils.isNewColumn(dbTable, attr)) {
                String columnValue = SqlUtils.getColumnValue(dbTable, attr);
                String quotedType = sqlBuilder.getQuotedName(attr.getType().getLabel());
                if (attr.isMandatory() && StringUtils.equalsIgnoreCase(columnValue, quotedType)
                        || columnValue == null || columnValue.equalsIgnoreCase("null")) continue;
                String columnName = dbTable.getColumnName(attr);
                map.put(columnName, columnValue);
            }
        }
        if (!map.isEmpty()) {
            buf.append(sqlBuilder.getInsertSql(dbTable.getTable(), map, null));
        }
        // Every '^' in the assembled text becomes ';'.
        return buf.toString().replace('^', ';');
    }

    private String buildAddPrimaryKeyScript(DbTable dbTable) {
        // The "id" attribute is marked as the id before the dialect call, and the second argument
        // is true when that column is not mandatory.
        MetaPropertyInfo id = dbTable.getAttributeByName("id");
        id.setId(true);
        return "-- Add primary key constraint\n" +
                sqlBuilder.getCreateTableSql(dbTable, !id.isMandatory()) + "\n";
    }

    private String buildDropCompositePkScript(DbTable dbTable) {
        // The table's stored primary key name drives the statement.
        String script = sqlBuilder.getIndexSql(dbTable.getTable(), dbTable.getPkName());
        return "-- Drop composition primary key\n" + script + "\n";
    }

    /**
     * Builds its text through a fixed order of dialect calls. First comes a TEMP_-prefixed column
     * (ID becomes TEMP_ID) and the constraint statement linking it to the id column. Then come one
     * rename statement per referencing foreign key, one for the primary key if it has a name, the
     * sequence SQL, the unique statement and the key statement. Finally every saved foreign key is
     * added back. The keys are read once, so the same list drives both the early and the late
     * statements.
     */
    @SneakyThrows
    private String buildRemoveIdentityScript(DbTable dbTable, DatabaseMetaData dbmd) {
        StringBuilder buf = new StringBuilder();
        buf.append("-- Remove Identity from pk column in the table\n");
        MetaPropertyInfo idAttribute = EntityUtils2.getIdAttribute(dbTable);
        String idColumnName = dbTable.getColumnName(idAttribute);
        String tempIdColumnName = "TEMP_" + idColumnName;
        String tableName = dbTable.getTable();
        buf.append(sqlBuilder.getAlterTableSql(tableName, tempIdColumnName, idAttribute.getType(), false)).append("\n");
        buf.append(sqlBuilder.getConstraintSql(tableName, tempIdColumnName, idColumnName, false)).append("\n");

        String schemaName = SchemaManager.getDbSchemaName(dbProperties);
        List<ForeignKeyInfo> foreignKeyInfoList = new ArrayList<>();
        try (ResultSet rs = dbmd.getExportedKeys(
                null, schemaName, SchemaManager.resolveTableName(dbProperties, dbTable.getTable()))) {
            while (rs.next()) {
                String columnName = rs.getString("PKCOLUMN_NAME");
                // Only keys that point at the id column are kept, compared without regard to case.
                if (columnName.equalsIgnoreCase(idColumnName)) {
                    ForeignKeyInfo fkInfo = new ForeignKeyInfo();
                    fkInfo.fkTable = rs.getString("FKTABLE_NAME");
                    fkInfo.fkColumn = rs.getString("FKCOLUMN_NAME");
                    fkInfo.pkColumn = columnName;
                    fkInfo.fkName = rs.getString("FK_NAME");
                    foreignKeyInfoList.add(fkInfo);
                }
            }
        }
        for (ForeignKeyInfo fkInfo : foreignKeyInfoList) {
            buf.append(sqlBuilder.getRenameSql(fkInfo.fkTable, fkInfo.fkName));
        }
        SqlStatement sequenceInfo = sqlBuilder.getSequenceInfo(tableName, idColumnName);
        // The primary key rename is emitted only when the table records a key name.
        if (StringUtils.isNotBlank(dbTable.getPkName())) {
            buf.append(sqlBuilder.getRenameSql(tableName, dbTable.getPkName()));
        }
        buf.append(sequenceInfo.getSql()).append("\n");
        buf.append(sqlBuilder.getUniqueSql(tableName, tempIdColumnName, idColumnName));

        buf.append(sqlBuilder.getCreateTableSql(dbTable, true)).append("\n");

        for (ForeignKeyInfo fkInfo : foreignKeyInfoList) {
            buf.append(sqlBuilder.getForeignKeySql(fkInfo.fkTable, fkInfo.fkName, fkInfo.fkColumn, tableName, fkInfo.pkColumn)).append("\n");
        }
        buf.append("\n");
        return buf.toString();
    }

    /**
     * Clears mapping results, keys, statuses and inheritance data so the table can be mapped
     * afresh. The table name set through setTable is kept.
     */
    public void resetEntity(DbTable dbTable) {
        dbTable.getAttributes().clear();
        dbTable.getAttributeOverrides().clear();
        dbTable.setName(null);
        dbTable.setDesignSupport(null);
        dbTable.setClassName(null);
        dbTable.getPrimaryKeys().clear();
        dbTable.setPkName(null);
        dbTable.clearStatuses();
        dbTable.setStandardScreensType(null);
        dbTable.getInheritanceSystemAttrInfoMap().clear();
        dbTable.getImportedKeys().clear();
    }

    /**
     * Runs the given text as a query on the metadata's connection after removing every ';' and
     * '^', and reports whether at least one row came back. The statement and result set are closed
     * here; the connection is left to its owner.
     */
    @SneakyThrows
    public boolean hasRows(String schemaName, DatabaseMetaData dbmd) {
        try (Statement statement = dbmd.getConnection().createStatement();
             ResultSet rs = statement.executeQuery(schemaName
                .replaceAll("[;^]", ""))) {

            return rs.next();

        }
    }

    /**
     * Guava's event bus calls this for each posted SessionEvent, and only a change to
     * mainDbProperties is acted on.
     */
    @Subscribe
    public void onDbPropertiesChanged(SessionEvent event) {
        if (event.getChanges().isChanged("mainDbProperties")) {
            // A generator on the main database follows its new properties; one on another
            // database keeps its own. The dialect is resolved from the properties in use.
            if (dbProperties == event.getChanges().getPrevValue("mainDbProperties")) {
                // == compares identity, so a generator holding a separate object equal to the old
                // properties keeps its own.
                dbProperties = project.getMainDbProperties();
            }
            this.sqlBuilder = sqlBuilderFactory.resolveDialect(dbProperties);
        }
    }
}
