/*
 * Generates SQL DDL for an entity model: init scripts that create tables, join tables, keys and
 * indexes, and update scripts that compare the model with the live schema read through
 * StudioDbMetaData. Statements end with a "^" delimiter and are grouped into "-- begin NAME" / "--
 * end NAME" blocks, which addTableBlock, updateTableBlock and getLocationIn insert, merge and
 * locate. activate must run first, since it sets the data store, the metadata reader and the
 * entity lists that everything else reads. generateUpdates also binds an open connection to the
 * reader for the run. Dialect subclasses supply the abstract statements and can override the
 * naming and type hooks.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.ddl.metadata.ConstraintInfo;
import com.telsaria.studio.backend.ed.ddl.metadata.DbColumn;
import com.telsaria.studio.backend.ed.ddl.metadata.DbImportedKey;
import com.telsaria.studio.backend.ed.ddl.metadata.DbIndexInfo;
import com.telsaria.studio.backend.ed.ddl.metadata.DbTable;
import com.telsaria.studio.backend.ed.ddl.metadata.StudioDbMetaData;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CharDatatype;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Entity.DbScriptGenerationMode;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.DeletePolicy;
import com.telsaria.studio.backend.model.EntityAttribute.TemporalType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.Enum.Value;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.JoinTableAttribute;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.annotation.AnnotationDefaults;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.ExceptionResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.common.Preconditions;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import one.util.streamex.StreamEx;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * State is per instance and is replaced by activate on each call. When an identifier limit
 * applies, the naming methods report every generated name to addExistingConstraint until
 * clearExistingConstraints runs at the end of constraint generation.
 */
public abstract class AbstractDdlGenerator implements DdlGenerator{

    /**
     * Project settings read once in the constructor. They switch the FK and index naming format,
     * one-to-one FK indexes, cascading deletes for joined inheritance, the column-deletion exclude
     * mask and separate drop scripts.
     */
    protected final ProjectState projectConfigState;

    protected static Logger log = Logger.getInstance(AbstractDdlGenerator.class);

    /**
     * Formatted with the upper-cased table name. getLocationIn accepts a marker only when a
     * newline, space, carriage return or the end of the script follows it, so "-- begin USER" does
     * not match inside "-- begin USER_ROLE".
     */
    protected static final String TABLE_BLOCK_BEGIN = "-- begin %s";
    protected static final String TABLE_BLOCK_END = "-- end %s";

    protected static final String ID = "id";
    /**
     * Prefix of generated index names. checkNotSystemIndex combines it with the project namespace
     * to decide which database indexes this generator may drop.
     */
    protected static final String INDEX_PREFIX = "IDX_";

    /**
     * Matches a trailing "__U" or "__u" followed by at least five digits, the shape that
     * getUnusedPostfix and createUniqueUnusedName produce. getOriginalNameForUnusedCase cuts the
     * name at the match, so "NAME__U12345" yields "NAME".
     */
    protected static Pattern UNUSED_NAME_PATTERN = Pattern.compile("__[Uu]\\d{5}\\d*$");

    /**
     * Default maximum varchar length, used when an attribute has no length.
     */
    protected static final Integer MAX_VARCHAR_LENGTH = Integer.MAX_VALUE;

    /**
     * Source of the namespace, of entities looked up by FQN, of base-project groups and of the
     * entity lists that activate reads.
     */
    protected StudioProject studioProject;
    protected Project project;
    /**
     * Supplies the connection that generateUpdates opens for the active store.
     */
    protected DbManager dbManager;
    protected DdlLoader ddlLoader;
    /**
     * activate replaces it with an unmodifiable list of the entities kept in the active data
     * store. Until then it is empty, so init and update generation see no entities.
     */
    protected List<Entity> projectEntities = new ArrayList<>();
    /**
     * activate rebuilds it with one wrapper per base project. findEntitiesByArtifactGroup and the
     * discriminator check in generateInitAlterRootBaseEntity read it.
     */
    protected List<BaseProjectLightWrapper> baseProjectLightWrappers = new ArrayList<>();
    /**
     * Set together with studioMetaData by setDataStore and null until then. addTableBlock,
     * getOnDelete and the quoting methods dereference it.
     */
    protected RdbmsStore dataStore;
    /**
     * Metadata reader for the active store. generateUpdates binds a live connection to it, and the
     * index, column, key and table lookups below all go through it.
     */
    protected StudioDbMetaData studioMetaData;

    /**
     * Only looks up per-project services. The data store and the metadata reader stay unset until
     * activate or setDataStore is called.
     */
    protected AbstractDdlGenerator(Project project) {
        this.project = project;
        this.dbManager = DbManager.getInstance(project);
        this.ddlLoader = DdlLoader.getInstance(project);
        this.projectConfigState = PluginProjectConfig.getInstance(project).getState();
        this.studioProject = StudioProject.getInstance(project);
    }

    // replace common delimiter to server delimiter
    protected String replaceDelimiter(String ddlScript) {
        // The first pass turns each lone "^" (no caret on either side) into ";". The second pass
        // turns a doubled "^^" into a literal "^". So "create table T (...)^" becomes "create
        // table T (...);" and "a ^^ b" becomes "a ^ b". Each match consumes the character before
        // the caret, so a caret at position 0 stays as it is.
        return ddlScript.replaceAll("([^\\^])\\^([^\\^]|\\z)", "$1;$2").replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    /**
     * Squeezes runs of blank lines. Every "\n\n" loses one newline unless it sits right before a
     * "-- begin " marker, so one blank line is left before each table block. For "a\n\n\nb" the
     * pair at index 1 is shortened twice, giving "a\nb". A null or empty script is returned
     * unchanged.
     */
    protected String postProcessDdlWithoutReplaceDelimiter(String ddl) {
        if (Strings.isNullOrEmpty(ddl)) return ddl;

        StringBuilder sb = new StringBuilder(ddl);
        int idx = sb.indexOf("\n\n");
        // Formatting with an empty name gives "-- begin " with a trailing space, which matches the
        // start of every block marker.
        String blockBegin = String.format(TABLE_BLOCK_BEGIN, "");
        while (idx != -1) {
            // The pair is kept only when the next marker starts two characters later, that is,
            // when the pair directly precedes it. With no marker after idx, indexOf returns -1;
            // the comparison against -3 then fails and the pair is shortened.
            if (idx != sb.indexOf(blockBegin, idx) - 2) {
                sb.deleteCharAt(idx);
                // The search restarts at the same index, because removing one newline can leave
                // another pair there.
                idx = sb.indexOf("\n\n", idx);
            } else {
                // A kept pair is stepped over by one character, so the loop moves on to the next
                // pair.
                idx = sb.indexOf("\n\n", idx + 1);
            }
        }

        // This tests the input, not the buffer. After the loop a leading newline remains as a
        // single character, and it is removed here.
        if (ddl.startsWith("\n")) {
            sb.deleteCharAt(0);
        }

        sb.trimToSize();
        return sb.toString();
    }

    /**
     * Blank lines are squeezed before the "^" delimiters become ";", so replaceDelimiter receives
     * the text in its final layout.
     */
    protected String postProcessDdl(String ddl) {
        return replaceDelimiter(postProcessDdlWithoutReplaceDelimiter(ddl));
    }

    /**
     * Builds a CREATE TABLE block for each persistent, non-embeddable base-project entity that has
     * a table and is generated as a table rather than a view. Then come the many-to-many join
     * tables, then ALTER statements for entities whose rows live in a table of another base
     * project. Returns null when script generation is off for the base project. The result is not
     * post-processed.
     */
    @Nullable
    @Override
    public String generateBaseInitDdl(BaseProjectLightWrapper baseProject) {
        if (!baseProject.isGenerateDdlScripts()) return null;

        StringBuilder sb = new StringBuilder();

        Collection<BaseEntity> entities = baseProject.getEntities();
        for (BaseEntity baseEntity : entities) {
            if (baseEntity.isPersistentEntity() && !baseEntity.isEmbeddable()
                    && !Strings.isNullOrEmpty(baseEntity.getTable()) && baseEntity.isGenerateDdlAndNotDbView()) {
                String baseTableCode = generateTable(baseEntity);
                // addTableBlock upper-cases the name. If a block with that name already exists, it
                // replaces that block's content instead of appending a second block.
                addTableBlock(sb, baseEntity.getDdlManipulationTable(), baseTableCode);
            }
        }

        // Keys are lower-cased join table names, so two attributes that share a join table produce
        // a single CREATE statement.
        Map<String, JoinTableAttribute> joinTables = getJoinTables(entities);
        generateJoinTables(sb, joinTables);

        generateUpdatesForModifyingBaseEntities(entities, sb, true);

        return sb.toString();
    }

    /**
     * Same sequence as generateBaseInitDdl, but for the project's own entities, with two
     * differences. A child that shares its JOINED parent's table is skipped, because the parent's
     * block already creates that table. The result gets the blank-line cleanup but keeps the "^"
     * delimiters.
     */
    @Override
    public String generateInitDdl() {
        StringBuilder builder = new StringBuilder();
        for (Entity entity : projectEntities) {
            if (entity.isPersistentEntity() && !entity.isEmbeddable() && !Strings.isNullOrEmpty(entity.getTable()) && entity.isGenerateDdlAndNotDbView()) {
                if (!hasJoinedParentWithSameTable(entity)) {
                    String entityCode = generateTable(entity);
                    addTableBlock(builder, entity.getDdlManipulationTable(), entityCode);
                }
            }
        }

        Map<String, JoinTableAttribute> joinTables = getJoinTables();
        generateJoinTables(builder, joinTables);

        // true selects the ADD COLUMN variant. Constraint generation passes false to get the FK
        // and index statements for the same root tables.
        generateUpdatesForModifyingBaseEntities(projectEntities, builder, true);

        return postProcessDdlWithoutReplaceDelimiter(builder.toString());
    }

    /**
     * <p>
     * Check that a joined persistent parent has the same table name.
     * If so, then the table of the current entity should not be generated separately.
     * </p>
     * Example:
     * <pre>
     *     &#064;Table(name = "TABLE")
     *     &#064;Entity
     *     &#064;Inheritance(strategy = InheritanceType.JOINED)
     *     class A {...}
     *
     *     &#064;Table(name = "table")
     *     &#064;Entity
     *     class B extends A {...}
     * </pre>
     * In this case, the table of {@code B} is already in the ddl script for {@code A}
     */
    public boolean hasJoinedParentWithSameTable(@NotNull Entity childEntity) {
        final String entityTable = childEntity.getTable();
        final Entity parent = EntityDesignHelper.getPersistentParent(childEntity);

        // All five checks must pass. The result is false for an entity without a table or without
        // a persistent parent, and for one whose parent uses another strategy or has no table.
        return !StringUtil.isEmpty(entityTable)
                && parent != null
                && EntityDesignHelper.getInheritanceType(parent) == InheritanceType.JOINED
                && StringUtil.isNotEmpty(parent.getTable())
                && DbIdentifierHelper.compareIdentifier(entityTable, parent.getTable());
    }

    private void generateJoinTables(StringBuilder builder, Map<String, JoinTableAttribute> joinTables) {
        for (JoinTableAttribute joinTableAttribute : joinTables.values()) {
            Entity entity = joinTableAttribute.getEntity();
            EntityAttribute attribute = joinTableAttribute.getAttribute();
            JoinTable annotation = attribute.getJoinTable();

            String joinTableCode = generateJoinTable(entity, attribute);
            addTableBlock(builder, annotation.getName(), joinTableCode);
        }
    }

    /**
     * For every entity whose data lives in a table of a base-project ancestor, emits one block on
     * that ancestor's table. The block holds ADD COLUMN statements when isInit is true, and FK
     * constraints and indexes otherwise. The set lists each root table once even when several
     * entities share it; it relies on Entity equality.
     */
    private void generateUpdatesForModifyingBaseEntities(Collection<? extends Entity> entities, StringBuilder builder,
            boolean isInit) {
        Set<Entity> additionalParentSet = new HashSet<>();
        for (Entity entity : entities) {
            Entity additionalParent = getRootBaseEntity(entity);
            if (additionalParent != null && !additionalParentSet.contains(additionalParent)) {
                // The descendants found here are the entities whose columns are added to the root
                // table, or constrained on it.
                List<Entity> childEntities = getChildEntitiesHierarchyWithSingleTableStrategy(entities, additionalParent);
                String codeForAdditionalParent = isInit ?
                        generateInitAlterRootBaseEntity(additionalParent, childEntities) :
                        generateInitConstraintsForRootBaseEntity(additionalParent, childEntities, false);
                addTableBlock(builder, additionalParent.getDdlManipulationTable(), codeForAdditionalParent);
                additionalParentSet.add(additionalParent);
            }
        }
    }

    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean isDbInit) {
        // Throws when the entity has no id attribute. The column comes from entity.getColumnName,
        // and its escape quotes are trimmed before the statement is built.
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttribute(entity);
        Preconditions.checkNotNullArgument(idAttribute, "Id attribute not found. Entity: " + entity.getFqn());
        String pkColumn = entity.getColumnName(idAttribute);

        ConstraintScript pkConstraint = generatePrimaryKeyConstraint(entity.getDdlManipulationTable(),
                Collections.singletonList(DbIdentifierHelper.trimEscapeQuotes(pkColumn, false)));
        return pkConstraint.getCode();
    }

    @Override
    public ConstraintScript generatePrimaryKeyConstraint(String table, Collection<String> pkColumns) {
        // Composite keys keep the given order, so ["A_ID", "B_ID"] becomes "A_ID, B_ID".
        String fields = Joiner.on(", ").join(pkColumns);
        // The name is cut to the dialect's identifier limit, if it has one.
        String pkName = "PK_" + DbIdentifierHelper.convertToClearValidIdentifier(table).toUpperCase();
        // Truncation applies only when the dialect reports a positive limit. If the cleaned table
        // name is APP_USER, the name is PK_APP_USER (11 characters); with a limit of 10,
        // StringUtils.left cuts it to PK_APP_USE.
        if (getIdentifierMaxLength() > 0) {
            pkName = StringUtils.left(pkName, getIdentifierMaxLength());
        }

        // For table APP_USER and column ID the script reads "alter table APP_USER add constraint
        // PK_APP_USER primary key (ID) ^".
        return new ConstraintScript(
                ScriptAction.CREATE,
                String.format("alter table %1$s add constraint %2$s primary key (%3$s) ^",
                        table,
                        pkName,
                        fields));
    }

    /**
     * Builds the FK constraints and indexes for the entities of one base project, then the
     * join-table FKs, then the constraints for tables owned by other base projects, and finally
     * calls clearExistingConstraints. Returns null when script generation is off for the base
     * project.
     */
    @Nullable
    @Override
    public String generateBaseInitConstraint(BaseProjectLightWrapper baseProjectLightWrapper) {
        if (!baseProjectLightWrapper.isGenerateDdlScripts()) return null;

        StringBuilder sb = new StringBuilder();

        // The entities come from the wrapper list that activate built, matched by artifact group.
        // An unknown group yields an empty collection and so an empty script.
        Collection<BaseEntity> entities = findEntitiesByArtifactGroup(baseProjectLightWrapper.getArtifactGroup());
        for (BaseEntity baseEntity : entities) {
            // Unlike the table pass, this filter drops mapped superclasses rather than requiring a
            // persistent entity. Whether DDL is generated for the entity is checked inside
            // generateEntityInitConstraints, which returns "" when it is not.
            if (!baseEntity.isMappedSuperclass() && !baseEntity.isEmbeddable() && !Strings.isNullOrEmpty(baseEntity.getTable())) {
                String baseTableInitCode = generateEntityInitConstraints(baseEntity, false);
                if (!baseTableInitCode.isEmpty()) {
                    addTableBlock(sb, baseEntity.getDdlManipulationTable(), baseTableInitCode);
                }
            }
        }

        Map<String, JoinTableAttribute> joinTables = getJoinTables(entities);
        generateJoinTableConstraints(sb, joinTables);

        generateUpdatesForModifyingBaseEntities(entities, sb, false);

        // A hook that does nothing in this class. It is called once the whole script is built and
        // is the counterpart of addExistingConstraint.
        clearExistingConstraints();

        return sb.toString();
    }

    /**
     * Counterpart of generateBaseInitConstraint for project entities, with the same skip for
     * children that share a JOINED parent's table. The result is cleaned of extra blank lines but
     * keeps "^".
     */
    @Override
    public String generateInitConstraints() {
        StringBuilder builder = new StringBuilder();
        for (Entity entity : projectEntities) {
            if (!entity.isMappedSuperclass() && !entity.isEmbeddable() && !Strings.isNullOrEmpty(entity.getTable())) {
                if (!hasJoinedParentWithSameTable(entity)) {
                    String entityInitCode = generateEntityInitConstraints(entity, false);
                    if (!entityInitCode.isEmpty()) {
                        addTableBlock(builder, entity.getDdlManipulationTable(), entityInitCode);
                    }
                }
            }
        }

        Map<String, JoinTableAttribute> joinTables = getJoinTables();
        generateJoinTableConstraints(builder, joinTables);

        generateUpdatesForModifyingBaseEntities(projectEntities, builder, false);

        clearExistingConstraints();

        return postProcessDdlWithoutReplaceDelimiter(builder.toString());
    }

    /**
     * Emits the FK pair of each join table in its own block. Null or empty code adds nothing; that
     * happens when the attribute type is not an entity or neither side generates DDL.
     */
    private void generateJoinTableConstraints(StringBuilder builder, Map<String, JoinTableAttribute> joinTables) {
        for (JoinTableAttribute joinTableAttribute : joinTables.values()) {
            Entity entity = joinTableAttribute.getEntity();
            EntityAttribute attribute = joinTableAttribute.getAttribute();
            String joinTableName = attribute.getJoinTable().getName();
            String joinTableCode = generateJoinTableConstraints(entity, attribute, false);
            if (!Strings.isNullOrEmpty(joinTableCode))
                addTableBlock(builder, joinTableName, joinTableCode);
        }
    }

