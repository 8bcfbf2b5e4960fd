/*
 * Generates SQL migration scripts that bring existing database tables in line with entity models,
 * working over live JDBC metadata for the currently selected data store. Table discovery and
 * mapping (listTablesWithDependents, generateScripts) come first. Then addSystemAttributes and the
 * override helpers reconcile system attributes with existing columns, and buildScriptMap turns
 * each entity into a per-table script keyed by file name. The fields dbProperties, dialect and
 * dataStore are shared state that every query and SQL fragment depends on. setDataStore and the
 * event-bus handler keep them consistent with each other.
 */
package com.telsaria.studio.backend.schema;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.ColumnType;
import com.telsaria.studio.backend.entity.IdTypeResolver;
import com.telsaria.studio.backend.entity.sql.DataSourceProvider;
import com.telsaria.studio.backend.entity.sql.DialectFactory;
import com.telsaria.studio.backend.entity.sql.SqlDialect;
import com.telsaria.studio.backend.entity.sql.SqlFragment;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.Resources;
import com.telsaria.studio.common.event.ProjectSettingsChangedEvent;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataType2;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityNamer;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.InheritedAttributeInfo;
import com.telsaria.studio.common.model.MappingType;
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

import lombok.SneakyThrows;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class EntityDdlGenerator {

    public static final String excludedMessage = "Excluded by user";

    protected final DataSourceProvider dataSourceProvider;
    protected final Project projectConfig;
    /**
     * Replaced together with dbProperties in setDataStore, and on settings events, so that
     * generated SQL matches the store being targeted.
     */
    protected SqlDialect dialect;
    protected final EventBus eventBus;
    protected final DialectFactory dialectFactory;
    protected final Resources settings;
    /**
     * Compared by equals with the project's main properties to decide main-store-only steps:
     * sequence creation per table, and whether an init script may be prepended.
     */
    protected DbProperties dbProperties;
    protected EntityNamer namingHelper;
    protected final AppProperties appProperties;
    /**
     * Key that buildScriptMap puts first when it prepends the schema text to the script map.
     */
    public static final String initScriptName = "1-init.sql";
    private DataStore dataStore;

    /**
     * Starts on the project's main store. Event-bus registration is the last step, so a delivered
     * event finds every field already set.
     */
    public EntityDdlGenerator(DataSourceProvider dataSourceProvider, Project projectConfig,
                              DialectFactory dialectFactory, EventBus eventBus, Resources settings,
                              AppProperties appProperties) {
        this.dataSourceProvider = dataSourceProvider;
        this.projectConfig = projectConfig;
        dataStore = projectConfig.getMainDataStore();
        dbProperties = projectConfig.getMainDbProperties();
        dialect = dialectFactory.getDialect(dbProperties);
        namingHelper = new EntityNamer(projectConfig);
        this.eventBus = eventBus;
        this.dialectFactory = dialectFactory;
        this.settings = settings;
        this.appProperties = appProperties;
        eventBus.register(this);
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Requires a non-null store. dbProperties and dialect are re-derived from it, so every later
     * query and script uses the new store's settings.
     */
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
        this.dbProperties = dataStore.getDbProperties();
        this.dialect = dialectFactory.getDialect(dbProperties);
    }

    public void setNamingHelper(EntityNamer namingHelper) {
        this.namingHelper = namingHelper;
    }

    public EntityNamer getNamingHelper() {
        return namingHelper;
    }

    /**
     * The dialect's literal for DateTime, used by addSystemAttributes as the fill value for the
     * UPDATE_TS and CREATE_TS columns.
     */
    protected String getDateTimeLiteral() {
        return dialect.getLiteral(DataType2.DateTime.getLabel());
    }

    /**
     * Reads base tables only (type "TABLE", name pattern "%") from the default schema, taking JDBC
     * column 3, the table name. Each table's exported keys then give the names of the tables whose
     * foreign keys reference it. Exported keys return one row per foreign-key column, so a
     * referencing table is added once per such row.
     */
    public List<Entity> listTablesWithDependents() throws SQLException {
        List<Entity> entities = new ArrayList<>();

        String defaultSchema = DataSourceProvider.getSchema(dbProperties);

        try (Connection connection = dataSourceProvider.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet tables = metaData.getTables(null,
                    defaultSchema,
                    "%",
                    new String[]{"TABLE"})) {
                while (tables.next()) {
                    Entity entity = new Entity();
                    entity.setTable(tables.getString(3));
                    entities.add(entity);
                }
            }

            // Runs as a second pass after the tables result set is closed, reusing the same
            // connection. Each name goes through toDbTableName before the metadata lookup.
            for (Entity entity : entities) {
                try (ResultSet dependants = metaData.getExportedKeys(null, defaultSchema,
                        DataSourceProvider.toDbTableName(dbProperties, entity.getTable()))) {
                    while (dependants.next()) {
                        String fKTableName = dependants.getString("FKTABLE_NAME");
                        entity.getDependentTables().add(fKTableName);
                    }
                }
            }
        }
        return entities;
    }

    @SneakyThrows
    public void generateScripts(List<Entity> entities, List<Entity> systemEntities, List<Entity> embeddedEntities) {
        if (entities.isEmpty()) {
            return;
        }
        try (Connection connection = dataSourceProvider.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();

            DbMappingGenerator dbMappingGenerator = new DbMappingGenerator(metaData, this, entities, systemEntities);
            dbMappingGenerator.setPackageName(namingHelper.getPackageName());
            dbMappingGenerator.generate();
            embeddedEntities.addAll(dbMappingGenerator.getEmbeddedKeyEntities());
        }
    }

    /**
     * Maps with no system entities and returns a new list: the given entities followed by the
     * embedded key entities produced during mapping.
     */
    public List<Entity> generateAllScripts(List<Entity> entities) {
        ArrayList<Entity> embeddedKeyEntities = new ArrayList<>();
        generateScripts(entities, Collections.emptyList(), embeddedKeyEntities);
        return ListUtils.union(entities, embeddedKeyEntities);
    }

    /**
     * Applies eight system attributes, each present only when its entity flag is set. UUID is
     * added only when the id itself is not UUID-typed. The audit user columns are filled with the
     * quoted literal 'import', and both delete columns get no fill value.
     */
    public void addSystemAttributes(Entity entity) {
        ensureSystemAttribute(entity, "version", "VERSION", DataType2.Integer, "0", entity.isVersioned());
        ensureSystemAttribute(entity, "updateTs", "UPDATE_TS", DataType2.Date, getDateTimeLiteral(), entity.isUpdatable());
        ensureSystemAttribute(entity, "updatedBy", "UPDATED_BY", DataType2.String, "'import'", entity.isUpdatable());
        ensureSystemAttribute(entity, "createTs", "CREATE_TS", DataType2.Date, getDateTimeLiteral(), entity.isCreatable());
        ensureSystemAttribute(entity, "createdBy", "CREATED_BY", DataType2.String, "'import'", entity.isCreatable());
        ensureSystemAttribute(entity, "uuid", "UUID", DataType2.UUID, dialect.getLiteral(DataType2.UUID.getLabel()), entity.isHasUuid()
                && IdTypeResolver.getIdType(entity) != ColumnType.UUID);
        ensureSystemAttribute(entity, "deleteTs", "DELETE_TS", DataType2.Date, null, entity.isSoftDelete());
        ensureSystemAttribute(entity, "deletedBy", "DELETED_BY", DataType2.String, null, entity.isSoftDelete());
    }

    /**
     * A name held by a non-system attribute is an error. When the attribute is needed and absent,
     * a matching existing column of the same type is reused and marked "newColumn" = "NO".
     * Otherwise a new attribute is added, and any same-named column of another type is passed on
     * so the new column gets a suffixed name. When it is not needed, a new attribute is removed,
     * and an existing one is demoted and renamed, for example "version" becomes "version1", so the
     * system name is freed.
     */
    private void ensureSystemAttribute(Entity entity, String systemAttributeName, String systemColumnName, DataType2 type,
                                       String value, boolean need) {
        EntityAttribute sysAttr = entity.findAttribute(systemAttributeName);

        if (sysAttr != null && !sysAttr.isSystem()) {
            throw new IllegalStateException("Entity has an attribute with the system name(" + systemAttributeName + ")," +
                    " but is not the system attribute");
        }
        if (need) {
            if (sysAttr == null) {
                EntityAttribute attribute = findSystemAttribute(systemAttributeName, systemColumnName, type, entity);
                if (attribute != null && SqlHelper.isSameType(attribute, type, null)) {
                    attribute.setSystem(true);
                    attribute.setName(systemAttributeName);
                    attribute.getAdditionalProperties().put("newColumn", "NO");
                } else {
                    addSystemAttribute(systemAttributeName, systemColumnName, type, entity, value, attribute);
                }
            }
        } else {
            if (sysAttr != null) {
                if (SqlHelper.isNewAttribute(entity, sysAttr))
                    entity.getAttributes().remove(sysAttr);
                else {
                    sysAttr.setSystem(false);
                    sysAttr.setName(sysAttr.getName() + "1");
                }
            }
        }
    }

    /**
     * Tries the naming helper's column name first, then falls back to the fixed upper-case name.
     * For "updateTs" that means the helper's name for it, then "UPDATE_TS". The result may be null
     * or still of another type; ensureSystemAttribute checks the type again.
     */
    public EntityAttribute findSystemAttribute(String systemAttributeName, String systemColumnName, DataType2 type, Entity entity) {
        String columnName = namingHelper.toColumnName(systemAttributeName);
        EntityAttribute attribute = null;
        if (StringUtils.isNotBlank(columnName)) {
            attribute = entity.findAttributeByName(columnName, false);
        }
        if (attribute == null || !SqlHelper.isSameType(attribute, type, null)) {
            attribute = entity.findAttributeByName(systemColumnName, false);
        }
        return attribute;
    }

    /**
     * Inherited system attributes keep their value in the inheritance info map. Any other
     * attribute stores it under "columnValue", the same key addSystemAttribute sets.
     */
    public void setInheritedColumnValue(Entity entity, EntityAttribute attribute, String columnValue) {
        InheritedAttributeInfo inheritedInfo = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (inheritedInfo != null) {
            inheritedInfo.setValue(columnValue);
        } else {
            attribute.getAdditionalProperties().put("columnValue", columnValue);
        }
    }

    /**
     * systemAttr is either an attribute to be replaced by the given attribute, or a String name.
     * In the first case, an inherited system attribute keeps its place: the given attribute is
     * dropped and its column is recorded as an override, marked not new, with its SQL type and no
     * fill value. A non-inherited one is removed, and the given attribute takes its name as an
     * existing system column. Any other systemAttr, including null or the attribute itself,
     * changes nothing.
     */
    public void resolveAttributeOverride(Object systemAttr, Entity entity, EntityAttribute attribute, String attributeName) {
        if (systemAttr instanceof EntityAttribute && !attribute.equals(systemAttr)) {
            EntityAttribute systemAttribute = (EntityAttribute) systemAttr;
            InheritedAttributeInfo inheritedInfo = entity.getInheritanceSystemAttrInfoMap().get(systemAttribute.getName());
            if (inheritedInfo != null) {
                entity.getAttributes().remove(attribute);
                inheritedInfo.setNew(false);
                inheritedInfo.setSqlType((String) attribute.getAdditionalProperties().get("columnSqlType"));
                inheritedInfo.setValue(null);
                entity.getAttributeOverrides().put(systemAttribute.getName(), attribute.getColumn());
            } else {
                entity.getAttributes().remove(systemAttribute);
                attribute.getAdditionalProperties().put("newColumn", "NO");
                attribute.setSystem(true);
                attribute.setName(systemAttribute.getName());
            }
        } else if (systemAttr instanceof String) {
            String systemColumn = (String) systemAttr;
            // For createTs, createdBy and uuid with a non-empty base project group, the existing
            // column is kept as a plain copy named after systemColumn. The inherited info for the
            // system name is dropped from the map.
            if (Arrays.asList("createTs", "createdBy", "uuid").contains(attributeName) && !ProjectGroupUtils.isEmpty(projectConfig.getBaseProjectsGroup())) {
                EntityAttribute copy = new EntityAttribute(attribute);
                copy.setSystem(false);
                copy.getAdditionalProperties().put("newColumn", "NO");
                copy.setName(systemColumn);

                entity.getInheritanceSystemAttrInfoMap().remove(attributeName);
                entity.getAttributes().add(copy);
            } else {
                // The attribute is renamed and demoted before it is copied, so the copy starts
                // from the renamed state and is then turned back into a system attribute with a
                // new column.
                if (attribute.isSystem()) {
                    attribute.setName(systemColumn);
                    attribute.setSystem(false);
                    EntityAttribute copy = new EntityAttribute(attribute);
                    copy.setSystem(true);
                    copy.getAdditionalProperties().put("newColumn", "YES");
                    copy.setName(attributeName);
                    // A null column becomes an empty prefix, leaving just the suffix. Column
                    // "create_ts" becomes "CREATE_TS" followed by the suffix.
                    copy.setColumn(StringUtils.defaultString(attribute.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM");
                    entity.getAttributes().add(copy);
                } else {
                    attribute.setName(systemColumn);
                }
            }
        }
    }

    /**
     * Builds a persistent datatype attribute. The column name gets a suffix only when
     * attrWithoutBreaking is non-null, meaning an existing column already holds the plain name.
     * Type and length are set before getColumnSqlType is called, because that call reads them.
     * String columns get length 50.
     */
    public void addSystemAttribute(String systemAttributeName, String systemColumnName, DataType2 dataType, Entity entity,
                                   String value, @Nullable EntityAttribute attrWithoutBreaking) {
        EntityAttribute attr = new EntityAttribute();
        attr.setPersistent(true);
        attr.setName(systemAttributeName);
        attr.setColumn(attrWithoutBreaking != null ? systemColumnName + "_FOR_CUBA_PLATFORM" : systemColumnName);
        attr.setType(dataType);
        attr.setMappingType(MappingType.DATATYPE);
        attr.setSystem(true);
        if (dataType == DataType2.String) {
            attr.setLength("50");
        }
        attr.getAdditionalProperties().put("columnSqlType", dialect.getColumnSqlType(entity, attr));
        attr.getAdditionalProperties().put("columnValue", value);
        // "YES" is the counterpart of the "NO" set wherever an existing column is reused instead.
        attr.getAdditionalProperties().put("newColumn", "YES");

        entity.getAttributes().add(attr);
    }

    /**
     * Builds one entry per entity whose script is not blank, keyed "<table>.sql", in entity order
     * because the map is a LinkedHashMap. Only for a store other than the main one is schema text
     * read from the dialect. If any script contains " newid()" or " sys_sequence "
     * (case-insensitive, with the spaces), a new map is returned with the init entry first. For
     * example, {A.sql, B.sql} where B contains "SYS_SEQUENCE " becomes {1-init.sql, A.sql, B.sql}.
     */
    @SneakyThrows
    public Map<String, String> buildScriptMap(List<Entity> entities) {
        Map<String, String> scriptMap = new LinkedHashMap<>();
        String schema = null;
        try (Connection connection = dataSourceProvider.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();

            for (Entity entity : entities) {
                String generatedScript = generateTableScript(entity, metaData);
                if (StringUtils.isNotBlank(generatedScript)) {
                    scriptMap.put(getScriptFileName(entity), generatedScript);
                }
            }
            // The schema is read while the connection is still open. For the main store schema
            // stays null, so no init entry is ever added.
            if (!Objects.equals(projectConfig.getMainDbProperties(), dbProperties)) {
                schema = dialect.getSchemaName(metaData, dbProperties);
            }
        }

        if (!scriptMap.isEmpty() && !StringUtils.isBlank(schema)) {
            for (String value : scriptMap.values()) {
                String lowerValue = value.toLowerCase();
                if (lowerValue.contains(" newid()") || lowerValue.contains(" sys_sequence ")) {
                    Map<String, String> result = new LinkedHashMap<>();
                    result.put(initScriptName, schema);
                    result.putAll(scriptMap);
                    return result;
                }
            }
        }

        return scriptMap;
    }

    private String getScriptFileName(Entity entity) {
        return entity.getTable() + ".sql";
    }

    /**
     * Embeddable entities and join tables yield an empty script, which buildScriptMap drops. The
     * script is assembled in order: primary-key fixes, then the sequence, then new columns, then a
     * single UPDATE that fills the new columns.
     */
    private String generateTableScript(Entity entity, DatabaseMetaData metaData) {

        List<EntityStatus> status = entity.getStatus();
        if (entity.isEmbeddable() || status.contains(EntityStatus.JOIN_TABLE)) {
            return "";
        }
        StringBuilder script = new StringBuilder();

        // Statuses are handled in list order. Adding a primary key is skipped when identity
        // removal also runs, because generateIdentityRemovalScript re-adds the key itself.
        for (EntityStatus entityStatus : status) {
            if (entityStatus == EntityStatus.PK_IS_IDENTITY) {
                script.append(generateIdentityRemovalScript(entity, metaData));
            } else if (entityStatus == EntityStatus.MIGRATE_COMPOSITE_PRIMARY_KEY) {
                script.append(generateDropCompositePkScript(entity));
            } else if (entityStatus == EntityStatus.ADD_PK_CONSTRAINT_TO_ID_COLUMN &&
                    !status.contains(EntityStatus.PK_IS_IDENTITY)) {
                script.append(generatePrimaryKeyScript(entity));
            }
        }

        // Every table script requires a parent, and a null parent fails here rather than later.
        Preconditions.checkNotNull(entity.getParent(),
                "Parent is null. Entity: " + entity.getFqn());

        // Sequence steps apply only to the main store and only to integer or long ids. On MySQL
        // the sequence is never created. On other databases it is created only when the dialect's
        // check query returns at least one row.
        ColumnType idType = IdTypeResolver.getIdType(entity);
        if (Objects.equals(projectConfig.getMainDbProperties(), dbProperties)
                && (idType == ColumnType.INTEGER || idType == ColumnType.LONG)) {
            String schema = DataSourceProvider.getProjectSchema(projectConfig);
            script.append("-- Create a sequence for id column\n");
            String sequenceName = dialect.getSequenceName(entity.getName());
            if (projectConfig.getMainDbProperties().getType() != DbType.MYSQL &&
                    hasRows(dialect.getSequenceCheckSql(sequenceName), metaData)) {
                script.append(dialect.getCreateSequenceSql(sequenceName)).append("\n");
            }

            // The cache size defaults to 100 and is overridden only by a value that parses as a
            // long: "500" gives 500, while a blank or non-numeric value keeps 100.
            String numberIdCacheSize = appProperties.getProperty("cuba.numberIdCacheSize");
            long cacheSize = 100;
            if (StringUtils.isNotBlank(numberIdCacheSize)
                    && Longs.tryParse(numberIdCacheSize) != null) {
                cacheSize = Longs.tryParse(numberIdCacheSize);
            }
            script.append(dialect.getSequenceScript(entity, metaData, schema, cacheSize)).append("\n\n");
        }

        // Set after the first new column so the header appears once, and not at all when the table
        // has no new columns.
        boolean head = false;
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (SqlHelper.isNewAttribute(entity, attribute)) {
                if (head == false) {
                    script.append("-- Create new columns\n");
                    head = true;
                }
                // The id flag is cleared so addColumnSql emits a plain column, and id columns are
                // forced mandatory. The flag is restored afterwards, with the primary key added by
                // a separate statement. The mandatory flag stays true.
                boolean tempIsId = attribute.isId();
                attribute.setId(false);
                if (tempIsId) {
                    attribute.setMandatory(true);
                }

                script.append(dialect.addColumnSql(entity, attribute)).append("\n");

                attribute.setId(tempIsId);
                if (tempIsId) {
                    script.append(dialect.addPrimaryKeySql(entity, false)).append("\n");
                }
            }
        }

        // Collects fill values for new columns, keyed by column name. A mandatory column whose
        // value equals the dialect's literal for its type (case-insensitive) is skipped, as are
        // null values and the text "null".
        Map<String, String> updateClause = new LinkedHashMap<>();
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (SqlHelper.isNewAttribute(entity, attribute)) {
                String columnValue = SqlHelper.getColumnValue(entity, attribute);
                String defaultFunctionLiteral = dialect.getLiteral(attribute.getType().getLabel());
                if (attribute.isMandatory() && StringUtils.equalsIgnoreCase(columnValue, defaultFunctionLiteral)) {
                    continue;
                }
                if (columnValue != null && !columnValue.equalsIgnoreCase("null")) {
                    updateClause.put(entity.getColumnName(attribute), columnValue);
                }
            }
        }
        if (!updateClause.isEmpty()) {
            script.append(dialect.updateColumnsSql(entity.getTable(), updateClause, null));
        }

        // "^^" is replaced before single '^', so a doubled marker becomes one semicolon and any
        // remaining marker becomes one as well.
        String scriptText = script.toString();
        return scriptText.replace("^^", ";").replace('^', ';');
    }

    /**
     * Requires an attribute named "id" and marks it as the id, changing the entity. The flag
     * passed to addPrimaryKeySql is the negation of its mandatory setting.
     */
    private String generatePrimaryKeyScript(Entity entity) {
        StringBuilder script = new StringBuilder();

        EntityAttribute attribute = entity.getAttribute("id");
        attribute.setId(true);
        script.append("-- Add primary key constraint\n")
                .append(dialect.addPrimaryKeySql(entity, !attribute.isMandatory()))
                .append("\n");
        return script.toString();
    }

    private String generateDropCompositePkScript(Entity entity) {
        return "-- Drop composition primary key\n"
                + dialect.dropPrimaryKeySql(entity.getTable(), entity.getPkName())
                + "\n";
    }

    /**
     * The primary-key values are saved in a temporary "TEMP_<pk>" column first. Foreign keys that
     * reference the key are dropped before the key constraint, because that constraint is dropped
     * and re-created. Next the identity is removed, the values are copied back, and the key is
     * re-added, after which the saved foreign keys are restored under their original names.
     */
    @SneakyThrows
    private String generateIdentityRemovalScript(Entity entity, DatabaseMetaData metaData) {
        StringBuilder result = new StringBuilder();
        result.append("-- Remove Identity from pk column in the table\n");
        EntityAttribute attribute = EntityUtils.getPrimaryKeyAttribute(entity);
        String pkColumnName = entity.getColumnName(attribute);
        String tempColumnName = "TEMP_" + pkColumnName;
        String tableName = entity.getTable();
        result.append(dialect.createTempColumnSql(tableName, tempColumnName, attribute.getType(), false))
                .append("\n");
        result.append(dialect.copyToTempColumnSql(tableName, tempColumnName, pkColumnName, false))
                .append("\n");

        ArrayList<ForeignKeyInfo> relatedFK = new ArrayList<>();
        String projectSchema = DataSourceProvider.getSchema(dbProperties);
        try (ResultSet exportedKeys = metaData.getExportedKeys(null, projectSchema,
                DataSourceProvider.toDbTableName(dbProperties, entity.getTable()))) {
            while (exportedKeys.next()) {
                String pkColumn = exportedKeys.getString("PKCOLUMN_NAME");
                // Only foreign keys on the primary-key column are kept, matched
                // case-insensitively.
                if (pkColumn.equalsIgnoreCase(pkColumnName)) {
                    ForeignKeyInfo foreignKey = new ForeignKeyInfo();
                    foreignKey.fkTableName = exportedKeys.getString("FKTABLE_NAME");
                    foreignKey.fkColumnName = exportedKeys.getString("FKCOLUMN_NAME");
                    foreignKey.pkColumnName = pkColumn;
                    foreignKey.fkName = exportedKeys.getString("FK_NAME");
                    relatedFK.add(foreignKey);
                }
            }
        }

        for (ForeignKeyInfo foreignKeyInfo : relatedFK) {
            result.append(dialect.dropConstraintSql(foreignKeyInfo.fkTableName, foreignKeyInfo.fkName));
        }
        SqlFragment fragment = dialect.getDropIdentityFragment(tableName, pkColumnName);

        // The key constraint is dropped only when a name is known. The identity-removal fragment
        // built above is emitted after it.
        if (StringUtils.isNotBlank(entity.getPkName())) {
            result.append(dialect.dropConstraintSql(tableName, entity.getPkName()));
        }
        result.append(fragment.toSql()).append("\n");
        result.append(dialect.copyColumnValuesSql(tableName, tempColumnName, pkColumnName));
        result.append(dialect.addPrimaryKeySql(entity, true)).append("\n");

        //Restore foreign key
        for (ForeignKeyInfo foreignKeyInfo : relatedFK) {
            result.append(dialect.addForeignKeySql(foreignKeyInfo.fkTableName,
                    foreignKeyInfo.fkName, foreignKeyInfo.fkColumnName, tableName, foreignKeyInfo.pkColumnName))
                    .append("\n");
        }
        result.append("\n");

        return result.toString();
    }

    /**
     * Clears mapping-derived state so the entity can be mapped again. The table name is not
     * touched here.
     */
    public void resetEntity(Entity entity) {
        entity.getAttributes().clear();
        entity.getAttributeOverrides().clear();
        entity.setName(null);
        entity.setDesignSupport(null);
        entity.setClassName(null);
        entity.getPrimaryKeys().clear();
        entity.setPkName(null);
        entity.reset();
        entity.setStandardScreensType(null);
        entity.getInheritanceSystemAttrInfoMap().clear();
        entity.getImportedKeys().clear();
    }

    /**
     * Removes every ';' and '^' so the dialect's statement terminators do not end up in the single
     * JDBC query. Runs on the metadata's own connection, so that connection must still be open.
     * Returns true when at least one row comes back.
     */
    @SneakyThrows
    public boolean hasRows(String sql, DatabaseMetaData metaData) {
        try (Statement statement = metaData.getConnection().createStatement()) {
            try (ResultSet rs = statement.executeQuery(sql.replaceAll("[;^]", ""))) {
                return rs.next();
            }
        }
    }

    /**
     * Called by the event bus after constructor registration, and reacts only when
     * "mainDbProperties" is among the changed properties.
     */
    @Subscribe
    public void onDbPropertiesChanged(ProjectSettingsChangedEvent projectSettingsChangedEvent) {
        if (projectSettingsChangedEvent.getChangedProperties().contains("mainDbProperties")) {
            // The dialect is replaced for the selected store; on the main store, dbProperties take
            // the new main properties.
            if (dataStore != null && !Objects.equals(dataStore, projectConfig.getMainDataStore())) {
                dialect = dialectFactory.getDialect(dbProperties);
            } else {
                dbProperties = projectConfig.getMainDbProperties();
                dialect = dialectFactory.getMainDialect();
            }
        }
    }

}
