/*
 * Compares the live database schema, read through JDBC DatabaseMetaData, with the project's entity
 * model and builds named SQL scripts that bring the schema up to date, together with refreshed
 * init scripts. processing() is the single entry point: it sorts existing tables into known
 * entities, known join tables and orphans, works out which entities and join tables are new, then
 * emits rename-and-drop scripts for orphans, create scripts for new tables and alter scripts for
 * changed ones. Results gather in the updates and updatesConstraints maps and in init-script
 * StringBuilders for the main project and for each base project, which fillUpdates merges into the
 * map returned by getUpdates. Names come from the inner ScriptNameGenerator, which records each
 * name it hands out in the shared existingScripts set, so generated names never repeat within a
 * run or clash with names already known from the loader, the applied-updates list or the exclusion
 * settings.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.JoinTableAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;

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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-run state, so one instance serves a single processing() call; getUpdates returns a
 * filled map only after that call has completed.
 */
public class TableUpdatesGenerator {

    /**
     * Constraint name that marks the discriminator-fill statement built by generateEntityUpdate;
     * processEntityUpdates checks for it so that this statement is named from the UPDATE action
     * instead of from its constraint action.
     */
    private static final String UPDATE_DTYPE_SCRIPT = "updateDtypeScript";
    /**
     * Inserted before the extension of an update name to form the companion drop-script name, so
     * "name.sql" becomes "name_DropScript.sql".
     */
    public static final String DROP_SCRIPT_POSTFIX = "_DropScript";
    protected Logger log = LoggerFactory.getLogger(TableUpdatesGenerator.class);

    protected AbstractDdlGenerator ddl;
    Project project;
    /**
     * Source of all table, column, key and index lookups; the same schema value is passed with
     * every query so lookups stay in the project's default schema.
     */
    private final DatabaseMetaData metaData;
    private final String schema;

    /**
     * Lower-cased namespace plus underscore; table names starting with it are shortened before
     * they go into script names, and projectPrefixLength is the number of characters removed.
     */
    private final String projectPrefix;
    private final int projectPrefixLength;

    /**
     * Entities whose tables already exist in the database, filled by fillCheckedEntities; they are
     * later diffed column by column, and fillNewEntities skips them.
     */
    private List<Entity> checkedEntities = new ArrayList<>();
    private List<JoinTableAttribute> checkedJoinTableAttributes = new ArrayList<>();
    /**
     * Database tables that match no entity and no join table and pass the prefix and unused-name
     * checks; processDeleteTables renames each one and writes a separate drop script for it.
     */
    private Set<String> tablesToDelete = new HashSet<>();
    private List<Entity> newEntities = new ArrayList<>();
    private List<JoinTableAttribute> newJoinTables = new ArrayList<>();
    /**
     * Shared with every ScriptNameGenerator, which adds each name it produces, so it grows during
     * the run and keeps later names from repeating earlier ones.
     */
    private Set<String> existingScripts = new HashSet<>();
    /**
     * True while the main init scripts come from stored files and need patching; set to false when
     * they are generated from the model, because a freshly generated script already matches it.
     */
    private boolean doUpdateInitScript = true;
    private boolean doUpdateInitConstraints = true;
    private StringBuilder initScript;
    private StringBuilder initConstraints;

    /**
     * Per-base-project switches keyed by base project name; a missing key reads as false through
     * extractBooleanValue.
     */
    private Map<String, Boolean> doUpdateInitBaseScripts = new HashMap<>();
    private Map<String, Boolean> doUpdateInitBaseConstraints = new HashMap<>();
    private Map<String, StringBuilder> initBaseScripts = new HashMap<>();
    private Map<String, StringBuilder> initBaseConstraints = new HashMap<>();
    /**
     * Insertion-ordered map from script name to SQL text; the final result of the run, returned by
     * getUpdates.
     */
    private Map<String, String> updates = new LinkedHashMap<>();
    /**
     * Constraint scripts kept apart from table scripts until fillUpdates appends them after the
     * table entries of updates.
     */
    private Map<String, String> updatesConstraints = new LinkedHashMap<>();
    /**
     * Picks between the two rule sets in discriminatorToCreate, mustHaveDiscriminator,
     * columnsToDelete and checkedAttr, and controls the DTYPE handling in
     * generateRootBaseEntityUpdate.
     */
    private final boolean platform_6_0_plus;

    /**
     * Captured once in the constructor and passed to every name the generator builds, so all
     * scripts of one run share the same date prefix.
     */
    final Date currentDate;
    /**
     * Upper-cased names of constraints already given a drop statement in this run; table drops and
     * column deletions both consult it, so a constraint reached twice is dropped only once.
     */
    private Set<String> existingDropConstraintName = new HashSet<>();

    /**
     * Reads the project, the platform flag and the default schema from the given generator; may
     * throw SQLException from its calls.
     */
    public TableUpdatesGenerator(DatabaseMetaData metaData, AbstractDdlGenerator ddl) throws SQLException {
        this.metaData = metaData;
        this.ddl = ddl;
        this.project = ddl.project;
        this.platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(ddl.project.getBaseProjectsGroup());
        this.schema = DbManager.getDefaultSchema(project);

        // Example: namespace "Shop" gives projectPrefix "shop_" with length 5, so table
        // "shop_customer_order" is later shortened to "customer_order".
        projectPrefix = project.getNamespace().toLowerCase() + '_';
        projectPrefixLength = projectPrefix.length();

        currentDate = Calendar.getInstance().getTime();
    }

    /**
     * The calls must keep this order: checked tables first, because new entities and join tables
     * are defined as those not found among them; existing names before any name is generated; init
     * scripts loaded before any step patches them; and fillUpdates last, because it merges
     * everything built before.
     */
    public void processing() throws SQLException {
        Map<String, JoinTableAttribute> joinTables = ddl.getJoinTables();

        fillCheckedEntities(joinTables);
        fillNewEntities();
        fillNewJoinTables(joinTables);

        // Starts each run with no constraints marked as dropped, so the duplicate check only
        // covers statements emitted by this run.
        existingDropConstraintName.clear();

        // Names already on disk, names already applied to the database and names excluded in the
        // studio settings for this database type and path are all treated as taken, so generated
        // scripts cannot reuse them.
        existingScripts = new HashSet<>(ddl.ddlLoader.getExistingUpdatesFilenames());
        existingScripts.addAll(ddl.dbManager.getAppliedUpdates());
        existingScripts.addAll(ddl.projectStudioSettings.getExcludeScripts(project.getMainDbProperties().getType(), project.getPath()).keySet());

        // Each base project starts with patching enabled exactly when the project generates DDL
        // scripts for it; the loops below may switch it off.
        for (BaseProject baseProject : project.allBaseProjects()) {
            boolean isGenerateDdlScripts = project.isGenerateDdlScripts(baseProject);
            doUpdateInitBaseScripts.put(baseProject.getName(), isGenerateDdlScripts);
            doUpdateInitBaseConstraints.put(baseProject.getName(), isGenerateDdlScripts);
        }

        // A stored init script that is absent or blank is replaced by one generated from the
        // model; the main patch flag is then turned off so later steps do not apply changes that
        // the new text already contains.
        String init = ddl.ddlLoader.getInitScript("10.create-db.sql");
        initScript = new StringBuilder(init != null ? init : "");
        if (StringUtils.isBlank(initScript.toString())) {
            initScript.append(ddl.generateInitDdl());
            doUpdateInitScript = false;
        }

        initBaseScripts.clear();
        // Stored base init scripts are loaded under their file names, and the base project's file
        // name from DdlLoader is the lookup key below.
        Map<String, String> baseInitScripts = ddl.ddlLoader.getBaseInitScripts("01");
        for (Map.Entry<String, String> entry : baseInitScripts.entrySet()) {
            initBaseScripts.put(entry.getKey(), new StringBuilder(entry.getValue()));
        }
        // A base project gets a generated init script only when its stored one is missing or blank
        // and the generated text is not blank; only then is its patch flag turned off.
        for (BaseProject baseProject : project.allBaseProjectsNeededGenerateDbScripts()) {
            String baseProjectName = baseProject.getName();
            String baseInitFileName = DdlLoader.getBaseInitFileName(baseProjectName);
            StringBuilder baseProjectScript = initBaseScripts.get(baseInitFileName);
            if (baseProjectScript == null || StringUtils.isBlank(baseProjectScript.toString())) {
                String generatedBaseProjectScript = ddl.generateBaseInitDdl(baseProject);
                if (StringUtils.isNotBlank(generatedBaseProjectScript)) {
                    initBaseScripts.put(baseInitFileName, new StringBuilder(generatedBaseProjectScript));
                    doUpdateInitBaseScripts.put(baseProjectName, false);
                }
            }
        }
        // Same load-or-generate rule as for the table script, applied to the constraints init
        // script and its own flag.
        String constraint = ddl.ddlLoader.getInitScript("20.create-db.sql");
        initConstraints = new StringBuilder(constraint != null ? constraint : "");

        if (StringUtils.isBlank(initConstraints.toString())) {
            initConstraints.append(ddl.generateInitConstraints());
            doUpdateInitConstraints = false;
        }

        initBaseConstraints.clear();
        Map<String, String> baseInitConstraints = ddl.ddlLoader.getBaseInitScripts("02");
        for (Map.Entry<String, String> entry : baseInitConstraints.entrySet()) {
            initBaseConstraints.put(entry.getKey(), new StringBuilder(entry.getValue()));
        }
        // Base constraint scripts are considered for every base project, while base table scripts
        // above only for those needing generated DB scripts.
        for (BaseProject baseProject : project.allBaseProjects()) {
            String baseProjectName = baseProject.getName();
            String baseInitFileName = DdlLoader.getBaseConstraintsFileName(baseProjectName);
            StringBuilder baseProjectScript = initBaseConstraints.get(baseInitFileName);
            if (baseProjectScript == null || StringUtils.isBlank(baseProjectScript.toString())) {
                String generatedBaseProjectScript = ddl.generateBaseInitConstraint(baseProject);
                if (StringUtils.isNotBlank(generatedBaseProjectScript)) {
                    initBaseConstraints.put(baseInitFileName, new StringBuilder(generatedBaseProjectScript));
                    doUpdateInitBaseConstraints.put(baseProjectName, false);
                }
            }
        }

        // Orphan tables are handled before new tables and new join tables; all three steps take
        // names from the same existingScripts set, so names stay distinct across them.
        long start = System.currentTimeMillis();
        processDeleteTables();
        processNewTables();
        processNewJoinTables();
        log.debug("[perf] Process delete and create tables " + (System.currentTimeMillis() - start) + " ms");

        // A copy of checkedEntities is handed to the update step.
        List<Entity> entities = new ArrayList<>();
        entities.addAll(checkedEntities);

        start = System.currentTimeMillis();
        processEntityUpdates(entities);
        processBaseEntityUpdates();
        processJoinTableUpdates();
        log.debug("[perf] Process table updates " + (System.currentTimeMillis() - start) + " ms");

        // Merges the collected scripts and the init scripts into the result map; nothing is added
        // to it after this call.
        fillUpdates();
    }

    /**
     * A join table counts as new when no database table matched it in fillCheckedEntities;
     * equality is decided by JoinTableAttribute.equals.
     */
    private void fillNewJoinTables(Map<String, JoinTableAttribute> joinTables) {
        for (JoinTableAttribute joinTable : joinTables.values()) {
            if (!checkedJoinTableAttributes.contains(joinTable)) {
                newJoinTables.add(joinTable);
            }
        }
    }

