/*
 * Compares the live database schema, read through JDBC DatabaseMetaData, with the project's entity
 * model and turns the differences into named SQL scripts, while keeping the full-schema create
 * scripts in step. generate drives the whole run: it sorts existing tables into matched entities,
 * matched join tables and tables to retire, then loads or generates the 10/20 create-db scripts
 * and the per-module 01/02 scripts. It then creates missing tables and join tables, renames unused
 * tables away, and emits column-level updates for matched entities, inherited base tables and join
 * tables. All steps write into shared builders and maps, so they must run in the order generate
 * uses; getScripts then returns the collected name-to-SQL map.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.schema.AttributeMap;
import com.telsaria.studio.backend.schema.EntityDdlUtils;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DeletePolicy;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.JoinTableInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.mapping.JoinTableDefinition;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.BaseProjectEntity;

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
 * Holds the state of a single generation run. generate appends to matchedEntities, tablesToDrop,
 * tablesToCreate, joinTablesToCreate and outputScripts without clearing them, so an instance
 * should have generate called on it only once.
 */
public class DdlScriptGenerator {

    /**
     * Marker attached to the discriminator back-fill statement built in generateTableUpdate.
     * dropObsoleteTables compares statement markers with it so that this statement's script name
     * is built without withStatement.
     */
    private static final String dtypeUpdateMarker = "updateDtypeScript";
    /**
     * Inserted by toDropScriptName before the .sql extension, or appended when there is none, to
     * name the companion script that holds the deferred drop statements of an update or retire
     * script.
     */
    public static final String dropScriptSuffix = "_DropScript";

    /**
     * Used both for the [perf] timings in generate and for warnings and errors raised while names
     * and views are resolved.
     */
    protected Logger logger = LoggerFactory.getLogger(DdlScriptGenerator.class);

    /**
     * Supplies every SQL-producing call (tables, constraints, indexes, renames) and the loaders
     * and managers for existing scripts; the generator itself only decides what to call and where
     * the text goes.
     */
    protected AbstractDdlGenerator context;
    /**
     * Copied from context.project in the constructor so the rest of the class can reach the model
     * without going through the context.
     */
    Project project;

    /**
     * Single source of live-schema facts: tables, views and columns are all read through it,
     * together with schemaName.
     */
    private final DatabaseMetaData metaData;
    /**
     * Default schema of the project as reported by DbSchemaManager; it is passed to every metadata
     * and context lookup so that all of them look at the same schema.
     */
    private final String schemaName;

    /**
     * Lower-cased namespace followed by an underscore, for example namespace "Shop" gives "shop_".
     * It is stripped from table names before they are handed to ScriptNameBuilder.
     */
    private final String tablePrefix;
    /**
     * Cached length of tablePrefix, used with substring to cut the prefix off. For "shop_" it is
     * 5, so "shop_order" becomes "order".
     */
    private final int tablePrefixLength;

    /**
     * Entities whose table was found in the database by loadExistingTables. They are excluded from
     * creation and later receive column-level updates in dropObsoleteTables.
     */
    private List<ClassDescriptor> matchedEntities = new ArrayList<>();
    /**
     * Join tables present in the database. collectJoinTablesToCreate skips them, and
     * updateJoinTableScripts diffs their columns.
     */
    private List<JoinTableInfo> matchedJoinTables = new ArrayList<>();
    /**
     * Names of database tables that match no entity, no join table, no external table and no
     * unused name. The names are kept exactly as returned by the metadata, and dropUnusedTables
     * renames each of them away.
     */
    private Set<String> tablesToDrop = new HashSet<>();
    /**
     * Entities with a table name that has no physical table yet, filtered in
     * collectTablesToCreate.
     */
    private List<ClassDescriptor> tablesToCreate = new ArrayList<>();
    /**
     * Join table definitions that have no physical table, so createJoinTables writes full create
     * scripts for them.
     */
    private List<JoinTableInfo> joinTablesToCreate = new ArrayList<>();

    /**
     * Script names that already exist: loaded scripts, applied scripts and keys from the db
     * settings. Every ScriptNameBuilder receives this set.
     */
    private Set<String> reservedNames = new HashSet<>();

    /**
     * True when 10.create-db.sql was read from disk. It is set to false when the script had to be
     * generated, and it also gates whether table blocks are edited and whether removeUnusedBlocks
     * runs on that script.
     */
    private boolean createDbFromFile = true;
    /**
     * Same role as createDbFromFile, but for 20.create-db.sql, the constraints script.
     */
    private boolean constraintsFromFile = true;

    /**
     * Full create script that table blocks are added to, updated in or deleted from. It is emitted
     * as 10.create-db.sql in assembleOutputScripts.
     */
    private StringBuilder createDbScript;
    /**
     * Full constraints script, edited block by block in the same way and emitted as
     * 20.create-db.sql.
     */
    private StringBuilder constraintsScript;

    /**
     * Per module name: whether table blocks may be written into that module's 01 script. A missing
     * key counts as disabled in isEnabled, and the flag is switched off when the module's script
     * had to be generated from scratch.
     */
    private Map<String, Boolean> tableDdlEnabled = new HashMap<>();
    /**
     * Counterpart of tableDdlEnabled for the module 02 constraint scripts.
     */
    private Map<String, Boolean> constraintDdlEnabled = new HashMap<>();
    /**
     * Module 01 table scripts keyed by the name DdlContext.firstScriptKey gives, holding both
     * loaded and generated content. getTableBuilder creates missing entries on demand.
     */
    private Map<String, StringBuilder> baseTableScripts = new HashMap<>();
    /**
     * Module 02 constraint scripts keyed by the secondScriptKey name. They are emitted only next
     * to a non-blank 01 script with a matching key.
     */
    private Map<String, StringBuilder> baseConstraintScripts = new HashMap<>();


    /**
     * Final name-to-SQL result. Being a LinkedHashMap, it keeps scripts in the order they were
     * added, so creates, renames and updates appear in the order the steps ran.
     */
    private Map<String, String> outputScripts = new LinkedHashMap<>();
    /**
     * Per-statement scripts for tables, join tables and inherited tables alike, kept apart from
     * outputScripts so that assembleOutputScripts can merge them after the main per-table scripts.
     */
    private Map<String, String> joinTableConstraintScripts = new LinkedHashMap<>();

    /**
     * Taken from VersionUtils.toMajor on the project's base projects group. It selects between the
     * two rule sets in the discriminator and column-drop checks.
     */
    private final boolean inBaseProjectsGroup;

    /**
     * Moment the generator was constructed, taken once from Calendar.
     */
    final Date createdAt;

    /**
     * Upper-cased names of constraints already emitted as drops in this run. A constraint reached
     * through several tables or columns is therefore dropped only once, and generate clears the
     * set at the start.
     */
    private Set<String> droppedConstraintNames = new HashSet<>();

    /**
     * The context must already carry its project, and the project's namespace must be non-null,
     * because toLowerCase is called on it here.
     */
    public DdlScriptGenerator(DatabaseMetaData metaData, AbstractDdlGenerator context) {
        this.metaData = metaData;
        this.context = context;
        project = context.project;
        inBaseProjectsGroup = VersionUtils.toMajor(context.project.getBaseProjectsGroup());

        schemaName = DbSchemaManager.getDefaultSchema(project);

        tablePrefix = project.getNamespace().toLowerCase() + '_';
        tablePrefixLength = tablePrefix.length();
        createdAt = Calendar.getInstance().getTime();
    }

    /**
     * Order matters throughout. Tables are classified before the create lists are built, the base
     * scripts must be loaded before any step edits their blocks, and creates and drops run before
     * updates so that outputScripts receives them first. Block cleanup and post-processing come
     * last.
     */
    public void generate() {

        // Join tables are keyed by lower-case name; loadExistingTables relies on this when it
        // looks up metadata names with toLowerCase.
        Map<String, JoinTableInfo> joinTables = context.getJoinTables();

        // Must run first: collectTablesToCreate and collectJoinTablesToCreate treat everything not
        // matched here as missing from the database.
        loadExistingTables(joinTables);
        collectTablesToCreate();
        collectJoinTablesToCreate(joinTables);

        // Reset before any step emits drops, so constraint de-duplication covers this run only.
        droppedConstraintNames.clear();

        // A fresh set, so reserved names from an earlier run do not carry over; the db settings
        // keys are looked up for the main database type and the project path.
        reservedNames = new HashSet<>(context.ddlLoader.getScriptNames());
        reservedNames.addAll(context.dbManager.getAppliedScriptNames());
        reservedNames.addAll(context.projectStudioSettings
                .getDbSettings(project.getMainDbProperties().getType(), project.getPath()).keySet());

        // Each module starts with both flags equal to its enabled state; the loops below can
        // switch a flag off but never on.
        for (AppModule module : project.getModules()) {
            boolean value = project.isModuleEnabled(module);
            tableDdlEnabled.put(module.getName(), value);
            constraintDdlEnabled.put(module.getName(), value);
        }

        // A missing file (null) is treated like an empty one. A blank script is replaced by
        // generated DDL, and the false flag then stops later block edits and removeUnusedBlocks
        // from touching generated text.
        String createDbContent = context.ddlLoader.readScript("10.create-db.sql");
        createDbScript = new StringBuilder(createDbContent == null ? "" : createDbContent);
        if (StringUtils.isBlank(createDbScript.toString())) {
            createDbScript.append(context.generateInitDdl());
            createDbFromFile = false;
        }

        // Keeps only loaded 01 scripts whose extracted database name equals a required module's
        // name; scripts of other modules are not carried into the output.
        baseTableScripts.clear();
        for (Map.Entry<String, String> e : context.ddlLoader.getScriptsWithPrefix("01").entrySet()) {
            String name = DdlContext.extractDbName(e.getKey());
            if (project.getRequiredModules().stream().anyMatch(m -> m.getName().equals(name))) {
                baseTableScripts.put(e.getKey(), new StringBuilder(e.getValue()));
            }
        }

        // For each required module with no usable 01 script, generates one. Table DDL for that
        // module is then disabled, so no blocks are added later to this freshly generated script.
        for (AppModule module : project.getRequiredModules()) {
            String name = module.getName();
            String scriptName = DdlContext.firstScriptKey(name);
            StringBuilder script = baseTableScripts.get(scriptName);
            if (script == null || StringUtils.isBlank(script.toString())) {
                String baseScript = context.generateBaseInitDdl(module);
                if (StringUtils.isNotBlank(baseScript)) {
                    baseTableScripts.put(scriptName, new StringBuilder(baseScript));
                    tableDdlEnabled.put(name, false);
                }
            }
        }

        // Same load-or-generate rule as the create script, applied to the constraints file;
        // constraintsFromFile records which case happened.
        String constraintsContent = context.ddlLoader.readScript("20.create-db.sql");
        constraintsScript = new StringBuilder(constraintsContent == null ? "" : constraintsContent);
        if (StringUtils.isBlank(constraintsScript.toString())) {
            constraintsScript.append(context.generateInitConstraints());
            constraintsFromFile = false;
        }

        // Loaded 02 constraint scripts are filtered to required modules in the same way as the 01
        // scripts.
        baseConstraintScripts.clear();
        for (Map.Entry<String, String> e : context.ddlLoader.getScriptsWithPrefix("02").entrySet()) {
            String name = DdlContext.extractDbName(e.getKey());
            if (project.getRequiredModules().stream().anyMatch(m -> m.getName().equals(name))) {
                baseConstraintScripts.put(e.getKey(), new StringBuilder(e.getValue()));
            }
        }

        // Iterates all modules rather than only required ones; a generated constraint script
        // switches constraint DDL off for that module.
        for (AppModule module : project.getModules()) {
            String name = module.getName();
            String scriptName = DdlContext.secondScriptKey(name);
            StringBuilder script = baseConstraintScripts.get(scriptName);
            if (script == null || StringUtils.isBlank(script.toString())) {
                String baseScript = context.generateBaseInitConstraint(module);
                if (StringUtils.isNotBlank(baseScript)) {
                    baseConstraintScripts.put(scriptName, new StringBuilder(baseScript));
                    constraintDdlEnabled.put(name, false);
                }
            }
        }

        // Times only the drop and create phase; the value is logged at debug level and has no
        // other effect.
        long time = System.currentTimeMillis();

        // Drops run before creates, so the retire scripts of unused tables come first in
        // outputScripts.
        dropUnusedTables();
        createTables();

        createJoinTables();

        time = System.currentTimeMillis() - time;
        logger.debug("[perf] Process delete and create tables " + time + " ms");


        // A copy of matchedEntities, used as the input list for dropObsoleteTables.
        List<ClassDescriptor> objects = new ArrayList<>();
        objects.addAll(matchedEntities);

        time = System.currentTimeMillis();

        // Per-entity column updates come first. Inherited base tables and join tables follow, each
        // adding its own named scripts.
        dropObsoleteTables(objects);
        updateInheritedTables();
        updateJoinTableScripts();

        time = System.currentTimeMillis() - time;

        logger.debug("[perf] Process table updates " + time + " ms");

        // Must be the last step, because it post-processes every script gathered so far and strips
        // orphaned blocks.
        assembleOutputScripts();
    }

