/*
 * Generates SQL migration scripts that bring existing database tables in line with their entity
 * mappings. The generator keeps a current data store, its connection properties and a dialect
 * built from those properties. setDataStore and the settings-change handler rebuild the dialect,
 * so these three fields are expected to change together. loadTables reads tables, views and their
 * dependents from JDBC metadata, and addSystemAttributes adds or strips system attributes on an
 * entity. buildScriptMap then opens one connection and emits a script per table, putting an init
 * script first when one is needed. The constructor registers the instance on the event bus, and
 * dispose unregisters it.
 */
package com.telsaria.studio.backend.dbscript;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.context.ContextHolder;
import com.telsaria.studio.backend.entity.EntityTypeResolver;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.entity.db.DbObjectNames;
import com.telsaria.studio.backend.entity.db.DbTypeMapper;
import com.telsaria.studio.backend.entity.db.DbTypeMapperFactory;
import com.telsaria.studio.backend.entity.db.SqlCommand;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.project.ProjectUtils;
import com.telsaria.studio.common.MessageBundle;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.event.ServiceConfigBinder;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.EntityInfo;
import com.telsaria.studio.common.model.InheritanceAttrInfo;
import com.telsaria.studio.common.model.MappingStatus;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.NamingSettings;
import com.telsaria.studio.common.model.Project;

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
import javax.annotation.PreDestroy;

import lombok.SneakyThrows;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds the target-database state shared by the metadata readers, the attribute adjusters and the
 * script builders below.
 */
public class SqlScriptGenerator {

    public static final String EXCLUDED_BY_USER = "Excluded by user";

    /**
     * Key under which buildScriptMap puts the dialect's init script, ahead of every table script.
     */
    public static final String INIT_SCRIPT_NAME = "1-init.sql";

    /**
     * Source of JDBC connections; loadTables, collectScripts and buildScriptMap each open their
     * own connection through it and close it with try-with-resources.
     */
    protected final DbObjectNames connectionProvider;
    /**
     * Project whose main data store and main DB properties are the baseline that dbProperties is
     * compared against when deciding on sequences and init scripts.
     */
    protected final Project dbContext;

    /**
     * Must correspond to dbProperties; every place that changes dbProperties rebuilds it
     * afterwards.
     */
    protected DbTypeMapper dialect;
    protected NamingSettings naming;
    protected ConnectionInfo dbProperties;

    private DataStore dataStore;

    protected final MessageBundle resources;

    protected final ContextHolder contextHolder;

    protected final DbTypeMapperFactory dialectFactory;

    protected final EventBus eventBus;

