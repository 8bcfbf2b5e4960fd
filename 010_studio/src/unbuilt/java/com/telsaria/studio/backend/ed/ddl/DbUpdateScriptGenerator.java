/*
 * Compares the live database schema, read through JDBC DatabaseMetaData, with the project's
 * entities and join-table attributes, and produces named SQL scripts that drop, create or alter
 * tables so the database matches the model. generateScripts drives the whole run: it sorts
 * database tables into existing, unknown and to-create, seeds the cumulative init scripts (10/20
 * create-db and the per-base-project 01/02 scripts) from disk or fresh generation, then runs drop,
 * create and update passes. Each pass writes incremental scripts into resultScripts or
 * pendingConstraintScripts and patches per-table blocks inside the cumulative builders through the
 * context. finishScripts merges and post-processes everything, and getScripts returns the
 * resulting map.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entitydesigner.CaseInsensitiveMap;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.m.SettingsFlags;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.ColumnNames;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute.DeletePolicy;
import com.telsaria.studio.common.model.EntityAttributePair;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.a.JoinTable;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectEntity;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-run state. The entity and attribute lists are only appended to and never cleared, so a
 * second generateScripts call on the same instance would still see the entries from the first
 * call.
 */
public class DbUpdateScriptGenerator {

    /**
     * Key given to the discriminator UPDATE constraint script so that updateTables can tell it
     * apart and name its file without a constraint target.
     */
    private static final String DTYPE_UPDATE_SCRIPT_KEY = "updateDtypeScript";
    /**
     * Inserted before the ".sql" extension by getDropScriptName to name the second script of a
     * separate-drop pair.
     */
    public static final String DROP_SCRIPT_SUFFIX = "_DropScript";

    protected Logger logger = LoggerFactory.getLogger(DbUpdateScriptGenerator.class);

    /**
     * Supplies everything this class delegates to: DDL text generation, the script loader, the
     * database manager, settings and block editing of the cumulative scripts.
     */
    protected AbstractDdlGenerator context;
    Project project;
    private final DatabaseMetaData metaData;
    private final String schemaName;
    /**
     * Lower-cased project namespace plus an underscore. For a namespace "Sales" it is "sales_",
     * with length 6, and it is stripped from table names to form script names, so table
     * "sales_order" yields the name "order".
     */
    private final String tablePrefix;
    private final int tablePrefixLength;

    /**
     * Entities that correspond to tables on the DB
     */
    private List<Entity> existingEntities = new ArrayList<>();

    /**
     * Attributes that correspond to tables on the DB
     */
    private List<EntityAttributePair> existingAttributes = new ArrayList<>();

    /**
     * Names of tables which don't correspond to any entity or attribute in the project
     */
    private Set<String> unknownTableNames = new HashSet<>();

    /**
     * Entities which correspond to new tables on the DB
     */
    private List<Entity> entitiesToCreate = new ArrayList<>();

    /**
     * Attributes which correspond to new join tables on the DB
     */
    private List<EntityAttributePair> attributesToCreate = new ArrayList<>();

    /**
     * Script names that already exist on disk, were already applied to the database, or are
     * registered in the studio settings; handed to every ScriptFileNameBuilder so that newly built
     * names can avoid them.
     */
    private Set<String> existingScriptNames = new HashSet<>();

    /**
     * Set to false when 10.create-db.sql was missing or blank and its content was generated from
     * scratch; in that case no per-table block edits are applied to createDbScript and the
     * generated text is kept as it is.
     */
    private boolean createDbScriptEnabled = true;

    /**
     * Same role as createDbScriptEnabled, but for 20.create-db.sql and constraintsScript.
     */
    private boolean constraintsScriptEnabled = true;

    /**
     * Cumulative table-creation script (10.create-db.sql), edited one table block at a time and
     * output by finishScripts.
     */
    private StringBuilder createDbScript;

    /**
     * Cumulative constraints script (20.create-db.sql), edited per table block like
     * createDbScript.
     */
    private StringBuilder constraintsScript;

    /**
     * Keyed by base project name. A value is true only when the project has a database conflict
     * and its table script was loaded rather than freshly generated; a missing key counts as false
     * in isBaseProjectEnabled.
     */
    private Map<String, Boolean> baseProjectTableEnabled = new HashMap<>();

    private Map<String, Boolean> baseProjectConstraintEnabled = new HashMap<>();

    /**
     * Keyed by the file name from DdlLoader.getTableScriptName, so each base project has at most
     * one table script builder.
     */
    private Map<String, StringBuilder> baseProjectTableScripts = new HashMap<>();

    private Map<String, StringBuilder> baseProjectConstraintScripts = new HashMap<>();

    /**
     * Insertion-ordered, so the output lists drop, create and update scripts in the order the
     * passes produced them, followed by constraint scripts and then the cumulative scripts added
     * in finishScripts.
     */
    private Map<String, String> resultScripts = new LinkedHashMap<>();

    /**
     * Constraint scripts are collected here, apart from resultScripts, so that finishScripts can
     * append them after every table script and they run once all referenced tables and columns
     * exist.
     */
    private Map<String, String> pendingConstraintScripts = new LinkedHashMap<>();

    /**
     * Switches the discriminator rules in isDiscriminatorColumnRequired, isColumnToDrop,
     * isColumnToKeep and generateBaseEntityDdl.
     */
    private final boolean baseProjectsGrouped;

    /**
     * Time at which the generator was constructed.
     */
    final Date startDate;

    /**
     * Upper-cased names of constraints already emitted as drop statements. dropTables and
     * generateDropColumn both consult it, so a constraint reached through two dropped tables or
     * columns is dropped only once per run.
     */
    private Set<String> droppedConstraintNames = new HashSet<>();

    /**
     * Takes the project from the context and fixes the schema name, table prefix and grouping flag
     * for the whole run.
     */
    public DbUpdateScriptGenerator(DatabaseMetaData metaData, AbstractDdlGenerator context) {
        this.metaData = metaData;
        this.context = context;
        this.project = context.project;
        this.baseProjectsGrouped = ProjectUtils.isBaseProjectsGrouped(context.project.getBaseProjectsGroup());
        // Schema passed to every metadata query, so only tables of this schema are inspected.
        this.schemaName = SchemaNames.getSchemaName(project);
        this.tablePrefix = project.getNamespace().toLowerCase() + '_';
        this.tablePrefixLength = tablePrefix.length();
        this.startDate = Calendar.getInstance().getTime();
    }

    public void generateScripts() {
        // Join-table attributes keyed by lower-cased table name; collectExistingTables looks them
        // up with a lower-cased table name.
        Map<String, EntityAttributePair> joinTables = context.getJoinTables();
        // Order matters: the existing lists must be filled first, because collectEntitiesToCreate
        // and collectJoinTablesToCreate keep only what is not already in them.
        collectExistingTables(joinTables);
        collectEntitiesToCreate();
        collectJoinTablesToCreate(joinTables);

        // Cleared before any pass runs, so constraint drops are deduplicated within this run only.
        droppedConstraintNames.clear();

        // Union of loader scripts, applied scripts and settings scripts; duplicates collapse in
        // the set.
        existingScriptNames = new HashSet<>(context.ddlLoader.getScriptNames());
        existingScriptNames.addAll(context.dbManager.getAppliedScriptNames());
        existingScriptNames.addAll(context.projectStudioSettings.getDbScripts(project.getMainDbProperties().getType(), project.getPath()).keySet());

        // Every base project starts enabled exactly when it conflicts with this project's
        // database; the loops below may turn the flag off again.
        for (BaseProject baseProject : project.getAllProjects()) {
            boolean projectEnabled = project.hasDatabaseConflict(baseProject);
            baseProjectTableEnabled.put(baseProject.getName(), projectEnabled);
            baseProjectConstraintEnabled.put(baseProject.getName(), projectEnabled);
        }

        // When the stored script is blank, the full init DDL is generated instead and block
        // editing is disabled, so later passes leave this generated text untouched.
        String createDbText = context.ddlLoader.loadScript("10.create-db.sql");
        createDbScript = new StringBuilder(createDbText != null ? createDbText : "");
        if (StringUtils.isBlank(createDbScript.toString())) {
            createDbScript.append(context.generateInitDdl());
            createDbScriptEnabled = false;
        }
        baseProjectTableScripts.clear();
        // Scripts whose names start with "01" are the per-base-project table scripts; only those
        // of conflicting projects are kept.
        Map<String, String> tableScripts = context.ddlLoader.loadScripts("01");
        // Keep only scripts of conflicting base projects
        for (Map.Entry<String, String> entry : tableScripts.entrySet()) {
            String fileProjectName = DdlLoader.getProjectName(entry.getKey());
            if (project.getConflictingProjects().stream().anyMatch(p -> p.getName().equals(fileProjectName))) {
                baseProjectTableScripts.put(entry.getKey(), new StringBuilder(entry.getValue()));
            }
        }
        // A conflicting project without a usable stored script gets generated DDL and is marked
        // disabled so no block edits touch it. If the generated DDL is blank, no entry is added
        // and the flag keeps its earlier value.
        for (BaseProject baseProject : project.getConflictingProjects()) {
            String baseProjectName = baseProject.getName();
            String tableScriptName = DdlLoader.getTableScriptName(baseProjectName);
            StringBuilder sb = baseProjectTableScripts.get(tableScriptName);
            if (sb == null || StringUtils.isBlank(sb.toString())) {
                String ddl = context.generateBaseInitDdl(baseProject);
                if (StringUtils.isNotBlank(ddl)) {
                    baseProjectTableScripts.put(tableScriptName, new StringBuilder(ddl));
                    baseProjectTableEnabled.put(baseProjectName, false);
                }
            }
        }

        // Same load-or-generate rule as for 10.create-db.sql, applied to the constraints script.
        String constraintsText = context.ddlLoader.loadScript("20.create-db.sql");
        constraintsScript = new StringBuilder(constraintsText != null ? constraintsText : "");
        if (StringUtils.isBlank(constraintsScript.toString())) {
            constraintsScript.append(context.generateInitConstraints());
            constraintsScriptEnabled = false;
        }

        baseProjectConstraintScripts.clear();
        // Scripts starting with "02" are the per-base-project constraint scripts; again only
        // conflicting projects are kept.
        Map<String, String> constraintScripts = context.ddlLoader.loadScripts("02");
        // Keep only scripts of conflicting base projects
        for (Map.Entry<String, String> entry : constraintScripts.entrySet()) {
            String fileProjectName = DdlLoader.getProjectName(entry.getKey());
            if (project.getConflictingProjects().stream().anyMatch(p -> p.getName().equals(fileProjectName))) {
                baseProjectConstraintScripts.put(entry.getKey(), new StringBuilder(entry.getValue()));
            }
        }
        // This loop covers all projects, not only conflicting ones, so a non-conflicting project
        // can get a generated constraints builder here; finishScripts outputs a constraints script
        // only next to a non-blank table script of the same project.
        for (BaseProject baseProject : project.getAllProjects()) {
            String baseProjectName = baseProject.getName();
            String constraintsScriptName = DdlLoader.getConstraintsScriptName(baseProjectName);
            StringBuilder sb = baseProjectConstraintScripts.get(constraintsScriptName);
            if (sb == null || StringUtils.isBlank(sb.toString())) {
                String ddl = context.generateBaseInitConstraint(baseProject);
                if (StringUtils.isNotBlank(ddl)) {
                    baseProjectConstraintScripts.put(constraintsScriptName, new StringBuilder(ddl));
                    baseProjectConstraintEnabled.put(baseProjectName, false);
                }
            }
        }

        long t = System.currentTimeMillis();
        // Drops and creations run before updates; updateTables then works only on tables that
        // already existed before this run.
        dropTables();
        createTables();
        createJoinTables();
        logger.debug("[perf] Process delete and create tables " + (System.currentTimeMillis() - t) + " ms");

        // Only entities whose tables already exist are updated; entities created in this run were
        // written in full by createTables.
        List<Entity> allEntities = new ArrayList<>();
        allEntities.addAll(existingEntities);

        t = System.currentTimeMillis();
        updateTables(allEntities);
        // Base-project roots are handled after ordinary tables, followed by existing join tables.
        updateRootEntityTables();
        updateJoinTables();
        logger.debug("[perf] Process table updates " + (System.currentTimeMillis() - t) + " ms");

        // Must run last, because it merges pending constraints and outputs the cumulative builders
        // after every pass has edited them.
        finishScripts();
    }

