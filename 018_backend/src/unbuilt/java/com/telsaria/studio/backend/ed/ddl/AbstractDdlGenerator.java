/*
 * Base class for the dialect-specific generators that turn the project's entity model into SQL DDL
 * text. It produces create-table scripts, constraint and index scripts, and update scripts built
 * by comparing the model with live JDBC metadata. Output is grouped into per-table blocks framed
 * by "-- begin TABLE" and "-- end TABLE" lines, which addTableBlock, updateTableBlock and
 * getLocationIn find and rewrite. Statements end with a caret, which postProcessDdl turns into a
 * semicolon. The generation methods read entity lists that activate fills from the project. Index
 * and constraint naming, column types and dialect statements go through overridable hooks and
 * abstract methods; the defaults here set no identifier length limit.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.TemporalType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.JoinTableAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.annotation.AnnotationDefaults;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.DbUpdatesResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.Preconditions;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import one.util.streamex.StreamEx;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no connection of its own; generateUpdates and the unused-name helpers each open one
 * through dbManager and close it before returning.
 */
public abstract class AbstractDdlGenerator implements DdlGenerator {

    /**
     * Plugin project settings, read once in the constructor. They steer the FK and index naming
     * style, one-to-one FK indexes, cascade on joined-inheritance FKs, the delete-exclude mask and
     * the string enum column length.
     */
    protected final ProjectState projectConfigState;

    protected static Logger log = LoggerFactory.getLogger(AbstractDdlGenerator.class);

    /**
     * Marker lines that frame each table's statements, formatted with the upper-cased table name,
     * e.g. "-- begin APP_ORDER". getLocationIn searches for exactly this text, so blocks written
     * with other marker text are not found.
     */
    protected static final String TABLE_BLOCK_BEGIN = "-- begin %s";
    protected static final String TABLE_BLOCK_END = "-- end %s";

    protected static final String ID = "id";
    /**
     * Prefix of generated index names. checkNotSystemIndex also uses it, joined with the
     * upper-cased namespace, to pick which unmatched database indexes may be dropped.
     */
    protected static final String INDEX_PREFIX = "IDX_";

    /**
     * Matches the suffix added by getUnusedPostfix at the end of a name: two underscores, U in
     * either case, then five or more digits. A counter appended by createUniqueUnusedName
     * therefore still matches.
     */
    protected static Pattern UNUSED_NAME_PATTERN = Pattern.compile("__[Uu]\\d{5}\\d*$");

    /**
     * Default returned by getMaxVarcharLength. When an attribute has no processed length,
     * lengthChanged compares this value with the database column size, so any smaller column
     * counts as too short.
     */
    protected static final Integer MAX_VARCHAR_LENGTH = Integer.MAX_VALUE;

    protected StudioProject studioProject;
    protected Project project;
    protected DbManager dbManager;
    protected DdlLoader ddlLoader;

    /**
     * Main-data-store entities and per-base-project snapshots. Both stay empty until activate
     * fills them, and the generation methods work from whatever they held at the last activate
     * call.
     */
    protected List<Entity> projectEntitiesOfMainDs = new ArrayList<>();
    protected List<BaseEntitiesInfo> baseEntitiesOfMainDs = new ArrayList<>();

    /**
     * Only stores collaborators and reads the plugin project state; the entity lists are loaded
     * later by activate.
     */
    protected AbstractDdlGenerator(Project project, DbManager dbManager,
                                   DdlLoader ddlLoader, StudioProject studioProject) {
        this.project = project;
        this.dbManager = dbManager;
        this.ddlLoader = ddlLoader;
        this.projectConfigState = PluginProjectConfig.getInstance(project).getState();
        this.studioProject = studioProject;
    }

    /**
     * Two regex passes turn the caret terminator into SQL. First, a lone caret with a non-caret
     * character on each side (or the end of text after it) becomes a semicolon; then a doubled
     * caret collapses to one literal caret. For "a ^\nb ^^ c" the first pass gives "a ;\nb ^^ c",
     * since neither caret of the pair has non-caret neighbours on both sides. The second pass
     * gives "a ;\nb ^ c". Reversing the passes would turn the collapsed caret into a semicolon.
     */
    protected String replaceDelimiter(String ddl) {
        return ddl.replaceAll("([^\\^])\\^([^\\^]|\\z)", "$1;$2")
                .replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    /*
     *  Removes non-table blank lines.
     */
    protected String postProcessDdlWithoutReplaceDelimiter(String ddl) {
        // Null or empty input is returned untouched.
        if (Strings.isNullOrEmpty(ddl)) {
            return ddl;
        }
        StringBuilder s = new StringBuilder(ddl);
        // A blank line (double newline) is collapsed by deleting one newline, unless the next
        // table-block begin marker starts right after it. After a deletion the search restarts at
        // the same index, so a run of blank lines shrinks one newline at a time. For "a\n\n\nb"
        // with no marker, one pass gives "a\n\nb" and the next "a\nb". For "x\n\n-- begin T" the
        // blank line is kept, because the marker sits at i + 2.
        int i = s.indexOf("\n\n");
        // Formatting with an empty table name gives "-- begin ", which matches the begin marker of
        // any block.
        String begin = String.format(TABLE_BLOCK_BEGIN, "");
        while (i != -1) {
            int j = s.indexOf(begin, i);
            if (i != j - 2) {
                s.deleteCharAt(i);
                i = s.indexOf("\n\n", i);
            } else {
                // Blank line kept; the search resumes one character later so the same pair is not
                // found again.
                i = s.indexOf("\n\n", i + 1);
            }
        }
        // Checks the original text, not the edited builder, and then drops one leading newline.
        if (ddl.startsWith("\n", 0)) {
            s.deleteCharAt(0);
        }
        s.trimToSize();
        return s.toString();
    }

    /**
     * substitutes "^" with ";" and "^^" with "^"
     */
    protected String postProcessDdl(String ddl) {
        // Blank-line cleanup first, then the caret delimiters. generateInitDdl and
        // generateInitConstraints call only the first step, so their output keeps the carets.
        ddl = postProcessDdlWithoutReplaceDelimiter(ddl);
        ddl = replaceDelimiter(ddl);
        return ddl;
    }

    @Nullable
    @Override
    public String generateBaseInitDdl(BaseProject baseProject) {
        // Returns null rather than an empty script when the base project is not set to generate
        // DDL scripts.
        if (!studioProject.isGenerateDdlScripts(baseProject)) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        // Entities come from the snapshot taken by activate; an artifact group that is not there
        // yields an empty list and thus an empty script.
        Collection<BaseEntity> entities = findEntitiesByArtifactGroup(baseProject.getArtifactGroup());
        for (BaseEntity entity : entities) {
            // Non-persistent, embeddable and table-less entities are skipped. Entities that are
            // views or excluded from DDL still reach the join-table and base-entity steps below,
            // which apply their own checks.
            if (!entity.isPersistentEntity() || entity.isEmbeddable() || Strings.isNullOrEmpty(entity.getTable())) {
                continue;
            }
            if (entity.isGenerateDdlAndNotDbView()) {
                String table = generateTable(entity);
                // Blocks are keyed by the DDL manipulation table name; adding a second block for
                // the same table replaces the first block's content.
                addTableBlock(result, entity.getDdlManipulationTable(), table);
            }
        }
        // Join-table blocks follow the entity tables; blocks that add columns to tables inherited
        // from base projects come last.
        generateJoinTables(result, getJoinTables(entities));
        // fullGenerating true makes the alter blocks add columns and the discriminator rather than
        // constraints.
        generateUpdatesForModifyingBaseEntities(entities, result, true);
        // Returned without any post-processing, unlike generateInitDdl.
        return result.toString();
    }

    @Override
    public String generateInitDdl() {
        StringBuilder result = new StringBuilder();
        // Uses the main-data-store list filled by activate.
        Collection<Entity> entities = projectEntitiesOfMainDs;
        for (Entity entity : entities) {
            if (!entity.isPersistentEntity() || entity.isEmbeddable() || Strings.isNullOrEmpty(entity.getTable())) {
                continue;
            }
            if (entity.isGenerateDdlAndNotDbView()) {
                String tableDdl = generateTable(entity);
                addTableBlock(result, entity.getDdlManipulationTable(), tableDdl);
            }
        }
        generateJoinTables(result, getJoinTables());
        generateUpdatesForModifyingBaseEntities(entities, result, true);
        // Removes stray blank lines but keeps the caret terminators, which postProcessDdl would
        // turn into semicolons.
        return postProcessDdlWithoutReplaceDelimiter(result.toString());
    }

    /**
     * Emits one create-table block per join table, named after the join table from the annotation.
     * A join table is skipped when either side of the many-to-many is a view or excluded from DDL
     * generation.
     */
    private void generateJoinTables(StringBuilder result, Map<String, JoinTableAttribute> joinTables) {
        for (JoinTableAttribute joinTable : joinTables.values()) {
            Entity entityJoin = joinTable.getEntity();
            EntityAttribute attrJoin = joinTable.getAttribute();
            String tableName = attrJoin.getJoinTable().getName();
            Datatype type = attrJoin.getType();
            // The attribute type must itself be an entity for a join table to be generated.
            if (!entityJoin.isGenerateDdlAndNotDbView() || !(type instanceof Entity) || !((Entity) type).isGenerateDdlAndNotDbView()) {
                continue;
            }
            String table = generateJoinTable(entityJoin, attrJoin);
            addTableBlock(result, tableName, table);
        }
    }

    /**
     * For each entity that maps onto a table inherited from a base project (see
     * getRootBaseEntity), emits one block per root table. With fullGenerating the block adds the
     * child columns and the discriminator; otherwise it holds the foreign keys and indexes for
     * those columns.
     */
    private void generateUpdatesForModifyingBaseEntities(Collection<? extends Entity> entities, StringBuilder result,
                                                         boolean fullGenerating) {
        // Tracks roots already handled: several project entities can extend the same base root,
        // and a second block for the same table would replace the first.
        Set<Entity> generatedFor = new HashSet<>();
        for (Entity entity : entities) {
            BaseEntity base = getRootBaseEntity(entity);
            if (base != null && !generatedFor.contains(base)) {
                // hasBase true also accepts entities whose single-table strategy is inherited
                // rather than declared.
                List<Entity> entityChildren = getChildEntitiesHierarchyWithSingleTableStrategy(entities, base, true);
                String alter;
                if (fullGenerating) {
                    alter = generateInitAlterRootBaseEntity(base, entityChildren);
                } else {
                    alter = generateInitConstraintsForRootBaseEntity(base, entityChildren, false);
                }
                addTableBlock(result, base.getDdlManipulationTable(), alter);
                generatedFor.add(base);
            }
        }
    }

    /**
     * Builds the primary key on the entity's own id column, passing the quote-trimmed column as
     * the single key column, and returns just the statement text.
     */
    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean forTable) {
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttribute(entity);
        // An entity without an id attribute fails at once, with its FQN in the message.
        Preconditions.checkNotNullArgument(idAttribute, "Id attribute not found. Entity: " + entity.getFqn());
        String column = entity.getColumnName(idAttribute);
        return generatePrimaryKeyConstraint(entity.getDdlManipulationTable(),
                Collections.singletonList(DbIdentifierHelper.trimEscapeQuotes(column, false))).getCode();
    }

    @Override
    public ConstraintScript generatePrimaryKeyConstraint(String table, Collection<String> pkCols) {
        // Example: table APP_ORDER with columns [ID] gives "alter table APP_ORDER add constraint
        // PK_<T> primary key (ID) ^", where <T> is the table in cleared identifier form,
        // upper-cased. Several columns are joined with a comma and a space.
        String columns = Joiner.on(", ").join(pkCols);
        return new ConstraintScript(ScriptAction.CREATE, String.format("alter table %1$s add constraint PK_%2$s " +
                        "primary key (%3$s) ^",
                table,
                DbIdentifierHelper.convertToClearValidIdentifier(table).toUpperCase(),
                columns));
    }

    @Nullable
    @Override
    public String generateBaseInitConstraint(BaseProject baseProject) {
        // Same null-versus-empty contract as generateBaseInitDdl.
        if (!studioProject.isGenerateDdlScripts(baseProject)) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        Collection<BaseEntity> entities = findEntitiesByArtifactGroup(baseProject.getArtifactGroup());
        for (BaseEntity entity : entities) {
            // Mapped superclasses have no table of their own. Unlike the DDL pass, this pass does
            // not filter out non-persistent entities.
            if (entity.isMappedSuperclass() || entity.isEmbeddable() || Strings.isNullOrEmpty(entity.getTable())) {
                continue;
            }
            // false travels down to FK naming as the isUpgrade flag that constraintExists receives
            // when names are shortened.
            String constraints = generateEntityInitConstraints(entity, false);
            if (!constraints.isEmpty()) {
                addTableBlock(result, entity.getDdlManipulationTable(), constraints);
            }
        }
        generateJoinTableConstraints(result, getJoinTables(entities));
        generateUpdatesForModifyingBaseEntities(entities, result, false);
        // Runs once the whole script is built. It is a no-op here and pairs with
        // addExistingConstraint, which the naming methods call for each shortened name.
        clearExistingConstraints();
        return result.toString();
    }

    @Override
    public String generateInitConstraints() {
        StringBuilder result = new StringBuilder();
        Collection<Entity> entities = projectEntitiesOfMainDs;
        for (Entity entity : entities) {
            if (entity.isMappedSuperclass() || entity.isEmbeddable() || Strings.isNullOrEmpty(entity.getTable())) {
                continue;
            }
            String constraints = generateEntityInitConstraints(entity, false);
            if (!constraints.isEmpty()) {
                addTableBlock(result, entity.getDdlManipulationTable(), constraints);
            }
        }
        generateJoinTableConstraints(result, getJoinTables());
        generateUpdatesForModifyingBaseEntities(entities, result, false);
        clearExistingConstraints();
        return postProcessDdlWithoutReplaceDelimiter(result.toString());
    }

    /**
     * Collects the FK statements of each join table into a block named after it; a null result
     * (view or excluded side) or an empty one adds nothing.
     */
    private void generateJoinTableConstraints(StringBuilder result, Map<String, JoinTableAttribute> joinTables) {
        for (JoinTableAttribute joinTable : joinTables.values()) {
            Entity entityJoin = joinTable.getEntity();
            EntityAttribute attrJoin = joinTable.getAttribute();
            String tableName = attrJoin.getJoinTable().getName();
            String jtConstraints = generateJoinTableConstraints(entityJoin, attrJoin, false);
            if (jtConstraints == null || Strings.isNullOrEmpty(jtConstraints)) {
                continue;
            }
            addTableBlock(result, tableName, jtConstraints);
        }
    }

    /**
     * Concatenates, one per line, the FK constraints, the unique indexes, and the FK and
     * annotation indexes for one table. Entities that are views or excluded from DDL generation
     * yield an empty string, which the callers skip.
     */
    protected String generateEntityInitConstraints(Entity entity, boolean forTable) {
        if (!entity.isGenerateDdlAndNotDbView()
                && !(entity instanceof BaseEntity && ((BaseEntity) entity).isGenerateDdlAndNotDbView())) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        List<ConstraintScript> foreignKeysConstraints = generateConstraints(entity, forTable);
        for (ConstraintScript foreignKeysConstraint : foreignKeysConstraints) {
            sb.append(foreignKeysConstraint.getCode()).append('\n');
        }

        List<ConstraintScript> uniqueIndexes = generateUniqueIndexes(entity);
        for (ConstraintScript uniqueIndex : uniqueIndexes) {
            sb.append(uniqueIndex.getCode()).append('\n');
        }

        Collection<String> indexes = generateIndexes(entity);
        for (String index : indexes) {
            sb.append(index).append('\n');
        }

        return sb.toString();
    }

    /**
     * Passes forTable true, so the database is not consulted (meta and schema are null) and every
     * unique index from the model becomes a create statement.
     */
    @Override
    public List<ConstraintScript> generateUniqueIndexes(Entity entity) {
        List<ConstraintScript> result = new ArrayList<>();
        generateUpdateIndex(entity, null, null, result,
                true, true);
        return result;
    }

    @Override
    public String generateTable(Entity entity) {
        // A new TableGenerator per call, given this generator for the dialect callbacks.
        TableGenerator tableGen = new TableGenerator(entity, this);
        return tableGen.processing();
    }

