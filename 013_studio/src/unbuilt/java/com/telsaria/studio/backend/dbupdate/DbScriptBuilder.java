/*
 * Computes SQL migration scripts that bring an existing database schema in line with the project's
 * entity model, and edits the project's base create and init scripts to match. generateScripts
 * first sorts the tables reported by JDBC metadata into mapped entity tables, known join tables
 * and unknown tables. It then emits drop scripts for unknown tables, create scripts for new entity
 * and join tables, and column-level update scripts for existing ones. Every generated name goes
 * through createScriptName, which records it in reservedScriptNames so that later names cannot
 * collide. Results build up in scripts and extraScripts and are merged by finishScripts, so
 * getScripts is only filled after generateScripts has run.
 */
package com.telsaria.studio.backend.dbupdate;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.entity.CaseInsensitiveMap;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceStrategy;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RelationAttribute;
import com.telsaria.studio.common.model.join.JoinTable;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.NamedItem;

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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbScriptBuilder {
    /**
     * Tag set as the extra value of the discriminator check-constraint step from buildTableScript;
     * updateTables looks for it to give that step a regular update name instead of a handle name.
     */
    private static final String dtypeScriptMarker = "updateDtypeScript";
    protected Logger logger = LoggerFactory.getLogger(DbScriptBuilder.class);

    /**
     * Supplies all dialect-specific SQL text, the schema table map, the script namer and exclusion
     * rules; this class only decides which of its outputs go where.
     */
    protected AbstractDdlGenerator context;
    private Project project;

    private final DatabaseMetaData dbMetaData;
    private final String schema;
    /**
     * Lower-cased namespace plus an underscore, stripped from table names to form the short names
     * used in script file names. For example, namespace "Sales" gives "sales_", so table
     * "sales_order" becomes "order".
     */
    private final String tablePrefix;
    private final int tablePrefixLength;

    /**
     * Entities whose table already exists in the database, filled by collectExistingTables and
     * later sent through updateTables.
     */
    private List<ClassMetadata> existingEntities = new ArrayList<>();
    private List<EntityAttribute> existingJoinTables = new ArrayList<>();
    /**
     * Database tables that match neither an entity nor a known join table and are not excluded;
     * each one gets a drop script.
     */
    private Set<String> unknownTables = new HashSet<>();
    private List<ClassMetadata> newEntities = new ArrayList<>();
    private List<EntityAttribute> newJoinTables = new ArrayList<>();
    /**
     * Every script name already taken, seeded in generateScripts from the namer, the connection
     * provider and the project's stored scripts; createScriptName adds to it so that names stay
     * unique within one run.
     */
    private Set<String> reservedScriptNames = new HashSet<>();
    /**
     * Cleared when the base create or init script is blank, which turns off every later block
     * append, replace and remove on that script.
     */
    private boolean appendToCreateScript = true;
    private boolean appendToInitScript = true;
    private StringBuilder createDbScript;
    private StringBuilder initDbScript;
    /**
     * Main generated scripts keyed by file name; insertion order is kept, and finishScripts merges
     * extraScripts and the three base scripts into it.
     */
    private Map<String, String> scripts = new LinkedHashMap<>();
    /**
     * Secondary scripts, mostly constraint and foreign-key steps, kept apart until finishScripts
     * appends them to scripts.
     */
    private Map<String, String> extraScripts = new LinkedHashMap<>();
    /**
     * Fixed at construction from the base projects group; it switches the discriminator rules and
     * the column keep/drop rules in the helper predicates below.
     */
    private final boolean baseGroupMode;
    /**
     * Captured once at construction and passed to AbstractDdlGenerator.getScriptName, so every
     * name built by this instance starts from the same time value.
     */
    private final Date startTime;

    public DbScriptBuilder(DatabaseMetaData dbMetaData, AbstractDdlGenerator context) {
        this.dbMetaData = dbMetaData;
        this.context = context;
        this.project = context.metadata;
        // The schema name and the table prefix are derived here from the project, so a builder is
        // tied to one project and one schema for its lifetime.
        this.baseGroupMode = VersionUtils.isPlatformAboveFive999(context.metadata.getBaseProjectsGroup());
        this.schema = SchemaManager.getSchemaName(project);
        this.tablePrefix = project.getNamespace().toLowerCase() + '_';
        this.tablePrefixLength = tablePrefix.length();
        this.startTime = Calendar.getInstance().getTime();
    }

    /**
     * Runs the whole generation once. Classification must come before naming and script building,
     * because the drop, create and update steps read the lists it fills. Drops run before creates
     * and updates, and finishScripts must run last because it cleans and normalizes everything
     * collected.
     */
    public void generateScripts() {
        Map<String, EntityAttribute> currentTables = context.getSchemaTables();

        // collectExistingTables must run before collectNewEntities and addNewJoinTables, since
        // both treat anything not already found in the database as new.
        collectExistingTables(currentTables);
        collectNewEntities();

        addNewJoinTables(currentTables);

        // make a scripts:
        reservedScriptNames = new HashSet<>(context.namer.getScriptNames());
        // Names the connection provider and the stored project scripts already use are reserved
        // too, so a generated name never overwrites one of them.
        reservedScriptNames.addAll(context.connectionProvider.getScriptNames());
        reservedScriptNames.addAll(context.context.getScripts(project.getMainDbProperties().getType(), project.getPath()).keySet());

        // Loads the base create script. When it is missing or blank, the dialect name becomes its
        // content and appendToCreateScript is cleared, so that text goes through unedited except
        // for blank-line collapsing.
        final String createScript = context.namer.getScript("10.create-db.sql");
        createDbScript = new StringBuilder(createScript != null ? createScript : "");
        if (StringUtils.isBlank(createDbScript.toString())) {
            createDbScript.append(context.getDialectName());
            appendToCreateScript = false;
        }
        // The base init script is handled the same way, falling back to the identifier quote and
        // clearing appendToInitScript.
        final String initScript = context.namer.getScript("20.create-db.sql");
        initDbScript = new StringBuilder(initScript != null ? initScript : "");
        if (StringUtils.isBlank(initDbScript.toString())) {
            initDbScript.append(context.getIdentifierQuote());
            appendToInitScript = false;
        }

        // This local shadows the startTime field and is used only for the timing log lines; script
        // names still use the field.
        long startTime = System.currentTimeMillis();
        dropObsoleteTables();
        createEntityTables();
        createJoinTables();
        logger.debug("[perf] Process delete and create tables " + (System.currentTimeMillis() - startTime) + " ms");

        // Existing entity tables are copied into a separate list before updateTables processes
        // them.
        List<ClassMetadata> missed = new ArrayList<>();
        missed.addAll(existingEntities);
        startTime = System.currentTimeMillis();
        updateTables(missed);
        // Runs after updateTables and may write more update scripts for the same tables, this time
        // grouped by table parent together with subentities and base-project children.
        updateEntityTables();
        updateJoinTables();
        logger.debug("[perf] Process table updates " + (System.currentTimeMillis() - startTime) + " ms");
        finishScripts();
    }

    /**
     * Collects every schema join table that collectExistingTables did not find in the database.
     * List.contains relies on EntityAttribute equality, so two equal attributes count as the same
     * table.
     */
    private void addNewJoinTables(Map<String, EntityAttribute> currentTables) {
        for ( EntityAttribute r : currentTables.values()) {
            if(!existingJoinTables.contains(r)) {
                newJoinTables.add(r);
            }
        }
    }

    /**
     * Picks entities of the main data store whose table is not yet in the database and should be
     * created. Entities mapped onto a database view, non-persistent or embeddable entities,
     * entities without a table name, and excluded tables are skipped.
     */
    private void collectNewEntities() {
        // View names are lower-cased here, which is why the entity table is lower-cased before the
        // lookup below.
        Set<String> viewNames = loadViewNames(dbMetaData, schema);
        for (ClassMetadata entity : project.getEntitiesByDataStore(project.getMainDataStore())) {
            if (!existingEntities.contains(entity) &&
                    entity.getTable() != null && !viewNames.contains(entity.getTable().toLowerCase())) {
                if (entity.isPersistentEntity() && !entity.isEmbeddable()) {
                    if (!Strings.isNullOrEmpty(entity.getTable())
                            && !context.isTableExcluded(entity.getTable(), entity.isImported())) {
                        newEntities.add(entity);
                    }
                }
            }
        }
    }

    @SneakyThrows
    private void collectExistingTables(Map<String, EntityAttribute> currentTables) {
        try (ResultSet tables = dbMetaData.getTables(null, schema, "%", new String[]{"TABLE"})) {
            while (tables.next()) {
                // Column 3 of the JDBC getTables result is TABLE_NAME.
                String existingTable = tables.getString(3);
                ClassMetadata entity = findEntityByTable(existingTable);
                if (entity != null) {
                    existingEntities.add(entity);
                } else {
                    if (currentTables.containsKey(existingTable.toLowerCase())) {
                        existingJoinTables.add(currentTables.get(existingTable.toLowerCase()));
                    } else {
                        // Excluded tables are left out of unknownTables, so they never get a drop
                        // script.
                        if (!context.isTableExcluded(existingTable, false)) {
                            unknownTables.add(existingTable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges and cleans all collected output. Blocks for tables no longer in the model are removed
     * only from base scripts that were loaded, extraScripts are appended after the main scripts,
     * and every entry is normalized.
     */
    private void finishScripts() {
        if (appendToCreateScript) {
            removeUnselectedBlocks(createDbScript);
        }
        if (appendToInitScript) {
            removeUnselectedBlocks(initDbScript);
        }
        scripts.putAll(extraScripts);

        // Each put only replaces the value of an existing key, which is not a structural change,
        // so the iteration goes on without ConcurrentModificationException.
        for (Map.Entry<String, String> entry : scripts.entrySet()) {
            scripts.put(entry.getKey(), context.normalizeScript(entry.getValue()));
        }

        // The three base scripts are put in after normalization, so they get only blank-line
        // collapsing. The third is copied from the namer unchanged and may be null.
        scripts.put("10.create-db.sql", context.collapseBlankLines(createDbScript.toString()));
        scripts.put("20.create-db.sql", context.collapseBlankLines(initDbScript.toString()));
        scripts.put("30.create-db.sql", context.namer.getScript("30.create-db.sql"));
    }

    /**
     * Writes update scripts for join tables that already exist. Each table gets an optional main
     * update script and one handle script per step. The create block is replaced with the full
     * join-table DDL, and the init block is replaced with the constraint script only when there
     * are steps.
     */
    private void updateJoinTables() {
        for (EntityAttribute r : existingJoinTables) {
            ClassMetadata entity = r.getEntity();
            MetaPropertyInfo attribute = r.getAttribute();
            JoinTable joinTable = attribute.getJoinTable();
            // The script is built before the exclusion check, so excluded join tables still query
            // column metadata but produce no output.
            SqlStatement updateScript = buildJoinTableScript(entity, attribute, dbMetaData, schema);
            if (!Strings.isNullOrEmpty(updateScript.getScript())
                    || !updateScript.getSteps().isEmpty()) {
                String tableName = joinTable.getName();

                if (context.isTableExcluded(tableName, false)) continue;

                // The prefix check is case-sensitive and tableName is not lower-cased here, so an
                // upper-case join table name keeps its prefix in the short name.
                String shortName = tableName.startsWith(tablePrefix) ? tableName.substring(tablePrefixLength) : tableName;
                // The name is reserved even when the main script turns out empty and is not
                // stored.
                String scriptName = createScriptName(shortName, DdlAction.UPDATE, reservedScriptNames);
                if (!Strings.isNullOrEmpty(updateScript.getScript())) {
                    scripts.put(scriptName, updateScript.getScript());
                }
                if (appendToCreateScript) {
                    String script = context.getJoinTableCreate(entity, attribute);
                    context.replaceTableBlock(createDbScript, tableName, script);
                }

                if (!updateScript.getSteps().isEmpty()) {
                    for (DbScriptStep step : updateScript.getSteps()) {
                        // Each step gets its own name whose prefix follows the step's action; see
                        // scriptPrefix.
                        scriptName = createScriptNameForHandle(shortName, DdlAction.UPDATE, step, reservedScriptNames);
                        extraScripts.put(scriptName, step.getName());
                    }

                    if (appendToInitScript) {
                        String script = context.getJoinTableConstraints(entity, attribute);
                        context.replaceTableBlock(initDbScript, tableName, script);
                    }
                }
            }
        }
    }

    /**
     * Updates each table parent once, together with its subentities and its single-table children
     * from base projects. Tables that are blank or missing from the database are skipped. Every
     * parent handled is recorded so that updateOrphanTables can leave it out.
     */
    private void updateEntityTables() {
        Set<ClassMetadata> updatedEntities = new HashSet<>();
        for (ClassMetadata entity : project.getEntitiesByDataStore(project.getMainDataStore())) {
            //find nearest table parent
            ClassMetadata parent = context.findTableParent(entity);

            // Many entities share a table parent; the set makes sure each parent's table is
            // processed only once.
            if (parent != null && !updatedEntities.contains(parent)) {
                String tableName = parent.getTable();
                if (StringUtils.isBlank(tableName)) {
                    continue;
                }
                if (context.tableExists(dbMetaData, schema, tableName)) {

                    List<ClassMetadata> subentities = context.findSubEntities(parent, true);

                    // findSubEntities returns a list that is changed here by adding base-project
                    // single-table descendants, so all their attributes count as belonging to the
                    // parent's table.
                    subentities.addAll(collectSingleTableChildren(parent));

                    List<SqlStatement> scripts = buildTableScripts(parent, subentities);

                    updateTableScripts(parent, subentities, scripts);

                    updatedEntities.add(parent);
                }
            }
        }
        // Must run after the loop, because it needs the full set of parents that were already
        // processed.
        updateOrphanTables(updatedEntities);
    }

    /**
     * Handles entities from base projects that their own base project does not accept but that
     * still have a table. For each such table that exists and was not updated above, only the
     * columns no attribute maps are dropped.
     */
    private void updateOrphanTables(Set<ClassMetadata> updatedEntities) {
        List<ClassMetadata> orphanMetas = new ArrayList<>();
        for (BaseProject base : project.getAllBaseProjects()) {
            for (NamedItem item : base.getEntities()) {
                if (!base.acceptsEntity(item) && StringUtils.isNotBlank(item.getTable())) {
                    orphanMetas.add(item);
                }
            }
        }
        // Removing by ClassMetadata equality keeps tables already handled by updateEntityTables
        // from getting a second, drop-only script.
        orphanMetas.removeAll(updatedEntities);
        for (ClassMetadata orphan : orphanMetas) {
            String table = orphan.getTable();
            if (StringUtils.isBlank(table)) {
                continue;
            }
            if (context.tableExists(dbMetaData, schema, table)) {
                SqlStatement update = buildColumnDropScript(orphan);
                List<SqlStatement> updates = new ArrayList<>();
                // When nothing is to be dropped the list stays empty, and updateTableScripts
                // returns early without touching the base script blocks.
                if (!StringUtils.isBlank(update.getScript()) || !update.getSteps().isEmpty()) {
                    updates.add(update);
                }

                updateTableScripts(orphan, Collections.emptyList(), updates);
            }
        }
    }

    /**
     * Stores each statement as a numbered update script with its steps as separate handle scripts,
     * then rebuilds this table's blocks in the loaded base scripts. Returns false, with no side
     * effects, when there are no statements.
     */
    private boolean updateTableScripts(ClassMetadata mappedSuperclass, List<ClassMetadata> subentities, List<SqlStatement> scripts) {
        if (scripts.isEmpty()) return false;

        // Table names are lower-cased here, so the prefix check and the block names are
        // case-insensitive in practice.
        String mappedSuperTable = mappedSuperclass.getTable().toLowerCase();
        String shortName = mappedSuperTable.startsWith(tablePrefix) ? mappedSuperTable.substring(tablePrefixLength) : mappedSuperTable;

        for (SqlStatement update : scripts) {
            String scriptName = createScriptName(shortName, DdlAction.UPDATE, reservedScriptNames);
            if (!Strings.isNullOrEmpty(update.getScript())) {
                this.scripts.put(scriptName, update.getScript());
            }

            if (!update.getSteps().isEmpty()) {
                for (DbScriptStep step : update.getSteps()) {
                    scriptName = createScriptNameForHandle(shortName, DdlAction.UPDATE, step, reservedScriptNames);
                    // Step scripts get a trailing newline here; updateJoinTables stores step names
                    // without one.
                    extraScripts.put(scriptName, step.getName() + '\n');
                }
            }
        }

        // The create block is first replaced and then removed if the columns script is empty, so
        // an empty result leaves no block for this table.
        if (appendToCreateScript) {
            String script = context.getColumnsScript(mappedSuperclass, subentities);
            context.replaceTableBlock(createDbScript, mappedSuperTable, script);
            if (Strings.isNullOrEmpty(script)) {
                context.removeTableBlock(createDbScript, mappedSuperTable);
            }
        }

        if (appendToInitScript) {
            String script = context.buildJoinTableScript(mappedSuperclass, subentities);
            if (!Strings.isNullOrEmpty(script)) {
                context.replaceTableBlock(initDbScript, mappedSuperTable, script);
            } else {
                context.removeTableBlock(initDbScript, mappedSuperTable);
            }

        }
        return true;
    }

    /**
     * Writes update scripts for entities whose tables already exist, one main script per table
     * plus step scripts. It also replaces the table's blocks in the loaded base scripts with the
     * current create and init text, or removes the init block when there is no init text.
     */
    private void updateTables(List<ClassMetadata> missed) {
        for (ClassMetadata missedClass : missed) {
            SqlStatement update = buildTableScript(missedClass, dbMetaData, schema);

            // Tables with no differences produce no scripts and keep their base script blocks as
            // they are.
            if (Strings.isNullOrEmpty(update.getScript()) && update.getSteps().isEmpty()) continue;

            String tableName = missedClass.getTable().toLowerCase();
            String shortName = tableName.startsWith(tablePrefix) ? tableName.substring(tablePrefixLength) : tableName;

            String scriptName = createScriptName(shortName, DdlAction.UPDATE, reservedScriptNames);
            if (!Strings.isNullOrEmpty(update.getScript())) {
                this.scripts.put(scriptName, update.getScript());
            }

            if (appendToCreateScript) {
                String script = context.getDropTableSql(missedClass);
                context.replaceTableBlock(createDbScript, tableName, script);
            }

            if (!update.getSteps().isEmpty()) {
                for (DbScriptStep step : update.getSteps()) {

                    // The discriminator constraint step is named like a main update script, prefix
                    // "2", rather than through createScriptNameForHandle, which for an UPDATE
                    // handle would give prefix "1" and log a warning.
                    if (dtypeScriptMarker.equals(step.getExtra())) {
                        scriptName = createScriptName(shortName, DdlAction.UPDATE, reservedScriptNames);
                    } else {
                        scriptName = createScriptNameForHandle(shortName, DdlAction.UPDATE, step, reservedScriptNames);
                    }

                    extraScripts.put(scriptName, step.getName() + '\n');
                }
            }

            if (appendToInitScript) {
                String script = context.generateEntityScript(missedClass);
                if (!Strings.isNullOrEmpty(script)) {
                    context.replaceTableBlock(initDbScript, tableName, script);
                } else {
                    context.removeTableBlock(initDbScript, tableName);
                }
            }
        }
    }

    /**
     * Emits a create script for each new join table, plus a separate constraint script when the
     * dialect returns one. Both are appended as new blocks to the loaded base scripts.
     */
    private void createJoinTables() {
        for (EntityAttribute r : newJoinTables) {
            ClassMetadata entity = r.getEntity();
            MetaPropertyInfo attribute = r.getAttribute();

            String tableName = attribute.getJoinTable().getName();

            // Checked before any name is reserved, so excluded tables use up no script names.
            if (context.isTableExcluded(tableName, false)) continue;

            String shortName = tableName.startsWith(tablePrefix) ? tableName.substring(tablePrefixLength) : tableName;
            String scriptName = createScriptName(shortName, DdlAction.CREATE, reservedScriptNames);

            String script = context.getJoinTableCreate(entity, attribute);
            scripts.put(scriptName, script);

            if (appendToCreateScript) {
                context.appendTableBlock(createDbScript, tableName, script);
            }

            // The constraint script is named as a CREATE handle, giving prefix "2", while the
            // table itself gets prefix "1"; in file names that share the leading part, the table
            // script sorts first.
            script = context.getJoinTableConstraints(entity, attribute);
            if (!Strings.isNullOrEmpty(script)) {
                scriptName = createScriptNameForHandle(shortName, DdlAction.CREATE, new DbScriptStep(DdlAction.CREATE, script), reservedScriptNames);
                extraScripts.put(scriptName, script);

                if (appendToInitScript) {
                    context.appendTableBlock(initDbScript, tableName, script);
                }
            }
        }
    }

    /**
     * Emits a create script and an optional separate init script for each new entity table. The
     * same prefix ordering as createJoinTables puts the table ahead of its init script.
     */
    private void createEntityTables() {
        for (ClassMetadata newEntity : newEntities) {
            String tableName = newEntity.getTable().toLowerCase();

            String shortName = tableName.startsWith(tablePrefix) ? tableName.substring(tablePrefixLength) : tableName;
            String scriptName = createScriptName(shortName, DdlAction.CREATE, reservedScriptNames);

            // The text returned by getDropTableSql for the entity is what is stored under the
            // CREATE name and appended to the create block.
            String script = context.getDropTableSql(newEntity);
            scripts.put(scriptName, script);

            if (appendToCreateScript) {
                context.appendTableBlock(createDbScript, tableName, script);
            }

            String initScript = context.generateEntityScript(newEntity);

            if (!Strings.isNullOrEmpty(initScript)) {
                scriptName = createScriptNameForHandle(shortName, DdlAction.CREATE, new DbScriptStep(DdlAction.CREATE, initScript), reservedScriptNames);
                extraScripts.put(scriptName, initScript);

                if (appendToInitScript) {
                    context.appendTableBlock(initDbScript, tableName, initScript);
                }
            }

        }
    }

    /**
     * Emits a drop script for each unknown table and removes that table's blocks from the loaded
     * base scripts.
     */
    private void dropObsoleteTables() {
        for (String obsolete : unknownTables) {
            String shortName = obsolete.startsWith(tablePrefix) ? obsolete.substring(tablePrefixLength) : obsolete;
            String scriptName;
            DbType db = project.getMainDbProperties().getType();
            // MSSQL variants use the normal DROP prefix "2"; every other dialect uses "0", so the
            // drop sorts ahead of the "1" and "2" scripts that share the same leading part.
            if (db == DbType.MSSQL || db == DbType.MSSQL_2012) {
                scriptName = createScriptName(shortName, DdlAction.DROP, reservedScriptNames);
            } else {
                scriptName = createScriptName(shortName, DdlAction.DROP, reservedScriptNames, "0");
            }

            // The drop text comes from readColumnMetadata: its step texts are concatenated with no
            // separator, followed by its main script.
            SqlStatement statement = context.readColumnMetadata(dbMetaData, schema, obsolete);
            StringBuilder script = new StringBuilder();
            if (!statement.getSteps().isEmpty()) {
                for (DbScriptStep step : statement.getSteps()) {
                    script.append(step.getName());
                }
            }
            script.append(statement.getScript());

            scripts.put(scriptName, script.toString());
            if (appendToCreateScript) {
                context.removeTableBlock(createDbScript, obsolete);
            }
            if (appendToInitScript) {
                context.removeTableBlock(initDbScript, obsolete);
            }
        }
    }

    /**
     * Returns the live map, not a copy. It is empty until generateScripts has run.
     */
    public Map<String, String> getScripts() {
        return scripts;
    }

    /**
     * Matches the first entity of the main data store whose table name equals the given one,
     * ignoring case. Returns null when none matches; entities with a null table never match.
     */
    protected ClassMetadata findEntityByTable(String existingTable) {
        return project.streamEntitiesByDataStore(project.getMainDataStore())
                .filter(e -> existingTable.equalsIgnoreCase(e.getTable()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the lower-cased names of all views in the schema. On SQLException, including one
     * thrown while closing, it logs a warning and returns whatever was collected, possibly
     * nothing, so views are then not filtered out.
     */
    protected Set<String> loadViewNames(DatabaseMetaData dbMetaData, String schema) {
        Set<String> tables = new HashSet<>();
        try (ResultSet tablesResult = dbMetaData.getTables(null, schema, "%", new String[]{"VIEW"})) {
            while (tablesResult.next()) {
                String table = tablesResult.getString(3);
                tables.add(table.toLowerCase());
            }
        } catch (SQLException e) {
            logger.warn("Cannot get db views");
        }
        return tables;
    }

    /**
     * Removes "-- begin name ... -- end name" blocks whose name matches no entity table, no parent
     * table of an entity, and no schema join table. The builder is changed in place.
     */
    protected void removeUnselectedBlocks(StringBuilder initDbScript) {
        // Under DOTALL the greedy ".+" runs to the last "-- end" carrying the same name, and the
        // back-reference requires the begin and end names to be equal.
        Pattern pattern = Pattern.compile("-- begin (\\w+)\\s+.+-- end (\\1)\\s+", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(initDbScript);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String table = matcher.group(1);
            boolean isPresent = false;
            for (ClassMetadata entity : project.getEntitiesByDataStore(project.getMainDataStore())) {
                if (table.equalsIgnoreCase(entity.getTable())
                        || entity.getParent() != null && table.equalsIgnoreCase(EntityUtils2.getTableName(entity.getParent()))) {
                    isPresent = true;
                    break;
                }
            }
            if(!isPresent) {
                for (String tableName: context.getSchemaTables().keySet()) {
                    if (table.equalsIgnoreCase(tableName)) {
                        isPresent = true;
                        break;
                    }
                }
            }
            // quoteReplacement keeps the kept block literal, so "$" or "\" in SQL is not read as a
            // group reference.
            if (isPresent) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
            } else {
                matcher.appendReplacement(sb, "");
            }
        }
        matcher.appendTail(sb);
        // The builder is replaced only after matching is finished, because the matcher reads it as
        // its input sequence.
        initDbScript.replace(0, initDbScript.length(), sb.toString());
    }

    /**
     * Compares one entity's table with the database columns and returns a main script plus steps.
     * The main script holds new-column statements, then drops of unmapped columns, then
     * type-change recreations. Steps carry foreign keys, indexes, nullability changes, a
     * primary-key change and the discriminator constraint.
     */
    @SneakyThrows
    protected SqlStatement buildTableScript(ClassMetadata entity, DatabaseMetaData dbMetaData, String schema) {
        ClassMetadata root = EntityUtils2.findRootEntity(entity);
        InheritanceStrategy baseGroupStrategy = EntityUtils2.getInheritanceType(entity);
        String tableName = entity.getTable();
        StringBuilder script = new StringBuilder();
        List<DbScriptStep> scriptSteps = new ArrayList<>();
        StringBuilder recreation = new StringBuilder();
        List<String> unmappedColumns = new ArrayList<>();

        // Both maps are case-insensitive, so database column names and model column names match
        // regardless of case.
        Map<String, MetaPropertyInfo> allAttributes = new CaseInsensitiveMap<>();
        Map<String, MetaPropertyInfo> nonDroppable = new CaseInsensitiveMap<>();
        Map<String, MetaPropertyInfo> properties = context.entityTools.getEmbeddedColumns(entity);
        Map<String, MetaPropertyInfo> keyCorrection = context.entityTools.getEmbeddedIdColumns(entity);
        // collectAttributes also adds mapped-superclass embedded columns into properties and
        // keyCorrection, so it must run before the column loop reads those maps.
        List<MetaPropertyInfo> propertyInfos = collectAttributes(entity, properties, keyCorrection);
        List<MetaPropertyInfo> inherited = entity.getInheritedAttributes();

        // The second value of the primary-key result is cast unchecked to a set of normalized
        // column names; primary-key columns are never put on the drop list.
        Set<String> pkConstraintSet = (Set<String>) context.connectionProvider.getPrimaryKey(dbMetaData, schema, project.getMainDbProperties(), entity.getTable()).second;
        String persistentDiscriminator = entity.getDiscriminatorColumnName();
        try (ResultSet columns = dbMetaData.getColumns(
                null, schema, SchemaManager.normalizeAppIdentifier(project, entity.getTable()), "%")) {
            while (columns.next()) {
                String column = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));

                boolean isKey = false;
                // Lookup order: attribute columns first, then embedded columns, then embedded-id
                // columns. Only a hit in the last map marks the column as a key.
                MetaPropertyInfo keyAttribute = context.findAttributeByColumn(entity, column, propertyInfos);
                if (keyAttribute == null) {
                    keyAttribute = properties.get(column);
                }
                if (keyAttribute == null) {
                    keyAttribute = keyCorrection.get(column);
                    if (keyAttribute != null) {
                        isKey = true;
                    }
                }

                if (keyAttribute != null) {
                    // A non-empty change script means the column's definition differs and must be
                    // recreated; it is held back and appended after all adds and drops.
                    String columnChangeScript = context.getColumnChangeScript(entity, keyAttribute, columns, column, false, isKey);
                    if (!Strings.isNullOrEmpty(columnChangeScript)) {
                        recreation.append(columnChangeScript);
                    } else {
                        // With an unchanged reference column that has no foreign key to the target
                        // entity, a foreign-key step is prepared, together with an index when none
                        // exists under the built name.
                        if (keyAttribute.getType() instanceof ClassMetadata) {
                            if (!context.isForeignKeyToEntity(dbMetaData, schema, tableName, keyAttribute, column)) {
                                DbScriptStep foreignKey = context.createForeignKey(entity, keyAttribute, column);
                                String indexScript = null;
                                String indexName = context.buildIndexName(tableName, column.toUpperCase());
                                if (!context.indexExists(indexName, tableName, dbMetaData, schema)) {
                                    context.setNamespace(indexName);
                                    indexScript = context.getIndexSql(entity, keyAttribute, column);
                                }
                                // The foreign-key step is added only when the column is droppable.
                                // If a foreign-key constraint already exists on it, the column is
                                // dropped and re-added, and the index is rebuilt except on HSQL.
                                if (foreignKey != null && context.isDroppableColumn(entity, column)) {
                                    String fkConstraintName = context.getFkConstraintName(dbMetaData, schema, tableName, column);
                                    if (fkConstraintName != null) {
                                        SqlStatement dropScript = context.getDropColumnSql(tableName, column);
                                        script.append(dropScript.getScript()).append('\n');
                                        scriptSteps.addAll(dropScript.getSteps());
                                        script.append(context.buildAddColumnStatement(entity, keyAttribute, column)).append('\n');
                                        if (project.getMainDbProperties().getType() != DbType.HSQL) {
                                            indexScript = context.getIndexSql(entity, keyAttribute, column);
                                        }
                                    }
                                    // Foreign key and index are merged into one CREATE step when
                                    // an index script exists, so both end up in a single handle
                                    // script.
                                    if (!Strings.isNullOrEmpty(indexScript)) {
                                        scriptSteps.add(new DbScriptStep(DdlAction.CREATE, foreignKey.getName() + '\n' + indexScript));
                                    } else {
                                        scriptSteps.add(foreignKey);
                                    }
                                }
                            }
                        }
                    }
                    // Every mapped column is kept whether or not a change was found, and kept
                    // columns are never dropped or re-added.
                    nonDroppable.put(column, keyAttribute);
                    continue;
                }

                // Inherited attributes count only for table-per-class entities or the root;
                // otherwise inherited columns live in another table and stay unmapped here.
                if (EntityUtils2.getInheritanceType(entity) == InheritanceStrategy.TABLE_PER_CLASS || root == entity) {
                    keyAttribute = context.findAttributeByColumn(entity, column, inherited);
                }

                // A column named DTYPE also counts as the discriminator when no discriminator name
                // is configured and hasDiscriminatorColumn holds.
                boolean isDtypeColumn = column.equalsIgnoreCase(persistentDiscriminator);
                if (!isDtypeColumn && StringUtils.isBlank(persistentDiscriminator) &&
                        column.equalsIgnoreCase("DTYPE") &&
                        hasDiscriminatorColumn(entity, root, baseGroupStrategy)) {
                    isDtypeColumn = true;
                }

                // The primary-key join column and the discriminator are kept even without an
                // attribute; only the discriminator gets a change check.
                if (keyAttribute != null || column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) || isDtypeColumn) {
                    if (isDtypeColumn) {
                        MetaPropertyInfo discriminatorAttribute = context.createDiscriminatorAttribute(entity);
                        String columnChangeScript = context.getColumnChangeScript(entity, discriminatorAttribute, columns, column, isDtypeColumn, isKey);
                        if (!Strings.isNullOrEmpty(columnChangeScript)) {
                            recreation.append(columnChangeScript);
                        }
                    }

                    nonDroppable.put(column, keyAttribute);
                    continue;
                }

                // An unmapped column becomes a drop candidate unless it is part of the primary
                // key.
                if (!pkConstraintSet.contains(SchemaManager.normalizeAppIdentifier(project, column))) {
                    unmappedColumns.add(column);
                }
            }
        }
        // For JOINED tables with a single-column primary key that is not the configured join
        // column, a step moves the key onto that column. A composite key is left alone.
        if (baseGroupStrategy == InheritanceStrategy.JOINED) {
            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName()) && pkConstraintSet.size() == 1) {
                if(!pkConstraintSet.contains(SchemaManager.normalizeAppIdentifier(project, entity.getPrimaryKeyJoinColumnName()))) {
                    scriptSteps.add(new DbScriptStep(DdlAction.UPDATE, context.getPrimaryKeyUpdateSql(
                            entity.getTable(), pkConstraintSet.iterator().next().toUpperCase(), entity.getPrimaryKeyJoinColumnName())));
                }
            }
        }

        context.collectIndexChanges(entity, dbMetaData, schema, scriptSteps, false);

        // Attributes with a column not yet in the database become new columns; the empty list
        // means nothing extra is excluded.
        addUnmappedAttributes(propertyInfos, Collections.emptyList(), allAttributes, nonDroppable);

        // When the parent or this entity uses JOINED inheritance, inherited columns are only
        // marked as kept, not added. Embedded and transient fields are skipped, and references are
        // skipped unless they are single-valued with a column.
        ClassMetadata parent = EntityUtils2.findPersistentParent(entity);
        if (parent != null && (EntityUtils2.getInheritanceType(parent) == InheritanceStrategy.JOINED ||
                baseGroupStrategy == InheritanceStrategy.JOINED)) {
            for (MetaPropertyInfo parentField : inherited) {
                if (parentField.isEmbedded() || parentField.isTransient()) continue;
                boolean hasColumn = !Strings.isNullOrEmpty(parentField.getColumn());
                boolean isSingleRef = parentField.getCardinality() == Cardinality.MANY_TO_ONE || parentField.getCardinality() == Cardinality.ONE_TO_ONE;
                boolean isJoinTable = hasColumn && isSingleRef;
                if (parentField.isClass() && !isJoinTable) continue;
                nonDroppable.put(parentField.getColumn(), parentField);
            }
        } else {
            addUnmappedAttributes(inherited, Collections.emptyList(), allAttributes, nonDroppable);
        }

        // The discriminator name defaults to "DTYPE" when none is configured.
        String constraint = "";
        String discriminatorColumn = persistentDiscriminator;
        if (discriminatorColumn == null) discriminatorColumn = "DTYPE";

        boolean isDiscriminatorRequires = needsDiscriminatorColumn(entity, root, baseGroupStrategy, nonDroppable, discriminatorColumn);

        if (isDiscriminatorRequires) {
            allAttributes.put(discriminatorColumn, context.createDiscriminatorAttribute(entity));
            // The check constraint fixes the discriminator value only for leaf entities. The value
            // is the configured discriminator or else the entity name, so a leaf "Customer" with
            // none gives 'Customer'.
            if (!EntityUtils2.hasPersistentChild(entity, project)) {
                String dtype = StringUtils.isNotBlank(entity.getDiscriminator()) ?
                        entity.getDiscriminator() :
                        entity.getName();
                constraint = context.getConstraintSql(tableName, discriminatorColumn, "'" + dtype + "'", true);
            }
        }

        // Embedded and embedded-id columns missing from the database are added; they take the
        // add-column path in the loop below.
        for (String column : properties.keySet()) {
            if (!nonDroppable.containsKey(column)) {
                allAttributes.put(column, properties.get(column));
            }
        }

        for (String column : keyCorrection.keySet()) {
            if (!nonDroppable.containsKey(column)) {
                allAttributes.put(column, keyCorrection.get(column));
            }
        }

        // Tracks attributes that already got a nullability step, so that an embedded key spread
        // over several columns gets only one.
        List<MetaPropertyInfo> nullCorrection = new ArrayList<>();
        for (String column : allAttributes.keySet()) {
            MetaPropertyInfo keyAttribute = allAttributes.get(column);

            boolean isNewKey = keyCorrection.containsKey(column);
            // Plain attributes get new-column SQL and a foreign key, with an index when none
            // exists. Embedded and embedded-id columns go through buildAddColumnStatement instead.
            if (!properties.containsKey(column) && !isNewKey) {
                script.append(context.getNewColumnSql(entity, keyAttribute)).append('\n');
                DbScriptStep ref = context.createForeignKey(entity, keyAttribute, null);
                String indexScript = null;
                String indexName = context.buildIndexName(tableName, keyAttribute.getColumn().toUpperCase());
                if (!context.indexExists(indexName, tableName, dbMetaData, schema)) {
                    context.setNamespace(indexName);
                    indexScript = context.getIndexSql(entity, keyAttribute, null);
                }
                if (!Strings.isNullOrEmpty(indexScript) && ref != null) {
                    scriptSteps.add(new DbScriptStep(DdlAction.CREATE, ref.getName() + '\n' + indexScript));
                } else if (ref != null) {
                    scriptSteps.add(ref);
                }
            } else {
                String s = context.buildAddColumnStatement(entity, keyAttribute, column);
                script.append(s).append('\n');

                MetaPropertyInfo attribute = keyAttribute;
                if (isNewKey) {
                    MetaPropertyInfo property = context.findEmbeddedKeyAttribute(entity, column);
                    if (property != null) {
                        attribute = property;
                    }
                }
                // For embedded-id columns the matching key attribute is used when found, and the
                // nullability step is then built without a column name.
                if (!nullCorrection.contains(attribute) && context.isSingleValueAssociation(attribute)) {
                    scriptSteps.add(context.buildAlterNullableStatement(entity, attribute, isNewKey ? null : column.toUpperCase()));
                    nullCorrection.add(attribute);
                }
            }
        }

        // Drops happen only for columns the dialect reports as droppable, and the drop steps are
        // collected alongside.
        for (String column : unmappedColumns) {
            if (context.isDroppableColumn(entity, column)) {
                SqlStatement updateScript = context.getDropColumnSql(tableName, column);
                script.append(updateScript.getScript()).append('\n');
                scriptSteps.addAll(updateScript.getSteps());
            }
        }

        // Recreation statements go last, after all adds and drops.
        script.append(recreation);

        // The constraint is tagged with dtypeScriptMarker so that updateTables names it as a main
        // update script.
        if (StringUtils.isNotBlank(constraint)) {
            scriptSteps.add(new DbScriptStep(DdlAction.UPDATE, constraint, dtypeScriptMarker));
        }
        return new SqlStatement(script.toString(), scriptSteps);
    }

    /**
     * Gathers the attributes that may map columns of this entity's table: its own, those of parent
     * mapped superclasses, of single-table children without their own inheritance type, and of
     * subentities. The properties and keyCorrection maps passed in are changed in place.
     */
    protected List<MetaPropertyInfo> collectAttributes(ClassMetadata entity, Map<String, MetaPropertyInfo> properties,
                                                       Map<String, MetaPropertyInfo> keyCorrection) {
        List<MetaPropertyInfo> attributes = new ArrayList<>(entity.getAttributes());
        // Walks up only while the parent is a mapped superclass; the first real entity parent
        // stops the walk, since its columns live in its own table.
        for (ClassMetadata parent = entity.getParent(); parent != null && parent.isMappedSuperclass(); parent = parent.getParent()) {
            properties.putAll(context.entityTools.getEmbeddedColumns(parent));
            keyCorrection.putAll(context.entityTools.getEmbeddedIdColumns(parent));
            // Mapped superclasses that are NamedItem add only their embedded columns, not their
            // attributes.
            if (!(parent instanceof NamedItem)) {
                attributes.addAll(parent.getAttributes());
            }
        }
        ClassMetadata root = EntityUtils2.findRootEntity(entity);
        // Children are included for single-table entities, and for the root when it has no
        // inheritance type set, since their columns share this table.
        if (entity.getInheritanceType() == InheritanceStrategy.SINGLE_TABLE
                || root != null && root.equals(entity) && entity.getInheritanceType() == null) {
            for (ClassMetadata child : context.getChildEntities(entity)) {
                if (child.getInheritanceType() == null) {
                    attributes.addAll(child.getAttributes());
                }
            }
        }
        for (ClassMetadata subEntity : context.findSubEntities(entity, false)) {
            attributes.addAll(subEntity.getAttributes());
        }
        return attributes;
    }

    // Collects base project entities stored in the given entity's table, recursively
    private List<ClassMetadata> collectSingleTableChildren(ClassMetadata entity) {
        // Descendants come out depth-first, matched on parent equality and single-table
        // inheritance. A child listed in several base projects is added once per listing.
        List<ClassMetadata> children = new ArrayList<>();
        for (BaseProject base : project.getAllBaseProjects()) {
            for (ClassMetadata child : base.getEntities()) {
                if (EntityUtils2.getInheritanceType(child) == InheritanceStrategy.SINGLE_TABLE && entity.equals(child.getParent())
                        && child instanceof NamedItem) {
                    children.add(child);
                    children.addAll(collectSingleTableChildren(child));
                }
            }
        }
        return children;
    }

    /**
     * Builds drop statements for columns of an entity's table that neither its attributes, its
     * single-table descendants' attributes nor its embedded columns map, and that isMissingColumn
     * accepts. It never adds columns.
     */
    @SneakyThrows
    protected SqlStatement buildColumnDropScript(ClassMetadata entity) {
        List<String> droppedColumns = new ArrayList<>();
        Map<String, MetaPropertyInfo> properties = context.entityTools.getEmbeddedColumns(entity);
        List<MetaPropertyInfo> attributes = new ArrayList<>(entity.getAllAttributes());
        List<ClassMetadata> children = collectSingleTableChildren(entity);
        for (ClassMetadata child : children) {
            attributes.addAll(child.getAttributes());
        }
        String tableName = entity.getTable();
        try (ResultSet columns = dbMetaData.getColumns(
                null, schema, SchemaManager.normalizeAppIdentifier(project, tableName), "%")) {
            while (columns.next()) {
                String column = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));
                // A null entity is passed, so the lookup and the droppable check do not depend on
                // a specific entity.
                MetaPropertyInfo attribute = context.findAttributeByColumn(null, column, attributes);
                if (attribute == null) {
                    attribute = properties.get(column);
                }
                // Columns are collected first and dropped after the result set is closed.
                if (isMissingColumn(entity, children, column, attribute)) {
                    droppedColumns.add(column);
                }
            }
        }
        StringBuilder script = new StringBuilder();
        List<DbScriptStep> scriptSteps = new ArrayList<>();
        for (String column : droppedColumns) {
            if (context.isDroppableColumn(null, column)) {
                SqlStatement dropScript = context.getDropColumnSql(tableName, column);
                script.append(dropScript.getScript()).append('\n');
                scriptSteps.addAll(dropScript.getSteps());
            }
        }
        return new SqlStatement(script.toString(), scriptSteps);
    }

    /**
     * Like buildTableScript, but for a table parent with its subentities. Returns up to two
     * statements: the column changes, and a separate discriminator constraint. Returns an empty
     * list when nothing changes.
     */
    @SneakyThrows
    protected List<SqlStatement> buildTableScripts(ClassMetadata entity, List<ClassMetadata> subentities) {
        String tableName = entity.getTable();
        StringBuilder script = new StringBuilder();
        List<DbScriptStep> scriptSteps = new ArrayList<>();
        StringBuilder recreation = new StringBuilder();
        List<String> unmappedColumns = new ArrayList<>();

        Map<String, MetaPropertyInfo> allAttributes = new CaseInsensitiveMap<>();
        Map<String, MetaPropertyInfo> nonDroppable = new CaseInsensitiveMap<>();
        Map<String, MetaPropertyInfo> properties = context.entityTools.getEmbeddedColumns(entity);
        // propertyInfos covers the parent and all subentities for column matching.
        // constraintAttributes covers the parent and base-project subentities, whose columns are
        // kept without change checks and never added.
        List<MetaPropertyInfo> propertyInfos = new ArrayList<>(entity.getAttributes());
        List<MetaPropertyInfo> constraintAttributes = new ArrayList<>(entity.getAttributes());
        List<ClassMetadata> baseGroupParents = new ArrayList<>();
        for (ClassMetadata parent : subentities) {
            propertyInfos.addAll(parent.getAttributes());

            // Subentities that belong to the project itself go to baseGroupParents, which decides
            // the DTYPE constraint value.
            if (!project.getEntities().contains(parent)) {
                constraintAttributes.addAll(parent.getAttributes());
            } else {
                baseGroupParents.add(parent);
            }

            properties.putAll(context.entityTools.getEmbeddedColumns(parent));
        }

        List<MetaPropertyInfo> inherited = entity.getInheritedAttributes();
        try (ResultSet columns = dbMetaData.getColumns(
                null, schema, SchemaManager.normalizeAppIdentifier(project, tableName), "%")) {
            while (columns.next()) {
                String column = Strings.nullToEmpty(columns.getString("COLUMN_NAME"));

                MetaPropertyInfo keyAttribute = context.findAttributeByColumn(null, column, propertyInfos);

                if (keyAttribute == null) {
                    keyAttribute = properties.get(column);
                }

                // Existing columns mapped by a parent or base-project attribute are kept as they
                // are. Only columns of project subentities are checked for changes and missing
                // foreign keys, as in buildTableScript.
                if (keyAttribute != null){
                    if(!constraintAttributes.contains(keyAttribute)) {
                        String columnChangeScript = context.getColumnChangeScript(entity, keyAttribute, columns, column, false,false);
                        if (!Strings.isNullOrEmpty(columnChangeScript)) {
                            recreation.append(columnChangeScript);
                        } else {
                            if(keyAttribute.getType() instanceof ClassMetadata) {
                                if (!context.isForeignKeyToEntity(dbMetaData, schema, entity.getTable(), keyAttribute, column)) {
                                    DbScriptStep foreignKey = context.createForeignKey(entity, keyAttribute, column);
                                    String indexScript = null;
                                    String indexName = context.buildIndexName(tableName, column.toUpperCase());
                                    if (!context.indexExists(indexName, tableName, dbMetaData, schema)) {
                                        context.setNamespace(indexName);
                                        indexScript = context.getIndexSql(entity, keyAttribute, column);
                                    }
                                    // The foreign-key step is added only for droppable columns, as
                                    // in buildTableScript.
                                    if (foreignKey != null && context.isDroppableColumn(null, column)) {
                                        String fkConstraintName = context.getFkConstraintName(dbMetaData, schema, tableName, column);
                                        if (fkConstraintName != null) {
                                            SqlStatement dropScript = context.getDropColumnSql(tableName, column);
                                            script.append(dropScript.getScript()).append('\n');
                                            scriptSteps.addAll(dropScript.getSteps());
                                            script.append(context.buildAddColumnStatement(entity, keyAttribute, column)).append('\n');
                                            if (project.getMainDbProperties().getType() != DbType.HSQL) {
                                                indexScript = context.getIndexSql(entity, keyAttribute, column);
                                            }
                                        }
                                        if (!Strings.isNullOrEmpty(indexScript)) {
                                            scriptSteps.add(new DbScriptStep(DdlAction.CREATE, foreignKey.getName() + '\n' + indexScript));
                                        } else {
                                            scriptSteps.add(foreignKey);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    nonDroppable.put(column, keyAttribute);
                    continue;
                }

                // Unmapped columns get a second lookup among inherited attributes, then
                // isExistingColumn decides whether to keep or drop them.
                keyAttribute = context.findAttributeByColumn(null, column, inherited);

                if (isExistingColumn(entity, subentities, column, keyAttribute)) {
                    nonDroppable.put(column, keyAttribute);
                } else {
                    unmappedColumns.add(column);
                }
            }
        }
        // Excluding constraintAttributes means only attributes of the project's own subentities
        // produce new columns.
        addUnmappedAttributes(propertyInfos, constraintAttributes, allAttributes, nonDroppable);

        String constraint = "";
        // In base-group mode a plain JOINED or SINGLE_TABLE parent without a DTYPE column gets
        // one. The constraint value is fixed only when exactly one project subentity exists, using
        // its discriminator or else its name.
        if (baseGroupMode) {
            InheritanceStrategy baseGroupStrategy = EntityUtils2.getInheritanceType(entity);
            if (baseGroupStrategy == InheritanceStrategy.JOINED || baseGroupStrategy == InheritanceStrategy.SINGLE_TABLE) {
                if (EntityUtils2.isPlainEntity(entity, context.metadata) && !nonDroppable.containsKey("DTYPE")) {
                    allAttributes.put("DTYPE", context.createDiscriminatorAttribute(entity));

                    if (baseGroupParents.size() == 1) {
                        ClassMetadata parent = baseGroupParents.get(0);
                        String dtype = StringUtils.isNotBlank(parent.getDiscriminator()) ?
                                parent.getDiscriminator() :
                                parent.getName();
                        constraint = context.getConstraintSql(tableName, "DTYPE", "'" + dtype + "'", true);
                    }
                }
            }
        }

        // Embedded columns not yet present are added and take the add-column path below.
        for (String column : properties.keySet()) {
            if (!nonDroppable.containsKey(column)) {
                allAttributes.put(column, properties.get(column));
            }
        }

        for (String column : allAttributes.keySet()) {
            MetaPropertyInfo keyAttribute = allAttributes.get(column);

            if (!properties.containsKey(column)) {
                script.append(context.getNewColumnSql(entity, keyAttribute)).append('\n');
                DbScriptStep ref = context.createForeignKey(entity, keyAttribute, null);
                String indexScript = null;
                String indexName = context.buildIndexName(tableName, keyAttribute.getColumn().toUpperCase());
                if (!context.indexExists(indexName, tableName, dbMetaData, schema)) {
                    context.setNamespace(indexName);
                    indexScript = context.getIndexSql(entity, keyAttribute, null);
                }
                if (!Strings.isNullOrEmpty(indexScript) && ref != null) {
                    scriptSteps.add(new DbScriptStep(DdlAction.CREATE, ref.getName() + '\n' + indexScript));
                } else if (ref != null) {
                    scriptSteps.add(ref);
                }
            } else {
                String s = context.buildAddColumnStatement(entity, keyAttribute, column);
                script.append(s).append('\n');

                // Embedded single-value associations get a reference constraint to the referenced
                // entity; the attribute type is cast to ClassMetadata.
                if (context.isSingleValueAssociation(keyAttribute)) {
                    ClassMetadata otherEntity = (ClassMetadata) keyAttribute.getType();
                    scriptSteps.add(context.createReferenceConstraint(entity.getTable(), column.toUpperCase(), otherEntity));
                }
            }
        }

        // Index changes are collected before the drop steps are appended, so they come earlier in
        // the step list.
        context.collectIndexChanges(entity, dbMetaData, schema, scriptSteps, false);

        for (String column : unmappedColumns) {
            if (context.isDroppableColumn(null, column)) {
                SqlStatement updateScript = context.getDropColumnSql(tableName, column);
                script.append(updateScript.getScript()).append('\n');
                scriptSteps.addAll(updateScript.getSteps());
            }
        }


        script.append(recreation);

        List<SqlStatement> result = new ArrayList<>();
        if (StringUtils.isNotBlank(script.toString()) || !scriptSteps.isEmpty()) {
            result.add(new SqlStatement(script.toString(), scriptSteps));
        }
        // The constraint goes into its own statement with no steps, so updateTableScripts gives it
        // a separate update script name.
        if (StringUtils.isNotBlank(constraint)) {
            result.add(new SqlStatement(constraint, Collections.emptyList()));
        }

        return result;
    }

    /**
     * Compares a join table's columns with its join and inverse join columns. Missing columns are
     * added as UUID columns with reference constraints, other columns are dropped where allowed,
     * and the primary key is rebuilt whenever a column was added.
     */
    @SneakyThrows
    protected SqlStatement buildJoinTableScript(ClassMetadata entity, MetaPropertyInfo attribute, DatabaseMetaData dbMetaData, String schema) {
        JoinTable joinTable = attribute.getJoinTable();
        StringBuilder script = new StringBuilder();
        List<DbScriptStep> scriptSteps = new ArrayList<>();
        boolean hasNewRefs = false;
        List<String> currentRefs = new ArrayList<>();
        List<String> refs = new ArrayList<>();
        List<String> allColumns = new ArrayList<>();
        // Column names are upper-cased so that they can be compared with the upper-cased join
        // column names below.
        try (ResultSet columns = dbMetaData.getColumns(
                null, schema, SchemaManager.normalizeAppIdentifier(project, joinTable.getName()), "%")) {
            while (columns.next()) {
                String column = Strings.nullToEmpty(columns.getString("COLUMN_NAME")).toUpperCase();
                allColumns.add(column);
            }
        }

        String col = joinTable.getJoinColumn().getName();
        String joinTableName = joinTable.getName();
        // A missing join column is added and tied to the owning entity; refs collects columns
        // added in this run.
        if (!allColumns.contains(col.toUpperCase())) {
            hasNewRefs = true;
            String checkScript = context.getColumnSql(joinTableName, col, DataType.UUID, true);
            script.append(checkScript).append('\n');
            refs.add(col.toUpperCase());
            DbScriptStep indexScript = context.createReferenceConstraint(joinTableName, col, entity);
            scriptSteps.add(indexScript);
        } else {
            String joinColumn = col.toUpperCase();
            currentRefs.add(joinColumn);

            // An existing join column gets a reference constraint only when getTableName's table
            // for the entity does not exist in the schema.
            String refTable = EntityUtils2.getTableName(entity);
            if (!context.tableExists(dbMetaData, schema, refTable)) {
                DbScriptStep indexScript = context.createReferenceConstraint(joinTableName, col, entity);
                scriptSteps.add(indexScript);
            }
        }
        col = joinTable.getInverseJoinColumn().getName();

        // The attribute is cast to RelationAttribute here, and its type to ClassMetadata below.
        String inverseTable = context.getReferencedTable((RelationAttribute) attribute);

        if (!allColumns.contains(joinTable.getInverseJoinColumn().getName().toUpperCase())) {
            hasNewRefs = true;
            String checkScript = context.getColumnSql(joinTableName, col, DataType.UUID, true);
            script.append(checkScript).append('\n');
            refs.add(col.toUpperCase());
            DbScriptStep indexScript = context.createReferenceConstraint(joinTableName, col, (ClassMetadata) attribute.getType());
            scriptSteps.add(indexScript);
        } else {
            String joinColumn = col.toUpperCase();
            currentRefs.add(joinColumn);

            if (!context.tableExists(dbMetaData, schema, inverseTable)) {
                DbScriptStep indexScript = context.createReferenceConstraint(joinTableName, col, (ClassMetadata) attribute.getType());
                scriptSteps.add(indexScript);
            }
        }

        // Any column that is neither a join nor an inverse join column is dropped if the dialect
        // allows it.
        for (String column : allColumns) {
            if (!refs.contains(column) && !currentRefs.contains(column)) {
                if (context.isDroppableColumn(entity, column)) {
                    SqlStatement updateScript = context.getDropColumnSql(joinTableName, column);
                    script.append(updateScript.getScript()).append('\n');
                    scriptSteps.addAll(updateScript.getSteps());
                }
            }
        }

        // The primary key covers existing join columns first, then new ones. For example, existing
        // "A_ID" plus added "B_ID" gives a key over A_ID, B_ID.
        if (hasNewRefs) {
            currentRefs.addAll(refs);
            DbScriptStep indexScript = context.createJoinTablePrimaryKey(joinTableName, currentRefs);
            scriptSteps.add(indexScript);
        }

        return new SqlStatement(script.toString(), scriptSteps);
    }

    /**
     * Puts into allAttributes, keyed by column, every attribute that needs a new column. Skipped
     * are attributes without a column, to-many references, those already kept by column or by
     * attribute, those listed in isNotExistent, and embedded ones.
     */
    protected void addUnmappedAttributes(List<MetaPropertyInfo> propertyInfos, List<MetaPropertyInfo> isNotExistent, Map<String, MetaPropertyInfo> allAttributes, Map<String, MetaPropertyInfo> nonDroppable) {
        for (MetaPropertyInfo attribute : propertyInfos) {

            if (Strings.isNullOrEmpty(attribute.getColumn())) continue;

            if (attribute.isClass() && attribute.getCardinality() != null
                    && attribute.getCardinality().isMany()) continue;

            // containsValue is needed because a kept column may be keyed under a database name
            // whose case or form differs from the attribute's column.
            if (nonDroppable.containsKey(attribute.getColumn()) || nonDroppable.containsValue(attribute)
                    || isNotExistent.contains(attribute)) continue;
            if(attribute.isEmbedded()) continue;

            allAttributes.put(attribute.getColumn(), attribute);
        }
    }

    /**
     * Same test as hasDiscriminatorColumn, plus the discriminator column must not already exist.
     * The parameter discriminatorColumn defaults to "DTYPE"; the non-base-group branch checks the
     * configured name instead.
     */
    private boolean needsDiscriminatorColumn(ClassMetadata entity, ClassMetadata root, InheritanceStrategy baseGroupStrategy, Map<String, MetaPropertyInfo> nonDroppable, String discriminatorColumn) {
        // The "&&" binds tighter than "||": JOINED always qualifies, while SINGLE_TABLE qualifies
        // only with a named discriminator or a persistent child.
        if (baseGroupMode) {
            return root == entity &&
                    (baseGroupStrategy == InheritanceStrategy.JOINED ||
                            baseGroupStrategy == InheritanceStrategy.SINGLE_TABLE
                                    && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || EntityUtils2.hasPersistentChild(entity, context.metadata))) &&
                    !nonDroppable.containsKey(discriminatorColumn);
        } else {
            return root == entity &&
                    (root.getInheritanceType() == InheritanceStrategy.JOINED
                            || root.getInheritanceType() == InheritanceStrategy.SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName()) &&
                    !nonDroppable.containsKey(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Only the root entity can have a discriminator. Outside base-group mode it also needs an
     * explicit discriminator column name and JOINED or SINGLE_TABLE inheritance on the root.
     */
    private boolean hasDiscriminatorColumn(ClassMetadata entity, ClassMetadata root, InheritanceStrategy baseGroupStrategy) {
        if (baseGroupMode) {
            return root == entity &&
                    (baseGroupStrategy == InheritanceStrategy.JOINED ||
                            baseGroupStrategy == InheritanceStrategy.SINGLE_TABLE
                                    && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || EntityUtils2.hasPersistentChild(entity, context.metadata)));
        } else {
            return root == entity &&
                    (root.getInheritanceType() == InheritanceStrategy.JOINED
                            || root.getInheritanceType() == InheritanceStrategy.SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Exact negation of isExistingColumn. In base-group mode, a DTYPE column with no configured
     * discriminator is kept while subentities exist and dropped when there are none.
     * equalsIgnoreCase with a null name matches nothing.
     */
    private boolean isMissingColumn(ClassMetadata entity, List<ClassMetadata> subentities, String column, MetaPropertyInfo keyAttribute) {
        String persistentDiscriminator = entity.getDiscriminatorColumnName();
        if (baseGroupMode) {
            return keyAttribute == null && !column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) &&
                    !column.equalsIgnoreCase(persistentDiscriminator) &&
                    (!"DTYPE".equalsIgnoreCase(column) || !StringUtils.isBlank(persistentDiscriminator) ||
                            subentities.size() == 0);
        } else {
            return keyAttribute == null && !column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) &&
                    !column.equalsIgnoreCase(entity.getDiscriminatorColumnName());

        }
    }

    /**
     * Keeps a column that has an attribute, is the primary-key join column or the discriminator,
     * or, in base-group mode, is DTYPE with no configured discriminator while subentities exist.
     */
    private boolean isExistingColumn(ClassMetadata entity, List<ClassMetadata> subentities, String column, MetaPropertyInfo keyAttribute) {
        String persitentDiscriminator = entity.getDiscriminatorColumnName();
        if (baseGroupMode) {
            return keyAttribute != null || column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) ||
                    column.equalsIgnoreCase(persitentDiscriminator) ||
                    ("DTYPE".equalsIgnoreCase(column) && StringUtils.isBlank(persitentDiscriminator) &&
                            (subentities.size() != 0));
        } else {
            return keyAttribute != null || column.equalsIgnoreCase(entity.getPrimaryKeyJoinColumnName()) ||
                    column.equalsIgnoreCase(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Names a main script; its prefix comes from the action with handle set to false.
     */
    protected String createScriptName(String shortName, DdlAction type, Collection<String> reservedScriptNames) {
        return createScriptName(shortName, type, reservedScriptNames, scriptPrefix(type, false));
    }

    /**
     * Names a step script; the prefix comes from the step's own action, while the action in the
     * name comes from type.
     */
    protected String createScriptNameForHandle(String shortName, DdlAction type, DbScriptStep handle, Collection<String> reservedScriptNames) {
        return createScriptName(shortName, type, reservedScriptNames, scriptPrefix(handle.getAction(), true));
    }

    /**
     * Name layout: time-based part, "-", prefix, "-", type.getSql(), the short name in UpperCamel,
     * ".sql". For example, "order_line" becomes "OrderLine". A reserved name is numbered, and the
     * final name is always reserved before it is returned.
     */
    protected String createScriptName(String scriptName, DdlAction type, Collection<String> reservedScriptNames, String prefix) {
        scriptName = AbstractDdlGenerator.getScriptName(project, startTime) + "-" + prefix
                + "-" + type.getSql() + CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, scriptName) + ".sql";
        if (reservedScriptNames.contains(scriptName)) {
            scriptName = numberScriptName(scriptName, reservedScriptNames);
        }
        reservedScriptNames.add(scriptName);
        return scriptName;
    }

    /**
     * Prefixes order scripts inside one run: table creates get "1" and their handles "2", while
     * drops and updates get "2" and their handles "1". dropObsoleteTables passes "0" directly for
     * most dialects.
     */
    private String scriptPrefix(DdlAction type, boolean handle) {
        switch (type) {
            case DROP:
                return handle ? "1" : "2";
            case CREATE:
                return handle ? "2" : "1";
            case UPDATE:
                if (handle) {
                    logger.warn("Updating constraints is not supported");
                    return "1";
                }
                return "2";
            // Any action other than DROP, CREATE or UPDATE throws.
            default:
                throw new IllegalStateException("Unsupported script type");
        }
    }

    /**
     * Appends a two-digit counter before the extension, starting at 01, until the name is free.
     * For example, "A.sql" becomes "A01.sql", or "A02.sql" if that is taken. After 99 the counter
     * grows to three digits. A name without a dot throws.
     */
    protected String numberScriptName(String scriptName, Collection<String> reservedScriptNames) {
        int idx = scriptName.lastIndexOf('.');
        if (idx == -1) {
            throw new RuntimeException("DB script name must have a .sql extension");
        }
        int count = 1;
        while (true) {
            String name = scriptName.substring(0, idx) + String.format("%02d", count) + scriptName.substring(idx);
            count++;
            if (!reservedScriptNames.contains(name)) {
                return name;
            }
        }
    }

}