    /**
     * Keeps each join-table attribute whose table was not found by collectExistingTables; the test
     * relies on EntityAttributePair equality.
     */
    private void collectJoinTablesToCreate(Map<String, EntityAttributePair> unusedAttributesMap) {
        for (EntityAttributePair attrPair : unusedAttributesMap.values()) {
            if (!existingAttributes.contains(attrPair)) {
                attributesToCreate.add(attrPair);
            }
        }
    }

    /**
     * Selects entities whose table must be created: those of the main data store plus those of
     * base projects that conflict on the database, excluding any already found in the schema.
     */
    private void collectEntitiesToCreate() {
        Set<String> viewNames = getViewNames();
        List<Entity> allEntities = new ArrayList<>(project.getEntitiesByDataStore(project.getMainDataStore()));
        for (BaseProject baseProject : project.getAllProjects()) {
            if (project.hasDatabaseConflict(baseProject)) {
                allEntities.addAll(baseProject.getEntitiesByDataStore(project.getMainDataStore().getName()));
            }
        }
        // An entity qualifies only if its table is not found yet, it names a table, that table is
        // not a database view (compared lower-cased), it is persistent, not embeddable, and DDL
        // generation is on and it is not a view entity.
        for (Entity entity : allEntities) {
            if (!existingEntities.contains(entity) && StringUtils.isNotBlank(entity.getTable()) &&
                    !viewNames.contains(entity.getClearTable().toLowerCase()) &&
                    entity.isPersistentEntity() && !entity.isEmbeddable() && entity.isGenerateDdlAndNotDbView()) {
                entitiesToCreate.add(entity);
            }
        }
    }

    @SneakyThrows
    private void collectExistingTables(Map<String, EntityAttributePair> attrMap) {
        try (ResultSet rs = metaData.getTables(null, schemaName, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
                String tableName = rs.getString(3);
                Entity entity = findEntityByTable(tableName);
                if (entity != null) {
                    existingEntities.add(entity);
                } else if (attrMap.containsKey(tableName.toLowerCase())) {
                    existingAttributes.add(attrMap.get(tableName.toLowerCase()));
                } else {
                    // Tables counted as external for the project, or whose name is in the
                    // context's unused names, are left alone; every other unknown table is later
                    // dropped by dropTables.
                    if (!EntitySchemaHelper.isExternalTableName(project, tableName, false) && !context.isUnusedName(tableName)) {
                        unknownTableNames.add(tableName);
                    }
                }
            }
        }
    }

    /**
     * Assembles the final script map. It must run after all passes, because the cumulative
     * builders and pending constraints are complete only then.
     */
    private void finishScripts() {
        if (createDbScriptEnabled) {
            // Blocks are pruned only from scripts that were loaded and edited; freshly generated
            // scripts are kept as generated.
            removeUnusedJoinTableBlocks(createDbScript);
        }
        if (constraintsScriptEnabled) {
            removeUnusedJoinTableBlocks(constraintsScript);
        }

        // Pending constraint scripts go after all table scripts. The loop then post-processes
        // every entry, including drop, create and update scripts.
        resultScripts.putAll(pendingConstraintScripts);
        // Replacing the value of an existing key is not a structural change of a LinkedHashMap, so
        // writing while iterating keeps both the order and the iterator valid.
        for (Map.Entry<String, String> entry : resultScripts.entrySet()) {
            resultScripts.put(entry.getKey(), context.postProcessDdl(entry.getValue()));
        }
        // The cumulative scripts are added after the post-processing loop, so they get only the
        // variant without delimiter replacement; 30.create-db.sql is passed through exactly as
        // loaded.
        resultScripts.put("10.create-db.sql", context.postProcessDdlWithoutReplaceDelimiter(createDbScript.toString()));
        resultScripts.put("20.create-db.sql", context.postProcessDdlWithoutReplaceDelimiter(constraintsScript.toString()));
        resultScripts.put("30.create-db.sql", context.ddlLoader.loadScript("30.create-db.sql"));
        // Base project table scripts are output unprocessed. For each non-blank one, the project
        // name is taken from group 1 of the file name, and its constraints script is output next
        // to it, as an empty string when no builder exists.
        for (Map.Entry<String, StringBuilder> entry : baseProjectTableScripts.entrySet()) {
            StringBuilder tableSb = entry.getValue();
            if (tableSb != null && StringUtils.isNotBlank(tableSb.toString())) {
                resultScripts.put(entry.getKey(), tableSb.toString());

                Matcher m = DdlLoader.TABLE_SCRIPT_PATTERN.matcher(entry.getKey());
                if (m.matches()) {
                    String baseProjectName = m.group(1);
                    String constraintsScriptName = DdlLoader.getConstraintsScriptName(baseProjectName);
                    StringBuilder constraintsSb = baseProjectConstraintScripts.get(constraintsScriptName);
                    resultScripts.put(constraintsScriptName, constraintsSb == null ? "" : constraintsSb.toString());
                }
            }
        }
    }

