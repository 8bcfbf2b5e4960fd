package com.telsaria.studio.backend.editor.ddl;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.schema.AttributeTypes;
import com.telsaria.studio.backend.schema.EntityDdlUtils;
import com.telsaria.studio.backend.schema.IdType;
import com.telsaria.studio.backend.ed.type.CustomSqlType;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.backend.settings.EnumSettingsUtils;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.backend.source.parser.DbManager;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.event.NotificationEvent;
import com.telsaria.studio.common.functionality.DdlOptions;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeHolder;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DeletePolicy;
import com.telsaria.studio.common.model.EnumItem;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.EnumValueKind;
import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.JoinTableInfo;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.TypeNames;
import com.telsaria.studio.common.model.definition.ColumnDefaults;
import com.telsaria.studio.common.model.definition.JoinTableDefinition;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.BaseProjectEntity;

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

import lombok.SneakyThrows;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Strings.isNullOrEmpty;
import static org.apache.commons.lang.StringUtils.defaultString;
import static org.apache.commons.lang.StringUtils.endsWithIgnoreCase;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.startsWithIgnoreCase;

/**
 * Abstract ddl generator
 */
@SuppressWarnings("ConstantConditions")
public abstract class AbstractDdlGenerator implements DdlGenerator {

    /**
     * The logger is bound to this class name, so messages from subclasses are logged under it as
     * well.
     */
    protected Logger log = LoggerFactory.getLogger(AbstractDdlGenerator.class);

    /**
     * Block markers are formatted with the upper-cased table name, for example "-- begin
     * SALES_ORDER". `indexOfEx` matches them only when followed by a newline, space, carriage
     * return or the end of the text.
     */
    protected static final String TABLE_BLOCK_BEGIN = "-- begin %s";
    protected static final String TABLE_BLOCK_END = "-- end %s";

    protected static final String ID = "id";

    /**
     * Prefix of every generated index name. `checkNotSystemIndex` offers a database index for
     * dropping only when its name starts with this prefix plus the project namespace.
     */
    protected static final String INDEX_PREFIX = "IDX_";

    /**
     * Matches a trailing "__U" or "__u" followed by at least five digits. `getUnusedPostfix`
     * produces exactly this shape, so `getOriginalNameForUnusedCase` can strip it again:
     * "CODE__U12345" gives "CODE".
     */
    protected static Pattern UNUSED_NAME_PATTERN = Pattern.compile("__[Uu]\\d{5}\\d*$");

    /**
     * Returned by `getMaxVarcharLength` in this class. `lengthChanged` uses it as the model length
     * of a string attribute that declares no length.
     */
    protected static final Integer MAX_VARCHAR_LENGTH = Integer.MAX_VALUE;

    /**
     * Default date prefix format for update script names: two digits each for year, month and day.
     * `getUpdateScriptDatePrefix` switches to a minute-precision format on a project setting.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyMMdd");

    protected Project project;

    /**
     * Supplies the JDBC connections used by `generateUpdates` and by the unique-unused-name
     * helpers.
     */
    protected DbSchemaManager dbManager;

    /**
     * Resolves embedded columns, column attributes and source constants for the entities being
     * processed.
     */
    protected EntityDdlUtils entityDesignHelper;

    protected DbManager javaParser;

    protected DdlContext ddlLoader;

    protected ProjectDbProperties projectStudioSettings;

    /**
     * Receives the WARNING notifications published when a column becomes mandatory and no usable
     * default exists.
     */
    protected EventBus eventEngine;

    /**
     * Formats the text of those warning notifications from message keys.
     */
    protected LocalizationManager messages;

    /**
     * Checked for the "oneToOneIndex" flag, which decides whether owning one-to-one references get
     * a foreign-key index.
     */
    protected DdlOptions functionalityManager;


