/*
 * Reads table and view metadata over JDBC from the current data store, maps the chosen tables into
 * entities, adjusts their system attributes and writes per-table SQL migration scripts. The
 * current store, its DbProperties and the DdlGenerator built from them are shared state, so init
 * or setMainDataStore must run before any reading or script method. readFilteredTables lists
 * tables and samples exported-key lookups to estimate the scan cost. collectMappings passes tables
 * to DbMappingBuilder, addSystemAttributes and applySystemAttributeOverride edit attributes, and
 * buildInitScripts turns each entity's statuses and new columns into scripts keyed by file name.
 * The event handler rebuilds the generator when the main database properties change.
 */
package com.telsaria.studio.backend.dbmapping;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlScript;
import com.telsaria.studio.backend.ed.ddl.SchemaNames;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.ColumnNames;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritedAttrInfo;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.ProjectNaming;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.backend.pm.ProjectUtils;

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

import lombok.SneakyThrows;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Loads meta and statistic information about used database.
 */
public class DatabaseSchemaImporter {
    public static final String EXCLUDED_BY_USER = "Excluded by user";
    /**
     * Number of leading tables whose exported-key lookup is timed; the mean of these samples times
     * the table count gives the whole-scan estimate.
     */
    public static final int TIMING_SAMPLE_COUNT = 3;
    /**
     * One minute; an estimate above this stops the key scan early unless a full scan is forced.
     */
    private static final long SLOW_QUERY_MILLIS = 60_000L;

    /**
     * Source of JDBC connections; each method opens its own connection and closes it with
     * try-with-resources.
     */
    protected final SchemaNames connectionProvider;
    /**
     * Project that supplies the main data store and main DbProperties; comparing those with
     * dbProperties tells whether the import targets the main store.
     */
    protected final Project dataStoreProvider;
    /**
     * Built from dbProperties and rebuilt whenever they change; null until init or
     * setMainDataStore runs.
     */
    protected DdlGenerator ddlGenerator;
    protected final EventHub eventBus;
    protected final DdlGeneratorFactory ddlGeneratorFactory;
    protected final Messages messages;
    /**
     * Properties of the store being imported, which differ from the project's main properties
     * after setMainDataStore selects another store.
     */
    protected DbProperties dbProperties;
    protected ProjectNaming naming;
    protected final AppProperties appProperties;

    /**
     * Key under which the database-level init script is put first in the map returned by
     * buildInitScripts.
     */
    public static final String INIT_SCRIPT_NAME = "1-init.sql";

    /**
     * Store currently imported; the event handler compares it with the project's main store to
     * decide which properties to keep.
     */
    private RdbmsStore mainDataStore;

    public DatabaseSchemaImporter(SchemaNames connectionProvider,
                                  Project dataStoreProvider,
                                  DdlGeneratorFactory ddlGeneratorFactory,
                                  EventHub eventBus,
                                  Messages messages,
                                  AppProperties appProperties) {
        this.connectionProvider = connectionProvider;
        this.dataStoreProvider = dataStoreProvider;
        this.naming = new ProjectNaming(dataStoreProvider);

        this.eventBus = eventBus;
        this.ddlGeneratorFactory = ddlGeneratorFactory;
        this.messages = messages;
        this.appProperties = appProperties;

        // Registration happens here, so events can reach onModelEntityEvent before init; with
        // mainDataStore still null, the handler then adopts the main properties.
        eventBus.register(this);
    }

    /**
     * Loads the main store and its properties from the project and builds the generator; the
     * reading and script methods need both.
     */
    @PostConstruct
    public void init() {
        this.mainDataStore = this.dataStoreProvider.getMainDataStore();
        this.dbProperties = this.dataStoreProvider.getMainDbProperties();
        ddlGenerator = ddlGeneratorFactory.createGenerator(dbProperties);
    }