    /**
     * A join table counts as new when loadExistingTables did not record the same JoinTableInfo (by
     * equals) as present in the database.
     */
    private void collectJoinTablesToCreate(Map<String, JoinTableInfo> joinTables) {

        for (JoinTableInfo joinTableInfo : joinTables.values()) {
            if (!matchedJoinTables.contains(joinTableInfo)) {
                joinTablesToCreate.add(joinTableInfo);
            }
        }
    }

    /**
     * Collects entities of the main data store plus those of enabled modules. An entity is kept
     * only if its table is not already matched, has a name, is not a database view (compared in
     * lower case), and is a persistent, non-embeddable entity with DDL generation on.
     */
    private void collectTablesToCreate() {

        Set<String> viewNames = getViewNames();
        List<ClassDescriptor> entities = new ArrayList<>(project.getEntitiesForDataStore(project.getMainDataStore()));

        for (AppModule module : project.getModules()) {
            if (project.isModuleEnabled(module)) {
                entities.addAll(module.getEntitiesByDataStore(project.getMainDataStore().getName()));
            }
        }
        for (ClassDescriptor entity : entities) {
            if (!matchedEntities.contains(entity)
                    && StringUtils.isNotBlank(entity.getTable())
                    && !viewNames.contains(entity.getTable().toLowerCase())
                    && entity.isPersistentEntity() && !entity.isEmbeddable()
                    && entity.isGenerateDdlAndNotDbView()) {
                tablesToCreate.add(entity);
            }
        }
    }

    @SneakyThrows
    private void loadExistingTables(Map<String, JoinTableInfo> joinTables) {
        try (ResultSet tables = metaData.getTables(null, schemaName, "%", new String[]{"TABLE"})) {
            while (tables.next()) {
                // Column 3 of a JDBC getTables row is TABLE_NAME.
                String tableName = tables.getString(3); //TABLE_NAME column
                ClassDescriptor entity = findEntityByTable(tableName);
                if (entity != null) {
                    matchedEntities.add(entity);
                } else if (joinTables.containsKey(tableName.toLowerCase())) {
                    matchedJoinTables.add(joinTables.get(tableName.toLowerCase()));
                } else if (!EntityDdlUtils.isExternalTable(project, tableName, false)) {
                    if (!context.isUnusedName(tableName)) {
                        tablesToDrop.add(tableName);
                    }
                }
            }
        }
    }

    /**
     * Orphan blocks are removed only from scripts read from files; generated scripts are already
     * built from the model.
     */
    private void assembleOutputScripts() {

        if (createDbFromFile) {
            removeUnusedBlocks(createDbScript);
        }
        if (constraintsFromFile) {
            removeUnusedBlocks(constraintsScript);
        }

        // Statement scripts are merged after the per-table scripts, so they follow them in the
        // LinkedHashMap order.
        outputScripts.putAll(joinTableConstraintScripts);

        // Replacing values for existing keys during iteration does not change the map's structure,
        // so the loop is allowed. Every script collected so far goes through postProcessDdl, while
        // the three create-db scripts added below use the variant without delimiter replacement.
        for (Map.Entry<String, String> e : outputScripts.entrySet()) {
            outputScripts.put(e.getKey(), context.postProcessDdl(e.getValue()));
        }

        outputScripts.put("10.create-db.sql", context.postProcessDdlWithoutReplaceDelimiter(createDbScript.toString()));
        outputScripts.put("20.create-db.sql", context.postProcessDdlWithoutReplaceDelimiter(constraintsScript.toString()));
        // The 30 script is passed through unchanged from the loader, and may be null if the file
        // does not exist.
        outputScripts.put("30.create-db.sql", context.ddlLoader.readScript("30.create-db.sql"));

        // Blank module scripts are skipped. For each emitted 01 script whose name matches
        // SCRIPT_NAME_PATTERN, the 02 script for the same module is emitted too, as an empty
        // string when none exists.
        for (Map.Entry<String, StringBuilder> e : baseTableScripts.entrySet()) {
            StringBuilder v = e.getValue();
            if (v != null && StringUtils.isNotBlank(v.toString())) {
                outputScripts.put(e.getKey(), v.toString());

                Matcher matcher = DdlContext.SCRIPT_NAME_PATTERN.matcher(e.getKey());
                if (matcher.matches()) {
                    String keySuffix = DdlContext.secondScriptKey(matcher.group(1));
                    StringBuilder contraints = baseConstraintScripts.get(keySuffix);
                    outputScripts.put(keySuffix, (contraints == null ? "" : contraints.toString()));
                }
            }
        }
    }

