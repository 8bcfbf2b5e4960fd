/*
 * Works out the DDL that brings a live database schema, read through JDBC DatabaseMetaData, in
 * line with the project's entity model, and returns it as an ordered map from script name to SQL
 * text. generate drives the whole run. It first sorts database tables into existing entity tables,
 * matched join tables and obsolete tables, and sorts model entities and join tables into ones
 * still to create. It then emits drop, create and update scripts for each group. Alongside these
 * scripts it patches per-table blocks inside four full init scripts: table and constraint DDL for
 * application entities and for DataStoreEntity entities.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.editor.BaseEntityLookup;
import com.telsaria.studio.backend.editor.CaseInsensitiveMap;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DeleteAction;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityJoinTable;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StandardAttributeType;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.DataStoreEntity;
import com.telsaria.studio.common.model.mapping.JoinTable;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
 * Every collection below is filled during generate, and only droppedConstraintNames and
 * reservedNames are reset when it starts. The enabled flags are only ever switched to false. A
 * second call on the same instance therefore adds to the lists and maps left by the first call.
 */
public class DdlScriptGenerator {

    /**
     * Name tag given to the discriminator-filling DbScript built in generateAlterTableScripts.
     * updateTables compares each constraint script's name with it, and on a match builds the
     * script name without withScript, so that fill script gets a plain UPDATE name.
     */
    private static final String UPDATE_DTYPE_SCRIPT = "updateDtypeScript";
    /**
     * Inserted before the extension by dropScriptName. For example, "x.sql" becomes
     * "x_DropScript.sql", while a name without ".sql" simply gets the suffix appended.
     */
    public static final String DROP_SCRIPT_SUFFIX = "_DropScript";

    protected Logger logger = LoggerFactory.getLogger(DdlScriptGenerator.class);
    /**
     * Supplies every SQL generator, the script loader, the database manager and the studio
     * settings used below; its project field is the project this generator works on.
     */
    protected DdlContext context;

    Project project;
    private final DatabaseMetaData metaData;
    /**
     * Schema passed to every metadata query here and to the context lookups that take metaData; it
     * is resolved once from the project by SchemaNames.
     */
    private final String schemaName;
    /**
     * Lowercased namespace plus an underscore, stripped from table names to form script names. For
     * example, namespace "Shop" gives "shop_", and the lowercased table "shop_order" yields the
     * script base name "order"; a table without the prefix keeps its full name.
     */
    private final String tablePrefix;
    private final int tablePrefixLength;

    /**
     * Entities whose table collectExistingTables found in the database; updateTables alters each
     * of them, and collectNewEntities skips them.
     */
    private List<EntityModel> existingEntities = new ArrayList<>();
    /**
     * Join tables whose name matched a database table; collectJoinTablesToCreate excludes them and
     * updateJoinTables alters them instead.
     */
    private List<EntityJoinTable> matchedJoinTables = new ArrayList<>();
    /**
     * Database tables that matched no entity, no join table, no base-project table and no unused
     * name; dropObsoleteTables renames and drops each one.
     */
    private Set<String> tablesToDrop = new HashSet<>();
    /**
     * Model entities with a table that is not yet in the database and that passed the filters in
     * collectNewEntities; createNewEntityTables emits a create script for each.
     */
    private List<EntityModel> entitiesToCreate = new ArrayList<>();
    /**
     * Every join table from the context that was not found in the database, filled by
     * collectJoinTablesToCreate and consumed by createJoinTables.
     */
    private List<EntityJoinTable> joinTablesToCreate = new ArrayList<>();

    /**
     * Script names already taken, passed to every ScriptNameBuilder. generate rebuilds the set
     * from the loader's stored scripts, the scripts already applied to the database, and the
     * scripts configured in studio settings for this database type and project path.
     */
    private Set<String> reservedNames = new HashSet<>();

    /**
     * Stays true only while a stored, non-blank 10.create-db.sql is being patched. generate sets
     * it to false when the generated default is used instead, and after that most block edits on
     * createScript and the pruning in finalizeScripts are skipped. The other three flags follow
     * the same rule for their own scripts.
     */
    private boolean createScriptEnabled = true;
    private boolean constraintScriptEnabled = true;
    private StringBuilder createScript;
    private StringBuilder constraintScript;

    private boolean baseCreateEnabled = true;
    private boolean baseConstraintEnabled = true;
    private StringBuilder baseCreateScript;
    private StringBuilder baseConstraintScript;
    /**
     * Insertion order is the order in which generate's steps run: drop scripts, then create
     * scripts, then update scripts. Constraint scripts and the init files are appended in
     * finalizeScripts.
     */
    private Map<String, String> scripts = new LinkedHashMap<>();
    /**
     * Kept apart from scripts so that finalizeScripts can append all constraint DDL after every
     * table script. If a constraint name equals an existing key, putAll replaces that value but
     * keeps the earlier position.
     */
    private Map<String, String> constraintScripts = new LinkedHashMap<>();
    /**
     * Switches the discriminator rules in needsDiscriminatorUpdate and needsDiscriminator, the
     * DTYPE handling in shouldDropColumn and shouldKeepColumn, and the shared discriminator block
     * in generateTableUpdateScripts.
     */
    private final boolean isBaseProjectsGroup;
    final Date createdAt;
    /**
     * Upper-cased names of constraints already written into a drop statement during this run.
     * dropObsoleteTables and renameAndDropColumn share it, so a constraint reached through two
     * tables or columns is dropped only once. generate clears it first.
     */
    private Set<String> droppedConstraintNames = new HashSet<>();

    /**
     * Every value derived from the project is fixed here. getNamespace() must be non-null because
     * it is lowercased at once, and the database type is read again later from the project on each
     * use.
     */
    public DdlScriptGenerator(DatabaseMetaData metaData, DdlContext context) {
        this.metaData = metaData;
        this.context = context;
        this.project = context.project;
        this.isBaseProjectsGroup = ProjectGroupUtils.isBaseProjectsGroup(context.project.getBaseProjectsGroup());
        this.schemaName = SchemaNames.getSchema(project);
        this.tablePrefix = project.getNamespace().toLowerCase() + '_';
        this.tablePrefixLength = tablePrefix.length();
        this.createdAt = Calendar.getInstance().getTime();
    }

    public void generate() {
        // collectExistingTables has to run first. collectNewEntities skips entities already in
        // existingEntities, and collectJoinTablesToCreate skips matchedJoinTables; with the order
        // reversed, tables that already exist would get create scripts.
        Map<String, EntityJoinTable> allJoinTables = context.getJoinTables();
        collectExistingTables(allJoinTables);
        collectNewEntities();
        collectJoinTablesToCreate(allJoinTables);

        droppedConstraintNames.clear();
        // Rebuilt on each call before any name is built, so that new names cannot clash with
        // stored, applied or configured scripts.
        reservedNames = new HashSet<>(context.ddlLoader.getScriptNames());
        reservedNames.addAll(context.dbManager.getAppliedScriptNames());
        reservedNames.addAll(context.projectStudioSettings.getScriptSettings(project.getMainDbProperties().getType(), project.getPath()).keySet());

        // When the stored init script is missing or blank, a freshly generated one takes its place
        // and the flag goes false. That script is still written out by finalizeScripts, but it is
        // neither patched nor pruned.
        String createDbDdl = context.ddlLoader.getScript("10.create-db.sql");
        createScript = new StringBuilder(createDbDdl != null ? createDbDdl : "");
        if (StringUtils.isBlank(createScript.toString())) {
            createScript.append(context.generateInitDdl());
            createScriptEnabled = false;
        }

        // Base init scripts are read with loadScript(name, false), whereas the application ones
        // use getScript; they fall back to the generated base DDL in the same way.
        String baseCreateDb = context.ddlLoader.loadScript("01.create-db.sql", false);
        baseCreateScript = new StringBuilder(baseCreateDb != null ? baseCreateDb : "");
        if (StringUtils.isBlank(baseCreateScript.toString())) {
            baseCreateScript.append(context.generateBaseInitDdl());
            baseCreateEnabled = false;
        }

        String constraintDdl = context.ddlLoader.getScript("20.create-db.sql");
        constraintScript = new StringBuilder(constraintDdl != null ? constraintDdl : "");
        if (StringUtils.isBlank(constraintScript.toString())) {
            constraintScript.append(context.generateInitConstraints());
            constraintScriptEnabled = false;
        }

        String baseConstraintDdl = context.ddlLoader.loadScript("02.create-db.sql", false);
        baseConstraintScript = new StringBuilder(baseConstraintDdl != null ? baseConstraintDdl : "");
        if (StringUtils.isBlank(baseConstraintScript.toString())) {
            baseConstraintScript.append(context.generateBaseInitConstraints());
            baseConstraintEnabled = false;
        }

        // noneMatch is true on an empty stream, so a project with no base projects, or none
        // supporting the main database type, also freezes both base scripts, even when they were
        // loaded from disk.
        if (project.getBaseProjects().stream().noneMatch(p -> p.supportsDbType(project.getMainDbProperties().getType()))) {
            baseCreateEnabled = false;
            baseConstraintEnabled = false;
        }

        long start = System.currentTimeMillis();
        // Drops come first and creates second, and all of them draw names from the same
        // reservedNames. This order decides how the scripts are listed in the result map.
        dropObsoleteTables();
        createNewEntityTables();
        createJoinTables();
        logger.debug("[perf] Process delete and create tables {} ms", System.currentTimeMillis() - start);

        // Only tables that existed before this run are altered. Entities queued for creation are
        // not in existingEntities, so they get no update scripts.
        List<EntityModel> affectedEntities = new ArrayList<>();
        affectedEntities.addAll(existingEntities);

        start = System.currentTimeMillis();
        updateTables(affectedEntities);
        // Runs after updateTables and revisits each hierarchy root table together with its
        // single-table children, so a root table already handled by updateTables can receive a
        // second set of update scripts built from the wider attribute set.
        updateRootEntityTables();
        updateJoinTables();
        logger.debug("[perf] Process table updates {} ms", System.currentTimeMillis() - start);
        // Has to run last, because it merges constraintScripts into scripts and post-processes
        // everything that the earlier steps put there.
        finalizeScripts();
    }

    /**
     * List.contains uses equals, so a join table counts as matched only if an equal
     * EntityJoinTable object was added by collectExistingTables.
     */
    private void collectJoinTablesToCreate(Map<String, EntityJoinTable> allJoinTables) {
        for (EntityJoinTable joinTable : allJoinTables.values()) {
            if (!matchedJoinTables.contains(joinTable)) {
                joinTablesToCreate.add(joinTable);
            }
        }
    }