    /**
     * Reconciles each join table that already exists with its attribute: incremental columns and
     * constraints go to script files, and the join table's block in the cumulative scripts is
     * regenerated in full.
     */
    private void updateJoinTables() {
        for (EntityAttributePair attrPair : existingAttributes) {
            EntityAttribute attribute = attrPair.getAttribute();
            // Only attributes typed by an entity have a join table to update.
            if (!(attribute.getType() instanceof Entity)) {
                continue;
            }
            Entity entity = attrPair.getEntity();
            JoinTable joinTable = attribute.getJoinTable();
            DdlScript script = generateJoinTableDdl(entity, attribute);
            // Nothing is written for a join table whose generated script and constraint list are
            // both empty.
            if (!Strings.isNullOrEmpty(script.getScript()) || !script.getConstraints().isEmpty()) {
                String joinTableName = joinTable.getName();
                // Strips the namespace prefix, e.g. "sales_order_line" becomes "order_line" for
                // the script name.
                String name = joinTableName.startsWith(tablePrefix) ?
                        joinTableName.substring(tablePrefixLength) : joinTableName;
                // Base-project entities get numbered names, main-project entities plain ones.
                String scriptName = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                        .setNumbered(entity instanceof BaseProjectEntity)
                        .build();
                if (!Strings.isNullOrEmpty(script.getScript())) {
                    resultScripts.put(scriptName, script.getScript());
                }
                // The main cumulative script is touched only for main-project entities; a
                // base-project entity's block goes to its project builder, and only when that
                // project is enabled.
                if (createDbScriptEnabled && !(entity instanceof BaseProjectEntity)) {
                    context.updateTableBlock(createDbScript, joinTableName, context.generateJoinTable(entity, attribute));
                }
                if (entity instanceof BaseProjectEntity) {
                    if (isBaseProjectEnabled(baseProjectTableEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                        context.updateTableBlock(getBaseProjectTableBuilder((BaseProjectEntity) entity), joinTableName, context.generateJoinTable(entity, attribute));
                    }
                }
                if (!script.getConstraints().isEmpty()) {
                    // A new name is built for each constraint script, always with the same base
                    // name, action and numbering.
                    for (ConstraintScript constraint : script.getConstraints()) {
                        String scopeName = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                                .setNumbered(entity instanceof BaseProjectEntity)
                                .build();
                        pendingConstraintScripts.put(scopeName, constraint.getScript());
                    }
                    if (constraintsScriptEnabled && !(entity instanceof BaseProjectEntity)) {
                        // The cumulative constraints block is regenerated from the model, not
                        // copied from the incremental constraint script.
                        context.updateTableBlock(constraintsScript, joinTableName, context.generateJoinTableConstraints(entity, attribute, true));
                    }

                    if (entity instanceof BaseProjectEntity) {
                        if (isBaseProjectEnabled(baseProjectConstraintEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                            context.updateTableBlock(getBaseProjectConstraintBuilder((BaseProjectEntity) entity), joinTableName, context.generateJoinTableConstraints(entity, attribute, true));
                        }
                    }
                }
            }
        }
    }

    /**
     * Alters the tables of base-project root entities that main-project entities extend. Roots of
     * conflicting base projects are marked processed up front, so they are skipped both here and
     * in updateBaseEntityTables.
     */
    private void updateRootEntityTables() {
        Set<Entity> processedRootEntities = new HashSet<>();
        for (BaseProject baseProject : project.getConflictingProjects()) {
            // "_MAIN_" is the data store name used for base-project entities throughout this
            // class.
            processedRootEntities.addAll(baseProject.getEntitiesByDataStore("_MAIN_"));
        }

        for (Entity entity : project.getEntitiesByDataStore(project.getMainDataStore())) {
            // Each root is processed once, on the first main-project entity that leads to it, and
            // only when its table exists in the schema.
            BaseProjectEntity rootEntity = context.getRootBaseEntity(entity);
            if (rootEntity != null && !processedRootEntities.contains(rootEntity)) {
                String table = rootEntity.getClearTable();
                if (!StringUtils.isBlank(table) && context.tableExists(metaData, schemaName, table)) {
                    // Overriders are the single-table descendants from the hierarchy plus
                    // base-project single-table children found by getSingleTableChildEntities.
                    List<Entity> overriderEntities = context.getChildEntitiesHierarchyWithSingleTableStrategy(rootEntity, true);
                    overriderEntities.addAll(getSingleTableChildEntities(rootEntity));

                    List<DdlScript> rootUpdateScripts = generateBaseEntityDdl(rootEntity, overriderEntities);
                    updateBaseEntityDdl(rootEntity, overriderEntities, rootUpdateScripts);
                    processedRootEntities.add(rootEntity);
                }
            }
        }

        updateBaseEntityTables(processedRootEntities);
    }

    /**
     * Handles the remaining non-system base-project tables that exist in the schema.
     * generateBaseTableDdl yields only column drops, and with an empty overrider list
     * updateBaseEntityDdl writes script files but edits no cumulative script.
     */
    private void updateBaseEntityTables(Set<Entity> processedRootEntities) {
        List<Entity> baseEntities = new ArrayList<>();
        for (BaseProject baseProject : project.getAllProjects()) {
            for (BaseProjectEntity baseProjectEntity : baseProject.getEntitiesByDataStore("_MAIN_")) {
                if (!baseProject.isSystemEntity(baseProjectEntity) && StringUtils.isNotBlank(baseProjectEntity.getTable())) {
                    baseEntities.add(baseProjectEntity);
                }
            }
        }

        // Removes roots already handled by updateRootEntityTables, including every entity of a
        // conflicting base project.
        baseEntities.removeAll(processedRootEntities);

        for (Entity baseEntity : baseEntities) {
            if (StringUtils.isBlank(baseEntity.getTable()) || !context.tableExists(metaData, schemaName, baseEntity.getClearTable())) {
                continue;
            }

            DdlScript baseProjectUpdateScript = generateBaseTableDdl(baseEntity);
            List<DdlScript> updateScripts = new ArrayList<>();
            // A script is queued only when it has alter text or constraints; an empty list makes
            // updateBaseEntityDdl return at once.
            if (StringUtils.isNotBlank(baseProjectUpdateScript.getScript()) || !baseProjectUpdateScript.getConstraints().isEmpty()) {
                updateScripts.add(baseProjectUpdateScript);
            }
            // Every element was gathered from base-project lists as a BaseProjectEntity, so the
            // cast holds.
            updateBaseEntityDdl((BaseProjectEntity) baseEntity, Collections.emptyList(), updateScripts);
        }
    }

    /**
     * Writes the scripts for a base root table and refreshes its cumulative blocks; returns false
     * only for an empty script list.
     */
    private boolean updateBaseEntityDdl(BaseProjectEntity rootEntity, List<Entity> overriderEntities, List<DdlScript> updateScripts) {
        if (updateScripts.isEmpty()) {
            return false;
        }
        String table = rootEntity.getClearValidTable().toLowerCase();
        String name = table.startsWith(tablePrefix) ? table.substring(tablePrefixLength) : table;

        // mainDatastore is true when any overrider belongs to the main project. datastoreAnyMatch
        // is true when a base-project overrider lives in a data store other than the root's.
        boolean mainDatastore = overriderEntities.stream().anyMatch(e -> !(e instanceof BaseProjectEntity));
        boolean datastoreAnyMatch = overriderEntities.stream()
                .anyMatch(entity -> entity instanceof BaseProjectEntity && !Objects.equals(entity.getDataStoreName(), rootEntity.getDataStoreName()));

        // Names are numbered only when no main-project overrider exists and a base overrider in
        // another data store does. Example: a root in "_MAIN_" with one base overrider in store
        // "X" gives false and true, so numbered names and only the base project builders are
        // edited.
        for (DdlScript script : updateScripts) {
            String scriptName = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                    .setNumbered(!mainDatastore && datastoreAnyMatch)
                    .build();
            if (!Strings.isNullOrEmpty(script.getScript())) {
                resultScripts.put(scriptName, script.getScript());
            }
            // A separate drop part from generateDropColumn is written under the same name with the
            // drop suffix.
            if (StringUtils.isNotBlank(script.getDropScript())) {
                String dropScriptName = getDropScriptName(scriptName);
                resultScripts.put(dropScriptName, script.getDropScript());
            }
            if (!script.getConstraints().isEmpty()) {
                for (ConstraintScript constraint : script.getConstraints()) {
                    String scopeName = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                            .setNumbered(!mainDatastore && datastoreAnyMatch)
                            .build();
                    // A newline ends each constraint script so that concatenated scripts stay
                    // separable.
                    pendingConstraintScripts.put(scopeName, constraint.getScript() + '\n');
                }
            }
        }

        // The root's block is rewritten with alter DDL covering all overriders; an empty result
        // removes the block instead.
        if (createDbScriptEnabled && mainDatastore) {
            String rootInitDdl = context.generateInitAlterRootBaseEntity(rootEntity, overriderEntities);
            context.updateTableBlock(createDbScript, rootEntity.getDdlManipulationTable(), rootInitDdl);
            if (Strings.isNullOrEmpty(rootInitDdl)) {
                context.deleteTableBlock(createDbScript, rootEntity.getDdlManipulationTable());
            }
        }
        // The base project copy is edited only when that project is enabled and an overrider in
        // another data store exists.
        if (isBaseProjectEnabled(baseProjectTableEnabled, rootEntity.getBaseProjectName()) && datastoreAnyMatch) {
            StringBuilder baseProjectSb = getBaseProjectTableBuilder(rootEntity);
            String rootInitDdl = context.generateInitAlterRootBaseEntity(rootEntity, overriderEntities);
            context.updateTableBlock(baseProjectSb, rootEntity.getDdlManipulationTable(), rootInitDdl);
            if (Strings.isNullOrEmpty(rootInitDdl)) {
                context.deleteTableBlock(baseProjectSb, rootEntity.getDdlManipulationTable());
            }
        }
        // Same rewrite-or-remove rule for the root's block in the cumulative constraints script.
        if (constraintsScriptEnabled && mainDatastore) {
            String rootConstraintDdl = context.generateInitConstraintsForRootBaseEntity(rootEntity, overriderEntities, true);
            if (!Strings.isNullOrEmpty(rootConstraintDdl)) {
                context.updateTableBlock(constraintsScript, rootEntity.getDdlManipulationTable(), rootConstraintDdl);
            } else {
                context.deleteTableBlock(constraintsScript, rootEntity.getDdlManipulationTable());
            }

        }
        if (isBaseProjectEnabled(baseProjectConstraintEnabled, rootEntity.getBaseProjectName()) && datastoreAnyMatch) {
            StringBuilder baseProjectSb = getBaseProjectConstraintBuilder(rootEntity);
            String rootConstraintDdl = context.generateInitConstraintsForRootBaseEntity(rootEntity, overriderEntities, true);
            if (!Strings.isNullOrEmpty(rootConstraintDdl)) {
                context.updateTableBlock(baseProjectSb, rootEntity.getDdlManipulationTable(), rootConstraintDdl);
            } else {
                context.deleteTableBlock(baseProjectSb, rootEntity.getDdlManipulationTable());
            }
        }
        return true;
    }

    /**
     * Returns the constraints builder of the entity's base project, creating and registering an
     * empty one when none exists, so edits made through it reach finishScripts.
     */
    private StringBuilder getBaseProjectConstraintBuilder(BaseProjectEntity entity) {
        String constraintsScriptName = DdlLoader.getConstraintsScriptName(entity.getBaseProjectName());
        StringBuilder sb = baseProjectConstraintScripts.get(constraintsScriptName);
        if (sb == null) {
            sb = new StringBuilder();
            baseProjectConstraintScripts.put(constraintsScriptName, sb);
        }
        return sb;
    }

    /**
     * Any missing entry or null value counts as disabled.
     */
    private boolean isBaseProjectEnabled(Map<String, Boolean> conflictingProjectMap, String baseProjectName) {
        return Boolean.TRUE.equals(conflictingProjectMap.get(baseProjectName));
    }

    /**
     * Table-script counterpart of getBaseProjectConstraintBuilder, with the same create-if-missing
     * rule.
     */
    private StringBuilder getBaseProjectTableBuilder(BaseProjectEntity entity) {
        String tableScriptName = DdlLoader.getTableScriptName(entity.getBaseProjectName());
        StringBuilder sb = baseProjectTableScripts.get(tableScriptName);
        if (sb == null) {
            sb = new StringBuilder();
            baseProjectTableScripts.put(tableScriptName, sb);
        }
        return sb;
    }

    /**
     * Example: "update-order.sql" becomes "update-order_DropScript.sql"; a name without ".sql",
     * such as "foo", becomes "foo_DropScript".
     */
    private String getDropScriptName(String name) {
        return  name.endsWith(".sql") ? name.replace(".sql", DROP_SCRIPT_SUFFIX + ".sql") : name + DROP_SCRIPT_SUFFIX;
    }

    /**
     * For each existing entity table, writes an incremental alter script when the model differs
     * from the schema and keeps the entity's blocks in the cumulative scripts up to date.
     */
    private void updateTables(List<Entity> allEntities) {
        for (Entity entity : allEntities) {
            // Entities without a table have nothing to update.
            if (StringUtils.isBlank(entity.getTable())) {
                continue;
            }

            // Lower-cased manipulation table name, the key under which table blocks are edited.
            String tableName = entity.getDdlManipulationTable().toLowerCase();
            // When the entity no longer generates DDL or is a view, its blocks are removed from
            // the cumulative or base-project scripts and no alter script is produced.
            if (!entity.isGenerateDdlAndNotDbView()) {
                if (StringUtils.isNotBlank(tableName)) {
                    if (entity instanceof BaseProjectEntity) {
                        StringBuilder baseProjectSb = getBaseProjectTableBuilder((BaseProjectEntity) entity);
                        context.deleteTableBlock(baseProjectSb, tableName.toLowerCase());
                        StringBuilder baseProjectConstraintSb = getBaseProjectConstraintBuilder((BaseProjectEntity) entity);
                        context.deleteTableBlock(baseProjectConstraintSb, tableName.toLowerCase());
                    } else {
                        context.deleteTableBlock(createDbScript, tableName.toLowerCase());
                        context.deleteTableBlock(constraintsScript, tableName.toLowerCase());
                    }
                }
                continue;
            }

            // The script text holds column changes; its constraint list holds FK, index, rename
            // and discriminator updates.
            DdlScript script = generateTableDdl(entity);
            if (!Strings.isNullOrEmpty(script.getScript()) || !script.getConstraints().isEmpty()) {
                String table = entity.getClearValidTable().toLowerCase();
                String name = table.startsWith(tablePrefix) ? table.substring(tablePrefixLength) : table;
                String fileName = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                        .setNumbered(entity instanceof BaseProjectEntity)
                        .build();
                // Script text and drop part are written under names derived from the same file
                // name.
                if (!Strings.isNullOrEmpty(script.getScript())) {
                    resultScripts.put(fileName, script.getScript());
                }
                if (StringUtils.isNotBlank(script.getDropScript())) {
                    String uniqueScriptName = getDropScriptName(fileName);
                    resultScripts.put(uniqueScriptName, script.getDropScript());
                }
                // On change, the whole table block is regenerated from the model rather than
                // patched.
                if (createDbScriptEnabled && !(entity instanceof BaseProjectEntity)) {
                    String tableDdl = context.generateTable(entity);
                    context.updateTableBlock(createDbScript, tableName, tableDdl);
                }
                if (entity instanceof BaseProjectEntity) {
                    if (isBaseProjectEnabled(baseProjectTableEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                        String tableDdl = context.generateTable(entity);
                        context.updateTableBlock(getBaseProjectTableBuilder((BaseProjectEntity) entity), tableName, tableDdl);
                    }
                }
                if (!script.getConstraints().isEmpty()) {
                    for (ConstraintScript constraint : script.getConstraints()) {
                        // The discriminator UPDATE script keeps a name without a target; every
                        // other constraint script is named with its constraint as target.
                        ScriptFileNameBuilder scopeNameBuilder = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                                .setNumbered(entity instanceof BaseProjectEntity);

                        if (!DTYPE_UPDATE_SCRIPT_KEY.equals(constraint.getKey())) {
                            scopeNameBuilder.setTarget(constraint);
                        }

                        String scopeName = scopeNameBuilder.build();
                        pendingConstraintScripts.put(scopeName, constraint.getScript() + '\n');
                    }
                }
                // The entity's constraint block is regenerated; when the entity now has no
                // constraints, the block is removed.
                if (constraintsScriptEnabled && !(entity instanceof BaseProjectEntity)) {
                    String entityConstraintDdl = context.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(entityConstraintDdl)) {
                        context.updateTableBlock(constraintsScript, tableName, entityConstraintDdl);
                    } else {
                        context.deleteTableBlock(constraintsScript, tableName);
                    }
                }
                if (entity instanceof BaseProjectEntity) {
                    if (isBaseProjectEnabled(baseProjectConstraintEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                        String entityConstraintDdl = context.generateEntityInitConstraints(entity, false);
                        if (!Strings.isNullOrEmpty(entityConstraintDdl)) {
                            context.updateTableBlock(getBaseProjectConstraintBuilder((BaseProjectEntity) entity), tableName, entityConstraintDdl);
                        } else {
                            context.deleteTableBlock(getBaseProjectConstraintBuilder((BaseProjectEntity) entity), tableName);
                        }
                    }
                }
            } else {
                if (!context.containsTableBlock(createDbScript, tableName) && !(entity instanceof BaseProjectEntity)) {
                    String tableDdl = context.generateTable(entity);
                    if (StringUtils.isNotBlank(tableDdl)) {
                        context.updateTableBlock(createDbScript, tableName, tableDdl);
                    }
                }
                if (entity instanceof BaseProjectEntity) {
                    if (!context.containsTableBlock(getBaseProjectTableBuilder((BaseProjectEntity) entity), tableName)) {
                        String tableDdl = context.generateTable(entity);
                        if (StringUtils.isNotBlank(tableDdl)) {
                            context.updateTableBlock(getBaseProjectTableBuilder((BaseProjectEntity) entity), tableName, tableDdl);
                        }
                    }
                }
                if (!context.containsTableBlock(constraintsScript, tableName) && !(entity instanceof BaseProjectEntity)) {
                    String entityConstraintDdl = context.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(entityConstraintDdl)) {
                        context.updateTableBlock(constraintsScript, tableName, entityConstraintDdl);
                    } else {
                        context.deleteTableBlock(constraintsScript, tableName);
                    }
                }
                if (entity instanceof BaseProjectEntity) {
                    if (!context.containsTableBlock(getBaseProjectConstraintBuilder((BaseProjectEntity) entity), tableName)) {
                        String entityConstraintDdl = context.generateEntityInitConstraints(entity, false);
                        if (!Strings.isNullOrEmpty(entityConstraintDdl)) {
                            context.updateTableBlock(getBaseProjectConstraintBuilder((BaseProjectEntity) entity), tableName, entityConstraintDdl);
                        } else {
                            context.deleteTableBlock(getBaseProjectConstraintBuilder((BaseProjectEntity) entity), tableName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates every join table found missing by collectJoinTablesToCreate and writes its
     * constraints separately.
     */
    private void createJoinTables() {
        for (EntityAttributePair attrPair : attributesToCreate) {
            Entity entity = attrPair.getEntity();
            EntityAttribute attribute = attrPair.getAttribute();
            JoinTable joinTable = attribute.getJoinTable();
            // A join table is skipped only when both the owner and the referenced entity do not
            // generate DDL or are views; a non-entity attribute type is always processed.
            if (entity.isGenerateDdlAndNotDbView() || !(attribute.getType() instanceof Entity) || ((Entity) attribute.getType()).isGenerateDdlAndNotDbView()) {
                String joinTableName = joinTable.getName();
                String name = joinTableName.startsWith(tablePrefix) ?
                        joinTableName.substring(tablePrefixLength) : joinTableName;
                String scriptName = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.CREATE, existingScriptNames)
                        .setNumbered(entity instanceof BaseProjectEntity)
                        .build();
                // The full create statement serves both as the script file and as the new block,
                // inserted with addTableBlock rather than replaced.
                String joinTableDdl = context.generateJoinTable(entity, attribute);
                resultScripts.put(scriptName, joinTableDdl);
                if (createDbScriptEnabled && !(entity instanceof BaseProjectEntity)) {
                    context.addTableBlock(createDbScript, joinTableName, joinTableDdl);
                }
                if (entity instanceof BaseProjectEntity) {
                    if (isBaseProjectEnabled(baseProjectTableEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                        context.addTableBlock(getBaseProjectTableBuilder((BaseProjectEntity) entity), joinTableName, joinTableDdl);
                    }
                }
                // Constraints become a separate pending CREATE script so that they run after the
                // tables they reference have been created.
                String joinTableConstraintDdl = context.generateJoinTableConstraints(entity, attribute, true);
                if (!Strings.isNullOrEmpty(joinTableConstraintDdl)) {
                    String scopeName = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.CREATE, existingScriptNames)
                            .setNumbered(entity instanceof BaseProjectEntity)
                            .setTarget(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, joinTableConstraintDdl))
                            .build();
                    pendingConstraintScripts.put(scopeName, joinTableConstraintDdl);
                    if (constraintsScriptEnabled && !(entity instanceof BaseProjectEntity)) {
                        context.addTableBlock(constraintsScript, joinTableName, joinTableConstraintDdl);
                    }

                    if (entity instanceof BaseProjectEntity) {
                        if (isBaseProjectEnabled(baseProjectConstraintEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                            context.addTableBlock(getBaseProjectConstraintBuilder((BaseProjectEntity) entity), joinTableName, joinTableConstraintDdl);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each entity selected by collectEntitiesToCreate, writes a CREATE script and, when the
     * entity has constraints, a pending constraint script, and adds the matching blocks to the
     * cumulative or base-project scripts.
     */
    private void createTables() {
        for (Entity entity : entitiesToCreate) {
            String table = entity.getClearValidTable().toLowerCase();
            String name = table.startsWith(tablePrefix) ? table.substring(tablePrefixLength) : table;
            String scriptName = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.CREATE, existingScriptNames)
                    .setNumbered(entity instanceof BaseProjectEntity)
                    .build();

            String tableDdl = context.generateTable(entity);
            resultScripts.put(scriptName, tableDdl);
            if (createDbScriptEnabled && !(entity instanceof BaseProjectEntity)) {
                context.addTableBlock(createDbScript, entity.getDdlManipulationTable(), tableDdl);
            }
            if (entity instanceof BaseProjectEntity) {
                if (isBaseProjectEnabled(baseProjectTableEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                    context.addTableBlock(getBaseProjectTableBuilder((BaseProjectEntity) entity), entity.getDdlManipulationTable(), tableDdl);
                }
            }
            String constraintDdl = context.generateEntityInitConstraints(entity, true);
            if (!Strings.isNullOrEmpty(constraintDdl)) {
                // The name is rebuilt with the constraint as target, so the constraint script gets
                // a different name from the table script.
                scriptName = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.CREATE, existingScriptNames)
                        .setNumbered(entity instanceof BaseProjectEntity)
                        .setTarget(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintDdl))
                        .build();
                pendingConstraintScripts.put(scriptName, constraintDdl);
                if (constraintsScriptEnabled && !(entity instanceof BaseProjectEntity)) {
                    context.addTableBlock(constraintsScript, entity.getDdlManipulationTable(), constraintDdl);
                }
                if (entity instanceof BaseProjectEntity) {
                    if (isBaseProjectEnabled(baseProjectConstraintEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                        context.addTableBlock(getBaseProjectConstraintBuilder((BaseProjectEntity) entity), entity.getDdlManipulationTable(), constraintDdl);
                    }
                }
            }
        }
    }

    /**
     * Writes a drop script for each unknown table and removes its blocks from the cumulative
     * scripts.
     */
    private void dropTables() {
        for (String tab : unknownTableNames) {
            // The unquoted name is used for the script name; the quoted form, schemaTab, is used
            // in the SQL and as the block key.
            String table = ColumnNames.unquote(tab);
            String name = table.startsWith(tablePrefix) ? table.substring(tablePrefixLength) : table;

            DatabaseType type = project.getMainDbProperties().getType();

            ScriptFileNameBuilder scriptNameBuilder = new ScriptFileNameBuilder(this, name, DdlGenerator.ScriptAction.DROP, existingScriptNames);
            // Script names get the label "0" except on MSSQL databases.
            if (!type.isMssql()) {
                scriptNameBuilder.setLabel("0");
            }
            String dropScriptName = scriptNameBuilder.build();
            String uniqueScriptName = getDropScriptName(dropScriptName);

            // In separate-drop mode the first script renames the table to a unique unused name and
            // drops its constraints, and a second "_DropScript" script drops the renamed table;
            // otherwise a single script drops constraints and table together.
            boolean generateSeparatelyDropScripts = SettingsFlags.isSeparateDropScriptsSupported(project) && context.isGenerateSeparatelyDropScripts();
            String uniqueTable = null;
            StringBuilder catalogSb = new StringBuilder();
            String schemaTab = context.wrapTableInQuotesIfNeeded(tab);
            if (generateSeparatelyDropScripts) {
                uniqueTable = context.createUniqueUnusedTableName(table).toUpperCase();
                catalogSb.append(context.generateRenameTable(schemaTab, uniqueTable));
                // Each constraint name is upper-cased and emitted only if no earlier table or
                // column drop in this run has emitted it.
                context.getDropTableConstraintNames(metaData, schemaName, tab).forEach(info -> {
                    String constraintName = info.constraintName.toUpperCase();
                    if (!droppedConstraintNames.contains(constraintName)) {
                        catalogSb.append(context.getDropConstraintStatement(context.wrapTableInQuotesIfNeeded(info.tableName), constraintName));
                        droppedConstraintNames.add(constraintName);
                    }
                });
            }
            // In separate mode the drop statement targets the renamed table, because the rename
            // runs first.
            String content = generateSeparatelyDropScripts ? uniqueTable : schemaTab;
            DdlScript dropScript = context.generateDropTable(metaData, schemaName, content);

            StringBuilder commonSb = new StringBuilder();
            // Constraint drops come before the table drop in the combined script.
            if (!dropScript.getConstraints().isEmpty()) {
                for (ConstraintScript constraint : dropScript.getConstraints()) {
                    commonSb.append(constraint.getScript());
                }
            }
            commonSb.append(dropScript.getScript());
            resultScripts.put(dropScriptName, generateSeparatelyDropScripts ? catalogSb.toString() : commonSb.toString());
            if (generateSeparatelyDropScripts) {
                resultScripts.put(uniqueScriptName, commonSb.toString());
            }
            if (createDbScriptEnabled) {
                context.deleteTableBlock(createDbScript, schemaTab);
            }
            if (constraintsScriptEnabled) {
                context.deleteTableBlock(constraintsScript, schemaTab);
            }
        }
    }

    /**
     * Returns the live field, not a copy; it is complete only after generateScripts.
     */
    public Map<String, String> getScripts() {
        return resultScripts;
    }

    /**
     * Matches the table name, via ColumnNames.sameName, against main-data-store entities first and
     * then against entities of base projects that conflict on the database; returns the first
     * match, or null.
     */
    @Nullable
    protected Entity findEntityByTable(String table) {
        //noinspection OptionalIsPresent
        Entity e = project.streamEntitiesByDataStore(project.getMainDataStore())
                .filter(entity -> ColumnNames.sameName(table, entity.getTable()))
                .findFirst()
                .orElse(null);
        if (e != null) {
            return e;
        }
        for (BaseProject baseProject : project.getAllProjects()) {
            if (project.hasDatabaseConflict(baseProject)) {
                e = baseProject.getEntitiesByDataStore(project.getMainDataStore().getName()).stream()
                        .filter(entity -> ColumnNames.sameName(table, entity.getTable()))
                        .findFirst()
                        .orElse(null);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Collects lower-cased names of views and materialized views in the schema. On SQLException
     * the error is logged and the names read so far are returned, possibly none, so views are then
     * not excluded in collectEntitiesToCreate.
     */
    protected Set<String> getViewNames() {
        Set<String> viewNames = new HashSet<>();
        try (ResultSet rs = metaData.getTables(null, schemaName, "%", new String[]{"VIEW", "MATERIALIZED VIEW"})) {
            while (rs.next()) {
                viewNames.add(rs.getString(3).toLowerCase());
            }
        } catch (SQLException e) {
            logger.error("Cannot get db views", e);
        }
        return viewNames;
    }

    protected void removeUnusedJoinTableBlocks(StringBuilder sb) {
        // Matches a block from "-- begin NAME" to the "-- end NAME" with the same name, captured
        // by the backreference; DOTALL lets ".+" span lines, and trailing whitespace is part of
        // the match, so it leaves with the block.
        String regex = "-- begin (\\w+)\\s+.+-- end (\\1)\\s+";
        Pattern pt = Pattern.compile(regex, Pattern.DOTALL);
        Matcher m = pt.matcher(sb);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String table = m.group(1);
            boolean exists = false;
            // Check that an entity or its parent entity still uses the table
            for (Entity e : project.getEntitiesByDataStore(project.getMainDataStore())) {
                // A block stays when a main-data-store entity uses the table directly, or its
                // parent's table has that name.
                if (ColumnNames.sameName(table, e.getTable())
                        || (e.getParent() != null && ColumnNames.sameName(table, EntitySchemaHelper.getTableName(e.getParent())))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // Check still referenced join tables
                for (String joinTableName : context.getJoinTables().keySet()) {
                    if (table.equalsIgnoreCase(joinTableName)) {
                        exists = true;
                        break;
                    }
                }
            }
            if (exists) {
                // there is a usage - put the matched text back
                m.appendReplacement(result, Matcher.quoteReplacement(m.group()));
            } else {
                // there is no usage. Call appendReplacement with an empty string to sweep the matched text
                m.appendReplacement(result, "");
            }
        }
        m.appendTail(result);
        // appendTail adds the text after the last block, then the builder's whole content is
        // replaced in place so callers holding it see the pruned text.
        sb.replace(0, sb.length(), result.toString());
    }

    /**
     * Builds an alter script for an existing entity table. Every database column is matched to an
     * attribute: matched columns are altered and get FK and index fixes, unmatched ones are
     * dropped, and model attributes without a column are added. The returned script holds adds,
     * then drops, then alterations; its constraint list carries FK, index, rename and
     * discriminator scripts.
     */
    @SneakyThrows
    protected DdlScript generateTableDdl(Entity entity) {
        Entity rootEntity = EntitySchemaHelper.findRootEntity(entity);
        InheritanceType inheritanceType = EntitySchemaHelper.getEffectiveInheritanceType(entity);
        StringBuilder alterTableDdl = new StringBuilder();

        List<ConstraintScript> constraintScripts = new ArrayList<>();

        StringBuilder afterChangeColumnScript = new StringBuilder();
        List<ColumnDropInfo> columns2Drop = new ArrayList<>();

        Map<String, EntityAttribute> unusedAttributesMap = new CaseInsensitiveMap<>();

        Map<String, EntityAttribute> allAttributesMap = new CaseInsensitiveMap<>();

        // Column-keyed attribute maps from superclasses, extended by collectAttributesForTable
        // with the mapped superclass chain.
        Map<String, EntityAttribute> superclassOwnAttributes = context.entityDesignHelper.getSuperclassOwnAttributes(entity);

        Map<String, EntityAttribute> superclassInheritedAttributes = context.entityDesignHelper.getSuperclassInheritedAttributes(entity);

        List<EntityAttribute> attributes = collectAttributesForTable(entity, superclassOwnAttributes, superclassInheritedAttributes);

        List<EntityAttribute> allInheritedAttributes = entity.getInheritedAttributes();

        // Primary key column names of the table; used for the JOINED rename below and to keep
        // primary key columns from being dropped.
        Set<String> existingColumns = (Set<String>) context.dbManager.getPrimaryKeyInfo(metaData, schemaName, project.getMainDbProperties(), entity.getClearTable()).columnNames;

        String discriminatorColumn = entity.getDiscriminatorColumnName();

        // adjustCase puts the table name in the case the database stores, so getColumns finds it.
        try (ResultSet rs = metaData.getColumns(null, schemaName, SchemaNames.adjustCase(project, entity.getClearTable()), "%")) {
            while (rs.next()) {
                String column = Strings.nullToEmpty(rs.getString("COLUMN_NAME"));

                boolean isSuperclassAttribute = false;
                // Lookup order: table attributes, then superclass own attributes, then superclass
                // inherited ones; only a hit in the last map marks the column as a superclass
                // attribute.
                EntityAttribute attribute = context.getAttributeByColumn(entity, column, attributes);

                if (attribute == null) {
                    // check in superclass attributes as well
                    attribute = findAttributeByColumn(superclassOwnAttributes, column);
                }
                if (attribute == null) {
                    attribute = findAttributeByColumn(superclassInheritedAttributes, column);
                    if (attribute != null) {
                        isSuperclassAttribute = true;
                    }
                }
                // A matched column of known SQL type is altered when its definition differs; an
                // alteration that cannot be applied in place puts the column on the drop list.
                if (attribute != null && !attribute.isUnknownType() && !attribute.isCustomTypeSqlLess()) {
                    ColumnAlteration alteration = context.generateAlterColumn(entity, attribute, rs, column, false, isSuperclassAttribute);
                    if (alteration != null) {
                        afterChangeColumnScript.append(alteration.ddl);
                        if (alteration.dropRequired) {
                            columns2Drop.add(context.createColumnInfo(column, rs));
                        }
                    }
                    // For a reference to a non-view entity without an FK on this column, an FK
                    // constraint and, when the computed index name does not exist yet, an index
                    // are generated.
                    if (attribute.getType() instanceof Entity && !((Entity) attribute.getType()).isDbView()) {
                        if (!context.isForeignKey(metaData, schemaName, entity.getClearTable(), attribute, column)) {
                            ConstraintScript constraintScript = context.generateConstraint(entity, attribute, column);

                            String indexName = context.indexName(entity.getClearValidTable(), column.toUpperCase());
                            String indexScript = null;
                            if (!context.indexExists(indexName, entity.getClearTable(), metaData, schemaName)) {
                                context.removeExistingConstraint(indexName);
                                indexScript = context.generateIndex(entity, attribute, column);
                            }
                            if (constraintScript != null) {
                                // When the column is deletable and an imported key exists on it,
                                // the column is dropped and added again, and the index is
                                // regenerated for every database type except HSQLDB.
                                if (context.canDeleteColumn(entity, column)) {
                                    boolean importedKeyExists = context.getImportedKeyName(metaData, schemaName, entity.getClearTable(), column) != null;
                                    if (importedKeyExists) {
                                        // recreate the column that already has an imported key
                                        columns2Drop.add(context.createColumnInfo(column, rs));

                                        alterTableDdl.append(context.generateAddColumn(entity, attribute, column)).append('\n');

                                        if (project.getMainDbProperties().getType() != DatabaseType.hsqldb) {
                                            indexScript = context.generateIndex(entity, attribute, column);
                                        }
                                    }

                                    // The FK constraint and index are merged into one CREATE
                                    // script so they end up in a single file.
                                    if(!Strings.isNullOrEmpty(indexScript)) {
                                        constraintScripts.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintScript.getScript() + '\n' + indexScript));
                                    } else {
                                        constraintScripts.add(constraintScript);
                                    }
                                }
                            }
                        } else {
                            // When an FK exists but its delete policy differs from the model, one
                            // script drops it and another recreates it.
                            if (needsForeignKeyRecreate(entity, attribute, entity.getClearTable(), column)) {
                                String fkName = context.getImportedKeyName(metaData, schemaName, entity.getClearTable(), column);
                                String dropConstraintStatement = context.getDropConstraintStatement(entity.getDdlManipulationTable(), fkName);
                                constraintScripts.add(new ConstraintScript(DdlGenerator.ScriptAction.DROP, dropConstraintStatement));
                                constraintScripts.add(context.generateConstraint(entity, attribute, column));
                            }

                            // Behind the "oneToOneIndex" feature flag, a missing index on the
                            // reference column is added.
                            if(context.functionalityManager.isEnabled("oneToOneIndex")) {
                                boolean existsIndex = context.columnIndexExists(attribute, column, entity.getClearTable(), metaData, schemaName);

                                // add missing index for the reference column
                                if (!existsIndex) {
                                    String createIndexStatement = context.generateIndex(entity, attribute, column);
                                    constraintScripts.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, createIndexStatement));
                                }
                            }
                        }
                    }
                    allAttributesMap.put(column, attribute);
                } else if (attribute != null && (attribute.isUnknownType() || attribute.isCustomTypeSqlLess())) {
                    allAttributesMap.put(column, attribute);
                } else {
                    // Inherited attributes are considered only for TABLE_PER_CLASS tables or the
                    // hierarchy root, since other tables do not carry the inherited columns.
                    if (attribute == null) {
                        if (EntitySchemaHelper.getEffectiveInheritanceType(entity) == InheritanceType.TABLE_PER_CLASS
                                || rootEntity == entity) {
                            // get attributes of superclass only if the table is per class
                            // or we have root entity of the mapping hierarchy
                            attribute = context.getAttributeByColumn(entity, column,  allInheritedAttributes);
                        }
                        // A column is the discriminator when it matches the configured name, or
                        // when none is configured, it is named DTYPE and EntitySchemaHelper says a
                        // discriminator is required.
                        boolean isDiscriminatorColumn = column.equalsIgnoreCase(discriminatorColumn);
                        if (!isDiscriminatorColumn) {
                            if (StringUtils.isBlank(discriminatorColumn) &&
                                    column.equalsIgnoreCase("DTYPE")) {
                                // if discriminator column is not defined let's take a look at DTYPE
                                if (EntitySchemaHelper.isDiscriminatorRequired(entity, rootEntity, inheritanceType, context.project)) {
                                    isDiscriminatorColumn = true;
                                }
                            }
                        }
                        // A column matching nothing, not the primary key join column and not the
                        // discriminator is dropped when it is not a primary key column, not an
                        // unused name and deletable; continue keeps it out of allAttributesMap.
                        if (attribute == null && !column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) && !isDiscriminatorColumn) {
                            boolean columnNameExists = existingColumns.contains(SchemaNames.adjustCase(project, column));
                            if (!columnNameExists && !context.isUnusedName(column)) {
                                if (context.canDeleteColumn(entity, column)) {
                                    columns2Drop.add(context.createColumnInfo(column, rs));
                                }
                            }
                            continue;
                        } else {
                            // If the column is the discriminator column, alter it to the discriminator definition
                            if (isDiscriminatorColumn) {
                                EntityAttribute discrAttribute = context.discriminatorAttribute(entity);
                                ColumnAlteration alteration = context.generateAlterColumn(entity, discrAttribute, rs, column, isDiscriminatorColumn, isSuperclassAttribute);
                                if (alteration != null) {
                                    afterChangeColumnScript.append(alteration.ddl);
                                    if (alteration.dropRequired) {
                                        columns2Drop.add(context.createColumnInfo(column, rs));
                                    }
                                }
                            }
                        }
                        // The value may be null here, for the primary key join column or a
                        // discriminator; containsKey still reports the column as present.
                        allAttributesMap.put(column, attribute);
                    }
                }
            }
        }

        // For JOINED inheritance with a single primary key column named differently from the join
        // column, that column is renamed. Example: key column "ID" and join column "ORDER_ID" give
        // a rename from ID to ORDER_ID as an UPDATE script.
        if (inheritanceType == InheritanceType.JOINED // rename the single primary key column to the primary key join column
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())
                && existingColumns.size() == 1
                && !existingColumns.contains(SchemaNames.adjustCase(project, entity.getPrimaryKeyJoinColumnName()))) {
            constraintScripts.add(new ConstraintScript(DdlGenerator.ScriptAction.UPDATE, context.generateRenameColumn(entity.getDdlManipulationTable(), existingColumns.iterator().next().toUpperCase(), entity.getPrimaryKeyJoinColumnName())));
        }

        // Index updates are generated for both values of the final flag.
        context.generateUpdateIndex(entity, metaData, schemaName, constraintScripts, false, false);
        context.generateUpdateIndex(entity, metaData, schemaName, constraintScripts, false, true);

        // Adds the table's model attributes that have no column in the database yet.
        collectUnusedAttributes(attributes, Collections.emptyList(), unusedAttributesMap, allAttributesMap);

        Entity superEntity = EntitySchemaHelper.findPersistentParent(entity);
        // True when a persistent parent exists and either it or this entity uses JOINED
        // inheritance; then inherited columns belong to the parent's table and are not added here.
        boolean superEntityIsJoined = superEntity != null
                && (EntitySchemaHelper.getEffectiveInheritanceType(superEntity) == InheritanceType.JOINED
                || inheritanceType == InheritanceType.JOINED);
        if (!superEntityIsJoined) {
            collectUnusedAttributes(allInheritedAttributes, Collections.emptyList(), unusedAttributesMap, allAttributesMap);
        } else {
            // In the joined case, inherited basic and to-one columns are only marked as present,
            // so the superclass loops and the discriminator check do not treat them as missing.
            for (EntityAttribute attribute : allInheritedAttributes) {
                if (attribute.isEmbedded() || attribute.isTransient()) {
                    continue;
                }
                // add inherited one-to-one/many-to-ones.
                boolean isManyToOneBinding = !Strings.isNullOrEmpty(attribute.getColumn())
                        && (attribute.getCardinality() == Cardinality.MANY_TO_ONE
                        || attribute.getCardinality() ==  Cardinality.ONE_TO_ONE);
                // add join-less basic attributes
                if (attribute.isClass() && !isManyToOneBinding) {
                    // ignore other references
                    continue;
                }
                allAttributesMap.put(attribute.getClearDbColumn(), attribute);
            }
        }
        // Falls back to DTYPE when no discriminator column is configured.
        String dType = StringUtils.isBlank(discriminatorColumn) ? "DTYPE" : discriminatorColumn;
        boolean addDtype = isDiscriminatorColumnRequired(entity, rootEntity, inheritanceType, allAttributesMap, dType);

        String dTypeUpdateScript = "";
        // A missing discriminator column is queued for addition. When the entity has descendants,
        // existing rows are also set to the entity's discriminator, or its name when blank; for a
        // base entity the replacing child entity is used when one exists.
        if (addDtype) {
            unusedAttributesMap.put(dType, context.discriminatorAttribute(entity));
            if (EntitySchemaHelper.hasDescendant(entity, project)) {
                Entity dTypeEntity = entity;
                if (entity instanceof BaseProjectEntity) {
                    List<Entity> overriderEntities = context.getChildEntitiesForHierarchyRoot(entity);
                    Entity replacedEntity = context.getReplacedEntity(overriderEntities);
                    if (replacedEntity != null) {
                        dTypeEntity = replacedEntity;
                    }
                }
                String dTypeValue = StringUtils.isNotBlank(dTypeEntity.getDiscriminator()) ? dTypeEntity.getDiscriminator() : dTypeEntity.getName();
                dTypeUpdateScript = context.generateUpdateScript(entity.getDdlManipulationTable(), dType, "'" + dTypeValue + "'", true);
            }
        }

        // Superclass own columns not yet present are queued, except those of unknown or SQL-less
        // type.
        for (String col : superclassOwnAttributes.keySet()) { // adding columns of superclasses
            if (findAttributeByColumn(allAttributesMap, col) == null) {
                EntityAttribute attribute = superclassOwnAttributes.get(col);
                if (!attribute.isUnknownType() && !attribute.isCustomTypeSqlLess()) {
                    unusedAttributesMap.put(col, attribute);
                }
            }
        }
        // Superclass inherited columns not yet present are queued too; only unknown types are
        // filtered here.
        for (String col : superclassInheritedAttributes.keySet()) { // adding columns of superclasses (only if they are not added already)
            if (findAttributeByColumn(allAttributesMap, col) == null) {
                EntityAttribute attribute = superclassInheritedAttributes.get(col);
                if (!attribute.isUnknownType()) {
                    unusedAttributesMap.put(col, attribute);
                }
            }
        }

        List<EntityAttribute> addedAttributes = new ArrayList<>();
        // Plain columns are added with an FK constraint and index, the two merged when both exist.
        // Superclass columns are added under their explicit column name.
        for (String column : unusedAttributesMap.keySet()) {
            EntityAttribute attribute = unusedAttributesMap.get(column);
            boolean isSuperclassAttribute = superclassInheritedAttributes.containsKey(column);
            if (!superclassOwnAttributes.containsKey(column) && !isSuperclassAttribute) {
                alterTableDdl.append(context.generateAddColumn(entity, attribute)).append('\n');

                //creating index
                ConstraintScript cs = context.generateConstraint(entity, attribute, null);
                String indexScript = null;

                String indexName = context.indexName(entity.getClearValidTable(), attribute.getClearDbColumn().toUpperCase());
                if (!context.indexExists(indexName, entity.getClearTable(), metaData, schemaName)) {
                    context.removeExistingConstraint(indexName);
                    indexScript = context.generateIndex(entity, attribute, null);
                }

                if (!Strings.isNullOrEmpty(indexScript) && cs!=null) {
                    constraintScripts.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, cs.getScript() + '\n' + indexScript));
                } else if (cs != null) {
                    constraintScripts.add(cs);
                }
            } else {
                // For an inherited superclass column, a copy of the attribute takes its mandatory
                // flag from the association attribute mapped to this join column; a mandatory copy
                // is also marked unique.
                if (isSuperclassAttribute) {
                    // copy the attribute with the mandatory flag of the association attribute
                    EntityAttribute renamedAttribute = context.getAssociationAttrByJoinColumnName(entity, column);
                    EntityAttribute clonedAttribute = new EntityAttribute().copyFrom(attribute);
                    clonedAttribute.setMandatory(renamedAttribute != null && renamedAttribute.isMandatory());
                    if (clonedAttribute.isMandatory()) {
                       clonedAttribute.setUnique(true);
                    }
                    alterTableDdl.append(context.generateAddColumn(entity, clonedAttribute, column)).append('\n');
                } else {
                    alterTableDdl.append(context.generateAddColumn(entity, attribute, column)).append('\n');
                }
                // The FK is built from the association attribute when one is found, and at most
                // once per attribute via addedAttributes; superclass-inherited columns pass no
                // explicit column name.
                EntityAttribute oppositeAttribute = attribute;
                // use the association attribute for superclass columns
                if (isSuperclassAttribute) {
                    EntityAttribute renamedAttribute =
                            context.getAssociationAttrByJoinColumnName(entity, column);
                    if (renamedAttribute != null) {
                        oppositeAttribute = renamedAttribute;
                    }
                }
                if (!addedAttributes.contains(oppositeAttribute)) {
                    if (context.isPersistenceClass(oppositeAttribute) || attribute.isEmbedded()) {
                        ConstraintScript constraintScript = context.generateForeignKeyConstraint(entity, oppositeAttribute,
                                isSuperclassAttribute ? null : column.toUpperCase(), true);
                        if (constraintScript != null) {
                            constraintScripts.add(constraintScript);
                        }
                    }
                    addedAttributes.add(oppositeAttribute);
                }
            }
        }
        // Created with no text; the script is filled in at the end and generateDropColumn may set
        // its drop part.
        DdlScript columnDropScript = new DdlScript(null);
        for (ColumnDropInfo info : columns2Drop) {
            generateDropColumn(entity, alterTableDdl, constraintScripts, columnDropScript, info);
        }
        // Column alterations are appended last, after the added and dropped columns.
        alterTableDdl.append(afterChangeColumnScript);

        // Keyed with DTYPE_UPDATE_SCRIPT_KEY so that updateTables names the file without a target.
        if (StringUtils.isNotBlank(dTypeUpdateScript)) {
            constraintScripts.add(new ConstraintScript(DdlGenerator.ScriptAction.UPDATE, dTypeUpdateScript, DTYPE_UPDATE_SCRIPT_KEY));
        }
        columnDropScript.setScript(alterTableDdl.toString());
        columnDropScript.getConstraints().addAll(constraintScripts);
        return columnDropScript;
    }

    /**
     * Appends the DDL for one dropped column. In separate-drop mode the column is renamed to a
     * unique unused name in the main script, and the actual drop goes into the DdlScript's drop
     * part, which callers write as a "_DropScript" file.
     */
    private void generateDropColumn(Entity entity, StringBuilder alterTableDdl, List<ConstraintScript> constraintScripts, DdlScript entityDdlScript, ColumnDropInfo info) {
        // Re-checked here because callers also reach this method with columns they did not filter
        // themselves.
        if (!context.canDeleteColumn(entity, info.columnName))
            return;

        if (SettingsFlags.isSeparateDropScriptsSupported(project) && context.isGenerateSeparatelyDropScripts()) {
            StringBuilder columnSb = new StringBuilder();
            String column = info.columnName;
            String uniqueColumn = context.createUniqueUnusedColumnName(entity.getClearValidTable(), ColumnNames.unquote(column));
            String table = entity.getDdlManipulationTable();
            String renameColumnDdl = context.generateRenameColumn(table, column, uniqueColumn);
            columnSb.append(renameColumnDdl);

            DdlScript separateDropColumnDdlScript = context.generateDropColumn(entity.getDdlManipulationTable(), uniqueColumn);
            entityDdlScript.setDropScript(StringUtils.defaultString(entityDdlScript.getDropScript()) + separateDropColumnDdlScript.getScript() + '\n');

            if (StringUtils.isNotBlank(column)) {
                if (context.columnExists(metaData, schemaName, entity.getClearTable(), column)) {
                    // Before the rename leaves the column in place, a NOT NULL column is made
                    // nullable, and indexes and constraints on it are dropped; constraint names
                    // are deduplicated through droppedConstraintNames.
                    if (context.isColumnMandatory(metaData, schemaName, entity.getClearTable(), column)) {
                        columnSb.append(context.generateAlterColumnMandatory(table, uniqueColumn, info.columnType, false)).append("\n");
                    }
                    context.getDropColumnIndexNames(metaData, schemaName, entity.getClearTable(), column).stream()
                            .filter(indexName -> !context.checkNotForeignKeyIndex(metaData, schemaName, table, Collections.singletonList(column)))
                            .forEach(indexName -> columnSb.append(context.generateDropIndex(table, indexName)).append("\n"));
                    context.getDropColumnConstraintNames(metaData, schemaName, entity.getClearTable(), column).forEach(constraintName -> {
                        if (!droppedConstraintNames.contains(constraintName.toUpperCase())) {
                            columnSb.append(context.getDropConstraintStatement(entity.getDdlManipulationTable(), constraintName));
                            droppedConstraintNames.add(constraintName.toUpperCase());
                        }
                    });
                }
            } else {
                constraintScripts.addAll(separateDropColumnDdlScript.getConstraints());
            }
            // The rename block is inserted at the start so it runs before the add and alter
            // statements already in the builder.
            alterTableDdl.insert(0, columnSb).append("\n");
        } else {
            // Without separate mode the drop goes straight into the alter script and its
            // constraint scripts join the caller's list.
            DdlScript columnDdlScript = context.generateDropColumn(entity.getDdlManipulationTable(), info.columnName);
            alterTableDdl.append(columnDdlScript.getScript()).append("\n");
            constraintScripts.addAll(columnDdlScript.getConstraints());
        }
    }

    /**
     * Finds the first key that ColumnNames.sameName matches to the column and returns its value;
     * with no such key it falls back to a direct get by the column itself.
     */
    @Nullable
    private EntityAttribute findAttributeByColumn(Map<String, EntityAttribute> attributesByColumn, String column) {
        String key = attributesByColumn.keySet().stream()
                .filter(k -> ColumnNames.sameName(k, column))
                .findFirst()
                .orElse(column);
        return key == null ? null : attributesByColumn.get(key);
    }

    /**
     * Tells whether an existing FK must be dropped and recreated because its delete policy
     * changed. It always returns false when the JDBC driver dependency contains either of the two
     * checked driver coordinates.
     */
    private boolean needsForeignKeyRecreate(Entity entity, EntityAttribute attribute, String table, String column) {
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("com.microsoft.sqlserver:mssql-jdbc")) {
            return false;
        }
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("net.sourceforge.jtds")) {
            return false;
        }

        DeletePolicy deletePolicy = EntitySchemaHelper.resolveDeletePolicy(entity, attribute);
        DeletePolicy existingDeletePolicy = context.getImportedKeyDeletePolicy(metaData, schemaName, table, column);

        // DENY in the model is compared as no policy. Example: DENY against an FK without a policy
        // gives no recreate; CASCADE against none gives a recreate.
        if (deletePolicy == DeletePolicy.DENY) {
            deletePolicy = null;
        }
        return deletePolicy != existingDeletePolicy;
    }

    /**
     * Gathers the attributes whose columns live in the entity's table. As a side effect it adds
     * the mapped superclass chain to the two maps passed in, which generateTableDdl then consults.
     */
    protected List<EntityAttribute> collectAttributesForTable(Entity entity, Map<String, EntityAttribute> ownAttributes, Map<String, EntityAttribute> inheritedAttributes) {
        // gather attributes for table based on mapping
        List<EntityAttribute> attributes = new ArrayList<>(entity.getAttributes());
        // collect mapped superclass columns as well
        Entity superClass = entity.getParent();
        while (superClass != null && superClass.isMappedSuperclass()) {
            ownAttributes.putAll(context.entityDesignHelper.getSuperclassOwnAttributes(superClass));
            inheritedAttributes.putAll(context.entityDesignHelper.getSuperclassInheritedAttributes(superClass));
            // A main-project entity skips the attributes of a base-project mapped superclass; the
            // maps are still filled.
            if (entity instanceof BaseProjectEntity || !(superClass instanceof BaseProjectEntity)) {
                attributes.addAll(superClass.getAttributes());
            }
            superClass = superClass.getParent();
        }

        Entity rootEntity = EntitySchemaHelper.findRootEntity(entity);
        // Uses the declared inheritance type, not the effective one. Single-table entities and
        // roots without a declared type take in subclasses that declare no type of their own.
        if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE ||
                (rootEntity != null && rootEntity.equals(entity) && entity.getInheritanceType() == null)) {
            // Collect attributes of subclasses without own inheritance type
            // if inheritance is single table or the entity is a root with default inheritance
            List<Entity> subentities = context.getChildEntitiesForHierarchyRoot(entity);
            for (Entity e : subentities) {
                if (e.getInheritanceType() == null) {
                    attributes.addAll(e.getAttributes());
                }
            }
        }

        // collect attributes of child entities with single table strategy
        List<Entity> subentities = context.getChildEntitiesHierarchyWithSingleTableStrategy(entity, false);
        for (Entity e : subentities) {
            attributes.addAll(e.getAttributes());
        }
        return attributes;
    }

    /**
     * Recursively collects base-project descendants of the given parent whose effective
     * inheritance is SINGLE_TABLE. Only base-project entities are added, and the recursion
     * continues only through them.
     */
    private List<Entity> getSingleTableChildEntities(Entity parent) {
        List<Entity> overriderEntities = new ArrayList<>();
        for (BaseProject baseProject : project.getAllProjects()) {
            for (Entity entity : baseProject.getEntitiesByDataStore("_MAIN_")) {
                if (EntitySchemaHelper.getEffectiveInheritanceType(entity) == InheritanceType.SINGLE_TABLE
                        && parent.equals(entity.getParent())) {
                    if (entity instanceof BaseProjectEntity) {
                        overriderEntities.add(entity);
                        overriderEntities.addAll(getSingleTableChildEntities(entity));
                    }
                }
            }
        }
        return overriderEntities;
    }

    /**
     * Builds a script that only drops columns of a base-project table that no attribute of the
     * entity, its single-table overriders or its superclasses maps; it never adds or alters a
     * column.
     */
    @SneakyThrows
    protected DdlScript generateBaseTableDdl(Entity baseEntity) {
        Map<String, EntityAttribute> superclassOwnAttributes = context.entityDesignHelper.getSuperclassOwnAttributes(baseEntity);
        Map<String, EntityAttribute> superclassInheritedAttributes = context.entityDesignHelper.getSuperclassInheritedAttributes(baseEntity);
        List<EntityAttribute> attributes = new ArrayList<>(baseEntity.getAllAttributes());
        List<Entity> overriderEntities = getSingleTableChildEntities(baseEntity);
        for (Entity overrider : overriderEntities) {
            attributes.addAll(overrider.getAttributes());
        }

        StringBuilder alterTableDdl = new StringBuilder();

        List<ColumnDropInfo> columns2Drop = new ArrayList<>();

        try (ResultSet rs = metaData.getColumns(null, schemaName, SchemaNames.adjustCase(project, baseEntity.getClearTable()), "%")) {
            while (rs.next()) {
                String column = Strings.nullToEmpty(rs.getString("COLUMN_NAME"));
                EntityAttribute attribute = context.getAttributeByColumn(null, column, attributes);
                if (attribute == null) {
                    // Superclass maps are read with an exact key here, unlike
                    // findAttributeByColumn in generateTableDdl.
                    attribute = superclassOwnAttributes.get(column);
                }
                if (attribute == null) {
                    attribute = superclassInheritedAttributes.get(column);
                }
                // Columns with an unused name are never dropped; isColumnToDrop keeps the primary
                // key join and discriminator columns.
                if (!context.isUnusedName(column) && isColumnToDrop(baseEntity, overriderEntities, column, attribute)) {
                    columns2Drop.add(context.createColumnInfo(column, rs));
                }
            }
        }
        List<ConstraintScript> dropColumns2Drop = new ArrayList<>();
        DdlScript columnDropScript = new DdlScript("");
        for (ColumnDropInfo info : columns2Drop) {
            generateDropColumn(baseEntity, alterTableDdl, dropColumns2Drop, columnDropScript, info);
        }
        columnDropScript.setScript(alterTableDdl.toString());
        columnDropScript.getConstraints().addAll(dropColumns2Drop);
        return columnDropScript;
    }

    /**
     * Alters a base-project root table for the attributes that main-project overriders add.
     * Columns of base attributes are left as they are, unmatched columns are kept or dropped by
     * isColumnToKeep, and missing columns are added. It returns at most two scripts: the alter
     * script, when it has content, and a separate DTYPE update.
     */
    @SneakyThrows
    protected List<DdlScript> generateBaseEntityDdl(Entity rootEntity, List<Entity> overriderEntities) {
        StringBuilder alterTableDdl = new StringBuilder();

        List<ConstraintScript> constraintScripts = new ArrayList<>();

        StringBuilder afterChangeColumnScript = new StringBuilder();
        List<ColumnDropInfo> columns2Drop = new ArrayList<>();

        Map<String, EntityAttribute> unusedAttributesMap = new CaseInsensitiveMap<>();

        Map<String, EntityAttribute> existingColumnsAttributesMap = new CaseInsensitiveMap<>();

        Map<String, EntityAttribute> superclassOwnAttributes = context.entityDesignHelper.getSuperclassOwnAttributes(rootEntity);

        List<EntityAttribute> entityAttributes = new ArrayList<>(rootEntity.getAttributes());
        List<EntityAttribute> baseEntityAttributes = new ArrayList<>(rootEntity.getAttributes());

        List<Entity> baseOverriderEntities = new ArrayList<>();
        // entityAttributes holds every attribute; baseEntityAttributes holds only root and
        // non-project overrider attributes. Overriders that belong to the project are listed in
        // baseOverriderEntities for the discriminator update.
        for (Entity overrider : overriderEntities) {
            entityAttributes.addAll(overrider.getAttributes());
            if (!project.getEntities().contains(overrider)) {
                baseEntityAttributes.addAll(overrider.getAttributes());
            } else {
                baseOverriderEntities.add(overrider);
            }
            superclassOwnAttributes.putAll(context.entityDesignHelper.getSuperclassOwnAttributes(overrider));
        }
        List<EntityAttribute> allInheritedAttributes = rootEntity.getInheritedAttributes();

        try (ResultSet rs = metaData.getColumns(null, schemaName, SchemaNames.adjustCase(project, rootEntity.getClearTable()), "%")) {
            while (rs.next()) {
                String column = Strings.nullToEmpty(rs.getString("COLUMN_NAME"));
                EntityAttribute attribute = context.getAttributeByColumn(null, column, entityAttributes);

                if (attribute == null) {
                    attribute = superclassOwnAttributes.get(column);
                }

                if (attribute != null) {
                    // Only columns of main-project overrider attributes are altered or get FK
                    // fixes; base-project columns are left untouched.
                    if (!baseEntityAttributes.contains(attribute)) {
                        ColumnAlteration alteration = context.generateAlterColumn(rootEntity, attribute, rs, column, false, false);
                        if (alteration != null) {
                            afterChangeColumnScript.append(alteration.ddl);
                            if (alteration.dropRequired) {
                                columns2Drop.add(context.createColumnInfo(column, rs));
                            }
                        }
                        if (attribute.getType() instanceof Entity) {
                            if (!context.isForeignKey(metaData, schemaName, rootEntity.getClearTable(), attribute, column)) {
                                ConstraintScript constraintScript = context.generateConstraint(rootEntity, attribute, column);

                                String indexName = context.indexName(rootEntity.getClearValidTable(), column.toUpperCase());
                                String indexScript = null;
                                if (!context.indexExists(indexName, rootEntity.getClearTable(), metaData, schemaName)) {
                                    context.removeExistingConstraint(indexName);
                                    indexScript = context.generateIndex(rootEntity, attribute, column);
                                }
                                // Column deletability is checked without an entity here.
                                if (constraintScript != null && context.canDeleteColumn(null, column)) {
                                    boolean importedKeyExists = context.getImportedKeyName(metaData, schemaName, rootEntity.getClearTable(), column) != null;
                                    if (importedKeyExists) {
                                        // recreate the column that already has an imported key
                                        columns2Drop.add(context.createColumnInfo(column, rs));

                                        alterTableDdl.append(context.generateAddColumn(rootEntity, attribute, column)).append('\n');

                                        if (project.getMainDbProperties().getType() != DatabaseType.hsqldb) {
                                            indexScript = context.generateIndex(rootEntity, attribute, column);
                                        }
                                    }

                                    if(!Strings.isNullOrEmpty(indexScript)) {
                                        constraintScripts.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintScript.getScript() + '\n' + indexScript));
                                    } else {
                                        constraintScripts.add(constraintScript);
                                    }
                                }
                            } else if (needsForeignKeyRecreate(rootEntity, attribute, rootEntity.getClearTable(), column)) {
                                String fkName = context.getImportedKeyName(metaData, schemaName, rootEntity.getClearTable(), column);
                                String dropConstraintStatement = context.getDropConstraintStatement(rootEntity.getDdlManipulationTable(), fkName);
                                constraintScripts.add(new ConstraintScript(DdlGenerator.ScriptAction.DROP, dropConstraintStatement));
                                constraintScripts.add(context.generateConstraint(rootEntity, attribute, column));
                            }
                        }
                    }
                    existingColumnsAttributesMap.put(column, attribute);
                    continue;
                }
                // Columns with no matching attribute may still be kept for an inherited attribute,
                // the primary key join column or the discriminator; the rest are dropped unless
                // their name is unused.
                EntityAttribute inheritedAttribute = context.getAttributeByColumn(null, column, allInheritedAttributes);
                if (isColumnToKeep(rootEntity, overriderEntities, column, inheritedAttribute)) {
                    existingColumnsAttributesMap.put(column, inheritedAttribute);
                    continue;
                }
                if (!context.isUnusedName(column)) {
                    columns2Drop.add(context.createColumnInfo(column, rs));
                }
            }
        }

        // Passing baseEntityAttributes as the exclusion list means only attributes of main-project
        // overriders can produce new columns.
        collectUnusedAttributes(entityAttributes, baseEntityAttributes, unusedAttributesMap, existingColumnsAttributesMap);

        String dTypeUpdateScript = "";
        // Add the DTYPE column to inheritance roots when base projects are grouped
        if (baseProjectsGrouped) {
            InheritanceType inheritanceType = EntitySchemaHelper.getEffectiveInheritanceType(rootEntity);
            // With grouped base projects a JOINED or SINGLE_TABLE standalone root gets a DTYPE
            // column when it lacks one; when project overriders exist, rows are also updated to
            // the replacing entity's discriminator or name, or else to the root's.
            if ((inheritanceType == InheritanceType.JOINED || inheritanceType == InheritanceType.SINGLE_TABLE)
                    && EntitySchemaHelper.isStandaloneEntity(rootEntity, context.project)) {
                String discriminatorColumn = "DTYPE";
                if (!existingColumnsAttributesMap.containsKey(discriminatorColumn)) {
                    unusedAttributesMap.put(discriminatorColumn, context.discriminatorAttribute(rootEntity));
                    if (!baseOverriderEntities.isEmpty()) {
                        String dTypeValue;
                        Entity replacedEntity = context.getReplacedEntity(baseOverriderEntities);
                        if (replacedEntity != null) {
                            dTypeValue = StringUtils.isNotBlank(replacedEntity.getDiscriminator()) ?
                                    replacedEntity.getDiscriminator() : replacedEntity.getName();
                        } else {
                            dTypeValue = StringUtils.isNotBlank(rootEntity.getDiscriminator())
                                    ? rootEntity.getDiscriminator() : rootEntity.getName();
                        }
                        dTypeUpdateScript = context.generateUpdateScript(rootEntity.getDdlManipulationTable(), discriminatorColumn, "'" + dTypeValue + "'", true);
                    }
                }
            }
        }

        // Missing superclass own columns are queued; unlike generateTableDdl there is no
        // unknown-type filter.
        for (String col : superclassOwnAttributes.keySet()) { // adding columns of superclasses
            if (!existingColumnsAttributesMap.containsKey(col)) {
                unusedAttributesMap.put(col, superclassOwnAttributes.get(col));
            }
        }

        for (String column : unusedAttributesMap.keySet()) {
            EntityAttribute attribute = unusedAttributesMap.get(column);
            if (!superclassOwnAttributes.containsKey(column)) {
                alterTableDdl.append(context.generateAddColumn(rootEntity, attribute)).append('\n');

                //creating index
                ConstraintScript cs = context.generateConstraint(rootEntity, attribute, null);
                String indexScript = null;
                // Spaces are removed from the column name before the index name is built.
                String indexName = context.indexName(rootEntity.getClearValidTable(), attribute.getClearDbColumn().replace(" ", "").toUpperCase());
                if (!context.indexExists(indexName, rootEntity.getClearTable(), metaData, schemaName)) {
                    context.removeExistingConstraint(indexName);
                    indexScript = context.generateIndex(rootEntity, attribute, null);
                }

                if (!Strings.isNullOrEmpty(indexScript) && cs!=null) {
                    constraintScripts.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, cs.getScript() + '\n' + indexScript));
                } else if (cs != null) {
                    constraintScripts.add(cs);
                }
            } else {
                // Superclass columns are added by name, and for a persistent association an FK is
                // built directly from the table name, the referenced entity and the resolved
                // delete policy.
                alterTableDdl.append(context.generateAddColumn(rootEntity, attribute, column)).append('\n');
                if (context.isPersistenceClass(attribute)) {
                    Entity associatedEntity = (Entity) attribute.getType();
                    DeletePolicy deletePolicy = EntitySchemaHelper.resolveDeletePolicy(rootEntity, attribute);
                    String tableName = rootEntity.getDdlManipulationTable();
                    ConstraintScript foreignKeyRootDbsScript = context.generateForeignKeyConstraint(tableName,
                            column.toUpperCase(), associatedEntity, true, deletePolicy);
                    constraintScripts.add(foreignKeyRootDbsScript);
                }
            }
        }

        context.generateUpdateIndex(rootEntity, metaData, schemaName, constraintScripts, false, false);
        context.generateUpdateIndex(rootEntity, metaData, schemaName, constraintScripts, false, true);

        DdlScript columnDropScript = new DdlScript(null);
        for (ColumnDropInfo info : columns2Drop) {
            generateDropColumn(rootEntity, alterTableDdl, constraintScripts, columnDropScript, info);
        }
        alterTableDdl.append(afterChangeColumnScript);

        // An empty list tells updateBaseEntityDdl there is nothing to write.
        List<DdlScript> columnDropScripts = new ArrayList<>();
        if (StringUtils.isNotBlank(alterTableDdl.toString())
                || !constraintScripts.isEmpty()
                || StringUtils.isNotBlank(columnDropScript.getDropScript())) {
            columnDropScript.setScript(alterTableDdl.toString());
            columnDropScript.getConstraints().addAll(constraintScripts);
            columnDropScripts.add(columnDropScript);
        }
        if (StringUtils.isNotBlank(dTypeUpdateScript)) {
            // The DTYPE update is a separate script with no constraints, written after the alter
            // script that adds the column.
            columnDropScripts.add(new DdlScript(dTypeUpdateScript, Collections.emptyList()));
        }
        return columnDropScripts;
    }

    /**
     * Reconciles an existing join table with its two key columns. Missing key columns are added
     * with an FK; present ones count as primary key columns, and other columns are dropped.
     * Example: columns [A_ID, X] with owner column A_ID and target column B_ID give an add of B_ID
     * with FK, a drop of X, and a primary key over A_ID and B_ID.
     */
    @SneakyThrows
    protected DdlScript generateJoinTableDdl(Entity entity, EntityAttribute attribute) {
        JoinTable joinTable = attribute.getJoinTable();
        String joinTableName = joinTable.getName();
        StringBuilder joinTableDdl = new StringBuilder();
        List<ConstraintScript> constraintScripts = new ArrayList<>();

        boolean justCreated = false;
        List<String> oldColumns = new ArrayList<>();
        List<String> newColumns = new ArrayList<>();
        List<String> primaryKeys = new ArrayList<>();
        // Read existing columns of the join table
        try (ResultSet rs1 = metaData.getColumns(
                null,
                schemaName,
                SchemaNames.adjustCase(project, joinTableName),
                "%")) {
            while (rs1.next()) {
                String column = Strings.nullToEmpty(rs1.getString("COLUMN_NAME"));
                oldColumns.add(column);
            }
        }

        // Create/validate columns
        String leftColumn = ColumnNames.normalize(joinTable.getJoinColumn().getName(), false);
        if (!containsIgnoreCase(oldColumns, leftColumn)) {
            // UUID is the column type when the entity has no id attribute; otherwise the primary
            // key attribute's type is used.
            ClassInfo type = BasicDatatype.UUID;
            EntityAttribute idAttribute = EntitySchemaHelper.findIdAttribute(entity);
            if (idAttribute != null) {
                idAttribute = context.getPrimaryKeyAttribute(idAttribute);
                type = idAttribute.getType();
            }
            joinTableDdl.append(context.generateAddColumn(joinTableName, leftColumn, type, true)).append('\n');
            newColumns.add(leftColumn);
            ConstraintScript constraintScript = context.generateForeignKeyConstraint(joinTableName, leftColumn, entity, true, null);
            constraintScripts.add(constraintScript);
            justCreated = true;
        } else {
            primaryKeys.add(leftColumn);
            String tableName = EntitySchemaHelper.getTableName(entity);
            // An existing column still gets an FK script when the owner's table is not found in
            // the schema.
            if (!context.tableExists(metaData, schemaName, ColumnNames.normalize(tableName, true))) {
                ConstraintScript constraintScript = context.generateForeignKeyConstraint(joinTableName, leftColumn, entity, true, null);
                constraintScripts.add(constraintScript);
            }
        }

        String rightColumn = ColumnNames.normalize(joinTable.getInverseJoinColumn().getName(), false);
        String at = context.getAttributeTable(attribute);
        if (!containsIgnoreCase(oldColumns, rightColumn)) {
            ClassInfo type = context.getPrimaryKeyAttribute(attribute).getType();
            joinTableDdl.append(context.generateAddColumn(joinTableName, rightColumn, type, true)).append('\n');
            newColumns.add(rightColumn);
            ConstraintScript constraintScript = context.generateForeignKeyConstraint(joinTableName, rightColumn, (Entity) attribute.getType(), true, null);
            constraintScripts.add(constraintScript);
            justCreated = true;
        } else {
            primaryKeys.add(rightColumn);
            // Same rule for the target column, checked against the referenced attribute's table.
            if (!context.tableExists(metaData, schemaName, ColumnNames.normalize(at, true))) {
                ConstraintScript constraintScript = context.generateForeignKeyConstraint(joinTableName, rightColumn, (Entity) attribute.getType(), true, null);
                constraintScripts.add(constraintScript);
            }
        }

        // Columns that are neither newly added nor key columns are dropped when deletable.
        for (String oldColumn : oldColumns) {
            if (!containsIgnoreCase(newColumns, oldColumn) && !containsIgnoreCase(primaryKeys, oldColumn)) {
                if (context.canDeleteColumn(entity, oldColumn)) {
                    String columnGen = context.wrapColumnInQuotesIfNeeded(oldColumn);
                    DdlScript columnDrop = context.generateDropColumn(joinTableName, columnGen);
                    joinTableDdl.append(columnDrop.getScript()).append('\n');
                    constraintScripts.addAll(columnDrop.getConstraints());
                }
            }
        }
        // The primary key covers the existing key columns plus the added ones, and is generated
        // only when at least one column was added.
        if (justCreated) {
            // columns were added: create the primary key over all key columns
            primaryKeys.addAll(newColumns);
            ConstraintScript constraintScript = context.generatePrimaryKeyConstraint(joinTableName, primaryKeys);
            constraintScripts.add(constraintScript);
        }
        return new DdlScript(joinTableDdl.toString(), constraintScripts);
    }

    /**
     * A name matches on case-insensitive equality or when ColumnNames.sameName accepts the pair.
     */
    private boolean containsIgnoreCase(Collection<String> columnList, String str) {
        for (String s : columnList) {
            if (StringUtils.equalsIgnoreCase(s, str) || ColumnNames.sameName(s, str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts into unusedAttributesMap each attribute whose column is still missing from the
     * database, keyed by its manipulation column name. It skips attributes without a column,
     * to-many references, those already in allAttributesMap by column or by value, excluded,
     * embedded, unknown-type or SQL-less ones.
     */
    protected void collectUnusedAttributes(List<EntityAttribute> attributes, List<EntityAttribute> noDbAttributes,
                                           Map<String, EntityAttribute> unusedAttributesMap, Map<String, EntityAttribute> allAttributesMap) {
        for (EntityAttribute attribute : attributes) {
            if (Strings.isNullOrEmpty(attribute.getColumn())) {
                continue;
            }
            if (attribute.isClass() && attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
                continue;
            }
            if (allAttributesMap.containsKey(attribute.getClearDbColumn()) ||
                    allAttributesMap.containsValue(attribute) ||
                    noDbAttributes.contains(attribute) ||
                    attribute.isEmbedded() ||
                    attribute.isUnknownType() ||
                    attribute.isCustomTypeSqlLess()) {
                continue;
            }

            //Add new column missing in db
            unusedAttributesMap.put(attribute.getDdlManipulationColumn(), attribute);
        }
    }

    /**
     * Grouped: the root needs the column for JOINED, or for SINGLE_TABLE with a configured name or
     * a descendant, unless dType is present. Ungrouped: only a root with a declared JOINED or
     * SINGLE_TABLE type and a configured name. Example: a JOINED root with no configured name and
     * no DTYPE column gives true grouped, false ungrouped.
     */
    private boolean isDiscriminatorColumnRequired(Entity entity, Entity rootEntity, InheritanceType inheritanceType, Map<String, EntityAttribute> allAttributesMap, String dType) {
        boolean discriminatorRequired = false;
        if (baseProjectsGrouped) {
            discriminatorRequired = rootEntity == entity &&
                    (inheritanceType == InheritanceType.JOINED
                            || (inheritanceType == InheritanceType.SINGLE_TABLE &&
                            (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || EntitySchemaHelper.hasDescendant(entity, context.project) )))
                    && !allAttributesMap.containsKey(dType);
        } else {
            discriminatorRequired = rootEntity == entity &&
                    (rootEntity.getInheritanceType() == InheritanceType.JOINED ||
                            rootEntity.getInheritanceType() == InheritanceType.SINGLE_TABLE) &&
                            !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName()) &&
                            !allAttributesMap.containsKey(entity.getDiscriminatorColumnName());
        }
        return discriminatorRequired;
    }

    /**
     * A column is dropped only when deletable, unmapped, and neither the primary key join nor the
     * discriminator column. When grouped, DTYPE survives if no discriminator is configured and
     * overriders exist; with no overriders it is dropped.
     */
    private boolean isColumnToDrop(Entity entity, List<Entity> overriderEntities, String column, EntityAttribute attribute) {
        if (!context.canDeleteColumn(entity, column)) {
            return false;
        }
        String discriminatorColumn = entity.getDiscriminatorColumnName();
        if (baseProjectsGrouped) {
            return attribute == null &&
                    !column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) &&
                    !column.equalsIgnoreCase(discriminatorColumn) &&
                    (!"DTYPE".equalsIgnoreCase(column) || !StringUtils.isBlank(discriminatorColumn) || overriderEntities.size() == 0);
        } else {
            return attribute == null &&
                    !column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) &&
                    !column.equalsIgnoreCase(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Mirrors isColumnToDrop without the deletability check: mapped, primary key join,
     * discriminator, or, when grouped, a DTYPE column of a root with overriders and no configured
     * discriminator.
     */
    private boolean isColumnToKeep(Entity entity, List<Entity> overriderEntities, String column, EntityAttribute attribute) {
        String discriminatorColumn = entity.getDiscriminatorColumnName();
        if (baseProjectsGrouped) {
            return attribute != null ||
                    column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) ||
                    column.equalsIgnoreCase(discriminatorColumn) ||
                    ("DTYPE".equalsIgnoreCase(column) && StringUtils.isBlank(discriminatorColumn) && !overriderEntities.isEmpty());
        } else {
            return attribute != null ||
                    column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) ||
                    column.equalsIgnoreCase(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Example: "update-order.sql" with isSub true becomes "001-update-order.sql"; with false it
     * stays unchanged.
     */
    private String prefixWithNumber(boolean isSub, String scriptName) {
        return (isSub ? "001-" : "") + scriptName;
    }

    /**
     * Order digit for a script action: DROP gives 1 for sub and 2 otherwise, CREATE the reverse,
     * and UPDATE 2, or 1 with a warning for sub.
     */
    private String getScriptOrder(DdlGenerator.ScriptAction scriptAction, boolean isSub) {
        String order;
        switch (scriptAction) {
            case DROP:
                order = (isSub ? "1" : "2");
                break;
            case CREATE:
                order = (isSub ? "2" : "1");
                break;
            case UPDATE:
                if (isSub) {
                    logger.warn("Updating constraints is not supported");
                    order = "1";
                } else {
                    order = "2";
                }
                break;
            default:
                throw new IllegalStateException("Unsupported script type");
        }
        return order;
    }

    /**
     * Inserts a two-digit counter from 01 before the last dot until the name is not in
     * scriptNames. Example: "update-order.sql" with "update-order01.sql" taken gives
     * "update-order02.sql"; past 99 the counter has three digits.
     */
    protected String nextUniqueScriptName(String scriptName, Collection<String> scriptNames) {
        // Add suffix number to name in case it already exists
        String unique;
        int lastDotIdx = scriptName.lastIndexOf('.');
        // Only the presence of a dot is checked, not the ".sql" extension itself.
        if (lastDotIdx == -1) {
            // All scripts must have extension
            throw new RuntimeException("DB script name must have a .sql extension");
        }

        int i = 1;
        do {
            unique = scriptName.substring(0, lastDotIdx) + String.format("%02d", i) + scriptName.substring(lastDotIdx);
            i++;
        } while (scriptNames.contains(unique));
        return unique;
    }

}