    /**
     * For each existing join table, diffs its columns against the definition. When anything
     * changed it emits an update script, refreshes the table block in the right create script, and
     * writes each constraint statement as its own script.
     */
    private void updateJoinTableScripts() {
        for (JoinTableInfo joinTableInfo : matchedJoinTables) {
            Attribute attribute = joinTableInfo.getAttribute();

            // Join tables whose attribute type is not an entity descriptor are skipped;
            // generateJoinTableUpdate casts the type to ClassDescriptor.
            if (!(attribute.getType() instanceof ClassDescriptor)) {
                continue;
            }

            ClassDescriptor entity = joinTableInfo.getEntity();
            JoinTableDefinition joinTable = attribute.getJoinTable();
            DdlScript ddlScript = generateJoinTableUpdate(entity, attribute);

            if (!Strings.isNullOrEmpty(ddlScript.getScript()) || !ddlScript.getStatements().isEmpty()) {

                String name = joinTable.getName();

                //Create script for join table if it is not a m2m of external ds entity
                if (EntityDdlUtils.isExternalTable(project, name, false)) {
                    continue;
                }

                // Only a lower-case "ns_" prefix is stripped, because the join table name is
                // compared as defined, without lower-casing.
                String tmpName = name.startsWith(tablePrefix) ? name.substring(this.tablePrefixLength) : name;

                String scriptName = new ScriptNameBuilder(this, tmpName, DropAction.UPDATE, reservedNames)
                        .withBaseProject(entity instanceof BaseProjectEntity)
                        .build();

                if (!Strings.isNullOrEmpty(ddlScript.getScript())) {
                    outputScripts.put(scriptName, ddlScript.getScript());
                }

                // Join tables owned by project entities update the main create script when it came
                // from a file. Those owned by base-project entities update their module's 01
                // script, but only when table DDL is enabled for that module.
                if (createDbFromFile && !(entity instanceof BaseProjectEntity)) {
                    context.updateTableBlock(createDbScript, name, context.generateJoinTable(entity, attribute));
                }
                if (entity instanceof BaseProjectEntity && isEnabled(tableDdlEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                    context.updateTableBlock(getTableBuilder((BaseProjectEntity) entity), name, context.generateJoinTable(entity, attribute));
                }

                if (!ddlScript.getStatements().isEmpty()) {


                    // A new name is built for every statement. Because the map is keyed by name,
                    // statements stay separate only as long as the builder returns different
                    // names.
                    for (DdlStatement statement : ddlScript.getStatements()) {
                        scriptName = new ScriptNameBuilder(this, tmpName, DropAction.UPDATE, reservedNames)
                                .withBaseProject(entity instanceof BaseProjectEntity)
                                .build();
                        joinTableConstraintScripts.put(scriptName, statement.getSql());
                    }

                    // Constraint blocks are refreshed only when the diff produced statements; a
                    // change to columns alone leaves the constraints script untouched.
                    if (constraintsFromFile && !(entity instanceof BaseProjectEntity)) {
                        context.updateTableBlock(constraintsScript, name, context.generateJoinTableConstraints(entity, attribute, true));
                    }

                    if (entity instanceof BaseProjectEntity && isEnabled(constraintDdlEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                        context.updateTableBlock(getConstraintBuilder((BaseProjectEntity) entity), name, context.generateJoinTableConstraints(entity, attribute, true));
                    }
                }
            }
        }
    }

    /**
     * Handles tables of base-project root entities that project entities extend. Required modules'
     * entities are pre-marked as handled, so they are skipped both here and in
     * updateRemainingTables. Each root is processed once, even when several project entities share
     * it.
     */
    private void updateInheritedTables() {
        Set<ClassDescriptor> handledRootEntities = new HashSet<>();
        for (AppModule module : project.getRequiredModules()) {
            handledRootEntities.addAll(module.getEntitiesByDataStore("_MAIN_"));
        }
        List<ClassDescriptor> entities = project.getEntitiesForDataStore(project.getMainDataStore());
        for (ClassDescriptor entity : entities) {
            // A null root means the entity does not extend a base-project entity, so there is
            // nothing to update on a shared table.
            BaseProjectEntity baseRootEntity = context.getRootBaseEntity(entity);
            if (baseRootEntity == null || handledRootEntities.contains(baseRootEntity)) {
                continue;
            }
            String table = baseRootEntity.getTable();

            if (StringUtils.isBlank(table)) {
                continue;
            }

            // Roots whose table is not in the database yet are skipped; creating them is not part
            // of this step.
            if (!context.tableExists(metaData, schemaName, table)) {
                continue;
            }

            // The context's single-table descendants are joined with base-project single-table
            // children found in the modules, so that the diff sees every attribute stored in the
            // root table.
            List<ClassDescriptor> childEntities = context.getChildEntitiesHierarchyWithSingleTableStrategy(baseRootEntity, true);
            childEntities.addAll(getSingleTableChildren(baseRootEntity));

            List<DdlScript> ddlScripts = generateTableUpdates(baseRootEntity, childEntities);

            updateTableScripts(baseRootEntity, childEntities, ddlScripts);

            handledRootEntities.add(baseRootEntity);
        }

        // Base tables that no project entity reached above still get their unmapped columns
        // dropped.
        updateRemainingTables(handledRootEntities);
    }

    /**
     * Gathers non-system main-store entities that have a table, from every module, and removes
     * those already handled. Each one whose table exists gets only a drop of unmapped columns,
     * with no children passed in.
     */
    private void updateRemainingTables(Set<ClassDescriptor> handledRootEntities) {
        List<BaseProjectEntity> baseEntities = new ArrayList<>();
        for (AppModule module : project.getModules()) {
            for (BaseProjectEntity baseEntity : module.getEntitiesByDataStore("_MAIN_")) {
                if (!module.isSystemEntity(baseEntity) && StringUtils.isNotBlank(baseEntity.getTable())) {
                    baseEntities.add(baseEntity);
                }
            }
        }
        // Works through equals, so an entity counts as handled even if it was reached as a root
        // through another module.
        baseEntities.removeAll(handledRootEntities);
        for (BaseProjectEntity baseEntity : baseEntities) {

            String table = baseEntity.getTable();

            if (StringUtils.isBlank(table)) {
                continue;
            }

            if (!context.tableExists(metaData, schemaName, table)) {
                continue;
            }

            DdlScript unmapped = generateUnmappedColumnsDrop(baseEntity);

            List<DdlScript> ddlScripts = new ArrayList<>();
            // Only a non-empty diff is passed on; an empty list makes updateTableScripts return
            // without touching any block.
            if (StringUtils.isNotBlank(unmapped.getScript()) || !unmapped.getStatements().isEmpty()) {
                ddlScripts.add(unmapped);
            }
            updateTableScripts(baseEntity, Collections.emptyList(), ddlScripts);
        }
    }

    /**
     * Emits scripts for a base-project table and refreshes its blocks. Returns false without side
     * effects when ddlScripts is empty, otherwise true. The dtype back-fill comes as a separate
     * DdlScript in the list, so it gets its own script name.
     */
    private boolean updateTableScripts(BaseProjectEntity baseEntity, List<ClassDescriptor> childEntities, List<DdlScript> ddlScripts) {
        if (ddlScripts.isEmpty()) {
            return false;
        }
        String table = baseEntity.getTable().toLowerCase();
        String tmpName = table.startsWith(tablePrefix) ? table.substring(this.tablePrefixLength) : table;

        // Despite its name, this is true when at least one child is a project entity, meaning one
        // that is not a BaseProjectEntity.
        boolean allChildrenBase = childEntities.stream().anyMatch(e -> !(e instanceof BaseProjectEntity));

        // True when a base-project child sits in a different data store from the root. Together
        // with the flag above, this decides whether names and blocks go to the module scripts.
        boolean hasFromOtherDataStores = childEntities.stream().anyMatch(e -> e instanceof BaseProjectEntity && !Objects.equals(e.getDataStoreName(), baseEntity.getDataStoreName()));
        for (DdlScript ddlScript : ddlScripts) {
            String scriptName = new ScriptNameBuilder(this, tmpName, DropAction.UPDATE, reservedNames)
                    .withBaseProject(!allChildrenBase && hasFromOtherDataStores)
                    .build();

            if (!Strings.isNullOrEmpty(ddlScript.getScript())) {
                outputScripts.put(scriptName, ddlScript.getScript());
            }

            if (StringUtils.isNotBlank(ddlScript.getDropScript())) {
                String dropScriptName = toDropScriptName(scriptName);
                outputScripts.put(dropScriptName, ddlScript.getDropScript());
            }

            if (!ddlScript.getStatements().isEmpty()) {
                for (DdlStatement statement : ddlScript.getStatements()) {
                    scriptName = new ScriptNameBuilder(this, tmpName, DropAction.UPDATE, reservedNames)
                            .withBaseProject(!allChildrenBase && hasFromOtherDataStores).build();


                    // A trailing newline is added to each statement so that consecutive statements
                    // do not run together after merging.
                    joinTableConstraintScripts.put(scriptName, statement.getSql() + '\n');
                }
            }
        }

        // The update is written first and the block is deleted afterwards when the generated text
        // is null or empty, so a root with nothing left to declare loses its block entirely.
        if (createDbFromFile && allChildrenBase) {
            String script = context.generateInitAlterRootBaseEntity(baseEntity, childEntities);
            context.updateTableBlock(createDbScript, table, script);
            if (Strings.isNullOrEmpty(script)) {
                context.deleteTableBlock(createDbScript, table);
            }
        }
        if (isEnabled(tableDdlEnabled, baseEntity.getBaseProjectName()) && hasFromOtherDataStores) {
            StringBuilder scriptBuilder = getTableBuilder(baseEntity);
            String script = context.generateInitAlterRootBaseEntity(baseEntity, childEntities);
            context.updateTableBlock(scriptBuilder, table, script);

            if (Strings.isNullOrEmpty(script)) {
                context.deleteTableBlock(scriptBuilder, table);
            }
        }
        // An empty constraint text deletes the block instead of writing an empty one.
        if (constraintsFromFile && allChildrenBase) {
            String script = context.generateInitConstraintsForRootBaseEntity(baseEntity, childEntities, true);

            if (!Strings.isNullOrEmpty(script)) {
                context.updateTableBlock(constraintsScript, table, script);
            } else {
                context.deleteTableBlock(constraintsScript, table);
            }
        }

        if (isEnabled(constraintDdlEnabled, baseEntity.getBaseProjectName()) && hasFromOtherDataStores) {
            StringBuilder scriptBuilder = getConstraintBuilder(baseEntity);
            String script = context.generateInitConstraintsForRootBaseEntity(baseEntity, childEntities, true);

            if (!Strings.isNullOrEmpty(script)) {
                context.updateTableBlock(scriptBuilder, table, script);
            } else {
                context.deleteTableBlock(scriptBuilder, table);
            }
        }
        return true;
    }

    /**
     * Returns the module's 02 builder, creating and registering an empty one on first use, so
     * later edits land in a map entry that assembleOutputScripts can emit.
     */
    private StringBuilder getConstraintBuilder(BaseProjectEntity entity) {
        String key = DdlContext.secondScriptKey(entity.getBaseProjectName());
        StringBuilder scriptBuilder = baseConstraintScripts.get(key);
        if (scriptBuilder == null) {
            scriptBuilder = new StringBuilder();
            baseConstraintScripts.put(key, scriptBuilder);
        }
        return scriptBuilder;
    }

    /**
     * A missing key and an explicit false both count as disabled; only Boolean.TRUE enables.
     */
    private boolean isEnabled(Map<String, Boolean> map, String projectName) {
        return Boolean.TRUE.equals(map.get(projectName));
    }

    /**
     * Same lazy creation as getConstraintBuilder, but for the module's 01 table script.
     */
    private StringBuilder getTableBuilder(BaseProjectEntity entity) {
        String key = DdlContext.firstScriptKey(entity.getBaseProjectName());
        StringBuilder scriptBuilder = baseTableScripts.get(key);
        if (scriptBuilder == null) {
            scriptBuilder = new StringBuilder();
            baseTableScripts.put(key, scriptBuilder);
        }
        return scriptBuilder;
    }

    /**
     * "20.update-order.sql" becomes "20.update-order_DropScript.sql"; a name without ".sql", such
     * as "x", becomes "x_DropScript".
     */
    private String toDropScriptName(String scriptName) {
        return scriptName.endsWith(".sql")
                ? scriptName.replace(".sql", DdlScriptGenerator.dropScriptSuffix + ".sql")
                : scriptName + DdlScriptGenerator.dropScriptSuffix;
    }

    /**
     * For each matched entity: when DDL generation is off, its blocks are removed from the create
     * scripts. When the column diff is non-empty, it emits update, drop and statement scripts and
     * refreshes the blocks. When nothing changed, it only makes sure each block exists.
     */
    private void dropObsoleteTables(List<ClassDescriptor> objects) {
        for (ClassDescriptor entity : objects) {
            if (StringUtils.isBlank(entity.getTable())) {
                continue;
            }
            String table = entity.getTable().toLowerCase();
            // Entities with DDL turned off keep their physical table; only their blocks leave the
            // create scripts, from the module builders for base-project entities and from the main
            // scripts otherwise.
            if (!entity.isGenerateDdlAndNotDbView()) {
                if (StringUtils.isNotBlank(table)) {
                    if (entity instanceof BaseProjectEntity) {
                        StringBuilder baseScript = getTableBuilder((BaseProjectEntity) entity);
                        context.deleteTableBlock(baseScript, table.toLowerCase());

                        StringBuilder baseConstraint = getConstraintBuilder((BaseProjectEntity) entity);
                        context.deleteTableBlock(baseConstraint, table.toLowerCase());
                    } else {
                        context.deleteTableBlock(createDbScript, table.toLowerCase());
                        context.deleteTableBlock(constraintsScript, table.toLowerCase());
                    }
                }
                continue;
            }
            // The diff compares live columns with the model; its script adds, renames and alters
            // columns, and its statements carry constraints, indexes and the dtype back-fill.
            DdlScript ddlScript = generateTableUpdate(entity);
            if (!Strings.isNullOrEmpty(ddlScript.getScript()) || !ddlScript.getStatements().isEmpty()) {

                String tmpName = table.startsWith(tablePrefix) ? table.substring(this.tablePrefixLength) : table;

                String scriptName = new ScriptNameBuilder(this, tmpName, DropAction.UPDATE, reservedNames)
                        .withBaseProject(entity instanceof BaseProjectEntity)
                        .build();
                if (!Strings.isNullOrEmpty(ddlScript.getScript())) {
                    outputScripts.put(scriptName, ddlScript.getScript());
                }
                // Column drops are deferred into a companion _DropScript, so the update script
                // itself only renames obsolete columns.
                if (StringUtils.isNotBlank(ddlScript.getDropScript())) {
                    String dropScriptName = toDropScriptName(scriptName);
                    outputScripts.put(dropScriptName, ddlScript.getDropScript());
                }
                if (createDbFromFile && !(entity instanceof BaseProjectEntity)) {
                    String script = context.generateTable(entity);
                    context.updateTableBlock(createDbScript, table, script);
                }
                if (entity instanceof BaseProjectEntity && isEnabled(tableDdlEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                    String script = context.generateTable(entity);
                    context.updateTableBlock(getTableBuilder((BaseProjectEntity) entity), table, script);
                }

                if (!ddlScript.getStatements().isEmpty()) {
                    for (DdlStatement statement : ddlScript.getStatements()) {
                        ScriptNameBuilder builder = new ScriptNameBuilder(this, tmpName, DropAction.UPDATE, reservedNames)
                                .withBaseProject(entity instanceof BaseProjectEntity);
                        // Every statement except the dtype back-fill passes through withStatement
                        // when its name is built.
                        if (!dtypeUpdateMarker.equals(statement.getMarker())) {
                            builder.withStatement(statement);
                        }
                        scriptName = builder.build();
                        joinTableConstraintScripts.put(scriptName, statement.getSql() + '\n');
                    }
                }
                // An empty constraint text for an entity deletes its block from 20.create-db.sql
                // instead of leaving stale constraints behind.
                if (constraintsFromFile && !(entity instanceof BaseProjectEntity)) {
                    String script = context.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(script)) {
                        context.updateTableBlock(constraintsScript, table, script);
                    } else {
                        context.deleteTableBlock(constraintsScript, table);
                    }
                }
                if (entity instanceof BaseProjectEntity && isEnabled(constraintDdlEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                    String script = context.generateEntityInitConstraints(entity, false);

                    if (!Strings.isNullOrEmpty(script)) {
                        context.updateTableBlock(getConstraintBuilder((BaseProjectEntity) entity), table, script);
                    } else {
                        context.deleteTableBlock(getConstraintBuilder((BaseProjectEntity) entity), table);
                    }
                }
            } else {
                // Nothing changed in the database, but a block can still be missing from a script
                // loaded from file; it is added only when containsTableBlock finds none and the
                // generated text is not blank.
                if (!context.containsTableBlock(createDbScript, table) && !(entity instanceof BaseProjectEntity)) {
                    String script = context.generateTable(entity);
                    if (StringUtils.isNotBlank(script)) {
                        context.updateTableBlock(createDbScript, table, script);
                    }
                }

                if (entity instanceof BaseProjectEntity && !context.containsTableBlock(getTableBuilder((BaseProjectEntity) entity), table)) {
                    String script = context.generateTable(entity);
                    if (StringUtils.isNotBlank(script)) {
                        context.updateTableBlock(getTableBuilder((BaseProjectEntity) entity), table, script);
                    }
                }
                // Unlike the table block above, this branch also deletes the constraint block when
                // the generated text is empty.
                if (!context.containsTableBlock(constraintsScript, table) && !(entity instanceof BaseProjectEntity)) {
                    String script = context.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(script)) {
                        context.updateTableBlock(constraintsScript, table, script);
                    } else {
                        context.deleteTableBlock(constraintsScript, table);
                    }
                }

                if (entity instanceof BaseProjectEntity && !context.containsTableBlock(getConstraintBuilder((BaseProjectEntity) entity), table)) {
                    String script = context.generateEntityInitConstraints(entity, false);
                    if (!Strings.isNullOrEmpty(script)) {
                        context.updateTableBlock(getConstraintBuilder((BaseProjectEntity) entity), table, script);
                    } else {
                        context.deleteTableBlock(getConstraintBuilder((BaseProjectEntity) entity), table);
                    }
                }
            }
        }
    }

    /**
     * Writes create and constraint scripts for join tables missing from the database, and adds
     * blocks to the main or module scripts according to who owns the attribute.
     */
    private void createJoinTables() {

        for (JoinTableInfo joinTableInfo : joinTablesToCreate) {
            ClassDescriptor entity = joinTableInfo.getEntity();
            Attribute attribute = joinTableInfo.getAttribute();
            JoinTableDefinition joinTable = attribute.getJoinTable();

            // The join table is created when the owner has DDL on, when the attribute type is not
            // an entity descriptor, or when the target entity has DDL on. The cast in the third
            // test only runs after the second test has shown the type is a ClassDescriptor.
            if ((entity.isGenerateDdlAndNotDbView()
                    || !(attribute.getType() instanceof ClassDescriptor)
                    || ((ClassDescriptor) attribute.getType()).isGenerateDdlAndNotDbView())) {

                String name = joinTable.getName();

                //Create script for join table if it is not a m2m of external ds entity
                if (EntityDdlUtils.isExternalTable(project, name, false)) {
                    continue;
                }

                String tmpName = name.startsWith(tablePrefix) ? name.substring(this.tablePrefixLength) : name;

                String scriptName = new ScriptNameBuilder(this, tmpName, DropAction.CREATE, reservedNames)
                        .withBaseProject(entity instanceof BaseProjectEntity)
                        .build();
                // The same create text goes both into its own script and into the create-db block,
                // so the two stay identical.
                String createScript = context.generateJoinTable(entity, attribute);
                outputScripts.put(scriptName, createScript);

                if (createDbFromFile && !(entity instanceof BaseProjectEntity)) {
                    context.addTableBlock(createDbScript, name, createScript);
                }
                if (entity instanceof BaseProjectEntity && isEnabled(tableDdlEnabled, ((BaseProjectEntity) entity).getBaseProjectName()))
                    context.addTableBlock(getTableBuilder((BaseProjectEntity) entity), name, createScript);

                // Constraints are emitted only when generation returns text; they go into a
                // separately named script built with a CREATE statement.
                String constraints = context.generateJoinTableConstraints(entity, attribute, true);

                if (!Strings.isNullOrEmpty(constraints)) {
                    scriptName = new ScriptNameBuilder(this, tmpName, DropAction.CREATE, reservedNames)
                            .withBaseProject(entity instanceof BaseProjectEntity)
                            .withStatement(new DdlStatement(DropAction.CREATE, constraints))
                            .build();

                    joinTableConstraintScripts.put(scriptName, constraints);


                    if (constraintsFromFile && !(entity instanceof BaseProjectEntity)) {
                        context.addTableBlock(constraintsScript, name, constraints);
                    }
                    if (entity instanceof BaseProjectEntity && isEnabled(constraintDdlEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                        context.addTableBlock(getConstraintBuilder((BaseProjectEntity) entity), name, constraints);
                    }
                }
            }
        }
    }

    /**
     * For each entity without a table: a create script, a block in the main or module 01 script,
     * then a separately named constraints script and block when constraints exist.
     */
    private void createTables() {
        for (ClassDescriptor entity : tablesToCreate) {

            String name = entity.getTable();

            String table = name.toLowerCase();
            String tmpName = table.startsWith(tablePrefix) ? table.substring(this.tablePrefixLength) : table;

            String scriptName = new ScriptNameBuilder(this, tmpName, DropAction.CREATE, reservedNames)
                    .withBaseProject(entity instanceof BaseProjectEntity)
                    .build();

            // The create text is generated once and reused for both the per-table script and the
            // block, so the two match.
            String createScript = context.generateTable(entity);
            outputScripts.put(scriptName, createScript);

            if (createDbFromFile && !(entity instanceof BaseProjectEntity)) {
                context.addTableBlock(createDbScript, table, createScript);
            }
            if (entity instanceof BaseProjectEntity && isEnabled(tableDdlEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                context.addTableBlock(getTableBuilder((BaseProjectEntity) entity), table, createScript);
            }

            // The true flag distinguishes this call, for a newly created table, from the false
            // used when a matched entity's constraints are refreshed.
            String constraints = context.generateEntityInitConstraints(entity, true);

            if (!Strings.isNullOrEmpty(constraints)) {
                scriptName = new ScriptNameBuilder(this, tmpName, DropAction.CREATE, reservedNames)
                        .withBaseProject(entity instanceof BaseProjectEntity)
                        .withStatement(new DdlStatement(DropAction.CREATE, constraints))
                        .build();

                joinTableConstraintScripts.put(scriptName, constraints);

                if (constraintsFromFile && !(entity instanceof BaseProjectEntity)) {
                    context.addTableBlock(constraintsScript, table, constraints);
                }
                if (entity instanceof BaseProjectEntity && isEnabled(constraintDdlEnabled, ((BaseProjectEntity) entity).getBaseProjectName())) {
                    context.addTableBlock(getConstraintBuilder((BaseProjectEntity) entity), table, constraints);
                }
            }
        }
    }

    /**
     * Unused tables are not dropped directly. The main script renames each to a unique unused name
     * and drops its constraints, and the companion _DropScript drops the renamed table.
     */
    private void dropUnusedTables() {
        for (String name : tablesToDrop) {
            // The metadata name is compared as returned, without lower-casing, so only a name that
            // starts with the lower-case prefix is shortened.
            String tmpName = name.startsWith(tablePrefix) ? name.substring(tablePrefixLength) : name;

            DbType dbType = project.getMainDbProperties().getType();
            ScriptNameBuilder builder = new ScriptNameBuilder(this, tmpName, DropAction.DROP, reservedNames);
            // On every database except MSSQL the builder also receives suffix "0"; on MSSQL the
            // name is built without it.
            if (!dbType.isMssql()) {
                builder.withSuffix("0");
            }
            String scriptName = builder.build();

            String dropScriptName = toDropScriptName(scriptName);

            String unusedUniqueTableName = context.createUniqueUnusedTableName(name);
            String renameTableStatement = context.generateRenameTable(name, unusedUniqueTableName);

            StringBuilder renameTableScript = new StringBuilder();
            renameTableScript.append(renameTableStatement);

            // Constraint names are upper-cased before the de-duplication check, so "fk_a" and
            // "FK_A" count as one and only the first table that reaches it emits the drop.
            List<DbHelper.ConstraintInfo> dropTableConstraintNames = context.getDropTableConstraintNames(metaData, schemaName, name);
            dropTableConstraintNames.forEach(constraint -> {
                String constraintName = constraint.name.toUpperCase();
                if (!droppedConstraintNames.contains(constraintName)) {
                    renameTableScript.append(context.getDropConstraintStatement(constraint.tableName, constraintName));
                    droppedConstraintNames.add(constraintName);
                }
            });

            // The drop script is generated for the renamed table, so it acts on the name the
            // rename above produces.
            DdlScript ddlScriptIsInput = context.generateDropTable(metaData, schemaName, unusedUniqueTableName);

            StringBuilder dropRollbackScript = new StringBuilder();
            // The statements are written before the script text, both into one companion script.
            if (!ddlScriptIsInput.getStatements().isEmpty()) {
                for (DdlStatement statement : ddlScriptIsInput.getStatements()) {
                    dropRollbackScript.append(statement.getSql());
                }
            }
            dropRollbackScript.append(ddlScriptIsInput.getScript());

            outputScripts.put(scriptName, renameTableScript.toString());
            outputScripts.put(dropScriptName, dropRollbackScript.toString());

            // The table's blocks are removed from file-based create scripts, so those scripts stop
            // declaring a table that is being retired.
            if (createDbFromFile) {
                context.deleteTableBlock(createDbScript, name);
            }

            if (constraintsFromFile) {
                context.deleteTableBlock(constraintsScript, name);
            }
        }
    }

    /**
     * Returns the live map rather than a copy; it is filled only once generate has run.
     */
    public Map<String, String> getScripts() {
        return outputScripts;
    }

    /**
     * Case-insensitive match on the table name. Main-store project entities are searched first,
     * then enabled modules in order; the first hit wins, and null means no entity owns the table.
     */
    @Nullable
    protected ClassDescriptor findEntityByTable(String tableName) {
        ClassDescriptor result = project.streamEntitiesForDataStore(project.getMainDataStore())
                    .filter(classDescriptor -> tableName.equalsIgnoreCase(classDescriptor.getTable()))
                    .findFirst().orElse(null);

        if (result != null) {
            return result;
        }

        for (AppModule module : project.getModules()) {
            if (project.isModuleEnabled(module)) {
                result = module.getEntitiesByDataStore(project.getMainDataStore().getName())
                        .stream()
                        .filter(baseProjectEntity ->
                                tableName.equalsIgnoreCase(baseProjectEntity.getTable()))
                        .findFirst().orElse(null);
                if (result != null) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Collects lower-case names of views and materialized views. On SQLException the error is
     * logged and whatever was collected so far is returned, possibly an empty set, so creation
     * filtering goes on without view exclusion.
     */
    protected Set<String> getViewNames() {
        Set<String> viewNames = new HashSet<>();
        try (ResultSet rs = metaData.getTables(null, schemaName, "%",
                new String[]{"VIEW", "MATERIALIZED VIEW"})) {
            while (rs.next()) {
                viewNames.add(rs.getString(3).toLowerCase()); //TABLE_NAME column
            }
        } catch (SQLException e) {
            logger.error("Cannot get db views", e);
        }
        return viewNames;
    }

    /**
     * Deletes every "-- begin NAME ... -- end NAME" block whose NAME matches no main-store entity
     * table, no parent table and no join table; matching is case-insensitive. Text outside blocks
     * passes through appendReplacement and appendTail unchanged.
     */
    protected void removeUnusedBlocks(StringBuilder script) {
        // The back-reference \1 requires the end marker to repeat the begin name, and DOTALL lets
        // .+ span several lines. For example, "-- begin SHOP_ORDER ... -- end SHOP_ORDER\n" is one
        // block named SHOP_ORDER.
        Pattern p = Pattern.compile("-- begin (\\w+)\\s+.+-- end (\\1)\\s+", Pattern.DOTALL);
        Matcher m = p.matcher(script);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String tbl = m.group(1);
            boolean found = false;
            for (ClassDescriptor entity : project.getEntitiesForDataStore(project.getMainDataStore())) {
                if (tbl.equalsIgnoreCase(entity.getTable()) || entity.getParent() != null && tbl.equalsIgnoreCase(EntityDdlUtils.getTableName(entity.getParent()))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (String name : context.getJoinTables().keySet()) {
                    if (tbl.equalsIgnoreCase(name)) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                // quoteReplacement is needed because block text can contain $ or \, which
                // appendReplacement would otherwise read as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            } else {
                m.appendReplacement(sb, "");
            }
        }
        m.appendTail(sb);
        // The rebuilt text replaces the builder's contents in place, so callers holding this
        // builder see the result.
        script.replace(0, script.length(), sb.toString());
    }

    /**
     * Diffs one entity's table. Each live column is matched to an attribute, inherited attribute
     * or discriminator, and then altered, given keys and indexes, or marked for drop. Model
     * columns never matched are added. Returns a DdlScript whose text holds renames, adds and
     * alters, whose statements hold constraints, indexes and the dtype back-fill, and whose drop
     * script holds deferred column drops.
     */
    @SneakyThrows
    protected DdlScript generateTableUpdate(ClassDescriptor entity) {
        ClassDescriptor rootEntity = EntityDdlUtils.findRootEntity(entity);

        InheritanceType currentInheritance = EntityDdlUtils.getInheritanceStrategy(entity);
        String table = entity.getTable();
        StringBuilder addColumnScript = new StringBuilder();
        List<DdlStatement> ddlStatements = new ArrayList<>();
        StringBuilder alterColumnScript = new StringBuilder();
        List<ColumnInfo> columnsToDrop = new ArrayList<>();
        Map<String, Attribute> columnsToAdd = new AttributeMap<>();
        Map<String, Attribute> matchedColumns = new AttributeMap<>();

        // These two maps are also filled with mapped-superclass columns by collectEntityAttributes
        // just below, which mutates them.
        Map<String, Attribute> attributesByColumn = context.entityDesignHelper.getAttributesByColumn(entity);
        Map<String, Attribute> embeddedAttributesByColumn = context.entityDesignHelper.getEmbeddedAttributesByColumn(entity);

        List<Attribute> allAttributes = collectEntityAttributes(entity, attributesByColumn, embeddedAttributesByColumn);
        List<Attribute> inheritedAttributes = entity.getInheritedAttributes();
        // Primary key columns are in the format DbSchemaManager.formatName produces, which is why
        // later checks format a column name before looking it up.
        Set<String> primaryKey = context.dbManager.readPrimaryKey(metaData, schemaName, project.getMainDbProperties(), entity.getTable()).columns;

        String discriminatorColumnName = entity.getDiscriminatorColumnName();

        try (ResultSet columns = metaData.getColumns(null, schemaName, DbSchemaManager.formatName(project, entity.getTable()), "%")) {
            while (columns.next()) {
                String columnName = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));
                boolean isFromEmbedded = false;

                // Lookup order: the full attribute list through the context, then regular column
                // maps, then embedded maps; only the last sets isFromEmbedded.
                Attribute definition = context.getAttributeByColumn(entity, columnName, allAttributes);

                if (definition == null) {
                    definition = findAttributeByColumn(attributesByColumn, columnName);
                }

                if (definition == null) {
                    definition = findAttributeByColumn(embeddedAttributesByColumn, columnName);
                    if (definition != null) {
                        isFromEmbedded = true;
                    }
                }

                if (definition != null
                        && !definition.isUnknownType()
                        && !definition.isCustomTypeSqlLess()) {
                    AlterColumnResult alterColumnResult = context.generateAlterColumn(entity, definition, columns, columnName, false, isFromEmbedded);
                    if (alterColumnResult != null) {
                        alterColumnScript.append(alterColumnResult.script);
                        // When the alter cannot be done in place, the column is also queued for
                        // drop, so the old one is renamed away and a new one is added.
                        if (alterColumnResult.requiresColumnInfo) {
                            columnsToDrop.add(context.createColumnInfo(columnName, columns));
                        }
                    }

                    if (definition.getType() instanceof ClassDescriptor &&
                            !((ClassDescriptor) definition.getType()).isDbView()) {
                        // No foreign key exists yet: the constraint is built together with an
                        // index when the index is missing. If a key name is still reported for the
                        // column, the column is dropped and re-added, and outside HSQLDB the index
                        // is regenerated.
                        if (!context.isForeignKey(metaData, schemaName, table, definition, columnName)) {
                            DdlStatement foreignKeyConstraint = context.generateConstraint(entity, definition, columnName);
                            String indexScript = null;
                            String indexName = context.indexName(table, columnName.toUpperCase());
                            if (!context.indexExists(indexName, table, metaData, schemaName)) {
                                context.removeExistingConstraint(indexName);
                                indexScript = context.generateIndex(entity, definition, columnName);
                            }
                            if (foreignKeyConstraint != null && context.canDeleteColumn(entity, columnName)) {
                                if (context.getImportedKeyName(metaData, schemaName, table, columnName) != null) {
                                    columnsToDrop.add(context.createColumnInfo(columnName, columns));

                                    addColumnScript.append(context.generateAddColumn(entity, definition, columnName)).append('\n');
                                    if (project.getMainDbProperties().getType() != DbType.HSQLDB) {
                                        indexScript = context.generateIndex(entity, definition, columnName);
                                    }
                                }
                                // A constraint with an index becomes one combined CREATE
                                // statement, so both end up in the same statement script.
                                if (!Strings.isNullOrEmpty(indexScript)) {
                                    ddlStatements.add(new DdlStatement(DropAction.CREATE,
                                            foreignKeyConstraint.getSql() + '\n' + indexScript));
                                } else {
                                    ddlStatements.add(foreignKeyConstraint);
                                }
                            }
                        } else {
                            // When an existing key's ON DELETE rule differs from the model, it is
                            // dropped and recreated. The optional "oneToOneIndex" feature then
                            // adds a missing column index.
                            if (needsForeignKeyRecreate(entity, definition, table, columnName)) { //check that existing constraint has valid onDeleteAction configured
                                String importedKeyName = context.getImportedKeyName(metaData, schemaName, table, columnName);

                                String dropConstraintScript = context.getDropConstraintStatement(table, importedKeyName);
                                ddlStatements.add(new DdlStatement(DropAction.DROP, dropConstraintScript));
                                ddlStatements.add(context.generateConstraint(entity, definition, columnName));
                            }
                            if (context.functionalityManager.isEnabled("oneToOneIndex")
                                    && !context.columnIndexExists(definition, columnName, table, metaData, schemaName)) {
                                String indexScript = context.generateIndex(entity, definition, columnName);
                                ddlStatements.add(new DdlStatement(DropAction.CREATE, indexScript));
                            }
                        }
                    }
                    matchedColumns.put(columnName, definition);
                } else if (definition != null
                        && (definition.isUnknownType() || definition.isCustomTypeSqlLess())) {
                    matchedColumns.put(columnName, definition);
                } else if (definition == null) { //need drop
                    //inherited
                    if (EntityDdlUtils.getInheritanceStrategy(entity) == InheritanceType.TABLE_PER_CLASS || rootEntity == entity) {
                        definition = context.getAttributeByColumn(entity, columnName, inheritedAttributes);
                    }

                    boolean isDiscriminatorColumn = columnName.equalsIgnoreCase(discriminatorColumnName);
                    // A DTYPE column counts as the discriminator when no discriminator name is
                    // configured and needsDiscriminator holds, so the default discriminator is
                    // kept rather than dropped.
                    if (!isDiscriminatorColumn
                            && StringUtils.isBlank(discriminatorColumnName)
                            && columnName.equalsIgnoreCase("DTYPE")
                            && needsDiscriminator(entity, rootEntity, currentInheritance)) {
                        isDiscriminatorColumn = true;
                    }

                    // The primary key, an unused name and a column the context refuses to delete
                    // all survive. continue leaves the column out of matchedColumns, so a dropped
                    // column is never re-added.
                    if (definition == null && !columnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) && !isDiscriminatorColumn) {
                        if (!primaryKey.contains(DbSchemaManager.formatName(project, columnName)) && !context.isUnusedName(columnName)) { //not primary key / dtype column
                            if (context.canDeleteColumn(entity, columnName)) {
                                columnsToDrop.add(context.createColumnInfo(columnName, columns));
                            }
                        }
                        continue;
                    } else if (isDiscriminatorColumn) {
                        Attribute discriminator = context.discriminatorAttribute(entity);
                        AlterColumnResult alterColumnResult = context.generateAlterColumn(entity, discriminator, columns, columnName, isDiscriminatorColumn, isFromEmbedded);
                        if (alterColumnResult != null) {
                            alterColumnScript.append(alterColumnResult.script);
                            if (alterColumnResult.requiresColumnInfo) {
                                columnsToDrop.add(context.createColumnInfo(columnName, columns));
                            }
                        }

                    }
                    matchedColumns.put(columnName, definition);
                }
            }
        }

        // Under JOINED with a single-column key whose name differs from the configured join
        // column, the key column is renamed. For example, key ID with join column ORDER_ID gives a
        // rename of ID to ORDER_ID.
        if (currentInheritance == InheritanceType.JOINED
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())
                && primaryKey.size() == 1
                && !primaryKey.contains(DbSchemaManager.formatName(project, entity.getPrimaryKeyJoinColumnName()))) {

            ddlStatements.add(new DdlStatement(DropAction.UPDATE,
                    context.generateRenameColumn(entity.getTable(),
                            primaryKey.iterator().next().toUpperCase(), entity.getPrimaryKeyJoinColumnName())));

        }

        // Index updates run once with each value of the last flag, appending to ddlStatements.
        context.generateUpdateIndex(entity, metaData, schemaName, ddlStatements, false, false);
        context.generateUpdateIndex(entity, metaData, schemaName, ddlStatements, false, true);

        collectAddedColumns(allAttributes, Collections.emptyList(),
                columnsToAdd, matchedColumns);

        ClassDescriptor persistentParent = EntityDdlUtils.getPersistentParent(entity);
        // For JOINED hierarchies, inherited scalar attributes and inherited many-to-one or
        // one-to-one join columns are marked as matched, so they are not added to this table; in
        // every other case the inherited attributes are offered for addition.
        if (persistentParent != null
                && (EntityDdlUtils.getInheritanceStrategy(persistentParent) == InheritanceType.JOINED
                || currentInheritance == InheritanceType.JOINED)) {
            for (Attribute attribute : inheritedAttributes) {
                if (attribute.isEmbedded() || attribute.isTransient()) { //skip embedded and transient attributes
                    continue;
                }
                boolean hasJoinColumn = !Strings.isNullOrEmpty(attribute.getColumn())
                        && (attribute.getCardinality() == Cardinality.MANY_TO_ONE || attribute.getCardinality() == Cardinality.ONE_TO_ONE);
                if (!attribute.isClass() || hasJoinColumn) {
                    matchedColumns.put(attribute.getClearDbColumn(), attribute);
                }
            }
        } else {
            collectAddedColumns(inheritedAttributes, Collections.emptyList(),
                    columnsToAdd, matchedColumns);
        }

        String dtypeScript = "";
        // The discriminator defaults to DTYPE when no name is configured.
        String discriminatorName = StringUtils.isBlank(discriminatorColumnName) ? "DTYPE" : discriminatorColumnName;

        if (needsDiscriminatorColumn(entity, rootEntity, currentInheritance, matchedColumns, discriminatorName)) {
            columnsToAdd.put(discriminatorName, context.discriminatorAttribute(entity));

            // With sub-entities present, existing rows also get their discriminator filled. The
            // value is the discriminator, or else the name, of the entity itself, or of the
            // replacing entity for a base-project root; an entity "Order" without a discriminator
            // gives 'Order'.
            if (EntityDdlUtils.hasSubEntity(entity, project)) {
                ClassDescriptor source = entity;
                if (entity instanceof BaseProjectEntity) {
                    List<ClassDescriptor> childEntities = context.getChildEntitiesForHierarchyRoot(entity);
                    ClassDescriptor replaced = context.getReplacedEntity(childEntities);
                    if (replaced != null) {
                        source = replaced;
                    }
                }
                String discriminator = StringUtils.isNotBlank(source.getDiscriminator())
                        ? source.getDiscriminator()
                        : source.getName();
                dtypeScript = context.generateUpdateScript(table, discriminatorName, "'" + discriminator + "'", true);
            }
        }

        // Columns in the column maps that never matched a live column are added, except for
        // unknown or SQL-less types; embedded columns skip only unknown types.
        for (String name : attributesByColumn.keySet()) {
            Attribute found = findAttributeByColumn(matchedColumns, name);
            if (found == null) {
                Attribute attribute = attributesByColumn.get(name);
                if (!attribute.isUnknownType() && !attribute.isCustomTypeSqlLess()) {
                    columnsToAdd.put(name, attribute);
                }
            }
        }

        for (String name : embeddedAttributesByColumn.keySet()) {
            Attribute found = findAttributeByColumn(matchedColumns, name);
            if (found == null) {
                Attribute attribute = embeddedAttributesByColumn.get(name);
                if (!attribute.isUnknownType()) {
                    columnsToAdd.put(name, attribute);
                }
            }
        }

        List<Attribute> checkedClass = new ArrayList<>();
        for (String columnName : columnsToAdd.keySet()) {
            Attribute attribute = columnsToAdd.get(columnName);
            boolean isFromEmbedded = embeddedAttributesByColumn.containsKey(columnName);
            // Plain attributes are added by attribute, with a constraint and an index when
            // missing. Columns from the maps are added under an explicit name instead.
            if (!attributesByColumn.containsKey(columnName) && !isFromEmbedded) {
                addColumnScript.append(context.generateAddColumn(entity, attribute)).append('\n');
                DdlStatement constraint = context.generateConstraint(entity, attribute, null);
                String indexScript = null;
                String indexName = context.indexName(table, attribute.getClearDbColumn().toUpperCase());
                if (!context.indexExists(indexName, table, metaData, schemaName)) {
                    context.removeExistingConstraint(indexName);
                    indexScript = context.generateIndex(entity, attribute, null);
                }

                if (!Strings.isNullOrEmpty(indexScript) && constraint != null) {
                    ddlStatements.add(new DdlStatement(DropAction.CREATE, constraint.getSql() + '\n' + indexScript));
                } else if (constraint != null) {
                    ddlStatements.add(constraint);
                }
            } else {
                if (isFromEmbedded) {
                    // An embedded join column copies mandatory from its owning association, and a
                    // mandatory copy is also marked unique; the original attribute is left
                    // unchanged.
                    Attribute associationAttr = context.getAssociationAttrByJoinColumnName(entity, columnName);
                    Attribute copy = new Attribute().copyFrom(attribute);
                    copy.setMandatory(associationAttr != null && associationAttr.isMandatory());

                    if (copy.isMandatory()) {
                        copy.setUnique(true);
                    }

                    addColumnScript.append(context.generateAddColumn(entity, copy, columnName))
                            .append('\n');
                } else {
                    addColumnScript.append(context.generateAddColumn(entity, attribute, columnName))
                            .append('\n');
                }

                Attribute attr = attribute;
                if (isFromEmbedded) {
                    Attribute associationAttr = context.getAssociationAttrByJoinColumnName(entity, columnName);
                    attr = associationAttr != null ? associationAttr : attribute;
                }

                // checkedClass makes sure each association gets one foreign key, even when it maps
                // to several embedded columns.
                if (!checkedClass.contains(attr)) {
                    if (context.isPersistenceClass(attr) || attribute.isEmbedded()) {
                        DdlStatement constraint = context.generateForeignKeyConstraint(entity,
                                attr, isFromEmbedded ? null : columnName.toUpperCase(), true);
                        if (constraint != null) {
                            ddlStatements.add(constraint);
                        }
                    }
                    checkedClass.add(attr);
                }
            }
        }

        // Drops run after all adds are known, because generateColumnDrop puts its renames at the
        // start of addColumnScript.
        DdlScript result = new DdlScript(null);
        for (ColumnInfo entry : columnsToDrop) {
            generateColumnDrop(entity, table, addColumnScript, ddlStatements, result, entry);
        }

        // Alters come after renames and adds in the final text.
        addColumnScript.append(alterColumnScript);
        if (StringUtils.isNotBlank(dtypeScript)) {
            // The back-fill is the last statement and carries the marker that dropObsoleteTables
            // checks when naming scripts.
            ddlStatements.add(new DdlStatement(DropAction.UPDATE, dtypeScript, dtypeUpdateMarker));
        }

        result.setScript(addColumnScript.toString());
        result.getStatements().addAll(ddlStatements);
        return result;

    }

    /**
     * Renames an obsolete column to a unique unused name and defers the real drop to the result's
     * drop script. Before that it removes NOT NULL, indexes and constraints on the old column. The
     * preparation text is inserted at position 0 of dropScript, so it runs before the adds
     * collected earlier.
     */
    private void generateColumnDrop(ClassDescriptor entity, String table, StringBuilder dropScript,
                                    List<DdlStatement> ddlStatements, DdlScript result, ColumnInfo entry) {
        if (!context.canDeleteColumn(entity, entry.columnName)) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        String columnName = entry.columnName;
        String dbColumnName = context.createUniqueUnusedColumnName(table, Attribute.normalizeColumn(columnName));

        String entityTable = entity.getTable();
        sb.append(context.generateRenameColumn(entityTable, columnName, dbColumnName));

        DdlScript unusedColumnDrop = context.generateDropColumn(table, dbColumnName);
        // Drop texts accumulate across calls, with defaultString turning the first null into an
        // empty string; each drop ends with a newline.
        result.setDropScript(StringUtils.defaultString(result.getDropScript()) + unusedColumnDrop.getScript() + "\n");

        //1. drop mandatory
        if (StringUtils.isNotBlank(columnName)) {
            if (context.columnExists(metaData, schemaName, table, columnName)) {
                if (context.isColumnMandatory(metaData, schemaName, table, columnName)) {
                    sb.append(context.generateAlterColumnMandatory(entityTable, dbColumnName, entry.columnType, false)).append("\n");
                }
                //2. drop index
                List<String> indexNames = context.getDropColumnIndexNames(metaData, schemaName, table, columnName);
                // Index drops are emitted only when checkNotForeignKeyIndex returns false for the
                // column.
                indexNames.stream()
                        .filter(name -> !context.checkNotForeignKeyIndex(metaData, schemaName, entityTable, Collections.singletonList(columnName)))
                        .forEach(name -> sb.append(context.generateDropIndex(entityTable, name)).append("\n"));

                //3. drop constraints
                List<String> constraintNames = context.getDropColumnConstraintNames(metaData, schemaName, table, columnName);
                // Upper-case de-duplication across the run keeps a constraint that a table drop
                // already removed from being dropped twice.
                constraintNames.forEach(constraint -> {
                    if (!droppedConstraintNames.contains(constraint.toUpperCase())) {
                        sb.append(context.getDropConstraintStatement(table, constraint));
                        droppedConstraintNames.add(constraint.toUpperCase());
                    }
                });
            }
        } else {
            // With a blank column name, only the statements of the deferred drop are taken over.
            ddlStatements.addAll(unusedColumnDrop.getStatements());
        }

        dropScript.insert(0, sb).append("\n");
    }

    @Nullable
    private Attribute findAttributeByColumn(Map<String, Attribute> matched, String columnName) {
        String column = matched.keySet().stream().filter(name -> Attribute.isSameColumn(name, columnName))
                .findFirst().orElse(columnName);
        return column == null ? null : matched.get(column);
    }

    /**
     * Always false when the JDBC driver dependency is the Microsoft or jTDS driver. Otherwise a
     * model DENY is treated as having no ON DELETE rule, and the key is recreated when that
     * differs from the live rule; for example, a model CASCADE against a live null gives true.
     */
    private boolean needsForeignKeyRecreate(ClassDescriptor entity, Attribute definition, String table, String columnName) {
        //doesn't support microsoft jdbc
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("com.microsoft.sqlserver:mssql-jdbc")) {
            return false;
        }
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("net.sourceforge.jtds")) {
            return false;
        }
        DeletePolicy onDelete = EntityDdlUtils.getOnDeleteAction(entity, definition);
        DeletePolicy importedKeyDeletePolicy = context.getImportedKeyDeletePolicy(metaData,
                schemaName, table, columnName);

        if (onDelete == DeletePolicy.DENY) {
            onDelete = null;
        }
        return onDelete != importedKeyDeletePolicy;
    }

    /**
     * Mutates the two maps passed in: each mapped-superclass ancestor's columns are merged into
     * them. A base-project ancestor's attributes are skipped for a project entity. Single-table
     * hierarchy children are appended, so columns they store in this table count as mapped.
     */
    protected List<Attribute> collectEntityAttributes(ClassDescriptor entity, Map<String, Attribute> parentAttributes,
                                                      Map<String, Attribute> parentEmbeddedAttributes) {
        List<Attribute> allAttributes = new ArrayList<>(entity.getAttributes());

        ClassDescriptor ancestor = entity.getParent();
        while (ancestor != null && ancestor.isMappedSuperclass()) {
            parentAttributes.putAll(context.entityDesignHelper.getAttributesByColumn(ancestor));
            parentEmbeddedAttributes.putAll(context.entityDesignHelper.getEmbeddedAttributesByColumn(ancestor));

            if (entity instanceof BaseProjectEntity || !(ancestor instanceof BaseProjectEntity)) {
                allAttributes.addAll(ancestor.getAttributes());
            }
            ancestor = ancestor.getParent();
        }

        ClassDescriptor rootEntity = EntityDdlUtils.findRootEntity(entity);
        // For a single-table entity, or a root without an inheritance type, children with no
        // inheritance type of their own share the table, so their attributes are added.
        if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE
                || rootEntity != null && rootEntity.equals(entity) && entity.getInheritanceType() == null) {

            List<ClassDescriptor> childEntities = context.getChildEntitiesForHierarchyRoot(entity);

            for (ClassDescriptor e : childEntities) {
                if (e.getInheritanceType() == null) {
                    allAttributes.addAll(e.getAttributes());
                }
            }
        }

        for (ClassDescriptor e : context.getChildEntitiesHierarchyWithSingleTableStrategy(entity, false)) {
            allAttributes.addAll(e.getAttributes());
        }

        return allAttributes;
    }

    /**
     * Recursively collects base-project main-store entities from all modules that use SINGLE_TABLE
     * and whose parent equals the given entity, in depth-first order.
     */
    private List<ClassDescriptor> getSingleTableChildren(ClassDescriptor baseEntity) {
        List<ClassDescriptor> result = new ArrayList<>();
        for (AppModule module : project.getModules()) {
            for (ClassDescriptor entity : module.getEntitiesByDataStore("_MAIN_")) {
                if (EntityDdlUtils.getInheritanceStrategy(entity) == InheritanceType.SINGLE_TABLE
                        && baseEntity.equals(entity.getParent())
                        && entity instanceof BaseProjectEntity) {
                    result.add(entity);
                    result.addAll(getSingleTableChildren(entity));
                }
            }
        }
        return result;
    }

    /**
     * Drop-only diff used for base tables with no project children. Columns matched by no
     * attribute (children's included), or by the exact parent column key, are dropped unless they
     * are unused names or isColumnToDrop refuses.
     */
    @SneakyThrows
    protected DdlScript generateUnmappedColumnsDrop(ClassDescriptor entity) {
        List<ColumnInfo> columnsToDrop = new ArrayList<>();
        Map<String, Attribute> parentAttributes = context.entityDesignHelper.getAttributesByColumn(entity);
        List<Attribute> allAttributes = new ArrayList<>(entity.getAllAttributes());

        List<ClassDescriptor> singleTableChildren = getSingleTableChildren(entity);
        for (ClassDescriptor child : singleTableChildren) {
            allAttributes.addAll(child.getAttributes());
        }

        String table = entity.getTable();
        StringBuilder updateScript = new StringBuilder();

        try (ResultSet columns = metaData.getColumns(null, schemaName,
                DbSchemaManager.formatName(project, table), "%")) {
            while (columns.next()) {
                String columnName = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));

                // A null entity is passed, so matching relies on the attribute list alone.
                Attribute definition = context.getAttributeByColumn(null, columnName, allAttributes);

                if (definition == null) {
                    definition = parentAttributes.get(columnName);
                }

                if (context.isUnusedName(columnName)) {
                    continue;
                }

                if (!isColumnToDrop(entity, singleTableChildren, columnName, definition)) {
                    continue;
                }

                columnsToDrop.add(context.createColumnInfo(columnName, columns));
            }
        }

