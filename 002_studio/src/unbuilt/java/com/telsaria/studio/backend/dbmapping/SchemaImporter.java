/*
 * Reads table and foreign key metadata over the JDBC connection of the current data store. Fits
 * imported tables with the standard system attributes and writes per-table SQL migration scripts
 * for them. The shared state is dbProperties, scriptGenerator and currentStore; init or useStore
 * must set all three together before any loading or script method runs, and a config change event
 * rebuilds the generator. The methods cover listing tables (loadSchema), deriving mapping
 * (buildConstraints, mergeWithGenerated), settling system columns (addSystemAttributes and the
 * rename helpers) and emitting SQL (generateInitScripts). Checked JDBC exceptions are mostly
 * rethrown unchecked through sneakyThrow.
 */
package com.telsaria.studio.backend.dbmapping;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.config.AppProperties2;
import com.telsaria.studio.backend.schema.AttributeTypes;
import com.telsaria.studio.backend.editor.EntityIdUtils;
import com.telsaria.studio.backend.schema.IdType;
import com.telsaria.studio.backend.editor.ddl.DbSchemaManager;
import com.telsaria.studio.backend.editor.ddl.DdlGenerator;
import com.telsaria.studio.backend.editor.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.editor.ddl.DdlScript;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.events.ConfigChangedEvent;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.InheritedAttributeInfo;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.NamingPolicy;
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
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class SchemaImporter {

    public static final String EXCLUDED_BY_USER = "Excluded by user";
    /**
     * Number of leading tables whose foreign key lookup is timed to project the cost of scanning
     * the whole schema.
     */
    public static final int SAMPLE_COUNT = 3;
    /**
     * A quick load stops once the projected total passes this many milliseconds, which is one
     * minute.
     */
    private static final long SLOW_THRESHOLD_MS = 60000L;
    protected final DbSchemaManager connections;
    protected final Project mainStore;
    protected DdlGenerator scriptGenerator;
    protected final EventBus eventBus;
    protected final DdlGeneratorFactory scriptGeneratorFactory;
    protected final LocalizationManager settings;

    protected DbProperties dbProperties;

    protected NamingPolicy naming;
    protected final AppProperties2 appProperties;
    /**
     * Key under which generateInitScripts puts the store-level init script, first in the returned
     * map.
     */
    public static final String INIT_SCRIPT_NAME = "1-init.sql";
    /**
     * Store that dbProperties and scriptGenerator were last taken from; onConfigChanged compares
     * it with the main store.
     */
    private DataStore currentStore;

    public SchemaImporter(DbSchemaManager connections, Project mainStore,
                          DdlGeneratorFactory scriptGeneratorFactory, EventBus eventBus,
                          LocalizationManager settings, AppProperties2 appProperties) {
        this.connections = connections;
        this.mainStore = mainStore;
        this.naming = new NamingPolicy(this.mainStore);
        this.eventBus = eventBus;
        this.scriptGeneratorFactory = scriptGeneratorFactory;
        this.settings = settings;
        this.appProperties = appProperties;
        // Registering here lets onConfigChanged receive events from construction on; destroy
        // undoes it.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        currentStore = mainStore.getMainDataStore();
        dbProperties = mainStore.getMainDbProperties();
        scriptGenerator = scriptGeneratorFactory.createGenerator(dbProperties);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public DataStore getCurrentStore() {
        return currentStore;
    }

    /**
     * Switches store, properties and generator together, so generated SQL matches the connection
     * that metadata is read from.
     */
    public void useStore(DataStore store) {
        currentStore = store;
        dbProperties = store.getDbProperties();
        scriptGenerator = scriptGeneratorFactory.createGenerator(dbProperties);
    }

    public void setNaming(NamingPolicy naming) {
        this.naming = naming;
    }

    public NamingPolicy getNaming() {
        return naming;
    }

    /**
     * Generator default for DateTime values, used by the timestamp system columns.
     */
    protected String getDefaultDateValue() {
        return scriptGenerator.getDefaultValue(DataType.DateTime.getLabel());
    }

    /**
     * Lists every table, view and materialized view in the configured schema, then records for
     * each one the tables whose foreign keys point at it. When fullLoad is false and the projected
     * total passes SLOW_THRESHOLD_MS, the loop stops early. The returned list still holds every
     * table, but the later ones have no dependents and truncated is set.
     */
    public SchemaLoadResult loadSchema(boolean fullLoad) throws SQLException {
        long loadTimeMs = 0;
        boolean truncated = false;
        List<DbTable> tables = new ArrayList<>();
        String schemaName = DbSchemaManager.getSchemaName(dbProperties);
        try (Connection cn = connections.getConnection(dbProperties)) {
            DatabaseMetaData metaData = cn.getMetaData();
            try (ResultSet rs = metaData.getTables(null, schemaName, "%",
                    new String[]{"TABLE", "VIEW", "MATERIALIZED VIEW"})) {
                while (rs.next()) {
                    DbTable e = new DbTable();
                    // Column 3 of getTables is TABLE_NAME.
                    e.setTable(rs.getString(3));
                    String tableType = rs.getString("TABLE_TYPE");
                    e.setDbView("VIEW".equalsIgnoreCase(tableType) || "MATERIALIZED VIEW".equalsIgnoreCase(tableType));
                    tables.add(e);
                }
            }
            long[] times = new long[SAMPLE_COUNT];
            for (int idx = 0; idx < tables.size(); idx++) {
                DbTable e = tables.get(idx);
                long created = System.currentTimeMillis();
                // getExportedKeys yields one row per column of each foreign key referencing this
                // table, so a multi-column key adds its table name once per column.
                try (ResultSet rs = metaData.getExportedKeys(null, schemaName, DbSchemaManager.formatName(dbProperties, e.getTable()))) {
                    while (rs.next()) {
                        String tableName = rs.getString("FKTABLE_NAME");
                        e.getDependentTables().add(tableName);
                    }
                }
                long time = System.currentTimeMillis() - created;
                // Only the first SAMPLE_COUNT lookups are timed; after that, loadTimeMs keeps the
                // last estimate. Example: with 200 tables and a first lookup of 1000 ms, times is
                // [1000,0,0], the average is 333 and the estimate is 66600 ms, so a quick load
                // stops after one table.
                if (idx < SAMPLE_COUNT) {
                    times[idx] = time;
                    loadTimeMs = estimateLoadTime(times, tables.size());
                    if (!fullLoad && loadTimeMs > SLOW_THRESHOLD_MS) {
                        truncated = true;
                        break;
                    }
                }
            }
        }
        SchemaLoadResult schemaLoadResult = new SchemaLoadResult();
        schemaLoadResult.setTables(tables);
        schemaLoadResult.setTruncated(truncated);
        schemaLoadResult.setLoadTimeMs(loadTimeMs);
        return schemaLoadResult;
    }

    /**
     * Averages over the whole array, so unfilled slots count as zero, then multiplies the average
     * by the table count. The zero-length guard keeps the division safe.
     */
    private long estimateLoadTime(long[] samples, int totalTables) {
        if (samples.length == 0) return 0L;
        long sum = Arrays.stream(samples).sum();
        long avgTimeMs = sum / samples.length;
        return avgTimeMs * totalTables;
    }

    /**
     * Does nothing for an empty table list. Otherwise it opens a connection and lets
     * DbMappingGenerator work over its metadata with this importer, the tables and the parent
     * tables, then appends the composite keys it reports to the caller's compositeKeys list.
     */
    public void buildConstraints(List<DbTable> tables, List<DbTable> parentTables, List<DbTable> compositeKeys) {
        if (tables.isEmpty()) {
            return;
        }
        try (Connection cn = connections.getConnection(dbProperties)) {
            DatabaseMetaData metaData = cn.getMetaData();

            DbMappingGenerator dbMappingGenerator = new DbMappingGenerator(metaData, this, tables, parentTables);
            dbMappingGenerator.setPackageName(naming.getPackageName());
            dbMappingGenerator.generate();
            compositeKeys.addAll(dbMappingGenerator.getCompositeKeys());
        } catch (Exception e) {
            // The throw only satisfies the compiler; sneakyThrow itself throws the original
            // exception, checked or not.
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs buildConstraints with no parent tables and returns a new list: the given entities
     * followed by every composite key table produced.
     */
    public List<DbTable> mergeWithGenerated(List<DbTable> entities) {
        List<DbTable> generated = new ArrayList<>();
        buildConstraints(entities, Collections.<DbTable>emptyList(), generated);
        return ListUtils.union(entities, generated);
    }

    /**
     * Adds or removes each of eight system attributes according to the entity's flags. The user
     * columns default to the quoted SQL literal 'import', and the delete columns get no default.
     * uuid is kept only when the entity wants one and its id type is not already UUID.
     */
    public void addSystemAttributes(DbTable e) {
        ensureSystemAttribute(e, "version", "VERSION", DataType.Integer, "0", e.isVersioned());
        ensureSystemAttribute(e, "updateTs", "UPDATE_TS", DataType.Date, getDefaultDateValue(), e.isUpdatable());
        ensureSystemAttribute(e, "updatedBy", "UPDATED_BY", DataType.String, "'import'", e.isUpdatable());
        ensureSystemAttribute(e, "createTs", "CREATE_TS", DataType.Date, getDefaultDateValue(), e.isCreatable());
        ensureSystemAttribute(e, "createdBy", "CREATED_BY", DataType.String, "'import'", e.isCreatable());
        ensureSystemAttribute(e, "uuid", "UUID", DataType.UUID, scriptGenerator.getDefaultValue(DataType.UUID.getLabel()), e.isHasUuid() && AttributeTypes.getIdType(e) != IdType.UUID);
        ensureSystemAttribute(e, "deleteTs", "DELETE_TS", DataType.Date, null, e.isSoftDelete());
        ensureSystemAttribute(e, "deletedBy", "DELETED_BY", DataType.String, null, e.isSoftDelete());
    }

    /**
     * Reconciles one system attribute. With include set and no attribute of that name, a matching
     * column is adopted if its type fits and it has no unmappedColumn marker; otherwise a new
     * column is added. With include cleared, a planned-only column is dropped, and a real one
     * becomes ordinary with a 1 suffix, e.g. version to version1, freeing the system name.
     */
    private void ensureSystemAttribute(DbTable e, String attributeName, String columnName, DataType dataType, String defaultValue, boolean include) {
        EntityAttribute existingAttribute = e.getOwnAttribute(attributeName);
        // A user attribute already holding the system name cannot be reconciled, so this fails
        // rather than overwrite it.
        if (existingAttribute != null && !existingAttribute.isSystem()) {
            throw new IllegalStateException("Entity has an attribute with the system name(" + attributeName + "), but is not the system attribute");
        }

        if (include) {
            if (existingAttribute == null) {
                EntityAttribute existing = findSystemAttribute(attributeName, columnName, dataType, e);
                if (existing == null || !EntityDdlUtils.isTypeCompatible(existing, dataType, null)
                        || !StringUtils.isBlank((String) existing.getAdditionalProperties().get("unmappedColumn"))) {
                    // Passing existing makes addSystemColumn pick a suffixed column name, so the
                    // new column does not clash with the unusable one.
                    addSystemColumn(attributeName, columnName, dataType, e, defaultValue, existing);
                } else {
                    existing.setSystem(true);
                    existing.setName(attributeName);
                    // NO marks the adopted column as existing rather than new.
                    existing.getAdditionalProperties().put("newColumn", "NO");
                }
            }
        } else if (null != existingAttribute) {
            if (EntityDdlUtils.isNewColumn(e, existingAttribute)) {
                e.getAttributes().remove(existingAttribute);
            } else {
                existingAttribute.setSystem(false);
                existingAttribute.setName(existingAttribute.getName() + "1");
            }
        }
    }

    /**
     * Tries the column name the naming policy derives from attrName first, and falls back to the
     * fixed columnName when there is none or its type does not fit. The fallback match is not
     * type-checked here, so callers must check it, as ensureSystemAttribute does.
     */
    public EntityAttribute findSystemAttribute(String attrName, String columnName, DataType dataType, DbTable e) {
        String preferredColumnName = naming.toColumnName(attrName);
        EntityAttribute existing = null;
        if (StringUtils.isNotBlank(preferredColumnName)) {
            existing = e.findAttributeByColumnName(preferredColumnName, false);
        }
        if (existing == null || !EntityDdlUtils.isTypeCompatible(existing, dataType, null)) {
            existing = e.findAttributeByColumnName(columnName, false);
        }
        return existing;
    }

    /**
     * Values for inherited system attributes are kept in the entity's inheritance info map; for
     * any other attribute they go into its columnValue property.
     */
    public void setInheritedValue(DbTable table, EntityAttribute a, String value) {
        InheritedAttributeInfo info = table.getInheritanceSystemAttrInfoMap().get(a.getName());
        if (info != null) {
            info.setValue(value);
        } else {
            a.getAdditionalProperties().put("columnValue", value);
        }
    }

    /**
     * Applies a user choice for a system attribute. An EntityAttribute means an existing column
     * should serve as that system attribute; a String means the attribute keeps its column under a
     * new property name. Any other value, or choosing the attribute itself, changes nothing.
     */
    public void renameSystemAttribute(Object newName, DbTable entity,
                                       EntityAttribute attribute, String property) {
        if (newName instanceof EntityAttribute && !attribute.equals(newName)) {
            EntityAttribute selectedAttribute = (EntityAttribute) newName;
            InheritedAttributeInfo inheritedAttributeInfo =
                    entity.getInheritanceSystemAttrInfoMap().get(selectedAttribute.getName());
            // For an inherited system attribute, the chosen column is mapped through an attribute
            // override, and the own attribute is removed so it is not mapped twice.
            if (inheritedAttributeInfo != null) {
                entity.getAttributes().remove(attribute);
                inheritedAttributeInfo.setNew(false);
                inheritedAttributeInfo.setSqlType((String) attribute.getAdditionalProperties().get("columnSqlType"));
                inheritedAttributeInfo.setValue(null);
                entity.getAttributeOverrides().put(selectedAttribute.getName(), attribute.getColumn());
            } else {
                // Otherwise this attribute takes over the selected one's name and system role, and
                // the selected attribute is dropped.
                entity.getAttributes().remove(selectedAttribute);
                attribute.getAdditionalProperties().put("newColumn", "NO");
                attribute.setSystem(true);
                attribute.setName(selectedAttribute.getName());
            }
        } else if (newName instanceof String) {
            String newPropertyName = (String) newName;

            if (Arrays.asList("createTs", "createdBy", "uuid").contains(property)
                    && !VersionUtils.isAfter62Snapshot(mainStore.getBaseProjectsGroup())) {
                // older base projects: keep the column as a regular attribute instead of an inherited system one
                EntityAttribute attributeByName = new EntityAttribute(attribute);
                attributeByName.setSystem(false);
                attributeByName.getAdditionalProperties().put("newColumn", "NO");
                attributeByName.setName(newPropertyName);
                entity.getInheritanceSystemAttrInfoMap().remove(property);
                entity.getAttributes().add(attributeByName);
            } else if (attribute.isSystem()) {
                attribute.setName(newPropertyName);
                attribute.setSystem(false);
                //back up system attribute
                EntityAttribute systemAttribute = new EntityAttribute(attribute);
                systemAttribute.setSystem(true);
                systemAttribute.getAdditionalProperties().put("newColumn", "YES");
                systemAttribute.setName(property);
                // defaultString turns a null column into an empty string before upper-casing.
                systemAttribute.setColumn(StringUtils.defaultString(attribute.getColumn()).toUpperCase() + "_FOR_CUBA_PLATFORM");
                entity.getAttributes().add(systemAttribute);
            } else {
                attribute.setName(newPropertyName);
            }
        }
    }

    /**
     * Builds a persistent system attribute with plain datatype mapping and appends it to the
     * entity. The column name gets a fixed suffix when existing is non-null, and strings get
     * length 50. The SQL type, the default value and the new-column marker go into additional
     * properties.
     */
    public void addSystemColumn(String attrName, String columnName, DataType dataType, DbTable e,
                                 String defaultValue, @Nullable EntityAttribute existing) {
        EntityAttribute a = new EntityAttribute();
        a.setPersistent(true);
        a.setName(attrName);
        a.setColumn(existing == null ? columnName : columnName + "_FOR_CUBA_PLATFORM");
        a.setType(dataType);
        a.setMappingType(MappingType.DATATYPE);
        a.setSystem(true);
        if (dataType == DataType.String) {
            a.setLength("50");
        }
        // Computed after type and length are set, so the generator sees the final attribute.
        a.getAdditionalProperties().put("columnSqlType", scriptGenerator.getMappedType(e, a));
        a.getAdditionalProperties().put("columnValue", defaultValue);
        a.getAdditionalProperties().put("newColumn", "YES");
        e.getAttributes().add(a);
    }

    /**
     * Builds one script per entity, keyed by table name plus .sql in input order; blank scripts
     * are skipped, and a repeated table name overwrites the earlier entry. For a store other than
     * the main one, an init script is also generated. It goes first under INIT_SCRIPT_NAME only
     * when some entity script, lower-cased, contains " newid()" or " sys_sequence ".
     */
    public Map<String, String> generateInitScripts(List<DbTable> entities) {
        Map<String, String> scripts = new LinkedHashMap<>();
        String initScript = null;
        try (Connection cn = connections.getConnection(dbProperties)) {
            DatabaseMetaData data = cn.getMetaData();

            for (DbTable e : entities) {
                String script = generateEntityScript(e, data);
                if (StringUtils.isNotBlank(script)) {
                    scripts.put(scriptFileName(e), script);
                }
            }

            if (!Objects.equals(mainStore.getMainDbProperties(), dbProperties)) {
                initScript = scriptGenerator.generateImportInitScript(data, dbProperties);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }

        // Without entity scripts or an init script there is nothing to prepend.
        if (scripts.isEmpty() || StringUtils.isBlank(initScript))
            return scripts;

        for (String script : scripts.values()) {
            script = script.toLowerCase();
            if (script.contains(" newid()") || script.contains(" sys_sequence ")) {
                // A fresh LinkedHashMap is built so the init script comes first in iteration
                // order.
                Map<String, String> initScripts = new LinkedHashMap<>();
                initScripts.put(INIT_SCRIPT_NAME, initScript);
                initScripts.putAll(scripts);
                return initScripts;
            }
        }

        return scripts;
    }

    private String scriptFileName(DbTable e){
        return e.getTable() + ".sql";
    }

    /**
     * Returns an empty string for entities with errors and for join tables, which the caller then
     * skips. Otherwise statements come in a fixed order: key migration by status, an id sequence,
     * new columns, then one update filling new columns with their values. Carets become semicolons
     * at the end.
     */
    private String generateEntityScript(DbTable e, DatabaseMetaData data) {
        List<EntityStatus> statuses = e.getStatus();
        if (e.hasErrors() || statuses.contains(EntityStatus.JOIN_TABLE))
            return "";

        StringBuilder queries = new StringBuilder();

        for (EntityStatus status : statuses) {
            if (status == EntityStatus.PK_IS_IDENTITY) {
                queries.append(generateIdentityRemovalScript(e, data));
            } else if (status == EntityStatus.MIGRATE_COMPOSITE_PRIMARY_KEY) {
                queries.append(generateDropCompositePkScript(e));
            } else if (status == EntityStatus.ADD_PK_CONSTRAINT_TO_ID_COLUMN) {
                // The identity removal script already adds the primary key constraint, so adding
                // it again is skipped.
                if (statuses.contains(EntityStatus.PK_IS_IDENTITY))
                    continue;

                queries.append(generatePrimaryKeyScript(e));
            }
        }

        Assert.notNull(e.getParent(), "Parent is null. Entity: " + e.getFqn());

        // add sequence for integer-id entities
        IdType effectiveIdType = AttributeTypes.getIdType(e);
        // Sequences are written only for the main store, for integer or long ids, and for tables
        // rather than views.
        if (Objects.equals(mainStore.getMainDbProperties(), this.dbProperties)
                && (effectiveIdType == IdType.INTEGER || effectiveIdType == IdType.LONG) && !e.isDbView()) {
            String schema = DbSchemaManager.getDefaultSchema(mainStore);
            queries.append("-- Create a sequence for id column\n");
            String sequenceName = scriptGenerator.getSequenceName(e.getName());

            // An existing sequence of the same name is dropped first. Unless the type is NONE, the
            // check runs a query against the live database.
            if (mainStore.getMainDbProperties().getType() != DbType.NONE &&
                    hasRows(scriptGenerator.sequenceExistsSql(sequenceName), data)) {
                queries.append(scriptGenerator.deleteSequenceSql(sequenceName)).append("\n");
            }
            String numberIdCacheSize = appProperties.getProperty("cuba.numberIdCacheSize");
            // Cache size defaults to 100 and takes the property only when it parses as a long:
            // "50" gives 50, "abc" keeps 100.
            long cacheSize = 100;
            if (StringUtils.isNotBlank(numberIdCacheSize) && Longs.tryParse(numberIdCacheSize) != null)
                cacheSize = Longs.tryParse(numberIdCacheSize);

            queries.append(scriptGenerator.generateSequenceForIdColumn(e, data, schema, cacheSize)).append("\n\n");
        }

        boolean firstIteration = true;
        for (EntityAttribute a : e.getAllAttributes()) {
            if (!EntityDdlUtils.isNewColumn(e, a)) continue;

            if (firstIteration) {
                queries.append("-- Create new columns\n");
                firstIteration = false;
            }

            // The id flag is cleared while ADD COLUMN is generated and restored afterwards, so the
            // key is added as a separate constraint. The column is made mandatory and stays so.
            boolean isPk = a.isId();
            a.setId(false);
            if (isPk) a.setMandatory(true);
            queries.append(scriptGenerator.generateAddColumn(e, a)).append("\n");
            a.setId(isPk);

            if (isPk) {
                queries.append(scriptGenerator.generatePrimaryKeyConstraint(e, false)).append("\n");
            }
        }

        //check can db default value be set
        Map<String, String> updateColumns = new LinkedHashMap<>();
        for (EntityAttribute a : e.getAllAttributes()) {
            if (!EntityDdlUtils.isNewColumn(e, a)) continue;

            String columnValue = EntityDdlUtils.getColumnValue(e, a);

            String defaultValue = scriptGenerator.getDefaultValue(a.getType().getLabel());
            // A value is written unless it is null, the text null, or a mandatory column whose
            // value equals the type's generator default. Example: a mandatory column whose value
            // equals that default is skipped; the same value on an optional column is written.
            if (!((a.isMandatory() && StringUtils.equalsIgnoreCase(columnValue, defaultValue))) && (columnValue != null)
                    && !columnValue.equalsIgnoreCase("null")) {
                updateColumns.put(e.getAttributeColumn(a), columnValue);
            }
        }
        if (!updateColumns.isEmpty())
            queries.append(scriptGenerator.generateUpdateStatement(e.getTable(), updateColumns, null));

        // Double carets are replaced before single ones, so a^^b^ becomes a;b; rather than a;;b;.
        return queries.toString()
                .replace("^^", ";").replace('^', ';'); // '^^' is used to escape semicolon
    }

    /**
     * Expects an attribute named id and flags it as the id as a side effect. The generator's
     * second argument is true when that id is optional.
     */
    private String generatePrimaryKeyScript(DbTable e) {
        EntityAttribute id = e.findAttribute("id");
        id.setId(true);
        return "-- Add primary key constraint\n" +
                scriptGenerator.generatePrimaryKeyConstraint(e, !id.isMandatory()) + "\n";
    }

    private String generateDropCompositePkScript(DbTable e) {
        String pkName = e.getPkName();
        String script = scriptGenerator.generateDropPrimaryKey(e.getTable(), pkName);
        return "-- Drop composition primary key\n" + script + "\n";
    }

    /**
     * Replaces an identity id column with a plain column of the same name. It copies the values
     * into TEMP_ plus the column name and drops the foreign keys pointing at the id, the primary
     * key and the old column. It then renames the copy back and restores the primary key and each
     * foreign key. Example: ID is copied into TEMP_ID, which is later renamed to ID.
     */
    private String generateIdentityRemovalScript(DbTable e, DatabaseMetaData data) {
        StringBuilder statements = new StringBuilder();
        statements.append("-- Remove Identity from pk column in the table\n");
        EntityAttribute id = EntityIdUtils.requireIdAttribute(e);
        String idColumn = e.getAttributeColumn(id);
        String tempIdColumn = "TEMP_" + idColumn;
        String table = e.getTable();
        //add new temp_id column
        String script = scriptGenerator.generateAddColumn(table, tempIdColumn, id.getType(), false);
        statements.append(script).append("\n");
        statements.append(scriptGenerator.generateUpdateScript(table, tempIdColumn, idColumn, false)).append("\n");

        // collect foreign keys referencing the id column
        String schema = DbSchemaManager.getSchemaName(dbProperties);
        List<ForeignKeyInfo> foreignKeyInfo = new ArrayList<>();
        try (ResultSet rs = data.getExportedKeys(null, schema, DbSchemaManager.formatName(dbProperties, e.getTable()))) {
            while (rs.next()) {
                String pkColumn = rs.getString("PKCOLUMN_NAME");
                // Only keys on the id column are rebuilt, with names compared ignoring case.
                if (pkColumn.equalsIgnoreCase(idColumn)) {
                    ForeignKeyInfo fi = new ForeignKeyInfo();
                    fi.fkTable = rs.getString("FKTABLE_NAME");
                    fi.fkColumn = rs.getString("FKCOLUMN_NAME");
                    fi.pkColumn = pkColumn;
                    fi.fkName = rs.getString("FK_NAME");
                    foreignKeyInfo.add(fi);
                }
            }
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }

        // drop fk
        for (ForeignKeyInfo fi : foreignKeyInfo)
            statements.append(scriptGenerator.getDropConstraintStatement(fi.fkTable, fi.fkName));

        //drop identity
        DdlScript ddlScript = scriptGenerator.generateDropColumn(table, idColumn);
        // The primary key constraint is dropped only when its name is known; the drop-column
        // script built above is appended after it.
        if (StringUtils.isNotBlank(e.getPkName()))
            statements.append(scriptGenerator.getDropConstraintStatement(table, e.getPkName()));

        statements.append(ddlScript.getScript()).append("\n");
        // rename column
        statements.append(scriptGenerator.generateRenameColumn(table, tempIdColumn, idColumn));
        //add pk
        statements.append(scriptGenerator.generatePrimaryKeyConstraint(e, true)).append("\n");
        for (ForeignKeyInfo fi : foreignKeyInfo)
            statements.append(scriptGenerator.generateForeignKey(fi.fkTable, fi.fkName, fi.fkColumn, table, fi.pkColumn, "")).append("\n");
        statements.append("\n");
        return statements.toString();
    }

    /**
     * Clears mapping state so the table can be mapped again, keeping the table name. The view flag
     * is read before design support is cleared and written back afterwards, so a view stays a
     * view.
     */
    public void resetEntity(DbTable e) {
        e.getAttributes().clear();
        e.getAttributeOverrides().clear();
        e.setName(null);
        boolean isView = e.isDbView();
        e.setDesignSupport(null);
        if (isView) {
            e.setDbView(isView);
        }
        e.setClassName(null);
        e.getPrimaryKeys().clear();
        e.setPkName(null);
        e.clearStatuses();
        e.setStandardScreensType(null);
        e.getInheritanceSystemAttrInfoMap().clear();
        e.getImportedKeys().clear();
    }

    /**
     * Runs the script as a query on the metadata's own connection and reports whether it returns
     * at least one row. Every ; and ^ character in the text is removed first. Only the statement
     * is closed here, not the connection.
     */
    public boolean hasRows(String script, DatabaseMetaData metaData) {
        try (Statement statement = metaData.getConnection().createStatement()) {
            String query = script.replaceAll("[;^]", ""); // strip statement terminators
            try (ResultSet resultSet = statement.executeQuery(query)) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Subscribe
    public void onConfigChanged(ConfigChangedEvent event) {
        // The generator is recreated; on the main store, dbProperties take the new main properties.
        if (event.getChangedProperties().contains("mainDbProperties")) {
            if (currentStore != null && !Objects.equals(currentStore, mainStore.getMainDataStore())) {
                scriptGenerator = scriptGeneratorFactory.createGenerator(dbProperties);
            } else {
                dbProperties = mainStore.getMainDbProperties();
                scriptGenerator = scriptGeneratorFactory.createGenerator();
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
