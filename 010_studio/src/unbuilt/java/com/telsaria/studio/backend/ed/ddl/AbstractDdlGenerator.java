/*
 * Turns the project's entity model into SQL DDL: create-table scripts, constraint and index
 * scripts, update scripts checked against live JDBC metadata, and single statements for columns,
 * foreign keys, indexes and sequences. Scripts are built in StringBuilders as per-table blocks
 * between "-- begin NAME" and "-- end NAME" marker lines; addTableBlock, updateTableBlock and
 * getLocationIn find and rewrite those blocks, so a second block for the same table replaces the
 * first one's content. Statements end with "^", which replaceDelimiter turns into ";" as a last
 * step. Dialect details such as type maps, column parameters, alter forms, identity types and
 * identifier limits come from abstract or overridable methods. Update scripts are delegated to
 * UpdateScriptGenerator, which receives this instance.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.m.SettingsFlags;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.functionality.FunctionalityManager;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.ColumnNames;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.DeletePolicy;
import com.telsaria.studio.common.model.EntityAttribute.TemporalType;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.EnumValue2;
import com.telsaria.studio.common.model.EntityAttributePair;
import com.telsaria.studio.common.model.EntityIndex;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StudioDatatypes;
import com.telsaria.studio.common.model.a.ColumnDefaults;
import com.telsaria.studio.common.model.a.JoinTable;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectEntity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper.getEffectiveInheritanceType;
import static com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction.CREATE;
import static com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction.DROP;
import static com.telsaria.studio.common.model.ColumnNames.namesEqual;
import static com.telsaria.studio.common.model.Entity.InheritanceType.JOINED;
import static com.telsaria.studio.common.model.Entity.InheritanceType.SINGLE_TABLE;
import static com.telsaria.studio.common.model.EntityAttribute.Cardinality.MANY_TO_MANY;
import static com.telsaria.studio.common.model.EntityAttribute.Cardinality.MANY_TO_ONE;
import static com.telsaria.studio.common.model.EntityAttribute.Cardinality.ONE_TO_ONE;
import static com.telsaria.studio.common.model.EntityAttribute.MappingType.DATATYPE;
import static java.lang.Boolean.parseBoolean;
import static java.lang.Integer.parseInt;
import static java.util.Collections.singletonList;
import static org.apache.commons.lang.StringUtils.defaultString;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.trimToEmpty;

/**
 * The constructor only stores its collaborators. The naming hooks getIdentifierMaxLength,
 * constraintExists, addExistingConstraint and clearExistingConstraints default to no limit and no
 * tracking, so shortened or uniquified names appear only when a subclass overrides them.
 */
public abstract class AbstractDdlGenerator implements DdlGenerator {
    protected Logger log = LoggerFactory.getLogger(AbstractDdlGenerator.class);
    /**
     * Formatted with an upper-cased table name by addTableBlock.
     * postProcessDdlWithoutReplaceDelimiter formats it with an empty name to get the bare "--
     * begin " prefix it searches for.
     */
    protected static final String TABLE_BLOCK_BEGIN = "-- begin %s";
    protected static final String TABLE_BLOCK_END = "-- end %s";
    protected static final String ID = "id";
    protected static final String INDEX_PREFIX = "IDX_";

    /**
     * Matches a "__U" or "__u" suffix with at least five digits at the end of a name.
     * getUnusedPostfix makes exactly five digits and createUniqueUnusedName may add a counter
     * after them, so "PRICE__U12345" and "price__u123451" both match.
     */
    protected static Pattern UNUSED_NAME_PATTERN = Pattern.compile("__[Uu]\\d{5}\\d*$");

    /**
     * Returned by getMaxVarcharLength for every data type unless a subclass overrides it.
     * lengthChanged uses it as the expected length when an attribute declares none.
     */
    protected static final Integer MAX_VARCHAR_LENGTH = Integer.MAX_VALUE;


    /**
     * Shared six-digit year-month-day formatter, used by getUpdateScriptDatePrefix unless the
     * minute format setting is on.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyMMdd");

    protected Project project;
    protected SchemaNames dbManager;
    protected EntitySchemaHelper entityDesignHelper;
    protected JavaParser javaParser;
    protected DdlLoader ddlLoader;
    protected StudioSettingsStore projectStudioSettings;
    protected EventHub eventEngine;
    protected Messages messages;
    protected FunctionalityManager functionalityManager;

    protected AbstractDdlGenerator(Project project,
                                   SchemaNames dbManager,
                                   EntitySchemaHelper entityDesignHelper,
                                   JavaParser javaParser,
                                   DdlLoader ddlLoader,
                                   StudioSettingsStore projectStudioSettings,
                                   EventHub eventEngine,
                                   Messages messages,
                                   FunctionalityManager functionalityManager) {
        this.project = project;
        this.dbManager = dbManager;
        this.entityDesignHelper = entityDesignHelper;
        this.javaParser = javaParser;
        this.ddlLoader = ddlLoader;
        this.projectStudioSettings = projectStudioSettings;
        this.eventEngine = eventEngine;
        this.messages = messages;
        this.functionalityManager = functionalityManager;
    }

    /**
     * Two passes, in this order. First, a lone "^" (no caret on either side) becomes ";". Then
     * "^^" becomes a single literal "^". Example: "a ^\nb ^^c" gives "a ;\nb ^c". Swapping the
     * passes would let the first pass turn the un-doubled caret into ";" as well. Each pattern
     * needs a non-caret character before the caret, so a caret at the very start of the text is
     * left alone.
     */
    protected String replaceDelimiter(String ddl) {
        String legacyDelimiterRegex = "([^\\^])\\^([^\\^]|\\z)";
        String newDelimiterRegex = "([^\\^])\\^{2}([^\\^]|\\z)";
        return ddl.replaceAll(legacyDelimiterRegex, "$1;$2")
                .replaceAll(newDelimiterRegex, "$1\\^$2");
    }

    /**
     * Cuts every run of blank lines down to one line break, except a single blank line directly
     * before a "-- begin " marker, which is kept as the separator between blocks. Example:
     * "a\n\n\nb" becomes "a\nb", while "x\n\n-- begin T" is unchanged.
     */
    protected String postProcessDdlWithoutReplaceDelimiter(String ddl) {
        // Null and empty input come back as they are.
        if (Strings.isNullOrEmpty(ddl)) {
            return ddl;
        }

        StringBuilder sb = new StringBuilder(ddl);

        int currentPosition = sb.indexOf("\n\n");
        String tableBlockBegin = String.format(TABLE_BLOCK_BEGIN, "");
        while (currentPosition != -1) {
            int beginTableBlockPos = sb.indexOf(tableBlockBegin, currentPosition);
            // The "\n\n" pair is kept only when the begin marker starts exactly two characters
            // later. The search then moves on by one character.
            if (currentPosition == beginTableBlockPos - 2) {
                currentPosition = sb.indexOf("\n\n", currentPosition + 1);
            } else {
                // Deletes one newline and searches again from the same index, so a run of three or
                // more newlines shrinks one character per pass until a single newline is left.
                sb.deleteCharAt(currentPosition);
                currentPosition = sb.indexOf("\n\n", currentPosition);
            }
        }

        // Tests the original text, so only one leading newline is removed, even if the cleanup
        // left another at the front.
        if (ddl.startsWith("\n", 0)) {
            sb.deleteCharAt(0);
        }

        sb.trimToSize();

        return sb.toString();
    }

    /**
     * Full pipeline for scripts that are run as-is. The init generators call only the first step,
     * so their "^" delimiters stay in the returned text.
     */
    protected String postProcessDdl(String ddl) {
        String processedDdl = postProcessDdlWithoutReplaceDelimiter(ddl);

        return replaceDelimiter(processedDdl);
    }

    @Nullable
    @Override
    public String generateBaseInitDdl(BaseProject baseProject) {
        // Returns null when the base project has no database conflict with this project; callers
        // must handle null.
        if (!project.hasDatabaseConflict(baseProject)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // Only the base project's entities that belong to the main data store's name are
        // processed.
        Collection<BaseProjectEntity> baseEntities = baseProject.getEntitiesByDataStore(project.getMainDataStore().getName());
        for (BaseProjectEntity entity : baseEntities) {
            // Embeddables, entities without their own table (such as single-table subclasses),
            // views and entities that opt out of DDL get no create-table block. Columns of
            // table-less subclasses are added by the root-base update step below instead.
            if (entity.isPersistentEntity() && !entity.isEmbeddable()
                    && !Strings.isNullOrEmpty(entity.getTable()) && entity.isGenerateDdlAndNotDbView()) {
                String table = generateTable(entity);
                addTableBlock(sb, entity.getDdlManipulationTable(), table);
            }
        }

        // Join tables come after all entity tables, so the blocks that create them follow the
        // blocks for both referenced tables.
        generateJoinTables(sb, getJoinTables(baseEntities));
        // alterMode true yields add-column statements for the base roots. This result is returned
        // without the blank-line cleanup that generateInitDdl applies.
        generateUpdatesForModifyingBaseEntities(baseEntities, sb, true);

        return sb.toString();
    }

    @Override
    public String generateInitDdl() {
        StringBuilder sb = new StringBuilder();

        // Same filter as the base-project variant, but over this project's entities in the main
        // data store.
        for (Entity entity : project.getEntitiesByDataStore(project.getMainDataStore())) {
            if (entity.isPersistentEntity() && !entity.isEmbeddable()
                    && !Strings.isNullOrEmpty(entity.getTable()) && entity.isGenerateDdlAndNotDbView()) {
                String table = generateTable(entity);
                addTableBlock(sb, entity.getDdlManipulationTable(), table);
            }
        }

        generateJoinTables(sb, getJoinTables());

        // Appends add-column blocks for project entities stored in a base project's single-table
        // hierarchy, after the join tables.
        generateUpdatesForModifyingBaseEntities(project.getEntitiesByDataStore(project.getMainDataStore()), sb, true);

        return postProcessDdlWithoutReplaceDelimiter(sb.toString());
    }

    /**
     * Emits a join-table block only when the owner and the target both generate DDL and the target
     * type is an Entity. Each block is keyed by the join table name, so two attributes naming the
     * same join table share one block.
     */
    private void generateJoinTables(StringBuilder sb, Map<String, EntityAttributePair> joinTables) {
        for (EntityAttributePair entityAttributePair : joinTables.values()) {
            Entity ownerEntity = entityAttributePair.getEntity();
            EntityAttribute attribute = entityAttributePair.getAttribute();
            String tableName = attribute.getJoinTable().getName();
            ClassInfo type = attribute.getType();
            if (ownerEntity.isGenerateDdlAndNotDbView()
                    && type instanceof Entity
                    && ((Entity) type).isGenerateDdlAndNotDbView()) {
                String joinTable = generateJoinTable(ownerEntity, attribute);
                addTableBlock(sb, tableName, joinTable);
            }
        }
    }

    /**
     * For every entity whose table is inherited from a base-project ancestor, builds a block for
     * that root's table: add-column statements in alterMode, otherwise foreign keys and indexes. A
     * root reached from several entities gives the same block text, and addTableBlock replaces the
     * earlier block of that name rather than appending another.
     */
    private void generateUpdatesForModifyingBaseEntities(Collection<? extends Entity> entities,
                                                         StringBuilder sb, boolean alterMode) {
        Set<Entity> handledRootBases = new HashSet<>();
        for (Entity baseEntity : entities) {
            Entity rootBaseEntity = getRootBaseEntity(baseEntity);
            if (rootBaseEntity != null
                    && !handledRootBases.contains(baseEntity)) {
                // Passes true so that entities inheriting SINGLE_TABLE from an ancestor count, not
                // only those declaring it.
                List<Entity> childHierarchy = getChildEntitiesHierarchyWithSingleTableStrategy(rootBaseEntity, true);
                String updateBaseBlock = alterMode
                        ? generateInitAlterRootBaseEntity(rootBaseEntity, childHierarchy)
                        : generateInitConstraintsForRootBaseEntity(rootBaseEntity, childHierarchy, false);
                addTableBlock(sb, rootBaseEntity.getDdlManipulationTable(), updateBaseBlock);

                handledRootBases.add(rootBaseEntity);
            }
        }
    }


    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean move) {
        // Throws through Assert when the entity has no id attribute.
        EntityAttribute idAttribute = EntitySchemaHelper.getRequiredIdAttribute(entity);
        Assert.notNull(idAttribute, "Id attribute not found. Entity: " + entity.getFqn());
        String idColumnName = entity.getAttributeColumn(idAttribute);
        // The id column is quoted only when needed. Only the script text of the ConstraintScript
        // is returned.
        return generatePrimaryKeyConstraint(entity.getDdlManipulationTable(),
                singletonList(ColumnNames.quoteIfNeeded(idColumnName, false))).getScript();
    }

    @Override
    public ConstraintScript generatePrimaryKeyConstraint(String table, Collection<String> columns) {
        // Several columns are joined with ", ", giving a composite primary key.
        String joinedIdColumnsNames = Joiner.on(", ").join(columns);
        // Names the constraint "PK_" plus the unquoted, upper-cased table name. Example: table
        // "shop_order" with columns ["ID"] gives "alter table shop_order add constraint
        // PK_SHOP_ORDER primary key (ID) ^".
        return new ConstraintScript(CREATE,
                String.format(
                        "alter table %1$s add constraint PK_%2$s primary key (%3$s) ^",
                        table,
                        ColumnNames.unquote(table).toUpperCase(),
                        joinedIdColumnsNames)
        );
    }

