/*
 * Generates SQL migration scripts that bring existing database tables in line with the entity
 * model built from them. loadTables reads table names and their referencing tables through JDBC
 * metadata, generateImportScripts hands the tables to DbMappingGenerator, addSystemAttributes
 * reconciles system columns, and buildScriptMap turns each table into one script. The dataStore,
 * dbProperties and dialect fields are shared state that must agree: setDataStore and
 * onDbPropertiesChanged rebuild the dialect whenever the target settings change. The constructor
 * registers the instance on the event bus and dispose unregisters it.
 */
package com.telsaria.studio.backend.schema;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.config.ConfigPropertiesSource;
import com.telsaria.studio.backend.db.dialect.DbDialect;
import com.telsaria.studio.backend.db.dialect.DbDialectFactory;
import com.telsaria.studio.backend.db.dialect.DbSchemaInfo;
import com.telsaria.studio.backend.db.dialect.ScriptFragment;
import com.telsaria.studio.backend.db.ColumnType;
import com.telsaria.studio.backend.db.ColumnTypes;
import com.telsaria.studio.backend.db.EntityUtils;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.project.ProjectUtils;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.event.ConfigChangedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.ModelAttribute;
import com.telsaria.studio.common.model.NamingStrategy;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StatusCode;
import com.telsaria.studio.common.AppContext;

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

public class EntitySqlScriptGenerator {
    public static final String EXCLUDED_BY_USER = "Excluded by user";

    /**
     * Source of JDBC connections; every method that touches the database opens one for the current
     * dbProperties and closes it before returning.
     */
    protected final DbSchemaInfo connections;
    protected final Project project;
    /**
     * Built from dbProperties, so it must be recreated whenever dbProperties changes or the
     * generated SQL targets the wrong database.
     */
    protected DbDialect dialect;
    protected final EventBus eventBus;
    protected final DbDialectFactory dialectFactory;
    protected final AppContext appContext;
    /**
     * Starts as the project's main DB settings; setDataStore replaces it with those of another
     * data store.
     */
    protected DbProperties dbProperties;
    protected NamingStrategy naming;
    /**
     * Read only for the id sequence cache size in buildEntityScript.
     */
    protected final ConfigPropertiesSource scriptOptions;

    /**
     * Key that buildScriptMap puts first in the result map when a schema init script has to run
     * before the table scripts.
     */
    public static final String INIT_SCRIPT_FILE_NAME = "1-init.sql";
    private DataStore dataStore;

    /**
     * Starts on the project's main data store. Registering here lets onDbPropertiesChanged receive
     * config events; pair each instance with dispose.
     */
    public EntitySqlScriptGenerator(DbSchemaInfo connections, Project project,  DbDialectFactory dialectFactory,
                                    EventBus eventBus, AppContext appContext, ConfigPropertiesSource scriptOptions) {
        this.connections = connections;
        this.project = project;
        this.dataStore = project.getMainDataStore();
        this.dbProperties = project.getMainDbProperties();

        this.dialect = dialectFactory.create(dbProperties);
        this.naming = new NamingStrategy(project);
        this.eventBus = eventBus;
        this.dialectFactory = dialectFactory;
        this.appContext = appContext;
        this.scriptOptions = scriptOptions;
        eventBus.register(this);
    }