    /**
     * Unregisters from the event bus to balance the registration made in the constructor.
     */
    @PreDestroy
    public void destroy() {
        this.eventBus.unregister(this);
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public RdbmsStore getMainDataStore() {
        return this.mainDataStore;
    }

    /**
     * Switches the import to another store; dbProperties and the generator follow it. A non-main
     * store turns off sequence creation in buildEntityScript and turns on the database init script
     * in buildInitScripts.
     */
    public void setMainDataStore(RdbmsStore dataStore) {
        this.mainDataStore = dataStore;
        this.dbProperties = dataStore.getDbProperties();
        ddlGenerator = ddlGeneratorFactory.createGenerator(dbProperties);
    }

    public void setNaming(ProjectNaming naming) {
        this.naming = naming;
    }

    public ProjectNaming getNaming() {
        return naming;
    }

    /**
     * Default DateTime value supplied by the current generator, used for the updateTs and createTs
     * columns.
     */
    protected String getDefaultDateTimeValue() {
        return ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.DateTime.getLabel());
    }

    /**
     * Same as readFilteredTables with no filter, so every table, view and materialized view in the
     * schema is returned.
     */
    public SchemaReadResult readTables(boolean forceFullScan) throws SQLException {
        return readFilteredTables(null, forceFullScan);
    }

    /**
     * Runs two passes over one connection: the first lists TABLE, VIEW and MATERIALIZED VIEW names
     * in the schema, skipping those the predicate rejects; the second fills each entity's
     * dependent tables from its exported keys. The result carries the entities, the slow flag and
     * the estimated time in milliseconds.
     */
    public SchemaReadResult readFilteredTables(@Nullable Predicate<String> includeTablePredicate,
                                                boolean forceFullScan) throws SQLException {
        List<MappingEntity> tablesList = new ArrayList<>();
        String schema = SchemaNames.getSchema(dbProperties);

        boolean isSlow = false;
        long calculationTime = 0;
        try (Connection connection = connectionProvider.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();

            try (ResultSet rs = metaData.getTables(null, schema, "%",
                    new String[]{"TABLE", "VIEW", "MATERIALIZED VIEW"})) {

                while (rs.next()) {
                    // Column 3 of the JDBC getTables result is TABLE_NAME.
                    String table = rs.getString(3);
                    if (includeTablePredicate != null && !includeTablePredicate.test(table)) {
                        continue;
                    }

                    MappingEntity entity = new MappingEntity();
                    // Reserved names are wrapped in the generator's quote character; the key
                    // lookup below uses getClearTable rather than this stored name.
                    if (ColumnNames.isReserved(table)) {
                        String wrapQuote = ddlGenerator.getWrapQuote(true);
                        table = wrapQuote + table + wrapQuote;
                    }
                    entity.setTable(table);
                    String tableType = rs.getString("TABLE_TYPE");
                    // Materialized views are flagged the same way as plain views.
                    entity.setDbView("VIEW".equalsIgnoreCase(tableType)
                            || "MATERIALIZED VIEW".equalsIgnoreCase(tableType));
                    tablesList.add(entity);
                }
            }

            // time the first few exported-key lookups to estimate the duration of the whole scan
            long[] sampleTimings = new long[TIMING_SAMPLE_COUNT];
            // Only the first TIMING_SAMPLE_COUNT lookups are timed, and the estimate is recomputed
            // after each one with unfilled slots still zero. Example with 3000 tables: after a 30
            // ms first lookup, 30/3*3000 = 30,000 ms, not slow; after a 40 ms second lookup, 70/3
            // = 23, and 23*3000 = 69,000 ms is above 60,000, so the loop stops.
            for (int i = 0; i < tablesList.size(); i++) {
                MappingEntity exportedEntity = tablesList.get(i);
                long time = System.currentTimeMillis();
                try (ResultSet rs = metaData.getExportedKeys(null, schema,
                        SchemaNames.getTableName(dbProperties, exportedEntity.getClearTable()))) {
                    while (rs.next()) {
                        String table = rs.getString("FKTABLE_NAME");
                        exportedEntity.getDependentTables().add(table);
                    }
                }
                long delta = System.currentTimeMillis() - time;
                if (i < TIMING_SAMPLE_COUNT) {
                    sampleTimings[i] = delta;
                    calculationTime = estimateTotalTime(sampleTimings, tablesList.size());
                    // After the break, tables not yet visited keep empty dependent lists, yet
                    // every listed entity is still returned. A forced full scan still records the
                    // estimate.
                    if (!forceFullScan && calculationTime > SLOW_QUERY_MILLIS) {
                        isSlow = true;
                        break;
                    }
                }
            }
        }

        SchemaReadResult result = new SchemaReadResult();
        result.setEntities(tablesList);
        result.setSlow(isSlow);
        result.setEstimatedTime(calculationTime);
        return result;
    }

