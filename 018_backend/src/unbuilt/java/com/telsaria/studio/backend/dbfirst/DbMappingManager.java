/*
 * Lists the tables and views of a database over JDBC, turns chosen tables into mapping entities,
 * fits their system attributes, and writes SQL scripts that make the tables fit those entities.
 * setDataStore sets dbProperties and ddlGenerator, and most methods need both, so it must be
 * called first; dbMappingSettings is assigned only when the project-data-imported event fires and
 * stays null before that. The usual flow starts with getEntitiesWithTableAndDependent, which lists
 * tables with the tables that reference them. mapping or remapping then build entities through
 * DbMappingGenerator, and normalizationEntity adds or retires system attributes. generateUpdates
 * last emits one script per entity.
 */
package com.telsaria.studio.backend.dbfirst;

import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.GeneratedScript;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbMappingSettings;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.InheritanceSystemAttrInfo;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.MappingEntity.Status;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.Preconditions;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import one.util.streamex.LongStreamEx;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Mapping DB tables to entity.
 */
public class DbMappingManager {
    public static final String EXCLUDED_BY_USER = "Excluded by user";
    /**
     * How many of the first tables have their exported-key lookup timed to estimate the total scan
     * time.
     */
    public static final int PERFORMANCE_ARRAY_SIZE = 3;
    /**
     * Limit in milliseconds (60 seconds) on the estimated scan time; above it the scan stops early
     * and the result is flagged slow.
     */
    private static final long PERFORMANCE_LIMIT_TIME = 60_000;

    protected final DbManager dbManager;
    protected final StudioProject studioProject;
    protected final Project project;
    /**
     * Not final: replaced by setDataStore together with dbProperties, and null until that is
     * called.
     */
    protected DdlGenerator ddlGenerator;
    protected final DdlGeneratorFactory ddlGeneratorFactory;
    protected DbProperties dbProperties;
    /**
     * Rebuilt from the project on every data-import event; the constructor does not set it, so
     * readers such as remapping need an import to have happened.
     */
    protected DbMappingSettings dbMappingSettings;
    protected final AppPropertiesFacade appPropertiesFacade;

    /**
     * Key placed first in the map returned by generateUpdates when an init script is needed.
     */
    public static final String INIT_SCRIPT_NAME = "1-init.sql";

    private RdbmsStore dataStore;

    public DbMappingManager(DbManager dbManager, StudioProject studioProject,
                            Project project, DdlGeneratorFactory ddlGeneratorFactory,
                            AppPropertiesFacade appPropertiesFacade) {
        this.dbManager = dbManager;
        this.studioProject = studioProject;
        this.project = project;
        this.ddlGeneratorFactory = ddlGeneratorFactory;
        this.appPropertiesFacade = appPropertiesFacade;
        // Each project data import replaces the settings with a fresh instance built from
        // studioProject.
        ProjectDataImportedListener.subscribe(project, () ->
                dbMappingSettings = new DbMappingSettings(studioProject));
    }

    public static DbMappingManager getInstance(Project project) {
        return project.getComponent(DbMappingManager.class);
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public RdbmsStore getDataStore() {
        return dataStore;
    }

    /**
     * dataStore must be non-null, since its DbProperties are read at once and used to pick the
     * matching DDL generator.
     */
    public void setDataStore(RdbmsStore dataStore) {
        this.dataStore = dataStore;
        this.dbProperties = dataStore.getDbProperties();
        ddlGenerator = ddlGeneratorFactory.getDdlGenerator(dbProperties);
    }

    public DbMappingSettings getDbMappingSettings() {
        return dbMappingSettings;
    }

    /**
     * Dialect-specific SQL default for a DateTime column, used as the fill value for the updateTs
     * and createTs columns.
     */
    protected String getDefaultValueForDateTime() {
        return ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.DateTime.getLabel());
    }

    /**
     * Same scan with no table filter, so every table and view in the default schema is listed.
     */
    public DbEntitiesInfo getEntitiesWithTableAndDependent(boolean skipPerformanceVerification) {
        return getEntitiesWithTableAndDependent(null, skipPerformanceVerification);
    }