    /**
     * Builds one entity's constraint script in a fixed order: FK constraints, then unique indexes,
     * then FK and annotation indexes, one statement per line. Views and entities with DDL
     * generation off get an empty string.
     */
    protected String generateEntityInitConstraints(Entity entity, boolean isSingleTable) {
        if (!entity.isGenerateDdlAndNotDbView()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();

        for (ConstraintScript constraintScript : generateConstraints(entity, isSingleTable)) {
            builder.append(constraintScript.getCode()).append('\n');
        }

        for (ConstraintScript uniqueConstraint : generateUniqueIndexes(entity)) {
            builder.append(uniqueConstraint.getCode()).append('\n');
        }

        for (String indexCode : generateIndexes(entity, isSingleTable)) {
            builder.append(indexCode).append('\n');
        }

        return builder.toString();
    }

    @Override
    public List<ConstraintScript> generateUniqueIndexes(Entity entity) {
        // Unique indexes come from unique attributes and from unique @Index annotations; see
        // getUniqueIndexes.
        return generateInitIndexes(entity, true);
    }

    @Override
    public String generateTable(Entity entity) {
        // Each call builds a fresh TableGenerator, gives it this generator and returns its result
        // as the table body.
        TableGenerator tableGenerator = new TableGenerator(entity, this);
        return tableGenerator.processing();
    }

    /**
     * Returns the nearest ancestor that has a table, provided that ancestor is a BaseEntity and
     * the given entity stores its rows there (it has no table of its own, or it shares a JOINED
     * parent's table). When the entity is itself a BaseEntity, an ancestor from the same base
     * project is not reported. Example: a project entity without a table that extends a base
     * entity with table SEC_USER yields that base entity.
     */
    @Nullable
    protected BaseEntity getRootBaseEntity(Entity entity) {
        Entity parent = entity.getParent();

        // The double negation means the entity's table is empty.
        if (parent != null && (!StringUtil.isNotEmpty(entity.getTable()) || hasJoinedParentWithSameTable(entity))) {
            // Climbs past ancestors with blank tables. If the chain runs out, parent becomes null
            // and the instanceof test below returns null.
            while (parent != null && StringUtils.isBlank(parent.getTable())) {
                parent = parent.getParent();
            }

            if (!(parent instanceof BaseEntity)) {
                return null;
            } else if (entity instanceof BaseEntity) {
                BaseEntity baseEntity = (BaseEntity) entity;
                BaseEntity parentBaseEntity = (BaseEntity) parent;

                // Has the same base projects, so it is the same root entity
                if (Objects.equals(baseEntity.getBaseProjectId(), parentBaseEntity.getBaseProjectId())) {
                    return null;
                }

                return parentBaseEntity;
            } else {
                return (BaseEntity) parent;
            }
        }

        return null;
    }

    /**
     * Searches all project entities of the active store.
     */
    public List<Entity> getChildEntitiesHierarchyWithSingleTableStrategy(Entity parent) {
        return getChildEntitiesHierarchyWithSingleTableStrategy(projectEntities, parent);
    }

    /**
     * Walks the inheritance tree depth first from parent and returns, in discovery order, every
     * descendant stored in the same table: SINGLE_TABLE entities, and JOINED entities that share
     * their parent's table. Direct children are matched by FQN; for a BaseEntity parent, any
     * entity that extends it counts. Each found entity is followed immediately by its own
     * descendants.
     */
    protected List<Entity> getChildEntitiesHierarchyWithSingleTableStrategy(Collection<? extends Entity> entities, Entity parent) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            InheritanceType entityInheritanceType = EntityDesignHelper.getInheritanceType(entity);
            if (entityInheritanceType == InheritanceType.SINGLE_TABLE ||
                    entityInheritanceType == InheritanceType.JOINED && hasJoinedParentWithSameTable(entity)) {
                Entity entityParent = entity.getParent();
                if (entityParent == null) {
                    continue;
                }

                if (Objects.equals(parent.getFqn(), entityParent.getFqn())
                        || parent instanceof BaseEntity && entity.isExtends(parent)) {
                    // A mapped superclass is kept only when
                    // EntityDesignHelper.existPersistentChild finds a persistent child for it.
                    if (!entity.isMappedSuperclass() || EntityDesignHelper.existPersistentChild(entity, project)) {
                        // The contains check skips entities already in this call's list, and the
                        // equality check keeps the parent itself out of its own list.
                        if (!result.contains(entity) && !parent.equals(entity)) {
                            result.add(entity);
                            result.addAll(getChildEntitiesHierarchyWithSingleTableStrategy(entities, entity));
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds ALTER statements that add every persistent column of the given descendants to the
     * root table, with flattened embedded columns added under their prefixed names. When
     * EntityDesignHelper says a default discriminator must be created, it also adds a DTYPE column
     * and an UPDATE that fills it for existing rows. Statements are separated by newlines, with no
     * trailing newline.
     */
    protected String generateInitAlterRootBaseEntity(Entity rootBaseEntity, List<Entity> childEntities) {
        StringBuilder builder = new StringBuilder();
        List<Entity> filteredChildEntities = new ArrayList<>();

        for (Entity child : childEntities) {
            filteredChildEntities.add(child);
            for (EntityAttribute attr : child.getAttributes()) {
                // Attributes without a column and embedded attributes are skipped here. Embedded
                // columns are handled through fetchEmbeddedAttributes below, whose keys are passed
                // as the column names.
                if (Strings.isNullOrEmpty(attr.getColumn()) || attr.isEmbedded()) {
                    continue;
                }
                if (isPersistent(attr)) {
                    String baseExtEntityCode = generateAddColumn(rootBaseEntity, attr);
                    builder.append(baseExtEntityCode).append("\n");
                }
            }
            Map<String, EntityAttribute> embAttrMap = EntityDesignHelper.fetchEmbeddedAttributes(child);
            for (Map.Entry<String, EntityAttribute> attrEntry : embAttrMap.entrySet()) {
                String baseExtEntityCode = generateAddColumn(rootBaseEntity, attrEntry.getValue(), attrEntry.getKey());
                builder.append(baseExtEntityCode).append("\n");
            }
        }

        if (!filteredChildEntities.isEmpty() && EntityDesignHelper.defaultDiscriminatorToCreate(rootBaseEntity, baseProjectLightWrappers)) {
            // The column name "DTYPE" is passed explicitly, whatever discriminator column the root
            // declares. discriminatorAttribute throws, after a warning notification, if an
            // insertable or updatable attribute already maps its column.
            String code = generateAddColumn(rootBaseEntity, discriminatorAttribute(rootBaseEntity), "DTYPE");
            builder.append(code).append("\n");

            if (!filteredChildEntities.isEmpty()) {
                // The value comes from the first child marked as replacing its parent, or
                // otherwise from the root itself. In both cases an explicit discriminator wins
                // over the entity name.
                Entity entity = getReplacedEntity(filteredChildEntities);
                String entityDiscriminator;

                if (entity != null) {
                    entityDiscriminator = StringUtils.isNotBlank(entity.getDiscriminator()) ?
                            entity.getDiscriminator() : entity.getName();
                } else {
                    entityDiscriminator = StringUtils.isNotBlank(rootBaseEntity.getDiscriminator()) ?
                            rootBaseEntity.getDiscriminator() : rootBaseEntity.getName();
                }

                // With isNull true, only rows whose DTYPE is still null are touched. For a root
                // named app_Base without a discriminator this gives "update <table> set DTYPE =
                // 'app_Base' where DTYPE is null ^".
                builder.append(
                        generateUpdateScript(rootBaseEntity.getDdlManipulationTable(), "DTYPE", "'" + entityDiscriminator + "'", true)
                ).append("\n");
            }
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        // A doubled delimiter is collapsed here, so that replaceDelimiter later turns it into ";"
        // rather than a literal "^".
        return builder.toString().replace("^^", "^");
    }

    @Nullable
    protected Entity getReplacedEntity(Collection<Entity> entities) {
        return entities.stream().filter(Entity::isReplaceParent).findFirst().orElse(null);
    }

    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        return null; // not supported by default
    }

    /**
     * Builds FK constraints on the root table for the reference and embedded attributes of the
     * descendants, each followed by its FK index when one is due. Then come the root's non-unique
     * and unique indexes. The final newline is removed.
     */
    protected String generateInitConstraintsForRootBaseEntity(Entity rootBaseEntity, List<Entity> childEntities,
            boolean isSingleTable) {
        StringBuilder builder = new StringBuilder();

        for (Entity entity : childEntities) {
            if (!projectEntities.contains(entity)) { // exclude base project entities - they have already been included
                continue;
            }
            for (EntityAttribute attr : entity.getAttributes()) {
                // Only to-one references with a column, and embedded attributes, can yield an FK
                // here.
                if (!isPersistenceClass(attr) && !attr.isEmbedded()) {
                    continue;
                }

                ConstraintScript constraintScript = generateForeignKeyConstraint(rootBaseEntity, attr, null, isSingleTable);
                if (constraintScript != null) {
                    builder.append(constraintScript.getCode()).append("\n");

                    // Only attributes that produced an FK get an index attempt. generateIndex
                    // returns null unless toCreateForeignKeyIndex holds or the attribute is
                    // embedded.
                    String indexCode = generateIndex(rootBaseEntity, attr, null);
                    if (StringUtils.isNotBlank(indexCode)) {
                        builder.append(indexCode).append("\n");
                    }
                }
            }
        }

        // For a BaseEntity root, which is what getRootBaseEntity returns, getAnnotationIndexes
        // gives an empty map, so only the unique indexes from getUniqueIndexes reach this list.
        List<ConstraintScript> indexes = new ArrayList<>(generateInitIndexes(rootBaseEntity, false));
        indexes.addAll(generateInitIndexes(rootBaseEntity, true));
        for (ConstraintScript script : indexes) {
            builder.append(script.getCode());
            builder.append("\n");
        }

        // Every statement above was appended with "\n", so the last newline is the final character
        // and cutting from it to the end removes only that character.
        int lastIndex = builder.lastIndexOf("\n");
        if (lastIndex != -1) {
            builder.replace(lastIndex, builder.length(), "");
        }

        String code = builder.toString();

        return code;
    }

    /**
     * Chooses the key column in three steps. A child in a JOINED hierarchy (JOINED on the parent
     * or on itself) that declares a primary-key join column uses that column. Otherwise a
     * SINGLE_TABLE child whose parent declares one uses the parent's. Otherwise the column of the
     * entity's own id attribute is used.
     */
    public String getPrimaryKeyColumn(Entity entity) {
        String primaryKeyColumn;
        Entity parent = EntityDesignHelper.getPersistentParent(entity);

        if (parent != null && (EntityDesignHelper.getInheritanceType(parent) == InheritanceType.JOINED
                || EntityDesignHelper.getInheritanceType(entity) == InheritanceType.JOINED)
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            primaryKeyColumn = entity.getPrimaryKeyJoinColumnName();
        } else if (parent != null && !Strings.isNullOrEmpty(parent.getPrimaryKeyJoinColumnName())
                && EntityDesignHelper.getInheritanceType(entity) == InheritanceType.SINGLE_TABLE) {
            primaryKeyColumn = parent.getPrimaryKeyJoinColumnName();
        } else {
            primaryKeyColumn = entity.getColumnName(EntityDesignHelper.getIdAttribute(entity));
        }
        return primaryKeyColumn;
    }

    /**
     * Opens a connection to the active store and attaches it to studioMetaData, so every metadata
     * lookup during the run uses it. It then collects the update scripts in generation order and
     * logs the elapsed time at debug level. A SQLException becomes a RuntimeException. The finally
     * block detaches the connection even on failure, after try-with-resources has closed it.
     */
    @Override
    public Map<String, String> generateUpdates() {

        Map<String, String> updates = new LinkedHashMap<>();

        try (Connection connection = dbManager.getConnection(dataStore)) {
            studioMetaData.setConnection(connection);
            long startTs = System.currentTimeMillis();

            updates.putAll(generateTableUpdates());

            long tsDiff = System.currentTimeMillis() - startTs;
            log.debug("[perf] Generate update scripts took " + tsDiff + " ms");

        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        } finally {
            studioMetaData.setConnection(null);
        }

        return updates;
    }

    /**
     * Hands this generator to a new TableUpdatesGenerator, runs it and returns the map it
     * collected.
     */
    protected Map<String, String> generateTableUpdates() {
        TableUpdatesGenerator tableUpdatesGenerator = new TableUpdatesGenerator(this);
        tableUpdatesGenerator.processing();

        return tableUpdatesGenerator.getUpdates();
    }

    // Only for files with SQL
    protected void updateTableBlock(StringBuilder ddl, String tableName, String tableBody) {
        // Does nothing when the script is null or the store's DDL type is not creatable. A missing
        // block is appended; an existing block has its content replaced. getLocationIn sets the
        // content end at the start of the "-- end" marker, so the character there is normally "-",
        // and a newline is inserted first; the replacement then stops before that newline.
        // Example: "-- begin T\nold\n-- end T\n" with body "new" becomes "-- begin T\nnew\n-- end
        // T\n".
        if (ddl == null || !dataStore.getGenerateDdlType().isCreatable()) return;

        TableLocation tableLocation = getLocationIn(ddl, tableName);
        if (tableLocation == TableLocation.NOT_FOUND) {
            addTableBlock(ddl, tableName, tableBody);
        } else {
            // add line break after current table creation query
            if (tableLocation.getBlockContentEnd() + 1 < ddl.length()) {
                char nextChar = ddl.charAt(tableLocation.getBlockContentEnd());
                if (nextChar != '\r' && nextChar != '\n') {
                    ddl.insert(tableLocation.getBlockContentEnd(), '\n');
                }
            }
            ddl.replace(tableLocation.getBlockContentBegin(), tableLocation.getBlockContentEnd(), tableBody);
        }
    }

    // Only files with SQL statements
    protected void addTableBlock(StringBuilder initScript, String tableName, String tableBody) {
        // Skips a null script, a non-creatable store and an empty body, so an entity with nothing
        // to emit leaves no empty block. The name is upper-cased, and an existing block of that
        // name is rewritten through updateTableBlock rather than duplicated.
        if (initScript == null || !dataStore.getGenerateDdlType().isCreatable()) return;

        if (Strings.isNullOrEmpty(tableBody)) {
            return;
        }

        tableName = tableName.toUpperCase();

        if (getLocationIn(initScript, tableName) != TableLocation.NOT_FOUND) {
            updateTableBlock(initScript, tableName, tableBody);
            return;
        }

        // A new block has three parts, each ending in a newline: "-- begin NAME", the body and "--
        // end NAME".
        initScript.append(String.format(TABLE_BLOCK_BEGIN, tableName)).append('\n');
        initScript.append(tableBody).append('\n');
        initScript.append(String.format(TABLE_BLOCK_END, tableName)).append('\n');
    }

    /**
     * Removes the whole block, markers included, up to just past the end marker; the newline after
     * the end marker stays. A missing block or a non-creatable store leaves the script untouched.
     */
    protected void deleteTableBlock(StringBuilder initScript, String tableName) {
        if (initScript == null || !dataStore.getGenerateDdlType().isCreatable()) return;

        tableName = tableName.toUpperCase();

        TableLocation tableLocation = getLocationIn(initScript, tableName);
        if (tableLocation != TableLocation.NOT_FOUND) {
            initScript.replace(tableLocation.getBlockBegin(), tableLocation.getBlockEnd(), "");
        }
    }

    // Only files with SQL statements
    protected boolean containsTableBlock(StringBuilder initScript, String tableName) {
        // Answers true when the script is null or the store is not creatable, so callers treat
        // those cases as if the block were already present.
        return initScript == null || !dataStore.getGenerateDdlType().isCreatable() || getLocationIn(initScript, tableName.toUpperCase()) != TableLocation.NOT_FOUND;
    }

    /**
     * Marker for start table block: {@code -- begin %s}, %s - table name, followed by a line break or a space
     * Marker for end table block: {@code -- end %s}, %s - table name, followed by a line break or a space
     *
     * @param initScript - sql code of init scripts
     * @param tableName  - whose block
     * @return a structure describing the position of the block in which the generated table is located
     * If not found -> return {@link TableLocation#NOT_FOUND}
     */
    @NotNull
    public static TableLocation getLocationIn(StringBuilder initScript, @NotNull String tableName) {
        // Matching uses the upper-cased name, the same form that addTableBlock writes.
        tableName = tableName.toUpperCase();
        String tableBegin = String.format(TABLE_BLOCK_BEGIN, tableName);
        int markerBegin = indexOfEx(initScript, tableBegin, 0);
        if (markerBegin == -1) {
            return TableLocation.NOT_FOUND;
        }

        String tableEnd = String.format(TABLE_BLOCK_END, tableName);
        // The end marker is searched for only after the begin marker. If it is missing, the block
        // is reported as NOT_FOUND with a warning whose number is a character offset.
        int markerEnd = indexOfEx(initScript, tableEnd, markerBegin);

        if (markerEnd == -1) {
            log.warn("Database init script has unclosed table block. Block starts in line: " + markerBegin);
            return TableLocation.NOT_FOUND;
        }

        // markerEnd now points just past the end marker. The loop below moves it back only when
        // the character before it is whitespace, which the name's last character normally is not.
        markerEnd += tableEnd.length();

        while (markerEnd < initScript.length() && Character.isWhitespace(initScript.charAt(markerEnd - 1))) {
            markerEnd--;
        }

        // Content starts after the begin marker and its one separator character, then skips any
        // further spaces and line breaks.
        int contentBegin = markerBegin + tableBegin.length() + 1;

        while (Character.isSpaceChar(initScript.charAt(contentBegin)) || Character.isWhitespace(initScript.charAt(contentBegin))) {
            contentBegin++;
        }

        // This is the start of the "-- end" marker. The loop below moves back only over space
        // characters, which "-" is not, so the content range normally includes the newline before
        // the end marker.
        int contentEnd = markerEnd - tableEnd.length();

        while (Character.isSpaceChar(initScript.charAt(contentEnd))) {
            contentEnd--;
        }

        // An inverted range stops generation with an explanation of the expected block form,
        // instead of rewriting the script at the wrong place.
        if ((markerEnd < markerBegin) || (contentEnd < contentBegin)) {
            throw new IllegalArgumentException("Cannot parse DDL script.\n" +
                    "A table block must be of the following form:\n" +
                    "-- begin {TABLE_NAME}\n" +
                    "{CONTENT}\n" +
                    "-- end {TABLE_NAME}\n" +
                    "Please check your 'Init tables' and 'Init constraints' scripts");
        }

        return new TableLocation(markerBegin, markerEnd, contentBegin, contentEnd);
    }

    /**
     * Finds str followed by "\n", else by a space, else by "\r", each searched from position; the
     * first kind found wins even if another kind occurs earlier. A marker that ends the script
     * with no newline after it is found by a regex anchored at the end. A blank script gives -1.
     */
    private static int indexOfEx(StringBuilder ddl, String str, int position) {
        if (StringUtils.isBlank(ddl.toString())) {
            return -1;
        }
        int index = ddl.indexOf(str + "\n", position);
        if (index == -1) {
            index = ddl.indexOf(str + " ", position);
        }
        if (index == -1) {
            index = ddl.indexOf(str + "\r", position);
        }
        if (index == -1 && ddl.charAt(ddl.length() - 1) != '\n') {
            Pattern p = Pattern.compile(str + "$");
            Matcher m = p.matcher(ddl);

            if (m.find()) {
                index = m.start();
            }
        }
        return index;
    }

    /**
     * Formats the date with the project's configured pattern. The settings are read on each call,
     * so a changed pattern applies without a new generator.
     */
    public static String getUpdateScriptDatePrefix(Project project, Date date) {
        ProjectState config = PluginProjectConfig.getInstance(project).getState();
        return new SimpleDateFormat(config.scriptNameFormat).format(date);
    }

    /**
     * True when any database index on the entity's table has the given name, compared with
     * compareIdentifier. An SQLException while reading indexes counts as having no indexes.
     */
    protected boolean indexExists(String indexName, Entity entity) {
        return StreamEx.of(getIndexesFromDb(entity))
                .anyMatch(info -> DbIdentifierHelper.compareIdentifier(info.getName(), indexName));
    }

    /**
     * Only single-column indexes count; a multi-column index that contains the column does not.
     * The name comes from getColumnName, so column can carry an embedded prefix or a renamed
     * database column.
     */
    protected boolean columnIndexExists(EntityAttribute attribute, String column, Entity entity) {
        String columnName = getColumnName(attribute, column);

        return getIndexesFromDb(entity).stream().anyMatch(indexInfo -> {
            List<String> columnNames = indexInfo.getColumnNames();

            return columnNames.size() == 1 && columnName.equalsIgnoreCase(columnNames.get(0));
        });
    }

    /**
     * Returns nothing for an entity without a table or for a non-persistent one. Otherwise builds
     * CREATE scripts from the unique or the non-unique index map.
     */
    protected List<ConstraintScript> generateInitIndexes(Entity entity, boolean unique) {
        if (Strings.isNullOrEmpty(entity.getTable()) || !entity.isPersistentEntity()) {
            return Collections.emptyList();
        }

        return generateInitIndexes(entity, unique, unique ? getUniqueIndexes(entity) : getAnnotationIndexes(entity));
    }

    private List<ConstraintScript> generateInitIndexes(Entity entity, boolean unique, Map<String, LinkedHashSet<String>> indexMap) {
        String deleteTs = entity.getDeleteTsColumnName();

        // Builds one CREATE script per map entry. getUniqueIndexes and getAnnotationIndexes build
        // HashMaps, so the statement order is unspecified.
        return StreamEx.of(indexMap.entrySet())
                //don't create a unique index on the soft deletion column alone
                .filter(entry -> !unique || entry.getValue().size() != 1 || !entry.getValue().iterator().next().equalsIgnoreCase(deleteTs))
                .map(entry ->
                        new ConstraintScript(
                                ScriptAction.CREATE,
                                generateIndex(entity.getDdlManipulationTable(), entry.getKey(), entry.getValue(), entity, unique))
                ).toList();
    }

    /**
     * Compares the model's indexes with the database's and returns DROP and CREATE scripts.
     * Database indexes are sorted so that names known to the model come first, then by name. Each
     * one is matched to a model index by name or by identical ordered columns. Matched model
     * entries are removed from the maps, so at the end only model indexes missing from the
     * database are created, non-unique before unique.
     */
    protected List<ConstraintScript> generateUpdateIndexes(@NotNull Entity entity) {
        if (Strings.isNullOrEmpty(entity.getTable()) || !entity.isPersistentEntity()) {
            return Collections.emptyList();
        }

        Map<String, LinkedHashSet<String>> indexes = getAnnotationIndexes(entity);
        Map<String, LinkedHashSet<String>> uniqueIndexes = getUniqueIndexes(entity);
        // In the merged map, unique entries overwrite non-unique ones of the same name.
        Map<String, LinkedHashSet<String>> mergedIndexes = new HashMap<>(indexes);
        mergedIndexes.putAll(uniqueIndexes);

        List<DbIndexInfo> dbData = new ArrayList<>(getIndexesFromDb(entity));
        // Boolean false sorts before true, and the sign flip puts indexes whose names appear in
        // the model first; ties fall back to plain name order.
        dbData.sort((o1, o2) -> {
            int nameResult = o1.getName().compareTo(o2.getName());
            if (nameResult == 0) {
                return 0;
            }
            int result = Boolean.valueOf(Studio.containsIgnoreCase(mergedIndexes.keySet(), o1.getName())).compareTo(Boolean.valueOf(Studio.containsIgnoreCase(mergedIndexes.keySet(), o2.getName())));
            if (result == 0) {
                return nameResult;
            }
            result = result * -1; // indexes known from the model go first
            return result;
        });

        List<ConstraintScript> result = new ArrayList<>();
        for (DbIndexInfo indexInfo : dbData) {
            String name = indexInfo.getName();

            // Indexes listed as unmapped constraints are left alone and also removed from the
            // model maps, so they are neither dropped nor created.
            if (Studio.containsIgnoreCase(entity.getUnmappedConstraints(), name)) {
                removeIndexDbFromCollections(indexes, uniqueIndexes, mergedIndexes, name);
                continue;
            }

            List<String> columnNames = indexInfo.getColumnNames();
            LinkedHashSet<String> linkedIndexColumns = null;
            for (Map.Entry<String, LinkedHashSet<String>> entry : mergedIndexes.entrySet()) {
                LinkedHashSet<String> linkedColumns = entry.getValue();
                LinkedHashSet<String> linkedColumnsWithTrim = linkedColumns.stream()
                        .map(el -> DbIdentifierHelper.trimEscapeQuotes(el, true))
                        .collect(Collectors.toCollection(LinkedHashSet::new));

                // The comparison is ordered and ignores case, so database columns [NAME,
                // DELETE_TS] match a model set {name, delete_ts} but not {delete_ts, name}.
                if (Objects.equals(convertToLowerList(columnNames), convertToLowerList(linkedColumnsWithTrim))) {
                    // an index with the same columns is known from the model, use its name
                    name = entry.getKey();
                    linkedIndexColumns = linkedColumns;
                    break;
                }
            }

            // hasImportedKey looks for an FK over exactly these columns. Such an index is kept
            // unless its uniqueness has to change.
            boolean hasImportedKey = hasImportedKey(entity, columnNames);
            boolean isNotSystemIndex = checkNotSystemIndex(entity, indexInfo, name);
            // Only unmatched indexes qualify, and only if their names start with IDX_ plus the
            // namespace and they are not system indexes. Even then the entity must allow
            // CREATE_AND_DROP.
            if (linkedIndexColumns == null
                    && isNotSystemIndex) {
                if (entity.getDbScriptGenerationMode() == DbScriptGenerationMode.CREATE_AND_DROP) {
                    if (!hasImportedKey) {
                        ConstraintScript constraintScript = new ConstraintScript(
                                ScriptAction.DROP,
                                generateDropIndex(entity.getDdlManipulationTable(), name));
                        result.add(constraintScript);
                        // The continue skips the map cleanup below. A model index with the same
                        // name but other columns therefore stays in the maps and is created again
                        // with its current columns.
                        continue;
                    } else if(isChangeUniqueFkAttrState(entity, columnNames, indexInfo.isUnique())) {
                        ConstraintScript constraintScript = new ConstraintScript(
                                ScriptAction.DROP,
                                generateDropIndex(entity.getDdlManipulationTable(), name));
                        result.add(constraintScript);
                        // The index is re-created with the opposite uniqueness only when the
                        // database has no index over the same columns with that uniqueness
                        // already. isEqualCollection ignores column order but compares names with
                        // equals.
                        boolean isNotUniqueContains = StreamEx.of(dbData)
                                .noneMatch(i -> CollectionUtils.isEqualCollection(i.getColumnNames(), columnNames)
                                        && i.isUnique() == !indexInfo.isUnique());
                        if (isNotUniqueContains) {
                            //the dropped index has to be re-created with the opposite uniqueness
                            ConstraintScript constraintScriptCreate = new ConstraintScript(
                                    ScriptAction.CREATE,
                                    generateIndex(entity.getDdlManipulationTable(), name, new LinkedHashSet<>(columnNames), entity, !indexInfo.isUnique()));
                            result.add(constraintScriptCreate);
                        }
                    }
                }
            }

            // Removal is by exact key, so a model entry is cleared only by a name that equals its
            // key or was replaced by it above.
            removeIndexDbFromCollections(indexes, uniqueIndexes, mergedIndexes, name);
        }

        result.addAll(generateInitIndexes(entity, false, indexes));
        result.addAll(generateInitIndexes(entity, true, uniqueIndexes));

        return result;
    }

    /**
     * All three maps are kept in step, since the merged map drives matching and the two others
     * drive creation.
     */
    private void removeIndexDbFromCollections(Map<String, LinkedHashSet<String>> indexes, Map<String, LinkedHashSet<String>> uniqueIndexes, Map<String, LinkedHashSet<String>> mergedIndexes, String name) {
        mergedIndexes.remove(name);
        indexes.remove(name);
        uniqueIndexes.remove(name);
    }

    /**
     * Checks whether the uniqueness of a FK index in the database differs from the model,
     * so the index has to be dropped and re-created.
     *
     * @param entity      Entity
     * @param columnNames index columns
     * @param isUnique    whether the index is unique in the database
     * @return true if the index has to be re-created
     */
    private boolean isChangeUniqueFkAttrState(Entity entity, List<String> columnNames, boolean isUnique) {

        // Returns true in two cases. First: soft deletion is on, the database index is unique and
        // the table has no delete-timestamp column yet. Second: soft deletion is off, the index
        // has one or two columns, and the to-one attribute mapped to those columns differs from
        // the index in uniqueness. Everything else returns false.
        boolean softDeleteEx = entity.isSoftDeleteEx();

        if (softDeleteEx && isUnique) {
            String deleteTsName = entity.getDeleteTsColumnName();
            //case when soft deletion has been added to the project
            Collection<DbColumn> tableColumns = studioMetaData.getColumns(entity.getTable());
            Stream<DbColumn> dbColumnStream = tableColumns.stream();
            boolean noDeleteTsColumn = dbColumnStream
                    .noneMatch(column ->
                            DbIdentifierHelper.compareIdentifier(deleteTsName, column.getName()));

            return noDeleteTsColumn;
        } else if (!softDeleteEx && columnNames.size() <= 2) {
            //case when soft deletion has been removed from the project
            List<EntityAttribute> attributes = EntityDesignHelper.getAttributesForTable(projectEntities, entity);

            // Collection attributes and attributes without a cardinality never match. One column
            // is compared with compareColumn, two columns with the attribute's join columns.
            EntityAttribute foundAttr = StreamEx.of(attributes).findFirst(attr -> {
                final Cardinality attrCardinality = attr.getCardinality();
                if (attrCardinality == null
                        || attrCardinality.isMany()) {
                    return false;
                } else if (columnNames.size() == 1) {
                    return attr.compareColumn(columnNames.get(0));
                } else {
                    LinkedHashMap<String, ?> joinColumns = attr.getJoinColumns();
                    // Both join columns must appear among the index columns, so a two-column index
                    // maps to a composite reference.
                    return joinColumns.size() == 2
                            && StreamEx.of(joinColumns.keySet())
                            .allMatch(joinColName -> StreamEx.of(columnNames)
                                    .anyMatch(colName -> EntityAttribute.compareColumn(joinColName, colName)));
                }
            }).orElse(null);

            return foundAttr != null && foundAttr.isUnique() != isUnique;
        }

        return false;
    }

    /**
     * Keeps the order and maps null names to "", so results can be compared as ordered lists or
     * searched ignoring case.
     */
    private List<String> convertToLowerList(Collection<String> listCollection) {
        return listCollection.stream()
                .map(name -> StringUtils.defaultString(name).toLowerCase())
                .collect(Collectors.toList());
    }

    /**
     * The name is upper-cased before the prefix test, so "idx_app_user_on_name" qualifies for
     * namespace "app" just as "IDX_APP_USER_ON_NAME" does.
     */
    private boolean checkNotSystemIndex(Entity entity, DbIndexInfo indexInfo, String name) {
        return name.toUpperCase().startsWith(INDEX_PREFIX + studioProject.getNamespace().toUpperCase())
                && !isIndexSystem(indexInfo.getColumnNames(), entity);
    }

    /**
     * An entity that generates DDL never has system indexes. For one that does not, an index
     * counts as a system index unless a column of the entity or of one of its child entities
     * appears among its columns.
     */
    protected boolean isIndexSystem(List<String> dbColumns, Entity entity) {
        if (entity.isGenerateDdlAndNotDbView()) {
            return false;
        }

        Collection<Entity> entities = EntityDesignHelper.getAllChildEntities(entity, projectEntities);
        for (Entity e : entities) {
            for (EntityAttribute attr : e.getAttributes()) {
                String column = attr.getDdlManipulationColumn();
                if (!Strings.isNullOrEmpty(column) && containsIgnoredCase(column, dbColumns)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Case-insensitive membership test over any iterable that stops at the first hit.
     */
    private boolean containsIgnoredCase(String value, Iterable<String> collection) {
        for (String el : collection) {
            if (el.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns indexes with unique constraint
     * Key - index name
     * Value - columns
     */
    protected Map<String, LinkedHashSet<String>> getUniqueIndexes(Entity entity) {
        // Two sources feed the map: unique attributes of every entity stored in the table, and,
        // for non-base entities, unique @Index annotations. Both get the delete-timestamp column
        // appended by modifyIndex when soft deletion needs it. A blank table gives an empty map.
        Map<String, LinkedHashSet<String>> result = new HashMap<>();

        if (StringUtils.isBlank(entity.getTable())) {
            return result;
        }

        List<EntityAttribute> attributes = EntityDesignHelper.getAttributesForTable(projectEntities, entity);
        for (EntityAttribute attribute : attributes) {
            // Without soft deletion, a unique FK attribute is left out here, because
            // generateForeignKeyIndex already makes its FK index unique. With soft deletion, every
            // unique attribute gets its own entry.
            if (!Strings.isNullOrEmpty(attribute.getColumn()) && attribute.isUnique() &&
                    (entity.isSoftDeleteEx() || !toCreateForeignKeyIndex(attribute))) {

                LinkedHashSet<String> indexColumns = new LinkedHashSet<>(Collections.singletonList(attribute.getDdlManipulationColumn()));
                LinkedHashSet<String> dbIndexColumns = new LinkedHashSet<>(Collections.singletonList(attribute.getClearValidColumnName()));

                // The name is built from the cleaned table and column names. Without an identifier
                // limit, table APP_USER and column EMAIL give IDX_APP_USER_UNIQ_EMAIL.
                String dbIndexName = uniqueIndexName(entity.getClearValidTable(), dbIndexColumns);

                result.put(dbIndexName, modifyIndex(indexColumns, entity));
            }
        }

        if (!(entity instanceof BaseEntity)) { //exclude base project entities - they have already been included
            for (Index index : entity.getIndexesWithUniqueConstraints()) {
                if (!index.isUnique()) {
                    continue;
                }

                //remove unknown attributes (deleted or renamed)
                index.getAttributes().removeIf(attribute -> !checkIndexAttribute(entity, attribute, attributes));

                LinkedHashSet<String> indexColumns = index.getAttributes().stream()
                        .map(el -> DbIdentifierHelper.trimEscapeQuotes(el, false))
                        .collect(Collectors.toCollection(LinkedHashSet::new));

                // Names are upper-cased. An annotation entry replaces an attribute entry of the
                // same name, because it is put later.
                result.put(index.getName().toUpperCase(), modifyIndex(indexColumns, entity));
            }
        }

        return result;
    }

    /**
     * Returns non-unique indexes from annotations
     * Key - index name
     * Value - columns
     *
     * @param entity Entity
     * @return indexes by name
     */
    protected Map<String, LinkedHashSet<String>> getAnnotationIndexes(Entity entity) {
        // Takes only non-unique @Index annotations of non-base entities. Unknown attribute names
        // are dropped first and column quotes are trimmed. Unlike getUniqueIndexes, no
        // delete-timestamp column is appended.
        Map<String, LinkedHashSet<String>> annotationIndexes = new HashMap<>();
        if (StringUtils.isBlank(entity.getTable()) || entity instanceof BaseEntity) {
            return annotationIndexes;
        }

        List<EntityAttribute> attributes = EntityDesignHelper.getAttributesForTable(projectEntities, entity);

        for (Index index : entity.getIndexes()) {
            if (index.isUnique()) {
                continue;
            }

            //remove unknown attributes (deleted or renamed)
            index.getAttributes().removeIf(attribute -> !checkIndexAttribute(entity, attribute, attributes));

            LinkedHashSet<String> indexColumns = index.getAttributes().stream()
                    .map(el -> DbIdentifierHelper.trimEscapeQuotes(el, false))
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            annotationIndexes.put(index.getName().toUpperCase(), indexColumns);
        }

        return annotationIndexes;
    }

    /**
     * Accepts a name that maps to an attribute of the table (overrides respected), or the
     * discriminator column (DTYPE unless another is declared) when the entity must have one. Any
     * other name is treated as unknown.
     */
    private boolean checkIndexAttribute(Entity entity, String attribute, List<EntityAttribute> attributes) {
        if (getAttributeByColumn(entity, attribute, attributes) != null) {
            return true;
        }

        // the discriminator column can be indexed too
        if (EntityDesignHelper.mustHaveDiscriminator(entity, project)) {
            String discColumnName = entity.getDiscriminatorColumnName();
            if (StringUtils.isBlank(discColumnName)) {
                discColumnName = "DTYPE";
            }

            return discColumnName.equalsIgnoreCase(attribute);
        }

        return false;
    }

    /**
     * Adds the delete-timestamp column to the end of the set, in place, when three things hold:
     * soft deletion needs it in unique indexes, partial indexes are unavailable, and the column is
     * not already there. With the base defaults, a soft-deleted entity whose delete column is
     * DELETE_TS turns {EMAIL} into {EMAIL, DELETE_TS}.
     */
    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> indexColumns, Entity entity) {
        String columnName = entity.getDeleteTsColumnName();

        if (isDeleteTsNeededIndex(entity)
                && !isPartialIndexSupported()
                && !containsIgnoredCase(columnName, indexColumns)) {
            indexColumns.add(columnName);
        }

        return indexColumns;
    }

    /**
     * Collects attributes from the chain of mapped-superclass ancestors and stops at the first
     * ancestor that is not one. Only each superclass's own attributes are read.
     */
    private List<EntityAttribute> getMappedSuperClassAttributes(Entity entity) {
        List<EntityAttribute> result = new ArrayList<>();

        Entity parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            result.addAll(parent.getAttributes());
            result.addAll(getMappedSuperClassAttributes(parent));
        }

        return result;
    }

    /**
     * An SQLException while reading indexes yields an empty list and a warning, so index
     * comparison goes on without database data. Other runtime exceptions propagate.
     */
    protected Collection<DbIndexInfo> getIndexesFromDb(Entity entity) {
        try {
            return studioMetaData.getIndexes(entity.getTable());
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            log.warn("Exception when try get database indexes from '" + entity + "'", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns persistent child entities which are stored in the table of the given hierarchy root:
     * for joined inheritance - children with the same table, otherwise - children of the root
     * without their own inheritance strategy.
     *
     * @param entity Entity
     * @return Child entities with matching inheritance type
     */
    protected List<Entity> getChildEntitiesForHierarchyRoot(Entity entity) {
        List<Entity> result = new ArrayList<>();

        for (Entity e : projectEntities) {
            if (!e.isPersistentEntity()
                    || e.equals(entity)
                    || (e.getParent() == null)) {
                continue;
            }

            // For a JOINED root, only children that share the root's table are included, whatever
            // their strategy parent.
            if (EntityDesignHelper.getInheritanceType(entity) == InheritanceType.JOINED) {
                if (hasJoinedParentWithSameTable(e) && entity.compareTable(e.getTable())) {
                    result.add(e);
                }
                continue;
            }
            Entity persistentParent = EntityDesignHelper.getParentWithStrategy(e);
            Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(e);

            // Otherwise a child qualifies when three things hold: entity is its hierarchy root,
            // its nearest strategy parent is absent or is that same root, and it declares no
            // inheritance type itself.
            if ((persistentParent != null && hierarchyRoot != persistentParent)
                    || hierarchyRoot == null
                    || !hierarchyRoot.equals(entity)
                    || e.getInheritanceType() != null) {
                continue;
            }

            result.add(e);
        }

        return result;
    }

    /**
     * Attribute for discriminator column
     *
     * @param entity Entity
     * @return - discriminator attribute
     */
    protected EntityAttribute discriminatorAttribute(Entity entity) {
        // Builds a model attribute named discriminator that describes the discriminator column; it
        // is not one of the entity's attributes. The column defaults to DTYPE and the type to the
        // annotation default. The length is 1 for CHAR discriminators and the declared length
        // otherwise.
        String discriminatorName = entity.getDiscriminatorColumnName();
        final String columnName = Strings.isNullOrEmpty(discriminatorName) ? "DTYPE" : discriminatorName;
        if (StreamEx.of(entity.getAllAttributes())
                .anyMatch(e -> e.compareColumn(columnName) && (e.isUpdatable() || e.isInsertable()))) {
            String msg = EntityResourceBundle.message("ExistingColumnNameValidator.discriminatorNameNotUnique", columnName, entity.getFqn());
            CubaNotificationsManager.showNotification(EntityResourceBundle.message(
                    "AttributePropertiesPanel.warning.caption"), msg, NotificationType.WARNING, project);
            throw new IllegalStateException(msg);
        }
        Datatype type = entity.getDiscriminatorType() != null ?
                entity.getDiscriminatorType().getDatatype() : AnnotationDefaults.DISCRIMINATOR_COLUMN_TYPE;
        EntityAttributeModel discriminatorAttribute = new EntityAttributeModel("discriminator", type, EntityAttribute.MappingType.DATATYPE, columnName);

        if (entity.getDiscriminatorType() == DiscriminatorType.CHAR) {
            discriminatorAttribute.setLength("1");
        } else {
            discriminatorAttribute.setLength(entity.getDiscriminatorLength());
        }
        return discriminatorAttribute;
    }

    /**
     * Finds the attribute mapped to the column, taking attribute overrides into account
     *
     * @param entity     - entity with attribute overrides
     * @param columnName - column
     * @param attributes - attributes to search
     * @return found attribute or null
     */
    @Nullable
    protected EntityAttribute getAttributeByColumn(@Nullable Entity entity, String columnName, Collection<EntityAttribute> attributes) {
        // Without overrides, the first attribute with a matching column wins. With overrides, an
        // attribute matches through its overriding column, and its own column counts only when it
        // is not overridden. So NAME overridden to FULL_NAME is found by "FULL_NAME" and not by
        // "NAME".
        if (entity == null || entity.getAllAttributeOverrides().isEmpty()) {
            return StreamEx.of(attributes)
                    .findFirst(a -> a != null && a.compareColumn(columnName)).orElse(null);
        }

        LinkedHashMap<String, String> attrOverrides = entity.getAllAttributeOverrides();
        return StreamEx.of(attributes)
                .nonNull()
                .findFirst(a -> DbIdentifierHelper.compareIdentifier(columnName, attrOverrides.get(a.getName())) ||
                        a.compareColumn(columnName) && !attrOverrides.containsKey(a.getName())).orElse(null);
    }

    /**
     * Gives the attribute's DDL column, a space, then the generated type and parameters.
     */
    protected String getColumnDefinition(Entity entity, EntityAttribute attribute, boolean isSingleTable) {
        return attribute.getDdlManipulationColumn() + " " + generateColumn(entity, attribute, isSingleTable);
    }

    /**
     * Same as the overload above but with the column name supplied, which covers embedded prefixes
     * and the DTYPE column.
     */
    public String getColumnDefinition(Entity entity, EntityAttribute entityAttribute, String column, boolean isSingleTable) {
        return column + " " + generateColumn(entity, entityAttribute, isSingleTable);
    }

    /**
     * Built as a regular column of the table, not single-table.
     */
    protected String generateDiscriminatorColumn(Entity entity) {
        EntityAttribute discriminatorAttr = discriminatorAttribute(entity);
        return getColumnDefinition(entity, discriminatorAttr, false);
    }

    /**
     * Produces the inline table clause, such as "primary key (ID)", with the column chosen by
     * getPrimaryKeyColumn.
     */
    protected String generatePrimaryKey(Entity entity) {
        String pkColumn = getPrimaryKeyColumn(entity);
        return String.format("primary key (%s)", pkColumn);
    }

    /**
     * Rejects an embeddable id type. The result is the SQL type followed by any length and
     * not-null parameters.
     */
    protected String getPrimaryKeyDefinition(@NotNull EntityAttribute idAttr) {
        if (idAttr.getType() instanceof Entity && ((Entity) idAttr.getType()).isEmbeddable()) {
            throw new IllegalArgumentException("Incorrect id type '" + idAttr.getType() + "' for primary key definition");
        }

        return getPrimaryKeyDefinitionType(idAttr) + getPrimaryKeyDefinitionParams(idAttr);
    }

    /**
     * For a reference attribute, the SQL type is that of the target entity's id, looked up by Java
     * class name in getJavaTypes.
     */
    protected String getPrimaryKeyDefinitionType(EntityAttribute attr) {
        EntityAttribute idAttribute = getPrimaryKeyAttribute(attr);

        return getJavaTypes().get(idAttribute.getType().getClassName());
    }

    /**
     * Only String keys get a length, such as "(36)" for length 36. " not null" is appended only
     * for mandatory attributes that are not ids, such as a mandatory reference used as a
     * join-table column, giving "(36) not null".
     */
    protected String getPrimaryKeyDefinitionParams(EntityAttribute idAttribute) {
        EntityAttribute primaryKeyAttribute = getPrimaryKeyAttribute(idAttribute);

        String jtName = primaryKeyAttribute.getType().getClassName();
        Integer length = primaryKeyAttribute.getProcessedLength();

        String definitionParams = "";
        if (BasicDatatype.String.getClassName().equals(jtName) && length != null) {
            definitionParams = "(" + length + ")";
        }

        if (idAttribute.isMandatory() && !idAttribute.isId()){
            definitionParams+=" not null";
        }

        return definitionParams;
    }

    /**
     * Reference attributes resolve to the target entity's id attribute; anything else is returned
     * unchanged.
     */
    public EntityAttribute getPrimaryKeyAttribute(EntityAttribute attr) {
        EntityAttribute idAttribute = attr;
        if (idAttribute.isClass()) {
            idAttribute = EntityDesignHelper.getIdAttribute((Entity) idAttribute.getType());
        }

        return idAttribute;
    }

    /**
     * Returns the FK index for a reference attribute that needs one, or the indexes of an embedded
     * attribute, and null otherwise. Single-table naming is always requested.
     */
    @Nullable
    @Override
    public String generateIndex(Entity entity, EntityAttribute ea, @Nullable String embeddedPrefix) {
        return (toCreateForeignKeyIndex(ea) || ea.isEmbedded())
        ? generateForeignKeyIndex(entity, ea, embeddedPrefix, true)
        : null;
    }

    /**
     * Gathers the entity's own attributes plus those of single-table descendants and mapped
     * superclasses. It builds an FK index for each eligible attribute, then adds the non-unique
     * annotation indexes. The LinkedHashSet keeps the order and drops repeated statements.
     */
    @Override
    public Collection<String> generateIndexes(Entity entity, boolean isSingleTable) {
        List<EntityAttribute> attrList = EntityDesignHelper.getAttributesUseFromTablePerClass(entity);

        for (Entity singleTableChild : getChildEntitiesHierarchyWithSingleTableStrategy(entity)) {
            attrList.addAll(singleTableChild.getAttributes());
        }
        attrList.addAll(getMappedSuperClassAttributes(entity));
        Set<String> result = new LinkedHashSet<>();
        for (EntityAttribute ea : attrList) {
            if (toCreateForeignKeyIndex(ea) || ea.isEmbedded()) {
                String indexCode = generateForeignKeyIndex(entity, ea, null, isSingleTable);
                if (StringUtils.isNotBlank(indexCode)) {
                    result.add(indexCode);
                }
            }
        }

        List<ConstraintScript> initIndexes = generateInitIndexes(entity, false);
        initIndexes.forEach(el -> result.add(el.getCode()));

        return result;
    }

    /**
     * Only persistent, non-MapsId references get an FK index: always for many-to-one, and for
     * one-to-one only on the owning side when the project enables one-to-one indexes.
     */
    protected boolean toCreateForeignKeyIndex(EntityAttribute ea) {
        return !ea.isTransient() &&
                !ea.isMapsId() &&
                ea.isClass() &&
                (ea.getCardinality() == Cardinality.MANY_TO_ONE ||
                        (ea.getCardinality() == Cardinality.ONE_TO_ONE &&
                                ea.isOwner() && projectConfigState.isOneToOneIndex));
    }

    /**
     * The base form ignores the table and gives "drop index NAME ^" with the name upper-cased.
     */
    protected String generateDropIndex(String table, String index) {
        return String.format("drop index %s ^", index.toUpperCase());
    }

    /**
     * A blank name throws. A unique index on a soft-deleted entity goes through
     * generateUniqueIndexForSoftDeletion. Otherwise the statement is built directly, skipping null
     * columns, as in "create unique index IDX_T_UNIQ_EMAIL on T (EMAIL)^".
     */
    protected String generateIndex(String table, String index, LinkedHashSet<String> columns, Entity entity,
            boolean unique) {
        if (StringUtils.isBlank(index)) {
            throw new IllegalStateException("Name for an index is empty. Check entity: " + entity.getFqn());
        }

        if (unique && isDeleteTsNeededIndex(entity)) {
            return generateUniqueIndexForSoftDeletion(entity, table, index, columns);
        } else {
            String uniqueStr = unique ? "unique index" : "index";

            String fields = Joiner.on(", ").skipNulls().join(columns);
            return String.format("create %s %s on %s (%s)^", uniqueStr, index, table, fields);
        }
    }

    /**
     * True only when soft deletion is on and the dialect keeps the delete column in unique
     * indexes.
     */
    protected boolean isDeleteTsNeededIndex(Entity entity) {
        return entity.isSoftDeleteEx() && isDeleteTsInUniqueIndex();
    }

    /**
     * Defaults to true; isDeleteTsNeededIndex reads it.
     */
    public boolean isDeleteTsInUniqueIndex() {
        return true;
    }

    /**
     * Defaults to false, so modifyIndex appends the delete-timestamp column to unique indexes.
     */
    protected boolean isPartialIndexSupported() {
        return false;
    }

    /**
     * The base form is a plain unique index over the columns as given. For model indexes,
     * modifyIndex has already added the delete column to them.
     */
    protected String generateUniqueIndexForSoftDeletion(Entity entity, String table, String index, LinkedHashSet<String> columns) {
        String fields = Joiner.on(", ").skipNulls().join(columns);
        return String.format("create unique index %s on %s (%s) ^", index, table, fields);
    }

    /**
     * Create index (for FK)
     *
     * @param singleTableChild           - from @Inheritance(strategy = InheritanceType.SINGLE_TABLE)
     * @return script for create index
     */
    @Nullable
    protected String generateForeignKeyIndex(Entity entity, EntityAttribute ea, @Nullable String embeddedPrefix,
            boolean singleTableChild) {
        // References to database views get no index. An embedded attribute expands into its
        // flattened attributes, each indexed with its key as the column prefix, and the statements
        // are joined by newlines; null when none qualify.
        if (ea.getType() instanceof Entity && ((Entity) ea.getType()).isDbView()) {
            return null;
        }

        if (ea.isEmbedded()) {
            List<String> indexStatements = new ArrayList<>();
            Map<String, EntityAttribute> embAttrMap = EntityDesignHelper.fetchEmbeddedAttributes(ea);
            for (Map.Entry<String, EntityAttribute> attrEntry : embAttrMap.entrySet()) {
                EntityAttribute value = attrEntry.getValue();
                if (!toCreateForeignKeyIndex(value) && !value.isEmbedded()) {
                    continue;
                }
                String indexCode = generateForeignKeyIndex(entity, value, attrEntry.getKey(), true);
                if (StringUtils.isNotBlank(indexCode)) {
                    indexStatements.add(indexCode);
                }
            }

            if (!indexStatements.isEmpty()) {
                return Joiner.on('\n').join(indexStatements);
            }

            return null;
        }
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());

        String column = getColumnName(ea, embeddedPrefix);
        // If cleaning leaves the names unchanged, then without an identifier limit and in the new
        // naming format, table APP_ORDER and column CUSTOMER_ID give IDX_APP_ORDER_ON_CUSTOMER.
        String index = indexName(entity.getClearValidTable(), column, singleTableChild).toUpperCase();
        // Unique only without soft deletion. With soft deletion, getUniqueIndexes supplies a
        // separate unique index that includes the delete column.
        boolean unique = !entity.isSoftDeleteEx() && ea.isUnique();

        return generateIndex(entity.getDdlManipulationTable(), index, new LinkedHashSet<>(Collections.singleton(column)), entity, unique);
    }

    /**
     * Shortens a column name for use inside constraint names. If the cleaned value still has
     * commas, as composite join columns do, the commas become underscores and the value becomes an
     * acronym of two letters per word: "A_ID, B_ID" becomes "A_ID_B_ID" and then "AIDBID".
     * Otherwise a trailing "_ID" is cut, so "CUSTOMER_ID" becomes "CUSTOMER".
     */
    protected String processedAttrName(String attr) {
        attr = DbIdentifierHelper.convertToClearValidIdentifier(attr);
        if (attr.contains(",")) {
            attr = attr.replaceAll(",\\s*", "_");
            return getAcronym(attr, 2);
        }

        int suffixId = attr.lastIndexOf('_');
        if (attr.toUpperCase().endsWith("_ID")) {
            attr = attr.substring(0, suffixId);
        }
        return attr;
    }

    /**
     * Short form that always asks for single-table naming.
     */
    protected String indexName(String table, String attr) {
        return indexName(table, attr, true);
    }

    /**
     * With an identifier limit, getShortName shortens the name (prefix IDX, middle ON in the new
     * format) and it is registered through addExistingConstraint. Without one, it is IDX_ plus the
     * table, then _ON_ or _, then the shortened column. Callers upper-case the result.
     */
    protected String indexName(String table, String attr, boolean isSingleTable) {
        boolean isNewFormat = projectConfigState.isNewFkConstraintNaming;
        if (getIdentifierMaxLength() > 0) {
            String onString = isNewFormat ? "ON" : null;
            String clearAttr = processedAttrName(attr);
            LinkedHashSet<String> columns = new LinkedHashSet<>(Collections.singletonList(clearAttr));
            String constraintName = getShortName(INDEX_PREFIX, table, onString, columns, isSingleTable);

            addExistingConstraint(constraintName);

            return constraintName;
        } else {
            String template = isNewFormat ? "%s%s_ON_%s" : "%s%s_%s";

            String clearAttr = processedAttrName(attr);

            return String.format(
                    template,
                    INDEX_PREFIX,
                    table,
                    clearAttr
            );
        }
    }

    /**
     * With an identifier limit, the parts IDX, table, UK and the columns go through getShortName.
     * Without one, each column is appended as _COLUMN after _UNIQ, so two columns give
     * IDX_APP_USER_UNIQ_EMAIL_PHONE.
     */
    protected String uniqueIndexName(String table, LinkedHashSet<String> columns) {
        if (getIdentifierMaxLength() > 0) {
            String constraintName = getShortName(INDEX_PREFIX, table, "UK", columns, true);
            addExistingConstraint(constraintName);
            return constraintName;
        } else {
            StringBuilder index = new StringBuilder();
            for (String column : columns) {
                index.append("_").append(DbIdentifierHelper.convertToClearValidIdentifier(column).toUpperCase());
            }

            return String.format("%s%s_UNIQ%s", INDEX_PREFIX, table, index.toString());
        }
    }

    /**
     * Must be called before any generation. It binds the store and a new metadata reader, takes an
     * unmodifiable list of the store's entities, and rebuilds the base-project wrappers for that
     * store name.
     */
    public void activate(@NotNull RdbmsStore dataStore) {
        setDataStore(dataStore);

        this.projectEntities = Collections.unmodifiableList(studioProject.getProjectEntitiesOf(dataStore));

        this.baseProjectLightWrappers.clear();

        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            BaseProjectLightWrapper wrapper = BaseProjectLightWrapper.create(baseProject, studioProject, dataStore.getName());
            baseProjectLightWrappers.add(wrapper);
        }
    }

    /**
     * Hooks that do nothing here. When an identifier limit applies, the naming methods report each
     * name to addExistingConstraint, and the init-constraint methods call clearExistingConstraints
     * when they finish. constraintExists is the matching query that makeUnique uses.
     */
    protected void clearExistingConstraints() { }

    public void removeExistingConstraint(String constraint) {
    }

    public void addExistingConstraint(String constraint) {
    }

    /**
     * Build column definition from entity attribute
     *
     * @param entity        Entity
     * @param entityAttr    Entity attribute
     * @param isSingleTable -
     * @return Column definition
     */
    @Override
    public String generateColumn(Entity entity, EntityAttribute entityAttr, boolean isSingleTable) {
        // An explicit columnDefinition is used verbatim. Otherwise the mapped SQL type is followed
        // by the dialect parameters from getParams, such as a length or a precision and scale.
        if (StringUtils.isNotBlank(entityAttr.getColumnDefinition())) {
            return entityAttr.getColumnDefinition();
        }

        StringBuilder builder = new StringBuilder();
        builder.append(getMappedType(entity, entityAttr));

        String params = getParams(entity, entityAttr, isSingleTable);

        if (!Strings.isNullOrEmpty(params)) {
            builder.append(params);
        }

        return builder.toString();
    }

    /**
     * Create join tables
     *
     * @param entity    Entity
     * @param attribute Attribute
     */
    protected String generateJoinTable(Entity entity, EntityAttribute attribute) {
        // Requires a @JoinTable. The owner's column gets its type from the owner's id and the
        // other column from the attribute; together the two columns form the primary key. For
        // table APP_USER_ROLE_LINK with columns USER_ID and ROLE_ID, the script ends with "primary
        // key (USER_ID, ROLE_ID)", then ")^" and a newline.
        JoinTable joinTable = attribute.getJoinTable();
        if (joinTable == JoinTable.NULL_ANNOTATION) {
            throw new IllegalStateException("Join table can be generated for attributes with @JoinTable annotation only");
        }

        StringBuilder builder = new StringBuilder();
        String joinColumnName = DbIdentifierHelper.trimEscapeQuotes(joinTable.getJoinColumn().getName(), false);
        String inverseJoinColumnName = DbIdentifierHelper.trimEscapeQuotes(joinTable.getInverseJoinColumn().getName(), false);

        String primaryKeyEntity = getPrimaryKeyDefinition(EntityDesignHelper.getIdAttribute(entity));
        String primaryKeyAttribute = getPrimaryKeyDefinition(attribute);
        String primaryKey = String.format(
                "create table %1$s (\n" +
                        "    %2$s %4$s,\n" +
                        "    %3$s %5$s,\n" +
                        "    primary key (%2$s, %3$s)\n" +
                        ")^",
                joinTable.getName(),
                joinColumnName,
                inverseJoinColumnName,
                primaryKeyEntity,
                primaryKeyAttribute);
        builder.append(primaryKey);
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Constraint for join tables
     *
     * @param entity    Entity
     * @param attribute Attribute
     */
    @Nullable
    public String generateJoinTableConstraints(Entity entity, EntityAttribute attribute, boolean isDescribe) {
        // Builds up to two FKs from the join table, one to the owner's table and one to the
        // target's table, each only when that side generates DDL. isDescribe is passed on to
        // constraint naming. Returns null when the attribute type is not an entity, and an empty
        // string when neither side qualifies.
        JoinTable joinTable = attribute.getJoinTable();

        Datatype attributeEntity = attribute.getType();
        if (!(attributeEntity instanceof Entity)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        String joinColumn = DbIdentifierHelper.trimEscapeQuotes(joinTable.getJoinColumn().getName(), false);
        // Join table names under 10 characters are used as they are. Longer ones lose the
        // namespace prefix and link suffix and become an acronym of three letters per word: with
        // namespace app, APP_USER_ROLE_LINK becomes USER_ROLE and then USEROL.
        String fullTableName = joinTable.getName().length() < 10
                ? joinTable.getName()
                : getAcronym(prepareJoinTableNameForConstraint(joinTable.getName()), 3); // short name for constraint name

        // A self-reference would give both FKs the same class-based name, so the join column names
        // are used instead. Otherwise the class names are converted by toUnderscore.
        boolean sameEntities = Objects.equals(entity.getFqn(), ((Entity) attributeEntity).getFqn());
        String almostFirstConstraintName = sameEntities
                ? StringUtils.defaultString(joinColumn)
                : toUnderscore(entity.getClassName());

        String firstConstraintName = foreignKeyConstraintName(fullTableName, almostFirstConstraintName, isDescribe);
        String primaryKeyColumn = DbIdentifierHelper.trimEscapeQuotes(joinTable.getJoinColumn().getReferencedColumnName(), false);

        String onDelete = "";

        // If the annotation gives no referenced column, the owner's primary key column is used.
        if (Strings.isNullOrEmpty(primaryKeyColumn)) {
            primaryKeyColumn = getPrimaryKeyColumn(entity);
        }

        // onDelete stays empty, so join-table FKs carry no on delete clause.
        if (entity.isGenerateDdlAndNotDbView()) {
            String tableName = EntityDesignHelper.getTableName(entity);
            String entityRef = generateForeignKey(
                    joinTable.getName(),
                    firstConstraintName,
                    joinColumn,
                    DbIdentifierHelper.trimEscapeQuotes(tableName, false),
                    primaryKeyColumn,
                    onDelete);
            builder.append(entityRef).append('\n');
        }

        if (((Entity) attributeEntity).isGenerateDdlAndNotDbView()) {
            String inverseJoinColumn = DbIdentifierHelper.trimEscapeQuotes(joinTable.getInverseJoinColumn().getName(), false);

            String almostSecondConstraintName = sameEntities
                    ? StringUtils.defaultString(inverseJoinColumn)
                    : toUnderscore(((Entity) attributeEntity).getClassName());
            String secondConstraintName = foreignKeyConstraintName(fullTableName, almostSecondConstraintName, isDescribe);

            // The inverse side resolves its referenced column the same way and falls back to the
            // target's primary key column.
            primaryKeyColumn = DbIdentifierHelper.trimEscapeQuotes(joinTable.getInverseJoinColumn().getReferencedColumnName(), false);

            if (Strings.isNullOrEmpty(primaryKeyColumn)) {
                primaryKeyColumn = getPrimaryKeyColumn((Entity) attributeEntity);
            }

            String attrTable = getAttributeTable(attribute);

            String attrRef = generateForeignKey(
                    joinTable.getName(),
                    secondConstraintName,
                    inverseJoinColumn,
                    DbIdentifierHelper.trimEscapeQuotes(attrTable, false),
                    primaryKeyColumn,
                    onDelete);
            builder.append(attrRef);
        }

        return builder.toString();
    }

    //shortens the join table name by removing the namespace prefix and the link suffix
    private String prepareJoinTableNameForConstraint(String joinTableName) {
        // Example with namespace app: APP_USER_ROLE_LINK loses "APP_" and then its last five
        // characters, "_LINK", leaving USER_ROLE. Both tests ignore case.
        String clear = joinTableName;
        String namespace = studioProject.getNamespace();
        String namespaceWithSeparator = namespace + "_";

        if (StringUtils.startsWithIgnoreCase(clear, namespaceWithSeparator)) {
            clear = clear.substring(namespaceWithSeparator.length());
        }

        if (StringUtils.endsWithIgnoreCase(clear, "link")) {
            clear = clear.substring(0, clear.length() - 5);
        }
        return clear;
    }

    /**
     * Splits on underscores, skips empty parts, keeps at most wordSize leading characters of each
     * part and joins them upper-cased with no separators. So "order_line_item" with 2 gives
     * "ORLIIT".
     */
    protected String getAcronym(String source, int wordSize) {
        StringBuilder result = new StringBuilder();

        String[] parts = source.split("_");
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            result.append(part.length() < wordSize ? part : part.substring(0, wordSize));
        }

        return result.toString().toUpperCase();
    }

    /**
     * Only FK constraints are produced here; indexes come from generateIndexes and
     * generateUniqueIndexes.
     */
    @Override
    public List<ConstraintScript> generateConstraints(Entity entity, boolean isSingleTable) {
        return generateForeignKeysConstraints(entity, isSingleTable);
    }

    /**
     * Single-attribute form. Returns null for attributes that are neither to-one references with a
     * column nor embedded.
     */
    @Nullable
    protected ConstraintScript generateConstraint(Entity entity, EntityAttribute entityAttr,
            @Nullable String embeddedPrefix) {
        if (!isPersistenceClass(entityAttr) && !entityAttr.isEmbedded()) {
            return null;
        }

        return generateForeignKeyConstraint(entity, entityAttr, embeddedPrefix, true);
    }

    /**
     * Generate constraints (FK) if need
     *
     * @param entity        Entity for ddl constraints
     * @param isSingleTable -
     * @return String describe constraints
     */
    private List<ConstraintScript> generateForeignKeysConstraints(Entity entity, boolean isSingleTable) {
        // Collects FKs for the same attribute set that generateIndexes uses: own attributes,
        // single-table descendants and mapped superclasses. When isNeedJoinedFkConstraint says so,
        // it adds the FK from a JOINED child's table to the hierarchy root's table. Attributes
        // that are neither references nor embedded are skipped.
        List<ConstraintScript> descriptorList = new ArrayList<>();

        Entity persistentParent;
        Entity rootEntity = EntityDesignHelper.getHierarchyRoot(entity);
        Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);

        // a child of a joined inheritance root gets a FK to the root table
        persistentParent = EntityDesignHelper.getPersistentParent(entity);

        List<EntityAttribute> attributeList = EntityDesignHelper.getAttributesUseFromTablePerClass(entity);
        List<Entity> singleTableChildren = getChildEntitiesHierarchyWithSingleTableStrategy(entity);
        for (Entity singleTableChild : singleTableChildren) {
            attributeList.addAll(singleTableChild.getAttributes());
        }
        attributeList.addAll(getMappedSuperClassAttributes(entity));

        for (EntityAttribute entityAttr : attributeList) {
            if (!isPersistenceClass(entityAttr) && !entityAttr.isEmbedded()) continue;

            ConstraintScript constraint = generateForeignKeyConstraint(entity, entityAttr, null, isSingleTable);
            if (constraint != null) descriptorList.add(constraint);
        }

        if (isNeedJoinedFkConstraint(entity, rootEntity, parentWithStrategy, persistentParent)) {
            ConstraintScript constraint = joinedInheritanceForeignKey(entity, isSingleTable);
            descriptorList.add(constraint);
        }
        return descriptorList;
    }

    /**
     * No FK is needed when the JOINED root shares the entity's table. Otherwise an entity with a
     * table needs one in three cases: it is a direct child of a JOINED root without its own
     * strategy; it has a persistent parent and is itself JOINED; or its nearest strategy parent is
     * JOINED and is not the root.
     */
    private boolean isNeedJoinedFkConstraint(Entity entity, Entity rootEntity, Entity parentWithStrategy, Entity persistentParent) {
        String table = entity.getTable();

        if (rootEntity != null && EntityDesignHelper.getInheritanceType(rootEntity) == InheritanceType.JOINED
                && rootEntity.compareTable(entity.getTable())) {
            return false;
        }

        return (
                (persistentParent != null
                        && rootEntity != null
                        && rootEntity.getInheritanceType() == InheritanceType.JOINED
                        && rootEntity == parentWithStrategy
                        && entity.getInheritanceType() == null)
                        || (persistentParent != null && entity.getInheritanceType() == InheritanceType.JOINED)
                        || (parentWithStrategy != null && rootEntity != parentWithStrategy
                        && parentWithStrategy.getInheritanceType() == InheritanceType.JOINED)
        ) && !Strings.isNullOrEmpty(table);
    }

    /**
     * Describe foreign key constraint
     *
     * @param table            - current table
     * @param constraintName   - current constraint
     * @param column           - current column
     * @param referenceTable   - referenced table
     * @param referenceColumns - referenced column
     * @param onDelete         - mode for delete constraint
     * @return query for foreign key constraint
     */
    @Override
    public String generateForeignKey(String table, String constraintName, String column, String referenceTable,
            String referenceColumns, String onDelete) {
        // For example, "alter table APP_ORDER add constraint FK_APP_ORDER_ON_CUSTOMER foreign key
        // (CUSTOMER_ID) references APP_CUSTOMER(ID) on delete CASCADE^". onDelete must bring its
        // own leading space, as getOnDelete does.
        return String.format("alter table %s add constraint %s foreign key (%s) references %s(%s)%s^",
                table, constraintName, column, referenceTable,
                DbIdentifierHelper.trimEscapeQuotes(referenceColumns,false), onDelete);
    }

    /**
     * The child's FK column is its primary-key join column, or the id column when none is
     * declared. The referenced column is the declared referenced column, or again the id column.
     * The FK points at the hierarchy root's table and cascades on delete when the project setting
     * asks for it.
     */
    @NotNull
    private ConstraintScript joinedInheritanceForeignKey(Entity entity,
            boolean isSingleTable) {
        String primaryKeyColumn;
        String primaryKeyReferencedColumn;

        if (entity.getParent() == null) {
            throw new IllegalArgumentException("Parent entity is null");
        }

        EntityAttribute idAttribute = EntityDesignHelper.getIdAttribute(entity);
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            primaryKeyColumn = entity.getPrimaryKeyJoinColumnName();
        } else {
            primaryKeyColumn = idAttribute.getColumn();
        }

        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
            primaryKeyReferencedColumn = entity.getPrimaryKeyReferencedColumnName();
        } else {
            primaryKeyReferencedColumn = idAttribute.getColumn();
        }

        String constraintName = foreignKeyConstraintName(
                entity.getClearValidTable(),
                primaryKeyColumn, isSingleTable).toUpperCase();

        //for Joined inheritance need add constraint for parent
        Entity persistentParent = EntityDesignHelper.getHierarchyRoot(entity);
        if (persistentParent == null) {
            throw new IllegalStateException("Not found persistent parent for entity: " + entity.getFqn());
        }

        String onDelete = projectConfigState.isJoinedInheritanceDeleteCascade ? " on delete CASCADE" : "";

        return new ConstraintScript(
                ScriptAction.CREATE,
                generateForeignKey(
                        entity.getDdlManipulationTable(),
                        constraintName,
                        primaryKeyColumn,
                        persistentParent.getDdlManipulationTable(),
                        primaryKeyReferencedColumn, onDelete));
    }

    /**
     * Generate ddl script for foreign key
     *
     * @param entity     Entity for ddl constraints
     * @param entityAttr Attribute for FK
     * @return String describe FK
     */
    @Nullable
    protected ConstraintScript generateForeignKeyConstraint(Entity entity, EntityAttribute entityAttr,
            @Nullable String embeddedPrefix, boolean isSingleTag) {
        // References to database views get no FK. An embedded attribute expands into FKs for its
        // flattened reference attributes, using their keys as column prefixes, joined by newlines
        // into one CREATE script; null if there are none. Otherwise the FK runs from the
        // attribute's column to the target table's primary key column, with the on-delete clause
        // from the delete policy, and the constraint name is kept in the script.
        if (entityAttr.getType() instanceof Entity && ((Entity) entityAttr.getType()).isDbView()) {
            return null;
        }

        if (entityAttr.isEmbedded()) {
            List<ConstraintScript> scripts = new ArrayList<>();
            Map<String, EntityAttribute> embAttrMap = EntityDesignHelper.fetchEmbeddedAttributes(entityAttr);
            for (Map.Entry<String, EntityAttribute> attrEntry : embAttrMap.entrySet()) {
                EntityAttribute embAttr = attrEntry.getValue();
                if (!isPersistenceClass(embAttr) && !embAttr.isEmbedded()) continue;
                ConstraintScript constraint = generateForeignKeyConstraint(entity, embAttr, attrEntry.getKey(), true);
                if (constraint != null) scripts.add(constraint);
            }

            if (!scripts.isEmpty()) {
                String code = Joiner.on('\n').join(scripts);
                return new ConstraintScript(ScriptAction.CREATE, code);
            }

            return null;
        }
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());

        String column = getColumnName(entityAttr, embeddedPrefix);
        String constraintName = foreignKeyConstraintName(entity.getClearValidTable(), column, isSingleTag).toUpperCase();

        String referenceTable = getAttributeTable(entityAttr);

        // The cast needs a reference attribute. The callers in this class check for one first with
        // isPersistenceClass or isEmbedded.
        String referenceColumns = getPrimaryKeyColumn((Entity) entityAttr.getType());

        //generate deleting by cascadeType
        String onDeleteScript = getOnDelete(EntityDesignHelper.getDeletePolicy(entity, entityAttr));

        String commands = generateForeignKey(entity.getDdlManipulationTable(), constraintName, column,
                DbIdentifierHelper.trimEscapeQuotes(referenceTable, false),
                referenceColumns, onDeleteScript);
        return new ConstraintScript(ScriptAction.CREATE, commands, constraintName);
    }

    /**
     * Form for callers that know only the table and column. It references the target's id column,
     * or ID when the target has no id attribute, uses single-table naming and records no name in
     * the script.
     */
    protected ConstraintScript generateForeignKeyConstraint(String table, String column, Entity reference,
            @Nullable DeletePolicy deletePolicy) {
        String referenceTable = EntityDesignHelper.getTableName(reference);

        String referenceColumns;
        EntityAttribute referencedAttribute = EntityDesignHelper.getIdAttributeOrNull(reference);
        if (referencedAttribute == null) {
            referenceColumns = "ID";
        } else {
            referenceColumns = referencedAttribute.getDdlManipulationColumn();
        }

        String constraintName = foreignKeyConstraintName(DbIdentifierHelper.convertToClearValidIdentifier(table), column, true).toUpperCase();

        //generate deleting by cascadeType
        String onDeleteScript = getOnDelete(deletePolicy);

        String commands = generateForeignKey(table, constraintName, column,
                DbIdentifierHelper.trimEscapeQuotes(referenceTable, false),
                    referenceColumns, onDeleteScript);
        return new ConstraintScript(ScriptAction.CREATE, commands);
    }

    /**
     * Generate deleting by cascadeType
     */
    private String getOnDelete(DeletePolicy cascadeType) {
        // Returns "", " on delete CASCADE" or " on delete SET NULL"; null and any other policy
        // give "". The driver test reads the store's JDBC driver dependency for the project's
        // base-project group.
        DbProperties dbProperties = dataStore.getDbProperties();
        if (dbProperties.getJdbcDriverDependency(studioProject.getBaseProjectsGroup()).contains("net.sourceforge.jtds")) //no on delete clause for the jTDS driver
            return "";

        if (cascadeType == null) {
            return "";
        }

        String yesString;
        switch (cascadeType) {
            case CASCADE:
                yesString = "CASCADE";
                break;
            case UNLINK:
                yesString = "SET NULL";
                break;
            default:
                return "";
        }
        return " on delete " + yesString;
    }

    /**
     * Returns name for the FK constraint.
     * Formatted as FK_TABLE_ATTRIBUTE, shortened when the identifier length is limited.
     *
     * @param table - current table
     * @param attr  - current attribute value
     * @return constraint name
     */
    protected String foreignKeyConstraintName(String table, String attr, boolean isSingleTable) {
        // With an identifier limit, the name goes through getShortName with prefix FK and is
        // registered. Without one, it is FK_ plus the table, then _ON_ or _, then the shortened
        // column. In the new format, table APP_ORDER and column CUSTOMER_ID give
        // FK_APP_ORDER_ON_CUSTOMER.
        boolean isNewFormat = projectConfigState.isNewFkConstraintNaming;
        if (getIdentifierMaxLength() > 0) {
            String processedAttr = processedAttrName(attr);
            String onString = isNewFormat ? "ON" : null;
            LinkedHashSet<String> columns = new LinkedHashSet<>(Collections.singletonList(processedAttr));

            String constraintName = getShortName("FK", table, onString, columns, isSingleTable);

            addExistingConstraint(constraintName);
            return constraintName;
        } else {
            String onString = isNewFormat ? "_ON_" : "_";
            return "FK_" + table + onString + processedAttrName(attr);
        }

    }

    /**
     * Return the table of the attribute's target entity
     *
     * @param attr entity attribute
     * @return table name
     */
    protected String getAttributeTable(@NotNull EntityAttribute attr) {
        // An explicit target entity FQN takes priority over the FQN of the attribute's type.
        if (StringUtils.isNotBlank(attr.getTargetEntityFqn())) {
            return getTableName(attr.getTargetEntityFqn());
        }

        return getTableName(attr.getType().getFqn());
    }

    /**
     * Throws when the FQN is not a known entity or no table is found. An entity without a table
     * uses the table of its nearest ancestor that has one, as a SINGLE_TABLE child does.
     */
    private String getTableName(String attrType) {

        Entity entity = studioProject.getEntity(attrType);
        if (entity == null) {
            throw new IllegalStateException("Cannot find entity " + attrType);
        }

        String table = entity.getTable();
        Entity parent = entity.getParent();

        while (Strings.isNullOrEmpty(table) && parent != null) {
            table = parent.getTable();
            parent = parent.getParent();
        }

        if (StringUtils.isBlank(table)) {
            throw new IllegalStateException("Cannot find table for entity: " + entity.getFqn());
        }

        return table;
    }

    /**
     * The query to add a column to the existing table
     *
     * @param table       - table name
     * @param columnName  - column name
     * @param dataType    - column type
     * @param isMandatory - whether the column is not null
     * @return query for add a column to the table
     */
    @Override
    public String generateAddColumn(String table, String columnName, Datatype dataType,
            boolean isMandatory) {
        // The type is looked up by the datatype's class name, and "not null " is added only for
        // mandatory columns, before the " ^" delimiter.
        return String.format("alter table %s add column %s %s %s ^", table, columnName, getMappedType(dataType.getClassName()),
                isMandatory ? "not null " : "");
    }

    /**
     * Add new column
     *
     * @param entity from which it will be added
     * @param attr   column that will be added
     * @return query for add a column
     */
    @Override
    public String generateAddColumn(Entity entity, EntityAttribute attr) {
        // Entity and attribute must be present, and the attribute must have a column. The name is
        // upper-cased by processDbColumnForAddScript, stripped of escape quotes and passed to the
        // dialect's generateAddColumn.
        Preconditions.checkNotNullArgument(entity, "entity is null");
        Preconditions.checkNotNullArgument(attr, "attribute is null");

        String columnName = entity.getColumnName(attr);
        Preconditions.checkNotNullArgument(columnName, entity + "." + attr + " column is null");

        columnName = processDbColumnForAddScript(columnName);
        return generateAddColumn(entity, attr, DbIdentifierHelper.trimEscapeQuotes(columnName,false));
    }

    /**
     * Upper-cases by default; a dialect can override how added column names are cased.
     */
    protected String processDbColumnForAddScript(String columnName) {
        return DbIdentifierHelper.columnToUpperCase(columnName);
    }

    /**
     * Return column type
     *
     * @param dataType - java type
     * @return column type
     */
    protected String getMappedType(String dataType) {
        // A Java type without a mapping gives null, logged only at debug level, and callers
        // receive that null.
        String sqlType = getJavaTypes().get(dataType);
        if (sqlType == null) {
            log.debug(ExceptionResourceBundle.message("cannot.map.sql.type") + " " + dataType);
        }
        return sqlType;
    }

    /**
     * Notice that the attribute is not null
     *
     * @param table      - table name
     * @param entityAttr - attribute
     * @param columnName - column name
     * @return command for notice
     */
    protected abstract String generateAlterColumnMandatory(String table, String entityAttr, String columnName);

    /**
     * Return column params
     *
     * @param entity        Entity
     * @param attribute     Column that will be created
     * @param isSingleTable -
     * @return type length or decimal scale and precision
     */
    protected abstract String getParams(Entity entity, EntityAttribute attribute, boolean isSingleTable);

    /**
     * Delete the table
     *
     * @param tableName - table name
     * @return command for drop table
     */
    protected abstract GeneratedScript generateDropTable(String tableName);

    /**
     * Dialect statement that adds one column for the attribute under the given name. Callers pass
     * upper-cased unquoted names, embedded-prefixed keys, DTYPE, or the existing column name when
     * a column is recreated.
     */
    protected abstract String generateAddColumn(Entity entity, EntityAttribute attr, String columnName);

    /**
     * generateAlterColumn uses it when a String column's length differs; dbColumn is the existing
     * column name.
     */
    protected abstract String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attr, String columnType, @Nullable String dbColumn);

    /**
     * Used when precision or scale differ and the attribute has a non-zero precision.
     */
    protected abstract String generateAlterColumnDecimal(Entity entity, EntityAttribute attr, String columnType, @Nullable String dbColumn);

    /**
     * Used for other type changes that convert in place, and for scale changes when the precision
     * is zero.
     */
    protected abstract String generateAlterColumnType(Entity entity, EntityAttribute attr, String columnType, @Nullable String dbColumn);

    /**
     * Dialect statement that sets or drops NOT NULL. generateAlterColumnMandatory and
     * processScriptAddingMandatoryColumn wrap it with UPDATE statements.
     */
    protected abstract String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, @Nullable String dbColumn);

    /**
     * SQL type for ids of kind LONG_IDENTITY; see getMappedType.
     */
    protected abstract String getLongIdentityType();

    /**
     * SQL type for ids of kind INTEGER_IDENTITY; see getMappedType.
     */
    protected abstract String getIntegerIdentityType();

    /**
     * Appends parameters for BigDecimal attributes only. Precision and scale both unset (-1) give
     * "(19, 2)" with a warning; precision 0 gives nothing; scale 0 gives "(p)"; otherwise "(p,
     * s)". So precision 10 and scale 2 give "(10, 2)".
     */
    public void processBigDecimalParams(EntityAttribute attribute, StringBuilder builder) {
        if (attribute.getType() == BasicDatatype.BigDecimal) {
            if (attribute.getPrecision() == -1 && attribute.getScale() == -1) {
                String defaultParams = "(19, 2)";
                log.warn("Decimal precision and scale haven't been set. Use default values " + defaultParams);
                builder.append(defaultParams);
            } else if (attribute.getPrecision() != 0) {
                if (attribute.getScale() != 0) {
                    builder.append(String.format("(%d, %d)", attribute.getPrecision(), attribute.getScale()));
                } else {
                    builder.append(String.format("(%d)", attribute.getPrecision()));
                }
            }
        }
    }

    /**
     * A custom datatype with an SQL type for the store's database type wins. For other attributes
     * that are neither references nor ids, temporal ones use the temporal map, enums map through
     * the String or Integer mapping by their storage type, and other enum kinds throw. Identity
     * ids use the dialect's identity types; the remaining ids and references use the key type.
     */
    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        Datatype type = attribute.getType();
        if (type instanceof CustomDatatype) {
            DbType dbType = dataStore.getDbProperties().getType();
            String sqlType = ((CustomDatatype) type).getSqlType(dbType);
            if (StringUtils.isNotBlank(sqlType)) {
                return sqlType;
            }
        }

        if (!attribute.isClass() && !attribute.isId()) {
            if (attribute.getTemporalType() != null) {
                return getTemporalTypes().get(attribute.getTemporalType().toString());
            }
            if (type instanceof com.telsaria.studio.backend.model.Enum) {
                com.telsaria.studio.backend.model.Enum.Type enumType = ((com.telsaria.studio.backend.model.Enum) type).getType();
                if (enumType == com.telsaria.studio.backend.model.Enum.Type.String) {
                    return getMappedType(BasicDatatype.String.getClassName());
                }
                if (enumType == com.telsaria.studio.backend.model.Enum.Type.Integer) {
                    return getMappedType(BasicDatatype.Integer.getClassName());
                }
                throw new IllegalStateException("Unknown enum type: " + enumType + ". Entity: " + entity.getFqn()
                        + "; Attribute: " + attribute.getName()
                        + ". If you use an enumeration as an attribute of an entity, make sure that it implements the 'com.telsaria.chile.core.datatypes.impl.EnumClass' interface.");
            }
            return null;
        }

        if (attribute.isId()) {
            IdType idType = IdTypeHelper.getIdType(entity);
            if (idType == IdType.LONG_IDENTITY) {
                return getLongIdentityType();
            }
            if (idType == IdType.INTEGER_IDENTITY) {
                return getIntegerIdentityType();
            }
        }

        return getPrimaryKeyDefinitionType(attribute);
    }

    /**
     * Add mandatory condition for attribute
     *
     * @param entity     Entity
     * @param attribute - attribute
     * @param dbColumn  - need use for exists columns (renaming)
     * @return the command to make the column mandatory
     */
    protected String generateAlterColumnMandatory(Entity entity, EntityAttribute attribute, @Nullable String dbColumn) {
        // For a mandatory attribute, existing null rows are filled before the NOT NULL statement,
        // using the value from getDefaultValue. References and unique columns get a warning and a
        // commented-out UPDATE with a placeholder instead; with no default, only the statement is
        // returned. For a String enum whose first value is A this gives "update T set STATUS = 'A'
        // where STATUS is null ^", then the alter statement.
        String column = getColumnName(attribute, dbColumn);

        String alterStatement = generateAlterColumnMandatoryStatement(entity, attribute, column);
        if (attribute.isMandatory()) {
            if (!StringUtils.isBlank(alterStatement)) {
                alterStatement = "\n" + alterStatement;
            }

            String table = entity.getDdlManipulationTable();
            String defaultValue = getDefaultValue(attribute);
            if (attribute.isClass() || attribute.isUnique()) {
                String message = DbUpdatesBundle.message("AbstractDdlGenerator.alterMandatoryWarning", entity.getName(), attribute.getName(), table, column);
                CubaNotificationsManager.showNotification("WARNING", message, NotificationType.WARNING, project);
                alterStatement = "-- " + generateUpdateScript(table, column, "<default_value>", true) + alterStatement;
            }

            // Generate a script by default value
            else if (defaultValue != null) {
                alterStatement = generateUpdateScript(table, column, defaultValue, true) + alterStatement;
            }
        }

        return alterStatement;
    }

    /**
     * Post process the script of adding a mandatory column.
     * Transform the script into the final script with taking into account possible problems with an existing data.
     *
     * @param buffer    - script of adding the column
     * @param entity    Entity
     * @param attribute - column
     * @param dbColumn  - need use for exists columns (renaming)
     */
    public void processScriptAddingMandatoryColumn(StringBuilder buffer, Entity entity, EntityAttribute attribute,
            String dbColumn) {
        // Non-mandatory attributes leave the buffer alone. Both branches add the "^" after the add
        // statement, so the buffer is expected to end without one.
        if (!attribute.isMandatory()) {
            return;
        }
        if (attribute.isClass() || attribute.isUnique()) {
            // no default value can be used, so the statements are commented out
            String addStatement = buffer.toString().replace("not null ", "");
            // The three inserts at position 0 run in reverse, so the commented lines read: add
            // without not null, UPDATE with a placeholder, then the NOT NULL statement, all ahead
            // of the buffer's existing text.
            buffer.insert(0, "-- " + generateAlterColumnMandatoryStatement(entity, attribute, dbColumn) + "\n");
            buffer.insert(0, "-- " + generateUpdateScript(entity.getDdlManipulationTable(), dbColumn, "<default_value>", false) + "\n");
            buffer.insert(0, "-- " + addStatement + "^\n");
            CubaNotificationsManager.showNotification(DbUpdatesBundle.message("AbstractDdlGenerator.addMandatoryWarning",
                    attribute.getDdlManipulationColumn(), entity.getDdlManipulationTable()), project);
        } else {
            String alterStatement = generateAlterColumnMandatory(entity, attribute, dbColumn);
            // Ends the add statement with "^", then appends the UPDATE and NOT NULL statements
            // from generateAlterColumnMandatory.
            buffer.append("^\n").append(alterStatement);
        }
    }

    /**
     * Script for update a record. Command which is set a new value for table column
     *
     * @param table      - table name
     * @param columnName - column name
     * @param value      - set new value
     * @param isNull     - replaced values from null
     * @return - script for update
     */
    @Override
    public String generateUpdateScript(String table, String columnName, String value, boolean isNull) {
        // The column is upper-cased and the value inserted verbatim, so string values must arrive
        // already quoted. With isNull true this gives "update APP_USER set ACTIVE = true where
        // ACTIVE is null ^".
        Preconditions.checkNotNullArgument(table, "Table not found");
        Preconditions.checkNotNullArgument(columnName, "column is null");

        String name = "update " + table + " set " + columnName.toUpperCase() + " = " + value;
        if (isNull) {
            name = name + " where " + columnName.toUpperCase() + " is null";
        }
        name += " ^";
        return name;
    }

    /**
     * Create update statement for many field with values
     *
     * @param table  - table name
     * @param fields - key - field, value - value
     * @param where  - clause with where
     * @return script for update
     */
    @Override
    public String generateUpdateStatement(String table, Map<String, String> fields, @Nullable String where) {
        // Fields are joined with ",\n" and keys lose their escape quotes. The where text is
        // appended as given on its own line, so it must include the WHERE keyword. Fields {A=1,
        // B=2} with "where ID = 5" give "update T set A = 1,\n B = 2\nwhere ID = 5 ^\n". Field
        // order follows the map.
        StringBuilder sb = new StringBuilder("update ").append(table).append(" set");

        int size = fields.size();
        int i = 0;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String key = entry.getKey();
            sb.append(" ").append(DbIdentifierHelper.trimEscapeQuotes(key,false)).append(" = ").append(entry.getValue());

            if (i < size - 1) {
                sb.append(",\n");
            }
            i++;
        }

        if (where != null) {
            sb.append("\n").append(where);
        }

        sb.append(" ^\n");
        return sb.toString();
    }

    /**
     * Return name column
     *
     * @param attr       - attribute
     * @param dbColumn - need use for exists columns (renaming)
     * @return name column
     */
    public String getColumnName(EntityAttribute attr, @Nullable String dbColumn) {
        // A given database column name is replaced by the attribute's DDL column when the two
        // match, then upper-cased; attr may be null on this path. With no database name, composite
        // references use their concatenated join columns and other attributes their DDL column,
        // which must not be null.
        String columnName;
        if (dbColumn != null) {
            if (attr != null && attr.compareColumn(dbColumn)) {
                dbColumn = attr.getDdlManipulationColumn();
            }
            columnName = DbIdentifierHelper.columnToUpperCase(dbColumn);
        } else {
            columnName = attr.isCompKeyType() ? attr.getConcatJoinColumns() : attr.getDdlManipulationColumn();
            Preconditions.checkNotNullArgument(columnName, attr.getName() + " column is null");
            columnName = DbIdentifierHelper.columnToUpperCase(columnName);
        }
        return columnName;
    }

    /**
     * References have no default. Enums default to their first value, quoted for String enums, and
     * an enum without values gives null. Basic types use the dialect's default by label; java.time
     * custom types are first mapped to Date, DateTime or Time.
     */
    @Nullable
    protected String getDefaultValue(EntityAttribute attribute) {
        Datatype dtype = attribute.getType();

        if (attribute.isClass()) {
            return null;
        }

        if (dtype instanceof com.telsaria.studio.backend.model.Enum) {
            com.telsaria.studio.backend.model.Enum enumType = (com.telsaria.studio.backend.model.Enum) dtype;
            if (enumType.getValues().isEmpty()) {
                return null;
            }

            Value value = enumType.getValues().get(0);
            return enumType.getType() == com.telsaria.studio.backend.model.Enum.Type.String ?
                    "'" + value.getValue() + "'" :
                    value.getValue();
        }

        if (dtype instanceof BasicDatatype) {
            String className = dtype.getLabel();
            return getDefaultValue(className);
        }

        if (dtype instanceof CustomDatatype) {
            return getDefaultValueOfCustomDatatype(dtype);
        }

        return null;
    }

    /**
     * LocalDate maps to Date, LocalDateTime and OffsetDateTime to DateTime, LocalTime and
     * OffsetTime to Time; any other class gives null.
     */
    @Nullable
    private String getDefaultValueOfCustomDatatype(Datatype datatype) {
        String className = datatype.getFqn();
        if (StringUtil.isEmpty(className)) {
            return null;
        }

        BasicDatatype basicDatatype = null;

        if (className.equals(LocalDate.class.getName())) {
            basicDatatype = BasicDatatype.Date;
        } else if (className.equals(LocalDateTime.class.getName()) ||
                className.equals(OffsetDateTime.class.getName())) {
            basicDatatype = BasicDatatype.DateTime;
        } else if (className.equals(LocalTime.class.getName()) ||
                className.equals(OffsetTime.class.getName())) {
            basicDatatype = BasicDatatype.Time;
        }

        if (basicDatatype == null) return null;

        return getDefaultValue(basicDatatype.getLabel());
    }

    /**
     * Return the java type for a sql type
     *
     * @param sqlType         sql type
     * @param length          column length
     * @param precision       precision length
     * @param isDecimalParams -
     * @return - BasicDatatype
     */
    @Nullable
    @Override
    public BasicDatatype getJavaType(String sqlType, int length, int precision, boolean isDecimalParams) {
        // Tries the synonyms of the SQL type in order and returns the first mapping found.
        for (String sqlTypeSynonym : getSqlTypeSynonyms(sqlType)) {
            BasicDatatype attributeType = getJavaTypeWithoutSynonyms(sqlTypeSynonym);
            if (attributeType != null)
                return attributeType;
        }
        return null;
    }

    /**
     * Any temporal SQL type maps to Date here. Otherwise the first Java type whose SQL type equals
     * this one exactly decides: the char type maps to String, then a lookup by class name is tried
     * and finally one by label. Only that first matching entry is tried.
     */
    @Nullable
    private BasicDatatype getJavaTypeWithoutSynonyms(String sqlType) {
        if (getTemporalTypes().containsValue(sqlType))
            return BasicDatatype.Date; // temporal types will be processed in another place

        Map<String, String> javaTypes = getJavaTypes();
        for (Map.Entry<String, String> javaTypeEntry : javaTypes.entrySet()) {
            if (!Objects.equals(javaTypeEntry.getValue(), sqlType))
                continue;
            String javaType = javaTypeEntry.getKey();

            if (CharDatatype.VALUE.getClassName().equals(javaType)) {
                return BasicDatatype.String;
            }

            BasicDatatype byClassname = BasicDatatype.getByClassname(javaType);
            if (byClassname != null) {
                return byClassname;
            }

            return BasicDatatype.getByLabel(javaType);
        }
        return null;
    }

    /**
     * Unlike most statements here, this one ends with a newline after "^".
     */
    @Override
    public String getDropConstraintStatement(String table, String constraint) {
        return String.format("alter table %s drop constraint %s ^\n", table, constraint.toUpperCase());
    }

    /**
     * Append the drop statement of a FK constraint if its column is known from the model
     *
     * @param sb         - script buffer
     * @param fkName     - constraint name
     * @param table      - table name
     * @param columnName - column name
     */
    private void generateDropFKConstraint(StringBuilder sb, String fkName, String table, String columnName) {
        // A referencing FK is dropped only when the model knows its column. That is a column of a
        // project entity on that table, or the join or inverse join column of a project join table
        // with that name. Otherwise the buffer stays unchanged.
        boolean found = false;

        for (Entity entity : projectEntities) {
            if (DbIdentifierHelper.compareIdentifier(table, entity.getTable())) {
                for (EntityAttribute entityAttr : entity.getAllAttributes()) {
                    if (StringUtils.equalsIgnoreCase(columnName, entityAttr.getDdlManipulationColumn())) {
                        found = true;
                        break;
                    }
                }
            }
        }
        if (!found) {
            // Join table keys are lower-cased names, so the table comparison ignores case.
            for (Map.Entry<String, JoinTableAttribute> tableAttributeEntry : getJoinTables().entrySet()) {
                String joinTableName = tableAttributeEntry.getKey(); // key == table
                // value == jointTableAttribute
                String joinColumn = tableAttributeEntry.getValue().getAttribute().getJoinTable().getJoinColumn().getName();
                String inverseJoinColumn = tableAttributeEntry
                        .getValue().getAttribute().getJoinTable().getInverseJoinColumn().getName();

                if (table.equalsIgnoreCase(joinTableName)) {
                    if (columnName.equalsIgnoreCase(joinColumn) || columnName.equalsIgnoreCase(inverseJoinColumn)) {
                        found = true;
                        break;
                    }
                }
            }
        }

        if (found) {
            sb.append(getDropConstraintStatement(table, fkName.toUpperCase()));
        }
    }

    /**
     * Exported keys are the FKs in other tables that reference this table.
     */
    protected Collection<ConstraintInfo> getDropTableConstraintNames(String table) {
        return studioMetaData.getExportedKeys(table);
    }

    /**
     * Delete a foreign_key constraint
     *
     * @param table - table name
     * @return - dropped constraint (foreign key)
     */
    protected ConstraintScript generateDropReferencingFKConstraints(String table, boolean isSingleTable) {
        // In single-table mode each referencing FK is filtered through generateDropFKConstraint;
        // otherwise every one is dropped. Returns null when nothing is dropped. A SQLException
        // from the metadata reader becomes a RuntimeException.
        StringBuilder sb = new StringBuilder();
        try {
            getDropTableConstraintNames(table).forEach(info -> {
                if (isSingleTable) {
                    generateDropFKConstraint(sb, info.constraintName, info.fkTableName, info.fkColumnName);
                } else {
                    sb.append(getDropConstraintStatement(info.fkTableName, info.constraintName.toUpperCase()));
                }
            });

        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            throw new RuntimeException("SQL exception", e);
        }

        if (sb.length() > 0) {
            return new ConstraintScript(ScriptAction.DROP, sb.toString());
        }

        return null;
    }

    //get new attr list from embedded entity;
    public String getAddColumnsForEmbeddedAttrStatements(Entity entity, EntityAttribute attr, Collection<EntityAttribute> currentAttrs) {
        // Adds columns for the embedded type's attributes that are missing from currentAttrs, one
        // statement per line. Nested embeddables are handled by recursion with the same list.
        StringBuilder sb = new StringBuilder();
        Entity embedded = EntityDesignHelper.getEmbeddedEntity(attr);
        for (EntityAttribute currentAttr : embedded.getAttributes()) {
            if (currentAttrs.contains(currentAttr))
                continue;
            if (sb.length() != 0)
                sb.append('\n');
            boolean isExistAttr = !currentAttr.isEmbedded();
            if (isExistAttr) {
                sb.append(generateAddColumn(entity, currentAttr));
            } else {
                sb.append(getAddColumnsForEmbeddedAttrStatements(entity, currentAttr, currentAttrs));
            }
        }
        return sb.toString();
    }

    /**
     * Compares one attribute with its database column and returns the needed ALTER statements.
     * Returns null when nothing differs or the attribute has an explicit column definition. A type
     * change that cannot be converted in place adds the column again, with isBatch set when
     * canDeleteColumn allows dropping the old one. Otherwise length, decimal or type changes come
     * first, then any NOT NULL change.
     */
    @Nullable
    protected AlterColumnInfo generateAlterColumn(Entity entity, EntityAttribute attr, DbColumn dbColumn, @Nullable String dbColumnName,
            boolean isSingleTag, boolean isForeignKey) {
        StringBuilder columnSb = new StringBuilder();

        String sqlType = dbColumn.getSqlType().toLowerCase();
        String attrColumnDefinition = attr.getColumnDefinition();

        if (StringUtils.isNotBlank(attrColumnDefinition)) {
            return null;
        }

        // Attribute metadata (from DB)
        int columnLength = dbColumn.getColumnSize();
        int scale = dbColumn.getDecimalDigits();
        boolean dbIsMandatory = dbColumn.isMandatory();

        String attrSqlType = getMappedType(entity, attr);

        boolean typeChanged = false;
        boolean lengthChanged = false;

        if (!getSqlTypeSynonyms(attrSqlType).isEmpty()) {
            // The definition is blank at this point, so attrSqlType is always passed. A type with
            // no synonyms is never reported as changed.
            typeChanged = typeChanged(attr, sqlType, StringUtils.isNotBlank(attrColumnDefinition) ? attrColumnDefinition : attrSqlType, columnLength);
        }

        // When the type is changing, the new length is judged against the new SQL type rather than
        // the current one.
        lengthChanged = lengthChanged(attr, columnLength, typeChanged ? attrSqlType : sqlType, isSingleTag);

        //mandatory
        boolean mandatoryChanged;

        // For an FK column, nullability is compared with the composite reference that owns the
        // join column; if none is found, it counts as unchanged. Parts of an embedded id are never
        // altered.
        if (isForeignKey) {
            EntityAttribute associationAttr = getAssociationAttrByJoinColumnName(entity, dbColumnName);
            mandatoryChanged = associationAttr != null ? dbIsMandatory != associationAttr.isMandatory() : false;
        } else {
            mandatoryChanged = dbIsMandatory != (attr.isMandatory() || attr.isId()) && !isPartCompPk(entity, attr);
        }

        boolean precisionChanged = precisionChanged(attr, columnLength, sqlType);
        boolean scaleChanged = scaleChanged(entity, attr, scale, sqlType);
        boolean isConvertibleType = isConvertibleType(sqlType, attrSqlType);

        boolean batch = false;

        // Without a renamed column name, the attribute's own DDL column is used from here on.
        if (dbColumnName == null) {
            dbColumnName = attr.getDdlManipulationColumn();
        }

        //if can't convert then should be created the new column
        if (typeChanged && !isConvertibleType) {
            if (canDeleteColumn(entity, dbColumnName))
                batch = true;
            String newColumnName = generateAddColumn(entity, attr, dbColumnName);
            columnSb.append(newColumnName).append('\n');
        } else {
            Datatype type = attr.getType();
            if (type.equals(BasicDatatype.String) && lengthChanged) {
                String alterColumn = generateAlterColumnTypeWithLength(entity, attr, attrSqlType, dbColumnName);
                columnSb.append(alterColumn).append('\n');
            } else if (precisionChanged || scaleChanged) {
                if (attr.getPrecision() != 0) {
                    String alterColumn = generateAlterColumnDecimal(entity, attr, attrSqlType, dbColumnName);
                    columnSb.append(alterColumn).append('\n');
                } else {
                    String alterColumn = generateAlterColumnType(entity, attr, attrSqlType, dbColumnName);
                    columnSb.append(alterColumn).append('\n');
                }
            } else if (typeChanged && !type.equals(BasicDatatype.String) && !type.equals(BasicDatatype.BigDecimal)) {
                String alterColumn = generateAlterColumnType(entity, attr, attrSqlType, dbColumnName);
                columnSb.append(alterColumn).append('\n');
            }

            if (mandatoryChanged) {
                EntityAttribute attrForScript = attr;
                // The copy is marked unique so that generateAlterColumnMandatory takes its
                // commented-out UPDATE path and warns, while the model attribute stays unchanged.
                if (isForeignKey) {
                    //to add not null, first need set unique for fk association
                    EntityAttributeModel attrModel = (EntityAttributeModel) new EntityAttributeModel().copyFrom(attr);
                    attrModel.setUnique(true);
                    attrForScript = attrModel;
                }

                String alterColumn = generateAlterColumnMandatory(entity, attrForScript, dbColumnName);
                columnSb.append(alterColumn).append('\n');
            }
        }

        String columnScript = columnSb.toString();
        return StringUtils.isBlank(columnScript) ? null : new AlterColumnInfo(columnScript, batch);
    }

    // for embedded id do not alter not null
    private boolean isPartCompPk(Entity entity, EntityAttribute attr) {
        // True only when the entity's id is an embeddable type whose attributes contain attr,
        // compared with equals.
        EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttr != null
                && idAttr.getType() instanceof Entity
                && ((Entity) idAttr.getType()).isEmbeddable()) {
            return ((Entity) idAttr.getType()).getAttributes().contains(attr);
        }

        return false;
    }

    /**
     * Use for compare attribute from entity
     *
     * @param entity         Entity for search attribute by join column
     * @param joinColumnName join column name
     * @return - association attribute, contain using join column
     */
    @Nullable
    protected EntityAttribute getAssociationAttrByJoinColumnName(Entity entity, String joinColumnName) {
        // Searches only composite-key attributes. Join column keys are compared ignoring case, and
        // the first match wins.
        for (EntityAttribute attr : entity.getAllAttributes()) {
            if (!attr.isCompKeyType()) {
                continue;
            }
            for (String colName : attr.getJoinColumns().keySet()) {
                if (StringUtils.equalsIgnoreCase(joinColumnName, colName)) {
                    return attr;
                }
            }
        }

        return null;
    }

    /**
     * Decides whether a type change is altered in place or the column is added anew; see
     * generateAlterColumn.
     */
    protected abstract boolean isConvertibleType(String typeName, String attrSqlType);

    /**
     * Compare attribute scale
     *
     * @param entity Entity
     * @param attr   - attribute
     * @param scale  - scale digits in the database
     * @param dbType - database type
     * @return - true if changed
     */
    protected boolean scaleChanged(Entity entity, EntityAttribute attr, int scale, String dbType) {
        // Only BigDecimal attributes count. A differing database scale of -84 or below counts as a
        // change only when the attribute's scale is 0.
        return attr.getType() == BasicDatatype.BigDecimal &&
                scale != attr.getScale() && (scale > -84 || attr.getScale() == 0);
    }

    /**
     * It is possible to delete a column, if it is not listed in the unmapped columns of the entity,
     * if the generation mode is set to CREATE_AND_DROP and if it doesn't start with the delete exclude mask
     *
     * @param entity     Entity
     * @param columnName - column name
     * @return - true/false
     */
    protected boolean canDeleteColumn(@NotNull Entity entity, String columnName) {
        // Deletion is never allowed for a blank name or an entity outside CREATE_AND_DROP mode. It
        // is also refused for unmapped columns and for names starting with the exclude mask,
        // compared case-sensitively. With mask "X_", "X_OLD" is kept and "OLD_X" may be dropped.
        if (StringUtils.isBlank(columnName) || entity.getDbScriptGenerationMode() != DbScriptGenerationMode.CREATE_AND_DROP) {
            return false;
        }

        for (String unmappedColumn : entity.getUnmappedColumns()) {
            if (DbIdentifierHelper.compareIdentifier(unmappedColumn, columnName)) {
                return false;
            }
        }

        String deleteExcludeNameMask = projectConfigState.deleteExcludeNameMask;

        return StringUtils.isBlank(deleteExcludeNameMask) || !columnName.startsWith(deleteExcludeNameMask);
    }

    /**
     * Compare precision
     *
     * @param attr   new attribute
     * @param length - length in the database
     * @param dbType - database type
     * @return - true if changed
     */
    protected abstract boolean precisionChanged(EntityAttribute attr, int length, String dbType);

    /**
     * Compare data type
     *
     * @param attr       new attribute
     * @param dbType     - database type
     * @param entityType - new type
     * @param length     - length type
     * @return - true if changed
     */
    public abstract boolean typeChanged(EntityAttribute attr, String dbType, String entityType, int length);

    /**
     * Compare attribute
     *
     * @param attr       new attribute
     * @param length     - current column length
     * @param dbType - db column type
     * @param isSingleTable
     * @return - true if changed
     */
    protected boolean lengthChanged(EntityAttribute attr, int length, String dbType, boolean isSingleTable) {
        // Applies to String attributes only. Equal lengths compared as text mean no change; a
        // database length of 0 reads as empty. When the attribute declares no length, a change
        // counts only if the model length exceeds the database's; otherwise any difference counts.
        // Database 255 and a declared and processed length of 100 give true. A single-table column
        // of 3 against a model length of 31 is never reported.
        if (attr.getType() != BasicDatatype.String) {
            return false;
        }

        String dbDefaultLength = (length == 0) ? "" : String.valueOf(length);

        Integer attrLength = getColumnLength(attr);
        String attrDefaultLength;
        if (attrLength != null) {
            if (isSingleTable && length == 3 && attrLength == 31) {
                return false;
            }

            attrDefaultLength = attrLength.toString();
        } else {
            // Without a processed length, the dialect maximum for the database type is used; the
            // base class gives Integer.MAX_VALUE.
            attrDefaultLength = getMaxVarcharLength(dbType).toString();
        }

        if (Objects.equals(Strings.nullToEmpty(dbDefaultLength), Strings.nullToEmpty(attrDefaultLength)))
            return false;

        long dbLength = Long.parseLong(StringUtils.defaultIfEmpty(dbDefaultLength, "0"));
        long attrLengthInt = Long.parseLong(StringUtils.defaultIfEmpty(attrDefaultLength, "0"));

        return Strings.isNullOrEmpty(attr.getLength()) ? attrLengthInt > dbLength : attrLengthInt != dbLength;
    }

    @Override
    public Integer getMaxVarcharLength(String dbType) {
        return MAX_VARCHAR_LENGTH;
    }

    /**
     * Delete the primary key constraint from table
     *
     * @param table      - table name
     * @param pkConstraintName - constraint name
     * @return - a command to delete the primary key
     */
    @Override
    public String generateDropPrimaryKey(String table, String pkConstraintName) {
        return getDropConstraintStatement(table, pkConstraintName);
    }

    /**
     * Return column length
     *
     * @param attr - attribute
     * @return - column length
     */
    @Nullable
    public Integer getColumnLength(EntityAttribute attr) {
        // Overridable source of the length that lengthChanged compares.
        return attr.getProcessedLength();
    }

    /**
     * This attribute must Persistence ?
     *
     * @param entityAttr attribute Column
     * @return true if is primitive or class and not collection of column
     */
    protected boolean isPersistent(EntityAttribute entityAttr) {
        return isPersistencePrimitive(entityAttr) || isPersistenceClass(entityAttr) || entityAttr.isEmbedded();
    }

    /**
     * Converts lower camel case to upper underscore, so "orderLine" becomes "ORDER_LINE".
     */
    protected String toUnderscore(String name) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, name);
    }

    /**
     * Check is persistence class or not
     *
     * @return true if it has a column and is a reference to a single entity
     */
    protected boolean isPersistenceClass(EntityAttribute entityAttr) {
        // True for a to-one reference that has a column, or a composite reference with join
        // columns. Collections and non-references give false.
        return (StringUtils.isNotBlank(entityAttr.getColumn())
                || (entityAttr.isCompKeyType() && StringUtils.isNotBlank(entityAttr.getConcatJoinColumns())))
                && (entityAttr.isClass() && !entityAttr.isCardinalityMany());
    }

    /**
     * Check is persistence primitive or not
     *
     * @return true if it has a column and is a datatype or enum
     */
    private boolean isPersistencePrimitive(EntityAttribute entityAttr) {
        return !Strings.isNullOrEmpty(entityAttr.getColumn())
                && (entityAttr.isDatatype() || entityAttr.isEnum());
    }

    /**
     * Return scale and length for decimal type
     *
     * @param entity - current entity
     * @param entityAttr - current attribute
     * @return decimal scale
     */
    public String getDecimalParams(Entity entity, EntityAttribute entityAttr) {
        // An unset precision or scale (-1) falls back to the EntityAttribute default with a
        // warning. A scale of 0 is left out, so 10 and 2 give "10, 2" while 10 and 0 give "10".
        int precession = entityAttr.getPrecision();
        int scale = entityAttr.getScale();

        if (precession == -1) {
            log.warn(String.format("Decimal precision for attribute %s of the entity %s hasn't been set. Use default value %d",
                    entityAttr, entity, EntityAttribute.DEFAULT_PRECISION));
            precession = EntityAttribute.DEFAULT_PRECISION;
        }
        if (scale == -1) {
            log.warn(String.format("Decimal scale for attribute %s of the entity %s hasn't been set. Use default value %d",
                    entityAttr, entity, EntityAttribute.DEFAULT_SCALE));
            scale = EntityAttribute.DEFAULT_SCALE;
        }
        return scale != 0 ? precession + ", " + scale : String.valueOf(precession);
    }

    /**
     * Get column index names
     *
     * @param entity - table
     * @param column - column
     * @return list of index names need to drop
     */
    public Collection<String> getDropColumnIndexNames(Entity entity, @Nullable String column) {
        // Lists every database index that contains the column, multi-column ones included,
        // ignoring case. A null column matches none.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        Collection<DbIndexInfo> indexesFromDb = getIndexesFromDb(entity);
        indexesFromDb.forEach(i -> {
            List<String> columnNames = i.getColumnNames();
            boolean contains = columnNames.stream().anyMatch(c -> c.equalsIgnoreCase(column));
            if (contains) {
                result.add(i.getName());
            }
        });
        return result;
    }

    /**
     * Retrieves the list of FKs to be removed
     *
     * @param table - table name
     * @param column - column name
     * @return list of constraint names to be removed
     */
    public Collection<String> getDropColumnConstraintNames(String table, @Nullable String column) {
        // Returns the names of the imported FKs on the table whose column matches.
        List<String> foreignKeys = StreamEx.of(studioMetaData.getImportedKeys(table))
                .filter(x ->
                        DbIdentifierHelper.compareIdentifier(x.getFkColumnName(), column)
                                && DbIdentifierHelper.compareIdentifier(x.getFkTableName(), table))
                .map(DbImportedKey::getFkName).toList();

        return foreignKeys;
    }

    /**
     * Reads the table's columns from the metadata reader on each call. True only when a matching
     * column is NOT NULL.
     */
    protected boolean isColumnMandatory(Entity entity, String columnName) {
        Collection<DbColumn> dbColumns = studioMetaData.getColumns(entity.getTable());
        Stream<DbColumn> dbColumnStream = dbColumns.stream();

        return dbColumnStream
                .filter(c -> DbIdentifierHelper.compareIdentifier(columnName, c.getName()))
                .anyMatch(DbColumn::isMandatory);
    }

    /**
     * Same lookup; true for any matching column.
     */
    protected boolean columnExists(Entity entity, String columnName) {
        Collection<DbColumn> dbColumns = studioMetaData.getColumns(entity.getTable());
        Stream<DbColumn> dbColumnStream = dbColumns.stream();

        return dbColumnStream
                .anyMatch(c -> DbIdentifierHelper.compareIdentifier(columnName, c.getName()));
    }

    /**
     * Null names are dropped, database order is kept and duplicates collapse.
     */
    protected Collection<String> getAllColumnNames(String table) {
        Collection<DbColumn> columns = studioMetaData.getColumns(table);
        return StreamEx.of(columns).map(DbColumn::getName).nonNull().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Lists only objects of type TABLE, so views do not count as taken names.
     */
    protected Collection<String> getAllTableNames() {
        Collection<DbTable> tables = studioMetaData.getTables(DbTable.Type.TABLE);
        return StreamEx.of(tables).map(DbTable::getName).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Picks a free name, among the table's current columns, under which to keep an old column.
     */
    protected String createUniqueUnusedColumnName(Entity entity, String oldColumn) {
        Collection<String> columns = getAllColumnNames(entity.getTable());
        return createUniqueUnusedName(oldColumn, columns);
    }

    /**
     * Same as the column version, checked against all database tables.
     */
    protected String createUniqueUnusedTableName(String oldTable) {
        Collection<String> tableNames = getAllTableNames();
        return createUniqueUnusedName(oldTable, tableNames);
    }

    /**
     * Appends "__U" and five random digits, lower-cased when the old name is all lower case. While
     * the result clashes with an existing name, ignoring case, it appends a counter 1, 2 and so
     * on. "name" with suffix "__u12345" that clashes once gives "name__u123451", which
     * UNUSED_NAME_PATTERN still recognises.
     */
    private String createUniqueUnusedName(String oldColumn, Collection<String> columns) {
        String unusedPostfix = getUnusedPostfix();
        if (oldColumn.toLowerCase().equals(oldColumn)) {
            unusedPostfix = unusedPostfix.toLowerCase();
        }

        String name = oldColumn + unusedPostfix;
        String clearName = name;

        int i = 1;
        boolean needLookupUnusedColumn = true;
        List<String> columnsLowerList = convertToLowerList(columns);
        while (needLookupUnusedColumn) {
            if (columnsLowerList.contains(clearName.toLowerCase())) {
                clearName = name + i++;
            } else {
                needLookupUnusedColumn = false;
            }
        }
        return clearName;
    }

    /**
     * Five random digits; leading zeros are allowed.
     */
    protected String getUnusedPostfix() {
        String randomValue = RandomStringUtils.randomNumeric(5); //example 00000
        return "__U" + randomValue;
    }

    /**
     * True when the name carries the unused suffix and some text remains in front of it.
     */
    protected boolean isUnusedName(String name) {
        String originalNameForUnusedCase = getOriginalNameForUnusedCase(name);
        return StringUtils.isNotBlank(originalNameForUnusedCase);
    }

    /**
     * Blank input gives null. The name is trimmed, then cut at the unused suffix, so "
     * ORDERS__U00042 " gives "ORDERS". Names without the suffix give null.
     */
    @Nullable
    public static String getOriginalNameForUnusedCase(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        name = name.trim();
        Matcher matcher = UNUSED_NAME_PATTERN.matcher(name);
        if (matcher.find()) {
            return name.substring(0, matcher.start(0));
        }

        return null;
    }

    /**
     * Checking the existence of a table in a database
     *
     * @param table - table name
     * @return exists or not
     */
    protected boolean tableExists(String table) {
        // Compares with compareIdentifier against every table the metadata reader returns, of any
        // type.
        return studioMetaData.getTables().stream().anyMatch(t -> DbIdentifierHelper.compareIdentifier(t.getName(), table));
    }

    /**
     * Returns a sequence name
     *
     * @param entityName - entity name
     * @return sequence name
     */
    @Override
    public String getSequenceName(String entityName) {
        // Replaces "$" with "_", so entity "app$Order" gets sequence "seq_id_app_Order".
        if (StringUtils.isBlank(entityName)) {
            throw new IllegalArgumentException("entityName is blank");
        }

        return "seq_id_" + entityName.replace("$", "_");
    }

    @SneakyThrows
    protected long getMaxIdValue(DatabaseMetaData metaData, String idColumn, String table) {
        long maxValue = 0L;
        try (Statement statement = metaData.getConnection().createStatement();
             ResultSet rs = statement.executeQuery(String.format("select max(%s) from %s", idColumn, table))) {

            while (rs.next()) {
                maxValue = rs.getLong(1);
            }
        }
        return maxValue;
    }

    /**
     * Generate query for CREATE a sequence in the database and with option start with
     *
     * @param entity       the current entity
     * @param metaData     - database metadata
     * @param sequenceName - sequence name
     * @param start        - increment
     * @return - sequence query
     */
    @Override
    public String generateSequenceForIdColumn(Entity entity, DatabaseMetaData metaData, String sequenceName, long start) {
        // Requires a table, a parent entity and an INTEGER or LONG id; any other id type throws.
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        Preconditions.checkNotNullArgument(entity.getParent(), "Parent is null");

        IdType idType = IdTypeHelper.getIdType(entity);
        if (idType != IdType.INTEGER && idType != IdType.LONG) {
            throw new IllegalStateException("Incorrect id type(" + idType + ") for generation sequence");
        }

        long maxIdValue = getMaxIdValue(metaData, DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(EntityDesignHelper.getIdAttribute(entity)), false), entity.getDdlManipulationTable());
        //if a max value > 0, the sequence starts after it (at least 1..)
        long startWith = 1;
        // The sequence starts above the current maximum at the next multiple of start, or at max +
        // 1 when max is already a multiple. Max 37 with start 10 gives 40, max 40 gives 41, and an
        // empty table gives 1.
        if (maxIdValue > 0) {
            startWith = (maxIdValue % start == 0)
                    ? maxIdValue + 1
                    : maxIdValue + (start - (maxIdValue % start));
        }
        return generateSequence(getSequenceName(entity.getName()), startWith, start);
    }

    /**
     * Is imported key exists based on column name(s)?
     *
     * @param entity        - entity whose table is checked
     * @param fkColumnNames - column name
     * @return boolean had
     */
    protected boolean hasImportedKey(Entity entity, Collection<String> fkColumnNames) {
        // An empty column list never matches.
        if (fkColumnNames.isEmpty()) {
            return false;
        }
        return StringUtil.isNotEmpty(getImportedKeyName(entity, fkColumnNames));
    }

    /**
     * Get imported key name based on column name(s)?
     *
     * @param entity        - entity whose table is checked
     * @param fkColumnNames - column name
     * @return imported key name
     */
    @Nullable
    protected String getImportedKeyName(Entity entity, Collection<String> fkColumnNames) {
        // Groups the table's imported keys by FK name, then returns the first FK that has as many
        // columns as given and whose every column matches one of the given names. Group order
        // follows a HashMap. A SQLException yields null.
        assert fkColumnNames.size() >= 1;

        Map<String, Set<String>> dbFk = new HashMap<>();
        try {
            String table = entity.getTable();
            Collection<DbImportedKey> importKeys = studioMetaData.getImportedKeys(table);
            for (DbImportedKey importedKey : importKeys) {
                Set<String> columns = dbFk.computeIfAbsent(importedKey.getFkName(), k -> new HashSet<>());
                columns.add(StringUtils.trimToEmpty(importedKey.getFkColumnName()));
            }
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            return null;
        }

        for (Map.Entry<String, Set<String>> fkEntry : dbFk.entrySet()) {
            Set<String> dbFkColumnNames = fkEntry.getValue();
            if (dbFkColumnNames.size() != fkColumnNames.size()) {
                continue;
            }

            boolean allMatch = StreamEx.of(dbFkColumnNames).allMatch(n ->
                    StreamEx.of(fkColumnNames).anyMatch(n2 ->
                            DbIdentifierHelper.compareIdentifier(n, n2)));

            if (allMatch) {
                return fkEntry.getKey();
            }
        }

        return null;
    }

    @Nullable
    protected DeletePolicy getImportedKeyDeletePolicy(Entity entity, @NotNull String fkColumnName) {
        try {
            Collection<DbImportedKey> importKeys = studioMetaData.getImportedKeys(entity.getTable());
            for (DbImportedKey importedKey : importKeys) {
                if (!DbIdentifierHelper.compareIdentifier(StringUtils.trimToEmpty(importedKey.getFkColumnName()), fkColumnName)) {
                    continue;
                }

                int deleteRule = importedKey.getDeleteRule();
                studioMetaData.getMetaData();
                if (deleteRule == DatabaseMetaData.importedKeyCascade) return DeletePolicy.CASCADE;
                if (deleteRule == DatabaseMetaData.importedKeySetNull) return DeletePolicy.UNLINK;
                return null;
            }
        } catch (SQLException ignore) { }

        return null;
    }

    /**
     * True when an imported key on the entity's table runs from the attribute's column to its
     * target table's primary key column. The attribute must be a reference, since its type is cast
     * to Entity. A SQLException is logged and treated as false.
     */
    protected boolean isForeignKey(Entity entity, EntityAttribute attribute, @Nullable String dbColumnName) {
        try {
            Collection<DbImportedKey> importKeys = studioMetaData.getImportedKeys(entity.getTable());
            for (DbImportedKey importedKey : importKeys) {
                String attributeTable = getAttributeTable(attribute);
                String primaryKeyColumn = getPrimaryKeyColumn((Entity) attribute.getType());
                String columnName = getColumnName(attribute, dbColumnName);

                if (DbIdentifierHelper.compareIdentifier(importedKey.getPkTableName(), attributeTable)
                        && DbIdentifierHelper.compareIdentifier(importedKey.getPkColumnName(), primaryKeyColumn)
                        && DbIdentifierHelper.compareIdentifier(importedKey.getFkColumnName(), columnName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // StudioDbMetaData passes its SQLException on unchecked (@SneakyThrows); others go on as they are
            if (!(e instanceof SQLException)) throw e;
            log.warn("Exception when try get imported keys", e);
        }

        return false;
    }

    /**
     * Build datetime attribute entity value based on data type of corresponding column in database
     *
     * @param dbTypeName data type from database
     * @return TemporalType
     */
    @Nullable
    @Override
    public TemporalType getTemporalType(String dbTypeName) {
        // Tries the type name itself first, then each synonym in order.
        TemporalType temporalType = findTemporalTypeByColumnType(dbTypeName);
        if (temporalType != null)
            return temporalType;
        for (String dbSynonymType : getSqlTypeSynonyms(dbTypeName)) {
            temporalType = findTemporalTypeByColumnType(dbSynonymType);
            if (temporalType != null)
                return temporalType;
        }
        return null;
    }

    /**
     * The first temporal map entry whose SQL type equals the name, ignoring case, gives the
     * TemporalType for its key.
     */
    @Nullable
    public TemporalType findTemporalTypeByColumnType(String dbTypeName) {
        for (Map.Entry<String, String> entry : getTemporalTypes().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(dbTypeName)) {
                return TemporalType.findById(entry.getKey());
            }
        }
        return null;
    }

    /**
     * List all join tables from project
     *
     * @return collection
     */
    @Override
    public Map<String, JoinTableAttribute> getJoinTables() {
        return getJoinTables(projectEntities);
    }

    public Map<String, JoinTableAttribute> getJoinTables(Collection<? extends Entity> entitiesToSearch) {
        Map<String, JoinTableAttribute> joinTables = new HashMap<>();
        for (Entity entity : entitiesToSearch) {
            for (EntityAttribute attr : entity.getAttributes()) {
                if (attr.getJoinTable() != JoinTable.NULL_ANNOTATION) {
                    if (attr.getCardinality() == Cardinality.MANY_TO_MANY) {
                        String joinTableName = attr.getJoinTable().getName().toLowerCase();
                        joinTables.put(joinTableName, new JoinTableAttribute(entity, attr));
                    }
                }
            }
        }
        return joinTables;
    }

    /**
     * Builds a constraint name from its parts, shortening the parts to acronyms
     * when the name doesn't fit into the maximum identifier length. The result is not reversible.
     *
     * @param prefix       - (IDX, FK)
     * @param tableName    - table to which the constraint is added
     * @param middleStr    - (ON, UK..)
     * @param fields       - (used in the original or transformed form)
     * @param isSingleTable -
     * @return - FK,IDX name
     */
    protected String getShortName(String prefix, String tableName, String middleStr, LinkedHashSet<String> fields,
            boolean isSingleTable) {
        // Splits the name into parts: the prefix without underscores, the table's namespace (text
        // before its first underscore), the rest of the table name, the middle word and the
        // fields. If the joined length is not below the limit, the parts after prefix and
        // namespace are replaced one by one with acronyms until it fits. The name is then cut at
        // the limit and, if anything was shortened, made unique.
        List<String> splits = new ArrayList<>();
        int splitIdx = -1;
        if (StringUtils.isNotBlank(prefix)) {
            splits.add(prefix.replace("_", ""));
        }
        if (StringUtils.isNotBlank(tableName)) {
            splitIdx = tableName.indexOf("_");
            if (splitIdx != -1) {
                String tableNamespace = tableName.substring(0, splitIdx);
                splits.add(tableNamespace);
                tableName = tableName.replace(tableNamespace + "_", "");
            }
            splits.add(tableName);
        }
        if (StringUtils.isNotBlank(middleStr)) {
            splits.add(middleStr);
        }

        if (!fields.isEmpty()) {
            splits.addAll(fields);
        }

        int maxLength = getIdentifierMaxLength();
        // Example with limit 30: FK, APP, CUSTOMER_ORDER, ON, CUSTOMER joins to 33 characters.
        // getAcronymLength gives 5, CUSTOMER_ORDER becomes CUSTOORDER, the length drops to 29, and
        // the name is FK_APP_CUSTOORDER_ON_CUSTOMER.
        boolean enough = shortNameLength(splits) < maxLength;

        // Prefix and namespace are never shortened; start points at the first part that may be.
        int start = !Strings.isNullOrEmpty(prefix) ? 1 : 0;
        if (splitIdx != -1) {
            start += 1;
        }

        int minLen = 1;
        if (!enough) {
            minLen = getAcronymLength(splits, start);
        }

        boolean isReplacedPart = false;
        for (; !enough && start < splits.size(); start++) {
            isReplacedPart = true;
            String oldValue = splits.get(start);
            String acronym = getAcronym(oldValue, minLen);

            splits.set(start, acronym);
            enough = shortNameLength(splits) < maxLength;
        }

        String name = Joiner.on("_").skipNulls().join(splits);
        StringBuilder result = new StringBuilder(name);

        // If shortening every part still leaves the name too long, it is cut hard at the limit.
        if (result.length() >= maxLength) {
            result.delete(maxLength, result.length());
        }
        if (isReplacedPart) { //if something part has been replaced.
            makeUnique(result, isSingleTable);
        }

        return result.toString();
    }

    /**
     * While constraintExists reports the name as taken, appends 1, 2 and so on. Each try starts
     * from the original name, cut so that name and suffix fit the limit: with a limit of 30 and a
     * 30-character name, suffix 1 replaces the last character. The base constraintExists always
     * answers false.
     */
    private void makeUnique(StringBuilder oldName, boolean isSingleTable) {
        String uniqueName = oldName.toString();
        Integer suffix = 0;
        while (constraintExists(uniqueName, isSingleTable)) {
            suffix++;
            int maxLength = getIdentifierMaxLength();

            String suffixToString = suffix.toString();
            int suffixLength = suffixToString.length();

            if (oldName.length() + suffixLength > maxLength) {
                uniqueName = oldName.substring(0, maxLength - suffixLength) + suffix;
            } else {
                uniqueName = oldName.toString() + suffix;
            }
        }

        oldName.replace(0, oldName.length(), uniqueName);
    }

    /**
     * Sum of the part lengths plus one separator between each pair, so ["FK", "APP"] gives 6, the
     * length of "FK_APP". An empty list gives -1.
     */
    private int shortNameLength(List<String> splits) {
        int result = 0;
        for (String str : splits) {
            result += str.length() + 1;
        }
        result -= 1;//last char separator

        return result;
    }

    /**
     * Finds the largest per-word length n such that the fixed parts, every underscore-separated
     * word of the later parts cut to n letters, and the separators between parts stay below the
     * limit. In the getShortName example the fixed parts count 7, with 4 words and 2 separators,
     * and 7 + 4n + 2 < 30 holds up to n = 5. With no shortenable parts it returns 1.
     */
    private int getAcronymLength(List<String> splits, int start) {
        if (splits.size() <= start) {
            return 1;
        }

        int prefixLen = 0; //len tableName + prefix + 1(separator)
        for (int i = 0; i < start; i++) {
            String s = splits.get(i);
            prefixLen += s.length() + 1;
        }

        int idxToString = 0;
        for (int i = start; i < splits.size(); i++) {
            String str = splits.get(i);
            if (StringUtils.isNotBlank(str)) {
                int size = str.split("_").length;
                idxToString += size;
            }
        }

        int cursor = 1;
        int separator = splits.size() - start - 1;

        while (prefixLen + (idxToString * cursor) + separator < getIdentifierMaxLength()) {
            cursor = cursor + 1;
        }

        return cursor - 1;
    }

    /**
     * -1 means no limit, so names are built in full. A positive value makes the naming methods use
     * getShortName and cuts primary key names to that length.
     */
    protected int getIdentifierMaxLength() {
        return -1;
    }

    /**
     * The base version never reports a clash, so makeUnique leaves names unchanged.
     */
    protected boolean constraintExists(String name, boolean isSingleTable) {
        return false;
    }

    /**
     * The type is lower-cased. When the size is positive and the type takes parameters, "(size)"
     * or "(size, scale)" follows: varchar of size 255 gives "varchar(255)", and numeric 19 with
     * scale 2 gives "numeric(19, 2)".
     */
    protected ColumnInfo createColumnInfo(DbColumn column) {
        ColumnInfo result = new ColumnInfo();

        result.columnName = column.getName();

        String typeName = column.getSqlType().toLowerCase();

        result.typeAndParams = typeName;

        int columnSize = column.getColumnSize();
        if (columnSize > 0 && !getNoParameterTypes().contains(typeName)) {
            // types without parameters are skipped, e.g. date(10)
            int scale = column.getDecimalDigits();

            result.typeAndParams += "(" + columnSize;
            if (scale != 0) {
                result.typeAndParams += ", " + scale;
            }
            result.typeAndParams += ")";
        }
        return result;
    }

    /**
     * Names that are blank or already contain a double quote or backtick are returned as they are.
     * Names that need quoting for the database type, or are reserved words, are wrapped in double
     * quotes. All other names are returned unchanged.
     */
    public String wrapTableInQuotesIfNeeded(String tableName) {
        if (StringUtils.isBlank(tableName)
                || (StringUtils.contains(tableName, "\"") || (StringUtils.contains(tableName, "`")))) {
            return tableName;
        }

        if (DbIdentifierHelper.identifierNeedsQuotes(dataStore.getDbProperties().getType(), tableName)
                || getDbDialect().isReservedKeyword(tableName)) {
            return getWrapQuote(false) + tableName + getWrapQuote(false);
        }

        return tableName;
    }

    /**
     * Same rules as for tables, except that a column name that needs no quotes is upper-cased.
     */
    public String wrapColumnInQuotesIfNeeded(String columnName) {
        if (StringUtils.isBlank(columnName)
                || (StringUtils.contains(columnName, "\"") || (StringUtils.contains(columnName, "`")))) {
            return columnName;
        }
        if (DbIdentifierHelper.identifierNeedsQuotes(dataStore.getDbProperties().getType(), columnName)
                || getDbDialect().isReservedKeyword(columnName)) {
            return getWrapQuote(false) + columnName + getWrapQuote(false);
        }

        return columnName.toUpperCase();
    }

    /**
     * needEscape gives a backslash before the quote; otherwise a plain double quote, which the
     * wrap methods use.
     */
    @Override
    public String getWrapQuote(boolean needEscape) {
        return needEscape ? "\\\"" : "\"";
    }

    /**
     * Column length for String enums, taken from the project settings and returned as text.
     */
    public String getDefaultEnumColumnLength() {
        return String.valueOf(projectConfigState.stringEnumsColumnLength);
    }

    /**
     * Every store change gets a new metadata reader, so studioMetaData always belongs to the
     * current store.
     */
    public void setDataStore(RdbmsStore dataStore) {
        this.dataStore = dataStore;
        studioMetaData = new StudioDbMetaData(this.project, dataStore);
    }

    /**
     * Matches the artifact group exactly and takes the first wrapper that matches; no match gives
     * an empty list.
     */
    private Collection<BaseEntity> findEntitiesByArtifactGroup(String artifactGroup) {
        BaseProjectLightWrapper baseProjectWrapper = baseProjectLightWrappers.stream()
                .filter(wr -> wr.getArtifactGroup().equals(artifactGroup))
                .findFirst().orElse(null);

        return baseProjectWrapper == null ? Collections.emptyList() : baseProjectWrapper.getEntities();
    }

    /**
     * Reads the project setting for putting drop statements in separate update scripts.
     */
    @Override
    public boolean isGenerateSeparatelyDropScripts() {
        return projectConfigState.separateUpdateDropScripts;
    }

    /**
     * Column name plus the "type(size, scale)" text that createColumnInfo fills in.
     */
    protected static class ColumnInfo {
        public String columnName;
        public String typeAndParams;
    }

    /**
     * Result of generateAlterColumn: the script, and whether the column must be recreated rather
     * than altered. The flag is set when canDeleteColumn allows dropping the old column.
     */
    protected static class AlterColumnInfo {
        /**
         * The query for modifying the current column
         */
        public String script;

        /**
         * Whether the column has to be re-created
         */
        public boolean isBatch;

        protected AlterColumnInfo(String script, boolean isBatch) {
            this.script = script;
            this.isBatch = isBatch;
        }
    }
}