    /**
     * Starts on the project's main data store; the dialect is created only after dbProperties is
     * set because the factory reads them.
     */
    public SqlScriptGenerator(DbObjectNames connectionProvider,
                              Project dbContext,
                              DbTypeMapperFactory dialectFactory,
                              EventBus eventBus,
                              MessageBundle resources,
                              ContextHolder contextHolder) {
        this.connectionProvider = connectionProvider;
        this.dbContext = dbContext;
        this.dataStore = dbContext.getMainDataStore();
        this.dbProperties = dbContext.getMainDbProperties();
        this.dialect = dialectFactory.create(dbProperties);

        this.naming = new NamingSettings(dbContext);

        this.eventBus = eventBus;

        this.dialectFactory = dialectFactory;
        this.resources = resources;
        this.contextHolder = contextHolder;

        // Registration makes onSettingsChanged live as soon as the object exists; dispose is the
        // matching unregister.
        eventBus.register(this);
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    public ConnectionInfo getDbProperties() {
        return dbProperties;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Switches the target database, setting the properties before the dialect because the dialect
     * is built from them.
     */
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
        this.dbProperties = dataStore.getDbProperties();
        this.dialect = dialectFactory.create(dbProperties);
    }

    public void setNaming(NamingSettings naming) {
        this.naming = naming;
    }

    public NamingSettings getNaming() {
        return naming;
    }

    /**
     * Dialect default for the DateTime type label, used as the fill value for the timestamp system
     * columns.
     */
    protected String getDateTimeType() {
        return dialect.getDefaultValue(DataType.DateTime.getLabel());
    }

    /**
     * Works in two passes over one connection: the first collects every table and view in the
     * configured schema, and the second fills each entry's dependent tables from the exported-keys
     * metadata.
     */
    public List<EntityInfo> loadTables() throws SQLException {
        List<EntityInfo> result = new ArrayList<>();

        String schemaName = DbObjectNames.getSchemaName(dbProperties);

        try (Connection connection = connectionProvider.openConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();

            // Column 3 of the JDBC getTables result is TABLE_NAME, and TABLE_TYPE is checked by
            // label to set the view flag.
            try (ResultSet resultSet = metaData.getTables(null, schemaName, "%", new String[]{"TABLE", "VIEW"})) {
                while (resultSet.next()) {
                    EntityInfo entityInfo = new EntityInfo();
                    entityInfo.setTable(resultSet.getString(3));
                    entityInfo.setViewType("VIEW".equals(resultSet.getString("TABLE_TYPE")));
                    result.add(entityInfo);
                }
            }

            for (EntityInfo table : result) {

                // The stored table name is converted to the database's identifier form before
                // lookup, because the metadata match depends on the exact case.
                try (ResultSet resultSet = metaData.getExportedKeys(null, schemaName,
                        DbObjectNames.toDbIdentifier(dbProperties, table.getTable()))) {

                    while (resultSet.next()) {
                        String fkTable = resultSet.getString("FKTABLE_NAME");
                        table.getDependentTables().add(fkTable);
                    }
                }

            }
        }
        return result;
    }

    /**
     * SneakyThrows lets SQLException escape unchecked. An empty selection returns before any
     * connection is opened, and results are appended to the caller's list rather than replacing
     * it.
     */
    @SneakyThrows
    public void collectScripts(List<EntityInfo> selectedTables,
                               List<EntityInfo> allTables,
                               List<EntityInfo> scripts) {

        if (selectedTables.isEmpty()) {
            return;
        }

        try (Connection connection = connectionProvider.openConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();
            // The builder receives this generator, so it works against the same dialect, naming
            // and data store that are current here.
            ScriptBuilder generator = new ScriptBuilder(metaData, this, selectedTables, allTables);
            generator.setPackageName(naming.getPackageName());
            generator.generate();
            scripts.addAll(generator.getResult());
        }
    }

    /**
     * Runs collectScripts with no extra tables, then returns a new list holding the input tables
     * followed by the generated entries.
     */
    public List<EntityInfo> generateScripts(List<EntityInfo> tables) {
        List<EntityInfo> scripts = new ArrayList<>();
        collectScripts(tables, Collections.emptyList(), scripts);
        return ListUtils.union(tables, scripts);
    }

    /**
     * Each line adds or removes one system attribute, depending on the entity flag passed last.
     * The uuid attribute is only kept when the entity wants one and its id is not already a UUID.
     * The delete columns get a null default, so they never produce update values.
     */
    public void addSystemAttributes(EntityInfo entityInfo) {
        this.syncSystemAttribute(entityInfo, "version", "VERSION", DataType.Integer, "0", entityInfo.isVersioned());
        this.syncSystemAttribute(entityInfo, "updateTs", "UPDATE_TS", DataType.Date, getDateTimeType(), entityInfo.isUpdatable());
        this.syncSystemAttribute(entityInfo, "updatedBy", "UPDATED_BY", DataType.String, "'import'", entityInfo.isUpdatable());
        this.syncSystemAttribute(entityInfo, "createTs", "CREATE_TS", DataType.Date, getDateTimeType(), entityInfo.isCreatable());
        this.syncSystemAttribute(entityInfo, "createdBy", "CREATED_BY", DataType.String, "'import'", entityInfo.isCreatable());
        this.syncSystemAttribute(entityInfo, "uuid", "UUID", DataType.UUID, dialect.getDefaultValue(DataType.UUID.getLabel()),
                entityInfo.isHasUuid() && EntityTypeResolver.getIdType(entityInfo) != IdType.UUID);
        this.syncSystemAttribute(entityInfo, "deleteTs", "DELETE_TS", DataType.Date, null, entityInfo.isSoftDelete());
        this.syncSystemAttribute(entityInfo, "deletedBy", "DELETED_BY", DataType.String, null, entityInfo.isSoftDelete());

    }

    /**
     * Rejects a non-system attribute that already uses the system name. When creating, it first
     * tries to adopt a matching existing column; otherwise it adds a new column attribute. When
     * not creating, it removes a not-yet-existing attribute or demotes an existing one.
     */
    private void syncSystemAttribute(EntityInfo entityInfo, final String name, final String column,
                                     DataType type, String defaultValue, boolean isCreating) {
        Attribute existingAttr = entityInfo.getAttributeByName(name);

        if (existingAttr != null && !existingAttr.isSystem()) {
            throw new IllegalStateException("Entity has an attribute with the system name(" + name +
                                            "), but is not the system attribute");
        }
        if (isCreating) {
            if (existingAttr == null) {
                Attribute attribute = findSystemAttribute(name, column, type, entityInfo);
                // An existing column is adopted only if its type fits and it is not marked
                // unmapped; otherwise the found attribute is passed on so the new column gets a
                // suffixed name beside it.
                if (attribute != null && ColumnUtils.isCompatibleType(attribute, type, null)
                    && StringUtils.isBlank((String) attribute.getAdditionalProperties().get("unmappedColumn"))) {
                    attribute.setSystem(true);
                    attribute.setName(name);
                    // newColumn is set to NO here, the opposite of the YES that addColumnAttribute
                    // sets for a generated column.
                    attribute.getAdditionalProperties().put("newColumn", "NO");
                } else {
                    addColumnAttribute(name, column, type, entityInfo, defaultValue, attribute);
                }
            }
        } else {
            if (existingAttr != null) {
                if (ColumnUtils.isNewAttribute(entityInfo, existingAttr)) {
                    entityInfo.getAttributes().remove(existingAttr);
                } else {
                    existingAttr.setSystem(false);
                    // Demotion frees the system name; for example, "version" becomes "version1".
                    existingAttr.setName(existingAttr.getName() + "1");
                }
            }
        }
    }

    /**
     * Looks first under the name that the naming settings give for the system attribute, and falls
     * back to the column name when nothing is found or the type is incompatible. The fallback
     * result is not type-checked here, so callers check it again.
     */
    public Attribute findSystemAttribute(String attrName, String column, DataType type, EntityInfo entityInfo) {
        String attrNameFromTSA = naming.getAttributeName(attrName);
        Attribute attribute = null;
        if (StringUtils.isNotBlank(attrNameFromTSA)) {
            attribute = entityInfo.findAttribute(attrNameFromTSA, false);
        }
        if (attribute == null || !ColumnUtils.isCompatibleType(attribute, type, null)) {
            attribute = entityInfo.findAttribute(column, false);
        }
        return attribute;
    }

    /**
     * Inherited system attributes keep their value in the inheritance info; others keep it in the
     * columnValue property, the same key addColumnAttribute fills with the default.
     */
    public void setInheritedValue(EntityInfo entityInfo, Attribute attribute, String value) {
        InheritanceAttrInfo property = entityInfo.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (property != null) {
            property.setValue(value);
        } else {
            attribute.getAdditionalProperties().put("columnValue", value);
        }
    }

    /**
     * canBeMerged is either an existing Attribute or a String column name; other types leave the
     * entity unchanged. An Attribute is merged into newAttribute, or recorded as an override when
     * it is inherited. A String decides whether newAttribute keeps the system role or a clone
     * takes it.
     */
    public void mergeAttribute(Object canBeMerged, EntityInfo entityInfo, Attribute newAttribute, String attrName) {
        // When canBeMerged equals newAttribute, the else branch finds no String, so nothing
        // changes.
        if (canBeMerged instanceof Attribute
            && !newAttribute.equals(canBeMerged)) {
            Attribute attribute = (Attribute) canBeMerged;
            InheritanceAttrInfo property = entityInfo.getInheritanceSystemAttrInfoMap()
                    .get(attribute.getName());
            if (property != null) {
                entityInfo.getAttributes().remove(newAttribute);
                property.setNew(false);
                property.setSqlType((String) newAttribute.getAdditionalProperties().get("columnSqlType"));
                property.setValue(null);
                // The inherited attribute keeps its name but is mapped onto the new attribute's
                // column through the override map.
                entityInfo.getAttributeOverrides().put(attribute.getName(), newAttribute.getColumn());
            } else {
                entityInfo.getAttributes().remove(attribute);
                newAttribute.getAdditionalProperties().put("newColumn", "NO");
                newAttribute.setSystem(true);
                newAttribute.setName(attribute.getName());
            }
        } else {
            if (canBeMerged instanceof String) {
                String columnName = (String) canBeMerged;
                // For these three attributes, when the base group is unsupported, a plain clone
                // named after the column is added and the inheritance info is dropped.
                if (Arrays.asList("createTs", "createdBy", "uuid").contains(attrName)
                    && !ProjectUtils.isBaseGroupSupported(dbContext.getBaseProjectsGroup())) {
                    Attribute clone = new Attribute(newAttribute);
                    clone.setSystem(false);
                    clone.getAdditionalProperties().put("newColumn", "NO");
                    clone.setName(columnName);
                    entityInfo.getInheritanceSystemAttrInfoMap().remove(attrName);
                    entityInfo.getAttributes().add(clone);
                } else {
                    if (newAttribute.isSystem()) {
                        newAttribute.setName(columnName);
                        newAttribute.setSystem(false);
                        Attribute clone = new Attribute(newAttribute);
                        clone.setSystem(true);
                        clone.getAdditionalProperties().put("newColumn", "YES");
                        clone.setName(attrName);
                        // The clone's column is the upper-cased original plus a fixed suffix;
                        // defaultString turns a null column into an empty string, so the result is
                        // then just the suffix.
                        clone.setColumn(StringUtils.defaultString(newAttribute.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM");
                        entityInfo.getAttributes().add(clone);
                    } else {
                        newAttribute.setName(columnName);
                    }
                }
            }
        }
    }

    /**
     * Builds a persistent DATATYPE system attribute marked as a new column. When a clashing
     * attribute is given, the column name gets a fixed suffix so both columns can coexist.
     */
    public void addColumnAttribute(String name, String column, DataType type, EntityInfo entityInfo,
                                   String defaultValue, @Nullable Attribute attribute) {
        Attribute newAttribute = new Attribute();
        newAttribute.setPersistent(true);
        newAttribute.setName(name);
        newAttribute.setColumn(attribute == null ? column
                : column + "_FOR_CUBA_PLATFORM");
        newAttribute.setType(type);
        newAttribute.setMappingType(MappingType.DATATYPE);
        newAttribute.setSystem(true);
        if (type == DataType.String) {
            // Type and length are set before the SQL type is asked from the dialect, which reads
            // them from the attribute.
            newAttribute.setLength("50");
        }
        newAttribute.getAdditionalProperties().put("columnSqlType", dialect.getColumnSqlType(entityInfo, newAttribute));
        newAttribute.getAdditionalProperties().put("columnValue", defaultValue);
        newAttribute.getAdditionalProperties().put("newColumn", "YES");

        entityInfo.getAttributes().add(newAttribute);
    }

    /**
     * Returns table scripts in entity order, skipping entities whose script is blank. Entities
     * sharing a table name share a key, so the later script replaces the earlier one. The dialect
     * init script is only fetched when the current properties differ from the main ones.
     */
    @SneakyThrows
    public Map<String, String> buildScriptMap(List<EntityInfo> allEntities) {
        Map<String, String> result = new LinkedHashMap<>();
        String initScript = null;

        try (Connection connection = connectionProvider.openConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();

            for (EntityInfo entity : allEntities) {

                String script = buildTableScript(entity, metaData);
                if (StringUtils.isNotBlank(script)) {
                    String scriptFileName = getScriptFileName(entity);
                    result.put(scriptFileName, script);
                }
            }
            if (!Objects.equals(dbContext.getMainDbProperties(), dbProperties)) {
                initScript = dialect.getInitScript(metaData, dbProperties);
            }
        }

        // The init script is prepended only if at least one table script contains an id-generation
        // marker; for example, one script holding "default newid()" gives an init script followed
        // by all table scripts.
        if (!result.isEmpty() && !StringUtils.isBlank(initScript)) {

            boolean containsIdGeneration = false;

            for (String script : result.values()) {
                String lowerScriptCase = script.toLowerCase();
                // The match is case-insensitive but needs the leading space, so "newid()" at the
                // very start of a script is not counted.
                containsIdGeneration = lowerScriptCase.contains(" newid()") ||
                                       lowerScriptCase.contains(" sys_sequence ");
                if (containsIdGeneration) {
                    break;
                }
            }

            if (containsIdGeneration) {
                Map<String, String> temp = new LinkedHashMap<>();
                temp.put(INIT_SCRIPT_NAME, initScript);
                temp.putAll(result);
                return temp;
            }
        }

        return result;
    }

    /**
     * For example, table ORDERS maps to "ORDERS.sql".
     */
    private String getScriptFileName(EntityInfo entityInfo) {
        return entityInfo.getTable() + ".sql";
    }

    /**
     * Excluded entities and join tables yield an empty string. Otherwise the script is built in
     * this order: primary-key fixes from the statuses, a sequence, new columns, then updates
     * filling those columns.
     */
    private String buildTableScript(EntityInfo entityInfo, DatabaseMetaData metaData) {
        List<MappingStatus> statuses = entityInfo.getStatus();

        if (entityInfo.isExcluded() || statuses.contains(MappingStatus.JOIN_TABLE)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (MappingStatus status : statuses) {
            if (status == MappingStatus.PK_IS_IDENTITY) {
                sb.append(removeIdentityScript(entityInfo, metaData));
            } else if (status == MappingStatus.MIGRATE_COMPOSITE_PRIMARY_KEY) {
                sb.append(dropCompositePkScript(entityInfo));
            } else if (status == MappingStatus.ADD_PK_CONSTRAINT_TO_ID_COLUMN && !statuses.contains(MappingStatus.PK_IS_IDENTITY)) {
                sb.append(addPrimaryKeyScript(entityInfo));
            }
        }

        // The parent is checked, with a message naming the entity's FQN, before the id type is
        // resolved.
        Preconditions.checkNotNull(entityInfo.getParent(),
                "Parent is null. Entity: " + entityInfo.getFqn());

        IdType idType = EntityTypeResolver.getIdType(entityInfo);

        // A sequence is created only for the main database, a numeric id and a non-view table.
        if (Objects.equals(dbContext.getMainDbProperties(), dbProperties)
            && (idType == IdType.INTEGER
                || idType == IdType.LONG)
            && !entityInfo.isViewType()) {
            String sequenceSchema = DbObjectNames.getProjectSchemaName(dbContext);

            sb.append("-- Create a sequence for id column\n");

            String sequenceName = dialect.getSequenceName(entityInfo.getName());

            // Outside MySQL, an existing sequence is dropped first so the create statement does
            // not clash.
            if (dbContext.getMainDbProperties().getType() != DbType.MYSQL) {
                String selectQuery = dialect.getSequenceExistsQuery(sequenceName);
                if (queryHasRows(selectQuery, metaData)) {
                    sb.append(dialect.getDropSequenceScript(sequenceName)).append("\n");
                }
            }

            // The cache size defaults to 100 and is replaced only by a value that parses as a
            // long; "500" gives 500, while "abc" keeps 100.
            String sequenceCache = contextHolder.getProperty("cuba.numberIdCacheSize");
            long sequenceCacheSize = 100;
            if (StringUtils.isNotBlank(sequenceCache) && Longs.tryParse(sequenceCache) != null) {
                sequenceCacheSize = Longs.tryParse(sequenceCache);
            }
            sb.append(dialect.getCreateSequenceScript(entityInfo, metaData, sequenceSchema, sequenceCacheSize)).append("\n\n");
        }

        boolean header = false;
        // generate create new column command
        for (Attribute attribute : entityInfo.getAllAttributes()) {

            if (ColumnUtils.isNewAttribute(entityInfo, attribute)) {
                if (!header) {
                    sb.append("-- Create new columns\n");
                    header = true;
                }

                // The id flag is cleared so the column is added as a plain mandatory column, then
                // restored so the primary key can be added right after. The mandatory flag stays
                // true afterwards.
                boolean id = attribute.isId();
                attribute.setId(false);
                if (id) {
                    attribute.setMandatory(true);
                }
                sb.append(dialect.getAddColumnScript(entityInfo, attribute)).append("\n");
                attribute.setId(id);
                if (id) {
                    sb.append(dialect.getAddPrimaryKeyScript(entityInfo, false)).append("\n");
                }
            }
        }

        // generate update row command
        Map<String, String> valuesToUpdate = new LinkedHashMap<>();
        for (Attribute attribute : entityInfo.getAllAttributes()) {

            if (ColumnUtils.isNewAttribute(entityInfo, attribute)) {
                String columnValue = ColumnUtils.getColumnValue(entityInfo, attribute);
                String defaultValue = dialect.getDefaultValue(attribute.getType().getLabel());

                // The condition groups as (mandatory and value equals the dialect default) or
                // (value null or the text "null"). For example, a mandatory version column whose
                // value "0" equals the default gets no update.
                if (attribute.isMandatory() && StringUtils.equalsIgnoreCase(columnValue, defaultValue)
                    || (columnValue == null
                        || columnValue.equalsIgnoreCase("null"))) {
                    continue;
                }
                valuesToUpdate.put(entityInfo.getColumnName(attribute), columnValue);
            }
        }

        if (!valuesToUpdate.isEmpty()) {
            sb.append(dialect.getUpdateScript(entityInfo.getTable(), valuesToUpdate, null));
        }
        // "^^" is replaced before the single "^", so a doubled marker becomes one semicolon, not
        // two.
        return sb.toString().replace("^^", ";").replace('^', ';');
    }

    /**
     * Needs an attribute named "id"; it is marked as the id, and the dialect is told whether it is
     * non-mandatory.
     */
    private String addPrimaryKeyScript(EntityInfo entityInfo) {
        StringBuilder sb = new StringBuilder();

        Attribute idAttribute = entityInfo.getAttribute("id");
        idAttribute.setId(true);
        sb.append("-- Add primary key constraint\n");
        sb.append(dialect.getAddPrimaryKeyScript(entityInfo, !idAttribute.isMandatory())).append("\n");

        return sb.toString();
    }

    /**
     * Uses the stored primary-key name, so entities without one pass a null name to the dialect.
     */
    private String dropCompositePkScript(EntityInfo entityInfo) {
        StringBuilder sb = new StringBuilder();

        String pkName = entityInfo.getPkName();
        String table = entityInfo.getTable();

        String typeScript = dialect.getDropPrimaryKeyScript(table, pkName);

        sb.append("-- Drop composition primary key\n");
        sb.append(typeScript).append("\n");

        return sb.toString();
    }

    @SneakyThrows
    private String removeIdentityScript(EntityInfo entityInfo, DatabaseMetaData metaData) {
        StringBuilder sb = new StringBuilder();
        sb.append("-- Remove Identity from pk column in the table\n");

        Attribute pkAttr = EntityUtils.getPkAttribute(entityInfo);

        String column = entityInfo.getColumnName(pkAttr);
        String tempColumn = "TEMP_" + column;

        String tableName = entityInfo.getTable();
        sb.append(dialect.getAddTableColumnScript(tableName, tempColumn, pkAttr.getType(), false)).append("\n");
        sb.append(dialect.getCopyColumnScript(tableName, tempColumn, column, false)).append("\n");

        String schemaName = DbObjectNames.getSchemaName(dbProperties);

        List<ForeignKeyInfo> referencingTables = new ArrayList<>();

        try (ResultSet resultSet = metaData.getExportedKeys(null,
                schemaName, DbObjectNames.toDbIdentifier(dbProperties, entityInfo.getTable()))) {

            while (resultSet.next()) {
                String pkColumnName = resultSet.getString("PKCOLUMN_NAME");

                // Only foreign keys on the key column are kept, compared without case.
                if (pkColumnName.equalsIgnoreCase(column)) {
                    ForeignKeyInfo fkInfo = new ForeignKeyInfo();

                    fkInfo.fkTable = resultSet.getString("FKTABLE_NAME");
                    fkInfo.fkColumn = resultSet.getString("FKCOLUMN_NAME");
                    fkInfo.pkColumn = pkColumnName;
                    fkInfo.fkName = resultSet.getString("FK_NAME");

                    referencingTables.add(fkInfo);
                }
            }
        }

        for (ForeignKeyInfo referencingTable : referencingTables) {
            sb.append(dialect.getDropConstraintScript(referencingTable.fkTable, referencingTable.fkName));
        }

        // The drop command is built here, but its SQL is appended after the constraint drops, so
        // the script drops foreign keys, then the primary key, then the column.
        SqlCommand dropConstraint = dialect.getDropColumnCommand(tableName, column);

        if (StringUtils.isNotBlank(entityInfo.getPkName())) {
            sb.append(dialect.getDropConstraintScript(tableName, entityInfo.getPkName()));
        }

        sb.append(dropConstraint.getSql()).append("\n");

        sb.append(dialect.getRenameColumnScript(tableName, tempColumn, column));

        sb.append(dialect.getAddPrimaryKeyScript(entityInfo, true)).append("\n");

        // Foreign keys are re-added only after the new primary key exists, since they refer to it.
        for (ForeignKeyInfo referencingTable : referencingTables) {
            sb.append(dialect.getAddForeignKeyScript(referencingTable.fkTable, referencingTable.fkName, referencingTable.fkColumn,
                    tableName, referencingTable.pkColumn)).append("\n");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Clears the mapping back to a bare table; the table name, view flag and dependent tables are
     * left untouched.
     */
    public void resetTable(EntityInfo tableInfo) {
        tableInfo.getAttributes().clear();
        tableInfo.getAttributeOverrides().clear();
        tableInfo.setName(null);
        tableInfo.setDesignSupport(null);
        tableInfo.setClassName(null);
        tableInfo.getPrimaryKeys().clear();
        tableInfo.setPkName(null);
        tableInfo.resetState();
        tableInfo.setStandardScreensType(null);
        tableInfo.getInheritanceSystemAttrInfoMap().clear();
        tableInfo.getImportedKeys().clear();
    }

    @SneakyThrows
    public boolean queryHasRows(String selectQuery, DatabaseMetaData metaData) {
        try (Statement stmt = metaData.getConnection().createStatement();
                ResultSet resultSet = stmt.executeQuery(selectQuery.replaceAll("[;^]", ""))) {
            return resultSet.next();
        }
    }

    @Subscribe
    public void onSettingsChanged(ServiceConfigBinder event) {
        // The dialect is rebuilt for the selected data store on any change of the main DB
        // properties.
        if (event.getChanges()
            .contains("mainDbProperties")) {
            // A selected non-main data store keeps its properties and only gets a fresh dialect.
            // Otherwise the generator falls back to the main properties with the factory's default
            // dialect.
            if (dataStore != null && !Objects.equals(dataStore, dbContext.getMainDataStore())) {
                this.dialect = dialectFactory.create(dbProperties);
            } else {
                this.dbProperties = dbContext.getMainDbProperties();
                this.dialect = dialectFactory.createDefault();
            }
        }
    }

}