    /**
     * A null filter accepts every table; otherwise only names for which the predicate is true are
     * kept, tested on the raw name before quoting.
     */
    @SneakyThrows
    public DbEntitiesInfo getEntitiesWithTableAndDependent(@Nullable Predicate<String> filter,
                                                           boolean skipPerformanceVerification) {
        List<MappingEntity> list = new ArrayList<>();

        String schema = DbManager.getDefaultSchema(dbProperties);
        long firstTime;
        long thirdQueryTime;

        boolean slow = false;
        long estimatedMigrationTime = 0;

        // The connection closes at the end of this block, so both the table listing and the key
        // lookups must happen inside it.
        try (Connection connection = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();

            // The "%" pattern matches every name, and the type list takes ordinary tables as well
            // as plain and materialized views.
            try (ResultSet resultSet = databaseMetaData.getTables(connection.getCatalog(), schema, "%", new String[]{"TABLE", "VIEW", "MATERIALIZED VIEW"})) {
                while (resultSet.next()) {
                    // Throws if the user cancels the progress task, which ends the scan and closes
                    // the connection.
                    ProgressManager.checkCanceled();
                    // Column 3 of a JDBC getTables result is TABLE_NAME.
                    String table = resultSet.getString(3);

                    if (filter != null && !filter.test(table)) {
                        continue;
                    }

                    MappingEntity item = new MappingEntity();

                    // Names that need quoting in this dialect are stored wrapped in the
                    // generator's quote character, so later lookups use getClearTable instead.
                    if (DbIdentifierHelper.identifierNeedsQuotes(dbProperties.getType(), table)) {
                        String wrapQuote = ddlGenerator.getWrapQuote(true);
                        table = wrapQuote + table + wrapQuote;
                    }
                    item.setTable(table);

                    String tableType = resultSet.getString("TABLE_TYPE");
                    item.setDbView("VIEW".equalsIgnoreCase(tableType) || "MATERIALIZED VIEW".equalsIgnoreCase(tableType));

                    list.add(item);
                }
            }

            // performance check
            long[] performanceArray = new long[PERFORMANCE_ARRAY_SIZE];

            // For each table, the exported keys name the tables whose foreign keys point at it,
            // and these are stored as dependent tables; only the first three lookups are timed.
            for (int i = 0; i < list.size(); i++) {
                ProgressManager.checkCanceled();

                MappingEntity entity = list.get(i);

                firstTime = System.currentTimeMillis();

                // The clear table name is case-converted to suit dbProperties before the metadata
                // lookup.
                try (ResultSet resultSet = databaseMetaData.getExportedKeys(databaseMetaData.getConnection().getCatalog(), schema, DbManager.convertDbIdentifierCase(dbProperties, entity.getClearTable()))) {
                    while (resultSet.next()) {
                        String fkTableName = resultSet.getString("FKTABLE_NAME");
                        entity.getDependentTables().add(fkTableName);
                    }
                }

                // Elapsed milliseconds of this one exported-key lookup.
                thirdQueryTime = System.currentTimeMillis() - firstTime;


                // The estimate is recomputed after each of the first three samples, so a slow
                // database is caught after one lookup. Example with 2000 tables: samples 40, 50,
                // 60 ms give estimates of 26666, 60000 and then 100000 ms, and only the last
                // exceeds the limit.
                if (i < PERFORMANCE_ARRAY_SIZE) {
                    performanceArray[i] = thirdQueryTime;

                    estimatedMigrationTime = calculateEstimatedMigrationTime(performanceArray, list.size());
                    if (!skipPerformanceVerification
                            && estimatedMigrationTime > PERFORMANCE_LIMIT_TIME) {
                        slow = true;
                        // After the break the list still holds every table, but tables after this
                        // one have no dependent tables filled in.
                        break;
                    }
                }
            }
        }
        // The estimate is the last value computed, and stays 0 when no tables were found.
        DbEntitiesInfo dbEntitiesInfo = new DbEntitiesInfo();
        dbEntitiesInfo.setEntities(list);
        dbEntitiesInfo.setSlow(slow);
        dbEntitiesInfo.setEstimatedMigrationTime(estimatedMigrationTime);
        return dbEntitiesInfo;
    }

