/*
 * Reads the tables and views of a relational store through JDBC metadata and turns them into
 * mapping entities with DbMappingGenerator. It then adds, reuses or drops the system attributes of
 * each entity, and builds SQL scripts that change the existing tables to fit the mapped model. The
 * manager keeps the store being mapped, its DbProperties and a DdlGenerator built for those
 * properties. init fills them from the project's main store, setDataStore moves them to another
 * store, and onProjectChange rebuilds the generator when the main database properties change.
 * dbProperties and ddlGenerator start as null, so init or setDataStore must run before any method
 * that opens a connection or writes SQL. The constructor registers the manager with the event
 * engine, and stop removes it.
 */
package com.telsaria.studio.backend.dbfirst;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.GeneratedScript;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbMappingSettings;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceSystemAttrInfo;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;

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
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class DbMappingManager {

    public static final String EXCLUDED_BY_USER = "Excluded by user";
    protected final DbManager dbManager;
    protected final Project project;

    /**
     * Number of leading tables whose exported-key lookup is timed to estimate how long the whole
     * scan will take.
     */
    public static final int PERFORMANCE_ARRAY_SIZE = 3;

    /**
     * Limit on the estimated scan time. It is in milliseconds because it is compared with
     * System.currentTimeMillis differences, so 60_000 is one minute.
     */
    private static final long PERFORMANCE_LIMIT_TIME = 60_000;
    /**
     * Built by the factory from dbProperties. It stays null until init or setDataStore runs, and
     * it is replaced when the store or the main database properties change.
     */
    protected DdlGenerator ddlGenerator;
    protected final EventEngine eventEngine;
    protected final DdlGeneratorFactory ddlGeneratorFactory;
    protected final Messages msg;
    /**
     * Every JDBC connection in this class is opened with these settings. Comparing them with the
     * project's main properties decides whether the main-store-only steps run, such as creating
     * sequences and skipping the import-init script.
     */
    protected DbProperties dbProperties;
    /**
     * Supplies the default package name for mapping and any user-chosen system column names, which
     * getAttrWithSameColumnName reads.
     */
    protected DbMappingSettings dbMappingSettings;
    protected final CoreAppPropertiesLoader coreAppPropertiesLoader;

    /**
     * Key of the import-init script. generateUpdates places it first in the returned map so that
     * it comes before the per-table scripts.
     */
    public final static String INIT_SCRIPT_NAME = "1-init.sql";

    /**
     * Store being mapped. It is null until init takes the project's main store or setDataStore
     * picks another one.
     */
    private RdbmsStore dataStore;

    public DbMappingManager(DbManager dbManager,
                            Project project,
                            DdlGeneratorFactory ddlGeneratorFactory,
                            EventEngine eventEngine,
                            Messages msg,
                            CoreAppPropertiesLoader coreAppPropertiesLoader) {
        this.dbManager = dbManager;
        this.project = project;
        // Default settings derived from the project. A caller can replace them with
        // setDbMappingSettings before mapping.
        dbMappingSettings = new DbMappingSettings(project);
        this.eventEngine = eventEngine;
        this.ddlGeneratorFactory = ddlGeneratorFactory;
        this.msg = msg;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        // Registration is what lets the @Subscribe method onProjectChange receive project change
        // events. stop undoes it.
        eventEngine.register(this);
    }

    @PostConstruct
    public void init() {
        // After construction, the project's main store and its properties become the defaults, and
        // the generator is built for them.
        dataStore = project.getMainDataStore();
        dbProperties = project.getMainDbProperties();
        ddlGenerator = ddlGeneratorFactory.getDdlGenerator(dbProperties);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public RdbmsStore getDataStore() {
        return dataStore;
    }
    /**
     * Switching the store also switches dbProperties and rebuilds the generator, so later
     * connections and generated SQL use the new store.
     */
    public void setDataStore(RdbmsStore dataStore) {
        this.dataStore = dataStore;
        dbProperties = dataStore.getDbProperties();
        ddlGenerator = ddlGeneratorFactory.getDdlGenerator(dbProperties);
    }

    public void setDbMappingSettings(DbMappingSettings dbMappingSettings) {
        this.dbMappingSettings = dbMappingSettings;
    }

    public DbMappingSettings getDbMappingSettings() {
        return dbMappingSettings;
    }

    protected String getDefaultValueForDateTime() {
        // Default value expression that the generator gives for a DateTime column.
        // normalizationEntity uses it for updateTs and createTs.
        return ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.DateTime.getLabel());
    }


    /** Reads the list of tables with dependent tables from the database
     * @return List of mapping entities
     */
    public List<MappingEntity> getEntitiesWithTableAndDependent() throws SQLException {
        List<MappingEntity> result = new ArrayList<>();
        // Tables are read only from the default schema of the store's properties.
        String defaultSchema = DbManager.getDefaultSchema(dbProperties);
        try (Connection conn = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData metaData = conn.getMetaData();

            // "%" matches every table name, and only TABLE and VIEW types are returned. Column 3
            // of a getTables row is TABLE_NAME.
            try (ResultSet existingTables = metaData.getTables(null, defaultSchema,
                    "%", new String[]{"TABLE", "VIEW"})) {
                while (existingTables.next()) {
                    MappingEntity entity = new MappingEntity();
                    entity.setTable(existingTables.getString(3));
                    String tableType = existingTables.getString("TABLE_TYPE");
                    entity.setViewType("VIEW".equals(tableType));
                    result.add(entity);
                }
            }

            // A second pass runs after the table result set is closed. For each table it collects
            // the FKTABLE_NAME of every foreign key that references it, as reported by
            // getExportedKeys.
            for (MappingEntity entity : result) {
                try (ResultSet exportedKey = metaData.getExportedKeys(null, defaultSchema,
                        DbManager.convertDbIdentifierCase(dbProperties, entity.getTable()))) {
                    while (exportedKey.next()) {
                        String fkTableName = exportedKey.getString("FKTABLE_NAME");
                        entity.getDependentTables().add(fkTableName);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Like getEntitiesWithTableAndDependent(), for the tables the filter accepts (all when it is
     * null). The exported-key lookups of the first PERFORMANCE_ARRAY_SIZE tables are timed; when
     * their average times the table count exceeds PERFORMANCE_LIMIT_TIME, the scan stops early and
     * the result is marked slow, unless skipPerformanceVerification is set. The entities not
     * reached then have no dependent tables.
     */
    public DbEntitiesInfo getEntitiesWithTableAndDependent(@Nullable Predicate<String> filter,
                                                           boolean skipPerformanceVerification) throws SQLException {
        List<MappingEntity> list = new ArrayList<>();
        String defaultSchema = DbManager.getDefaultSchema(dbProperties);
        boolean slow = false;
        long estimatedMigrationTime = 0;
        try (Connection conn = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData metaData = conn.getMetaData();

            try (ResultSet existingTables = metaData.getTables(null, defaultSchema,
                    "%", new String[]{"TABLE", "VIEW"})) {
                while (existingTables.next()) {
                    // The filter is tested on the raw table name before any entity is made, so
                    // rejected tables also get no exported-key lookup.
                    String table = existingTables.getString(3);
                    if (filter != null && !filter.test(table)) {
                        continue;
                    }
                    MappingEntity entity = new MappingEntity();
                    entity.setTable(table);
                    String tableType = existingTables.getString("TABLE_TYPE");
                    entity.setViewType("VIEW".equals(tableType));
                    list.add(entity);
                }
            }

            // Slots 0 to 2 hold the lookup times of the first three tables. Later lookups are not
            // timed.
            long[] performanceArray = new long[PERFORMANCE_ARRAY_SIZE];
            for (int i = 0; i < list.size(); i++) {
                MappingEntity entity = list.get(i);
                long start = System.currentTimeMillis();
                try (ResultSet exportedKey = metaData.getExportedKeys(null, defaultSchema,
                        DbManager.convertDbIdentifierCase(dbProperties, entity.getTable()))) {
                    while (exportedKey.next()) {
                        entity.getDependentTables().add(exportedKey.getString("FKTABLE_NAME"));
                    }
                }
                // Example with 500 tables: a first lookup of 150 ms gives 150/3 × 500 = 25,000 ms.
                // A second of 200 ms gives 350/3 × 500 ≈ 58,333 ms, still under the limit. A third
                // of 100 ms gives 150 × 500 = 75,000 ms, so slow is set and the scan stops after
                // three tables.
                if (i < PERFORMANCE_ARRAY_SIZE) {
                    performanceArray[i] = System.currentTimeMillis() - start;
                    // Slots not yet filled count as 0 in the average.
                    estimatedMigrationTime = (long) (Arrays.stream(performanceArray).average().orElse(0) * list.size());
                    // With skipPerformanceVerification set, the estimate is still computed but
                    // never stops the scan. The value reported is the one from the last timed
                    // table.
                    if (!skipPerformanceVerification && estimatedMigrationTime > PERFORMANCE_LIMIT_TIME) {
                        slow = true;
                        // Stopping leaves every later entity in the list with no dependent tables.
                        // The list still holds all tables that passed the filter.
                        break;
                    }
                }
            }
        }
        DbEntitiesInfo info = new DbEntitiesInfo();
        info.setEntities(list);
        info.setSlow(slow);
        info.setEstimatedMigrationTime(estimatedMigrationTime);
        return info;
    }

    /** Maps entities
     * @param toRemappingEntities the entities whose need to map
     */
    public void remapping(List<MappingEntity> toRemappingEntities,
                         List<MappingEntity> mappedEntities,
                         List<MappingEntity> embedCompKeyEntities) throws SQLException {
        // An empty input returns at once, without opening a connection and without touching
        // embedCompKeyEntities.
        if (toRemappingEntities.isEmpty()) {
            return;
        }

        try (Connection connection = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();
            // The generator works on live metadata, so all mapping must finish before the
            // connection closes at the end of this try block.
            DbMappingGenerator dbMappingGenerator = new DbMappingGenerator(metaData,
                    this,
                    toRemappingEntities,
                    mappedEntities);
            dbMappingGenerator.setDefaultPackageName(dbMappingSettings.getPackageName());
            dbMappingGenerator.mapping();

            // Entities that the generator creates for embedded composite keys are appended to the
            // caller's list. That list is how this method returns them.
            embedCompKeyEntities.addAll(dbMappingGenerator.getEmbedCompKeyEntities());
        }
    }

    public List<MappingEntity> mapping(List<MappingEntity> entities) throws SQLException {
        List<MappingEntity> embedCompKeyEntities = new ArrayList<>();
        // Nothing counts as already mapped here, so every given entity is mapped from scratch.
        remapping(entities,
                Collections.emptyList(),
                embedCompKeyEntities);

        // ListUtils.union returns a new list: the given entities followed by the embedded
        // composite-key entities.
        return ListUtils.union(entities, embedCompKeyEntities);
    }

    /** Normalizes the entity after mapping
     * @param entity the mapped entity
     */
    public void normalizationEntity(MappingEntity entity) {
        // Each call adds, reuses or removes one system attribute according to the entity's flag.
        // For example, version is kept only when the entity is versioned.
        normalizationSystemAttr(entity, "version", "VERSION",
                Datatypes.BasicDatatype.Integer, "0", entity.isVersioned());

        normalizationSystemAttr(entity, "updateTs", "UPDATE_TS",
                Datatypes.BasicDatatype.Date, getDefaultValueForDateTime(), entity.isUpdatable());

        normalizationSystemAttr(entity, "updatedBy", "UPDATED_BY",
                Datatypes.BasicDatatype.String, "'import'", entity.isUpdatable());

        normalizationSystemAttr(entity, "createTs", "CREATE_TS",
                Datatypes.BasicDatatype.Date, getDefaultValueForDateTime(), entity.isCreatable());

        normalizationSystemAttr(entity, "createdBy", "CREATED_BY",
                Datatypes.BasicDatatype.String, "'import'", entity.isCreatable());

        // uuid is wanted only when the entity has the uuid flag and its id is not already of UUID
        // type, so a UUID id is not paired with a second UUID column.
        normalizationSystemAttr(entity, "uuid", "UUID",
                Datatypes.BasicDatatype.UUID, ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.UUID.getLabel()),
                entity.isHasUuid() && (IdTypeHelper.getIdType(entity) != IdTypeHelper.IdType.UUID));

        // The soft-delete columns are created with a null value, unlike the audit columns, which
        // get a generator default or 'import'.
        normalizationSystemAttr(entity, "deleteTs", "DELETE_TS",
                Datatypes.BasicDatatype.Date, null,
                entity.isSoftDelete());

        normalizationSystemAttr(entity, "deletedBy", "DELETED_BY",
                Datatypes.BasicDatatype.String, null,
                entity.isSoftDelete());
    }

    private void normalizationSystemAttr(MappingEntity ownEntity,
                                         String systemAttrName,
                                         String systemColumnName,
                                         Datatypes.BasicDatatype systemType,
                                         String defaultValue,
                                         boolean include) {
        // The system attribute is looked up by attribute name, not by column name.
        EntityAttribute systemAttr = ownEntity.getAttribute(systemAttrName);

        // An attribute with a system name must be a system attribute
        if (systemAttr != null &&  !systemAttr.isSystem()) {
            // A plain business attribute that holds a system name would clash with the system one,
            // so mapping stops with an exception.
            throw new IllegalStateException("Entity has an attribute with the system name(" + systemAttrName + "), but is not the system attribute");
        }

        if (include) {
            if (systemAttr == null) { //system attribute does not exist
                EntityAttribute attrWithSameColumnName =
                        getAttrWithSameColumnName(systemAttrName, systemColumnName, systemType, ownEntity);

                // An existing column is reused only when its type matches and it is not marked
                // unmappedColumn. It is renamed to the system name and marked newColumn NO, so no
                // column is added for it.
                if (attrWithSameColumnName != null //if there is attribute with same column name and same type then change this attribute
                        && DbMappingHelper.hasSameType(attrWithSameColumnName, systemType, null)
                        && StringUtils.isBlank(attrWithSameColumnName.getAdditionalProperties().get("unmappedColumn"))) {

                    attrWithSameColumnName.setSystem(true);
                    attrWithSameColumnName.setName(systemAttrName);
                    attrWithSameColumnName.getAdditionalProperties().put("newColumn", "NO");

                } else { //if there is no attribute with same column then create the system attribute with same type.
                    // Otherwise a new attribute is created. If a column with the same name exists
                    // but has the wrong type or is unmapped, createAndPutSystemAttr gives the new
                    // column a suffixed name so the two do not clash.
                    createAndPutSystemAttr(systemAttrName,
                            systemColumnName,
                            systemType,
                            ownEntity,
                            defaultValue,
                            attrWithSameColumnName);
                }
            }
        } else { //not have to be an attribute
            if (systemAttr != null) { //attribute exist
                // An attribute created during this mapping is simply dropped. One read from the
                // table keeps its column and becomes a business attribute with "1" appended, so
                // "version" becomes "version1" and frees the system name.
                if (DbMappingHelper.attributeIsNew(ownEntity, systemAttr)) { //if it was added during mapping
                    ownEntity.getAttributes().remove(systemAttr);
                } else {
                    systemAttr.setSystem(false);
                    systemAttr.setName(systemAttr.getName() + "1");
                }
            }
        }
    }

    public EntityAttribute getAttrWithSameColumnName(String name,
                                                     String defaultCubaColumnName,
                                                     Datatypes.BasicDatatype type,
                                                     MappingEntity entity) {
        // Lookup order: first the column configured in the settings for this attribute name,
        // accepted only when its type matches. Then the default column name, which is returned
        // whatever its type; the caller checks the type.
        String systemColumnName = dbMappingSettings.getSystemColumnByAttrName(name);
        EntityAttribute attrWithSameColumnName = null;
        //if user specify column name not standard in mappingSettings
        if (StringUtils.isNotBlank(systemColumnName)) {
            //find attr with column name specified in MappingSettings
            attrWithSameColumnName = entity.getAttributeByColumnName(systemColumnName, false);
        }

        // if can't find attribute assigned column from mappingSettings, then search attribute with default column name
        if (attrWithSameColumnName == null || !DbMappingHelper.hasSameType(attrWithSameColumnName, type, null)) {
            attrWithSameColumnName = entity.getAttributeByColumnName(defaultCubaColumnName, false);
        }
        return attrWithSameColumnName;
    }

    public void setAttributeValue(MappingEntity entity, EntityAttribute attribute, String value) {
        // An attribute tracked as an inherited system attribute under its name keeps its value in
        // that info. Any other attribute stores it in the columnValue property.
        InheritanceSystemAttrInfo attrInfo = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (attrInfo != null) {
            attrInfo.setValue(value);
        } else {
            attribute.getAdditionalProperties().put("columnValue", value);
        }
    }

    public void remappedAttribute(Object mapToValue, MappingEntity entity, EntityAttribute attribute, String initName) {
        // Map to another attribute
        if (mapToValue instanceof EntityAttribute && !attribute.equals(mapToValue)) {

            EntityAttribute selectedAttr = (EntityAttribute) mapToValue;
            InheritanceSystemAttrInfo inheritanceSystemAttrInfo = entity.getInheritanceSystemAttrInfoMap().get(selectedAttr.getName());

            // The inherited system attribute takes over this column. The table attribute is
            // removed, the column is marked as existing with the column's SQL type, its value is
            // cleared, and an override points the inherited name at the column.
            if (inheritanceSystemAttrInfo != null) { // if entity has system attribute with such column name
                entity.getAttributes().remove(attribute);

                inheritanceSystemAttrInfo.setNew(false);
                inheritanceSystemAttrInfo.setSqlType(attribute.getAdditionalProperties().get("columnSqlType"));

                inheritanceSystemAttrInfo.setValue(null);
                entity.getAttributeOverrides().put(selectedAttr.getName(), attribute.getColumn());
            } else {
                // Otherwise the selected attribute is dropped, and this table attribute takes its
                // name and system role while keeping its column (newColumn NO).
                entity.getAttributes().remove(selectedAttr);

                attribute.getAdditionalProperties().put("newColumn", "NO");
                attribute.setSystem(true);
                attribute.setName(selectedAttr.getName());
            }

            // Rename to selected name
        } else if (mapToValue instanceof String){
            String value = (String) mapToValue;
            // For createTs, createdBy and uuid when the check on the base projects group fails,
            // the original attribute stays as it is. A copy named by the user is added as a
            // business attribute, and the inherited info for the initial name is removed.
            if (Arrays.asList("createTs", "createdBy", "uuid").contains(initName) && !BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) { // duplicate as a business attribute
                EntityAttribute duplicateBusinessAttr = new EntityAttribute(attribute);
                duplicateBusinessAttr.setSystem(false);
                duplicateBusinessAttr.getAdditionalProperties().put("newColumn", "NO");
                duplicateBusinessAttr.setName(value);

                entity.getInheritanceSystemAttrInfoMap().remove(initName);
                entity.getAttributes().add(duplicateBusinessAttr);

            } else if (attribute.isSystem()) { //duplicate system attribute to add new system field
                attribute.setName(value);
                attribute.setSystem(false);

                EntityAttribute duplicateSystemAttr = new EntityAttribute(attribute);
                duplicateSystemAttr.setSystem(true);
                duplicateSystemAttr.getAdditionalProperties().put("newColumn", "YES");
                duplicateSystemAttr.setName(initName);
                duplicateSystemAttr.setColumn(StringUtils.defaultString(attribute.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM");

                entity.getAttributes().add(duplicateSystemAttr);

            } else {
                attribute.setName(value);
            }
        }
    }

    public void createAndPutSystemAttr(String name, String columnName, Datatypes.BasicDatatype type, MappingEntity ownEntity, String value, @Nullable EntityAttribute attrWithSameColumnName) {
        EntityAttribute attribute = new EntityAttribute();
        attribute.setPersistent(true);
        attribute.setName(name);
        // The suffix is used only when another attribute already has the column name, so VERSION
        // becomes VERSION_FOR_CUBA_PLATFORM.
        attribute.setColumn(attrWithSameColumnName == null ? columnName : columnName + "_FOR_CUBA_PLATFORM");
        attribute.setType(type);
        attribute.setMappingType(EntityAttribute.MappingType.DATATYPE);
        attribute.setSystem(true);

        if (type == Datatypes.BasicDatatype.String) {
            // String system columns get length 50. The length is set before the SQL type is
            // computed from the attribute below.
            attribute.setLength("50");
        }

        attribute.getAdditionalProperties().put("columnSqlType", ddlGenerator.getMappedType(ownEntity, attribute));
        attribute.getAdditionalProperties().put("columnValue", value);
        // newColumn YES marks a column that is not yet in the table. columnValue holds the value,
        // possibly null, meant for existing rows.
        attribute.getAdditionalProperties().put("newColumn", "YES");

        ownEntity.getAttributes().add(attribute);
    }

    /** Generates update SQL commands after mapping
     * @param entities - updated entities
     * @return - a map in which the key is the file name and the value the content of the file.
     * @throws SQLException
     */
    public Map<String, String> generateUpdates(List<MappingEntity> entities) throws SQLException {
        // A LinkedHashMap keeps the scripts in the order of the entities. The key is the table
        // name plus ".sql", so two entities on one table keep only the later script.
        Map<String, String> updates = new LinkedHashMap<>();
        String importInitScript = null;

        try (Connection connection = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();

            for (MappingEntity entity : entities) {
                String updateCode = generateEntityUpdate(entity, metaData);
                if (StringUtils.isNotBlank(updateCode)) {
                    String updateName = generateUpdateName(entity);
                    updates.put(updateName, updateCode);
                }
            }

            // The import-init script is produced only when the store being mapped is not the
            // project's main one.
            if (!Objects.equals(project.getMainDbProperties(), dbProperties)) {
                importInitScript = ddlGenerator.generateImportInitScript(metaData, dbProperties);
            }
        }
        // The scripts are returned unchanged when there is nothing to update or no init script was
        // produced.
        if (updates.isEmpty() || StringUtils.isBlank(importInitScript)) {
            return updates;
        }
        // The init script is placed first only when some script contains " newid()" or "
        // sys_sequence ", compared in lower case with the leading space. A new map is built so
        // that INIT_SCRIPT_NAME comes before every table script.
        for (String updateScripts : updates.values()) {
            String updateScriptToLower = updateScripts.toLowerCase();
            if (updateScriptToLower.contains(" newid()") || updateScriptToLower.contains(" sys_sequence ")) {
                Map<String, String> result = new LinkedHashMap<>();
                result.put(INIT_SCRIPT_NAME, importInitScript);
                result.putAll(updates);
                return result;
            }
        }
        return updates;
    }

    private String generateUpdateName(MappingEntity entity) {
        return entity.getTable() + ".sql";
    }

    private String generateEntityUpdate(MappingEntity entity, DatabaseMetaData metaData) throws SQLException {
        List<MappingEntity.Status> statuses = entity.getStatus();
        // Entities with an error status and join tables produce an empty string, which
        // generateUpdates leaves out.
        if (entity.hasStatusError() || statuses.contains(MappingEntity.Status.JOIN_TABLE)) {
            return "";
        }

        StringBuilder code = new StringBuilder();
        // The parts for each status are appended in the order of the status list.
        for (MappingEntity.Status status : statuses) {
            if (status == MappingEntity.Status.PK_IS_IDENTITY) {
                code.append(generateUpdateScriptPKIsIdentity(entity, metaData));
            } else if (status == MappingEntity.Status.MIGRATE_COMPOSITE_PRIMARY_KEY) {
                code.append(generateMigrateCompositePK(entity));
            } else if (status == MappingEntity.Status.ADD_PK_CONSTRAINT_TO_ID_COLUMN) {
                // The PK_IS_IDENTITY script already recreates the primary key constraint, so
                // adding it again is skipped.
                if (!statuses.contains(MappingEntity.Status.PK_IS_IDENTITY)) {
                    code.append(generateAddPkConstraint(entity));
                }
            }
        }

        Entity parent = entity.getParent();
        // Mapping must have set a parent before scripts are generated. A null parent stops
        // generation here.
        Preconditions.checkNotNullArgument(parent, "Parent is null. Entity: " + entity.getFqn());

        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);

        if (Objects.equals(project.getMainDbProperties(), dbProperties)) { // if the default data store
            // Sequences are made only on the main store, and only for INTEGER or LONG ids of
            // tables, not views.
            if ((idType == IdTypeHelper.IdType.INTEGER || idType == IdTypeHelper.IdType.LONG) && !entity.isViewType()) {
                String defaultSchema = DbManager.getDefaultSchema(project);
                code.append("-- Create a sequence for id column\n");
                String sequenceName = ddlGenerator.getSequenceName(entity.getName());

                // Except on MySQL, an existing sequence of the same name is dropped before it is
                // created again.
                if (project.getMainDbProperties().getType() != DbType.MYSQL) {
                    String sequenceExistSql = ddlGenerator.sequenceExistsSql(sequenceName);
                    if (sequenceExist(sequenceExistSql, metaData)) {
                        code.append(ddlGenerator.deleteSequenceSql(sequenceName)).append("\n");
                    }
                }

                // The cache size defaults to 100 and is replaced only by a value that parses as a
                // long. For example, "500" gives 500, while "abc" or a blank value keeps 100.
                String numberIdCacheSizeValue = coreAppPropertiesLoader.getProperty("cuba.numberIdCacheSize");
                long numberIdCacheSize = 100;
                if (StringUtils.isNotBlank(numberIdCacheSizeValue)) {
                    Long tryParse = Longs.tryParse(numberIdCacheSizeValue);
                    if (tryParse != null) {
                        numberIdCacheSize = Longs.tryParse(numberIdCacheSizeValue);
                    }
                }

                code.append(ddlGenerator.generateSequenceForIdColumn(entity, metaData, defaultSchema, numberIdCacheSize)).append("\n\n");
            }
        }

        boolean commentWasInserted = false;
        // First pass: one ADD COLUMN for each new attribute, with a single header line written
        // before the first one.
        for (EntityAttribute newAttr : entity.getAllAttributes()) {
            if (DbMappingHelper.attributeIsNew(entity, newAttr)) {
                if (!commentWasInserted) {
                    code.append("-- Create new columns\n");
                    commentWasInserted = true;
                }
                boolean isId = newAttr.isId();
                newAttr.setId(false); // add the column as a plain column, the pk constraint is added separately

                if (isId) { // pk should be not nullable
                    // The id column is forced to be mandatory, and this is not undone afterwards.
                    newAttr.setMandatory(true);
                }
                code.append(ddlGenerator.generateAddColumn(entity, newAttr)).append("\n");
                // The id flag is restored so that the constraint below and later steps see the
                // attribute as the id.
                newAttr.setId(isId);

                if (isId) {
                    code.append(ddlGenerator.generatePrimaryKeyConstraint(entity, false)).append("\n");
                }
            }
        }

        Map<String, String> updateStatement = new LinkedHashMap<>();
        // Second pass: the values of the new columns are collected into a single UPDATE for the
        // table.
        for (EntityAttribute newAttr : entity.getAllAttributes()) {
            if (DbMappingHelper.attributeIsNew(entity, newAttr)) {
                String columnValue = DbMappingHelper.getColumnValue(entity, newAttr);

                String defaultValue = ddlGenerator.getDefaultValue(newAttr.getType().getLabel());
                // A value is skipped when it is null or the text "null", or when the column is
                // mandatory and the value equals the generator's default for its type.
                if ((newAttr.isMandatory() && StringUtils.equalsIgnoreCase(columnValue, defaultValue))
                        || columnValue == null || columnValue.equalsIgnoreCase("null")) {
                    continue;
                }
                updateStatement.put(entity.getColumnName(newAttr), columnValue);
            }
        }

        if (!updateStatement.isEmpty()) {
            code.append(ddlGenerator.generateUpdateStatement(entity.getTable(), updateStatement, null));
        }

        String codeString = code.toString();
        // "^^" is replaced before '^'. In the other order, "^^" would turn into ";;".
        codeString = codeString.replace("^^", ";");
        codeString = codeString.replace('^', ';');
        return codeString;
    }

    private String generateAddPkConstraint(MappingEntity entity) {
        // The attribute named id is flagged as the id so the constraint is built on it. This
        // changes the entity itself.
        EntityAttribute idAttr = entity.getAttributeEx("id");
        idAttr.setId(true);

        return "-- Add primary key constraint\n" +
                ddlGenerator.generatePrimaryKeyConstraint(entity, !idAttr.isMandatory()) + "\n";
    }

    private String generateMigrateCompositePK(MappingEntity entity) {
        // Only the existing primary key, found by its recorded name, is dropped here; no new key
        // is added.
        String dropScript =
                ddlGenerator.generateDropPrimaryKey(entity.getTable(), entity.getPkName());
        return "-- Drop composition primary key\n" +
                dropScript + "\n";
    }

    /**
     * The identity column is replaced by a copy: add TEMP_<id>, copy the ids, drop the foreign
     * keys that reference the id, drop the primary key and the old column, rename the copy, then
     * recreate the primary key and the foreign keys. The foreign keys must be dropped first and
     * recreated last because they depend on the key column.
     */
    private String generateUpdateScriptPKIsIdentity(MappingEntity entity, DatabaseMetaData metaData) throws SQLException {
        StringBuilder code = new StringBuilder();
        code.append("-- Remove Identity from pk column in the table\n");
        EntityAttribute idAttr = EntityDesignHelper.getIdAttribute(entity);

        String idColumnName = entity.getColumnName(idAttr);
        String tempColumnName = "TEMP_" + idColumnName;
        String tableName = entity.getTable();

        code.append(ddlGenerator.generateAddColumn(tableName, tempColumnName, idAttr.getType(), false)).append("\n");

        code.append(ddlGenerator.generateUpdateScript(tableName, tempColumnName, idColumnName, false)).append("\n");

        String defaultSchema = DbManager.getDefaultSchema(dbProperties);

        List<ExportedKey> exportedKeys = new ArrayList<>();

        // Foreign keys are read from live metadata while the script is built, so they reflect the
        // table as it is before any of this SQL runs.
        try (ResultSet dbExportedKey = metaData.getExportedKeys(null, defaultSchema,
                DbManager.convertDbIdentifierCase(dbProperties, entity.getTable()))) {
            while (dbExportedKey.next()) {
                String pkColumnName = dbExportedKey.getString("PKCOLUMN_NAME");
                // Only foreign keys that reference the id column are kept, compared without regard
                // to case.
                if (pkColumnName.equalsIgnoreCase(idColumnName)) {
                    ExportedKey exportedKey = new ExportedKey();
                    exportedKey.fkTableName = dbExportedKey.getString("FKTABLE_NAME");
                    exportedKey.fkColumnName = dbExportedKey.getString("FKCOLUMN_NAME");
                    exportedKey.pkColumnName = pkColumnName;
                    exportedKey.fkName = dbExportedKey.getString("FK_NAME");
                    exportedKeys.add(exportedKey);
                }
            }
        }

        for (ExportedKey exportedKey : exportedKeys) {
            code.append(ddlGenerator.getDropConstraintStatement(exportedKey.fkTableName, exportedKey.fkName));
        }

        GeneratedScript dropScript = ddlGenerator.generateDropColumn(tableName, idColumnName);

        // The primary key constraint is dropped only when the entity has a recorded key name.
        if (StringUtils.isNotBlank(entity.getPkName())) {
            code.append(ddlGenerator.getDropConstraintStatement(tableName, entity.getPkName()));
        }
        code.append(dropScript.getCode()).append("\n");

        code.append(ddlGenerator.generateRenameColumn(tableName, tempColumnName, idColumnName));
        code.append(ddlGenerator.generatePrimaryKeyConstraint(entity, true)).append("\n");

        for (ExportedKey exportedKey : exportedKeys) {
            code.append(ddlGenerator.generateForeignKey(exportedKey.fkTableName, exportedKey.fkName,
                    exportedKey.fkColumnName, tableName,
                    exportedKey.pkColumnName, "")).append("\n");
        }

        code.append("\n");
        return code.toString();
    }

    /** Removes from the entity all information obtained during the mapping
     */
    public void clearMappingProperties(MappingEntity entity) {
        // The table name, view flag and dependent tables are kept, so the entity can be mapped
        // again from the same table.
        entity.getAttributes().clear();
        entity.getAttributeOverrides().clear();

        entity.setName(null);
        entity.setDesignSupport(null);
        entity.setClassName(null);
        entity.getPrimaryKeys().clear();
        entity.setPkName(null);
        entity.removeAllStatus();
        entity.setStandardScreensType(null);

        entity.getInheritanceSystemAttrInfoMap().clear();
        entity.getImportedKeys().clear();
    }

    public boolean sequenceExist(String sql, DatabaseMetaData metaData) throws SQLException {

        // The statement runs on the connection behind the metadata and is closed with its result
        // set; the connection stays open for the caller. ';' and '^' are removed so the query is
        // sent without terminator characters.
        try (Statement statement = metaData.getConnection().createStatement();
             ResultSet resultSet = statement.executeQuery(sql.replaceAll("[;^]", ""))) {
            // Any returned row counts as the sequence existing.
            return resultSet.next();
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // The generator is rebuilt for the selected store; on the main store, dbProperties take
        // the new main properties.
        if (event.getChanges().isChanged("mainDbProperties")) {
            // On a store other than the main one, the generator is rebuilt from that store's
            // existing dbProperties. Other project changes leave the state as it is.
            if (dataStore != null && !Objects.equals(dataStore, project.getMainDataStore())) {
                ddlGenerator = ddlGeneratorFactory.getDdlGenerator(dbProperties);
            } else {
                dbProperties = project.getMainDbProperties();
                ddlGenerator = ddlGeneratorFactory.getDdlGenerator();
            }
        }
    }

    public void setDefaultBaseEntity(MappingEntity mappingEntity) {
        // The parent becomes the base project's BaseUuidEntity. The id is then recorded as an
        // inherited system attribute, with its mapped SQL type and the generator's UUID default
        // value.
        fillParentProperties(mappingEntity, EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity"));
        InheritanceSystemAttrInfo idUuidSystemAttrInfo = new InheritanceSystemAttrInfo(true,
                ddlGenerator.getMappedType(mappingEntity, EntityDesignHelper.getIdAttribute(mappingEntity)),
                ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.UUID.getLabel()));
        // The key "id" is the attribute name, which setAttributeValue and remappedAttribute use to
        // find this info.
        mappingEntity.getInheritanceSystemAttrInfoMap().put("id", idUuidSystemAttrInfo);
    }

    public void fillParentProperties(MappingEntity mappingEntity, Entity parent) {
        mappingEntity.setParent(parent);
    }

    /**
     * The tables read by getEntitiesWithTableAndDependent(filter, skipPerformanceVerification),
     * whether the scan was stopped as too slow, and the estimated time of a full scan in ms.
     */
    public static class DbEntitiesInfo {
        /**
         * Every table that passed the filter, including those left without dependent tables when
         * the scan stopped early.
         */
        private List<MappingEntity> entities;
        private boolean slow;
        /**
         * In milliseconds. It is 0 when no table was read.
         */
        private long estimatedMigrationTime;

        public List<MappingEntity> getEntities() {
            return entities;
        }

        public void setEntities(List<MappingEntity> entities) {
            this.entities = entities;
        }

        public boolean isSlow() {
            return slow;
        }

        public void setSlow(boolean slow) {
            this.slow = slow;
        }

        public long getEstimatedMigrationTime() {
            return estimatedMigrationTime;
        }

        public void setEstimatedMigrationTime(long estimatedMigrationTime) {
            this.estimatedMigrationTime = estimatedMigrationTime;
        }
    }
}
