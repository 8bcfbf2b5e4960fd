/*
 * Maps existing database tables onto studio entities and produces the SQL needed to bring those
 * tables in line with the entity model. setDataStore must be called first, because it supplies the
 * connection properties and the DDL generator that most other methods read. The mapping settings
 * are rebuilt each time project data is imported. Table discovery reads JDBC metadata into
 * MappingEntity objects with their dependent tables, and remapping hands the chosen entities to
 * DbMappingGenerator. normalizationEntity then adds, reuses or retires system attributes, and
 * generateUpdates turns each entity's statuses, new columns and column values into one script per
 * table.
 */
package com.telsaria.studio.backend.dbfirst;

import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.GeneratedScript;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbMappingSettings;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.common.model.InheritanceSystemAttrInfo;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.MappingEntity.Status;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.MariaType;
import com.telsaria.studio.backend.model.dbtype.MysqlType;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import lombok.SneakyThrows;
import one.util.streamex.LongStreamEx;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class DbMappingManager {


    public static final String EXCLUDED_BY_USER = "Excluded by user";
    /**
     * Number of tables whose exported-key lookup is timed to estimate the duration of the whole
     * scan.
     */
    public static final int PERFORMANCE_ARRAY_SIZE = 3;
    /**
     * Estimated scan time in milliseconds above which the scan stops early and is reported as
     * slow.
     */
    private static final long PERFORMANCE_LIMIT_TIME = 60000;
    /**
     * Sequence cache size used when the core cache-size property is missing, cannot be parsed, or
     * is not positive.
     */
    private static final long DEFAULT_NUMBER_ID_CACHE_SIZE = 100;
    private static final Logger log = Logger.getInstance(DbMappingManager.class);
    protected final DbManager dbManager;
    protected final StudioProject studioProject;
    protected final Project project;
    protected DdlGenerator ddlGenerator;
    protected final DdlGeneratorFactory ddlGeneratorFactory;
    protected DbProperties dbProperties;
    protected DbMappingSettings dbMappingSettings;
    protected final AppPropertiesFacade appPropertiesFacade;
    /**
     * Map key of the init script, which generateUpdates places ahead of all per-table scripts.
     */
    public static final String INIT_SCRIPT_NAME = "1-init.sql";
    /**
     * Null until setDataStore is called, as are dbProperties and ddlGenerator, so any method that
     * reads them needs a data store to be set first.
     */
    private RdbmsStore dataStore;

    public DbMappingManager(Project project) {
        this.project = project;
        this.dbManager = DbManager.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        this.ddlGeneratorFactory = DdlGeneratorFactory.getInstance(project);
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);

        // dbMappingSettings stays null until the first import event, and it is replaced with a
        // fresh instance on each later import.
        ProjectDataImportedListener.subscribe(project, () -> {
            dbMappingSettings = new DbMappingSettings(studioProject);
        });
    }

    public static DbMappingManager getInstance(Project project) {
        return ServiceManager.getService(project, DbMappingManager.class);
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public RdbmsStore getDataStore() {
        return dataStore;
    }

    /**
     * Derives the connection properties and the database-specific DDL generator from the store, so
     * switching stores switches both together.
     */
    public void setDataStore(RdbmsStore dataStore) {
        this.dataStore = dataStore;
        this.dbProperties = dataStore.getDbProperties();
        this.ddlGenerator = ddlGeneratorFactory.getDdlGenerator(dataStore);
    }

    public DbMappingSettings getDbMappingSettings() {
        return dbMappingSettings;
    }

    protected String getDefaultValueForDateTime() {
        return ddlGenerator.getDefaultValue(BasicDatatype.DateTime.getLabel());
    }

    public DbEntitiesInfo getEntitiesWithTableAndDependent(boolean ignoreSlow) {
        return getEntitiesWithTableAndDependent(null, ignoreSlow);
    }

    /**
     * SneakyThrows lets SQLException from the JDBC calls escape unchecked. Tables go into a map
     * keyed by table name, which may be quoted. A second pass then times the exported-key lookups,
     * and it stops early once the projected total time exceeds the limit, unless ignoreSlow is
     * set.
     */
    @SneakyThrows
    public DbEntitiesInfo getEntitiesWithTableAndDependent(@Nullable Predicate<String> entitiesNameFilter,
                                                           boolean ignoreSlow) {
        Map<String, MappingEntity> entities = new HashMap<>();
        String schema = DbManager.getDefaultSchema(dbProperties);
        boolean slow = false;
        long estimatedMigrationTime = 0;

        try (Connection connection = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();

            // The "%" pattern matches every table name in the default schema, restricted to the
            // table types DbManager lists.
            try (ResultSet rs = metaData.getTables(connection.getCatalog(), schema,
                    "%", DbManager.TABLE_TYPES)) {
                while (rs.next()) {
                    // Lets the user cancel the IDE progress between rows; a cancellation
                    // propagates as an unchecked exception and ends the scan.
                    ProgressManager.checkCanceled();
                    // Column 3 of the JDBC getTables result is TABLE_NAME.
                    String table = rs.getString(3);
                    String tableType = rs.getString("TABLE_TYPE");
                    if ((entitiesNameFilter != null && !entitiesNameFilter.test(table))
                            || (entities.containsKey(table) && tableType.equals("TABLE"))) {
                        continue;
                    }
                    MappingEntity entity = new MappingEntity();

                    // Names the database would not accept unquoted are wrapped in the generator's
                    // quote characters, so both the map key and the stored table name carry the
                    // quotes.
                    if (DbIdentifierHelper.identifierNeedsQuotes(dbProperties.getType(), table)) {
                        String wrapQuote = ddlGenerator.getWrapQuote(true);
                        table = wrapQuote + table + wrapQuote;
                    }
                    entity.setTable(table);
                    // Plain and materialized views are flagged so that later steps, such as
                    // sequence creation, can skip them.
                    entity.setDbView("VIEW".equalsIgnoreCase(tableType)
                            || "MATERIALIZED VIEW".equalsIgnoreCase(tableType));
                    entities.put(table, entity);
                }
            }
            long[] performanceArray = new long[PERFORMANCE_ARRAY_SIZE];
            int index = 0;

            for (MappingEntity mappingEntity : entities.values()) {
                ProgressManager.checkCanceled();
                long time = System.currentTimeMillis();
                // Each row of the exported-key result is a foreign key in another table that
                // points at this table, so FKTABLE_NAME collects the tables that depend on this
                // one.
                try (ResultSet rs = metaData.getExportedKeys(metaData.getConnection().getCatalog(),
                        schema, DbManager.convertDbIdentifierCase(dbProperties, mappingEntity))) {
                    while (rs.next()) {
                        String fkTableName = rs.getString("FKTABLE_NAME");
                        mappingEntity.getDependentTables().add(fkTableName);
                    }
                }
                long executionTime = System.currentTimeMillis() - time;
                // Only the first three lookups are timed. The estimate is the mean of the three
                // slots, unfilled slots counting as zero, times the table count. For example, with
                // 300 tables and times of 500 and then 700 ms, the estimate goes 50000 and then
                // 120000, so the scan breaks on the second table.
                if (index < PERFORMANCE_ARRAY_SIZE) {
                    performanceArray[index] = executionTime;
                    estimatedMigrationTime = calculateEstimatedMigrationTime(performanceArray, entities.size());
                    if (!ignoreSlow && estimatedMigrationTime > PERFORMANCE_LIMIT_TIME) {
                        slow = true;
                        // Once the loop breaks, the remaining entities are still returned, but
                        // their dependent-table sets are never filled.
                        break;
                    }
                }
                index++;
            }
        }
        DbEntitiesInfo entitiesInfo = new DbEntitiesInfo();
        entitiesInfo.setEntities(new ArrayList<>(entities.values()));
        entitiesInfo.setSlow(slow);
        entitiesInfo.setEstimatedMigrationTime(estimatedMigrationTime);
        return entitiesInfo;
    }

    /**
     * Averages all slots, including the zeros of slots not yet timed, and scales the average by
     * the number of tables; an empty array gives 0.
     */
    private long calculateEstimatedMigrationTime(long[] array, int size) {
        return (long) (LongStreamEx.of(array).average().orElse(0) * size);
    }

    /**
     * Returns at once for an empty selection without opening a connection. Otherwise the generator
     * maps the selection with all entities as context, and any embedded composite-key entities it
     * creates are appended to resultEmbedded, which the caller owns.
     */
    public void remapping(List<MappingEntity> selectedEntities, List<MappingEntity> allEntities,
                          List<MappingEntity> resultEmbedded) throws SQLException {
        if (selectedEntities.isEmpty()) return;

        try (Connection connection = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();
            DbMappingGenerator mappingGenerator = new DbMappingGenerator(metaData, this, selectedEntities,
                    allEntities);
            // Reads dbMappingSettings, so this fails until a project-data import has created the
            // settings.
            mappingGenerator.setDefaultPackageName(dbMappingSettings.getPackageName());

            mappingGenerator.mapping();

            resultEmbedded.addAll(mappingGenerator.getEmbedCompKeyEntities());
        }
    }

    /**
     * Maps the given entities with no other entities as context, then returns a new list holding
     * the inputs followed by the embedded key entities that were generated.
     */
    public List<MappingEntity> mapping(List<MappingEntity> entities) throws SQLException {
        List<MappingEntity> embedded = new ArrayList<>();
        remapping(entities, Collections.emptyList(), embedded);
        return ListUtils.union(entities, embedded);
    }

    /**
     * Handles each system attribute according to the entity's traits. Versioning controls version,
     * updatability controls updateTs/updatedBy, creatability controls createTs/createdBy, and soft
     * delete controls deleteTs/deletedBy. A uuid attribute is wanted only when the entity has a
     * UUID and its id is not already a UUID. New audit columns are filled with the literal
     * 'import' or with the generator's date-time default.
     */
    public void normalizationEntity(MappingEntity mappingEntity) {
        normalizationSystemAttr(mappingEntity, "version", "VERSION", BasicDatatype.Integer, "0",
                mappingEntity.isVersioned());
        normalizationSystemAttr(mappingEntity, "updateTs", "UPDATE_TS", BasicDatatype.Date,
                getDefaultValueForDateTime(), mappingEntity.isUpdatable());
        normalizationSystemAttr(mappingEntity, "updatedBy", "UPDATED_BY", BasicDatatype.String, "'import'",
                mappingEntity.isUpdatable());
        normalizationSystemAttr(mappingEntity, "createTs", "CREATE_TS", BasicDatatype.Date,
                getDefaultValueForDateTime(), mappingEntity.isCreatable());
        normalizationSystemAttr(mappingEntity, "createdBy", "CREATED_BY", BasicDatatype.String, "'import'",
                mappingEntity.isCreatable());
        normalizationSystemAttr(mappingEntity, "uuid", "UUID", BasicDatatype.UUID,
                ddlGenerator.getDefaultValue(BasicDatatype.UUID.getLabel()),
                mappingEntity.isHasUuid() && IdTypeHelper.getIdType(mappingEntity) != IdType.UUID);
        normalizationSystemAttr(mappingEntity, "deleteTs", "DELETE_TS", BasicDatatype.Date, null,
                mappingEntity.isSoftDelete());
        normalizationSystemAttr(mappingEntity, "deletedBy", "DELETED_BY", BasicDatatype.String, null,
                mappingEntity.isSoftDelete());
    }

    /**
     * When add is true and no attribute has the system name, a same-named column that fits the
     * type is reused, and otherwise a new attribute is created. When add is false, an existing
     * system attribute is removed if it is new, or turned back into a plain attribute if it came
     * from the table.
     */
    private void normalizationSystemAttr(MappingEntity mappingEntity, String sysAttrName, String defColName,
                                         BasicDatatype type, String defaultValue, boolean add) {
        EntityAttribute attribute = mappingEntity.getAttribute(sysAttrName);

        // A user attribute that already holds a system name cannot be reused or removed safely, so
        // normalization aborts for the whole entity.
        if (attribute != null && !attribute.isSystem()) {
            throw new IllegalStateException("Entity has an attribute with the system name(" + sysAttrName
                    + "), but is not the system attribute");
        }
        if (add) {
            if (attribute == null) {
                EntityAttribute attr = getAttrWithSameColumnName(sysAttrName, defColName, type, mappingEntity);

                // Reuse happens only for a model attribute whose type matches and that is not
                // marked as an unmapped column. The attribute becomes the system attribute, and
                // newColumn=NO keeps the script from adding the column again.
                if (attr instanceof EntityAttributeModel && DbMappingHelper.hasSameType(attr, type, null)
                        && StringUtils.isBlank(attr.getAdditionalProperties().get("unmappedColumn"))) {
                    ((EntityAttributeModel) attr).setSystem(true);
                    ((EntityAttributeModel) attr).setName(sysAttrName);
                    attr.getAdditionalProperties().put("newColumn", "NO");
                } else {
                    // When a same-named column exists but cannot be reused, attr is non-null, so
                    // the new system column gets the suffixed name and does not clash with it.
                    createAndPutSystemAttr(sysAttrName, defColName, type, mappingEntity, defaultValue, attr);
                }
            }
        } else if (attribute != null) {
            // A column added by the mapping is dropped with the attribute. A column read from the
            // table keeps its data, and the attribute is renamed with a "1" suffix, e.g. version
            // becomes version1, so the system name is freed.
            if (DbMappingHelper.attributeIsNew(mappingEntity, attribute)) {
                mappingEntity.getAttributes().remove(attribute);
            } else if (attribute instanceof EntityAttributeModel) {
                ((EntityAttributeModel) attribute).setSystem(false);
                ((EntityAttributeModel) attribute).setName(attribute.getName() + "1");
            }
        }
    }

    /**
     * Looks first at the column configured for this system attribute in the mapping settings. It
     * falls back to the default column name when nothing is configured, no such column exists, or
     * the type differs. The fallback result is not type-checked, so callers still verify the type.
     */
    public EntityAttribute getAttrWithSameColumnName(String sysAttrName, String sysColumnName, BasicDatatype type,
                                                     MappingEntity entity) {
        String name = dbMappingSettings.getSystemColumnByAttrName(sysAttrName);
        EntityAttribute attr = null;

        if (StringUtils.isNotBlank(name)) {
            attr = entity.getAttributeByColumnName(name, false);
        }
        if (attr == null || !DbMappingHelper.hasSameType(attr, type, null)) {
            attr = entity.getAttributeByColumnName(sysColumnName, false);
        }
        return attr;
    }

    /**
     * Attributes inherited from the parent keep their fill value in the inheritance info map,
     * keyed by attribute name; own attributes keep it in the columnValue property.
     */
    public void setAttributeValue(MappingEntity entity, EntityAttribute attribute, String value) {
        InheritanceSystemAttrInfo info = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (info != null) {
            info.setValue(value);
        } else {
            attribute.getAdditionalProperties().put("columnValue", value);
        }
    }

    /**
     * Applies a user's choice for an attribute. An attribute replacer means this column should
     * play the replacer's role, and a String replacer is a new name for the attribute; any other
     * replacer, or the attribute itself, changes nothing.
     */
    public void remappedAttribute(Object replacer, MappingEntity entity, EntityAttribute attribute,
                                  String oldAttrName) {
        if (replacer instanceof EntityAttribute && !attribute.equals(replacer)) {
            EntityAttribute attr = (EntityAttribute) replacer;
            InheritanceSystemAttrInfo info = entity.getInheritanceSystemAttrInfoMap().get(attr.getName());

            // The replacer is an inherited system attribute. The mapped attribute is dropped, and
            // the inherited one is bound to its column through an attribute override, marked as
            // not new, given the column's SQL type and no fill value.
            if (info != null) {
                entity.getAttributes().remove(attribute);
                info.setNew(false);
                info.setSqlType(attribute.getAdditionalProperties().get("columnSqlType"));
                info.setValue(null);
                entity.getAttributeOverrides().put(attr.getName(), attribute.getColumn());
            } else {
                // The replacer is an own attribute. It is removed, and this existing column takes
                // over its name and system flag, with newColumn=NO so no column is added for it.
                entity.getAttributes().remove(attr);
                attribute.getAdditionalProperties().put("newColumn", "NO");
                if (attribute instanceof EntityAttributeModel) {
                    ((EntityAttributeModel) attribute).setSystem(true);
                    ((EntityAttributeModel) attribute).setName(attr.getName());
                }
            }
        } else if (replacer instanceof String) {
            String name = (String) replacer;
            // Renaming a system attribute demotes it to a plain one under the new name. A copy
            // then keeps the system role under oldAttrName and gets a new column, the upper-cased
            // old column name plus the platform suffix, so the existing column keeps its data.
            if (attribute.isSystem()) {
                if (attribute instanceof EntityAttributeModel) {
                    ((EntityAttributeModel) attribute).setName(name);
                    ((EntityAttributeModel) attribute).setSystem(false);
                }
                EntityAttributeModel attrModel = new EntityAttributeModel(attribute);
                attrModel.setSystem(true);
                attrModel.getAdditionalProperties().put("newColumn", "YES");
                attrModel.setName(oldAttrName);
                String column = StringUtils.defaultString(attribute.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM";
                attrModel.setColumn(column);
                entity.getAttributes().add(attrModel);
            } else if (attribute instanceof EntityAttributeModel) {
                ((EntityAttributeModel) attribute).setName(name);
            }
        }
    }

    /**
     * Creates {@link EntityAttribute system attribute} with {@link MappingType#DATATYPE DATATYPE mapping}
     * And put it to {@link MappingEntity entity}
     *
     * @param attrName  Name of attribute for generation
     * @param colName   Name of column of attribute; the suffix "_FOR_CUBA_PLATFORM" is appended
     *                  if {@code attribute} is not null
     * @param type      Type of attribute to create
     * @param defValue  Value to fill the new column with
     * @param attribute Existing attribute with the same column name, or null
     */
    public void createAndPutSystemAttr(String attrName, String colName, BasicDatatype type, MappingEntity entity,
                                       String defValue, @Nullable EntityAttribute attribute) {
        // The creation steps follow.
        EntityAttributeModel createdAttr = new EntityAttributeModel();

        createdAttr.setPersistent(true);
        createdAttr.setName(attrName);
        String colNameWithSuffix = colName + "_FOR_CUBA_PLATFORM";
        // Without a clashing attribute the plain column name is used, e.g. VERSION; with one it
        // becomes VERSION_FOR_CUBA_PLATFORM.
        createdAttr.setColumn(attribute == null ? colName : colNameWithSuffix);
        createdAttr.setType(type);
        createdAttr.setMappingType(MappingType.DATATYPE);
        createdAttr.setSystem(true);

        // String system columns get a fixed length of 50 before the SQL type is derived.
        if (type == BasicDatatype.String) {
            createdAttr.setLength("50");
        }
        // The SQL type is derived from the attribute only after its type and length are set.
        // newColumn=YES makes generateEntityUpdate emit an add-column statement and fill the
        // column with defValue.
        createdAttr.getAdditionalProperties().put("columnSqlType", ddlGenerator.getMappedType(entity, createdAttr));
        createdAttr.getAdditionalProperties().put("columnValue", defValue);
        createdAttr.getAdditionalProperties().put("newColumn", "YES");
        entity.getAttributes().add(createdAttr);
    }

    /**
     * Produces an ordered map from script file name to SQL. Entities whose script is blank are
     * left out. A separate init script is generated only when the data store is not the project's
     * main database.
     */
    public Map<String, String> generateUpdates(List<MappingEntity> mappingEntities) throws SQLException {
        Map<String, String> resultMap = new LinkedHashMap<>();
        String initScript = null;
        try (Connection connection = dbManager.getConnection(dbProperties)) {
            DatabaseMetaData metaData = connection.getMetaData();

            for (MappingEntity entity : mappingEntities) {
                String update = generateEntityUpdate(entity, metaData);
                if (StringUtils.isNotBlank(update)) {
                    resultMap.put(generateUpdateName(entity), update);
                }
            }

            if (!Objects.equals(studioProject.getMainDbProperties(), dbProperties)) {
                initScript = ddlGenerator.generateImportInitScript(metaData, dbProperties);
            }
        }

        // The init script is kept only when some table script is non-empty and uses the
        // generator's UUID or sequence calls, detected by their text, e.g. " newid()". The script
        // is then put first in a fresh LinkedHashMap so it runs before the table scripts.
        if (!resultMap.isEmpty() && !StringUtils.isBlank(initScript)) {
            boolean containsUuid = false;

            for (String value : resultMap.values()) {
                String lowerCase = value.toLowerCase();
                if (lowerCase.contains(" newid()") || lowerCase.contains(" newid)")
                        || lowerCase.contains(" sys_sequence ")) {
                    containsUuid = true;
                    break;
                }
            }

            if (containsUuid) {
                Map<String, String> temp = new LinkedHashMap<>();
                temp.put(INIT_SCRIPT_NAME, initScript);
                temp.putAll(resultMap);
                return temp;
            }
        }

        return resultMap;
    }

    /**
     * One file per table, named from the table name in its unquoted valid form, e.g. ORDERS.sql.
     */
    private String generateUpdateName(MappingEntity entity) {
        return entity.getClearValidTable() + ".sql";
    }

    /**
     * Builds one table's script in a fixed order: status-driven key changes, an id sequence, new
     * columns with a primary key where needed, and finally an update that fills the new columns.
     * An entity with a status error or a join table yields an empty string, which generateUpdates
     * drops.
     */
    private String generateEntityUpdate(MappingEntity entity, DatabaseMetaData metaData) {
        List<Status> status = entity.getStatus();
        if (entity.hasStatusError() || status.contains(Status.JOIN_TABLE)) return "";

        StringBuilder script = new StringBuilder();
        for (Status stat : status) {
            if (stat == Status.PK_IS_IDENTITY) {
                script.append(generateUpdateScriptPKIsIdentity(entity, metaData));
            } else if (stat == Status.MIGRATE_COMPOSITE_PRIMARY_KEY) {
                script.append(generateMigrateCompositePK(entity));
            }
        }
        // Throws when the entity has no parent, because the id type below is resolved through the
        // entity hierarchy.
        Preconditions.checkNotNullArgument(entity.getParent(), "Parent is null. Entity: " + entity.getFqn());

        IdType idType = IdTypeHelper.getIdType(entity);
        // Sequences are made only for integer or long ids of real tables in the project's main
        // database.
        if (Objects.equals(studioProject.getMainDbProperties(), dbProperties)
                && (idType == IdType.INTEGER || idType == IdType.LONG)
                && !entity.isDbView()) {
            String defaultSchema = DbManager.getDefaultSchema(dataStore);
            script.append("-- Create a sequence for id column\n");
            DbType dbType = studioProject.getMainDbProperties().getType();
            String sequenceName = ddlGenerator.getSequenceName(entity.getName());
            // An existing sequence is dropped before it is recreated. The existence query is not
            // run for the MySQL and MariaDB types.
            if (!(dbType instanceof MysqlType) && !(dbType instanceof MariaType)
                    && sequenceExist(ddlGenerator.sequenceExistsSql(sequenceName), metaData)) {
                script.append(ddlGenerator.deleteSequenceSql(sequenceName)).append("\n");
            }
            String cacheValueProperty = appPropertiesFacade.getProperty(CubaModule.CORE, "cuba.numberIdCacheSize");
            long numberIdCacheSize = DEFAULT_NUMBER_ID_CACHE_SIZE;
            // The core-module property overrides the default cache size only when it parses as a
            // long. Blank or non-numeric text such as "abc" leaves 100.
            if (StringUtils.isNotBlank(cacheValueProperty)) {
                Long value = Longs.tryParse(cacheValueProperty);

                if (value != null) {
                    numberIdCacheSize = value;
                }
            }

            // A parsed value of zero or below, e.g. -5, is replaced by 100, and the user is warned
            // through a notification and the log.
            if (numberIdCacheSize <= 0) {
                String message = "'cuba.numberIdCacheSize' property must be greater than 0. \n" +
                        "Please, check configuration files (*app.properties). \n" +
                        "The default value (cuba.numberIdCacheSize = 100) will be apply for the sequence of '"
                        + entity.getTable() + "' table.";
                CubaNotificationsManager.showNotification(message, NotificationType.WARNING, project);
                log.warn(message);
                numberIdCacheSize = DEFAULT_NUMBER_ID_CACHE_SIZE;
            }

            script.append(ddlGenerator.generateSequenceForIdColumn(entity, metaData, defaultSchema,
                    numberIdCacheSize)).append("\n\n");
        }
        boolean flag = false;
        // Goes through own and inherited attributes, emitting DDL only for those that are new to
        // the table; the comment header is written once, before the first such column.
        for (EntityAttribute a : entity.getAllAttributes()) {
            EntityAttributeModel attr = a.getModel();
            if (!DbMappingHelper.attributeIsNew(entity, attr)) {
                continue;
            }

            if (!flag) {
                script.append("-- Create new columns\n");
                flag = true;
            }
            // the column is added without the id flag; the primary key constraint is added separately
            boolean idFlag = attr.isId();
            // The id attribute stays mandatory after this, since only the id flag is restored. The
            // constraint is emitted after the column exists.
            attr.setId(false);
            if (idFlag) {
                attr.setMandatory(true);
            }

            script.append(ddlGenerator.generateAddColumn(entity, attr)).append("\n");

            attr.setId(idFlag);
            if (idFlag) {
                script.append(ddlGenerator.generatePrimaryKeyConstraint(entity, false)).append("\n");
            }
        }

        Map<String, String> columnMap = new LinkedHashMap<>();
        // Second pass: collects fill values for new columns so that one update statement sets them
        // all.
        for (EntityAttribute a : entity.getAllAttributes()) {
            if (!DbMappingHelper.attributeIsNew(entity, a)) {
                continue;
            }

            String value = DbMappingHelper.getColumnValue(entity, a);
            String defaultValue = ddlGenerator.getDefaultValue(a.getType().getLabel());
            // A value is skipped when it is null, the literal "null", or, for a mandatory column,
            // equal to the type's generator default. For example, a mandatory date column whose
            // value equals the date-time default is left out, while an optional one with the same
            // value is included.
            if ((!a.isMandatory() || !StringUtils.equalsIgnoreCase(value, defaultValue)) &&
                    value != null && !value.equalsIgnoreCase("null")) {
                columnMap.put(entity.getColumnName(a), value);
            }
        }

        if (!columnMap.isEmpty()) {
            script.append(ddlGenerator.generateUpdateStatement(entity.getDdlManipulationTable(), columnMap, null));
        }

        // Statement terminators written as carets are turned into semicolons. The double caret is
        // replaced first, so "^^" becomes one semicolon rather than two.
        return script.toString()
                .replace("^^", ";")
                .replace('^', ';');
    }

    @SuppressWarnings("unused")
    private String generateAddPkConstraint(MappingEntity entity) {
        StringBuilder script = new StringBuilder();
        EntityAttribute uuidAttr = entity.getAttributeEx("id");
        if (uuidAttr instanceof EntityAttributeModel) {
            ((EntityAttributeModel) uuidAttr).setId(true);
        }
        script.append("-- Add primary key constraint\n");
        script.append(ddlGenerator.generatePrimaryKeyConstraint(entity, !uuidAttr.isMandatory())).append("\n");
        return script.toString();
    }

    /**
     * Only drops the existing composite primary key; the columns of the new key are added later in
     * generateEntityUpdate.
     */
    private String generateMigrateCompositePK(MappingEntity entity) {
        StringBuilder script = new StringBuilder();
        String removePkScript = ddlGenerator.generateDropPrimaryKey(entity.getDdlManipulationTable(),
                entity.getPkName());
        script.append("-- Drop composition primary key\n");
        script.append(removePkScript).append("\n");

        return script.toString();
    }

    /**
     * Replaces an identity primary key column with a plain one holding the same values. It adds a
     * TEMP_ column, copies the ids into it, drops the foreign keys that point at the key, drops
     * the key constraint and the old column, then renames the temp column back, re-adds the
     * primary key and recreates those foreign keys.
     */
    @SneakyThrows
    private String generateUpdateScriptPKIsIdentity(MappingEntity entity, DatabaseMetaData metaData) {
        StringBuilder script = new StringBuilder();

        script.append("-- Remove Identity from pk column in the table\n");
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttribute(entity);
        String pkColumnName = entity.getColumnName(idAttribute);
        // creating temp pk column
        String tempColumnName = "TEMP_" + DbIdentifierHelper.convertToClearValidIdentifier(pkColumnName);
        String tableName = entity.getDdlManipulationTable();

        script.append(ddlGenerator.generateAddColumn(tableName, tempColumnName, idAttribute.getType(), false))
                .append("\n");
        String rightPkColumnName = DbIdentifierHelper.trimEscapeQuotes(pkColumnName, false);
        script.append(ddlGenerator.generateUpdateScript(tableName, tempColumnName, rightPkColumnName, false))
                .append("\n");

        String schema = DbManager.getDefaultSchema(dataStore);
        List<ExportedKey> exportedKeys = new ArrayList<>();
        try (ResultSet rs = metaData.getExportedKeys(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(dbProperties, entity))) {
            // Exported keys that reference other columns of this table are ignored; only foreign
            // keys on the identity column are dropped and recreated.
            while (rs.next()) {
                String fkColumnName = rs.getString("PKCOLUMN_NAME");
                if (DbIdentifierHelper.compareIdentifier(fkColumnName, pkColumnName)) {
                    ExportedKey exportedKey = new ExportedKey();
                    exportedKey.fkTableName = rs.getString("FKTABLE_NAME");
                    exportedKey.fkColumnName = rs.getString("FKCOLUMN_NAME");
                    exportedKey.pkColumnName = fkColumnName;
                    exportedKey.fkName = rs.getString("FK_NAME");
                    exportedKeys.add(exportedKey);
                }
            }
        }

        // The foreign keys are dropped before the primary key constraint and the column they
        // depend on.
        for (ExportedKey exportedKey : exportedKeys) {
            script.append(ddlGenerator.getDropConstraintStatement(exportedKey.fkTableName, exportedKey.fkName));
        }

        GeneratedScript dropColScript = ddlGenerator.generateDropColumn(tableName,
                DbIdentifierHelper.trimEscapeQuotes(pkColumnName, false));
        // The key constraint is dropped only when its name is known; the column is dropped
        // afterwards either way.
        if (StringUtils.isNotBlank(entity.getPkName())) {
            script.append(ddlGenerator.getDropConstraintStatement(tableName, entity.getPkName()));
        }
        script.append(dropColScript.getCode()).append("\n");
        script.append(ddlGenerator.generateRenameColumn(entity, tempColumnName,
                DbIdentifierHelper.trimEscapeQuotes(pkColumnName, false)));
        script.append(ddlGenerator.generatePrimaryKeyConstraint(entity, true)).append("\n");
        // Each foreign key is recreated with its original name, table and column, pointing at the
        // renamed column, after the new primary key is in place.
        for (ExportedKey exportedKey : exportedKeys) {
            script.append(ddlGenerator.generateForeignKey(exportedKey.fkTableName,
                    exportedKey.fkName, exportedKey.fkColumnName,
                    tableName, exportedKey.pkColumnName, "")).append("\n");
        }

        script.append("\n");
        return script.toString();
    }

    /**
     * Resets everything the mapping derived from the table so the entity can be mapped again. The
     * table name, view flag and dependent tables are kept.
     */
    public void clearMappingProperties(MappingEntity table) {
        table.getAttributes().clear();
        table.getAttributeOverrides().clear();
        table.setName(null);
        table.setDbScriptGenerationMode(null);
        table.setUnmappedColumns(new LinkedHashSet<>());
        table.setUnmappedConstraints(new LinkedHashSet<>());
        table.setClassName(null);
        table.getPrimaryKeys().clear();
        table.setPkName(null);
        table.removeAllStatus();
        table.setStandardScreensType(null);
        table.getInheritanceSystemAttrInfoMap().clear();
        table.getImportedKeys().clear();
    }

    /**
     * Runs the generator's existence query after removing any ';' or '^' characters, since JDBC
     * runs one bare statement. A sequence exists when the query returns at least one row.
     */
    @SneakyThrows
    public boolean sequenceExist(String sql, DatabaseMetaData metaData) {
        try (Statement statement = metaData.getConnection().createStatement();
             ResultSet rs = statement.executeQuery(sql.replaceAll("[;^]", ""))) {
            return rs.next();
        }
    }

    /**
     * Sets the project's UUID base entity as parent and records the inherited id as an inheritance
     * entry keyed "id". The entry carries the mapped SQL type of the id attribute and the
     * generator's UUID default as its fill value.
     */
    public void setDefaultBaseEntity(MappingEntity mappingEntity) {
        fillParentProperties(mappingEntity, EntityDesignHelper.getDefaultBaseProjectEntity(this.studioProject,
                "com.telsaria.cuba.core.entity.BaseUuidEntity"));
        InheritanceSystemAttrInfo systemAttrInfo = new InheritanceSystemAttrInfo(true,
                ddlGenerator.getMappedType(mappingEntity, EntityDesignHelper.getIdAttribute(mappingEntity)),
                ddlGenerator.getDefaultValue(BasicDatatype.UUID.getLabel()));

        mappingEntity.getInheritanceSystemAttrInfoMap().put("id", systemAttrInfo);
    }

    public void fillParentProperties(MappingEntity mappingEntity, Entity baseProjectEntity) {
        mappingEntity.setParent(baseProjectEntity);
    }

    /**
     * Result of the table scan: the found entities, whether the scan stopped early as slow, and
     * the estimated scan time in milliseconds.
     */
    public static class DbEntitiesInfo {
        private List<MappingEntity> entities;
        private boolean slow;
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