    /**
     * Candidates are the main data store's entities plus the entities of every base project that
     * supports the main database type. An entity is queued only if it is not already existing, has
     * a table that is not a view, is persistent, is not embeddable and has DDL generation on.
     * Views are compared in lowercase because findViewNames stores them lowercased.
     */
    private void collectNewEntities() {
        Set<String> viewNames = findViewNames();
        List<EntityModel> allEntities = new ArrayList<>(project.getDataStoreEntities(project.getMainDataStore()));
        for (AppProject p : project.getBaseProjects()) {
            if (p.supportsDbType(project.getMainDbProperties().getType())) {
                allEntities.addAll(p.getEntities(project.getMainDataStore().getName()));
            }
        }
        for (EntityModel e : allEntities) {
            if (!existingEntities.contains(e) && StringUtils.isNotBlank(e.getTable())
                    && !viewNames.contains(e.getTable().toLowerCase()) && e.isPersistentEntity() && !e.isEmbeddable()
                    && e.isGenerateDdl()) {
                // The base-project table check applies only to entities that are not
                // DataStoreEntity, so an application entity whose table BaseEntityLookup reports
                // as a base-project table gets no create script.
                if (!(e instanceof DataStoreEntity) && BaseEntityLookup.isBaseProjectTable(project, e.getTable(), e.isImported())) {
                    continue;
                }
                entitiesToCreate.add(e);
            }
        }
    }

    /**
     * SneakyThrows lets a SQLException from metadata escape unchecked. Each table is classified in
     * a fixed order: entity table first, then join table, and only then a drop candidate. A table
     * that maps to an entity is therefore never treated as a join table.
     */
    @SneakyThrows
    private void collectExistingTables(Map<String, EntityJoinTable> allJoinTables) {
        try (ResultSet results = metaData.getTables(null, schemaName, "%", new String[]{"TABLE"})) {
            while (results.next()) {
                // Column 3 of a JDBC getTables result is TABLE_NAME.
                String tableName = results.getString(3);
                EntityModel entity = findEntityByTable(tableName);
                if (entity != null) {
                    existingEntities.add(entity);
                } else if (allJoinTables.containsKey(tableName.toLowerCase())) {
                    matchedJoinTables.add(allJoinTables.get(tableName.toLowerCase()));
                } else if (!BaseEntityLookup.isBaseProjectTable(project, tableName, false)
                        && !context.isUnusedName(tableName)) {
                    tablesToDrop.add(tableName);
                }
            }
        }
    }

    /**
     * Pruning removes blocks for tables the model no longer has, and it runs only on stored
     * scripts that were patched, never on freshly generated defaults.
     */
    private void finalizeScripts() {
        if (createScriptEnabled) {
            removeUnmatchedBlocks(createScript);
        }
        if (constraintScriptEnabled) {
            removeUnmatchedBlocks(constraintScript);
        }

        // Constraint scripts are appended after all table scripts. Every incremental script then
        // goes through postProcessDdl, and putting an existing key while iterating the entrySet
        // only replaces its value, so the iteration is not disturbed.
        scripts.putAll(constraintScripts);
        for (Map.Entry<String, String> entry : scripts.entrySet()) {
            scripts.put(entry.getKey(), context.postProcessDdl(entry.getValue()));
        }

        // The init scripts use the variant without delimiter replacement; 30.create-db.sql is
        // copied as the loader returns it, with no blank fallback.
        scripts.put("10.create-db.sql", context.postProcessDdlWithoutReplaceDelimiter(createScript.toString()));
        scripts.put("20.create-db.sql", context.postProcessDdlWithoutReplaceDelimiter(constraintScript.toString()));
        scripts.put("30.create-db.sql", context.ddlLoader.getScript("30.create-db.sql"));

        // Both base init scripts are written together and only when the base create script is
        // non-blank, and neither passes through post-processing.
        if (StringUtils.isNotBlank(baseCreateScript.toString())) {
            scripts.put("01.create-db.sql", baseCreateScript.toString());
            scripts.put("02.create-db.sql", baseConstraintScript.toString());
        }
    }

    /**
     * Only attributes whose type is an EntityModel are handled. A matched join table produces
     * output only when generateJoinTableUpdateScripts finds a change, and the init blocks go to
     * the application scripts or the base scripts depending on whether the owning entity is a
     * DataStoreEntity.
     */
    private void updateJoinTables() {
        for (EntityJoinTable entityJoinTable : matchedJoinTables) {
            EntityAttribute attr = entityJoinTable.getAttribute();
            if (attr.getType() instanceof EntityModel) {
                EntityModel entity = entityJoinTable.getEntity();
                JoinTable joinTable = attr.getJoinTable();
                TableScripts entityUpdateScripts = generateJoinTableUpdateScripts(entity, attr);

                // No added, dropped or re-keyed column means nothing to emit, and the init blocks
                // for this join table stay as they are.
                if (Strings.isNullOrEmpty(entityUpdateScripts.getScript()) && entityUpdateScripts.getConstraintScripts().isEmpty()) {
                    continue;
                }

                String joinTableName = joinTable.getName();
                // Base-project join tables are skipped after the change check, so no scripts or
                // block edits are produced for them.
                if (BaseEntityLookup.isBaseProjectTable(project, joinTableName, false)) {
                    continue;
                }

                // The join table name is not lowercased here, so the prefix is stripped only when
                // the stored name already uses the lowercase prefix.
                String name = joinTableName.startsWith(tablePrefix)
                        ? joinTableName.substring(tablePrefixLength) : joinTableName;
                String script = new ScriptNameBuilder(this, name, ScriptType.UPDATE, reservedNames)
                        .forBaseProject(entity instanceof DataStoreEntity)
                        .build();

                if (!Strings.isNullOrEmpty(entityUpdateScripts.getScript())) {
                    scripts.put(script, entityUpdateScripts.getScript());
                }
                if (createScriptEnabled && !(entity instanceof DataStoreEntity)) {
                    context.updateTableBlock(createScript, joinTableName, context.generateJoinTable(entity, attr));
                }
                if (baseCreateEnabled && entity instanceof DataStoreEntity) {
                    context.updateTableBlock(baseCreateScript, joinTableName, context.generateJoinTable(entity, attr));
                }

                if (!entityUpdateScripts.getConstraintScripts().isEmpty()) {
                    for (DbScript dbScript : entityUpdateScripts.getConstraintScripts()) {
                        // Each constraint script gets its own ScriptNameBuilder call with the
                        // reservedNames set, rather than sharing the name built for the table
                        // script.
                        String constraintName = new ScriptNameBuilder(this, name, ScriptType.UPDATE, reservedNames)
                                .forBaseProject(entity instanceof DataStoreEntity)
                                .build();
                        constraintScripts.put(constraintName, dbScript.getSql());
                    }

                    // The constraint blocks in the init scripts are refreshed only when constraint
                    // scripts were produced, while the table blocks are refreshed whenever
                    // anything changed.
                    if (constraintScriptEnabled && !(entity instanceof DataStoreEntity)) {
                        context.updateTableBlock(constraintScript, joinTableName, context.generateJoinTableConstraints(entity, attr, true));
                    }
                    if (baseConstraintEnabled && entity instanceof DataStoreEntity) {
                        context.updateTableBlock(baseConstraintScript, joinTableName, context.generateJoinTableConstraints(entity, attr, true));
                    }
                }
            }
        }
    }

    /**
     * updatedRootEntities makes sure that each root is processed once, even when several main data
     * store entities share it. A root is handled only when it has a table and that table exists in
     * the database. Its companions are the context's single-table hierarchy children plus
     * single-table DataStoreEntity children from base projects found by findChildEntities.
     */
    private void updateRootEntityTables() {
        Set<EntityModel> updatedRootEntities = new HashSet<>();

        for (EntityModel entityModel : project.getDataStoreEntities(project.getMainDataStore())) {
            EntityModel rootBase = context.getRootBaseEntity(entityModel);
            if (rootBase != null && !updatedRootEntities.contains(rootBase)) {
                String tableName = rootBase.getTable();
                if (!StringUtils.isBlank(tableName) && context.tableExists(metaData, schemaName, tableName)) {
                    List<EntityModel> children = context.getChildEntitiesHierarchyWithSingleTableStrategy(rootBase, true);
                    children.addAll(findChildEntities(rootBase));

                    List<TableScripts> updateScripts = generateTableUpdateScripts(rootBase, children);
                    updateTableScripts(rootBase, children, updateScripts);

                    updatedRootEntities.add(rootBase);
                }
            }
        }

        // Base-project tables whose root was not handled above still get their obsolete columns
        // dropped there.
        updateInheritedTables(updatedRootEntities);
    }

    /**
     * Collects the non-replaced, table-bearing entities of every base project and removes the
     * roots already updated. For each remaining table that exists in the database, only column
     * drops are produced.
     */
    private void updateInheritedTables(Set<EntityModel> updatedRootEntities) {
        List<EntityModel> inherited = new ArrayList<>();
        for (AppProject p : project.getBaseProjects()) {
            for (DataStoreEntity entityModel : p.getEntities("_MAIN_")) {
                if (!p.isReplaced(entityModel) && StringUtils.isNotBlank(entityModel.getTable())) {
                    inherited.add(entityModel);
                }
            }
        }
        inherited.removeAll(updatedRootEntities);
        for (EntityModel entity : inherited) {
            String tableName = entity.getTable();
            if (!StringUtils.isBlank(tableName) && context.tableExists(metaData, schemaName, tableName)) {
                TableScripts columnDropScripts = generateColumnDropScripts(entity);
                List<TableScripts> updateScripts = new ArrayList<>();
                if (StringUtils.isNotBlank(columnDropScripts.getScript()) || !columnDropScripts.getConstraintScripts().isEmpty()) {
                    updateScripts.add(columnDropScripts);
                }
                // The empty companion list makes both flags in updateTableScripts false. Only
                // incremental scripts are emitted, with forBaseProject(false), and no init script
                // block is touched.
                updateTableScripts(entity, Collections.emptyList(), updateScripts);
            }
        }
    }