        List<DdlStatement> ddlStatements = new ArrayList<>();
        DdlScript ddlScript = new DdlScript("");

        for (ColumnInfo entry : columnsToDrop) {
            generateColumnDrop(entity, table, updateScript, ddlStatements, ddlScript, entry);
        }

        ddlScript.setScript(updateScript.toString());
        ddlScript.getStatements().addAll(ddlStatements);
        return ddlScript;
    }

    /**
     * Diffs a base root table against the root and the given children. Attributes of children
     * outside project.getEntities() count as the root's own and are not altered or added. Project
     * children's columns are altered, given keys and added, with a dtype back-fill when needed.
     * Returns zero, one or two scripts, the back-fill kept separate.
     */
    @SneakyThrows
    protected List<DdlScript> generateTableUpdates(ClassDescriptor entity, List<ClassDescriptor> allowedChildEntities) {
        String table = entity.getTable();
        StringBuilder addColumnScript = new StringBuilder();
        List<DdlStatement> ddlStatements = new ArrayList<>();
        StringBuilder alterColumnScript = new StringBuilder();
        List<ColumnInfo> columnsToDrop = new ArrayList<>();
        Map<String, Attribute> columnsToAdd = new AttributeMap<>();
        Map<String, Attribute> matchedColumns = new AttributeMap<>();

        Map<String, Attribute> parentAttributes = context.entityDesignHelper.getAttributesByColumn(entity);
        List<Attribute> allAttributes = new ArrayList<>(entity.getAttributes());
        List<Attribute> myAttributes = new ArrayList<>(entity.getAttributes());

        List<ClassDescriptor> allowedForAddInProject = new ArrayList<>();

        for (ClassDescriptor e : allowedChildEntities) {
            allAttributes.addAll(e.getAttributes());
            if (!project.getEntities().contains(e)) {
                myAttributes.addAll(e.getAttributes());
            } else {
                allowedForAddInProject.add(e);
            }
            parentAttributes.putAll(context.entityDesignHelper.getAttributesByColumn(e));
        }

        List<Attribute> inheritedAttributes = entity.getInheritedAttributes();
        try (ResultSet columns = metaData.getColumns(null, schemaName,
                DbSchemaManager.formatName(project, table), "%")) {
            while (columns.next()) {
                String columnName = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));
                Attribute definition = context.getAttributeByColumn(null, columnName, allAttributes);

                if (definition == null) {
                    definition = parentAttributes.get(columnName);
                }

                if (definition != null) {
                    // Only columns whose attribute is not among the root's own set, meaning
                    // project children's and parent-map columns, are altered or given keys.
                    if (!myAttributes.contains(definition)) {
                        AlterColumnResult alterColumnResult = context.generateAlterColumn(entity, definition, columns, columnName, false, false);
                        if (alterColumnResult != null) {
                            alterColumnScript.append(alterColumnResult.script);
                            if (alterColumnResult.requiresColumnInfo) {
                                columnsToDrop.add(context.createColumnInfo(columnName, columns));
                            }
                        }
                        if (definition.getType() instanceof ClassDescriptor) {
                            if (!context.isForeignKey(metaData, schemaName, table, definition, columnName)) {
                                DdlStatement foreignKeyConstraint = context.generateConstraint(entity, definition, columnName);

                                String indexScript = null;
                                String indexName = context.indexName(table, columnName.toUpperCase());
                                if (!context.indexExists(indexName, table, metaData, schemaName)) {
                                    context.removeExistingConstraint(indexName);
                                    indexScript = context.generateIndex(entity, definition, columnName);
                                }
                                if (foreignKeyConstraint != null && context.canDeleteColumn(null, columnName)) {
                                    if (context.getImportedKeyName(metaData, schemaName, table, columnName) != null) {
                                        columnsToDrop.add(context.createColumnInfo(columnName, columns));

                                        addColumnScript.append(context.generateAddColumn(entity, definition, columnName)).append('\n');
                                        if (project.getMainDbProperties().getType() != DbType.HSQLDB) {
                                            indexScript = context.generateIndex(entity, definition, columnName);
                                        }
                                    }

                                    if (!Strings.isNullOrEmpty(indexScript)) {
                                        ddlStatements.add(new DdlStatement(DropAction.CREATE, foreignKeyConstraint.getSql() + '\n' + indexScript));
                                    } else {
                                        ddlStatements.add(foreignKeyConstraint);
                                    }

                                }
                            } else if (needsForeignKeyRecreate(entity, definition, table, columnName)) {
                                String importedKeyName = context.getImportedKeyName(metaData, schemaName, table, columnName);
                                //check that existing constraint has valid onDeleteAction configured
                                String dropConstraintScript = context.getDropConstraintStatement(table, importedKeyName);
                                ddlStatements.add(new DdlStatement(DropAction.DROP, dropConstraintScript));
                                ddlStatements.add(context.generateConstraint(entity, definition, columnName));
                            }
                        }
                    }
                    matchedColumns.put(columnName, definition);
                } else {
                    definition = context.getAttributeByColumn(null, columnName, inheritedAttributes);
                    // Columns that isColumnUnmapped accepts (inherited, join key or discriminator)
                    // are kept as matched, and unused names are skipped. Every other unmatched
                    // column is dropped.
                    if (isColumnUnmapped(entity, allowedChildEntities, columnName, definition)) {
                        matchedColumns.put(columnName, definition);
                        continue;
                    }
                    if (context.isUnusedName(columnName)) {
                        continue;
                    }

                    columnsToDrop.add(context.createColumnInfo(columnName, columns));
                }
            }
        }

        // myAttributes is the exclusion list here, so only project children's columns become
        // additions.
        collectAddedColumns(allAttributes, myAttributes,
                columnsToAdd, matchedColumns);

        String dtypeScript = "";
        // In the base projects group a standalone JOINED or SINGLE_TABLE table without DTYPE gets
        // the column. Rows are back-filled only when project children exist, using the replacing
        // entity's discriminator or name, or else the root's.
        if (inBaseProjectsGroup) {
            InheritanceType currentInheritance = EntityDdlUtils.getInheritanceStrategy(entity);
            if ((currentInheritance == InheritanceType.JOINED || currentInheritance == InheritanceType.SINGLE_TABLE)
                    && EntityDdlUtils.isStandaloneTable(entity, context.project)
                    && !matchedColumns.containsKey("DTYPE")) {

                columnsToAdd.put("DTYPE", context.discriminatorAttribute(entity));

                if (!allowedForAddInProject.isEmpty()) {

                    String discriminator;
                    ClassDescriptor replaced = context.getReplacedEntity(allowedForAddInProject);
                    if (replaced != null) {
                        discriminator = StringUtils.isNotBlank(replaced.getDiscriminator())
                                ? replaced.getDiscriminator()
                                : replaced.getName();
                    } else {
                        discriminator = StringUtils.isNotBlank(entity.getDiscriminator())
                                ? entity.getDiscriminator()
                                : entity.getName();
                    }
                    dtypeScript = context.generateUpdateScript(table, "DTYPE", "'" + discriminator + "'", true);
                }
            }
        }

        // Parent-map columns not seen in the database are added under their map key.
        for (String columnName : parentAttributes.keySet()) {
            if (!matchedColumns.containsKey(columnName)) {
                columnsToAdd.put(columnName, parentAttributes.get(columnName));
            }
        }

        for (String columnName : columnsToAdd.keySet()) {
            Attribute definition = columnsToAdd.get(columnName);

            if (!parentAttributes.containsKey(columnName)) {
                addColumnScript.append(context.generateAddColumn(entity, definition)).append('\n'); //update script

                DdlStatement constraint = context.generateConstraint(entity, definition, null);
                String indexScript = null;
                String indexName = context.indexName(table, definition.getClearDbColumn().replace(" ", "").toUpperCase());
                if (!context.indexExists(indexName, table, metaData, schemaName)) {
                    context.removeExistingConstraint(indexName);
                    indexScript = context.generateIndex(entity, definition, null);
                }

                if (!Strings.isNullOrEmpty(indexScript) && constraint != null) {
                    ddlStatements.add(new DdlStatement(DropAction.CREATE, constraint.getSql() + '\n' + indexScript));
                } else if (constraint != null) {
                    ddlStatements.add(constraint);
                }
            } else {
                // Parent-map columns get a foreign key carrying the model's ON DELETE rule when
                // the attribute is a persistent class.
                addColumnScript.append(context.generateAddColumn(entity, definition, columnName)).append('\n'); //update script
                if (context.isPersistenceClass(definition)) {
                    ClassDescriptor type = (ClassDescriptor) definition.getType();
                    DeletePolicy importedKeyDeletePolicy = EntityDdlUtils.getOnDeleteAction(entity, definition);
                    DdlStatement onDeleteStatement = context.generateForeignKeyConstraint(entity.getTable(), columnName.toUpperCase(), type, true, importedKeyDeletePolicy);
                    ddlStatements.add(onDeleteStatement);
                }
            }
        }

        context.generateUpdateIndex(entity, metaData, schemaName, ddlStatements, false, false);
        context.generateUpdateIndex(entity, metaData, schemaName, ddlStatements, false, true);

        DdlScript result = new DdlScript(null);
        for (ColumnInfo entry : columnsToDrop) {
            generateColumnDrop(entity, table, addColumnScript, ddlStatements, result, entry);
        }

        addColumnScript.append(alterColumnScript);

        List<DdlScript> results = new ArrayList<>();
        // The main script is returned only when it has text, statements or deferred drops, so an
        // unchanged table can yield an empty list.
        if (StringUtils.isNotBlank(addColumnScript.toString()) || !ddlStatements.isEmpty() || StringUtils.isNotBlank(result.getDropScript())) {
            result.setScript(addColumnScript.toString());
            result.getStatements().addAll(ddlStatements);
            results.add(result);
        }

        if (StringUtils.isNotBlank(dtypeScript)) {
            results.add(new DdlScript(dtypeScript, Collections.emptyList()));
        }

        return results;
    }

    /**
     * Diffs a join table against its two join columns. A missing column is added with the key type
     * and a foreign key, and a primary key is then rebuilt over both columns. Any other column is
     * dropped at once when the context allows. Existing columns get a foreign key only when the
     * referenced table is not in the database.
     */
    @SneakyThrows
    protected DdlScript generateJoinTableUpdate(ClassDescriptor entity, Attribute attribute) {
        JoinTableDefinition tableDef = attribute.getJoinTable();
        String table = tableDef.getName();

        StringBuilder script = new StringBuilder();
        List<DdlStatement> constraints = new ArrayList<>();
        boolean createPk = false;

        List<String> removedColumns = new ArrayList<>();
        List<String> leftColumns = new ArrayList<>();
        List<String> newColumns = new ArrayList<>();

        List<String> columnsInTable = new ArrayList<>();

        try (ResultSet columns = metaData.getColumns(null, schemaName,
                DbSchemaManager.formatName(project, table), "%")) {
            while (columns.next()) {
                columnsInTable.add(Strings.nullToEmpty(columns.getString("COLUMN_NAME")));
            }
        }

        String joinColumn = Attribute.toColumnName(tableDef.getJoinColumn().getName(), false);

        String sourceTable = EntityDdlUtils.getTableName(entity);

        if (!containsColumn(columnsInTable, joinColumn)) {
            // UUID is the fallback type when the owner has no id attribute.
            AttributeType type = DataType.UUID;
            Attribute idAttribute = EntityDdlUtils.findIdAttribute(entity);
            if (idAttribute != null) {
                type = context.getPrimaryKeyAttribute(idAttribute).getType();
            }
            script.append(context.generateAddColumn(table, joinColumn, type, true)).append('\n');
            newColumns.add(joinColumn);

            constraints.add(context.generateForeignKeyConstraint(table, joinColumn, entity, true, null));
            createPk = true;
        } else {
            leftColumns.add(joinColumn);
            if (!context.tableExists(metaData, schemaName, sourceTable)) {
                constraints.add(context.generateForeignKeyConstraint(table, joinColumn, entity, true, null));
            }
        }

        String inverseColumn = Attribute.toColumnName(tableDef.getInverseJoinColumn().getName(), false);
        String mappedTable = context.getAttributeTable(attribute);

        if (!containsColumn(columnsInTable, inverseColumn)) {
            AttributeType type = context.getPrimaryKeyAttribute(attribute).getType();

            script.append(context.generateAddColumn(table, inverseColumn, type, true)).append('\n');
            newColumns.add(inverseColumn);

            constraints.add(context.generateForeignKeyConstraint(table, inverseColumn, (ClassDescriptor) attribute.getType(), true, null));
            createPk = true;
        } else {
            leftColumns.add(inverseColumn);
            if (!context.tableExists(metaData, schemaName, mappedTable)) {
                constraints.add(context.generateForeignKeyConstraint(table, inverseColumn, (ClassDescriptor) attribute.getType(), true, null));
            }
        }

        // Extra columns are dropped directly, not renamed, after quoting when the context says
        // quoting is needed.
        for (String column : columnsInTable) {
            if (!containsColumn(newColumns, column) && !containsColumn(leftColumns, column)) {
                if (context.canDeleteColumn(entity, column)) {
                    column = context.wrapColumnInQuotesIfNeeded(column);
                    DdlScript unusedColumnDrop = context.generateDropColumn(table, column);
                    script.append(unusedColumnDrop.getScript()).append('\n');
                    constraints.addAll(unusedColumnDrop.getStatements());
                }
            }
        }

        // Example: a table holding only the join column gets the inverse column added, and a
        // primary key over (join, inverse).
        if (createPk) {
            leftColumns.addAll(newColumns);
            constraints.add(context.generatePrimaryKeyConstraint(table, leftColumns));
        }

        return new DdlScript(script.toString(), constraints);
    }

    /**
     * Case-insensitive match, either on the raw names or on their Attribute.toColumnName(.., true)
     * forms.
     */
    private boolean containsColumn(Collection<String> columns, String column) {
        for (String col : columns) {
            if (StringUtils.equalsIgnoreCase(col, column)
                    || StringUtils.equalsIgnoreCase(Attribute.toColumnName(col, true), Attribute.toColumnName(column, true))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds each attribute with a column that is not a to-many association, is not yet matched by
     * column name or attribute value, is not in parentAttributes, and is not embedded, unknown or
     * SQL-less; the key is its DDL manipulation column.
     */
    protected void collectAddedColumns(List<Attribute> attributes, List<Attribute> parentAttributes,
                                       Map<String, Attribute> columnsToAdd, Map<String, Attribute> matchedColumns) {
        for (Attribute a : attributes) {
            if (Strings.isNullOrEmpty(a.getColumn())) { // skip attributes without a column
                continue;
            }
            if (a.isClass() && a.getCardinality() != null && a.getCardinality().isMany()) { // skip collections
                continue;
            }

            boolean alreadyProcessed = matchedColumns.containsKey(a.getClearDbColumn())
                    || matchedColumns.containsValue(a);

            if (alreadyProcessed || parentAttributes.contains(a) || a.isEmbedded() || a.isUnknownType() || a.isCustomTypeSqlLess()) {
                continue;
            }

            columnsToAdd.put(a.getDdlManipulationColumn(), a);
        }
    }

    /**
     * True only for the root without the column yet. In the base projects group this covers
     * JOINED, or SINGLE_TABLE with a named discriminator or sub-entities; otherwise the root's
     * declared type must be JOINED or SINGLE_TABLE with a discriminator name set.
     */
    private boolean needsDiscriminatorColumn(ClassDescriptor entity, ClassDescriptor rootEntity, InheritanceType currentInheritance, Map<String, Attribute> matchedColumns, String discriminatorColumnName) {
        if (inBaseProjectsGroup) {
            return rootEntity == entity
                    && (currentInheritance == InheritanceType.JOINED
                    || (currentInheritance == InheritanceType.SINGLE_TABLE &&
                    (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                            || EntityDdlUtils.hasSubEntity(entity, context.project))))
                    && !matchedColumns.containsKey(discriminatorColumnName);

        } else {
            return rootEntity == entity
                    && (rootEntity.getInheritanceType() == InheritanceType.JOINED
                    || rootEntity.getInheritanceType() == InheritanceType.SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName())
                    && !matchedColumns.containsKey(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * The same rules as needsDiscriminatorColumn, without the check against matched columns.
     */
    private boolean needsDiscriminator(ClassDescriptor entity, ClassDescriptor rootEntity, InheritanceType currentInheritance) {
        if (inBaseProjectsGroup) {
            return rootEntity == entity && (currentInheritance == InheritanceType.JOINED
                    || (currentInheritance == InheritanceType.SINGLE_TABLE &&
                    (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || EntityDdlUtils.hasSubEntity(entity, context.project))));

        } else {
            return rootEntity == entity && (rootEntity.getInheritanceType() == InheritanceType.JOINED
                    || rootEntity.getInheritanceType() == InheritanceType.SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * In the base projects group, DTYPE is kept only when no discriminator name is configured and
     * there are single-table children; for example, with no children DTYPE is dropped. Outside the
     * group the key join column and discriminator are always kept.
     */
    private boolean isColumnToDrop(ClassDescriptor entity, List<ClassDescriptor> singleTableChildren,
                                   String columnName, Attribute definition) {
        if (!context.canDeleteColumn(entity, columnName)) {
            return false;
        }

        String discriminatorColumnName = entity.getDiscriminatorColumnName();

        if (inBaseProjectsGroup) {
            return definition == null
                    && !columnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                    && !columnName.equalsIgnoreCase(discriminatorColumnName)
                    && (!"DTYPE".equalsIgnoreCase(columnName)
                        || !StringUtils.isBlank(discriminatorColumnName)
                        || singleTableChildren.size() == 0);
        } else {
            return definition == null
                    && !columnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                    && !columnName.equalsIgnoreCase(entity.getDiscriminatorColumnName());
        }

    }

    /**
     * In the base projects group, unmatched DTYPE counts as mapped only without a configured
     * discriminator and with children; outside the group only the attribute, join key and
     * discriminator count.
     */
    private boolean isColumnUnmapped(ClassDescriptor entity, List<ClassDescriptor> singleTableChildren,
                                     String columnName, Attribute definition) {
        String discriminatorColumnName = entity.getDiscriminatorColumnName();

        if (inBaseProjectsGroup) {
            return definition != null
                    || columnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                    || columnName.equalsIgnoreCase(discriminatorColumnName)
                    || ("DTYPE".equalsIgnoreCase(columnName)
                        && StringUtils.isBlank(discriminatorColumnName)
                        && !singleTableChildren.isEmpty());
        } else {
            return definition != null
                    || columnName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                    || columnName.equalsIgnoreCase(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Prepends "001-" only when a new file is being created; otherwise the name is returned
     * unchanged.
     */
    private String addOrderPrefix(boolean createNewFile, String scriptName) {
        String orderPrefix = createNewFile ? "001-" : "";
        return orderPrefix + scriptName;
    }

    /**
     * DROP gives "1" for a new file and "2" otherwise, CREATE the reverse. UPDATE logs a warning
     * and gives "1" for a new file, otherwise "2".
     */
    private String getScriptPrefix(DropAction dropAction, boolean createNewFile) {
        String prefix;

        switch (dropAction) {
            case DROP:
                prefix = createNewFile ? "1" : "2";
                break;
            case CREATE:
                prefix = createNewFile ? "2" : "1";
                break;
            case UPDATE:
                if (createNewFile) {
                    logger.warn("Updating constraints is not supported");
                    prefix = "1";
                } else {
                    prefix = "2";
                }
                break;
            default:
                throw new IllegalStateException("Unsupported script type");
        }
        return prefix;
    }

    /**
     * Inserts a two-digit counter before the extension until the name is free. For example,
     * "update.sql" with "update01.sql" taken gives "update02.sql". A name without a dot throws.
     */
    protected String uniqueScriptName(String scriptName, Collection<String> existingNames) {
        int split = scriptName.lastIndexOf('.');
        if (split == -1) {
            throw new RuntimeException("DB script name must have a .sql extension");
        }

        int i = 1;
        String result;
        while (true) {
            result = scriptName.substring(0, split) + String.format("%02d", i++) +
                    scriptName.substring(split);

            if (!existingNames.contains(result))
                break;
        }
        return result;
    }
}