    protected AbstractDdlGenerator(Project project,
                                   DbSchemaManager dbManager,
                                   EntityDdlUtils entityDesignHelper,
                                   DbManager javaParser,
                                   DdlContext ddlLoader,
                                   ProjectDbProperties projectStudioSettings,
                                   EventBus eventEngine,
                                   LocalizationManager messages,
                                   DdlOptions functionalityManager) {
        // Stores each collaborator as given, with no null checks; methods that use a collaborator
        // fail later if it was null.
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
     * Replace delimiter from '^' to ';'
     * And '^^' to '^'
     */
    protected String replaceDelimiter(String ddl) {
        // A '^' counts as a terminator only when a non-'^' character comes before it and a non-'^'
        // character or the end of the text comes after it. Doubled "^^" is collapsed only
        // afterwards, so the '^' it leaves is not itself turned into ';'. Example: "a ^\nb ^^x"
        // becomes "a ;\nb ^x".
        ddl = ddl.replaceAll("([^\\^])\\^([^\\^]|\\z)", "$1;$2");
        return ddl.replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    protected String postProcessDdlWithoutReplaceDelimiter(String ddl) {
        // Null or empty input is returned unchanged, so callers can pass an empty builder's text.
        if (Strings.isNullOrEmpty(ddl))
            return ddl;

        StringBuilder sb = new StringBuilder(ddl);

        // Scans every "\n\n" pair. A pair that directly precedes a "-- begin " marker is kept,
        // leaving one blank line between table blocks. Any other pair loses one newline, and the
        // search restarts at the same spot so longer runs shrink step by step. Example: "a\n\n\nb"
        // becomes "a\nb", while "x\n\n\n-- begin T" becomes "x\n\n-- begin T".
        int prevI = sb.indexOf("\n\n");

        // Formatting with an empty table name leaves the generic prefix "-- begin " (with its
        // trailing space), which matches the start of any table block.
        String tableBlockBegin = String.format(TABLE_BLOCK_BEGIN, "");

        while (prevI != -1) {
            if (prevI != sb.indexOf(tableBlockBegin, prevI) - 2) {
                sb.deleteCharAt(prevI);
                prevI = sb.indexOf("\n\n", prevI);
            } else {
                prevI = sb.indexOf("\n\n", prevI + 1);
            }
        }

        // Tests the original text, not the builder. A single leading newline survives the loop,
        // and this removes it, so the result never starts with an empty line.
        if (ddl.startsWith("\n", 0))
            sb.deleteCharAt(0);

        sb.trimToSize();
        return sb.toString();
    }

    protected String postProcessDdl(String ddl) {
        // Blank lines are collapsed first, while statements still end in '^', and only then are
        // delimiters converted to ';'.
        return replaceDelimiter(postProcessDdlWithoutReplaceDelimiter(ddl));
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public String generateBaseInitDdl(AppModule baseProject) {
        // Returns null, instead of an empty script, when the module does not belong to this
        // project.
        if (!project.containsModule(baseProject)) return null;

        StringBuilder sb = new StringBuilder();
        String ddl;
        // Only the module's entities of the project's main data store are considered. The cast
        // below assumes every element is a `BaseProjectEntity`; any other element fails with
        // `ClassCastException`.
        Collection<? extends ClassDescriptor> baseEntities = baseProject.getEntitiesByDataStore(project.getMainDataStore().getName());
        for (BaseProjectEntity entity : (Collection<BaseProjectEntity>) baseEntities) {
            // A table is created only for persistent, non-embeddable entities that have a table
            // name and are marked for DDL generation rather than mapped to a database view.
            if ((entity.isPersistentEntity()) && (!entity.isEmbeddable()) && (!isNullOrEmpty(entity.getTable()))
                    && entity.isGenerateDdlAndNotDbView()) {
                ddl = generateTable(entity);
                addTableBlock(sb, entity.getTable(), ddl);
            }
        }
        // Join tables are collected from the module's entities only. Afterwards, alter blocks add
        // the columns that single-table children contribute to base-project root tables. Unlike
        // `generateInitDdl`, the result is not post-processed.
        generateJoinTables(sb, getJoinTables(baseEntities));
        generateUpdatesForModifyingBaseEntities(baseEntities, sb, true);
        return sb.toString();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public String generateInitDdl() {
        // Builds the full init script in three passes: entity tables, many-to-many join tables,
        // then add-column blocks for base-project roots extended by single-table children.
        // `addTableBlock` replaces a block whose table name is already present, so a later pass
        // writing to the same table overwrites the earlier block's content.
        StringBuilder sb = new StringBuilder();

        String ddl;
        for (ClassDescriptor entity : project.getDataStoreEntities(project.getMainDataStore())) {
            if ((entity.isPersistentEntity()) && (!entity.isEmbeddable()) && (!isNullOrEmpty(entity.getTable()))
                    && entity.isGenerateDdlAndNotDbView()) {
                ddl = generateTable(entity);
                addTableBlock(sb, entity.getTable(), ddl);
            }
        }
        generateJoinTables(sb, getJoinTables());
        generateUpdatesForModifyingBaseEntities(project.getDataStoreEntities(project.getMainDataStore()), sb, true);
        // Blank lines are tidied but the '^' delimiters are kept, so the result can still be fed
        // to `postProcessDdl` or `replaceDelimiter`.
        return postProcessDdlWithoutReplaceDelimiter(sb.toString());
    }

    private void generateJoinTables(StringBuilder sb, Map<String, JoinTableInfo> joinTablesMap) {
        // Skips the join table when the owning entity or the referenced entity is not
        // DDL-generated, or when the attribute type is not an entity descriptor. Each remaining
        // join table gets its own block named after the join table.
        for (JoinTableInfo joinTableInfo : joinTablesMap.values()) {
            ClassDescriptor entity = joinTableInfo.getEntity();
            Attribute attribute = joinTableInfo.getAttribute();

            String table = attribute.getJoinTable().getName();

            AttributeType attrType = attribute.getType();
            if (!entity.isGenerateDdlAndNotDbView() || !(attrType instanceof ClassDescriptor)
                    || !((ClassDescriptor) attrType).isGenerateDdlAndNotDbView()) {
                continue;
            }

            String ddl = generateJoinTable(entity, attribute);
            addTableBlock(sb, table, ddl);
        }
    }

    private void generateUpdatesForModifyingBaseEntities(Collection<? extends ClassDescriptor> baseEntities,
                                                         StringBuilder sb, boolean initDb) {
        // For each entity that inherits a root table from a base project without having its own
        // table, writes one block under the root's table name. With `initDb` the block holds
        // add-column statements; otherwise it holds constraints and indexes. Because
        // `addTableBlock` replaces an existing block with the same name, a root reached through
        // several children ends up as a single block.
        Set<ClassDescriptor> alreadyGeneratedEntities = new HashSet<>();
        for (ClassDescriptor entity : baseEntities) {
            ClassDescriptor rootBaseEntity = getRootBaseEntity(entity);
            if ((rootBaseEntity != null) && (!alreadyGeneratedEntities.contains(entity))) {
                List<ClassDescriptor> childEntities = getChildEntitiesHierarchyWithSingleTableStrategy(rootBaseEntity,
                        true);

                String ddl = initDb ? generateInitAlterRootBaseEntity(rootBaseEntity, childEntities) :
                        generateInitConstraintsForRootBaseEntity(rootBaseEntity, childEntities, false);

                addTableBlock(sb, rootBaseEntity.getTable(), ddl);
                alreadyGeneratedEntities.add(rootBaseEntity);
            }
        }
    }

    @Override
    public String generatePrimaryKeyConstraint(ClassDescriptor entity, boolean withFk) {
        // The constraint covers only the id attribute's single column, as mapped by the entity.
        // Example: table SALES_ORDER with column ID gives "alter table SALES_ORDER add constraint
        // PK_SALES_ORDER primary key (ID) ^".
        Attribute idAttribute = EntityDdlUtils.requireIdAttribute(entity);
        Assert.notNull(idAttribute, "Id attribute not found. Entity: " + entity.getFqn());

        String column = entity.getAttributeColumn(idAttribute);

        return generatePrimaryKeyConstraint(entity.getTable(), Collections.singletonList(column)).getSql();
    }

    @Override
    public DdlStatement generatePrimaryKeyConstraint(String table, Collection<String> columns) {
        // Columns are joined in iteration order. The constraint name is "PK_" plus the table name
        // and is not shortened by `getShortName`, even when a dialect limits identifier length.
        String fields = Joiner.on(", ").join(columns);

        return new DdlStatement(DropAction.CREATE,
                String.format("alter table %1$s add constraint PK_%1$s primary key (%2$s) ^", table, fields));
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public String generateBaseInitConstraint(AppModule baseProject) {
        // Returns null when the module is not part of the project. The entity filter differs from
        // the table pass: it excludes mapped superclasses instead of requiring persistence, and
        // the DDL-generation check happens inside `generateEntityInitConstraints`.
        if (!project.containsModule(baseProject)) return null;

        StringBuilder sb = new StringBuilder();
        String ddl;
        Collection<? extends ClassDescriptor> baseEntities = baseProject.getEntitiesByDataStore(
                project.getMainDataStore().getName());
        for (BaseProjectEntity entity : (Collection<BaseProjectEntity>) baseEntities) {
            if ((!entity.isMappedSuperclass()) && (!entity.isEmbeddable()) && (!isNullOrEmpty(entity.getTable()))) {
                ddl = generateEntityInitConstraints(entity, false);
                if (!ddl.isEmpty()) {
                    addTableBlock(sb, entity.getTable(), ddl);
                }
            }
        }
        generateJoinTableConstraints(sb, getJoinTables(baseEntities));
        generateUpdatesForModifyingBaseEntities(baseEntities, sb, false);
        // Runs after every constraint and index name has been generated, so a subclass that
        // records names through `addExistingConstraint` can reset its record before the next run.
        // In this class the hook does nothing.
        clearExistingConstraints();
        return sb.toString();
    }

    @Override
    public String generateInitConstraints() {
        StringBuilder sb = new StringBuilder();

        String ddl;
        for (ClassDescriptor entity : project.getDataStoreEntities(project.getMainDataStore())) {
            if ((!entity.isMappedSuperclass()) && (!entity.isEmbeddable()) && (!isNullOrEmpty(entity.getTable()))) {
                // Constraints are generated without checking existing names (`checkFkNameExist` is
                // false). An entity whose result is empty gets no block at all.
                ddl = generateEntityInitConstraints(entity, false);
                if (!ddl.isEmpty()) {
                    addTableBlock(sb, entity.getTable(), ddl);
                }
            }
        }

        generateJoinTableConstraints(sb, getJoinTables());
        generateUpdatesForModifyingBaseEntities(project.getDataStoreEntities(project.getMainDataStore()), sb, false);
        clearExistingConstraints();
        return postProcessDdlWithoutReplaceDelimiter(sb.toString());
    }

    private void generateJoinTableConstraints(StringBuilder sb, Map<String, JoinTableInfo> joinTablesMap) {
        // `generateJoinTableConstraints` returns null when either side is not DDL-generated. Such
        // join tables are skipped, so no empty block is written.
        for (JoinTableInfo joinTableInfo : joinTablesMap.values()) {
            ClassDescriptor entity = joinTableInfo.getEntity();
            Attribute attribute = joinTableInfo.getAttribute();

            String table = attribute.getJoinTable().getName();
            String ddl = generateJoinTableConstraints(entity, attribute, false);
            if (!Strings.isNullOrEmpty(ddl)) {
                addTableBlock(sb, table, ddl);
            }
        }
    }

    protected String generateEntityInitConstraints(ClassDescriptor entity, boolean checkFkNameExist) {
        // Both parts of the condition come down to the entity not being marked for DDL generation,
        // so such entities return an empty string, which callers treat as "no block".
        if ((!entity.isGenerateDdlAndNotDbView()) && ((!(entity instanceof BaseProjectEntity)) ||
                (!entity.isGenerateDdlAndNotDbView()))) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();

        // Statement order within the block is foreign keys, then unique indexes, then foreign-key
        // and annotation indexes, one statement per line.
        List<DdlStatement> constraints = generateConstraints(entity, checkFkNameExist);
        for (DdlStatement statement : constraints) {
            buffer.append(statement.getSql()).append('\n');
        }

        List<DdlStatement> uniqueIndexes = generateUniqueIndexes(entity);
        for (DdlStatement uniqueIndex : uniqueIndexes) {
            buffer.append(uniqueIndex.getSql()).append('\n');
        }

        Collection<String> indexes = generateIndexes(entity);
        for (String index : indexes) {
            buffer.append(index).append('\n');
        }

        return buffer.toString();
    }

    @Override
    public List<DdlStatement> generateUniqueIndexes(ClassDescriptor entity) {
        List<DdlStatement> ddl = new ArrayList<>();
        // Init mode (`initDb` true), so no metadata or schema is needed and nothing is compared
        // with or dropped from the database; every unique index of the model is emitted as a
        // CREATE.
        generateUpdateIndex(entity, null, null, ddl, true, true);
        return ddl;
    }

    @Override
    public String generateTable(ClassDescriptor entity) {
        // The table builder receives this generator, so the dialect overrides here decide the
        // column types and parameters it uses.
        return new TableDdlBuilder(entity, this).build();
    }

    @Nullable
    protected BaseProjectEntity getRootBaseEntity(ClassDescriptor entity) {
        // Returns null when the entity has its own table or no parent; only table-less entities
        // can extend a root table. Otherwise it climbs to the first ancestor with a non-blank
        // table.
        ClassDescriptor topParent = entity.getParent();
        if (!isNullOrEmpty(entity.getTable()) || (topParent == null)) {
            return null;
        }
        while ((topParent != null) && (StringUtils.isBlank(topParent.getTable()))) {
            topParent = topParent.getParent();
        }
        // The ancestor that owns the table must come from a base project, otherwise there is
        // nothing to alter.
        if (!(topParent instanceof BaseProjectEntity)) {
            return null;
        }
        // A base-project entity extending a root from the same base project is left alone, since
        // that project's own scripts already cover the root. Only roots from a different base
        // project, or any base root for a project entity, are returned.
        if (entity instanceof BaseProjectEntity) {
            return (Objects.equals(((BaseProjectEntity) entity).getBaseProjectId(),
                    ((BaseProjectEntity) topParent).getBaseProjectId())) ? null :
                    (BaseProjectEntity) topParent;
        }

        return (BaseProjectEntity) topParent;
    }

    /**
     * To get child entities for base
     */
    protected List<ClassDescriptor> getChildEntitiesHierarchyWithSingleTableStrategy(ClassDescriptor baseEntity,
                                                                                     boolean includeRoot) {
        // Candidates must have a parent and either declare SINGLE_TABLE themselves or, with
        // `includeRoot`, resolve to SINGLE_TABLE through `EntityDdlUtils`. A candidate is taken
        // when it is a direct child by FQN or, for a base-project root, any descendant. Mapped
        // superclasses without sub-entities are skipped. Each match is followed at once by its own
        // descendants (recursion with `includeRoot` true), giving a depth-first list. The
        // `contains` check only stops re-adding the entity itself at this level.
        List<ClassDescriptor> result = new ArrayList<>();
        for (ClassDescriptor entity : project.getDataStoreEntities(project.getMainDataStore())) {
            if (((entity.getInheritanceType() == InheritanceType.SINGLE_TABLE)
                    || (includeRoot && EntityDdlUtils.getInheritanceStrategy(entity) == InheritanceType.SINGLE_TABLE))
                    && (entity.getParent() != null)) {
                if ((Objects.equals(baseEntity.getFqn(), entity.getParent().getFqn())
                        || ((baseEntity instanceof BaseProjectEntity)
                        && entity.hasAncestor(baseEntity))) &&
                        (!(entity.isMappedSuperclass() && !EntityDdlUtils.hasSubEntity(entity, project)))
                        && !result.contains(entity)) {
                    result.add(entity);
                    result.addAll(getChildEntitiesHierarchyWithSingleTableStrategy(entity, true));
                }
            }
        }
        return result;
    }

    protected String generateInitAlterRootBaseEntity(ClassDescriptor baseEntity,
                                                     List<ClassDescriptor> childEntities) {
        // Gathers, for each child that is in the main data store, add-column statements against
        // the root's table, so the child's fields get columns in the shared single table.
        StringBuilder buffer = new StringBuilder();

        List<ClassDescriptor> entityChilds = new ArrayList<>();

        for (ClassDescriptor entityChild : childEntities) {
            Collection<? extends ClassDescriptor> entities = project.getDataStoreEntities(project.getMainDataStore());
            if (!entities.contains(entityChild)) {
                continue;
            }
            entityChilds.add(entityChild);

            for (Attribute attr : entityChild.getAttributes()) {
                // Skips attributes without a column and embedded ones. Embedded fields are added
                // below from the flattened column map, keyed by their final column names.
                if (isNullOrEmpty(attr.getColumn()) || attr.isEmbedded())
                    continue;

                if (isPersistent(attr)) {
                    buffer.append(generateAddColumn(baseEntity, attr)).append("\n");
                }
            }

            Map<String, Attribute> embeddedColumns = entityDesignHelper.getEmbeddedColumns(entityChild);
            for (Map.Entry<String, Attribute> entry : embeddedColumns.entrySet()) {
                buffer.append(generateAddColumn(baseEntity, entry.getValue(), entry.getKey())).append("\n");
            }
        }

        // The discriminator column is added only when `VersionUtils` reports the base projects
        // group as past the threshold it checks, at least one child was taken, and the root maps
        // to a standalone table. The column is always named DTYPE here, whatever name
        // `discriminatorAttribute` computes.
        if (VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup())) {
            if (!entityChilds.isEmpty() && EntityDdlUtils.isStandaloneTable(baseEntity, project)) {
                buffer.append(generateAddColumn(baseEntity, discriminatorAttribute(baseEntity), "DTYPE"))
                        .append("\n");

                if (!entityChilds.isEmpty()) {
                    String discriminatorForExistingRows;
                    // Rows already in the root table get a DTYPE value where it is null. A child
                    // marked as replacing its parent supplies the value, otherwise the root does;
                    // in each case the discriminator is used if set, else the entity name.
                    // Example: a root without a discriminator named "app_User" gives "update T set
                    // DTYPE = 'app_User' where DTYPE is null ^".
                    ClassDescriptor replaceParent = getReplacedEntity(entityChilds);

                    if (replaceParent != null) {
                        discriminatorForExistingRows = StringUtils.isNotBlank(replaceParent.getDiscriminator())
                                ? replaceParent.getDiscriminator() : replaceParent.getName();
                    } else {
                        discriminatorForExistingRows = StringUtils.isNotBlank(baseEntity.getDiscriminator())
                                ? baseEntity.getDiscriminator() : baseEntity.getName();
                    }

                    buffer.append(generateUpdateScript(baseEntity.getTable(),
                            "DTYPE", "'" + discriminatorForExistingRows + "'", true));
                    buffer.append("\n");
                }
            }
        }

        // Drops the newline after the last statement. "^^" is then collapsed to "^", so a
        // statement that already ended in '^' before a terminator was appended keeps a single one.
        if (buffer.length() > 0)
            buffer.deleteCharAt(buffer.length() - 1);

        return buffer.toString().replace("^^", "^");
    }

    @Nullable
    protected ClassDescriptor getReplacedEntity(Collection<ClassDescriptor> entityChilds) {
        // Picks the first child in list order that replaces its parent, or null when none does.
        return entityChilds.stream()
                .filter(ClassDescriptor::isReplaceParent)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties sourceDbProperties) {
        // This base implementation produces no import script. Callers must handle null.
        return null;
    }

    protected String generateInitConstraintsForRootBaseEntity(ClassDescriptor baseEntity,
                                                              List<ClassDescriptor> childEntities,
                                                              boolean checkFkNameExist) {
        StringBuilder buffer = new StringBuilder();

        // For each child in the main data store, emits a foreign key on the root table for every
        // single-valued reference or embedded attribute, immediately followed by its foreign-key
        // index. No index is written when no constraint was produced.
        Collection<? extends ClassDescriptor> entities = project.getDataStoreEntities(project.getMainDataStore());

        for (ClassDescriptor entityChild : childEntities) {
            if (entities.contains(entityChild)) {
                for (Attribute attr : entityChild.getAttributes()) {
                    if (isPersistenceClass(attr) || attr.isEmbedded()) {
                        DdlStatement ddlStatement = generateForeignKeyConstraint(baseEntity, attr, null,
                                checkFkNameExist);
                        if (ddlStatement != null) {
                            buffer.append(ddlStatement.getSql()).append("\n");

                            String indexDdl = generateIndex(baseEntity, attr, null);
                            if (isNotBlank(indexDdl)) {
                                buffer.append(indexDdl).append("\n");
                            }
                        }
                    }
                }
            }
        }

        List<DdlStatement> ddlUniqueIndexes = new ArrayList<>();

        // Adds both annotation (non-unique) and unique indexes of the root in init mode. For a
        // base-project root, `getAnnotationIndexes` returns nothing, and `getUniqueIndexes` takes
        // attributes only from children that are not base-project entities.
        generateUpdateIndex(baseEntity, null, null, ddlUniqueIndexes, true, false);
        generateUpdateIndex(baseEntity, null, null, ddlUniqueIndexes, true, true);

        for (DdlStatement ddl : ddlUniqueIndexes) {
            buffer.append(ddl.getSql());
            buffer.append("\n");
        }

        // Removes the final newline and anything after it, so the block does not end with an empty
        // line.
        int index = buffer.lastIndexOf("\n");
        if (index != -1)
            buffer.replace(index, buffer.length(), "");

        return buffer.toString();
    }

    public String getPrimaryKeyColumn(ClassDescriptor entity) {
        // Three cases. In joined inheritance, on either the parent's or the entity's side, the
        // entity's own primary-key join column wins when set. With a parent that names a
        // primary-key join column and a single-table entity, the parent's name is used. Otherwise
        // the id attribute's mapped column is used, and `requireIdAttribute` handles a missing id.
        ClassDescriptor parentEntity = EntityDdlUtils.getPersistentParent(entity);

        String column;
        if ((parentEntity != null)
                && ((EntityDdlUtils.getInheritanceStrategy(parentEntity) == InheritanceType.JOINED)
                || (EntityDdlUtils.getInheritanceStrategy(entity) == InheritanceType.JOINED))
                && !isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {

            column = entity.getPrimaryKeyJoinColumnName();
        } else if (((parentEntity != null)
                && !isNullOrEmpty(parentEntity.getPrimaryKeyJoinColumnName()))
                && (EntityDdlUtils.getInheritanceStrategy(entity) == InheritanceType.SINGLE_TABLE)) {

            column = parentEntity.getPrimaryKeyJoinColumnName();
        } else {
            Attribute idAttribute = EntityDdlUtils.requireIdAttribute(entity);
            column = entity.getAttributeColumn(idAttribute);
        }

        return column;
    }

    @Override
    public Map<String, String> generateUpdates() {
        Map<String, String> resultScripts = new LinkedHashMap<>();

        // The connection is opened per call and closed by try-with-resources. `SQLException` is
        // wrapped unchecked, so callers get no partial map. The `LinkedHashMap` keeps the script
        // order produced by `DdlScriptGenerator`.
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            long start = System.currentTimeMillis();
            resultScripts.putAll(generateTableUpdates(metaData));
            log.debug("[perf] Generate update scripts took " + (System.currentTimeMillis() - start) + " ms");
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }

        return resultScripts;
    }

    protected Map<String, String> generateTableUpdates(DatabaseMetaData metaData) {
        // `DdlScriptGenerator` receives this generator and calls back into its comparison and
        // statement methods; its scripts are returned as they are.
        DdlScriptGenerator ddlScriptGenerator = new DdlScriptGenerator(metaData, this);
        ddlScriptGenerator.generate();
        return ddlScriptGenerator.getScripts();
    }

    protected String getTableNamePattern() {
        // Builds a JDBC LIKE pattern: the formatted namespace, a backslash-escaped underscore (so
        // '_' matches literally rather than any character), then '%' for any remaining text.
        return DbSchemaManager.formatName(project, project.getNamespace()) + "\\_%";
    }

    protected void updateTableBlock(final StringBuilder sb, String table, String content) {
        // Without an existing block this behaves like `addTableBlock`.
        BlockLocation location = getLocationIn(sb, table);
        if (location == BlockLocation.NONE) {
            addTableBlock(sb, table, content);
            return;
        }
        //Preserve at least one line break(\n) if block body is not empty and next character after block body is not a
        //line break.
        if (location.getContentEnd() + 1 < sb.length()) {
            // The content range ends right before the "-- end" marker. When the character there is
            // not a line break, a newline is inserted first; it sits after the replaced range, so
            // the replace indices stay valid. Example: "-- begin X\nold\n-- end X" with content
            // "new" becomes "-- begin X\nnew\n-- end X".
            char nextChar = sb.charAt(location.getContentEnd());
            if (nextChar != '\r' && nextChar != '\n') {
                sb.insert(location.getContentEnd(), '\n');
            }
        }

        sb.replace(location.getContentStart(), location.getContentEnd(), content);
    }

    protected void addTableBlock(final StringBuilder sb, String table, String content) {
        // Null or empty content writes nothing, so no empty blocks appear.
        if (Strings.isNullOrEmpty(content))
            return;

        // Table names are upper-cased before building markers, so "sales_order" and "SALES_ORDER"
        // address the same block.
        table = table.toUpperCase();

        BlockLocation location = getLocationIn(sb, table);
        // An existing block for the table has its content replaced rather than getting a
        // duplicate.
        if (location != BlockLocation.NONE) {
            updateTableBlock(sb, table, content);
            return;
        }

        // A new block is appended at the end as three parts, each ending in a newline: begin
        // marker, content, end marker.
        sb.append(String.format(TABLE_BLOCK_BEGIN, table)).append('\n');
        sb.append(content).append('\n');
        sb.append(String.format(TABLE_BLOCK_END, table)).append('\n');
    }

    protected void deleteTableBlock(StringBuilder sb, String table) {
        // Removes the whole block, markers included, from `blockStart` to `blockEnd`; a missing
        // block leaves the builder unchanged.
        table = table.toUpperCase();
        BlockLocation location = getLocationIn(sb, table);
        if (location != BlockLocation.NONE) {
            sb.replace(location.getBlockStart(), location.getBlockEnd(), "");
        }
    }

    protected boolean containsTableBlock(final StringBuilder sb, String table) {
        // Uses the same marker search as the other block methods, so a begin marker with no
        // matching end counts as absent.
        table = table.toUpperCase();
        return getLocationIn(sb, table) != BlockLocation.NONE;
    }

    protected BlockLocation getLocationIn(StringBuilder sb, String table) {
        table = table.toUpperCase();

        String beginString = String.format(TABLE_BLOCK_BEGIN, table);
        // The end marker is searched only after the begin marker, so an end marker earlier in the
        // text for the same table is ignored.
        int beginIndex = indexOfEx(sb, beginString, 0);
        if (beginIndex == -1) {
            return BlockLocation.NONE;
        }

        String endString = String.format(TABLE_BLOCK_END, table);
        int endIndex = indexOfEx(sb, endString, beginIndex);
        if (endIndex == -1) {
            // For an unclosed block, logs the character offset of the begin marker and reports
            // NONE, so `addTableBlock` then appends a fresh block.
            log.warn("Database init script has unclosed table block. Block starts in line: " + beginIndex);
            return BlockLocation.NONE;
        }

        // `blockEnd` starts right after the end marker text. The loop steps it back only while the
        // character before it is whitespace, which a marker ending in a table-name character does
        // not produce.
        int blockEnd = endIndex + endString.length();
        int sbLength = sb.length();
        while (blockEnd < sbLength && Character.isWhitespace(sb.charAt(blockEnd - 1))) {
            blockEnd--;
        }

        // Skips the begin marker and the one character after it, then any further spaces or line
        // breaks, so the content starts at its first visible character.
        int contentStart = beginIndex + beginString.length() + 1;
        //Skip line breaks and space characters at the beginning of the block
        while (Character.isSpaceChar(sb.charAt(contentStart)) || Character.isWhitespace(sb.charAt(contentStart))) {
            contentStart++;
        }

        // `contentEnd` lands on the start of the end marker and steps back only over space
        // characters, not line breaks. The newline before the end marker therefore stays inside
        // the content range.
        int contentEnd = blockEnd - endString.length();
        //Skip space characters at the end of the block
        while (Character.isSpaceChar(sb.charAt(contentEnd))) {
            contentEnd--;
        }

        // Throws when the computed ranges are inverted, so malformed blocks are reported instead
        // of being silently rewritten.
        if (blockEnd < beginIndex || contentEnd < contentStart) {
            throw new IllegalArgumentException(
                    "Cannot parse DDL script.\n" +
                            "A table block must be of the following form:\n" +
                            "-- begin {TABLE_NAME}\n" +
                            "{CONTENT}\n" +
                            "-- end {TABLE_NAME}\n" +
                            "Please check your 'Init tables' and 'Init constraints' scripts"
            );
        }

        return new BlockLocation(beginIndex, blockEnd, contentStart, contentEnd);
    }

    private int indexOfEx(StringBuilder stringBuilder, String search, int start) {
        //While builder.indexOf in case of empty builder will return 0, the indexOf in case of init script will return -1
        if (StringUtils.isBlank(stringBuilder.toString()))
            return -1;

        // The marker must be followed by '\n', then ' ', then '\r', tried in that order, so "--
        // begin ORDER" does not match "-- begin ORDER_LINE". Because the order is fixed, a
        // newline-terminated occurrence is found before an earlier space-terminated one.
        int result = stringBuilder.indexOf(search + '\n', start);
        if (result == -1)
            result = stringBuilder.indexOf(search + ' ', start);
        if (result == -1)
            result = stringBuilder.indexOf(search + '\r', start);
        // As a last resort the marker may sit at the very end of the text with no terminator. The
        // marker text is used as a regular expression anchored with '$'.
        if (result == -1 && stringBuilder.charAt(stringBuilder.length() - 1) != '\n') {
            Matcher m = Pattern.compile(search + "$").matcher(stringBuilder);
            if (m.find())
                result = m.start();
        }
        return result;
    }

    public static String getUpdateScriptDatePrefix(Project project, Date date) {
        // `Boolean.valueOf` treats anything but "true" (any case) as false. With the setting on,
        // the prefix has ten digits (year, month, day, hour, minute); otherwise six.
        final boolean isNeedToUseMinuteFormat = Boolean.valueOf(project.getSettingOrDefault("scriptNameMinuteFormat", "false"));
        return isNeedToUseMinuteFormat ? new SimpleDateFormat("yyMMddHHmm").format(date) : dateFormat.format(date);
    }

    protected boolean indexExists(String indexName, String table, DatabaseMetaData metaData, String schemaName) {
        // Checks the formatted index name against both the non-unique and the unique index maps
        // read from the database for the table.
        Map<String, List<String>> indexesFromDbNonUnique = getIndexesFromDb(table, metaData, schemaName, false);      //result for non-unique indexes
        Map<String, List<String>> indexesFromDbUnique = getIndexesFromDb(table, metaData, schemaName, true);         //result for unique indexes

        indexName = DbSchemaManager.formatName(project, indexName);

        return ((indexesFromDbNonUnique != null && indexesFromDbNonUnique.get(indexName) != null))
                || ((indexesFromDbUnique != null) && indexesFromDbUnique.get(indexName) != null);
    }

    protected boolean columnIndexExists(Attribute attribute, String columnName, String table,
                                        DatabaseMetaData metaData, String schemaName) {
        // True only if some single-column index, unique or not, covers the column
        // (case-insensitive). Multi-column indexes that include the column do not count. When both
        // maps share a name, the unique entry replaces the non-unique one.
        columnName = getColumnName(attribute, columnName);
        Map<String, List<String>> indexdbCollection = new HashMap<>();
        indexdbCollection.putAll(getIndexesFromDb(table, metaData, schemaName, false));
        indexdbCollection.putAll(getIndexesFromDb(table, metaData, schemaName, true));

        for (List<String> strings : indexdbCollection.values()) {
            if (strings.size() == 1) {
                if (columnName.equalsIgnoreCase(strings.get(0)))
                    return true;
            }
        }
        return false;
    }

    protected void generateUpdateIndex(ClassDescriptor entity, DatabaseMetaData metaData, String schemaName,
                                       List<DdlStatement> ddlStatements, boolean initDb,
                                       boolean isUnique) {
        // Tables without a name or non-persistent entities produce no statements. Statements are
        // appended to the caller's list, with drops for this call added before creates.
        if (isNullOrEmpty(entity.getTable()) || !entity.isPersistentEntity()) {
            return;
        }

        // Model indexes map an upper-cased name to ordered column names. This map is changed
        // below: entries present in the database are removed, so only missing ones get CREATE
        // statements.
        Map<String, LinkedHashSet<String>> indexes = isUnique ? getUniqueIndexes(entity)
                : getAnnotationIndexes(entity);

        // Existing database indexes are compared only when not generating the init script
        if (!initDb) {
            Map<String, List<String>> indexdb = getIndexesFromDb(entity.getTable(), metaData, schemaName,
                    isUnique);
            if (indexdb != null) {
                // For each database index, looks for a model index with the same columns in the
                // same order, compared in lower case after formatting the model columns.
                for (Map.Entry<String, List<String>> entry : indexdb.entrySet()) {
                    String indexName = entry.getKey();
                    LinkedHashSet<String> changeIndexList = null;
                    List<String> listColumns = entry.getValue();
                    for (Map.Entry<String, LinkedHashSet<String>> entry2 : indexes.entrySet()) {
                        LinkedHashSet<String> listColumns2 = entry2.getValue()
                                .stream()
                                .map(col -> Attribute.formatColumnName(col, true))
                                .collect(Collectors.toCollection(LinkedHashSet::new));

                        if (Objects.equals(convertToLowerList(listColumns), convertToLowerList(listColumns2))) {
                            indexName = entry2.getKey();
                            changeIndexList = entry2.getValue();
                            break;
                        }
                    }
                    // A database index with no matching model index is dropped only if it follows
                    // the generated naming scheme, is not a system index, and does not back a
                    // single-column foreign key.
                    if (changeIndexList == null && checkNotSystemIndex(entity, entry, indexName)
                            && checkNotForeignKeyIndex(metaData, schemaName, entity.getTable(), listColumns)) {
                        String ddl = generateDropIndex(entity.getTable(), indexName);
                        ddlStatements.add(new DdlStatement(DropAction.DROP, ddl));
                    } else {
                        // Removes the model entry under the matched model name when the columns
                        // agree, or under the database index name otherwise. A model index that
                        // shares its name with a kept database index is therefore not created
                        // again.
                        indexes.remove(indexName);
                    }
                }
            }
        }

        for (Map.Entry<String, LinkedHashSet<String>> entry : indexes.entrySet()) {
            // A unique index made of DELETE_TS alone is never created.
            if (isUnique && entry.getValue().size() == 1
                    && entry.getValue().iterator().next().equalsIgnoreCase("DELETE_TS")) {
                continue;
            }

            String ddl = generateIndex(entity.getTable(), entry.getKey(), entry.getValue(), entity, isUnique);
            ddlStatements.add(new DdlStatement(DropAction.CREATE, ddl));
        }
    }

    private List<String> convertToLowerList(Collection<String> listColumns) {
        // Null columns become empty strings, so comparisons never hit a null.
        return listColumns.stream()
                .map(column -> StringUtils.defaultString(column).toLowerCase())
                .collect(Collectors.toList());
    }

    private boolean checkChangeColumns(@Nullable LinkedHashSet<String> changeIndexList, Map.Entry<String, List<String>> entry) {
        // Reports a change only when a model index was matched: true if the database columns and
        // the model columns differ in count or, position by position, in case-insensitive text.
        if (changeIndexList == null)
            return false;
        return changeColumns(new LinkedHashSet<>(entry.getValue()), changeIndexList);
    }

    private boolean checkNotSystemIndex(ClassDescriptor entity, Map.Entry<String, List<String>> entry, String indexName) {
        // Example with namespace "sales": only indexes whose name starts with "IDX_SALES" can
        // reach `isIndexSystem`. All others report false and are kept.
        if (!indexName.toUpperCase().startsWith(INDEX_PREFIX + project.getNamespace().toUpperCase()))
            return false;
        return !isIndexSystem(entry.getValue(), entity);
    }

    protected boolean checkNotForeignKeyIndex(DatabaseMetaData metaData, String schemaName, String table,
                                              List<String> listColumns) {
        // Multi-column indexes always pass. A single-column index passes only if the database has
        // no imported foreign key on that column.
        return listColumns.size() != 1
                || getImportedKeyName(metaData, schemaName, table, listColumns.get(0)) == null;
    }

    private boolean changeColumns(LinkedHashSet<String> list1, LinkedHashSet<String> list2) {
        // Order-sensitive: {A, B} versus {B, A} counts as changed.
        if (list1.size() != list2.size())
            return true;
        Iterator<String> itr1 = list1.iterator();
        Iterator<String> itr2 = list2.iterator();

        while (itr1.hasNext() && itr2.hasNext()) {
            if (!itr1.next().equalsIgnoreCase(itr2.next())) {
                return true;
            }
        }

        return false;
    }

    protected boolean isIndexSystem(List<String> listColumnName, ClassDescriptor entity) {
        // For an entity marked for DDL generation no index is treated as system, so it returns
        // false. Otherwise the index is system (true) when none of its columns is mapped by any
        // attribute of the sub-entities from `collectSubEntities`.
        if (entity.isGenerateDdlAndNotDbView())
            return false;
        Collection<ClassDescriptor> subEntities = EntityDdlUtils.collectSubEntities(project, entity);
        for (ClassDescriptor subEntity : subEntities) {
            for (Attribute attribute : subEntity.getAttributes()) {
                String columnName = attribute.getDdlManipulationColumn();
                if (isNullOrEmpty(columnName))
                    continue;

                if (containsIgnoredCase(columnName, listColumnName))
                    return false;
            }
        }
        return true;
    }

    private boolean containsIgnoredCase(String find, Iterable<String> list) {
        for (String element : list) {
            if (element.equalsIgnoreCase(find))
                return true;
        }

        return false;
    }

    protected Map<String, LinkedHashSet<String>> getUniqueIndexes(ClassDescriptor entity) {
        // The result is a `HashMap`, so indexes are created in no particular order, and a later
        // entry with the same name overwrites an earlier one. A blank table yields an empty map.
        Map<String, LinkedHashSet<String>> uniqueKeys = new HashMap<>();
        if (isBlank(entity.getTable()))
            return uniqueKeys;

        List<Attribute> attrList = new ArrayList<>();
        // For a base-project entity, its own and mapped-superclass attributes are left out. Only
        // single-table children that are not base-project entities add attributes and embedded
        // columns.
        boolean isBaseProjectEntity = entity instanceof BaseProjectEntity;
        if (!isBaseProjectEntity) {
            attrList.addAll(EntityDdlUtils.getMappedAttributes(entity));
        }

        List<ClassDescriptor> childEntities = getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (ClassDescriptor childEntity : childEntities) {
            if (!(childEntity instanceof BaseProjectEntity)) {
                attrList.addAll(childEntity.getAttributes());
            }
        }

        Map<String, Attribute> embeddedFields = new LinkedHashMap<>();
        if (!isBaseProjectEntity) {
            embeddedFields.putAll(entityDesignHelper.getEmbeddedColumns(entity));
        }

        for (ClassDescriptor child : childEntities) {
            if (!(child instanceof BaseProjectEntity)) {
                embeddedFields.putAll(entityDesignHelper.getEmbeddedColumns(child));
            }
        }

        // Each unique embedded column becomes its own one-column index, named from the upper-cased
        // flattened column name.
        for (Map.Entry<String, Attribute> ent : embeddedFields.entrySet()) {
            Attribute attribute = ent.getValue();
            if (isNullOrEmpty(attribute.getColumn()) || !attribute.isUnique()) {
                continue;
            }

            LinkedHashSet<String> strings = new LinkedHashSet<>(Collections.singletonList(ent.getKey().toUpperCase()));
            uniqueKeys.put(uniqueIndexName(entity.getTable(), strings), modifyIndex(strings, entity));
        }

        if (!isBaseProjectEntity) {
            attrList.addAll(getMappedSuperClassAttributes(entity));
        }

        // For unique attributes, the index name comes from the cleaned column name and the index
        // column from the DDL column name. Both go through `modifyIndex`, which can append
        // DELETE_TS.
        for (Attribute attr : attrList) {
            if (isNullOrEmpty(attr.getColumn()) || !attr.isUnique()) {
                continue;
            }

            LinkedHashSet<String> strings = new LinkedHashSet<>(Collections.singletonList(attr.getDdlManipulationColumn()));

            LinkedHashSet<String> csStrings = new LinkedHashSet<>(Collections.singletonList(attr.getClearValidColumnName()));

            uniqueKeys.put(uniqueIndexName(entity.getTable(), csStrings), modifyIndex(strings, entity));
        }

        if (!isBaseProjectEntity) {
            List<Attribute> columnAttrs = entityDesignHelper.getColumnAttributes(entity);
            // Declared unique constraints drop columns that match no column attribute, removing
            // them in place from the model's `Index`. The remaining columns are formatted unquoted
            // and the name is upper-cased.
            for (Index declaredIndex : entity.getUniqueConstraints()) {
                Iterator<String> iterator = declaredIndex.getAttributes().iterator();
                while (iterator.hasNext()) {
                    String column = iterator.next();
                    Attribute attribute = getAttributeByColumn(entity, column, columnAttrs);
                    if (attribute == null) {
                        iterator.remove();
                    }
                }
                LinkedHashSet<String> attrs = declaredIndex.getAttributes().stream()
                        .map(attr -> Attribute.formatColumnName(attr, false))
                        .collect(Collectors.toCollection(LinkedHashSet::new));

                uniqueKeys.put(declaredIndex.getName().toUpperCase(), modifyIndex(attrs, entity));
            }
        }

        return uniqueKeys;
    }

    protected Map<String, LinkedHashSet<String>> getAnnotationIndexes(ClassDescriptor entity) {
        // Blank-table entities and base-project entities yield an empty map.
        Map<String, LinkedHashSet<String>> annotationKeys = new HashMap<>();
        if (isBlank(entity.getTable()) || (entity instanceof BaseProjectEntity)) {
            return annotationKeys;
        }

        List<Attribute> columnAttrs = entityDesignHelper.getColumnAttributes(entity);
        for (Index declaredIndex : entity.getIndexes()) {
            // Columns that match no attribute are removed from the declared index in place. Unlike
            // unique indexes, these lists never get DELETE_TS appended.
            declaredIndex.getAttributes().removeIf(column -> getAttributeByColumn(entity, column, columnAttrs) == null);

            LinkedHashSet<String> attrs = declaredIndex.getAttributes().stream()
                    .map(attr -> Attribute.formatColumnName(attr, false))
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            annotationKeys.put(declaredIndex.getName().toUpperCase(), attrs);
        }
        return annotationKeys;
    }

    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> attributes, ClassDescriptor entity) {
        // Example: for a soft-deleting entity, a dialect without partial indexes turns {EMAIL}
        // into {EMAIL, DELETE_TS}, so a deleted row does not block a new one with the same value.
        // The set passed in is changed and returned.
        if (isDeleteTsNeededIndex(entity) && !isPartialIndexSupported()
                && !containsIgnoredCase("DELETE_TS", attributes)) {
            attributes.add("DELETE_TS");
        }
        return attributes;
    }

    private List<Attribute> getMappedSuperClassAttributes(ClassDescriptor entity) {
        // Walks up only through consecutive mapped superclasses and stops at the first parent that
        // is not one.
        List<Attribute> mappedSuperClassAttrs = new ArrayList<>();
        ClassDescriptor superEntity = entity.getParent();
        if (superEntity != null && superEntity.isMappedSuperclass()) {
            mappedSuperClassAttrs.addAll(superEntity.getAttributes());
            mappedSuperClassAttrs.addAll(getMappedSuperClassAttributes(superEntity));
        }
        return mappedSuperClassAttrs;
    }

    protected Map<String, List<String>> getIndexesFromDb(String table, DatabaseMetaData metaData, String schemaName,
                                                         boolean unique) {
        Map<String, List<String>> result = new HashMap<>();
        // `getIndexInfo` is called with `approximate` false. With `unique` false the driver
        // returns every index, so the NON_UNIQUE check below keeps the unique and non-unique maps
        // disjoint.
        try (ResultSet rsIndex = metaData.getIndexInfo(metaData.getConnection().getCatalog(), schemaName,
                DbSchemaManager.formatName(project, table), unique, false)) {
            while (rsIndex.next()) {
                String indexName = rsIndex.getString("INDEX_NAME");
                String columnName = rsIndex.getString("COLUMN_NAME");
                boolean nameUnique = !rsIndex.getBoolean("NON_UNIQUE");
                // Rows without an index or column name are skipped, along with those of the other
                // uniqueness.
                if (isNullOrEmpty(indexName) || isNullOrEmpty(columnName) || nameUnique != unique) {
                    continue;
                }
                // Columns are grouped under their index name in result-set row order.
                if (result.get(indexName) == null) {
                    List<String> indexColumnNames = new ArrayList<>(Collections.singletonList(columnName));
                    result.put(indexName, indexColumnNames);
                } else {
                    result.get(indexName).add(columnName);
                }
            }
            return result;
        } catch (SQLException e) {
            // Errors are logged and an empty map is returned, so callers see "no indexes" rather
            // than a failure.
            log.error("Exception when try get database indexes from '" + table + "'", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Collects persistent entities without own inheritance type whose root entity is the given one
     */
    protected List<ClassDescriptor> getChildEntitiesForHierarchyRoot(ClassDescriptor baseEntity) {
        // An entity qualifies when it is persistent, is not the root itself, has a parent, has the
        // root as its root entity, has no other inheritance root, and declares no inheritance type
        // of its own.
        List<ClassDescriptor> result = new ArrayList<>();
        for (ClassDescriptor entity : project.getDataStoreEntities(project.getMainDataStore())) {
            if (entity.isPersistentEntity() && !entity.equals(baseEntity)
                    && (entity.getParent() != null)) {
                ClassDescriptor topParent = EntityDdlUtils.findInheritanceRoot(entity);
                ClassDescriptor rootEntity = EntityDdlUtils.findRootEntity(entity);
                if (((topParent != null) && (rootEntity != topParent))
                        || (rootEntity == null) || !rootEntity.equals(baseEntity)
                        || (entity.getInheritanceType() != null)) {
                    continue;
                }
                result.add(entity);
            }
        }
        return result;
    }

    protected Attribute discriminatorAttribute(ClassDescriptor entity) {
        // The column defaults to DTYPE and the type to `ColumnDefaults.DEFAULT_TYPE`. A STRING
        // type gets the default string length and CHAR gets length 1; other declared types get no
        // length. Without a type, a custom column name gets the string length and otherwise the
        // default length applies.
        String column = entity.getDiscriminatorColumnName();
        if (isNullOrEmpty(column))
            column = "DTYPE";
        AttributeType type = (entity.getDiscriminatorType() != null)
                ? entity.getDiscriminatorType().getDatatype() : ColumnDefaults.DEFAULT_TYPE;
        Attribute attribute = new Attribute("discriminator", type, MappingType.DATATYPE, column);
        if (entity.getDiscriminatorType() != null) {
            switch (entity.getDiscriminatorType()) {
                case STRING:
                    attribute.setLength(String.valueOf(ColumnDefaults.STRING_LENGTH));
                    break;
                case CHAR:
                    attribute.setLength("1");
                    break;
                default:
                    break;
            }
        } else if (!isBlank(entity.getDiscriminatorColumnName())) {
            attribute.setLength(String.valueOf(ColumnDefaults.STRING_LENGTH));
        } else {
            attribute.setLength(String.valueOf(ColumnDefaults.DEFAULT_LENGTH));
        }
        return attribute;
    }

    @Nullable
    protected Attribute getAttributeByColumn(@Nullable ClassDescriptor entity, String column,
                                             Collection<Attribute> attributes) {
        // Without overrides, returns the first non-null attribute matching the column, or null.
        if (entity == null || entity.getAllAttributeOverrides().isEmpty()) {
            return attributes.stream()
                    .filter(attr -> attr != null && attr.matchesColumn(column))
                    .findFirst()
                    .orElseGet(() -> null);

        }
        LinkedHashMap<String, String> allColumnOverrides = entity.getAllAttributeOverrides();
        return attributes.stream()
                .filter(attr -> {
                    if (attr == null) return false;
                    // With overrides, an attribute matches through its override column, or through
                    // its own column only when it has no override. Example: with name overridden
                    // to FULL_NAME, "FULL_NAME" finds it and "NAME" does not.
                    if (column.equalsIgnoreCase(allColumnOverrides.get(attr.getName()))) {
                        return true;
                    }
                    return attr.matchesColumn(column) && !allColumnOverrides.containsKey(attr.getName());
                })
                .findFirst()
                .orElseGet(() -> null);
    }

    protected String getColumnDefinition(ClassDescriptor entity, Attribute attr, boolean skipMandatory) {
        // Produces "<DDL column name> <type and params>", where the second part comes from
        // `generateColumn`.
        StringBuilder buffer = new StringBuilder();
        buffer.append(attr.getDdlManipulationColumn());
        buffer.append(" ");
        buffer.append(generateColumn(entity, attr, skipMandatory));
        return buffer.toString();
    }

    public String getColumnDefinition(ClassDescriptor entity, Attribute attr, String columnName,
                                      boolean skipMandatory) {
        // Same as the two-argument form, but with a caller-chosen column name, for example a
        // discriminator or flattened embedded column.
        StringBuilder buffer = new StringBuilder();
        buffer.append(columnName);
        buffer.append(" ");
        buffer.append(generateColumn(entity, attr, skipMandatory));
        return buffer.toString();
    }

    protected String generateDiscriminatorColumn(ClassDescriptor entity) {
        // The discriminator column definition uses the discriminator name and type from
        // `discriminatorAttribute` and keeps its not-null handling.
        return getColumnDefinition(entity, discriminatorAttribute(entity), false);
    }

    protected String generatePrimaryKey(ClassDescriptor entity) {
        // Example: "primary key (ID)", with the column chosen by `getPrimaryKeyColumn`.
        String primaryKeyFields = getPrimaryKeyColumn(entity);
        return String.format("primary key (%s)", primaryKeyFields);
    }

    protected String getPrimaryKeyDefinition(Attribute attr) {
        // Embeddable (composite) id types are rejected, because a single column definition cannot
        // be built for them.
        if ((attr.getType() instanceof ClassDescriptor) && ((ClassDescriptor) attr.getType()).isEmbeddable()) {
            throw new IllegalArgumentException("Incorrect id type '" + attr.getType()
                    + "' for primary key definition");
        }
        return getPrimaryKeyDefinitionType(attr)
                + getPrimaryKeyDefinitionParams(attr);
    }

    protected String getPrimaryKeyDefinitionType(Attribute attribute) {
        // A reference attribute resolves to the referenced entity's id, so a foreign-key column
        // gets the target's key type. The result is null when `getJavaTypes` has no mapping.
        Attribute pkAttribute = getPrimaryKeyAttribute(attribute);
        String typeClassName = pkAttribute.getType().getClassName();

        return getJavaTypes().get(typeClassName);
    }

    protected String getPrimaryKeyDefinitionParams(Attribute attribute) {
        Attribute pkAttribute = getPrimaryKeyAttribute(attribute);
        String typeClassName = pkAttribute.getType().getClassName();
        String modifier = pkAttribute.getLength();

        String result = "";

        // A length is added only for string keys that declare one, for example "(36)". " not null"
        // is added for mandatory attributes that are not themselves ids.
        if (DataType.String.getClassName().equals(typeClassName) && !isNullOrEmpty(modifier)) {
            result = "(" + modifier + ")";
        }

        if (attribute.isMandatory() && !attribute.isId()) {
            result += " not null";
        }

        return result;
    }

    public Attribute getPrimaryKeyAttribute(Attribute attr) {
        // For a reference, returns the target entity's id attribute; otherwise returns the
        // attribute itself.
        if (attr.isClass()) {
            return EntityDdlUtils.requireIdAttribute((ClassDescriptor) attr.getType());
        }
        return attr;
    }

    @Nullable
    @Override
    public String generateIndex(ClassDescriptor entity, Attribute attr, @Nullable String columnName) {
        // Only for references that qualify for a foreign-key index, and for embedded attributes.
        // Embedded parts are already joined with "^\n", so appending '^' ends the last statement.
        // Returns null when nothing was produced.
        String index = null;
        if (toCreateForeignKeyIndex(attr) || attr.isEmbedded()) {
            index = generateForeignKeyIndex(entity, attr, columnName);
            if (isBlank(index)) {
                index = null;
            } else {
                index += "^";
            }
        }
        return index;
    }

    @Override
    public Collection<String> generateIndexes(ClassDescriptor entity) {
        // Same attribute set as foreign-key generation: mapped attributes, attributes of
        // single-table children, and mapped-superclass attributes. The `LinkedHashSet` drops
        // repeated statements and keeps their first position.
        List<Attribute> attributes = EntityDdlUtils.getMappedAttributes(entity);

        for (ClassDescriptor childEntity : getChildEntitiesHierarchyWithSingleTableStrategy(entity, true)) {
            attributes.addAll(childEntity.getAttributes());
        }

        attributes.addAll(getMappedSuperClassAttributes(entity));

        Set<String> list = new LinkedHashSet<>();

        for (Attribute attr : attributes) {
            if (toCreateForeignKeyIndex(attr) || attr.isEmbedded()) {
                String createIndexScript = generateForeignKeyIndex(entity, attr, null);
                if (StringUtils.isNotBlank(createIndexScript))
                    list.add(createIndexScript + '^');
            }
        }

        List<DdlStatement> uniqueIndexes = new ArrayList<>();
        // Annotation indexes follow, in init mode, so nothing is compared with the database.
        generateUpdateIndex(entity, null, null, uniqueIndexes, true, false);
        for (DdlStatement escript : uniqueIndexes) {
            list.add(escript.getSql());
        }

        return list;
    }

    protected boolean toCreateForeignKeyIndex(Attribute attr) {
        // `&&` binds tighter than `||`, so the "oneToOneIndex" flag applies only to owning
        // one-to-one references. Many-to-one references always qualify, as long as they are not
        // transient and not `MapsId`.
        return !attr.isTransient()
                && !attr.isMapsId()
                && attr.isClass()
                && (attr.getCardinality() == Cardinality.MANY_TO_ONE ||
                (attr.getCardinality() == Cardinality.ONE_TO_ONE && attr.isOwner())
                        && functionalityManager.isEnabled("oneToOneIndex")

    );
    }

    protected String generateDropIndex(String table, String name) {
        // The table argument is not part of this form; the name is upper-cased, as in "drop index
        // IDX_T_COL ^".
        return String.format("drop index %s ^", name.toUpperCase());
    }

    protected String generateIndex(String table, String name, LinkedHashSet<String> uniqueFields,
                                   ClassDescriptor entity, boolean isUniqueIndex) {
        String ddl;
        // A blank index name throws, with the entity FQN in the message.
        if (StringUtils.isBlank(name)) {
            throw new IllegalStateException("Name for an index is empty. Check entity: " + entity.getFqn());
        }
        // Unique indexes of soft-deleting entities go through the soft-deletion hook, which in
        // this class builds the same plain unique index. Nulls are skipped when the columns are
        // joined.
        if (isUniqueIndex && isDeleteTsNeededIndex(entity)) {
            ddl = generateUniqueIndexForSoftDeletion(table, name, uniqueFields);
        } else {
            String indexType = isUniqueIndex ? "unique index" : "index";
            String fields = Joiner.on(", ").skipNulls().join(uniqueFields);
            ddl = String.format("create %s %s on %s (%s) ^", indexType, name, table, fields);
        }
        return ddl;
    }

    protected boolean isDeleteTsNeededIndex(ClassDescriptor entity) {
        // Soft deletion alone is not enough: `isDeleteTsInUniqueIndex` must also return true.
        return entity.isSoftDeleteEx() &&
                isDeleteTsInUniqueIndex();
    }

    public boolean isDeleteTsInUniqueIndex() {
        // This base version returns true, which allows DELETE_TS handling for soft-deleting
        // entities.
        return true;
    }

    protected boolean isPartialIndexSupported() {
        // This base version returns false, so `modifyIndex` appends DELETE_TS to unique indexes of
        // soft-deleting entities.
        return false;
    }

    protected String generateUniqueIndexForSoftDeletion(String table, String name, LinkedHashSet<String> uniqueFields) {
        // Same shape as a plain unique index, without any soft-deletion filter.
        String fields = Joiner.on(", ").skipNulls().join(uniqueFields);
        return String.format("create unique index %s on %s (%s) ^", name, table, fields);
    }

    @Nullable
    protected String generateForeignKeyIndex(ClassDescriptor entity, Attribute attr, @Nullable String columnName) {
        // References to database views get no index.
        if (attr.getType() instanceof ClassDescriptor
                && ((ClassDescriptor) attr.getType()).isDbView()) {
            return null;
        }

        // Embedded attributes recurse over their flattened columns, each keyed by final column
        // name. The parts are joined with "^\n" and carry no trailing '^'; callers add that.
        if (attr.isEmbedded()) {
            Map<String, Attribute> embeddedColumns = entityDesignHelper.collectDocMap(attr);
            List<String> statements = new ArrayList<>();
            for (Map.Entry<String, Attribute> ent : embeddedColumns.entrySet()) {
                Attribute embeddedAttr = ent.getValue();
                if (toCreateForeignKeyIndex(embeddedAttr) || embeddedAttr.isEmbedded()) {
                    String statement = generateForeignKeyIndex(entity, embeddedAttr, ent.getKey());
                    if (isNotBlank(statement))
                        statements.add(statement);
                }
            }
            if (!statements.isEmpty()) {
                return Joiner.on("^\n").join(statements);
            }

            return null;
        }

        Assert.notNull(entity.getTable(), "Table not found for " + entity.getFqn());

        // Example: table SALES_ORDER, column CUSTOMER_ID, no identifier limit gives "create index
        // IDX_SALES_ORDER_CUSTOMER on SALES_ORDER (CUSTOMER_ID)". The `_ID` suffix is dropped from
        // the name part.
        columnName = getColumnName(attr, columnName);

        String table = entity.getTable();
        String indexName = indexName(table, columnName).toUpperCase();
        return String.format("create index %s on %s (%s)", indexName, table, columnName);
    }

    protected String processedAttrName(String attrNames) {
        // A comma-separated list becomes an acronym of two characters per word: "FIRST_NAME,
        // LAST_NAME" gives "FINALANA". A single name loses a trailing "_ID", matched
        // case-insensitively: "CUSTOMER_ID" gives "CUSTOMER".
        if (attrNames.contains("\"")) {
            attrNames = Attribute.unquote(attrNames);
        }

        if (attrNames.contains(",")) {
            String res = attrNames.replaceAll(",\\s*", "_");
            return getAcronym(res, 2);
        } else {
            int index = attrNames.lastIndexOf('_');
            return attrNames.toUpperCase().endsWith("_ID") ? attrNames.substring(0, index) : attrNames;
        }
    }

    protected String indexName(String table, String columns) {
        // With an identifier limit, the name is shortened by `getShortName`, which checks existing
        // names, and is recorded through `addExistingConstraint`. Without one, it is
        // "IDX_<table>_<name>".
        int maxLength = getIdentifierMaxLength();
        if (maxLength > 0) {
            String statementName = processedAttrName(columns);
            String result = getShortName(INDEX_PREFIX, table, null, new LinkedHashSet<>(Collections.singletonList(statementName)), true);
            addExistingConstraint(result);
            return result;
        } else {
            String statementName = processedAttrName(columns);
            return String.format("%s%s_%s", INDEX_PREFIX, table, statementName);
        }
    }

    protected String uniqueIndexName(String table, LinkedHashSet<String> uniqueFields) {
        // Without an identifier limit, example: table APP_USER with field EMAIL gives
        // "IDX_APP_USER_UNIQ_EMAIL". With a limit, "UK" replaces "UNIQ" and the name is shortened.
        int maxLength = getIdentifierMaxLength();
        if (maxLength > 0) {
            String result = getShortName(INDEX_PREFIX, table, "UK", uniqueFields, true);
            addExistingConstraint(result);
            return result;
        } else {
            StringBuilder sb = new StringBuilder();
            for (String field : uniqueFields) {
                sb.append("_");
                sb.append(Attribute.unquote(field).toUpperCase());
            }

            return String.format("%s%s_UNIQ%s", INDEX_PREFIX, table, sb.toString());
        }
    }

    /**
     * Does nothing in this class; called at the end of the init constraint methods.
     */
    protected void clearExistingConstraints() {
    }

    /**
     * Does nothing in this class.
     */
    public void removeExistingConstraint(String constraint) {
    }

    /**
     * Does nothing in this class; called for each shortened name produced by `indexName`,
     * `uniqueIndexName` and `foreignKeyConstraintName`.
     */
    public void addExistingConstraint(String constraint) {
    }

    @Override
    public String generateColumn(ClassDescriptor entity, Attribute attr, boolean skipMandatory) {
        // An explicit column definition is used exactly as written. Otherwise the result is the
        // mapped type plus dialect parameters from `getParams`, which may be empty.
        if (isNotBlank(attr.getColumnDefinition()))
            return attr.getColumnDefinition();

        StringBuilder buffer = new StringBuilder();
        buffer.append(getMappedType(entity, attr));
        String params = getParams(entity, attr, skipMandatory);
        if (!Strings.isNullOrEmpty(params)) {
            buffer.append(params);
        }
        return buffer.toString();
    }

    protected String generateJoinTable(ClassDescriptor entity, Attribute attr) {
        JoinTableDefinition joinTable = attr.getJoinTable();
        // Only attributes declaring a join table can be used; otherwise this throws
        // `IllegalStateException`.
        if (joinTable == JoinTableDefinition.NONE) {
            throw new IllegalStateException("Join table can be generated for attributes with @JoinTable " +
                    "annotation only");
        }
        StringBuilder builder = new StringBuilder();

        String joinColumn = Attribute.formatColumnName(joinTable.getJoinColumn().getName(), false);
        String inverseJoinColumn = Attribute.formatColumnName(joinTable.getInverseJoinColumn().getName(), false);

        // The owner column takes the owning entity's key type and the inverse column takes the
        // target's key type. Example: "create table T (\n    A <type>,\n    B <type>,\n    primary
        // key (A, B)\n)^".
        String entityPkDefinition = getPrimaryKeyDefinition(EntityDdlUtils.findIdAttribute(entity));
        String inverseEntityPkDefinition = getPrimaryKeyDefinition(attr);

        builder.append(String.format("create table %1$s (\n" +
                        "    %2$s %4$s,\n" +
                        "    %3$s %5$s,\n" +
                        "    primary key (%2$s, %3$s)\n" +
                        ")^",
                joinTable.getName(), joinColumn, inverseJoinColumn, entityPkDefinition, inverseEntityPkDefinition));

        builder.append("\n");
        return builder.toString();
    }

    @Nullable
    public String generateJoinTableConstraints(ClassDescriptor entity, Attribute attr, boolean checkFkExist) {
        JoinTableDefinition joinTable = attr.getJoinTable();
        AttributeType type = attr.getType();
        // Returns null when either side is not DDL-generated or the type is not an entity,
        // matching the skip rule in `generateJoinTables`.
        if (!entity.isGenerateDdlAndNotDbView() || !(type instanceof ClassDescriptor)
                || !((ClassDescriptor) type).isGenerateDdlAndNotDbView()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();

        String joinColumn = Attribute.formatColumnName(joinTable.getJoinColumn().getName(), false);
        String inverseJoinColumn = Attribute.formatColumnName(joinTable.getInverseJoinColumn().getName(), false);

        // Join table names of ten or more characters are shortened for constraint names. Example
        // with namespace "sales": "SALES_ORDER_PRODUCT_LINK" gives "ORDER_PRODUCT", then "ORDPRO".
        String alias = joinTable.getName().length() < 10
                ? joinTable.getName()
                : getAcronym(prepareJoinTableNameForConstraint(joinTable.getName()), 3);

        // For a self-reference both sides would have the same class name, so each constraint is
        // named after its own join column instead.
        boolean self = Objects.equals(entity.getFqn(), attr.getType().getFqn());
        String firstConstraintName = foreignKeyConstraintName(alias,
                self ? defaultString(joinColumn) : toUnderscore(entity.getClassName()), checkFkExist);

        // Each foreign key targets the referenced column declared on its join column, falling back
        // to the primary-key column of the entity on that side. No delete rule is added.
        String sourceColumnName = Attribute.formatColumnName(joinTable.getJoinColumn().getReferencedColumnName(), false);
        if (isNullOrEmpty(sourceColumnName))
            sourceColumnName = getPrimaryKeyColumn(entity);

        builder.append(generateForeignKey(joinTable.getName(), firstConstraintName, joinColumn,
                EntityDdlUtils.getTableName(entity), sourceColumnName, ""));
        builder.append('\n');

        String secondConstraintName = foreignKeyConstraintName(alias,
                self ? defaultString(inverseJoinColumn) : toUnderscore(attr.getType().getClassName()), checkFkExist);

        sourceColumnName = Attribute.formatColumnName(joinTable.getInverseJoinColumn().getReferencedColumnName(), false);

        if (isNullOrEmpty(sourceColumnName))
            sourceColumnName = getPrimaryKeyColumn((ClassDescriptor) attr.getType());

        builder.append(generateForeignKey(joinTable.getName(), secondConstraintName, inverseJoinColumn,
                getAttributeTable(attr), sourceColumnName, ""));

        return builder.toString();
    }

    private String prepareJoinTableNameForConstraint(String joinTableName) {
        String name = joinTableName;
        // Removes the namespace prefix and then a trailing "link" (case-insensitive) together with
        // the separator character before it.
        String prefix = project.getNamespace() + "_";
        if (startsWithIgnoreCase(name, prefix))
            name = name.substring(prefix.length());
        if (endsWithIgnoreCase(name, "link"))
            name = name.substring(0, name.length() - 5);
        return name;
    }

    protected String getAcronym(String name, int excludeLimit) {
        // Splits on '_', skips empty parts, keeps the first characters of each word up to the
        // limit, and upper-cases the result: ("order_product", 3) gives "ORDPRO".
        StringBuilder res = new StringBuilder();
        String[] components = name.split("_");
        for (String comp : components) {
            if (comp.isEmpty())
                continue;

            int length = comp.length() < excludeLimit ? comp.length() : excludeLimit;
            res.append(comp.substring(0, length));
        }
        return res.toString().toUpperCase();
    }

    @Override
    public List<DdlStatement> generateConstraints(ClassDescriptor entity, boolean checkFKNameExist) {
        // Only foreign keys are produced here; unique and plain indexes come from separate
        // methods.
        return generateForeignKeysConstraints(entity, checkFKNameExist);
    }

    @Nullable
    protected DdlStatement generateConstraint(ClassDescriptor entity, Attribute attr, @Nullable String columnName) {
        // Always checks existing names (`checkFKNameExist` true). Attributes that are neither
        // single-valued references nor embedded yield null.
        if (isPersistenceClass(attr) || attr.isEmbedded()) {
            return generateForeignKeyConstraint(entity, attr, columnName, true);
        }
        return null;
    }

    private List<DdlStatement> generateForeignKeysConstraints(ClassDescriptor entity, boolean checkFKNameExist) {
        // Builds the attribute list as `generateIndexes` does, then adds one foreign key per
        // single-valued reference or embedded attribute. Null results, such as references to
        // views, are skipped.
        List<DdlStatement> statements = new ArrayList<>();
        ClassDescriptor rootEntity = EntityDdlUtils.findRootEntity(entity);
        ClassDescriptor topParent = EntityDdlUtils.findInheritanceRoot(entity);
        ClassDescriptor parentEntity = EntityDdlUtils.getPersistentParent(entity);

        List<Attribute> attributes = EntityDdlUtils.getMappedAttributes(entity);

        for (ClassDescriptor child : getChildEntitiesHierarchyWithSingleTableStrategy(entity, true)) {
            attributes.addAll(child.getAttributes());
        }

        attributes.addAll(getMappedSuperClassAttributes(entity));

        for (Attribute attr : attributes) {
            if (isPersistenceClass(attr) || attr.isEmbedded()) {
                DdlStatement statement = generateForeignKeyConstraint(entity, attr, null, checkFKNameExist);
                if (statement != null)
                    statements.add(statement);
            }
        }

        // Adds the joined-inheritance link from the entity's key to its parent's table in three
        // cases. The first: a joined root that is also the inheritance root, for a child without
        // its own type. The second: the entity itself declares JOINED. The third: a separate
        // inheritance root that declares JOINED. Table-less entities are skipped.
        if (((parentEntity != null) && (rootEntity != null)
                && (rootEntity.getInheritanceType() == InheritanceType.JOINED)
                && (rootEntity == topParent) && (entity.getInheritanceType() == null)) ||
                ((parentEntity != null) && (entity.getInheritanceType() == InheritanceType.JOINED)) ||
                ((topParent != null) && (rootEntity != topParent) && (topParent.getInheritanceType() == InheritanceType.JOINED))) {

            if (!isNullOrEmpty(entity.getTable())) {
                statements.add(joinedInheritanceForeignKey(entity, checkFKNameExist));
            }
        }

        return statements;
    }

    @Override
    public String generateForeignKey(String table, String constraintName, String columnName,
                                     String referencedTable, String referencedColumn, String deleteRule) {
        // `deleteRule` is appended directly and must carry its own leading space. Example: "alter
        // table A add constraint FK_A_B foreign key (B_ID) references B(ID) on delete CASCADE^".
        return String.format(
                "alter table %s add constraint %s foreign key (%s) references %s(%s)%s^",
                table, constraintName, columnName, referencedTable, referencedColumn, deleteRule);
    }

    private DdlStatement joinedInheritanceForeignKey(ClassDescriptor entity, boolean checkFKNameExist) {
        // Throws when the entity has no parent, since there is nothing to reference.
        if (entity.getParent() == null) {
            throw new IllegalArgumentException("Parent entity is null");
        }

        String table = entity.getTable();
        Attribute idAttribute = EntityDdlUtils.requireIdAttribute(entity);

        String columnName;
        // The key column is the primary-key join column or the id column, and the referenced
        // column is the primary-key referenced column or the id column.
        if (!isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            columnName = entity.getPrimaryKeyJoinColumnName();
        } else {
            columnName = idAttribute.getColumn();
        }

        String referencedColumn;
        if (!isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName()))
            referencedColumn = entity.getPrimaryKeyReferencedColumnName();
        else
            referencedColumn = idAttribute.getColumn();

        final String constraintName = foreignKeyConstraintName(table, columnName, checkFKNameExist).toUpperCase();

        // Climbs persistent parents until one has a table, so table-less intermediate classes are
        // skipped.
        ClassDescriptor persistentParent = EntityDdlUtils.getPersistentParent(entity);
        while (isNullOrEmpty(persistentParent.getTable())) {
            persistentParent = EntityDdlUtils.getPersistentParent(persistentParent);
        }
        String referencedTable = persistentParent.getTable();

        return new DdlStatement(DropAction.CREATE,
                generateForeignKey(table, constraintName, columnName, referencedTable, referencedColumn, ""));
    }

    @Nullable
    protected DdlStatement generateForeignKeyConstraint(ClassDescriptor entity, Attribute attr,
                                                        @Nullable String columnName, boolean checkFKNameExist) {
        // References to views get no foreign key.
        if ((attr.getType() instanceof ClassDescriptor)
                && (((ClassDescriptor) attr.getType()).isDbView())) {
            return null;
        }

        // For embedded attributes, each nested reference becomes its own foreign key, always with
        // name checking. All of them are joined with '\n' into one CREATE statement that carries
        // no constraint name. Returns null when none was produced.
        if (attr.isEmbedded()) {
            Map<String, Attribute> embeddedColumns = entityDesignHelper.collectDocMap(attr);

            List<DdlStatement> statements = new ArrayList<>();
            for (Map.Entry<String, Attribute> ent : embeddedColumns.entrySet()) {
                Attribute embeddedAttr = ent.getValue();
                if (isPersistenceClass(embeddedAttr) || embeddedAttr.isEmbedded()) {
                    DdlStatement statement =
                            generateForeignKeyConstraint(entity, embeddedAttr, ent.getKey(), true);

                    if (statement != null)
                        statements.add(statement);
                }
            }

            if (!statements.isEmpty())
                return new DdlStatement(DropAction.CREATE, Joiner.on('\n').join(statements));

            return null;
        }

        Assert.notNull(entity.getTable(), "Table not found for " + entity.getFqn());

        String table = entity.getTable();
        columnName = getColumnName(attr, columnName);

        // The name is upper-cased after generation. The referenced table comes from
        // `getAttributeTable` and the referenced column from the target's primary-key column. This
        // statement also carries its constraint name.
        final String constraintName = foreignKeyConstraintName(table, columnName, checkFKNameExist).toUpperCase();
        String attrTable = getAttributeTable(attr);
        String primaryKeyColumn = getPrimaryKeyColumn((ClassDescriptor) attr.getType());

        String deleteRule = getOnDelete(EntityDdlUtils.getOnDeleteAction(entity, attr));

        return new DdlStatement(DropAction.CREATE,
                generateForeignKey(table, constraintName, columnName, attrTable, primaryKeyColumn, deleteRule), constraintName);
    }

    protected DdlStatement generateForeignKeyConstraint(String table, String column, ClassDescriptor refEntity,
                                                        boolean checkFKNameExist, @Nullable DeletePolicy deletePolicy) {
        String referencedTable = EntityDdlUtils.getTableName(refEntity);

        Attribute refIdAttr = EntityDdlUtils.findIdAttribute(refEntity);
        // Falls back to the literal "ID" when the referenced entity has no id attribute.
        String referencedColumn = (refIdAttr == null) ? "ID" : refIdAttr.getDdlManipulationColumn();

        final String constraintName = foreignKeyConstraintName(table, column, checkFKNameExist).toUpperCase();

        String deleteRule = getOnDelete(deletePolicy);

        return new DdlStatement(DropAction.CREATE,
                generateForeignKey(table, constraintName, column, referencedTable, referencedColumn, deleteRule));
    }

    private String getOnDelete(DeletePolicy deletePolicy) {
        // For two JDBC driver dependencies, matched by substring in the main database properties,
        // no delete clause is ever written.
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("com.microsoft.sqlserver:mssql-jdbc"))
            return "";
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("net.sourceforge.jtds"))
            return "";

        // A null policy, and any policy other than CASCADE or UNLINK, adds nothing. UNLINK maps to
        // " on delete SET NULL".
        if (deletePolicy == null)
            return "";

        String action;
        switch (deletePolicy) {
            case CASCADE:
                action = "CASCADE";
                break;
            case UNLINK:
                action = "SET NULL";
                break;
            default:
                return "";
        }

        return " on delete " + action;
    }

    @SuppressWarnings("StringConcatenationInLoop")
    protected String foreignKeyConstraintName(String tableName, String fieldName, boolean checkFKNameExist) {
        // Same pattern as `indexName`, with an "FK" prefix. Without a limit, column CUSTOMER_ID on
        // SALES_ORDER gives "FK_SALES_ORDER_CUSTOMER". Callers upper-case the result.
        int maxLength = getIdentifierMaxLength();
        if (maxLength > 0) {
            String statementName = processedAttrName(fieldName);
            String result = getShortName("FK", tableName, null, new LinkedHashSet<>(Collections.singletonList(statementName)), checkFKNameExist);
            addExistingConstraint(result);
            return result;
        } else {
            String prefix = "FK_" + tableName + "_";
            String res = prefix;
            String statementName = processedAttrName(fieldName);
            res += statementName;
            return res;
        }
    }

    protected String getAttributeTable(AttributeHolder attr) {
        // An explicit target entity FQN on the attribute takes precedence over the declared type's
        // FQN.
        if (attr instanceof Attribute && isNotBlank(((Attribute) attr).getTargetEntityFqn())) {
            return getTableName(((Attribute) attr).getTargetEntityFqn());
        }
        return getTableName(attr.getType().getFqn());
    }

    private String getTableName(String entityFqn) {
        // An unknown FQN throws. The entity's own table is used, else the nearest ancestor's, and
        // the method throws when no entity in the chain has one.
        ClassDescriptor entity = project.getEntityByFqn(entityFqn);
        if (entity == null) {
            throw new IllegalStateException("Cannot find entity " + entityFqn);
        }
        String table = entity.getTable();
        ClassDescriptor e = entity.getParent();
        while (isNullOrEmpty(table) && e != null) {
            table = e.getTable();
            e = e.getParent();
        }
        if (isBlank(table)) {
            throw new IllegalStateException("Cannot find table for entity: " + entity.getFqn());
        }
        return table;
    }

    @Override
    public String generateAddColumn(String table, String column, AttributeType attrType, boolean notNull) {
        // Example: "alter table T add column C <type> not null ^". Without `notNull`, two spaces
        // precede the '^'.
        return String.format("alter table %s add column %s %s %s ^",
                table, column,
                getMappedType(attrType.getClassName()), (notNull) ? "not null " : "");
    }

    @Override
    public String generateAddColumn(ClassDescriptor entity, Attribute attribute) {

        // Asserts non-null inputs, takes the column as mapped by this entity, normalises it with
        // `processDbColumnForAddScript`, and hands off to the dialect form.
        Assert.notNull(entity, "entity is null");
        Assert.notNull(attribute, "attribute is null");
        String column = entity.getAttributeColumn(attribute);

        Assert.notNull(column, entity + "." + attribute + " column is null");
        column = processDbColumnForAddScript(column);

        return generateAddColumn(entity, attribute, column);
    }

    protected String processDbColumnForAddScript(String column) {
        // Upper-cases the identifier through `EntityDdlUtils`. Protected, so a dialect can
        // override the normalisation.
        return EntityDdlUtils.toUpperIdentifier(column);
    }

    protected abstract String generateAddColumn(ClassDescriptor entity, Attribute attribute, String column);

    protected abstract String generateAlterColumnMandatory(String table, String column,
                                                           String mappedType, boolean mandatory);

    /**
     * Dialect parameters appended right after the mapped type by `generateColumn`, such as length,
     * precision or not-null.
     */
    protected abstract String getParams(ClassDescriptor entity, Attribute attr, boolean skipMandatory);

    protected String getMappedType(String className) {
        // Returns null for a class name missing from the dialect's type map, logging it only at
        // debug level.
        String type = getJavaTypes().get(className);
        if (null == type) {
            log.debug("Cannot map to sql type: " + className);
        }
        return type;
    }

    protected abstract DdlScript generateDropTable(DatabaseMetaData metaData, String schemaName,
                                                   String table);

    protected abstract String generateAlterColumnTypeWithLength(ClassDescriptor entity, Attribute attr,
                                                                String sqlType, @Nullable String columnName);

    protected abstract String generateAlterColumnDecimal(ClassDescriptor entity, Attribute attr,
                                                         String sqlType, @Nullable String columnName);

    protected abstract String generateAlterColumnType(ClassDescriptor entity, Attribute attr,
                                                      String sqlType, @Nullable String columnName);

    protected abstract String generateAlterColumnMandatoryStatement(ClassDescriptor entity, Attribute attr,
                                                                    @Nullable String columnName);

    /**
     * Column types returned by `getMappedType` for long and integer identity ids.
     */
    protected abstract String getLongIdentityType();

    protected abstract String getIntegerIdentityType();

    public void processBigDecimalParams(Attribute attr, StringBuilder buffer) {
        // Only BigDecimal attributes are affected. Precision and scale both -1 give "(19, 2)" with
        // a warning. A non-zero precision gives "(p, s)", or "(p)" when the scale is 0. A zero
        // precision appends nothing.
        if (attr.getType() == DataType.BigDecimal) {
            if ((attr.getPrecision() == -1) && (attr.getScale() == -1)) {
                String granularity = "(19, 2)";
                log.warn("Decimal precision and scale haven't been set. Use default values " + granularity);
                buffer.append(granularity);
            } else if (attr.getPrecision() != 0) {
                if (attr.getScale() != 0) {
                    buffer.append(String.format("(%d, %d)", attr.getPrecision(), attr.getScale()));
                } else {
                    buffer.append(String.format("(%d)", attr.getPrecision()));
                }
            }
        }
    }

    @Override
    public String getMappedType(ClassDescriptor entity, Attribute attr) {
        // A non-blank custom SQL type always wins.
        if (attr.getType() instanceof CustomSqlType) {
            String customType = ((CustomSqlType) attr.getType()).getSqlType();
            if (StringUtils.isNotBlank(customType)) {
                return customType;
            }
        }

        // Plain (non-reference, non-id) attributes map temporal types through `getTemporalTypes`
        // and enums by their value kind; any other kind of enum throws. Any other plain attribute
        // yields null here.
        if ((!attr.isClass()) && (!attr.isId())) {
            if (attr.getTemporalType() != null) {
                return getTemporalTypes().get(attr.getTemporalType().toString());
            } else if (attr.isEnum()) {
                EnumType enumType = (EnumType) attr.getType();
                if (enumType.getType() == EnumValueKind.String) {
                    return getMappedType(DataType.String.getClassName());
                } else if (enumType.getType() == EnumValueKind.Integer) {
                    return getMappedType(DataType.Integer.getClassName());
                } else {
                    throw new IllegalStateException("Unknown enum type: " + enumType.getType());
                }
            } else {
                return null;
            }
        } else if (attr.isId()) {
            // Identity ids use the dialect's identity types. Other ids and references fall through
            // to the key type of the id they point to.
            IdType idType = AttributeTypes.getIdType(entity);
            if (idType == IdType.LONG_IDENTITY) {
                return getLongIdentityType();
            } else if (idType == IdType.INTEGER_IDENTITY) {
                return getIntegerIdentityType();
            }
        }
        return getPrimaryKeyDefinitionType(attr);
    }

    protected String generateAlterColumnMandatory(ClassDescriptor entity, Attribute attr,
                                                  @Nullable String columnName) {
        // Starts from the dialect's nullability statement. For an attribute that is not mandatory,
        // that statement is the whole result.
        columnName = getColumnName(attr, columnName);
        String alterColumnScript = generateAlterColumnMandatoryStatement(entity, attr, columnName);

        if (attr.isMandatory()) {
            if (isNotBlank(alterColumnScript)) {
                alterColumnScript = "\n" + alterColumnScript;
            }

            String table = entity.getTable();
            String defaultValue = getDefaultValue(attr);

            // References and unique columns get no generated default. The update is written
            // commented out with a "<default_value>" placeholder, and a WARNING notification names
            // the entity, attribute, table and column.
            if (attr.isClass() || attr.isUnique()) {
                eventEngine.publish(new NotificationEvent("WARNING",
                        messages.formatMessage("AbstractDdlGenerator.alterMandatoryWarning", entity.getName(),
                                attr.getName(), table, columnName)));

                alterColumnScript = "-- " +
                        generateUpdateScript(table, columnName, "<default_value>", true) +
                        alterColumnScript;
            } else {
                // Other mandatory columns first fill existing nulls with `getDefaultValue` when it
                // returns one, so the not-null change can apply to rows that already exist.
                if (defaultValue != null) {
                    alterColumnScript = generateUpdateScript(table, columnName, defaultValue, true) +
                            alterColumnScript;
                }
            }
        }

        return alterColumnScript;
    }

    public void processScriptAddingMandatoryColumn(StringBuilder altered, ClassDescriptor entity, Attribute attr,
                                                   String columnName) {
        // `altered` holds an add-column script without its terminator. Optional columns leave it
        // untouched.
        if (!attr.isMandatory()) {
            return;
        }

        if (attr.isClass() || attr.isUnique()) {
            // For references and unique columns, three commented lines are prepended. Since
            // `insert(0)` runs in reverse, they read: the add-column statement with "not null "
            // removed, a placeholder update without a null check, then the mandatory alter. The
            // original text stays after them. A warning is published.
            String oldScript = altered.toString().replace("not null ", "");
            altered.insert(0, "-- " + generateAlterColumnMandatoryStatement(entity, attr, columnName) + "\n");
            altered.insert(0, "-- " +
                    generateUpdateScript(entity.getTable(), columnName, "<default_value>", false) + "\n");
            altered.insert(0, "-- " + oldScript + "^\n");

            eventEngine.publish(new NotificationEvent("WARNING",
                    messages.formatMessage("AbstractDdlGenerator.addMandatoryWarning",
                            attr.getDdlManipulationColumn(), entity.getTable())));
        } else {
            // Otherwise terminates the add-column statement and appends the mandatory alter, which
            // already starts with an update to the default value where one exists.
            altered.append("^\n").append(generateAlterColumnMandatory(entity, attr, columnName));
        }
    }

    @Override
    public String generateUpdateScript(String table, String column, String value, boolean checkOnNull) {
        Assert.notNull(table, "Table not found");
        Assert.notNull(column, "column is null");
        // The column is upper-cased but the table is not. Example: "update T set COL = 'A' where
        // COL is null ^"; without `checkOnNull` every row is updated.
        String updateString = String.format("update %1$s set %2$s = %3$s", table, column.toUpperCase(), value);
        if (checkOnNull)
            updateString += " where " + column.toUpperCase() + " is null";
        return updateString + " ^";
    }

    @Override
    public String generateUpdateStatement(String table, Map<String, String> columnSetMap, @Nullable String where) {
        // Example: {A=1, B=2} with where "where ID = 5" gives "update T set A = 1,\n B = 2\nwhere
        // ID = 5 ^\n". The where text must include its keyword.
        StringBuilder sb = new StringBuilder("update ").append(table).append(" set");
        int size = columnSetMap.size();
        int index = 0;
        for (Map.Entry<String, String> entry : columnSetMap.entrySet()) {
            sb.append(" ")
                    .append(entry.getKey())
                    .append(" = ")
                    .append(entry.getValue());

            if (index < size - 1) {
                sb.append(",\n");
            }
            index++;
        }

        if (where != null)
            sb.append("\n").append(where);

        sb.append(" ^\n");
        return sb.toString();
    }

    public String getColumnName(Attribute attr, @Nullable String columnName) {
        // An explicit column name is only upper-cased. Otherwise composite-key references use
        // their concatenated join columns and other attributes their DDL column, asserted non-null
        // and normalised.
        if (columnName != null)
            return columnName.toUpperCase();

        String result = attr.isCompKeyType() ? attr.getConcatJoinColumns() : attr.getDdlManipulationColumn();

        Assert.notNull(result, attr.getName() + " column is null");

        return EntityDdlUtils.toUpperIdentifier(result);
    }

    @Nullable
    protected String getDefaultValue(Attribute attr) {
        String value = null;
        AttributeType type = attr.getType();
        // References and untyped attributes get null. Enums use their first declared value, quoted
        // for string enums; an empty enum gives null. Plain data types delegate to
        // `getDefaultValue` with the type label.
        if (!(type == null) && !(attr.isClass())) {
            if (type instanceof EnumType) {
                List<EnumItem> values = ((EnumType) type).getValues();
                if (!values.isEmpty()) {
                    EnumItem item = values.get(0);
                    value = ((EnumType) type).getType() == EnumValueKind.String ? "'" + item.getValue() + "'" :
                            item.getValue();
                }

            } else if (type instanceof DataType) {
                return getDefaultValue(type.getLabel());
            }
        }
        return value;
    }

    @Nullable
    @Override
    public DataType getJavaType(String sqlType, int sqlLength, int sqlScale, boolean returnNullIfNull) {
        // Tries each synonym from `getSqlTypeSynonyms` in order and returns the first that maps to
        // a Java type, or null.
        List<String> synonyms = getSqlTypeSynonyms(sqlType);
        for (String synonym : synonyms) {
            DataType javaType = getJavaTypeWithoutSynonyms(synonym);
            if (javaType != null)
                return javaType;
        }
        return null;
    }

    @Nullable
    private DataType getJavaTypeWithoutSynonyms(String sqlType) {
        // Temporal SQL types always map to `DataType.Date`. Others are looked up by exact,
        // case-sensitive equality with a value of the type map, and the first matching entry wins.
        if (!getTemporalTypes().values().contains(sqlType)) {
            for (Map.Entry<String, String> entry : getJavaTypes().entrySet()) {
                if (Objects.equals(entry.getValue(), sqlType)) {
                    String className = entry.getKey();
                    // The TEXT type name maps back to plain String. Other class names resolve
                    // through `findByClassName`, with `forClassName` as fallback.
                    if (TypeNames.TEXT.getClassName().equals(className)) {
                        return DataType.String;
                    }
                    DataType result = DataType.findByClassName(className);
                    return result != null ? result : DataType.forClassName(className);
                }
            }
        } else {
            return DataType.Date;
        }
        return null;
    }

    @Override
    public String getDropConstraintStatement(String table, String name) {
        // The name is upper-cased and the statement ends with "^\n", so drops can be concatenated
        // directly.
        return String.format("alter table %s drop constraint %s ^\n", table, name.toUpperCase());
    }

    private void generateDropFKConstraint(StringBuilder buffer, String constraintName,
                                          String tableName, String columnName) {

        // A foreign key is dropped only when its table and column belong to the model. That means
        // either some main-store entity with that table maps the column, or a known join table
        // uses it as its join or inverse column, compared case-insensitively.
        boolean drop = false;
        for (ClassDescriptor entity : project.getDataStoreEntities(project.getMainDataStore())) {
            if (StringUtils.equalsIgnoreCase(tableName, entity.getTable())) {
                for (Attribute attribute : entity.getAllAttributes()) {
                    if (StringUtils.equalsIgnoreCase(columnName, attribute.getDdlManipulationColumn())) {
                        drop = true;
                        break;
                    }
                }
            }
        }

        if (!drop) {
            for (Map.Entry<String, JoinTableInfo> entry : getJoinTables().entrySet()) {
                String joinTable = entry.getKey();
                String joinColumn = entry.getValue().getAttribute().getJoinTable().getJoinColumn().getName();
                String inverseJoinColumn = entry.getValue().getAttribute().getJoinTable().getInverseJoinColumn().getName();
                if (tableName.equalsIgnoreCase(joinTable) && (columnName.equalsIgnoreCase(joinColumn)
                        || columnName.equalsIgnoreCase(inverseJoinColumn))) {
                    drop = true;
                    break;
                }
            }
        }

        if (drop) {
            buffer.append(getDropConstraintStatement(tableName, constraintName.toUpperCase()));
        }
    }

    @SneakyThrows
    protected Collection<ConstraintInfo> getDropTableConstraintNames(DatabaseMetaData metaData, String schemaName,
                                                                     String table) {
        Set<ConstraintInfo> constraintInfos = new LinkedHashSet<>();
        // Reads exported keys, that is foreign keys in other tables that reference this table,
        // with a null catalog. `@SneakyThrows` lets `SQLException` escape undeclared.
        try (ResultSet rsForeign = metaData.getExportedKeys(null, schemaName,
                DbSchemaManager.formatName(project, table))) {
            while (rsForeign.next()) {
                ConstraintInfo constraintInfo = new ConstraintInfo();
                constraintInfo.name = rsForeign.getString("FK_NAME");
                constraintInfo.tableName = rsForeign.getString("FKTABLE_NAME");
                constraintInfo.columnName = rsForeign.getString("FKCOLUMN_NAME");

                constraintInfos.add(constraintInfo);
            }
        }
        return constraintInfos;
    }

    protected DdlStatement generateDropReferencingFKConstraints(DatabaseMetaData metaData, String schemaName,
                                                                String table, boolean smartDrop) {
        final StringBuilder buffer = new StringBuilder();
        try {
            Collection<ConstraintInfo> constraintInfos = getDropTableConstraintNames(metaData, schemaName, table);
            constraintInfos.forEach(constraintInfo -> {
                // With `smartDrop`, only foreign keys found in the model are dropped; otherwise
                // every referencing key is.
                if (smartDrop) {
                    generateDropFKConstraint(buffer, constraintInfo.name, constraintInfo.tableName,
                            constraintInfo.columnName);
                } else {
                    buffer.append(getDropConstraintStatement(constraintInfo.tableName, constraintInfo.name.toUpperCase()));
                }
            });
        } catch (Exception e) {
            // SQLException is rethrown undeclared by getDropTableConstraintNames
            if (e instanceof SQLException) {
                // The `SQLException` thrown sneakily by `getDropTableConstraintNames` is wrapped
                // here. Other exceptions are rethrown as they are.
                throw new RuntimeException("SQL exception", e);
            }
            throw e;
        }
        // Returns null rather than an empty DROP statement when nothing is dropped.
        if (buffer.length() > 0) {
            return new DdlStatement(DropAction.DROP, buffer.toString());
        } else {
            return null;
        }
    }

    public String getAddColumnsForEmbeddedAttrStatements(ClassDescriptor entity, Attribute embeddedAttr,
                                                         Collection<Attribute> excludedFromAdd) {
        StringBuilder buffer = new StringBuilder();

        // Recurses into nested embedded attributes and skips excluded ones. Statements are
        // separated by newlines and carry no final newline.
        for (
                Attribute attribute : entityDesignHelper.getEmbeddedEntity(embeddedAttr).getAttributes()) {
            if (excludedFromAdd.contains(attribute))
                continue;

            if (buffer.length() != 0)
                buffer.append('\n');

            if (attribute.isEmbedded()) {
                buffer.append(getAddColumnsForEmbeddedAttrStatements(entity, attribute, excludedFromAdd));
            } else {
                buffer.append(generateAddColumn(entity, attribute));
            }
        }
        return buffer.toString();
    }

    @Nullable
    @SneakyThrows
    protected AlterColumnResult generateAlterColumn(ClassDescriptor entity, Attribute attr,
                                                    ResultSet rsColumns, @Nullable String columnName,
                                                    boolean skipMultiEnums, boolean isJoin) {
        boolean drop = false;

        StringBuilder buffer = new StringBuilder();
        // `TYPE_NAME` is read before the explicit-definition check, so the column row must be
        // present even when the method then returns null.
        String typeName = rsColumns.getString("TYPE_NAME").toLowerCase();
        if (isNotBlank(attr.getColumnDefinition()))
            return null;

        int columnSize = rsColumns.getInt("COLUMN_SIZE");
        int decimalDigits = rsColumns.getInt("DECIMAL_DIGITS");
        // Only the exact value "NO" counts as not-nullable; empty or unknown values count as
        // nullable.
        Boolean isNotNullable = rsColumns.getString("IS_NULLABLE").equals("NO") ? Boolean.TRUE : Boolean.FALSE;

        boolean isTypeDifferent = false;
        String mappedType = getMappedType(entity, attr);
        // A type change is checked only when the mapped type has known synonyms. The length is
        // compared against the new type when the type changed, and against the database type
        // otherwise.
        if (!getSqlTypeSynonyms(mappedType).isEmpty()) {
            isTypeDifferent = typeChanged(attr, typeName, (isNotBlank(attr.getColumnDefinition())) ? attr.getColumnDefinition() : mappedType, columnSize);
        }

        boolean isLengthDifferent = lengthChanged(entity, attr, columnSize, isTypeDifferent ? mappedType : typeName, skipMultiEnums);
        boolean isMandatoryDifferent = false;

        // For join columns, nullability follows the composite-key association that owns the
        // column. Otherwise a mandatory or id attribute must be not-null, except a part of an
        // embeddable composite id.
        if (isJoin) {
            Attribute associationAttr = getAssociationAttrByJoinColumnName(entity, columnName);
            if (associationAttr != null) {
                isMandatoryDifferent = isNotNullable != associationAttr.isMandatory();
            }
        } else {
            isMandatoryDifferent = isNotNullable != (attr.isMandatory() || attr.isId()) &&
                    !isPartCompPk(entity, attr);
        }

        boolean isPrecisionDifferent = precisionChanged(attr, columnSize, typeName);
        boolean isScaleDifferent = scaleChanged(entity, attr, decimalDigits, typeName);
        boolean isConvertableType = isConvertibleType(typeName, mappedType);

        if (columnName == null)
            columnName = attr.getDdlManipulationColumn();

        // A type change the dialect cannot convert leads to a fresh add-column statement. The
        // column is marked for dropping only when `canDeleteColumn` allows it, and that flag comes
        // back in the `AlterColumnResult`.
        if (isTypeDifferent && !isConvertableType) {
            if (canDeleteColumn(entity, columnName)) {
                drop = true;
            }
            buffer.append(generateAddColumn(entity, attr, columnName)).append('\n');
        } else {
            AttributeType type = attr.getType();
            // Only one type-level alter is emitted, chosen in priority order: string length, then
            // precision or scale, then a plain type change for types other than String and
            // BigDecimal.
            if ((type.equals(DataType.String)) && (isLengthDifferent)) {
                buffer.append(generateAlterColumnTypeWithLength(entity, attr, mappedType, columnName)).append('\n');
            } else if (isPrecisionDifferent || isScaleDifferent) {
                if (attr.getPrecision() != 0) {
                    buffer.append(generateAlterColumnDecimal(entity, attr, mappedType, columnName)).append('\n');
                } else {
                    buffer.append(generateAlterColumnType(entity, attr, mappedType, columnName)).append('\n');
                }
            } else if (isTypeDifferent && !type.equals(DataType.String) && !type.equals(DataType.BigDecimal)) {
                buffer.append(generateAlterColumnType(entity, attr, mappedType, columnName)).append('\n');
            }

            if (isMandatoryDifferent) {
                Attribute tmpAttr = attr;
                // For join columns, a copy marked unique is passed, so
                // `generateAlterColumnMandatory` takes the commented placeholder path instead of
                // guessing a default.
                if (isJoin) {
                    tmpAttr = new Attribute().copyFrom(attr);
                    tmpAttr.setUnique(true);
                }
                buffer.append(generateAlterColumnMandatory(entity, tmpAttr, columnName)).append('\n');
            }
        }

        String script = buffer.toString();
        // Returns null when no statement was produced.
        return StringUtils.isBlank(script) ? null : new AlterColumnResult(script, drop);
    }

    private boolean isPartCompPk(ClassDescriptor entity, Attribute attr) {
        // True only when the entity's id is an embeddable class whose attributes include this one.
        Attribute idAttr = EntityDdlUtils.findIdAttribute(entity);
        if (idAttr != null) {
            if (idAttr.getType() instanceof ClassDescriptor) {
                if (((ClassDescriptor) idAttr.getType()).isEmbeddable()) {
                    return ((ClassDescriptor) idAttr.getType()).getAttributes().contains(attr);
                }
            }
        }
        return false;
    }

    @Nullable
    protected Attribute getAssociationAttrByJoinColumnName(ClassDescriptor entity, String column) {
        // Considers only composite-key references and matches the column against their join-column
        // names, ignoring case.
        for (Attribute attr : entity.getAllAttributes()) {
            if (!attr.isCompKeyType())
                continue;

            Map<String, String> joinColumns = attr.getJoinColumns();
            for (String joinColumn : joinColumns.keySet()) {
                if (StringUtils.equalsIgnoreCase(column, joinColumn))
                    return attr;
            }
        }
        return null;
    }

    protected abstract boolean isConvertibleType(String dbType, String newType);

    protected boolean scaleChanged(ClassDescriptor entity, Attribute attr, int decimalDigits, String typeName) {
        // Only BigDecimal attributes can change scale. A database value of -84 or less counts as a
        // change only when the model scale is 0.
        return ((attr.getType() == DataType.BigDecimal) &&
                (decimalDigits != attr.getScale()) &&
                ((decimalDigits > -84) || (attr.getScale() == 0)));
    }

    protected boolean canDeleteColumn(@Nullable ClassDescriptor entity, String columnName) {
        // A blank name, or a column the entity lists as unmapped, is never deleted.
        if (StringUtils.isBlank(columnName)) return false;
        if (entity != null) {
            for (String unmappedColumn : entity.getUnmappedColumns(false)) {
                if (Attribute.isSameColumnName(unmappedColumn, columnName))
                    return false;
            }
        }

        // The "doNotDeleteColumnsStartedWith" setting protects columns by a case-sensitive prefix.
        // For example, with "LEGACY_", column "LEGACY_CODE" is kept.
        String exclude = project.getSetting("doNotDeleteColumnsStartedWith");
        if (StringUtils.isBlank(exclude) || !columnName.startsWith(exclude)) {
            return true;
        }
        return false;
    }

    protected abstract boolean precisionChanged(Attribute attr, int columnSize, String typeName);

    public abstract boolean typeChanged(Attribute attr, String dbType, String newType, int columnSize);

    protected boolean lengthChanged(ClassDescriptor entity, Attribute attr,
                                    int dbColumnLen, String dbType, boolean skipMultiEnums) {
        // Only String attributes are checked. A database length of 0 is treated as "no length".
        if (attr.getType() != DataType.String)
            return false;

        String dbColumnLength = dbColumnLen == 0 ? "" : String.valueOf(dbColumnLen);
        // With `skipMultiEnums`, a database length of 3 against a model length of 31 is treated as
        // unchanged. A model without a length uses the dialect's maximum varchar length.
        Integer colLength = getColumnLength(entity, attr);
        String attrLength = null;
        if (colLength != null) {
            if (skipMultiEnums && dbColumnLen == 3 && (colLength.intValue() == 31)) {
                return false;
            }
            attrLength = colLength.toString();
        } else {
            attrLength = getMaxVarcharLength(dbType).toString();
        }

        if (Objects.equals(Strings.nullToEmpty(dbColumnLength), Strings.nullToEmpty(attrLength))) {
            return false;
        }

        Long columnLen = Long.parseLong((StringUtils.defaultIfEmpty(dbColumnLength, "0")));
        Long attrLen = Long.parseLong(StringUtils.defaultIfEmpty(attrLength, "0"));

        // Without a declared length, only growth counts, so a wider model triggers an alter and a
        // narrower one does not. A declared length must match exactly: model 100 against database
        // 255 is a change.
        if (isNullOrEmpty(attr.getLength())) {
            return attrLen > columnLen;
        }

        return !attrLen.equals(columnLen);
    }

    @Override
    public Integer getMaxVarcharLength(String databaseType) {
        // The database type is not consulted here; the result is always `Integer.MAX_VALUE`.
        return MAX_VARCHAR_LENGTH;
    }

    @Override
    public String generateDropPrimaryKey(String table, String name) {
        // Drops the primary key like any other named constraint.
        return getDropConstraintStatement(table, name);
    }

    public Integer getColumnLength(ClassDescriptor entity, Attribute attr) {
        // Empty lengths give null and numeric text is parsed directly. Otherwise the text is
        // looked up as a constant in the entity's source, or the parent's when the entity has
        // none. Example: "NAME_LENGTH" with constant 50 gives 50.
        if (isNullOrEmpty(attr.getLength())) {
            return null;
        }
        try {
            return Integer.parseInt(attr.getLength());
        } catch (NumberFormatException e) {
            ClassDescriptor descriptor = null;
            if (isNotBlank(entity.getSource())) {
                descriptor = entity;
            } else if (entity.getParent() != null && isNotBlank(entity.getParent().getSource())) {
                descriptor = entity.getParent();
            }
            if (descriptor == null)
                return null;
            Map<String, String> lenColumns = entityDesignHelper.getConstantValues(descriptor);
            if (lenColumns.containsKey(attr.getLength())) {
                try {
                    return Integer.parseInt(lenColumns.get(attr.getLength()));
                } catch (NumberFormatException e1) {
                    // A constant that exists but is not numeric throws instead of being ignored.
                    throw new IllegalStateException("Cannot parse attribute length: " + attr.getLength());
                }
            }
            return null;
        }
    }

    protected boolean isPersistent(Attribute attr) {
        // An attribute counts as persistent when it is a mapped datatype or enum, a single-valued
        // reference with a column, or embedded.
        return isPersistencePrimitive(attr) ||
                isPersistenceClass(attr) ||
                attr.isEmbedded();
    }

    protected String toUnderscore(String camelCase) {
        // Example: "salesOrder" gives "SALES_ORDER"; Guava splits words at upper-case letters.
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, camelCase);
    }

    protected boolean isPersistenceClass(Attribute attr) {
        // Composite-key references count through their concatenated join columns. To-many
        // references never count, because they own no column in this table.
        return (isNotBlank(attr.getColumn()) ||
                (attr.isCompKeyType() && isNotBlank(attr.getConcatJoinColumns())))
                && attr.isClass() && !attr.getCardinality().isMany();
    }

    private boolean isPersistencePrimitive(Attribute attr) {
        return !isNullOrEmpty(attr.getColumn())
                && (attr.isDatatype() || attr.isEnum());
    }

    public String getDecimalParams(ClassDescriptor entity, Attribute attr) {
        // Missing precision defaults to 19 and missing scale to 2, each with a warning. A zero
        // scale drops it: precision 10 with scale -1 gives "10, 2", and precision 10 with scale 0
        // gives "10".
        int precision = attr.getPrecision();
        int scale = attr.getScale();

        if (precision == -1) {
            String granularity;
            granularity = "19";
            log.warn(String.format(
                    "Decimal precision for attribute %s of the entity %s hasn't been set. Use default value " +
                            granularity,
                    attr, entity));
            precision = 19;
        }

        if (scale == -1) {
            String granularity;
            granularity = "2";
            log.warn(String.format("Decimal scale for attribute %s of the entity %s hasn't been set. Use default value " +
                            granularity,
                    attr, entity));
            scale = 2;
        }

        return scale != 0 ? precision + ", " + scale : String.valueOf(precision);
    }

    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String schemaName, String table,
                                                      @Nullable String columnName) {
        // Merges unique and then non-unique indexes, so on a name clash the non-unique entry wins.
        // Any index that includes the column, at any position, is returned; a null column matches
        // nothing.
        Map<String, List<String>> indexCollection = new HashMap<>(getIndexesFromDb(table, metaData, schemaName, true));
        Map<String, List<String>> indexCollection2 = getIndexesFromDb(table, metaData, schemaName, false);
        indexCollection.putAll(indexCollection2);

        Set<String> indexNames = new LinkedHashSet<>();

        indexCollection.forEach((name, columns) -> {
            if (columns.stream().anyMatch(column -> column.equalsIgnoreCase(columnName))) {
                indexNames.add(name);
            }
        });

        return indexNames;
    }

    @SneakyThrows
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData metaData, String schemaName, String table,
                                                           @Nullable String columnName) {
        List<String> constraintNames = new ArrayList<>();

        // Keeps only imported keys whose trimmed column and table equal the formatted names
        // exactly (case-sensitive) and returns their constraint names.
        try (ResultSet rsForeign = metaData.getImportedKeys(metaData.getConnection().getCatalog(), schemaName,
                DbSchemaManager.formatName(project, table))) {
            while (rsForeign.next()) {
                String fkColumnName = StringUtils.trimToEmpty(rsForeign.getString("FKCOLUMN_NAME"));
                String fkTableName = StringUtils.trimToEmpty(rsForeign.getString("FKTABLE_NAME"));
                if (!fkColumnName.equals(DbSchemaManager.formatName(project, columnName)) ||
                        !fkTableName.equals(DbSchemaManager.formatName(project, table))) {
                    continue;
                }
                String name = rsForeign.getString("FK_NAME");
                constraintNames.add(name);
            }
        }

        return constraintNames;
    }

    @SneakyThrows
    protected boolean isColumnMandatory(DatabaseMetaData metaData, String schemaName, String table,
                                        String columnName) {
        // Scans every column of the table. The first name match decides, and a missing column
        // reports not mandatory.
        try (ResultSet rsColumns = metaData.getColumns(null, schemaName,
                DbSchemaManager.formatName(project, table), "%")) {
            while (rsColumns.next()) {
                String columnNameOnDb = rsColumns.getString("COLUMN_NAME");
                if (Attribute.isSameColumnName(columnName, columnNameOnDb)) {
                    return rsColumns.getString("IS_NULLABLE").equals("NO") ? Boolean.TRUE : Boolean.FALSE;
                }
            }
            return Boolean.FALSE;
        }
    }

    @SneakyThrows
    protected boolean columnExists(DatabaseMetaData metaData, String schemaName, String table, String columnName) {
        // Column names are compared with `Attribute.isSameColumnName` rather than plain equality.
        try (ResultSet rsColumns = metaData.getColumns(null, schemaName,
                DbSchemaManager.formatName(project, table), "%")) {
            while (rsColumns.next()) {
                String columnNameOnDb = rsColumns.getString("COLUMN_NAME");
                if (Attribute.isSameColumnName(columnName, columnNameOnDb))
                    return true;
            }
            return Boolean.FALSE;
        }
    }

    protected boolean tableExists(DatabaseMetaData metaData, String schemaName, String table) {
        // Uses the project's main database properties to format the table name.
        return tableExists(metaData, project.getMainDbProperties(), schemaName, table);
    }

    @SneakyThrows
    protected Collection<String> getAllColumnNames(DatabaseMetaData metaData, String schemaName, String table) {
        Set<String> columnNames = new LinkedHashSet<>();
        // Collects non-blank names in database order without duplicates.
        try (ResultSet rsColumns = metaData.getColumns(null, schemaName,
                DbSchemaManager.formatName(project, table), "%")) {
            while (rsColumns.next()) {
                String column = rsColumns.getString("COLUMN_NAME");
                if (StringUtils.isNotBlank(column))
                    columnNames.add(column);
            }
        }

        return columnNames;
    }

    protected Collection<String> getAllTableNames(DatabaseMetaData metaData, String schemaName) throws SQLException {
        // Column 3 of JDBC `getTables` is TABLE_NAME. Only plain tables match, so views are
        // excluded.
        try (ResultSet rsTables = metaData.getTables(null, schemaName,
                "%", new String[]{"TABLE"})) {
            Set<String> tableNames = new LinkedHashSet<>();
            while (rsTables.next()) {
                tableNames.add(rsTables.getString(3));
            }
            return tableNames;
        }
    }

    @SneakyThrows
    protected String createUniqueUnusedColumnName(String table, String columnName) {
        // Opens and closes its own connection and reads the column names of the default schema.
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Collection<String> allColumnNames = getAllColumnNames(metaData, DbSchemaManager.getDefaultSchema(project),
                    table);
            return createUniqueUnusedName(columnName, allColumnNames);
        }
    }