    /**
     * Returns false and changes nothing when the list is empty. dbScripts is true when any
     * companion is an application entity, and additionalDataStoreInstalled is true when any
     * companion is a DataStoreEntity from another data store than the root. For example, a sole
     * DataStoreEntity child in another data store gives forBaseProject(true) and refreshes only
     * the base init blocks.
     */
    private boolean updateTableScripts(EntityModel rootBase, List<EntityModel> otherEntities, List<TableScripts> updateScripts) {
        if (updateScripts.isEmpty()) {
            return false;
        }
        // Unlike the join table paths, the table name is lowercased here before the prefix is
        // stripped, and that lowercased name also keys the init blocks.
        String tableName = rootBase.getTable().toLowerCase();
        String scriptName = tableName.startsWith(tablePrefix) ? tableName.substring(tablePrefixLength) : tableName;
        boolean dbScripts = otherEntities.stream().anyMatch(entity -> !(entity instanceof DataStoreEntity));
        boolean additionalDataStoreInstalled = otherEntities.stream()
                .anyMatch(shared -> shared instanceof DataStoreEntity
                        && !Objects.equals(shared.getDataStoreName(), rootBase.getDataStoreName()));

        for (TableScripts updateScript : updateScripts) {
            String script = new ScriptNameBuilder(this, scriptName, ScriptType.UPDATE, reservedNames)
                    .forBaseProject(!dbScripts && additionalDataStoreInstalled)
                    .build();

            if (!Strings.isNullOrEmpty(updateScript.getScript())) {
                scripts.put(script, updateScript.getScript());
            }
            if (StringUtils.isNotBlank(updateScript.getDropScript())) {
                // The drop script is stored under the update script's name plus the drop suffix,
                // so the pair is easy to match up.
                String dropScript = dropScriptName(script);
                scripts.put(dropScript, updateScript.getDropScript());
            }

            if (!updateScript.getConstraintScripts().isEmpty()) {
                for (DbScript dbScript : updateScript.getConstraintScripts()) {
                    String constraintName = new ScriptNameBuilder(this, scriptName, ScriptType.UPDATE, reservedNames)
                            .forBaseProject(!dbScripts && additionalDataStoreInstalled)
                            .build();
                    // A newline is appended so that constraint statements stay on separate lines
                    // once scripts are concatenated or post-processed.
                    constraintScripts.put(constraintName, dbScript.getSql() + '\n');
                }
            }
        }

        // The block is first written and then deleted if the generator returned an empty block, so
        // an empty result removes the table's block entirely.
        if (createScriptEnabled && dbScripts) {
            String block = context.generateInitAlterRootBaseEntity(rootBase, otherEntities);
            context.updateTableBlock(createScript, tableName, block);
            if (Strings.isNullOrEmpty(block)) {
                context.deleteTableBlock(createScript, tableName);
            }
        }

        if (baseCreateEnabled && additionalDataStoreInstalled) {
            String block = context.generateInitAlterRootBaseEntity(rootBase, otherEntities);
            context.updateTableBlock(baseCreateScript, tableName, block);
            if (Strings.isNullOrEmpty(block)) {
                context.deleteTableBlock(baseCreateScript, tableName);
            }
        }

        // The constraint blocks take the reverse order of the create blocks: a non-empty block is
        // written, otherwise the existing block is deleted.
        if (constraintScriptEnabled && dbScripts) {
            String block = context.generateInitConstraintsForRootBaseEntity(rootBase, otherEntities, true);
            if (!Strings.isNullOrEmpty(block)) {
                context.updateTableBlock(constraintScript, tableName, block);
            } else {
                context.deleteTableBlock(constraintScript, tableName);
            }
        }

        if (baseConstraintEnabled && additionalDataStoreInstalled) {
            String block = context.generateInitConstraintsForRootBaseEntity(rootBase, otherEntities, true);
            if (!Strings.isNullOrEmpty(block)) {
                context.updateTableBlock(baseConstraintScript, tableName, block);
            } else {
                context.deleteTableBlock(baseConstraintScript, tableName);
            }
        }

        return true;
    }

    /**
     * For example, "2shop.sql" becomes "2shop_DropScript.sql". String.replace changes every ".sql"
     * in the name, not only the extension.
     */
    private String dropScriptName(String scriptName) {
        return scriptName.endsWith(".sql")
                ? scriptName.replace(".sql", DROP_SCRIPT_SUFFIX + ".sql")
                : scriptName + DROP_SCRIPT_SUFFIX;
    }

    /**
     * Each existing entity takes one of three paths. With generateDdl off, its blocks are removed
     * from the matching pair of init scripts, whatever the enabled flags say. With no changes,
     * only missing blocks are filled in. With changes, update and drop scripts are emitted and the
     * blocks are refreshed.
     */
    private void updateTables(List<EntityModel> entities) {
        for (EntityModel entity : entities) {
            if (StringUtils.isBlank(entity.getTable())) {
                continue;
            }
            String tableName = entity.getTable().toLowerCase();
            if (!entity.isGenerateDdl()) {
                if (StringUtils.isNotBlank(tableName)) {
                    if (entity instanceof DataStoreEntity) {
                        context.deleteTableBlock(baseCreateScript, tableName.toLowerCase());
                        context.deleteTableBlock(baseConstraintScript, tableName.toLowerCase());
                    } else {
                        context.deleteTableBlock(createScript, tableName.toLowerCase());
                        context.deleteTableBlock(constraintScript, tableName.toLowerCase());
                    }
                }
                continue;
            }
            // One TableScripts holds the add, alter and rename SQL, the deferred column drops and
            // every constraint or index statement for the table.
            TableScripts dbScripts = generateAlterTableScripts(entity);

            if (Strings.isNullOrEmpty(dbScripts.getScript()) && dbScripts.getConstraintScripts().isEmpty()) {
                // The no-change path checks only containsTableBlock and not the enabled flags, so
                // a generated default script that lacks this table's block also gets it added.
                if (!context.containsTableBlock(createScript, tableName)
                        && !(entity instanceof DataStoreEntity)) {
                    String tableSql = context.generateTable(entity);
                    if (StringUtils.isNotBlank(tableSql)) {
                        context.updateTableBlock(createScript, tableName, tableSql);
                    }
                }

                if (!context.containsTableBlock(baseCreateScript, tableName)
                        && entity instanceof DataStoreEntity) {
                    String tableSql = context.generateTable(entity);
                    if (StringUtils.isNotBlank(tableSql)) {
                        context.updateTableBlock(baseCreateScript, tableName, tableSql);
                    }
                }

                if (!context.containsTableBlock(constraintScript, tableName)
                        && !(entity instanceof DataStoreEntity)) {
                    String constraints = context.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(constraints)) {
                        context.updateTableBlock(constraintScript, tableName, constraints);
                    } else {
                        context.deleteTableBlock(constraintScript, tableName);
                    }
                }

                if (!context.containsTableBlock(baseConstraintScript, tableName) && entity instanceof DataStoreEntity) {
                    String constraints = context.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(constraints)) {
                        context.updateTableBlock(baseConstraintScript, tableName, constraints);
                    } else {
                        context.deleteTableBlock(baseConstraintScript, tableName);
                    }
                }

                continue;
            }

            // The script name is derived from the lowercased table name with the namespace prefix
            // stripped, as in the other table paths.
            String scriptName = tableName.startsWith(tablePrefix) ? tableName.substring(tablePrefixLength) : tableName;
            String script = new ScriptNameBuilder(this, scriptName, ScriptType.UPDATE, reservedNames)
                    .forBaseProject(entity instanceof DataStoreEntity)
                    .build();

            if (!Strings.isNullOrEmpty(dbScripts.getScript())) {
                scripts.put(script, dbScripts.getScript());
            }
            if (StringUtils.isNotBlank(dbScripts.getDropScript())) {
                String dropScript = dropScriptName(script);
                scripts.put(dropScript, dbScripts.getDropScript());
            }

            if (createScriptEnabled && !(entity instanceof DataStoreEntity)) {
                String block = context.generateTable(entity);
                context.updateTableBlock(createScript, tableName, block);
            }

            if (baseCreateEnabled && entity instanceof DataStoreEntity) {
                String block = context.generateTable(entity);
                context.updateTableBlock(baseCreateScript, tableName, block);
            }

            if (!dbScripts.getConstraintScripts().isEmpty()) {
                for (DbScript dbScript : dbScripts.getConstraintScripts()) {
                    // Every constraint script is named through withScript except the discriminator
                    // fill script, which keeps the plain UPDATE name.
                    ScriptNameBuilder constraintNameBuilder = new ScriptNameBuilder(this, scriptName, ScriptType.UPDATE, reservedNames)
                            .forBaseProject(entity instanceof DataStoreEntity);
                    if (!UPDATE_DTYPE_SCRIPT.equals(dbScript.getName())) {
                        constraintNameBuilder.withScript(dbScript);
                    }
                    String constraintName = constraintNameBuilder.build();
                    constraintScripts.put(constraintName, dbScript.getSql() + '\n');
                }
            }

            // Constraint blocks are rewritten from the entity's full constraint DDL, and an empty
            // result deletes the block.
            if (constraintScriptEnabled && !(entity instanceof DataStoreEntity)) {
                String constraints = context.generateEntityInitConstraints(entity, false);
                if (!Strings.isNullOrEmpty(constraints)) {
                    context.updateTableBlock(constraintScript, tableName, constraints);
                } else {
                    context.deleteTableBlock(constraintScript, tableName);
                }
            }