    /**
     * Mean sample time, truncated by long division before the multiplication, times the table
     * count; an empty sample array gives 0.
     */
    private long estimateTotalTime(long[] sampleTimings, int totalTablesCount) {
        if (sampleTimings.length == 0) {
            return 0;
        }
        return Arrays.stream(sampleTimings).sum() / sampleTimings.length * totalTablesCount;
    }

    /**
     * Opens a connection, runs DbMappingBuilder over the tables with the selected entities and the
     * project package name, and appends the builder's composite-key entities to result. An empty
     * table list returns without connecting, and SneakyThrows rethrows SQL errors unchecked.
     */
    @SneakyThrows
    public void collectMappings(List<MappingEntity> tables, List<MappingEntity> selectedEntities, List<MappingEntity> result) {
        if (tables.isEmpty()) {
            return;
        }

        try (Connection conn = connectionProvider.getConnection(dbProperties)) {
            DatabaseMetaData metaData = conn.getMetaData();
            DbMappingBuilder dataMapper = new DbMappingBuilder(metaData, this, tables, selectedEntities);
            dataMapper.setPackageName(naming.getPackageName());
            dataMapper.mapEntities();

            // Only the composite-key entities the builder produced are added; the input tables are
            // not copied into result.
            List<MappingEntity> dependentEntities = dataMapper.getCompositeKeyEntities();
            result.addAll(dependentEntities);
        }
    }

    /**
     * Maps the tables with no selected entities and returns a list holding the tables followed by
     * the composite-key entities found; the cast is needed because ListUtils.union returns a raw
     * List.
     */
    public List<MappingEntity> withDependentEntities(List<MappingEntity> tables) {
        List<MappingEntity> dependencies = new ArrayList<>();
        collectMappings(tables, Collections.emptyList(), dependencies);
        return (List<MappingEntity>) ListUtils.union(tables, dependencies);
    }

    /**
     * Add system attributes: "version", "updateTs", "updatedBy", "createTs", "createdBy", "uuid", "deleteTs", "deletedBy".
     */
    public void addSystemAttributes(MappingEntity entity) {
        // Each call adds, adopts, removes or renames one system attribute, depending on the entity
        // flag passed last.
        ensureSystemAttribute(entity, "version", "VERSION", Datatypes.BasicDatatype.Integer, "0", entity.isVersioned());
        ensureSystemAttribute(entity, "updateTs", "UPDATE_TS", Datatypes.BasicDatatype.Date, getDefaultDateTimeValue(), entity.isUpdatable());
        ensureSystemAttribute(entity, "updatedBy", "UPDATED_BY", Datatypes.BasicDatatype.String, "'import'", entity.isUpdatable());

        ensureSystemAttribute(entity, "createTs", "CREATE_TS", Datatypes.BasicDatatype.Date, getDefaultDateTimeValue(), entity.isCreatable());
        ensureSystemAttribute(entity, "createdBy", "CREATED_BY", Datatypes.BasicDatatype.String, "'import'", entity.isCreatable());
        // uuid is required only when the entity has a uuid and its id type is not UUID; otherwise
        // an existing uuid attribute goes through the not-required branch.
        ensureSystemAttribute(entity, "uuid", "UUID", Datatypes.BasicDatatype.UUID,
                ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.UUID.getLabel()),
                entity.isHasUuid() && IdTypeHelper.getIdType(entity) != IdType.UUID);