    /**
     * Gathers candidate entities from the main data store and from each base project that
     * generates DDL scripts, then keeps those that still need a create script.
     */
    private void fillNewEntities() {
        Set<String> dbViews = getDbViews();

        List<Entity> allEntities = new ArrayList<>(project.getEntitiesOf(project.getMainDataStore()));
        for (BaseProject baseProject : project.allBaseProjects()) {
            if (project.isGenerateDdlScripts(baseProject)) {
                allEntities.addAll(baseProject.getEntitiesOf(project.getMainDataStore().getName()));
            }
        }
        // An entity gets a create script only if its table is not already in the database, has a
        // non-blank name that is not a database view (compared in lower case), is persistent, not
        // embeddable, marked for DDL generation, and either belongs to a base project or has a
        // valid table prefix.
        for (Entity e : allEntities) {
            if (!checkedEntities.contains(e)
                    && StringUtils.isNotBlank(e.getTable())
                    && !dbViews.contains(e.getTable().toLowerCase())
                    && e.isPersistentEntity()
                    && !e.isEmbeddable()
                    && e.isGenerateDdl()
                    && (e instanceof BaseEntity
                    || !EntityDesignHelper.isTablePrefixInvalid(project, e.getTable(), e.isImported()))) {
                newEntities.add(e);
            }
        }
    }

    /**
     * Walks every database table in the schema and sorts it into exactly one of three groups:
     * entity table, join table, or deletion candidate.
     */
    private void fillCheckedEntities(Map<String, JoinTableAttribute> joinTables) throws SQLException {
        try (ResultSet tablesRs = metaData.getTables(null, schema, "%", new String[]{"TABLE"})) {
            while (tablesRs.next()) {
                // Column 3 of the getTables result is TABLE_NAME in JDBC.
                String tableName = tablesRs.getString(3);
                Entity entity = getEntityByTable(tableName);

                if (entity != null) {
                    checkedEntities.add(entity);
                } else if (joinTables.containsKey(tableName.toLowerCase())) {
                    checkedJoinTableAttributes.add(joinTables.get(tableName.toLowerCase()));
                } else {
                    // tables with an invalid prefix or an unused name are kept
                    if (!EntityDesignHelper.isTablePrefixInvalid(project, tableName, false)
                            && !ddl.isUnusedName(tableName)) {
                        tablesToDelete.add(tableName);
                    }
                }
            }
        }
    }

    /**
     * Stored init scripts are pruned of blocks for tables that no longer belong to any entity or
     * join table; generated ones are left as built.
     */
    private void fillUpdates() {
        if (doUpdateInitScript) {
            removeNotExistingTableBlocks(initScript);
        }
        if (doUpdateInitConstraints) {
            removeNotExistingTableBlocks(initConstraints);
        }

        // Constraint entries are appended after the table entries; generated names are distinct,
        // so none overwrites an existing entry.
        updates.putAll(updatesConstraints);
        // Replacing the value of a key that is already present is not a structural change to a
        // LinkedHashMap, so this loop can rewrite entries while iterating them.
        for (Map.Entry<String, String> entry : updates.entrySet()) {
            updates.put(entry.getKey(), ddl.postProcessDdl(entry.getValue()));
        }
        // The fixed init names are added after the post-processing loop and go through the variant
        // that keeps delimiters; the third script is copied from the loader as stored.
        updates.put("10.create-db.sql", ddl.postProcessDdlWithoutReplaceDelimiter(initScript.toString()));
        updates.put("20.create-db.sql", ddl.postProcessDdlWithoutReplaceDelimiter(initConstraints.toString()));
        updates.put("30.create-db.sql", ddl.ddlLoader.getInitScript("30.create-db.sql"));

        // A base init script reaches the result only if its text is not blank; its companion
        // constraints script is then added under the matching name, as an empty string when none
        // was built.
        for (Map.Entry<String, StringBuilder> entry : initBaseScripts.entrySet()) {
            StringBuilder entryValue = entry.getValue();
            if (entryValue != null && StringUtils.isNotBlank(entryValue.toString())) {
                updates.put(entry.getKey(), entryValue.toString());
                // The base project name is taken from group 1 of the file-name pattern so the
                // constraints file name can be derived from it.
                Matcher matcher = DdlLoader.BASE_DEF_PATTERN.matcher(entry.getKey());
                if (matcher.matches()) {
                    final String baseProjectName = matcher.group(1);
                    String baseConstraintsFileName = DdlLoader.getBaseConstraintsFileName(baseProjectName);
                    StringBuilder constraintScript = initBaseConstraints.get(baseConstraintsFileName);
                    updates.put(baseConstraintsFileName, constraintScript == null ? "" : constraintScript.toString());
                }
            }
        }
    }

    /**
     * Produces alter scripts for join tables that already exist and keeps their blocks in the init
     * scripts current.
     */
    private void processJoinTableUpdates() throws SQLException {
        for (JoinTableAttribute joinTableAttribute : checkedJoinTableAttributes) {
            EntityAttribute attribute = joinTableAttribute.getAttribute();
            // Only attributes whose type is an Entity have the two-column join table handled here;
            // other attributes are skipped.
            if (!(attribute.getType() instanceof Entity)) {
                continue;
            }
            Entity entity = joinTableAttribute.getEntity();
            JoinTable joinTable = attribute.getJoinTable();

            GeneratedScript update = generateJoinTableUpdate(entity, attribute);

            // A join table with no column changes and no constraint changes produces no script and
            // no init patch.
            if (Strings.isNullOrEmpty(update.getCode()) && update.getConstraints().isEmpty()) {
                continue;
            }

            String tableName = joinTable.getName();

            if (EntityDesignHelper.isTablePrefixInvalid(project, tableName, false)) {
                continue;
            }

            // Example: with prefix "shop_", "shop_order_tag" becomes "order_tag", which the
            // generator turns into "OrderTag" for the script name.
            String tableShort = tableName.startsWith(projectPrefix) ? tableName.substring(projectPrefixLength) : tableName;

            // Scripts owned by a base entity get the base marker at the start of their name.
            String updateName = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.UPDATE, existingScripts)
                    .setBaseScript(entity instanceof BaseEntity).generate();

            if (!Strings.isNullOrEmpty(update.getCode()))
                this.updates.put(updateName, update.getCode());

            // Main init scripts are patched only for project entities and only while patching is
            // on; base entities patch their own base project's init script when that project's
            // flag is set.
            if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                ddl.updateTableBlock(initScript, tableName, ddl.generateJoinTable(entity, attribute));
            }
            if (entity instanceof BaseEntity && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                ddl.updateTableBlock(getInitBaseScript((BaseEntity) entity), tableName, ddl.generateJoinTable(entity, attribute));
            }

            if (!update.getConstraints().isEmpty()) {
                for (DdlGenerator.ConstraintScript script : update.getConstraints()) {
                    // Each constraint gets its own file; no constraint script is set on the
                    // generator, so the type segment comes from the UPDATE action for table
                    // scripts.
                    updateName = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.UPDATE, existingScripts)
                            .setBaseScript(entity instanceof BaseEntity).generate();

                    updatesConstraints.put(updateName, script.getCode());
                }