            if (baseConstraintEnabled && entity instanceof DataStoreEntity) {
                String constraints = context.generateEntityInitConstraints(entity, false);
                if (!Strings.isNullOrEmpty(constraints)) {
                    context.updateTableBlock(baseConstraintScript, tableName, constraints);
                } else {
                    context.deleteTableBlock(baseConstraintScript, tableName);
                }
            }
        }
    }

    /**
     * A join table is skipped only when the owner has generateDdl off and the target is an
     * EntityModel that also has it off. For example, an owner with generateDdl off and a target
     * with it on still gets its join table, and so does any owner whose attribute type is not an
     * EntityModel.
     */
    private void createJoinTables() {
        for (EntityJoinTable joinTable : joinTablesToCreate) {
            EntityModel entity = joinTable.getEntity();
            EntityAttribute attr = joinTable.getAttribute();
            JoinTable jt = attr.getJoinTable();

            if (!entity.isGenerateDdl()
                    && (attr.getType() instanceof EntityModel && !((EntityModel) attr.getType()).isGenerateDdl())) {
                continue;
            }

            String joinTableName = jt.getName();
            // Base-project join tables get neither a create script nor an init block.
            if (BaseEntityLookup.isBaseProjectTable(project, joinTableName, false)) continue;

            String name = joinTableName.startsWith(tablePrefix)
                    ? joinTableName.substring(tablePrefixLength) : joinTableName;
            String script = new ScriptNameBuilder(this, name, ScriptType.CREATE, reservedNames)
                    .forBaseProject(entity instanceof DataStoreEntity)
                    .build();

            // The create script is always emitted. The DDL is appended to an init script with
            // addTableBlock, not replaced, and only when that script is enabled.
            String joinTableDdl = context.generateJoinTable(entity, attr);
            scripts.put(script, joinTableDdl);
            if (createScriptEnabled && !(entity instanceof DataStoreEntity)) {
                context.addTableBlock(createScript, joinTableName, joinTableDdl);
            }
            if (baseCreateEnabled && entity instanceof DataStoreEntity) {
                context.addTableBlock(baseCreateScript, joinTableName, joinTableDdl);
            }

            // Constraints get a CREATE script only when the generator returns something; the name
            // builder receives a CREATE DbScript wrapping that SQL.
            String constraints = context.generateJoinTableConstraints(entity, attr, true);
            if (!Strings.isNullOrEmpty(constraints)) {
                String constraintName = new ScriptNameBuilder(this, name, ScriptType.CREATE, reservedNames)
                        .forBaseProject(entity instanceof DataStoreEntity)
                        .withScript(new DbScript(ScriptType.CREATE, constraints))
                        .build();
                constraintScripts.put(constraintName, constraints);
                if (constraintScriptEnabled && !(entity instanceof DataStoreEntity)) {
                    context.addTableBlock(constraintScript, joinTableName, constraints);
                }
                if (baseConstraintEnabled && entity instanceof DataStoreEntity) {
                    context.addTableBlock(baseConstraintScript, joinTableName, constraints);
                }
            }
        }
    }

    /**
     * collectNewEntities only queues entities with a non-blank table, so getTable() is safe to
     * lowercase here. Each entity gets a table script and, when non-empty, a constraint script,
     * both named from the stripped lowercased table name.
     */
    private void createNewEntityTables() {
        for (EntityModel entity : entitiesToCreate) {
            String tableName = entity.getTable().toLowerCase();
            String scriptName = tableName.startsWith(tablePrefix) ? tableName.substring(tablePrefixLength) : tableName;
            String script = new ScriptNameBuilder(this, scriptName, ScriptType.CREATE, reservedNames)
                    .forBaseProject(entity instanceof DataStoreEntity)
                    .build();

            String tableSql = context.generateTable(entity);
            scripts.put(script, tableSql);

            if (createScriptEnabled && !(entity instanceof DataStoreEntity)) {
                context.addTableBlock(createScript, tableName, tableSql);
            }
            if (baseCreateEnabled && entity instanceof DataStoreEntity) {
                context.addTableBlock(baseCreateScript, tableName, tableSql);
            }

            // The boolean passed here is true, whereas updateTables passes false for the same
            // generator.
            String constraints = context.generateEntityInitConstraints(entity, true);
            if (!Strings.isNullOrEmpty(constraints)) {
                String constraintName = new ScriptNameBuilder(this, scriptName, ScriptType.CREATE, reservedNames)
                        .forBaseProject(entity instanceof DataStoreEntity)
                        .withScript(new DbScript(ScriptType.CREATE, constraints))
                        .build();
                constraintScripts.put(constraintName, constraints);
                if (constraintScriptEnabled && !(entity instanceof DataStoreEntity)) {
                    context.addTableBlock(constraintScript, tableName, constraints);
                }
                if (baseConstraintEnabled && entity instanceof DataStoreEntity) {
                    context.addTableBlock(baseConstraintScript, tableName, constraints);
                }
            }
        }
    }

    /**
     * Each obsolete table is removed in two stages. The main script renames it to a unique unused
     * name and drops its constraints, and a companion _DropScript drops the renamed table. Only
     * the application init scripts lose the table's blocks here; the base ones are not edited.
     */
    private void dropObsoleteTables() {
        for (String tableName : tablesToDrop) {
            String scriptName = tableName.startsWith(tablePrefix)
                    ? tableName.substring(tablePrefixLength) : tableName;

            DbType dbType = project.getMainDbProperties().getType();
            ScriptNameBuilder scriptNameBuilder = new ScriptNameBuilder(this, scriptName, ScriptType.DROP, reservedNames);
            // Every database type except MSSQL gets index "0" in the drop script name.
            if (!dbType.isMssql()) {
                scriptNameBuilder.withIndex("0");
            }
            String script = scriptNameBuilder.build();

            String dropScript = dropScriptName(script);
            String tempTable = context.createUniqueUnusedTableName(tableName);
            String renameTableSql = context.generateRenameTable(tableName, tempTable);
            StringBuilder renameScript = new StringBuilder();
            renameScript.append(renameTableSql);

            // Constraints are looked up under the original name, which is the name the database
            // still has. Upper-cased names already dropped for an earlier table or column are
            // skipped.
            context.getDropTableConstraintNames(metaData, schemaName, tableName).forEach(constraint -> {
                String constraintName = constraint.name.toUpperCase();
                if (!droppedConstraintNames.contains(constraintName)) {
                    renameScript.append(
                            context.getDropConstraintStatement(constraint.tableName, constraintName)
                    );
                    droppedConstraintNames.add(constraintName);
                }
            });

            // The drop SQL targets the temporary name, and any constraint drops it returns are
            // written before the DROP TABLE statement.
            TableScripts dropTableResult = context.generateDropTable(metaData, schemaName, tempTable);
            StringBuilder dropScriptBody = new StringBuilder();
            if (!dropTableResult.getConstraintScripts().isEmpty()) {
                for (DbScript dbScript : dropTableResult.getConstraintScripts()) {
                    dropScriptBody.append(dbScript.getSql());
                }
            }
            dropScriptBody.append(dropTableResult.getScript());

            scripts.put(script, renameScript.toString());
            scripts.put(dropScript, dropScriptBody.toString());

            if (createScriptEnabled) {
                context.deleteTableBlock(createScript, tableName);
            }
            if (constraintScriptEnabled) {
                context.deleteTableBlock(constraintScript, tableName);
            }
        }
    }

    /**
     * Returns the live map itself. It is empty before generate and complete only after
     * finalizeScripts.
     */
    public Map<String, String> getScripts() {
        return scripts;
    }

    /**
     * Searches the main data store entities first, then the base projects that support the main
     * database type, in their listed order. Table names are compared case-insensitively and the
     * first match wins, so a main data store entity shadows a base-project entity with the same
     * table. Returns null when nothing matches.
     */
    @Nullable
    protected EntityModel findEntityByTable(String tableName) {
        EntityModel entity = project.streamDataStoreEntities(project.getMainDataStore())
                .filter(e -> tableName.equalsIgnoreCase(e.getTable()))
                .findFirst()
                .orElse(null);

        if (entity != null) {
            return entity;
        }

        for (AppProject p : project.getBaseProjects()) {
            if (!p.supportsDbType(project.getMainDbProperties().getType())) {
                continue;
            }
            DataStoreEntity dataStoreEntity = p.getEntities(project.getMainDataStore().getName())
                    .stream()
                    .filter(e -> tableName.equalsIgnoreCase(e.getTable()))
                    .findFirst()
                    .orElse(null);
            if (dataStoreEntity != null) {
                return dataStoreEntity;
            }
        }
        return null;
    }

    /**
     * Names are stored lowercased to match the comparison in collectNewEntities. A SQLException is
     * only logged, and the names collected so far are returned. If the query fails, entities
     * mapped onto views are not filtered out.
     */
    protected Set<String> findViewNames() {
        Set<String> views = new HashSet<>();
        try (ResultSet results = metaData.getTables(null, schemaName, "%", new String[]{"VIEW"})) {
            while (results.next()) {
                views.add(results.getString(3).toLowerCase());
            }
        } catch (SQLException e) {
            logger.error("Cannot get db views", e);
        }
        return views;
    }

    protected void removeUnmatchedBlocks(StringBuilder script) {
        // Matches a "-- begin NAME" marker, any text including newlines, and the next "-- end
        // NAME" marker with the same word-character name. Because .+ is greedy, a block runs to
        // the last end marker with that name, so two blocks for one table form a single span.
        Pattern pattern = Pattern.compile("-- begin (\\w+)\\s+.+-- end (\\1)\\s+", Pattern.DOTALL);

        Matcher matcher = pattern.matcher(script);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String tableName = matcher.group(1);
            boolean found = false;

            // A block is kept when its name is an entity's table, the table of an entity's parent,
            // or a join table key, all compared case-insensitively. For example, "-- begin
            // shop_order" is kept if some entity maps to SHOP_ORDER.
            for (EntityModel entity : project.getDataStoreEntities(project.getMainDataStore())) {
                if (tableName.equalsIgnoreCase(entity.getTable()) ||
                        (entity.getParent() != null && tableName.equalsIgnoreCase(BaseEntityLookup.getTableName(entity.getParent())))) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                for (String joinTable : context.getJoinTables().keySet()) {
                    if (tableName.equalsIgnoreCase(joinTable)) {
                        found = true;
                        break;
                    }
                }
            }

            if (found) {
                // quoteReplacement is needed because appendReplacement would otherwise read any $
                // or \ in the SQL as group references or escapes.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
            } else {
                matcher.appendReplacement(sb, "");
            }
        }
        matcher.appendTail(sb);

        // Writes the pruned text back into the caller's builder in place, so createScript or
        // constraintScript themselves change.
        script.replace(0, script.length(), sb.toString());
    }

    //alter table add column
    //create fk contraint if needed
    @SneakyThrows
    protected TableScripts generateAlterTableScripts(EntityModel entity) {
        // Reads the table's existing columns and matches each one to an attribute, then alters it,
        // fixes its foreign key or index, keeps it, or queues it for dropping. Columns the model
        // has but the table lacks are added next, including the discriminator and embedded and
        // transient columns. Queued columns go through renameAndDropColumn. The result holds add,
        // alter and rename SQL, a deferred drop script, and the constraint scripts.
        EntityModel rootBaseEntity = BaseEntityLookup.getRootEntity(entity);
        InheritanceType rootInheritance = BaseEntityLookup.getHierarchyInheritanceType(entity);
        String tableName = entity.getTable();
        StringBuilder stringBuilder = new StringBuilder();

        List<DbScript> dbScripts = new ArrayList<>();
        StringBuilder dropColumnsScript = new StringBuilder();
        List<ColumnInfo> toDropByHierarchy = new ArrayList<>();

        Map<String, EntityAttribute> newEntityAttributes = new CaseInsensitiveMap<>();
        Map<String, EntityAttribute> matchedAttributeMap = new CaseInsensitiveMap<>();

        // The first map holds the entity's embedded columns, keyed by column name.
        // collectAttributes also merges the embedded and transient columns of mapped superclasses
        // into these two maps.
        Map<String, EntityAttribute> deleteColumns = context.entityDesignHelper.getEmbeddedColumns(entity);
        Map<String, EntityAttribute> transientAttributesMap = context.entityDesignHelper.getTransientColumns(entity);
        List<EntityAttribute> allEntityAttributes = collectAttributes(entity, deleteColumns, transientAttributesMap);

        List<EntityAttribute> inheritedAttributes = entity.getInheritedAttributes();

        // The primary key column names stop a primary key column from being dropped as unmatched
        // and drive the JOINED primary key rename below.
        Set<String> dbColumnNames = (Set<String>) context.dbManager.loadPrimaryKey(metaData, schemaName, project.getMainDbProperties(), entity.getTable()).columnNames;

        String discriminatorColumn = entity.getDiscriminatorColumnName();

        try (ResultSet columns = metaData.getColumns(null, schemaName, SchemaNames.normalize(project, entity.getTable()), "%")) {
            while (columns.next()) {
                String dbColumnName = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));
                boolean isTransient = false;
                // Lookup order is the attribute list first, then the embedded columns, then the
                // transient columns; only a match in the transient map marks the column as
                // transient.
                EntityAttribute attr = context.getAttributeByColumn(entity, dbColumnName, allEntityAttributes);

                if (attr == null) {
                    attr = findAttributeByColumn(deleteColumns, dbColumnName);
                }
                if (attr == null) {
                    attr = findAttributeByColumn(transientAttributesMap, dbColumnName);
                    if (attr != null) {
                        isTransient = true;
                    }
                }

                // A matched column whose attribute has a known, SQL-bearing type is altered. When
                // the alter result asks for a drop, the column is also queued for rename and drop.
                if (attr != null && !attr.isUnknownType() && !attr.isCustomTypeSqlLess()) {
                    AlterColumnResult result = context.generateAlterColumn(entity, attr, columns, dbColumnName, false, isTransient);
                    if (result != null) {
                        dropColumnsScript.append(result.sql);
                        if (result.dropColumn) {
                            toDropByHierarchy.add(context.createColumnInfo(dbColumnName, columns));
                        }
                    }

                    // A reference column without a database foreign key gets one, together with an
                    // index if none exists. The index is emitted only together with a foreign key
                    // script.
                    if (attr.getType() instanceof EntityModel) {
                        boolean isForeignKey = context.isForeignKey(metaData, schemaName, tableName, attr, dbColumnName);
                        if (!isForeignKey) {
                            DbScript fkScript = context.generateConstraint(entity, attr, dbColumnName);

                            String alterFkScript = null;
                            String indexName = context.indexName(tableName, dbColumnName.toUpperCase());
                            if (!context.indexExists(indexName, tableName, metaData, schemaName)) {
                                context.removeExistingConstraint(indexName);
                                alterFkScript = context.generateIndex(entity, attr, dbColumnName);
                            }
                            if (fkScript != null && context.canDeleteColumn(entity, dbColumnName)) {
                                String importedKeyName = context.getImportedKeyName(metaData, schemaName, tableName, dbColumnName);
                                // When the database still reports an imported key on the column,
                                // the column is queued for rename and drop and an ADD COLUMN with
                                // the same name is emitted, so the reference is rebuilt. On every
                                // type except MySQL the index is regenerated for it.
                                if (importedKeyName != null) {
                                    toDropByHierarchy.add(context.createColumnInfo(dbColumnName, columns));
                                    stringBuilder.append(context.generateAddColumn(entity, attr, dbColumnName)).append('\n');
                                    if (project.getMainDbProperties().getType() != DbType.MYSQL) {
                                        alterFkScript = context.generateIndex(entity, attr, dbColumnName);
                                    }
                                }
                                if (!Strings.isNullOrEmpty(alterFkScript)) {
                                    dbScripts.add(new DbScript(ScriptType.CREATE, fkScript.getSql() + '\n' + alterFkScript));
                                } else {
                                    dbScripts.add(fkScript);
                                }
                            }
                        } else {
                            // An existing foreign key whose delete action differs from the model
                            // is dropped and created again.
                            if (needsDeletePolicyChange(entity, attr, tableName, dbColumnName)) {
                                String fkName = context.getImportedKeyName(metaData, schemaName, tableName, dbColumnName);
                                String dropForeignKeyScript = context.getDropConstraintStatement(tableName, fkName);
                                dbScripts.add(new DbScript(ScriptType.DROP, dropForeignKeyScript));
                                dbScripts.add(context.generateConstraint(entity, attr, dbColumnName));
                            }
                            // When the oneToOneIndex feature is enabled, a missing index on an
                            // existing foreign key column is added.
                            if (context.functionalityManager.isEnabled("oneToOneIndex")) {
                                String index = context.indexName(tableName, dbColumnName.toUpperCase());
                                if (!context.indexExists(index, tableName, metaData, schemaName)) {
                                    String alterIndex = context.generateIndex(entity, attr, dbColumnName);
                                    dbScripts.add(new DbScript(ScriptType.CREATE, alterIndex));
                                }
                            }
                        }
                    }

                    matchedAttributeMap.put(dbColumnName, attr);
                } else if (attr != null && (attr.isUnknownType() || attr.isCustomTypeSqlLess())) {
                    // Columns of unknown or SQL-less custom types are recorded as matched, so they
                    // are neither altered, added nor dropped.
                    matchedAttributeMap.put(dbColumnName, attr);
                } else {
                    if (attr == null) {
                        // Inherited attributes are considered only for TABLE_PER_CLASS hierarchies
                        // or when this entity is the root, since only then can their columns sit
                        // in this table.
                        if (BaseEntityLookup.getHierarchyInheritanceType(entity) == InheritanceType.TABLE_PER_CLASS
                                || rootBaseEntity == entity) {
                            attr = context.getAttributeByColumn(entity, dbColumnName, inheritedAttributes);
                        }
                        boolean isDiscriminator = dbColumnName.equalsIgnoreCase(discriminatorColumn);
                        // A column named DTYPE counts as the discriminator only when no
                        // discriminator column name is configured and needsDiscriminator holds for
                        // this entity.
                        if (!isDiscriminator && StringUtils.isBlank(discriminatorColumn)
                                && dbColumnName.equalsIgnoreCase("DTYPE")
                                && needsDiscriminator(entity, rootBaseEntity, rootInheritance)) {
                            isDiscriminator = true;
                        }
                        // An inherited attribute, the primary key join column or the discriminator
                        // keeps the column. The discriminator is also altered through a synthetic
                        // attribute, and the stored attribute may be null.
                        if (attr != null
                                || dbColumnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                                || isDiscriminator) {
                            if (isDiscriminator) {
                                EntityAttribute discriminatorAttr = context.discriminatorAttribute(entity);

                                AlterColumnResult discriminatorResult = context.generateAlterColumn(entity, discriminatorAttr,
                                        columns, dbColumnName, isDiscriminator, isTransient);
                                if (discriminatorResult != null) {
                                    dropColumnsScript.append(discriminatorResult.sql);
                                    if (discriminatorResult.dropColumn) {
                                        toDropByHierarchy.add(context.createColumnInfo(dbColumnName, columns));
                                    }
                                }
                            }
                            matchedAttributeMap.put(dbColumnName, attr);
                        } else if (!dbColumnNames.contains(SchemaNames.normalize(project, dbColumnName))
                                && !context.isUnusedName(dbColumnName) && context.canDeleteColumn(entity, dbColumnName)) {
                            toDropByHierarchy.add(context.createColumnInfo(dbColumnName, columns));
                        }
                    }
                }
            }
        }

        // For a JOINED hierarchy whose table has one primary key column under another name, that
        // column is renamed. For example, primary key "ID" with join column "PARENT_ID" produces a
        // rename from ID to PARENT_ID.
        if (rootInheritance == InheritanceType.JOINED
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())
                && dbColumnNames.size() == 1
                && !dbColumnNames.contains(SchemaNames.normalize(project, entity.getPrimaryKeyJoinColumnName()))) {
            String sourceColumn = dbColumnNames.iterator().next();
            dbScripts.add(new DbScript(ScriptType.UPDATE,
                    context.generateRenameColumn(entity.getTable(), sourceColumn.toUpperCase(), entity.getPrimaryKeyJoinColumnName())));
        }

        // Both index-update variants append their statements to dbScripts rather than returning
        // them.
        context.generateUpdateIndex(entity, metaData, schemaName, dbScripts, false, false);
        context.generateUpdateIndex(entity, metaData, schemaName, dbScripts, false, true);
        collectNewAttributes(allEntityAttributes, Collections.emptyList(), newEntityAttributes, matchedAttributeMap);

        // When this entity or its parent uses JOINED, inherited columns live in the parent's
        // table. Scalar and single-valued reference attributes with a column are then marked as
        // matched so they are not added here. Otherwise inherited attributes without a match
        // become new columns.
        EntityModel currentRootBaseEntity = BaseEntityLookup.getParentEntity(entity);
        if (currentRootBaseEntity != null
                && (BaseEntityLookup.getHierarchyInheritanceType(currentRootBaseEntity) == InheritanceType.JOINED
                || rootInheritance == InheritanceType.JOINED)) {
            for (EntityAttribute attr : inheritedAttributes) {
                if (attr.isEmbedded() || attr.isTransient()) {
                    continue;
                }
                boolean singleValuedNotAssociation = !Strings.isNullOrEmpty(attr.getColumn())
                        && (attr.getCardinality() == Cardinality.MANY_TO_ONE
                        || attr.getCardinality() == Cardinality.ONE_TO_ONE);

                if (attr.isClass() && !singleValuedNotAssociation) {
                    continue;
                }
                matchedAttributeMap.put(attr.getClearDbColumn(), attr);
            }
        } else {
            collectNewAttributes(inheritedAttributes, Collections.emptyList(), newEntityAttributes, matchedAttributeMap);
        }

        // The discriminator column defaults to DTYPE when none is configured. When it is missing,
        // it is added as a new column. If the entity requires one, a fill script sets it to the
        // discriminator value, or otherwise to the entity name, for example 'Order'.
        String discriminator = StringUtils.isBlank(discriminatorColumn) ? "DTYPE" : discriminatorColumn;
        boolean needsDiscriminator = needsDiscriminatorUpdate(entity, rootBaseEntity,
                rootInheritance, matchedAttributeMap, discriminator);
        String updateDTypeScript = "";
        if (needsDiscriminator) {
            newEntityAttributes.put(discriminator, context.discriminatorAttribute(entity));

            if (BaseEntityLookup.isDiscriminatorRequired(entity, project)) {
                String discriminatorValue = StringUtils.isNotBlank(entity.getDiscriminator()) ? entity.getDiscriminator() : entity.getName();
                updateDTypeScript = context.generateUpdateScript(tableName, discriminator, "'" + discriminatorValue + "'", true);
            }
        }

        // Embedded columns that were not found are added unless their type is unknown or SQL-less.
        // For transient columns only the unknown-type check applies.
        for (String dbColumn : deleteColumns.keySet()) {
            EntityAttribute attr = findAttributeByColumn(matchedAttributeMap, dbColumn);
            if (attr == null) {
                attr = deleteColumns.get(dbColumn);
                if (!attr.isUnknownType() && !attr.isCustomTypeSqlLess()) {
                    newEntityAttributes.put(dbColumn, attr);
                }
            }
        }

        for (String dbColumn : transientAttributesMap.keySet()) {
            EntityAttribute attr = findAttributeByColumn(matchedAttributeMap, dbColumn);
            if (attr == null) {
                attr = transientAttributesMap.get(dbColumn);
                if (!attr.isUnknownType()) {
                    newEntityAttributes.put(dbColumn, attr);
                }
            }
        }

        List<EntityAttribute> processedAttributes = new ArrayList<>();
        for (String newAttrColumn : newEntityAttributes.keySet()) {
            EntityAttribute newAttr = newEntityAttributes.get(newAttrColumn);
            boolean transientToPersistent = transientAttributesMap.containsKey(newAttrColumn);
            //add column if attr doesn't match with any attr from db

            if (!deleteColumns.containsKey(newAttrColumn) && !transientToPersistent) {
                stringBuilder.append(context.generateAddColumn(entity, newAttr)).append('\n');
                DbScript fkScript = context.generateConstraint(entity, newAttr, null);
                String alterFkScript = null;
                String indexName = context.indexName(tableName, newAttr.getClearDbColumn().toUpperCase());
                if (!context.indexExists(indexName, tableName, metaData, schemaName)) {
                    context.removeExistingConstraint(indexName);
                    alterFkScript = context.generateIndex(entity, newAttr, null);
                }

                if (!Strings.isNullOrEmpty(alterFkScript) && fkScript != null) {
                    dbScripts.add(new DbScript(ScriptType.CREATE, fkScript.getSql() + '\n' + alterFkScript));
                } else if (fkScript != null) {
                    dbScripts.add(fkScript);
                }
                continue;
            }

            // A transient column turning persistent is added from a copy of its attribute. The
            // copy is mandatory only when the association using that join column is mandatory, and
            // a mandatory copy is also made unique.
            if (transientToPersistent) {
                String newColumnName = newAttrColumn;

                EntityAttribute dbColumnAttr = context.getAssociationAttrByJoinColumnName(entity, newAttrColumn);
                EntityAttribute joinColumnAttr = new EntityAttribute().copyFrom(newAttr);
                joinColumnAttr.setMandatory(dbColumnAttr != null && dbColumnAttr.isMandatory());
                if (joinColumnAttr.isMandatory()) {
                    joinColumnAttr.setUnique(true);
                }

                stringBuilder.append(context.generateAddColumn(entity, joinColumnAttr, newColumnName)).append('\n');
            } else {
                stringBuilder.append(context.generateAddColumn(entity, newAttr, newAttrColumn)).append('\n');
            }

            EntityAttribute fkAttr = transientToPersistent ? newEntityAttributes.get(newAttrColumn) : newAttr;
            // For a transient column the foreign key is built from the association attribute that
            // uses it as a join column, when one exists.
            if (transientToPersistent) {
                EntityAttribute relationAttr = context.getAssociationAttrByJoinColumnName(entity, newAttrColumn);
                if (relationAttr != null) {
                    fkAttr = relationAttr;
                }
            }

            // processedAttributes keeps one foreign key per attribute when several new columns
            // resolve to the same attribute.
            if (processedAttributes.contains(fkAttr)) {
                continue;
            }
            processedAttributes.add(fkAttr);

            if (context.isPersistenceClass(fkAttr) || newAttr.isEmbedded()) {
                DbScript fkScript = context.generateForeignKeyConstraint(entity, fkAttr,
                        transientToPersistent ? null : newAttrColumn.toUpperCase(), true);
                if (fkScript != null) {
                    dbScripts.add(fkScript);
                }
            }
        }

        // The null script is filled only at the end. Until then the object gathers the drop
        // script, which renameAndDropColumn extends for each queued column.
        TableScripts dropColumnsResults = new TableScripts(null);
        for (ColumnInfo column : toDropByHierarchy) {
            renameAndDropColumn(entity, tableName, stringBuilder, dbScripts, dropColumnsResults, column);
        }

        // Alter-column SQL follows the add statements, while the rename blocks are placed before
        // everything else by renameAndDropColumn.
        stringBuilder.append(dropColumnsScript);

        // The discriminator fill script is added last, after every other constraint script of this
        // table.
        if (StringUtils.isNotBlank(updateDTypeScript)) {
            DbScript discriminatorScript = new DbScript(ScriptType.UPDATE, updateDTypeScript, UPDATE_DTYPE_SCRIPT);
            dbScripts.add(discriminatorScript);
        }

        dropColumnsResults.setScript(stringBuilder.toString());
        dropColumnsResults.getConstraintScripts().addAll(dbScripts);
        return dropColumnsResults;
    }

    /**
     * Does nothing when the context forbids deleting the column. Otherwise it renames the column
     * to a unique unused name and appends a DROP of that new name to the accumulated drop script.
     * When the original column exists, it makes the column nullable if it was mandatory and drops
     * its indexes and constraints.
     */
    private void renameAndDropColumn(EntityModel entity, String tableName, StringBuilder script, List<DbScript> dbScripts, TableScripts dropColumnScripts, ColumnInfo column) {
        String columnName = column.name;
        if (!context.canDeleteColumn(entity, columnName)) {
            return;
        }
        StringBuilder dropColumnScript = new StringBuilder();
        String originalColumnName = columnName;
        columnName = context.createUniqueUnusedColumnName(tableName, EntityAttribute.clearColumnName(columnName));
        dropColumnScript.append(context.generateRenameColumn(entity.getTable(), originalColumnName, columnName));

        TableScripts dropScript = context.generateDropColumn(tableName, columnName);
        // defaultString turns the initial null into "", so the first append does not produce the
        // text "null".
        dropColumnScripts.setDropScript(StringUtils.defaultString(dropColumnScripts.getDropScript()) + dropScript.getScript() + "\n");

        if (StringUtils.isNotBlank(originalColumnName)) {
            if (context.columnExists(metaData, schemaName, tableName, originalColumnName)) {
                // Metadata is queried under the original name, which the database still uses,
                // while the generated statements use the renamed column.
                if (context.isColumnMandatory(metaData, schemaName, tableName, originalColumnName)) {
                    dropColumnScript.append(context.generateAlterColumnMandatory(entity.getTable(), columnName, column.type, false)).append("\n");
                }

                context.getDropColumnIndexNames(metaData, schemaName, tableName, originalColumnName).forEach(index -> {
                    dropColumnScript.append(context.generateDropIndex(entity.getTable(), index)).append("\n");
                });

                // Constraint names are compared upper-cased against those dropped earlier in this
                // run, including those dropped with obsolete tables.
                context.getDropColumnConstraintNames(metaData, schemaName, tableName, originalColumnName).forEach(constraint -> {
                    if (!droppedConstraintNames.contains(constraint.toUpperCase())) {
                        dropColumnScript.append(
                                context.getDropConstraintStatement(tableName, constraint)
                        );
                        droppedConstraintNames.add(constraint.toUpperCase());
                    }
                });
            }
        } else {
            dbScripts.addAll(dropScript.getConstraintScripts());
        }

        // The rename block is inserted at the start of the script, so renames run before the ADD
        // and ALTER statements. With several columns, the last one processed comes first.
        script.insert(0, dropColumnScript).append("\n");
    }

    /**
     * Uses the first key that EntityAttribute.isSameColumn matches, and otherwise falls back to a
     * direct lookup by the given name. Returns null when neither finds an entry.
     */
    @Nullable
    private EntityAttribute findAttributeByColumn(Map<String, EntityAttribute> map, String columnName) {
        String actualColumnName = map.keySet().stream()
                .filter(key -> EntityAttribute.isSameColumn(key, columnName))
                .findFirst()
                .orElse(columnName);
        return actualColumnName == null ? null : map.get(actualColumnName);
    }

    /**
     * Always false for the two SQL Server JDBC driver dependencies checked first. DENY is compared
     * as null against the database's delete policy. For example, DENY against no policy gives
     * false, and CASCADE against no policy gives true.
     */
    private boolean needsDeletePolicyChange(EntityModel entity, EntityAttribute attr, String tableName, String columnName) {
        //skip this check for sqlserver drivers
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("com.microsoft.sqlserver:mssql-jdbc")) {
            return false;
        }

        if (project.getMainDbProperties().getJdbcDriverDependency().contains("net.sourceforge.jtds")) {
            return false;
        }

        DeleteAction actualDeleteAction = BaseEntityLookup.getDeleteAction(entity, attr);
        DeleteAction deletePolicyFromDb = context.getImportedKeyDeletePolicy(metaData, schemaName, tableName, columnName);
        if (actualDeleteAction == DeleteAction.DENY) {
            actualDeleteAction = null;
        }
        return actualDeleteAction != deletePolicyFromDb;
    }

    /**
     * Walks the chain of mapped superclasses and merges their embedded and transient columns into
     * the caller's maps. Superclass attributes are added unless the entity is an application
     * entity and the superclass a DataStoreEntity. For a SINGLE_TABLE entity, or a root with no
     * inheritance type, children without their own inheritance type contribute attributes, and so
     * do the context's single-table hierarchy children. The list may hold duplicates.
     */
    protected List<EntityAttribute> collectAttributes(EntityModel entity, Map<String, EntityAttribute> deletedColumns, Map<String, EntityAttribute> transientMap) {
        List<EntityAttribute> allEntityAttributes = new ArrayList<>(entity.getAttributes());
        EntityModel parent = entity.getParent();
        while (parent != null && parent.isMappedSuperclass()) {
            deletedColumns.putAll(context.entityDesignHelper.getEmbeddedColumns(parent));
            transientMap.putAll(context.entityDesignHelper.getTransientColumns(parent));

            if (entity instanceof DataStoreEntity
                    || !(parent instanceof DataStoreEntity)) {
                allEntityAttributes.addAll(parent.getAttributes());
            }
            parent = parent.getParent();
        }

        EntityModel rootBase = BaseEntityLookup.getRootEntity(entity);
        if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE
                || rootBase != null && rootBase.equals(entity) && entity.getInheritanceType() == null) {
            for (EntityModel appEntity : context.getChildEntitiesForHierarchyRoot(entity)) {
                if (appEntity.getInheritanceType() == null) {
                    allEntityAttributes.addAll(appEntity.getAttributes());
                }
            }
        }
        for (EntityModel childEntity : context.getChildEntitiesHierarchyWithSingleTableStrategy(entity, false)) {
            allEntityAttributes.addAll(childEntity.getAttributes());
        }
        return allEntityAttributes;
    }

    /**
     * Searches every base project's entities, depth first, for DataStoreEntity children of a
     * SINGLE_TABLE hierarchy whose direct parent is the given entity. Each child is followed by
     * its own descendants.
     */
    private List<EntityModel> findChildEntities(EntityModel parent) {
        List<EntityModel> children = new ArrayList<>();
        for (AppProject p : project.getBaseProjects()) {
            for (EntityModel child : p.getEntities("_MAIN_")) {
                if (BaseEntityLookup.getHierarchyInheritanceType(child) == InheritanceType.SINGLE_TABLE
                        && parent.equals(child.getParent())
                        && child instanceof DataStoreEntity) {
                    children.add(child);
                    children.addAll(findChildEntities(child));
                }
            }
        }
        return children;
    }

    //drop columns from table
    @SneakyThrows
    protected TableScripts generateColumnDropScripts(EntityModel entity) {
        // Produces only column drops, with no adds or alters. Columns are matched against all of
        // the entity's attributes plus those of its base-project single-table children, then
        // against embedded columns. Unused names are skipped and shouldDropColumn decides the
        // rest.
        List<ColumnInfo> deleteColumns = new ArrayList<>();
        Map<String, EntityAttribute> dropColumns = context.entityDesignHelper.getEmbeddedColumns(entity);

        List<EntityAttribute> allEntityAttributes = new ArrayList<>(entity.getAllAttributes());
        List<EntityModel> children = findChildEntities(entity);
        for (EntityModel e : children) {
            allEntityAttributes.addAll(e.getAttributes());
        }

        String tableName = entity.getTable();
        StringBuilder stringBuilder = new StringBuilder();
        try (ResultSet columns = metaData.getColumns(null, schemaName, SchemaNames.normalize(project, tableName), "%")) {
            while (columns.next()) {
                String dbColumnName = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));
                EntityAttribute attr = context.getAttributeByColumn(null, dbColumnName, allEntityAttributes);
                if (attr == null) {
                    attr = dropColumns.get(dbColumnName);
                }
                if (context.isUnusedName(dbColumnName)) {
                    continue;
                }
                if (shouldDropColumn(entity, children, dbColumnName, attr)) {
                    deleteColumns.add(context.createColumnInfo(dbColumnName, columns));
                }
            }
        }

        List<DbScript> dbScripts = new ArrayList<>();
        TableScripts dropColumnsResults = new TableScripts("");

        for (ColumnInfo column : deleteColumns) {
            renameAndDropColumn(entity, tableName, stringBuilder, dbScripts, dropColumnsResults, column);
        }

        dropColumnsResults.setScript(stringBuilder.toString());
        dropColumnsResults.getConstraintScripts().addAll(dbScripts);
        return dropColumnsResults;
    }

    /**
     * Updates a root table shared with child entities. Attributes of the root and of shared
     * entities outside project.getEntities() are relevant: they are never altered or added. Only
     * attributes of shared entities inside the project, the physical ones, can be altered or added
     * as columns. Returns at most two TableScripts: the main changes, and a separate discriminator
     * fill script.
     */
    @SneakyThrows
    protected List<TableScripts> generateTableUpdateScripts(EntityModel entity, List<EntityModel> sharedEntities) {
        String tableName = entity.getTable();
        StringBuilder stringBuilder = new StringBuilder();

        List<DbScript> dbScripts = new ArrayList<>();
        StringBuilder dropColumnsScript = new StringBuilder();
        List<ColumnInfo> deleteColumns = new ArrayList<>();

        Map<String, EntityAttribute> newAttributesMap = new CaseInsensitiveMap<>();
        Map<String, EntityAttribute> matchedColumnsMap = new CaseInsensitiveMap<>();

        Map<String, EntityAttribute> embeddedAttributesMap = context.entityDesignHelper.getEmbeddedColumns(entity);
        List<EntityAttribute> allEntityAttributes = new ArrayList<>(entity.getAttributes());
        List<EntityAttribute> relevantAttributes = new ArrayList<>(entity.getAttributes());
        List<EntityModel> physicalSharedEntities = new ArrayList<>();

        for (EntityModel sharedEntity : sharedEntities) {
            allEntityAttributes.addAll(sharedEntity.getAttributes());
            if (!project.getEntities().contains(sharedEntity)) {
                relevantAttributes.addAll(sharedEntity.getAttributes());
            } else {
                physicalSharedEntities.add(sharedEntity);
            }
            embeddedAttributesMap.putAll(context.entityDesignHelper.getEmbeddedColumns(sharedEntity));
        }

        List<EntityAttribute> inheritedAttributes = entity.getInheritedAttributes();

        try (ResultSet columns = metaData.getColumns(null, schemaName, SchemaNames.normalize(project, tableName), "%")) {
            while (columns.next()) {
                String dbColumnName = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));
                EntityAttribute attr = context.getAttributeByColumn(null, dbColumnName, allEntityAttributes);
                if (attr == null) {
                    attr = embeddedAttributesMap.get(dbColumnName);
                }

                // A column that matches a relevant attribute is recorded as matched with no alter,
                // so only columns of physical shared entities are changed.
                if (attr != null) {
                    if (!relevantAttributes.contains(attr)) {
                        AlterColumnResult result = context.generateAlterColumn(entity, attr, columns, dbColumnName, false, false);
                        if (result != null) {
                            dropColumnsScript.append(result.sql);
                            if (result.dropColumn) {
                                deleteColumns.add(context.createColumnInfo(dbColumnName, columns));
                            }
                        }

                        if (attr.getType() instanceof EntityModel) {
                            boolean isForeignKey = context.isForeignKey(metaData, schemaName, tableName, attr, dbColumnName);
                            if (!isForeignKey) {
                                DbScript fkScript = context.generateConstraint(entity, attr, dbColumnName);
                                String alterFkScript = null;
                                String indexName = context.indexName(tableName, dbColumnName.toUpperCase());
                                if (!context.indexExists(indexName, tableName, metaData, schemaName)) {
                                    context.removeExistingConstraint(indexName);
                                    alterFkScript = context.generateIndex(entity, attr, dbColumnName);
                                }

                                if (fkScript != null && context.canDeleteColumn(null, dbColumnName)) {
                                    String importedKeyName = context.getImportedKeyName(metaData, schemaName, tableName, dbColumnName);
                                    if (importedKeyName != null) {
                                        deleteColumns.add(context.createColumnInfo(dbColumnName, columns));
                                        stringBuilder.append(context.generateAddColumn(entity, attr, dbColumnName)).append('\n');
                                        if (project.getMainDbProperties().getType() != DbType.MYSQL) {
                                            alterFkScript = context.generateIndex(entity, attr, dbColumnName);
                                        }
                                    }
                                    if (!Strings.isNullOrEmpty(alterFkScript)) {
                                        dbScripts.add(new DbScript(ScriptType.CREATE, fkScript.getSql() + '\n' + alterFkScript));
                                    } else {
                                        dbScripts.add(fkScript);
                                    }
                                }
                            } else {
                                if (needsDeletePolicyChange(entity, attr, tableName, dbColumnName)) {
                                    String fkName = context.getImportedKeyName(metaData, schemaName, tableName, dbColumnName);
                                    String dropForeignKeyScript = context.getDropConstraintStatement(tableName, fkName);
                                    dbScripts.add(new DbScript(ScriptType.DROP, dropForeignKeyScript));
                                    dbScripts.add(context.generateConstraint(entity, attr, dbColumnName));
                                }
                            }
                        }
                    }
                    matchedColumnsMap.put(dbColumnName, attr);
                } else {
                    // An unmatched column is checked against inherited attributes. It is kept by
                    // shouldKeepColumn's rules, otherwise queued for dropping unless its name is
                    // unused; renameAndDropColumn later applies canDeleteColumn.
                    attr = context.getAttributeByColumn(null, dbColumnName, inheritedAttributes);

                    if (shouldKeepColumn(entity, sharedEntities, dbColumnName, attr)) {
                        matchedColumnsMap.put(dbColumnName, attr);
                    } else if (!context.isUnusedName(dbColumnName)) {
                        deleteColumns.add(context.createColumnInfo(dbColumnName, columns));
                    }
                }
            }
        }

        collectNewAttributes(allEntityAttributes, relevantAttributes, newAttributesMap, matchedColumnsMap);

        String discriminatorChangeScript = "";
        // Only in base projects groups, and only for JOINED or SINGLE_TABLE hierarchies, is a
        // shared DTYPE added when it is required and missing. Its fill value comes from the entity
        // the physical shared entities replace, or else from the root. No fill script is produced
        // without physical shared entities.
        if (isBaseProjectsGroup) {
            InheritanceType inheritance = BaseEntityLookup.getHierarchyInheritanceType(entity);
            if (inheritance == InheritanceType.JOINED
                    || inheritance == InheritanceType.SINGLE_TABLE) {
                String discriminator = "DTYPE";
                boolean needsDiscriminatorUpdate = BaseEntityLookup.isSharedDiscriminatorRequired(entity, context.project)
                        && !matchedColumnsMap.containsKey(discriminator);
                if (needsDiscriminatorUpdate) {
                    newAttributesMap.put(discriminator, context.discriminatorAttribute(entity));

                    if (!physicalSharedEntities.isEmpty()) {
                        EntityModel replacedEntity = context.getReplacedEntity(physicalSharedEntities);
                        String discriminatorValue;
                        if (replacedEntity != null) {
                            discriminatorValue = StringUtils.isNotBlank(replacedEntity.getDiscriminator())
                                    ? replacedEntity.getDiscriminator()
                                    : replacedEntity.getName();
                        } else {
                            discriminatorValue = StringUtils.isNotBlank(entity.getDiscriminator())
                                    ? entity.getDiscriminator()
                                    : entity.getName();
                        }
                        discriminatorChangeScript = context.generateUpdateScript(tableName, discriminator, "'" + discriminatorValue + "'", true);
                    }
                }
            }
        }

        // Embedded columns that are absent from the table are added with their explicit column
        // name.
        for (String embDbColumn : embeddedAttributesMap.keySet()) {
            if (!matchedColumnsMap.containsKey(embDbColumn)) {
                newAttributesMap.put(embDbColumn, embeddedAttributesMap.get(embDbColumn));
            }
        }

        for (String newAttrColumn : newAttributesMap.keySet()) {
            EntityAttribute newAttr = newAttributesMap.get(newAttrColumn);
            if (!embeddedAttributesMap.containsKey(newAttrColumn)) {
                stringBuilder.append(context.generateAddColumn(entity, newAttr)).append('\n');
                DbScript fkScript = context.generateConstraint(entity, newAttr, null);
                String alterFkScript = null;
                // Spaces are removed from the column name before the index name is built, which
                // the matching step in generateAlterTableScripts does not do.
                String indexName = context.indexName(tableName, newAttr.getClearDbColumn().replace(" ", "").toUpperCase());

                if (!context.indexExists(indexName, tableName, metaData, schemaName)) {
                    context.removeExistingConstraint(indexName);
                    alterFkScript = context.generateIndex(entity, newAttr, null);
                }
                if (!Strings.isNullOrEmpty(alterFkScript) && fkScript != null) {
                    dbScripts.add(new DbScript(ScriptType.CREATE, fkScript.getSql() + '\n' + alterFkScript));
                } else if (fkScript != null) {
                    dbScripts.add(fkScript);
                }
                continue;
            } else {
                stringBuilder.append(context.generateAddColumn(entity, newAttr, newAttrColumn)).append('\n');
            }
            // An embedded reference column gets its foreign key from the table, column, target
            // entity and the delete action resolved for the attribute.
            if (context.isPersistenceClass(newAttr)) {
                EntityModel targetEntity = (EntityModel) newAttr.getType();
                DeleteAction deleteAction = BaseEntityLookup.getDeleteAction(entity, newAttr);
                dbScripts.add(context.generateForeignKeyConstraint(
                        entity.getTable(), newAttrColumn.toUpperCase(), targetEntity, true, deleteAction));
            }
        }

        context.generateUpdateIndex(entity, metaData, schemaName, dbScripts, false, false);
        context.generateUpdateIndex(entity, metaData, schemaName, dbScripts, false, true);
        TableScripts dropColumnsResults = new TableScripts(null);
        for (ColumnInfo column : deleteColumns) {
            renameAndDropColumn(entity, tableName, stringBuilder, dbScripts, dropColumnsResults, column);
        }

        stringBuilder.append(dropColumnsScript);

        // The main TableScripts is returned only when some script text, constraint or drop script
        // exists, so an unchanged table yields an empty list.
        List<TableScripts> result = new ArrayList<>();
        if (StringUtils.isNotBlank(stringBuilder.toString())
                || !dbScripts.isEmpty()
                || StringUtils.isNotBlank(dropColumnsResults.getDropScript())) {
            dropColumnsResults.setScript(stringBuilder.toString());
            dropColumnsResults.getConstraintScripts().addAll(dbScripts);
            result.add(dropColumnsResults);
        }
        if (StringUtils.isNotBlank(discriminatorChangeScript)) {
            result.add(new TableScripts(discriminatorChangeScript, Collections.emptyList()));
        }
        return result;
    }

    /**
     * Checks the owner and inverse join columns. A missing column is added with its foreign key.
     * An existing one gets a foreign key only when the referenced table is not in the database.
     * Other columns are dropped directly, without a rename. The primary key is rebuilt over both
     * columns only when a column was added.
     */
    @SneakyThrows
    protected TableScripts generateJoinTableUpdateScripts(EntityModel entity, EntityAttribute attr) {
        JoinTable joinTable = attr.getJoinTable();
        String joinTableName = joinTable.getName();

        StringBuilder script = new StringBuilder();
        List<DbScript> constraintScripts = new ArrayList<>();
        boolean isJoinTableChanged = false;
        List<String> addedColumns = new ArrayList<>();
        List<String> existingColumns = new ArrayList<>();
        List<String> dbColumns = new ArrayList<>();

        try (ResultSet columnsData = metaData.getColumns(null, schemaName, SchemaNames.normalize(project, joinTableName), "%")) {
            while (columnsData.next()) {
                dbColumns.add(Strings.nullToEmpty(columnsData.getString("COLUMN_NAME")));
            }
        }

        //owner
        String joinColumnName = EntityAttribute.normalizeColumnName(joinTable.getJoinColumn().getName(), false);
        String tableName = BaseEntityLookup.getTableName(entity);
        if (!containsColumnName(dbColumns, joinColumnName)) {
            // UUID is the owner column type when the entity has no id attribute.
            AttributeType idType = StandardAttributeType.UUID;
            EntityAttribute pk = BaseEntityLookup.getIdAttribute(entity);
            if (pk != null) {
                idType = context.getPrimaryKeyAttribute(pk).getType();
            }
            script.append(context.generateAddColumn(joinTableName, joinColumnName, idType, true)).append('\n');

            addedColumns.add(joinColumnName);

            constraintScripts.add(context.generateForeignKeyConstraint(joinTableName, joinColumnName, entity, true, null));
            isJoinTableChanged = true;
        } else {
            existingColumns.add(joinColumnName);
            if (!context.tableExists(metaData, schemaName, tableName)) {
                constraintScripts.add(context.generateForeignKeyConstraint(joinTableName, joinColumnName, entity, true, null));
            }
        }

        //inverse
        String inverseJoinColumnName = EntityAttribute.normalizeColumnName(joinTable.getInverseJoinColumn().getName(), false);
        String refTable = context.getAttributeTable(attr);
        if (!containsColumnName(dbColumns, inverseJoinColumnName)) {
            AttributeType inversePkType = context.getPrimaryKeyAttribute(attr).getType();
            script.append(context.generateAddColumn(joinTableName, inverseJoinColumnName, inversePkType, true)).append('\n');
            addedColumns.add(inverseJoinColumnName);

            constraintScripts.add(context.generateForeignKeyConstraint(joinTableName, inverseJoinColumnName, (EntityModel) attr.getType(), true, null));
            isJoinTableChanged = true;
        } else {
            existingColumns.add(inverseJoinColumnName);
            if (!context.tableExists(metaData, schemaName, refTable)) {
                constraintScripts.add(context.generateForeignKeyConstraint(joinTableName, inverseJoinColumnName, (EntityModel) attr.getType(), true, null));
            }
        }

        // delete unnecessary columns
        for (String column : dbColumns) {
            // The column name is quoted when needed before the drop, and the drop's constraint
            // scripts are kept with the join table's.
            if (!containsColumnName(addedColumns, column) && !containsColumnName(existingColumns, column)
                    && context.canDeleteColumn(entity, column)) {
                String safeColumnName = context.wrapColumnInQuotesIfNeeded(column);
                TableScripts dropColumnResult = context.generateDropColumn(joinTableName, safeColumnName);
                script.append(dropColumnResult.getScript()).append('\n');
                constraintScripts.addAll(dropColumnResult.getConstraintScripts());
            }
        }

        // Added columns are appended after the existing ones, so the primary key lists the columns
        // that were already present first.
        if (isJoinTableChanged) {
            existingColumns.addAll(addedColumns);
            constraintScripts.add(context.generatePrimaryKeyConstraint(joinTableName, existingColumns));
        }

        return new TableScripts(script.toString(), constraintScripts);
    }

    /**
     * A match is either a case-insensitive equality of the raw names or of both names passed
     * through EntityAttribute.normalizeColumnName with true.
     */
    private boolean containsColumnName(Collection<String> dbColumns, String columnName) {
        for (String dbColumn : dbColumns) {
            if (StringUtils.equalsIgnoreCase(dbColumn, columnName)
                    || StringUtils.equalsIgnoreCase(EntityAttribute.normalizeColumnName(dbColumn, true),
                    EntityAttribute.normalizeColumnName(columnName, true))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips attributes without a column and to-many references. It also skips those already
     * matched by column or by identity, relevant attributes, embedded attributes, and unknown or
     * SQL-less types. Keys use getDdlManipulationColumn in the caller's map, so a later attribute
     * with the same column replaces an earlier one.
     */
    protected void collectNewAttributes(List<EntityAttribute> allEntityAttributes, List<EntityAttribute> relevantAttributes,
                                        Map<String, EntityAttribute> attrToCreate, Map<String, EntityAttribute> matchedColumnsMap) {
        for (EntityAttribute attr : allEntityAttributes) {
            if (Strings.isNullOrEmpty(attr.getColumn())) {
                continue;
            }
            if (attr.isClass()
                    && attr.getCardinality() != null
                    && attr.getCardinality().isMany()) {
                continue;
            }
            if (matchedColumnsMap.containsKey(attr.getClearDbColumn())
                    || matchedColumnsMap.containsValue(attr)
                    || relevantAttributes.contains(attr)
                    || attr.isEmbedded()
                    || attr.isUnknownType()
                    || attr.isCustomTypeSqlLess()) {
                continue;
            }
            attrToCreate.put(attr.getDdlManipulationColumn(), attr);
        }
    }

    /**
     * Since && binds tighter than ||, a JOINED root always qualifies in a base projects group,
     * while a SINGLE_TABLE root needs a configured discriminator column or a required
     * discriminator. Outside a group, the root's own inheritance type must be JOINED or
     * SINGLE_TABLE and a discriminator column name must be set. Either way the column must not be
     * matched yet.
     */
    private boolean needsDiscriminatorUpdate(EntityModel entity, EntityModel rootBase, InheritanceType inheritance,
                                             Map<String, EntityAttribute> matchedAttributes, String discriminatorColumnName) {
        if (isBaseProjectsGroup) {
            return rootBase == entity
                    && (inheritance == InheritanceType.JOINED
                    || inheritance == InheritanceType.SINGLE_TABLE
                    && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                    || BaseEntityLookup.isDiscriminatorRequired(entity, context.project)))
                    && !matchedAttributes.containsKey(discriminatorColumnName);
        } else {
            return rootBase == entity
                    && (rootBase.getInheritanceType() == InheritanceType.JOINED
                    || rootBase.getInheritanceType() == InheritanceType.SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName())
                    && !matchedAttributes.containsKey(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Follows the same rules as needsDiscriminatorUpdate, without the check against matched
     * columns.
     */
    private boolean needsDiscriminator(EntityModel entity, EntityModel rootBase, InheritanceType inheritance) {
        if (isBaseProjectsGroup) {
            return rootBase == entity
                    && (inheritance == InheritanceType.JOINED
                    || inheritance == InheritanceType.SINGLE_TABLE
                    && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                    || BaseEntityLookup.isDiscriminatorRequired(entity, context.project)));
        } else {
            return rootBase == entity
                    && (rootBase.getInheritanceType() == InheritanceType.JOINED
                    || rootBase.getInheritanceType() == InheritanceType.SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName());
        }
    }


    /**
     * A column is never dropped when deleting it is not allowed, when it matched an attribute, or
     * when it is the primary key join column or the configured discriminator. In a group, DTYPE
     * with no configured discriminator is kept while shared entities exist. For example, it is
     * kept with children [B] and dropped with none.
     */
    private boolean shouldDropColumn(EntityModel entity, List<EntityModel> sharedEntities, String dbColumn, EntityAttribute attr) {
        if (!context.canDeleteColumn(entity, dbColumn)) {
            return false;
        }
        String discriminatorColumn = entity.getDiscriminatorColumnName();
        if (isBaseProjectsGroup) {
            return attr == null
                    && !dbColumn.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                    && !dbColumn.equalsIgnoreCase(discriminatorColumn)
                    && (!"DTYPE".equalsIgnoreCase(dbColumn) || !StringUtils.isBlank(discriminatorColumn)
                    || sharedEntities.size() == 0);
        } else {
            return attr == null
                    && !dbColumn.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                    && !dbColumn.equalsIgnoreCase(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Follows the same group and non-group rules as shouldDropColumn, but without the
     * canDeleteColumn check.
     */
    private boolean shouldKeepColumn(EntityModel entity, List<EntityModel> sharedEntities, String dbColumn, EntityAttribute attr) {
        String discriminatorColumn = entity.getDiscriminatorColumnName();
        if (isBaseProjectsGroup) {
            return attr != null
                    || dbColumn.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                    || dbColumn.equalsIgnoreCase(discriminatorColumn)
                    || "DTYPE".equalsIgnoreCase(dbColumn) && StringUtils.isBlank(discriminatorColumn)
                    && !sharedEntities.isEmpty();
        } else {
            return attr != null
                    || dbColumn.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                    || dbColumn.equalsIgnoreCase(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * For example, with renaming on, "shop.sql" becomes "001-shop.sql"; with it off, the name is
     * returned unchanged.
     */
    private String prefixScriptName(boolean renameOldTable, String name) {
        return (renameOldTable ? "001-" : "") + name;
    }

    /**
     * With renaming, DROP gets "1" and CREATE gets "2"; without renaming the order is reversed.
     * UPDATE with renaming logs a warning and returns "1". Any other ScriptType value throws.
     */
    private String resolveScriptPrefix(ScriptType scriptType, boolean renameOldTable) {
        switch (scriptType) {
            case DROP:
                return renameOldTable ? "1" : "2";
            case CREATE:
                return renameOldTable ? "2" : "1";
            case UPDATE:
                if (renameOldTable) {
                    logger.warn("Updating constraints is not supported");
                    return "1";
                } else {
                    return "2";
                }
            default:
                throw new IllegalStateException("Unsupported script type");
        }
    }

    /**
     * Inserts a two-digit counter before the last dot, starting at 01, and increments it until the
     * candidate is not in the pool. For example, "update.sql" with "update01.sql" taken gives
     * "update02.sql". Counters above 99 take three digits. A name without a dot throws, whatever
     * its extension.
     */
    protected String nextNumberedScriptName(String name, Collection<String> pool) {
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex == -1) {
            throw new RuntimeException("DB script name must have a .sql extension");
        }

        String candidate;
        int number = 1;
        do {
            candidate = name.substring(0, dotIndex) + String.format("%02d", number) + name.substring(dotIndex);
            number++;
        } while (pool.contains(candidate));
        return candidate;
    }
}