    /**
     * Averages all three slots, including ones not yet filled, which still hold 0. Example:
     * samples {30, 0, 0} over 100 tables give 10 × 100 = 1000 ms.
     */
    private long calculateEstimatedMigrationTime(long[] performanceArray, int tableCount) {
        return (long) (LongStreamEx.of(performanceArray)
                .average()
                .orElse(0) * tableCount);
    }
    /**
     * Does nothing for an empty selection. Otherwise it runs DbMappingGenerator on live metadata
     * with the package name from dbMappingSettings, and appends the embedded composite-key
     * entities it creates to the caller's embeddedEntities list.
     */
    @SneakyThrows
    public void remapping(List<MappingEntity> selectedEntities, List<MappingEntity> allEntities, List<MappingEntity> embeddedEntities) {
        if (selectedEntities.isEmpty())
            return;

        try (Connection connection = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();

            DbMappingGenerator generator = new DbMappingGenerator(databaseMetaData, this, selectedEntities, allEntities);
            generator.setDefaultPackageName(dbMappingSettings.getPackageName());

            generator.mapping();
            embeddedEntities.addAll(generator.getEmbedCompKeyEntities());
        }
    }

    /**
     * Maps the selection with no other known entities and returns a new list: the selected
     * entities followed by the embedded ones the generator created.
     */
    public List<MappingEntity> mapping(List<MappingEntity> selectedEntities) {
        List<MappingEntity> embeddedEntities = new ArrayList<>();
        remapping(selectedEntities, Collections.emptyList(), embeddedEntities);
        return ListUtils.union(selectedEntities, embeddedEntities);
    }

