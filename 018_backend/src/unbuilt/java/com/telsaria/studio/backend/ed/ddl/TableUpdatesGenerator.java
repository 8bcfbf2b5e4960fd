/*
 * Compares the entity model with the live database schema, read through JDBC metadata, and
 * produces named SQL update scripts together with refreshed init scripts. processing() first sorts
 * database tables into four groups: tables of existing entities, existing join tables, tables to
 * drop, and model tables still missing. It then loads or generates the 10/20 init scripts and the
 * per-base-project init and constraint scripts. Next it emits drop, create and alter scripts in
 * that order, adding them to updates and updatesConstraints and editing the init script buffers
 * one table block at a time. fillUpdates then merges the constraints after the plain updates,
 * post-processes them and adds the init scripts, so getUpdates is meaningful only after
 * processing() has run.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator.ColumnInfo;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ConstraintScript;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.JoinTableAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.intellij.openapi.project.Project;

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
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableUpdatesGenerator {

    /**
     * Constraint name that marks the discriminator value backfill built in generateEntityUpdate;
     * processEntityUpdates recognises it and names that script without passing it to setScript.
     */
    private static final String UPDATE_DTYPE_SCRIPT = "updateDtypeScript";

    /**
     * Suffix placed before the .sql extension by generateDropScriptName to name the deferred drop
     * script that belongs to an update script.
     */
    public static final String DROP_SCRIPT_POSTFIX = "_DropScript";

    protected Logger log = LoggerFactory.getLogger(TableUpdatesGenerator.class);

    private final StudioProject studioProject;

    private final ProjectState projectConfigState;

    protected AbstractDdlGenerator ddl;

    Project project;

    /**
     * JDBC metadata of the main database; every table, column, key and index check in this class
     * reads through it.
     */
    private final DatabaseMetaData metaData;

    /**
     * Default schema of the project's main database; all metadata queries are limited to it.
     */
    private final  String schema;

    private final String projectPrefix;
    private final int projectPrefixLength;

    /**
     * Model entities whose table was found in the database by fillCheckedEntities; processing
     * copies them into processEntityUpdates, and fillNewEntities excludes them.
     */
    private List<Entity> checkedEntities = new ArrayList<>();

    /**
     * Join table attributes whose table already exists; processJoinTableUpdates diffs their
     * columns, and fillNewJoinTables treats every other join table as new.
     */
    private List<JoinTableAttribute> checkedJoinTableAttributes = new ArrayList<>();

    /**
     * Database table names that match no entity or join table, pass the prefix check and are not
     * unused names; processDeleteTables emits a drop for each.
     */
    private Set<String> tablesToDelete = new HashSet<>();

    /**
     * Model entities with no table in the database; processNewTables writes a create script for
     * each.
     */
    private List<Entity> newEntities = new ArrayList<>();

    /**
     * Model join tables with no table in the database; processNewJoinTables writes a create script
     * for each.
     */
    private List<JoinTableAttribute> newJoinTables = new ArrayList<>();

    /**
     * Script names that must not be reused: stored update files, applied updates, excluded scripts
     * for the main database type and manual scripts. Rebuilt at the start of processing and handed
     * to every ScriptNameGenerator.
     */
    private Set<String> existingScriptNames = new HashSet<>();

    /**
     * True while 10.create-db.sql came from disk. Set to false when that script had to be
     * generated from scratch, which stops every later step from editing initScript and stops
     * fillUpdates from pruning it.
     */
    private boolean doUpdateInitScript = true;

    private boolean doUpdateInitConstraints = true;

    /**
     * Text of 10.create-db.sql, edited in place. processing assigns it, so every method that
     * touches it must run after that point.
     */
    private StringBuilder initScript;

    /**
     * Text of 20.create-db.sql, edited like initScript and guarded by doUpdateInitConstraints.
     */
    private StringBuilder initConstraints;

    /**
     * Per base project name, whether its base init script may be edited. Seeded from
     * isGenerateDdlScripts and switched to false when the script was generated in this run; a
     * missing key reads as false through extractBooleanValue.
     */
    private Map<String, Boolean> doUpdateInitBaseScripts = new HashMap<>();

    private Map<String, Boolean> doUpdateInitBaseConstraints = new HashMap<>();

    /**
     * Base init scripts keyed by file name, not by project name. getInitBaseScript adds an empty
     * builder on demand, so edits land in this map and fillUpdates can emit them.
     */
    private Map<String, StringBuilder> initBaseScripts = new HashMap<>();

    /**
     * Base constraint scripts keyed by file name, filled and extended in the same way as
     * initBaseScripts.
     */
    private Map<String, StringBuilder> initBaseConstraints = new HashMap<>();

    /**
     * All generated scripts keyed by file name. The LinkedHashMap keeps insertion order, so
     * scripts appear in the order the steps added them: drops, creates, then alters, followed by
     * constraint scripts and the init scripts.
     */
    private Map<String, String> updates = new LinkedHashMap<>();

    /**
     * Constraint and index scripts, kept apart so fillUpdates can place them after every plain
     * update script.
     */
    private Map<String, String> updatesConstraints = new LinkedHashMap<>();

    final Date currentDate;

    /**
     * Upper-cased names of constraints already given a drop statement in this run.
     * processDeleteTables and fillDeleteColumnScript share it, so a foreign key touched by both a
     * dropped table and a dropped column is dropped once.
     */
    private Set<String> existingDropConstraintName = new HashSet<>();

    /**
     * Takes project, studio project and generator settings from the given generator; the
     * constructor only reads settings, and no database work happens until processing().
     */
    public TableUpdatesGenerator(DatabaseMetaData metaData, AbstractDdlGenerator ddl) {
        this.metaData = metaData;
        this.ddl = ddl;
        this.project = ddl.project;
        this.studioProject = ddl.studioProject;
        this.projectConfigState = PluginProjectConfig.getInstance(project).getState();
        this.schema = DbManager.getDefaultSchema(studioProject);
        // Namespace in lower case plus an underscore. For example, namespace Shop gives shop_ with
        // length 5; extractTableShort strips this prefix from table names.
        this.projectPrefix = studioProject.getNamespace().toLowerCase() + '_';
        this.projectPrefixLength = projectPrefix.length();
        currentDate = Calendar.getInstance().getTime();
    }


    /**
     * Runs the whole comparison. It appends to checkedEntities, tablesToDelete, newEntities and
     * the join table lists without clearing them first, so one instance serves one run.
     */
    public void processing() {

        // Join tables declared by the model, keyed by lower-case name; fillCheckedEntities looks
        // them up with tableName.toLowerCase().
        Map<String, JoinTableAttribute> existingJoinTables = ddl.getJoinTables();
        // Must run first: fillNewEntities and fillNewJoinTables treat anything not marked as
        // existing here as new.
        fillCheckedEntities(existingJoinTables);
        fillNewEntities();
        fillNewJoinTables(existingJoinTables);

        // Cleared so the set covers only drops emitted in this run.
        existingDropConstraintName.clear();
        // names of already existing, applied, excluded and manual scripts
        existingScriptNames = new HashSet<>(ddl.ddlLoader.getExistingUpdatesFilenames());
        existingScriptNames.addAll(ddl.dbManager.getAppliedUpdates());
        existingScriptNames.addAll(ddl.projectConfigState.getExcludeScripts(studioProject.getMainDbProperties().getType().getId()).keySet());
        existingScriptNames.addAll(ddl.ddlLoader.getExistingManualScripts().keySet());
        // Every base project starts with its generateDdlScripts flag for both init and constraint
        // scripts; the generation loops below may turn individual entries off.
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            boolean generateDdlScripts = studioProject.isGenerateDdlScripts(baseProject);
            doUpdateInitBaseScripts.put(baseProject.getName(), generateDdlScripts);
            doUpdateInitBaseConstraints.put(baseProject.getName(), generateDdlScripts);
        }


        // Loads the stored main init script. When it is missing or blank, the whole init DDL is
        // generated instead and the flag is turned off, so later steps leave that fresh text
        // untouched.
        String existingInitScript = ddl.ddlLoader.getInitScript("10.create-db.sql", false);
        // A null result from the loader is treated as empty text.
        initScript = new StringBuilder(existingInitScript != null ? existingInitScript : "");
        if (StringUtils.isBlank(initScript.toString())) {
            initScript.append(ddl.generateInitDdl());
            doUpdateInitScript = false;
        }

        initBaseScripts.clear();
        // Only stored 01 base init files whose base name belongs to a base project needing DB
        // scripts are kept; files for other base projects are not carried into the output.
        for (Map.Entry<String, String> entry : ddl.ddlLoader.getBaseInitScripts("01").entrySet()) {
            String baseName = DdlLoader.getBaseName(entry.getKey());
            if (studioProject.allBaseProjectsNeededGenerateDbScripts().stream().anyMatch(baseProject -> baseProject.getName().equals(baseName))) {
                initBaseScripts.put(entry.getKey(), new StringBuilder(entry.getValue()));
            }
        }
        // For each such base project with no usable stored script, a new one is generated. If
        // generation yields blank text, no entry is added and the flag stays as seeded.
        for (BaseProject baseProject : studioProject.allBaseProjectsNeededGenerateDbScripts()) {
            String baseName = baseProject.getName();
            String fileName = DdlLoader.getBaseInitFileName(baseName);
            StringBuilder script = initBaseScripts.get(fileName);
            if (script == null || StringUtils.isBlank(script.toString())) {
                String noCommitedScript = ddl.generateBaseInitDdl(baseProject);
                if (StringUtils.isNotBlank(noCommitedScript)) {
                    initBaseScripts.put(fileName, new StringBuilder(noCommitedScript));
                    doUpdateInitBaseScripts.put(baseName, false);
                }
            }
        }

        // The constraints init script 20.create-db.sql and the 02 base constraint files are
        // handled the same way as the init scripts above.
        String createdConstraintsScript = ddl.ddlLoader.getInitScript("20.create-db.sql", false);
        initConstraints = new StringBuilder(createdConstraintsScript != null ? createdConstraintsScript : "");
        if (StringUtils.isBlank(initConstraints.toString())) {
            initConstraints.append(ddl.generateInitConstraints());
            doUpdateInitConstraints = false;
        }
        initBaseConstraints.clear();
        for (Map.Entry<String, String> entry : ddl.ddlLoader.getBaseInitScripts("02").entrySet()) {
            String baseName = DdlLoader.getBaseName(entry.getKey());
            if (studioProject.allBaseProjectsNeededGenerateDbScripts().stream().anyMatch(baseProject -> baseProject.getName().equals(baseName))) {
                initBaseConstraints.put(entry.getKey(), new StringBuilder(entry.getValue()));
            }
        }
        // Iterates all base projects, not only those needing scripts, so a constraints file may be
        // generated for a base project whose init script was not.
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            String baseName = baseProject.getName();
            String fileName = DdlLoader.getBaseConstraintsFileName(baseName);
            StringBuilder script = initBaseConstraints.get(fileName);
            if (script == null || StringUtils.isBlank(script.toString())) {
                String baseInitConstraintDdl = ddl.generateBaseInitConstraint(baseProject);
                if (StringUtils.isNotBlank(baseInitConstraintDdl)) {
                    initBaseConstraints.put(fileName, new StringBuilder(baseInitConstraintDdl));
                    doUpdateInitBaseConstraints.put(baseName, false);
                }
            }
        }


        // Drops run before creates, and creates before alters, which fixes the order of entries in
        // updates.
        long t1 = System.currentTimeMillis();
        processDeleteTables();
        processNewTables();
        processNewJoinTables();
        log.debug("[perf] Process delete and create tables " + (System.currentTimeMillis() - t1) + " ms");

        // Copy of checkedEntities passed to processEntityUpdates.
        List<Entity> entities = new ArrayList<>();
        entities.addAll(checkedEntities);
        t1 = System.currentTimeMillis();
        processEntityUpdates(entities);
        processBaseEntityUpdates();
        processJoinTableUpdates();
        log.debug("[perf] Process table updates " + (System.currentTimeMillis() - t1) + " ms");

        // Runs last because it prunes and merges the buffers filled by every step above.
        fillUpdates();
    }

    /**
     * Every model join table not found in the database counts as new; contains relies on
     * JoinTableAttribute equality.
     */
    private void fillNewJoinTables(Map<String, JoinTableAttribute> existingJoinTables) {
        for (JoinTableAttribute jta : existingJoinTables.values()) {
            if (!checkedJoinTableAttributes.contains(jta))
                newJoinTables.add(jta);
        }
    }

    /**
     * Collects model entities that need a create script: project entities plus entities of base
     * projects that generate DDL. It skips entities already matched to a table, entities with no
     * table, and entities whose table is a database view (compared in lower case). It also skips
     * non-persistent and embeddable entities, and those excluded from DDL generation.
     */
    private void fillNewEntities() {

         Set<String> existingDbViews = getDbViews();

        List<Entity> allAttributes = new ArrayList<>(ddl.projectEntitiesOfMainDs);
        for (AbstractDdlGenerator.BaseEntitiesInfo baseEntitiesInfo : ddl.baseEntitiesOfMainDs) {
            if (baseEntitiesInfo.isGenerateDdlScripts()) {
                allAttributes.addAll(baseEntitiesInfo.getEntities());
            }
        }
        for (Entity entity : allAttributes) {
            if (!checkedEntities.contains(entity) && StringUtils.isNotBlank(entity.getTable())
                    && !existingDbViews.contains(entity.getClearTable().toLowerCase())
                    && entity.isPersistentEntity()
                    && !entity.isEmbeddable()
                    && entity.isGenerateDdlAndNotDbView()) {
                newEntities.add(entity);
            }
        }
    }

    /**
     * Reads every TABLE in the schema and classifies it. SneakyThrows lets an SQLException escape
     * unchecked.
     */
    @SneakyThrows
    private void fillCheckedEntities(Map<String, JoinTableAttribute> existingJoinTables) {
        // Column 3 of a JDBC getTables row is TABLE_NAME. Each table is classified once: an entity
        // match wins over a join table match, and only unmatched tables can be marked for
        // deletion.
        try (ResultSet rs = metaData.getTables(metaData.getConnection().getCatalog(), schema, "%", new String [] {"TABLE"})) {
            while (rs.next()) {
                String tableName = rs.getString(3);

                Entity entity = getEntityByTable(tableName);
                if (entity != null) {
                    checkedEntities.add(entity);
                    continue;
                }
                // Join table keys are lower case, hence the database name is lower-cased before
                // the lookup.
                if (existingJoinTables.containsKey(tableName.toLowerCase())) {
                    checkedJoinTableAttributes.add(existingJoinTables.get(tableName.toLowerCase()));
                    continue;
                }
                // Tables whose prefix the project does not own, or whose name is an unused name,
                // are left alone and not dropped.
                if (!EntityDesignHelper.isTablePrefixInvalid(studioProject, tableName, false)
                        && !ddl.isUnusedName(tableName)) {
                    tablesToDelete.add(tableName);
                }
            }
        }
    }

    /**
     * Stale blocks are pruned only from init scripts loaded from disk; a freshly generated script
     * is left as generated.
     */
    private void fillUpdates() {
        if (doUpdateInitScript)
            removeNotExistingTableBlocks(initScript);
        if (doUpdateInitConstraints)
            removeNotExistingTableBlocks(initConstraints);

        // Constraint scripts go after every plain update. A key already in updates keeps its
        // earlier position but takes the constraint text.
        updates.putAll(updatesConstraints);

        // Putting existing keys again while iterating is not a structural change to a
        // LinkedHashMap, so the loop does not fail and the order is kept.
        for (Map.Entry<String, String> entry : updates.entrySet()) {
            updates.put(entry.getKey(), ddl.postProcessDdl(entry.getValue()));
        }

        // Init scripts get the post-processing variant that leaves delimiters as they are;
        // 30.create-db.sql is passed through unchanged, or as empty text when absent.
        updates.put("10.create-db.sql", ddl.postProcessDdlWithoutReplaceDelimiter(initScript.toString()));
        updates.put("20.create-db.sql", ddl.postProcessDdlWithoutReplaceDelimiter(initConstraints.toString()));
        updates.put("30.create-db.sql", Strings.nullToEmpty(ddl.ddlLoader.getInitScript("30.create-db.sql", false)));
        // Only non-blank base init scripts are emitted. For each one whose name matches
        // BASE_DEF_PATTERN, the companion constraints file is emitted too, as empty text if none
        // was built. A base constraints file is therefore written only alongside a non-blank init
        // script.
        for (Map.Entry<String, StringBuilder> entry : initBaseScripts.entrySet()) {
            StringBuilder script = entry.getValue();
            if (script != null && StringUtils.isNotBlank(script.toString())) {
                updates.put(entry.getKey(), script.toString());

                Matcher matcher = DdlLoader.BASE_DEF_PATTERN.matcher(entry.getKey());
                if (matcher.matches()) {
                    // Group 1 of BASE_DEF_PATTERN supplies the base project name used to find the
                    // companion constraints file.
                    final String name = matcher.group(1);
                    final String constraintName = DdlLoader.getBaseConstraintsFileName(name);
                    final StringBuilder constraintScript = initBaseConstraints.get(constraintName);
                    updates.put(constraintName, constraintScript == null ? "" : constraintScript.toString());
                }
            }
        }
    }

    /**
     * Diffs the columns of each join table that already exists; attributes whose type is not an
     * Entity are skipped.
     */
    private void processJoinTableUpdates() {
        for (JoinTableAttribute joinTableAttribute : checkedJoinTableAttributes) {
            EntityAttribute attribute = joinTableAttribute.getAttribute();
            if (!(attribute.getType() instanceof Entity))
                continue;
            Entity entity = joinTableAttribute.getEntity();

            JoinTable joinTable = attribute.getJoinTable();

            GeneratedScript generatedScript = generateJoinTableUpdate(entity, attribute);

            // Work happens only when the diff produced column code or constraints; otherwise the
            // init blocks stay as they are.
            if (!Strings.isNullOrEmpty(generatedScript.getCode()) || !generatedScript.getConstraints().isEmpty()) {
                String joinTableName = joinTable.getName();
                String clearTableName = extractTableShort(joinTableName);
                // The name uses the join table name without the project prefix and is flagged as a
                // base script for base entities.
                String scriptName = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                        .setBaseScript(entity instanceof BaseEntity)
                        .generate();
                if (!Strings.isNullOrEmpty(generatedScript.getCode()))
                    updates.put(scriptName, generatedScript.getCode());

                // Non-base entities rewrite their block in the main init script; base entities
                // rewrite it in their base project's init script when that project's flag allows.
                if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                    ddl.updateTableBlock(initScript, joinTableName, ddl.generateJoinTable(entity, attribute));
                }
                if (entity instanceof BaseEntity
                        && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                    ddl.updateTableBlock(getInitBaseScript((BaseEntity) entity), joinTableName, ddl.generateJoinTable(entity, attribute));
                }

                // Each constraint gets its own freshly generated name under the same short table
                // name.
                if (!generatedScript.getConstraints().isEmpty()) {
                    for (ConstraintScript constraintScript : generatedScript.getConstraints()) {
                        scriptName = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                                .setBaseScript(entity instanceof BaseEntity)
                                .generate();
                        updatesConstraints.put(scriptName, constraintScript.getCode());
                    }

                    if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                        ddl.updateTableBlock(initConstraints, joinTableName,
                                ddl.generateJoinTableConstraints(entity, attribute, true));
                    }
                    if (entity instanceof BaseEntity
                            && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                        ddl.updateTableBlock(getInitConstraintScript((BaseEntity) entity), joinTableName,
                                ddl.generateJoinTableConstraints(entity, attribute, true));
                    }
                }
            }
        }
    }

    /**
     * Strips the project prefix case-insensitively. With prefix shop_, SHOP_ORDER becomes ORDER,
     * while ORDER_LINE is returned unchanged.
     */
    private String extractTableShort(String joinTableName) {
        return StringUtils.startsWithIgnoreCase(joinTableName, projectPrefix)
                    ? joinTableName.substring(projectPrefixLength)
                    : joinTableName;
    }

    /**
     * Gathers the root base entity of every project entity and of every DDL-generating base
     * entity. The set removes duplicates, so each root is processed once. Base entities that are
     * not roots are handled afterwards by postProcessBaseEntityUpdates.
     */
    private void processBaseEntityUpdates() {
        Set<Entity> entities = new HashSet<>(ddl.projectEntitiesOfMainDs);

        ddl.baseEntitiesOfMainDs.stream().filter(AbstractDdlGenerator.BaseEntitiesInfo::isGenerateDdlScripts)
                .map(AbstractDdlGenerator.BaseEntitiesInfo::getEntities)
                .forEach(entities::addAll);
        Set<BaseEntity> rootBaseEntities = new HashSet<>();
        // find root base entities
        for (Entity entity : entities) {
            BaseEntity baseEntity = ddl.getRootBaseEntity(entity);
            if (baseEntity != null) {
                rootBaseEntities.add(baseEntity);
            }
        }

        for (BaseEntity baseEntity : rootBaseEntities) {
            processBaseEntitiesUpdate(baseEntity);
        }

        postProcessBaseEntityUpdates(rootBaseEntities);
    }

    /**
     * Skips roots whose table is blank or missing from the database. Children combine the
     * generator's single-table hierarchy with the base entity descendants found by
     * getChildBaseEntitiesHierarchyWithSingleTableStrategy.
     */
    private void processBaseEntitiesUpdate(BaseEntity baseEntity) {
        final String tableName = baseEntity.getClearTable();
        if (StringUtils.isBlank(tableName)
                || !ddl.tableExists(metaData, schema, tableName))
            return;

        List<Entity> children = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(baseEntity, true);
        children.addAll(getChildBaseEntitiesHierarchyWithSingleTableStrategy(baseEntity));

        List<GeneratedScript> generatedScripts = generateRootBaseEntityUpdate(baseEntity, children);
        processBaseEntityUpdate(baseEntity, children, generatedScripts);
    }

    /**
     * Covers non-system-level base entities with a table that were not processed as roots,
     * checking them only for columns to drop. The empty children list makes both flags in
     * processBaseEntityUpdate false, so only update scripts are written and no init block is
     * touched.
     */
    private void postProcessBaseEntityUpdates(Set<? extends Entity> rootBaseEntities) {
        List<BaseEntity> baseEntities = new ArrayList<>();
        for (AbstractDdlGenerator.BaseEntitiesInfo baseEntitiesInfo : ddl.baseEntitiesOfMainDs) {
            for (BaseEntity baseEntity : baseEntitiesInfo.getEntities()) {
                if (!baseEntitiesInfo.isSystemLevel(baseEntity) && StringUtils.isNotBlank(baseEntity.getTable())) {
                    baseEntities.add(baseEntity);
                }
            }
        }
        baseEntities.removeAll(rootBaseEntities);
        for (BaseEntity baseEntity : baseEntities) {
            final String tableName = baseEntity.getClearTable();
            if (StringUtils.isBlank(baseEntity.getTable()) || !ddl.tableExists(metaData, schema, tableName)) {
                continue;
            }
            GeneratedScript generatedScript = generateRootBaseEntityUpdateOnlyDropColumn(baseEntity);
            List<GeneratedScript> generatedScripts = new ArrayList<>();
            if (StringUtils.isNotBlank(generatedScript.getCode()) || !generatedScript.getConstraints().isEmpty()) {
                generatedScripts.add(generatedScript);
            }
            processBaseEntityUpdate(baseEntity, Collections.emptyList(), generatedScripts);
        }
    }

    /**
     * @return true if there were scripts to process
     */
    private boolean processBaseEntityUpdate(BaseEntity baseEntity, List<Entity> children, List<GeneratedScript> generatedScripts) {
        // An empty list means nothing changed, so no names are taken and no init blocks are
        // edited.
        if (generatedScripts.isEmpty())
            return false;

        // The table name used for script names is lower-cased and stripped of the project prefix.
        final String clearTableName = extractTableShort(baseEntity.getClearValidTable().toLowerCase());

        // existNonBaseEntity means some child is a non-base entity. existChildBaseEntity means
        // some child is a base entity from a different data store than this one. Scripts are
        // flagged as base scripts only when the second holds and the first does not.
        boolean existNonBaseEntity = children.stream().anyMatch(entity -> !(entity instanceof BaseEntity));
        boolean existChildBaseEntity = children.stream().anyMatch(entity -> entity instanceof BaseEntity && !Objects.equals(entity.getDataStoreName(), baseEntity.getDataStoreName()));

        // Each generated script gets its own name. A drop script, when present, is named after its
        // update script through generateDropScriptName.
        for (GeneratedScript generatedScript : generatedScripts) {
            String scriptName = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                    .setBaseScript(!existNonBaseEntity && existChildBaseEntity)
                    .generate();
            if (!Strings.isNullOrEmpty(generatedScript.getCode()))
                updates.put(scriptName, generatedScript.getCode());
            if (StringUtils.isNotBlank(generatedScript.getDropScript())) {
                String dropScriptName = generateDropScriptName(scriptName);
                updates.put(dropScriptName, generatedScript.getDropScript());
            }
            if (!generatedScript.getConstraints().isEmpty()) {
                for (ConstraintScript constraintScript : generatedScript.getConstraints()) {
                    scriptName = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                            .setBaseScript(!existNonBaseEntity && existChildBaseEntity)
                            .generate();
                    // Each constraint is stored with a trailing newline.
                    updatesConstraints.put(scriptName, constraintScript.getCode() + '\n');
                }
            }
        }

        // When a non-base child exists, the main init script gets the regenerated alter block for
        // the root's table. An empty result first writes the block and then deletes it, leaving
        // none.
        if (doUpdateInitScript && existNonBaseEntity) {
            String generateInitAlterScript = ddl.generateInitAlterRootBaseEntity(baseEntity, children);
            ddl.updateTableBlock(initScript, baseEntity.getDdlManipulationTable(), generateInitAlterScript);
            if (Strings.isNullOrEmpty(generateInitAlterScript)) {
                ddl.deleteTableBlock(initScript, baseEntity.getDdlManipulationTable());
            }
        }
        // Counterpart for the base init script, used when a child base entity belongs to another
        // data store and that base project's init script may be edited.
        if (extractBooleanValue(doUpdateInitBaseScripts, baseEntity.getBaseProjectName()) && existChildBaseEntity) {
            StringBuilder initBaseScript = getInitBaseScript(baseEntity);
            String generateInitAlterScript = ddl.generateInitAlterRootBaseEntity(baseEntity, children);
            ddl.updateTableBlock(initBaseScript, baseEntity.getDdlManipulationTable(), generateInitAlterScript);
            if (Strings.isNullOrEmpty(generateInitAlterScript)) {
                ddl.deleteTableBlock(initBaseScript, baseEntity.getDdlManipulationTable());
            }
        }

        // Constraints follow the same rule, except that an empty result deletes the block directly
        // instead of writing it first.
        if (doUpdateInitConstraints && existNonBaseEntity) {
            String generateInitConstraints = ddl.generateInitConstraintsForRootBaseEntity(baseEntity, children, true);
            if (!Strings.isNullOrEmpty(generateInitConstraints))
                ddl.updateTableBlock(initConstraints, baseEntity.getDdlManipulationTable(), generateInitConstraints);
            else
                ddl.deleteTableBlock(initConstraints, baseEntity.getDdlManipulationTable());
        }
        if (extractBooleanValue(doUpdateInitBaseConstraints, baseEntity.getBaseProjectName()) && existChildBaseEntity) {
            StringBuilder initBaseScript = getInitConstraintScript(baseEntity);
            String generateInitConstraints = ddl.generateInitConstraintsForRootBaseEntity(baseEntity, children, true);
            if (!Strings.isNullOrEmpty(generateInitConstraints))
                ddl.updateTableBlock(initBaseScript, baseEntity.getDdlManipulationTable(), generateInitConstraints);
            else
                ddl.deleteTableBlock(initBaseScript, baseEntity.getDdlManipulationTable());
        }
        return true;
    }

    /**
     * Returns the live builder for the entity's base constraints file, registering an empty one
     * when absent so that edits reach initBaseConstraints and later fillUpdates.
     */
    private StringBuilder getInitConstraintScript(BaseEntity entity) {
        String scriptName = DdlLoader.getBaseConstraintsFileName(entity.getBaseProjectName());
        StringBuilder script = initBaseConstraints.get(scriptName);
        if (script == null) {
            script = new StringBuilder();
            initBaseConstraints.put(scriptName, script);
        }
        return script;
    }

    /**
     * Null-safe lookup: a missing key and a null value both count as false.
     */
    private boolean extractBooleanValue(Map<String, Boolean> map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    /**
     * Returns the live builder for the entity's base init file, registering an empty one when
     * absent so edits are kept in initBaseScripts.
     */
    private StringBuilder getInitBaseScript(BaseEntity baseEntity) {
        String baseScriptName = DdlLoader.getBaseInitFileName(baseEntity.getBaseProjectName());
        StringBuilder initBaseScript = initBaseScripts.get(baseScriptName);
        if (initBaseScript == null) {
            initBaseScript = new StringBuilder();
            initBaseScripts.put(baseScriptName, initBaseScript);
        }
        return initBaseScript;
    }

    /**
     * For example, update-order02.sql becomes update-order02_DropScript.sql, while a name without
     * .sql simply gets the suffix appended.
     */
    private String generateDropScriptName(String scriptName) {
        return scriptName.endsWith(".sql")
                ? scriptName.replace(".sql", DROP_SCRIPT_POSTFIX + ".sql") : scriptName + DROP_SCRIPT_POSTFIX;
    }

    /**
     * Processes each entity whose table exists. Entities excluded from DDL only lose their init
     * blocks. The others are diffed with generateEntityUpdate, and their init blocks are
     * regenerated when something changed or added when missing.
     */
    private void processEntityUpdates(List<Entity> entities) {
        for (Entity entity : entities) {
            if (StringUtils.isBlank(entity.getTable()))
                continue;

            // Lower-case block key used for every init script edit of this entity.
            String tableName = entity.getDdlManipulationTable().toLowerCase();

            // if entity does not generate ddl scripts, remove its table block from init scripts (if any)
            if (!entity.isGenerateDdlAndNotDbView()) {
                // Double negation: skips the entity when the table name is blank.
                if (!StringUtils.isNotBlank(tableName)) {
                    continue;
                }
                // Base entities keep their blocks in the base project files, which
                // getInitBaseScript and getInitConstraintScript create if absent.
                if (entity instanceof BaseEntity) {
                    StringBuilder scriptBuilder = getInitBaseScript((BaseEntity) entity);
                    ddl.deleteTableBlock(scriptBuilder, tableName.toLowerCase());

                    StringBuilder constraintScript = getInitConstraintScript((BaseEntity) entity);
                    ddl.deleteTableBlock(constraintScript, tableName.toLowerCase());
                } else {
                    ddl.deleteTableBlock(initScript, tableName.toLowerCase());
                    ddl.deleteTableBlock(initConstraints, tableName.toLowerCase());
                }
                continue;
            }

            GeneratedScript generatedScript = generateEntityUpdate(entity);

            if (!Strings.isNullOrEmpty(generatedScript.getCode()) || !generatedScript.getConstraints().isEmpty()) {
                // Script names use the valid table name without the project prefix.
                final String clearTableName = extractTableShort(entity.getClearValidTable().toLowerCase());
                String scriptName = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                        .setBaseScript(entity instanceof BaseEntity)
                        .generate();
                if (!Strings.isNullOrEmpty(generatedScript.getCode()))
                    updates.put(scriptName, generatedScript.getCode());
                if (StringUtils.isNotBlank(generatedScript.getDropScript())) {
                    String dropScriptName = generateDropScriptName(scriptName);
                    updates.put(dropScriptName, generatedScript.getDropScript());
                }
                // The full create-table block is regenerated rather than patched, so the init
                // script shows the table as it is after the update.
                if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                    String ddlScript = ddl.generateTable(entity);
                    ddl.updateTableBlock(initScript, tableName, ddlScript);
                }
                if (entity instanceof BaseEntity
                        && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                    String ddlScript = ddl.generateTable(entity);
                    ddl.updateTableBlock(getInitBaseScript((BaseEntity) entity), tableName, ddlScript);
                }

                // Each constraint gets its own name. The discriminator backfill is named without
                // setScript; every other constraint passes its ConstraintScript to the name
                // generator.
                if (!generatedScript.getConstraints().isEmpty()) {
                    for (ConstraintScript constraintScript : generatedScript.getConstraints()) {
                        final ScriptNameGenerator scriptNameGenerator = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.UPDATE, existingScriptNames)
                                .setBaseScript(entity instanceof BaseEntity);
                        if (!UPDATE_DTYPE_SCRIPT.equals(constraintScript.getConstraintName())) {
                            scriptNameGenerator.setScript(constraintScript);
                        }
                        scriptName = scriptNameGenerator.generate();
                        updatesConstraints.put(scriptName ,constraintScript.getCode() + '\n');
                    }
                }

                // Empty constraint DDL removes the block, so the init constraints never hold an
                // empty block for this table.
                if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                    String constraintDdl = ddl.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(constraintDdl))
                        ddl.updateTableBlock(initConstraints, tableName, constraintDdl);
                    else
                        ddl.deleteTableBlock(initConstraints, tableName);
                }
                if (entity instanceof BaseEntity
                        && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                    String constraintDdl = ddl.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(constraintDdl))
                        ddl.updateTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, constraintDdl);
                    else
                        ddl.deleteTableBlock(getInitConstraintScript((BaseEntity) entity), tableName);
                }
            } else {
                // no changes: make sure the init scripts contain the table blocks
                if (!ddl.containsTableBlock(initScript, tableName) && !(entity instanceof BaseEntity)) {
                    String ddlScript = ddl.generateTable(entity);
                    if (StringUtils.isNotBlank(ddlScript))
                        ddl.updateTableBlock(initScript, tableName, ddlScript);
                }
                // Same check for base entities in their base project's files; this branch does not
                // consult the base edit flags.
                if (entity instanceof BaseEntity
                        && !ddl.containsTableBlock(getInitBaseScript((BaseEntity) entity), tableName)) {
                    String ddlScript = ddl.generateTable(entity);
                    if (StringUtils.isNotBlank(ddlScript))
                        ddl.updateTableBlock(getInitBaseScript((BaseEntity) entity), tableName, ddlScript);
                }
                // The init constraints block is added when absent; if generation returns nothing,
                // the block is deleted instead.
                if (!ddl.containsTableBlock(initConstraints, tableName) && !(entity instanceof BaseEntity)) {
                    String constraintDdl = ddl.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(constraintDdl))
                        ddl.updateTableBlock(initConstraints, tableName, constraintDdl);
                    else
                        ddl.deleteTableBlock(initConstraints, tableName);
                }
                if (entity instanceof BaseEntity
                        && !ddl.containsTableBlock(getInitConstraintScript((BaseEntity) entity), tableName)) {
                    String constraintDdl = ddl.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(constraintDdl))
                        ddl.updateTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, constraintDdl);
                    else
                        ddl.deleteTableBlock(getInitConstraintScript((BaseEntity) entity), tableName);
                }
            }
        }
    }

    /**
     * Emits create scripts for join tables missing from the database. A join table is skipped only
     * when the owning entity does not generate DDL and the attribute's type is an Entity that does
     * not either.
     */
    private void processNewJoinTables() {
        for (JoinTableAttribute joinTableAttribute : newJoinTables) {
            Entity entity = joinTableAttribute.getEntity();
            EntityAttribute attribute = joinTableAttribute.getAttribute();

            JoinTable joinTable = attribute.getJoinTable();

            if (!entity.isGenerateDdlAndNotDbView()
                    && attribute.getType() instanceof Entity
                    && !((Entity)attribute.getType()).isGenerateDdlAndNotDbView()) {
                continue;
            }

            String joinTableName = joinTable.getName();
            final String clearTableName = extractTableShort(joinTableName);
            String scriptName = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.CREATE, existingScriptNames)
                    .setBaseScript(entity instanceof BaseEntity)
                    .generate();
            // The same create code goes into the update script and, through addTableBlock, into
            // the matching init script.
            final String code = ddl.generateJoinTable(entity, attribute);
            updates.put(scriptName, code);

            if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                ddl.addTableBlock(initScript, joinTableName, code);
            }
            if (entity instanceof BaseEntity
                    && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                ddl.addTableBlock(getInitBaseScript((BaseEntity) entity), joinTableName, code);
            }

            // With no constraint DDL the join table is done. Otherwise the constraints get a
            // separate name built with a CREATE ConstraintScript attached.
            String constraintsDdl = ddl.generateJoinTableConstraints(entity, attribute, true);
            if (Strings.isNullOrEmpty(constraintsDdl))
                continue;

            scriptName = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.CREATE, existingScriptNames)
                    .setBaseScript(entity instanceof BaseEntity)
                    .setScript(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintsDdl))
                    .generate();

            updatesConstraints.put(scriptName, constraintsDdl);

            if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                ddl.addTableBlock(initConstraints, joinTableName, constraintsDdl);
            }
            if (entity instanceof BaseEntity
                    && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                ddl.addTableBlock(getInitConstraintScript((BaseEntity) entity), joinTableName, constraintsDdl);
            }
        }
    }

    /**
     * Creates each missing entity table: the table script, then a separately named constraints
     * script, plus matching blocks in the main or base init scripts depending on whether the
     * entity is a base entity.
     */
    private void processNewTables() {
        for (Entity entity : newEntities) {
            final String clearTableName = extractTableShort(entity.getClearValidTable().toLowerCase());
            String scriptName = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.CREATE, existingScriptNames)
                    .setBaseScript(entity instanceof BaseEntity)
                    .generate();
            final String code = ddl.generateTable(entity);
            updates.put(scriptName, code);

            if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                ddl.addTableBlock(initScript, entity.getDdlManipulationTable(), code);
            }
            if (entity instanceof BaseEntity
                    && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                ddl.addTableBlock(getInitBaseScript((BaseEntity) entity), entity.getDdlManipulationTable(), code);
            }

            String constraintsDdl = ddl.generateEntityInitConstraints(entity, true);
            if (Strings.isNullOrEmpty(constraintsDdl))
                continue;

            scriptName = new ScriptNameGenerator(clearTableName, DdlGenerator.ScriptAction.CREATE, existingScriptNames)
                    .setBaseScript(entity instanceof BaseEntity)
                    .setScript(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintsDdl))
                    .generate();
            updatesConstraints.put(scriptName, constraintsDdl);

            if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                ddl.addTableBlock(initConstraints, entity.getDdlManipulationTable(), constraintsDdl);
            }
            if (entity instanceof BaseEntity
                    && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                ddl.addTableBlock(getInitConstraintScript((BaseEntity) entity), entity.getDdlManipulationTable(), constraintsDdl);
            }
        }
    }

    /**
     * Emits a drop for each table in tablesToDelete and removes its blocks from the main init and
     * constraint scripts only; base init scripts are not edited here.
     */
    private void processDeleteTables() {

        for (String tableName : tablesToDelete) {

            // The database name is normalised to a valid identifier before the project prefix is
            // stripped for the script name.
            String clearTableName = DbIdentifierHelper.convertToClearValidIdentifier(tableName);
            final String clearTableNameShort = extractTableShort(clearTableName);

            DbType dbType = studioProject.getMainDbProperties().getType();

            ScriptNameGenerator scriptNameGenerator = new ScriptNameGenerator(clearTableNameShort,
                    DdlGenerator.ScriptAction.DROP, existingScriptNames);
            // Script prefix 0 is set whenever dbType.isMssql() is false.
            if (!dbType.isMssql())
                scriptNameGenerator.setScriptPrefix("0");
            String scriptName = scriptNameGenerator.generate();
            String dropScriptName = generateDropScriptName(scriptName);
            // Separate mode needs both the project setting and generator support. In that mode the
            // update script only renames the table to a unique unused upper-case name and drops
            // the foreign keys of other tables that point at it. The real drop then goes into the
            // _DropScript file.
            boolean separateDrop = projectConfigState.separateUpdateDropScripts && ddl.isGenerateSeparatelyDropScripts();
            String uniqueUnusedTableName = null;
            StringBuilder renameBuilderScript = new StringBuilder();
            // Statements use the table name quoted where the generator requires it, and init
            // blocks are removed under that same form.
            String wrappedTableName = ddl.wrapTableInQuotesIfNeeded(tableName);
            if (separateDrop) {
                uniqueUnusedTableName = ddl.createUniqueUnusedTableName(clearTableName).toUpperCase();
                renameBuilderScript.append(ddl.generateRenameTable(wrappedTableName, uniqueUnusedTableName));
                // Each foreign key name is upper-cased and dropped at most once per run; the set
                // is shared with column drops.
                ddl.getDropTableConstraintNames(metaData, schema, tableName).forEach(k -> {
                    String fkConstraintName = k.constraintName.toUpperCase();
                    if (!existingDropConstraintName.contains(fkConstraintName)) {
                        String wrappedFkTableName = ddl.wrapTableInQuotesIfNeeded(k.fkTableName);
                        renameBuilderScript.append(ddl.getDropConstraintStatement(wrappedFkTableName, fkConstraintName));
                        existingDropConstraintName.add(fkConstraintName);
                    }
                });
            }

            // The drop is generated against the renamed table in separate mode and against the
            // original quoted name otherwise. Its constraint statements are placed before the drop
            // code.
            GeneratedScript generatedDropScript = ddl.generateDropTable(metaData, schema, separateDrop ? uniqueUnusedTableName : wrappedTableName);
            StringBuilder dropScript = new StringBuilder();
            if (!generatedDropScript.getConstraints().isEmpty()) {
                for (ConstraintScript constraintScript : generatedDropScript.getConstraints()) {
                    dropScript.append(constraintScript.getCode());
                }
            }
            dropScript.append(generatedDropScript.getCode());
            // In separate mode the rename text becomes the update script and the drop text its
            // companion; otherwise the drop text itself is the update script.
            updates.put(scriptName, separateDrop ? renameBuilderScript.toString() : dropScript.toString());
            if (separateDrop) {
                updates.put(dropScriptName, dropScript.toString());
            }

            if (doUpdateInitScript) {
                ddl.deleteTableBlock(initScript, wrappedTableName);
            }
            if (doUpdateInitConstraints) {
                ddl.deleteTableBlock(initConstraints, wrappedTableName);
            }
        }
    }

    /**
     * Live map from script name to SQL; it is filled by processing().
     */
    public Map<String, String> getUpdates() {
        return updates;
    }

    /**
     * Finds the entity mapped to a database table name through compareIdentifier. Project entities
     * are searched before base entities of DDL-generating base projects, the first match wins, and
     * null means the table belongs to no entity.
     */
    @Nullable
    protected Entity getEntityByTable(String table) {
        Entity result = ddl.projectEntitiesOfMainDs.stream()
                .filter(e -> DbIdentifierHelper.compareIdentifier(table, e.getTable()))
                .findFirst().orElse(null);
        if (result != null)
            return result;

        for (AbstractDdlGenerator.BaseEntitiesInfo baseEntitiesInfo : ddl.baseEntitiesOfMainDs) {
            if (baseEntitiesInfo.isGenerateDdlScripts()) {
                BaseEntity baseEntity = baseEntitiesInfo.getEntities().stream()
                        .filter(e -> DbIdentifierHelper.compareIdentifier(table, e.getTable()))
                        .findFirst().orElse(null);
                if (baseEntity != null)
                    return baseEntity;
            }
        }

        return null;
    }

    /**
     * Returns the lower-cased names of views and materialized views in the schema. A metadata
     * failure is logged and yields whatever names were read so far, possibly none, in which case
     * callers treat no table as a view.
     */
    protected Set<String> getDbViews() {
        Set<String> existingDbViews = new HashSet<>();
        try (ResultSet rs = metaData.getTables(metaData.getConnection().getCatalog(), schema,
                "%", new String [] {"VIEW", "MATERIALIZED VIEW"})) {
            while (rs.next()) {
                existingDbViews.add(rs.getString(3).toLowerCase());
            }
        }
        catch (SQLException e) {
            log.error("Cannot get db views", e);
        }
        return existingDbViews;
    }

    /**
     * Keeps each -- begin NAME ... -- end NAME block whose NAME matches an entity table, an
     * entity's parent table or a join table, and removes the rest together with trailing
     * whitespace. quoteReplacement is needed because kept SQL may contain $ or a backslash, which
     * appendReplacement would otherwise read as a group reference or escape.
     */
    protected void removeNotExistingTableBlocks(StringBuilder sb) {
        // The back-reference makes the end marker repeat the begin name, and DOTALL lets .+ span
        // lines. For example, '-- begin ORDERS', a create statement, then '-- end ORDERS' with a
        // newline forms one block named ORDERS.
        Pattern pattern = Pattern.compile("-- begin (\\w+)\\s+.+-- end (\\1)\\s+", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(sb);

        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String tableName = matcher.group(1);
            boolean exists = false;
            for (Entity e : ddl.projectEntitiesOfMainDs) {
                if (DbIdentifierHelper.compareIdentifier(tableName, e.getTable())
                        || e.getParent() != null &&
                        DbIdentifierHelper.compareIdentifier(tableName, EntityDesignHelper.getTableName(e.getParent()))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                for (String jt : ddl.getJoinTables().keySet()) {
                    if (tableName.equalsIgnoreCase(jt)) {
                        exists = true;
                        break;
                    }
                }
            }

            if (exists)
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
            else
                matcher.appendReplacement(result, "");
        }
        matcher.appendTail(result);

        // Writes the rebuilt text back into the caller's builder.
        sb.replace(0, sb.length(), result.toString());
    }

    /**
     * Returns the embedded attributes of the entity plus those of non-base children in its
     * single-table hierarchy, keyed by column name; later children overwrite earlier entries with
     * the same key.
     */
    private Map<String, EntityAttribute> fetchEmbeddedAttributesWithChildren(Entity entity) {
        List<Entity> children = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        Map<String, EntityAttribute> map = new LinkedHashMap<>(EntityDesignHelper.fetchEmbeddedAttributes(entity));
        for (Entity child : children) {
            if (!(child instanceof BaseEntity)) {
                map.putAll(EntityDesignHelper.fetchEmbeddedAttributes(child));
            }
        }
        return map;
    }

    /**
     * Same as the embedded variant, but for composite key attributes.
     */
    private Map<String, EntityAttribute> fetchCompKeyAttributesWithChildren(Entity entity) {
        List<Entity> children = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        Map<String, EntityAttribute> map = new LinkedHashMap<>(EntityDesignHelper.fetchCompKeyAttributes(entity));
        for (Entity child : children) {
            if (!(child instanceof BaseEntity)) {
                map.putAll(EntityDesignHelper.fetchCompKeyAttributes(child));
            }
        }
        return map;
    }

    /**
     * Checks if update is needed for entity. If needed generates update for table
     * @param entity entity to check
     * @return generated update script with all scripts
     */
    @SneakyThrows
    protected GeneratedScript generateEntityUpdate(Entity entity) {
        // script collects add, re-add and drop column statements. constraints collects foreign
        // keys, indexes, renames and the discriminator backfill. alterScript holds column
        // alterations and is appended at the very end.
        StringBuilder script = new StringBuilder();
        List<ConstraintScript> constraints = new ArrayList<>();

        StringBuilder alterScript = new StringBuilder();
        List<ColumnInfo> deletedColumns = new ArrayList<>();
        // Case-insensitive maps, so a database column ORDER_ID and a model column order_id are the
        // same key.
        Map<String, EntityAttribute> addColumns = new CaseInsensitiveMap();
        Map<String, EntityAttribute> existingColumns = new CaseInsensitiveMap();

        Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);
        Entity root = EntityDesignHelper.getHierarchyRoot(entity);
        Entity.InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(entity);

        Map<String, EntityAttribute> embeddedAttrs = fetchEmbeddedAttributesWithChildren(entity);
        Map<String, EntityAttribute> compKeyAttrs = fetchCompKeyAttributesWithChildren(entity);
        List<EntityAttribute> allAttrs = fillActualAttributes(entity, embeddedAttrs, compKeyAttrs);

        // Inherited attributes are kept apart: they are matched against columns only in special
        // cases and, under JOINED inheritance, counted as existing columns.
        List<EntityAttribute> ignoredAttrs = entity.getInheritedAttributes();

        String requiredDiscriminatorColumn = entity.getDiscriminatorColumnName();

        // Primary key column names reported for the table (the second element of the returned
        // pair). They protect key columns from deletion and reveal a renamed join key.
        Set<String> pkColNames = ddl.dbManager.getPrimaryKeys(metaData, schema,
                studioProject.getMainDbProperties(), entity.getClearTable()).second;

        try (ResultSet columnsRS = metaData.getColumns(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, entity.getClearTable()), "%")) {
            while (columnsRS.next()) {
                // A null COLUMN_NAME becomes an empty string, so the comparisons below never see
                // null.
                String columnName = Strings.nullToEmpty(columnsRS.getString("COLUMN_NAME"));
                boolean fk = false;
                // Lookup order is regular attributes, then embedded, then composite key
                // attributes; only a composite key match sets fk.
                EntityAttribute attribute = ddl.getAttributeByColumn(entity, columnName, allAttrs);
                if (attribute == null) { //lookup in embedded attrs
                    attribute = getAttributeByColumn(embeddedAttrs, columnName);
                }
                if (attribute == null) { //lookup in compound key attrs
                    attribute = getAttributeByColumn(compKeyAttrs, columnName);
                    if (attribute != null)
                        fk = true;
                }
                //check if attr was deleted
                if (attribute != null && !attribute.isUnknownType() && !attribute.isCustomTypeSqlLess(ddl.studioProject)) {
                    //checking if column was changed, alter if needed
                    AbstractDdlGenerator.AlterColumnInfo alterResult = ddl.generateAlterColumn(entity, attribute, columnsRS, columnName, false, fk);
                    // A non-null result means the column definition differs; needDeleteColumn asks
                    // for the old column to be dropped as well.
                    if (alterResult != null) {
                        alterScript.append(alterResult.code);
                        if (alterResult.needDeleteColumn)
                            deletedColumns.add(ddl.createColumnInfo(columnName, columnsRS));
                    }

                    if (attribute.getType() instanceof Entity
                            && !((Entity) attribute.getType()).isDbView()) {
                        //checking if foreign key exists, create it if needed
                        if (!ddl.isForeignKey(metaData, schema, entity.getClearTable(), attribute, columnName)) {
                            // The foreign key is missing from the database, so it is built,
                            // together with an index when the expected index is also absent.
                            ConstraintScript constraintScript = ddl.generateConstraint(entity, attribute, columnName);
                            String indexCode = null;
                            String expectedIndexName = ddl.indexName(entity.getClearValidTable(), columnName.toUpperCase());
                            if (!ddl.indexExists(expectedIndexName, entity.getClearTable(), metaData, schema)) {
                                ddl.removeExistingConstraint(expectedIndexName);
                                indexCode = ddl.generateIndex(entity, attribute, columnName);
                            }
                            // Only when the column may be deleted: if the database still reports
                            // an imported key for it, the column is queued for dropping and added
                            // again, and the index is regenerated except on HSQL. The constraint
                            // and index then go into one CREATE script.
                            if (constraintScript != null && ddl.canDeleteColumn(entity, columnName)) {
                                String fkName = ddl.getImportedKeyName(metaData, schema, entity.getClearTable(), columnName);
                                if (fkName != null) {
                                    deletedColumns.add(ddl.createColumnInfo(columnName, columnsRS));
                                    String addColumn = ddl.generateAddColumn(entity, attribute, columnName);
                                    script.append(addColumn).append('\n');
                                    if (studioProject.getMainDbProperties().getType() != DbType.HSQL) {
                                        indexCode = ddl.generateIndex(entity, attribute, columnName);
                                    }
                                }
                                if (!Strings.isNullOrEmpty(indexCode)) {
                                    constraints.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintScript.getCode() + '\n' + indexCode));
                                } else {
                                    constraints.add(constraintScript);
                                }
                            }
                        } else {
                            // recreate the foreign key if its delete policy has changed
                            if (isDeletePolicyChanged(entity, attribute, entity.getClearTable(), columnName)) {
                                // The delete policy differs, so the existing foreign key is
                                // dropped by its database name and added again with the model
                                // policy.
                                String fkName = ddl.getImportedKeyName(metaData, schema, entity.getClearTable(), columnName);
                                String dropStmt = ddl.getDropConstraintStatement(entity.getDdlManipulationTable(), fkName);
                                constraints.add(new ConstraintScript(DdlGenerator.ScriptAction.DROP, dropStmt));
                                constraints.add(ddl.generateConstraint(entity, attribute, columnName));
                            }

                            // With the one-to-one index option on, a missing index on the
                            // reference column is created.
                            if (ddl.projectConfigState.isOneToOneIndex) {
                                if (!ddl.columnIndexExists(attribute, columnName, entity.getClearTable(), metaData, schema)) {
                                    String indexCode = ddl.generateIndex(entity, attribute, columnName);
                                    constraints.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, indexCode));
                                }
                            }
                        }
                    }
                    //save attr name in map that related with column in the table
                    existingColumns.put(columnName, attribute);
                    continue;
                } else if (attribute != null && (attribute.isUnknownType() || attribute.isCustomTypeSqlLess(ddl.studioProject))) {
                    // nothing to do
                    existingColumns.put(columnName, attribute);
                    continue;
                } else if (attribute == null) {
                    // for TABLE_PER_CLASS strategy or the hierarchy root the column may belong to an inherited attribute
                    if (EntityDesignHelper.getInheritanceType(entity) == Entity.InheritanceType.TABLE_PER_CLASS
                            || root == entity) {
                        // For TABLE_PER_CLASS or the hierarchy root, the column may match an
                        // inherited attribute and is then kept.
                        attribute = ddl.getAttributeByColumn(entity, columnName, ignoredAttrs);
                    }
                    // A column named like the explicit discriminator counts as the discriminator.
                    // With no explicit name, a DTYPE column counts only when mustHaveDiscriminator
                    // says the hierarchy needs one.
                    boolean discriminator = columnName.equalsIgnoreCase(requiredDiscriminatorColumn);
                    // default discriminator column
                    if (!discriminator && StringUtils.isBlank(requiredDiscriminatorColumn)
                            && columnName.equalsIgnoreCase("DTYPE")) {

                        if (EntityDesignHelper.mustHaveDiscriminator(entity, root, inheritanceType, ddl.studioProject))
                            discriminator = true;
                    }
                    // check if the column must be deleted
                    if (attribute == null
                            && !columnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                            && !discriminator) {
                        // The column is still unmatched and is neither the join key nor the
                        // discriminator. It is dropped unless it is a primary key column, has an
                        // unused name or may not be deleted, and continue keeps it out of
                        // existingColumns.
                        if (!pkColNames.contains(DbManager.convertDbIdentifierCase(studioProject, columnName))
                                && !ddl.isUnusedName(columnName) && ddl.canDeleteColumn(entity, columnName)) {
                            deletedColumns.add(ddl.createColumnInfo(columnName, columnsRS));
                        }
                        continue;
                    } else if (discriminator) {
                        // alter the discriminator column if needed
                        EntityAttribute discriminatorAttribute = ddl.discriminatorAttribute(entity);
                        // The discriminator column is compared with the generator's discriminator
                        // attribute and altered if its definition differs.
                        AbstractDdlGenerator.AlterColumnInfo alterResult = ddl.generateAlterColumn(entity, discriminatorAttribute, columnsRS, columnName, discriminator, fk);
                        if (alterResult != null) {
                            alterScript.append(alterResult.code);
                            if (alterResult.needDeleteColumn)
                                deletedColumns.add(ddl.createColumnInfo(columnName, columnsRS));
                        }
                    }

                    // save attr name in map that related with column in the table
                    existingColumns.put(columnName, attribute);
                }
            }
        }

        // A JOINED child whose single database key column differs from its primary key join column
        // gets a rename. For example, key ID with join column PARENT_ID produces a rename of ID to
        // PARENT_ID.
        if (inheritanceType == Entity.InheritanceType.JOINED
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())
                && pkColNames.size() == 1
                && !pkColNames.contains(
                        DbManager.convertDbIdentifierCase(studioProject, entity.getPrimaryKeyJoinColumnName()))) {

            String oldPkColumn = pkColNames.iterator().next();
            // The old key column name is upper-cased for the rename.
            String renameDdl = ddl.generateRenameColumn(entity.getDdlManipulationTable(),
                    oldPkColumn.toUpperCase(), entity.getPrimaryKeyJoinColumnName());
            constraints.add(new ConstraintScript(DdlGenerator.ScriptAction.UPDATE, renameDdl));
        }

        // Index updates are requested twice, with the last flag false and then true; both calls
        // append to constraints.
        ddl.generateUpdateIndex(entity, metaData, schema, constraints, false, false);
        ddl.generateUpdateIndex(entity, metaData, schema, constraints, false, true);

        //fill addColumns map with attributes that did not exist in the entity before (so did not have a column in table)
        checkForNewAttributes(allAttrs, Collections.<EntityAttribute>emptyList(), addColumns, existingColumns);

        // Under JOINED inheritance the inherited attributes are recorded as existing so they are
        // not added here. Embedded and transient ones are skipped, as are class attributes that
        // are not references.
        if (persistentParent != null &&
                (EntityDesignHelper.getInheritanceType(persistentParent) == Entity.InheritanceType.JOINED
                        || inheritanceType == Entity.InheritanceType.JOINED)) {

            // with JOINED inheritance the inherited columns are treated as existing
            for (EntityAttribute attribute : ignoredAttrs) {
                if (attribute.isEmbedded() || attribute.isTransient())
                    continue;
                // A reference is a MANY_TO_ONE or ONE_TO_ONE attribute with a column name.
                boolean reference = !Strings.isNullOrEmpty(attribute.getColumn()) &&
                        (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE
                        || attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE);
                if (attribute.isClass() && !reference) {
                    continue;
                }

                existingColumns.put(attribute.getClearDbColumn(), attribute);
            }
        } else {
            // Otherwise, inherited attributes with no column in this table are added as new
            // columns.
            checkForNewAttributes(ignoredAttrs, Collections.<EntityAttribute>emptyList(), addColumns, existingColumns);
        }

        String dtypeScript = "";
        // The discriminator column defaults to DTYPE when no column name is specified.
        String discriminatorColumn = StringUtils.isBlank(requiredDiscriminatorColumn) ? "DTYPE" : requiredDiscriminatorColumn;
        // True only for the hierarchy root that needs a discriminator column not yet in the table;
        // see discriminatorToCreate.
        boolean discriminatorToCreate = discriminatorToCreate(entity, root, inheritanceType, existingColumns, discriminatorColumn);
        if (discriminatorToCreate) {
            EntityAttribute discriminatorAttribute = ddl.discriminatorAttribute(entity);
            addColumns.put(discriminatorColumn, discriminatorAttribute);

            // A backfill UPDATE is written only when a persistent child exists. For a base entity,
            // the value comes from the entity replacing it among its hierarchy entities, if there
            // is one.
            if (EntityDesignHelper.existPersistentChild(entity, ddl.studioProject)) {
                Entity persistentEntity = entity;

                if (entity instanceof BaseEntity) {
                    List<Entity> entitiesForDiscriminator = ddl.getChildEntitiesForHierarchyRoot(persistentEntity);

                    // use the entity replacing the base one, if any
                    Entity hierarchyEntity = ddl.getReplacedEntity(entitiesForDiscriminator);
                    if (hierarchyEntity != null) {
                        persistentEntity = hierarchyEntity;
                    }
                }

                // the entity name is used when no discriminator value is specified
                String specifiedDiscriminator = StringUtils.isNotBlank(persistentEntity.getDiscriminator()) ?
                        persistentEntity.getDiscriminator() : persistentEntity.getName();
                // The value is written in single quotes; for example, no discriminator and name
                // Order give 'Order'.
                dtypeScript = ddl.generateUpdateScript(entity.getDdlManipulationTable(), discriminatorColumn, "'" + specifiedDiscriminator + "'", true);
            }
        }

        // Embedded columns missing from the table are added unless their type is unknown or custom
        // without SQL; getAttributeByColumn matches names through compareIdentifier.
        for (String name : embeddedAttrs.keySet()) {
            if (getAttributeByColumn(existingColumns, name) == null) {
                EntityAttribute attribute = embeddedAttrs.get(name);
                if (!(attribute.isUnknownType() || attribute.isCustomTypeSqlLess(ddl.studioProject)))
                    addColumns.put(name, attribute);
            }
        }

        // Composite key columns missing from the table are added unless their type is unknown.
        for (String name : compKeyAttrs.keySet()) {
            if (getAttributeByColumn(existingColumns, name) == null) {
                EntityAttribute attribute = compKeyAttrs.get(name);
                if (!attribute.isUnknownType())
                    addColumns.put(name, attribute);
            }
        }

        List<EntityAttribute> indexedAttributes = new ArrayList<>();
        // Plain columns are added with their constraint, and with their index when it is absent,
        // combined into one CREATE script. Embedded and composite key columns are added by column
        // name, and their foreign key is generated once per originating attribute.
        for (String columnName : addColumns.keySet()) {
            EntityAttribute attribute = addColumns.get(columnName);
            boolean fKColumn = compKeyAttrs.containsKey(columnName);
            if (!embeddedAttrs.containsKey(columnName) && !fKColumn) {
                script.append(ddl.generateAddColumn(entity, attribute)).append('\n');
                ConstraintScript constraintScript = ddl.generateConstraint(entity, attribute, null);
                String indexCode = null;
                String expectedIndexName = ddl.indexName(entity.getClearValidTable(), attribute.getClearDbColumn().toUpperCase());
                // An index is generated only when the expected index is not in the database;
                // removeExistingConstraint is called with that name first.
                if (!ddl.indexExists(expectedIndexName, entity.getClearTable(), metaData, schema)) {
                    ddl.removeExistingConstraint(expectedIndexName);
                    indexCode = ddl.generateIndex(entity, attribute, null);
                }
                if (!Strings.isNullOrEmpty(indexCode) && constraintScript != null) {
                    constraints.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintScript.getCode() + '\n' + indexCode));
                } else if (constraintScript != null) {
                    constraints.add(constraintScript);
                }
                continue;
            }
            if (fKColumn) {
                // the column is mandatory only if the referencing attribute is mandatory
                EntityAttribute originalAttribute = ddl.getAssociationAttrByJoinColumnName(entity, columnName);
                // A copy is edited so the model attribute stays unchanged. The copy is mandatory
                // only if the association is, and mandatory implies unique.
                EntityAttributeModel attributeModel = (EntityAttributeModel) new EntityAttributeModel().copyFrom(attribute);
                attributeModel.setMandatory(originalAttribute != null && originalAttribute.isMandatory());
                if (attributeModel.isMandatory()) {
                    attributeModel.setUnique(true);
                }
                script.append(ddl.generateAddColumn(entity, attributeModel, columnName)).append('\n');
            } else {
                script.append(ddl.generateAddColumn(entity, attribute, columnName)).append('\n');
            }
            // if attribute contains complicated key then we need to search appropriate matching attribute inside children
            EntityAttribute originalAttribute = findAssociationAttr(attribute, fKColumn, entity, columnName);
            // indexedAttributes prevents a second constraint when several key columns come from
            // the same association; for example, a two-column composite key yields one foreign
            // key.
            if (indexedAttributes.contains(originalAttribute)) {
                continue;
            }
            if (ddl.isPersistenceClass(originalAttribute) || attribute.isEmbedded()) {
                // Composite key columns pass no column name here; other columns pass their
                // upper-cased name.
                ConstraintScript constraint = ddl.generateForeignKeyConstraint(entity, originalAttribute, fKColumn ? null : columnName.toUpperCase(), true);
                if (constraint != null) {
                    constraints.add(constraint);
                }
            }
            indexedAttributes.add(originalAttribute);
        }

        // Deleted columns are handled after the additions. In separate drop mode their rename
        // statements go to the front of script, and their drops are collected in generatedScript's
        // drop script.
        GeneratedScript generatedScript = new GeneratedScript(null);
        for (ColumnInfo column : deletedColumns) {
            fillDeleteColumnScript(entity, script, constraints, generatedScript, column);
        }

        script.append(alterScript);

        // The backfill is stored as a constraint tagged UPDATE_DTYPE_SCRIPT, so it ends up in
        // updatesConstraints, which fillUpdates places after the plain update scripts.
        if (StringUtils.isNotBlank(dtypeScript)) {
            constraints.add(new ConstraintScript(DdlGenerator.ScriptAction.UPDATE, dtypeScript, UPDATE_DTYPE_SCRIPT));
        }

        generatedScript.setCode(script.toString());
        generatedScript.getConstraints().addAll(constraints);
        return generatedScript;
    }

    /**
     * Finds the attribute that owns a column's foreign key. For a non-composite column that is the
     * attribute itself. For a composite key column it is the association with that join column on
     * the entity, then on non-base single-table children, falling back to the given attribute.
     */
    private EntityAttribute findAssociationAttr(EntityAttribute attribute, boolean fKColumn, Entity entity, String columnName) {
        EntityAttribute originalAttribute;
        if (!fKColumn) {
            originalAttribute = attribute;
        } else {
            originalAttribute = ddl.getAssociationAttrByJoinColumnName(entity, columnName);
            if (originalAttribute == null) {
                // if entity is inherited it searches original attribute in children entities
                List<Entity> children = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
                for (Entity child : children) {
                    if (!(child instanceof BaseEntity)) {
                        originalAttribute = ddl.getAssociationAttrByJoinColumnName(child, columnName);
                        if (originalAttribute != null) {
                            break;
                        }
                    }
                }
                if (originalAttribute == null) {
                    originalAttribute = attribute;
                }
            }
        }
        return originalAttribute;
    }

    /**
     * Adds the removal of one column to script, or returns without change when the column may not
     * be deleted.
     */
    private void fillDeleteColumnScript(Entity entity, StringBuilder script, List<ConstraintScript> constraints, GeneratedScript generatedScript, ColumnInfo column) {
        if (!ddl.canDeleteColumn(entity, column.columnName))
            return;

        // In separate mode the update script renames the column to a unique unused name, and the
        // drop of that renamed column is appended to generatedScript's drop script.
        if (projectConfigState.separateUpdateDropScripts && ddl.isGenerateSeparatelyDropScripts()) {
            StringBuilder renameBuilderScript = new StringBuilder();
            String columnName = column.columnName;
            // The unused name is built from the valid table name and the normalised column name.
            String unusedColumnName = ddl.createUniqueUnusedColumnName(entity.getClearValidTable(), DbIdentifierHelper.convertToClearValidIdentifier(columnName));
            String tableName = entity.getDdlManipulationTable();
            String renameScript = ddl.generateRenameColumn(tableName, columnName, unusedColumnName);
            renameBuilderScript.append(renameScript);
            // The drop targets the new, renamed column name.
            GeneratedScript dropColumnScript = ddl.generateDropColumn(entity.getDdlManipulationTable(), unusedColumnName);

            // Drop statements accumulate in one drop script across all deleted columns of the
            // entity.
            String dropScript = generatedScript.getDropScript() != null ? generatedScript.getDropScript() : "";
            generatedScript.setDropScript(dropScript + dropColumnScript.getCode() + "\n");
            if (StringUtils.isNotBlank(columnName)) {
                if (ddl.columnExists(metaData, schema, entity.getClearTable(), columnName)) {
                    // A mandatory column is made nullable under its new name.
                    if (ddl.isColumnMandatory(metaData, schema, entity.getClearTable(), columnName)) {
                        String alterScript = ddl.generateAlterColumnMandatory(tableName, unusedColumnName, column.typeAndParams, false);
                        renameBuilderScript.append(alterScript).append("\n");
                    }
                    // drop indexes and constraints of the column
                    List<String> indices = ddl.getDropColumnIndexNames(metaData, schema, entity.getClearTable(), columnName);
                    indices.stream().filter(i -> !ddl.checkNotForeignKeyIndex(metaData, schema, tableName, Collections.singletonList(columnName)))
                            .forEach(i -> renameBuilderScript.append(ddl.generateDropIndex(tableName, i)).append("\n"));
                    // Constraint drops are deduplicated by upper-cased name across the whole run.
                    List<String> constraintNames = ddl.getDropColumnConstraintNames(metaData, schema, entity.getClearTable(), columnName);
                    constraintNames.forEach(constraintName -> {
                        if (!existingDropConstraintName.contains(constraintName.toUpperCase())) {
                            renameBuilderScript.append(ddl.getDropConstraintStatement(entity.getDdlManipulationTable(), constraintName));
                            existingDropConstraintName.add(constraintName.toUpperCase());
                        }
                    });
                }
            } else {
                // A blank column name skips the database checks and takes the drop script's own
                // constraints instead.
                constraints.addAll(dropColumnScript.getConstraints());
            }
            // Rename statements go to the front of script, ahead of any add statements already
            // there.
            script.insert(0, renameBuilderScript).append("\n");
        } else {
            // Default mode: the drop statement goes straight into the update script, and its
            // constraints join the list.
            GeneratedScript dropColumnScript = ddl.generateDropColumn(entity.getDdlManipulationTable(), column.columnName);
            script.append(dropColumnScript.getCode()).append("\n");
            constraints.addAll(dropColumnScript.getConstraints());
        }
    }

    /**
     * Finds an attribute whose key matches the column through compareIdentifier. With no match it
     * falls back to a direct get on the column name, which gives null when that key is absent.
     */
    @Nullable
    private EntityAttribute getAttributeByColumn(Map<String, EntityAttribute> embeddedAttrs, String columnName) {
        String name = embeddedAttrs.keySet().stream()
                .filter(key -> DbIdentifierHelper.compareIdentifier(key, columnName))
                .findFirst().orElse(columnName);
        if (name == null)
            return null;
        return embeddedAttrs.get(name);
    }

    /**
     * True when the model's delete policy and the database's imported key policy differ. DENY is
     * treated as no policy, so DENY in the model and none in the database count as equal, while
     * CASCADE against none counts as changed. Returns false whenever the driver dependency
     * contains net.sourceforge.jtds.
     */
    private boolean isDeletePolicyChanged(Entity entity, EntityAttribute attribute, String table, String column) {
        if (studioProject.getMainDbProperties().getJdbcDriverDependency(studioProject.getBaseProjectsGroup()).contains("net.sourceforge.jtds"))
            // not checked for the jTDS driver
            return false;

        EntityAttribute.DeletePolicy policy = EntityDesignHelper.getDeletePolicy(entity, attribute);
        EntityAttribute.DeletePolicy dbDeletePolicy = ddl.getImportedKeyDeletePolicy(metaData, schema, table, column);

        if (policy == EntityAttribute.DeletePolicy.DENY)
            policy = null;

        return policy != dbDeletePolicy;
    }

    /**
     * Fetch all entity attributes. In case of single table strategy, all children entities attribute.
     * Attributes of mapped superclass ancestors are added as well.
     * @param entity entity to fetch attributes from
     * @param embeddedAttrs Map for putting embedded attributes
     * @param compKeyAttrs Map for putting compound key attributes
     * @return List of attributes
     */
    protected List<EntityAttribute> fillActualAttributes(Entity entity,
                                                         Map<String, EntityAttribute> embeddedAttrs,
                                                         Map<String, EntityAttribute> compKeyAttrs) {
        List<EntityAttribute> attrs = new ArrayList();
        attrs.addAll(entity.getAttributes());

        Entity parent = entity.getParent();
        // Walks up consecutive mapped superclass parents and collects their embedded and composite
        // key attributes. Their plain attributes are added unless the parent is a base entity and
        // the entity is not.
        while (parent != null && parent.isMappedSuperclass()) {
            embeddedAttrs.putAll(EntityDesignHelper.fetchEmbeddedAttributes(parent));
            compKeyAttrs.putAll(EntityDesignHelper.fetchCompKeyAttributes(parent));
            if (entity instanceof BaseEntity || !(parent instanceof BaseEntity)) {
                attrs.addAll(parent.getAttributes());
            }

            parent = parent.getParent();
        }

        Entity rootHierarchyEntity = EntityDesignHelper.getHierarchyRoot(entity);

        // A SINGLE_TABLE entity, or a hierarchy root with no inheritance type set, also takes the
        // attributes of children whose inheritance type is null.
        if (entity.getInheritanceType() == Entity.InheritanceType.SINGLE_TABLE ||
                rootHierarchyEntity != null && rootHierarchyEntity.equals(entity)
                        && entity.getInheritanceType() == null) {
            List<Entity> entitiesByParent = ddl.getChildEntitiesForHierarchyRoot(entity);

            for (Entity childEntity : entitiesByParent) {
                if (childEntity.getInheritanceType() == null) {
                    attrs.addAll(childEntity.getAttributes());
                }
            }
        }

        // Attributes of the single-table hierarchy below the entity are added as well.
        for (Entity childEntity : ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity, false)) {
            attrs.addAll(childEntity.getAttributes());
        }

        return attrs;
    }

    /**
     * Returns a depth-first list of base entities whose parent is the given entity and whose
     * inheritance is SINGLE_TABLE, each followed by its own such descendants. Recursion ends where
     * no base entity names the current one as its parent.
     */
    private List<Entity> getChildBaseEntitiesHierarchyWithSingleTableStrategy(Entity entity) {
        List<Entity> entities = new ArrayList<>();

        for (AbstractDdlGenerator.BaseEntitiesInfo baseEntitiesInfo : ddl.baseEntitiesOfMainDs) {
            for (Entity childEntity : baseEntitiesInfo.getEntities()) {
                if (EntityDesignHelper.getInheritanceType(childEntity) == Entity.InheritanceType.SINGLE_TABLE && entity.equals(childEntity.getParent()) && childEntity instanceof BaseEntity) {
                    entities.add(childEntity);
                    entities.addAll(getChildBaseEntitiesHierarchyWithSingleTableStrategy(childEntity));
                }
            }
        }

        return entities;
    }

    /**
     * Generates a script dropping the table columns that no longer belong to the entity
     * @param baseEntity entity to check
     * @return generated script with drop column statements
     */
    @SneakyThrows
    protected GeneratedScript generateRootBaseEntityUpdateOnlyDropColumn(Entity baseEntity) {
        // Collects the attributes of the base entity and its single-table base descendants. Any
        // table column matched by none of them, not an unused name and accepted by columnsToDelete
        // is dropped through fillDeleteColumnScript.
        List<ColumnInfo> deletedColumns = new ArrayList<>();

        Map<String, EntityAttribute> embeddedAttrs = EntityDesignHelper.fetchEmbeddedAttributes(baseEntity);
        Map<String, EntityAttribute> compKeyAttrs = EntityDesignHelper.fetchCompKeyAttributes(baseEntity);
        List<EntityAttribute> ownAttrs = new ArrayList<>(baseEntity.getAllAttributes());

        List<Entity> allChildren = getChildBaseEntitiesHierarchyWithSingleTableStrategy(baseEntity);
        for (Entity child : allChildren) {
            ownAttrs.addAll(child.getAttributes());
        }

        StringBuilder alterScript = new StringBuilder();

        try (ResultSet columnsRS = metaData.getColumns(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, baseEntity.getClearTable()), "%")) {
            while (columnsRS.next()) {
                String columnName = Strings.nullToEmpty(columnsRS.getString("COLUMN_NAME"));

                EntityAttribute attribute = ddl.getAttributeByColumn(null, columnName, ownAttrs);
                if (attribute == null) { //lookup in embedded attrs
                    // Embedded and composite key lookups here are exact map gets on the database
                    // column name, unlike the compareIdentifier lookup in generateEntityUpdate.
                    attribute = embeddedAttrs.get(columnName);
                }
                if (attribute == null) { //lookup in compound key attrs
                    attribute = compKeyAttrs.get(columnName);
                }
                // check if the column must be deleted
                if (!ddl.isUnusedName(columnName)
                        && columnsToDelete(baseEntity, allChildren, columnName, attribute)) {
                    deletedColumns.add(ddl.createColumnInfo(columnName, columnsRS));
                }
            }
        }

        List<ConstraintScript> constraints = new ArrayList<>();

        GeneratedScript dropScript = new GeneratedScript("");

        for (ColumnInfo column : deletedColumns) {
            fillDeleteColumnScript(baseEntity, alterScript, constraints, dropScript, column);
        }
        dropScript.setCode(alterScript.toString());
        dropScript.getConstraints().addAll(constraints);
        return dropScript;
    }

    /**
     * Diffs a root base entity's table against the base entity plus its children. Own attributes
     * are only recorded as existing, while child attributes are altered or added; unmatched
     * columns are kept by checkedAttr or dropped. Returns the main script when it has content,
     * followed by a separate discriminator backfill, so the list holds zero, one or two entries.
     */
    @SneakyThrows
    protected List<GeneratedScript> generateRootBaseEntityUpdate(Entity baseEntity, List<Entity> children) {
        StringBuilder script = new StringBuilder();

        List<ConstraintScript> constraints = new ArrayList<>();

        StringBuilder alterScript = new StringBuilder();
        List<ColumnInfo> deletedColumns = new ArrayList<>();
        Map<String, EntityAttribute> addColumns = new CaseInsensitiveMap();
        Map<String, EntityAttribute> existingColumns = new CaseInsensitiveMap();

        Map<String, EntityAttribute> embeddedAttrs = EntityDesignHelper.fetchEmbeddedAttributes(baseEntity);
        List<EntityAttribute> allAttrs = new ArrayList<>(baseEntity.getAttributes());
        List<EntityAttribute> ownAttrs = new ArrayList<>(baseEntity.getAttributes());

        List<Entity> childEntities = new ArrayList<>();
        for (Entity child : children) {
            allAttrs.addAll(child.getAttributes());
            childEntities.add(child);

            embeddedAttrs.putAll(EntityDesignHelper.fetchEmbeddedAttributes(child));
        }

        List<EntityAttribute> ignoredAttrs = baseEntity.getInheritedAttributes();

        try (ResultSet columnsRS = metaData.getColumns(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, baseEntity.getClearTable()), "%")) {
            while (columnsRS.next()) {
                String columnName = Strings.nullToEmpty(columnsRS.getString("COLUMN_NAME"));

                EntityAttribute attribute = ddl.getAttributeByColumn(null, columnName, allAttrs);
                if (attribute == null) { //lookup in embedded attrs
                    attribute = embeddedAttrs.get(columnName);
                }
                //check if attr was deleted
                if (attribute != null) {
                    // Columns of the base entity's own attributes are only recorded as existing;
                    // the alter and foreign key checks run for child attributes.
                    if (!ownAttrs.contains(attribute)) {
                        //checking if column was changed, alter if needed
                        AbstractDdlGenerator.AlterColumnInfo alterResult = ddl.generateAlterColumn(baseEntity, attribute, columnsRS, columnName, false, false);
                        if (alterResult != null) {
                            alterScript.append(alterResult.code);
                            if (alterResult.needDeleteColumn)
                                deletedColumns.add(ddl.createColumnInfo(columnName, columnsRS));
                        }

                        if (attribute.getType() instanceof Entity) {
                            //checking if foreign key exists, create it if needed
                            if (!ddl.isForeignKey(metaData, schema, baseEntity.getClearTable(), attribute, columnName)) {
                                ConstraintScript constraintScript = ddl.generateConstraint(baseEntity, attribute, columnName);
                                String indexCode = null;
                                String expectedIndexName = ddl.indexName(baseEntity.getClearValidTable(), columnName.toUpperCase());
                                if (!ddl.indexExists(expectedIndexName, baseEntity.getClearTable(), metaData, schema)) {
                                    ddl.removeExistingConstraint(expectedIndexName);
                                    indexCode = ddl.generateIndex(baseEntity, attribute, columnName);
                                }
                                if (constraintScript != null && ddl.canDeleteColumn(null, columnName)) {
                                    String fkName = ddl.getImportedKeyName(metaData, schema, baseEntity.getClearTable(), columnName);
                                    if (fkName != null) {
                                        deletedColumns.add(ddl.createColumnInfo(columnName, columnsRS));
                                        String addColumn = ddl.generateAddColumn(baseEntity, attribute, columnName);
                                        script.append(addColumn).append('\n');
                                        if (studioProject.getMainDbProperties().getType() != DbType.HSQL) {
                                            indexCode = ddl.generateIndex(baseEntity, attribute, columnName);
                                        }
                                    }
                                    if (!Strings.isNullOrEmpty(indexCode)) {
                                        constraints.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintScript.getCode() + '\n' + indexCode));
                                    } else {
                                        constraints.add(constraintScript);
                                    }
                                }
                            }
                            // recreate the foreign key if its delete policy has changed
                            else if (isDeletePolicyChanged(baseEntity, attribute, baseEntity.getClearTable(), columnName)) {
                                String fkName = ddl.getImportedKeyName(metaData, schema, baseEntity.getClearTable(), columnName);
                                String dropStmt = ddl.getDropConstraintStatement(baseEntity.getDdlManipulationTable(), fkName);
                                constraints.add(new ConstraintScript(DdlGenerator.ScriptAction.DROP, dropStmt));
                                constraints.add(ddl.generateConstraint(baseEntity, attribute, columnName));
                            }
                        }
                    }
                    existingColumns.put(columnName, attribute);
                } else {
                    // An unmatched column may still match an inherited attribute. checkedAttr
                    // keeps it, or the join key and discriminator; otherwise it is dropped unless
                    // its name is an unused name.
                    attribute = ddl.getAttributeByColumn(null, columnName, ignoredAttrs);
                    if (checkedAttr(baseEntity, children, columnName, attribute))
                        existingColumns.put(columnName, attribute);
                    else if (!ddl.isUnusedName(columnName)) {
                        deletedColumns.add(ddl.createColumnInfo(columnName, columnsRS));
                    }
                }
            }
        }

        // Passing ownAttrs as the ignore list means only child attributes can become new columns.
        checkForNewAttributes(allAttrs, ownAttrs, addColumns, existingColumns);

        String dtypeScript = "";
        final Entity.InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(baseEntity);
        // DTYPE is added for JOINED or SINGLE_TABLE roots when defaultDiscriminatorToCreate allows
        // it and the column is missing. The backfill is written only when there are children,
        // using the replacing child's discriminator or name, or else the base entity's.
        if (inheritanceType == Entity.InheritanceType.JOINED || inheritanceType == Entity.InheritanceType.SINGLE_TABLE) {
            if (EntityDesignHelper.defaultDiscriminatorToCreate(baseEntity, ddl.studioProject)
                    && !existingColumns.containsKey("DTYPE")) {
                EntityAttribute discriminatorAttribute = ddl.discriminatorAttribute(baseEntity);
                addColumns.put("DTYPE", discriminatorAttribute);
                if (!childEntities.isEmpty()) {
                    Entity replacedByEntity = ddl.getReplacedEntity(childEntities);
                    String specifiedDiscriminator;
                    if (replacedByEntity != null) {
                        specifiedDiscriminator = StringUtils.isNotBlank(replacedByEntity.getDiscriminator()) ?
                                replacedByEntity.getDiscriminator() : replacedByEntity.getName();
                    } else {
                        specifiedDiscriminator = StringUtils.isNotBlank(baseEntity.getDiscriminator()) ?
                                baseEntity.getDiscriminator() : baseEntity.getName();
                    }
                    dtypeScript = ddl.generateUpdateScript(baseEntity.getDdlManipulationTable(), "DTYPE", "'" + specifiedDiscriminator + "'", true);
                }
            }
        }

        // Every embedded column missing from existingColumns is added, with a foreign key when the
        // attribute is a persistence class.
        for (String name : embeddedAttrs.keySet()) {
            if (!existingColumns.containsKey(name)) {
                EntityAttribute attribute = embeddedAttrs.get(name);
                addColumns.put(name, attribute);
            }
        }

        for (String columnName : addColumns.keySet()) {
            EntityAttribute attribute = addColumns.get(columnName);
            if (embeddedAttrs.containsKey(columnName)) {
                script.append(ddl.generateAddColumn(baseEntity, attribute, columnName)).append('\n');
                if (ddl.isPersistenceClass(attribute)) {
                    Entity type = (Entity) attribute.getType();
                    EntityAttribute.DeletePolicy deletePolicy = EntityDesignHelper.getDeletePolicy(baseEntity, attribute);
                    constraints.add(ddl.generateForeignKeyConstraint(baseEntity.getDdlManipulationTable(), columnName.toUpperCase(), type, true, deletePolicy));
                }
            } else {
                // Other new columns get their constraint, plus an index when it is absent, merged
                // into one CREATE script as in generateEntityUpdate; spaces are removed from the
                // column before the index name is built.
                script.append(ddl.generateAddColumn(baseEntity, attribute)).append('\n');
                ConstraintScript constraintScript = ddl.generateConstraint(baseEntity, attribute, null);
                String indexCode = null;
                String expectedIndexName = ddl.indexName(baseEntity.getClearValidTable(),
                        attribute.getClearDbColumn().replace(" ", "").toUpperCase());
                if (!ddl.indexExists(expectedIndexName, baseEntity.getClearTable(), metaData, schema)) {
                    ddl.removeExistingConstraint(expectedIndexName);
                    indexCode = ddl.generateIndex(baseEntity, attribute, null);
                }
                if (!Strings.isNullOrEmpty(indexCode) && constraintScript != null) {
                    constraints.add(new ConstraintScript(DdlGenerator.ScriptAction.CREATE, constraintScript.getCode() + '\n' + indexCode));
                } else if (constraintScript != null) {
                    constraints.add(constraintScript);
                }
            }
        }

        ddl.generateUpdateIndex(baseEntity, metaData, schema, constraints, false, false);
        ddl.generateUpdateIndex(baseEntity, metaData, schema, constraints, false, true);

        GeneratedScript generatedScript = new GeneratedScript(null);
        for (ColumnInfo column : deletedColumns) {
            fillDeleteColumnScript(baseEntity, script, constraints, generatedScript, column);
        }

        script.append(alterScript);

        List<GeneratedScript> generatedScripts = new ArrayList<>();
        // The main script is returned only if it has code, constraints or a drop script.
        if (StringUtils.isNotBlank(script.toString()) || !constraints.isEmpty() || StringUtils.isNotBlank(generatedScript.getDropScript())) {
            generatedScript.setCode(script.toString());
            generatedScript.getConstraints().addAll(constraints);
            generatedScripts.add(generatedScript);
        }
        // The backfill comes second, as its own script with no constraints.
        if (StringUtils.isNotBlank(dtypeScript)) {
            generatedScripts.add(new GeneratedScript(dtypeScript, Collections.emptyList()));
        }

        return generatedScripts;
    }

    /**
     * Diffs a join table's columns against its join column and inverse join column. A missing
     * column is added with the key type of the entity it refers to, plus a foreign key. An
     * existing column is kept, and still gets a foreign key when the referenced table is not
     * found. Every other deletable column is dropped, and a primary key over both columns is built
     * when any column was added.
     */
    @SneakyThrows
    protected GeneratedScript generateJoinTableUpdate(Entity entity, EntityAttribute attribute) {
        JoinTable joinTable = attribute.getJoinTable();

        String joinTableName = joinTable.getName();

        StringBuilder script = new StringBuilder();

        List<ConstraintScript> constraints = new ArrayList<>();

        boolean needCreateTable = false;

        List<String> columns = new ArrayList<>();
        List<String> addedColumns = new ArrayList<>();

        List<String> existingColumns = new ArrayList<>();

        try (ResultSet columnsRS = metaData.getColumns(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, joinTableName), "%")) {
            while (columnsRS.next()) {
                String columnName = Strings.nullToEmpty(columnsRS.getString("COLUMN_NAME"));
                existingColumns.add(columnName);
            }
        }

        // Quotes are trimmed from the configured column name before it is compared with database
        // names.
        String column = DbIdentifierHelper.trimEscapeQuotes(joinTable.getJoinColumn().getName(), false);

        if (!containsColumn(existingColumns, column)) {
            // UUID is the fallback type when the entity has no id attribute.
            Datatype datatype = Datatypes.BasicDatatype.UUID;
            EntityAttribute pk = EntityDesignHelper.getIdAttributeOrNull(entity);
            if (pk != null) {
                EntityAttribute primaryKeyAttribute = ddl.getPrimaryKeyAttribute(pk);
                datatype = primaryKeyAttribute.getType();
            }
            String addColumn = ddl.generateAddColumn(joinTableName, column, datatype, true);
            script.append(addColumn).append('\n');
            addedColumns.add(column);
            constraints.add(ddl.generateForeignKeyConstraint(joinTableName, column, entity, true, null));
            needCreateTable = true;
        } else {
            columns.add(column);
            String tableName = EntityDesignHelper.getTableName(entity);
            if (!ddl.tableExists(metaData, schema, DbIdentifierHelper.trimEscapeQuotes(tableName, true))) {
                constraints.add(ddl.generateForeignKeyConstraint(joinTableName, column, entity, true, null));
            }
        }

        column = DbIdentifierHelper.trimEscapeQuotes(joinTable.getInverseJoinColumn().getName(), false);

        // Table of the referenced entity, used to decide whether its foreign key is generated
        // again.
        String propertyTable = ddl.getAttributeTable(attribute);

        if (!containsColumn(existingColumns, column)) {
            Datatype datatype = ddl.getPrimaryKeyAttribute(attribute).getType();
            String addColumn = ddl.generateAddColumn(joinTableName, column, datatype, true);
            script.append(addColumn).append('\n');
            addedColumns.add(column);
            constraints.add(ddl.generateForeignKeyConstraint(joinTableName, column, (Entity) attribute.getType(), true, null));
            needCreateTable = true;
        } else {
            columns.add(column);
            if (!ddl.tableExists(metaData, schema, DbIdentifierHelper.trimEscapeQuotes(propertyTable, true))) {
                constraints.add(ddl.generateForeignKeyConstraint(joinTableName, column, (Entity) attribute.getType(), true, null));
            }
        }

        // For example, take a table with OWNER_ID, TAG_ID and NOTE where both join columns exist.
        // NOTE is neither added nor kept, so it is dropped if canDeleteColumn allows.
        for (String existingColumn : existingColumns) {
            //if column was not added and not existed whe should delete it
            if (!containsColumn(addedColumns, existingColumn) && !containsColumn(columns, existingColumn)) {
                if (ddl.canDeleteColumn(entity, existingColumn)) {
                    existingColumn = ddl.wrapColumnInQuotesIfNeeded(existingColumn);
                    GeneratedScript deleteScript = ddl.generateDropColumn(joinTableName, existingColumn);
                    script.append(deleteScript.getCode()).append('\n');
                    constraints.addAll(deleteScript.getConstraints());
                }
            }
        }

        // For example, if only OWNER_ID exists and TAG_ID is added, columns becomes [OWNER_ID,
        // TAG_ID] and the primary key covers both.
        if (needCreateTable) {
            columns.addAll(addedColumns);
            constraints.add(ddl.generatePrimaryKeyConstraint(joinTableName, columns));
        }

        return new GeneratedScript(script.toString(), constraints);
    }

    /**
     * Matches names case-insensitively or through compareIdentifier.
     */
    private boolean containsColumn(Collection<String> collectionNames, String columnName) {
        for (String collectionName : collectionNames) {
            if (StringUtils.equalsIgnoreCase(collectionName, columnName)
                    || DbIdentifierHelper.compareIdentifier(collectionName, columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds to addColumns, keyed by DDL column name, each attribute with a column that has none in
     * the table yet. It skips attributes with no column, class-typed to-many attributes, and
     * ignored, embedded, unknown-type and SQL-less custom attributes. existingColumns is checked
     * both by column key and by attribute value.
     */
    protected void checkForNewAttributes(List<EntityAttribute> allAttrs, List<EntityAttribute> ignoredAttrs,
                                         Map<String, EntityAttribute> addColumns, Map<String, EntityAttribute> existingColumns) {
        for (EntityAttribute attribute : allAttrs) {
            if (!Strings.isNullOrEmpty(attribute.getColumn())) { //transient attr that does not create columns
                if (attribute.isClass() && attribute.getCardinality() != null && attribute.getCardinality().isMany())
                    continue;
                if (!existingColumns.containsKey(attribute.getClearDbColumn()) && !existingColumns.containsValue(attribute)
                        && !ignoredAttrs.contains(attribute)
                        && !attribute.isEmbedded() //embedded attrs checked earlier
                        && !attribute.isUnknownType()
                        && !attribute.isCustomTypeSqlLess(ddl.studioProject)) {
                    //attr was added for this entity
                    addColumns.put(attribute.getDdlManipulationColumn(), attribute);
                }
            }
        }
    }

    /**
     * && binds tighter than ||. The result is true for the hierarchy root when inheritance is
     * JOINED, or SINGLE_TABLE with an explicit discriminator column or a persistent child, and the
     * discriminator column is not in the table yet.
     */
    private boolean discriminatorToCreate(Entity entity, Entity root, Entity.InheritanceType inheritanceType,
                                          Map<String, EntityAttribute> existingColumns, String discriminatorColumn) {
        return root == entity
                && (inheritanceType == Entity.InheritanceType.JOINED
                    || inheritanceType == Entity.InheritanceType.SINGLE_TABLE
                        && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || EntityDesignHelper.existPersistentChild(entity, ddl.studioProject)))
                && !existingColumns.containsKey(discriminatorColumn);
    }

    /**
     * A column is dropped only if it may be deleted, has no attribute, and is neither the join key
     * nor the explicit discriminator. DTYPE is kept when no discriminator is specified and there
     * are children: a blank discriminator with two children keeps DTYPE, while no children drops
     * it.
     */
    private boolean columnsToDelete(Entity entity, List<Entity> children, String columnName, EntityAttribute attribute) {
        if (!ddl.canDeleteColumn(entity, columnName))
            return false;

        String requiredDiscriminator = entity.getDiscriminatorColumnName();
        return attribute == null
                && !columnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                && !columnName.equalsIgnoreCase(requiredDiscriminator)
                && (!"DTYPE".equalsIgnoreCase(columnName)
                        || !StringUtils.isBlank(requiredDiscriminator) || children.size() == 0);
    }

    /**
     * Counterpart of columnsToDelete without the deletion check. True when the column has an
     * attribute, is the join key or explicit discriminator, or is DTYPE with no explicit
     * discriminator and at least one child.
     */
    private boolean checkedAttr(Entity entity, List<Entity> children, String columnName, EntityAttribute attribute) {
        String requiredDiscriminator = entity.getDiscriminatorColumnName();
        return attribute != null
                || columnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                || columnName.equalsIgnoreCase(requiredDiscriminator)
                || "DTYPE".equalsIgnoreCase(columnName) &&
                (StringUtils.isBlank(requiredDiscriminator) && !children.isEmpty());
    }

    /**
     * Prepends 001- when major is true; for example, true with create.sql gives 001-create.sql.
     */
    private String addMajorPrefix(boolean major, String value) {
        return (major ? "001-" : "") + value;
    }

    /**
     * Gives an ordering digit per action. For DROP, constraints get 1 and tables 2; for CREATE,
     * tables get 1 and constraints 2. For UPDATE, plain scripts get 2 and constraint scripts 1
     * with a warning. Any other action throws.
     */
    final String getScriptPrefix(DdlGenerator.ScriptAction action, boolean constraint) {
        switch (action) {
            case DROP:
                return constraint ? "1" : "2";

            case CREATE:
                return constraint ? "2" : "1";

            case UPDATE:
                if (constraint) {
                    log.warn("Updating constraints is not supported");
                    return "1";
                }
                return "2";

            default:
                throw new IllegalStateException("Unsupported script type");
        }
    }

    /**
     * Inserts a counter before the last dot, counting up from 01 until the name is not in
     * scriptNames; for example, create.sql with create01.sql taken gives create02.sql. Throws if
     * the name has no dot.
     */
    protected String generateScriptName(String baseScriptName, Collection<String> scriptNames) {
        int extensionIndex = baseScriptName.lastIndexOf('.');
        if (extensionIndex == -1) {
            throw new RuntimeException("DB script name must have a .sql extension");
        }

        int idx = 1;
        String result;
        do {
            // %02d pads to at least two digits: idx 1 gives 01, idx 12 gives 12, and idx 100 gives
            // 100.
            result = baseScriptName.substring(0, extensionIndex) + String.format("%02d", idx) + baseScriptName.substring(extensionIndex);
            idx++;
        } while (scriptNames.contains(result));
        return result;
    }
}