    @Nullable
    @Override
    public String generateBaseInitConstraint(BaseProject baseProject) {
        // Null when there is no database conflict, as in generateBaseInitDdl.
        if (!project.hasDatabaseConflict(baseProject)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        Collection<BaseProjectEntity> baseEntities = baseProject.getEntitiesByDataStore(project.getMainDataStore().getName());
        for (BaseProjectEntity entity : baseEntities) {
            // Unlike the DDL filter, views and opted-out entities pass here;
            // generateEntityInitConstraints returns an empty string for them, and empty blocks are
            // skipped.
            if (!entity.isMappedSuperclass() && !entity.isEmbeddable()
                    && !Strings.isNullOrEmpty(entity.getTable())) {
                String block = generateEntityInitConstraints(entity, false);
                if (!block.isEmpty()) {
                    addTableBlock(sb, entity.getDdlManipulationTable(), block);
                }
            }
        }

        generateJoinTableConstraints(sb, getJoinTables(baseEntities));
        // alterMode false yields foreign keys and indexes for base roots instead of column
        // additions.
        generateUpdatesForModifyingBaseEntities(baseEntities, sb, false);

        // Resets whatever names subclasses recorded through addExistingConstraint during this run.
        // The base implementation does nothing.
        clearExistingConstraints();
        return sb.toString();
    }

    @Override
    public String generateInitConstraints() {
        StringBuilder sb = new StringBuilder();

        for (Entity entity : project.getEntitiesByDataStore(project.getMainDataStore())) {
            if (!entity.isMappedSuperclass() && !entity.isEmbeddable()
                    && !Strings.isNullOrEmpty(entity.getTable())) {
                String block = generateEntityInitConstraints(entity, false);
                if (!block.isEmpty()) {
                    addTableBlock(sb, entity.getDdlManipulationTable(), block);
                }
            }
        }

        // Join-table constraints follow all entity blocks, so both referenced tables' keys are
        // declared earlier in the script.
        generateJoinTableConstraints(sb, getJoinTables());
        generateUpdatesForModifyingBaseEntities(project.getEntitiesByDataStore(project.getMainDataStore()), sb, false);

        clearExistingConstraints();

        // Cleans up blank lines but keeps "^" delimiters, like generateInitDdl.
        return postProcessDdlWithoutReplaceDelimiter(sb.toString());
    }

    private void generateJoinTableConstraints(StringBuilder sb, Map<String, EntityAttributePair> joinTables) {
        for (EntityAttributePair pair : joinTables.values()) {
            Entity joinTableOwner = pair.getEntity();
            EntityAttribute attribute = pair.getAttribute();
            String tableName = attribute.getJoinTable().getName();
            // alter is false, so names are built for an init script. A null result (owner or
            // target not generating DDL) adds no block.
            String joinTableBlock = generateJoinTableConstraints(joinTableOwner, attribute, false);
            if (!Strings.isNullOrEmpty(joinTableBlock)) {
                addTableBlock(sb, tableName, joinTableBlock);
            }
        }
    }

    /**
     * Returns one string with foreign keys first, then unique indexes, then plain and foreign-key
     * indexes, one statement per line. Returns an empty string when the entity does not generate
     * DDL or is a view.
     */
    protected String generateEntityInitConstraints(Entity entity, boolean alter) {
        if (!entity.isGenerateDdlAndNotDbView() &&
                (!(entity instanceof BaseProjectEntity) || !entity.isGenerateDdlAndNotDbView())) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (ConstraintScript constraint : generateConstraints(entity, alter)) {
            sb.append(constraint.getScript()).append('\n');
        }
        for (ConstraintScript constraint : generateUniqueIndexes(entity)) {
            sb.append(constraint.getScript()).append('\n');
        }
        for (String index : generateIndexes(entity)) {
            sb.append(index).append('\n');
        }
        return sb.toString();
    }

    @Override
    public List<ConstraintScript> generateUniqueIndexes(Entity entity) {
        List<ConstraintScript> scripts = new ArrayList<>();
        generateUpdateIndex(entity, null, null, scripts, true, true);
        return scripts;
    }

    @Override
    public String generateTable(Entity entity) {
        // A new EntityDdlBuilder is made per call and calls back into this generator for types and
        // column definitions.
        return new EntityDdlBuilder(entity, this).createTableDdl();
    }

    /**
     * Walks up past ancestors without a table to the first ancestor that has one. Returns it only
     * if it is a base-project entity, and, when the entity is itself from a base project, only if
     * it comes from a different base project. Example: project entity Customer with no table,
     * extending base-project Person with a table, returns Person. Entities with their own table or
     * no parent get null.
     */
    @Nullable
    protected BaseProjectEntity getRootBaseEntity(Entity entity) {
        if (entity.getParent() != null
                && Strings.isNullOrEmpty(entity.getTable())) {
            Entity parent = entity.getParent();
            while (parent != null
                    && StringUtils.isBlank(parent.getTable())) {
                parent = parent.getParent();
            }

            if (parent instanceof BaseProjectEntity) {
                if (entity instanceof BaseProjectEntity) {
                    if (Objects.equals(((BaseProjectEntity) entity).getBaseProjectId(),
                            ((BaseProjectEntity) parent).getBaseProjectId())) {
                        return null;
                    }
                }
                return (BaseProjectEntity) parent;
            }
        }
        return null;
    }

    /**
     * Collects, depth first, every SINGLE_TABLE descendant of rootEntity in the main data store.
     * Direct children are matched by parent FQN; for a base-project root, any descendant reachable
     * through hasAncestor is also taken. Mapped superclasses with no descendants are skipped.
     * Recursive calls always pass true, so inherited SINGLE_TABLE counts below the first level.
     * The contains check only looks at this call's own list.
     */
    protected List<Entity> getChildEntitiesHierarchyWithSingleTableStrategy(Entity rootEntity, boolean checkEffectiveType) {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : project.getEntitiesByDataStore(project.getMainDataStore())) {
            if (entity.getInheritanceType() == SINGLE_TABLE
                    || (checkEffectiveType && EntitySchemaHelper.getEffectiveInheritanceType(entity) == SINGLE_TABLE)) {
                if (entity.getParent() != null
                        && (Objects.equals(rootEntity.getFqn(), entity.getParent().getFqn())
                        || (rootEntity instanceof BaseProjectEntity && entity.hasAncestor(rootEntity)))) {
                    if (entity.isMappedSuperclass() && !EntitySchemaHelper.hasDescendant(entity, project)) {
                        continue;
                    }
                    if (!list.contains(entity)) {
                        list.add(entity);
                        list.addAll(getChildEntitiesHierarchyWithSingleTableStrategy(entity, true));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds add-column statements against the root's table for every column of each hierarchy
     * member that belongs to the main data store: plain persistent attributes first, then
     * flattened embedded columns. With base projects present, some member handled and a standalone
     * root, it also adds a DTYPE column and an update that fills DTYPE for existing rows.
     */
    protected String generateInitAlterRootBaseEntity(Entity rootEntity, List<Entity> childHierarchy) {
        StringBuilder sb = new StringBuilder();
        List<Entity> handledEntities = new ArrayList<>();
        for (Entity entity : childHierarchy) {
            if (!project.getEntitiesByDataStore(project.getMainDataStore()).contains(entity)) {
                continue;
            }
            handledEntities.add(entity);
            for (EntityAttribute attribute : entity.getAttributes()) {
                // Skips attributes without a column, embedded attributes (their columns come from
                // the embedded map below) and non-persistent attributes such as collections.
                if (Strings.isNullOrEmpty(attribute.getColumn()) || attribute.isEmbedded() || !isPersistent(attribute)) {
                    continue;
                }
                sb.append(generateAddColumn(rootEntity, attribute)).append("\n");
            }

            Map<String, EntityAttribute> embeddedColumns = entityDesignHelper.getEmbeddedColumnMap(entity);
            for (Map.Entry<String, EntityAttribute> column : embeddedColumns.entrySet()) {
                sb.append(generateAddColumn(rootEntity, column.getValue(), column.getKey())).append("\n");
            }
        }

        // Pre-existing rows in the root table need a discriminator value once subclass rows share
        // that table, so a DTYPE column and an update are emitted only under these three
        // conditions.
        if (ProjectUtils.hasBaseProjects(project.getBaseProjectsGroup())
                && !handledEntities.isEmpty()
                && EntitySchemaHelper.isStandaloneEntity(rootEntity, project)) {
            EntityAttribute discriminatorAttribute = discriminatorAttribute(rootEntity);
            sb.append(generateAddColumn(rootEntity, discriminatorAttribute, "DTYPE")).append("\n");

            if (!handledEntities.isEmpty()) {
                String discriminatorValue;
                // A member flagged as replacing its parent supplies the value; otherwise the root
                // does. The discriminator wins over the name. Example: a root named Person with no
                // discriminator gives "update <table> set DTYPE = 'Person' where DTYPE is null ^".
                Entity replacedParentEntity = getReplacedEntity(handledEntities);
                if (replacedParentEntity != null) {
                    discriminatorValue = StringUtils.isNotBlank(replacedParentEntity.getDiscriminator())
                            ? replacedParentEntity.getDiscriminator() : replacedParentEntity.getName();
                } else {
                    discriminatorValue = StringUtils.isNotBlank(rootEntity.getDiscriminator())
                            ? rootEntity.getDiscriminator() : rootEntity.getName();
                }

                sb.append(generateUpdateScript(rootEntity.getDdlManipulationTable(),
                        "DTYPE", "'" + discriminatorValue + "'", true)).append("\n");
            }
        }
        // Drops the trailing newline added after the last statement.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // Collapses doubled delimiters into one. replaceDelimiter would otherwise keep "^^" as a
        // literal caret instead of ending the statement.
        return sb.toString().replace("^^", "^");
    }

    @Nullable
    protected Entity getReplacedEntity(Collection<Entity> entities) {
        return entities.stream()
                .filter(Entity::isReplaceParent)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties sourceDbProperties) {
        // Always null here; a dialect can override it to produce an import script.
        return null;
    }

    /**
     * For each hierarchy member in the main data store, emits foreign keys from to-one references
     * and embedded attributes against the root's table. Each successful key is followed by its
     * index. Then come the root's declared non-unique indexes and its unique indexes, in create
     * mode.
     */
    protected String generateInitConstraintsForRootBaseEntity(Entity rootEntity, List<Entity> childHierarchy,
                                                              boolean alter) {
        StringBuilder sb = new StringBuilder();
        List<Entity> baseEntities = project.getEntitiesByDataStore(project.getMainDataStore());
        for (Entity entity : childHierarchy) {
            if (baseEntities.contains(entity)) {
                for (EntityAttribute attribute : entity.getAttributes()) {
                    if (!isPersistenceClass(attribute) && !attribute.isEmbedded()) {
                        continue;
                    }
                    ConstraintScript constraint = generateForeignKeyConstraint(rootEntity, attribute,
                            null, alter);
                    // The index is added only when the constraint was produced, so a reference to
                    // a view gets neither.
                    if (constraint != null) {
                        sb.append(constraint.getScript()).append("\n");
                        String index = generateIndex(rootEntity, attribute, null);
                        if (StringUtils.isNotBlank(index)) {
                            sb.append(index).append("\n");
                        }
                    }
                }
            }
        }

        List<ConstraintScript> indexes = new ArrayList<>();
        generateUpdateIndex(rootEntity, null, null, indexes, true, false);
        generateUpdateIndex(rootEntity, null, null, indexes, true, true);

        for (ConstraintScript index : indexes) {
            sb.append(index.getScript());
            sb.append("\n");
        }

        // Every appended statement ends in "\n", so cutting from the last newline to the end
        // removes just the trailing line break. An empty builder is left as it is.
        int lastIndexOf = sb.lastIndexOf("\n");
        if (lastIndexOf != -1) {
            sb.replace(lastIndexOf, sb.length(), "");
        }
        return sb.toString();
    }

    /**
     * Picks the primary key column in three cases. First, with a persistent parent, joined
     * inheritance on the parent or the entity, and a declared primary-key join column, that column
     * is used. Second, with a persistent parent that declares one and an entity that is
     * effectively SINGLE_TABLE, the parent's column is used. Otherwise the id attribute's column
     * is used. Example: a JOINED subclass declaring "ORDER_ID" gets "ORDER_ID" rather than the
     * inherited "ID".
     */
    public String getPrimaryKeyColumn(Entity entity) {
        String primaryKeyColumn;
        Entity persistentParent = EntitySchemaHelper.findPersistentParent(entity);
        if (persistentParent != null
                && (getEffectiveInheritanceType(persistentParent) == JOINED
                || getEffectiveInheritanceType(entity) == JOINED)
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            primaryKeyColumn = entity.getPrimaryKeyJoinColumnName();
        } else if (persistentParent != null
                && !Strings.isNullOrEmpty(persistentParent.getPrimaryKeyJoinColumnName())
                && getEffectiveInheritanceType(entity) == SINGLE_TABLE) {
            primaryKeyColumn = persistentParent.getPrimaryKeyJoinColumnName();
        } else {
            primaryKeyColumn = entity.getAttributeColumn(EntitySchemaHelper.getRequiredIdAttribute(entity));
        }
        return primaryKeyColumn;
    }

    @Override
    public Map<String, String> generateUpdates() {
        Map<String, String> map = new LinkedHashMap<>();
        // Opens and closes a connection on each call. SQLException is wrapped in a
        // RuntimeException, so no partial map is returned.
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            long start = System.currentTimeMillis();
            // The LinkedHashMap keeps the generator's own ordering of table scripts.
            map.putAll(generateTableUpdates(metaData));

            log.debug("[perf] Generate update scripts took " + (System.currentTimeMillis() - start) + " ms");
        } catch (SQLException ex) {
            throw new RuntimeException("Cannot generate update scripts", ex);
        }
        return map;
    }

    protected Map<String, String> generateTableUpdates(DatabaseMetaData metaData) {
        // A new UpdateScriptGenerator is created per call, so no comparison state carries over
        // between runs.
        UpdateScriptGenerator generator = new UpdateScriptGenerator(metaData, this);
        generator.generateScripts();
        return generator.getScripts();
    }

    protected String getTableNamePattern() {
        // Builds a JDBC LIKE pattern. The backslash escapes the underscore so it matches
        // literally, and "%" matches the rest. For a namespace whose database form is NS, the
        // pattern is "NS\_%".
        return SchemaNames.toDbName(project, project.getNamespace()) + "\\_%";
    }

    protected void updateTableBlock(StringBuilder script, String tableName, String block) {
        // When the table has no block yet, this falls back to appending a new one.
        BlockLocation location = getLocationIn(script, tableName);
        if (location == BlockLocation.NOT_FOUND) {
            addTableBlock(script, tableName, block);
            return;
        }
        // When the character at contentEnd (the start of "-- end") is not a line break, a newline
        // is inserted there first. Because the replaced range ends just before that index, the new
        // content is followed by a line break. Example: "-- begin T\nold\n-- end T\n" has content
        // range 11 to 15 ("old\n"); the newline goes in at 15, then "new" replaces the range,
        // giving "-- begin T\nnew\n-- end T\n".
        if ((location.getContentEnd() + 1) < script.length()) {
            char nextChar = script.charAt(location.getContentEnd());
            if (nextChar != '\r' && nextChar != '\n') {
                script.insert(location.getContentEnd(), '\n');
            }
        }
        script.replace(location.getContentStart(), location.getContentEnd(), block);
    }

    protected void addTableBlock(StringBuilder script, String tableName, String block) {
        // Null or empty content adds nothing, not even empty markers.
        if (Strings.isNullOrEmpty(block)) {
            return;
        }
        // Upper-casing makes block names case-insensitive: "shop_item" and "SHOP_ITEM" share the
        // block "-- begin SHOP_ITEM".
        tableName = tableName.toUpperCase();

        // An existing block is rewritten in place rather than duplicated.
        if (getLocationIn(script, tableName) != BlockLocation.NOT_FOUND) {
            updateTableBlock(script, tableName, block);
            return;
        }

        // Appends "-- begin NAME", the content and "-- end NAME", each on its own line.
        script.append(String.format(TABLE_BLOCK_BEGIN, tableName)).append('\n');
        script.append(block).append('\n');
        script.append(String.format(TABLE_BLOCK_END, tableName)).append('\n');
    }

    protected void deleteTableBlock(StringBuilder script, String tableName) {
        tableName = tableName.toUpperCase();
        BlockLocation location = getLocationIn(script, tableName);
        if (location != BlockLocation.NOT_FOUND) {
            // Removes from the begin marker through the end marker. A line break after the end
            // marker stays.
            script.replace(location.getBlockStart(), location.getBlockEnd(), "");
        }
    }

    protected boolean containsTableBlock(StringBuilder script, String tableName) {
        tableName = tableName.toUpperCase();
        BlockLocation location = getLocationIn(script, tableName);
        return location != BlockLocation.NOT_FOUND;
    }

    protected BlockLocation getLocationIn(StringBuilder script, String tableName) {
        // All three callers above upper-case too, so the search works whatever case the caller
        // passes.
        String upperCaseTableName = tableName.toUpperCase();

        String blockBegin = String.format(TABLE_BLOCK_BEGIN, upperCaseTableName);
        // indexOfEx needs a newline, space, carriage return or end of text after the marker, so
        // "-- begin T" does not match inside "-- begin TX".
        int blockStart = indexOfEx(script, blockBegin, 0);
        if (blockStart == -1) {
            return BlockLocation.NOT_FOUND;
        }

        String blockEnd = String.format(TABLE_BLOCK_END, upperCaseTableName);
        // The end marker is searched from the begin marker on, so an earlier stray end marker is
        // ignored.
        int blockEndStart = indexOfEx(script, blockEnd, blockStart);
        // An unclosed block is logged and reported as absent, so addTableBlock appends a fresh
        // block after it.
        if (blockEndStart == -1) {
            log.warn("Database init script has unclosed table block. Block starts in line: " + blockStart);
            return BlockLocation.NOT_FOUND;
        }

        // Points just past the end marker, then steps back over any whitespace just before that
        // point, stopping at the end of the text.
        int blockEndEnd = blockEndStart + blockEnd.length();
        int end = script.length();
        while (blockEndEnd < end && Character.isWhitespace(script.charAt(blockEndEnd - 1))) {
            blockEndEnd--;
        }

        // Content starts one character past the begin marker, which skips its line break, then
        // moves past any further blank characters.
        int contentStart = blockStart + blockBegin.length() + 1;
        while (Character.isSpaceChar(script.charAt(contentStart))
                || Character.isWhitespace(script.charAt(contentStart))) {
            contentStart++;
        }

        // Starts at the first character of the end marker and steps back only over space
        // characters, not newlines. The content range therefore includes the line break before "--
        // end".
        int contentEnd = blockEndEnd - blockEnd.length();
        while (Character.isSpaceChar(script.charAt(contentEnd))) {
            contentEnd--;
        }

        // Guards against reversed positions. The message shows the required block layout.
        if (blockEndEnd < blockStart || contentEnd < contentStart) {
            throw new IllegalArgumentException("Cannot parse DDL script.\n"
                    + "A table block must be of the following form:\n"
                    + "-- begin {TABLE_NAME}\n"
                    + "{CONTENT}\n"
                    + "-- end {TABLE_NAME}\n"
                    + "Please check your 'Init tables' and 'Init constraints' scripts");
        }

        return new BlockLocation(blockStart, blockEndEnd, contentStart, contentEnd);
    }

    /**
     * Tries the marker followed by newline, then by space, then by carriage return. Only when the
     * text does not end in a newline does it also try the marker at the very end of the text.
     * Blank text returns -1.
     */
    private int indexOfEx(StringBuilder script, String block, int start) {
        if (StringUtils.isBlank(script.toString())) {
            return -1;
        }

        int index = script.indexOf(block + "\n", start);
        if (index == -1) {
            index = script.indexOf(block + " ", start);
        }
        if (index == -1) {
            index = script.indexOf(block + "\r", start);
        }
        if (index == -1
                && script.charAt(script.length() - 1) != '\n') {
            // The marker text is compiled as a regular expression anchored with "$".
            Matcher matcher = Pattern.compile(block + "$").matcher(script);
            if (matcher.find()) {
                index = matcher.start();
            }
        }
        return index;
    }

    public static String getUpdateScriptDatePrefix(Project project, Date currentDate) {
        // The project setting "scriptNameMinuteFormat" switches from the six-digit day prefix to a
        // ten-digit prefix that adds hour and minute, for finer ordering of script names.
        return parseBoolean(project.getSettingOrDefault("scriptNameMinuteFormat", "false"))
                ? new SimpleDateFormat("yyMMddHHmm").format(currentDate) : dateFormat.format(currentDate);
    }

    protected boolean indexExists(String indexName, String tableName, DatabaseMetaData md, String schemaName) {
        // Checks both the non-unique and the unique index maps, since a name may be in either.
        Map<String, List<String>> indexMap = getIndexesFromDb(tableName, md, schemaName, false);
        Map<String, List<String>> uniqueIndexMap = getIndexesFromDb(tableName, md, schemaName, true);
        // The name is converted with toDbName before lookup, because the map keys keep the case
        // the database reports.
        String dbIndexName = SchemaNames.toDbName(project, indexName);
        return (indexMap != null && indexMap.get(dbIndexName) != null)
                || (uniqueIndexMap != null && uniqueIndexMap.get(dbIndexName) != null);
    }

    /**
     * True only when some single-column index, unique or not, is on the attribute's column,
     * compared case-insensitively. A column that only appears inside a multi-column index does not
     * count.
     */
    protected boolean columnIndexExists(EntityAttribute attr, String columnName,
                                        String tableName, DatabaseMetaData md, String schemaName) {
        String attrColumnName = getColumnName(attr, columnName);
        Map<String, List<String>> indexesMap = new HashMap<>();
        indexesMap.putAll(getIndexesFromDb(tableName, md, schemaName, false));
        // Unique entries are added last, so a unique index with the same name as a non-unique one
        // replaces it in this map.
        indexesMap.putAll(getIndexesFromDb(tableName, md, schemaName, true));
        for (List<String> columns : indexesMap.values()) {
            if (columns.size() != 1) {
                continue;
            }
            if (attrColumnName.equalsIgnoreCase(columns.get(0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces CREATE (and, in compare mode, DROP) scripts for declared indexes: unique ones from
     * getUniqueIndexes, or non-unique ones from getAnnotationIndexes. With create false, each
     * database index is matched to a declared one with the same columns in the same order,
     * ignoring case. Matched ones are removed from the map so they are not recreated. Compare mode
     * needs md, because it reads the database indexes.
     */
    protected void generateUpdateIndex(Entity entity, DatabaseMetaData md, String schemaName,
                                       List<ConstraintScript> script, boolean create, boolean unique) {
        if (Strings.isNullOrEmpty(entity.getTable()) || !entity.isPersistentEntity()) {
            return;
        }

        // A fresh map is built on each call, so the removals below only affect this call.
        Map<String, LinkedHashSet<String>> base = unique ? getUniqueIndexes(entity) : getAnnotationIndexes(entity);
        if (!create) {
            Map<String, List<String>> fromDb = getIndexesFromDb(entity.getClearTable(), md, schemaName, unique);
            if (fromDb != null) {
                for (Map.Entry<String, List<String>> entry : fromDb.entrySet()) {
                    String name = entry.getKey();
                    LinkedHashSet<String> baseColumns = null;
                    List<String> dbColumns = entry.getValue();

                    // Declared columns are quoted where needed before comparison, as the database
                    // reports quoted identifiers by their stored names. Example: database IDX_A on
                    // [NAME] matches declared IDX_SHOP_UK_NAME on [NAME], and nothing is emitted
                    // for it.
                    for (Map.Entry<String, LinkedHashSet<String>> entry1 : base.entrySet()) {
                        LinkedHashSet<String> quotedBaseColumns = entry1.getValue().stream()
                                .map(column -> ColumnNames.quoteIfNeeded(column, true))
                                .collect(Collectors.toCollection(LinkedHashSet::new));
                        if (Objects.equals(
                                convertToLowerList(dbColumns),
                                convertToLowerList(quotedBaseColumns))) {
                            // On a match the database index is treated as the declared one, so the
                            // declared name is removed below even when the two names differ.
                            name = entry1.getKey();
                            baseColumns = entry1.getValue();
                            break;
                        }
                    }

                    // An unmatched database index is dropped only when it carries this project's
                    // "IDX_"+namespace prefix, is not a system index, and is not a single-column
                    // index backing an imported foreign key. Any other unmatched index is left in
                    // place.
                    if (baseColumns == null
                            && (checkNotSystemIndex(entity, entry, name)
                            && checkNotForeignKeyIndex(md, schemaName, entity.getClearTable(), dbColumns))) {
                        script.add(new ConstraintScript(DROP,
                                generateDropIndex(entity.getDdlManipulationTable(), name)));

                        continue;
                    }

                    base.remove(name);
                }
            }
        }

        for (Map.Entry<String, LinkedHashSet<String>> entry : base.entrySet()) {
            // A unique index whose only column is DELETE_TS is never created.
            if (unique && entry.getValue().size() == 1
                    && entry.getValue().iterator().next().equalsIgnoreCase("DELETE_TS")) {
                continue;
            }
            script.add(new ConstraintScript(CREATE,
                    generateIndex(entity.getDdlManipulationTable(), entry.getKey(),
                            entry.getValue(), entity, unique)));
        }
    }

    private List<String> convertToLowerList(Collection<String> collection) {
        // Null entries become empty strings before lower-casing. Order is kept, so two lists with
        // the same columns in a different order are not equal.
        return collection.stream()
                .map(string -> defaultString(string).toLowerCase())
                .collect(Collectors.toList());
    }

    private boolean checkChangeColumns(@Nullable LinkedHashSet<String> baseColumns, Map.Entry<String, List<String>> entry) {
        return baseColumns != null && changeColumns(new LinkedHashSet<>(entry.getValue()), baseColumns);
    }

    /**
     * Only names starting with "IDX_" plus the upper-cased namespace count, compared
     * case-insensitively. For namespace "shop" the prefix is "IDX_SHOP". Indexes that
     * isIndexSystem accepts are excluded as well.
     */
    private boolean checkNotSystemIndex(Entity entity, Map.Entry<String, List<String>> entry, String name) {
        return name.toUpperCase().startsWith(INDEX_PREFIX + project.getNamespace().toUpperCase(), 0)
                && !isIndexSystem(entry.getValue(), entity);
    }

    protected boolean checkNotForeignKeyIndex(DatabaseMetaData md, String schemaName, String tableName, List<String> dbColumns) {
        // Multi-column indexes always pass. A single-column index passes only when no imported
        // foreign key uses that column.
        return dbColumns.size() != 1
                || getImportedKeyName(md, schemaName, tableName, dbColumns.get(0)) == null;
    }

    private boolean changeColumns(LinkedHashSet<String> columns1, LinkedHashSet<String> columns2) {
        if (columns1.size() != columns2.size()) {
            return true;
        }

        Iterator<String> iterator1 = columns1.iterator();
        Iterator<String> iterator2 = columns2.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            if (!iterator1.next().equalsIgnoreCase(iterator2.next())) {
                return true;
            }
        }

        return false;
    }

    protected boolean isIndexSystem(List<String> dbColumns, Entity entity) {
        // For entities that generate DDL this always returns false. Otherwise the index counts as
        // a system index unless some descendant's attribute column is among its columns.
        if (entity.isGenerateDdlAndNotDbView()) {
            return false;
        }
        for (Entity child : EntitySchemaHelper.findDescendants(project, entity)) {
            for (EntityAttribute attribute : child.getAttributes()) {
                String columnName = attribute.getDdlManipulationColumn();
                if (!Strings.isNullOrEmpty(columnName)
                        && containsIgnoredCase(columnName, dbColumns)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Case-insensitive membership test. A null search string matches nothing.
     */
    private boolean containsIgnoredCase(String search, Iterable<String> list) {
        for (String string : list) {
            if (string.equalsIgnoreCase(search)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps index name to ordered columns for every unique index the entity's table needs. Sources,
     * in order: flattened embedded unique columns, unique attributes (own, single-table
     * descendants and mapped superclasses), then declared unique constraints. A later entry with
     * the same name replaces an earlier one. For base-project entities, only project-side
     * descendants contribute. Each column set passes through modifyIndex, which may append
     * DELETE_TS.
     */
    protected Map<String, LinkedHashSet<String>> getUniqueIndexes(Entity entity) {
        Map<String, LinkedHashSet<String>> uniqueIndexes = new HashMap<>();
        // Table-less entities (single-table subclasses) get no indexes of their own; their unique
        // columns are gathered from the root instead.
        if (StringUtils.isBlank(entity.getTable())) {
            return uniqueIndexes;
        }
        List<EntityAttribute> uniqueAttributes = new ArrayList<>();

        boolean isBaseEntity = entity instanceof BaseProjectEntity;
        if (!isBaseEntity) {
            uniqueAttributes.addAll(EntitySchemaHelper.getAttributesForTable(entity));
        }

        List<Entity> descendants =
                getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (Entity descendant : descendants) {
            if (!(descendant instanceof BaseProjectEntity)) {
                uniqueAttributes.addAll(descendant.getAttributes());
            }
        }

        Map<String, EntityAttribute> embeddedUniqueColumns = new LinkedHashMap<>();
        if (!isBaseEntity) {
            embeddedUniqueColumns.putAll(entityDesignHelper.getEmbeddedColumnMap(entity));
        }

        for (Entity descendant : descendants) {
            if (!(descendant instanceof BaseProjectEntity)) {
                embeddedUniqueColumns.putAll(entityDesignHelper.getEmbeddedColumnMap(descendant));
            }
        }

        for (Map.Entry<String, EntityAttribute> entry : embeddedUniqueColumns.entrySet()) {
            EntityAttribute attribute = entry.getValue();
            if (!Strings.isNullOrEmpty(attribute.getColumn())
                    && attribute.isUnique()) {
                // Embedded keys are upper-cased, because the flattened column map key is the
                // column name used in the index.
                LinkedHashSet<String> indexColumns = new LinkedHashSet<>(singletonList(entry.getKey().toUpperCase()));
                String indexName = uniqueIndexName(entity.getClearValidTable(), indexColumns);

                uniqueIndexes.put(indexName, modifyIndex(indexColumns, entity));
            }
        }

        if (!isBaseEntity) {
            uniqueAttributes.addAll(getMappedSuperClassAttributes(entity));
        }
        for (EntityAttribute attribute : uniqueAttributes) {
            if (!Strings.isNullOrEmpty(attribute.getColumn())
                    && attribute.isUnique()) {
                // The index columns use the DDL manipulation column, which may be quoted. The name
                // is built from the clear column name, so quote characters never appear in index
                // names.
                LinkedHashSet<String> indexColumnsD = new LinkedHashSet<>(singletonList(attribute.getDdlManipulationColumn()));
                LinkedHashSet<String> indexColumnsC = new LinkedHashSet<>(singletonList(attribute.getClearValidColumnName()));
                String indexNameD = uniqueIndexName(entity.getClearValidTable(), indexColumnsC);

                uniqueIndexes.put(indexNameD, modifyIndex(indexColumnsD, entity));
            }
        }

        if (!isBaseEntity) {
            List<EntityAttribute> entityAttributes = entityDesignHelper.getColumnAttributes(entity);
            for (EntityIndex index : entity.getUniqueConstraints()) {
                // Removes, from the entity's own EntityIndex, any column name that matches no
                // column attribute and is not the discriminator. The model is changed as well as
                // the result.
                index.getAttributes().removeIf(attr ->
                        !checkIndexAttribute(entity, attr, entityAttributes));

                LinkedHashSet<String> indexColumns = index.getAttributes().stream()
                        .map(attr -> ColumnNames.quoteIfNeeded(attr, false))
                        .collect(Collectors.toCollection(LinkedHashSet::new));

                // Declared names are upper-cased to match the generated names and the block keys.
                uniqueIndexes.put(index.getName().toUpperCase(),
                        modifyIndex(indexColumns, entity));
            }
        }

        return uniqueIndexes;
    }

    /**
     * Builds name-to-columns entries for declared non-unique indexes, pruned the same way as
     * unique constraints. DELETE_TS is never appended here. Base-project and table-less entities
     * give an empty map.
     */
    protected Map<String, LinkedHashSet<String>> getAnnotationIndexes(Entity entity) {
        Map<String, LinkedHashSet<String>> uniqueIndexes = new HashMap<>();
        if (StringUtils.isBlank(entity.getTable()) || entity instanceof BaseProjectEntity) {
            return uniqueIndexes;
        }
        List<EntityAttribute> entityAttributes = entityDesignHelper.getColumnAttributes(entity);
        for (EntityIndex index : entity.getIndexes()) {
            index.getAttributes().removeIf(attr ->
                    !checkIndexAttribute(entity, attr, entityAttributes));

            LinkedHashSet<String> indexColumns = index.getAttributes().stream()
                    .map(attr -> ColumnNames.quoteIfNeeded(attr, false))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            uniqueIndexes.put(index.getName().toUpperCase(), indexColumns);
        }
        return uniqueIndexes;
    }

    /**
     * Keeps a column when it belongs to a column attribute, or, for entities needing a
     * discriminator, when it equals the discriminator column ("DTYPE" unless one is configured).
     * Example: an index listing "dtype" on a SINGLE_TABLE root is kept.
     */
    private boolean checkIndexAttribute(Entity entity, String columnName, List<EntityAttribute> entityAttributes) {
        EntityAttribute attribute = getAttributeByColumn(entity,
                columnName, entityAttributes);
        if (attribute != null) {
            return true;
        } else if (EntitySchemaHelper.requiresDiscriminator(entity, project)) {
            String discriminator = entity.getDiscriminatorColumnName();
            if (StringUtils.isBlank(discriminator)) {
                discriminator = "DTYPE";
            }
            return discriminator.equalsIgnoreCase(columnName);
        } else {
            return false;
        }
    }

    /**
     * For soft-deleting entities, when the dialect has no partial indexes (base default),
     * DELETE_TS is appended as the last column unless already present. The set passed in is
     * changed and returned.
     */
    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> indexColumns, Entity entity) {
        if (isDeleteTsNeededIndex(entity)
                && !isPartialIndexSupported()
                && !containsIgnoredCase("DELETE_TS", indexColumns)) {
            indexColumns.add("DELETE_TS");
        }
        return indexColumns;
    }

    /**
     * Collects attributes from each parent upwards while the parent is a mapped superclass,
     * nearest first. It stops at the first parent that is not.
     */
    private List<EntityAttribute> getMappedSuperClassAttributes(Entity entity) {
        List<EntityAttribute> uniqueAttributes = new ArrayList<>();
        Entity currentEntity = entity.getParent();
        if (currentEntity != null && currentEntity.isMappedSuperclass()) {
            uniqueAttributes.addAll(currentEntity.getAttributes());
            uniqueAttributes.addAll(getMappedSuperClassAttributes(currentEntity));
        }
        return uniqueAttributes;
    }

    /**
     * Maps index name to its columns in result-set order. The unique flag is passed to the driver
     * and also rechecked against NON_UNIQUE, so unique=false keeps only non-unique indexes. Rows
     * with no index or column name are skipped. On SQLException it logs and returns an empty map,
     * so callers see no indexes rather than an error.
     */
    protected Map<String, List<String>> getIndexesFromDb(String tableName, DatabaseMetaData md,
                                                         String schemaName, boolean unique) {
        Map<String, List<String>> indexesMap = new HashMap<>();
        try (ResultSet resultSet = md.getIndexInfo(md.getConnection().getCatalog(), schemaName,
                SchemaNames.toDbName(project, tableName), unique, false)) {
            while (resultSet.next()) {
                String indexName = resultSet.getString("INDEX_NAME");
                String columnName = resultSet.getString("COLUMN_NAME");
                boolean nonUnique = resultSet.getBoolean("NON_UNIQUE");

                if (!Strings.isNullOrEmpty(indexName)
                        && !Strings.isNullOrEmpty(columnName)
                        && (!nonUnique) == unique) {
                    if (indexesMap.get(indexName) == null) {
                        indexesMap.put(indexName, new ArrayList<>(singletonList(columnName)));
                    } else {
                        indexesMap.get(indexName).add(columnName);
                    }
                }
            }
        } catch (SQLException ex) {
            log.error("Exception when try get database indexes from '" + tableName + "'", ex);
            return Collections.emptyMap();
        }
        return indexesMap;
    }

    /**
     * Returns the main data store's persistent entities, other than the given one, whose root
     * entity is the given one, whose inheritance root is absent or the same as that root, and
     * which declare no inheritance type themselves.
     */
    protected List<Entity> getChildEntitiesForHierarchyRoot(Entity entity) {
        List<Entity> list = new ArrayList<>();
        for (Entity currentEntity : project.getEntitiesByDataStore(project.getMainDataStore())) {
            if (currentEntity.isPersistentEntity() && !currentEntity.equals(entity)
                    && currentEntity.getParent() != null) {
                Entity inheritanceRoot = EntitySchemaHelper.findInheritanceRoot(currentEntity);
                Entity rootEntity = EntitySchemaHelper.findRootEntity(currentEntity);
                if ((inheritanceRoot == null || rootEntity == inheritanceRoot)
                        && rootEntity != null && rootEntity.equals(entity)
                        && currentEntity.getInheritanceType() == null) {
                    list.add(currentEntity);
                }
            }
        }
        return list;
    }

    /**
     * Builds a synthetic "discriminator" attribute on column DTYPE unless a column name is
     * configured. Its type comes from the discriminator type or ColumnDefaults. Length: STRING
     * gets the default length, CHAR gets "1", other declared types get none. With no declared
     * type, an explicit column name gets the default length and a missing one gets the maximum
     * length.
     */
    protected EntityAttribute discriminatorAttribute(Entity entity) {
        String dValue = entity.getDiscriminatorColumnName();
        if (Strings.isNullOrEmpty(dValue)) {
            dValue = "DTYPE";
        }
        ClassInfo type = entity.getDiscriminatorType() != null
                ? entity.getDiscriminatorType().getDatatype()
                : ColumnDefaults.defaultDatatype;
        EntityAttribute dAttribute = new EntityAttribute("discriminator", type, DATATYPE, dValue);
        if (entity.getDiscriminatorType() != null) {
            switch (entity.getDiscriminatorType()) {
                case STRING:
                    dAttribute.setLength(String.valueOf(ColumnDefaults.defaultLength));
                    break;
                case CHAR:
                    dAttribute.setLength("1");
                    break;
            }
        } else if (!StringUtils.isBlank(entity.getDiscriminatorColumnName())) {
            dAttribute.setLength(String.valueOf(ColumnDefaults.defaultLength));
        } else {
            dAttribute.setLength(String.valueOf(ColumnDefaults.maxLength));
        }
        return dAttribute;
    }

    @Nullable
    protected EntityAttribute getAttributeByColumn(@Nullable Entity entity, String column,
                                                   Collection<EntityAttribute> entityAttributes) {
        // Without attribute overrides, the first non-null attribute matching the column wins.
        if (entity == null
                || entity.getAllAttributeOverrides().isEmpty()) {
            return entityAttributes.stream()
                    .filter(Objects::nonNull)
                    .filter(attribute -> attribute.matchesColumn(column))
                    .findFirst().orElseGet(() -> null);
        }

        LinkedHashMap<String, String> allAttrOverrides = entity.getAllAttributeOverrides();
        return entityAttributes.stream()
                .filter(Objects::nonNull)
                .filter(attribute -> {
                    // With overrides, the overridden column name matches first. An overridden
                    // attribute no longer matches its original column, so a renamed column is only
                    // found under its new name.
                    if (namesEqual(column, allAttrOverrides.get(attribute.getName()))) {
                        return true;
                    }
                    return attribute.matchesColumn(column)
                            && !allAttrOverrides.containsKey(attribute.getName());
                })
                .findFirst().orElseGet(() -> null);
    }

    protected String getColumnDefinition(Entity entity, EntityAttribute attribute, boolean it) {
        // Joins the attribute's DDL column name and its type definition with one space.
        return attribute.getDdlManipulationColumn()
                + " " + generateColumn(entity, attribute, it);
    }

    public String getColumnDefinition(Entity entity, EntityAttribute attribute, String col, boolean it) {
        // Same as above, but with the column name given by the caller, e.g. a flattened embedded
        // column.
        return col + " " + generateColumn(entity, attribute, it);
    }

    protected String generateDiscriminatorColumn(Entity entity) {
        // Uses the synthetic discriminator attribute, so length follows the rules in
        // discriminatorAttribute.
        EntityAttribute discriminatorAttr = discriminatorAttribute(entity);
        return getColumnDefinition(entity, discriminatorAttr, false);
    }

    protected String generatePrimaryKey(Entity entity) {
        // Uses the column from getPrimaryKeyColumn, e.g. "primary key (ID)".
        String primaryKeyColumn = getPrimaryKeyColumn(entity);
        return String.format("primary key (%s)", primaryKeyColumn);
    }

    protected String getPrimaryKeyDefinition(EntityAttribute idAttribute) {
        // An embeddable id (composite key) has no single column type, so it is rejected.
        if (idAttribute.getType() instanceof Entity
                && ((Entity) idAttribute.getType()).isEmbeddable()) {
            throw new IllegalArgumentException("Incorrect id type '" + idAttribute.getType()
                    + "' for primary key definition");
        }
        return getPrimaryKeyDefinitionType(idAttribute) + getPrimaryKeyDefinitionParams(idAttribute);
    }

    protected String getPrimaryKeyDefinitionType(EntityAttribute entityAttribute) {
        // For a reference attribute, the type is that of the referenced entity's id, looked up in
        // the Java-to-SQL type map. An unmapped class gives null.
        EntityAttribute attribute = getPrimaryKeyAttribute(entityAttribute);
        String attributeClass = attribute.getType().getClassName();
        return getJavaTypes().get(attributeClass);
    }

    protected String getPrimaryKeyDefinitionParams(EntityAttribute entityAttribute) {
        EntityAttribute attribute = getPrimaryKeyAttribute(entityAttribute);
        String attributeClass = attribute.getType().getClassName();
        String length = attribute.getLength();
        String params = "";
        // A length is added only for String ids with a non-empty length, e.g. "(32)". Numeric ids
        // get no parameters.
        if (BasicDatatype.String.getClassName().equals(attributeClass)
                && !Strings.isNullOrEmpty(length)) {
            params = "(" + length + ")";
        }
        // The mandatory check uses the original attribute, not the resolved id. A mandatory
        // reference column thus gets " not null"; the id itself never does, since primary key
        // columns are implied not null.
        if (entityAttribute.isMandatory() && !entityAttribute.isId()) {
            params += " not null";
        }
        return params;
    }

    public EntityAttribute getPrimaryKeyAttribute(EntityAttribute attribute) {
        // Reference attributes resolve to the target entity's required id attribute. All others
        // return themselves.
        if (attribute.isClass()) {
            return EntitySchemaHelper.getRequiredIdAttribute((Entity) attribute.getType());
        }
        return attribute;
    }

    @Nullable
    @Override
    public String generateIndex(Entity entity, EntityAttribute attribute, @Nullable String column) {
        // Null unless the attribute qualifies for a foreign-key index or is embedded.
        if (!toCreateForeignKeyIndex(attribute)
                && !attribute.isEmbedded()) {
            return null;
        }

        String index = generateForeignKeyIndex(entity, attribute, column);
        // The raw statement has no delimiter, so "^" is added here. For embedded attributes the
        // inner statements are already joined with "^\n", so this ends the last one.
        return StringUtils.isBlank(index) ? null : index + '^';
    }

    @Override
    public Collection<String> generateIndexes(Entity entity) {
        // Uses the same attribute sources as foreign-key generation, so each foreign key gets its
        // index.
        List<EntityAttribute> uniqueAttributes = EntitySchemaHelper.getAttributesForTable(entity);

        List<Entity> descendants =
                getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (Entity descendant : descendants) {
            uniqueAttributes.addAll(descendant.getAttributes());
        }

        uniqueAttributes.addAll(getMappedSuperClassAttributes(entity));

        // The LinkedHashSet drops identical statements, e.g. a column reached both directly and
        // through a descendant. Foreign-key indexes come before declared non-unique indexes.
        Set<String> scripts = new LinkedHashSet<>();
        for (EntityAttribute attribute : uniqueAttributes) {
            if (!toCreateForeignKeyIndex(attribute)
                    && !attribute.isEmbedded()) {
                continue;
            }

            String index = generateForeignKeyIndex(entity, attribute, null);
            if (StringUtils.isNotBlank(index)) {
                scripts.add(index + '^');
            }
        }

        List<ConstraintScript> scriptList = new ArrayList<>();
        generateUpdateIndex(entity, null, null, scriptList, true, false);
        for (ConstraintScript indexScript : scriptList) {
            scripts.add(indexScript.getScript());
        }

        return scripts;
    }

    protected boolean toCreateForeignKeyIndex(EntityAttribute attribute) {
        // Qualifies non-transient, non-MapsId references that are many-to-one, or owning
        // one-to-one when the "oneToOneIndex" functionality is on.
        return !attribute.isTransient() &&
                !attribute.isMapsId() &&
                attribute.isClass() &&
                (attribute.getCardinality() == MANY_TO_ONE
                        || (attribute.getCardinality() == ONE_TO_ONE
                        && attribute.isOwner() && functionalityManager.isEnabled("oneToOneIndex")));
    }

    protected String generateDropIndex(String tableName, String indexName) {
        // The base form names only the upper-cased index, e.g. "drop index IDX_A ^".
        return String.format("drop index %s ^", indexName.toUpperCase());
    }


    protected String generateIndex(String tableName, String indexName,
                                   LinkedHashSet<String> columns, Entity entity, boolean unique) {
        if (StringUtils.isBlank(indexName)) {
            // Throws with the entity FQN when the name is blank.
            throw new IllegalStateException("Name for an index is empty. Check entity: " + entity.getFqn());
        }

        // Unique indexes on soft-deleting entities go through generateUniqueIndexForSoftDeletion,
        // which a dialect may override. Other cases give "create [unique ]index NAME on TABLE (A,
        // B) ^", skipping null columns.
        if (unique && isDeleteTsNeededIndex(entity)) {
            return generateUniqueIndexForSoftDeletion(tableName, indexName, columns);
        } else {
            String joinedColumns = Joiner.on(", ").skipNulls().join(columns);
            String indexType = unique ? "unique index" : "index";
            return String.format("create %s %s on %s (%s) ^",
                    indexType, indexName, tableName, joinedColumns);
        }
    }

    protected boolean isDeleteTsNeededIndex(Entity entity) {
        // True only for soft-deleting entities while the dialect keeps DELETE_TS in unique
        // indexes.
        return entity.isSoftDeleteEx()
                && isDeleteTsInUniqueIndex();
    }

    public boolean isDeleteTsInUniqueIndex() {
        // Base default; a dialect may return false to keep DELETE_TS out of unique indexes.
        return true;
    }

    protected boolean isPartialIndexSupported() {
        // Base default. When a dialect returns true, modifyIndex stops appending DELETE_TS.
        return false;
    }

    protected String generateUniqueIndexForSoftDeletion(String tableName, String indexName,
                                                        LinkedHashSet<String> columns) {
        // The base form matches a plain unique index.
        String joinedColumns = Joiner.on(", ").skipNulls().join(columns);
        return String.format("create unique index %s on %s (%s) ^",
                indexName, tableName, joinedColumns);
    }

    @Nullable
    protected String generateForeignKeyIndex(Entity enity, EntityAttribute attribute, @Nullable String column) {
        // References to database views get no index.
        if (attribute.getType() instanceof Entity
                && ((Entity) attribute.getType()).isDbView()) {
            return null;
        }

        // An embedded attribute expands into its flattened columns. Each qualifying one recurses
        // with its column name, and nested embeddables recurse further.
        if (attribute.isEmbedded()) {
            List<String> list = new ArrayList<>();
            for (Map.Entry<String, EntityAttribute> entry
                    : entityDesignHelper.getEmbeddedColumns(attribute).entrySet()) {
                EntityAttribute attr = entry.getValue();
                if (!toCreateForeignKeyIndex(attr) && !attr.isEmbedded()) {
                    continue;
                }
                String indexName = generateForeignKeyIndex(enity, attr, entry.getKey());
                if (StringUtils.isNotBlank(indexName)) {
                    list.add(indexName);
                }
            }
            if (!list.isEmpty()) {
                return Joiner.on("^\n").join(list);
            } else {
                return null;
            }
        }

        // Throws through Assert when the owning entity has no table.
        Assert.notNull(enity.getTable(), "Table not found for " + enity.getFqn());
        String col = getColumnName(attribute, column);
        // Example: clear table "SHOP_ORDER" and column "CUSTOMER_ID" give "create index
        // IDX_SHOP_ORDER_CUSTOMER on <table> (CUSTOMER_ID)" when names are not shortened.
        String index = indexName(enity.getClearValidTable(), col).toUpperCase();

        return String.format("create index %s on %s (%s)",
                index, enity.getDdlManipulationTable(), col);
    }

    protected String processedAttrName(String attrName) {
        // Quotes are removed first so they do not end up in constraint names.
        if (attrName.contains("\"")) {
            attrName = ColumnNames.unquote(attrName);
        }
        if (attrName.contains(",")) {
            // A comma list (composite join columns) becomes a two-character acronym per word.
            // Example: "ORDER_ID, LINE_ID" becomes "ORDER_ID_LINE_ID", then "ORIDLIID".
            return getAcronym(attrName.replaceAll(",\\s*", "_"), 2);
        } else {
            int indexUnderscore = attrName.lastIndexOf('_');
            // A trailing "_ID" (any case) is cut at the last underscore: "CUSTOMER_ID" gives
            // "CUSTOMER", and "ID" stays "ID".
            return (attrName.toUpperCase().endsWith("_ID")) ? attrName.substring(0, indexUnderscore) : attrName;
        }
    }

    protected String indexName(String tableName, String attrName) {
        boolean newNaming = functionalityManager.isEnabled("newFkConstraintNaming");

        // With a dialect identifier limit, the name goes through getShortName with alter true and
        // is recorded. Without a limit, the full name is used: "IDX_SHOP_ORDER_CUSTOMER", or
        // "IDX_SHOP_ORDER_ON_CUSTOMER" when "newFkConstraintNaming" is on.
        if (getIdentifierMaxLength() > 0) {
            String word = newNaming ? "ON" : null;
            attrName = processedAttrName(attrName);

            String finalIdxName = getShortName(INDEX_PREFIX, tableName, word,
                    new LinkedHashSet<>(Collections.singletonList(attrName)), true);

            addExistingConstraint(finalIdxName);

            return finalIdxName;
        } else {
            String pattern = newNaming ? "%s%s_ON_%s" : "%s%s_%s";
            attrName = processedAttrName(attrName);

            return String.format(pattern, INDEX_PREFIX, tableName, attrName);
        }
    }

    protected String uniqueIndexName(String tableName, LinkedHashSet<String> columns) {
        // With a limit, "UK" is used as the postfix in getShortName.
        if (getIdentifierMaxLength() > 0) {
            String word = "UK";
            String finalIdxName = getShortName(INDEX_PREFIX, tableName, word, columns, true);

            addExistingConstraint(finalIdxName);

            return finalIdxName;
        } else {
            // Without a limit each column is unquoted and upper-cased. Example: table "SHOP_USER"
            // with ["email"] gives "IDX_SHOP_USER_UNIQ_EMAIL".
            StringBuilder columnsBuilder = new StringBuilder();
            for (String column : columns) {
                columnsBuilder.append("_");
                columnsBuilder.append(ColumnNames.unquote(column).toUpperCase());
            }

            return String.format("%s%s_UNIQ%s", INDEX_PREFIX, tableName, columnsBuilder.toString());
        }
    }

    /**
     * Hook: empty here. Subclasses that record names can reset them here at the end of a
     * constraint run.
     */
    protected void clearExistingConstraints() {

    }

    /**
     * Hook: empty here.
     */
    public void removeExistingConstraint(String shortName) {

    }

    /**
     * Hook called with every shortened FK and index name. Empty here.
     */
    public void addExistingConstraint(String constraintName) {
    }

    @Override
    public String generateColumn(Entity entity, EntityAttribute attribute, boolean it) {
        // An explicit column definition is used as-is, with no type mapping or parameters.
        if (StringUtils.isNotBlank(attribute.getColumnDefinition())) {
            return attribute.getColumnDefinition();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(getMappedType(entity, attribute));
        // Parameters (length, precision, nullability) are dialect-specific. "it" is passed on as
        // getParams' noLength argument.
        String params = getParams(entity, attribute, it);
        if (!Strings.isNullOrEmpty(params)) {
            sb.append(params);
        }
        return sb.toString();
    }

    protected String generateJoinTable(Entity entity, EntityAttribute attribute) {
        JoinTable joinTableAnn = attribute.getJoinTable();
        // Only attributes that carry a join table can produce one; the NULL_JOIN_TABLE sentinel
        // means none.
        if (joinTableAnn == JoinTable.NULL_JOIN_TABLE) {
            throw new IllegalStateException("Join table can be generated for attributes with @JoinTable annotation only");
        }
        StringBuilder script = new StringBuilder();

        String idColumn = ColumnNames.quoteIfNeeded(joinTableAnn.getJoinColumn().getName(), false);
        String inverseIdColumn = ColumnNames.quoteIfNeeded(joinTableAnn.getInverseJoinColumn().getName(), false);

        // Column types come from each side's primary key definition: the owner's id and, for the
        // target, the referenced entity's id.
        String leftIdAttrColumn = getPrimaryKeyDefinition(EntitySchemaHelper.findIdAttribute(entity));
        String rightIdAttrColumn = getPrimaryKeyDefinition(attribute);

        // Example output: "create table SHOP_ORDER_PRODUCT_LINK (\n    ORDER_ID <type>,\n
        // PRODUCT_ID <type>,\n    primary key (ORDER_ID, PRODUCT_ID)\n)^", followed by a newline.
        script.append(String.format(
                "create table %1$s (\n" +
                        "    %2$s %4$s,\n" +
                        "    %3$s %5$s,\n" +
                        "    primary key (%2$s, %3$s)\n" +
                        ")^",
                joinTableAnn.getName(),
                idColumn, inverseIdColumn,
                leftIdAttrColumn, rightIdAttrColumn));

        script.append("\n");

        return script.toString();
    }

    @Nullable
    public String generateJoinTableConstraints(Entity joinTableOwner, EntityAttribute attribute, boolean alter) {
        JoinTable joinTableAnn = attribute.getJoinTable();
        ClassInfo inverseEntityType = attribute.getType();

        // Null when either side does not generate DDL or the target is not an entity.
        if (!joinTableOwner.isGenerateDdlAndNotDbView()
                || !(inverseEntityType instanceof Entity)
                || !((Entity) inverseEntityType).isGenerateDdlAndNotDbView()) {
            return null;
        }

        StringBuilder script = new StringBuilder();

        String idColumn = ColumnNames.quoteIfNeeded(joinTableAnn.getJoinColumn().getName(), false);
        String inverseIdColumn = ColumnNames.quoteIfNeeded(joinTableAnn.getInverseJoinColumn().getName(), false);

        String joinTableName = joinTableAnn.getName();
        // Names shorter than ten characters are kept. Longer ones lose the namespace prefix and
        // the link suffix, then become a three-character acronym. Example:
        // "shop_order_product_link" in namespace "shop" becomes "order_product", then "ORDPRO".
        String shortJoinTableName = joinTableName.length() < 10
                ? joinTableName
                : getAcronym(prepareJoinTableNameForConstraint(joinTableName), 3);

        // For a self-reference both class names are the same, so the join column names distinguish
        // the two constraints instead; otherwise both would get one name.
        boolean selfReferencing = Objects.equals(joinTableOwner.getFqn(), attribute.getType().getFqn());

        String fkConstraint1 = foreignKeyConstraintName(
                shortJoinTableName,
                selfReferencing ? defaultString(idColumn) : toUnderscore(joinTableOwner.getClassName()),
                alter
        );
        // An explicit referenced column wins; otherwise the owner's primary key column from
        // getPrimaryKeyColumn is used.
        String idColumn1 = ColumnNames.quoteIfNeeded(joinTableAnn.getJoinColumn().getReferencedColumnName(), false);
        if (Strings.isNullOrEmpty(idColumn1)) {
            idColumn1 = getPrimaryKeyColumn(joinTableOwner);
        }
        String joinTableOwnerTable = EntitySchemaHelper.getTableName(joinTableOwner);
        script.append(generateForeignKey(joinTableAnn.getName(), fkConstraint1, idColumn,
                ColumnNames.quoteIfNeeded(joinTableOwnerTable, false),
                idColumn1, ""));
        script.append('\n');
        String fkConstraint2 = foreignKeyConstraintName(
                shortJoinTableName,
                selfReferencing ? defaultString(inverseIdColumn) : toUnderscore(attribute.getType().getClassName()),
                alter
        );
        String idColumn2 = ColumnNames.quoteIfNeeded(joinTableAnn.getInverseJoinColumn().getReferencedColumnName(), false);
        if (Strings.isNullOrEmpty(idColumn2)) {
            idColumn2 = getPrimaryKeyColumn((Entity) attribute.getType());
        }
        // The target table honours a target-entity FQN override and inherited tables.
        String joinTableInverseEntityTable = getAttributeTable(attribute);
        script.append(generateForeignKey(joinTableAnn.getName(), fkConstraint2, inverseIdColumn,
                ColumnNames.quoteIfNeeded(joinTableInverseEntityTable, false),
                idColumn2, ""));

        return script.toString();
    }

    private String prepareJoinTableNameForConstraint(String joinTableName) {
        String shortName = joinTableName;
        // Strips a leading "<namespace>_" ignoring case.
        String prefix = project.getNamespace() + "_";
        if (StringUtils.startsWithIgnoreCase(shortName, prefix)) {
            shortName = shortName.substring(prefix.length());
        }
        // When the name ends in "link" (any case), the last five characters are removed, e.g.
        // "_link".
        if (StringUtils.endsWithIgnoreCase(shortName, "link")) {
            shortName = shortName.substring(0, shortName.length() - "_link".length());
        }
        return shortName;
    }

    protected String getAcronym(String sentence, int wordMinLength) {
        // Takes the first wordMinLength characters of each non-empty underscore-separated word
        // (shorter words whole) and upper-cases the result. Example: ("customer_id", 3) gives
        // "CUSID".
        StringBuilder acronym = new StringBuilder();
        for (String word : sentence.split("_")) {
            if (!word.isEmpty()) {
                acronym.append(word.length() < wordMinLength ? word : word.substring(0, wordMinLength));
            }
        }
        return acronym.toString().toUpperCase();
    }

    @Override
    public List<ConstraintScript> generateConstraints(Entity entity, boolean alter) {
        // In the base class, constraints mean foreign keys only.
        return generateForeignKeysConstraints(entity, alter);
    }

    @Nullable
    protected ConstraintScript generateConstraint(Entity ownerEntity, EntityAttribute attribute, @Nullable String column) {
        // Only to-one references with a column and embedded attributes can produce a key. Others
        // give null.
        if (!isPersistenceClass(attribute) && !attribute.isEmbedded()) {
            return null;
        }

        // Always uses alter naming.
        return generateForeignKeyConstraint(ownerEntity, attribute, column, true);
    }

    private List<ConstraintScript> generateForeignKeysConstraints(Entity entity, boolean alter) {
        List<ConstraintScript> scripts = new ArrayList<>();
        Entity rootEntity = EntitySchemaHelper.findRootEntity(entity);
        Entity inheritanceRoot = EntitySchemaHelper.findInheritanceRoot(entity);
        Entity persistentParent = EntitySchemaHelper.findPersistentParent(entity);

        // Columns may come from the entity's table attributes, single-table descendants and mapped
        // superclasses, so every column stored in this table gets its foreign key.
        List<EntityAttribute> uniqueAttributes = EntitySchemaHelper.getAttributesForTable(entity);

        List<Entity> descendants =
                getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (Entity descendant : descendants) {
            uniqueAttributes.addAll(descendant.getAttributes());
        }

        uniqueAttributes.addAll(getMappedSuperClassAttributes(entity));
        for (EntityAttribute attribute : uniqueAttributes) {
            if (!isPersistenceClass(attribute) && !attribute.isEmbedded()) {
                continue;
            }

            ConstraintScript constraint = generateForeignKeyConstraint(entity, attribute, null, alter);
            if (constraint != null) {
                scripts.add(constraint);
            }
        }

        // Adds a key from this table's id to the parent table in three cases. First, a child under
        // a JOINED root that is also its inheritance root, with no own inheritance type. Second,
        // an entity with a persistent parent that declares JOINED itself. Third, an entity whose
        // inheritance root differs from its root entity and is JOINED.
        if (((persistentParent != null
                && rootEntity != null
                && rootEntity.getInheritanceType() == JOINED
                && rootEntity == inheritanceRoot
                && entity.getInheritanceType() == null)
                || (persistentParent != null
                && entity.getInheritanceType() == JOINED))
                || (inheritanceRoot != null
                && rootEntity != inheritanceRoot
                && inheritanceRoot.getInheritanceType() == JOINED)) {
            // Only entities with their own table get that key.
            if (!Strings.isNullOrEmpty(entity.getTable())) {
                scripts.add(joinedInheritanceForeignKey(entity, alter));
            }
        }

        return scripts;
    }

    @Override
    public String generateForeignKey(String table, String constraint, String column, String refTable, String refColumn,
                                     String delete) {
        // Example: "alter table SHOP_ORDER add constraint FK_SHOP_ORDER_CUSTOMER foreign key
        // (CUSTOMER_ID) references SHOP_CUSTOMER(ID) on delete CASCADE^". The delete clause, when
        // present, starts with a space, and there is no space before "^".
        return String.format(
                "alter table %s add constraint %s foreign key (%s) references %s(%s)%s^",
                table, constraint, column, refTable, refColumn, delete);
    }

    private ConstraintScript joinedInheritanceForeignKey(Entity entity, boolean alter) {
        if (entity.getParent() == null) {
            throw new IllegalArgumentException("Parent entity is null");
        }
        EntityAttribute idAttribute = EntitySchemaHelper.getRequiredIdAttribute(entity);

        String inheritedColumn;
        // The child column is the primary-key join column when set, else the id column. The
        // referenced parent column is the referenced column name when set, else the id column.
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            inheritedColumn = entity.getPrimaryKeyJoinColumnName();
        } else {
            inheritedColumn = idAttribute.getColumn();
        }

        String parentColumn;
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
            parentColumn = entity.getPrimaryKeyReferencedColumnName();
        } else {
            parentColumn = idAttribute.getColumn();
        }

        String fkName = foreignKeyConstraintName(entity.getClearValidTable(), inheritedColumn, alter).toUpperCase();

        Entity persistentParent = EntitySchemaHelper.findPersistentParent(entity);
        // Climbs to the nearest persistent parent that has a table, so a table-less intermediate
        // parent is skipped.
        while (Strings.isNullOrEmpty(persistentParent.getTable())) {
            persistentParent = EntitySchemaHelper.findPersistentParent(persistentParent);
        }

        String delete = "";
        // The "joinedInheritanceDeleteCascade" functionality makes deleting a parent row delete
        // the child row.
        if (functionalityManager.isEnabled("joinedInheritanceDeleteCascade")) {
            delete = " on delete CASCADE";
        }

        return new ConstraintScript(CREATE,
                generateForeignKey(entity.getDdlManipulationTable(), fkName, inheritedColumn,
                        persistentParent.getDdlManipulationTable(), parentColumn, delete));
    }

    @Nullable
    protected ConstraintScript generateForeignKeyConstraint(Entity entity, EntityAttribute attribute,
                                                            @Nullable String column, boolean alter) {
        // References to database views get no foreign key.
        if (attribute.getType() instanceof Entity
                && ((Entity) attribute.getType()).isDbView()) {
            return null;
        }
        // Embedded attributes expand into their flattened columns, which always use alter naming.
        // The results are joined by newlines into one unnamed CREATE script. None gives null.
        if (attribute.isEmbedded()) {
            List<ConstraintScript> scripts = new ArrayList<>();
            for (Map.Entry<String, EntityAttribute> entry
                    : entityDesignHelper.getEmbeddedColumns(attribute).entrySet()) {
                EntityAttribute attr = entry.getValue();
                if (!isPersistenceClass(attr) && !attr.isEmbedded()) {
                    continue;
                }
                ConstraintScript constraint = generateForeignKeyConstraint(entity, attr, entry.getKey(), true);
                if (constraint != null) {
                    scripts.add(constraint);
                }
            }
            if (!scripts.isEmpty()) {
                return new ConstraintScript(CREATE, Joiner.on('\n').join(scripts));
            } else {
                return null;
            }
        }

        Assert.notNull(entity.getTable(), "Table not found for " + entity.getFqn());
        String col = getColumnName(attribute, column);
        // The name comes from the clear table and the column, e.g. "FK_SHOP_ORDER_CUSTOMER"
        // without a limit, and is upper-cased.
        String fkName = foreignKeyConstraintName(entity.getClearValidTable(), col, alter).toUpperCase();
        String refTable = getAttributeTable(attribute);
        String refColumn = getPrimaryKeyColumn((Entity) attribute.getType());

        // The delete clause follows the resolved delete policy, filtered by getOnDelete.
        String deletePolicy = getOnDelete(EntitySchemaHelper.resolveDeletePolicy(entity, attribute));

        // The constraint name is attached to the script, so callers can track or drop it by name.
        return new ConstraintScript(CREATE,
                generateForeignKey(entity.getDdlManipulationTable(), fkName, col,
                        ColumnNames.quoteIfNeeded(refTable, false), refColumn, deletePolicy),
                fkName);
    }

    protected ConstraintScript generateForeignKeyConstraint(String table, String column, Entity attributeEntity,
                                                            boolean alter, @Nullable DeletePolicy deletePolicy) {
        String refTable = EntitySchemaHelper.getTableName(attributeEntity);
        EntityAttribute idAttribute = EntitySchemaHelper.findIdAttribute(attributeEntity);
        // Falls back to "ID" when the referenced entity has no id attribute.
        String refColumn = idAttribute == null ? "ID" : idAttribute.getDdlManipulationColumn();
        // The table is unquoted for naming, so quotes never enter the constraint name.
        String fkName = foreignKeyConstraintName(ColumnNames.unquote(table), column, alter).toUpperCase();

        String deletePolicyStatement = getOnDelete(deletePolicy);

        return new ConstraintScript(CREATE,
                generateForeignKey(table, fkName, column, ColumnNames.quoteIfNeeded(refTable, false), refColumn, deletePolicyStatement));
    }

    private String getOnDelete(DeletePolicy policy) {
        // For the two JDBC driver dependencies checked here, no delete clause is ever emitted,
        // whatever the policy.
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("com.microsoft.sqlserver:mssql-jdbc")) {
            return "";
        }
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("net.sourceforge.jtds")) {
            return "";
        }
        if (policy == null) {
            return "";
        }
        String delete;
        // CASCADE becomes " on delete CASCADE", UNLINK becomes " on delete SET NULL", and any
        // other policy or null gives an empty clause.
        switch (policy) {
            case CASCADE:
                delete = "CASCADE";
                break;
            case UNLINK:
                delete = "SET NULL";
                break;
            default:
                return "";
        }
        return " on delete " + delete;
    }

    protected String foreignKeyConstraintName(String table, String fkCol, boolean alter) {
        boolean newNaming = functionalityManager.isEnabled("newFkConstraintNaming");

        // With a limit, the name is built by getShortName with prefix "FK", passing alter on, and
        // is recorded. Without a limit, "FK_" + table + "_" (or "_ON_" with
        // "newFkConstraintNaming") + the processed column is used, e.g. "FK_SHOP_ORDER_CUSTOMER".
        if (getIdentifierMaxLength() > 0) {
            String word = newNaming ? "ON" : null;
            fkCol = processedAttrName(fkCol);

            String finalIdxName = getShortName("FK", table, word, new LinkedHashSet<>(singletonList(fkCol)), alter);

            addExistingConstraint(finalIdxName);

            return finalIdxName;
        } else {
            String separator = newNaming ? "_ON_" : "_";
            String fkPrefix = "FK_" + table + separator;
            return fkPrefix + processedAttrName(fkCol);
        }
    }

    protected String getAttributeTable(ModelProperty property) {
        // A target-entity FQN override wins over the declared type.
        if (property instanceof EntityAttribute
                && StringUtils.isNotBlank(((EntityAttribute) property).getTargetEntityFqn())) {
            return getTableName(((EntityAttribute) property).getTargetEntityFqn());
        }
        return getTableName(property.getType().getFqn());
    }

    private String getTableName(String fqn) {
        // Throws when the FQN is unknown.
        Entity refEntity = project.findEntityByFqn(fqn);
        if (refEntity == null) {
            throw new IllegalStateException("Cannot find entity " + fqn);
        }

        String table = refEntity.getTable();

        Entity parent = refEntity.getParent();
        // Walks up parents until one has a table, so a single-table subclass resolves to its
        // root's table. Throws when none has one.
        while (Strings.isNullOrEmpty(table) && parent != null) {
            table = parent.getTable();
            parent = parent.getParent();
        }

        if (StringUtils.isBlank(table)) {
            throw new IllegalStateException("Cannot find table for entity: " + refEntity.getFqn());
        }

        return table;
    }

    @Override
    public String generateAddColumn(String table, String column, ClassInfo type, boolean nullable) {
        // The SQL type comes from the Java class name through getMappedType and may be null for an
        // unmapped class.
        return String.format("alter table %s add column %s %s %s ^",
                table, column, getMappedType(type.getClassName()), nullable ? "not null " : "");
    }


    @Override
    public String generateAddColumn(Entity entity, EntityAttribute attribute) {
        Assert.notNull(entity, "entity is null");
        Assert.notNull(attribute, "attribute is null");
        // The column is resolved through the entity, so overrides apply. It is upper-cased and
        // quoted only if needed before the dialect builds the statement.
        String column = entity.getAttributeColumn(attribute);
        Assert.notNull(column, entity + "." + attribute + " column is null");

        return generateAddColumn(entity, attribute, ColumnNames.quoteIfNeeded(processDbColumnForAddScript(column), false));
    }

    protected String processDbColumnForAddScript(String column) {
        // Hook for dialects that keep column case. The default upper-cases the identifier.
        return EntitySchemaHelper.toUpperIdentifier(column);
    }

    protected String getMappedType(String javaType) {
        String dbType = getJavaTypes().get(javaType);
        // An unmapped type gives null and is logged only at debug level.
        if (dbType == null) {
            log.debug("Cannot map to sql type: " + javaType);
        }
        return dbType;
    }

    /**
     * Dialect-specific statement that makes an existing column not null; defaultValue says whether
     * a default is supplied.
     */
    protected abstract String generateAlterColumnMandatory(String tableName, String columnName, String newColumnType,
                                                           boolean defaultValue);

    /**
     * Returns the text after the type, such as length and nullability. noLength is the "it" flag
     * from generateColumn.
     */
    protected abstract String getParams(Entity entity, EntityAttribute attribute, boolean noLength);

    protected abstract DdlScript generateDropTable(DatabaseMetaData md, String schemaName, String newTable);

    /**
     * Dialect-specific add-column statement for an already resolved column name.
     */
    protected abstract String generateAddColumn(Entity entity, EntityAttribute attribute, String column);

    protected abstract String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String newType,
                                                                @Nullable String column);

    protected abstract String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String mappedType,
                                                         @Nullable String column);

    protected abstract String generateAlterColumnType(Entity entity, EntityAttribute attribute, String mappedType,
                                                      @Nullable String column);

    protected abstract String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute,
                                                                    @Nullable String column);

    /**
     * Dialect type for LONG_IDENTITY ids; getIntegerIdentityType below serves INTEGER_IDENTITY
     * ids.
     */
    protected abstract String getLongIdentityType();

    protected abstract String getIntegerIdentityType();

    public void processBigDecimalParams(EntityAttribute entityAttr, StringBuilder script) {
        // Only BigDecimal attributes get parameters.
        if (entityAttr.getType() != BasicDatatype.BigDecimal) {
            return;
        }

        // When both values are -1, the default "(19, 2)" is used with a warning. A precision of 0
        // adds nothing. A scale of 0 gives "(p)". Example: precision 10 and scale 4 give "(10,
        // 4)".
        if (entityAttr.getPrecision() == -1
                && entityAttr.getScale() == -1) {
            String defaultParams = "(19, 2)";
            log.warn("Decimal precision and scale haven't been set. "
                    + "Use default values " + defaultParams
            );
            script.append(defaultParams);
        } else if (entityAttr.getPrecision() != 0) {
            if (entityAttr.getScale() != 0) {
                script.append(String.format("(%d, %d)", entityAttr.getPrecision(), entityAttr.getScale()));
            } else {
                script.append(String.format("(%d)", entityAttr.getPrecision()));
            }
        }
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute entityAttribute) {
        // A custom datatype's non-blank SQL type wins over every other mapping.
        if (entityAttribute.getType() instanceof CustomDatatype) {
            String sqlType = ((CustomDatatype) entityAttribute.getType()).getSqlType();
            if (isNotBlank(sqlType)) {
                return sqlType;
            }
        }

        ClassInfo classInfo = entityAttribute.getType();
        if (!(entityAttribute.isClass()
                || entityAttribute.isId())) {
            // For non-reference, non-id attributes, temporal types map through the temporal table.
            // Enums map by storage type to the String or Integer SQL type, and any other storage
            // type throws. Other attributes give null.
            if (entityAttribute.getTemporalType() != null) {
                return getTemporalTypes().get(entityAttribute.getTemporalType().toString());
            } else if (entityAttribute.isEnum()) {
                com.telsaria.studio.common.model.Enum enumType = (com.telsaria.studio.common.model.Enum) classInfo;
                if (enumType.getType() == Enum.Type.String) {
                    return getMappedType(BasicDatatype.String.getClassName());
                } else if (enumType.getType() == Enum.Type.Integer) {
                    return getMappedType(BasicDatatype.Integer.getClassName());
                } else {
                    throw new IllegalStateException("Unknown enum type: " + enumType.getType());
                }
            } else {
                return null;
            }
        } else {
            if (entityAttribute.isId()) {
                // Identity ids use the dialect's identity types. Other ids and all references map
                // the (referenced) id's Java class.
                IdType idType = IdTypeHelper.getIdType(entity);
                if (idType == IdType.LONG_IDENTITY) {
                    return getLongIdentityType();
                } else if (idType == IdType.INTEGER_IDENTITY) {
                    return getIntegerIdentityType();
                }
            }
            return getPrimaryKeyDefinitionType(entityAttribute);
        }
    }

    protected String generateAlterColumnMandatory(Entity entity, EntityAttribute attribute, @Nullable String column) {
        // Resolves the column first and asks the dialect for the not-null statement. Only
        // mandatory attributes get a preceding update that fills existing nulls.
        column = getColumnName(attribute, column);
        String header = generateAlterColumnMandatoryStatement(entity, attribute, column);
        if (attribute.isMandatory()) {
            if (StringUtils.isNotBlank(header)) {
                header = "\n" + header;
            }
            String table = entity.getDdlManipulationTable();
            String defValue = getDefaultValue(attribute);

            // References and unique columns cannot share one default, so the update is emitted as
            // a comment with a "<default_value>" placeholder, and a warning is posted to the event
            // hub.
            if (attribute.isClass() || attribute.isUnique()) {
                eventEngine.post(new NotificationEvent("WARNING",
                        messages.getMessage("AbstractDdlGenerator.alterMandatoryWarning",
                                entity.getName(), attribute.getName(), table, column)));

                header = "-- " + generateUpdateScript(table, column, "<default_value>", true)
                        + header;
            } else if (defValue != null) {
                header = generateUpdateScript(table, column, defValue, true)
                        + header;
            }
        }

        return header;
    }

    public void processScriptAddingMandatoryColumn(StringBuilder script, Entity entity,
                                                   EntityAttribute attribute, String column) {
        // Non-mandatory columns leave the script unchanged.
        if (!attribute.isMandatory()) {
            return;
        }

        if (attribute.isClass() || attribute.isUnique()) {
            // Each insert goes to the front, so the final order is the commented add statement
            // without "not null ", then the commented update with the placeholder, then the
            // commented not-null alter, then the script's original text. A warning event is also
            // posted.
            String finalScript = script.toString().replace("not null ", "");
            script.insert(0, "-- " + generateAlterColumnMandatoryStatement(entity, attribute, column)
                    + '\n');
            script.insert(0, "-- " + generateUpdateScript(entity.getDdlManipulationTable(), column,
                    "<default_value>", false)
                    + '\n');
            script.insert(0, "-- " + finalScript + "^\n");

            eventEngine.post(new NotificationEvent("WARNING",
                    messages.getMessage("AbstractDdlGenerator.addMandatoryWarning",
                            attribute.getDdlManipulationColumn(), entity.getDdlManipulationTable())));
        } else {
            // Other mandatory columns end the add statement with "^", then fill nulls with the
            // default and make the column not null.
            script.append("^\n").append(generateAlterColumnMandatory(entity, attribute, column));
        }

    }

    @Override
    public String generateUpdateScript(String table, String column, String value, boolean whereCondition) {
        Assert.notNull(table, "Table not found");
        Assert.notNull(column, "column is null");

        // The column is upper-cased. Example: ("SHOP_ORDER", "status", "'NEW'", true) gives
        // "update SHOP_ORDER set STATUS = 'NEW' where STATUS is null ^".
        String script = String.format("update %1$s set %2$s = %3$s",
                table, column.toUpperCase(), value);
        if (whereCondition) {
            script += " where " + column.toUpperCase() + " is null";
        }
        return script + " ^";
    }

    @Override
    public String generateUpdateStatement(String table, Map<String, String> attributes,
                                          @Nullable String whereConditions) {
        // Columns are quoted where needed and separated by ",\n". Example: {A="1", B="2"} gives
        // "update T set A = 1,\n B = 2". The where text is appended as given on a new line, so it
        // must contain its own "where".
        StringBuilder script = new StringBuilder("update ")
                .append(table)
                .append(" set");
        int size = attributes.size();
        int i = 0;
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String col = entry.getKey();
            script.append(" ")
                    .append(ColumnNames.quoteIfNeeded(col, false))
                    .append(" = ")
                    .append(entry.getValue());

            if (i < size - 1) {
                script.append(",\n");
            }
            i++;
        }
        if (whereConditions != null) {
            script.append("\n").append(whereConditions);
        }

        // The delimiter and a trailing newline end the statement, so consecutive statements stay
        // on separate lines.
        script.append(" ^\n");
        return script.toString();
    }

    public String getColumnName(EntityAttribute attribute, @Nullable String column) {
        // An explicit column is just upper-cased. Otherwise composite-key references use their
        // concatenated join columns and other attributes their DDL column, passed through
        // toUpperIdentifier. A null column fails the Assert.
        if (column != null) {
            return column.toUpperCase();
        } else {
            String attrColumn = attribute.isCompKeyType()
                    ? attribute.getConcatJoinColumns()
                    : attribute.getDdlManipulationColumn();

            Assert.notNull(attrColumn, attribute.getName() + " column is null");

            return EntitySchemaHelper.toUpperIdentifier(attrColumn);
        }
    }

    @Nullable
    protected String getDefaultValue(EntityAttribute attribute) {
        ClassInfo type = attribute.getType();
        // References and untyped attributes have no default.
        if (type == null || attribute.isClass()) {
            return null;
        }
        // Enums default to their first value, quoted for string enums, e.g. "'ACTIVE'". An enum
        // with no values gives null.
        if (type instanceof Enum) {
            Enum enumType = (Enum) type;
            if (enumType.getValues().isEmpty()) {
                return null;
            }
            EnumValue2 value = enumType.getValues().get(0);
            return enumType.getType() == Enum.Type.String ? "'" + value.getValue() + "'" : value.getValue();
        } else if (type instanceof BasicDatatype) {
            // Basic datatypes take the label-based default. Other types give null.
            return getDefaultValue(type.getLabel());
        } else
            return null;
    }

    @Nullable
    @Override
    public BasicDatatype getJavaType(String sqlType, int length, int precision, boolean temporal) {
        // Tries each synonym of the SQL type in order and returns the first Java type found.
        for (String synonym : getSqlTypeSynonyms(sqlType)) {
            BasicDatatype datatype = getJavaTypeWithoutSynonyms(synonym);
            if (datatype != null) {
                return datatype;
            }
        }
        return null;
    }

    @Nullable
    private BasicDatatype getJavaTypeWithoutSynonyms(String sqlType) {
        // Any temporal SQL type maps back to Date.
        if (getTemporalTypes().values().contains(sqlType)) {
            return BasicDatatype.Date;
        }
        // Reverse lookup in the type map. The first entry whose SQL type equals the given one
        // wins, so map order decides when several Java types share a SQL type.
        for (Map.Entry<String, String> entry : getJavaTypes().entrySet()) {
            if (!Objects.equals(entry.getValue(), sqlType)) {
                continue;
            }

            String className = entry.getKey();

            // The studio TEXT type maps back to String.
            if (StudioDatatypes.TEXT.getClassName().equals(className)) {
                return BasicDatatype.String;
            }

            // Tries the class name first, then the label.
            BasicDatatype datatype = BasicDatatype.getByClassname(className);
            if (datatype == null) {
                datatype = BasicDatatype.getByLabel(className);
            }
            return datatype;
        }
        return null;
    }

    /**
     * Generates a single drop constraint statement
     *
     * @param table          table
     * @param constraintName constraint name
     * @return script
     */
    @Override
    public String getDropConstraintStatement(String table, String constraintName) {
        // The statement ends with "^" and a newline, e.g. "alter table T drop constraint FK_X
        // ^\n", so several drops can be appended directly.
        return String.format("alter table %s drop constraint %s ^\n",
                table, constraintName.toUpperCase());
    }

    /**
     * Appends a drop only when the key's column is still known to the model: either a column of an
     * entity mapped to that table, or a join column of a declared join table with that name. All
     * names are compared ignoring case.
     */
    private void generateDropFKConstraint(StringBuilder script, String fkName, String tableName,
                                          String columnName) {
        boolean columnExists = false;
        for (Entity entity : project.getEntitiesByDataStore(project.getMainDataStore())) {
            if (namesEqual(tableName, entity.getTable())) {
                for (EntityAttribute attribute : entity.getAllAttributes()) {
                    if (StringUtils.equalsIgnoreCase(columnName, attribute.getDdlManipulationColumn())) {
                        columnExists = true;
                        break;
                    }
                }
            }
        }

        if (!columnExists) {
            Map<String, EntityAttributePair> annotationJoinTables = getJoinTables();
            for (Map.Entry<String, EntityAttributePair> jtInfo : annotationJoinTables.entrySet()) {
                String joinTable = jtInfo.getKey();
                String leftInversePartColumn = jtInfo.getValue().getAttribute().getJoinTable().getJoinColumn().getName();
                String rightInversePartColumn = jtInfo.getValue().getAttribute().getJoinTable().getInverseJoinColumn().getName();

                if (tableName.equalsIgnoreCase(joinTable) &&
                        (columnName.equalsIgnoreCase(leftInversePartColumn) || columnName.equalsIgnoreCase(rightInversePartColumn))) {
                    columnExists = true;
                    break;
                }
            }
        }

        if (columnExists) {
            script.append(getDropConstraintStatement(tableName, fkName.toUpperCase()));
        }
    }

    /**
     * Reads the table's exported keys, that is, foreign keys in other tables that point at it,
     * with a null catalog. SQLException is rethrown unchecked.
     */
    protected Collection<ConstraintInfo> getDropTableConstraintNames(DatabaseMetaData meta, String schemaName,
                                                                     String tableName) {
        try {
            Set<ConstraintInfo> fkSet = new LinkedHashSet<>();
            try (ResultSet rs = meta.getExportedKeys(null, schemaName, SchemaNames.toDbName(project, tableName))) {
                while (rs.next()) {
                    ConstraintInfo fkInfo = new ConstraintInfo();
                    fkInfo.name = rs.getString("FK_NAME");
                    fkInfo.tableName = rs.getString("FKTABLE_NAME");
                    fkInfo.columnName = rs.getString("FKCOLUMN_NAME");
                    fkSet.add(fkInfo);
                }
            }
            return fkSet;

        } catch (SQLException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    protected ConstraintScript generateDropReferencingFKConstraints(DatabaseMetaData meta, String schemaName, String tableName,
                                                                    boolean checkColumns) {
        StringBuilder script = new StringBuilder();
        try {
            // With checkColumns, drops are filtered by generateDropFKConstraint. Without it, every
            // referencing key is dropped.
            getDropTableConstraintNames(meta, schemaName, tableName).forEach(fkInfo -> {
                if (checkColumns) {
                    generateDropFKConstraint(script, fkInfo.name, fkInfo.tableName, fkInfo.columnName);
                } else {
                    script.append(getDropConstraintStatement(fkInfo.tableName, fkInfo.name.toUpperCase()));
                }
            });
        } catch (Exception ex) {
            // getDropTableConstraintNames rethrows SQLException without declaring it
            if (ex instanceof SQLException) {
                // The undeclared SQLException from rethrowUnchecked is caught here and wrapped.
                // Other exceptions pass through unchanged.
                throw new RuntimeException("SQL exception", ex);
            }
            throw ex;
        }
        // Null, not an empty script, when nothing needs dropping.
        if (script.length() > 0) {
            return new ConstraintScript(DROP, script.toString());
        } else {
            return null;
        }
    }

    public String getAddColumnsForEmbeddedAttrStatements(Entity entity, EntityAttribute attribute,
                                                         Collection<EntityAttribute> columnsToSkip) {
        StringBuilder script = new StringBuilder();
        // Recurses into nested embedded attributes. Attributes in columnsToSkip are left out at
        // every level, and statements are separated by single newlines.
        Entity embeddedEntity = entityDesignHelper.getEmbeddedEntity(attribute);
        for (EntityAttribute embeddedAttribute : embeddedEntity.getAttributes()) {
            if (columnsToSkip.contains(embeddedAttribute)) {
                continue;
            }

            if (script.length() != 0) {
                script.append('\n');
            }

            if (!embeddedAttribute.isEmbedded()) {
                script.append(generateAddColumn(entity, embeddedAttribute));
            } else {
                script.append(getAddColumnsForEmbeddedAttrStatements(entity, embeddedAttribute, columnsToSkip));
            }
        }

        return script.toString();
    }

    /**
     * Generate alter column statement for defined EntityAttribute
     *
     * @param entity     entity
     * @param entityAttr entity attribute
     * @param rsColumn   result set of the database column data
     * @param expColumn  expected column name
     * @param nullColumn flag passed on to the length check
     * @param fkAttr     whether the column is a join column of an association
     * @return alter statement
     */
    @Nullable
    protected ColumnAlteration generateAlterColumn(Entity entity, EntityAttribute entityAttr,
                                                   ResultSet rsColumn, @Nullable String expColumn,
                                                   boolean nullColumn, boolean fkAttr) {
        try {
            StringBuilder script = new StringBuilder();

            String dbType = rsColumn.getString("TYPE_NAME").toLowerCase();
            // An explicit column definition is never compared, so it yields no alteration.
            if (StringUtils.isNotBlank(entityAttr.getColumnDefinition())) {
                return null;
            }
            int length = rsColumn.getInt("COLUMN_SIZE");
            int scale = rsColumn.getInt("DECIMAL_DIGITS");
            String nullable = rsColumn.getString("IS_NULLABLE");
            // The database reports nullability as "YES" or "NO". Only "NO" counts as not null.
            Boolean isNotNull = nullable.equals("NO");
            String yamlType = getMappedType(entity, entityAttr);
            boolean nsdChanged = false;

            // The type is compared only when the mapped type has known synonyms.
            if (!getSqlTypeSynonyms(yamlType).isEmpty()) {
                nsdChanged = typeChanged(entityAttr, dbType, isNotBlank(entityAttr.getColumnDefinition())
                        ? entityAttr.getColumnDefinition() : yamlType, length);
            }

            // When the type changed, length is judged against the mapped type; otherwise against
            // the database type.
            boolean lenChanged = lengthChanged(entity, entityAttr, length, nsdChanged ? yamlType : dbType,
                    nullColumn);

            boolean nnChanged;
            // Join columns take their nullability from the association that owns the column, found
            // by join column name. Other columns must be not null when mandatory or id, except
            // parts of an embedded composite key.
            if (fkAttr) {
                EntityAttribute associationAttr = getAssociationAttrByJoinColumnName(entity, expColumn);
                nnChanged = associationAttr != null
                        && isNotNull != associationAttr.isMandatory();
            } else {
                nnChanged = isNotNull != (entityAttr.isMandatory() || entityAttr.isId())
                        && !isPartCompPk(entity, entityAttr);
            }

            boolean precisionChanged = precisionChanged(entityAttr, length, dbType);
            boolean scaleChanged = scaleChanged(entity, entityAttr, scale, dbType);

            boolean nsdValid = isConvertibleType(dbType, yamlType);

            boolean needDrop = false;

            if (expColumn == null) {
                expColumn = entityAttr.getDdlManipulationColumn();
            }
            // A type change the dialect cannot convert re-adds the column. The old one is flagged
            // for drop unless canDeleteColumn protects it.
            if (nsdChanged && !nsdValid) {
                if (canDeleteColumn(entity, expColumn)) {
                    needDrop = true;
                }
                script.append(generateAddColumn(entity, entityAttr, expColumn)).append('\n');
            } else {
                ClassInfo attrType = entityAttr.getType();
                // Priority: String length change, then precision or scale change, then any other
                // type change (not String or BigDecimal). A nullability change is appended after
                // whichever applies.
                if (attrType.equals(BasicDatatype.String) && lenChanged) {
                    script.append(generateAlterColumnTypeWithLength(entity, entityAttr, yamlType, expColumn)).append('\n');
                } else if (precisionChanged || scaleChanged) {
                    // A zero precision uses the plain type alteration instead of the decimal one.
                    if (entityAttr.getPrecision() != 0) {
                        script.append(generateAlterColumnDecimal(entity, entityAttr, yamlType, expColumn)).append('\n');
                    } else {
                        script.append(generateAlterColumnType(entity, entityAttr, yamlType, expColumn)).append('\n');
                    }
                } else if (nsdChanged
                        && !attrType.equals(BasicDatatype.String)
                        && !attrType.equals(BasicDatatype.BigDecimal)) {
                    script.append(generateAlterColumnType(entity, entityAttr, yamlType, expColumn)).append('\n');
                }

                if (nnChanged) {
                    EntityAttribute copy = entityAttr;
                    // Join columns use a copy marked unique, so generateAlterColumnMandatory takes
                    // the commented-update path without changing the model's attribute.
                    if (fkAttr) {
                        copy = new EntityAttribute().copyFrom(entityAttr);
                        copy.setUnique(true);
                    }
                    script.append(generateAlterColumnMandatory(entity, copy, expColumn)).append('\n');
                }
            }

            String scriptFinal = script.toString();
            // Null when nothing changed. Otherwise the script and the drop flag are returned
            // together.
            return isBlank(scriptFinal) ? null : new ColumnAlteration(scriptFinal, needDrop);
        } catch (Throwable ex) {
            // Checked exceptions from the result set are rethrown unchanged through
            // rethrowUnchecked.
            throw rethrowUnchecked(ex);
        }
    }

    private boolean isPartCompPk(Entity entity, EntityAttribute attribute) {
        // True only when the id is an embeddable and the attribute is one of its fields.
        EntityAttribute idAttr = EntitySchemaHelper.findIdAttribute(entity);
        if (idAttr != null
                && idAttr.getType() instanceof Entity
                && ((Entity) idAttr.getType()).isEmbeddable()) {
            return ((Entity) idAttr.getType()).getAttributes().contains(attribute);
        }
        return false;
    }

    @Nullable
    protected EntityAttribute getAssociationAttrByJoinColumnName(Entity entity, String column) {
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (!attribute.isCompKeyType()) {
                continue;
            }
            for (String col : attribute.getJoinColumns().keySet()) {
                if (StringUtils.equalsIgnoreCase(column, col)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    protected abstract boolean isConvertibleType(String dbType, String fbType);

    /**
     * Determines if a scale is changed
     *
     * @param entity   entity
     * @param attr     attributes
     * @param scale    scale from result set
     * @param dataType database data type
     * @return true if the scale is changed, otherwise - false
     */
    protected boolean scaleChanged(Entity entity, EntityAttribute attr, int scale, String dataType) {
        // BigDecimal only. True when the scales differ and either the database scale is above -84
        // or the attribute scale is 0. Example: attribute scale 2 and database scale 4 give true.
        return attr.getType() == BasicDatatype.BigDecimal
                && scale != attr.getScale()
                && (scale > -84
                || attr.getScale() == 0);
    }

    protected boolean canDeleteColumn(@Nullable Entity entity, String column) {
        // Blank names are never dropped.
        if (StringUtils.isBlank(column)) {
            return false;
        }

        //do not delete a column that is listed among the entity's unmapped columns
        if (entity != null) {
            for (String oldColumnName : entity.getUnmappedColumns(false)) {
                if (namesEqual(oldColumnName, column)) {
                    return false;
                }
            }
        }

        //do not delete a column that starts with the configured prefix
        String prefix = project.getSetting("doNotDeleteColumnsStartedWith");
        // The "doNotDeleteColumnsStartedWith" setting keeps columns whose names start with its
        // value, compared case-sensitively.
        if (!StringUtils.isBlank(prefix)
                && column.startsWith(prefix)) {
            return false;
        }

        return true;
    }

    protected abstract boolean precisionChanged(EntityAttribute attribute,
                                                int precision, String nsd);

    /**
     * @param attribute  entity attribute
     * @param nsd        NSD from result set
     * @param fbType     NSD type by mapping
     * @param columnSize column data type length
     * @return true if the NSD is changed, otherwise - false
     */
    public abstract boolean typeChanged(EntityAttribute attribute, String nsd, String fbType, int columnSize);

    /**
     * Determines if a length is changed
     *
     * @param entity   entity
     * @param attr     attributes
     * @param len      len from result set
     * @param dataType database data type
     * @return true if the length is changed, otherwise - false
     */
    protected boolean lengthChanged(Entity entity, EntityAttribute attr, int len, String dataType, boolean notes) {
        // Only String attributes are compared.
        if (attr.getType() != BasicDatatype.String) {
            return false;
        }

        // A reported size of 0 counts as no length.
        String dbLenStr = len == 0 ? "" : String.valueOf(len);
        Integer length = getColumnLength(entity, attr);
        String yamlLenStr;

        if (length != null) {
            // This combination of flag, database size and declared length is treated as unchanged.
            if (notes && len == 3 && length == 31) {
                return false;
            }
            yamlLenStr = length.toString();
        } else {
            // Without a declared length, the expected value is the dialect's maximum varchar
            // length for the type.
            yamlLenStr = getMaxVarcharLength(dataType).toString();
        }
        if (Objects.equals(Strings.nullToEmpty(dbLenStr), Strings.nullToEmpty(yamlLenStr))) {
            return false;
        }

        long actualLen = Long.parseLong(StringUtils.defaultIfEmpty(dbLenStr, "0"));
        long expLen = Long.parseLong(StringUtils.defaultIfEmpty(yamlLenStr, "0"));

        // Example: declared "100" against database 255 counts as changed, since declared lengths
        // must match exactly. With no declared length, the base maximum 2147483647 against 255
        // counts as changed because it is larger, while a larger database size would not.
        if (isNullOrEmpty(attr.getLength())) {
            //without an explicit length, only a greater expected length counts as a change
            return expLen > actualLen;
        } else {
            //if length has been set explicitly, simple compare it
            return expLen != actualLen;
        }
    }

    @Override
    public Integer getMaxVarcharLength(String dataType) {
        return MAX_VARCHAR_LENGTH;
    }

    @Override
    public String generateDropPrimaryKey(String tableName, String pkName) {
        return getDropConstraintStatement(tableName, pkName);
    }

    public Integer getColumnLength(Entity entity, EntityAttribute attribute) {
        // Returns null when no length is declared.
        if (!isNullOrEmpty(attribute.getLength())) {
            try {
                return parseInt(attribute.getLength());
            } catch (NumberFormatException ex) {
                // A non-numeric length is taken as a reference name. It is resolved from the
                // dependencies of the entity that has a source, or of its parent. Example: length
                // "NAME_LENGTH" with a dependency giving "50" returns 50. An unknown name gives
                // null, and a non-numeric resolved value throws.
                Entity ownerEntity = null;
                if (StringUtils.isNotBlank(entity.getSource())) {
                    ownerEntity = entity;
                } else if (entity.getParent() != null
                        && StringUtils.isNotBlank(entity.getParent().getSource())) {
                    ownerEntity = entity.getParent();
                }
                if (ownerEntity != null) {
                    Map<String, String> dependencies = entityDesignHelper.collectDependencies(ownerEntity);
                    if (dependencies.containsKey(attribute.getLength())) {
                        try {
                            return parseInt(dependencies.get(attribute.getLength()));
                        } catch (NumberFormatException nfEx) {
                            throw new IllegalStateException("Cannot parse attribute length: " + attribute.getLength());
                        }
                    }
                }
                return null;
            }
        } else {
            return null;
        }
    }

    protected boolean isPersistent(EntityAttribute attribute) {
        // Persistent means a plain datatype or enum with a column, a to-one reference with a
        // column, or an embedded attribute.
        if (isPersistencePrimitive(attribute)
                || isPersistenceClass(attribute)
                || attribute.isEmbedded()) {
            return true;
        }
        return false;
    }

    protected String toUnderscore(String javaName) {
        // Converts lowerCamel to UPPER_UNDERSCORE, e.g. "orderLine" gives "ORDER_LINE".
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, javaName);
    }

    protected boolean isPersistenceClass(EntityAttribute attribute) {
        // A to-one reference with a column, or a composite-key reference with join columns.
        // To-many cardinalities never count.
        return (isNotBlank(attribute.getColumn())
                || (attribute.isCompKeyType()
                && isNotBlank(attribute.getConcatJoinColumns())))
                && attribute.isClass()
                && !attribute.getCardinality().isMany();
    }

    private boolean isPersistencePrimitive(EntityAttribute attribute) {
        return !Strings.isNullOrEmpty(attribute.getColumn())
                && (attribute.isDatatype() || attribute.isEnum());
    }

    public String getDecimalParams(Entity entity, EntityAttribute attribute) {
        // A value of -1 means not set: precision defaults to 19 and scale to 2, each with a
        // warning. A scale of 0 drops the scale part. Example: precision 10 and scale -1 give "10,
        // 2".
        int precision = attribute.getPrecision();
        int scale = attribute.getScale();

        if (precision == -1) {
            log.warn(String.format("Decimal precision for attribute %s of the entity %s hasn't been set. Use default value 19",
                    attribute, entity));
            precision = 19;
        }

        if (scale == -1) {
            log.warn(String.format("Decimal scale for attribute %s of the entity %s hasn't been set. Use default value 2",
                    attribute, entity));
            scale = 2;
        }

        return scale != 0 ? precision + ", " + scale : String.valueOf(precision);
    }

    public Collection<String> getDropColumnIndexNames(DatabaseMetaData meta, String schemaName,
                                                      String tableName, @Nullable String columnName) {
        // Unique entries are copied first, so a non-unique index with the same name replaces them.
        Map<String, List<String>> indexMap = new HashMap<>(getIndexesFromDb(tableName, meta, schemaName, true));
        indexMap.putAll(getIndexesFromDb(tableName, meta, schemaName, false));

        Set<String> indexSet = new LinkedHashSet<>();
        indexMap.forEach((indexName, columns) -> {
            // An index is included when the column appears anywhere in it, ignoring case. A null
            // column matches nothing.
            boolean columnInIndex = columns.stream()
                    .anyMatch(column -> column.equalsIgnoreCase(columnName));
            if (columnInIndex) {
                indexSet.add(indexName);
            }
        });

        return indexSet;
    }

    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData meta, String schemaName,
                                                           String tableName, @Nullable String columnName) {
        try {
            List<String> fkSet = new ArrayList<>();
            // Reads imported keys and keeps names whose FK column and FK table equal the database
            // forms of the given names, after trimming, compared with exact case.
            try (ResultSet rs = meta.getImportedKeys(meta.getConnection().getCatalog(),
                    schemaName, SchemaNames.toDbName(project, tableName))) {
                while (rs.next()) {
                    String fkColumnName = trimToEmpty(rs.getString("FKCOLUMN_NAME"));
                    String fkTableName = trimToEmpty(rs.getString("FKTABLE_NAME"));
                    if (fkColumnName.equals(SchemaNames.toDbName(project, columnName))
                            && fkTableName.equals(SchemaNames.toDbName(project, tableName))) {
                        fkSet.add(rs.getString("FK_NAME"));
                    }
                }
            }
            return fkSet;
        } catch (SQLException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    protected boolean isColumnMandatory(DatabaseMetaData md, String schemaName,
                                        String table, String column) {
        try {
            // Scans all columns of the table and returns the nullability of the first one whose
            // name matches. A missing column gives false.
            try (ResultSet rsColumns = md.getColumns(null, schemaName,
                    SchemaNames.toDbName(project, table), "%")) {
                while (rsColumns.next()) {
                    String name = rsColumns.getString("COLUMN_NAME");
                    if (!namesEqual(column, name)) {
                        continue;
                    }

                    String nullable = rsColumns.getString("IS_NULLABLE");
                    return nullable.equals("NO");
                }
            }
        } catch (SQLException ex) {
            throw rethrowUnchecked(ex);
        }
        return false;
    }

    protected boolean columnExists(DatabaseMetaData md, String schemaName, String table,
                                   String column) {
        try {
            try (ResultSet rsColumns = md.getColumns(null, schemaName,
                    SchemaNames.toDbName(project, table), "%")) {
                while (rsColumns.next()) {
                    String name = rsColumns.getString("COLUMN_NAME");
                    // Column names are compared with namesEqual rather than plain equality.
                    if (namesEqual(column, name)) {
                        return true;
                    }
                }
            }
        } catch (SQLException ex) {
            throw rethrowUnchecked(ex);
        }
        return false;
    }

    protected boolean tableExists(DatabaseMetaData md, String schemaName, String table) {
        // Uses the main data store's database properties for name conversion.
        return tableExists(md, project.getMainDbProperties(), schemaName, table);
    }

    protected Collection<String> getAllColumnNames(DatabaseMetaData metaData, String schemaName, String table) {
        // Blank names are skipped. The LinkedHashSet keeps driver order and drops duplicates.
        try {
            Set<String> columns = new LinkedHashSet<>();
            try (ResultSet rsColumns = metaData.getColumns(null, schemaName,
                    SchemaNames.toDbName(project, table), "%")) {
                while (rsColumns.next()) {
                    String name = rsColumns.getString("COLUMN_NAME");
                    if (StringUtils.isNotBlank(name)) {
                        columns.add(name);
                    }
                }
            }
            return columns;
        } catch (SQLException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    protected Collection<String> getAllTableNames(DatabaseMetaData metaData, String schemaName) throws SQLException {
        Set<String> tables = new LinkedHashSet<>();
        // Only objects of type "TABLE" are listed, so views are excluded. Column 3 of the result
        // set is the table name.
        try (ResultSet resultSet = metaData.getTables(null, schemaName, "%", new String[]{"TABLE"})) {
            while (resultSet.next()) {
                tables.add(resultSet.getString(3));
            }
        }
        return tables;
    }

    protected String createUniqueUnusedColumnName(String table, String col) {
        // Opens its own connection per call, separate from any comparison in progress.
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Collection<String> columns = getAllColumnNames(metaData,
                    SchemaNames.getSchemaName(project), table);
            return createUniqueUnusedName(col, columns);
        } catch (SQLException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    protected String createUniqueUnusedTableName(String table) {
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Collection<String> tables = getAllTableNames(metaData,
                    SchemaNames.getSchemaName(project));
            return createUniqueUnusedName(table, tables);
        } catch (SQLException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Adds "__U" and five digits, lower-cased when the name is all lower case. On a
     * case-insensitive clash a counter 1, 2, ... is added after the digits. Example: "price" gives
     * "price__u12345", or "price__u123451" if that is taken.
     */
    private String createUniqueUnusedName(String name, Collection<String> existingNames) {
        String postfix = getUnusedPostfix();
        if (name.toLowerCase().equals(name)) {
            postfix = postfix.toLowerCase();
        }
        String newName = name + postfix;

        int n = 1;
        List<String> nameList = convertToLowerList(existingNames);
        while (nameList.contains(newName.toLowerCase())) {
            newName = name + postfix + n++;
        }

        return newName;
    }

    protected String getUnusedPostfix() {
        // Five random digits, so repeated runs rarely give the same name.
        return "__U" + RandomStringUtils.randomNumeric(5);
    }

    protected boolean isUnusedName(String name) {
        // True when the name ends with a generated unused suffix.
        return StringUtils.isNotBlank(getOriginalNameForUnusedCase(name));
    }

    @Nullable
    public static String getOriginalNameForUnusedCase(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }

        // Trims first, then returns the part before the suffix: "PRICE__U12345" gives "PRICE",
        // while "PRICE__U1234" (four digits) gives null. Only the first match is used.
        name = name.trim();

        Matcher matcher = UNUSED_NAME_PATTERN.matcher(name);
        while (matcher.find()) {
            return name.substring(0, matcher.start(0));
        }

        return null;
    }

    protected boolean tableExists(DatabaseMetaData md, DbProperties dbProperties,
                                  String schemaName, String table) {
        try {
            // The table is converted with the given database properties. Any returned row counts
            // as existing.
            try (ResultSet rs = md.getTables(null, schemaName,
                    SchemaNames.toDbName(dbProperties, table), new String[]{"TABLE"})) {
                if (rs.next()) {
                    return true;
                }
            }
        } catch (SQLException ex) {
            throw rethrowUnchecked(ex);
        }
        return false;
    }

    protected boolean functionExist(DatabaseMetaData md, DbProperties dbProperties,
                                    String schemaName, String table) throws SQLException {
        // Same check for functions. SQLException propagates to the caller.
        try (ResultSet rs = md.getFunctions(null, schemaName,
                SchemaNames.toDbName(dbProperties, table))) {
            if (rs.next()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a name of sequence for an id column generation
     *
     * @param entityName entity name
     * @return name of the sequence
     */
    @Override
    public String getSequenceName(String entityName) {
        if (StringUtils.isBlank(entityName)) {
            throw new IllegalArgumentException("entityName is blank");
        }

        // "$" in entity names becomes "_", e.g. "shop$Order" gives "seq_id_shop_Order".
        return "seq_id_" + entityName.replace("$", "_");
    }

    protected long getMaxIdValue(DatabaseMetaData md, String idColumn, String tableName) {
        try {
            long maxValue = 0;
            try (Statement statement = md.getConnection().createStatement()) {
                // Reads the last row's value. On an empty table max returns SQL NULL, which
                // getLong reads as 0, so the caller starts at 1.
                try (ResultSet rs = statement.executeQuery("select max(" + idColumn + ") from " + tableName)) {
                    while (rs.next()) {
                        maxValue = rs.getLong(1);
                    }
                }
            }
            return maxValue;
        } catch (SQLException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    @Override
    public String generateSequenceForIdColumn(Entity entity, DatabaseMetaData md,
                                              String idColumn, long increment) {
        Assert.notNull(entity.getTable(), "Table not found for " + entity.getFqn());
        Assert.notNull(entity.getParent(), "Parent is null");

        //check that an id column type is right
        IdType idType = IdTypeHelper.getIdType(entity);
        // Only plain INTEGER and LONG ids, not identity types, can get a sequence.
        if (!(idType == IdType.INTEGER || idType == IdType.LONG)) {
            throw new IllegalStateException("Incorrect id type(" + idType + ") for generation sequence");
        }

        long maxIdValue = getMaxIdValue(md,
                ColumnNames.quoteIfNeeded(entity.getAttributeColumn(EntitySchemaHelper.getRequiredIdAttribute(entity)), false),
                entity.getDdlManipulationTable());
        long startValue = 1;
        // A sequence starts at 1 for an empty table. When the maximum is a multiple of the
        // increment, it starts one above; otherwise it is rounded up to the next multiple.
        // Example: increment 50 and maximum 120 give 150; maximum 100 gives 101.
        if (maxIdValue > 0) {
            if (maxIdValue % increment == 0) {
                startValue = maxIdValue + 1;
            } else {
                startValue = maxIdValue + (increment - maxIdValue % increment);
            }
        }

        return generateSequence(getSequenceName(entity.getName()), startValue, increment);
    }

    @Nullable
    protected String getImportedKeyName(DatabaseMetaData meta, String schemaName, String tableName, String columnName) {
        try {
            try (ResultSet rs = meta.getImportedKeys(meta.getConnection().getCatalog(),
                    schemaName, SchemaNames.toDbName(project, tableName))) {
                // Returns the name of the first imported key on that column, compared in database
                // case after trimming. Errors give null.
                while (rs.next()) {
                    String dbColumnName = trimToEmpty(rs.getString("FKCOLUMN_NAME"));
                    if (dbColumnName.equals(SchemaNames.toDbName(project, columnName))) {
                        return rs.getString("FK_NAME");
                    }
                }
            }
        } catch (SQLException ex) {
            return null;
        }
        return null;
    }

    @Nullable
    protected DeletePolicy getImportedKeyDeletePolicy(
            DatabaseMetaData meta,
            String schemaName,
            String tableName,
            String columnName
    ) {
        try {
            try (ResultSet rs = meta.getImportedKeys(meta.getConnection().getCatalog(),
                    schemaName, SchemaNames.toDbName(project, tableName))) {
                while (rs.next()) {
                    String dbColumnName = trimToEmpty(rs.getString("FKCOLUMN_NAME"));
                    if (dbColumnName.equals(SchemaNames.toDbName(project, columnName))) {
                        // Cascade maps to CASCADE and set-null to UNLINK. Any other delete rule on
                        // the first matching key gives null.
                        int policy = rs.getInt("DELETE_RULE");
                        if (policy == DatabaseMetaData.importedKeyCascade) {
                            return DeletePolicy.CASCADE;
                        } else if (policy == DatabaseMetaData.importedKeySetNull) {
                            return DeletePolicy.UNLINK;
                        }
                        return null;
                    }
                }
            }
        } catch (SQLException ex) {
            return null;
        }
        return null;
    }

    /**
     * Checks that column defined in the annotation (not in the remote db) has foreign key
     *
     * @param md           metadata
     * @param schemaName   schema name
     * @param tableName    table name
     * @param attribute    entity attribute which perhaps has foreign key with other entity
     * @param columnAttr   column name defined in the annotation
     *
     * @return true if foreign key exists
     */
    protected boolean isForeignKey(DatabaseMetaData md, String schemaName, String tableName,
                                   EntityAttribute attribute, @Nullable String columnAttr) {
        try {
            try (ResultSet rs = md.getImportedKeys(md.getConnection().getCatalog(),
                    schemaName, SchemaNames.toDbName(project, tableName))) {
                // True when some imported key matches the attribute's target table (namesEqual),
                // its primary key column, and the attribute's own column, the columns compared
                // ignoring case. Errors are logged and give false.
                while (rs.next()) {
                    String fkcolumn = StringUtils.trimToEmpty(rs.getString("FKCOLUMN_NAME"));
                    String pkTable = StringUtils.trimToEmpty(rs.getString("PKTABLE_NAME"));
                    String pkColumn = StringUtils.trimToEmpty(rs.getString("PKCOLUMN_NAME"));

                    String attrTable = getAttributeTable(attribute);
                    String attrPkColumn = getPrimaryKeyColumn((Entity) attribute.getType());
                    String attrFkColumn = getColumnName(attribute, columnAttr);

                    if (ColumnNames.namesEqual(pkTable, attrTable)
                            && StringUtils.equalsIgnoreCase(pkColumn, attrPkColumn)
                            && StringUtils.equalsIgnoreCase(fkcolumn, attrFkColumn)) {
                        return true;
                    }
                }
            }
        } catch (SQLException ex) {
            log.error("Exception when try get imported keys", ex);
            return false;
        }
        return false;
    }

    @Nullable
    @Override
    public TemporalType getTemporalType(String type) {
        // An exact temporal match is tried before the type's synonyms.
        TemporalType temporalType = findTemporalTypeByColumnType(type);
        if (temporalType != null) {
            return temporalType;
        }

        for (String synonym : getSqlTypeSynonyms(type)) {
            temporalType = findTemporalTypeByColumnType(synonym);
            if (temporalType != null) {
                return temporalType;
            }
        }
        return null;
    }

    @Nullable
    public TemporalType findTemporalTypeByColumnType(String type) {
        // Case-insensitive reverse lookup in the temporal map. The key is turned into a
        // TemporalType by id.
        for (Map.Entry<String, String> entry : getTemporalTypes().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(type)) {
                return TemporalType.findById(entry.getKey());
            }
        }
        return null;
    }

    @Override
    public Map<String, EntityAttributePair> getJoinTables() {
        // Uses the main data store's entities.
        List<Entity> entities = project.getEntitiesByDataStore(project.getMainDataStore());
        return getJoinTables(entities);
    }

    public Map<String, EntityAttributePair> getJoinTables(Collection<? extends Entity> entities) {
        // Only many-to-many attributes with a join table are listed, keyed by lower-cased join
        // table name, and a later attribute with the same name wins. HashMap order decides the
        // order in which join-table blocks are emitted.
        Map<String, EntityAttributePair> map = new HashMap<>();
        for (Entity entity : entities) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                JoinTable jt = attribute.getJoinTable();
                if (jt != JoinTable.NULL_JOIN_TABLE
                        && attribute.getCardinality() == MANY_TO_MANY) {
                    map.put(jt.getName().toLowerCase(), new EntityAttributePair(entity, attribute));
                }
            }
        }
        return map;
    }

    /**
     * This method is designed to shorten names restricted by the max length of an identifier.
     * <p>
     * The name is built from the prefix, the first part of the table name (up to the first underscore),
     * the rest of the table name, the postfix and the fields. The prefix and the first part
     * of the table name are kept as they are.
     * <p>
     * If the joined name reaches the limit, the remaining parts are replaced one by one
     * with acronyms until the name fits. In that case the name is also made unique.
     * <p>
     * If the final name still exceeds the limit, slice it according to the max length of an identifier.
     *
     * @param prefix    FK or IDX
     *                  <p>
     *                  The parts are joined using an underscore.
     * @param tableName table name
     * @param postfix   ON, UK or null
     * @param fields    fields of table
     * @return shortName
     */
    protected String getShortName(String prefix, String tableName, String postfix,
                                  LinkedHashSet<String> fields, boolean alter) {
        List<String> parts = new ArrayList<>();

        int indexRemovedPart = -1;

        // Underscores in the prefix are dropped, so "IDX_" becomes the part "IDX".
        if (isNotBlank(prefix)) {
            String prefixWithoutUnderscore = prefix.replace("_", "");
            parts.add(prefixWithoutUnderscore);
        }

        if (isNotBlank(tableName)) {
            // The table's first segment before an underscore becomes its own part and is never
            // shortened. The rest of the table name becomes the next part.
            indexRemovedPart = tableName.indexOf("_");
            if (indexRemovedPart != -1) {
                String removedPart = tableName.substring(0, indexRemovedPart);
                parts.add(removedPart);

                tableName = tableName.replace(removedPart + "_", "");
            }

            parts.add(tableName);
        }

        if (isNotBlank(postfix)) {
            parts.add(postfix);
        }

        if (!fields.isEmpty()) {
            parts.addAll(fields);
        }

        int identifierMaxLength = getIdentifierMaxLength();

        // Strict comparison: a name exactly at the limit still counts as too long.
        boolean smallEnough = shortNameLength(parts) < identifierMaxLength;

        //offset the number of the part that needs to be ignored
        int offset = !Strings.isNullOrEmpty(prefix) ? 1 : 0;
        if (indexRemovedPart != -1) {
            offset++;
        }

        int acronymLength = 1;
        if (!smallEnough) {
            acronymLength = getAcronymLength(parts, offset);
        }

        boolean unique = false;

        // Shortens parts one by one, left to right, until the name fits. Any shortening makes
        // uniqueness necessary. Example with a limit of 30: "FK", "SHOP", "ORDER_LINE", "ON",
        // "CUSTOMER" is 30 long. The acronym length comes out as 4, "ORDER_LINE" becomes
        // "ORDELINE", and the result is "FK_SHOP_ORDELINE_ON_CUSTOMER" (28 characters).
        while (!smallEnough && offset < parts.size()) {
            String part = parts.get(offset);
            String acronym = getAcronym(part, acronymLength);
            parts.set(offset, acronym);

            smallEnough = shortNameLength(parts) < identifierMaxLength;

            offset++;
            unique = true;
        }

        StringBuilder shortName = new StringBuilder(Joiner.on("_").skipNulls().join(parts));

        // If acronyms were not enough, the joined name is cut to the limit.
        if (shortName.length() >= identifierMaxLength) {
            shortName.delete(identifierMaxLength, shortName.length());
        }

        if (unique) {
            makeUnique(shortName, alter);
        }

        return shortName.toString();
    }

    private void makeUnique(StringBuilder shortName, boolean alter) {
        // Tries the name, then the name plus 1, 2, ... until constraintExists says it is free.
        // When the counter would push past the limit, the base is cut so the counter fits. With
        // the base constraintExists this leaves the name unchanged.
        Integer counter = 0;
        String currentName = shortName.toString();
        while (constraintExists(currentName, alter)) {
            counter++;
            int identifierMaxLength = getIdentifierMaxLength();
            int counterLength = counter.toString().length();
            if (shortName.length() + counterLength > identifierMaxLength) {
                currentName = shortName.substring(0, identifierMaxLength - counterLength) + counter;
            } else {
                currentName = shortName.toString() + counter;
            }
        }
        shortName.replace(0, shortName.length(), currentName);
    }

    private int shortNameLength(List<String> parts) {
        // Sums the part lengths plus one underscore between each pair. Example: ["FK", "T"] gives
        // 4.
        int length = 0;
        for (String part : parts) {
            length += part.length() + 1;
        }
        return length - 1;
    }

    /**
     * Determines a minimum length of the acronym
     *
     * @param parts  concatenated name
     * @param offset number of leading parts that are kept as they are
     * @return length of the acronym
     */
    private int getAcronymLength(List<String> parts, int offset) {
        // Returns the largest per-word acronym length that keeps the estimated total below the
        // limit. The estimate is the kept leading parts with separators (l), plus each remaining
        // word times the length (d words), plus the separators between remaining parts (s).
        if (parts.size() <= offset) {
            return 1;
        }

        //prefix and separators length
        int l = 0;
        for (int i = 0; i < offset; i++) {
            String part = parts.get(i);
            l += part.length();
            l++;
        }

        //the number of words that will be used to form the acronym
        int d = 0;
        for (int i = offset; i < parts.size(); i++) {
            String part = parts.get(i);
            if (isNotBlank(part)) {
                // Each underscore-separated word of a part is counted, because getAcronym shortens
                // every word on its own.
                d += part.split("_").length;
            }
        }

        int length = 1;

        //underscores between the remaining parts
        int s = parts.size() - offset - 1;
        //total length of the name
        int r = l + d * length + s;

        while (r < getIdentifierMaxLength()) {
            length++;
            r = l + d * length + s;
        }

        return length - 1;
    }

    /**
     * Returns max identifier length
     *
     * @return identifier max length
     */
    protected int getIdentifierMaxLength() {
        // A value of -1 means no limit, so indexName, uniqueIndexName and foreignKeyConstraintName
        // build full names without getShortName.
        return -1;
    }

    protected boolean constraintExists(String cName, boolean alter) {
        // The base class tracks no names, so makeUnique never adds a counter.
        return false;
    }

    protected ColumnDropInfo createColumnInfo(String columnName, ResultSet rs) {
        ColumnDropInfo ci = new ColumnDropInfo();

        ci.columnName = columnName;

        try {
            // Lower-cases the type and adds size and decimal digits when the size is positive and
            // the type takes parameters. Example: numeric with size 19 and digits 2 gives
            // "numeric(19, 2)"; varchar with 255 gives "varchar(255)".
            String typeName = rs.getString("TYPE_NAME").toLowerCase();
            ci.columnType = typeName;

            int columnSize = rs.getInt("COLUMN_SIZE");

            if (columnSize > 0
                    && !getNoParameterTypes().contains(typeName)) {
                int decimalDigits = rs.getInt("DECIMAL_DIGITS");
                ci.columnType += "(" + columnSize;
                if (decimalDigits != 0) {
                    ci.columnType += ", " + decimalDigits;
                }
                ci.columnType += ")";
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Exception when get column info", ex);
        }
        return ci;
    }

    public String wrapTableInQuotesIfNeeded(String tableName) {
        // Blank or already quoted names (double quote or backtick) are returned as given. Reserved
        // words and dialect keywords are wrapped in double quotes. Other table names keep their
        // case.
        if (StringUtils.isBlank(tableName)
                || StringUtils.contains(tableName, "\"")
                || StringUtils.contains(tableName, "`")) {
            return tableName;
        }
        if (ColumnNames.isReservedWord(tableName)
                || getDbDialect().isKeyword(tableName)) {
            return getWrapQuote(false) + tableName + getWrapQuote(false);
        } else {
            return tableName;
        }
    }

    public String wrapColumnInQuotesIfNeeded(String columnName) {
        if (StringUtils.isBlank(columnName)
                || StringUtils.contains(columnName, "\"")
                || StringUtils.contains(columnName, "`")) {
            return columnName;
        }
        // Unlike the table version, non-keyword column names are upper-cased, e.g. "price" gives
        // "PRICE".
        if (ColumnNames.isReservedWord(columnName)
                || getDbDialect().isKeyword(columnName)) {
            return getWrapQuote(false) + columnName + getWrapQuote(false);
        } else {
            return columnName.toUpperCase();
        }
    }

    @Override
    public String getWrapQuote(boolean escaped) {
        // The escaped form is a backslash followed by a double quote.
        return escaped ? "\\\"" : "\"";
    }

    public String getDefaultEnumColumnLength() {
        // The value comes from the project's settings through SettingsFlags.
        return SettingsFlags.getColumnLengthOfEnums(project);
    }

    /**
     * Rethrows the given exception without wrapping it, even if it is checked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so a checked exception is thrown
        // without being declared. The RuntimeException return type lets callers write "throw
        // rethrowUnchecked(ex)", so the compiler sees the branch end, though this method never
        // returns.
        throw (T) thrown;
    }
}