    /**
     * Runs eight system attributes through one routine each; the entity flags decide each one.
     * uuid is needed only when the entity has a uuid and its id is not itself a UUID, and the
     * delete columns get no fill value.
     */
    public void normalizationEntity(MappingEntity mappingEntity) {
        normalizationSystemAttr(mappingEntity, "version", "VERSION", Datatypes.BasicDatatype.Integer, "0", mappingEntity.isVersioned());
        normalizationSystemAttr(mappingEntity, "updateTs", "UPDATE_TS", Datatypes.BasicDatatype.Date, getDefaultValueForDateTime(), mappingEntity.isUpdatable());
        normalizationSystemAttr(mappingEntity, "updatedBy", "UPDATED_BY", Datatypes.BasicDatatype.String, "'import'", mappingEntity.isUpdatable());
        normalizationSystemAttr(mappingEntity, "createTs", "CREATE_TS", Datatypes.BasicDatatype.Date, getDefaultValueForDateTime(), mappingEntity.isCreatable());
        normalizationSystemAttr(mappingEntity, "createdBy", "CREATED_BY", Datatypes.BasicDatatype.String, "'import'", mappingEntity.isCreatable());
        normalizationSystemAttr(mappingEntity, "uuid", "UUID", Datatypes.BasicDatatype.UUID,
                ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.UUID.getLabel()),
                mappingEntity.isHasUuid() && IdTypeHelper.getIdType(mappingEntity) != IdTypeHelper.IdType.UUID);
        normalizationSystemAttr(mappingEntity, "deleteTs", "DELETE_TS", Datatypes.BasicDatatype.Date, null, mappingEntity.isSoftDelete());
        normalizationSystemAttr(mappingEntity, "deletedBy", "DELETED_BY", Datatypes.BasicDatatype.String, null, mappingEntity.isSoftDelete());
    }

    /**
     * When the attribute is needed and missing, it adopts a matching existing column or creates a
     * new one. When it is not needed, a new attribute is dropped and an existing one is renamed
     * and stops being a system attribute.
     */
    private void normalizationSystemAttr(MappingEntity mappingEntity, String attrName, String col, Datatypes.BasicDatatype basicDatatype,
                                         String defaultValue, boolean need) {
        EntityAttribute attribute = mappingEntity.getAttribute(attrName);
        // A non-system attribute already using the system name is a conflict the code will not
        // resolve.
        if (attribute != null && !attribute.isSystem()) {
            throw new IllegalStateException("Entity has an attribute with the system name(" + attrName + "), but is not the system attribute");
        }
        if (need) {
            if (attribute == null) {
                // Looks for a column this attribute could reuse instead of adding a new one.
                EntityAttribute andChek = getAttrWithSameColumnName(attrName, col, basicDatatype, mappingEntity);
                // An existing column is adopted only if it is a model attribute of the same type
                // with no unmappedColumn value; newColumn "NO" marks it as already present.
                if (andChek instanceof EntityAttributeModel && DbMappingHelper.hasSameType(andChek, basicDatatype, null)
                        && StringUtils.isBlank((String) andChek.getAdditionalProperties().get("unmappedColumn"))) {
                    ((EntityAttributeModel) andChek).setSystem(true);
                    ((EntityAttributeModel) andChek).setName(attrName);
                    andChek.getAdditionalProperties().put("newColumn", "NO");
                } else {
                    // Passing the found attribute as existed makes the new column get the
                    // _FOR_CUBA_PLATFORM suffix, so it does not clash with the column that could
                    // not be adopted.
                    createAndPutSystemAttr(attrName, col, basicDatatype, mappingEntity, defaultValue, andChek);
                }
            }
        } else {
            if (attribute != null) {
                // An attribute added during mapping can simply be removed; an existing one keeps
                // its column but moves aside with a "1" suffix, e.g. "version" becomes "version1".
                if (DbMappingHelper.attributeIsNew(mappingEntity, attribute)) {
                    mappingEntity.getAttributes().remove(attribute);
                } else if (attribute instanceof EntityAttributeModel) {
                    ((EntityAttributeModel) attribute).setSystem(false);
                    ((EntityAttributeModel) attribute).setName(attribute.getName() + "1");
                }
            }
        }
    }


    /**
     * Tries the column that the settings give for this attribute name first. It falls back to the
     * standard column name when that column is missing or has a different type. The result may
     * still be of another type, so callers check the type again.
     */
    public EntityAttribute getAttrWithSameColumnName(String attrName, String col, Datatypes.BasicDatatype basicDatatype, MappingEntity mappingEntity) {
        String mappedColumn = dbMappingSettings.getSystemColumnByAttrName(attrName);
        EntityAttribute andChek = null;
        if (StringUtils.isNotBlank(mappedColumn)) {
            andChek = mappingEntity.getAttributeByColumnName(mappedColumn, false);
        }
        if (andChek == null || !DbMappingHelper.hasSameType(andChek, basicDatatype, null)) {
            andChek = mappingEntity.getAttributeByColumnName(col, false);
        }
        return andChek;
    }

    /**
     * Values for inherited system attributes go into their inheritance info; all others are kept
     * in the attribute's columnValue property.
     */
    public void setAttributeValue(MappingEntity mappingEntity, EntityAttribute attribute, String value) {
        InheritanceSystemAttrInfo info = mappingEntity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (info != null) {
            info.setValue(value);
        } else {
            attribute.getAdditionalProperties().put("columnValue", value);
        }
    }

    /**
     * remapped is either an attribute chosen to take this one's system role, or a new name for
     * this attribute; any other value, or the attribute itself, changes nothing.
     */
    public void remappedAttribute(Object remapped, MappingEntity mappingEntity, EntityAttribute attribute, String oldName) {
        if (remapped instanceof EntityAttribute && !attribute.equals(remapped)) {
            EntityAttribute attr = (EntityAttribute) remapped;
            // For an inherited system attribute, this column replaces it. The attribute is
            // dropped, the inheritance info takes its SQL type and clears its value, and an
            // override points the inherited name at this column.
            InheritanceSystemAttrInfo info = mappingEntity.getInheritanceSystemAttrInfoMap().get(attr.getName());
            if (info != null) {
                mappingEntity.getAttributes().remove(attribute);
                info.setNew(false);
                info.setSqlType((String) attribute.getAdditionalProperties().get("columnSqlType"));
                info.setValue(null);

                mappingEntity.getAttributeOverrides().put(attr.getName(), attribute.getColumn());
            } else {
                // Otherwise the old system attribute is removed, and this attribute takes its name
                // and system flag as an existing column.
                mappingEntity.getAttributes().remove(attr);
                attribute.getAdditionalProperties().put("newColumn", "NO");

                if (attribute instanceof EntityAttributeModel) {
                    ((EntityAttributeModel) attribute).setSystem(true);
                    ((EntityAttributeModel) attribute).setName(attr.getName());
                }
            }
        } else if (remapped instanceof String) {
            // Renaming a system attribute makes it a normal one and adds a new system attribute
            // under the old name. Its column is the upper-cased old column plus
            // "_FOR_CUBA_PLATFORM", e.g. "ver" gives "VER_FOR_CUBA_PLATFORM", and a null column
            // gives just the suffix.
            String newName = (String) remapped;
            if (attribute.isSystem()) {
                if (attribute instanceof EntityAttributeModel) {
                    ((EntityAttributeModel) attribute).setName(newName);
                    ((EntityAttributeModel) attribute).setSystem(false);
                }
                EntityAttributeModel newAttr = new EntityAttributeModel(attribute);
                newAttr.setSystem(true);
                newAttr.getAdditionalProperties().put("newColumn", "YES");

                newAttr.setName(oldName);
                newAttr.setColumn(StringUtils.defaultString(attribute.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM");

                mappingEntity.getAttributes().add(newAttr);
            } else if (attribute instanceof EntityAttributeModel) {
                ((EntityAttributeModel) attribute).setName(newName);
            }
        }
    }


    /**
     * Builds a persistent datatype system attribute marked as a new column and appends it to the
     * entity. The column gets the _FOR_CUBA_PLATFORM suffix when existed is non-null, e.g.
     * VERSION_FOR_CUBA_PLATFORM.
     */
    public void createAndPutSystemAttr(String attrName, String col, Datatypes.BasicDatatype basicDatatype, MappingEntity mappingEntity,
                                       String defaultValue, @Nullable EntityAttribute existed) {
        EntityAttributeModel entityAttributeModel = new EntityAttributeModel();
        entityAttributeModel.setPersistent(true);
        entityAttributeModel.setName(attrName);
        entityAttributeModel.setColumn(existed == null ? col : col + "_FOR_CUBA_PLATFORM");
        entityAttributeModel.setType(basicDatatype);
        entityAttributeModel.setMappingType(EntityAttribute.MappingType.DATATYPE);
        entityAttributeModel.setSystem(true);

        if (basicDatatype == Datatypes.BasicDatatype.String) {
            entityAttributeModel.setLength("50");
        }
        // The SQL type is read from the attribute after its type and the length of 50 for strings
        // are set, so these lines must stay in this order.
        entityAttributeModel.getAdditionalProperties().put("columnSqlType", ddlGenerator.getMappedType(mappingEntity, entityAttributeModel));
        entityAttributeModel.getAdditionalProperties().put("columnValue", defaultValue);

        entityAttributeModel.getAdditionalProperties().put("newColumn", "YES");

        mappingEntity.getAttributes().add(entityAttributeModel);
    }

    /**
     * Returns script file names mapped to SQL in entity order, leaving out blank scripts. For a
     * data store other than the main database, an init script is built and put first, but only if
     * some script uses newid or sys_sequence.
     */
    @SneakyThrows
    public Map<String, String> generateUpdates(List<MappingEntity> mappingEntities) {
        Map<String, String> res = new LinkedHashMap<>();
        String initScript = null;
        try (Connection connection = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();

            for (MappingEntity mappingEntity : mappingEntities) {
                String updateScript = generateEntityUpdate(mappingEntity, databaseMetaData);
                if (StringUtils.isNotBlank(updateScript)) {
                    res.put(generateUpdateName(mappingEntity), updateScript);
                }
            }

            // The init script is generated only for a non-main data store, so for the main
            // database no init entry is ever added.
            if (!Objects.equals(studioProject.getMainDbProperties(), dbProperties)) {
                initScript = ddlGenerator.generateImportInitScript(databaseMetaData, this.dbProperties);
            }
        }

        // Matching is done on lower-cased text with the surrounding spaces and brackets, so plain
        // substrings such as "newid" alone do not trigger it.
        if (!res.isEmpty() && !StringUtils.isBlank(initScript)) {
            for (String updateScript : res.values()) {
                String lower = updateScript.toLowerCase();
                if (lower.contains(" newid()")
                        || lower.contains(" newid)")
                        || lower.contains(" sys_sequence ")) {
                    // A new LinkedHashMap is needed to put the init script ahead of the entries
                    // already in res.
                    Map<String, String> withInit = new LinkedHashMap<>();
                    withInit.put(INIT_SCRIPT_NAME, initScript);
                    withInit.putAll(res);
                    return withInit;
                }
            }
        }
        return res;
    }

    /**
     * One file per table, e.g. table CUSTOMER gives "CUSTOMER.sql"; two entities with the same
     * clear table name keep only the later script in the map.
     */
    private String generateUpdateName(MappingEntity mappingEntity) {
        return mappingEntity.getClearValidTable() + ".sql";
    }

    /**
     * Returns "" for entities with a status error or join tables. Otherwise it joins, in order:
     * status-driven fixes, a sequence for numeric ids, ADD COLUMN statements, and one UPDATE that
     * fills the new columns.
     */
    private String generateEntityUpdate(MappingEntity mappingEntity, DatabaseMetaData databaseMetaData) {
        List<Status> status = mappingEntity.getStatus();
        if (mappingEntity.hasStatusError() || status.contains(Status.JOIN_TABLE)) {
            return "";
        }

        StringBuilder updateString = new StringBuilder();

        // Fixes follow the order of the status list; other statuses add nothing here.
        for (Status entityStatus : status) {
            if (entityStatus == Status.PK_IS_IDENTITY) {
                updateString.append(generateUpdateScriptPKIsIdentity(mappingEntity, databaseMetaData));
            } else if (entityStatus == Status.MIGRATE_COMPOSITE_PRIMARY_KEY) {
                updateString.append(generateMigrateCompositePK(mappingEntity));
            }
        }

        // Throws when the entity has no parent, since the id type below depends on the entity
        // design.
        Preconditions.checkNotNullArgument(mappingEntity.getParent(), "Parent is null. Entity: " + mappingEntity.getFqn());

        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(mappingEntity);

        // A sequence is created only on the main database, for integer or long ids, and never for
        // views.
        if (Objects.equals(studioProject.getMainDbProperties(), dbProperties)
                && (idType == IdTypeHelper.IdType.INTEGER || idType == IdTypeHelper.IdType.LONG) && !mappingEntity.isDbView()) {
            String schema = DbManager.getDefaultSchema(studioProject);

            updateString.append("-- Create a sequence for id column\n");

            String sequenceName = ddlGenerator.getSequenceName(mappingEntity.getName());
            // On databases other than MySQL an existing sequence is dropped first, so the create
            // that follows does not fail.
            if (studioProject.getMainDbProperties().getType() != DbType.MYSQL && sequenceExist(ddlGenerator.sequenceExistsSql(sequenceName), databaseMetaData)) {
                updateString.append(ddlGenerator.deleteSequenceSql(sequenceName)).append("\n");
            }

            // The cache size comes from the core module property; a blank or non-numeric value
            // such as "abc" keeps 100, while "500" gives 500.
            String cacheString = appPropertiesFacade
                    .getProperty(CubaModule.CORE, "cuba.numberIdCacheSize");

            long cache = 100;

            if (StringUtils.isNotBlank(cacheString) && Longs.tryParse(cacheString) != null) {
                cache = Longs.tryParse(cacheString);
            }

            updateString.append(ddlGenerator.generateSequenceForIdColumn(mappingEntity, databaseMetaData, schema, cache)).append("\n\n");
        }

        boolean addNewString = false;
        // The header is written once, before the first new column; attributes that are not models
        // are skipped.
        for (EntityAttribute attribute : mappingEntity.getAllAttributes()) {
            if (DbMappingHelper.attributeIsNew(mappingEntity, attribute)
                    && (attribute instanceof EntityAttributeModel)) {
                if (!addNewString) {
                    updateString.append("-- Create new columns\n");
                    addNewString = true;
                }
                // The id flag is cleared while the column is added and then restored. A new id
                // column is made mandatory and gets its primary key constraint in a separate
                // statement right after.
                boolean id = attribute.isId();
                ((EntityAttributeModel) attribute).setId(false);

                if (id) {
                    ((EntityAttributeModel) attribute).setMandatory(true);
                }
                updateString.append(ddlGenerator.generateAddColumn(mappingEntity, attribute)).append("\n");

                ((EntityAttributeModel) attribute).setId(id);
                if (id) {
                    updateString.append(ddlGenerator.generatePrimaryKeyConstraint(mappingEntity, false)).append("\n");
                }
            }
        }

        // Collects column values for new columns, skipping null or the text "null", and skipping
        // mandatory columns whose value equals the dialect default when case is ignored.
        Map<String, String> listForSet = new LinkedHashMap<>();
        for (EntityAttribute attribute : mappingEntity.getAllAttributes()) {
            if (DbMappingHelper.attributeIsNew(mappingEntity, attribute)) {
                String columnValue = DbMappingHelper.getColumnValue(mappingEntity, attribute);
                String defaultValue = ddlGenerator.getDefaultValue(attribute.getType().getLabel());
                if ((attribute.isMandatory() && StringUtils.equalsIgnoreCase(columnValue, defaultValue))
                        || columnValue == null
                        || columnValue.equalsIgnoreCase("null")) {
                    continue;
                }
                listForSet.put(mappingEntity.getColumnName(attribute), columnValue);
            }
        }

        // All collected values go into one UPDATE on the table.
        if (!listForSet.isEmpty()) {
            updateString.append(ddlGenerator.generateUpdateStatement(mappingEntity.getDdlManipulationTable(),
                    listForSet,
                    null));
        }

        // "^^" must be replaced before the single '^'; in the other order "^^" would become ";;".
        return updateString.toString()
                .replace("^^", ";")
                .replace('^', ';');
    }

    private String generateAddPkConstraint(MappingEntity mappingEntity) {
        StringBuilder updateString = new StringBuilder();
        EntityAttribute idAttribute = mappingEntity.getAttributeEx("id");
        if (idAttribute instanceof EntityAttributeModel) {
            ((EntityAttributeModel) idAttribute).setId(true);
        }

        updateString.append("-- Add primary key constraint\n");
        updateString.append(ddlGenerator.generatePrimaryKeyConstraint(mappingEntity, !idAttribute.isMandatory())).append("\n");
        return updateString.toString();
    }

    /**
     * Only drops the composite primary key, using the stored PK name.
     */
    private String generateMigrateCompositePK(MappingEntity mappingEntity) {
        StringBuilder updateString = new StringBuilder();
        updateString.append("-- Drop composition primary key\n").append(
                ddlGenerator.generateDropPrimaryKey(mappingEntity.getDdlManipulationTable(), mappingEntity.getPkName())
        ).append("\n");
        return updateString.toString();
    }

    /**
     * Replaces an identity id column with a plain one holding the same values. It copies the ids
     * into a temporary column, drops the foreign keys that reference the id, drops the old PK and
     * column, renames the temporary column, and re-adds the PK and the foreign keys.
     */
    @SneakyThrows
    private String generateUpdateScriptPKIsIdentity(MappingEntity mappingEntity, DatabaseMetaData databaseMetaData) {
        StringBuilder updateString = new StringBuilder();
        updateString.append("-- Remove Identity from pk column in the table\n");

        //Get id attr
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttribute(mappingEntity);
        String idColumnName = mappingEntity.getColumnName(idAttribute);
        // The temporary column is named TEMP_ followed by the clear valid form of the id column
        // name.
        String tmpColumnName = "TEMP_" + DbIdentifierHelper.convertToClearValidIdentifier(idColumnName);
        String table = mappingEntity.getDdlManipulationTable();

        //add tmp column
        updateString.append(ddlGenerator.generateAddColumn(table, tmpColumnName, idAttribute.getType(), false)).append("\n");

        //copy values to tmp column
        updateString.append(ddlGenerator.generateUpdateScript(table, tmpColumnName, DbIdentifierHelper.trimEscapeQuotes(idColumnName, false), false)).append("\n");

        String schema = DbManager.getDefaultSchema(dbProperties);

        // Foreign keys pointing at the id column are read before anything is dropped, so they can
        // be recreated against the renamed column.
        List<ExportedKey> exportedKeys = new ArrayList<>();

        try (ResultSet pksRs = databaseMetaData.getExportedKeys(databaseMetaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(dbProperties, mappingEntity.getClearTable()))) {
            while (pksRs.next()) {
                String currentPkColumnName = pksRs.getString("PKCOLUMN_NAME");
                // Only keys whose referenced column is the id column are kept; keys on other
                // referenced columns are left alone.
                if (DbIdentifierHelper.compareIdentifier(currentPkColumnName, idColumnName)) {
                    ExportedKey exportedKey = new ExportedKey();
                    exportedKey.fkTableName = pksRs.getString("FKTABLE_NAME");
                    exportedKey.fkColumnName = pksRs.getString("FKCOLUMN_NAME");
                    exportedKey.pkColumnName = currentPkColumnName;
                    exportedKey.fkName = pksRs.getString("FK_NAME");
                    exportedKeys.add(exportedKey);
                }
            }
        }

        //drop foreign keys to old pk column
        for (ExportedKey exportedKey : exportedKeys) {
            updateString.append(ddlGenerator.getDropConstraintStatement(exportedKey.fkTableName, exportedKey.fkName));
        }

        //drop old column
        GeneratedScript script = ddlGenerator.generateDropColumn(table, DbIdentifierHelper.trimEscapeQuotes(idColumnName, false));

        //drop old pk constraint
        if (StringUtils.isNotBlank(mappingEntity.getPkName()))
            updateString.append(ddlGenerator.getDropConstraintStatement(table, mappingEntity.getPkName()));

        // The drop-column script is generated before the PK drop but appended after it, so the PK
        // constraint goes before its column.
        updateString.append(script.getCode()).append("\n");


        //rename tmp column
        updateString.append(ddlGenerator.generateRenameColumn(table, tmpColumnName, DbIdentifierHelper.trimEscapeQuotes(idColumnName, false)));

        //add not-null constraint and PK constraint
        updateString.append(ddlGenerator.generatePrimaryKeyConstraint(mappingEntity, true)).append("\n");

        //add FK to pk column
        for (ExportedKey exportedKey : exportedKeys) {
            updateString.append(ddlGenerator.generateForeignKey(exportedKey.fkTableName, exportedKey.fkName,
                    exportedKey.fkColumnName, table, exportedKey.pkColumnName, "")).append("\n");
        }

        updateString.append("\n");
        return updateString.toString();
    }

    /**
     * Resets everything mapping produced so the entity can be mapped again. The view flag is read
     * before setDesignSupport(null) and set again afterwards when it was true.
     */
    public void clearMappingProperties(MappingEntity mappingEntity) {
        mappingEntity.getAttributes().clear();
        mappingEntity.getAttributeOverrides().clear();
        mappingEntity.setName(null);
        boolean dbView = mappingEntity.isDbView();
        mappingEntity.setDesignSupport(null);
        if (dbView) {
            mappingEntity.setDbView(true);
        }
        mappingEntity.setClassName(null);
        mappingEntity.getPrimaryKeys().clear();
        mappingEntity.setPkName(null);
        mappingEntity.removeAllStatus();
        mappingEntity.setStandardScreensType(null);
        mappingEntity.getInheritanceSystemAttrInfoMap().clear();
        mappingEntity.getImportedKeys().clear();
    }

    /**
     * Removes every ';' and '^' from the SQL before running it, and reports whether the query
     * returns at least one row.
     */
    @SneakyThrows
    public boolean sequenceExist(String sql, DatabaseMetaData metaData) {
        try (Statement statement = metaData.getConnection().createStatement();
             ResultSet resultSet = statement.executeQuery(sql.replaceAll("[;^]", ""))) {
            return resultSet.next();
        }
    }

    /**
     * Sets the project's default base entity as parent and records the inherited id as UUID info,
     * built with the first argument true, the mapped type of the id attribute, and the dialect's
     * UUID default.
     */
    public void setDefaultBaseEntity(MappingEntity mappingEntity) {
        fillParentProperties(mappingEntity, EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseUuidEntity"));
        InheritanceSystemAttrInfo idUuidSystemAttrInfo = new InheritanceSystemAttrInfo(true,
                ddlGenerator.getMappedType(mappingEntity, EntityDesignHelper.getIdAttribute(mappingEntity)),
                ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.UUID.getLabel()));
        mappingEntity.getInheritanceSystemAttrInfoMap().put("id", idUuidSystemAttrInfo);
    }

    /**
     * Only sets the parent; no other parent properties are copied.
     */
    public void fillParentProperties(MappingEntity mappingEntity, Entity parent) {
        mappingEntity.setParent(parent);
    }
}