    /**
     * Finds the base-project table an entity's columns land in. Only an entity with a parent and
     * no table of its own qualifies. The walk goes up to the first ancestor with a non-blank
     * table. That ancestor is returned only if it is a BaseEntity, and not when the entity is
     * itself a BaseEntity of the same base project.
     */
    @Nullable
    protected BaseEntity getRootBaseEntity(Entity entity) {
        if (entity.getParent() == null || !Strings.isNullOrEmpty(entity.getTable())) {
            return null;
        }
        Entity baseOrParentEntity = entity.getParent();
        // Ancestors with blank tables are passed over; the loop stops at the first ancestor that
        // owns a table or at the top of the chain.
        while (baseOrParentEntity != null && StringUtils.isBlank(baseOrParentEntity.getTable())) {
            baseOrParentEntity = baseOrParentEntity.getParent();
        }
        if (baseOrParentEntity == null || !(baseOrParentEntity instanceof BaseEntity)) {
            return null;
        }
        if (entity instanceof BaseEntity) {
            if (Objects.equals(((BaseEntity) entity).getBaseProjectId(),
                    ((BaseEntity) baseOrParentEntity).getBaseProjectId())) {
                return null;
            }
            return (BaseEntity) baseOrParentEntity;
        }
        return (BaseEntity) baseOrParentEntity;
    }

    /**
     * Convenience overload over the main-data-store entities filled by activate.
     */
    public List<Entity> getChildEntitiesHierarchyWithSingleTableStrategy(Entity baseEntity, boolean hasBase) {
        return getChildEntitiesHierarchyWithSingleTableStrategy(projectEntitiesOfMainDs, baseEntity, hasBase);
    }

    /**
     * Depth-first collection of descendants that share the parent's table. An entity qualifies
     * when all of these hold: it declares SINGLE_TABLE (or, with hasBase, inherits it); its parent
     * has baseEntity's FQN, or baseEntity is a BaseEntity that it extends; it is not a mapped
     * superclass without persistent children; and it is not yet in the list. Each match is
     * followed by its own descendants, searched with hasBase true. For a chain A <- B <- C, all
     * single-table, calling with A yields [B, C].
     */
    protected List<Entity> getChildEntitiesHierarchyWithSingleTableStrategy(Collection<? extends Entity> entities,
                                                                            Entity baseEntity, boolean hasBase) {
        List<Entity> childEntities = new ArrayList<>();
        for (Entity entity : entities) {
            if ((entity.getInheritanceType() == InheritanceType.SINGLE_TABLE
                    || hasBase && EntityDesignHelper.getInheritanceType(entity) == InheritanceType.SINGLE_TABLE)
                    && entity.getParent() != null
                    && (Objects.equals(baseEntity.getFqn(), entity.getParent().getFqn())
                    || baseEntity instanceof BaseEntity && entity.isExtends(baseEntity))
                    && !(entity.isMappedSuperclass() && !EntityDesignHelper.existPersistentChild(entity, studioProject))
                    && !childEntities.contains(entity)) {
                // An entity that passes the checks against itself is not listed as its own child.
                if (baseEntity.equals(entity)) {
                    continue;
                }
                childEntities.add(entity);
                childEntities.addAll(getChildEntitiesHierarchyWithSingleTableStrategy(entities, entity, true));
            }
        }
        return childEntities;
    }

    /**
     * Builds "add column" statements against the base table for every persistent column of the
     * child hierarchy, embedded columns included under their resolved names. If the base needs a
     * default discriminator, it also adds the DTYPE column and an update that fills it where it is
     * null. The value is the discriminator of the first child marked isReplaceParent, or else of
     * the base, falling back to the entity name when blank. A replacing child named app_Child with
     * no discriminator gives "update <table> set DTYPE = 'app_Child' where DTYPE is null ^".
     */
    protected String generateInitAlterRootBaseEntity(Entity baseEntity, List<Entity> childEntityHierarchy) {
        StringBuilder result = new StringBuilder();
        List<Entity> persistentEntities = new ArrayList<>();

        for (Entity entity : childEntityHierarchy) {
            persistentEntities.add(entity);
            for (EntityAttribute attr : entity.getAttributes()) {
                // Skips attributes without a column, embedded ones (handled just below through
                // fetchEmbeddedAttributes) and non-persistent ones.
                if (Strings.isNullOrEmpty(attr.getColumn()) || attr.isEmbedded() || !isPersistent(attr)) {
                    continue;
                }
                result.append(generateAddColumn(baseEntity, attr)).append("\n");
            }
            Map<String, EntityAttribute> embedded = EntityDesignHelper.fetchEmbeddedAttributes(entity);
            for (Map.Entry<String, EntityAttribute> e : embedded.entrySet()) {
                result.append(generateAddColumn(baseEntity, e.getValue(), e.getKey())).append("\n");
            }
        }

        if (!persistentEntities.isEmpty() && EntityDesignHelper.defaultDiscriminatorToCreate(baseEntity, studioProject)) {
            result.append(generateAddColumn(baseEntity, discriminatorAttribute(baseEntity), "DTYPE")).append("\n");

            if (!persistentEntities.isEmpty()) {
                Entity updateWith = getReplacedEntity(persistentEntities);
                String c;
                if (updateWith != null) {
                    c = StringUtils.isNotBlank(updateWith.getDiscriminator()) ? updateWith.getDiscriminator() :
                            updateWith.getName();
                } else {
                    c = StringUtils.isNotBlank(baseEntity.getDiscriminator()) ? baseEntity.getDiscriminator() :
                            baseEntity.getName();
                }
                result.append(generateUpdateScript(baseEntity.getDdlManipulationTable(), "DTYPE", "'" + c + "'",
                        true)).append("\n");
            }
        }
        if (result.length() > 0) {
            // Drops the final newline.
            result.deleteCharAt(result.length() - 1);
        }
        // Doubled carets become single ones, so replaceDelimiter would read them as terminators,
        // not as literal carets.
        return result.toString().replace("^^", "^");
    }

    @Nullable
    protected Entity getReplacedEntity(Collection<Entity> childEntities) {
        return childEntities.stream()
                .filter(Entity::isReplaceParent)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData meta, DbProperties mainDbProperties) {
        // No import script by default.
        return null;
    }

    /**
     * Emits FK constraints, each with its FK index, for the association and embedded columns of
     * hierarchy members in the main data store; then the base table's plain and unique model
     * indexes. forTable reaches only the FK naming; both index calls pass true, so the database is
     * not read.
     */
    protected String generateInitConstraintsForRootBaseEntity(Entity baseEntity, List<Entity> childEntityHierarchy,
                                                              boolean forTable) {
        StringBuilder result = new StringBuilder();
        Collection<Entity> entities = projectEntitiesOfMainDs;
        for (Entity entity : childEntityHierarchy) {
            if (!entities.contains(entity)) {
                continue;
            }
            for (EntityAttribute attr : entity.getAttributes()) {
                if (!isPersistenceClass(attr) && !attr.isEmbedded()) {
                    continue;
                }
                // The FK is generated for the base entity's table, since the child's columns live
                // there.
                ConstraintScript constraintScript = generateForeignKeyConstraint(baseEntity, attr, null, forTable);
                if (constraintScript != null) {
                    result.append(constraintScript.getCode()).append("\n");
                    String index = generateIndex(baseEntity, attr, null);
                    if (StringUtils.isNotBlank(index)) {
                        result.append(index).append("\n");
                    }
                }
            }
        }

        List<ConstraintScript> scripts = new ArrayList<>();
        generateUpdateIndex(baseEntity, null, null, scripts,
                true, false);
        generateUpdateIndex(baseEntity, null, null, scripts,
                true, true);
        for (ConstraintScript script : scripts) {
            result.append(script.getCode());
            result.append("\n");
        }
        // Trims the trailing newline by cutting from the last newline to the end.
        int pos = result.lastIndexOf("\n");
        if (pos != -1) {
            result.replace(pos, result.length(), "");
        }
        return result.toString();
    }

    /**
     * Chooses the column that other tables reference. Under JOINED inheritance on the persistent
     * parent or the entity, it is the entity's primary-key join column if set. Under SINGLE_TABLE
     * it is the parent's join column if set. Otherwise it is the id attribute's column. Example: a
     * JOINED child with join column ORDER_ID returns ORDER_ID rather than ID.
     */
    public String getPrimaryKeyColumn(Entity entity) {
        String c;
        Entity parent = EntityDesignHelper.getPersistentParent(entity);
        if (parent != null
                && (EntityDesignHelper.getInheritanceType(parent) == InheritanceType.JOINED ||
                EntityDesignHelper.getInheritanceType(entity) == InheritanceType.JOINED)
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            c = entity.getPrimaryKeyJoinColumnName();
        } else if (parent != null && !Strings.isNullOrEmpty(parent.getPrimaryKeyJoinColumnName())
                && EntityDesignHelper.getInheritanceType(entity) == InheritanceType.SINGLE_TABLE) {
            c = parent.getPrimaryKeyJoinColumnName();
        } else {
            c = entity.getColumnName(EntityDesignHelper.getIdAttribute(entity));
        }
        return c;
    }

    @Override
    public Map<String, String> generateUpdates() {
        Map<String, String> updates = new LinkedHashMap<>();
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData meta = connection.getMetaData();
            // Measured only for the debug timing log.
            long t = System.currentTimeMillis();
            updates.putAll(generateTableUpdates(meta));
            log.debug("[perf] Generate update scripts took " + (System.currentTimeMillis() - t) + " ms");
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return updates;
    }

    protected Map<String, String> generateTableUpdates(DatabaseMetaData meta) {
        // One TableUpdatesGenerator per run, given this generator for callbacks; processing runs
        // before getUpdates reads the result.
        TableUpdatesGenerator gen = new TableUpdatesGenerator(meta, this);
        gen.processing();
        return gen.getUpdates();
    }

    /**
     * JDBC LIKE pattern for the project's tables: the namespace in the database identifier case,
     * then an escaped underscore that matches only itself, then any suffix. For a namespace
     * converted to APP this is APP\_%, which matches APP_ORDER but not APPX.
     */
    protected String getTableNamePattern() {
        return DbManager.convertDbIdentifierCase(studioProject, studioProject.getNamespace()) + "\\_%";
    }

    /**
     * Replaces the content of an existing block, or appends a new block when none is found. If the
     * content end is followed by more text and is not a line break, a newline is inserted there
     * before the replace, keeping the new content apart from the end marker. With "-- begin
     * T\nX\n-- end T\n" the content is "X\n" up to the marker. A newline goes in before the
     * marker, and block NEW yields "-- begin T\nNEW\n-- end T\n".
     */
    protected void updateTableBlock(StringBuilder sb, String table, String block) {
        TableLocation l = getLocationIn(sb, table);
        if (l == TableLocation.NOT_FOUND) {
            addTableBlock(sb, table, block);
        } else {
            if (l.getBlockContentEnd() + 1 < sb.length()) {
                char c = sb.charAt(l.getBlockContentEnd());
                if (c != '\r' && c != '\n') {
                    sb.insert(l.getBlockContentEnd(), '\n');
                }
            }
            sb.replace(l.getBlockContentBegin(), l.getBlockContentEnd(), block);
        }
    }

    /**
     * Null or empty blocks add nothing. The table name is upper-cased so markers match regardless
     * of case. An existing block is rewritten in place and its old content is lost; otherwise the
     * begin marker, the block and the end marker are appended, each ending with a newline.
     */
    protected void addTableBlock(StringBuilder sb, String table, String block) {
        if (Strings.isNullOrEmpty(block)) {
            return;
        }
        table = table.toUpperCase();
        TableLocation l = getLocationIn(sb, table);
        if (l != TableLocation.NOT_FOUND) {
            updateTableBlock(sb, table, block);
        } else {
            sb.append(String.format(TABLE_BLOCK_BEGIN, table)).append('\n');
            sb.append(block).append('\n');
            sb.append(String.format(TABLE_BLOCK_END, table)).append('\n');
        }
    }

    /**
     * Removes a whole block, markers included, from blockBegin to blockEnd; the newline after the
     * end marker stays. A missing block leaves the text unchanged.
     */
    protected void deleteTableBlock(StringBuilder sb, String table) {
        TableLocation l = getLocationIn(sb, table.toUpperCase());
        if (l != TableLocation.NOT_FOUND) {
            sb.replace(l.getBlockBegin(), l.getBlockEnd(), "");
        }
    }

    /**
     * Case-insensitive presence check through getLocationIn.
     */
    protected boolean containsTableBlock(StringBuilder sb, String table) {
        return getLocationIn(sb, table.toUpperCase()) != TableLocation.NOT_FOUND;
    }

    /**
     * @return location of block in {@code s}. If the block is not found, it returns {@link TableLocation#NOT_FOUND}.
     */
    public static TableLocation getLocationIn(StringBuilder s, String table) {
        table = table.toUpperCase();
        String beginBlock = String.format(TABLE_BLOCK_BEGIN, table);
        int blockBegin = indexOfEx(s, beginBlock, 0);
        if (blockBegin == -1) {
            return TableLocation.NOT_FOUND;
        }

        String endBlock = String.format(TABLE_BLOCK_END, table);
        int endBlockIndex = indexOfEx(s, endBlock, blockBegin);
        if (endBlockIndex == -1) {
            log.warn("Database init script has unclosed table block. Block starts in line: " + blockBegin);
            return TableLocation.NOT_FOUND;
        }

        // Steps back over whitespace just before blockEnd; the end marker ends with the table
        // name, so this usually moves nothing.
        int blockEnd = endBlockIndex + endBlock.length(), l = s.length();
        while (blockEnd < l && Character.isWhitespace(s.charAt(blockEnd - 1))) {
            blockEnd--;
        }

        // The +1 skips the line break after the begin marker; any further blank characters are
        // skipped as well.
        int blockContentBegin = blockBegin + beginBlock.length() + 1;
        while (Character.isSpaceChar(s.charAt(blockContentBegin)) || Character.isWhitespace(s.charAt(blockContentBegin))) {
            blockContentBegin++;
        }

        // The content ends at the start of the end marker, so the line break before the marker
        // belongs to the content.
        int blockContentEnd = blockEnd - endBlock.length();
        while (Character.isSpaceChar(s.charAt(blockContentEnd))) {
            blockContentEnd--;
        }

        // Rejects crossing offsets, which mean the text does not follow the begin/content/end
        // layout.
        if (blockEnd < blockBegin || blockContentEnd < blockContentBegin) {
            throw new IllegalArgumentException("Cannot parse DDL script.\nA table block must be of the following form:\n" +
                    "-- begin {TABLE_NAME}\n{CONTENT}\n-- end {TABLE_NAME}\n" +
                    "Please check your 'Init tables' and 'Init constraints' scripts");
        }

        return new TableLocation(blockBegin, blockEnd, blockContentBegin, blockContentEnd);
    }

    /**
     * Finds a marker only as a whole token, followed by a newline, a space or a carriage return,
     * so "-- begin T" does not hit "-- begin T2". The three tries go by terminator, not by
     * position, so a later newline-terminated match wins over an earlier space-terminated one.
     * Blank text gives -1.
     */
    private static int indexOfEx(StringBuilder s, String beginBlock, int startIndex) {
        if (StringUtils.isBlank(s.toString())) {
            return -1;
        }
        int blockBegin = s.indexOf(beginBlock + "\n", startIndex);
        if (blockBegin == -1) {
            blockBegin = s.indexOf(beginBlock + " ", startIndex);
        }
        if (blockBegin == -1) {
            blockBegin = s.indexOf(beginBlock + "\r", startIndex);
        }
        // Last resort when the text does not end with a newline: the marker is used as a regex,
        // anchored with $ to the very end.
        if (blockBegin == -1 && s.charAt(s.length() - 1) != '\n') {
            Pattern p = Pattern.compile(beginBlock + "$");
            Matcher m = p.matcher(s);
            if (m.find()) {
                blockBegin = m.start();
            }
        }
        return blockBegin;
    }

    /**
     * Formats date with the project's configured script-name pattern; a fresh SimpleDateFormat per
     * call means no formatter state is shared between callers.
     */
    public static String getUpdateScriptDatePrefix(Project project, Date date) {
        PluginProjectConfig config = PluginProjectConfig.getInstance(project);
        ProjectState projectState = config.getState();
        SimpleDateFormat sdf = new SimpleDateFormat(projectState.scriptNameFormat);
        return sdf.format(date);
    }