        // Delete columns store a null default value.
        ensureSystemAttribute(entity, "deleteTs", "DELETE_TS", Datatypes.BasicDatatype.Date, null, entity.isSoftDelete());
        ensureSystemAttribute(entity, "deletedBy", "DELETED_BY", Datatypes.BasicDatatype.String, null, entity.isSoftDelete());
    }

    /**
     * Throws when a declared attribute already has the system name but is not a system attribute.
     * When required and absent, an existing column found by findSystemAttribute is adopted if its
     * type is compatible and it has no unmappedColumn mark; otherwise a new attribute is added,
     * with the suffixed column when a conflicting one exists. When not required, an existing
     * attribute is removed if resolveDeletePolicy (the test buildEntityScript uses for columns to
     * create) returns true, else it is demoted and renamed, e.g. version becomes version1.
     */
    private void ensureSystemAttribute(MappingEntity entity, String name, String column, Datatypes.BasicDatatype dataType,
                                       String defaultValue, boolean required) {
        EntityAttribute attribute = entity.findDeclaredAttribute(name);
        if (attribute != null && !attribute.isSystem())
            throw new IllegalStateException("Entity has an attribute with the system name(" + name + "), " +
                    "but is not the system attribute");
        if (required) {
            if (attribute == null) {
                EntityAttribute foundAttr = findSystemAttribute(name, column, dataType, entity);
                if (foundAttr != null && AttributeMappingHelper.isCompatibleAttribute(foundAttr, dataType, null)
                        && StringUtils.isBlank((String) foundAttr.getAdditionalProperties().get("unmappedColumn"))) {
                    foundAttr.setSystem(true);
                    foundAttr.setName(name);
                    // NO keeps the adopted column out of the new columns the script creates.
                    foundAttr.getAdditionalProperties().put("newColumn", "NO");
                } else {
                    addSystemAttribute(name, column, dataType, entity, defaultValue, foundAttr);
                }
            }
        } else {
            if (attribute != null) {
                if (AttributeMappingHelper.resolveDeletePolicy(entity, attribute)) {
                    entity.getAttributes().remove(attribute);
                } else {
                    attribute.setSystem(false);
                    attribute.setName(attribute.getName() + '1');
                }
            }
        }
    }

    /**
     * Looks up the attribute for the name converted by naming first, then falls back to the raw
     * column name when that finds nothing or an incompatible type. The fallback result may still
     * be incompatible, so callers check compatibility again.
     */
    public EntityAttribute findSystemAttribute(String name, String columnName,
                                           Datatypes.BasicDatatype dataType, MappingEntity entity) {
        String attr = naming.toAttributeName(name);
        EntityAttribute foundAttr = null;
        if (StringUtils.isNotBlank(attr))
            foundAttr = entity.findAttributeByColumn(attr, false);
        if (foundAttr == null || !AttributeMappingHelper.isCompatibleAttribute(foundAttr, dataType, null)) {
            foundAttr = entity.findAttributeByColumn(columnName, false);
        }
        return foundAttr;
    }

    /**
     * A value for an attribute with inherited system info is stored in that info; otherwise it
     * goes into the columnValue property that addSystemAttribute also fills.
     */
    public void setInheritedColumnValue(MappingEntity entity, EntityAttribute ea, String value) {
        InheritedAttrInfo systemAttrInfo = entity.getInheritanceSystemAttrInfoMap().get(ea.getName());
        if (systemAttrInfo != null) {
            systemAttrInfo.setValue(value);
        } else {
            ea.getAdditionalProperties().put("columnValue", value);
        }
    }

    /**
     * An EntityAttribute in newVal maps the system attribute onto attr; a String renames attr to
     * an alternative name. For an inherited system attribute, attr is removed and its column is
     * recorded as an override of the inherited one with the inherited value cleared; otherwise the
     * placeholder newAttr is removed and attr takes its system name.
     */
    public void applySystemAttributeOverride(Object newVal, MappingEntity me, EntityAttribute attr, String sysAttrName) {
        if (newVal instanceof EntityAttribute && !attr.equals(newVal)) {
            // New system attribute
            EntityAttribute newAttr = (EntityAttribute) newVal;
            InheritedAttrInfo systemAttrInfo = me.getInheritanceSystemAttrInfoMap().get(newAttr.getName());
            if (systemAttrInfo != null) {
                // It was system attribute in base project
                me.getAttributes().remove(attr);
                systemAttrInfo.setNew(false);
                systemAttrInfo.setSqlType((String) attr.getAdditionalProperties().get("columnSqlType"));
                systemAttrInfo.setValue(null);
                me.getAttributeOverrides().put(newAttr.getName(), attr.getColumn());
            } else {
                me.getAttributes().remove(newAttr);
                attr.getAdditionalProperties().put("newColumn", "NO");

                attr.setSystem(true);
                attr.setName(newAttr.getName());
            }
        } else if (newVal instanceof String) {
            String alternativeName = (String) newVal;
            // For createTs, createdBy and uuid in a project without base projects, attr is left
            // unchanged: a non-system attribute built from it is added under the alternative name,
            // and the inherited info for the system name is dropped.
            if (Arrays.asList("createTs", "createdBy", "uuid").contains(sysAttrName)
                    && !ProjectUtils.hasBaseProjects(dataStoreProvider.getBaseProjectsGroup())) {
                //Handle alternative name for system attribute
                EntityAttribute copyAttr = new EntityAttribute(attr);
                copyAttr.setSystem(false);
                copyAttr.getAdditionalProperties().put("newColumn", "NO");
                copyAttr.setName(alternativeName);
                me.getInheritanceSystemAttrInfoMap().remove(sysAttrName);
                me.getAttributes().add(copyAttr);
            } else if (attr.isSystem()) {
                attr.setName(alternativeName);
                attr.setSystem(false);

                EntityAttribute newAttribute = new EntityAttribute(attr);
                newAttribute.setSystem(true);
                newAttribute.getAdditionalProperties().put("newColumn", "YES");
                newAttribute.setName(sysAttrName);
                newAttribute.setColumn(StringUtils.defaultString(attr.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM");
                me.getAttributes().add(newAttribute);
            } else
                attr.setName(alternativeName);
        }
    }

    /**
     * Builds a persistent, datatype-mapped system attribute marked as a column to create. A
     * non-null duplicateIfExists means the default column name is taken, so the suffixed name is
     * used; String attributes get length 50.
     */
    public void addSystemAttribute(String name, String defaultColumn, Datatypes.BasicDatatype dataType, MappingEntity entity,
                                   String defaultValue, @Nullable EntityAttribute duplicateIfExists) {
        EntityAttribute attribute = new EntityAttribute();
        attribute.setPersistent(true);
        attribute.setName(name);
        attribute.setColumn(duplicateIfExists == null ? defaultColumn : defaultColumn + "_FOR_CUBA_PLATFORM");
        attribute.setType(dataType);
        attribute.setMappingType(EntityAttribute.MappingType.DATATYPE);
        attribute.setSystem(true);
        if (dataType == Datatypes.BasicDatatype.String)
            attribute.setLength("50");
        // The SQL type is mapped from the attribute, so this must come after the type and length
        // are set.
        attribute.getAdditionalProperties().put("columnSqlType", ddlGenerator.getMappedType(entity, attribute));
        attribute.getAdditionalProperties().put("columnValue", defaultValue);
        attribute.getAdditionalProperties().put("newColumn", "YES");
        entity.getAttributes().add(attribute);
    }

    /**
     * Builds one script per entity whose script is not blank, keyed by file name in input order.
     * For a non-main store the generator also makes a database init script, which is put first
     * under INIT_SCRIPT_NAME only when some entity script contains " newid()", " newid)" or "
     * sys_sequence ", compared in lower case; otherwise it is dropped.
     */
    @SneakyThrows
    public Map<String, String> buildInitScripts(List<MappingEntity> entities) {
        Map<String, String> initScripts = new LinkedHashMap<>();
        String dbInitScript = null;
        try (Connection conn = connectionProvider.getConnection(this.dbProperties)) {
            DatabaseMetaData metaData = conn.getMetaData();
            for (MappingEntity entity : entities) {
                String entityScript = buildEntityScript(entity, metaData);
                if (StringUtils.isNotBlank(entityScript))
                    initScripts.put(getScriptFileName(entity), entityScript);
            }
            // Init scripts are generated only for a non-main store, while buildEntityScript
            // creates sequences only for the main store.
            if (!Objects.equals(dataStoreProvider.getMainDbProperties(), this.dbProperties)) {
                dbInitScript = ddlGenerator.generateImportInitScript(metaData, this.dbProperties);
            }
        }
        // One matching script is enough; rebuilding the map puts the init script ahead of the
        // entity scripts and keeps their order.
        if (!initScripts.isEmpty() && !StringUtils.isBlank(dbInitScript)) {
            for (String script : initScripts.values()) {
                String scriptLowerCase = script.toLowerCase();
                if (scriptLowerCase.contains(" newid()") || scriptLowerCase.contains(" newid)") || scriptLowerCase.contains(" sys_sequence ")) {
                    Map<String, String> scripts = new LinkedHashMap<>();
                    scripts.put(INIT_SCRIPT_NAME, dbInitScript);
                    scripts.putAll(initScripts);
                    return scripts;
                }
            }
        }
        return initScripts;
    }

    /**
     * Entities with the same cleaned table name share a file name, and the later script overwrites
     * the earlier one in the map.
     */
    private String getScriptFileName(MappingEntity me) {
        return me.getClearValidTable() + ".sql";
    }

    /**
     * Returns an empty script for entities with errors or join tables. Otherwise the order is
     * identity removal or composite key drop per status, then the id sequence, then new columns,
     * then one UPDATE that fills their values.
     */
    private String buildEntityScript(MappingEntity entity, DatabaseMetaData metaData) {
        List<MappingEntity.Status> statuses = entity.getStatus();
        if (entity.hasErrors() || statuses.contains(MappingEntity.Status.JOIN_TABLE))
            return "";
        StringBuilder builder = new StringBuilder();
        for (MappingEntity.Status status : statuses) {
            if (status == MappingEntity.Status.PK_IS_IDENTITY) {
                builder.append(buildRemoveIdentityScript(entity, metaData));
            } else if (status == MappingEntity.Status.MIGRATE_COMPOSITE_PRIMARY_KEY) {
                builder.append(buildDropCompositePkScript(entity));
            }
        }
        // Fails with the entity's FQN when no parent is set, before the id type is resolved.
        Assert.notNull(entity.getParent(), "Parent is null. Entity: " + entity.getFqn());
        IdType idType = IdTypeHelper.getIdType(entity);
        // Sequences are made only when importing into the main store, for INTEGER or LONG ids, and
        // never for views.
        if (Objects.equals(dataStoreProvider.getMainDbProperties(), this.dbProperties)
                && (idType == IdType.INTEGER || idType == IdType.LONG) && !entity.isDbView()) {
            String schemaName = SchemaNames.getProjectSchema(dataStoreProvider);
            builder.append("-- Create a sequence for id column\n");
            String sequenceName = ddlGenerator.getSequenceName(entity.getName());
            // Except on H2, a sequence that already exists is dropped first; existence is checked
            // by running the generator's query.
            if (dataStoreProvider.getMainDbProperties().getType() != DatabaseType.h2
                    && hasRows(ddlGenerator.sequenceExistsSql(sequenceName), metaData)) {
                String deleteSql = ddlGenerator.deleteSequenceSql(sequenceName);
                builder.append(deleteSql).append("\n");
            }
            // Cache size comes from the app property and falls back to 100 when it is blank or not
            // a long: "500" gives 500, "abc" gives 100.
            String cacheSizeStr = appProperties.getProperty("cuba.numberIdCacheSize");
            long cacheSize = 100;
            if (StringUtils.isNotBlank(cacheSizeStr) && Longs.tryParse(cacheSizeStr) != null) {
                cacheSize = Longs.tryParse(cacheSizeStr);
            }

            String seqSql = ddlGenerator.generateSequenceForIdColumn(entity, metaData, schemaName, cacheSize);
            builder.append(seqSql).append("\n\n");
        }

        boolean added = false;
        // The header is written once, before the first new column.
        for (EntityAttribute entityAttribute : entity.getAllAttributes()) {
            if (AttributeMappingHelper.resolveDeletePolicy(entity, entityAttribute)) {
                if (!added) {
                    builder.append("-- Create new columns\n");
                    added = true;
                }
                // The id flag is cleared while the column is added so the primary key is not
                // emitted inline, then restored and emitted as its own constraint; the mandatory
                // flag set here is not reset.
                boolean isPrimaryKey = entityAttribute.isId();
                // do not need to add primary key constraint at the same time as new column
                entityAttribute.setId(false);
                if (isPrimaryKey)
                    entityAttribute.setMandatory(true);
                builder.append(ddlGenerator.generateAddColumn(entity, entityAttribute)).append("\n");
                entityAttribute.setId(isPrimaryKey);
                if (isPrimaryKey)
                    builder.append(ddlGenerator.generatePrimaryKeyConstraint(entity, false)).append("\n");
            }
        }

        Map<String, String> data = new LinkedHashMap<>();
        // Collects column to value pairs, skipping null values, the literal "null" and mandatory
        // columns whose value equals the type default ignoring case; a repeated column keeps the
        // last value.
        for (EntityAttribute entityAttribute : entity.getAllAttributes()) {
            if (AttributeMappingHelper.resolveDeletePolicy(entity, entityAttribute)) {
                String val = AttributeMappingHelper.getColumnUpdateValue(entity, entityAttribute);
                String defaultVal = ddlGenerator.getDefaultValue(entityAttribute.getType().getLabel());
                if ((entityAttribute.isMandatory() && StringUtils.equalsIgnoreCase(val, defaultVal))
                        || val == null || val.equalsIgnoreCase("null"))
                    continue;
                data.put(entity.getAttributeColumn(entityAttribute), val);
            }
        }
        if (!data.isEmpty()) {
            String updateSql = ddlGenerator.generateUpdateStatement(entity.getDdlManipulationTable(), data, null);
            builder.append(updateSql);
        }
        // "^^" is replaced first so a double caret becomes one semicolon: "a^^" gives "a;", while
        // the other order would give "a;;".
        return builder.toString().replace("^^", ";").replace('^', ';');
    }

    /**
     * Needs an attribute named id, marks it as the id and adds a primary key constraint built with
     * the negation of its mandatory flag.
     */
    private String buildAddPrimaryKeyScript(MappingEntity entity) {
        EntityAttribute idAttr = entity.findAttribute("id");
        idAttr.setId(true);
        return "-- Add primary key constraint\n" +
                ddlGenerator.generatePrimaryKeyConstraint(entity, !idAttr.isMandatory()) + "\n";
    }

    /**
     * Drops the primary key by the name stored on the entity.
     */
    private String buildDropCompositePkScript(MappingEntity entity) {
        String drop = ddlGenerator.generateDropPrimaryKey(entity.getDdlManipulationTable(), entity.getPkName());
        return "-- Drop composition primary key\n" + drop + "\n";
    }

    /**
     * Rebuilds the primary key column without identity: adds a TEMP_ column and copies the values,
     * drops the foreign keys pointing at the old column, drops the named primary key and the old
     * column, renames the temp column back and recreates the key and the foreign keys. The drops
     * must come first because the old column cannot be dropped while constraints reference it.
     */
    @SneakyThrows
    private String buildRemoveIdentityScript(MappingEntity entity, DatabaseMetaData metaData) {
        StringBuilder builder = new StringBuilder();
        builder.append("-- Remove Identity from pk column in the table\n");
        EntityAttribute pk = EntitySchemaHelper.getRequiredIdAttribute(entity);
        String oldPkColumn = entity.getAttributeColumn(pk);
        // TEMP_ is put before the normalized old column name.
        String tempPkColumn = "TEMP_" + ColumnNames.normalize(oldPkColumn);
        String tableName = entity.getDdlManipulationTable();

        builder.append(ddlGenerator.generateAddColumn(tableName, tempPkColumn, pk.getType(), false)).append("\n");
        builder.append(ddlGenerator.generateUpdateScript(tableName, tempPkColumn, ColumnNames.normalize(oldPkColumn, false), false)).append("\n");

        String schemaName = SchemaNames.getSchema(dbProperties);
        List<ForeignKeyRef> referencedTables = new ArrayList<>();
        try (ResultSet rs = metaData.getExportedKeys(null, schemaName,
                SchemaNames.getTableName(dbProperties, entity.getClearTable()))) {

            while (rs.next()) {
                String pkColumn = rs.getString("PKCOLUMN_NAME");
                // Only foreign keys that reference the old primary key column are kept, so they
                // can be dropped and recreated.
                if (ColumnNames.matches(pkColumn, oldPkColumn)) {
                    ForeignKeyRef refDesc = new ForeignKeyRef();
                    refDesc.fkTable = rs.getString("FKTABLE_NAME");
                    refDesc.fkColumn = rs.getString("FKCOLUMN_NAME");
                    refDesc.pkColumn = pkColumn;
                    refDesc.fkName = rs.getString("FK_NAME");
                    referencedTables.add(refDesc);
                }
            }
        }

        for (ForeignKeyRef ref : referencedTables) {
            builder.append(ddlGenerator.getDropConstraintStatement(ref.fkTable, ref.fkName));
        }

        // The drop script is built here, but the named primary key constraint drop is written
        // before it.
        DdlScript drop = ddlGenerator.generateDropColumn(tableName, ColumnNames.normalize(oldPkColumn, false));
        if (StringUtils.isNotBlank(entity.getPkName()))
            builder.append(ddlGenerator.getDropConstraintStatement(tableName, entity.getPkName()));
        builder.append(drop.getScript()).append("\n");
        builder.append(ddlGenerator.generateRenameColumn(tableName, tempPkColumn, ColumnNames.normalize(oldPkColumn, false)));
        builder.append(ddlGenerator.generatePrimaryKeyConstraint(entity, true)).append("\n");
        for (ForeignKeyRef refDesc : referencedTables) {
            String fk = ddlGenerator.generateForeignKey(refDesc.fkTable, refDesc.fkName, refDesc.fkColumn,
                    tableName, refDesc.pkColumn, "");
            builder.append(fk).append("\n");
        }
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Clears the mapping results so the entity can be mapped again, keeping its table; the view
     * flag is saved before the design-support reset and restored after it.
     */
    public void resetEntity(MappingEntity me) {
        me.getAttributes().clear();
        me.getAttributeOverrides().clear();
        me.setName(null);

        boolean dbView = me.isDbView();
        me.setDesignSupport(null);
        if (dbView)
            me.setDbView(true);
        me.setClassName(null);
        me.getPrimaryKeys().clear();
        me.setPkName(null);
        me.clearStatuses();
        me.setStandardScreensType(null);
        me.getInheritanceSystemAttrInfoMap().clear();
        me.getImportedKeys().clear();
    }

    /**
     * Runs a query on the metadata's connection and returns true when it yields at least one row.
     * Every ; and ^ is removed first, even inside literals, so the generator's terminated
     * statement runs as one query.
     */
    @SneakyThrows
    public boolean hasRows(String script, DatabaseMetaData metaData) {
        try (Statement stmt = metaData.getConnection().createStatement()) {
            script = script.replaceAll("[;^]", "");
            try (ResultSet rs = stmt.executeQuery(script)) {
                return rs.next();
            }
        }
    }

    @Subscribe
    public void onModelEntityEvent(ModelEntityEvent e) {
        // Only a change of mainDbProperties triggers a rebuild of the generator. On the main store,
        // dbProperties take the new main properties.
        if (e.getChanges().isChanged("mainDbProperties")) {
            // A null mainDataStore, as before init, takes the else branch; importing a non-main
            // store rebuilds the generator from the current dbProperties.
            if (mainDataStore != null && !Objects.equals(mainDataStore, dataStoreProvider.getMainDataStore())) {
                ddlGenerator = ddlGeneratorFactory.createGenerator(dbProperties);
            } else {
                this.dbProperties = dataStoreProvider.getMainDbProperties();
                ddlGenerator = ddlGeneratorFactory.createGenerator();
            }
        }
    }

    /**
     * Sets as parent the base UUID entity found in the project by fully qualified name (null if
     * not found) and records inherited info for id, built with true, the SQL type mapped from the
     * entity's required id attribute and the UUID default.
     */
    public void addUuidParent(MappingEntity me) {
        Entity parent = EntitySchemaHelper.findEntityByFqn(dataStoreProvider, "com.telsaria.cuba.core.entity.BaseUuidEntity");
        setParentEntity(me, parent);
        InheritedAttrInfo attrInfo = new InheritedAttrInfo(true, ddlGenerator.getMappedType(me, EntitySchemaHelper.getRequiredIdAttribute(me)),
                ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.UUID.getLabel()));
        me.getInheritanceSystemAttrInfoMap().put("id", attrInfo);
    }

    /**
     * A null parent also clears the parent class name and package, so the three fields always
     * agree.
     */
    public void setParentEntity(MappingEntity me, Entity parent) {
        me.setParent(parent);
        me.setParentClassName(parent != null ? parent.getClassName() : null);
        me.setParentPackage(parent != null ? parent.getPackageName() : null);
    }
}