    /**
     * Unregistering stops event delivery and releases the bus's reference to this instance.
     */
    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Replaces data store, settings and dialect together so all three stay consistent; a null data
     * store is dereferenced and fails.
     */
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
        this.dbProperties = dataStore.getDbProperties();
        dialect = dialectFactory.create(dbProperties);
    }

    public void setNaming(NamingStrategy naming) {
        this.naming = naming;
    }

    public NamingStrategy getNaming() {
        return naming;
    }

    /**
     * The dialect's default value for the DateTime label, used as the initial value of the create
     * and update timestamp columns.
     */
    protected String currentTimestampSql() {
        return dialect.getDefaultValue(AttributeType.DateTime.getLabel());
    }

    /**
     * Works in two passes over one connection. The first collects every object of type TABLE in
     * the schema (column 3 of getTables is the table name). The second asks getExportedKeys for
     * each table and adds the referencing table of every returned row to that table's dependents.
     */
    public List<DbTable> loadTables() throws SQLException {
        List<DbTable> tables = new ArrayList<>();

        String schema = DbSchemaInfo.getSchemaName(dbProperties);
        try (Connection connection = connections.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet resultSet = metaData.getTables(null, schema, "%", new String[]{"TABLE"})) {
                while (resultSet.next()) {
                    DbTable table = new DbTable();
                    table.setTable(resultSet.getString(3));
                    tables.add(table);
                }
            }
            for (DbTable entity : tables) {
                try (ResultSet resultSet = metaData.getExportedKeys(null, schema,
                        DbSchemaInfo.getTableName(dbProperties, entity.getTable()))) {
                    while (resultSet.next()) {
                        String fkTableName = resultSet.getString("FKTABLE_NAME");
                        entity.getDependentTables().add(fkTableName);
                    }
                }
            }
        }

        return tables;
    }

    @SneakyThrows
    public void generateImportScripts(List<DbTable> tables, List<DbTable> existEntityTables,
                                      List<DbTable> generatedCompositeKeyTables) {
        if (tables.isEmpty()) {
            return;
        }
        try (Connection connection = connections.getConnection(dbProperties)) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();

            DbMappingGenerator mappingGenerator =
                    new DbMappingGenerator(databaseMetaData, this,
                            tables, existEntityTables);
            mappingGenerator.setPackageName(naming.getPackageName());
            mappingGenerator.generate();
            generatedCompositeKeyTables.addAll(mappingGenerator.getCompositeKeyEntities());
        }
    }

    /**
     * Maps the selection with no existing entity tables and returns the selection followed by the
     * composite-key tables, e.g. [A, B] plus [AB] gives [A, B, AB].
     */
    public List<DbTable> generateScripts(List<DbTable> selectedTables) {
        List<DbTable> compositeKeyEntities = new ArrayList<>();
        generateImportScripts(selectedTables, Collections.emptyList(), compositeKeyEntities);
        return ListUtils.union(selectedTables, compositeKeyEntities);
    }

    /**
     * Each call adds, adopts or removes one system attribute according to a table flag; the calls
     * run in this order, so new attributes are appended in this order. uuid is needed only when
     * the id column is not already of type UUID. The soft-delete columns get a null value, so
     * buildEntityScript writes no UPDATE for them.
     */
    public void addSystemAttributes(DbTable table) {
        ensureSystemAttribute(table, "version", "VERSION", AttributeType.Integer, "0", table.isVersioned());
        ensureSystemAttribute(table, "updateTs", "UPDATE_TS", AttributeType.Date, currentTimestampSql(), table.isUpdatable());
        ensureSystemAttribute(table, "updatedBy", "UPDATED_BY", AttributeType.String, "'import'", table.isUpdatable());
        ensureSystemAttribute(table, "createTs", "CREATE_TS", AttributeType.Date, currentTimestampSql(), table.isCreatable());
        ensureSystemAttribute(table, "createdBy", "CREATED_BY", AttributeType.String, "'import'", table.isCreatable());
        ensureSystemAttribute(table, "uuid", "UUID", AttributeType.UUID, dialect.getDefaultValue(AttributeType.UUID.getLabel()),
                table.isHasUuid() && ColumnTypes.getIdColumnType(table) != ColumnType.UUID);

        ensureSystemAttribute(table, "deleteTs", "DELETE_TS", AttributeType.Date, null, table.isSoftDelete());
        ensureSystemAttribute(table, "deletedBy", "DELETED_BY", AttributeType.String, null, table.isSoftDelete());
    }

    /**
     * If an attribute with the system name exists but is not a system attribute, it throws rather
     * than overwrite user data. When required and absent, an existing DB column is adopted if its
     * type matches and it is not marked unmappedColumn; otherwise a new column is added. When not
     * required, a column created by the generator is removed from the model, while an existing
     * column is kept, demoted and renamed, e.g. version becomes version1, freeing the system name.
     */
    private void ensureSystemAttribute(DbTable table, String attributeName, String columnName, AttributeType attributeType,
                                       String attributeValue, boolean should) {
        Attribute versionAttr = table.findAttribute(attributeName);
        if(versionAttr != null && !versionAttr.isSystem()) {
            throw new IllegalStateException("Entity has an attribute with the system name("+attributeName+"), but is not the system attribute");
        }
        if(should) {
            if (versionAttr == null) {
                Attribute sysAttr = findSystemAttribute(attributeName, columnName, attributeType, table);
                if (sysAttr != null && ColumnMappingUtils.matchesType(sysAttr, attributeType, null)
                        && StringUtils.isBlank((String) sysAttr.getAdditionalProperties().get("unmappedColumn"))) {
                    sysAttr.setSystem(true);
                    sysAttr.setName(attributeName);
                    // "NO" marks the adopted column as already present, so buildEntityScript emits
                    // no ADD COLUMN for it.
                    sysAttr.getAdditionalProperties().put("newColumn", "NO");
                } else {
                    // sysAttr is passed even when it did not qualify, so addSystemColumn can add a
                    // suffix to avoid a clash with that column.
                    addSystemColumn(attributeName, columnName, attributeType, table, attributeValue, sysAttr);
                }
            }
        } else {
            if(versionAttr != null) {
                if(ColumnMappingUtils.isNewColumn(table, versionAttr)) {
                    table.getAttributes().remove(versionAttr);
                } else {
                    versionAttr.setSystem(false);
                    versionAttr.setName(versionAttr.getName() + "1");
                }
            }
        }

    }

    /**
     * Tries the column name given by the naming strategy first and falls back to the default
     * column name when nothing matches or the type differs. The fallback result is not
     * type-checked here and may be null; ensureSystemAttribute checks it before adopting.
     */
    public Attribute findSystemAttribute(String attributeName, String columnName, AttributeType attributeType, DbTable table) {
        String actualName = naming.getColumnName(attributeName);
        Attribute systemAttr = null;
        if (StringUtils.isNotBlank(actualName)) {
            systemAttr = table.findAttributeByColumn(actualName, false);
        }

        if (systemAttr == null || !ColumnMappingUtils.matchesType(systemAttr, attributeType, null)) {
            systemAttr = table.findAttributeByColumn(columnName, false);
        }
        return systemAttr;
    }

    /**
     * Values of inherited system attributes go to their ModelAttribute entry; all others are
     * stored under "columnValue", the same key addSystemColumn sets.
     */
    public void setColumnValue(DbTable table, Attribute attribute, String s) {
        ModelAttribute modelAttr = table.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (modelAttr != null) {
            modelAttr.setValue(s);
        } else {
            attribute.getAdditionalProperties().put("columnValue", s);
        }
    }

    /**
     * oldAttrManager is either an existing Attribute or an attribute name; any other type, or the
     * same attribute, changes nothing. For an inherited system attribute, the new attribute is
     * dropped from the table and its column is recorded as an override of the inherited one,
     * marked as existing with the new SQL type and no value. Otherwise the old attribute is
     * removed and the new one takes its name as an existing system column.
     */
    public void applyAttributeOverride(Object oldAttrManager, DbTable table, Attribute newAttribute, String parentAttrStr) {
        if(oldAttrManager instanceof Attribute && !newAttribute.equals(oldAttrManager)) {
            Attribute oldAttribute = (Attribute) oldAttrManager;
            ModelAttribute modelAttr = table.getInheritanceSystemAttrInfoMap().get(oldAttribute.getName());
            if(modelAttr != null) {
                table.getAttributes().remove(newAttribute);

                modelAttr.setNew(false);
                modelAttr.setSqlType((String) newAttribute.getAdditionalProperties().get("columnSqlType"));
                modelAttr.setValue(null);
                table.getAttributeOverrides().put(oldAttribute.getName(), newAttribute.getColumn());
            } else {
                table.getAttributes().remove(oldAttribute);
                newAttribute.getAdditionalProperties().put("newColumn", "NO");
                newAttribute.setSystem(true);
                newAttribute.setName(oldAttribute.getName());
            }
        } else if(oldAttrManager instanceof String) {
            String oldAttributeName = (String) oldAttrManager;
            if (Arrays.asList("createTs", "createdBy", "uuid").contains(parentAttrStr) &&
                    !ProjectUtils.supportsSystemAttributeOverride(project.getBaseProjectsGroup())) {
                Attribute newAttr = new Attribute(newAttribute);
                newAttr.setSystem(false);
                newAttr.getAdditionalProperties().put("newColumn", "NO");
                newAttr.setName(oldAttributeName);

                table.getInheritanceSystemAttrInfoMap().remove(parentAttrStr);
                table.getAttributes().add(newAttr);
            } else if(newAttribute.isSystem()) {
                newAttribute.setName(oldAttributeName);
                newAttribute.setSystem(false);
                Attribute newAttr = new Attribute(newAttribute);
                newAttr.setSystem(true);
                newAttr.getAdditionalProperties().put("newColumn", "YES");
                newAttr.setName(parentAttrStr);
                newAttr.setColumn(StringUtils.defaultString(newAttribute.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM");
                table.getAttributes().add(newAttr);
            } else {
                newAttribute.setName(oldAttributeName);
            }
        }
    }

    /**
     * Builds a persistent system DATATYPE attribute marked newColumn "YES", so buildEntityScript
     * creates its column and fills it with value. A non-null dbAttrToOverride means a column with
     * the default name already exists, so the suffixed name avoids a clash.
     */
    public void addSystemColumn(String parentAttrStr, String columnName, AttributeType attributeType, DbTable table,
                                 String value, @Nullable Attribute dbAttrToOverride) {
        Attribute attribute = new Attribute();
        attribute.setPersistent(true);
        attribute.setName(parentAttrStr);
        String column = dbAttrToOverride == null ? columnName : columnName + "_FOR_CUBA_PLATFORM";
        attribute.setColumn(column);
        attribute.setType(attributeType);
        attribute.setMappingType(MappingType.DATATYPE);
        attribute.setSystem(true);
        if (attributeType == AttributeType.String) {
            attribute.setLength("50");
        }
        // The SQL type is computed only after type and length are set, since the dialect reads
        // them from the attribute.
        attribute.getAdditionalProperties().put("columnSqlType", dialect.getColumnSqlType(table, attribute));
        attribute.getAdditionalProperties().put("columnValue", value);
        attribute.getAdditionalProperties().put("newColumn", "YES");
        table.getAttributes().add(attribute);
    }

    /**
     * Produces one script per table, keyed by table name plus ".sql", in the order of the list;
     * blank scripts are left out. An init schema script is fetched only for a data store other
     * than the main one, and is put first only when some script contains " newid()" or "
     * sys_sequence " in any case. Example: on a secondary store, ORDERS.sql containing "default
     * NEWID()" yields 1-init.sql, ORDERS.sql, ITEMS.sql.
     */
    @SneakyThrows
    public Map<String, String> buildScriptMap(List<DbTable> tables) {
        Map<String, String> sqlScriptContentMap = new LinkedHashMap<>();
        String initSchemaSql = null;
        try (Connection connection = connections.getConnection(dbProperties)) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();

            for (DbTable entity : tables) {
                String sql = buildEntityScript(entity, databaseMetaData);
                if (StringUtils.isNotBlank(sql)) {
                    sqlScriptContentMap.put(getScriptFileName(entity), sql);
                }
            }

            if (!Objects.equals(project.getMainDbProperties(), dbProperties)) {
                initSchemaSql = dialect.getInitSchemaScript(databaseMetaData, dbProperties);
            }
        }
        if (sqlScriptContentMap.isEmpty() || StringUtils.isBlank(initSchemaSql)) {
            return sqlScriptContentMap;
        } else {
            for (String scriptContent : sqlScriptContentMap.values()) {
                // Lower-casing changes only the local copy used for the search; the stored scripts
                // keep their case.
                scriptContent = scriptContent.toLowerCase();
                if (scriptContent.contains(" newid()") || scriptContent.contains(" sys_sequence ")) {
                    Map<String, String> scriptMapWithInit = new LinkedHashMap<>();
                    scriptMapWithInit.put(INIT_SCRIPT_FILE_NAME, initSchemaSql);
                    scriptMapWithInit.putAll(sqlScriptContentMap);
                    return scriptMapWithInit;
                }
            }
            return sqlScriptContentMap;
        }
    }

    private String getScriptFileName(DbTable entity) {
        return entity.getTable() + ".sql";
    }

    /**
     * Tables with errors or marked as join tables yield an empty string, which buildScriptMap
     * skips. Sections are appended in a fixed order: primary key fixes from the status codes, the
     * id sequence, new columns, then value updates.
     */
    private String buildEntityScript(DbTable entity, DatabaseMetaData databaseMetaData) {
        List<StatusCode> statusCodes = entity.getStatus();
        if (entity.hasErrors() || statusCodes.contains(StatusCode.JOIN_TABLE)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (StatusCode status : statusCodes) {
            if (status == StatusCode.PK_IS_IDENTITY) {
                sb.append(buildRemoveIdentityScript(entity, databaseMetaData));
            } else if (status == StatusCode.MIGRATE_COMPOSITE_PRIMARY_KEY) {
                sb.append(buildDropPrimaryKeyScript(entity));
            } else if (status == StatusCode.ADD_PK_CONSTRAINT_TO_ID_COLUMN &&
                    !statusCodes.contains(StatusCode.PK_IS_IDENTITY)) {
                sb.append(buildPrimaryKeyScript(entity));
            }
        }

        // Fails with an assertion error when the entity has no parent.
        Assert.notNull(entity.getParent(), "Parent is null. Entity: " + entity.getFqn());
        ColumnType idColumnType = ColumnTypes.getIdColumnType(entity);
        // Sequences are generated only for the main data store and integer or long ids. Outside
        // MySQL an existing sequence is dropped first, which hasQueryRows detects by running the
        // dialect's existence query.
        if (Objects.equals(project.getMainDbProperties(), dbProperties) && (idColumnType == ColumnType.INTEGER || idColumnType == ColumnType.LONG)) {
            String domain = DbSchemaInfo.getDefaultSchema(project);
            sb.append("-- Create a sequence for id column\n");
            String sequenceName = dialect.getSequenceName(entity.getName());
            if (project.getMainDbProperties().getType() != DbType.MYSQL) {
                if (hasQueryRows(dialect.getSequenceExistsQuery(sequenceName), databaseMetaData)) {
                    sb.append(dialect.getDropSequenceScript(sequenceName)).append("\n");
                }
            }

            // The default cache size is 100; the property replaces it only when it parses as a
            // long, e.g. "500" gives 500 while "abc" keeps 100.
            String sizeProp = scriptOptions.getProperty("cuba.numberIdCacheSize");
            long cacheSize = 100;
            if (StringUtils.isNotBlank(sizeProp) && Longs.tryParse(sizeProp) != null) {
                cacheSize = Longs.tryParse(sizeProp);
            }

            sb.append(dialect.getCreateSequenceScript(entity, databaseMetaData, domain, cacheSize)).append("\n\n");
        }

        boolean newColumnScriptGenerated = false;
        for (Attribute attribute : entity.getAllAttributes()) {
            if (ColumnMappingUtils.isNewColumn(entity, attribute)) {
                if (!newColumnScriptGenerated) {
                    sb.append("-- Create new columns\n");
                    newColumnScriptGenerated = true;
                }
                // The id flag is saved and cleared so the column is added without an inline key,
                // then restored before the key script is appended.
                boolean me = attribute.isId();
                attribute.setId(false);
                if(me) attribute.setMandatory(true); // the id column is created as a plain mandatory column, the primary key is added below
                sb.append(dialect.getAddAttributeColumnScript(entity, attribute)).append("\n");
                attribute.setId(me);
                if(me)
                    sb.append(dialect.getAddPrimaryKeyScript(entity, false)).append("\n");
            }
        }

        // Collects UPDATE values for new columns, keyed by column name. A mandatory column whose
        // value equals the dialect default for its type is skipped, as are null and the literal
        // "null".
        Map<String, String> columnValuesMap = new LinkedHashMap<>();
        for (Attribute attribute : entity.getAllAttributes()) {
            if (ColumnMappingUtils.isNewColumn(entity, attribute)) {
                String columnValue = ColumnMappingUtils.getColumnValue(entity, attribute);
                String typeKey = dialect.getDefaultValue(attribute.getType().getLabel());
                if(!(attribute.isMandatory() && StringUtils.equalsIgnoreCase(columnValue, typeKey))) {
                    if (columnValue != null && !columnValue.equalsIgnoreCase("null")) {
                        columnValuesMap.put(entity.getColumnName(attribute), columnValue);
                    }
                }
            }
        }

        if (!columnValuesMap.isEmpty()) {
            sb.append(dialect.getUpdateColumnValuesScript(entity.getTable(), columnValuesMap, null));
        }

        String script = sb.toString();
        // "^^" is replaced before the single "^", so a double marker becomes one ";" and not ";;".
        return script.replace("^^", ";").replace('^', ';');
    }

    /**
     * The table must have an attribute named "id"; it is marked as id, and nullability is passed
     * as the opposite of its mandatory flag.
     */
    private String buildPrimaryKeyScript(DbTable entity) {
        StringBuilder builder = new StringBuilder();

        Attribute attribute = entity.getAttribute("id");
        attribute.setId(true);
        builder.append("-- Add primary key constraint\n");
        builder.append(dialect.getAddPrimaryKeyScript(entity, !attribute.isMandatory())).append("\n");

        return builder.toString();
    }

    private String buildDropPrimaryKeyScript(DbTable entity) {
        StringBuilder builder = new StringBuilder();
        builder.append("-- Drop composition primary key\n");
        builder.append(dialect.getDropPrimaryKeyScript(entity.getTable(), entity.getPkName())).append("\n");

        return builder.toString();
    }

    /**
     * Copies the id into a TEMP_ column (e.g. ID into TEMP_ID), drops the foreign keys that
     * reference the id and the named primary key, drops the identity, renames the temp column to
     * the id name, then adds the primary key and re-creates the foreign keys. References must be
     * dropped before the key they point at and re-created only after the new key exists.
     */
    @SneakyThrows
    private String buildRemoveIdentityScript(DbTable entity, DatabaseMetaData databaseMetaData) {
        StringBuilder sb = new StringBuilder();
        sb.append("-- Remove Identity from pk column in the table\n");

        Attribute idAttr = EntityUtils.getIdAttribute(entity);
        String idColumnName = entity.getColumnName(idAttr);

        String tempTableColumn = "TEMP_" + idColumnName;
        String table = entity.getTable();
        sb.append(dialect.getAddColumnScript(table, tempTableColumn, idAttr.getType(), false)).append("\n");
        sb.append(dialect.getCopyColumnValuesScript(table, tempTableColumn, idColumnName, false)).append("\n");

        String domain = DbSchemaInfo.getSchemaName(dbProperties);
        List<ForeignKeyInfo> fkInfoList = new ArrayList<>();

        // collect foreign keys where the pk column is referenced
        try (ResultSet resultSet = databaseMetaData.getExportedKeys(null, domain,
                DbSchemaInfo.getTableName(dbProperties, entity.getTable()))) {
            while (resultSet.next()) {
                String pkColumnName = resultSet.getString("PKCOLUMN_NAME");
                // Only foreign keys on the id column are kept; the name comparison ignores case.
                if(pkColumnName.equalsIgnoreCase(idColumnName)) {
                    ForeignKeyInfo info = new ForeignKeyInfo();
                    info.fkTableName = resultSet.getString("FKTABLE_NAME");
                    info.fkColumnName = resultSet.getString("FKCOLUMN_NAME");
                    info.pkColumnName = pkColumnName;
                    info.fkName = resultSet.getString("FK_NAME");
                    fkInfoList.add(info);
                }
            }
        }

        // drop foreign keys that reference the pk column
        for (ForeignKeyInfo info : fkInfoList) {
            sb.append(dialect.getDropConstraintScript(info.fkTableName, info.fkName));
        }

        // The fragment is fetched before the primary key drop is appended, but its script is
        // appended after it.
        ScriptFragment idSequenceDropFragment = dialect.getDropIdentityFragment(table, idColumnName);
        if(StringUtils.isNotBlank(entity.getPkName())) {
            sb.append(dialect.getDropConstraintScript(table, entity.getPkName()));
        }
        sb.append(idSequenceDropFragment.getScript()).append("\n");

        sb.append(dialect.getRenameColumnScript(table, tempTableColumn, idColumnName));

        sb.append(dialect.getAddPrimaryKeyScript(entity, true)).append("\n");

        for (ForeignKeyInfo info : fkInfoList) {
            sb.append(dialect.getAddForeignKeyScript(info.fkTableName, info.fkName, info.fkColumnName, table, info.pkColumnName)).append("\n");
        }

        sb.append("\n");

        return sb.toString();
    }

    /**
     * Clears the mapping results while keeping the table name and dependents, so the same table
     * can be mapped again.
     */
    public void resetEntity(DbTable entity) {
        entity.getAttributes().clear();
        entity.getAttributeOverrides().clear();
        entity.setName(null);
        entity.setDesignSupport(null);
        entity.setClassName(null);
        entity.getPrimaryKeys().clear();
        entity.setPkName(null);
        entity.clearStatuses();
        entity.setStandardScreensType(null);
        entity.getInheritanceSystemAttrInfoMap().clear();
        entity.getImportedKeys().clear();
    }

    /**
     * Every ';' and '^' is removed, since dialect scripts use them as terminators; the result is
     * true when at least one row comes back. The statement runs on the metadata's connection,
     * which the caller owns and closes.
     */
    @SneakyThrows
    public boolean hasQueryRows(String subQuery, DatabaseMetaData metaData) {
        try (Statement statement = metaData.getConnection().createStatement()) {
            try (ResultSet resultSet = statement.executeQuery(subQuery.replaceAll("[;^]", ""))) {
                return resultSet.next();
            }
        }
    }

    /**
     * Reacts only when mainDbProperties changed. While another data store is selected, its
     * settings are kept and only the dialect is rebuilt; otherwise, including when dataStore is
     * null, the settings are reloaded from the main DB and the dialect is rebuilt from them.
     */
    @Subscribe
    public void onDbPropertiesChanged(ConfigChangedEvent event) {
        if(event.getChanges().hasProperty("mainDbProperties")) {
            if (dataStore != null && !Objects.equals(dataStore, project.getMainDataStore())) {
                dialect = dialectFactory.create(dbProperties);
            } else {
                dbProperties = project.getMainDbProperties();
                dialect = dialectFactory.create(dbProperties);
            }
        }
    }
}