    @SneakyThrows
    protected String createUniqueUnusedTableName(String nameName) {
        // Same as the column variant, but checks table names in the default schema.
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Collection<String> allColumnNames = getAllTableNames(metaData, DbSchemaManager.getDefaultSchema(project));
            return createUniqueUnusedName(nameName, allColumnNames);
        }
    }

    private String createUniqueUnusedName(String name, Collection<String> allNames) {
        // The postfix is "__U" plus five random digits, lower-cased when the name is all lower
        // case. A counter is appended until no case-insensitive clash remains: "name__u48213"
        // taken gives "name__u482131". The result still matches `UNUSED_NAME_PATTERN`.
        String postfix = getUnusedPostfix();

        String nameLowerCase = name.toLowerCase();

        if (nameLowerCase.equals(name)) {
            postfix = postfix.toLowerCase();
        }

        String initialName = name + postfix;

        String newName = initialName;

        int i = 1;
        List<String> allNamesLowerCase = convertToLowerList(allNames);
        while (allNamesLowerCase.contains(newName.toLowerCase())) {
            newName = initialName + (i++);
        }

        return newName;
    }

    protected String getUnusedPostfix() {
        String id = RandomStringUtils.randomNumeric(5);
        return "__U" + id;
    }

    protected boolean isUnusedName(String name) {
        // True when the name ends in the unused-name suffix and something non-blank remains before
        // it.
        return isNotBlank(getOriginalNameForUnusedCase(name));
    }

    @Nullable
    public static String getOriginalNameForUnusedCase(String name) {
        // Blank names give null. The name is trimmed, then the suffix is stripped: "CODE__U12345"
        // gives "CODE", while "CODE__U123", with fewer than five digits, gives null.
        if (isBlank(name))
            return null;

        name = name.trim();
        Matcher matcher = UNUSED_NAME_PATTERN.matcher(name);
        if (matcher.find()) {
            return name.substring(0, matcher.start(0));
        }

        return null;
    }

    @SneakyThrows
    protected boolean tableExists(DatabaseMetaData metaData, DbProperties properties, String schemaName, String table) {
        // True when the metadata returns at least one plain table for the formatted name.
        try (ResultSet rsTables = metaData.getTables(null, schemaName,
                DbSchemaManager.formatIdentifier(properties, table), new String[]{"TABLE"})) {
            return rsTables.next();
        }
    }

    protected boolean functionExist(DatabaseMetaData metaData, DbProperties properties, String schemaName, String function)
            throws SQLException {
        // True when the metadata returns at least one function for the formatted name.
        try (ResultSet rsFunctions = metaData.getFunctions(null,
                schemaName,
                DbSchemaManager.formatIdentifier(properties, function))) {
            return rsFunctions.next();
        }
    }

    @Override
    public String getSequenceName(String metaclassName) {
        // Each '$' becomes '_': "sales$Order" gives "seq_id_sales_Order". A blank name throws.
        if (isBlank(metaclassName))
            throw new IllegalArgumentException("entityName is blank");

        return "seq_id_" + metaclassName.replace("$", "_");
    }

    @SneakyThrows
    protected long getMaxIdValue(DatabaseMetaData metaData, String primaryKeyColumn, String table) {
        // `getLong` reads SQL NULL as 0, so an empty table gives 0. The statement and result set
        // are closed after use.
        long maxValue = 0;
        try (Statement statement = metaData.getConnection().createStatement()) {
            try (ResultSet rsMax = statement.executeQuery(String.format("select max(%s) from %s",
                    primaryKeyColumn, table))) {
                while (rsMax.next()) {
                    maxValue = rsMax.getLong(1);
                }
            }
        }
        return maxValue;
    }

    @Override
    public String generateSequenceForIdColumn(ClassDescriptor entity, DatabaseMetaData metaData, String schemaName,
                                              long increment) {
        // Requires a table and a parent, and accepts only plain INTEGER or LONG ids; any other id
        // type throws.
        String table = entity.getTable();
        Assert.notNull(table, "Table not found for " + entity.getFqn());
        Assert.notNull(entity.getParent(), "Parent is null");

        IdType idType = AttributeTypes.getIdType(entity);
        if (idType == IdType.INTEGER || idType == IdType.LONG)
            ;
        else {
            throw new IllegalStateException("Incorrect id type(" + idType + ") for generation sequence");
        }

        Attribute idAttr = EntityDdlUtils.requireIdAttribute(entity);
        String primaryKeyColumn = entity.getAttributeColumn(idAttr);
        long maxIdValue = getMaxIdValue(metaData, primaryKeyColumn, table);

        long restart;

        // Restarts at the next multiple of the increment above the current maximum, or at max + 1
        // when the maximum already is one. Max 47 with step 10 gives 50, max 50 gives 51, and an
        // empty table gives 1. A zero increment makes the modulo throw `ArithmeticException`.
        if (maxIdValue > 0) {
            long i = maxIdValue % increment;
            restart = i == 0 ? maxIdValue + 1 : (maxIdValue + (increment - i));
        } else {
            restart = 1;
        }
        return generateSequence(getSequenceName(entity.getName()), restart, increment);
    }

    @Nullable
    protected String getImportedKeyName(DatabaseMetaData metaData, String schemaName, String table, String column) {
        // Returns the name of the first imported key on the column, matched exactly after
        // formatting, or null when there is none or on `SQLException`.
        try (ResultSet foreignKeys = metaData.getImportedKeys(metaData.getConnection().getCatalog(), schemaName,
                DbSchemaManager.formatName(project, table))) {
            while (foreignKeys.next()) {
                String fkColumnName = StringUtils.trimToEmpty(foreignKeys.getString("FKCOLUMN_NAME"));
                if (!fkColumnName.equals(DbSchemaManager.formatName(project, column)))
                    continue;

                return foreignKeys.getString("FK_NAME");
            }
        } catch (SQLException e) {
            return null;
        }
        return null;
    }

    @Nullable
    protected DeletePolicy getImportedKeyDeletePolicy(DatabaseMetaData metaData, String schemaName, String table,
                                                      String column) {
        try (ResultSet foreignKeys = metaData.getImportedKeys(metaData.getConnection().getCatalog(), schemaName,
                DbSchemaManager.formatName(project, table))) {
            // Only the first key on the column is read. Cascade maps to CASCADE and set-null to
            // UNLINK; every other rule, no key, or an error gives null.
            while (foreignKeys.next()) {
                String fkColumnName = StringUtils.trimToEmpty(foreignKeys.getString("FKCOLUMN_NAME"));
                if (!fkColumnName.equals(DbSchemaManager.formatName(project, column)))
                    continue;
                int ref = foreignKeys.getInt("DELETE_RULE");

                if (ref == DatabaseMetaData.importedKeyCascade)
                    return DeletePolicy.CASCADE;
                else if (ref == DatabaseMetaData.importedKeySetNull)
                    return DeletePolicy.UNLINK;
                return null;
            }
        } catch (SQLException e) {
            return null;
        }
        return null;
    }

    protected boolean isForeignKey(DatabaseMetaData metaData, String schemaName, String table, Attribute attr,
                                   @Nullable String column) {
        // True when an imported key from this column points to the attribute's target table and
        // primary-key column, compared case-insensitively. The attribute type must be an entity
        // descriptor. SQL errors are logged and give false.
        try (ResultSet importedKeys = metaData.getImportedKeys(metaData.getConnection().getCatalog(), schemaName,
                DbSchemaManager.formatName(project, table))) {
            while (importedKeys.next()) {
                String fkColumnName = StringUtils.trimToEmpty(importedKeys.getString("FKCOLUMN_NAME"));
                String pkTable = StringUtils.trimToEmpty(importedKeys.getString("PKTABLE_NAME"));
                String pkColumn = StringUtils.trimToEmpty(importedKeys.getString("PKCOLUMN_NAME"));

                String packName = getAttributeTable(attr);
                String primaryKeyColumn = getPrimaryKeyColumn((ClassDescriptor) attr.getType());
                String columnName = getColumnName(attr, column);

                if (StringUtils.equalsIgnoreCase(pkTable, packName) &&
                        StringUtils.equalsIgnoreCase(pkColumn, primaryKeyColumn) &&
                        StringUtils.equalsIgnoreCase(fkColumnName, columnName)) {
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
        // Tries the type itself first, then each synonym in order.
        TemporalType temporalType = findTemporalTypeByColumnType(sqlType);
        if (temporalType != null)
            return temporalType;

        List<String> synonyms = getSqlTypeSynonyms(sqlType);
        for (String synonym : synonyms) {
            TemporalType temporalTypeFromSynonym = findTemporalTypeByColumnType(synonym);
            if (temporalTypeFromSynonym != null) {
                return temporalTypeFromSynonym;
            }
        }
        return null;
    }

    @Nullable
    public TemporalType findTemporalTypeByColumnType(String sqlType) {
        // Compares with the values of the temporal type map, ignoring case, and converts the
        // matching key with `TemporalType.fromName`.
        for (Map.Entry<String, String> entry : getTemporalTypes().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(sqlType)) {
                return TemporalType.fromName(entry.getKey());
            }
        }

        return null;
    }

    @Override
    public Map<String, JoinTableInfo> getJoinTables() {
        // Covers every entity of the main data store.
        return getJoinTables(project.getDataStoreEntities(project.getMainDataStore()));
    }

    public Map<String, JoinTableInfo> getJoinTables(Collection<? extends ClassDescriptor> entities) {
        // Many-to-many attributes with a join table are keyed by the lower-cased table name, so a
        // second attribute naming the same table replaces the first. The `HashMap` gives no
        // defined order.
        Map<String, JoinTableInfo> result = new HashMap<>();

        for (ClassDescriptor entity : entities) {
            for (Attribute attr : entity.getAttributes()) {
                if ((attr.getJoinTable() != JoinTableDefinition.NONE)
                        && (attr.getCardinality() == Cardinality.MANY_TO_MANY)) {
                    String joinTable = attr.getJoinTable().getName();
                    result.put(joinTable.toLowerCase(), new JoinTableInfo(entity, attr));
                }
            }
        }
        return result;
    }

    @SuppressWarnings("ConstantConditions")
    protected String getShortName(String prefix, String tableName, String type,
                                  LinkedHashSet<String> uniqueFields, boolean checkFKNameExist) {
        // Components are: prefix without underscores, first table segment, rest of the table name,
        // type, and fields. Example with limit 30, "IDX_", table SALES_CUSTOMER_ORDER and field
        // CUSTOMER: the 33 characters force shortening. Acronym length 6 turns CUSTOMER_ORDER into
        // CUSTOMORDER (still 30, not below the limit), then CUSTOMER into CUSTOM, giving
        // "IDX_SALES_CUSTOMORDER_CUSTOM".
        List<String> components = new ArrayList<>();

        int indexMain = -1;

        if (isNotBlank(prefix)) {
            components.add(prefix.replace("_", ""));
        }

        if (isNotBlank(tableName)) {
            indexMain = tableName.indexOf("_");
            if (indexMain != -1) {
                String first = tableName.substring(0, indexMain);
                components.add(first);
                tableName = tableName.replace(first + "_", "");
            }
            components.add(tableName);
        }

        if (isNotBlank(type)) {
            components.add(type);
        }

        if (!uniqueFields.isEmpty()) {
            components.addAll(uniqueFields);
        }

        int maxLength = getIdentifierMaxLength();
        boolean notRequireShorted = shortNameLength(components) < maxLength;

        // The prefix and the first table segment are never abbreviated; shortening starts after
        // them and stops as soon as the name fits.
        int skipPrefixCount = !Strings.isNullOrEmpty(prefix) ? 1 : 0;
        if (indexMain != -1)
            skipPrefixCount += 1;
        int partLength = 1;

        if (!notRequireShorted) {
            partLength = getAcronymLength(components, skipPrefixCount);
        }

        boolean shorted = false;
        int index = skipPrefixCount;
        while (!notRequireShorted && index < components.size()) {
            String element = components.get(index);
            components.set(index, getAcronym(element, partLength));
            shorted = true;
            notRequireShorted = shortNameLength(components) < maxLength;
            index++;
        }

        StringBuilder result = new StringBuilder(Joiner.on("_").skipNulls().join(components));

        // A name still too long is cut to the limit. Only shortened names go through `makeUnique`.
        if (result.length() >= getIdentifierMaxLength()) {
            result.delete(getIdentifierMaxLength(), result.length());
        }

        if (shorted) {
            makeUnique(result, checkFKNameExist);
        }

        return result.toString();
    }

    private void makeUnique(StringBuilder result, boolean checkFKNameExist) {
        // Appends 1, 2, … while `constraintExists` reports a clash, cutting the base so the total
        // fits. For example, a 30-character name at limit 30 becomes its first 29 characters plus
        // "1". In this class nothing clashes.
        Integer uid = 0;
        String uniqueName = result.toString();
        while (constraintExists(uniqueName, checkFKNameExist)) {
            uid++;
            int length = getIdentifierMaxLength();
            int lengthCount = uid.toString().length();
            if ((result.length() + lengthCount) > length) {
                uniqueName = result.substring(0, length - lengthCount) + uid;
            } else {
                uniqueName = result.toString() + uid;
            }
        }
        result.replace(0, result.length(), uniqueName);
    }

    private int shortNameLength(List<String> components) {
        // Total length when the components are joined with '_'; an empty list gives -1.
        int length = 0;
        for (String comp : components) {
            length += comp.length() + "_".length();
        }

        return length - "_".length();
    }

    private int getAcronymLength(List<String> components, int skipPrefixCount) {
        // Counts up the per-word length until words × length, plus the fixed prefix parts and
        // separators, reaches the limit, and returns the last length that fit. This can be 0 when
        // even one character per word does not fit. With nothing after the prefix it returns 1.
        if (components.size() <= skipPrefixCount)
            return 1;
        int length = 0;
        for (int i = 0; i < skipPrefixCount; i++) {
            length += components.get(i).length();
            length += "_".length();
        }

        int wordsCount = 0;
        for (int i = skipPrefixCount; i < components.size(); i++) {
            String field = components.get(i);
            if (isNotBlank(field))
                wordsCount += field.split("_").length;
        }

        int increment = 1;
        int countUnderscore = components.size() - skipPrefixCount - 1;
        while (length + wordsCount * increment + countUnderscore < getIdentifierMaxLength()) {
            increment++;
        }

        return increment - 1;
    }

    protected int getIdentifierMaxLength() {
        // -1 disables shortening, so every name builder takes its unshortened branch.
        return -1;
    }

    protected boolean constraintExists(String name, boolean checkFKNameExist) {
        // Returns false in this class, so `makeUnique` never appends a counter.
        return false;
    }

    protected ColumnInfo createColumnInfo(String columnName, ResultSet rsColumns) {
        ColumnInfo column = new ColumnInfo();
        column.name = columnName;

        try {
            // Builds a lower-case type with size and non-zero decimal digits, such as
            // "varchar(255)" or "numeric(19, 2)". Types in `getNoParameterTypes` and sizes of 0 or
            // less keep the bare name.
            String typeName = rsColumns.getString("TYPE_NAME").toLowerCase();
            column.type = typeName;
            int columnSize = rsColumns.getInt("COLUMN_SIZE");
            if (columnSize > 0) {
                if (!this.getNoParameterTypes().contains(typeName)) {
                    int decimalDigits = rsColumns.getInt("DECIMAL_DIGITS");
                    column.type = column.type + "(" + columnSize;
                    if (decimalDigits != 0) {
                        column.type = column.type + ", " + decimalDigits;
                    }
                    column.type = column.type + ")";
                }
            }

            return column;
        } catch (SQLException e) {
            throw new RuntimeException("Exception when get column info", e);
        }
    }

    public String wrapColumnInQuotesIfNeeded(String object) {
        // Blank names and names already containing '"' or '`' are returned unchanged.
        if (isBlank(object) || StringUtils.contains(object, "\"") || StringUtils.contains(object, "`"))
            return object;

        // Names that need quoting or are reserved words are wrapped in double quotes with their
        // case kept; all others are upper-cased, so "name" becomes "NAME".
        if (EntityDdlUtils.needsQuoting(object)
                || getDbDialect().isReservedWord(object)
        ) {
            return getWrapQuote(false) + object + getWrapQuote(false);
        }

        return object.toUpperCase();
    }

    @Override
    public String getWrapQuote(boolean deployed) {
        // With `deployed` true, returns a backslash followed by a double quote; otherwise a plain
        // double quote.
        return deployed ? "\\\"" : "\"";
    }

    public String getDefaultEnumColumnLength() {
        // Delegates to the project's enum settings.
        return EnumSettingsUtils.getDefaultColumnLength(project);
    }
}
