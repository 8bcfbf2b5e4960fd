/*
 * Compares the live database schema in the metadata snapshot with the entity model and produces
 * SQL migration scripts as a map from script name to SQL text. processing() sorts each database
 * table into a matched entity, a matched join table or a table to drop. It then finds the entities
 * and join tables that still need tables and writes drop, create and alter scripts in that order,
 * keeping constraint scripts apart and appending them last. When the data store allows creation,
 * it also keeps the 10/20 create-db init scripts and their add-on counterparts in step, block by
 * block. All SQL text comes from the shared AbstractDdlGenerator.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator.ColumnInfo;
import com.telsaria.studio.backend.ed.ddl.metadata.DbColumn;
import com.telsaria.studio.backend.ed.ddl.metadata.DbPrimaryKey;
import com.telsaria.studio.backend.ed.ddl.metadata.DbTable;
import com.telsaria.studio.backend.ed.ddl.metadata.StudioDbMetaData;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.JoinTableAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlType;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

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
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction.CREATE;
import static com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction.DROP;
import static com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction.UPDATE;

public class TableUpdatesGenerator {
    /**
     * Name tag carried by the ConstraintScript that fills the discriminator column of existing
     * rows. processEntityUpdates checks for it so that this UPDATE statement is named like a plain
     * update script rather than through setScript.
     */
    private static final String UPDATE_DTYPE_SCRIPT = "updateDtypeScript";

    /**
     * Suffix that generateDropScriptName inserts before the .sql extension to form the companion
     * script holding deferred DROP statements.
     */
    public static final String DROP_SCRIPT_POSTFIX = "_DropScript";

    private final StudioProject studioProject;

    /**
     * Protected and non-final, so a subclass may swap the logger; used for the perf timings and
     * for warnings.
     */
    protected Logger log = Logger.getInstance(TableUpdatesGenerator.class);

    /**
     * Shared generator that owns the data store, metadata, loaders and project config, and
     * produces every SQL fragment; this class only decides which fragments are needed and where
     * they go.
     */
    protected AbstractDdlGenerator ddl;

    /**
     * Taken from the ddl generator in the constructor.
     */
    Project project;

    /**
     * Snapshot of the real database (tables, views, columns, primary keys) that every comparison
     * in this class is made against.
     */
    private final StudioDbMetaData metaData;

    // project prefix + _
    private final String projectPrefix;
    /**
     * Cached length of projectPrefix for extractTableShort: a namespace "sales" gives prefix
     * "sales_" and a length of 6.
     */
    private final int projectPrefixLength;

    // class related to real table
    private List<Entity> checkedEntities = new ArrayList<>();
    /**
     * Join table attributes whose table already exists in the database; processJoinTableUpdates
     * alters only these.
     */
    private List<JoinTableAttribute> checkedJoinTableAttributes = new ArrayList<>();
    // tables without representation in project model
    private Set<String> tablesToDelete = new HashSet<>();
    // need to create table
    private List<Entity> newEntities = new ArrayList<>();
    /**
     * Join table attributes with no table in the database yet, filled by fillNewJoinTables from
     * every join table not found in checkedJoinTableAttributes.
     */
    private List<JoinTableAttribute> newJoinTables = new ArrayList<>();
    /**
     * Script names that must not be produced again: existing update files, applied updates,
     * excluded scripts and manual scripts. processing() rebuilds the set, and every
     * ScriptNameGenerator receives it.
     */
    private Set<String> existingScriptNames = new HashSet<>();

    /**
     * Stays true when 10.create-db.sql was loaded with content. It is set to false when that
     * script was blank and had to be generated whole from the model, and then later steps leave
     * the generated text as it is.
     */
    private boolean doUpdateInitScript = true;
    /**
     * Same rule as doUpdateInitScript, for 20.create-db.sql.
     */
    private boolean doUpdateInitConstraints = true;
    /**
     * Text of 10.create-db.sql, edited in place table block by table block. It stays null unless
     * initializeInitScripts has run, which happens only for creatable data stores.
     */
    private StringBuilder initScript;
    /**
     * Text of 20.create-db.sql, the init constraints script; it is also read by
     * makeUniqueFkAndIdxNames to find constraint and index names already in use.
     */
    private StringBuilder initConstraints;
    /**
     * Keyed by add-on name, and read through extractBooleanValue, so a missing key counts as
     * false. Values start as the add-on's isGenerateDdlScripts flag and turn false when its init
     * script had to be regenerated from scratch.
     */
    private Map<String, Boolean> doUpdateInitBaseScripts = new HashMap<>();
    /**
     * Same rule as doUpdateInitBaseScripts, for the add-on constraint scripts.
     */
    private Map<String, Boolean> doUpdateInitBaseConstraints = new HashMap<>();
    // key - base init file name, value - 01 create-db script
    private Map<String, StringBuilder> initBaseScripts = new HashMap<>();
    // key - base constraints file name, value - 02 create-db script
    private Map<String, StringBuilder> initBaseConstraints = new HashMap<>();
    /**
     * Result map from script name to SQL text. Being a LinkedHashMap, it keeps insertion order:
     * drops, creates and alters first, then the constraint scripts that fillUpdates appends, then
     * the init scripts.
     */
    private Map<String, String> updates = new LinkedHashMap<>();
    /**
     * Constraint and index scripts kept apart while processing runs, so that fillUpdates can
     * append them all after the table scripts in updates.
     */
    private Map<String, String> updatesConstraints = new LinkedHashMap<>();
    /**
     * Moment at which this generator was built, fixed for its whole lifetime.
     */
    final Date currentDate;
    // upper-cased names of constraints that already have a drop statement
    private Set<String> existingDropConstraintName = new HashSet<>();

    /**
     * Takes all collaborators from the given generator. The namespace must be non-null, because it
     * is lowercased to build projectPrefix.
     */
    public TableUpdatesGenerator(AbstractDdlGenerator ddl) {
        metaData = ddl.studioMetaData;
        this.ddl = ddl;

        project = ddl.project;
        studioProject = ddl.studioProject;

        projectPrefix = studioProject.getNamespace().toLowerCase() + '_';
        projectPrefixLength = projectPrefix.length();
        currentDate = Calendar.getInstance().getTime();
    }

    /**
     * Entry point; the order of calls matters. Tables are classified before new entities are
     * computed, because fillNewEntities and fillNewJoinTables skip everything already in the
     * checked lists. The names already in use are gathered before any script is named. Init
     * scripts are loaded before any step edits them. Tables are dropped and created before
     * existing tables are altered.
     */
    public void processing() {
        // Join tables of the project, keyed by lowercase table name, which is how
        // fillCheckedEntities looks them up.
        Map<String, JoinTableAttribute> joinTables = ddl.getJoinTables();
        fillCheckedEntities(joinTables);

        fillNewEntities();
        fillNewJoinTables(joinTables);

        // Cleared on every run so that constraint drops already written are only tracked within
        // this run.
        existingDropConstraintName.clear();
        // Replaces the set instead of adding to it, so names from an earlier run do not linger.
        existingScriptNames = new HashSet<>(ddl.ddlLoader.getExistingProjectUpdatesFilenames(ddl.dataStore));
        existingScriptNames.addAll(ddl.dbManager.getAppliedUpdateShortNames(ddl.dataStore));
        existingScriptNames.addAll(ddl.projectConfigState.getExcludeScripts(ddl.dataStore.getDbProperties().getType().getCubaDbmsId()).keySet());
        existingScriptNames.addAll(ddl.ddlLoader.getExistingManualScripts(ddl.dataStore).keySet());

        // Non-creatable data stores get no init scripts, so initScript and initConstraints stay
        // null and fillUpdates emits no create-db files.
        if (ddl.dataStore.getGenerateDdlType().isCreatable()) {
            initializeInitScripts();
        }

        long startTime = System.currentTimeMillis();
        processDeleteTables();
        processNewTables();
        processNewJoinTables();
        log.debug("[perf] Process delete and create tables " + (System.currentTimeMillis() - startTime) + " ms");

        // Copy, so that processEntityUpdates walks a list that is independent of the field.
        List<Entity> clonedList = new ArrayList<>(checkedEntities);
        startTime = System.currentTimeMillis();
        processEntityUpdates(clonedList);
        processBaseEntityUpdates();
        processJoinTableUpdates();
        log.debug("[perf] Process table updates " + (System.currentTimeMillis() - startTime) + " ms");

        // Must come last: it cleans up the init scripts, merges the constraint scripts and
        // post-processes every script written by the steps above.
        fillUpdates();
    }

    /**
     * Loads 10/20 create-db and each add-on's 01/02 scripts into builders. Any script that is
     * missing or blank is generated from the model, and its update flag is turned off. Add-on
     * scripts are kept only for add-ons listed in baseProjectLightWrappers.
     */
    public void initializeInitScripts() {
        // Seeds both add-on flags before loading, so that an add-on that does not generate DDL
        // starts with false and its init scripts are never patched.
        for (BaseProjectLightWrapper wrapper : ddl.baseProjectLightWrappers) {
            boolean generateDdlScripts = wrapper.isGenerateDdlScripts();
            doUpdateInitBaseScripts.put(wrapper.getName(), generateDdlScripts);
            doUpdateInitBaseConstraints.put(wrapper.getName(), generateDdlScripts);
        }

        String script = ddl.ddlLoader.getInitScript("10.create-db.sql", ddl.dataStore);
        // A missing file is treated like an empty one, which sends it to the regeneration branch
        // below.
        initScript = new StringBuilder(script != null ? script : "");
        // Blank means nothing to patch. The whole model is written instead, and doUpdateInitScript
        // turns false so later steps do not patch this fresh text.
        if (StringUtils.isBlank(initScript.toString())) {
            initScript.append(ddl.generateInitDdl());
            doUpdateInitScript = false;
        }

        // Cleared so that a second call does not keep scripts from add-ons that have since been
        // removed.
        initBaseScripts.clear();
        Map<String, String> baseInitDdls = ddl.ddlLoader.getBaseInitScripts(ddl.dataStore, "01");
        for (Map.Entry<String, String> entry : baseInitDdls.entrySet()) {
            String baseName = DdlLoader.getBaseName(entry.getKey());
            // Scripts from add-ons no longer listed are dropped here, so they are neither patched
            // nor written back.
            if (ddl.baseProjectLightWrappers.stream().anyMatch(w -> w.getName().equals(baseName))) {
                initBaseScripts.put(entry.getKey(), new StringBuilder(entry.getValue()));
            }
        }
        // Fills the gaps: an add-on with no loaded 01 script, or a blank one, gets a generated
        // one. Its flag turns false only when the generated text is non-blank, so an add-on with
        // nothing to generate keeps its original flag.
        for (BaseProjectLightWrapper wrapper : ddl.baseProjectLightWrappers) {
            String name = wrapper.getName();
            String baseInitFileName = DdlLoader.getBaseInitFileName(name);
            StringBuilder stringBuilder = initBaseScripts.get(baseInitFileName);
            if (stringBuilder == null || StringUtils.isBlank(stringBuilder.toString())) {
                String baseInitDdl = ddl.generateBaseInitDdl(wrapper);
                if (StringUtils.isNotBlank(baseInitDdl)) {
                    initBaseScripts.put(baseInitFileName, new StringBuilder(baseInitDdl));

                    doUpdateInitBaseScripts.put(name, false);
                }
            }
        }

        script = ddl.ddlLoader.getInitScript("20.create-db.sql", ddl.dataStore);
        // Same missing-or-blank handling as the 10 script above, for 20.create-db.sql and
        // doUpdateInitConstraints.
        initConstraints = new StringBuilder(script != null ? script : "");
        if (StringUtils.isBlank(initConstraints.toString())) {
            initConstraints.append(ddl.generateInitConstraints());
            doUpdateInitConstraints = false;
        }

        // Mirrors the 01 handling for the add-on 02 constraint scripts, using
        // getBaseConstraintsFileName as the key.
        initBaseConstraints.clear();
        Map<String, String> baseInitConstraints = ddl.ddlLoader.getBaseInitScripts(ddl.dataStore, "02");
        for (Map.Entry<String, String> entry : baseInitConstraints.entrySet()) {
            String baseName = DdlLoader.getBaseName(entry.getKey());
            if (ddl.baseProjectLightWrappers.stream().anyMatch(w -> w.getName().equals(baseName))) {
                initBaseConstraints.put(entry.getKey(), new StringBuilder(entry.getValue()));
            }
        }

        for (BaseProjectLightWrapper wrapper : ddl.baseProjectLightWrappers) {
            String name = wrapper.getName();
            String baseConstraintsFileName = DdlLoader.getBaseConstraintsFileName(name);
            StringBuilder stringBuilder = initBaseConstraints.get(baseConstraintsFileName);
            if (stringBuilder == null || StringUtils.isBlank(stringBuilder.toString())) {
                String baseInitDdl = ddl.generateBaseInitConstraint(wrapper);
                if (StringUtils.isNotBlank(baseInitDdl)) {
                    initBaseConstraints.put(baseConstraintsFileName, new StringBuilder(baseInitDdl));

                    doUpdateInitBaseConstraints.put(name, false);
                }
            }
        }
    }

    /**
     * Must run after fillCheckedEntities. A join table counts as new when its attribute was not
     * matched to a real table, which relies on JoinTableAttribute equality.
     */
    private void fillNewJoinTables(Map<String, JoinTableAttribute> joinTables) {
        for (JoinTableAttribute joinTableAttribute : joinTables.values()) {
            if (!checkedJoinTableAttributes.contains(joinTableAttribute)) {
                newJoinTables.add(joinTableAttribute);
            }
        }
    }

    /**
     * Collects the entities that need a CREATE TABLE script. Project entities always count, add-on
     * entities only when that add-on generates DDL, and each must pass every filter below.
     */
    private void fillNewEntities() {
        // Lowercase view names. If the metadata call fails with an SQLException, this is an empty
        // set and no entity is excluded as a view.
        Set<String> dbViews = getDbViews();
        List<Entity> allEntities = new ArrayList<>(ddl.projectEntities);
        for (BaseProjectLightWrapper wrapper : ddl.baseProjectLightWrappers) {
            if (wrapper.isGenerateDdlScripts()) {
                allEntities.addAll(wrapper.getEntities());
            }
        }
        // An entity qualifies when its table was not matched in the database, it has a table name,
        // that name (cleared, lowercased) is not an existing view, it is persistent and not
        // embeddable, it generates DDL and is not a view, and it does not share its table with a
        // JOINED parent.
        for (Entity entity : allEntities) {
            if (!checkedEntities.contains(entity) && StringUtils.isNotBlank(entity.getTable())
                    && !dbViews.contains(entity.getClearTable().toLowerCase()) && entity.isPersistentEntity()
                    && !entity.isEmbeddable() && entity.isGenerateDdlAndNotDbView()
                    && !ddl.hasJoinedParentWithSameTable(entity)) {
                newEntities.add(entity);
            }
        }
    }

    /**
     * Process real database tables, fill probably not existed new tables in model
     * @param joinTables all join tables
     */
    private void fillCheckedEntities(Map<String, JoinTableAttribute> joinTables) {
        // Each real table lands in exactly one bucket, tried in this order: a mapped entity, a
        // join table, or a drop candidate. A table matching none is kept when its prefix is
        // invalid, its name is marked unused, or an add-on that does not generate DDL owns it.
        metaData.getTables(DbTable.Type.TABLE).forEach(table -> {
            String tableName = table.getName();
            Entity entity = getEntityByTable(tableName);
            if (entity != null) {
                checkedEntities.add(entity);
            } else if (joinTables.containsKey(tableName.toLowerCase())) {
                checkedJoinTableAttributes.add(joinTables.get(tableName.toLowerCase()));
            } else if (!EntityDesignHelper.isTablePrefixInvalid(studioProject, tableName)
                    && !ddl.isUnusedName(tableName) && !isTableProcessedByAddon(tableName)) {
                tablesToDelete.add(tableName);
            }
        });
    }

    /**
     * True when an add-on that does not generate DDL owns the table, either as an entity table or
     * as one of its join tables. Such tables are left out of tablesToDelete.
     */
    private boolean isTableProcessedByAddon(String tableName) {
        return StreamEx.of(ddl.baseProjectLightWrappers)
                .filter(wrapper -> !wrapper.isGenerateDdlScripts())
                .anyMatch(wrapper -> {
                            Collection<? extends Entity> entities = wrapper.getEntities();
                            // Entity tables are compared with compareIdentifier first; the join
                            // table map is only built when no entity table matched.
                            if (StreamEx.of(entities)
                                    .anyMatch(e -> DbIdentifierHelper.compareIdentifier(tableName, e.getTable()))) {
                                return true;
                            }
                            Map<String, JoinTableAttribute> joinTables = ddl.getJoinTables(entities);
                            // Join table keys are compared ignoring case.
                            return joinTables.keySet().stream().anyMatch(j -> j.equalsIgnoreCase(tableName));
                        }
                );
    }

    /**
     * Runs once, at the end of processing. For creatable stores it first removes blocks for tables
     * no longer in the model, then merges the constraint scripts and post-processes every update.
     */
    private void fillUpdates() {
        boolean isCreatable = ddl.dataStore.getGenerateDdlType().isCreatable();
        if (isCreatable) {
            removeNotExistingTableBlocks();
        }
        // Constraint scripts come after all table scripts in insertion order, because updates is a
        // LinkedHashMap.
        updates.putAll(this.updatesConstraints);
        // Applied before the init scripts are added, so only migration scripts go through
        // postProcessDdl. The init scripts use the variant without delimiter replacement.
        updates.replaceAll((k, v) -> ddl.postProcessDdl(v));

        if (isCreatable) {
            fillUpdatesInitScripts();
        }
    }

    /**
     * Writes the 10, 20 and 30 create-db scripts and each non-blank add-on 01 script together with
     * its 02 constraints script. An add-on 02 script whose 01 script is blank is not written.
     */
    private void fillUpdatesInitScripts() {
        // initScript and initConstraints are non-null here, because this runs only for creatable
        // stores, the same condition under which initializeInitScripts ran.
        updates.put("10.create-db.sql", ddl.postProcessDdlWithoutReplaceDelimiter(initScript.toString()));
        updates.put("20.create-db.sql", ddl.postProcessDdlWithoutReplaceDelimiter(initConstraints.toString()));
        // add old 30-create-db if it exists
        updates.put("30.create-db.sql", Strings.nullToEmpty(ddl.ddlLoader.getInitScript("30.create-db.sql", ddl.dataStore)));

        // Builders with no content are skipped. They can appear because getInitBaseScript and
        // getInitConstraintScript create empty builders on demand.
        for (Map.Entry<String, StringBuilder> script : initBaseScripts.entrySet()) {
            StringBuilder value = script.getValue();
            if (value == null || StringUtils.isBlank(value.toString())) {
                continue;
            }
            updates.put(script.getKey(), value.toString());

            // Recovers the add-on name from the 01 file name, so that the matching 02 file is
            // always written next to it. A missing 02 builder becomes an empty script.
            Matcher matcher = DdlLoader.BASE_DEF_PATTERN.matcher(script.getKey());
            if (matcher.matches()) {
                String baseName = matcher.group(1);
                String baseConstraintsFileName = DdlLoader.getBaseConstraintsFileName(baseName);
                StringBuilder baseConstraints = initBaseConstraints.get(baseConstraintsFileName);
                updates.put(baseConstraintsFileName, baseConstraints == null ? "" : baseConstraints.toString());
            }
        }
    }

    /**
     * Only scripts that were loaded from disk are cleaned; freshly generated ones already match
     * the model.
     */
    private void removeNotExistingTableBlocks() {
        if (doUpdateInitScript) {
            removeNotExistingTableBlocks(initScript);
        }
        if (doUpdateInitConstraints) {
            removeNotExistingTableBlocks(initConstraints);
        }
    }

    /**
     * Alters existing join tables to match their attribute, then refreshes the join table's block
     * in the relevant init script and init constraints script.
     */
    private void processJoinTableUpdates() {

        for (JoinTableAttribute joinTableAttribute : checkedJoinTableAttributes) {
            EntityAttribute attribute = joinTableAttribute.getAttribute();
            // Only join tables that link to another entity are handled; attributes of any other
            // type are skipped.
            if (!(attribute.getType() instanceof Entity)) {
                continue;
            }
            Entity entity = joinTableAttribute.getEntity();
            JoinTable joinTable = attribute.getJoinTable();

            // An empty result means the table already matches, so no script is named and the init
            // blocks stay as they are.
            GeneratedScript generated = generateJoinTableUpdate(entity, attribute);
            if (Strings.isNullOrEmpty(generated.getCode()) && generated.getConstraints().isEmpty()) {
                continue;
            }

            String tableName = joinTable.getName();
            String tableNameShort = extractTableShort(tableName);
            // Names use the table name without the project prefix. Add-on entities get a base
            // script name.
            String scriptName = new ScriptNameGenerator(this, tableNameShort, UPDATE, existingScriptNames)
                    .setBaseScript(entity instanceof BaseEntity).generate();

            if (!Strings.isNullOrEmpty(generated.getCode())) {
                updates.put(scriptName, generated.getCode());
            }

            // The project's init script gets project entities; an add-on's init script gets its
            // own entities, and only when that add-on's flag allows patching.
            if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                String createCode = ddl.generateJoinTable(entity, attribute);
                ddl.updateTableBlock(initScript, tableName, createCode);
            }
            if (entity instanceof BaseEntity
                    && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                String createCode = ddl.generateJoinTable(entity, attribute);
                ddl.updateTableBlock(getInitBaseScript((BaseEntity) entity), tableName, createCode);
            }

            if (!generated.getConstraints().isEmpty()) {
                // Each constraint becomes its own script, with a name drawn again from a fresh
                // generator over the same existingScriptNames.
                for (DdlGenerator.ConstraintScript constraint : generated.getConstraints()) {
                    String constraintScriptName = new ScriptNameGenerator(this, tableNameShort, UPDATE, existingScriptNames)
                            .setBaseScript(entity instanceof BaseEntity).generate();
                    updatesConstraints.put(constraintScriptName, constraint.getCode());
                }
                if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                    // Use drop statement for base entity
                    String generateInitCnstr = ddl.generateJoinTableConstraints(entity, attribute, true/*base*/);
                    ddl.updateTableBlock(initConstraints, tableName, generateInitCnstr);
                }
                if (entity instanceof BaseEntity
                        && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                    // Use drop statement
                    String generateInitCnstr = ddl.generateJoinTableConstraints(entity, attribute, true/*base*/);
                    ddl.updateTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, generateInitCnstr);
                }
            }
        }
    }

    /**
     * Removes the project prefix, ignoring case: with prefix "sales_", "SALES_ORDER" gives
     * "ORDER", while "OTHER_T" is returned unchanged.
     */
    private String extractTableShort(String tableName) {
        return StringUtils.startsWithIgnoreCase(tableName, projectPrefix) ? tableName.substring(projectPrefixLength) :
                tableName;
    }

    /**
     * Updates tables whose root entity is an add-on entity. First each such root is reached
     * through the project entities and DDL-generating add-on entities that extend it. Then
     * postProcessBaseEntityUpdates handles add-on entities no project entity extends.
     */
    private void processBaseEntityUpdates() {
        //get all BaseEntities for base project models with root entities where leafs are from project source
        Set<Entity> allEntities = new HashSet<>(ddl.projectEntities);
        ddl.baseProjectLightWrappers.stream()
                .filter(BaseProjectLightWrapper::isGenerateDdlScripts)
                .map(BaseProjectLightWrapper::getEntities)
                .forEach(allEntities::addAll);
        // A set, so a root shared by several project entities is processed only once.
        Set<BaseEntity> processedRootBaseEntities = new HashSet<>();
        for (Entity projectEntity : allEntities) {
            BaseEntity baseEntity = ddl.getRootBaseEntity(projectEntity);
            if (baseEntity != null) {
                processedRootBaseEntities.add(baseEntity);
            }
        }
        for (BaseEntity rootBaseEntity : processedRootBaseEntities) {
            processBaseEntitiesUpdate(rootBaseEntity);
        }
        // Takes the processed roots so they can be excluded from the second pass.
        postProcessBaseEntityUpdates(processedRootBaseEntities);
    }

    /**
     * Skips roots without a table or whose table does not exist yet; creating tables is left to
     * processNewTables. The children are all entities stored in the same table, from the project
     * and from add-ons.
     */
    private void processBaseEntitiesUpdate(BaseEntity rootBaseEntity) {
        String tableName = rootBaseEntity.getTable();
        if (StringUtils.isBlank(tableName) || !ddl.tableExists(tableName)) {
            return;
        }
        // Project children come first, then add-on children, which follow the root's SINGLE_TABLE
        // or same-table JOINED hierarchy recursively.
        List<Entity> children = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(rootBaseEntity);
        List<Entity> childBaseEntities = getChildBaseEntitiesHierarchyWithSingleTableStrategy(rootBaseEntity);
        children.addAll(childBaseEntities);

        List<GeneratedScript> scripts = generateRootBaseEntityUpdate(rootBaseEntity, children);
        processBaseEntityUpdate(rootBaseEntity, children, scripts);
    }

    /**
     * Covers the add-on entities that are not system-level and have a table, minus the roots
     * already processed. For these, only column drops are generated, because no project entity
     * adds anything to their tables.
     */
    private void postProcessBaseEntityUpdates(Set<? extends Entity> processingBaseEntities) {
        //get rest base entities from baseproject
        List<BaseEntity> processedBaseEntities = new ArrayList<>();
        for (BaseProjectLightWrapper baseProject : ddl.baseProjectLightWrappers) {
            for (BaseEntity entity : baseProject.getEntities()) {
                if (!baseProject.isSystemLevel(entity) && StringUtils.isNotBlank(entity.getTable())) {
                    processedBaseEntities.add(entity);
                }
            }
        }
        // Removal relies on entity equality between the wrapper entities and the roots found
        // through getRootBaseEntity.
        processedBaseEntities.removeAll(processingBaseEntities);

        for (BaseEntity processedBaseEntity : processedBaseEntities) {
            if (StringUtils.isBlank(processedBaseEntity.getTable())) {
                continue;
            }

            if (ddl.hasJoinedParentWithSameTable(processedBaseEntity)) {
                continue;
            }

            if (!ddl.tableExists(processedBaseEntity.getTable())) {
                continue;
            }

            // With no children, both hasNotBaseChild and hasBaseChild are false in
            // processBaseEntityUpdate, so only migration scripts are written and no init script is
            // touched.
            List<Entity> children = Collections.emptyList();
            GeneratedScript dropColumnScript = generateRootBaseEntityUpdateOnlyDropColumn(processedBaseEntity);
            List<GeneratedScript> scripts = new ArrayList<>();
            // A drop-only script with no code and no constraints is not passed on, so
            // processBaseEntityUpdate returns at once for such tables.
            if (StringUtils.isNotBlank(dropColumnScript.getCode()) || !dropColumnScript.getConstraints().isEmpty()) {
                scripts.add(dropColumnScript);
            }
            processBaseEntityUpdate(processedBaseEntity, children, scripts);
        }
    }

    /**
     * Writes the generated scripts for one add-on table and updates the init scripts. It returns
     * false, doing nothing, when there are no scripts.
     */
    private boolean processBaseEntityUpdate(BaseEntity entity, List<Entity> children, List<GeneratedScript> scripts) {
        if (scripts.isEmpty()) {
            return false;
        }
        String entityTableName = entity.getClearValidTable().toLowerCase();
        String entityTableNameShort = extractTableShort(entityTableName);
        // True when a project entity lives in this table; that decides whether the project's own
        // init scripts hold the table's alter block.
        final boolean hasNotBaseChild = children.stream().anyMatch(e -> !(e instanceof BaseEntity));
        // True when an add-on child belongs to a different data store than the root. Names get the
        // base prefix only when every child is an add-on entity and at least one such child
        // exists; a table with any project child gets a plain name.
        final boolean hasBaseChild = children.stream().anyMatch(e -> e instanceof BaseEntity
                && !Objects.equals(e.getDataStoreName(), entity.getDataStoreName()));

        for (GeneratedScript generated : scripts) {
            String scriptName = new ScriptNameGenerator(this, entityTableNameShort, UPDATE, existingScriptNames)
                    .setBaseScript(!hasNotBaseChild && hasBaseChild).generate();

            if (!Strings.isNullOrEmpty(generated.getCode())) {
                updates.put(scriptName, generated.getCode());
            }
            // A drop script exists only when columns were renamed for deferred deletion; it gets
            // the same name plus DROP_SCRIPT_POSTFIX.
            if (StringUtils.isNotBlank(generated.getDropScript())) {
                String dropScriptName = generateDropScriptName(scriptName);
                updates.put(dropScriptName, generated.getDropScript());
            }

            if (!generated.getConstraints().isEmpty()) {
                for (DdlGenerator.ConstraintScript constraint : generated.getConstraints()) {
                    String constraintScriptName = new ScriptNameGenerator(this, entityTableNameShort, UPDATE, existingScriptNames)
                            .setBaseScript(!hasNotBaseChild && hasBaseChild).generate();
                    // A newline is appended to each constraint so that scripts stay separated once
                    // joined or post-processed.
                    updatesConstraints.put(constraintScriptName, constraint.getCode() + '\n');
                }
            }
        }

        // The block is written first and then deleted when the generated alter is empty, so an
        // empty result leaves no stale block in the script.
        if (doUpdateInitScript && hasNotBaseChild) {
            String alterRootBaseEntIntoInitScript = ddl.generateInitAlterRootBaseEntity(entity, children);
            ddl.updateTableBlock(initScript, entity.getDdlManipulationTable(),
                    alterRootBaseEntIntoInitScript);
            if (Strings.isNullOrEmpty(alterRootBaseEntIntoInitScript)) {
                ddl.deleteTableBlock(initScript, entity.getDdlManipulationTable());
            }
        }
        // Same update-then-delete handling for the add-on's own init script, which is created on
        // demand through getInitBaseScript.
        if (extractBooleanValue(doUpdateInitBaseScripts, entity.getBaseProjectName()) && hasBaseChild) {
            StringBuilder initBaseScript = getInitBaseScript(entity);
            String alterRootBaseEntIntoBaseScript = ddl.generateInitAlterRootBaseEntity(entity, children);
            ddl.updateTableBlock(initBaseScript, entity.getDdlManipulationTable(),
                    alterRootBaseEntIntoBaseScript);
            if (Strings.isNullOrEmpty(alterRootBaseEntIntoBaseScript)) {
                ddl.deleteTableBlock(initBaseScript, entity.getDdlManipulationTable());
            }
        }
        // The constraints block is replaced when non-empty and removed otherwise, under the same
        // project-child rule as the table block.
        if (doUpdateInitConstraints && hasNotBaseChild) {
            // Use drop statement for base entity
            String constraints = ddl.generateInitConstraintsForRootBaseEntity(entity, children, true/*base*/);
            if (!Strings.isNullOrEmpty(constraints)) {
                ddl.updateTableBlock(initConstraints, entity.getDdlManipulationTable(), constraints);
            } else {
                ddl.deleteTableBlock(initConstraints, entity.getDdlManipulationTable());
            }
        }

        if (extractBooleanValue(doUpdateInitBaseConstraints, entity.getBaseProjectName()) && hasBaseChild) {
            StringBuilder initBaseScript = getInitConstraintScript(entity);
            // Use drop statement for base entity
            String constraints = ddl.generateInitConstraintsForRootBaseEntity(entity, children, true/*base*/);
            if (!Strings.isNullOrEmpty(constraints)) {
                ddl.updateTableBlock(initBaseScript, entity.getDdlManipulationTable(), constraints);
            } else {
                ddl.deleteTableBlock(initBaseScript, entity.getDdlManipulationTable());
            }
        }
        return true;
    }

    /**
     * Returns the add-on's 02 constraint builder, creating and registering an empty one when
     * missing so that later edits are kept for fillUpdatesInitScripts.
     */
    private StringBuilder getInitConstraintScript(BaseEntity entity) {
        String baseConstraintsFileName = DdlLoader.getBaseConstraintsFileName(entity.getBaseProjectName());
        StringBuilder initBaseScript = initBaseConstraints.get(baseConstraintsFileName);
        if (initBaseScript == null) {
            initBaseScript = new StringBuilder();
            initBaseConstraints.put(baseConstraintsFileName, initBaseScript);
        }
        return initBaseScript;
    }

    /**
     * Null-safe flag lookup: an absent key, for example an add-on not in baseProjectLightWrappers,
     * reads as false.
     */
    private boolean extractBooleanValue(Map<String, Boolean> map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    /**
     * Same lazy creation as getInitConstraintScript, for the add-on's 01 init script.
     */
    private StringBuilder getInitBaseScript(BaseEntity entity) {
        String baseInitFileName = DdlLoader.getBaseInitFileName(entity.getBaseProjectName());
        StringBuilder initBaseScript = initBaseScripts.get(baseInitFileName);
        if (initBaseScript == null) {
            initBaseScript = new StringBuilder();
            initBaseScripts.put(baseInitFileName, initBaseScript);
        }
        return initBaseScript;
    }

    /**
     * Example: "2_update_order01.sql" becomes "2_update_order01_DropScript.sql". replace swaps
     * every ".sql" in the name, not only the extension. A name without the .sql ending just gets
     * the suffix appended.
     */
    private String generateDropScriptName(String scriptName) {
        return scriptName.endsWith(".sql") ? scriptName.replace(".sql", DROP_SCRIPT_POSTFIX + ".sql")
                : scriptName + DROP_SCRIPT_POSTFIX;
    }

    /**
     * Handles entities whose table already exists. It writes alter, drop and constraint scripts
     * when the model differs from the database. When nothing differs, it still makes sure each
     * init script has a block for the table.
     */
    private void processEntityUpdates(List<Entity> entities) {
        for (Entity entity : entities) {
            if (StringUtils.isBlank(entity.getTable())) {
                continue;
            }
            // Lowercased here because the init script block lookups below use this form.
            String tableName = entity.getDdlManipulationTable().toLowerCase();

            // underlying table/view object
            if (!entity.isGenerateDdlAndNotDbView()) {
                // Entities that do not generate DDL, or that map to a view, must not have blocks
                // in any init script, so their blocks are removed and no update is generated.
                if (StringUtils.isNotBlank(tableName)) {
                    if (entity instanceof BaseEntity) {
                        StringBuilder initBaseScript = getInitBaseScript((BaseEntity) entity);
                        ddl.deleteTableBlock(initBaseScript, tableName.toLowerCase());

                        StringBuilder initBaseConstraint = getInitConstraintScript((BaseEntity) entity);
                        ddl.deleteTableBlock(initBaseConstraint, tableName.toLowerCase());
                    } else {
                        ddl.deleteTableBlock(initScript, tableName.toLowerCase());
                        ddl.deleteTableBlock(initConstraints, tableName.toLowerCase());
                    }
                }
                continue;
            }

            // Compares database columns with the model; code holds the ALTER statements and the
            // constraints hold FK, index and discriminator statements.
            GeneratedScript updateScript = generateEntityUpdate(entity);
            if (!Strings.isNullOrEmpty(updateScript.getCode()) || !updateScript.getConstraints().isEmpty()) {
                String tableNameShort = extractTableShort(entity.getClearValidTable().toLowerCase());
                // One base name per entity; each constraint gets its own name from a separate
                // generator below.
                String scriptName = new ScriptNameGenerator(this, tableNameShort, UPDATE, existingScriptNames)
                        .setBaseScript(entity instanceof BaseEntity).generate();

                if (!Strings.isNullOrEmpty(updateScript.getCode())) {
                    updates.put(scriptName, updateScript.getCode());
                }
                if (StringUtils.isNotBlank(updateScript.getDropScript())) {
                    String dropScriptName = generateDropScriptName(scriptName);
                    updates.put(dropScriptName, updateScript.getDropScript());
                }

                // The whole CREATE TABLE block is rewritten from the current model rather than
                // patched column by column.
                if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                    // Update tables
                    String generateInitTable = ddl.generateTable(entity);
                    ddl.updateTableBlock(initScript, tableName, generateInitTable);
                }
                if (entity instanceof BaseEntity
                        && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                    // Update tables
                    String generateInitTable = ddl.generateTable(entity);
                    ddl.updateTableBlock(getInitBaseScript((BaseEntity) entity), tableName, generateInitTable);
                }

                // Each constraint gets its own script. setScript lets the generator name the
                // script after the constraint, except for the discriminator UPDATE, which keeps
                // the plain update name.
                if (!updateScript.getConstraints().isEmpty()) {
                    for (DdlGenerator.ConstraintScript constraint : updateScript.getConstraints()) {
                        ScriptNameGenerator scriptNameGenerator
                                = new ScriptNameGenerator(this, tableNameShort, UPDATE, existingScriptNames);
                        scriptNameGenerator.setBaseScript(entity instanceof BaseEntity);

                        if (!UPDATE_DTYPE_SCRIPT.equals(constraint.getConstraintName())) {
                            scriptNameGenerator.setScript(constraint);
                        }

                        updatesConstraints.put(scriptNameGenerator.generate(), constraint.getCode() + '\n');
                    }
                }
                // Init constraints use create statements (false), unlike the migration scripts,
                // and the block is removed when the entity yields no constraints.
                if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                    // constraints, indexes
                    String generateInitCnstr = ddl.generateEntityInitConstraints(entity, false/*use create statement*/);
                    if (!Strings.isNullOrEmpty(generateInitCnstr)) {
                        // Renaming only applies when the database caps identifier length, because
                        // colliding names come from truncation to that cap.
                        if (ddl.getIdentifierMaxLength() > 0) {
                            generateInitCnstr = makeUniqueFkAndIdxNames(generateInitCnstr, tableName, ConstraintDef.CONSTRAINT);
                            generateInitCnstr = makeUniqueFkAndIdxNames(generateInitCnstr, tableName, ConstraintDef.INDEX);
                        }
                        ddl.updateTableBlock(initConstraints, tableName, generateInitCnstr);
                    } else {
                        ddl.deleteTableBlock(initConstraints, tableName);
                    }
                }
                if (entity instanceof BaseEntity
                        && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                    // constraints, indexes
                    String generateInitCnstr = ddl.generateEntityInitConstraints(entity, false/*use create statement*/);
                    if (!Strings.isNullOrEmpty(generateInitCnstr)) {
                        ddl.updateTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, generateInitCnstr);
                    } else {
                        ddl.deleteTableBlock(getInitConstraintScript((BaseEntity) entity), tableName);
                    }
                }
            } else {
                // No differences were found, but a block missing from the init script is added, so
                // that a table created outside the generator still ends up in 10.create-db.sql.
                if (!ddl.containsTableBlock(initScript, tableName) && !(entity instanceof BaseEntity)) {
                    // creating table if init script does not contain it yet
                    String generateTable = ddl.generateTable(entity);
                    if (StringUtils.isNotBlank(generateTable)) {
                        ddl.updateTableBlock(initScript, tableName, generateTable);
                    }
                }

                if (entity instanceof BaseEntity
                        && !ddl.containsTableBlock(getInitBaseScript((BaseEntity) entity), tableName)) {
                    // creating table if init script does not contain it yet
                    String generateTable = ddl.generateTable(entity);
                    if (StringUtils.isNotBlank(generateTable)) {
                        ddl.updateTableBlock(getInitBaseScript((BaseEntity) entity), tableName, generateTable);
                    }
                }

                // Same back-filling for the constraints block. A missing block is added when the
                // entity has constraints; otherwise the delete keeps the table absent from the
                // script.
                if (!ddl.containsTableBlock(initConstraints, tableName) && !(entity instanceof BaseEntity)) {
                    // creating constraints
                    String generateInitCnstr = ddl.generateEntityInitConstraints(entity, false/*use create statement*/);
                    if (!Strings.isNullOrEmpty(generateInitCnstr)) {
                        ddl.updateTableBlock(initConstraints, tableName, generateInitCnstr);
                    } else {
                        ddl.deleteTableBlock(initConstraints, tableName);
                    }
                }
                if (entity instanceof BaseEntity
                        && !ddl.containsTableBlock(getInitConstraintScript((BaseEntity) entity), tableName)) {
                    // creating constraints
                    String generateInitCnstr = ddl.generateEntityInitConstraints(entity, false/*use create statement*/);
                    if (!Strings.isNullOrEmpty(generateInitCnstr)) {
                        ddl.updateTableBlock(getInitConstraintScript((BaseEntity) entity), tableName, generateInitCnstr);
                    } else {
                        ddl.deleteTableBlock(getInitConstraintScript((BaseEntity) entity), tableName);
                    }
                }
            }
        }
    }

    /**
     * Renames the FK or index names in constraintsScript that collide, ignoring case, with names
     * already used by other tables in initConstraints. The table's own block is skipped, because
     * it is about to be replaced. Names already given during the loop count as used, so two new
     * names cannot collide either.
     */
    private String makeUniqueFkAndIdxNames(
            @NotNull String constraintsScript, @NotNull String ddlTableName, @NotNull ConstraintDef constraintDef) {
        // Returns at once when the generated script has no statement of this kind, or when no init
        // constraints script is loaded.
        if (!constraintsScript.contains(" " + constraintDef + " ") || initConstraints == null) {
            return constraintsScript;
        }
        // Read once; the loop below changes only the generated script, never initConstraints.
        String initConstraintsScript = initConstraints.toString();//containing existing fks and indexes

        // Mutable copy, because new unique names are added while looping.
        ArrayList<String> existingFks =
                !initConstraintsScript.contains(" " + constraintDef + " ")
                        ? new ArrayList<>()//in init script any fks or idx absent
                        : new ArrayList<>(
                        getAllConstraintNames(initConstraintsScript, constraintDef.pattern, ddlTableName)
                );
        // No table filter for the generated script, since all of it belongs to the table being
        // updated.
        Collection<String> generatingFkNamesCopy =
                getAllConstraintNames(constraintsScript, constraintDef.pattern, null);

        for (String fkName : generatingFkNamesCopy) {
            if (Studio.containsIgnoreCase(existingFks, fkName)) {
                String uniqueFkName = makeUniqueConstraintName(existingFks, fkName);
                existingFks.add(uniqueFkName);
                // Replaces only the first whitespace-delimited occurrence, and the fkName text is
                // used as a regular expression.
                constraintsScript = constraintsScript.replaceFirst("\\s+" + fkName + "\\s+", " " + uniqueFkName + " ");
            }
        }
        return constraintsScript;
    }

    /**
     * Collects capture group 1 of each pattern match, trimmed. When insideTableName is given,
     * matches that start strictly inside that table's block are left out.
     */
    private Collection<String> getAllConstraintNames(
            @NotNull String code, @NotNull Pattern constraintNamePattern, @Nullable String insideTableName) {
        // NOT_FOUND both when no table is given and when the table has no block, and either way
        // nothing is filtered.
        final TableLocation tableLocation =
                StringUtil.isEmpty(insideTableName)
                        ? TableLocation.NOT_FOUND
                        : AbstractDdlGenerator.getLocationIn(new StringBuilder(code), insideTableName);
        final List<String> fkNames = new ArrayList<>();
        final Matcher matcher = constraintNamePattern.matcher(code);
        while (matcher.find()) {
            final String fkName = matcher.group(1);
            if (StringUtil.isEmpty(fkName)) {
                continue;
            }
            final int pos = matcher.start(1);
            // The bounds are exclusive, so a name starting exactly at the block's begin or end
            // offset is still collected.
            if (tableLocation != TableLocation.NOT_FOUND && pos > tableLocation.getBlockBegin() && pos < tableLocation.getBlockEnd()) {
                //do not concider fks inside ddlTableName's block
            } else {
                fkNames.add(fkName.trim());
            }
        }

        return fkNames;
    }

    /**
     * Derives a name that the list does not contain yet, ignoring case, by appending one character
     * from a fixed list.
     */
    private String makeUniqueConstraintName(Collection<String> existingFks, @NotNull String fkName) {
        String result = fkName;
        final int identifierMaxLength = ddl.getIdentifierMaxLength();
        // Names shorter than the limit keep their full text. Longer ones are cut to limit minus
        // one characters and lowercased, leaving room for the suffix: with a limit of 30, a
        // 30-character name becomes 29 characters plus one.
        final String toAdd =
                fkName.length() < identifierMaxLength
                        ? fkName
                        : fkName.substring(0, identifierMaxLength - 1).toLowerCase();
        // 37 candidate suffixes, tried in order: a colliding "FK_ORDER" becomes "FK_ORDER1", then
        // "FK_ORDER2" if that is taken too.
        char[] chars = "1234567890abcdefghijklmnopqrstuvwxyz_".toCharArray();
        int i = 0;
        // The loop stops after all 37 suffixes, returning the last candidate tried even if it is
        // still in the list.
        while (Studio.containsIgnoreCase(existingFks, result) && i < chars.length) {
            result = toAdd + chars[i];
            i++;
        }
        return result;
    }

    /**
     * Writes CREATE scripts for join tables that do not exist yet, plus their constraint scripts,
     * and adds the new blocks to the init scripts.
     */
    private void processNewJoinTables() {
        for (JoinTableAttribute joinTableAttribute : newJoinTables) {
            Entity entity = joinTableAttribute.getEntity();
            EntityAttribute attribute = joinTableAttribute.getAttribute();
            JoinTable joinTable = attribute.getJoinTable();
            // Skips only when neither side generates DDL: the owning entity does not, and the
            // target is an entity that does not either. A target that is not an entity never
            // causes a skip.
            if (!entity.isGenerateDdlAndNotDbView() && attribute.getType() instanceof Entity
                    && !((Entity) attribute.getType()).isGenerateDdlAndNotDbView()) {
                continue;
            }

            String tableName = joinTable.getName();
            String tableNameShort = extractTableShort(tableName);

            String scriptName =
                    new ScriptNameGenerator(this, tableNameShort, CREATE, existingScriptNames)
                            .setBaseScript(entity instanceof BaseEntity).generate();
            String code = ddl.generateJoinTable(entity, attribute);
            updates.put(scriptName, code);

            // addTableBlock rather than updateTableBlock, because the table is new to the
            // database.
            if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                // Update tables
                ddl.addTableBlock(initScript, tableName, code);
            }
            if (entity instanceof BaseEntity
                    && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                // Update tables
                ddl.addTableBlock(getInitBaseScript((BaseEntity) entity), tableName, code);
            }

            // The true flag, as in processJoinTableUpdates, asks for the join table constraints in
            // the form with drop statements.
            String generateJoinTableConstraints = ddl.generateJoinTableConstraints(entity, attribute, true);
            if (!Strings.isNullOrEmpty(generateJoinTableConstraints)) {
                String constraintScriptName =
                        new ScriptNameGenerator(this, tableNameShort, CREATE, existingScriptNames)
                        .setBaseScript(entity instanceof BaseEntity)
                        .setScript(new DdlGenerator.ConstraintScript(CREATE, generateJoinTableConstraints))
                        .generate();
                updatesConstraints.put(constraintScriptName, generateJoinTableConstraints);
                if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                    // Update constraints
                    ddl.addTableBlock(initConstraints, tableName, generateJoinTableConstraints);
                }
                if (entity instanceof BaseEntity
                        && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                    // Update constraints
                    ddl.addTableBlock(getInitConstraintScript((BaseEntity) entity), tableName,
                            generateJoinTableConstraints);
                }
            }
        }
    }

    /**
     * Writes CREATE TABLE scripts for newEntities and adds their blocks to the project or add-on
     * init scripts, following the same ownership rules as the update paths.
     */
    private void processNewTables() {
        for (Entity entity : newEntities) {
            // process table creation
            String tableNameShort =
                    extractTableShort(entity.getClearValidTable().toLowerCase());

            // Script names use the cleared, lowercased table name without the project prefix, and
            // add-on entities get a base script name.
            String scriptName =
                    new ScriptNameGenerator(this, tableNameShort, CREATE, existingScriptNames)
                            .setBaseScript(entity instanceof BaseEntity).generate();
            String code = ddl.generateTable(entity);
            updates.put(scriptName, code);

            if (doUpdateInitScript && !(entity instanceof BaseEntity)) {
                // Update tables
                ddl.addTableBlock(initScript, entity.getDdlManipulationTable(), code);
            }

            if (entity instanceof BaseEntity
                    && extractBooleanValue(doUpdateInitBaseScripts, ((BaseEntity) entity).getBaseProjectName())) {
                // Update tables
                ddl.addTableBlock(getInitBaseScript((BaseEntity) entity),
                        entity.getDdlManipulationTable(), code);
            }

            // The migration script and both init constraint scripts receive this same text.
            String generateEntityCreateConstraints = ddl.generateEntityInitConstraints(entity, true); // drop statements
            if (!Strings.isNullOrEmpty(generateEntityCreateConstraints)) {
                // process constraints creation
                String constraintScriptName =
                        new ScriptNameGenerator(this, tableNameShort, CREATE, existingScriptNames)
                        .setBaseScript(entity instanceof BaseEntity)
                        .setScript(new DdlGenerator.ConstraintScript(CREATE, generateEntityCreateConstraints))
                        .generate();

                updatesConstraints.put(constraintScriptName, generateEntityCreateConstraints);

                if (doUpdateInitConstraints && !(entity instanceof BaseEntity)) {
                    // Update constraints
                    ddl.addTableBlock(initConstraints, entity.getDdlManipulationTable(), generateEntityCreateConstraints);
                }
                if (entity instanceof BaseEntity
                        && extractBooleanValue(doUpdateInitBaseConstraints, ((BaseEntity) entity).getBaseProjectName())) {
                    // Update constraints
                    ddl.addTableBlock(getInitConstraintScript((BaseEntity) entity),
                            entity.getDdlManipulationTable(), generateEntityCreateConstraints);
                }
            }
        }
    }

    /**
     * Writes scripts that remove each table in tablesToDelete. With separate drop scripts turned
     * on, the table is renamed first and the real DROP goes into a companion script. Otherwise a
     * single script drops constraints and then the table.
     */
    private void processDeleteTables() {
        for (String tableName : tablesToDelete) {
            String tableNameClear = DbIdentifierHelper.convertToClearValidIdentifier(tableName);
            String tableNameShort = extractTableShort(tableNameClear);
            DbType type = ddl.dataStore.getDbProperties().getType();
            ScriptNameGenerator scriptNameGenerator =
                    new ScriptNameGenerator(this, tableNameShort, DROP, existingScriptNames);
            if (!(type.isMssql())) {
                scriptNameGenerator.setScriptPrefix("0"); //move in 0-th folder for non MS SQL db
            }
            String scriptName = scriptNameGenerator.generate();

            String dropScriptName = generateDropScriptName(scriptName);

            // Read on every loop iteration; it decides between rename-then-drop and immediate drop
            // for each table.
            boolean generateSeparatelyDropScripts = ddl.isGenerateSeparatelyDropScripts();

            String newName = null;
            StringBuilder dropTableBuilder = new StringBuilder();
            String quotedTableName = ddl.wrapTableInQuotesIfNeeded(tableName);
            StringBuilder dropConstraintBuilder = new StringBuilder();
            if (generateSeparatelyDropScripts) {
                // Renames to an unused name, uppercased, so the rename script and the deferred
                // drop refer to the same identifier.
                newName = ddl.createUniqueUnusedTableName(tableNameClear).toUpperCase();
                dropTableBuilder.append(ddl.generateRenameTable(quotedTableName, newName));
                // FKs from other tables that point at this one are dropped in their own script.
                // Names are compared uppercased against existingDropConstraintName, so a
                // constraint shared by two dropped tables is dropped once.
                ddl.getDropTableConstraintNames(tableName).forEach(pair -> {
                    String key = pair.constraintName.toUpperCase();
                    if (!existingDropConstraintName.contains(key)) {
                        dropConstraintBuilder.append(
                                ddl.getDropConstraintStatement(ddl.wrapTableInQuotesIfNeeded(pair.fkTableName), key));
                        existingDropConstraintName.add(key);
                    }
                });
            }
            // In rename mode the drop targets the new name, because the main script has already
            // renamed the table.
            GeneratedScript dropScript = ddl.generateDropTable(generateSeparatelyDropScripts ? newName : quotedTableName);
            StringBuilder dropAllStatements = new StringBuilder();
            // Constraint drops are placed before the DROP TABLE, so the table has no constraints
            // left when it is dropped.
            if (!dropScript.getConstraints().isEmpty()) {
                for (DdlGenerator.ConstraintScript constraint : dropScript.getConstraints()) {
                    dropAllStatements.append(constraint.getCode());
                }
            }
            dropAllStatements.append(dropScript.getCode());
            // The main script holds either the rename or the full drop, depending on the mode.
            updates.put(scriptName,
                    generateSeparatelyDropScripts ? dropTableBuilder.toString() : dropAllStatements.toString());
            if (generateSeparatelyDropScripts) {
                if (dropConstraintBuilder.length() != 0) {
                    // Changes the action name on the same generator to get a second, distinct
                    // script name for the constraint drops.
                    scriptNameGenerator.actionName = "constraintDrop";
                    String dropConstraintsScriptName = scriptNameGenerator.generate();
                    updates.put(dropConstraintsScriptName, dropConstraintBuilder.toString());
                }
                updates.put(dropScriptName, dropAllStatements.toString());
            }

            // Blocks are removed by the quoted name, as returned by wrapTableInQuotesIfNeeded.
            if (doUpdateInitScript) {
                ddl.deleteTableBlock(initScript, quotedTableName);
            }
            if (doUpdateInitConstraints) {
                ddl.deleteTableBlock(initConstraints, quotedTableName);
            }
        }
    }

    /**
     * Returns the live map, not a copy; it is complete only after processing() has returned.
     */
    public Map<String, String> getUpdates() {
        return updates;
    }

    /**
     * Finds the entity owning a database table. Project entities are searched first, leaving out
     * those that share their table with a JOINED parent; add-on entities are searched only when no
     * project entity matches. It returns null when nothing matches.
     */
    @Nullable
    protected Entity getEntityByTable(String tableName) {
        List<Entity> matchEntities = ddl.projectEntities.stream()
                .filter(e -> DbIdentifierHelper.compareIdentifier(tableName, e.getTable())
                        && !ddl.hasJoinedParentWithSameTable(e))
                .collect(Collectors.toList());

        // When several project entities share the table, the one that is an ancestor of, or equal
        // to, all the others wins; the first match is used when none qualifies.
        if (!matchEntities.isEmpty()) {
            Entity result = matchEntities.get(0);
            if (matchEntities.size() == 1) {
                return result;
            }

            // choose parent or base entity
            return StreamEx.of(matchEntities)
                    .findFirst(e -> matchEntities.stream().allMatch(last -> isAncestorOrEquals(e, last)))
                    .orElse(result);
        }

        // Add-ons are searched in wrapper order, and the first matching entity is returned.
        for (BaseProjectLightWrapper addon : ddl.baseProjectLightWrappers) {
            if (addon.isGenerateDdlScripts()) {
                // Only add-ons that generate DDL are searched.
                BaseEntity baseEntity = addon.getEntities().stream()
                        .filter(e -> DbIdentifierHelper.compareIdentifier(tableName, e.getTable()))
                        .findFirst().orElse(null);
                if (baseEntity != null) {
                    return baseEntity;
                }
            }
        }
        return null;
    }

    /**
     * True when the entities are equal, or when childEntity or some entity on its parent chain has
     * rootEntity's FQN as its parent FQN.
     */
    private boolean isAncestorOrEquals(@NotNull Entity rootEntity, @NotNull Entity childEntity) {
        // Equal entities count as ancestors, so the search in getEntityByTable always keeps at
        // least its own candidate in range.
        if (rootEntity.equals(childEntity)) {
            return true;
        }

        String parentFqn = rootEntity.getFqn();
        Entity ancestor = childEntity;
        // Walks up from childEntity until an entity names rootEntity's FQN as its parent FQN. With
        // A as root and C extending B extending A, C's parent FQN is B, so the walk moves to B,
        // whose parent FQN is A, and the result is true.
        while (ancestor != null && !Objects.equals(ancestor.getParentFqn(), parentFqn)) {
            ancestor = ancestor.getParent();
        }
        return ancestor != null;
    }

    /**
     * Lowercase names of all views and materialized views. Protected, so a subclass can supply its
     * own set.
     */
    protected Set<String> getDbViews() {
        try {
            return metaData.getTables(DbTable.Type.VIEW, DbTable.Type.MATERIALIZED_VIEW).stream()
                    .map(t -> t.getName().toLowerCase())
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            // An SQLException is logged and gives an empty set, so no entity is excluded as a
            // view; other exceptions are rethrown.
            log.warn("Cannot get db views", e);
            return Collections.emptySet();
        }
    }


    /**
     * Search for blocks of script, that corresponds to not existing tables, and remove them.
     *
     * @param builder script to clean up
     */
    protected void removeNotExistingTableBlocks(StringBuilder builder) {
        // Removes each "-- begin NAME ... -- end NAME" block whose NAME is no longer a project
        // entity table, a parent entity table or a join table, and keeps all other blocks
        // unchanged.
        final Pattern pattern = Pattern.compile("-- begin (\\w+)\\s+.+-- end (\\1)\\s+", Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(builder);
        final StringBuffer modifiedString = new StringBuffer();

        // Join table names are compared ignoring case, while entity tables go through
        // compareIdentifier.
        final Set<String> allJoinTableNames = ddl.getJoinTables().keySet();
        // A parent's table is kept too, so blocks for a parent table stay while any of its
        // subclasses is still in the model.
        final Set<String> allEntityTableNames = new HashSet<>();
        for (Entity entity : ddl.projectEntities) {
            final String table = entity.getTable();
            if (StringUtil.isNotEmpty(table)) {
                allEntityTableNames.add(table);
            }
            final Entity parent = entity.getParent();
            final String parentTable = parent == null ? null : EntityDesignHelper.getTableName(parent);
            if (StringUtil.isNotEmpty(parentTable)) {
                allEntityTableNames.add(parentTable);
            }
        }

        // The match for "-- begin X" extends to the last "-- end X" later in the text, and that
        // whole span is kept or removed together.
        while (matcher.find()) {
            final String banana = matcher.group(1);
            boolean isTableExists = allEntityTableNames.stream()
                    .anyMatch(e -> DbIdentifierHelper.compareIdentifier(banana, e));

            if (!isTableExists) {
                isTableExists = allJoinTableNames.stream()
                        .anyMatch(banana::equalsIgnoreCase);
            }

            if (isTableExists) {
                // Escaping slashes to avoid errors when matching '\' symbol
                matcher.appendReplacement(modifiedString, Matcher.quoteReplacement(matcher.group()));
            } else {
                // Erase this table script if it is not needed anymore
                matcher.appendReplacement(modifiedString, "");
            }
        }
        // Keeps the text after the last block unchanged.
        matcher.appendTail(modifiedString);

        //Replacing script with modified text
        builder.replace(0, builder.length(), modifiedString.toString());
    }

    /**
     * Column name to attribute map from the entity's embedded attributes plus those of its
     * non-add-on children stored in the same table. A child's entry overwrites a parent's entry
     * under the same key.
     */
    private Map<String, EntityAttribute> fetchEmbeddedAttributesWithChildren(Entity entity) {
        List<Entity> entities = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity);
        Map<String, EntityAttribute> attributes = new LinkedHashMap<>(EntityDesignHelper.fetchEmbeddedAttributes(entity));
        for (Entity e : entities) {
            if (!(e instanceof BaseEntity)) {
                attributes.putAll(EntityDesignHelper.fetchEmbeddedAttributes(e));
            }
        }
        return attributes;
    }

    /**
     * Same collection as fetchEmbeddedAttributesWithChildren, for composite key attributes.
     */
    private Map<String, EntityAttribute> fetchCompKeyAttributesWithChildren(Entity entity) {
        List<Entity> entities = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity);
        Map<String, EntityAttribute> attributes = new LinkedHashMap<>(EntityDesignHelper.fetchCompKeyAttributes(entity));
        for (Entity e : entities) {
            if (!(e instanceof BaseEntity)) {
                attributes.putAll(EntityDesignHelper.fetchCompKeyAttributes(e));
            }
        }
        return attributes;
    }

    /**
     * Compares one existing table with its entity. Each database column is matched to an attribute
     * and may be altered, given an FK or index, or queued for deletion. Model columns not yet in
     * the table are added. The result holds ALTER code, constraint scripts and, with separate drop
     * scripts, a deferred drop script.
     */
    protected GeneratedScript generateEntityUpdate(Entity entity) {
        Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(entity);
        InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(entity);

        StringBuilder dbUpdateCodeBuilder = new StringBuilder();
        List<DdlGenerator.ConstraintScript> dbUpdateConstraints = new ArrayList<>();
        StringBuilder updateCode = new StringBuilder();
        List<ColumnInfo> deleteColumns = new ArrayList<>();
        // Case-insensitive maps, so that "NAME" and "name" count as the same column when checking
        // for new attributes.
        Map<String, EntityAttribute> allNewAttributes = new CaseInsensitiveMap();
        // existing
        Map<String, EntityAttribute> allDbAttributes = new CaseInsensitiveMap();

        // These maps are changed later by fillActualAttributes, which adds the embedded and
        // composite key attributes of mapped superclass parents.
        Map<String, EntityAttribute> embeddedAttributes = fetchEmbeddedAttributesWithChildren(entity);
        Map<String, EntityAttribute> compKeyAttributes = fetchCompKeyAttributesWithChildren(entity);

        // Own, mapped superclass and same-table child attributes, against which the database
        // columns are matched.
        List<EntityAttribute> allAttributes = fillActualAttributes(entity, embeddedAttributes, compKeyAttributes);
        List<EntityAttribute> excludedAttributes = entity.getInheritedAttributes();

        DbProperties dbProperties = ddl.dataStore.getDbProperties();

        DbPrimaryKey primaryKey = metaData.getPrimaryKeys(entity);
        // A table without a primary key gives an empty set, so every column can be considered for
        // deletion.
        Set<String> pks = (primaryKey == null) ? Collections.emptySet() : primaryKey.getColumns();

        String discriminatorColumn = entity.getDiscriminatorColumnName();
        // Each database column is matched against ordinary attributes first, then embedded ones,
        // then composite key ones; a composite key match sets isUuidCompKey for the alter step.
        for (DbColumn col : metaData.getColumns(entity.getTable())) {
            String colName = col.getName();
            boolean isUuidCompKey = false;
            EntityAttribute attribute = ddl.getAttributeByColumn(entity, colName, allAttributes);

            if (attribute == null) {
                attribute = this.getAttributeByColumn(embeddedAttributes, colName);
            }

            if (attribute == null) {
                attribute = this.getAttributeByColumn(compKeyAttributes, colName);
                if (attribute != null) {
                    isUuidCompKey = true;
                }
            }

            // A mapped column of a type with an SQL mapping may be altered. A batch result means
            // the column is also queued in deleteColumns.
            if (attribute != null && !attribute.isUnknownType() && !attribute.isCustomTypeSqlLess(ddl.dataStore)) {
                // process column type change
                AbstractDdlGenerator.AlterColumnInfo result =
                        ddl.generateAlterColumn(entity, attribute, col, colName, false, isUuidCompKey);
                if (result != null) {
                    updateCode.append(result.script);
                    if (result.isBatch) {
                        deleteColumns.add(ddl.createColumnInfo(col));
                    }
                }

                // for class type check for index and constraints
                if (attribute.getType() instanceof Entity && !((Entity) attribute.getType()).isDbView()) {
                    // Adds an FK and a missing index when the database has no FK for this column.
                    // When the column already has an imported key, it is queued for deletion and
                    // added again as a fresh column with its constraint.
                    if (!ddl.isForeignKey(entity, attribute, colName)) {
                        // process new constraint creation and column deletion
                        DdlGenerator.ConstraintScript constraint = ddl.generateConstraint(entity, attribute, colName);

                        String constraintWithIndex = null;
                        String indexName = ddl.indexName(entity.getClearValidTable(), colName.toUpperCase());
                        // An index name that is taken but not seen as this entity's index is
                        // released through removeExistingConstraint before a new index is
                        // generated.
                        if (!ddl.indexExists(indexName, entity)) {
                            ddl.removeExistingConstraint(indexName);

                            constraintWithIndex = ddl.generateIndex(entity, attribute, colName);
                        }
                        // Constraints are only written when the column may be deleted; otherwise
                        // the column is left untouched.
                        if (constraint != null && ddl.canDeleteColumn(entity, colName)) {
                            if (ddl.hasImportedKey(entity, Collections.singleton(colName))) {
                                deleteColumns.add(ddl.createColumnInfo(col));

                                dbUpdateCodeBuilder.append(ddl.generateAddColumn(entity, attribute, colName)).append('\n');

                                // On HSQL the index is not regenerated for a re-added column, so
                                // only the index from the earlier check, if any, is attached.
                                if (!(dbProperties.getType() instanceof HsqlType)) {
                                    constraintWithIndex = ddl.generateIndex(entity, attribute, colName);
                                }
                            }
                            if (!Strings.isNullOrEmpty(constraintWithIndex)) {
                                dbUpdateConstraints.add(new DdlGenerator.ConstraintScript(CREATE, constraint.getCode() + '\n' + constraintWithIndex));
                            } else {
                                dbUpdateConstraints.add(constraint);
                            }
                        }
                    } else {
                        // process changing constraint delete policy
                        if (isDeletePolicyChanged(entity, attribute, colName)) {
                            String constraintName = ddl.getImportedKeyName(entity, Collections.singleton(colName));

                            String dropStmt = ddl.getDropConstraintStatement(entity.getDdlManipulationTable(), constraintName);
                            dbUpdateConstraints.add(new DdlGenerator.ConstraintScript(DROP, dropStmt));

                            DdlGenerator.ConstraintScript constraint = ddl.generateConstraint(entity, attribute, colName);
                            dbUpdateConstraints.add(constraint);
                        }

                        // Creates a missing index on an existing FK column only when one-to-one
                        // indexes are turned on in the project config.
                        if (ddl.projectConfigState.isOneToOneIndex && !ddl.columnIndexExists(attribute, colName, entity)) {
                            String constraintCode = ddl.generateIndex(entity, attribute, colName);
                            if (StringUtil.isNotEmpty(constraintCode)) {
                                dbUpdateConstraints.add(new DdlGenerator.ConstraintScript(CREATE, constraintCode));
                            }
                        }
                    }
                }
                allDbAttributes.put(colName, attribute);
            } else if (attribute != null && (attribute.isUnknownType() || attribute.isCustomTypeSqlLess(ddl.dataStore))) {
                // attribute with source type need to be added, otherwise hsqldb fails to insert data
                allDbAttributes.put(colName, attribute);
            } else { // column does not exists in model
                // Handles columns with no attribute. Under TABLE_PER_CLASS, or at the hierarchy
                // root, the inherited attributes are searched too. A column still unmatched is
                // dropped unless it is the primary key join column, the discriminator, a primary
                // key, an unused name or a column that may not be deleted.
                if (attribute == null) {
                    if (EntityDesignHelper.getInheritanceType(entity) == InheritanceType.TABLE_PER_CLASS
                            || hierarchyRoot == entity) {
                        attribute = ddl.getAttributeByColumn(entity, colName, excludedAttributes);
                    }
                    // With no discriminator column configured, a DTYPE column counts as the
                    // discriminator when mustHaveDiscriminator says the hierarchy needs one.
                    boolean isDiscriminatorColumn = colName.equalsIgnoreCase(discriminatorColumn);
                    if (!isDiscriminatorColumn && StringUtils.isBlank(discriminatorColumn)
                            && colName.equalsIgnoreCase("DTYPE")) { // default discriminator
                        if (EntityDesignHelper.mustHaveDiscriminator(entity, hierarchyRoot, inheritanceType, ddl.project)) {
                            isDiscriminatorColumn = true;
                        }
                    }

                    if (attribute == null && !colName.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                            && !isDiscriminatorColumn) {
                        if (pks.stream().noneMatch(pk -> DbIdentifierHelper.compareIdentifier(pk, colName))
                                && !ddl.isUnusedName(colName) && ddl.canDeleteColumn(entity, colName)) {
                            deleteColumns.add(ddl.createColumnInfo(col));
                        }
                    } else {
                        // A discriminator column is aligned with the generated discriminator
                        // attribute, which may change its type.
                        if (isDiscriminatorColumn) {
                            EntityAttribute discriminatorAttribute = ddl.discriminatorAttribute(entity);
                            AbstractDdlGenerator.AlterColumnInfo result =
                                    ddl.generateAlterColumn(entity, discriminatorAttribute, col, colName, true, isUuidCompKey);
                            if (result != null) {
                                updateCode.append(result.script);
                                if (result.isBatch) {
                                    deleteColumns.add(ddl.createColumnInfo(col));
                                }
                            }
                        }
                        allDbAttributes.put(colName, attribute);
                    }
                }
            }
        }

        // For a JOINED child with an explicit primary key join column and a single-column primary
        // key under another name, the key column is renamed. Example: primary key ID with join
        // column PARENT_ID renames ID to PARENT_ID.
        if (inheritanceType == InheritanceType.JOINED
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())
                && pks.size() == 1
                && pks.stream().noneMatch(pk -> DbIdentifierHelper.compareIdentifier(pk, entity.getPrimaryKeyJoinColumnName()))
        ) {
            dbUpdateConstraints.add(new DdlGenerator.ConstraintScript(UPDATE,
                    ddl.generateRenameColumn(entity, pks.iterator().next().toUpperCase(),
                            entity.getPrimaryKeyJoinColumnName())
            ));
        }

        // checking indices for old columns
        dbUpdateConstraints.addAll(ddl.generateUpdateIndexes(entity));

        // Called after the column loop, because attributes already matched to columns are skipped
        // as existing.
        checkForNewAttributes(allAttributes, Collections.emptyList(), allNewAttributes, allDbAttributes);
        // checking mapped parents
        Entity pp = EntityDesignHelper.getPersistentParent(entity);
        // When this entity or its persistent parent uses JOINED, inherited attributes live in the
        // parent's table. They are marked as existing so no column is added for them; class
        // attributes count only when they have a to-one join column.
        if (pp != null && (EntityDesignHelper.getInheritanceType(pp) == InheritanceType.JOINED
                || inheritanceType == InheritanceType.JOINED)) {
            for (EntityAttribute attribute : excludedAttributes) {
                if (attribute.isEmbedded() || attribute.isTransient()) {
                    continue;
                }
                // class attribute without join column are transient
                boolean hasColumn = !Strings.isNullOrEmpty(attribute.getColumn())
                        && (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE
                        || attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE);
                if (!attribute.isClass() || hasColumn) {
                    allDbAttributes.put(attribute.getClearDbColumn(), attribute);
                }
            }
        } else {
            // Do not add inherited class to database (single table strategy)
            checkForNewAttributes(excludedAttributes, Collections.emptyList(), allNewAttributes, allDbAttributes);
        }

        //check default DTYPE
        String discriminatorName = StringUtils.isBlank(discriminatorColumn) ? "DTYPE" : discriminatorColumn;
        // Only the hierarchy root gets a discriminator column, and only when it is missing from
        // the table.
        boolean shouldHasDiscriminator =
                discriminatorToCreate(entity, hierarchyRoot, inheritanceType, allDbAttributes, discriminatorName);

        String updateDiscriminator = "";
        if (shouldHasDiscriminator) {
            allNewAttributes.put(discriminatorName, ddl.discriminatorAttribute(entity));
            // When the entity has persistent children, existing rows need a value. Example: an
            // entity named Order with no explicit discriminator fills the column with 'Order'. For
            // add-on entities, the replacing child's discriminator or name is used when one is
            // found.
            if (EntityDesignHelper.existPersistentChild(entity, ddl.project)) {
                Entity childWithDiscriminator = entity;
                if (entity instanceof BaseEntity) {
                    List<Entity> children = ddl.getChildEntitiesForHierarchyRoot(entity);
                    Entity replacedEntity = ddl.getReplacedEntity(children);
                    if (replacedEntity != null) {
                        childWithDiscriminator = replacedEntity;
                    }
                }
                String discriminator = StringUtils.isNotBlank(childWithDiscriminator.getDiscriminator())
                        ? childWithDiscriminator.getDiscriminator() : childWithDiscriminator.getName();
                updateDiscriminator =
                        ddl.generateUpdateScript(entity.getDdlManipulationTable(), discriminatorName,
                                "'" + discriminator + "'", true);
            }
        }

        // Embedded and composite key columns missing from the table count as new, except those of
        // unknown type; embedded columns of types without an SQL mapping are also left out.
        for (String colName : embeddedAttributes.keySet()) {
            if (getAttributeByColumn(allDbAttributes, colName) == null) {
                EntityAttribute attribute = embeddedAttributes.get(colName);
                if (!attribute.isUnknownType() && !attribute.isCustomTypeSqlLess(ddl.dataStore)) {
                    allNewAttributes.put(colName, attribute);
                }
            }
        }

        for (String colName : compKeyAttributes.keySet()) {
            if (getAttributeByColumn(allDbAttributes, colName) == null) {
                EntityAttribute attribute = compKeyAttributes.get(colName);
                if (!attribute.isUnknownType()) {
                    allNewAttributes.put(colName, attribute);
                }
            }
        }

        List<EntityAttribute> checkedAssociationAttrs = new ArrayList<>();
        // Each new column is added. Plain columns get an association constraint keyed by their own
        // column name. Embedded and composite key columns share one FK per association attribute.
        for (String colName : allNewAttributes.keySet()) {
            EntityAttribute attribute = allNewAttributes.get(colName);

            boolean containsInEmbedded = embeddedAttributes.containsKey(colName);
            boolean containsInCompKey = compKeyAttributes.containsKey(colName);
            // add not embedded column (association types or added into base entity)
            if (!containsInEmbedded && !containsInCompKey) {
                dbUpdateCodeBuilder.append(ddl.generateAddColumn(entity, attribute)).append('\n');

                DdlGenerator.ConstraintScript constraint =
                        generateUpdateAssociationConstraint(entity, null, attribute.getClearDbColumn().toUpperCase(),
                                false, attribute);
                if (constraint != null) {
                    dbUpdateConstraints.add(constraint);
                }
                continue;
            }
            // if entity has compkey
            if (containsInCompKey) {
                // For a composite key column, the copied attribute becomes mandatory only when its
                // association is, and then also unique.
                EntityAttribute assnAttr = ddl.getAssociationAttrByJoinColumnName(entity, colName);
                EntityAttributeModel newAttr = (EntityAttributeModel) new EntityAttributeModel().copyFrom(attribute);
                newAttr.setMandatory(assnAttr != null && assnAttr.isMandatory());
                if (newAttr.isMandatory()) {
                    newAttr.setUnique(true);
                }
                dbUpdateCodeBuilder.append(ddl.generateAddColumn(entity, newAttr, colName)).append('\n');
            } else {
                dbUpdateCodeBuilder.append(ddl.generateAddColumn(entity, attribute, colName)).append('\n');
            }
            // add assn foreign constraint
            EntityAttribute associationAttr = findAssociationAttr(attribute, containsInCompKey, entity, colName);
            // Several composite key columns can belong to one association; the FK is written only
            // for the first of them.
            if (checkedAssociationAttrs.contains(associationAttr)) {
                continue;
            }

            // add constraints
            DdlGenerator.ConstraintScript constraint =
                    generateUpdateAssociationConstraint(entity, containsInCompKey ? null : colName.toUpperCase(),
                            colName.toUpperCase(), containsInCompKey, associationAttr);
            if (constraint != null) {
                dbUpdateConstraints.add(constraint);
            }

            checkedAssociationAttrs.add(associationAttr);
        }

        //delete support with separate drop script
        GeneratedScript dropColumnScript = new GeneratedScript(null);
        // Deletions run after additions have been written, but fillDeleteColumnScript inserts its
        // rename and constraint drop statements at the front of the code.
        for (ColumnInfo deleteColumn : deleteColumns) {
            fillDeleteColumnScript(entity, dbUpdateCodeBuilder, dbUpdateConstraints, dropColumnScript, deleteColumn);
        }
        // Type alters come last, after additions and deletions.
        dbUpdateCodeBuilder.append(updateCode);
        if (StringUtils.isNotBlank(updateDiscriminator)) {
            // Tagged with UPDATE_DTYPE_SCRIPT so that processEntityUpdates gives this statement
            // the plain update name.
            dbUpdateConstraints.add(new DdlGenerator.ConstraintScript(UPDATE, updateDiscriminator, UPDATE_DTYPE_SCRIPT));
        }

        // The object created for the deferred drop statements also carries the final code and
        // constraints.
        dropColumnScript.setCode(dbUpdateCodeBuilder.toString());
        dropColumnScript.getConstraints().addAll(dbUpdateConstraints);
        return dropColumnScript;
    }

    /**
     * Builds the FK for an association column and attaches a CREATE INDEX when the association
     * wants an FK index and none exists yet. It returns null when no FK is produced.
     */
    @Nullable
    private DdlGenerator.ConstraintScript generateUpdateAssociationConstraint(Entity entity, String dbAlias,
                                                                              String tableColumnName,
                                                                              boolean isFromCompKey, EntityAttribute associationAttr) {
        DdlGenerator.ConstraintScript constraint = ddl.generateConstraint(entity, associationAttr, dbAlias);
        if (constraint == null) {
            return null;
        }

        String constraintWithIndex = null;
        if (ddl.toCreateForeignKeyIndex(associationAttr)) {
            String indexName;
            // For composite key columns, the index name comes from the association's own column
            // name; otherwise it comes from the table column passed in.
            if (isFromCompKey) {
                indexName = ddl.getColumnName(associationAttr, null);
                indexName = ddl.indexName(entity.getClearValidTable(), indexName);
            } else {
                indexName = ddl.indexName(entity.getClearValidTable(), tableColumnName);
            }

            if (!ddl.indexExists(indexName, entity)) {
                ddl.removeExistingConstraint(indexName);

                constraintWithIndex = ddl.generateIndex(entity, associationAttr, null);
            }
        }
        // When an index was added, the FK and the index are joined into a single CREATE constraint
        // script.
        return !Strings.isNullOrEmpty(constraintWithIndex) ?
                new DdlGenerator.ConstraintScript(CREATE, constraint.getCode() + '\n' + constraintWithIndex) : constraint;
    }

    /**
     * For non-composite-key columns the attribute is its own association. For composite key
     * columns, the association that uses the column as join column is searched on the entity, then
     * on its non-add-on same-table children, falling back to the attribute itself.
     */
    private EntityAttribute findAssociationAttr(EntityAttribute attribute, boolean containsInCompKey, Entity entity, String colName) {
        EntityAttribute associationAttr;
        if (!containsInCompKey) {
            associationAttr = attribute;
        } else {
            associationAttr = ddl.getAssociationAttrByJoinColumnName(entity, colName);
            if (associationAttr == null) {
                for (Entity child : ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity)) {
                    if (!(child instanceof BaseEntity)) {
                        associationAttr = ddl.getAssociationAttrByJoinColumnName(child, colName);
                        if (associationAttr != null) {
                            break;
                        }
                    }
                }
            }
            if (associationAttr == null) {
                associationAttr = attribute;
            }
        }
        return associationAttr;
    }

    /**
     * Adds the statements that remove one column. Without separate drop scripts, this is an
     * immediate DROP COLUMN. With them, the column is renamed to an unused name, its constraints
     * and indexes are dropped, and the DROP of the renamed column goes into the deferred drop
     * script.
     */
    private void fillDeleteColumnScript(Entity entity, StringBuilder code, List<DdlGenerator.ConstraintScript> contraints, GeneratedScript script, ColumnInfo deleteColumn) {
        // Columns that may not be deleted produce nothing at all.
        if (!ddl.canDeleteColumn(entity, deleteColumn.columnName)) {
            return;
        }

        // Process deleting appropriate columns
        if (!ddl.isGenerateSeparatelyDropScripts()) {
            GeneratedScript columnDropCommand = ddl.generateDropColumn(entity.getTable(), deleteColumn.columnName);
            code.append(columnDropCommand.getCode()).append("\n");
            contraints.addAll(columnDropCommand.getConstraints());
            return;
        }

        // Statements that must run before everything else already in code.
        StringBuilder alterDb = new StringBuilder();

        String columnName = deleteColumn.columnName;
        // The unused name is derived from the cleared column name and checked against the entity,
        // so repeated renames do not collide.
        String uniqueName = ddl.createUniqueUnusedColumnName(entity, DbIdentifierHelper.convertToClearValidIdentifier(columnName));
        String tableName = entity.getDdlManipulationTable();
        alterDb.append(ddl.generateRenameColumn(entity, columnName, uniqueName));

        GeneratedScript dropStatementStatement = ddl.generateDropColumn(entity.getTable(), uniqueName);

        // Appends to the drop script, so several deleted columns share one deferred script.
        script.setDropScript(StringUtils.defaultString(script.getDropScript()) + dropStatementStatement.getCode() + "\n");
        if (StringUtils.isBlank(columnName)) {//no naming - no added constraints because they could be generated with certain column name
            contraints.addAll(dropStatementStatement.getConstraints());
        } else {
            // The checks run against the current database metadata, where the column still has its
            // original name.
            if (ddl.columnExists(entity, columnName)) {
                // A mandatory column is altered under its new name, using its recorded type,
                // before the deferred drop.
                if (ddl.isColumnMandatory(entity, columnName)) {
                    alterDb.append(ddl.generateAlterColumnMandatory(tableName, uniqueName, deleteColumn.typeAndParams)).append("\n");
                }

                // Constraints listed as unmapped on the entity are kept. Others are dropped once
                // per run, tracked uppercased in existingDropConstraintName.
                ddl.getDropColumnConstraintNames(entity.getTable(), columnName).stream()
                        .filter(i -> !Studio.containsIgnoreCase(entity.getUnmappedConstraints(), i))
                        .forEach(con -> {
                            if (!existingDropConstraintName.contains(con.toUpperCase())) {
                                alterDb.append(ddl.getDropConstraintStatement(entity.getDdlManipulationTable(), con));
                                existingDropConstraintName.add(con.toUpperCase());
                            }
                        });
                // Indexes are dropped only when the column also has an imported key; names listed
                // as unmapped are kept.
                ddl.getDropColumnIndexNames(entity, columnName).stream()
                        .filter(i -> !Studio.containsIgnoreCase(entity.getUnmappedConstraints(), i))
                        .filter(i -> ddl.hasImportedKey(entity, Collections.singletonList(columnName)))
                        .forEach(con -> {
                            alterDb.append(ddl.generateDropIndex(tableName, con)).append("\n");
                        });
            }
        }
        // Inserted at the front, so renames and constraint drops run before additions and alters
        // in the same script.
        code.insert(0, alterDb).append("\n");
    }

    /**
     * Looks up an attribute by column using compareIdentifier on the keys. When no key matches, it
     * falls back to a plain get with the given name, which returns null if that is absent.
     */
    @Nullable
    private EntityAttribute getAttributeByColumn(Map<String, EntityAttribute> attributes, String colName) {
        String findColName = attributes.keySet().stream()
                .filter(i -> DbIdentifierHelper.compareIdentifier(i, colName))
                .findFirst().orElse(colName);
        return findColName == null ? null : attributes.get(findColName);
    }

    /**
     * Compares the FK delete policy the model wants with the one the database has. The check is
     * turned off for the driver named in the existing comment.
     */
    private boolean isDeletePolicyChanged(Entity entity, EntityAttribute attribute, @NotNull String fkColumnName) {
        // the check is skipped for the jTDS driver
        if (ddl.dataStore.getDbProperties().getJdbcDriverDependency(studioProject.getBaseProjectsGroup())
                .contains("net.sourceforge.jtds")) {
            return false;
        }
        EntityAttribute.DeletePolicy newDeletePolicy = EntityDesignHelper.getDeletePolicy(entity, attribute);
        EntityAttribute.DeletePolicy oldDeletePolicy = ddl.getImportedKeyDeletePolicy(entity, fkColumnName);
        // DENY is compared as null. Example: a DENY model against an FK with no policy is
        // unchanged, while CASCADE against no policy is a change.
        if (newDeletePolicy == EntityAttribute.DeletePolicy.DENY) {
            newDeletePolicy = null;
        }
        return newDeletePolicy != oldDeletePolicy;
    }

    /**
     * Lists every attribute whose column may live in the entity's table: its own, those of mapped
     * superclass parents, and those of children sharing the table. It also adds the parents'
     * embedded and composite key attributes to the given maps.
     */
    protected List<EntityAttribute> fillActualAttributes(
            Entity entity,
            Map<String, EntityAttribute> embeddedAttributes,
            Map<String, EntityAttribute> compKeyAttributes) {

        // Mapped parent attributes are added before the inheritance checks, so the side effects on
        // the two maps happen for every entity.
        List<EntityAttribute> allAttributes = new ArrayList<>(entity.getAttributes());
        allAttributes.addAll(fillActualMappedParentAttributes(entity, embeddedAttributes, compKeyAttributes));

        // has not parent or has single table inheritance type
        Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(entity);
        // or if root entity has joined table inheritance
        if (EntityDesignHelper.getInheritanceType(entity) == InheritanceType.JOINED
                || entity.getInheritanceType() == InheritanceType.SINGLE_TABLE
                || (hierarchyRoot != null && hierarchyRoot.equals(entity) && entity.getInheritanceType() == null)) {
            // Children without their own inheritance type are stored in this table, so their
            // attributes count here.
            for (Entity child : ddl.getChildEntitiesForHierarchyRoot(entity)) {
                if (child.getInheritanceType() == null) {
                    allAttributes.addAll(child.getAttributes());
                }
            }
        }

        // collect all attributes of children entities with single table strategy
        // including base entities from other self base projects
        for (Entity child : ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity)) {
            allAttributes.addAll(child.getAttributes());
        }
        return allAttributes;
    }

    /**
     * @return attributes of the mapped superclass parents of the entity
     */
    private List<EntityAttribute> fillActualMappedParentAttributes(
            Entity entity,
            Map<String, EntityAttribute> embeddedAttributes,
            Map<String, EntityAttribute> compKeyAttributes) {

        final List<EntityAttribute> response = new ArrayList<>();
        Entity parent = entity.getParent();
        // Walks up only while parents are mapped superclasses and stops at the first persistent
        // parent.
        while (parent != null && parent.isMappedSuperclass()) {
            embeddedAttributes.putAll(EntityDesignHelper.fetchEmbeddedAttributes(parent));
            compKeyAttributes.putAll(EntityDesignHelper.fetchCompKeyAttributes(parent));
            // A project entity does not take columns from an add-on mapped superclass, but their
            // embedded and composite key maps are still merged above.
            if (entity instanceof BaseEntity || !(parent instanceof BaseEntity)) {
                response.addAll(parent.getAttributes());
            }
            parent = parent.getParent();
        }
        return response;
    }

    /**
     * Return base entity children stored in the same table (children of children too)
     */
    private List<Entity> getChildBaseEntitiesHierarchyWithSingleTableStrategy(Entity entity) {
        List<Entity> childEntities = new ArrayList<>();
        for (BaseProjectLightWrapper baseProject : ddl.baseProjectLightWrappers) {
            for (Entity baseEntity : baseProject.getEntities()) {
                // Only direct children are checked here; grandchildren are collected by the
                // recursive call.
                if (baseEntity instanceof BaseEntity && entity.equals(baseEntity.getParent())) {
                    InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(baseEntity);
                    // A child counts when it uses SINGLE_TABLE, or JOINED while sharing the same
                    // table as this entity.
                    if (inheritanceType == InheritanceType.SINGLE_TABLE ||
                            (inheritanceType == InheritanceType.JOINED
                                    && ddl.hasJoinedParentWithSameTable(baseEntity)
                                    && entity.compareTable(baseEntity.getTable()))) {
                        childEntities.add(baseEntity);
                        childEntities.addAll(getChildBaseEntitiesHierarchyWithSingleTableStrategy(baseEntity));
                    }
                }
            }
        }
        return childEntities;
    }

    /**
     * Like the delete part of generateRootBaseEntityUpdate, for add-on entities with no project
     * children. Database columns that match no attribute, embedded column or composite key column
     * are queued for removal, and no additions or alters are produced.
     */
    protected GeneratedScript generateRootBaseEntityUpdateOnlyDropColumn(Entity entity) {
        List<ColumnInfo> deleteColumn = new ArrayList<>();
        Map<String, EntityAttribute> embeddedAttributes = fetchEmbeddedAttributesWithChildren(entity);
        Map<String, EntityAttribute> compKeyAttributes = fetchCompKeyAttributesWithChildren(entity);

        // getAllAttributes is used here instead of getAttributes, together with mapped parents and
        // add-on same-table children.
        List<EntityAttribute> allAttributes = new ArrayList<>(entity.getAllAttributes());
        allAttributes.addAll(fillActualMappedParentAttributes(entity, embeddedAttributes, compKeyAttributes));
        List<Entity> children = getChildBaseEntitiesHierarchyWithSingleTableStrategy(entity);
        for (Entity child : children) {
            allAttributes.addAll(child.getAttributes());
        }

        StringBuilder dbUpdateCodeBuilder = new StringBuilder();

        // Columns are matched with no entity context, only against the gathered lists.
        for (DbColumn column : metaData.getColumns(entity.getTable())) {
            String colName = column.getName();

            EntityAttribute attribute = ddl.getAttributeByColumn(null, colName, allAttributes);
            if (attribute == null) {
                attribute = this.getAttributeByColumn(embeddedAttributes, colName);
            }
            if (attribute == null) {
                attribute = this.getAttributeByColumn(compKeyAttributes, colName);
            }
            // Columns already renamed as unused are skipped, so a deferred drop is not scheduled
            // again.
            if (ddl.isUnusedName(colName)) {
                continue;
            }
            if (columnsToDelete(entity, children, colName, attribute)) {
                deleteColumn.add(ddl.createColumnInfo(column));
            }
        }
        ArrayList<DdlGenerator.ConstraintScript> contraints = new ArrayList<>();
        // Starts with empty code; the caller only keeps the script when code or constraints are
        // non-empty.
        GeneratedScript dropColumnScript = new GeneratedScript("");

        for (ColumnInfo deleteColumnInfo : deleteColumn) {
            fillDeleteColumnScript(entity, dbUpdateCodeBuilder, contraints, dropColumnScript, deleteColumnInfo);
        }
        dropColumnScript.setCode(dbUpdateCodeBuilder.toString());
        dropColumnScript.getConstraints().addAll(contraints);
        return dropColumnScript;
    }

    /**
     * Updates the table of an add-on root entity that project or add-on children share. It returns
     * up to two scripts: one with column changes and constraints, and a separate one filling DTYPE
     * for existing rows.
     */
    protected List<GeneratedScript> generateRootBaseEntityUpdate(Entity entity, List<Entity> children) {
        StringBuilder dbUpdateCodeBuilder = new StringBuilder();
        List<DdlGenerator.ConstraintScript> contraints = new ArrayList<>();

        StringBuilder updateCode = new StringBuilder();
        List<ColumnInfo> deleteColumn = new ArrayList<>();
        Map<String, EntityAttribute> allNewAttributes = new CaseInsensitiveMap();
        // existing
        Map<String, EntityAttribute> allDbAttributes = new CaseInsensitiveMap();
        // The root's embedded attributes, later joined by each child's.
        Map<String, EntityAttribute> embeddedAttributes = EntityDesignHelper.fetchEmbeddedAttributes(entity);

        List<EntityAttribute> allAttributes = new ArrayList<>(entity.getAttributes());
        // Columns of the root's own attributes are treated as existing and are never altered; only
        // children's columns are compared in detail.
        List<EntityAttribute> ownAttributes = new ArrayList<>(entity.getAttributes());
        List<Entity> realChildren = new ArrayList<>();
        for (Entity child : children) {
            allAttributes.addAll(child.getAttributes());
            realChildren.add(child);
            embeddedAttributes.putAll(EntityDesignHelper.fetchEmbeddedAttributes(child));
        }

        List<EntityAttribute> excludedAttributes = entity.getInheritedAttributes();

        DbProperties dbProperties = ddl.dataStore.getDbProperties();

        // Unlike generateEntityUpdate, composite key attributes are not matched here, and embedded
        // lookup is a direct get by column name.
        for (DbColumn column : metaData.getColumns(entity.getTable())) {
            String colName = column.getName();

            EntityAttribute attribute = ddl.getAttributeByColumn(null, colName, allAttributes);
            if (attribute == null) {
                attribute = embeddedAttributes.get(colName);
            }
            if (attribute != null) {
                if (!ownAttributes.contains(attribute)) {
                    // process column type change
                    AbstractDdlGenerator.AlterColumnInfo result =
                            ddl.generateAlterColumn(entity, attribute, column, colName, false, false);
                    if (result != null) {
                        updateCode.append(result.script);
                        if (result.isBatch) {
                            deleteColumn.add(ddl.createColumnInfo(column));
                        }
                    }
                    if (attribute.getType() instanceof Entity) {
                        if (!ddl.isForeignKey(entity, attribute, colName)) {
                            // process new constraint creation and column deletion
                            DdlGenerator.ConstraintScript constraint = ddl.generateConstraint(entity, attribute, colName);

                            String constraintWithIndex = null;
                            String indexName = ddl.indexName(entity.getClearValidTable(), colName.toUpperCase());
                            if (!ddl.indexExists(indexName, entity)) {
                                ddl.removeExistingConstraint(indexName);

                                constraintWithIndex = ddl.generateIndex(entity, attribute, colName);
                            }

                            if (constraint != null && ddl.canDeleteColumn(entity, colName)) {
                                if (ddl.hasImportedKey(entity, Collections.singleton(colName))) {
                                    deleteColumn.add(ddl.createColumnInfo(column));

                                    dbUpdateCodeBuilder.append(ddl.generateAddColumn(entity, attribute, colName)).append('\n');

                                    if (!(dbProperties.getType() instanceof HsqlType)) {
                                        constraintWithIndex = ddl.generateIndex(entity, attribute, colName);
                                    }
                                }
                                if (!Strings.isNullOrEmpty(constraintWithIndex)) {
                                    contraints.add(new DdlGenerator.ConstraintScript(CREATE, constraint.getCode() + '\n' + constraintWithIndex));
                                } else {
                                    contraints.add(constraint);
                                }
                            }
                        } else {
                            // process changing constraint delete policy
                            if (isDeletePolicyChanged(entity, attribute, colName)) {
                                String constraintName = ddl.getImportedKeyName(entity, Collections.singleton(colName));

                                String dropStmt = ddl.getDropConstraintStatement(entity.getDdlManipulationTable(), constraintName);
                                contraints.add(new DdlGenerator.ConstraintScript(DROP, dropStmt));

                                DdlGenerator.ConstraintScript constraint = ddl.generateConstraint(entity, attribute, colName);
                                contraints.add(constraint);
                            }
                        }
                    }
                }
                allDbAttributes.put(colName, attribute);
            } else {
                // An unmatched column is kept when it belongs to an inherited attribute, the
                // primary key join column or the discriminator. A default DTYPE column is kept too
                // when children exist. Anything else is deleted unless it is an unused name.
                EntityAttribute excluded = ddl.getAttributeByColumn(null, colName, excludedAttributes);
                if (checkedAttr(entity, children, colName, excluded)) {
                    allDbAttributes.put(colName, excluded);
                } else if (!ddl.isUnusedName(colName)) {
                    deleteColumn.add(ddl.createColumnInfo(column));
                }
            }
        }

        // checking not linked attributes
        checkForNewAttributes(allAttributes, ownAttributes, allNewAttributes, allDbAttributes);

        // Update discriminator prop
        String typeUpdate = "";
        InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(entity);
        // A default DTYPE is added only for JOINED or SINGLE_TABLE roots that
        // defaultDiscriminatorToCreate approves and whose table lacks it. Existing rows are filled
        // only when children exist.
        if (inheritanceType == InheritanceType.JOINED
                || inheritanceType == InheritanceType.SINGLE_TABLE) {
            boolean hasDefaultDisriminator =
                    EntityDesignHelper.defaultDiscriminatorToCreate(entity, ddl.baseProjectLightWrappers);
            if (hasDefaultDisriminator) {
                if (!allDbAttributes.containsKey("DTYPE")) {
                    allNewAttributes.put("DTYPE", ddl.discriminatorAttribute(entity));
                    if (!realChildren.isEmpty()) {

                        String dType = null;
                        // Rows are tagged with the replacing child's discriminator or name when
                        // one exists, otherwise with the root's own.
                        Entity replacedEntity = ddl.getReplacedEntity(realChildren);
                        if (replacedEntity != null) {
                            dType = StringUtils.isNotBlank(replacedEntity.getDiscriminator())
                                    ? replacedEntity.getDiscriminator() : replacedEntity.getName();
                        } else {
                            dType = StringUtils.isNotBlank(entity.getDiscriminator()) ?
                                    entity.getDiscriminator() : entity.getName();
                        }

                        typeUpdate =
                                ddl.generateUpdateScript(entity.getDdlManipulationTable(), "DTYPE", "'" + dType + "'", true);
                    }
                }
            }
        }

        // Embedded columns not in the table are always added here, with no type filter.
        for (String colName : embeddedAttributes.keySet()) {
            if (!allDbAttributes.containsKey(colName)) {
                EntityAttribute attribute = embeddedAttributes.get(colName);
                allNewAttributes.put(colName, attribute);
            }
        }

        // Non-embedded columns get a constraint and an index, both looked up with no column alias.
        // Embedded columns that reference a persistence class get an explicit FK to that entity.
        for (String colName : allNewAttributes.keySet()) {
            EntityAttribute attribute = allNewAttributes.get(colName);
            // add not embedded column (association types or added into base entity)
            if (!embeddedAttributes.containsKey(colName)) {
                dbUpdateCodeBuilder.append(ddl.generateAddColumn(entity, attribute)).append('\n');

                DdlGenerator.ConstraintScript constraint = ddl.generateConstraint(entity, attribute, null);
                String constraintWithIndex = null;
                // Spaces are removed from the column name before it is uppercased into the index
                // name.
                String indexName = ddl.indexName(entity.getClearValidTable(), attribute.getClearDbColumn().replace(" ", "").toUpperCase());
                if (!ddl.indexExists(indexName, entity)) {
                    ddl.removeExistingConstraint(indexName);

                    constraintWithIndex = ddl.generateIndex(entity, attribute, null);
                }
                if (!Strings.isNullOrEmpty(constraintWithIndex) && constraint != null) {
                    contraints.add(new DdlGenerator.ConstraintScript(CREATE, constraint.getCode() + '\n' + constraintWithIndex));
                } else if (constraint != null) {
                    contraints.add(constraint);
                }
                continue;
            }

            // add embedded column
            dbUpdateCodeBuilder.append(ddl.generateAddColumn(entity, attribute, colName)).append('\n');

            if (ddl.isPersistenceClass(attribute)) {
                Entity assnEntity = (Entity) attribute.getType();
                EntityAttribute.DeletePolicy deletePolicy = EntityDesignHelper.getDeletePolicy(entity, attribute);
                DdlGenerator.ConstraintScript script =
                        ddl.generateForeignKeyConstraint(entity.getDdlManipulationTable(), colName.toUpperCase(), assnEntity, deletePolicy);
                contraints.add(script);
            }
        }

        // checking indices for old columns
        contraints.addAll(ddl.generateUpdateIndexes(entity));

        //delete support with separate drop script
        GeneratedScript dropColumnScript = new GeneratedScript(null);
        // Same deferred-drop handling as in generateEntityUpdate, sharing the dropColumnScript
        // object.
        for (ColumnInfo deleteColumnInfo : deleteColumn) {
            fillDeleteColumnScript(entity, dbUpdateCodeBuilder, contraints, dropColumnScript, deleteColumnInfo);
        }
        dbUpdateCodeBuilder.append(updateCode);

        List<GeneratedScript> generatedScripts = new ArrayList<>();
        // The main script is returned only when it has content, constraints or a deferred drop.
        if (StringUtils.isNotBlank(dbUpdateCodeBuilder.toString())
                || !contraints.isEmpty()
                || StringUtils.isNotBlank(dropColumnScript.getDropScript())) {
            dropColumnScript.setCode(dbUpdateCodeBuilder.toString());
            dropColumnScript.getConstraints().addAll(contraints);
            generatedScripts.add(dropColumnScript);
        }

        // The DTYPE fill goes into a script of its own, after the column changes that add the
        // column.
        if (StringUtils.isNotBlank(typeUpdate)) {
            generatedScripts.add(new GeneratedScript(typeUpdate, Collections.emptyList()));
        }

        return generatedScripts;
    }

    /**
     * Aligns an existing join table with its attribute. Missing join or inverse columns are added
     * with FKs. Columns that belong to neither are dropped. The primary key is rebuilt when a
     * column was added.
     */
    protected GeneratedScript generateJoinTableUpdate(Entity entity, EntityAttribute attribute) {
        JoinTable joinTable = attribute.getJoinTable();
        String tableName = joinTable.getName();

        StringBuilder dbUpdateCodeBuilder = new StringBuilder();
        List<DdlGenerator.ConstraintScript> dbUpdateConstraints = new ArrayList<>();
        boolean addNewColumn = false;

        List<String> foreignKeyColumns = new ArrayList<>();
        List<String> addColumns = new ArrayList<>();

        Collection<String> allColumns = ddl.getAllColumnNames(tableName);

        // Escape quotes are trimmed so the name can be compared with metadata column names.
        String joinColumnName = DbIdentifierHelper.trimEscapeQuotes(joinTable.getJoinColumn().getName(), false);
        if (!containsColumn(allColumns, joinColumnName)) {
            // The join column takes the type of the entity's primary key, or UUID when the entity
            // has no id attribute.
            Datatype type = Datatypes.BasicDatatype.UUID;
            EntityAttribute idAttribute = EntityDesignHelper.getIdAttributeOrNull(entity);
            if (idAttribute != null) {
                type = ddl.getPrimaryKeyAttribute(idAttribute).getType();
            }

            dbUpdateCodeBuilder.append(ddl.generateAddColumn(tableName, joinColumnName, type, true))
                    .append('\n');
            addColumns.add(joinColumnName);

            // update foreign key
            dbUpdateConstraints.add(ddl.generateForeignKeyConstraint(tableName, joinColumnName, entity, null));

            // primary key has to be recreated
            addNewColumn = true;
        } else {
            foreignKeyColumns.add(joinColumnName);
            // add constraint if join column exists
            if (isGenerateForeignKey(entity)) {
                // For an existing column, the FK is only written when isGenerateForeignKey holds
                // for the owning entity.
                dbUpdateConstraints.add(ddl.generateForeignKeyConstraint(tableName, joinColumnName, entity, null));
            }
        }

        String inverseJoinColumnName = DbIdentifierHelper.trimEscapeQuotes(joinTable.getInverseJoinColumn().getName(), false);
        Datatype type = attribute.getType();
        // The inverse column takes the type of the target entity's primary key; the cast assumes
        // the attribute type is an entity, which the caller checked.
        if (!containsColumn(allColumns, inverseJoinColumnName)) {
            Datatype pkType = ddl.getPrimaryKeyAttribute(attribute).getType();

            dbUpdateCodeBuilder.append(ddl.generateAddColumn(tableName, inverseJoinColumnName, pkType, true))
                    .append('\n');
            addColumns.add(inverseJoinColumnName);

            // update foreign key
            dbUpdateConstraints.add(ddl.generateForeignKeyConstraint(tableName, inverseJoinColumnName, ((Entity) type), null));

            // primary key has to be recreated
            addNewColumn = true;
        } else {
            foreignKeyColumns.add(inverseJoinColumnName);
            // add constraint if join column exists
            if (type instanceof Entity && isGenerateForeignKey((Entity) type)) {
                dbUpdateConstraints.add(ddl.generateForeignKeyConstraint(tableName, inverseJoinColumnName,
                        ((Entity) type), null));
            }
        }

        // check early written unused columns
        for (String dbColumn : allColumns) {
            // Columns just added or already used as join columns are kept; every other deletable
            // column is dropped.
            if (containsColumn(addColumns, dbColumn) || containsColumn(foreignKeyColumns, dbColumn)) {
                continue;
            }

            if (ddl.canDeleteColumn(entity, dbColumn)) {
                String column = ddl.wrapColumnInQuotesIfNeeded(dbColumn);
                GeneratedScript columnDropCommand = ddl.generateDropColumn(tableName, column);
                dbUpdateCodeBuilder.append(columnDropCommand.getCode()).append('\n');
                dbUpdateConstraints.addAll(columnDropCommand.getConstraints());
            }
        }

        // Existing join columns first, then the added ones. Example: an existing join column and a
        // missing inverse column give a key over JOIN then INVERSE.
        if (addNewColumn) {
            // update primary key
            foreignKeyColumns.addAll(addColumns);
            dbUpdateConstraints.add(ddl.generatePrimaryKeyConstraint(tableName, foreignKeyColumns));
        }
        return new GeneratedScript(dbUpdateCodeBuilder.toString(), dbUpdateConstraints);
    }

    /**
     * True when the entity generates DDL, is not a view, and its table is not in the database.
     */
    private boolean isGenerateForeignKey(Entity entity) {
        String assoTable = EntityDesignHelper.getTableName(entity);
        return entity.isGenerateDdlAndNotDbView() && !ddl.tableExists(assoTable);
    }

    /**
     * Matches ignoring case, or by identifier comparison, which applies its own quoting rules.
     */
    private boolean containsColumn(Collection<String> columns, String columnName) {
        for (String column : columns) {
            if (StringUtils.equalsIgnoreCase(column, columnName)
                    || DbIdentifierHelper.compareIdentifier(column, columnName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds to allNewAttributes every attribute with its own column that is not yet in the table.
     * Attributes already matched, excluded, embedded, of unknown or SQL-less type, read-only in
     * both directions, or to-many associations are skipped. Keys are DDL column names.
     */
    protected void checkForNewAttributes(
            List<EntityAttribute> allAttributes,
            List<EntityAttribute> excludedAttributes,
            Map<String, EntityAttribute> allNewAttributes,
            Map<String, EntityAttribute> allDbAttributes) {

        for (EntityAttribute atr : allAttributes) {
            if (Strings.isNullOrEmpty(atr.getColumn())) {
                continue;
            }
            // class attribute not linked by join column from other side are transient
            if (atr.isClass() && atr.getCardinality() != null && atr.getCardinality().isMany()) {
                // To-many associations keep their columns on the other side or in a join table.
                continue;
            }
            // An attribute counts as existing when its column key is present or when it is already
            // a value in the map, such as when it was matched under another column name.
            if (allDbAttributes.containsKey(atr.getClearDbColumn())
                    || allDbAttributes.containsValue(atr)
                    || excludedAttributes.contains(atr)
                    || atr.isEmbedded()
                    || atr.isUnknownType() || atr.isCustomTypeSqlLess(ddl.dataStore)
                    || !atr.isInsertable() && !atr.isUpdatable()) { // not created
                continue;
            }

            allNewAttributes.put(atr.getDdlManipulationColumn(), atr);
        }
    }

    /**
     * True only for a hierarchy root missing the column. That root must use JOINED, or
     * SINGLE_TABLE with an explicit discriminator column or persistent children.
     */
    private boolean discriminatorToCreate(Entity entity, Entity hierarchyRoot, InheritanceType inheritanceType, Map<String, EntityAttribute> allDbAttributes, String discriminatorColumn) {
        return ((hierarchyRoot == entity)) // need only root with joined and single table hierarchy
                && (inheritanceType == InheritanceType.JOINED
                || (inheritanceType == InheritanceType.SINGLE_TABLE // without hierarchy discriminator not needed
                && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                || EntityDesignHelper.existPersistentChild(entity, ddl.project))))
                && !allDbAttributes.containsKey(discriminatorColumn);
    }

    /**
     * True when the column may be deleted, has no attribute, and is neither the primary key join
     * column nor the configured discriminator. A DTYPE column is deleted only when an explicit
     * discriminator column is set or there are no children.
     */
    private boolean columnsToDelete(Entity entity, List<Entity> children, String dbColumn, EntityAttribute attribute) {
        if (!ddl.canDeleteColumn(entity, dbColumn)) {
            return false;
        }

        String discriminatorColumn = entity.getDiscriminatorColumnName();
        return attribute == null && !dbColumn.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                && !dbColumn.equalsIgnoreCase(discriminatorColumn)
                && (!"DTYPE".equalsIgnoreCase(dbColumn)
                || !StringUtils.isBlank(discriminatorColumn) || children.size() == 0);
    }

    /**
     * The counterpart of columnsToDelete without the deletability check: an attribute exists, or
     * the column is the primary key join column, the configured discriminator, or a default DTYPE
     * with children.
     */
    private boolean checkedAttr(Entity entity, List<Entity> children, String dbColumn, EntityAttribute attribute) {
        String discriminatorColumn = entity.getDiscriminatorColumnName();
        return attribute != null
                || dbColumn.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName())
                || dbColumn.equalsIgnoreCase(discriminatorColumn)
                || ("DTYPE".equalsIgnoreCase(dbColumn) && (StringUtils.isBlank(discriminatorColumn) && !children.isEmpty()));
    }

    /**
     * Example: base true with "update.sql" gives "001-update.sql"; false returns the name
     * unchanged.
     */
    private String addMajorPrefix(boolean base, String scriptName) {
        return (base ? "001-" : "") + scriptName;
    }

    /**
     * Numeric folder prefix for a script. Table drops "2" and their constraints "1"; creates "1"
     * and constraints "2"; updates "2", and update constraints "1" with a warning.
     */
    final String getScriptPrefix(DdlGenerator.ScriptAction action, boolean isConstraint) {
        switch (action) {
            case DROP:
                return !isConstraint ? "2" : "1";
            case CREATE:
                return !isConstraint ? "1" : "2";
            case UPDATE:
                if (isConstraint) {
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
     * Appends the lowest two-digit counter, starting at 01, that gives a name not in
     * existingScriptNames. The name must contain a dot, otherwise a RuntimeException is thrown.
     */
    protected String generateScriptName(String scriptName, Collection<String> existingScriptNames) {
        int dotPos = scriptName.lastIndexOf('.');
        if (dotPos == -1) {
            throw new RuntimeException("DB script name must have a .sql extension");
        }

        int counter = 1;
        String newName;
        do {
            // Example: "update.sql" gives "update01.sql"; when that is taken, "update02.sql".
            // Counters above 99 print three digits.
            newName = scriptName.substring(0, dotPos) + String.format("%02d", counter) + scriptName.substring(dotPos);
            counter++;
        } while (existingScriptNames.contains(newName));

        return newName;
    }

}