                if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                    ddl.updateTableBlock(initConstraints, tableName, ddl.generateJoinTableConstraints(entity, attribute, true));
                }
                if (entity instanceof BaseEntity && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                    ddl.updateTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, ddl.generateJoinTableConstraints(entity, attribute, true));
                }
            }
        }
    }

    /**
     * Each root base entity reached from a main-store entity is processed once, together with its
     * single-table children from both the project and the base projects.
     */
    private void processBaseEntityUpdates() throws SQLException {
        Set<Entity> processedBaseEntities = new HashSet<>();
        for (Entity entity : project.getEntitiesOf(project.getMainDataStore())) {
            // Entities without a base root are handled by processEntityUpdates instead.
            BaseEntity rootBaseEntity = ddl.getRootBaseEntity(entity);
            if (rootBaseEntity != null && !processedBaseEntities.contains(rootBaseEntity)) {
                String tableName = rootBaseEntity.getTable();
                // A root whose table is blank or not present in the database is skipped here.
                if (StringUtils.isBlank(tableName) || !ddl.tableExists(metaData, schema, tableName)) {
                    continue;
                }
                // The project-side children list is extended with base-project children, so
                // generateRootBaseEntityUpdate sees the whole single-table hierarchy.
                List<Entity> childEntities = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(rootBaseEntity, true);
                childEntities.addAll(getChildBaseEntitiesHierarchyWithSingleTableStrategy(rootBaseEntity));

                List<GeneratedScript> update = generateRootBaseEntityUpdate(rootBaseEntity, childEntities);

                processBaseEntityUpdate(rootBaseEntity, childEntities, update);

                processedBaseEntities.add(rootBaseEntity);
            }
        }

        // Base entities not reached through any project entity still get their surplus columns
        // removed.
        postProcessBaseEntityUpdates(processedBaseEntities);
    }

    /**
     * Collects non-system base entities with tables from every base project, drops those already
     * processed, and for each remaining one whose table exists emits only column-deletion scripts.
     */
    private void postProcessBaseEntityUpdates(Set<Entity> processedBaseEntities) throws SQLException {
        List<BaseEntity> baseEntities = new ArrayList<>();
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getEntitiesOf("_MAIN_")) {
                if (!baseProject.isSystemLevelEntity(baseEntity) && StringUtils.isNotBlank(baseEntity.getTable())) {
                    baseEntities.add(baseEntity);
                }
            }
        }

        // processedBaseEntities holds only root base entities, so removeAll leaves every other
        // base entity in the list.
        baseEntities.removeAll(processedBaseEntities);

        for (BaseEntity baseEntity : baseEntities) {
            String tableName = baseEntity.getTable();
            if (StringUtils.isBlank(tableName) || !ddl.tableExists(metaData, schema, tableName)) {
                continue;
            }

            // The script is used only when it has code or constraints; an empty list makes
            // processBaseEntityUpdate return at once.
            GeneratedScript update = generateRootBaseEntityUpdateOnlyDropColumn(baseEntity);
            List<GeneratedScript> updates = new ArrayList<>();
            if (StringUtils.isNotBlank(update.getCode()) || !update.getConstraints().isEmpty()) {
                updates.add(update);
            }
            processBaseEntityUpdate(baseEntity, Collections.emptyList(), updates);
        }
    }

    /**
     * Names and stores each generated script for a root base entity and patches the init scripts;
     * returns false without changes when the list is empty, otherwise true.
     */
    private boolean processBaseEntityUpdate(BaseEntity rootBaseEntity, List<Entity> childEntities, List<GeneratedScript> updates) {
        if (updates.isEmpty()) {
            return false;
        }
        String tableName = rootBaseEntity.getTable().toLowerCase();
        String tableShort = tableName.startsWith(projectPrefix) ? tableName.substring(projectPrefixLength) : tableName;

        // containsProjectEntity decides whether the main init scripts are patched;
        // containsOtherChildBaseEntity decides whether the base project's init scripts are, and,
        // when no project child exists, whether names get the base marker.
        boolean containsProjectEntity = childEntities.stream().anyMatch(e -> !(e instanceof BaseEntity));
        boolean containsOtherChildBaseEntity = childEntities.stream().anyMatch(e ->
                e instanceof BaseEntity && !Objects.equals(e.getDataStoreName(), rootBaseEntity.getDataStoreName()));

        // Each script in the list gets its own name, so the DTYPE fill statement from
        // generateRootBaseEntityUpdate lands in a file of its own.
        for (GeneratedScript update : updates) {
            String updateName = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.UPDATE, existingScripts)
                    .setBaseScript(!containsProjectEntity && containsOtherChildBaseEntity).generate();
            if (!Strings.isNullOrEmpty(update.getCode()))
                this.updates.put(updateName, update.getCode());

            // Column drops are emitted into a separate file named after this update, so the table
            // script only renames columns and their final removal lives in its own file.
            if (StringUtils.isNotBlank(update.getDropScript())) {
                String dropScriptName = generateDropScriptName(updateName);
                this.updates.put(dropScriptName, update.getDropScript());
            }

            if (!update.getConstraints().isEmpty()) {
                for (DdlGenerator.ConstraintScript script : update.getConstraints()) {
                    updateName = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.UPDATE, existingScripts)
                            .setBaseScript(!containsProjectEntity && containsOtherChildBaseEntity).generate();

                    updatesConstraints.put(updateName, script.getCode() + '\n');
                }
            }
        }

        // A root base table with project children is described in the main init script; when the
        // generated text is empty, the block is removed.
        if (doUpdateInitScript && containsProjectEntity) {
            String script = ddl.generateInitAlterRootBaseEntity(rootBaseEntity, childEntities);
            ddl.updateTableBlock(initScript, tableName, script);
            if (Strings.isNullOrEmpty(script)) {
                ddl.deleteTableBlock(initScript, tableName);
            }
        }

        // Same patch for the base project's init script, gated by that project's flag and by the
        // presence of a child base entity from another data store.
        if (extractBooleanValue(doUpdateInitBaseScripts, rootBaseEntity.getBaseProjectName()) && containsOtherChildBaseEntity) {
            StringBuilder initBaseScript = getInitBaseScript(rootBaseEntity);
            String script = ddl.generateInitAlterRootBaseEntity(rootBaseEntity, childEntities);
            ddl.updateTableBlock(initBaseScript, tableName, script);
            if (Strings.isNullOrEmpty(script)) {
                ddl.deleteTableBlock(initBaseScript, tableName);
            }
        }
        // Constraint blocks are replaced when text was generated and removed otherwise, for the
        // main and base constraint scripts alike.
        if (doUpdateInitConstraints && containsProjectEntity) {
            String constraintsScript = ddl.generateInitConstraintsForRootBaseEntity(rootBaseEntity, childEntities, true);
            if (!Strings.isNullOrEmpty(constraintsScript)) {
                ddl.updateTableBlock(initConstraints, tableName, constraintsScript);
            } else {
                ddl.deleteTableBlock(initConstraints, tableName);
            }
        }
        if (extractBooleanValue(doUpdateInitBaseConstraints, rootBaseEntity.getBaseProjectName()) && containsOtherChildBaseEntity) {
            StringBuilder initBaseConstraints = getInitConstraintScript(rootBaseEntity);
            String constraintsScript = ddl.generateInitConstraintsForRootBaseEntity(rootBaseEntity, childEntities, true);
            if (!Strings.isNullOrEmpty(constraintsScript)) {
                ddl.updateTableBlock(initBaseConstraints, tableName, constraintsScript);
            } else {
                ddl.deleteTableBlock(initBaseConstraints, tableName);
            }
        }
        return true;
    }

    /**
     * Returns the base constraints builder for the entity's base project, creating and registering
     * an empty one when none exists; fillUpdates emits it only alongside a non-blank base init
     * script.
     */
    private StringBuilder getInitConstraintScript(BaseEntity baseEntity) {
        String scriptName = DdlLoader.getBaseConstraintsFileName(baseEntity.getBaseProjectName());
        StringBuilder initBaseScript = initBaseConstraints.get(scriptName);
        if (initBaseScript == null) {
            initBaseScript = new StringBuilder();
            initBaseConstraints.put(scriptName, initBaseScript);
        }
        return initBaseScript;
    }

    /**
     * A null or absent entry counts as false, so base projects never registered in the map are
     * never patched.
     */
    private boolean extractBooleanValue(Map<String, Boolean> map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    /**
     * Returns the base init builder for the entity's base project, creating and registering an
     * empty one when none exists; blank builders are not emitted by fillUpdates.
     */
    private StringBuilder getInitBaseScript(BaseEntity baseEntity) {
        String scriptName = DdlLoader.getBaseInitFileName(baseEntity.getBaseProjectName());
        StringBuilder initBaseScript = initBaseScripts.get(scriptName);
        if (initBaseScript == null) {
            initBaseScript = new StringBuilder();
            initBaseScripts.put(scriptName, initBaseScript);
        }
        return initBaseScript;
    }

    /**
     * Example: "abc.sql" becomes "abc_DropScript.sql"; a name without the extension just gets
     * "_DropScript" appended.
     */
    private String generateDropScriptName(String updateName) {
        return updateName.endsWith(".sql") ? updateName.replace(".sql", DROP_SCRIPT_POSTFIX + ".sql") : updateName + DROP_SCRIPT_POSTFIX;
    }

    /**
     * Processes entities whose tables exist: entities excluded from DDL lose their init blocks,
     * unchanged ones have their blocks filled in if absent, and changed ones get named update and
     * constraint scripts plus refreshed init blocks.
     */
    private void processEntityUpdates(List<Entity> entities) throws SQLException {
        for (Entity entity : entities) {
            if (StringUtils.isBlank(entity.getTable())) {
                continue;
            }
            String tableName = entity.getTable().toLowerCase();
            // An entity excluded from DDL generation has its table block removed from the init
            // scripts it belongs to, base or main, and gets no update script.
            if (!entity.isGenerateDdl()) {
                if (StringUtils.isNotBlank(tableName)) {
                    if (entity instanceof BaseEntity) {
                        StringBuilder initBaseScript = getInitBaseScript((BaseEntity) entity);
                        ddl.deleteTableBlock(initBaseScript, tableName.toLowerCase());
                        StringBuilder initBaseConstraints = getInitConstraintScript((BaseEntity) entity);
                        ddl.deleteTableBlock(initBaseConstraints, tableName.toLowerCase());
                    } else {
                        ddl.deleteTableBlock(initScript, tableName.toLowerCase());
                        ddl.deleteTableBlock(initConstraints, tableName.toLowerCase());
                    }
                }
                continue;
            }

            GeneratedScript update = generateEntityUpdate(entity);

            // With nothing to change, blocks are only added where containsTableBlock finds none;
            // these checks do not consult the patch flags.
            if (Strings.isNullOrEmpty(update.getCode()) && update.getConstraints().isEmpty()) {
                if (!ddl.containsTableBlock(initScript, tableName) && !(entity instanceof BaseEntity)) {
                    String script = ddl.generateTable(entity);
                    if (StringUtils.isNotBlank(script))
                        ddl.updateTableBlock(initScript, tableName, script);
                }
                if (entity instanceof BaseEntity && !ddl.containsTableBlock(getInitBaseScript((BaseEntity) entity), tableName)) {
                    String script = ddl.generateTable(entity);
                    if (StringUtils.isNotBlank(script))
                        ddl.updateTableBlock(getInitBaseScript((BaseEntity) entity), tableName, script);
                }
                if (!ddl.containsTableBlock(initConstraints, tableName) && !(entity instanceof BaseEntity)) {
                    String constraintsScript = ddl.generateEntityInitConstraints(entity, false);

                    if (!Strings.isNullOrEmpty(constraintsScript)) {
                        ddl.updateTableBlock(initConstraints, tableName, constraintsScript);
                    } else {
                        ddl.deleteTableBlock(initConstraints, tableName);
                    }
                }
                if (entity instanceof BaseEntity && !ddl.containsTableBlock(getInitConstraintScript((BaseEntity) entity), tableName)) {
                    String constraintsScript = ddl.generateEntityInitConstraints(entity, false);

                    if (!Strings.isNullOrEmpty(constraintsScript)) {
                        ddl.updateTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, constraintsScript);
                    } else {
                        ddl.deleteTableBlock(getInitConstraintScript((BaseEntity) entity), tableName);
                    }
                }
                continue;
            }

            // Table names here are lower-cased before the prefix check, so the prefix strip is
            // case-insensitive for entity tables.
            String tableShort = tableName.startsWith(projectPrefix) ? tableName.substring(projectPrefixLength) : tableName;

            String updateName = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.UPDATE, existingScripts)
                    .setBaseScript(entity instanceof BaseEntity).generate();

            if (!Strings.isNullOrEmpty(update.getCode()))
                this.updates.put(updateName, update.getCode());

            if (StringUtils.isNotBlank(update.getDropScript())) {
                String dropScriptName = generateDropScriptName(updateName);
                this.updates.put(dropScriptName, update.getDropScript());
            }

            // The full table definition is regenerated and replaces the old block rather than
            // merging in the individual alter statements.
            if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                String script = ddl.generateTable(entity);
                ddl.updateTableBlock(initScript, tableName, script);
            }
            if (entity instanceof BaseEntity && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                String script = ddl.generateTable(entity);
                ddl.updateTableBlock(getInitBaseScript((BaseEntity) entity), tableName, script);
            }

            // Constraint files take their type segment from each script's own action (DROP gives
            // "1", CREATE "2", UPDATE "1" with a warning), except the DTYPE fill statement, which
            // uses the UPDATE table action and so gets "2".
            if (!update.getConstraints().isEmpty()) {
                for (DdlGenerator.ConstraintScript script : update.getConstraints()) {
                    ScriptNameGenerator scriptNameGenerator = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.UPDATE, existingScripts)
                            .setBaseScript(entity instanceof BaseEntity);
                    if (!UPDATE_DTYPE_SCRIPT.equals(script.getConstraintName())) {
                        scriptNameGenerator.setScript(script);
                    }
                    updateName = scriptNameGenerator.generate();

                    updatesConstraints.put(updateName, script.getCode() + '\n');
                }
            }

            if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                String constraintsScript = ddl.generateEntityInitConstraints(entity, false);

                if (!Strings.isNullOrEmpty(constraintsScript)) {
                    ddl.updateTableBlock(initConstraints, tableName, constraintsScript);
                } else {
                    ddl.deleteTableBlock(initConstraints, tableName);
                }
            }
            if (entity instanceof BaseEntity && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                String constraintsScript = ddl.generateEntityInitConstraints(entity, false);
                if (!Strings.isNullOrEmpty(constraintsScript)) {
                    ddl.updateTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, constraintsScript);
                } else {
                    ddl.deleteTableBlock(getInitConstraintScript((BaseEntity) entity), tableName);
                }
            }
        }
    }

    /**
     * Creates scripts for join tables with no database table yet, adding their blocks to the init
     * scripts that are being patched.
     */
    private void processNewJoinTables() {
        for (JoinTableAttribute joinTableAttribute : newJoinTables) {
            Entity entity = joinTableAttribute.getEntity();
            EntityAttribute attribute = joinTableAttribute.getAttribute();
            JoinTable joinTable = attribute.getJoinTable();

            // Skipped only when the owning entity is excluded from DDL and the attribute's target
            // is an entity that is excluded too.
            if (!entity.isGenerateDdl() && attribute.getType() instanceof Entity && !((Entity) attribute.getType()).isGenerateDdl()) {
                continue;
            }

            String tableName = joinTable.getName();

            if (EntityDesignHelper.isTablePrefixInvalid(project, tableName, false)) {
                continue;
            }

            String tableShort = tableName.startsWith(projectPrefix) ? tableName.substring(projectPrefixLength) : tableName;

            // CREATE without a constraint script gives type "1"; the constraints file below sets a
            // CREATE constraint script and so gets type "2".
            String updateName = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.CREATE, existingScripts)
                    .setBaseScript(entity instanceof BaseEntity).generate();

            String table = ddl.generateJoinTable(entity, attribute);
            updates.put(updateName, table);
            if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                ddl.addTableBlock(initScript, tableName, table);
            }
            if (entity instanceof BaseEntity && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                ddl.addTableBlock(getInitBaseScript((BaseEntity) entity), tableName, table);
            }

            // The constraints file and its init blocks are written only when generated constraint
            // text is not empty.
            String constraintsScript = ddl.generateJoinTableConstraints(entity, attribute, true);
            if (!Strings.isNullOrEmpty(constraintsScript)) {
                String constraintsScriptName = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.CREATE, existingScripts)
                        .setBaseScript(entity instanceof BaseEntity)
                        .setScript(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintsScript))
                        .generate();

                updatesConstraints.put(constraintsScriptName, constraintsScript);
                if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                    ddl.addTableBlock(initConstraints, tableName, constraintsScript);
                }
                if (entity instanceof BaseEntity && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                    ddl.addTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, constraintsScript);
                }
            }
        }
    }

    /**
     * Same flow as processNewJoinTables for entity tables: a create script, an optional
     * constraints script and init-block additions; the entity filter was already applied in
     * fillNewEntities.
     */
    private void processNewTables() {
        for (Entity entity : newEntities) {
            String tableName = entity.getTable().toLowerCase();
            String tableShort = tableName.startsWith(projectPrefix) ? tableName.substring(projectPrefixLength) : tableName;

            String updateName = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.CREATE, existingScripts)
                    .setBaseScript(entity instanceof BaseEntity).generate();

            String table = ddl.generateTable(entity);
            updates.put(updateName, table);
            if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                ddl.addTableBlock(initScript, tableName, table);
            }
            if (entity instanceof BaseEntity && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                ddl.addTableBlock(getInitBaseScript((BaseEntity) entity), tableName, table);
            }

            // Passes true, where updates of existing tables pass false to
            // generateEntityInitConstraints.
            String constraintsScript = ddl.generateEntityInitConstraints(entity, true);
            if (!Strings.isNullOrEmpty(constraintsScript)) {
                String constraintsScriptName = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.CREATE, existingScripts)
                        .setBaseScript(entity instanceof BaseEntity)
                        .setScript(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintsScript))
                        .generate();

                updatesConstraints.put(constraintsScriptName, constraintsScript);
                if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                    ddl.addTableBlock(initConstraints, tableName, constraintsScript);
                }
                if (entity instanceof BaseEntity && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                    ddl.addTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, constraintsScript);
                }
            }
        }
    }

    /**
     * Orphan tables are not dropped in place: each is renamed to a unique unused name, constraints
     * reported for it are dropped, and the actual drop of the renamed table goes into a separate
     * drop script.
     */
    private void processDeleteTables() throws SQLException {
        for (String tableName : tablesToDelete) {
            String tableShort = tableName.startsWith(projectPrefix) ? tableName.substring(projectPrefixLength) : tableName;

            DbType dbType = project.getMainDbProperties().getType();
            ScriptNameGenerator scriptNameGenerator = new ScriptNameGenerator(tableShort, DdlGenerator.ScriptAction.DROP, existingScripts);
            // Except on SQL Server types, the explicit "0" replaces the type segment that DROP
            // would otherwise give ("2").
            if (!dbType.isMssql()) {
                scriptNameGenerator.setScriptPrefix("0");
            }
            String updateName = scriptNameGenerator.generate();
            String dropScriptName = generateDropScriptName(updateName);
            // The drop script targets the new unused name, because it runs after the rename.
            String unusedTableName = ddl.createUniqueUnusedTableName(tableName);
            String renameScript = ddl.generateRenameTable(tableName, unusedTableName);
            StringBuilder updateTable = new StringBuilder();
            updateTable.append(renameScript);

            // Constraint names are upper-cased for the duplicate check, so two orphan tables
            // reporting the same constraint emit only one drop statement.
            Collection<AbstractDdlGenerator.ConstraintInfo> constraints = ddl.getDropTableConstraintNames(metaData, schema, tableName);
            constraints.forEach(info -> {
                String constraintName = info.constraintName.toUpperCase();
                if (!existingDropConstraintName.contains(constraintName)) {
                    updateTable.append(ddl.getDropConstraintStatement(info.fkTableName, constraintName));
                    existingDropConstraintName.add(constraintName);
                }
            });

            // The drop script lists its constraint statements before the table drop itself.
            GeneratedScript dropScript = ddl.generateDropTable(metaData, schema, unusedTableName);
            StringBuilder sb = new StringBuilder();
            if (!dropScript.getConstraints().isEmpty()) {
                for (DdlGenerator.ConstraintScript script : dropScript.getConstraints()) {
                    sb.append(script.getCode());
                }
            }
            sb.append(dropScript.getCode());

            updates.put(updateName, updateTable.toString());
            updates.put(dropScriptName, sb.toString());
            // Only the main init scripts are cleaned here; orphan tables never match an entity, so
            // no base project owns them.
            if (doUpdateInitScript)
                ddl.deleteTableBlock(initScript, tableName);
            if (doUpdateInitConstraints)
                ddl.deleteTableBlock(initConstraints, tableName);
        }
    }

    public Map<String, String> getUpdates() {
        return updates;
    }

    /**
     * Main data store entities are searched first, case-insensitively by table name; base projects
     * are searched only when none matches, and only those generating DDL scripts; the first match
     * wins, and null means no entity owns the table.
     */
    @Nullable
    protected Entity getEntityByTable(String tableName) {
        Entity entity = project.getEntitiesStreamOf(project.getMainDataStore())
                .filter(e -> tableName.equalsIgnoreCase(e.getTable()))
                .findFirst()
                .orElse(null);
        if (entity == null) {
            for (BaseProject baseProject : project.allBaseProjects()) {
                if (project.isGenerateDdlScripts(baseProject)) {
                    BaseEntity baseEntity = baseProject.getEntitiesOf(project.getMainDataStore().getName())
                            .stream()
                            .filter(e -> tableName.equalsIgnoreCase(e.getTable()))
                            .findFirst()
                            .orElse(null);
                    if (baseEntity != null) {
                        return baseEntity;
                    }
                }
            }
        }
        return entity;
    }

    /**
     * Lower-cased view names of the schema; on a metadata failure the error is logged and the
     * names read so far are returned, so views may then go unrecognised.
     */
    protected Set<String> getDbViews() {
        Set<String> views = new HashSet<>();
        try (ResultSet tablesRs = metaData.getTables(null, schema, "%", new String[]{"VIEW"})) {
            while (tablesRs.next()) {
                String viewName = tablesRs.getString(3);
                views.add(viewName.toLowerCase());
            }
        } catch (SQLException e) {
            log.error("Cannot get db views", e);
        }

        return views;
    }

    /**
     * Rewrites the script in place, keeping each block from "-- begin name" to "-- end name" only
     * when that name matches an entity table, an entity parent's table, or a join table,
     * case-insensitively.
     */
    protected void removeNotExistingTableBlocks(StringBuilder script) {
        // DOTALL lets ".+" cross line breaks, and the backreference requires the end marker to
        // repeat the table name of the begin marker.
        Pattern copyPattern = Pattern.compile("-- begin (\\w+)\\s+.+-- end (\\1)\\s+", Pattern.DOTALL);
        Matcher matcher = copyPattern.matcher(script);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String table = matcher.group(1);
            boolean found = false;
            for (Entity entity : project.getEntitiesOf(project.getMainDataStore())) {
                if (table.equalsIgnoreCase(entity.getTable())
                        || (entity.getParent() != null && table.equalsIgnoreCase(EntityDesignHelper.getTableName(entity.getParent())))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (String joinTable : ddl.getJoinTables().keySet()) {
                    if (table.equalsIgnoreCase(joinTable)) {
                        found = true;
                        break;
                    }
                }
            }
            // Kept blocks pass through quoteReplacement because appendReplacement would otherwise
            // treat any "$" or "\" in the SQL as group references or escapes.
            if (found)
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
            else
                matcher.appendReplacement(sb, "");
        }
        matcher.appendTail(sb);
        // Content between and after matched blocks is copied by appendReplacement and appendTail,
        // so only non-matching blocks are removed.
        script.replace(0, script.length(), sb.toString());
    }

    /**
     * Diffs one entity against its existing table: every database column is matched to an
     * attribute, altered, kept or marked for deletion, then missing attributes, discriminator,
     * embedded and composite-key columns are added; deletions, adds and alters are assembled into
     * one script with constraints alongside.
     */
    protected GeneratedScript generateEntityUpdate(Entity entity) throws SQLException {
        final Entity root = EntityDesignHelper.getHierarchyRoot(entity);
        final Entity.InheritanceType entityInheritanceType = EntityDesignHelper.getInheritanceType(entity);

        String tableName = entity.getTable();
        StringBuilder code = new StringBuilder();
        List<DdlGenerator.ConstraintScript> constraintScripts = new ArrayList<>();

        StringBuilder updates = new StringBuilder();
        List<AbstractDdlGenerator.ColumnInfo> columnsToDelete = new ArrayList<>();

        Map<String, EntityAttribute> attrsToCreate = new EntityDesignHelper.CaseInsensitiveMap();
        Map<String, EntityAttribute> checkedAttrs = new EntityDesignHelper.CaseInsensitiveMap();
        Map<String, EntityAttribute> embeddedAttributes = ddl.entityDesignHelper.fetchEmbeddedAttributes(entity);
        Map<String, EntityAttribute> compKeyAttributes = ddl.entityDesignHelper.fetchCompKeyAttributes(entity);
        List<EntityAttribute> actualAttributes = fillActualAttributes(entity, embeddedAttributes, compKeyAttributes);

        List<EntityAttribute> inheritedAttributes = entity.getInheritedAttributes();

        // Primary key column names from the database; they guard key columns from deletion and
        // drive the JOINED join-column rename below.
        Set<String> primaryKeys = ddl.dbManager.getPrimaryKeys(metaData, schema, project.getMainDbProperties(), entity.getTable()).second;

        String discriminatorColumnName = entity.getDiscriminatorColumnName();

        // The table name is converted to the database's identifier case before querying, since
        // metadata lookups match names exactly.
        try (ResultSet rs = metaData.getColumns(null, schema, DbManager.convertDbIdentifierCase(project, entity.getTable()), "%")) {
            while (rs.next()) {
                String columnName = Strings.nullToEmpty(rs.getString("COLUMN_NAME"));


                boolean isCompKeyAttr = false;
                // Lookup order is plain attributes, then embedded columns, then composite-key
                // columns; only a composite-key hit sets isCompKeyAttr for the alter step.
                EntityAttribute attr = ddl.getAttributeByColumn(entity, columnName, actualAttributes);
                if (attr == null) {
                    attr = getAttributeByColumn(embeddedAttributes, columnName);
                }
                if (attr == null) {
                    attr = getAttributeByColumn(compKeyAttributes, columnName);
                    if (attr != null) {
                        isCompKeyAttr = true;
                    }
                }

                // Attributes of unknown type or custom types without SQL are recorded as present
                // but never altered.
                if (attr != null && !attr.isUnknownType() && !attr.isCustomTypeSqlLess()) {
                    AbstractDdlGenerator.AlterColumnInfo alterColumn = ddl.generateAlterColumn(entity, attr, rs, columnName, false, isCompKeyAttr);
                    if (alterColumn != null) {
                        updates.append(alterColumn.code);
                        if (alterColumn.needDeleteColumn) {
                            columnsToDelete.add(ddl.createColumnInfo(columnName, rs));
                        }
                    }
                    if (attr.getType() instanceof Entity) {
                        // For a reference column without a recognised foreign key, the constraint
                        // is generated and an index is planned when none exists under the expected
                        // name.
                        if (!ddl.isForeignKey(metaData, schema, tableName, attr, columnName)) {

                            DdlGenerator.ConstraintScript script = ddl.generateConstraint(entity, attr, columnName);
                            String index = null;
                            String indexName = ddl.indexName(tableName, columnName.toUpperCase());
                            if (!ddl.indexExists(indexName, tableName, metaData, schema)) {
                                ddl.removeExistingConstraint(indexName);
                                index = ddl.generateIndex(entity, attr, columnName);
                            }
                            if (script != null && ddl.canDeleteColumn(entity, columnName)) {
                                String constrainNameRelateColumn = ddl.getImportedKeyName(metaData, schema, tableName, columnName);
                                // When the database still reports an imported key on the column
                                // although isForeignKey rejected it, the column is deleted and
                                // added again, and the index is regenerated except on HSQL.
                                if (constrainNameRelateColumn != null) {
                                    columnsToDelete.add(ddl.createColumnInfo(columnName, rs));
                                    code.append(ddl.generateAddColumn(entity, attr, columnName)).append('\n');
                                    if (project.getMainDbProperties().getType() != DbType.HSQL) {
                                        index = ddl.generateIndex(entity, attr, columnName);
                                    }
                                }
                                if (!Strings.isNullOrEmpty(index)) {
                                    constraintScripts.add(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.CREATE, script.getCode() + '\n' + index));
                                } else {
                                    constraintScripts.add(script);
                                }
                            }

                        } else {
                            // For a recognised foreign key whose delete rule differs, the old key
                            // is dropped and a new one created, as two constraint scripts in that
                            // order.
                            if (isDeletePolicyChanged(entity, attr, tableName, columnName)) {
                                String fkConstrainName = ddl.getImportedKeyName(metaData, schema, tableName, columnName);
                                String dropFkScript = ddl.getDropConstraintStatement(tableName, fkConstrainName);
                                constraintScripts.add(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP, dropFkScript));
                                DdlGenerator.ConstraintScript generateFkScript = ddl.generateConstraint(entity, attr, columnName);
                                constraintScripts.add(generateFkScript);
                            }
                            // Missing indexes on reference columns are only added when the
                            // "oneToOneIndex" functionality is enabled.
                            if (ddl.functionalityManager.checkFunctionality("oneToOneIndex")) {
                                String indexName = ddl.indexName(tableName, columnName.toUpperCase());
                                if (!ddl.indexExists(indexName, tableName, metaData, schema)) {
                                    String index = ddl.generateIndex(entity, attr, columnName);
                                    constraintScripts.add(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.CREATE, index));
                                }
                            }
                        }
                    }
                    checkedAttrs.put(columnName, attr);
                } else if (attr != null && (attr.isUnknownType() || attr.isCustomTypeSqlLess())) {
                    checkedAttrs.put(columnName, attr);
                } else if (attr == null) {
                    // Unmatched columns are looked up among inherited attributes only for
                    // table-per-class entities or the hierarchy root, since only those tables hold
                    // inherited columns.
                    if (EntityDesignHelper.getInheritanceType(entity) == Entity.InheritanceType.TABLE_PER_CLASS
                            || root == entity) {
                        attr = ddl.getAttributeByColumn(entity, columnName, inheritedAttributes);
                    }

                    boolean isDiscriminator = columnName.equalsIgnoreCase(discriminatorColumnName);
                    // A DTYPE column counts as the discriminator only when no discriminator column
                    // name is set and the entity's hierarchy needs one, so it is not deleted.
                    if (!isDiscriminator && StringUtils.isBlank(discriminatorColumnName) && columnName.equalsIgnoreCase("DTYPE")) {
                        if (mustHaveDiscriminator(entity, root, entityInheritanceType)) {
                            isDiscriminator = true;
                        }
                    }

                    // A column with no attribute that is neither the primary key join column nor
                    // the discriminator is deleted unless it is a primary key, already carries an
                    // unused name, or canDeleteColumn refuses.
                    if (attr == null
                            && !columnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                            && !isDiscriminator) {
                        if (!primaryKeys.contains(DbManager.convertDbIdentifierCase(project, columnName))
                                && !ddl.isUnusedName(columnName)
                                && ddl.canDeleteColumn(entity, columnName))
                            columnsToDelete.add(ddl.createColumnInfo(columnName, rs));
                    } else {
                        if (isDiscriminator) {
                            EntityAttribute discriminatorAttr = ddl.discriminatorAttribute(entity);
                            AbstractDdlGenerator.AlterColumnInfo alterColumn = ddl.generateAlterColumn(entity, discriminatorAttr, rs, columnName, isDiscriminator, isCompKeyAttr);
                            if (alterColumn != null) {
                                updates.append(alterColumn.code);
                                if (alterColumn.needDeleteColumn) {
                                    columnsToDelete.add(ddl.createColumnInfo(columnName, rs));
                                }
                            }
                        }
                        checkedAttrs.put(columnName, attr);
                    }
                }
            }
        }

        // A JOINED child whose single database primary key is not its configured primary key join
        // column gets a rename from the current key name to the configured one.
        if (entityInheritanceType == Entity.InheritanceType.JOINED
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())
                && primaryKeys.size() == 1
                && !primaryKeys.contains(
                DbManager.convertDbIdentifierCase(project, entity.getPrimaryKeyJoinColumnName()))) {
            constraintScripts.add(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.UPDATE,
                    ddl.generateRenameColumn(entity.getTable(), primaryKeys.iterator().next().toUpperCase(),
                            entity.getPrimaryKeyJoinColumnName())));
        }

        // Called twice with only the last flag differing, so both index kinds controlled by that
        // flag are checked.
        ddl.generateUpdateIndex(entity, metaData, schema, constraintScripts, false, false);
        ddl.generateUpdateIndex(entity, metaData, schema, constraintScripts, false, true);

        // Adds attributes with columns not yet matched; base-project attributes are not excluded
        // for ordinary entities, hence the empty list.
        checkForNewAttributes(actualAttributes, Collections.emptyList(), attrsToCreate, checkedAttrs);


        // With a JOINED relation to a persistent parent, inherited columns live in the parent's
        // table, so they are marked as present instead of being added here.
        Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);
        if (persistentParent != null
                && (EntityDesignHelper.getInheritanceType(persistentParent) == Entity.InheritanceType.JOINED
                || entityInheritanceType == Entity.InheritanceType.JOINED)) {
            for (EntityAttribute a : inheritedAttributes) {
                if (a.isEmbedded() || a.isTransient()) {
                    continue;
                }
                boolean entityWithColumn = !Strings.isNullOrEmpty(a.getColumn())
                        && (a.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE
                        || a.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE);
                if (!a.isClass() || entityWithColumn) {
                    checkedAttrs.put(a.getClearDbColumn(), a);
                }
            }
        } else {
            checkForNewAttributes(inheritedAttributes, Collections.emptyList(), attrsToCreate, checkedAttrs);
        }

        // Without a configured discriminator column name, "DTYPE" is used for both the existence
        // check and the added column.
        String actualDiscriminatorColumnName = StringUtils.isBlank(discriminatorColumnName) ? "DTYPE" : discriminatorColumnName;
        boolean discriminatorToCreate = discriminatorToCreate(entity, root, entityInheritanceType, checkedAttrs, actualDiscriminatorColumnName);

        String updateDtypeColumn = "";

        if (discriminatorToCreate) {
            attrsToCreate.put(actualDiscriminatorColumnName, ddl.discriminatorAttribute(entity));
            // Existing rows are filled with the discriminator value, or the entity name when none
            // is set, but only when a persistent child exists.
            if (EntityDesignHelper.existPersistentChild(entity, project)) {
                String dtypeValue = StringUtils.isNotBlank(entity.getDiscriminator()) ? entity.getDiscriminator() : entity.getName();
                updateDtypeColumn = ddl.generateUpdateScript(tableName, actualDiscriminatorColumnName, "'" + dtypeValue + "'",
                        true);
            }
        }

        // Embedded and composite-key columns absent from the table are queued for creation,
        // skipping unknown types and, for embedded ones, custom types without SQL.
        for (String column : embeddedAttributes.keySet()) {
            if (getAttributeByColumn(checkedAttrs, column) == null) {
                EntityAttribute embAttr = embeddedAttributes.get(column);
                if (!embAttr.isUnknownType() && !embAttr.isCustomTypeSqlLess()) {
                    attrsToCreate.put(column, embAttr);
                }
            }
        }


        for (String column : compKeyAttributes.keySet()) {
            if (getAttributeByColumn(checkedAttrs, column) == null) {
                EntityAttribute compAttr = compKeyAttributes.get(column);
                if (!compAttr.isUnknownType()) {
                    attrsToCreate.put(column, compAttr);
                }
            }
        }

        // Several composite-key columns can map to one association, so processedCompKeyAttrs
        // ensures one foreign key per association.
        List<EntityAttribute> processedCompKeyAttrs = new ArrayList<>();
        for (String column : attrsToCreate.keySet()) {
            EntityAttribute attr = attrsToCreate.get(column);
            boolean isCompKeyAttr = compKeyAttributes.containsKey(column);
            if (!embeddedAttributes.containsKey(column) && !isCompKeyAttr) {
                code.append(ddl.generateAddColumn(entity, attr)).append('\n');

                DdlGenerator.ConstraintScript script = ddl.generateConstraint(entity, attr, null);
                String index = null;
                String indexName = ddl.indexName(tableName, attr.getClearDbColumn().toUpperCase());
                if (!ddl.indexExists(indexName, tableName, metaData, schema)) {
                    ddl.removeExistingConstraint(indexName);
                    index = ddl.generateIndex(entity, attr, null);
                }
                if (!Strings.isNullOrEmpty(index) && script != null) {
                    constraintScripts.add(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.CREATE, script.getCode() + '\n' + index));
                } else if (script != null) {
                    constraintScripts.add(script);
                }
            } else {
                // A composite-key column is added from a copy whose mandatory state follows the
                // owning association; a mandatory one is also made unique, and the shared
                // attribute stays unmodified.
                if (isCompKeyAttr) {
                    EntityAttribute associationCompKeyAttr = ddl.getAssociationAttrByJoinColumnName(entity, column);
                    EntityAttribute copyAttrWithFixMandatoryState = new EntityAttribute().copyFrom(attr);
                    copyAttrWithFixMandatoryState.setMandatory(associationCompKeyAttr != null && associationCompKeyAttr.isMandatory());
                    if (copyAttrWithFixMandatoryState.isMandatory()) {
                        copyAttrWithFixMandatoryState.setUnique(true);
                    }
                    code.append(ddl.generateAddColumn(entity, copyAttrWithFixMandatoryState, column)).append('\n');
                } else {
                    code.append(ddl.generateAddColumn(entity, attr, column)).append('\n');
                }
                EntityAttribute associationAttr = attr;
                if (isCompKeyAttr) {
                    EntityAttribute currAssociationAttr = ddl.getAssociationAttrByJoinColumnName(entity, column);
                    if (currAssociationAttr != null) {
                        associationAttr = currAssociationAttr;
                    }
                }
                if (!processedCompKeyAttrs.contains(associationAttr)) {
                    if (ddl.isPersistenceClass(associationAttr) || attr.isEmbedded()) {
                        DdlGenerator.ConstraintScript foreignKeyConstraint = ddl.generateForeignKeyConstraint(entity, associationAttr, isCompKeyAttr ? null : column.toUpperCase(), true);
                        if (foreignKeyConstraint != null)
                            constraintScripts.add(foreignKeyConstraint);
                    }
                    processedCompKeyAttrs.add(associationAttr);
                }
            }
        }

        // Created with null code; fillDeleteColumnScript accumulates drop statements on it before
        // the final code is set.
        GeneratedScript generatedScript = new GeneratedScript(null);
        for (AbstractDdlGenerator.ColumnInfo info : columnsToDelete) {
            fillDeleteColumnScript(entity, tableName, code, constraintScripts, generatedScript, info);
        }

        // Alter statements are appended after deletions and additions, so they come last in the
        // script.
        code.append(updates);

        // The DTYPE fill runs as a constraint script tagged with UPDATE_DTYPE_SCRIPT so its file
        // name follows the UPDATE table action.
        if (StringUtils.isNotBlank(updateDtypeColumn)) {
            constraintScripts.add(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.UPDATE, updateDtypeColumn, UPDATE_DTYPE_SCRIPT));
        }
        generatedScript.setCode(code.toString());
        generatedScript.getConstraints().addAll(constraintScripts);
        return generatedScript;
    }

    /**
     * Renames a column to a unique unused name and records its real drop in the separate drop
     * script; when the column still exists it also relaxes NOT NULL and drops its indexes and
     * constraints; the statements are inserted at the start of code.
     */
    private void fillDeleteColumnScript(Entity entity, String tableName, StringBuilder code, List<DdlGenerator.ConstraintScript> constraintScripts, GeneratedScript generatedScript, AbstractDdlGenerator.ColumnInfo info) throws SQLException {
        if (!ddl.canDeleteColumn(entity, info.columnName))
            return;
        StringBuilder deleteCode = new StringBuilder();
        String columnName = info.columnName;
        // The unused name derives from the column name cleaned by convertColumnToClearValidColumn
        // and is made unique within the table.
        String unusedColumnName = ddl.createUniqueUnusedColumnName(tableName,
                EntityAttribute.convertColumnToClearValidColumn(columnName));
        String entityTable = entity.getTable();
        deleteCode.append(ddl.generateRenameColumn(entityTable, columnName, unusedColumnName));
        GeneratedScript dropColumnScript = ddl.generateDropColumn(tableName, unusedColumnName);
        // Drop statements accumulate across calls, so one drop script covers every deleted column
        // of the table.
        generatedScript.setDropScript(StringUtils.defaultString(generatedScript.getDropScript()) + dropColumnScript.getCode() + "\n");
        if (StringUtils.isNotBlank(columnName)) {
            if (ddl.columnExists(metaData, schema, tableName, columnName)) {
                // NOT NULL is relaxed on the renamed column, since the rename precedes it in
                // deleteCode.
                if (ddl.isColumnMandatory(metaData, schema, tableName, columnName)) {
                    deleteCode.append(ddl.generateAlterColumnMandatory(entityTable, unusedColumnName, info.typeAndParams, false)).append("\n");
                }
                // Indexes are dropped only when checkNotForeignKeyIndex returns false for the
                // table and this column.
                Collection<String> indexes = ddl.getDropColumnIndexNames(metaData, schema, tableName, columnName);
                indexes.stream().filter(indexName -> !ddl.checkNotForeignKeyIndex(metaData, schema, entityTable, Collections.singletonList(columnName))).forEach(indexName ->
                        deleteCode.append(ddl.generateDropIndex(entityTable, indexName)).append("\n"));
                Collection<String> constraints = ddl.getDropColumnConstraintNames(metaData, schema, tableName, columnName);
                // Constraint names are upper-cased for the run-wide duplicate check shared with
                // processDeleteTables.
                constraints.forEach(constraintName -> {
                    if (!existingDropConstraintName.contains(constraintName.toUpperCase())) {
                        deleteCode.append(ddl.getDropConstraintStatement(tableName, constraintName));
                        existingDropConstraintName.add(constraintName.toUpperCase());
                    }
                });
            }
        } else {
            constraintScripts.addAll(dropColumnScript.getConstraints());
        }
        // Each call inserts at position 0, so the statements of later deleted columns come before
        // earlier ones, and all of them precede the added columns.
        code.insert(0, deleteCode).append("\n");

    }

    /**
     * Looks up the map key that compareColumn equates with the given column, falling back to the
     * column itself when none matches.
     */
    @Nullable
    private EntityAttribute getAttributeByColumn(Map<String, EntityAttribute> attributes, String column) {
        String mapColumn = attributes.keySet().stream().filter(s -> EntityAttribute.compareColumn(s, column)).findFirst().orElse(column);
        return mapColumn == null ? null : attributes.get(mapColumn);
    }

    /**
     * Returns true when the model's delete rule for the reference differs from the database's; a
     * model DENY counts as equal to a null database rule, so a DENY attribute matches a key
     * reported with no rule.
     */
    private boolean isDeletePolicyChanged(Entity entity, EntityAttribute referenceAttribute, String tableName, String fkColumnName) throws SQLException {
        // delete rules are not compared for SQL Server drivers
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("com.microsoft.sqlserver:mssql-jdbc"))
            return false;
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("net.sourceforge.jtds"))
            return false;

        EntityAttribute.DeletePolicy attrDeletePolicy = EntityDesignHelper.getDeletePolicy(entity, referenceAttribute);
        EntityAttribute.DeletePolicy dbDeletePolicy = ddl.getImportedKeyDeletePolicy(metaData, schema, tableName, fkColumnName);

        if (attrDeletePolicy == EntityAttribute.DeletePolicy.DENY)
            attrDeletePolicy = null;

        return attrDeletePolicy != dbDeletePolicy;
    }

    /**
     * Builds the attribute list that shares this entity's table and widens the two maps in place
     * with attributes from mapped-superclass ancestors.
     */
    protected List<EntityAttribute> fillActualAttributes(Entity entity, Map<String, EntityAttribute> embeddedAttributes,
                                                         Map<String, EntityAttribute> compKeyAttributes) {
        List<EntityAttribute> actualAttributes = new ArrayList<>(entity.getAttributes());
        Entity parent = entity.getParent();
        // Walks up while the parent is a mapped superclass; a base mapped superclass contributes
        // attributes only to base entities, while its embedded and composite-key columns are
        // always merged.
        while (parent != null && parent.isMappedSuperclass()) {
            embeddedAttributes.putAll(ddl.entityDesignHelper.fetchEmbeddedAttributes(parent));
            compKeyAttributes.putAll(ddl.entityDesignHelper.fetchCompKeyAttributes(parent));
            // attributes of a base mapped superclass are taken only for base entities
            if (entity instanceof BaseEntity || !(parent instanceof BaseEntity)) {
                actualAttributes.addAll(parent.getAttributes());
            }
            parent = parent.getParent();
        }
        Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(entity);
        // A SINGLE_TABLE entity, or a hierarchy root without its own inheritance type, also owns
        // the columns of children that declare no inheritance type.
        if (entity.getInheritanceType() == Entity.InheritanceType.SINGLE_TABLE
                || (hierarchyRoot != null && hierarchyRoot.equals(entity) && entity.getInheritanceType() == null)) {
            List<Entity> childEntities = ddl.getChildEntitiesForHierarchyRoot(entity);
            for (Entity childEntity : childEntities) {
                if (childEntity.getInheritanceType() == null) {
                    actualAttributes.addAll(childEntity.getAttributes());
                }
            }
        }
        // Single-table descendants are added as well, so their columns are not taken for surplus
        // ones.
        List<Entity> singleTableHierarchyEntities = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity, false);
        for (Entity hierarchyEntity : singleTableHierarchyEntities) {
            actualAttributes.addAll(hierarchyEntity.getAttributes());
        }
        return actualAttributes;
    }

    /**
     * Depth-first walk collecting base entities from every base project whose parent is the given
     * entity and whose inheritance type is SINGLE_TABLE, then their descendants; project entities
     * are never included.
     */
    private List<Entity> getChildBaseEntitiesHierarchyWithSingleTableStrategy(Entity rootEntity) {
        List<Entity> hierarchyEntities = new ArrayList<>();

        for (BaseProject baseProject : project.allBaseProjects()) {
            for (Entity baseEntity : baseProject.getEntitiesOf("_MAIN_")) {
                if (EntityDesignHelper.getInheritanceType(baseEntity) == Entity.InheritanceType.SINGLE_TABLE &&
                        rootEntity.equals(baseEntity.getParent())
                        && baseEntity instanceof BaseEntity) {
                    hierarchyEntities.add(baseEntity);
                    hierarchyEntities.addAll(getChildBaseEntitiesHierarchyWithSingleTableStrategy(baseEntity));
                }
            }
        }
        return hierarchyEntities;
    }

    /**
     * Only computes deletions: columns of the root base table that match no attribute of the root
     * or its single-table base children and that columnsToDelete accepts.
     */
    protected GeneratedScript generateRootBaseEntityUpdateOnlyDropColumn(Entity rootBaseEntity) throws SQLException {
        List<AbstractDdlGenerator.ColumnInfo> columnsToDelete = new ArrayList<>();
        Map<String, EntityAttribute> embeddedAttributes = ddl.entityDesignHelper.fetchEmbeddedAttributes(rootBaseEntity);
        List<EntityAttribute> actualAttributes = new ArrayList<>(rootBaseEntity.getAllAttributes());
        List<Entity> children = getChildBaseEntitiesHierarchyWithSingleTableStrategy(rootBaseEntity);
        for (Entity entity : children) {
            actualAttributes.addAll(entity.getAttributes());
        }
        String tableName = rootBaseEntity.getTable();
        StringBuilder code = new StringBuilder();
        try (ResultSet rs = metaData.getColumns(null, schema, DbManager.convertDbIdentifierCase(project, tableName), "%")) {
            while (rs.next()) {
                String columnName = Strings.nullToEmpty(rs.getString("COLUMN_NAME"));
                EntityAttribute attr = ddl.getAttributeByColumn(null, columnName, actualAttributes);
                if (attr == null) {
                    attr = embeddedAttributes.get(columnName);
                }
                // Columns already carrying an unused name are not renamed again.
                if (!ddl.isUnusedName(columnName) && columnsToDelete(rootBaseEntity, children, columnName, attr)) {
                    columnsToDelete.add(ddl.createColumnInfo(columnName, rs));
                }
            }
        }

        List<DdlGenerator.ConstraintScript> constraintScripts = new ArrayList<>();

        // Starts with empty code, so the result is non-null even when nothing is deleted.
        GeneratedScript generatedScript = new GeneratedScript("");

        for (AbstractDdlGenerator.ColumnInfo column : columnsToDelete) {
            fillDeleteColumnScript(rootBaseEntity, tableName, code, constraintScripts, generatedScript, column);
        }
        generatedScript.setCode(code.toString());
        generatedScript.getConstraints().addAll(constraintScripts);
        return generatedScript;
    }

    /**
     * Diffs a root base table that also stores project children: columns of project children are
     * altered or added, base-project columns are left alone, unknown columns are deleted, and a
     * DTYPE column may be added; returns zero, one or two scripts.
     */
    protected List<GeneratedScript> generateRootBaseEntityUpdate(Entity rootBaseEntity, List<Entity> childEntities) throws SQLException {
        String tableName = rootBaseEntity.getTable();
        StringBuilder code = new StringBuilder();
        List<DdlGenerator.ConstraintScript> constraintScripts = new ArrayList<>();

        StringBuilder updates = new StringBuilder();
        List<AbstractDdlGenerator.ColumnInfo> columnsToDelete = new ArrayList<>();

        Map<String, EntityAttribute> attrsToCreate = new EntityDesignHelper.CaseInsensitiveMap();
        Map<String, EntityAttribute> checkedAttrs = new EntityDesignHelper.CaseInsensitiveMap();
        Map<String, EntityAttribute> embeddedAttributes = ddl.entityDesignHelper.fetchEmbeddedAttributes(rootBaseEntity);

        // actualAttributes covers every column owner; baseProjectAttributes covers the root and
        // base-project children, whose columns this method must not alter or add.
        List<EntityAttribute> actualAttributes = new ArrayList<>(rootBaseEntity.getAttributes());
        List<EntityAttribute> baseProjectAttributes = new ArrayList<>(rootBaseEntity.getAttributes());
        List<Entity> childProjectEntities = new ArrayList<>();

        for (Entity childEntity : childEntities) {
            actualAttributes.addAll(childEntity.getAttributes());
            // A child counts as a project entity by membership in project.getEntities().
            if (!project.getEntities().contains(childEntity)) {
                baseProjectAttributes.addAll(childEntity.getAttributes());
            } else {
                childProjectEntities.add(childEntity);
            }
            embeddedAttributes.putAll(ddl.entityDesignHelper.fetchEmbeddedAttributes(childEntity));
        }
        List<EntityAttribute> inheritedAttributes = rootBaseEntity.getInheritedAttributes();
        // The table name is converted to identifier case for the metadata query, as in
        // generateEntityUpdate.
        try (ResultSet rs = metaData.getColumns(null, schema, DbManager.convertDbIdentifierCase(project, tableName), "%")) {
            while (rs.next()) {
                String columnName = Strings.nullToEmpty(rs.getString("COLUMN_NAME"));
                EntityAttribute attr = ddl.getAttributeByColumn(null, columnName, actualAttributes);
                if (attr == null) {
                    attr = embeddedAttributes.get(columnName);
                }
                if (attr != null) {
                    // Alter and foreign key checks run only for attributes of project children;
                    // every matched column is still marked as present.
                    if (!baseProjectAttributes.contains(attr)) {
                        AbstractDdlGenerator.AlterColumnInfo alterColumn = ddl.generateAlterColumn(rootBaseEntity, attr, rs, columnName, false, false);
                        if (alterColumn != null) {
                            updates.append(alterColumn.code);
                            if (alterColumn.needDeleteColumn) {
                                columnsToDelete.add(ddl.createColumnInfo(columnName, rs));
                            }
                        }
                        if (attr.getType() instanceof Entity) {
                            if (!ddl.isForeignKey(metaData, schema, tableName, attr, columnName)) {
                                DdlGenerator.ConstraintScript script = ddl.generateConstraint(rootBaseEntity, attr, columnName);

                                String index = null;
                                String indexName = ddl.indexName(tableName, columnName.toUpperCase());
                                if (!ddl.indexExists(indexName, tableName, metaData, schema)) {
                                    ddl.removeExistingConstraint(indexName);
                                    index = ddl.generateIndex(rootBaseEntity, attr, columnName);
                                }

                                if (script != null && ddl.canDeleteColumn(null, columnName)) {
                                    String constrainNameRelateColumn = ddl.getImportedKeyName(metaData, schema, tableName, columnName);
                                    if (constrainNameRelateColumn != null) {
                                        columnsToDelete.add(ddl.createColumnInfo(columnName, rs));
                                        code.append(ddl.generateAddColumn(rootBaseEntity, attr, columnName)).append('\n');
                                        if (project.getMainDbProperties().getType() != DbType.HSQL) {
                                            index = ddl.generateIndex(rootBaseEntity, attr, columnName);
                                        }
                                    }
                                    if (!Strings.isNullOrEmpty(index)) {
                                        constraintScripts.add(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.CREATE, script.getCode() + '\n' + index));
                                    } else {
                                        constraintScripts.add(script);
                                    }
                                }
                            } else if (isDeletePolicyChanged(rootBaseEntity, attr, tableName, columnName)) {
                                String fkConstrainName = ddl.getImportedKeyName(metaData, schema, tableName, columnName);
                                String dropFkScript = ddl.getDropConstraintStatement(tableName, fkConstrainName);
                                constraintScripts.add(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP, dropFkScript));
                                DdlGenerator.ConstraintScript generateFkScript = ddl.generateConstraint(rootBaseEntity, attr, columnName);
                                constraintScripts.add(generateFkScript);
                            }
                        }
                    }
                    checkedAttrs.put(columnName, attr);

                } else {
                    // Unmatched columns may belong to inherited attributes, or be the primary key
                    // join column or discriminator, as decided by checkedAttr; other columns are
                    // deleted unless they already have an unused name.
                    attr = ddl.getAttributeByColumn(null, columnName, inheritedAttributes);
                    if (checkedAttr(rootBaseEntity, childEntities, columnName, attr)) {
                        checkedAttrs.put(columnName, attr);
                    } else if (!ddl.isUnusedName(columnName)) {
                        columnsToDelete.add(ddl.createColumnInfo(columnName, rs));
                    }
                }
            }
        }

        // Base-project attributes are excluded here, so only missing project-child columns are
        // added.
        checkForNewAttributes(actualAttributes, baseProjectAttributes, attrsToCreate, checkedAttrs);

        String updateDtypeColumn = "";
        // On the newer platform a JOINED or SINGLE_TABLE root gets a DTYPE column when
        // defaultDiscriminatorToCreate allows it and the table lacks one.
        if (platform_6_0_plus) {
            Entity.InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(rootBaseEntity);
            if ((inheritanceType == Entity.InheritanceType.JOINED || inheritanceType == Entity.InheritanceType.SINGLE_TABLE)
                    && EntityDesignHelper.defaultDiscriminatorToCreate(rootBaseEntity, ddl.project)
                    && !checkedAttrs.containsKey("DTYPE")) {
                attrsToCreate.put("DTYPE", ddl.discriminatorAttribute(rootBaseEntity));
                // Rows are filled with a DTYPE value only when project children exist; the value
                // comes from getReplacedEntity when it returns one, else from the root, using the
                // discriminator or, when blank, the entity name.
                if (!childProjectEntities.isEmpty()) {
                    Entity replacedEntity = ddl.getReplacedEntity(childProjectEntities);
                    String dtypeValue;
                    if (replacedEntity != null) {
                        dtypeValue = StringUtils.isNotBlank(replacedEntity.getDiscriminator()) ? replacedEntity.getDiscriminator() : replacedEntity.getName();
                    } else {
                        dtypeValue = StringUtils.isNotBlank(rootBaseEntity.getDiscriminator()) ? rootBaseEntity.getDiscriminator() : rootBaseEntity.getName();
                    }
                    updateDtypeColumn = ddl.generateUpdateScript(tableName, "DTYPE", "'" + dtypeValue + "'", true);
                }
            }
        }

        // Embedded columns missing from the table are queued; unlike generateEntityUpdate, unknown
        // and SQL-less types are not filtered out here.
        for (String column : embeddedAttributes.keySet()) {
            if (!checkedAttrs.containsKey(column)) {
                attrsToCreate.put(column, embeddedAttributes.get(column));
            }
        }

        for (String column : attrsToCreate.keySet()) {
            EntityAttribute attr = attrsToCreate.get(column);
            if (!embeddedAttributes.containsKey(column)) {
                code.append(ddl.generateAddColumn(rootBaseEntity, attr)).append('\n');
                DdlGenerator.ConstraintScript script = ddl.generateConstraint(rootBaseEntity, attr, null);
                String index = null;
                String indexName = ddl.indexName(tableName, attr.getClearDbColumn().replace(" ", "").toUpperCase());
                if (!ddl.indexExists(indexName, tableName, metaData, schema)) {
                    ddl.removeExistingConstraint(indexName);
                    index = ddl.generateIndex(rootBaseEntity, attr, null);
                }
                if (!Strings.isNullOrEmpty(index) && script != null) {
                    constraintScripts.add(new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.CREATE, script.getCode() + '\n' + index));
                } else if (script != null) {
                    constraintScripts.add(script);
                }
            } else {
                code.append(ddl.generateAddColumn(rootBaseEntity, attr, column)).append('\n');
                // Embedded reference columns get a foreign key built from the table, the column
                // and the referenced entity with the root's delete policy.
                if (ddl.isPersistenceClass(attr)) {
                    Entity referencedEntity = (Entity) attr.getType();
                    EntityAttribute.DeletePolicy deletePolicy = EntityDesignHelper.getDeletePolicy(rootBaseEntity, attr);
                    constraintScripts.add(ddl.generateForeignKeyConstraint(rootBaseEntity.getTable(), column.toUpperCase(), referencedEntity, true, deletePolicy));
                }
            }
        }

        ddl.generateUpdateIndex(rootBaseEntity, metaData, schema, constraintScripts, false, false);
        ddl.generateUpdateIndex(rootBaseEntity, metaData, schema, constraintScripts, false, true);

        // Null code is replaced below only when there is something to emit.
        GeneratedScript generatedScript = new GeneratedScript(null);

        for (AbstractDdlGenerator.ColumnInfo info : columnsToDelete) {
            fillDeleteColumnScript(rootBaseEntity, tableName, code, constraintScripts, generatedScript, info);
        }
        code.append(updates);
        // The main script is included only when code, constraints or a drop script exist; the
        // DTYPE fill becomes a separate second script with no constraints.
        List<GeneratedScript> result = new ArrayList<>();
        if (StringUtils.isNotBlank(code.toString()) || !constraintScripts.isEmpty() || StringUtils.isNotBlank(generatedScript.getDropScript())) {
            generatedScript.setCode(code.toString());
            generatedScript.getConstraints().addAll(constraintScripts);
            result.add(generatedScript);
        }
        if (StringUtils.isNotBlank(updateDtypeColumn)) {
            result.add(new GeneratedScript(updateDtypeColumn, Collections.emptyList()));
        }
        return result;
    }


    /**
     * Checks the two columns of an existing join table: missing ones are added with foreign keys,
     * present ones keep theirs unless the referenced table is absent, any other deletable column
     * is dropped, and the primary key is rebuilt when a column was added.
     */
    protected GeneratedScript generateJoinTableUpdate(Entity entity, EntityAttribute attribute) throws SQLException {
        JoinTable joinTable = attribute.getJoinTable();
        String tableName = joinTable.getName();
        StringBuilder code = new StringBuilder();
        List<DdlGenerator.ConstraintScript> constraintScripts = new ArrayList<>();

        boolean tableChanged = false;
        List<String> checkedColumns = new ArrayList<>();
        List<String> newColumns = new ArrayList<>();
        List<String> existingColumns = new ArrayList<>();
        // All current column names are read first so both join columns and the surplus check use
        // the same snapshot.
        try (ResultSet columns = metaData.getColumns(null, schema, DbManager.convertDbIdentifierCase(project, tableName), "%")) {
            while (columns.next()) {
                existingColumns.add(Strings.nullToEmpty(columns.getString("COLUMN_NAME")));
            }
        }

        // Quotes are trimmed so the name compares with database names.
        String column = EntityAttribute.trimEscapeQuotes(joinTable.getJoinColumn().getName(), false);

        String tableNameForEntity = EntityDesignHelper.getTableName(entity);
        // A missing join column takes the type of the entity's primary key attribute, or UUID when
        // the entity has no id attribute.
        if (!containsColumn(existingColumns, column)) {
            Datatype joinColumnType = Datatypes.BasicDatatype.UUID;
            EntityAttribute entityIdAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
            if (entityIdAttr != null) {
                joinColumnType = ddl.getPrimaryKeyAttribute(entityIdAttr).getType();
            }
            code.append(ddl.generateAddColumn(tableName, column, joinColumnType, true)).append('\n');
            newColumns.add(column);
            constraintScripts.add(ddl.generateForeignKeyConstraint(tableName, column, entity, true, null));
            tableChanged = true;
        } else {
            checkedColumns.add(column);
            // When the entity's own table does not exist in the database, a foreign key is still
            // emitted for the existing join column.
            if (!ddl.tableExists(metaData, schema, tableNameForEntity)) {
                constraintScripts.add(ddl.generateForeignKeyConstraint(tableName, column, entity, true, null));
            }
        }

        column = EntityAttribute.trimEscapeQuotes(joinTable.getInverseJoinColumn().getName(), false);

        String tableNameForAttr = ddl.getAttributeTable(attribute);
        // Same handling for the inverse join column, with types and foreign keys taken from the
        // attribute's target entity.
        if (!containsColumn(existingColumns, column)) {
            Datatype inverseJoinColumnType = ddl.getPrimaryKeyAttribute(attribute).getType();
            code.append(ddl.generateAddColumn(tableName, column, inverseJoinColumnType, true)).append('\n');
            newColumns.add(column);
            constraintScripts.add(ddl.generateForeignKeyConstraint(tableName, column, (Entity) attribute.getType(), true, null));
            tableChanged = true;
        } else {
            checkedColumns.add(column);
            if (!ddl.tableExists(metaData, schema, tableNameForAttr)) {
                constraintScripts.add(ddl.generateForeignKeyConstraint(tableName, column, (Entity) attribute.getType(), true, null));
            }
        }

        // Any column that is neither join column and passes canDeleteColumn is dropped, together
        // with the constraints its drop script carries.
        for (String existingColumn : existingColumns) {
            if (!containsColumn(newColumns, existingColumn)
                    && !containsColumn(checkedColumns, existingColumn)
                    && ddl.canDeleteColumn(entity, existingColumn)) {
                String columnForDropScript = ddl.wrapColumnInQuotesIfNeeded(existingColumn);
                GeneratedScript dropColumn = ddl.generateDropColumn(tableName, columnForDropScript);
                code.append(dropColumn.getCode()).append('\n');
                constraintScripts.addAll(dropColumn.getConstraints());
            }
        }

        // The key is built over both join columns, present and new, so after an added column the
        // key covers the pair again.
        if (tableChanged) {
            checkedColumns.addAll(newColumns);
            constraintScripts.add(ddl.generatePrimaryKeyConstraint(tableName, checkedColumns));
        }

        return new GeneratedScript(code.toString(), constraintScripts);
    }

    /**
     * Case-insensitive match, retried with escape quotes trimmed on both sides, so a quoted name
     * matches the same name without quotes.
     */
    private boolean containsColumn(Collection<String> columns, String targetColumn) {
        for (String column : columns) {
            if (StringUtils.equalsIgnoreCase(column, targetColumn) ||
                    StringUtils.equalsIgnoreCase(EntityAttribute.trimEscapeQuotes(column, true),
                            EntityAttribute.trimEscapeQuotes(targetColumn, true))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Queues attributes whose columns are not yet in the table: skips those without a column,
     * to-many class references, columns or attributes already matched, base-project attributes,
     * embedded attributes, unknown types and custom types without SQL; keys use
     * getDdlManipulationColumn.
     */
    protected void checkForNewAttributes(List<EntityAttribute> attributes, List<EntityAttribute> baseProjectAttributes, Map<String, EntityAttribute> attrsToCreate, Map<String, EntityAttribute> checkedAttrs) {
        for (EntityAttribute attr : attributes) {
            if (Strings.isNullOrEmpty(attr.getColumn())) {
                continue;
            }
            if (attr.isClass() && (attr.getCardinality() != null && attr.getCardinality().isMany())) {
                continue;
            }
            // The column check uses the cleaned column name, while the value check catches
            // attributes matched under a different column name.
            if ((checkedAttrs.containsKey(attr.getClearDbColumn())
                    || checkedAttrs.containsValue(attr)
                    || baseProjectAttributes.contains(attr)
                    || (attr.isEmbedded()
                    || attr.isUnknownType()
                    || attr.isCustomTypeSqlLess()))) {
                continue;
            }

            attrsToCreate.put(attr.getDdlManipulationColumn(), attr);
        }
    }

    /**
     * True when the entity is the hierarchy root, its inheritance calls for a discriminator under
     * the active platform rules, and the table has no column of that name yet.
     */
    private boolean discriminatorToCreate(Entity entity, Entity root, Entity.InheritanceType entityInheritanceType, Map<String, EntityAttribute> checkedAttrs, String discriminatorColumnName) {
        if (platform_6_0_plus) {
            return root == entity
                    && (entityInheritanceType == Entity.InheritanceType.JOINED
                    || (entityInheritanceType == Entity.InheritanceType.SINGLE_TABLE
                    && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                    || EntityDesignHelper.existPersistentChild(entity, ddl.project))))
                    && !checkedAttrs.containsKey(discriminatorColumnName);
        } else {
            return root == entity
                    && (root.getInheritanceType() == Entity.InheritanceType.JOINED || root.getInheritanceType() == Entity.InheritanceType.SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName())
                    && !checkedAttrs.containsKey(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Same platform rules as discriminatorToCreate without the column check; used to keep an
     * existing DTYPE column from being deleted.
     */
    private boolean mustHaveDiscriminator(Entity entity, Entity root, Entity.InheritanceType entityInheritanceType) {
        if (platform_6_0_plus) {
            return root == entity
                    && (entityInheritanceType == Entity.InheritanceType.JOINED
                    || (entityInheritanceType == Entity.InheritanceType.SINGLE_TABLE
                    && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                    || EntityDesignHelper.existPersistentChild(entity, ddl.project))));
        } else {
            return root == entity
                    && (root.getInheritanceType() == Entity.InheritanceType.JOINED || root.getInheritanceType() == Entity.InheritanceType.SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Decides whether an unmatched column of a root base table is dropped; canDeleteColumn is
     * checked first and a refusal always keeps the column.
     */
    private boolean columnsToDelete(Entity rootBaseEntity, List<Entity> children, String columnName, EntityAttribute attr) {
        if (!ddl.canDeleteColumn(rootBaseEntity, columnName)) {
            return false;
        }
        String discriminatorColumnName = rootBaseEntity.getDiscriminatorColumnName();
        if (platform_6_0_plus) {
            // Example on the newer platform: DTYPE with no discriminator name and one child is
            // kept; the same column with no children, or with a discriminator name set, is
            // dropped.
            return attr == null
                    && !columnName.equalsIgnoreCase(rootBaseEntity.getPrimaryKeyJoinColumnName())
                    && !columnName.equalsIgnoreCase(discriminatorColumnName)
                    && (!"DTYPE".equalsIgnoreCase(columnName) || !StringUtils.isBlank(discriminatorColumnName) || children.size() == 0);
        } else {
            return attr == null
                    && !columnName.equalsIgnoreCase(rootBaseEntity.getPrimaryKeyJoinColumnName())
                    && !columnName.equalsIgnoreCase(rootBaseEntity.getDiscriminatorColumnName());
        }
    }

    /**
     * Counterpart of columnsToDelete for generateRootBaseEntityUpdate: true when the column is
     * matched by an attribute, is the primary key join column or discriminator, or on the newer
     * platform is DTYPE with no discriminator name and at least one child.
     */
    private boolean checkedAttr(Entity rootBaseEntity, List<Entity> childEntities, String columnName, EntityAttribute attr) {
        String discriminatorColumnName = rootBaseEntity.getDiscriminatorColumnName();
        if (platform_6_0_plus) {
            return attr != null
                    || columnName.equalsIgnoreCase(rootBaseEntity.getPrimaryKeyJoinColumnName())
                    || columnName.equalsIgnoreCase(discriminatorColumnName)
                    || ("DTYPE".equalsIgnoreCase(columnName) && StringUtils.isBlank(discriminatorColumnName) && !childEntities.isEmpty());
        } else {
            return attr != null
                    || columnName.equalsIgnoreCase(rootBaseEntity.getPrimaryKeyJoinColumnName())
                    || columnName.equalsIgnoreCase(rootBaseEntity.getDiscriminatorColumnName());
        }
    }

    private String addMajorPrefix(boolean add, String scriptName) {
        return (add ? "001-" : "") + scriptName;
    }

    /**
     * Maps an action and whether the script is a constraint script to the type segment used in
     * script names.
     */
    String getScriptPrefix(DdlGenerator.ScriptAction action, boolean constraints) {
        switch (action) {
            case DROP:
                return constraints ? "1" : "2";
            case CREATE:
                return constraints ? "2" : "1";
            case UPDATE:
                // Constraint updates are named like constraint drops, and a warning is logged each
                // time this case is reached.
                if (constraints) {
                    log.warn("Updating constraints is not supported");
                    return "1";
                } else {
                    return "2";
                }
            default:
                throw new IllegalStateException("Unsupported script type");
        }
    }

    /**
     * Appends a two-digit counter before the extension until the name is unused; example:
     * "abc.sql" with "abc01.sql" taken gives "abc02.sql", and a name without a dot throws.
     */
    protected String generateScriptName(String updateName, Collection<String> existingScripts) {
        int idx = updateName.lastIndexOf('.');
        if (idx == -1) {
            throw new RuntimeException("DB script name must have a .sql extension");
        }
        int suffix = 1;
        String newName;
        // The counter starts at 01, so even the first free variant differs from the name that
        // collided.
        do {
            newName = updateName.substring(0, idx) + String.format("%02d", suffix) + updateName.substring(idx);
            suffix++;
        } while (existingScripts.contains(newName));
        return newName;
    }

    /**
     * Builder for script names bound to one table and action; the optional setters change the type
     * segment and base marker, and generate() both returns a free name and reserves it.
     */
    private class ScriptNameGenerator {
        private String tableName;
        private DdlGenerator.ScriptAction action;
        private Collection<String> existingScripts;
        private DdlGenerator.ConstraintScript script;
        private String scriptPrefix;
        private boolean isBaseScript;

        public ScriptNameGenerator(String tableName, DdlGenerator.ScriptAction action, Collection<String> existingScripts) {
            this.tableName = tableName;
            this.action = action;
            this.existingScripts = existingScripts;
        }

        public ScriptNameGenerator setScript(DdlGenerator.ConstraintScript script) {
            this.script = script;
            return this;
        }

        public ScriptNameGenerator setScriptPrefix(String scriptPrefix) {
            this.scriptPrefix = scriptPrefix;
            return this;
        }

        public ScriptNameGenerator setBaseScript(boolean baseScript) {
            isBaseScript = baseScript;
            return this;
        }

        /**
         * Type segment precedence: an explicit prefix, then the set constraint script's action,
         * then the builder's own action as a table script.
         */
        public String generate() {
            String type;
            if (StringUtils.isNotBlank(scriptPrefix)) {
                type = scriptPrefix;
            } else if (script != null) {
                type = getScriptPrefix(script.getAction(), true);
            } else {
                type = getScriptPrefix(action, false);
            }

            // Name layout: optional "001-", the date prefix for the run date, "-", type, "-", the
            // action name, the short table name in upper camel case, ".sql"; example:
            // "customer_order" becomes "CustomerOrder".
            String updateName = (isBaseScript ? "001-" : "")
                    + AbstractDdlGenerator.getUpdateScriptDatePrefix(project, currentDate) + "-" + type + "-"
                    + action.getName() + CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, tableName) + ".sql";
            // Collision with a name already in the set falls back to generateScriptName, which
            // adds a numeric suffix before the extension.
            if (existingScripts.contains(updateName)) {
                updateName = generateScriptName(updateName, existingScripts);
            }
            // Reserving the name here keeps later generators in this run from producing it again.
            existingScripts.add(updateName);
            return updateName;
        }
    }
}