    /**
     * Looks the name up among both the plain and the unique indexes of the table, after converting
     * it to the database identifier case; the lookup is an exact map key match.
     */
    protected boolean indexExists(String indexName, String table, DatabaseMetaData meta, String schema) {
        Map<String, List<String>> indexesFromDbNOU = getIndexesFromDb(table, meta, schema, false);
        Map<String, List<String>> indexesFromDbU = getIndexesFromDb(table, meta, schema, true);
        indexName = DbManager.convertDbIdentifierCase(studioProject, indexName);

        return indexesFromDbNOU != null && indexesFromDbNOU.get(indexName) != null ||
                indexesFromDbU != null && indexesFromDbU.get(indexName) != null;
    }

    /**
     * True only when some index has exactly one column, equal to the resolved column ignoring
     * case; multi-column indexes that include it do not count.
     */
    protected boolean columnIndexExists(EntityAttribute attr, String column, String table, DatabaseMetaData meta, String schema) {
        String c = getColumnName(attr, column);
        Map<String, List<String>> allIndexes = new HashMap<>();
        allIndexes.putAll(getIndexesFromDb(table, meta, schema, false));
        allIndexes.putAll(getIndexesFromDb(table, meta, schema, true));

        for (List<String> columns : allIndexes.values()) {
            if (columns.size() == 1 && c.equalsIgnoreCase(columns.get(0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds scripts for one kind of model index (unique or plain) to scripts. With forTable, every
     * model index is created. Otherwise each database index is matched to a model index with the
     * same columns in the same order, ignoring case and quotes, and a matched model index is not
     * created again. An unmatched database index is dropped only if it is named with the IDX_ and
     * namespace prefix, is not a system index and does not back a foreign key.
     */
    protected void generateUpdateIndex(Entity entity, DatabaseMetaData meta, String schema,
                                       List<ConstraintScript> scripts, boolean forTable, boolean unique) {
        if (Strings.isNullOrEmpty(entity.getTable()) || !entity.isPersistentEntity()) {
            return;
        }
        // Model indexes as name to ordered column set. The map is built fresh by the getter on
        // each call, so the removals below touch nothing else.
        Map<String, LinkedHashSet<String>> entityIndexes = unique ? getUniqueIndexes(entity) : getAnnotationIndexes(entity);

        if (!forTable) {
            Map<String, List<String>> indexesFromDb = getIndexesFromDb(entity.getClearTable(), meta, schema, unique);
            if (indexesFromDb != null) {
                for (Map.Entry<String, List<String>> indexFromDb : indexesFromDb.entrySet()) {
                    String index = indexFromDb.getKey();
                    LinkedHashSet<String> entityIndexColumnsNameMatcher = null;
                    for (Map.Entry<String, LinkedHashSet<String>> entityIndex : entityIndexes.entrySet()) {
                        LinkedHashSet<String> entityIndexColumns = entityIndex.getValue();
                        entityIndexColumns = entityIndexColumns.stream()
                                .map(column -> DbIdentifierHelper.trimEscapeQuotes(column, true))
                                .collect(Collectors.toCollection(LinkedHashSet::new));
                        // List equality, so column order matters: (A, B) in the database does not
                        // match (B, A) in the model.
                        if (Objects.equals(convertToLowerList(indexFromDb.getValue()), convertToLowerList(entityIndexColumns))) {
                            index = entityIndex.getKey();
                            entityIndexColumnsNameMatcher = entityIndex.getValue();
                            break;
                        }
                    }
                    if (entityIndexColumnsNameMatcher == null && checkNotSystemIndex(entity, indexFromDb, index)
                            && checkNotForeignKeyIndex(meta, schema, entity.getClearTable(), indexFromDb.getValue())) {
                        scripts.add(new ConstraintScript(ScriptAction.DROP, generateDropIndex(entity.getDdlManipulationTable(), index)));
                    } else {
                        // Reached for the matched model index, or for a kept database index whose
                        // name equals a model key; either way nothing is created for that name.
                        entityIndexes.remove(index);
                    }
                }
            }
        }

        // A unique index made only of the delete-ts column is never created.
        String deleteTsColumnName = entity.getDeleteTsColumnName();
        for (Map.Entry<String, LinkedHashSet<String>> index : entityIndexes.entrySet()) {
            if (unique && index.getValue().size() == 1 &&
                    index.getValue().iterator().next().equalsIgnoreCase(deleteTsColumnName)) {
                continue;
            }
            scripts.add(new ConstraintScript(ScriptAction.CREATE,
                    generateIndex(entity.getDdlManipulationTable(), index.getKey(), index.getValue(), entity, unique)));
        }
    }

    /**
     * Null entries become empty strings before lower-casing.
     */
    private List<String> convertToLowerList(Collection<String> collection) {
        return collection.stream()
                .map(string -> StringUtils.defaultString(string).toLowerCase())
                .collect(Collectors.toList());
    }

    /**
     * The actual used columns in the index after parsing are compared with what was extracted from the model.
     */
    private boolean checkChangeColumns(@Nullable LinkedHashSet<String> indexColumns,
                                       Map.Entry<String, List<String>> indexFromDb) {
        return indexColumns != null
                && changeColumns(new LinkedHashSet<>(indexFromDb.getValue()), indexColumns);
    }

    /**
     * The index with the name of the form "idx_..." and which is not a system index must be deleted.
     */
    private boolean checkNotSystemIndex(Entity entity, Map.Entry<String, List<String>> indexFromDb, String index) {
        // Example: with namespace app, an index named idx_app_order_code passes the prefix test,
        // which compares upper-cased names; isIndexSystem then decides the rest.
        return index.toUpperCase().startsWith(INDEX_PREFIX + studioProject.getNamespace().toUpperCase(), 0)
                && !isIndexSystem(indexFromDb.getValue(), entity);
    }

    /**
     * Index must not be part of foreign key
     */
    protected boolean checkNotForeignKeyIndex(DatabaseMetaData meta, String schema, String table,
                                              List<String> indexColumns) {
        // An index of one or two columns whose column set equals that of an imported foreign key
        // is treated as that key's index and kept. Wider indexes are never matched to foreign keys
        // here.
        return !(indexColumns.size() == 1
                && getImportedKeyName(meta, schema, table, indexColumns.get(0)) != null ||
                indexColumns.size() == 2 &&
                        getImportedKeyName(meta, schema, table, indexColumns.get(0), indexColumns.get(1)) != null);
    }

    /**
     * Order-sensitive comparison: true when the sizes differ or when any position holds a
     * different column, ignoring case.
     */
    private boolean changeColumns(LinkedHashSet<String> indexColumnsFromDb, LinkedHashSet<String> indexColumnsFromEntity) {
        if (indexColumnsFromDb.size() != indexColumnsFromEntity.size()) {
            return true;
        }
        Iterator<String> indexColumnsFromDbIterator = indexColumnsFromDb.iterator();
        Iterator<String> indexColumnsFromEntityIterator = indexColumnsFromEntity.iterator();
        while (indexColumnsFromDbIterator.hasNext() && indexColumnsFromEntityIterator.hasNext()) {
            String indexColumnFromDbIterator = indexColumnsFromDbIterator.next();
            String indexColumnFromEntityIterator = indexColumnsFromEntityIterator.next();
            if (!indexColumnFromDbIterator.equalsIgnoreCase(indexColumnFromEntityIterator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An entity that generates DDL never has system indexes. Otherwise the index counts as system
     * unless a column of one of the entities returned by getAllChildEntities appears in it.
     */
    protected boolean isIndexSystem(List<String> indexFields, Entity entity) {
        if (entity.isGenerateDdlAndNotDbView()) {
            return false;
        }
        for (Entity e : EntityDesignHelper.getAllChildEntities(studioProject, entity)) {
            for (EntityAttribute a : e.getAttributes()) {
                String column = a.getDdlManipulationColumn();
                if (!Strings.isNullOrEmpty(column) && containsIgnoredCase(column, indexFields)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null-safe on column, since equalsIgnoreCase returns false for null.
     */
    private boolean containsIgnoredCase(String column, Iterable<String> indexFields) {
        for (String field : indexFields) {
            if (field.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return map which contains index names as keys and ordered sets of columns as values
     */
    protected Map<String, LinkedHashSet<String>> getUniqueIndexes(Entity entity) {
        Map<String, LinkedHashSet<String>> col2indexName = new HashMap<>();
        if (StringUtils.isBlank(entity.getTable())) {
            return col2indexName;
        }
        List<EntityAttribute> attrs = new ArrayList<>();
        boolean isBase = entity instanceof BaseEntity;
        if (!isBase) {
            attrs.addAll(EntityDesignHelper.getAttributesUseFromTablePerClass(entity));
        }

        List<Entity> children = getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (Entity child : children) {
            if (!(child instanceof BaseEntity)) {
                attrs.addAll(child.getAttributes());
            }
        }

        Map<String, EntityAttribute> handledAttributes = new LinkedHashMap<>();
        if (!isBase) {
            handledAttributes.putAll(EntityDesignHelper.fetchEmbeddedAttributes(entity));
        }
        for (Entity child : children) {
            if (!(child instanceof BaseEntity)) {
                handledAttributes.putAll(EntityDesignHelper.fetchEmbeddedAttributes(child));
            }
        }

        for (Map.Entry<String, EntityAttribute> handledAttribute : handledAttributes.entrySet()) {
            EntityAttribute handledAttr = handledAttribute.getValue();
            if (!Strings.isNullOrEmpty(handledAttr.getColumn()) && handledAttr.isUnique()) {
                // Embedded columns are keyed by their resolved column name, upper-cased, which
                // serves for both the name and the column.
                LinkedHashSet<String> indexColumns = new LinkedHashSet<>(Collections.singletonList(handledAttribute.getKey().toUpperCase()));
                col2indexName.put(uniqueIndexName(entity.getClearValidTable(), indexColumns), modifyIndex(indexColumns, entity));
            }
        }

        if (!isBase) {
            attrs.addAll(getMappedSuperClassAttributes(entity));
        }

        for (EntityAttribute attr : attrs) {
            if (!Strings.isNullOrEmpty(attr.getColumn()) && attr.isUnique()) {
                // The index takes the DDL column form, while the name is built from
                // getClearValidColumnName.
                LinkedHashSet<String> indexColumns = new LinkedHashSet<>(
                        Collections.singletonList(attr.getDdlManipulationColumn()));
                LinkedHashSet<String> nameColumns = new LinkedHashSet<>(
                        Collections.singletonList(attr.getClearValidColumnName()));
                col2indexName.put(uniqueIndexName(entity.getClearValidTable(), nameColumns), modifyIndex(indexColumns, entity));
            }
        }
        if (!isBase) {
            List<EntityAttribute> attrList = EntityDesignHelper.getAttributesForTable(studioProject, entity);

            for (Index ind : entity.getUniqueConstraints()) {
                // Columns that match no table attribute and are not the discriminator are removed
                // from the Index object itself, so the entity's model changes too.
                ind.getAttributes().removeIf(column -> !checkIndexAttribute(entity, column, attrList));
                LinkedHashSet<String> indexColumns = ind.getAttributes().stream()
                        .map(column -> DbIdentifierHelper.trimEscapeQuotes(column, false))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // Constraint names are used as declared, upper-cased.
                col2indexName.put(ind.getName().toUpperCase(), modifyIndex(indexColumns, entity));
            }
        }

        return col2indexName;
    }

    /**
     * Plain indexes declared on the entity, keyed by upper-cased name, with quote-trimmed columns
     * in declared order. Base entities and table-less entities have none. Unknown columns are
     * pruned from the Index object in place, as for unique constraints, and modifyIndex is not
     * applied here.
     */
    protected Map<String, LinkedHashSet<String>> getAnnotationIndexes(Entity entity) {
        Map<String, LinkedHashSet<String>> col2indexName = new HashMap<>();
        if (StringUtils.isBlank(entity.getTable()) || entity instanceof BaseEntity) {
            return col2indexName;
        }

        List<EntityAttribute> attrList = EntityDesignHelper.getAttributesForTable(studioProject, entity);
        for (Index ind : entity.getIndexes()) {
            ind.getAttributes().removeIf(column -> !checkIndexAttribute(entity, column, attrList));
            LinkedHashSet<String> indexColumns = ind.getAttributes().stream()
                    .map(column -> DbIdentifierHelper.trimEscapeQuotes(column, false))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            col2indexName.put(ind.getName().toUpperCase(), indexColumns);
        }

        return col2indexName;
    }

    /**
     * A column is accepted if a table attribute maps to it, or if the entity needs a discriminator
     * and the column is that discriminator (DTYPE when unnamed), compared ignoring case.
     */
    private boolean checkIndexAttribute(Entity entity, String column, List<EntityAttribute> attrList) {
        if (getAttributeByColumn(entity, column, attrList) != null) {
            return true;
        }
        if (EntityDesignHelper.mustHaveDiscriminator(entity, studioProject)) {
            String disc = entity.getDiscriminatorColumnName();
            if (StringUtils.isBlank(disc)) {
                disc = "DTYPE";
            }
            return disc.equalsIgnoreCase(column);
        }
        return false;
    }

    /**
     * Appends the delete-ts column to the set, changing it in place, when four things hold: the
     * entity uses soft deletion, the dialect keeps delete-ts in unique indexes, it lacks partial
     * indexes, and the column is not yet there. With the defaults here, {CODE} on a soft-delete
     * entity becomes {CODE, <delete-ts column>}.
     */
    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> index, Entity entity) {
        String deleteTsColumnName = entity.getDeleteTsColumnName();
        if (isDeleteTsNeededIndex(entity) && !isPartialIndexSupported()
                && !containsIgnoredCase(deleteTsColumnName, index)) {
            index.add(deleteTsColumnName);
        }
        return index;
    }

    /**
     * Walks up consecutive mapped-superclass parents, each parent's attributes before its own
     * parent's. It stops at the first parent that is not a mapped superclass, so nothing above it
     * is included.
     */
    private List<EntityAttribute> getMappedSuperClassAttributes(Entity entity) {
        List<EntityAttribute> attrs = new ArrayList<>();
        Entity parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            attrs.addAll(parent.getAttributes());
            attrs.addAll(getMappedSuperClassAttributes(parent));
        }
        return attrs;
    }

    /**
     * Groups JDBC index rows by INDEX_NAME into column lists, in the row order the driver returns.
     * Rows without a name or column, such as statistics rows, are skipped. Rows whose uniqueness
     * differs from unique are skipped too, since unique=false asks the driver for all indexes. A
     * SQLException is logged and yields an empty, immutable map.
     */
    protected Map<String, List<String>> getIndexesFromDb(String table, DatabaseMetaData meta, String schema, boolean unique) {
        Map<String, List<String>> col2indexName = new HashMap<>();
        try {
            try (ResultSet indexInfo = meta.getIndexInfo(meta.getConnection().getCatalog(), schema,
                    DbManager.convertDbIdentifierCase(studioProject, table), unique, false)) {
                while (indexInfo.next()) {
                    String indexName = indexInfo.getString("INDEX_NAME");
                    String columnName = indexInfo.getString("COLUMN_NAME");
                    boolean isUnique = !indexInfo.getBoolean("NON_UNIQUE");
                    if (!Strings.isNullOrEmpty(indexName) && !Strings.isNullOrEmpty(columnName) && isUnique == unique) {
                        if (col2indexName.get(indexName) == null) {
                            col2indexName.put(indexName, new ArrayList<>(Collections.singletonList(columnName)));
                        } else {
                            col2indexName.get(indexName).add(columnName);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Exception when try get database indexes from '" + table + "'", e);
            col2indexName = Collections.emptyMap();
        }
        return col2indexName;
    }

    /**
     * Persistent descendants whose hierarchy root is baseEntity and that declare no inheritance
     * type themselves. Their nearest parent with a strategy must be that root or absent. The root
     * itself is excluded.
     */
    protected List<Entity> getChildEntitiesForHierarchyRoot(Entity baseEntity) {
        List<Entity> persistEntities = new ArrayList<>();
        for (Entity e : projectEntitiesOfMainDs) {
            if (!e.isPersistentEntity() || e.equals(baseEntity) || e.getParent() == null) {
                continue;
            }
            Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(e);
            Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(e);
            if (parentWithStrategy != null && hierarchyRoot != parentWithStrategy ||
                    hierarchyRoot == null || !hierarchyRoot.equals(baseEntity)
                    || e.getInheritanceType() != null) {
                continue;
            }
            persistEntities.add(e);
        }
        return persistEntities;
    }

    /**
     * Builds a synthetic attribute for the discriminator column. The name is the entity's or
     * DTYPE, and the type is the declared discriminator type or the annotation default. STRING
     * gets the default discriminator length, CHAR gets 1, and other declared types get no length.
     * With no declared type, the default length applies if a column name is declared, else the
     * no-annotation length.
     */
    protected EntityAttribute discriminatorAttribute(Entity entity) {
        String discriminatorName = entity.getDiscriminatorColumnName();
        if (Strings.isNullOrEmpty(discriminatorName)) {
            discriminatorName = "DTYPE";
        }

        Datatype discriminatorType = entity.getDiscriminatorType() != null
                ? entity.getDiscriminatorType().getDatatype()
                : AnnotationDefaults.DISCRIMINATOR_COLUMN_TYPE;
        EntityAttributeModel attr = new EntityAttributeModel("discriminator", discriminatorType,
                EntityAttribute.MappingType.DATATYPE,
                discriminatorName);

        if (entity.getDiscriminatorType() != null) {
            switch (entity.getDiscriminatorType()) {
                case STRING:
                    attr.setLength(String.valueOf(AnnotationDefaults.DISCIMINATOR_COLUMN_LENGTH));
                    break;
                case CHAR:
                    attr.setLength("1");
                    break;
            }
        } else {
            if (!StringUtils.isBlank(entity.getDiscriminatorColumnName())) {
                attr.setLength(String.valueOf(AnnotationDefaults.DISCIMINATOR_COLUMN_LENGTH));
            } else {
                attr.setLength(String.valueOf(AnnotationDefaults.DISCIMINATOR_NO_ANNOTATION_COLUMN_LENGTH));
            }
        }
        return attr;
    }

    /**
     * Find EntityAttribute by db column
     * @return null if not found
     */
    @Nullable
    protected EntityAttribute getAttributeByColumn(@Nullable Entity entity, String column,
                                                   Collection<EntityAttribute> attrList) {
        // checks for overridden attributes
        if (entity != null && !entity.getAllAttributeOverrides().isEmpty()) {
            // With overrides, an attribute matches when its override names the column, or when it
            // is not overridden and its own column matches. An overridden attribute's original
            // column never matches, and the first match in list order wins.
            LinkedHashMap<String, String> overrides = entity.getAllAttributeOverrides();
            return attrList.stream().filter(
                    a -> {
                        if (a == null) {
                            return false;
                        }
                        // check overridings as expected column names
                        if (DbIdentifierHelper.compareIdentifier(column, overrides.get(a.getName()))) {
                            return true;
                        }
                        // non override option
                        return a.compareColumn(column) && !overrides.containsKey(a.getName());
                    }
            ).findFirst().orElseGet(() -> null);
        }
        // Without overrides, returns the first attribute whose column compares equal; null entries
        // are skipped.
        return attrList.stream()
                .filter(a -> a != null && a.compareColumn(column))
                .findFirst()
                .orElseGet(() -> null);
    }

    protected String getColumnDefinition(Entity entity, EntityAttribute attr, boolean useNullOrDefaultContraints) {
        return attr.getDdlManipulationColumn() + " " + generateColumn(entity, attr, useNullOrDefaultContraints);
    }

    public String getColumnDefinition(Entity entity, EntityAttribute attr, String altColumnName,
                                      boolean useNullOrDefaultContraints) {
        return altColumnName + " " + generateColumn(entity, attr, useNullOrDefaultContraints);
    }

    /**
     * Passes false as the null/default flag to generateColumn for the discriminator.
     */
    protected String generateDiscriminatorColumn(Entity entity) {
        return getColumnDefinition(entity, discriminatorAttribute(entity), false);
    }

    /**
     * Example: "primary key (ID)", or the join column that getPrimaryKeyColumn picks under joined
     * inheritance.
     */
    protected String generatePrimaryKey(Entity entity) {
        String column = getPrimaryKeyColumn(entity);
        return String.format("primary key (%s)", column);
    }

    /**
     * Type plus parameters for a column holding an id or a reference to one; an embeddable id type
     * is rejected with IllegalArgumentException.
     */
    protected String getPrimaryKeyDefinition(EntityAttribute idAttribute) {
        if (idAttribute.getType() instanceof Entity && ((Entity) idAttribute.getType()).isEmbeddable()) {
            throw new IllegalArgumentException("Incorrect id type '" + idAttribute.getType() + "' for primary key definition");
        }
        return getPrimaryKeyDefinitionType(idAttribute) + getPrimaryKeyDefinitionParams(idAttribute);
    }

    /**
     * For an association the referenced entity's id type is used. The SQL type comes from the
     * dialect's Java-type map keyed by class name, and is null if unmapped.
     */
    protected String getPrimaryKeyDefinitionType(EntityAttribute attr) {
        EntityAttribute idAttr = getPrimaryKeyAttribute(attr);
        String typeClassName = idAttr.getType().getClassName();
        return getJavaTypes().get(typeClassName);
    }

    /**
     * Adds "(length)" for String ids that have a processed length, and " not null" for mandatory
     * attributes that are not ids. Example: a mandatory association to an entity with a String id
     * of length 36 gives "(36) not null".
     */
    protected String getPrimaryKeyDefinitionParams(EntityAttribute attr) {
        EntityAttribute idAttr = getPrimaryKeyAttribute(attr);
        String typeClassName = idAttr.getType().getClassName();
        Integer length = idAttr.getProcessedLength();
        String params = "";
        if (Datatypes.BasicDatatype.String.getClassName().equals(typeClassName) && length != null) {
            params = "(" + length + ")";
        }
        if (attr.isMandatory() && !attr.isId()) {
            params += " not null";
        }
        return params;
    }

    /**
     * Returns attr itself, unless it is an association; then it returns the referenced entity's id
     * attribute.
     */
    public EntityAttribute getPrimaryKeyAttribute(EntityAttribute attr) {
        EntityAttribute result = attr;
        if (attr.isClass()) {
            Entity entity = (Entity) attr.getType();
            result = EntityDesignHelper.getIdAttribute(entity);
        }
        return result;
    }

    @Nullable
    @Override
    public String generateIndex(Entity entity, EntityAttribute attr, @Nullable String column) {
        if (toCreateForeignKeyIndex(attr) || attr.isEmbedded()) {
            String fkIndex = generateForeignKeyIndex(entity, attr, column);
            return StringUtils.isBlank(fkIndex) ? null : fkIndex + "^";
        }
        return null;
    }

    /**
     * Collects FK indexes for the table's own attributes, those of its single-table children and
     * those of its mapped superclasses. It then adds the entity's plain annotation indexes without
     * consulting the database. A LinkedHashSet drops duplicate statements and keeps this order.
     */
    @Override
    public Collection<String> generateIndexes(Entity entity) {
        List<EntityAttribute> attrs = EntityDesignHelper.getAttributesUseFromTablePerClass(entity);

        List<Entity> children = getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (Entity child : children) {
            attrs.addAll(child.getAttributes());
        }

        attrs.addAll(getMappedSuperClassAttributes(entity));

        Set<String> result = new LinkedHashSet<>();

        for (EntityAttribute attr : attrs) {
            if (toCreateForeignKeyIndex(attr) || attr.isEmbedded()) {
                String fkIndex = generateForeignKeyIndex(entity, attr, null);
                if (StringUtils.isNotBlank(fkIndex)) {
                    result.add(fkIndex + "^");
                }
            }
        }

        List<ConstraintScript> constraintScripts = new ArrayList<>();
        generateUpdateIndex(entity, null, null, constraintScripts,
                true, false);
        for (ConstraintScript script : constraintScripts) {
            result.add(script.getCode());
        }

        return result;
    }

    /**
     * Indexed are non-transient, non-MapsId associations that are many-to-one, or owning
     * one-to-one when the project's one-to-one index setting is on.
     */
    protected boolean toCreateForeignKeyIndex(EntityAttribute attr) {
        return !attr.isTransient() && !attr.isMapsId() && attr.isClass() && (
                attr.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE || (
                        attr.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE &&
                                attr.isOwner() && projectConfigState.isOneToOneIndex));
    }

    /**
     * Example: "drop index IDX_APP_ORDER_CODE ^", with the name upper-cased.
     */
    protected String generateDropIndex(String table, String index) {
        return String.format("drop index %s ^", index.toUpperCase());
    }

    /**
     * @param unique true for unique index only
     */
    protected String generateIndex(String table, String indexName, LinkedHashSet<String> columns, Entity entity, boolean unique) {
        // A blank name is an error that names the entity. Unique indexes on entities for which
        // isDeleteTsNeededIndex holds go through the soft-deletion hook. Others become e.g.
        // "create index IDX_X on APP_ORDER (A, B) ^", with null columns skipped.
        if (StringUtils.isBlank(indexName)) {
            throw new IllegalStateException("Name for an index is empty. Check entity: " + entity.getFqn());
        }
        if (unique && isDeleteTsNeededIndex(entity)) {
            return generateUniqueIndexForSoftDeletion(entity, table, indexName, columns);
        }
        String uniqueWord = unique ? "unique index" : "index";
        String indices = Joiner.on(", ").skipNulls().join(columns);
        return String.format("create %s %s on %s (%s) ^", uniqueWord, indexName, table, indices);
    }

    /**
     * True for a soft-delete entity on a dialect that keeps delete-ts in unique indexes.
     */
    protected boolean isDeleteTsNeededIndex(Entity entity) {
        return entity.isSoftDeleteEx() && isDeleteTsInUniqueIndex();
    }

    /**
     * Default true; together with isPartialIndexSupported false, this makes modifyIndex append the
     * delete-ts column.
     */
    public boolean isDeleteTsInUniqueIndex() {
        return true;
    }

    protected boolean isPartialIndexSupported() {
        return false;
    }

    /**
     * The base form equals the plain unique index statement; any delete-ts column arrives through
     * modifyIndex.
     */
    protected String generateUniqueIndexForSoftDeletion(Entity entity, String table, String index, LinkedHashSet<String> columns) {
        String indices = Joiner.on(", ").skipNulls().join(columns);
        return String.format("create unique index %s on %s (%s) ^", index, table, indices);
    }

    @Nullable
    protected String generateForeignKeyIndex(Entity entity, EntityAttribute attr, @Nullable String column) {
        if (attr.getType() instanceof Entity && ((Entity) attr.getType()).isDbView()) {
            return null;
        }

        if (attr.isEmbedded()) {
            List<String> result = new ArrayList<>();
            Map<String, EntityAttribute> embedded = EntityDesignHelper.fetchEmbeddedAttributes(attr);
            for (Map.Entry<String, EntityAttribute> e : embedded.entrySet()) {
                EntityAttribute a = e.getValue();
                if (toCreateForeignKeyIndex(a) || a.isEmbedded()) {
                    String eIndex = generateForeignKeyIndex(entity, a, e.getKey());
                    if (StringUtils.isNotBlank(eIndex)) {
                        result.add(eIndex);
                    }
                }
            }
            if (!result.isEmpty()) {
                return Joiner.on("^\n").join(result);
            } else {
                return null;
            }
        }

        // Fails with the entity FQN when the entity has no table.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        String c = getColumnName(attr, column);

        // Example: IDX_APP_ORDER_ON_CUSTOMER for table APP_ORDER and column CUSTOMER_ID, with the
        // new naming style and no length limit.
        String indexName = indexName(entity.getClearValidTable(), c).toUpperCase();
        return String.format("create index %s on %s (%s)", indexName, entity.getDdlManipulationTable(), c);
    }

    /**
     * Turns a column into the name fragment used in index and FK names. Concatenated composite-key
     * columns ("A_ID, B_ID") become an acronym with two letters per word. Otherwise a trailing _ID
     * is dropped, so a converted name like CUSTOMER_ID yields CUSTOMER.
     */
    protected String processedAttrName(String attrName) {
        String cName = DbIdentifierHelper.convertToClearValidIdentifier(attrName);
        if (cName.contains(",")) {
            return getAcronym(cName.replaceAll(",\\s*", "_"), 2);
        } else {
            int last = cName.lastIndexOf('_');
            return cName.toUpperCase().endsWith("_ID") ? cName.substring(0, last) : cName;
        }
    }

    /**
     * Without a length limit, gives IDX_<table>_<column> or IDX_<table>_ON_<column> under the new
     * naming style, e.g. IDX_APP_ORDER_ON_CUSTOMER. With a limit, getShortName builds the name
     * (the prefix underscore is dropped there) and it is reported to addExistingConstraint.
     */
    protected String indexName(String table, String column) {
        boolean isNewFkConstraintNaming = projectConfigState.isNewFkConstraintNaming;
        if (getIdentifierMaxLength() > 0) {
            String dirSwitch = null;
            if (isNewFkConstraintNaming) {
                dirSwitch = "ON";
            }
            column = processedAttrName(column);
            String shortName = getShortName(INDEX_PREFIX, table, dirSwitch, new LinkedHashSet<>(Collections.singletonList(column)), true);
            addExistingConstraint(shortName);
            return shortName;
        }
        String lineDirSwitch = "%s%s_%s";
        if (isNewFkConstraintNaming) {
            lineDirSwitch = "%s%s_ON_%s";
        }
        column = processedAttrName(column);
        return String.format(lineDirSwitch, INDEX_PREFIX, table, column);
    }

    /**
     * Without a length limit, gives IDX_<table>_UNIQ followed by _<COLUMN> for each column, e.g.
     * IDX_APP_ORDER_UNIQ_CODE_NUM for columns code and num. With a limit, getShortName uses the
     * keyword UK instead.
     */
    protected String uniqueIndexName(String table, LinkedHashSet<String> index) {
        if (getIdentifierMaxLength() > 0) {
            String shortName = getShortName(INDEX_PREFIX, table, "UK", index, true);
            addExistingConstraint(shortName);
            return shortName;
        }
        StringBuilder prolongation = new StringBuilder();
        for (String attr : index) {
            prolongation.append("_");
            prolongation.append(DbIdentifierHelper.convertToClearValidIdentifier(attr).toUpperCase());
        }
        return String.format("%s%s_UNIQ%s", INDEX_PREFIX, table, prolongation.toString());
    }

    /**
     * Refreshes the entity lists read by the generation methods: the main data store's entities,
     * and one snapshot per base project holding its artifact group, its DDL flag and its entities.
     */
    protected void activate() {
        projectEntitiesOfMainDs = studioProject.getEntitiesOf(studioProject.getMainDataStore());
        baseEntitiesOfMainDs.clear();
        for (BaseProject bp : studioProject.allBaseProjects()) {
            BaseEntitiesInfo baseEntitiesInfo = new BaseEntitiesInfo(bp);
            baseEntitiesInfo.artifactGroup = bp.getArtifactGroup();
            baseEntitiesInfo.isGenerateDdlScripts = studioProject.isGenerateDdlScripts(bp);
            // Base-project entities are read for the data store named _MAIN_.
            baseEntitiesInfo.entities = bp.getEntitiesOf("_MAIN_");
            baseEntitiesOfMainDs.add(baseEntitiesInfo);
        }
    }

    /**
     * No-op hooks here. The naming methods report each shortened name through
     * addExistingConstraint, and the init-constraint generators call clearExistingConstraints at
     * the end.
     */
    protected void clearExistingConstraints() {
    }

    public void removeExistingConstraint(String constraint) {
    }

    public void addExistingConstraint(String constraint) {
    }

    @Override
    public String generateColumn(Entity entity, EntityAttribute attr, boolean ignoreNullOrDefault) {
        if (StringUtils.isNotBlank(attr.getColumnDefinition())) {
            return attr.getColumnDefinition();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(getMappedType(entity, attr));

        String defaultParams = getParams(entity, attr, ignoreNullOrDefault);
        if (!Strings.isNullOrEmpty(defaultParams)) {
            sb.append(defaultParams);
        }
        return sb.toString();
    }

    /**
     * Only attributes with a join-table annotation are accepted. Example for join table
     * APP_ORDER_PRODUCT_LINK with columns ORDER_ID and PRODUCT_ID: "create table
     * APP_ORDER_PRODUCT_LINK (\n    ORDER_ID <type>,\n    PRODUCT_ID <type>,\n    primary key
     * (ORDER_ID, PRODUCT_ID)\n)^" plus a newline. The types come from the two sides' id
     * definitions.
     */
    protected String generateJoinTable(Entity entity, EntityAttribute attr) {
        JoinTable jt = attr.getJoinTable();
        if (jt == JoinTable.NULL_ANNOTATION) {
            throw new IllegalStateException("Join table can be generated for attributes with @JoinTable annotation only");
        }
        StringBuilder sb = new StringBuilder();
        String joinColumn = DbIdentifierHelper.trimEscapeQuotes(jt.getJoinColumn().getName(), false);
        String invJoinColumn = DbIdentifierHelper.trimEscapeQuotes(jt.getInverseJoinColumn().getName(), false);
        String idDef1 = getPrimaryKeyDefinition(EntityDesignHelper.getIdAttributeOrNull(entity));
        String idDef2 = getPrimaryKeyDefinition(attr);
        sb.append(String.format("create table %1$s (\n" +
                        "    %2$s %4$s,\n" +
                        "    %3$s %5$s,\n" +
                        "    primary key (%2$s, %3$s)\n" +
                        ")^",
                jt.getName(),
                joinColumn,
                invJoinColumn,
                idDef1,
                idDef2
        ));
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Returns null when either side is a view or excluded from DDL generation. Otherwise returns
     * two FK statements on the join table, the join column referencing the owner and the inverse
     * column referencing the target, separated by a newline.
     */
    @Nullable
    public String generateJoinTableConstraints(Entity entity, EntityAttribute attr, boolean forTable) {
        JoinTable jt = attr.getJoinTable();
        Datatype attrType = attr.getType();
        if (!entity.isGenerateDdlAndNotDbView() || !(attrType instanceof Entity) || !((Entity) attrType).isGenerateDdlAndNotDbView()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String joinColumn = DbIdentifierHelper.trimEscapeQuotes(jt.getJoinColumn().getName(), false);
        String invJoinColumn = DbIdentifierHelper.trimEscapeQuotes(jt.getInverseJoinColumn().getName(), false);
        // Names shorter than 10 characters are used as they are. With namespace app,
        // APP_ORDER_PRODUCT_LINK becomes ORDER_PRODUCT and then the acronym ORDPRO (three letters
        // per word).
        String tableAcronym =
                jt.getName().length() < 10 ? jt.getName() : getAcronym(prepareJoinTableNameForConstraint(jt.getName()), 3);
        // For a self-reference both FKs would be named after the same class, so the join column
        // names tell them apart.
        boolean isSelfReference = Objects.equals(entity.getFqn(), attr.getType().getFqn());
        String fk1Name =
                foreignKeyConstraintName(tableAcronym, isSelfReference ? StringUtils.defaultString(joinColumn)
                        : toUnderscore(entity.getClassName()), forTable);
        // The referenced column defaults to the primary-key column that getPrimaryKeyColumn picks
        // for the entity.
        String refColumn = DbIdentifierHelper.trimEscapeQuotes(jt.getJoinColumn().getReferencedColumnName(), false);
        if (Strings.isNullOrEmpty(refColumn)) {
            refColumn = getPrimaryKeyColumn(entity);
        }
        String table = EntityDesignHelper.getTableName(entity);
        sb.append(generateForeignKey(jt.getName(), fk1Name, joinColumn,
                DbIdentifierHelper.trimEscapeQuotes(table, false), refColumn, ""));
        sb.append('\n');

        String fk2Name =
                foreignKeyConstraintName(tableAcronym, isSelfReference ? StringUtils.defaultString(invJoinColumn)
                        : toUnderscore(attr.getType().getClassName()), forTable);
        refColumn = DbIdentifierHelper.trimEscapeQuotes(jt.getInverseJoinColumn().getReferencedColumnName(), false);
        if (Strings.isNullOrEmpty(refColumn)) {
            refColumn = getPrimaryKeyColumn((Entity) attr.getType());
        }
        table = getAttributeTable(attr);
        sb.append(generateForeignKey(jt.getName(), fk2Name, invJoinColumn,
                DbIdentifierHelper.trimEscapeQuotes(table, false), refColumn, ""));

        return sb.toString();
    }

    /**
     * Strips a leading namespace-and-underscore prefix in any case, and a trailing "link". With
     * namespace app, APP_ORDER_PRODUCT_LINK becomes ORDER_PRODUCT.
     */
    private String prepareJoinTableNameForConstraint(String joinTableName) {
        String res = joinTableName;
        String namespacePrefix = studioProject.getNamespace() + "_";
        if (StringUtils.startsWithIgnoreCase(res, namespacePrefix)) {
            res = res.substring(namespacePrefix.length());
        }
        if (StringUtils.endsWithIgnoreCase(res, "link")) {
            // drops the "link" suffix together with the separator before it
            res = res.substring(0, res.length() - 5);
        }
        return res;
    }

    /**
     * Takes the first length characters of each non-empty underscore-separated word and
     * upper-cases the result. Example: ("customer_order", 3) gives CUSORD, and ("a__bc", 3) gives
     * ABC.
     */
    protected String getAcronym(String tableName, int length) {
        StringBuilder acronym = new StringBuilder();
        String[] split = tableName.split("_");
        for (String s : split) {
            if (!s.isEmpty()) {
                acronym.append(s.length() < length ? s : s.substring(0, length));
            }
        }
        return acronym.toString().toUpperCase();
    }

    @Override
    public List<ConstraintScript> generateConstraints(Entity entity, boolean forTable) {
        return generateForeignKeysConstraints(entity, forTable);
    }

    @Nullable
    protected ConstraintScript generateConstraint(Entity entity, EntityAttribute attr, @Nullable String column) {
        if (!isPersistenceClass(attr) && !attr.isEmbedded()) {
            return null;
        }
        return generateForeignKeyConstraint(entity, attr, column, true);
    }

    /*
     * Generate foreign keys constraints
     */
    private List<ConstraintScript> generateForeignKeysConstraints(Entity entity, boolean forTable) {
        // FKs for the entity's own attributes, those of its single-table children and those of its
        // mapped superclasses. When the entity has a table and joined inheritance applies, the FK
        // from its id to the parent table is added last.
        List<ConstraintScript> result = new ArrayList<>();

        Entity baseEntity = EntityDesignHelper.getHierarchyRoot(entity);
        Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
        Entity parent = EntityDesignHelper.getPersistentParent(entity);

        List<EntityAttribute> entityAttrs = EntityDesignHelper.getAttributesUseFromTablePerClass(entity);

        List<Entity> allChildEntities = getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (Entity child : allChildEntities) {
            entityAttrs.addAll(child.getAttributes());
        }

        entityAttrs.addAll(getMappedSuperClassAttributes(entity));

        for (EntityAttribute attr : entityAttrs) {
            if (!isPersistenceClass(attr) && !attr.isEmbedded()) {
                continue;
            }
            ConstraintScript constraintScript = generateForeignKeyConstraint(entity, attr, null, forTable);
            if (constraintScript != null) {
                result.add(constraintScript);
            }
        }

        // The joined FK is added in three cases. The JOINED root is the nearest parent with a
        // strategy and the entity declares none. Or the entity itself declares JOINED. Or a
        // nearest parent with a strategy, other than the root, declares JOINED.
        if ((parent != null && baseEntity != null
                && baseEntity.getInheritanceType() == InheritanceType.JOINED
                && baseEntity == parentWithStrategy && entity.getInheritanceType() == null
                || parent != null && entity.getInheritanceType() == InheritanceType.JOINED
                || parentWithStrategy != null && baseEntity != parentWithStrategy
                && parentWithStrategy.getInheritanceType() == InheritanceType.JOINED)
                && !Strings.isNullOrEmpty(entity.getTable())) {
            result.add(joinedInheritanceForeignKey(entity, forTable));
        }
        return result;
    }

    @Override
    public String generateForeignKey(String table, String constraintName, String thisColumn, String otherTable,
                                     String otherColumn, String params) {
        // Example: "alter table APP_ORDER add constraint FK_APP_ORDER_ON_CUSTOMER foreign key
        // (CUSTOMER_ID) references APP_CUSTOMER(ID) on delete CASCADE^", where params supplies the
        // on-delete clause or nothing.
        return String.format("alter table %s add constraint %s foreign key (%s) references %s(%s)%s^",
                table,
                constraintName,
                thisColumn,
                otherTable,
                DbIdentifierHelper.trimEscapeQuotes(otherColumn, false),
                params);
    }

    /**
     * FK from the child's primary-key join column (else its id column) to the nearest ancestor
     * with a table, referencing the declared referenced column (else the id column). Cascade on
     * delete is added when the project setting asks for it. For a cleared table APP_EXT_ORDER with
     * id ID, the new naming style gives the name FK_APP_EXT_ORDER_ON_ID.
     */
    private ConstraintScript joinedInheritanceForeignKey(Entity entity, boolean forTable) {
        if (entity.getParent() == null) {
            throw new IllegalArgumentException("Parent entity is null");
        }
        EntityAttribute idAttr = EntityDesignHelper.getIdAttribute(entity);
        String thisColumn;
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            thisColumn = entity.getPrimaryKeyJoinColumnName();
        } else {
            thisColumn = idAttr.getColumn();
        }
        String otherColumn;
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
            otherColumn = entity.getPrimaryKeyReferencedColumnName();
        } else {
            otherColumn = idAttr.getColumn();
        }

        String constraintName = foreignKeyConstraintName(entity.getClearValidTable(), thisColumn, forTable).toUpperCase();
        Entity parent = EntityDesignHelper.getPersistentParent(entity);
        // Skips intermediate ancestors that have no table.
        while (Strings.isNullOrEmpty(parent.getTable())) {
            parent = EntityDesignHelper.getPersistentParent(parent);
        }
        String onDeleteClause = projectConfigState.isJoinedInheritanceDeleteCascade ? " on delete CASCADE" : "";
        return new ConstraintScript(ScriptAction.CREATE, generateForeignKey(entity.getDdlManipulationTable(), constraintName,
                thisColumn, parent.getDdlManipulationTable(), otherColumn, onDeleteClause));
    }

    /**
     * FK for one association, or for each eligible field of an embedded attribute, where the
     * statements are joined with newlines into one script. References to views give null. The
     * script records the constraint name alongside its code.
     */
    @Nullable
    protected ConstraintScript generateForeignKeyConstraint(Entity entity, EntityAttribute attr,
                                                        @Nullable String column, boolean forTable) {
        if (attr.getType() instanceof Entity && ((Entity) attr.getType()).isDbView()) {
            return null;
        }

        if (attr.isEmbedded()) {
            List<ConstraintScript> result = new ArrayList<>();
            Map<String, EntityAttribute> embedded = EntityDesignHelper.fetchEmbeddedAttributes(attr);
            for (Map.Entry<String, EntityAttribute> e : embedded.entrySet()) {
                EntityAttribute a = e.getValue();
                if (isPersistenceClass(a) || a.isEmbedded()) {
                    ConstraintScript eConstrScript = generateForeignKeyConstraint(entity, a, e.getKey(), true);
                    if (eConstrScript != null) {
                        result.add(eConstrScript);
                    }
                }
            }
            if (!result.isEmpty()) {
                return new ConstraintScript(ScriptAction.CREATE, Joiner.on('\n').join(result));
            } else {
                return null;
            }
        }

        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        String c = getColumnName(attr, column);
        // Named from the cleared table and the column; forTable is passed on as the isUpgrade flag
        // of the shortening step.
        String frCon = foreignKeyConstraintName(entity.getClearValidTable(), c, forTable).toUpperCase();
        String table = getAttributeTable(attr);
        String refColumn = getPrimaryKeyColumn((Entity) attr.getType());
        // The on-delete clause follows the entity's delete policy for this attribute.
        String deletePolicy = getOnDelete(EntityDesignHelper.getDeletePolicy(entity, attr));
        return new ConstraintScript(ScriptAction.CREATE,
                generateForeignKey(entity.getDdlManipulationTable(), frCon, c,
                        DbIdentifierHelper.trimEscapeQuotes(table, false), refColumn, deletePolicy), frCon);
    }

    /**
     * FK for a raw table and column, used where no attribute is at hand. isUpgrade feeds the
     * naming uniqueness check, and the reference goes to the referenced entity's id column.
     */
    protected ConstraintScript generateForeignKeyConstraint(String table, String column, Entity referencedEntity,
                                                            boolean isUpgrade, @Nullable EntityAttribute.DeletePolicy deletePolicy) {
        String refTable = EntityDesignHelper.getTableName(referencedEntity);
        EntityAttribute refIdAttr = EntityDesignHelper.getIdAttributeOrNull(referencedEntity);
        // Falls back to column ID when the referenced entity has no id attribute.
        String refColumn = refIdAttr == null ? "ID" : refIdAttr.getDdlManipulationColumn();
        String fkConstraintName = foreignKeyConstraintName(DbIdentifierHelper.convertToClearValidIdentifier(table), column,
                isUpgrade).toUpperCase();
        String deletePolicyStr = getOnDelete(deletePolicy);
        return new ConstraintScript(ScriptAction.CREATE,
                generateForeignKey(table, fkConstraintName, column, DbIdentifierHelper.trimEscapeQuotes(refTable, false),
                        refColumn, deletePolicyStr));
    }

    /**
     * Maps CASCADE to " on delete CASCADE" and UNLINK to " on delete SET NULL"; any other policy
     * or null gives an empty clause. The clause is also empty when the main database's JDBC driver
     * dependency contains the jTDS package name.
     */
    private String getOnDelete(EntityAttribute.DeletePolicy deletePolicy) {
        DbProperties dbProperties = studioProject.getMainDbProperties();
        if (dbProperties.getJdbcDriverDependency(studioProject.getBaseProjectsGroup()).contains("net.sourceforge.jtds")) {
            return "";
        }

        if (deletePolicy == null) {
            return "";
        }

        String deletePolicyStr;
        switch (deletePolicy) {
            case CASCADE:
                deletePolicyStr = "CASCADE";
                break;
            case UNLINK:
                deletePolicyStr = "SET NULL";
                break;
            default:
                deletePolicyStr = "";
        }
        if (StringUtils.isNotBlank(deletePolicyStr)) {
            deletePolicyStr = " on delete " + deletePolicyStr;
        }
        return deletePolicyStr;
    }

    /**
     * Generate foreign key constraint name. Support new constraint naming
     *
     * @param table        table name
     * @param column       column name
     * @param isUpgrade    passed on to the uniqueness check of shortened names
     * @return generated foreign key constraint name
     */
    protected String foreignKeyConstraintName(String table, String column, boolean isUpgrade) {
        // Without a length limit this gives FK_<table>_<column>, or FK_<table>_ON_<column> under
        // the new naming style, with a trailing _ID dropped from the column: CUSTOMER_ID yields
        // FK_APP_ORDER_ON_CUSTOMER. With a limit, getShortName builds the name and de-duplicates
        // it if shortened, and it is reported to addExistingConstraint.
        boolean isNewFkConstraintNaming = projectConfigState.isNewFkConstraintNaming;
        if (getIdentifierMaxLength() > 0) {
            String dirSwitch = null;
            if (isNewFkConstraintNaming) {
                dirSwitch = "ON";
            }
            column = processedAttrName(column);
            String shortName = getShortName("FK", table, dirSwitch,
                                new LinkedHashSet<>(Collections.singletonList(column)), isUpgrade);
            addExistingConstraint(shortName);
            return shortName;
        } else {
            String prefix;
            String dirSwitch = "_";
            if (isNewFkConstraintNaming) {
                dirSwitch = "_ON_";
            }
            prefix = "FK_" + table + dirSwitch;
            return prefix + processedAttrName(column);
        }
    }

    /**
     * Prefers an explicit target entity FQN over the attribute's type FQN.
     */
    protected String getAttributeTable(EntityAttribute attr) {
        if (attr instanceof EntityAttribute && StringUtils.isNotBlank(((EntityAttribute) attr).getTargetEntityFqn())) {
            String entityFqn = ((EntityAttribute) attr).getTargetEntityFqn();
            return getTableName(entityFqn);
        }
        return getTableName(attr.getType().getFqn());
    }

    /**
     * Walks up the parents until a non-empty table is found. An unknown FQN, or a hierarchy
     * without any table, throws IllegalStateException.
     */
    private String getTableName(String entityFqn) {
        String tableName;
        Entity referencedEntity = studioProject.getEntity(entityFqn);
        if (referencedEntity == null) {
            throw new IllegalStateException("Cannot find entity " + entityFqn);
        }
        tableName = referencedEntity.getTable();
        Entity parent = referencedEntity.getParent();
        while (Strings.isNullOrEmpty(tableName) && parent != null) {
            tableName = parent.getTable();
            parent = parent.getParent();
        }
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalStateException("Cannot find table for entity: " + referencedEntity.getFqn());
        }
        return tableName;
    }

    @Override
    public String generateAddColumn(String table, String column, Datatype type, boolean mandatory) {
        return String.format("alter table %s add column %s %s %s ^",
                table,
                column,
                getMappedType(type.getClassName()),
                mandatory ? "not null " : "");
    }

    @Override
    public String generateAddColumn(Entity entity, EntityAttribute attr) {
        Preconditions.checkNotNullArgument(entity, "entity is null");
        Preconditions.checkNotNullArgument(attr, "attribute is null");
        String column = entity.getColumnName(attr);
        Preconditions.checkNotNullArgument(column, entity + "." + attr + " column is null");
        return generateAddColumn(entity, attr, DbIdentifierHelper.trimEscapeQuotes(processDbColumnForAddScript(column), false));
    }

    protected String processDbColumnForAddScript(String column) {
        return DbIdentifierHelper.columnToUpperCase(column);
    }

    /**
     * Returns null for unmapped class names, logging at debug level only.
     */
    protected String getMappedType(String className) {
        String result = getJavaTypes().get(className);
        if (result == null) {
            log.debug("Cannot map to sql type: " + className);
        }
        return result;
    }

    /**
     * Dialect hooks: each database supplies these statements and type names.
     */
    protected abstract String generateAlterColumnMandatory(String table, String column,
                                                           String defaultValue, boolean alterMandatory);

    protected abstract String getParams(Entity modifiedEntity, EntityAttribute attr, boolean ignoreStringLen);

    protected abstract GeneratedScript generateDropTable(DatabaseMetaData meta, String schema, String tableName);

    protected abstract String generateAddColumn(Entity entity, EntityAttribute attr, String columnName);

    protected abstract String generateAlterColumnTypeWithLength(Entity modifiedEntity,
                                                                EntityAttribute attr,
                                                                String mappedType, @Nullable String columnName);

    protected abstract String generateAlterColumnDecimal(Entity modifiedEntity,
                                                         EntityAttribute attr,
                                                         String mappedType, @Nullable String columnName);

    protected abstract String generateAlterColumnType(Entity modifiedEntity, EntityAttribute attr,
                                                      String mappedType, @Nullable String columnName);

    protected abstract String generateAlterColumnMandatoryStatement(Entity entity,
                                                                    EntityAttribute attrIs, @Nullable String column);

    protected abstract String getLongIdentityType();

    protected abstract String getIntegerIdentityType();

    /**
     * Appends decimal parameters to the type. Precision and scale both -1 give "(19, 2)" with a
     * warning. A precision of 0 adds nothing. Otherwise a scale of 0 gives "(p)" and a non-zero
     * scale gives "(p, s)", e.g. "(10, 4)".
     */
    public void processBigDecimalParams(EntityAttribute attr, StringBuilder typeBuilder) {
        if (attr.getType() == Datatypes.BasicDatatype.BigDecimal) {
            if (attr.getPrecision() == -1 && attr.getScale() == -1) {
                String decimalDefaultParams = "(19, 2)";
                log.warn("Decimal precision and scale haven't been set. Use default values " + decimalDefaultParams);
                typeBuilder.append(decimalDefaultParams);
            } else if (attr.getPrecision() != 0) {
                if (attr.getScale() != 0) {
                    String s = String.format("(%d, %d)", attr.getPrecision(), attr.getScale());
                    typeBuilder.append(s);
                } else {
                    typeBuilder.append(String.format("(%d)", attr.getPrecision()));
                }
            }
        }
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attr) {
        if (attr.getType() instanceof CustomDatatype) {
            DbType dbType = studioProject.getMainDbProperties().getType();
            String sqlType = ((CustomDatatype) attr.getType()).getSqlType(dbType.getId());
            if (StringUtils.isNotBlank(sqlType)) {
                return sqlType;
            }
        }
        if (attr.isClass() || attr.isId()) {
            if (attr.isId()) {
                IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);
                if (idType == IdTypeHelper.IdType.LONG_IDENTITY) {
                    return getLongIdentityType();
                }
                if (idType == IdTypeHelper.IdType.INTEGER_IDENTITY) {
                    return getIntegerIdentityType();
                }
            }
            return getPrimaryKeyDefinitionType(attr);
        }
        if (attr.getTemporalType() != null) {
            return getTemporalTypes().get(attr.getTemporalType().toString());
        }

        if (attr.isEnum()) {
            Enum e = (Enum) attr.getType();
            if (e.getType() == Enum.Type.String) {
                return getMappedType(Datatypes.BasicDatatype.String.getClassName());
            } else if (e.getType() == Enum.Type.Integer) {
                return getMappedType(Datatypes.BasicDatatype.Integer.getClassName());
            } else {
                // An enum that is neither String- nor Integer-backed is an error.
                throw new IllegalStateException("Unknown enum type: " + e.getType());
            }
        }
        return null;
    }

    /**
     * Starts from the dialect's mandatory-change statement. For a mandatory plain column with a
     * default value, it prepends "update T set C = <default> where C is null ^" and a newline. For
     * a mandatory association or unique column, it shows a warning in the IDE and prepends the
     * same update commented out, with a <default_value> placeholder.
     */
    protected String generateAlterColumnMandatory(Entity modifiedEntity, EntityAttribute attr, @Nullable String column) {
        String c = getColumnName(attr, column);
        String s = generateAlterColumnMandatoryStatement(modifiedEntity, attr, c);
        if (attr.isMandatory()) {
            if (StringUtils.isNotBlank(s)) {
                s = "\n" + s;
            }
            String table = modifiedEntity.getDdlManipulationTable();
            String defaultValue = getDefaultValue(attr);
            if (!attr.isClass() && !attr.isUnique()) {
                if (defaultValue != null) {
                    s = generateUpdateScript(table, c, defaultValue, true) + s;
                }
            } else {
                String mandatoryWarning = DbUpdatesResourceBundle.message(
                        "AbstractDdlGenerator.alterMandatoryWarning", modifiedEntity.getName(), attr.getName(), table, c);
                CubaNotificationsManager.showNotification("WARNING", mandatoryWarning,
                        NotificationType.WARNING, project);
                s = "-- " + generateUpdateScript(table, c, "<default_value>", true) + s;
            }
        }
        return s;
    }

    /**
     * Does nothing for optional attributes. For a mandatory association or unique column, it
     * inserts three commented lines before the existing text: the add statement without "not
     * null", an update with a placeholder, and the not-null alter. They are inserted in reverse,
     * so they read in that order. Plain mandatory columns get a terminator and the result of
     * generateAlterColumnMandatory appended.
     */
    public void processScriptAddingMandatoryColumn(StringBuilder script, Entity entity, EntityAttribute attr,
                                                   String columnName) {
        if (!attr.isMandatory()) {
            return;
        }
        if (attr.isClass() || attr.isUnique()) {
            String scriptWithoutNotNull = script.toString().replace("not null ", "");
            script.insert(0, "-- " + generateAlterColumnMandatoryStatement(entity, attr, columnName) + "\n");
            script.insert(0, "-- " + generateUpdateScript(entity.getDdlManipulationTable(),
                    columnName, "<default_value>", false) + "\n");
            script.insert(0, "-- " + scriptWithoutNotNull + "^\n");
            CubaNotificationsManager.showNotification(
                    DbUpdatesResourceBundle.message("AbstractDdlGenerator.addMandatoryWarning",
                            attr.getDdlManipulationColumn(), entity.getDdlManipulationTable()),
                    project);
        } else {
            script.append("^\n").append(generateAlterColumnMandatory(entity, attr, columnName));
        }
    }

    @Override
    public String generateUpdateScript(String table, String column, String value, boolean onNull) {
        Preconditions.checkNotNullArgument(table, "Table not found");
        Preconditions.checkNotNullArgument(column, "column is null");
        String update = String.format("update %1$s set %2$s = %3$s",
                table,
                column.toUpperCase(),
                value);
        if (onNull) {
            update += " where " + column.toUpperCase() + " is null";
        }
        update += " ^";
        return update;
    }

    @Override
    public String generateUpdateStatement(String table, Map<String, String> columns, @Nullable String condition) {
        StringBuilder update = new StringBuilder();
        update.append("update ").append(table).append(" set");
        int i = 0;
        int l = columns.size();
        for (Map.Entry<String, String> e : columns.entrySet()) {
            String c = e.getKey();
            update.append(" ").append(DbIdentifierHelper.trimEscapeQuotes(c, false)).append(" = ").append(e.getValue());
            if (i < l - 1) {
                update.append(",\n");
            }
            i++;
        }
        if (condition != null) {
            update.append("\n").append(condition);
        }
        update.append(" ^\n");
        return update.toString();
    }

    /**
     * With a column given, the attribute's DDL form is used if the name is the attribute's own
     * column, else the given name; either is upper-cased through columnToUpperCase, and attr may
     * then be null. Without a column, composite-key associations use their concatenated join
     * columns and other attributes their DDL column; null is rejected with the attribute name.
     */
    public String getColumnName(EntityAttribute attr, @Nullable String column) {
        String result;
        if (column != null) {
            column = attr != null && attr.compareColumn(column) ? attr.getDdlManipulationColumn() : column;
            return DbIdentifierHelper.columnToUpperCase(column);
        }

        result = attr.isCompKeyType() ? attr.getConcatJoinColumns() : attr.getDdlManipulationColumn();
        Preconditions.checkNotNullArgument(result, attr.getName() + " column is null");
        return DbIdentifierHelper.columnToUpperCase(result);
    }

    @Nullable
    protected String getDefaultValue(EntityAttribute attr) {
        Datatype t = attr.getType();
        if (t == null || attr.isClass()) {
            return null;
        }
        if (t instanceof Enum) {
            Enum e = (Enum) t;
            if (e.getValues().isEmpty()) {
                return null;
            }
            Enum.Value value = e.getValues().get(0);
            return e.getType() == Enum.Type.String ? "'" + value.getValue() + "'" : value.getValue();
        }
        return t instanceof Datatypes.BasicDatatype ? getDefaultValue(t.getLabel()) : null;
    }

    @Nullable
    @Override
    public Datatypes.BasicDatatype getJavaType(String sqlType, int scale, int precision, boolean precisionNotNull) {
        Collection<String> synonyms = getSqlTypeSynonyms(sqlType);
        for (String synonym : synonyms) {
            Datatypes.BasicDatatype result = getJavaTypeWithoutSynonyms(synonym);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Nullable
    private Datatypes.BasicDatatype getJavaTypeWithoutSynonyms(String sqlType) {
        if (getTemporalTypes().values().contains(sqlType)) {
            return Datatypes.BasicDatatype.Date;
        }
        for (Map.Entry<String, String> javaType : getJavaTypes().entrySet()) {
            if (Objects.equals(javaType.getValue(), sqlType)) {
                String name = javaType.getKey();
                if (Datatypes.CharDatatype.VALUE.getClassName().equals(name)) {
                    return Datatypes.BasicDatatype.String;

                }
                Datatypes.BasicDatatype datatype = Datatypes.BasicDatatype.getByClassname(name);
                if (datatype == null) {
                    datatype = Datatypes.BasicDatatype.getByLabel(name);
                }
                return datatype;
            }
        }
        return null;
    }

    @Override
    public String getDropConstraintStatement(String table, String constraint) {
        constraint = constraint.toUpperCase();
        String dropConstraint = String.format("alter table %s drop constraint %s ^",
                table,
                constraint);
        dropConstraint += "\n";
        return dropConstraint;
    }

    /**
     * Appends a drop only when the FK column belongs to the model. That means an attribute column
     * of a main-data-store entity on that table, or a join or inverse join column of a known join
     * table with that name.
     */
    private void generateDropFKConstraint(StringBuilder result, String constraint, String table, String column) {
        boolean entityAttributeOnTheTable = false;
        for (Entity entity : projectEntitiesOfMainDs) {
            if (DbIdentifierHelper.compareIdentifier(table, entity.getTable())) {
                for (EntityAttribute attr : entity.getAllAttributes()) {
                    String attrColumn = attr.getDdlManipulationColumn();
                    if (StringUtils.equalsIgnoreCase(column, attrColumn)) {
                        entityAttributeOnTheTable = true;
                        break;
                    }
                }
            }
        }
        if (!entityAttributeOnTheTable) {
            for (Map.Entry<String, JoinTableAttribute> joins : getJoinTables().entrySet()) {
                String jtName = joins.getKey();
                String leftColumn = joins.getValue().getAttribute().getJoinTable().getJoinColumn().getName();
                String rightColumn = joins.getValue().getAttribute().getJoinTable().getInverseJoinColumn().getName();
                if (table.equalsIgnoreCase(jtName)) {
                    if (column.equalsIgnoreCase(leftColumn) || column.equalsIgnoreCase(rightColumn)) {
                        entityAttributeOnTheTable = true;
                        break;
                    }
                }
            }
        }
        if (entityAttributeOnTheTable) {
            result.append(getDropConstraintStatement(table, constraint.toUpperCase()));
        }
    }

    /**
     * Exported keys are foreign keys in other tables that reference this table. The LinkedHashSet
     * keeps the driver's row order, and duplicate removal depends on ConstraintInfo equality.
     */
    protected Collection<ConstraintInfo> getDropTableConstraintNames(DatabaseMetaData meta, String schema, String table)
            throws SQLException {
        Set<ConstraintInfo> result = new LinkedHashSet<>();
        try (ResultSet rs = meta.getExportedKeys(meta.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, table))) {
            while (rs.next()) {
                ConstraintInfo ci = new ConstraintInfo();
                ci.constraintName = rs.getString("FK_NAME");
                ci.fkTableName = rs.getString("FKTABLE_NAME");
                ci.fkColumnName = rs.getString("FKCOLUMN_NAME");
                result.add(ci);
            }
        }
        return result;
    }

    /**
     * Builds drops for every FK referencing the table; with inView, only those that
     * generateDropFKConstraint ties to the model. Returns null when there is nothing to drop, and
     * a SQLException is rethrown unchecked.
     */
    protected ConstraintScript generateDropReferencingFKConstraints(DatabaseMetaData meta, String schema, String table, boolean inView) {
        StringBuilder sb = new StringBuilder();
        try {
            getDropTableConstraintNames(meta, schema, table).forEach(d -> {
                if (inView) {
                    generateDropFKConstraint(sb, d.constraintName, d.fkTableName, d.fkColumnName);
                } else {
                    sb.append(getDropConstraintStatement(d.fkTableName, d.constraintName.toUpperCase()));
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException("SQL exception", e);
        }
        return sb.length() > 0 ? new ConstraintScript(ScriptAction.DROP, sb.toString()) : null;
    }

    /**
     * One add-column statement per field of the embedded entity, separated by newlines. Nested
     * embedded fields recurse, and fields listed in columnWarning are skipped.
     */
    public String getAddColumnsForEmbeddedAttrStatements(Entity entity, EntityAttribute embedded, Collection<EntityAttribute> columnWarning) {
        StringBuilder result = new StringBuilder();
        Entity embeddedEntity = EntityDesignHelper.getEmbeddedEntity(embedded);
        for (EntityAttribute a : embeddedEntity.getAttributes()) {
            if (columnWarning.contains(a)) {
                continue;
            }
            if (result.length() != 0) {
                result.append('\n');
            }
            if (!a.isEmbedded()) {
                String cs = generateAddColumn(entity, a);
                result.append(cs);
            } else {
                result.append(getAddColumnsForEmbeddedAttrStatements(entity, a, columnWarning));
            }
        }
        return result.toString();
    }

    @Nullable
    @SneakyThrows
    protected AlterColumnInfo generateAlterColumn(Entity entity, EntityAttribute attr,
                                                  ResultSet columnInfo, @Nullable String column,
                                                  boolean ignoreStringLen, boolean inRelationTable) {
        // Compares one database column (a row of getColumns) with the attribute and returns alter
        // statements, or null when nothing differs. An explicit column definition is never
        // altered. A type change to a type that cannot be converted yields an add-column script,
        // with canDrop set if the old column may be deleted. Otherwise at most one of these is
        // chosen: a string length change, a decimal precision or scale change, or another type
        // change. A mandatory change is then added if needed.
        StringBuilder result = new StringBuilder();
        String typeName = columnInfo.getString("TYPE_NAME").toLowerCase();

        if (StringUtils.isNotBlank(attr.getColumnDefinition())) {
            return null;
        }

        final int columnSize = columnInfo.getInt("COLUMN_SIZE");
        final int decimalDigits = columnInfo.getInt("DECIMAL_DIGITS");
        // IS_NULLABLE "NO" means the column is currently NOT NULL.
        Boolean isMandatory = columnInfo.getString("IS_NULLABLE").equals("NO");
        String attrType = getMappedType(entity, attr);
        boolean typeChanged = false;
        // Type comparison only runs when the mapped type has known SQL synonyms.
        if (!getSqlTypeSynonyms(attrType).isEmpty()) {
            typeChanged = typeChanged(attr, typeName, StringUtils.isNotBlank(attr.getColumnDefinition())
                    ? attr.getColumnDefinition() : attrType, columnSize);
        }

        boolean alterDrop = lengthChanged(entity, attr, columnSize, typeChanged ? attrType : typeName, ignoreStringLen);

        boolean mandatoryChanged;
        if (inRelationTable) {
            // In a relation table, nullability is compared with the composite-key association that
            // owns this join column; no such association means no change.
            EntityAttribute association = getAssociationAttrByJoinColumnName(entity, column);
            mandatoryChanged = association != null && isMandatory != association.isMandatory();
        } else {
            // Ids count as mandatory; fields of an embeddable id are left out of the check.
            mandatoryChanged = isMandatory != (attr.isMandatory() || attr.isId())
                    && !isPartCompPk(entity, attr);
        }

        boolean precisionChanged = precisionChanged(attr, columnSize, typeName);
        boolean scaleChanged = scaleChanged(entity, attr, decimalDigits, typeName);

        boolean typeConvertible = isConvertibleType(typeName, attrType);

        boolean canDrop = false;
        if (column == null) {
            column = attr.getDdlManipulationColumn();
        }
        if (typeChanged && !typeConvertible) {
            if (canDeleteColumn(entity, column)) {
                canDrop = true;
            }
            String alterScript = generateAddColumn(entity, attr, column);
            result.append(alterScript).append('\n');
        } else {
            String alterScript = "";
            Datatype type = attr.getType();
            if (type.equals(Datatypes.BasicDatatype.String) && alterDrop) {
                alterScript = generateAlterColumnTypeWithLength(entity, attr, attrType, column);
                result.append(alterScript).append('\n');
            } else if (precisionChanged || scaleChanged) {
                if (attr.getPrecision() != 0) {
                    alterScript = generateAlterColumnDecimal(entity, attr, attrType, column);
                } else {
                    alterScript = generateAlterColumnType(entity, attr, attrType, column);
                }
                result.append(alterScript).append('\n');
            } else if (typeChanged &&
                    !type.equals(Datatypes.BasicDatatype.String) && // don't alter type if it is Varchar
                    !type.equals(Datatypes.BasicDatatype.BigDecimal)) { // handle decimal type separately
                alterScript = generateAlterColumnType(entity, attr, attrType, column);
                result.append(alterScript).append('\n');
            }

            if (mandatoryChanged) {
                EntityAttribute attrIs = attr;
                if (inRelationTable) {
                    // A copy marked unique sends generateAlterColumnMandatory into its warning
                    // branch with a commented-out update, leaving the model attribute untouched.
                    attrIs = new EntityAttributeModel().copyFrom(attr);
                    ((EntityAttributeModel) attrIs).setUnique(true);
                }
                String mandatoryStr = generateAlterColumnMandatory(entity, attrIs, column);
                result.append(mandatoryStr).append('\n');
            }
        }

        String r = result.toString();
        return StringUtils.isBlank(r) ? null : new AlterColumnInfo(r, canDrop);
    }

    /**
     * True when the entity's id is an embeddable and attr is one of its fields.
     */
    private boolean isPartCompPk(Entity entity, EntityAttribute attr) {
        EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttr != null && idAttr.getType() instanceof Entity && ((Entity) idAttr.getType()).isEmbeddable()) {
            return ((Entity) idAttr.getType()).getAttributes().contains(attr);
        }
        return false;
    }

    /**
     * First composite-key association whose join columns include joinColumn, ignoring case; null
     * if none.
     */
    @Nullable
    protected EntityAttribute getAssociationAttrByJoinColumnName(Entity entity, String joinColumn) {
        for (EntityAttribute a : entity.getAllAttributes()) {
            if (!a.isCompKeyType()) {
                continue;
            }
            for (String col : a.getJoinColumns().keySet()) {
                if (StringUtils.equalsIgnoreCase(joinColumn, col)) {
                    return a;
                }
            }
        }
        return null;
    }

    protected abstract boolean isConvertibleType(String typeName, String attrType);

    /**
     * Only for BigDecimal: the scale differs, and either the database reports more than -84
     * decimal digits or the attribute's scale is 0.
     */
    protected boolean scaleChanged(Entity entity, EntityAttribute attr, int decimalDigits, String typeName) {
        return attr.getType() == Datatypes.BasicDatatype.BigDecimal && (decimalDigits != attr
                .getScale())
                && (decimalDigits > -84 || attr.getScale() == 0);
    }

    /**
     * A blank column cannot be deleted, and neither can one listed among the entity's unmapped
     * columns. A column whose name starts with the project's delete-exclude mask is kept too; the
     * check is case-sensitive and applies only when the mask is set.
     */
    protected boolean canDeleteColumn(@Nullable Entity entity, String column) {
        if (StringUtils.isBlank(column)) {
            return false;
        }
        if (entity != null) {
            for (String unmappedColumn : entity.getUnmappedColumns(false)) {
                if (DbIdentifierHelper.compareIdentifier(unmappedColumn, column)) {
                    return false;
                }
            }
        }
        String exclude = projectConfigState.deleteExcludeNameMask;
        return StringUtils.isBlank(exclude) || !column.startsWith(exclude);
    }

    protected abstract boolean precisionChanged(EntityAttribute attr, int decimalDigits, String attrType);

    public abstract boolean typeChanged(EntityAttribute attr, String typeName, String attrType, int columnSize);

    /**
     * Only String attributes can change length. A column size of 0 is read as no length. With an
     * explicit attribute length, any difference counts, e.g. 100 against 255 is a change. Without
     * one, only growth counts: a null processed length falls back to getMaxVarcharLength, so
     * 2147483647 against 255 is a change. With ignoreStringLen, a database size of 3 against an
     * entity length of 31 counts as unchanged.
     */
    protected boolean lengthChanged(Entity entity, EntityAttribute attr, int columnSize, String typeName, boolean ignoreStringLen) {
        if (attr.getType() != Datatypes.BasicDatatype.String) {
            return false;
        }
        String dbLengthAsString = columnSize == 0 ? "" : String.valueOf(columnSize);
        Integer entityLen = getColumnLength(entity, attr);
        String entityLenAsString;
        if (entityLen != null) {
            if (ignoreStringLen && columnSize == 3 && entityLen == 31) {
                return false;
            }
            entityLenAsString = entityLen.toString();
        } else {
            entityLenAsString = getMaxVarcharLength(typeName).toString();
        }
        if (Objects.equals(Strings.nullToEmpty(dbLengthAsString), Strings.nullToEmpty(entityLenAsString))) {
            return false;
        }

        long dbLength = Long.parseLong(StringUtils.defaultIfEmpty(dbLengthAsString, "0"));
        long entityLength = Long.parseLong(StringUtils.defaultIfEmpty(entityLenAsString, "0"));
        if (Strings.isNullOrEmpty(attr.getLength())) {
            return entityLength > dbLength;
        } else {
            return entityLength != dbLength;
        }
    }

    @Override
    public Integer getMaxVarcharLength(String typeName) {
        return MAX_VARCHAR_LENGTH;
    }

    @Override
    public String generateDropPrimaryKey(String table, String primaryKey) {
        return getDropConstraintStatement(table, primaryKey);
    }

    @Nullable
    public Integer getColumnLength(Entity entity, EntityAttribute attr) {
        return attr.getProcessedLength();
    }

    /**
     * A column-backed datatype or enum, a to-one association with columns, or an embedded
     * attribute.
     */
    protected boolean isPersistent(EntityAttribute attr) {
        return isPersistencePrimitive(attr) || isPersistenceClass(attr) || attr.isEmbedded();
    }

    /**
     * Example: orderLine becomes ORDER_LINE.
     */
    protected String toUnderscore(String text) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, text);
    }

    /**
     * A to-one association that has a column, or a composite-key association that has concatenated
     * join columns.
     */
    protected boolean isPersistenceClass(EntityAttribute attr) {
        return (StringUtils.isNotBlank(attr.getColumn()) ||
                attr.isCompKeyType() && StringUtils.isNotBlank(attr.getConcatJoinColumns()))
                && attr.isClass()
                && !attr.getCardinality().isMany();
    }

    private boolean isPersistencePrimitive(EntityAttribute attr) {
        return !Strings.isNullOrEmpty(attr.getColumn()) && (attr.isDatatype() || attr.isEnum());
    }

    /**
     * Returns the decimal parameters without parentheses. Precision -1 defaults to 19 and scale -1
     * to 2, each with a warning. A scale of 0 leaves only the precision: (10, 0) gives "10", while
     * (-1, -1) gives "19, 2".
     */
    public String getDecimalParams(Entity entity, EntityAttribute attr) {
        String params;
        int precision = attr.getPrecision();
        int scale = attr.getScale();

        if (precision == -1) {
            log.warn(String.format(
                    "Decimal precision for attribute %s of the entity %s hasn't been set. Use default value 19",
                    attr, entity));
            precision = 19;
        }
        if (scale == -1) {
            log.warn(String.format(
                    "Decimal scale for attribute %s of the entity %s hasn't been set. Use default value 2",
                    attr, entity));
            scale = 2;
        }
        if (scale != 0) {
            params = precision + ", " + scale;
        } else {
            params = String.valueOf(precision);
        }
        return params;
    }

    /**
     * Merges unique and plain indexes; a plain index overwrites a unique one with the same name.
     * Returns the names of indexes that include the column, ignoring case, so a null column yields
     * none.
     */
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData meta, String schema, String tableName, @Nullable String column) {
        Map<String, List<String>> indexesFromDbU = new HashMap<>(getIndexesFromDb(tableName, meta, schema, true));
        Map<String, List<String>> indexesFromDbNOU = getIndexesFromDb(tableName, meta, schema, false);
        indexesFromDbU.putAll(indexesFromDbNOU);

        Set<String> droppedColumnIndexNames = new LinkedHashSet<>();
        BiConsumer<String, List<String>> consumer = (indexName, columns) -> {
            if (columns.stream().anyMatch(col -> col.equalsIgnoreCase(column))) {
                droppedColumnIndexNames.add(indexName);
            }
        };
        indexesFromDbU.forEach(consumer);
        return droppedColumnIndexNames;
    }

    @SneakyThrows
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData meta, String schema, String tableName, @Nullable String column) {
        List<String> droppedColumnConstraintNames = new ArrayList<>();
        try (ResultSet importedKeys = meta.getImportedKeys(meta.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, tableName))) {
            while (importedKeys.next()) {
                String columnName = StringUtils.trimToEmpty(importedKeys.getString("FKCOLUMN_NAME"));
                String curTableName = StringUtils.trimToEmpty(importedKeys.getString("FKTABLE_NAME"));
                if (columnName.equals(DbManager.convertDbIdentifierCase(studioProject, column)) &&
                        curTableName.equals(DbManager.convertDbIdentifierCase(studioProject, tableName))) {
                    droppedColumnConstraintNames.add(importedKeys.getString("FK_NAME"));
                }
            }
        }
        return droppedColumnConstraintNames;
    }

    @SneakyThrows
    protected boolean isColumnMandatory(DatabaseMetaData meta, String schema, String table, String column) {
        try (ResultSet columns = meta.getColumns(meta.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, table), "%")) {
            while (columns.next()) {
                String columnNameFromDb = columns.getString("COLUMN_NAME");
                if (DbIdentifierHelper.compareIdentifier(column, columnNameFromDb)) {
                    return columns.getString("IS_NULLABLE").equals("NO");
                }
            }
            return false;
        }
    }

    @SneakyThrows
    protected boolean columnExists(DatabaseMetaData meta, String schema, String table, String column) {
        try (ResultSet columns = meta.getColumns(meta.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, table), "%")) {
            while (columns.next()) {
                String columnNameFromDb = columns.getString("COLUMN_NAME");
                if (DbIdentifierHelper.compareIdentifier(column, columnNameFromDb)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Uses the main database's properties for identifier case conversion.
     */
    protected boolean tableExists(DatabaseMetaData metaData, String schema, String tableName) {
        return tableExists(metaData, studioProject.getMainDbProperties(), schema, tableName);
    }

    @SneakyThrows
    protected Collection<String> getAllColumnNames(DatabaseMetaData meta, String schema, String table) {
        Set<String> columnNames = new LinkedHashSet<>();
        try (ResultSet columns = meta.getColumns(meta.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, table), "%")) {
            while (columns.next()) {
                String columnClearName = columns.getString("COLUMN_NAME");
                if (StringUtils.isNotBlank(columnClearName)) columnNames.add(columnClearName);
            }
        }
        return columnNames;
    }

    /**
     * Column 3 of getTables is TABLE_NAME; only plain tables are listed, not views.
     */
    protected Collection<String> getAllTableNames(DatabaseMetaData meta, String schema) throws SQLException {
        Set<String> tableNames = new LinkedHashSet<>();
        try (ResultSet tables = meta.getTables(meta.getConnection().getCatalog(), schema, "%",
                new String[]{"TABLE"})) {
            while (tables.next()) {
                String tableClearName = tables.getString(3);
                tableNames.add(tableClearName);
            }
        }
        return tableNames;
    }

    @SneakyThrows
    protected String createUniqueUnusedColumnName(String table, String column) {
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Collection<String> allColumnNames = getAllColumnNames(metaData,
                    DbManager.getDefaultSchema(studioProject), table);
            return createUniqueUnusedName(column, allColumnNames);
        }
    }

    @SneakyThrows
    protected String createUniqueUnusedTableName(String table) {
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Collection<String> allTableNames = getAllTableNames(metaData,
                    DbManager.getDefaultSchema(studioProject));
            return createUniqueUnusedName(table, allTableNames);
        }
    }

    /**
     * Appends the random suffix, lower-cased when name is all lower case, and adds a counter while
     * the result is taken, ignoring case. For "name" with suffix __U12345 the result is
     * name__u12345; if that exists, name__u123451, then name__u123452.
     */
    private String createUniqueUnusedName(String name, Collection<String> names) {
        String unusedCaseSuffix = getUnusedPostfix();
        if (name.toLowerCase().equals(name)) {
            unusedCaseSuffix = unusedCaseSuffix.toLowerCase();
        }
        String unusedName = name + unusedCaseSuffix;
        String unusedNameClear = unusedName;
        int i = 1;
        List<String> namesLowerCase = convertToLowerList(names);
        while (namesLowerCase.contains(unusedNameClear.toLowerCase())) {
            unusedNameClear = unusedName + i++;
        }
        return unusedNameClear;
    }

    /**
     * Example: __U04821. The five random digits are what UNUSED_NAME_PATTERN expects.
     */
    protected String getUnusedPostfix() {
        String randomNumeric = RandomStringUtils.randomNumeric(5);
        return "__U" + randomNumeric;
    }

    protected boolean isUnusedName(String columnOrTable) {
        return StringUtils.isNotBlank(getOriginalNameForUnusedCase(columnOrTable));
    }

    /**
     * Returns the name before the unused suffix, e.g. ORDER__U12345 gives ORDER; blank input or a
     * name without the suffix gives null. The input is trimmed first.
     */
    @Nullable
    public static String getOriginalNameForUnusedCase(String columnOrTable) {
        if (StringUtils.isBlank(columnOrTable)) {
            return null;
        }
        columnOrTable = columnOrTable.trim();
        Matcher matcher = UNUSED_NAME_PATTERN.matcher(columnOrTable);
        if (matcher.find()) {
            return columnOrTable.substring(0, matcher.start(0));
        }
        return null;
    }

    @SneakyThrows
    protected boolean tableExists(DatabaseMetaData metaData, DbProperties dbProperties, String schema, String tableName) {
        try (ResultSet tables = metaData.getTables(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(dbProperties, tableName), new String[]{"TABLE"})) {
            return tables.next();
        }
    }

    /**
     * Case-converted like tables; any matching function row counts.
     */
    protected boolean functionExist(DatabaseMetaData metaData, DbProperties dbProperties,
                                    String schema, String functionName) throws SQLException {
        try (ResultSet rs = metaData.getFunctions(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(dbProperties, functionName))) {
            return rs.next();
        }
    }

    /**
     * Example: app$Order becomes seq_id_app_Order. A blank name is rejected.
     */
    @Override
    public String getSequenceName(String entityName) {
        if (StringUtils.isBlank(entityName)) {
            throw new IllegalArgumentException("entityName is blank");
        }
        return "seq_id_" + entityName.replace("$", "_");

    }

    @SneakyThrows
    protected long getMaxIdValue(DatabaseMetaData meta, String columnName, String table) {
        long maxId = 0;
        try (Statement stmt = meta.getConnection().createStatement()) {
            try (ResultSet rs = stmt.executeQuery(String.format("select max(%s) from %s", columnName, table))) {
                while (rs.next()) {
                    maxId = rs.getLong(1);
                }
            }
        }
        return maxId;
    }

    @Override
    public String generateSequenceForIdColumn(Entity entity, DatabaseMetaData meta, String schema, long sequenceBatch) {
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        Preconditions.checkNotNullArgument(entity.getParent(), "Parent is null");
        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);
        if (idType != IdTypeHelper.IdType.INTEGER && idType != IdTypeHelper.IdType.LONG) {
            throw new IllegalStateException("Incorrect id type(" + idType + ") for generation sequence");
        }
        long idStartValue = 1;
        long maxIdValue = getMaxIdValue(meta,
                DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(EntityDesignHelper.getIdAttribute(entity)), false),
                entity.getDdlManipulationTable());
        if (maxIdValue > 0) {
            if (maxIdValue % sequenceBatch == 0) {
                idStartValue = maxIdValue + 1;
            } else {
                long rem = (maxIdValue % sequenceBatch);
                idStartValue = maxIdValue + (sequenceBatch - rem);
            }
        }
        return generateSequence(getSequenceName(entity.getName()), idStartValue, sequenceBatch);
    }

    @Nullable
    protected String getImportedKeyName(DatabaseMetaData meta, String schema, String table, String... rightColumns) {
        assert rightColumns.length >= 1;
        Map<String, Set<String>> importedKeys = new HashMap<>();
        try (ResultSet impFks = meta.getImportedKeys(meta.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, table))) {
            while (impFks.next()) {
                String fkName = impFks.getString("FK_NAME");
                Set<String> columns = importedKeys.computeIfAbsent(fkName, s -> new HashSet<>());
                String column = StringUtils.trimToEmpty(impFks.getString("FKCOLUMN_NAME"));
                columns.add(column);
            }
        } catch (SQLException e) {
            return null;
        }

        // Convert column names to the database identifier case
        Set<String> rightColsUpper =
                StreamEx.of(rightColumns).map(rightCol -> DbManager.convertDbIdentifierCase(studioProject, rightCol)).collect(Collectors.toCollection(HashSet::new));
        for (Map.Entry<String, Set<String>> impFkEntry : importedKeys.entrySet()) {
            if (impFkEntry.getValue().equals(rightColsUpper)) {
                return impFkEntry.getKey();
            }
        }
        return null;
    }

    @Nullable
    protected EntityAttribute.DeletePolicy getImportedKeyDeletePolicy(DatabaseMetaData meta, String schema, String table,
                                                                      String column) {
        try (ResultSet impFks = meta.getImportedKeys(meta.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, table))) {
            while (impFks.next()) {
                String fkFromColumn = StringUtils.trimToEmpty(impFks.getString("FKCOLUMN_NAME"));
                if (fkFromColumn.equals(DbManager.convertDbIdentifierCase(studioProject, column))) {
                    int deleteRule = impFks.getInt("DELETE_RULE");
                    if (deleteRule == DatabaseMetaData.importedKeyCascade) {
                        return EntityAttribute.DeletePolicy.CASCADE;
                    } else if (deleteRule == DatabaseMetaData.importedKeySetNull) {
                        return EntityAttribute.DeletePolicy.UNLINK;
                    }
                    break;
                }
            }
        } catch (SQLException e) {
            return null;
        }

        return null;
    }

    /**
     * True when some imported FK runs from the attribute's column to the target entity's table and
     * primary-key column, all compared through compareIdentifier. A SQLException is logged and
     * gives false.
     */
    protected boolean isForeignKey(DatabaseMetaData meta, String schema, String table, EntityAttribute attr, @Nullable String column) {
        try (ResultSet impFks = meta.getImportedKeys(meta.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(studioProject, table))) {
            while (impFks.next()) {
                String fkFromColumn = StringUtils.trimToEmpty(impFks.getString("FKCOLUMN_NAME"));
                String fkToTable = StringUtils.trimToEmpty(impFks.getString("PKTABLE_NAME"));
                String fkToColumn = StringUtils.trimToEmpty(impFks.getString("PKCOLUMN_NAME"));
                String exceptedToTable = getAttributeTable(attr);
                String exceptedToColumn = getPrimaryKeyColumn((Entity) attr.getType());
                String exceptedFromColumn = getColumnName(attr, column);
                if (DbIdentifierHelper.compareIdentifier(fkToTable, exceptedToTable) &&
                        DbIdentifierHelper.compareIdentifier(fkToColumn, exceptedToColumn) &&
                        DbIdentifierHelper.compareIdentifier(fkFromColumn, exceptedFromColumn)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            log.error("Exception when try get imported keys", e);
        }
        return false;
    }

    @Nullable
    @Override
    public TemporalType getTemporalType(String sqlType) {
        TemporalType res = findTemporalTypeByColumnType(sqlType);
        if (res != null) {
            return res;
        }
        Collection<String> synonyms = getSqlTypeSynonyms(sqlType);
        for (String synonym : synonyms) {
            TemporalType temporalTypeSynonym = findTemporalTypeByColumnType(synonym);
            if (temporalTypeSynonym != null) {
                return temporalTypeSynonym;
            }
        }
        return null;
    }

    /**
     * Reverse lookup in the temporal type map, ignoring case.
     */
    @Nullable
    public TemporalType findTemporalTypeByColumnType(String columnType) {
        for (Map.Entry<String, String> entry : getTemporalTypes().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(columnType)) {
                return TemporalType.findById(entry.getKey());
            }
        }
        return null;
    }

    @Override
    public Map<String, JoinTableAttribute> getJoinTables() {
        return getJoinTables(projectEntitiesOfMainDs);
    }

    /**
     * Only many-to-many attributes with a join-table annotation are included. Keys are lower-cased
     * join table names, so a join table declared on two entities yields one entry, the last one
     * seen.
     */
    public Map<String, JoinTableAttribute> getJoinTables(Collection<? extends Entity> entities) {
        Map<String, JoinTableAttribute> map = new HashMap<>();
        for (Entity entity : entities) {
            for (EntityAttribute attr : entity.getAttributes()) {
                if (attr.getJoinTable() != JoinTable.NULL_ANNOTATION
                        && attr.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY) {
                    map.put(attr.getJoinTable().getName().toLowerCase(), new JoinTableAttribute(entity, attr));
                }
            }
        }
        return map;
    }

    /**
     * Builds an identifier no longer than the dialect limit from prefix, namespace, table, keyword
     * and columns joined by underscores. If the full name does not fit, the parts after prefix and
     * namespace are turned into acronyms left to right until it does. The result is then cut at
     * the limit and de-duplicated.
     */
    protected String getShortName(String constraint, String table, String keyword, LinkedHashSet<String> column, boolean isUpgrade) {
        List<String> shortNameParts = new ArrayList<>();

        int schemeIsTheFirstElement = -1;
        if (StringUtils.isNotBlank(constraint)) {
            shortNameParts.add(constraint.replace("_", ""));
        }

        if (StringUtils.isNotBlank(table)) {
            // The text before the first underscore of the table is split off as its own part and
            // stays unshortened; every occurrence of that prefix and underscore is removed from
            // the table.
            schemeIsTheFirstElement = table.indexOf("_");
            if (schemeIsTheFirstElement != -1) {
                String scheme = table.substring(0, schemeIsTheFirstElement);
                shortNameParts.add(scheme);
                table = table.replace(scheme + "_", "");
            }
            shortNameParts.add(table);
        }

        if (StringUtils.isNotBlank(keyword)) {
            shortNameParts.add(keyword);
        }

        if (!column.isEmpty()) {
            shortNameParts.addAll(column);
        }

        int maxLength = getIdentifierMaxLength();
        // Example with a limit of 30: FK, APP_CUSTOMER_ORDER, ON, PRODUCT_CATEGORY gives parts
        // [FK, APP, CUSTOMER_ORDER, ON, PRODUCT_CATEGORY] of total length 41, so shortening is
        // needed.
        boolean isFitMaxLength = shortNameLength(shortNameParts) < maxLength;
        boolean isModifiedName = false;

        int schemeOffset = 0;
        if (!Strings.isNullOrEmpty(constraint)) schemeOffset++;
        if (schemeIsTheFirstElement != -1) schemeOffset++;

        int acronymLength = 1;
        if (!isFitMaxLength) {
            // In the example the acronym length is 4: 7 + 5 * 4 + 2 = 29 is below 30, while length
            // 5 gives 34.
            acronymLength = getAcronymLength(shortNameParts, schemeOffset);
        }
        int i = schemeOffset;

        // In the example CUSTOMER_ORDER becomes CUSTORDE (length 35), ON stays ON, and
        // PRODUCT_CATEGORY becomes PRODCATE (length 27). The result is
        // FK_APP_CUSTORDE_ON_PRODCATE.
        while (!isFitMaxLength && i < shortNameParts.size()) {
            shortNameParts.set(i, getAcronym(shortNameParts.get(i), acronymLength));
            i++;
            isModifiedName = true;
            isFitMaxLength = shortNameLength(shortNameParts) < maxLength;
        }

        StringBuilder shortName = new StringBuilder(Joiner.on("_").skipNulls().join(shortNameParts));
        // A name that still reaches the limit is cut to limit characters.
        if (shortName.length() >= maxLength) {
            shortName.delete(maxLength, shortName.length());
        }
        // Only shortened names are checked against existing constraints.
        if (isModifiedName) {
            makeUnique(shortName, isUpgrade);
        }
        return shortName.toString();
    }

    /**
     * Appends 1, 2, ... while constraintExists reports the candidate as taken, cutting the base so
     * the counter fits the limit. With a limit of 30 and a 30-character name, the first candidate
     * is its first 29 characters plus "1". With the default constraintExists the name is kept as
     * is.
     */
    private void makeUnique(StringBuilder shortName, boolean isUpgrade) {
        Integer i = 0;
        String possibleNewName = shortName.toString();
        while (constraintExists(possibleNewName, isUpgrade)) {
            i++;
            int maxLength = getIdentifierMaxLength();
            int strLength = i.toString().length();
            if (shortName.length() + strLength > maxLength) {
                possibleNewName = shortName.substring(0, maxLength - strLength) + i;
            } else {
                possibleNewName = shortName.toString() + i;
            }
        }
        shortName.replace(0, shortName.length(), possibleNewName);
    }

    /**
     * Length of the parts joined by single underscores: the sum of the lengths plus one less than
     * the number of parts.
     */
    private int shortNameLength(List<String> lst) {
        int s = 0;
        for (String str : lst) {
            s += str.length() + 1;
        }
        return s - 1;
    }

    /**
     * sW is the fixed width of the leading parts with their separators, and sL the number of words
     * in the parts to shorten. The result is the largest length L, counting up from 1, for which
     * sW + sL * L + the separators stays below the limit, minus... precisely, the loop stops at
     * the first failing length and returns one less, so it can be 0.
     */
    private int getAcronymLength(List<String> lst, int offset) {
        if (lst.size() <= offset) {
            return 1;
        }

        int sW = 0;
        for (int i = 0; i < offset; i++) {
            sW += lst.get(i).length();
            sW++;
        }

        int sL = 0;
        for (int i = offset; i < lst.size(); i++) {
            String str = lst.get(i);
            if (StringUtils.isNotBlank(str)) {
                sL += str.split("_").length;
            }
        }

        int acronymLength = 1;
        int numUnderscore = lst.size() - offset - 1;

        while ((sW + sL * acronymLength + numUnderscore) < getIdentifierMaxLength()) {
            acronymLength++;
        }

        return acronymLength - 1;
    }

    /**
     * -1 means no limit, so the naming methods use the long forms.
     */
    protected int getIdentifierMaxLength() {
        return -1;
    }

    /**
     * Default: no constraint counts as existing, so makeUnique keeps the first candidate.
     */
    protected boolean constraintExists(String constraint, boolean isUpgrade) {
        return false;
    }

    /**
     * Renders the column type the way the database reports it, lower-cased. Example: VARCHAR of
     * size 255 gives varchar(255), and NUMERIC 10 with 2 digits gives numeric(10, 2). Types in the
     * no-parameter set, or with size 0, stay bare. A SQLException is rethrown unchecked.
     */
    protected ColumnInfo createColumnInfo(String columnName, ResultSet columnResultSet) {
        ColumnInfo columnInfo = new ColumnInfo();
        columnInfo.columnName = columnName;
        try {
            String typeName = columnResultSet.getString("TYPE_NAME").toLowerCase();
            columnInfo.typeAndParams = typeName;

            int size = columnResultSet.getInt("COLUMN_SIZE");
            if (size > 0 && !getNoParameterTypes().contains(typeName)) {
                int decimalDigits = columnResultSet.getInt("DECIMAL_DIGITS");
                columnInfo.typeAndParams += "(" + size;
                if (decimalDigits != 0) {
                    columnInfo.typeAndParams += ", " + decimalDigits;
                }
                columnInfo.typeAndParams += ")";
            }
        } catch (SQLException sqle) {
            throw new RuntimeException("Exception when get column info", sqle);
        }
        return columnInfo;
    }

    /**
     * Names that are blank or already contain a double quote or backtick are returned as is. Names
     * that need quoting for the main database type, or that are reserved words of the dialect, are
     * wrapped in double quotes. Other names are left unchanged.
     */
    public String wrapTableInQuotesIfNeeded(String tableName) {
        if (StringUtils.isBlank(tableName) || StringUtils.contains(tableName, "\"") || StringUtils.contains(tableName, "`")) {
            return tableName;
        }
        if (DbIdentifierHelper.identifierNeedsQuotes(studioProject.getMainDbProperties().getType(), tableName) ||
                getDbDialect().isReservedKeyword(tableName)) {
            return getWrapQuote(false) + tableName + getWrapQuote(false);
        }
        return tableName;
    }

    /**
     * Same rules as for tables, except that an unquoted name is returned upper-cased.
     */
    public String wrapColumnInQuotesIfNeeded(String columnName) {
        if (StringUtils.isBlank(columnName) || StringUtils.contains(columnName, "\"") || StringUtils.contains(columnName, "`")) {
            return columnName;
        }
        if (DbIdentifierHelper.identifierNeedsQuotes(studioProject.getMainDbProperties().getType(), columnName) ||
                getDbDialect().isReservedKeyword(columnName)) {
            return getWrapQuote(false) + columnName + getWrapQuote(false);
        }
        return columnName.toUpperCase();
    }

    @Override
    public String getWrapQuote(boolean isOracle) {
        return isOracle ? "\\\"" : "\"";
    }

    /**
     * The project's string enum column length, as text.
     */
    public String getDefaultEnumColumnLength() {
        return String.valueOf(projectConfigState.stringEnumsColumnLength);
    }

    /**
     * Looks the artifact group up in the snapshot taken by activate; an unknown group gives an
     * empty list.
     */
    private Collection<BaseEntity> findEntitiesByArtifactGroup(String artifactGroup) {
        BaseEntitiesInfo searchableItem = baseEntitiesOfMainDs.stream()
                .filter(item -> item.getArtifactGroup().equals(artifactGroup))
                .findFirst().orElse(null);
        if (searchableItem == null) {
            return Collections.emptyList();
        }
        return searchableItem.getEntities();
    }
}
