/*
 * Generates SQL DDL text from the project's entity model: create-table scripts, constraint and
 * index scripts, and update scripts built by comparing the model with live JDBC metadata. Script
 * text collects in StringBuilders as named table blocks framed by "-- begin NAME" and "-- end
 * NAME" lines. addTableBlock, updateTableBlock and getLocationIn find, replace or append these
 * blocks, so a later write for the same table replaces the earlier content. Statements end with a
 * '^' terminator that postProcessDdl turns into ';'. Subclasses supply dialect SQL types, column
 * alterations and identifier limits through abstract and overridable methods, while this class
 * decides which entities, hierarchies and attributes produce which statements. Key and index names
 * are shortened to getIdentifierMaxLength() when that is positive, and are registered through the
 * existing-constraint hooks while they are generated.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.common.model.JoinTableAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.annotation.AnnotationDefaults;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;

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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the project model and its collaborators, all set once by the constructor; every generator
 * method reads them and none replaces them.
 */
public abstract class AbstractDdlGenerator implements DdlGenerator {

    /**
     * The logger is bound to this class even when a subclass is running, so dialect generators log
     * under this class's name.
     */
    protected Logger log = LoggerFactory.getLogger(AbstractDdlGenerator.class);

    /**
     * With a table name this gives a line like "-- begin SALES_ORDER"; formatted with an empty
     * name it gives the bare prefix "-- begin ", which the blank-line cleanup uses to recognise
     * the start of any block.
     */
    protected static final String TABLE_BLOCK_BEGIN = "-- begin %s";
    protected static final String TABLE_BLOCK_END = "-- end %s";

    protected static final String ID = "id";
    protected static final String INDEX_PREFIX = "IDX_";

    /**
     * Appended by createUniqueUnusedName, which adds a counter when the plain name is taken, for
     * example "CITY__UNUSED" and then "CITY__UNUSED1".
     */
    protected static final String UNUSED_POSTFIX = "__UNUSED";
    /**
     * Matches the suffix only at the very end of a name, in all-upper or all-lower case, with
     * optional digits, so "CITY__UNUSED3" matches and leaves "CITY" before it, while
     * "CITY__Unused" does not match.
     */
    protected static final Pattern UNUSED_NAME_PATTERN = Pattern.compile("__(?:UNUSED|unused)\\d*$");

    /**
     * The base getMaxVarcharLength returns this value, so lengthChanged treats a String attribute
     * without a length as needing the largest possible column.
     */
    protected static final Integer MAX_VARCHAR_LENGTH = Integer.MAX_VALUE;

    /**
     * Produces six digits, two each for year, month and day; getUpdateScriptDatePrefix uses it
     * unless the project asks for minute precision.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyMMdd");

    protected Project project;
    protected DbManager dbManager;
    protected EntityDesignHelper entityDesignHelper;
    protected JavaParser javaParser;
    protected DdlLoader ddlLoader;
    protected ProjectStudioSettings projectStudioSettings;
    protected EventEngine eventEngine;
    protected Messages messages;
    protected StudioFunctionalityManager functionalityManager;

    /**
     * Stores every collaborator as given, without null checks, for use by all generation methods.
     */
    protected AbstractDdlGenerator(Project project,
                                   DbManager dbManager,
                                   EntityDesignHelper entityDesignHelper,
                                   JavaParser javaParser,
                                   DdlLoader ddlLoader,
                                   ProjectStudioSettings projectStudioSettings,
                                   EventEngine eventEngine,
                                   Messages messages,
                                   StudioFunctionalityManager functionalityManager) {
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
     * Turns '^' terminators into ';' and unescapes doubled carets. The first pass replaces a caret
     * that has a non-caret character on both sides, or sits at the end of the text, so "drop index
     * X ^" becomes "drop index X ;". The second pass turns "^^" into a literal "^". The passes
     * must run in this order: if the pairs were unescaped first, the carets they leave would be
     * turned into semicolons by the second pass.
     */
    protected String replaceDelimiter(String script)  {
        script = script.replaceAll("([^\\^])\\^([^\\^]|\\z)","$1;$2");
        script = script.replaceAll("([^\\^])\\^{2}([^\\^]|\\z)","$1\\^$2");
        return script;
    }

    /**
     * Removes extra blank lines but keeps one blank line just before a "-- begin " marker. Null or
     * empty input is returned as is.
     */
    protected String postProcessDdlWithoutReplaceDelimiter(String script) {
        if (Strings.isNullOrEmpty(script)) {
            return script;
        }

        StringBuilder sb = new StringBuilder(script);

        int idxExtraLine = sb.indexOf("\n\n");
        String tableBlockBegin = String.format(TABLE_BLOCK_BEGIN, "");

        // Each round either deletes one newline and searches again from the same position, or
        // steps past a blank line that directly precedes a block start. For example, "a\n\n\nb"
        // loses one newline per round and ends as "a\nb".
        while (idxExtraLine != -1) {
            int idxBlockBegin = sb.indexOf(tableBlockBegin, idxExtraLine);
            // A match counts as a block separator only when the next "-- begin " starts exactly
            // two characters later, meaning right after the two newlines; any other double newline
            // loses one character.
            if (idxExtraLine != idxBlockBegin - 2) {
                sb.deleteCharAt(idxExtraLine);
                idxExtraLine = sb.indexOf("\n\n", idxExtraLine);
            } else {
                idxExtraLine = sb.indexOf("\n\n", idxExtraLine + 1);
            }
        }

        // This tests the input script rather than the builder, so one leading newline is dropped
        // whenever the input began with one, even after the loop has already shortened the text.
        if (script.startsWith("\n", 0)) {
            sb.deleteCharAt(0);
        }
        sb.trimToSize();
        return sb.toString();
    }

    /**
     * Blank lines are collapsed first, then terminators are replaced, so the result is ready to
     * run as SQL with ';' separators.
     */
    protected String postProcessDdl(String script) {
        return replaceDelimiter(
                postProcessDdlWithoutReplaceDelimiter(script)
        );
    }

    /**
     * Returns null when the project does not generate DDL for this base project. Otherwise it
     * builds table blocks for the base project's persistent, non-embeddable entities that have a
     * table and their own generate-DDL flag, then its join tables, then the extra columns that
     * project entities add to the base project's root tables. The result is returned without
     * post-processing.
     */
    @Nullable
    @Override
    public String generateBaseInitDdl(BaseProject baseProject) {
        if (!project.isGenerateDdlScripts(baseProject)) {
            return null;
        }

        StringBuilder baseProjectScript = new StringBuilder();
        // The base project's entities are selected by the name of this project's main data store.
        Collection<BaseEntity> baseEntities = baseProject.getEntitiesOf(this.project.getMainDataStore().getName());
        for (BaseEntity baseEntity : baseEntities) {
            if (baseEntity.isPersistentEntity()
                    && !baseEntity.isEmbeddable()
                    && !Strings.isNullOrEmpty(baseEntity.getTable())
                    && baseEntity.isGenerateDdl()) {
                String table = generateTable(baseEntity);
                addTableBlock(baseProjectScript, baseEntity.getTable(), table);
            }
        }

        generateJoinTables(baseProjectScript, getJoinTables(baseEntities));
        generateUpdatesForModifyingBaseEntities(baseEntities, baseProjectScript, true);

        return baseProjectScript.toString();
    }

    /**
     * Works like generateBaseInitDdl for the project's own main-store entities, except that
     * EntityDesignHelper.isGenerateDdl decides inclusion. The result has its blank lines collapsed
     * but keeps the '^' terminators.
     */
    @Override
    public String generateInitDdl() {
        StringBuilder ddl = new StringBuilder();

        for (Entity entity : project.getEntitiesOf(project.getMainDataStore())) {
            if (entity.isPersistentEntity()
                    && !entity.isEmbeddable()
                    && !Strings.isNullOrEmpty(entity.getTable())
                    && EntityDesignHelper.isGenerateDdl(project, entity)) {
                String table = generateTable(entity);
                addTableBlock(ddl, entity.getTable(), table);
            }
        }

        generateJoinTables(ddl, getJoinTables());
        // The third argument, true, asks for add-column scripts rather than constraints. Because
        // addTableBlock replaces an existing block, a root table already written above would have
        // its block content replaced by these alter statements.
        generateUpdatesForModifyingBaseEntities(project.getEntitiesOf(project.getMainDataStore()), ddl, true);

        return postProcessDdlWithoutReplaceDelimiter(ddl.toString());
    }

    /**
     * Writes a create-table block for each many-to-many join table. A table is created only when
     * both the owning entity and the target entity generate DDL, and when either both are base
     * entities or the join table name has a valid prefix for this project.
     */
    private void generateJoinTables(StringBuilder ddl,
                                    Map<String, JoinTableAttribute> joinTables) {
        for (JoinTableAttribute joinTableAttribute : joinTables.values()) {
            Entity entity = joinTableAttribute.getEntity();
            EntityAttribute attribute = joinTableAttribute.getAttribute();
            JoinTable joinTable = attribute.getJoinTable();
            String tableName = joinTable.getName();

            Datatype attrType = attribute.getType();
            // Only passed to the prefix check, which is told whether both ends of the association
            // are imported.
            boolean isImported = entity.isImported() && (attrType instanceof Entity) && ((Entity) attrType).isImported();
            boolean isGenerateDdl = entity.isGenerateDdl() && (attrType instanceof Entity) && ((Entity) attrType).isGenerateDdl();

            if (isGenerateDdl &&
                    ((attrType instanceof BaseEntity && entity instanceof BaseEntity)
                            || !EntityDesignHelper.isTablePrefixInvalid(project, tableName, isImported))) {
                String table = generateJoinTable(entity, attribute);
                addTableBlock(ddl, tableName, table);
            }
        }
    }

    /**
     * For each entity whose table is shared with a root base entity from another base project,
     * this writes one block per root. When isInit is true the block holds the columns to add to
     * the root table; otherwise it holds the matching foreign keys and indexes, built without
     * checking the database for duplicate names.
     */
    private void generateUpdatesForModifyingBaseEntities(Collection<? extends Entity> entities, StringBuilder script, boolean isInit) {
        Set<Entity> processedBaseEntities = new HashSet<>();
        for (Entity entity : entities) {
            Entity rootBaseEntity = getRootBaseEntity(entity);
            // processedBaseEntities collects root entities, so each root's block is generated
            // once for its whole single-table hierarchy.
            if (rootBaseEntity != null && !processedBaseEntities.contains(rootBaseEntity)) {
                // The single-table children of the root are gathered here, including those that
                // inherit the strategy without declaring it.
                List<Entity> childEntities = getChildEntitiesHierarchyWithSingleTableStrategy(rootBaseEntity, true);
                String s = isInit ? generateInitAlterRootBaseEntity(rootBaseEntity, childEntities)
                    : generateInitConstraintsForRootBaseEntity(rootBaseEntity, childEntities, false);
                addTableBlock(script, rootBaseEntity.getTable(), s);
                processedBaseEntities.add(rootBaseEntity);
            }
        }
    }

    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean includeNotNullConstraint) {
        // Preconditions rejects an entity without an id attribute, naming the entity in the
        // message. The key covers only that attribute's column as the entity maps it.
        EntityAttribute idAttr = EntityDesignHelper.getIdAttribute(entity);
        Preconditions.checkNotNullArgument(idAttr, "Id attribute not found. Entity: " + entity.getFqn());
        String idColumnName = entity.getColumnName(idAttr);
        return generatePrimaryKeyConstraint(
                entity.getTable(),
                Collections.singletonList(idColumnName)
        ).getCode();
    }

    @Override
    public ConstraintScript generatePrimaryKeyConstraint(String tableName, Collection<String> columns) {
        // For example, table "SALES_ORDER" and column [ID] give "alter table SALES_ORDER add
        // constraint PK_SALES_ORDER primary key (ID) ^". The name is cut to the dialect's
        // identifier limit, if it has one.
        String keyColumns = Joiner.on(", ").join(columns);
        String pkName = "PK_" + tableName;
        if (getIdentifierMaxLength() > 0) {
            pkName = StringUtils.left(pkName, getIdentifierMaxLength());
        }
        return new ConstraintScript(
                ScriptAction.CREATE,
                String.format("alter table %1$s add constraint %3$s primary key (%2$s) ^", tableName, keyColumns, pkName));
    }

    /**
     * Mirrors generateBaseInitDdl for constraints. Mapped superclasses, embeddables and table-less
     * entities are skipped here, and generateEntityInitConstraints decides whether each remaining
     * entity generates DDL at all. Empty constraint text creates no block.
     */
    @Nullable
    @Override
    public String generateBaseInitConstraint(BaseProject baseProject) {
        if(!project.isGenerateDdlScripts(baseProject)) {
            return null;
        }

        StringBuilder baseProjectScript = new StringBuilder();
        Collection<BaseEntity> baseEntities = baseProject.getEntitiesOf(this.project.getMainDataStore().getName());
        for (BaseEntity baseEntity : baseEntities) {
            if (!baseEntity.isMappedSuperclass()
                    && !baseEntity.isEmbeddable()
                    && !Strings.isNullOrEmpty(baseEntity.getTable())) {
                String constraints = generateEntityInitConstraints(baseEntity, false);
                if (!constraints.isEmpty()) {
                    addTableBlock(baseProjectScript, baseEntity.getTable(), constraints);
                }
            }
        }

        generateJoinTableConstraints(baseProjectScript, getJoinTables(baseEntities));
        generateUpdatesForModifyingBaseEntities(baseEntities, baseProjectScript, false);

        // Runs after all names have been produced, so the hook can drop any names registered
        // through addExistingConstraint during this run; the base implementation does nothing.
        clearExistingConstraints();

        return baseProjectScript.toString();
    }

    /**
     * Same flow as generateBaseInitConstraint for the project's main-store entities. It always
     * returns a string, with blank lines collapsed and '^' terminators kept.
     */
    @Override
    public String generateInitConstraints() {
        StringBuilder result = new StringBuilder();
        for (Entity entity : project.getEntitiesOf(project.getMainDataStore())) {
            if (!entity.isMappedSuperclass() && !entity.isEmbeddable() && !Strings.isNullOrEmpty(entity.getTable())) {
                String constraints = generateEntityInitConstraints(entity, false);
                if (!constraints.isEmpty()) {
                    addTableBlock(result, entity.getTable(), constraints);
                }
            }
        }

        generateJoinTableConstraints(result, getJoinTables());
        generateUpdatesForModifyingBaseEntities(project.getEntitiesOf(project.getMainDataStore()), result, false);

        clearExistingConstraints();

        return postProcessDdlWithoutReplaceDelimiter(result.toString());
    }

    /**
     * Writes one block per join table holding its two foreign keys. Join tables that fail the
     * eligibility checks yield null and produce no block.
     */
    private void generateJoinTableConstraints(StringBuilder ddl,
                                              Map<String, JoinTableAttribute> joinTables) {
        for (JoinTableAttribute joinTableAttribute : joinTables.values()) {
            Entity entity = joinTableAttribute.getEntity();
            EntityAttribute attribute = joinTableAttribute.getAttribute();
            JoinTable joinTable = attribute.getJoinTable();
            String tableName = joinTable.getName();
            String constraintsScript = generateJoinTableConstraints(entity, attribute, false);
            if (!Strings.isNullOrEmpty(constraintsScript)) {
                addTableBlock(ddl, tableName, constraintsScript);
            }
        }
    }

    /**
     * Collects foreign keys first, then unique indexes, then plain and annotation indexes, each
     * statement on its own line. It returns an empty string when the entity does not generate DDL;
     * base entities count when their own flag is set.
     */
    protected String generateEntityInitConstraints(Entity entity, boolean checkDbNameDuplicate) {
        if (EntityDesignHelper.isGenerateDdl(project, entity) ||
                (entity instanceof BaseEntity && entity.isGenerateDdl())) {
            StringBuilder result = new StringBuilder();
            for (ConstraintScript constraint : generateConstraints(entity, checkDbNameDuplicate)) {
                result.append(constraint.getCode()).append('\n');
            }
            for (ConstraintScript constraint : generateUniqueIndexes(entity)) {
                result.append(constraint.getCode()).append('\n');
            }
            for (String index : generateIndexes(entity)) {
                result.append(index).append('\n');
            }
            return result.toString();
        }
        return "";
    }

    /**
     * Runs generateUpdateIndex in init mode with no metadata, so the result is one CREATE script
     * per unique index of the entity and never a DROP.
     */
    @Override
    public List<ConstraintScript> generateUniqueIndexes(Entity entity) {
        List<ConstraintScript> constraintScripts = new ArrayList<>();
        generateUpdateIndex(entity, null, null, constraintScripts, true, true);
        return constraintScripts;
    }

    /**
     * Table layout is produced by TableGenerator, which receives this generator to call back into
     * for column and key definitions.
     */
    @Override
    public String generateTable(Entity entity) {
        TableGenerator tableGenerator = new TableGenerator(entity, this);
        return tableGenerator.processing();
    }

    /**
     * Only entities that have a parent and no table of their own can yield a result. The method
     * climbs to the first ancestor with a non-blank table and returns it only when that ancestor
     * is a base entity. For example, a project entity without a table that extends a base entity
     * with table ROOT returns that base entity. A base entity from the same base project as that
     * ancestor yields null, because its columns already belong to that base project's own scripts.
     */
    @Nullable
    protected BaseEntity getRootBaseEntity(Entity entity) {
        if (entity.getParent() != null && Strings.isNullOrEmpty(entity.getTable())) {
            Entity parentWithTable = entity.getParent();
            while (parentWithTable != null && StringUtils.isBlank(parentWithTable.getTable())) {
                parentWithTable = parentWithTable.getParent();
            }

            if (parentWithTable instanceof BaseEntity) {
                if (entity instanceof BaseEntity) {
                    return Objects.equals(((BaseEntity)entity).getBaseProjectId(), ((BaseEntity)parentWithTable).getBaseProjectId()) ? null : (BaseEntity) parentWithTable;
                }
                return (BaseEntity)parentWithTable;
            }

        }
        return null;
    }

    /**
     * Returns the root's single-table descendants in depth-first order, each child followed by its
     * own descendants. With lookup set, an entity whose inheritance strategy is only inherited
     * also counts. A base root also gathers every descendant that extends it, not only direct
     * children. The contains check stops an entity reached by both paths from being added twice.
     */
    protected List<Entity> getChildEntitiesHierarchyWithSingleTableStrategy(Entity root, boolean lookup) {
        List<Entity> hierarchyEntities = new ArrayList<>();
        for (Entity projectEntity : project.getEntitiesOf(project.getMainDataStore())) {
            // An entity is skipped unless its own declared strategy is SINGLE_TABLE or, when
            // lookup is true, its resolved strategy is.
            if (projectEntity.getInheritanceType() != Entity.InheritanceType.SINGLE_TABLE
                    && (!lookup || EntityDesignHelper.getInheritanceType(projectEntity) != Entity.InheritanceType.SINGLE_TABLE)) {
                continue;
            }
            if (projectEntity.getParent() != null
                    && (Objects.equals(root.getFqn(), projectEntity.getParent().getFqn())
                        || (root instanceof BaseEntity && projectEntity.isExtends(root)))) {
                //if child entity is mapped super class and child entities of it do not exist skip
                if (projectEntity.isMappedSuperclass() &&
                        !EntityDesignHelper.existPersistentChild(projectEntity, project)) {
                    continue;
                }
                if (!hierarchyEntities.contains(projectEntity)) {
                    hierarchyEntities.add(projectEntity);
                    hierarchyEntities.addAll(getChildEntitiesHierarchyWithSingleTableStrategy(projectEntity, true));
                }
            }
        }
        return hierarchyEntities;
    }

    /**
     * Builds the add-column statements that put project child columns into a base root's shared
     * table. Children from other base projects are skipped. For each remaining child, every
     * persistent, non-embedded attribute with a column and every flattened embedded column is
     * added. On platform 6.0 or later, when project children exist and a default discriminator is
     * required, a DTYPE column is added and filled where it is null.
     */
    protected String generateInitAlterRootBaseEntity(Entity baseEntity, List<Entity> childEntities) {
        StringBuilder sb = new StringBuilder();
        List<Entity> childProjectEntities = new ArrayList<>();
        for (Entity childEntity : childEntities) {
            if (!project.getEntitiesOf(project.getMainDataStore()).contains(childEntity)) {
                continue;
            }
            childProjectEntities.add(childEntity);
            for (EntityAttribute attribute : childEntity.getAttributes()) {
                if (!Strings.isNullOrEmpty(attribute.getColumn()) && !attribute.isEmbedded()
                        && isPersistent(attribute)) {
                    sb.append(generateAddColumn(baseEntity, attribute)).append("\n");
                }
            }

            Map<String, EntityAttribute> embeddedAttributes =
                    entityDesignHelper.fetchEmbeddedAttributes(childEntity);
            for (Map.Entry<String, EntityAttribute> entry : embeddedAttributes.entrySet()) {
                sb.append(generateAddColumn(baseEntity, entry.getValue(), entry.getKey())).append("\n");
            }
        }

        if (BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()) &&
                !childProjectEntities.isEmpty() && EntityDesignHelper.defaultDiscriminatorToCreate(baseEntity, project)) {
            // The discriminator column is named DTYPE here whatever discriminatorAttribute chose,
            // because the explicit column name argument overrides it.
            sb.append(generateAddColumn(baseEntity, discriminatorAttribute(baseEntity), "DTYPE"))
                    .append("\n");
            if (!childProjectEntities.isEmpty()) {
                // A child that replaces its parent supplies the DTYPE value for existing rows. For
                // example, a replacing child named Customer with a blank discriminator gives
                // "update ROOT set DTYPE = 'Customer' where DTYPE is null ^".
                Entity replacedEntity = getReplacedEntity(childProjectEntities);
                String dtypeValue;
                if (replacedEntity != null) {
                    dtypeValue = StringUtils.isNotBlank(replacedEntity.getDiscriminator()) ? replacedEntity.getDiscriminator()
                            : replacedEntity.getName();
                } else {
                    //if @Discriminator equals empty use entity name
                    dtypeValue = StringUtils.isNotBlank(baseEntity.getDiscriminator()) ? baseEntity.getDiscriminator()
                            : baseEntity.getName();
                }

                String updateDtypeColumn = generateUpdateScript(baseEntity.getTable(),
                        "DTYPE", "'" + dtypeValue + "'", true);
                sb.append(updateDtypeColumn).append("\n");
            }
        }
        // Every statement was added with a trailing newline, so only the last one is removed here.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // replaceDelimiter would read "^^" as an escaped literal caret, so doubled terminators are
        // collapsed first to keep each statement ending in a '^' that later becomes ';'.
        return sb.toString().replace("^^", "^");
    }

    /**
     * Returns the first child, in list order, that replaces its parent, or null when none does.
     */
    @Nullable
    protected Entity getReplacedEntity(Collection<Entity> childEntities) {
        return childEntities.stream()
                       .filter(Entity::isReplaceParent)
                       .findFirst()
                       .orElse(null);
    }
    /**
     * Importing from an existing database produces no init script in this base class.
     */
    @Nullable
    @Override
    public String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties) {
        return null;
    }

    /**
     * Builds foreign keys on the root table for association and embedded attributes of
     * project-owned children, each followed by its foreign-key index when one applies. Then it
     * adds annotation indexes and unique indexes for the root in init mode. The last trailing
     * newline is removed, so the result has no empty final line.
     */
    protected String generateInitConstraintsForRootBaseEntity(Entity rootEntity, List<Entity> childEntities, boolean checkDbDuplicateName) {
        StringBuilder sb = new StringBuilder();
        List<Entity> projectEntities = project.getEntitiesOf(project.getMainDataStore());

        for (Entity entity : childEntities) {
            if (projectEntities.contains(entity)) {
                for (EntityAttribute attribute : entity.getAttributes()) {
                    if (isPersistenceClass(attribute) || attribute.isEmbedded()) {
                        // An index is emitted only after a constraint was generated, so attributes
                        // without a foreign key never get an index here.
                        ConstraintScript constraint = generateForeignKeyConstraint(rootEntity, attribute, null, checkDbDuplicateName);
                        if (constraint != null) {
                            sb.append(constraint.getCode())
                                    .append("\n");
                            String index = generateIndex(rootEntity, attribute, null);
                            if (StringUtils.isNotBlank(index)) {
                                sb.append(index)
                                        .append("\n");
                            }
                        }
                    }
                }
            }
        }

        List<ConstraintScript> constraintScripts = new ArrayList<>();
        generateUpdateIndex(rootEntity, null, null, constraintScripts, true, false);
        generateUpdateIndex(rootEntity, null, null, constraintScripts, true, true);
        for (ConstraintScript cs : constraintScripts) {
            sb.append(cs.getCode());
            sb.append("\n");
        }

        int idx = sb.lastIndexOf("\n");
        if (idx != -1) {
            sb.replace(idx, sb.length(), "");
        }

        return sb.toString();
    }

    /**
     * Chooses the key column that other tables reference. An entity in a joined hierarchy uses its
     * own primary-key join column when it has one. An entity resolved to single-table uses its
     * persistent parent's join column when the parent has one. Otherwise the id attribute's mapped
     * column is used. For example, a joined child whose primaryKeyJoinColumnName is CUSTOMER_ID
     * returns CUSTOMER_ID.
     */
    public String getPrimaryKeyColumn(Entity entity) {
        String primaryKeyColumn;

        Entity closestParentPersistent = EntityDesignHelper.getPersistentParent(entity);
        if (closestParentPersistent != null
                && (EntityDesignHelper.getInheritanceType(closestParentPersistent) == Entity.InheritanceType.JOINED
                || EntityDesignHelper.getInheritanceType(entity) == Entity.InheritanceType.JOINED)
                && !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            primaryKeyColumn = entity.getPrimaryKeyJoinColumnName();
        } else if (closestParentPersistent != null
                && !Strings.isNullOrEmpty(closestParentPersistent.getPrimaryKeyJoinColumnName())
                && EntityDesignHelper.getInheritanceType(entity) == Entity.InheritanceType.SINGLE_TABLE) {
            primaryKeyColumn = closestParentPersistent.getPrimaryKeyJoinColumnName();
        } else {
            EntityAttribute id = EntityDesignHelper.getIdAttribute(entity);
            primaryKeyColumn = entity.getColumnName(id);
        }

        return primaryKeyColumn;
    }

    /**
     * Opens a connection only for the length of the update run, and it is closed before the method
     * returns. SQL failures are wrapped in an unchecked exception. The LinkedHashMap keeps the
     * order in which the updates map produced its entries.
     */
    @Override
    public Map<String, String> generateUpdates() {
        Map<String, String> updates = new LinkedHashMap<>();
        try {
            try (Connection connection = dbManager.getConnection()) {
                DatabaseMetaData metaData = connection.getMetaData();
                long start = System.currentTimeMillis();
                updates.putAll(generateTableUpdates(metaData));
                log.debug("[perf] Generate update scripts took " + (System.currentTimeMillis() - start) + " ms");
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }

        return updates;
    }

    /**
     * The comparison is done by TableUpdatesGenerator, which receives the metadata and calls back
     * into this generator for every dialect decision.
     */
    protected Map<String, String> generateTableUpdates(DatabaseMetaData metaData) throws SQLException {
        TableUpdatesGenerator tableUpdatesGenerator = new TableUpdatesGenerator(metaData, this);
        tableUpdatesGenerator.processing();
        return tableUpdatesGenerator.getUpdates();
    }

    /**
     * Builds a metadata LIKE pattern for the project's tables. The backslash is meant to escape
     * the underscore so it matches literally; for example, a SALES namespace gives "SALES\_%",
     * which is meant to match SALES_ORDER but not SALESORDER.
     */
    protected String getTableNamePattern() {
        return DbManager.convertDbIdentifierCase(project, project.getNamespace()) + "\\_%";
    }

    /**
     * Replaces a block's content or appends a new block when none exists. The replaced range runs
     * from the first non-blank content character up to the end marker, and includes the newline
     * before that marker. For example, "-- begin T\nold\n-- end T\n" with code "new" becomes "--
     * begin T\nnew\n-- end T\n".
     */
    protected void updateTableBlock(StringBuilder script, String tableName, String code) {
        TableLocation loc = getLocationIn(script, tableName);
        if (loc == TableLocation.NOT_FOUND) {
            addTableBlock(script, tableName, code);
        } else {
            if (loc.getBlockContentEnd() + 1 < script.length()) {
                // The character at the content end is the first character of the end marker, so a
                // newline is inserted there; the content replaced next then ends just before that
                // newline, which keeps the end marker on its own line.
                char nextChar = script.charAt(loc.getBlockContentEnd());
                if (nextChar != '\r' && nextChar != '\n') {
                    script.insert(loc.getBlockContentEnd(), '\n');
                }
            }
            script.replace(loc.getBlockContentBegin(), loc.getBlockContentEnd(), code);
        }
    }

    /**
     * Empty content is ignored, so callers can pass an empty result without creating an empty
     * block. Table names are upper-cased, so blocks for "sales_order" and "SALES_ORDER" are the
     * same block. A new block is appended as the begin line, the content and the end line, each
     * followed by a newline.
     */
    protected void addTableBlock(StringBuilder script, String tableName, String content) {
        if (Strings.isNullOrEmpty(content)) {
            return;
        }
        tableName = tableName.toUpperCase();
        TableLocation loc = getLocationIn(script, tableName);
        if (loc != TableLocation.NOT_FOUND) {
            updateTableBlock(script, tableName, content);
        } else {
            script.append(String.format(TABLE_BLOCK_BEGIN, tableName)).append('\n');
            script.append(content).append('\n');
            script.append(String.format(TABLE_BLOCK_END, tableName)).append('\n');
        }
    }

    /**
     * Removes everything from the begin marker through the end marker's text. The newline after
     * the end marker stays in place, and the blank-line cleanup later collapses it.
     */
    protected void deleteTableBlock(StringBuilder script, String tableName) {
        TableLocation loc = getLocationIn(script, tableName.toUpperCase());
        if (loc != TableLocation.NOT_FOUND) {
            script.replace(loc.getBlockBegin(), loc.getBlockEnd(), "");
        }
    }

    protected boolean containsTableBlock(StringBuilder script, String tableName) {
        return getLocationIn(script, tableName.toUpperCase()) != TableLocation.NOT_FOUND;
    }

    /**
     * Locates a block by its upper-cased name. An unclosed block is logged and reported as
     * NOT_FOUND, so addTableBlock would then append a second block with the same name. The
     * returned location holds the block bounds and the content bounds used by the replace and
     * delete helpers.
     */
    protected TableLocation getLocationIn(StringBuilder script, String tableName) {
        tableName = tableName.toUpperCase();

        String blockBegin = String.format(TABLE_BLOCK_BEGIN, tableName);
        int begin = indexOfEx(script, blockBegin, 0);
        if (begin == -1) {
            return TableLocation.NOT_FOUND;
        }

        String blockEnd = String.format(TABLE_BLOCK_END, tableName);
        int end = indexOfEx(script, blockEnd, begin);
        if (end == -1) {
            log.warn("Database init script has unclosed table block. Block starts in line: " + begin);
            return TableLocation.NOT_FOUND;
        }
        end += blockEnd.length();

        int scriptLength = script.length();
        // Runs only while the character just before end is whitespace; right after the marker text
        // that character is the last letter of the name, so end normally stays just after the
        // marker.
        while (end < scriptLength && Character.isWhitespace(script.charAt(end - 1))) {
            end--;
        }
        // Content starts one character after the begin marker, past its newline, and then skips
        // any further spaces and line breaks.
        int contentBegin = begin + blockBegin.length() + 1;
        while (Character.isSpaceChar(script.charAt(contentBegin)) ||
                Character.isWhitespace(script.charAt(contentBegin))) {
            contentBegin++;
        }
        // This is the start of the end marker, so the content range excludes the marker and
        // includes the line break before it.
        int contentEnd = end - blockEnd.length();
        while (Character.isSpaceChar(script.charAt(contentEnd))) {
            contentEnd--;
        }
        // Rejects malformed blocks, for example when whitespace skipping has carried the content
        // start past the end marker, with a message that shows the required block layout.
        if (end < begin || contentEnd < contentBegin) {
            throw new IllegalArgumentException("Cannot parse DDL script.\nA table block must be of the following form:\n" +
                    "-- begin {TABLE_NAME}\n" +
                    "{CONTENT}\n" +
                    "-- end {TABLE_NAME}\n" +
                    "Please check your 'Init tables' and 'Init constraints' scripts");
        }

        return new TableLocation(begin, end, contentBegin, contentEnd);
    }

    /**
     * Finds a marker only when a newline, space or carriage return follows it, so looking for "--
     * begin ORDER" does not match "-- begin ORDER_LINE". Each form searches the whole rest of the
     * text in turn, so a marker followed by a newline is found before an earlier one followed by a
     * space. The regex fallback covers a marker that ends the text without a final newline.
     */
    private int indexOfEx(StringBuilder str, String substr, int fromIndex) {
        if (StringUtils.isBlank(str.toString())) return -1;

        int idx = str.indexOf(substr + "\n", fromIndex);
        if (idx == -1) {
            idx = str.indexOf(substr + " ", fromIndex);
        }
        if (idx == -1) {
            idx = str.indexOf(substr + "\r", fromIndex);
        }

        // searching by regExp last line without \n, because performance indexOf much faster regExp
        if (idx == -1 && str.charAt(str.length() - 1) != '\n') {
            Matcher matcher = Pattern.compile(substr + "$").matcher(str);
            if (matcher.find()) {
                idx = matcher.start();
            }
        }

        return idx;
    }

    /**
     * Only a setting value equal to "true", in any case, switches to a ten-digit prefix with hour
     * and minute; any other value or a missing setting gives the six-digit day prefix.
     */
    public static String getUpdateScriptDatePrefix(Project project, Date date) {
        String scriptNameMinuteFormat = project.getSettingsValue("scriptNameMinuteFormat", "false");
        boolean isMinuteFormat = Boolean.valueOf(scriptNameMinuteFormat);
        return isMinuteFormat ? new SimpleDateFormat("yyMMddHHmm").format(date) : dateFormat.format(date);
    }

    /**
     * Checks both the non-unique and the unique index listings from metadata, after converting the
     * name to the database's identifier case.
     */
    protected boolean indexExists(String indexName, String tableName, DatabaseMetaData metaData, String schema) {
        Map<String, List<String>> indexes = getIndexesFromDb(tableName, metaData, schema, false);
        Map<String, List<String>> uniqueIndexes = getIndexesFromDb(tableName, metaData, schema, true);

        indexName = DbManager.convertDbIdentifierCase(project, indexName);

        return (indexes != null && indexes.get(indexName) != null)
                || (uniqueIndexes != null && uniqueIndexes.get(indexName) != null);
    }

    /** generate script for creating indexes if the corresponding entity contains changes in unique constraints */
    protected void generateUpdateIndex(Entity entity,
                                       DatabaseMetaData metaData, String schema,
                                       List<ConstraintScript> constraintScripts,
                                       boolean isInitConstraints, boolean unique) {
        // Entities without a table and non-persistent entities produce nothing.
        if (!Strings.isNullOrEmpty(entity.getTable()) && entity.isPersistentEntity())  {

            Map<String, LinkedHashSet<String>> entityIndexes = unique ? getUniqueIndexes(entity) : getAnnotationIndexes(entity);

            if (!isInitConstraints) {
                Map<String, List<String>> dbIndexes = getIndexesFromDb(entity.getTable(), metaData, schema, unique);
                if (dbIndexes != null) {
                    // A database index matches an entity index when their column lists are equal
                    // in order, after removing quotes and lower-casing. On a match it takes the
                    // entity's index name, so a renamed index with the same columns is neither
                    // dropped nor recreated.
                    for (Map.Entry<String, List<String>> indexDb : dbIndexes.entrySet()) {
                        String indexNameDb = indexDb.getKey();
                        LinkedHashSet<String> entityColumnsIndex = null;
                        List<String> indexColumnsDb = indexDb.getValue();
                        for (Map.Entry<String, LinkedHashSet<String>> entityIndexesEntry : entityIndexes.entrySet()) {
                            LinkedHashSet<String> processedIndexColumns = entityIndexesEntry.getValue().stream()
                                    .map(s -> EntityAttribute.trimEscapeQuotes(s, true))
                                    .collect(Collectors.toCollection(LinkedHashSet::new));
                            if (Objects.equals(convertToLowerList(indexColumnsDb), convertToLowerList(processedIndexColumns))) {
                                indexNameDb = entityIndexesEntry.getKey();
                                entityColumnsIndex = entityIndexesEntry.getValue();
                                break;
                            }
                        }
                        // The index is left alone and not recreated when it matched, when it is
                        // not a generated index of this namespace, or when it is a single-column
                        // index on a foreign-key column. Any other database index gets a DROP.
                        if (entityColumnsIndex != null
                                || !checkNotSystemIndex(entity, indexDb, indexNameDb)
                                || !checkNotForeignKeyIndex(metaData, schema, entity.getTable(), indexColumnsDb)) {
                            entityIndexes.remove(indexNameDb);
                        } else {
                            constraintScripts.add(new ConstraintScript(ScriptAction.DROP, generateDropIndex(entity.getTable(), indexNameDb)));
                        }
                    }
                }
            }

            for (Map.Entry<String, LinkedHashSet<String>> indexEntry : entityIndexes.entrySet()) {
                // An index whose only column is DELETE_TS is skipped. getUniqueIndexes drops
                // unresolvable columns and modifyIndex may then add DELETE_TS to an emptied set,
                // which would otherwise give an index on DELETE_TS alone.
                if (unique && indexEntry.getValue().size() == 1 && indexEntry.getValue().iterator().next().equalsIgnoreCase("DELETE_TS")) {
                    continue;
                }

                constraintScripts.add(new ConstraintScript(ScriptAction.CREATE,
                        generateIndex(entity.getTable(), indexEntry.getKey(), indexEntry.getValue(), entity, unique)));
            }
        }
    }

    /**
     * Null elements become empty strings, so the comparison never fails on null and two null
     * columns compare equal.
     */
    private List<String> convertToLowerList(Collection<String> collection) {
        return collection.stream()
                .map(elem -> StringUtils.defaultString(elem).toLowerCase())
                .collect(Collectors.toList());
    }

    /**
     * True only when an entity column set is given and it differs from the database columns in
     * size, order or spelling, ignoring case.
     */
    private boolean checkChangeColumns(@Nullable LinkedHashSet<String> entityColumnsUniqueIndex, Map.Entry<String, List<String>> uniqueIndexDb) {
        return entityColumnsUniqueIndex != null
                && changeColumns(new LinkedHashSet<>(uniqueIndexDb.getValue()), entityColumnsUniqueIndex);
    }

    /**
     * For example, with namespace "sales" only names starting with "IDX_SALES" pass, regardless of
     * the database's letter case.
     */
    private boolean checkNotSystemIndex(Entity entity,
                                        Map.Entry<String, List<String>> uniqueIndexDb,
                                        String uniqueIndexNameDb) {
        //if index generated then it starts with namespace
        return uniqueIndexNameDb.toUpperCase()
                .startsWith(INDEX_PREFIX + project.getNamespace().toUpperCase(), 0)
                && !isIndexSystem(uniqueIndexDb.getValue(), entity);
    }

    /**
     * A multi-column index always passes; a single-column index fails when metadata reports a
     * foreign key on that column.
     */
    protected boolean checkNotForeignKeyIndex(DatabaseMetaData metaData, String schema,
                                              String tableName, List<String> indexColumnsDb) {
        //FK indexes would not be deleted
        return !(indexColumnsDb.size() == 1 &&
                getImportedKeyName(metaData, schema, tableName, indexColumnsDb.get(0)) != null);
    }

    /**
     * The comparison is order-sensitive and case-insensitive: [A, B] against [b, a] counts as
     * changed, while [A, B] against [a, b] does not.
     */
    private boolean changeColumns(LinkedHashSet<String> columnsDb, LinkedHashSet<String> columnsEntity) {
        if (columnsDb.size() != columnsEntity.size()) {
            return true;
        }

        Iterator<String> iteratorColumnsDb = columnsDb.iterator();
        Iterator<String> iteratorColumnsEntity = columnsEntity.iterator();

        while (iteratorColumnsDb.hasNext() && iteratorColumnsEntity.hasNext()) {
            if (!iteratorColumnsDb.next().equalsIgnoreCase(iteratorColumnsEntity.next())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Entities that generate DDL never count here. For other entities the index counts as a system
     * index unless one of the entity's child entities maps a column that appears in the index.
     */
    protected boolean isIndexSystem(List<String> columnNames, Entity entity) {
        if (EntityDesignHelper.isGenerateDdl(project, entity)) {
            return false;
        } else {
            for (Entity childrenEntity : EntityDesignHelper.getAllChildEntities(project, entity)) {
                for (EntityAttribute attr : childrenEntity.getAttributes()) {
                    String attrColumn = attr.getDdlManipulationColumn();
                    if (!Strings.isNullOrEmpty(attrColumn)) {
                        if (containsIgnoredCase(attrColumn, columnNames)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    private boolean containsIgnoredCase(String elem, Iterable<String> arr) {
        for (String str : arr) {
            if (str.equalsIgnoreCase(elem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each unique index name to its columns. Non-base entities contribute their
     * table-per-class attributes, embedded columns, mapped-superclass attributes and declared
     * unique constraints. Every entity also collects attributes and embedded columns from its
     * non-base single-table children, so for a base entity only project children contribute.
     * Because the result is a HashMap, CREATE scripts built from it come out in no fixed order. A
     * later entry with the same name replaces an earlier one.
     */
    protected Map<String, LinkedHashSet<String>> getUniqueIndexes(Entity entity) {
        Map<String, LinkedHashSet<String>> uniqueIndexes = new HashMap<>();

        if (StringUtils.isBlank(entity.getTable())) {
            return uniqueIndexes;
        }

        List<EntityAttribute> attributes = new ArrayList<>();

        boolean isBaseEntity = entity instanceof BaseEntity;
        if (!isBaseEntity) {
            attributes.addAll(EntityDesignHelper.getAttributesUseFromTablePerClass(entity));
        }
        List<Entity> childHierarchyEntities = getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (Entity hierarchyEntity : childHierarchyEntities) {
            if (!(hierarchyEntity instanceof BaseEntity)) {
                attributes.addAll(hierarchyEntity.getAttributes());
            }
        }

        Map<String, EntityAttribute> embeddedAttributes = new LinkedHashMap<>();

        if (!isBaseEntity) {
            embeddedAttributes.putAll(entityDesignHelper.fetchEmbeddedAttributes(entity));
        }
        for (Entity hierarchyEntity : childHierarchyEntities) {
            if (!(hierarchyEntity instanceof BaseEntity)) {
                embeddedAttributes.putAll(entityDesignHelper.fetchEmbeddedAttributes(hierarchyEntity));
            }
        }
        for (Map.Entry<String, EntityAttribute> entry : embeddedAttributes.entrySet()) {
            EntityAttribute attrOfEmbedded = entry.getValue();
            if (!Strings.isNullOrEmpty(attrOfEmbedded.getColumn()) && attrOfEmbedded.isUnique()) {
                // Embedded columns are keyed by their flattened column name, which is used
                // upper-cased both for the index name and as the indexed column.
                LinkedHashSet<String> columnNames = new LinkedHashSet<>(Collections.singletonList(entry.getKey().toUpperCase()));
                uniqueIndexes.put(uniqueIndexName(entity.getTable(), columnNames), modifyIndex(columnNames, entity));
            }
        }

        if (!isBaseEntity) {
            attributes.addAll(getMappedSuperClassAttributes(entity));
        }

        for (EntityAttribute attr : attributes) {
            if (!Strings.isNullOrEmpty(attr.getColumn()) && attr.isUnique()) {
                LinkedHashSet<String> columnNames = new LinkedHashSet<>(Collections.singletonList(attr.getDdlManipulationColumn()));
                // The index name is built from the cleaned column name, so quoting characters used
                // in the DDL column do not appear in the name.
                LinkedHashSet<String> columnNamesForIndexName = new LinkedHashSet<>(Collections.singletonList(attr.getClearValidColumnName()));
                uniqueIndexes.put(uniqueIndexName(entity.getTable(), columnNamesForIndexName), modifyIndex(columnNames, entity));
            }
        }

        if (!isBaseEntity) {
            List<EntityAttribute> attributesForSearch = entityDesignHelper.getAttributesForTable(entity);
            // Columns of a declared unique constraint that match no attribute of the table are
            // removed through the list returned by getAttributes(); the constraint keeps its
            // declared name, upper-cased.
            for (Index uc : entity.getUniqueConstraints()) {
                Iterator<String> iterator = uc.getAttributes().iterator();
                while (iterator.hasNext()) {
                    if (getAttributeByColumn(entity, iterator.next(), attributesForSearch) == null) {
                        iterator.remove();
                    }
                }
                LinkedHashSet<String> processedAttrs = uc.getAttributes().stream()
                        .map(a -> EntityAttribute.trimEscapeQuotes(a, false))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                uniqueIndexes.put(uc.getName().toUpperCase(), modifyIndex(processedAttrs, entity));
            }
        }

        return uniqueIndexes;
    }

    /**
     * Base entities and entities without a table yield an empty map. For the others, columns of
     * each declared index that match no attribute are removed and the rest are unquoted, keyed by
     * the upper-cased index name.
     */
    protected Map<String, LinkedHashSet<String>> getAnnotationIndexes(Entity entity) {
        Map<String, LinkedHashSet<String>> annotationIndexes = new HashMap<>();
        if (StringUtils.isBlank(entity.getTable()) || entity instanceof BaseEntity) {
            return annotationIndexes;
        }

        List<EntityAttribute> attributesForSearch = entityDesignHelper.getAttributesForTable(entity);
        for (Index index : entity.getIndexes()) {
            index.getAttributes().removeIf(s -> getAttributeByColumn(entity, s, attributesForSearch) == null);
            LinkedHashSet<String> processedAttrs = index.getAttributes().stream()
                    .map(a -> EntityAttribute.trimEscapeQuotes(a, false))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            annotationIndexes.put(index.getName().toUpperCase(), processedAttrs);
        }

        return annotationIndexes;
    }

    /**
     * Changes the given set in place and returns it. For example, [NUMBER] on a soft-deleted
     * entity becomes [NUMBER, DELETE_TS] when the dialect has no partial indexes; a set that
     * already contains delete_ts in any case is left as is.
     */
    protected LinkedHashSet<String> modifyIndex(LinkedHashSet<String> columnNames, Entity entity) {
        if (isDeleteTsNeededIndex(entity) && !isPartialIndexSupported()
                && !containsIgnoredCase("DELETE_TS", columnNames)) {
            columnNames.add("DELETE_TS");
        }
        return columnNames;
    }

    /**
     * Climbs only through an unbroken chain of mapped-superclass parents, stopping at the first
     * parent that is not one, so attributes of persistent ancestors are not included.
     */
    private List<EntityAttribute> getMappedSuperClassAttributes(Entity entity) {
        List<EntityAttribute> entityAttributes = new ArrayList<>();
        Entity parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            entityAttributes.addAll(parent.getAttributes());
            entityAttributes.addAll(getMappedSuperClassAttributes(parent));
        }
        return entityAttributes;
    }

    /**
     * Groups index columns by index name in the order metadata returns them. With unique false,
     * the driver lists all indexes, so the NON_UNIQUE check keeps only the requested kind. Rows
     * without an index or column name are skipped. A metadata failure is logged and gives an empty
     * map.
     */
    protected Map<String, List<String>> getIndexesFromDb(String tableName, DatabaseMetaData metaData,
                                                         String schema, boolean unique) {
        Map<String, List<String>> dbIndexes = new HashMap<>();
        try (ResultSet rs = metaData.getIndexInfo(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(project, tableName), unique, false)) {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                String columnName = rs.getString("COLUMN_NAME");
                boolean indexUnique = !rs.getBoolean("NON_UNIQUE"); //NON_UNIQUE = true -> UNIQUE = false
                if (!Strings.isNullOrEmpty(indexName) && !Strings.isNullOrEmpty(columnName) && indexUnique == unique) {
                    if (dbIndexes.get(indexName) == null) {
                        dbIndexes.put(indexName, new ArrayList<>(Collections.singletonList(columnName)));
                    } else {
                        dbIndexes.get(indexName).add(columnName);
                    }
                }
            }
            return dbIndexes;
        } catch (SQLException e) {
            log.error("Exception when try get database indexes from '" + tableName + "'", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Returns persistent entities other than this one whose hierarchy root is this entity, which
     * declare no inheritance strategy themselves, and whose nearest ancestor with a strategy is
     * absent or is the root.
     */
    protected List<Entity> getChildEntitiesForHierarchyRoot(Entity entity) {
        List<Entity> result = new ArrayList<>();
        for (Entity projectEntity : project.getEntitiesOf(project.getMainDataStore())) {
            if (projectEntity.isPersistentEntity() && !projectEntity.equals(entity)) {
                Entity parent = projectEntity.getParent();
                if (parent != null) {
                    Entity closestParentWithStrategy = EntityDesignHelper.getParentWithStrategy(projectEntity);
                    Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(projectEntity);
                    if ((closestParentWithStrategy == null || hierarchyRoot == closestParentWithStrategy)
                            && hierarchyRoot != null
                            && hierarchyRoot.equals(entity)
                            && projectEntity.getInheritanceType() == null) {
                        result.add(projectEntity);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a synthetic attribute named "discriminator" for the entity's discriminator column,
     * which defaults to DTYPE. A STRING type gets the default discriminator length, CHAR gets 1,
     * and other declared types get no length. Without a declared type, a named column gets the
     * default length and an unnamed one gets the no-annotation length.
     */
    protected EntityAttribute discriminatorAttribute(Entity entity) {
        String column = entity.getDiscriminatorColumnName();
        if (Strings.isNullOrEmpty(column)) {
            column = "DTYPE";
        }

        Datatype type = entity.getDiscriminatorType() != null ?
                entity.getDiscriminatorType().getDatatype() : AnnotationDefaults.DISCRIMINATOR_COLUMN_TYPE;

        EntityAttribute attribute = new EntityAttribute("discriminator", type, EntityAttribute.MappingType.DATATYPE, column);

        if (entity.getDiscriminatorType() != null) {
            switch (entity.getDiscriminatorType()) {
                case STRING:
                    attribute.setLength(String.valueOf(AnnotationDefaults.DISCIMINATOR_COLUMN_LENGTH));
                    break;
                case CHAR:
                    attribute.setLength("1");
                    break;
            }
        } else if (!StringUtils.isBlank(entity.getDiscriminatorColumnName())) {
            attribute.setLength(String.valueOf(AnnotationDefaults.DISCIMINATOR_COLUMN_LENGTH));
        } else {
            attribute.setLength(String.valueOf(AnnotationDefaults.DISCIMINATOR_NO_ANNOTATION_COLUMN_LENGTH));
        }
        return attribute;
    }

    /**
     * Finds the attribute mapped to a column. When the entity has attribute overrides, an
     * attribute matches either through its override column, compared without case, or through its
     * own column when no override exists for it. Null entries are skipped, and the first match or
     * null is returned.
     */
    @Nullable
    protected EntityAttribute getAttributeByColumn(@Nullable Entity entity, String columnName, Collection<EntityAttribute> attributes) {
        if (entity != null && !entity.getAllAttributeOverrides().isEmpty()) {
            LinkedHashMap<String, String> attributeOverrides = entity.getAllAttributeOverrides();
            return attributes.stream().filter(input -> {
                if (input == null) {
                    return false;
                }
                String columnOverrides = attributeOverrides.get(input.getName());
                if (columnName.equalsIgnoreCase(columnOverrides)) {
                    return true;
                }
                return input.compareColumn(columnName) && !attributeOverrides.containsKey(input.getName());
            })
                    .findFirst()
                    .orElseGet(() -> null);
        }
        return attributes.stream()
                .filter(input -> input != null && input.compareColumn(columnName))
                .findFirst()
                .orElseGet(() -> null);
    }

    /**
     * Gives "COLUMN type-and-params", using the attribute's DDL column name as the first word.
     */
    protected String getColumnDefinition(Entity entity, EntityAttribute attribute, boolean includeNotNull) {
        return attribute.getDdlManipulationColumn() + " " + generateColumn(entity, attribute, includeNotNull);
    }

    public String getColumnDefinition(Entity entity, EntityAttribute attribute, String column, boolean includeNotNull) {
        return column + " " + generateColumn(entity, attribute, includeNotNull);
    }

    protected String generateDiscriminatorColumn(Entity entity) {
        EntityAttribute discriminatorAttribute = discriminatorAttribute(entity);
        return getColumnDefinition(entity, discriminatorAttribute, false);
    }

    /**
     * For example, an entity keyed by ID gives "primary key (ID)".
     */
    protected String generatePrimaryKey(Entity entity) {
        String primaryKeyColumn = getPrimaryKeyColumn(entity);
        return String.format("primary key (%s)", primaryKeyColumn);
    }

    /**
     * Gives the column type for a key or reference column, for example the mapped String type
     * followed by "(36)" for an id of length 36. An embeddable id is rejected because it has no
     * single column type.
     */
    protected String getPrimaryKeyDefinition(EntityAttribute idAttr) {
        if (idAttr.getType() instanceof Entity && ((Entity) idAttr.getType()).isEmbeddable()) {
            throw new IllegalArgumentException("Incorrect id type '" + idAttr.getType() + "' for primary key definition");
        }
        return getPrimaryKeyDefinitionType(idAttr)
                + getPrimaryKeyDefinitionParams(idAttr);
    }

    /**
     * Looks up the SQL type of the key attribute's Java class in getJavaTypes(); an unmapped class
     * gives null.
     */
    protected String getPrimaryKeyDefinitionType(EntityAttribute attribute) {
        String className = getPrimaryKeyAttribute(attribute).getType().getClassName();
        return getJavaTypes().get(className);
    }

    protected String getPrimaryKeyDefinitionParams(EntityAttribute attribute) {
        EntityAttribute primaryKeyAttribute = getPrimaryKeyAttribute(attribute);
        String className = primaryKeyAttribute.getType().getClassName();
        String length = primaryKeyAttribute.getLength();
        String params = "";
        if (Datatypes.BasicDatatype.String.getClassName().equals(className) && !Strings.isNullOrEmpty(length)) {
            params = "(" + length + ")";
        }
        // Id attributes never get "not null" here; other mandatory attributes do.
        if (attribute.isMandatory() && !attribute.isId()) {
            params = params + " not null";
        }
        return params;
    }

    /** returns itself primitive or id attribute of reference */
    public EntityAttribute getPrimaryKeyAttribute(EntityAttribute attribute) {
        // For an association the target entity's id attribute is used, so a join column takes the
        // type of the key it references.
        if (attribute.isClass()) {
            Entity attrType = (Entity) attribute.getType();
            return EntityDesignHelper.getIdAttribute(attrType);
        }
        return attribute;
    }

    @Override
    @Nullable
    public String generateIndex(Entity entity, EntityAttribute attribute, @Nullable String columnName) {
        if (toCreateForeignKeyIndex(attribute) || attribute.isEmbedded()) {
            String foreignKeyIndex = generateForeignKeyIndex(entity, attribute, columnName);
            return StringUtils.isBlank(foreignKeyIndex) ? null : foreignKeyIndex + "^";
        }
        return null;
    }

    @Override
    public Collection<String> generateIndexes(Entity entity) {
        List<EntityAttribute> attributes = EntityDesignHelper.getAttributesUseFromTablePerClass(entity);

        List<Entity> hierarchyEntities = getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (Entity hierarchyEntity : hierarchyEntities) {
            attributes.addAll(hierarchyEntity.getAttributes());
        }

        attributes.addAll(getMappedSuperClassAttributes(entity));

        Set<String> indexes = new LinkedHashSet<>();
        for (EntityAttribute attr : attributes) {
            if (toCreateForeignKeyIndex(attr) || attr.isEmbedded()) {
                String foreignKeyIndex = generateForeignKeyIndex(entity, attr, null);
                if (StringUtils.isNotBlank(foreignKeyIndex)) {
                    indexes.add(foreignKeyIndex + '^');
                }
            }
        }

        List<ConstraintScript> annotationIndexes = new ArrayList<>();
        generateUpdateIndex(entity, null, null, annotationIndexes, true, false);
        for (ConstraintScript constraint : annotationIndexes) {
            indexes.add(constraint.getCode());
        }

        return indexes;
    }

    /**
     * generate an index for attribute of ONE_TO_ONE and MANY_TO_ONE
     */
    protected boolean toCreateForeignKeyIndex(EntityAttribute attr) {
        // Transient and maps-id attributes never get an index. A one-to-one association gets one
        // only on its owning side and only when the "oneToOneIndex" functionality is enabled.
        return !attr.isTransient() && !attr.isMapsId() && attr.isClass()
                && (attr.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE
                    || (attr.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE && attr.isOwner()
                        && functionalityManager.checkFunctionality("oneToOneIndex")));
    }

    /**
     * For example, "idx_x" gives "drop index IDX_X ^"; the statement names only the index.
     */
    protected String generateDropIndex(String tableName, String constraintName) {
        return String.format("drop index %s ^", constraintName.toUpperCase());
    }

    /**
     * For example, a unique index on [NUMBER, DELETE_TS] gives "create unique index
     * IDX_SALES_ORDER_UNIQ_NUMBER on SALES_ORDER (NUMBER, DELETE_TS) ^". A blank name stops
     * generation with the entity named in the message. Unique indexes of soft-deleted entities go
     * through the overridable soft-deletion form.
     */
    protected String generateIndex(String tableName, String uniqueName, LinkedHashSet<String> columnNames, Entity entity, boolean unique) {
        if (StringUtils.isBlank(uniqueName)) {
            throw new IllegalStateException("Name for an index is empty. Check entity: " + entity.getFqn());
        }

        if (unique && isDeleteTsNeededIndex(entity)) {
            return generateUniqueIndexForSoftDeletion(entity, tableName, uniqueName, columnNames);
        }

        String indexDef = unique ? "unique index" : "index";
        // Null column names are left out rather than printed as "null".
        String attrUnique = Joiner.on(", ").skipNulls().join(columnNames);

        return String.format("create %s %s on %s (%s) ^", indexDef, uniqueName, tableName, attrUnique);
    }

    /**
     * Both the entity's soft-delete flag and the dialect's choice to include the delete timestamp
     * in unique indexes must hold.
     */
    protected boolean isDeleteTsNeededIndex(Entity entity) {
        return entity.isSoftDeleteEx() && isDeleteTsInUniqueIndex();
    }

    public boolean isDeleteTsInUniqueIndex() {
        return true;
    }

    protected boolean isPartialIndexSupported() {
        return false;
    }

    /**
     * Dialects that need the entity, such as Postgres for its delete-ts column, override this form.
     */
    protected String generateUniqueIndexForSoftDeletion(Entity entity, String tableName, String uniqueName, LinkedHashSet<String> columnNames) {
        return generateUniqueIndexForSoftDeletion(tableName, uniqueName, columnNames);
    }

    /**
     * The base form gives the same statement as an ordinary unique index; dialects override it to
     * change how deleted rows are treated.
     */
    protected String generateUniqueIndexForSoftDeletion(String tableName, String uniqueName, LinkedHashSet<String> columnNames) {
        String attrUnique = Joiner.on(", ").skipNulls().join(columnNames);
        return String.format("create unique index %s on %s (%s) ^", uniqueName, tableName, attrUnique);
    }

    @Nullable
    protected String generateForeignKeyIndex(Entity entity, EntityAttribute persistOrEmbeddedAttr, @Nullable String columnName) {
        if (persistOrEmbeddedAttr.isEmbedded()) {
            List<String> embeddedIndexes = new ArrayList<>();
            Map<String, EntityAttribute> embeddedAttrs = entityDesignHelper.fetchEmbeddedAttributes(persistOrEmbeddedAttr);
            for (Map.Entry<String, EntityAttribute> entry : embeddedAttrs.entrySet()) {
                EntityAttribute embeddedAttr = entry.getValue();
                if (toCreateForeignKeyIndex(embeddedAttr) || embeddedAttr.isEmbedded()) {
                    String index = generateForeignKeyIndex(entity, embeddedAttr, entry.getKey());
                    if (StringUtils.isNotBlank(index)) {
                        embeddedIndexes.add(index);
                    }
                }
            }
            if (!embeddedIndexes.isEmpty()) {
                return Joiner.on("^\n").join(embeddedIndexes);
            }
            return null;
        }

        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        String attrName = getColumnName(persistOrEmbeddedAttr, columnName);
        String tableName = entity.getTable();
        // The name is upper-cased after indexName, so the same column gives the same index name in
        // any input case.
        String indexName = indexName(tableName, attrName).toUpperCase();
        return String.format("create index %s on %s (%s)", indexName, tableName, attrName);
    }

    /**
     * Turns a column into the part used in key and index names. Quoted names are cleaned first. A
     * comma list becomes a two-letter acronym per word, for example "ORDER_ID, LINE_NO" becomes
     * ORDER_ID_LINE_NO and then ORIDLINO. A single name loses a trailing _ID in any case, so
     * CUSTOMER_ID gives CUSTOMER.
     */
    protected String processedAttrName(String attrName) {
        if (attrName.contains("\"")) {
            attrName = EntityAttribute.convertColumnToClearValidColumn(attrName);
        }

        if (attrName.contains(",")) {
            return getAcronym(attrName.replaceAll(",\\s*", "_"), 2);
        }

        int idx = attrName.lastIndexOf('_');
        return attrName.toUpperCase().endsWith("_ID") ?
                attrName.substring(0, idx) : attrName;
    }

    /**
     * Without an identifier limit the name is IDX_ plus table plus processed column, for example
     * IDX_SALES_ORDER_CUSTOMER for SALES_ORDER and CUSTOMER_ID. With a limit, getShortName builds
     * and, if needed, shortens it, and the result is registered through addExistingConstraint.
     */
    protected String indexName(String tableName, String attrName) {
        int identifierMaxLength = getIdentifierMaxLength();
        if (identifierMaxLength > 0) {
            attrName = processedAttrName(attrName);
            String shortName = getShortName(INDEX_PREFIX, tableName, null,
                    new LinkedHashSet<>(Collections.singletonList(attrName)), true);
            addExistingConstraint(shortName);
            return shortName;
        }

        String columnName = processedAttrName(attrName);
        return String.format("%s%s_%s", INDEX_PREFIX, tableName, columnName);
    }

    /**
     * Without a limit, for example SALES_ORDER with [NUMBER] gives IDX_SALES_ORDER_UNIQ_NUMBER,
     * each column cleaned and upper-cased. With a limit the short form uses a UK marker after the
     * table parts and is registered as an existing constraint.
     */
    protected String uniqueIndexName(String tableName, LinkedHashSet<String> columnNames) {
        int identifierMaxLength = getIdentifierMaxLength();
        if (identifierMaxLength > 0) {
            String shortName = getShortName(INDEX_PREFIX, tableName, "UK", columnNames, true);
            addExistingConstraint(shortName);
            return shortName;
        }
        StringBuilder sb = new StringBuilder();
        for (String columnName : columnNames) {
            sb.append("_");
            sb.append(EntityAttribute.convertColumnToClearValidColumn(columnName).toUpperCase());
        }
        return String.format("%s%s_UNIQ%s", INDEX_PREFIX, tableName, sb.toString());
    }

    /**
     * Together with the two hooks below, this lets dialects that track constraint names remember
     * generated names and forget them at the end of an init run; here all three do nothing.
     */
    protected void clearExistingConstraints() {
    }

    public void removeExistingConstraint(String constraintName) {
    }

    public void addExistingConstraint(String constraintName) {
    }

    @Override
    public String generateColumn(Entity entity, EntityAttribute attribute, boolean includeNotNull) {
        if (StringUtils.isNotBlank(attribute.getColumnDefinition())) {
            return attribute.getColumnDefinition();
        }

        StringBuilder column = new StringBuilder();

        String sqlType = getMappedType(entity, attribute);
        column.append(sqlType);

        String params = getParams(entity, attribute, includeNotNull);
        if (!Strings.isNullOrEmpty(params)) {
            column.append(params);
        }

        return column.toString();
    }

    /**
     * Creates a two-column join table whose composite primary key is both columns. The owner's id
     * supplies the join column type and the target's id supplies the inverse column type. For
     * example: "create table SALES_ORDER_PRODUCT_LINK (\n    ORDER_ID <type>,\n    PRODUCT_ID
     * <type>,\n    primary key (ORDER_ID, PRODUCT_ID)\n)^" followed by a newline.
     */
    protected String generateJoinTable(Entity entity, EntityAttribute attribute) {
        JoinTable joinTable = attribute.getJoinTable();

        if (joinTable == JoinTable.NULL_ANNOTATION)
            throw new IllegalStateException("Join table can be generated for attributes with @JoinTable annotation only");

        StringBuilder table = new StringBuilder();

        String joinColumnName = EntityAttribute.trimEscapeQuotes(joinTable.getJoinColumn().getName(), false);
        String inverseJoinColumnName = EntityAttribute.trimEscapeQuotes(joinTable.getInverseJoinColumn().getName(), false);

        String joinColumnNameType = getPrimaryKeyDefinition(EntityDesignHelper.getIdAttributeOrNull(entity));
        String inverseJoinColumnNameType = getPrimaryKeyDefinition(attribute);

        table.append(String.format("create table %1$s (\n" +
                "    %2$s %4$s,\n" +
                "    %3$s %5$s,\n" +
                "    primary key (%2$s, %3$s)\n" +
                ")^", joinTable.getName(), joinColumnName, inverseJoinColumnName, joinColumnNameType, inverseJoinColumnNameType));

        table.append("\n");

        return table.toString();
    }

    @Nullable
    public String generateJoinTableConstraints(Entity entity, EntityAttribute attribute, boolean checkDbDuplicateName) {
        JoinTable joinTable = attribute.getJoinTable();

        Datatype attrType = attribute.getType();
        boolean isImported = entity.isImported() && (attrType instanceof Entity) && ((Entity) attrType).isImported();
        boolean isGenerate = entity.isGenerateDdl() && (attrType instanceof Entity) && ((Entity) attrType).isGenerateDdl();

        if (isGenerate && ((attrType instanceof BaseEntity && entity instanceof BaseEntity)
                || !EntityDesignHelper.isTablePrefixInvalid(project, joinTable.getName(), isImported))) {
            StringBuilder constraints = new StringBuilder();

            String joinColumnName = EntityAttribute.trimEscapeQuotes(joinTable.getJoinColumn().getName(), false);
            String inverseJoinColumnName = EntityAttribute.trimEscapeQuotes(joinTable.getInverseJoinColumn().getName(), false);

            // For example, table SALES_ORDER_PRODUCT_LINK with namespace "sales" becomes
            // ORDER_PRODUCT and then ORDPRO; the owner class Order adds ORDER, so without an
            // identifier limit the first key is named FK_ORDPRO_ORDER. Names shorter than ten
            // characters are used whole.
            String tableAcronym = joinTable.getName().length() < 10 ? joinTable.getName()
                    : getAcronym(prepareJoinTableNameForConstraint(joinTable.getName()), 3);

            // When an entity references itself, both keys would get the same class-based suffix,
            // so the join column names tell the two constraints apart.
            boolean itselfAssociation = Objects.equals(entity.getFqn(), attribute.getType().getFqn());

            String postfixConstrainName = itselfAssociation ? StringUtils.defaultString(joinColumnName)
                    : toUnderscore(entity.getClassName());
            String constraintName = foreignKeyConstraintName(tableAcronym, postfixConstrainName, checkDbDuplicateName);

            String referencedColumn = EntityAttribute.trimEscapeQuotes(joinTable.getJoinColumn().getReferencedColumnName(), false);
            if (Strings.isNullOrEmpty(referencedColumn)) {
                referencedColumn = getPrimaryKeyColumn(entity);
            }
            constraints.append(generateForeignKey(joinTable.getName(), constraintName, joinColumnName,
                            EntityDesignHelper.getTableName(entity), referencedColumn, ""));

            constraints.append('\n');

            postfixConstrainName = itselfAssociation ? StringUtils.defaultString(inverseJoinColumnName)
                    : toUnderscore(attribute.getType().getClassName());
            constraintName = foreignKeyConstraintName(tableAcronym, postfixConstrainName, checkDbDuplicateName);

            referencedColumn = EntityAttribute.trimEscapeQuotes(joinTable.getInverseJoinColumn().getReferencedColumnName(), false);
            if (Strings.isNullOrEmpty(referencedColumn)) {
                referencedColumn = getPrimaryKeyColumn((Entity) attribute.getType());
            }
            constraints.append(generateForeignKey(joinTable.getName(), constraintName, inverseJoinColumnName,
                    getAttributeTable(attribute), referencedColumn, ""));

            return constraints.toString();
        }

        return null;
    }

    //cut namespace and "link" for join table
    private String prepareJoinTableNameForConstraint(String joinTableName) {
        String result = joinTableName;
        String prefix = project.getNamespace() + "_";
        if (StringUtils.startsWithIgnoreCase(result, prefix)) {
            result = result.substring(prefix.length());
        }
        // Five characters are cut so the underscore before "link" goes too, for example
        // ORDER_PRODUCT_LINK becomes ORDER_PRODUCT.
        if (StringUtils.endsWithIgnoreCase(result, "link")) {
            result = result.substring(0, result.length() - 5);
        }
        return result;
    }

    /**
     * Keeps the first acronymLength characters of each underscore-separated word, or the whole
     * word when it is shorter, skips empty words and upper-cases the result. For example,
     * "sales_order" with 3 gives SALORD.
     */
    protected String getAcronym(String name, int acronymLength) {
        StringBuilder acronym = new StringBuilder();
        for (String s : name.split("_")) {
            if (!s.isEmpty()) {
                acronym.append(s.length() < acronymLength ? s : s.substring(0, acronymLength));
            }
        }
        return acronym.toString().toUpperCase();
    }

    @Override
    public List<ConstraintScript> generateConstraints(Entity entity, boolean checkDbNameDuplicate) {
        return generateForeignKeysConstraints(entity, checkDbNameDuplicate);
    }

    @Nullable
    protected ConstraintScript generateConstraint(Entity entity, EntityAttribute attribute, @Nullable String columnName) {
        if (isPersistenceClass(attribute) || attribute.isEmbedded()) {
            return generateForeignKeyConstraint(entity, attribute, columnName, true);
        }
        return null;
    }

    /**
     * Adds a foreign key for every association or embedded attribute of the entity, its
     * single-table children and its mapped superclasses. It then adds a key from the entity's
     * table to its parent's table in three joined cases: a direct child of a joined root that
     * declares no strategy, an entity with a persistent parent that declares JOINED itself, or an
     * entity below a non-root ancestor that declares JOINED. The entity must have its own table.
     */
    private List<ConstraintScript> generateForeignKeysConstraints(Entity entity, boolean checkDbNameDuplicate) {
        List<ConstraintScript> cons = new ArrayList<>();

        Entity root = EntityDesignHelper.getHierarchyRoot(entity);
        Entity closestParentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
        Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);

        List<EntityAttribute> attributes = EntityDesignHelper.getAttributesUseFromTablePerClass(entity);

        List<Entity> hierarchyEntities = getChildEntitiesHierarchyWithSingleTableStrategy(entity, true);
        for (Entity hierarchyEntity : hierarchyEntities) {
            attributes.addAll(hierarchyEntity.getAttributes());
        }

        attributes.addAll(getMappedSuperClassAttributes(entity));

        for (EntityAttribute attr : attributes) {
            if (isPersistenceClass(attr) || attr.isEmbedded()) {
                ConstraintScript foreignKeyConstraint = generateForeignKeyConstraint(entity, attr, null, checkDbNameDuplicate);
                if (foreignKeyConstraint != null) {
                    cons.add(foreignKeyConstraint);
                }
            }
        }

        if (((persistentParent != null && root != null
                    && root.getInheritanceType() == Entity.InheritanceType.JOINED && root == closestParentWithStrategy && entity.getInheritanceType() == null) ||
                (persistentParent != null && entity.getInheritanceType() == Entity.InheritanceType.JOINED) ||
                (closestParentWithStrategy != null && root != closestParentWithStrategy
                        && closestParentWithStrategy.getInheritanceType() == Entity.InheritanceType.JOINED)) &&
                !Strings.isNullOrEmpty(entity.getTable())) {

            cons.add(joinedInheritanceForeignKey(entity, checkDbNameDuplicate));
        }

        return cons;
    }

    @Override
    public String generateForeignKey(String tableName, String constraintName, String columnName, String referTableName, String referencedPrimaryKeyColumn, String onDelete) {
        return String.format("alter table %s add constraint %s foreign key (%s) references %s(%s)%s^",
                tableName, constraintName, columnName, referTableName, referencedPrimaryKeyColumn, onDelete);
    }

    /**
     * Links a joined child's key column to its nearest persistent ancestor that has a table. The
     * child's primary-key join column, or else its id column, is the local column. The referenced
     * column is the declared primary-key referenced column, or else the same id column. An entity
     * without a parent is rejected.
     */
    private ConstraintScript joinedInheritanceForeignKey(Entity entity, boolean checkDbNameDuplicate) {
        if (entity.getParent() == null) {
            throw new IllegalArgumentException("Parent entity is null");
        }
        String tableName = entity.getTable();
        EntityAttribute id = EntityDesignHelper.getIdAttribute(entity);

        String joinColumn;
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            joinColumn = entity.getPrimaryKeyJoinColumnName();
        } else {
            joinColumn = id.getColumn();
        }

        String referencedColumn;
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
            referencedColumn = entity.getPrimaryKeyReferencedColumnName();
        } else {
            referencedColumn = id.getColumn();
        }

        String constraintName = foreignKeyConstraintName(tableName, joinColumn, checkDbNameDuplicate).toUpperCase();

        Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);
        // Parents without their own table share an ancestor's table, so the walk continues until a
        // persistent ancestor with a table is found.
        while (Strings.isNullOrEmpty(persistentParent.getTable())) {
            persistentParent = EntityDesignHelper.getPersistentParent(persistentParent);
        }
        String parentTable = persistentParent.getTable();
        return new ConstraintScript(ScriptAction.CREATE, generateForeignKey(tableName, constraintName, joinColumn, parentTable, referencedColumn, ""));
    }

    @Nullable
    protected ConstraintScript generateForeignKeyConstraint(Entity entity, EntityAttribute persistOrEmbeddedAttr,
                                                            @Nullable String columnName, boolean checkDbDuplicateName) {
        if (persistOrEmbeddedAttr.isEmbedded()) {
            List<ConstraintScript> embeddedConstraints = new ArrayList<>();
            Map<String, EntityAttribute> embeddedAttrs = entityDesignHelper.fetchEmbeddedAttributes(persistOrEmbeddedAttr);
            for (Map.Entry<String, EntityAttribute> entry : embeddedAttrs.entrySet()) {
                EntityAttribute embeddedAttr = entry.getValue();
                if (isPersistenceClass(embeddedAttr) || embeddedAttr.isEmbedded()) {
                    ConstraintScript foreignKeyConstraint = generateForeignKeyConstraint(entity, embeddedAttr, entry.getKey(), true);
                    if (foreignKeyConstraint != null) {
                        embeddedConstraints.add(foreignKeyConstraint);
                    }
                }
            }
            if (!embeddedConstraints.isEmpty()) {
                return new ConstraintScript(ScriptAction.CREATE,
                        Joiner.on('\n').join(embeddedConstraints));
            }
            return null;
        }

        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        String tableName = entity.getTable();
        String attrName = getColumnName(persistOrEmbeddedAttr, columnName);
        String constraintName = foreignKeyConstraintName(tableName, attrName, checkDbDuplicateName).toUpperCase();
        String attrTable = getAttributeTable(persistOrEmbeddedAttr);
        String referencedPrimaryKeyColumn = getPrimaryKeyColumn((Entity) persistOrEmbeddedAttr.getType());
        // The delete policy resolved for this attribute becomes the on-delete clause, for example
        // UNLINK gives " on delete SET NULL".
        String onDelete = getOnDelete(EntityDesignHelper.getDeletePolicy(entity, persistOrEmbeddedAttr));
        return new ConstraintScript(ScriptAction.CREATE,
                generateForeignKey(tableName, constraintName, attrName, attrTable, referencedPrimaryKeyColumn, onDelete),
                constraintName);
    }

    /**
     * Builds a foreign key from a named column to the referenced entity's id column, or to ID when
     * that entity has no id attribute.
     */
    protected ConstraintScript generateForeignKeyConstraint(String table, String column, Entity referencedEntity,
                                                            boolean checkDbDuplicateName,
                                                            @Nullable EntityAttribute.DeletePolicy deletePolicy) {
        String referencedTable = EntityDesignHelper.getTableName(referencedEntity);
        EntityAttribute idReferencedAttr = EntityDesignHelper.getIdAttributeOrNull(referencedEntity);
        String idReferenceColumn = idReferencedAttr == null ? "ID" : idReferencedAttr.getDdlManipulationColumn();

        String constraintName = foreignKeyConstraintName(table, column, checkDbDuplicateName).toUpperCase();

        String onDelete = getOnDelete(deletePolicy);
        return new ConstraintScript(ScriptAction.CREATE,
                generateForeignKey(table, constraintName, column, referencedTable, idReferenceColumn, onDelete)
        );
    }

    /**
     * Returns an on-delete clause with a leading space: CASCADE stays CASCADE, UNLINK becomes SET
     * NULL, and any other policy or null gives "". When the main database uses either of the two
     * JDBC drivers named below, no clause is ever produced.
     */
    private String getOnDelete(EntityAttribute.DeletePolicy deletePolicy) {
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("com.microsoft.sqlserver:mssql-jdbc")) {
            return "";
        }
        if (project.getMainDbProperties().getJdbcDriverDependency().contains("net.sourceforge.jtds")) {
            return "";
        }

        if (deletePolicy == null) {
            return "";
        }

        String policy;
        switch (deletePolicy) {
            case CASCADE:
                policy = "CASCADE";
                break;
            case UNLINK:
                policy = "SET NULL";
                break;
            default:
                return "";
        }
        return " on delete " + policy;
    }

    /**
     * Without an identifier limit the name is FK_ plus table plus processed attribute, for example
     * FK_SALES_ORDER_CUSTOMER for SALES_ORDER and CUSTOMER_ID. With a limit, getShortName builds
     * the name with an FK prefix and the result is registered as an existing constraint.
     */
    protected String foreignKeyConstraintName(String tableName, String attrName, boolean checkDbDuplicateName) {
        int identifierMaxLength = getIdentifierMaxLength();
        if (identifierMaxLength > 0) {
            attrName = processedAttrName(attrName);
            String shortName = getShortName("FK", tableName, null,
                    new LinkedHashSet<>(Collections.singletonList(attrName)), checkDbDuplicateName);
            addExistingConstraint(shortName);
            return shortName;
        }

        String result = "FK_" + tableName + "_";

        result += processedAttrName(attrName);

        return result;
    }

    /**
     * A target entity set on the attribute takes precedence over the attribute's declared type
     * when choosing the referenced table.
     */
    protected String getAttributeTable(Attribute attr) {
        if (attr instanceof EntityAttribute && StringUtils.isNotBlank(((EntityAttribute) attr).getTargetEntityFqn())) {
            return getTableName(((EntityAttribute) attr).getTargetEntityFqn());
        }
        return getTableName(attr.getType().getFqn());
    }

    /**
     * An entity without its own table uses the nearest ancestor's table. An unknown entity, or a
     * chain with no table at all, stops generation with an IllegalStateException.
     */
    private String getTableName(String fqn) {
        Entity entity = project.getEntity(fqn);
        if (entity == null) {
            throw new IllegalStateException("Cannot find entity " + fqn);
        }
        String tableName = entity.getTable();
        Entity parent = entity.getParent();
        while (Strings.isNullOrEmpty(tableName) && parent != null) {
            tableName = parent.getTable();
            parent = parent.getParent();
        }
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalStateException("Cannot find table for entity: " + entity.getFqn());
        }
        return tableName;
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, Datatype type, boolean notNull) {
        return String.format("alter table %s add column %s %s %s ^", tableName, columnName,
                getMappedType(type.getClassName()), notNull ? "not null " : "");
    }

    @Override
    public String generateAddColumn(Entity entity, EntityAttribute attribute) {
        Preconditions.checkNotNullArgument(entity, "entity is null");
        Preconditions.checkNotNullArgument(attribute, "attribute is null");

        String columnName = entity.getColumnName(attribute);
        Preconditions.checkNotNullArgument(columnName, entity + "." + attribute + " column is null");
        return generateAddColumn(entity, attribute,
                processDbColumnForAddScript(columnName));
    }

    protected String processDbColumnForAddScript(String columnName) {
        return DbIdentifierHelper.columnToUpperCase(columnName);
    }

    /**
     * Returns null for a class with no SQL mapping and logs the class at debug level.
     */
    protected String getMappedType(String classname) {
        String mapped = getJavaTypes().get(classname);
        if (mapped == null) {
            log.debug("Cannot map to sql type: " + classname);
        }
        return mapped;
    }

    /**
     * The abstract methods below supply the dialect-specific SQL that the shared logic above and
     * below combines into scripts.
     */
    protected abstract String generateAlterColumnMandatory(String tableName, String columnName, String value, boolean notNull);

    protected abstract String getParams(Entity entity, EntityAttribute attribute, boolean includeNotNull);

    protected abstract GeneratedScript generateDropTable(DatabaseMetaData metaData, String schema, String tableName);

    protected abstract String generateAddColumn(Entity entity, EntityAttribute attribute, String columnName);

    protected abstract String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String sqlType, @Nullable String columnName);

    protected abstract String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String sqlType, @Nullable String columnName);

    protected abstract String generateAlterColumnType(Entity entity, EntityAttribute attribute, String sqlType, @Nullable String columnName);

    protected abstract String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, @Nullable String columnName);

    protected abstract String getLongIdentityType();

    protected abstract String getIntegerIdentityType();

    /**
     * Appends the BigDecimal precision and scale to params. When both are unset (-1), "(19, 2)" is
     * used with a warning. A precision of 0 appends nothing, so the dialect's default applies. A
     * scale of 0 gives only the precision, for example "(10)". Precision 10 with scale 4 gives
     * "(10, 4)".
     */
    public void processBigDecimalParams(EntityAttribute attribute, StringBuilder params) {
        if (attribute.getType() == Datatypes.BasicDatatype.BigDecimal) {
            if (attribute.getPrecision() == -1 && attribute.getScale() == -1) {
                String defaultBigDecimalParams = "(19, 2)";
                log.warn("Decimal precision and scale haven't been set. Use default values " + defaultBigDecimalParams);
                params.append(defaultBigDecimalParams);
            } else if (attribute.getPrecision() != 0) {
                if (attribute.getScale() != 0) {
                    params.append(String.format("(%d, %d)", attribute.getPrecision(), attribute.getScale()));
                } else {
                    params.append(String.format("(%d)", attribute.getPrecision()));
                }
            }
        }
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        if (attribute.getType() instanceof CustomDatatype) {
            String sqlType = ((CustomDatatype) attribute.getType()).getSqlType();
            if (StringUtils.isNotBlank(sqlType)) {
                return sqlType;
            }
        }

        //association attribute doesn't have column definition
        if (!attribute.isClass() && !attribute.isId()) {
            if (attribute.getTemporalType() != null) {
                return getTemporalTypes().get(attribute.getTemporalType().toString());
            }

            if (attribute.isEnum()) {
                Enum enumeration = (Enum) attribute.getType();
                if (enumeration.getType() == Enum.Type.String) {
                    return getMappedType(Datatypes.BasicDatatype.String.getClassName());
                } else if (enumeration.getType() == Enum.Type.Integer) {
                    return getMappedType(Datatypes.BasicDatatype.Integer.getClassName());
                } else {
                    throw new IllegalStateException("Unknown enum type: " + enumeration.getType());
                }
            }

            return null;
        } else {
            if (attribute.isId()) {
                IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);
                if (idType == IdTypeHelper.IdType.LONG_IDENTITY) {
                    return getLongIdentityType();
                } else if (idType == IdTypeHelper.IdType.INTEGER_IDENTITY) {
                    return getIntegerIdentityType();
                }
            }
            return getPrimaryKeyDefinitionType(attribute);
        }
    }

    /**
     * Produces the dialect statement that makes a column nullable or not null. For a mandatory
     * attribute, an update that fills existing nulls is put before it. Associations and unique
     * attributes get that update as a commented-out line with a <default_value> placeholder, plus
     * a warning notification, since one value cannot fill those columns. Otherwise the attribute's
     * default, if any, is used, for example the first value of an enum.
     */
    protected String generateAlterColumnMandatory(Entity entity, EntityAttribute attribute, @Nullable String columnName) {
        String aColumnName = getColumnName(attribute, columnName);
        String alterColumnMandatory = generateAlterColumnMandatoryStatement(entity, attribute, aColumnName);
        if (attribute.isMandatory()) {
            if (StringUtils.isNotBlank(alterColumnMandatory)) {
                alterColumnMandatory = "\n" + alterColumnMandatory;
            }
            String tableName = entity.getTable();
            String defaultValue = getDefaultValue(attribute);
            if (attribute.isClass() || attribute.isUnique()) {
                eventEngine.post(new NotificationEvent("WARNING",
                        messages.format(
                                "AbstractDdlGenerator.alterMandatoryWarning",
                                entity.getName(),
                                attribute.getName(),
                                tableName,
                                aColumnName
                        )));
                alterColumnMandatory = "-- " + generateUpdateScript(tableName, aColumnName, "<default_value>", true) + alterColumnMandatory;
            } else if (defaultValue != null) {
                alterColumnMandatory = generateUpdateScript(tableName, aColumnName, defaultValue, true) + alterColumnMandatory;
            }
        }
        return alterColumnMandatory;
    }

    /**
     * Changes addScript only for mandatory attributes. Associations and unique attributes get
     * three commented lines put in front of the existing add statement: the add without "not
     * null", an update with a placeholder and no null filter, and the not-null alteration. Because
     * each insert goes to position 0, they are inserted in reverse order. A warning notification
     * names the column and table. Other attributes get the fill-and-constrain statements appended.
     */
    public void processScriptAddingMandatoryColumn(StringBuilder addScript, Entity entity, EntityAttribute attribute, String columnName) {
        if (!attribute.isMandatory())
            return;

        if (attribute.isClass() || attribute.isUnique()) {
            String addNotMandatory = addScript.toString().replace("not null ", "");
            addScript.insert(0, "-- " + generateAlterColumnMandatoryStatement(entity, attribute, columnName) + "\n");
            addScript.insert(0, "-- " + generateUpdateScript(entity.getTable(), columnName, "<default_value>", false) + "\n");
            addScript.insert(0, "-- " + addNotMandatory + "^\n");
            eventEngine.post(new NotificationEvent("WARNING",
                    messages.format(
                            "AbstractDdlGenerator.addMandatoryWarning",
                            attribute.getDdlManipulationColumn(),
                            entity.getTable()
                    )));
        } else {
            // The add statement already ends with its own terminator; the fill and constrain
            // statements follow on new lines.
            addScript.append("\n").append(generateAlterColumnMandatory(entity, attribute, columnName));
        }
    }

    @Override
    public String generateUpdateScript(String tableName, String columnName,
                                       String value, boolean isNull) {
        Preconditions.checkNotNullArgument(tableName, "Table not found");
        Preconditions.checkNotNullArgument(columnName, "column is null");

        String script = String.format("update %1$s set %2$s = %3$s", tableName,
                columnName.toUpperCase(), value);

        if (isNull) {
            script += " where " + columnName.toUpperCase() + " is null";
        }
        script += " ^";
        return script;
    }

    @Override
    public String generateUpdateStatement(String tableName, Map<String, String> columnValueMap,
                                          @Nullable String where) {
        StringBuilder sb = new StringBuilder("update ").append(tableName).append(" set");
        int paramsSize = columnValueMap.size();
        int i = 0;
        for (Map.Entry<String, String> entry : columnValueMap.entrySet()) {
            sb.append(" ").append(entry.getKey()).append(" = ").append(entry.getValue());
            if (i < paramsSize - 1) {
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
     * An explicit name is just upper-cased. Otherwise a composite-key association uses its
     * concatenated join columns and other attributes use their DDL column; a missing column is
     * rejected with the attribute named.
     */
    public String getColumnName(EntityAttribute attribute, @Nullable String columnName) {
        if (columnName != null) {
            return columnName.toUpperCase();
        }

        columnName = attribute.isCompKeyType() ? attribute.getConcatJoinColumns() : attribute.getDdlManipulationColumn();
        Preconditions.checkNotNullArgument(columnName, attribute.getName() + " column is null");
        return DbIdentifierHelper.columnToUpperCase(columnName);
    }

    @Nullable
    protected String getDefaultValue(EntityAttribute attribute) {
        Datatype type = attribute.getType();

        if (type == null || attribute.isClass()) {
            return null;
        }

        if (type instanceof Enum) {
            Enum anEnum = (Enum) type;
            if (anEnum.getValues().isEmpty()) {
                return null;
            }

            Enum.Value firstValue = anEnum.getValues().get(0);
            return anEnum.getType() == Enum.Type.String ? "'" + firstValue.getValue() + "'" : firstValue.getValue();
        }

        if (type instanceof Datatypes.BasicDatatype) {
            return getDefaultValue(type.getLabel());
        }

        return null;
    }

    @Override
    @Nullable
    public Datatypes.BasicDatatype getJavaType(String sqlType, int columnSize, int decimalDigits, boolean checkUuidType) {
        Collection<String> sqlTypeSynonyms = getSqlTypeSynonyms(sqlType);

        for (String currSqlType : sqlTypeSynonyms) {
            Datatypes.BasicDatatype javaType = getJavaTypeWithoutSynonyms(currSqlType);
            if (javaType != null) {
                return javaType;
            }
        }
        return null;
    }

    @Nullable
    private Datatypes.BasicDatatype getJavaTypeWithoutSynonyms(String sqlType) {
        if (getTemporalTypes().values().contains(sqlType)) {
            return Datatypes.BasicDatatype.Date;
        }

        for (Map.Entry<String, String> entryJavaType : getJavaTypes().entrySet()) {
            if (Objects.equals(entryJavaType.getValue(), sqlType)) {
                String javaClassName = entryJavaType.getKey();
                if (Datatypes.CharDatatype.VALUE.getClassName().equals(javaClassName)) {
                    return Datatypes.BasicDatatype.String;
                }

                Datatypes.BasicDatatype byClassname = Datatypes.BasicDatatype.getByClassname(javaClassName);
                return byClassname != null ? byClassname: Datatypes.BasicDatatype.getByLabel(javaClassName);
            }
        }
        return null;
    }

    @Override
    public String getDropConstraintStatement(String fkTableName, String constraintName) {
        return String.format("alter table %s drop constraint %s ^\n", fkTableName, constraintName.toUpperCase());
    }

    /** appends a drop statement if the FK column is mapped by a project entity or by a join table */
    private void generateDropFKConstraint(StringBuilder sb, String constraintName,String fkTableName, String fkColumnName) {
        boolean dropConstraint = false;
        // Every entity mapped to the table is checked, compared without case, against all of its
        // attributes, including inherited ones.
        for (Entity entity : project.getEntitiesOf(project.getMainDataStore())) {
            if (StringUtils.equalsIgnoreCase(fkTableName, entity.getTable())) {
                for (EntityAttribute attribute : entity.getAllAttributes()) {
                    if (StringUtils.equalsIgnoreCase(fkColumnName, attribute.getDdlManipulationColumn())) {
                        dropConstraint = true;
                        break;
                    }
                }
            }
        }
        if (!dropConstraint) {
            // Only when no entity maps the column are join tables checked, matching either the
            // join column or the inverse join column.
            for (Map.Entry<String, JoinTableAttribute> entry : getJoinTables().entrySet()) {
                String joinTable = entry.getKey();
                String joinColumn = entry.getValue().getAttribute().getJoinTable().getJoinColumn().getName();
                String inverseJoinColumn = entry.getValue().getAttribute().getJoinTable().getInverseJoinColumn().getName();
                if (fkTableName.equalsIgnoreCase(joinTable) &&
                        (fkColumnName.equalsIgnoreCase(joinColumn) || fkColumnName.equalsIgnoreCase(inverseJoinColumn))) {
                    dropConstraint = true;
                    break;
                }
            }
        }
        if (dropConstraint) {
            sb.append(getDropConstraintStatement(fkTableName, constraintName.toUpperCase()));
        }
    }

    /**
     * Reads the foreign keys in other tables that point at this table, with no catalog filter.
     * ConstraintInfo keeps Object identity equality, so the set keeps every metadata row,
     * including rows of a multi-column key.
     */
    protected Collection<ConstraintInfo> getDropTableConstraintNames(DatabaseMetaData metaData,
                                                                String schema, String tableName) throws SQLException {
        Set<ConstraintInfo> constraintNames = new LinkedHashSet<>();
        try (ResultSet exportedKeys = metaData.getExportedKeys(null, schema,
                DbManager.convertDbIdentifierCase(project, tableName))) {
            while (exportedKeys.next()) {
                ConstraintInfo constraintInfo = new ConstraintInfo();
                constraintInfo.constraintName = exportedKeys.getString("FK_NAME");
                constraintInfo.fkTableName = exportedKeys.getString("FKTABLE_NAME");
                constraintInfo.fkColumnName = exportedKeys.getString("FKCOLUMN_NAME");
                constraintNames.add(constraintInfo);
            }
        }
        return constraintNames;
    }

    /**
     * Drops every foreign key that points at the table, or, when checkExistsColumn is set, only
     * those whose column is still mapped by an entity or a join table. It returns null when there
     * is nothing to drop, and wraps metadata failures in an unchecked exception.
     */
    protected ConstraintScript generateDropReferencingFKConstraints(DatabaseMetaData metaData, String schema, String tableName, boolean checkExistsColumn) {
        StringBuilder sb = new StringBuilder();
        try {
            Collection<ConstraintInfo> constraintNames = getDropTableConstraintNames(metaData, schema, tableName);
            constraintNames.forEach(info -> {
                if (checkExistsColumn) {
                    generateDropFKConstraint(sb, info.constraintName, info.fkTableName, info.fkColumnName);
                }  else {
                    sb.append(getDropConstraintStatement(info.fkTableName, info.constraintName.toUpperCase()));
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException("SQL exception", e);
        }
        if (sb.length() > 0) {
            return new ConstraintScript(ScriptAction.DROP, sb.toString());
        }
        return null;
    }

    /**
     * Holds one exported-key row: the constraint name and the referencing table and column.
     */
    public static class ConstraintInfo {

        public String constraintName;

        public String fkTableName;

        public String fkColumnName;
    }

    /**
     * Adds a column to tableEntity's table for each attribute of the embedded entity that is not
     * in added, recursing into nested embeddables and putting a newline between statements. The
     * added collection is only read here; callers must record what they have already added.
     */
    public String getAddColumnsForEmbeddedAttrStatements(Entity tableEntity, EntityAttribute attribute,
                                                         Collection<EntityAttribute> added) {
        StringBuilder addScript = new StringBuilder();
        Entity related = entityDesignHelper.getEmbeddedEntity(attribute);
        for (EntityAttribute relatedAttr : related.getAttributes()) {
            if (added.contains(relatedAttr)) {
                continue;
            }
            if (addScript.length() != 0) {
                addScript.append('\n');
            }
            if (!relatedAttr.isEmbedded()) {
                addScript.append(generateAddColumn(tableEntity, relatedAttr));
            } else {
                addScript.append(getAddColumnsForEmbeddedAttrStatements(tableEntity, relatedAttr, added));
            }
        }

        return addScript.toString();
    }

    @Nullable
    protected AlterColumnInfo generateAlterColumn(Entity entity, EntityAttribute attribute,
                                                  ResultSet dbColumn, @Nullable String columnName,
                                                  boolean isDiscriminator, boolean isCompKeyAttr) throws SQLException {
        StringBuilder code = new StringBuilder();

        String oldSqlType = dbColumn.getString("TYPE_NAME").toLowerCase();
        // A column with an explicit definition whose database type is outside the standard
        // mappings is left alone.
        if (StringUtils.isNotBlank(attribute.getColumnDefinition())
                && !getJavaTypes().values().contains(oldSqlType)) {
            //if a type of the db column is not standard, don't check changing of the column
            return null;
        }

        int columnSizeInt = dbColumn.getInt("COLUMN_SIZE");
        int decimalDigits = dbColumn.getInt("DECIMAL_DIGITS");
        // Only "NO" counts as not null, so the JDBC values "YES" and the empty "unknown" both read
        // as nullable.
        Boolean mandatory = dbColumn.getString("IS_NULLABLE").equals("NO") ? Boolean.TRUE : Boolean.FALSE;

        String newSqlType = getMappedType(entity, attribute);
        boolean typeChanged = false;
        // Type comparison is skipped when the new type has no known synonyms, and an explicit
        // column definition is compared in place of the mapped type.
        if (!getSqlTypeSynonyms(newSqlType).isEmpty()) {
            typeChanged = typeChanged(attribute, oldSqlType, StringUtils.isNotBlank(attribute.getColumnDefinition()) ?
                    attribute.getColumnDefinition() : newSqlType, columnSizeInt);
        }
        // After a type change, the length is checked against the new type, because the old type's
        // limits no longer apply.
        boolean lengthChanged = lengthChanged(entity, attribute, columnSizeInt, typeChanged ? newSqlType : oldSqlType, isDiscriminator);
        boolean mandatoryChanged;
        if (isCompKeyAttr) {
            // A composite-key column compares nullability with the association that owns the join
            // column; no such association means no change.
            EntityAttribute associationCompKeyAttr = getAssociationAttrByJoinColumnName(entity, columnName);
            //when join columns have been changed from not mandatory to mandatory then OWR have already been regenerated
            mandatoryChanged = associationCompKeyAttr != null && mandatory != associationCompKeyAttr.isMandatory();
        } else {
            // An id column must be not null, so its expected nullability is true even when the
            // attribute is not marked mandatory. Columns inside an embedded composite id are
            // excluded.
            mandatoryChanged = mandatory != (attribute.isMandatory() || attribute.isId()) && !isPartCompPk(entity, attribute);
        }

        boolean precisionChanged = precisionChanged(attribute, columnSizeInt, oldSqlType);
        boolean scaleChanged = scaleChanged(entity, attribute, decimalDigits, oldSqlType);

        boolean convertibleType = isConvertibleType(oldSqlType, newSqlType);
        boolean needDeleteColumn = false;
        if (columnName == null) {
            columnName = attribute.getDdlManipulationColumn();
        }
        //add column and copy data into modifyingColumn temp
        if (typeChanged && !convertibleType) {

            // A column listed as unmapped, or one whose name starts with the protected prefix
            // setting, is kept even after a new column replaces it.
            if (canDeleteColumn(entity, columnName)) {
                needDeleteColumn = true;
            }
            code.append(generateAddColumn(entity, attribute, columnName)).append('\n');
        } else {
            Datatype attrType = attribute.getType();
            // Only one of these changes is emitted: a String length change takes precedence over
            // precision and scale, which take precedence over a plain type change. String and
            // BigDecimal type changes never reach the plain type alteration.
            if (attrType.equals(Datatypes.BasicDatatype.String) && lengthChanged) {
                code.append(generateAlterColumnTypeWithLength(entity, attribute, newSqlType, columnName)).append('\n');
            } else if (precisionChanged || scaleChanged) {
                if (attribute.getPrecision() != 0) {
                    code.append(generateAlterColumnDecimal(entity, attribute, newSqlType, columnName)).append('\n');
                } else {
                    code.append(generateAlterColumnType(entity, attribute, newSqlType, columnName)).append('\n');
                }
            } else if (typeChanged && !attrType.equals(Datatypes.BasicDatatype.String) &&
                    !attrType.equals(Datatypes.BasicDatatype.BigDecimal)) {
                code.append(generateAlterColumnType(entity, attribute, newSqlType, columnName)).append('\n');
            }

            if (mandatoryChanged) {
                EntityAttribute targetMandatoryAttr = attribute;
                if (isCompKeyAttr) {
                    // Setting unique on a copy makes generateAlterColumnMandatory emit the
                    // commented-out fill with a placeholder and a warning, and the attribute
                    // itself is left unchanged.
                    targetMandatoryAttr = new EntityAttribute().copyFrom(attribute);
                    //to null check not id column, if id column - then skip null check
                    targetMandatoryAttr.setUnique(true);
                }
                code.append(generateAlterColumnMandatory(entity, targetMandatoryAttr, columnName)).append('\n');
            }
        }
        String codeStr = code.toString();
        return StringUtils.isBlank(codeStr) ? null : new AlterColumnInfo(codeStr, needDeleteColumn);
    }

    /**
     * True when the id is an embeddable composite and this attribute is one of its fields.
     */
    private boolean isPartCompPk(Entity entity, EntityAttribute attribute) {
        EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);

        if ((idAttr != null) && idAttr.getType() instanceof Entity && ((Entity) idAttr.getType()).isEmbeddable()) {
            Entity compPkEntity = (Entity) idAttr.getType();
            return compPkEntity.getAttributes().contains(attribute);
        }
        return false;
    }

    @Nullable
    protected EntityAttribute getAssociationAttrByJoinColumnName(Entity entity, String joinColumnName) {
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (!attribute.isCompKeyType()) {
                continue;
            }

            for (String columnName : attribute.getJoinColumns().keySet()) {
                if (StringUtils.equalsIgnoreCase(joinColumnName, columnName)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    protected abstract boolean isConvertibleType(String oldSqlType, String newSqlType);

    /**
     * Only BigDecimal attributes are compared. A different scale counts as a change, except that
     * an old scale of -84 or less counts only when the new scale is 0.
     */
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int oldScale, String oldSqlType) {

        return attribute.getType() == Datatypes.BasicDatatype.BigDecimal &&
                oldScale != attribute.getScale() &&
                (oldScale > -84 || attribute.getScale() == 0);
    }

    /**
     * A blank name is never deletable. A column declared unmapped on the entity is kept. When the
     * doNotDeleteColumnsStartedWith setting is set, names starting with it, compared with case,
     * are kept too; for example a setting of LEGACY_ protects LEGACY_CODE but not legacy_code.
     */
    protected boolean canDeleteColumn(@Nullable Entity entity, String columnName) {
        if (StringUtils.isBlank(columnName)) {
            return false;
        }
        if (entity != null) {
            for (String unmappedColumn : entity.getUnmappedColumns(false)) {
                if (EntityAttribute.compareColumn(unmappedColumn, columnName)) {
                    return false;
                }
            }
        }

        String doNotDeleteColumnsStartedWithValue = project.getSettingsValue("doNotDeleteColumnsStartedWith");

        return StringUtils.isBlank(doNotDeleteColumnsStartedWithValue) ||
                    !columnName.startsWith(doNotDeleteColumnsStartedWithValue);
    }

    protected abstract boolean precisionChanged(EntityAttribute attribute, int columnSize, String oldSqlType);

    public abstract boolean typeChanged(EntityAttribute attribute, String oldSqlType,
                                        String newSqlType, int columnSize);

    /**
     * Only String attributes are compared. A database size of 0 reads as no length, and an
     * attribute without a length is compared with the maximum varchar length. Without an explicit
     * length only growth counts, so a 255-wide column against the base maximum is a change. With
     * an explicit length any difference counts, so length 100 against 255 is a change too.
     */
    protected boolean lengthChanged(Entity entity, EntityAttribute attribute, int columnSizeInt, String sqlType, boolean isDiscriminator) {
        if (attribute.getType() == Datatypes.BasicDatatype.String) {
            String oldLength = columnSizeInt == 0 ? "" : String.valueOf(columnSizeInt);

            Integer length = getColumnLength(entity, attribute);
            String newLength;

            if (length != null) {
                if (isDiscriminator && columnSizeInt == 3 && length == 31) {
                    //don't generate alter column if new default discriminator column length = 31 and existed discriminator column length = 3
                    return false;
                }
                newLength = length.toString();
            } else {
                newLength = getMaxVarcharLength(sqlType).toString();
            }

            if (Objects.equals(Strings.nullToEmpty(oldLength), Strings.nullToEmpty(newLength))) {
                return false;
            }

            long longOld = Long.parseLong(StringUtils.defaultIfEmpty(oldLength, "0"));
            long longNew = Long.parseLong(StringUtils.defaultIfEmpty(newLength, "0"));

            if (Strings.isNullOrEmpty(attribute.getLength())) {
                return longNew > longOld;
            } else {
                return longNew != longOld;
            }
        } else {
            return false;
        }
    }

    @Override
    public Integer getMaxVarcharLength(String sqlType) {
        return MAX_VARCHAR_LENGTH;
    }

    @Override
    public String generateDropPrimaryKey(String tableName, String pkName) {
        return getDropConstraintStatement(tableName, pkName);
    }

    /**
     * A numeric length is parsed directly. Any other length is treated as the name of a static
     * constant, looked up in the entity's source or, when it has none, its parent's; for example a
     * constant holding "50" gives 50. A constant that is not a number throws
     * IllegalStateException, and an unresolved name gives null.
     */
    public Integer getColumnLength(Entity entity, EntityAttribute attribute) {
        if (!Strings.isNullOrEmpty(attribute.getLength())) {
            try {
                return Integer.parseInt(attribute.getLength());
            } catch (NumberFormatException e) {
                Entity entityToSearch = null;
                if (StringUtils.isNotBlank(entity.getSource())) {
                    entityToSearch = entity;
                } else if (entity.getParent() != null && StringUtils.isNotBlank(entity.getParent().getSource())) {
                    //if discriminator attribute then take parent
                    entityToSearch = entity.getParent();
                }

                if (entityToSearch != null) {
                    Map<String, String> statics = entityDesignHelper.getAllStaticVars(entityToSearch);
                    if (statics.containsKey(attribute.getLength())) {
                        try {
                            return Integer.parseInt(statics.get(attribute.getLength()));
                        } catch (NumberFormatException parseException) {
                            throw new IllegalStateException("Cannot parse attribute length: " + attribute.getLength());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True for columns of plain datatypes or enums, for to-one associations, and for embedded
     * attributes.
     */
    protected boolean isPersistent(EntityAttribute attribute) {
        return isPersistencePrimitive(attribute) || isPersistenceClass(attribute) || attribute.isEmbedded();
    }

    /**
     * Converts lower camel case to upper underscore, for example salesOrder gives SALES_ORDER and
     * Order gives ORDER.
     */
    protected String toUnderscore(String str) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, str);
    }

    /**
     * A to-one association counts when it has a column or, for a composite key, concatenated join
     * columns; to-many associations never count.
     */
    protected boolean isPersistenceClass(EntityAttribute attribute) {
        return (StringUtils.isNotBlank(attribute.getColumn()) ||
                (attribute.isCompKeyType() && StringUtils.isNotBlank(attribute.getConcatJoinColumns())))
                && attribute.isClass() && !attribute.getCardinality().isMany();
    }

    private boolean isPersistencePrimitive(EntityAttribute attribute) {
        return !Strings.isNullOrEmpty(attribute.getColumn()) && (attribute.isDatatype() || attribute.isEnum());
    }

    /**
     * Gives the text inside the parentheses for a decimal type. An unset precision becomes 19 and
     * an unset scale becomes 2, each with a warning, and a scale of 0 leaves only the precision;
     * for example precision 10 with an unset scale gives "10, 2".
     */
    public String getDecimalParams(Entity entity, EntityAttribute attribute) {
        int precision = attribute.getPrecision();
        int scale = attribute.getScale();
        if (precision == -1) {
            log.warn(String.format("Decimal precision for attribute %s of the entity %s hasn't been set. Use default value %d", attribute, entity, 19));
            precision = 19;
        }

        if (scale == -1) {
            log.warn(String.format("Decimal scale for attribute %s of the entity %s hasn't been set. Use default value %d", attribute, entity, 2));
            scale = 2;
        }
        return scale != 0 ? precision + ", " + scale : String.valueOf(precision);
    }

    /**
     * Returns the names of unique and non-unique indexes that contain the column, compared without
     * case. A non-unique index with the same name as a unique one replaces it in the map; a null
     * column matches nothing.
     */
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) throws SQLException {
        Map<String, List<String>> indexes = new HashMap<>(getIndexesFromDb(tableName, metaData, schema, true)); //unique constraint
        indexes.putAll(getIndexesFromDb(tableName, metaData, schema, false)); //index
        Set<String> result = new LinkedHashSet<>();
        indexes.forEach((indexName, names) -> {
            if (names.stream().anyMatch(s -> s.equalsIgnoreCase(columnName))) {
                result.add(indexName);
            }
        });
        return result;
    }

    /**
     * Returns the names of foreign keys on this table whose column matches exactly after trimming
     * and converting both names to the database's identifier case.
     */
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData metaData, String schema, String tableName, @Nullable String columnName) throws SQLException {
        List<String> result = new ArrayList<>();
        try (ResultSet rs = metaData.getImportedKeys(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(project, tableName))) {
            while (rs.next()) {
                String fkColumnName = StringUtils.trimToEmpty(rs.getString("FKCOLUMN_NAME"));
                String fkTableName = StringUtils.trimToEmpty(rs.getString("FKTABLE_NAME"));
                if (fkColumnName.equals(DbManager.convertDbIdentifierCase(project, columnName))
                        && fkTableName.equals(DbManager.convertDbIdentifierCase(project, tableName))) {
                    String fkName = rs.getString("FK_NAME");
                    result.add(fkName);
                }
            }
        }
        return result;
    }

    /**
     * The first column that matches the name decides; a missing column reads as nullable.
     */
    protected boolean isColumnMandatory(DatabaseMetaData metaData, String schema, String table, String columnName) throws SQLException {
        try (ResultSet dbColumn = metaData.getColumns(null, schema,
                DbManager.convertDbIdentifierCase(project, table), "%")) {
            while (dbColumn.next()) {
                String dbColumnName = dbColumn.getString("COLUMN_NAME");
                if (EntityAttribute.compareColumn(columnName, dbColumnName)) {
                    return dbColumn.getString("IS_NULLABLE").equals("NO");
                }
            }
            return false;
        }
    }

    protected boolean columnExists(DatabaseMetaData metaData,
                                   String schema, String table, String columnName) throws SQLException {
        try (ResultSet dbColumn = metaData.getColumns(null, schema,
                DbManager.convertDbIdentifierCase(project, table), "%")) {
            while (dbColumn.next()) {
                String dbColumnName = dbColumn.getString("COLUMN_NAME");
                if (EntityAttribute.compareColumn(columnName, dbColumnName)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected boolean tableExists(DatabaseMetaData metaData, String schema, String table) throws SQLException {
        return tableExists(metaData, project.getMainDbProperties(), schema, table);
    }

    /**
     * Column names in metadata order, with blank names left out.
     */
    protected Collection<String> getAllColumnNames(DatabaseMetaData metaData, String schema, String tableName) throws SQLException {
        Set<String> columns = new LinkedHashSet<>();
        try (ResultSet dbColumn = metaData.getColumns(null, schema,
                DbManager.convertDbIdentifierCase(project, tableName), "%")) {
            while (dbColumn.next()) {
                String columnName = dbColumn.getString("COLUMN_NAME");
                if (StringUtils.isNotBlank(columnName)) {
                    columns.add(columnName);
                }
            }
        }
        return columns;
    }

    /**
     * Reads the third result column, the table name, and lists only type TABLE, so views are not
     * included.
     */
    protected Collection<String> getAllTableNames(DatabaseMetaData metaData, String schema) throws SQLException {
        Set<String> names = new LinkedHashSet<>();
        try (ResultSet tablesRs = metaData.getTables(null, schema, "%", new String[]{"TABLE"})) {
            while (tablesRs.next()) {
                String tableName = tablesRs.getString(3);
                names.add(tableName);
            }
        }
        return names;
    }

    /**
     * Opens a separate connection and uses the project's default schema, so the name is checked
     * against the live database rather than the model.
     */
    protected String createUniqueUnusedColumnName(String tableName, String prefix) throws SQLException {
        try (Connection conn = dbManager.getConnection()) {
            DatabaseMetaData metaData = conn.getMetaData();
            String schema = DbManager.getDefaultSchema(project);
            return createUniqueUnusedName(prefix, getAllColumnNames(metaData, schema, tableName));
        }
    }

    protected String createUniqueUnusedTableName(String prefix) throws SQLException {
        try (Connection conn = dbManager.getConnection()) {
            DatabaseMetaData metaData = conn.getMetaData();
            String schema = DbManager.getDefaultSchema(project);
            return createUniqueUnusedName(prefix, getAllTableNames(metaData, schema));
        }
    }

    /**
     * Tries prefix__UNUSED, then prefix__UNUSED1, 2 and so on, compared without case. For example,
     * if city__unused exists and prefix is CITY, the result is CITY__UNUSED1.
     */
    private String createUniqueUnusedName(String prefix, Collection<String> existsObjects) {
        String unusedName = prefix + UNUSED_POSTFIX;
        int idx = 1;

        List<String> lowerList = convertToLowerList(existsObjects);
        while (lowerList.contains(unusedName.toLowerCase())) {
            unusedName = prefix + UNUSED_POSTFIX + idx++;
        }

        return unusedName;
    }

    /**
     * A bare suffix such as "__UNUSED" leaves an empty name before it and so does not count.
     */
    protected boolean isUnusedName(String name) {
        return StringUtils.isNotBlank( getOriginalNameForUnusedCase(name) );
    }

    /**
     * Returns the trimmed name with its unused suffix cut off, for example "CITY__UNUSED3" gives
     * CITY; blank names and names without the suffix give null.
     */
    @Nullable
    public static String getOriginalNameForUnusedCase(String name) {
        if (StringUtils.isBlank(name))
            return null;
        String trimmedName = name.trim();

        Matcher matcher = UNUSED_NAME_PATTERN.matcher(trimmedName);
        if (matcher.find()) {
            int startGroup = matcher.start(0);
            return trimmedName.substring(0, startGroup);
        }
        return null;
    }

    /**
     * The name is case-converted with the given database properties, and any matching row of type
     * TABLE counts.
     */
    protected boolean tableExists(DatabaseMetaData metaData, DbProperties dbProperties, String schema, String table) throws SQLException {
        try (ResultSet tables = metaData.getTables(null, schema,
                DbManager.convertDbIdentifierCase(dbProperties, table), new String[]{"TABLE"})) {
            return tables.next();
        }
    }

    protected boolean functionExist(DatabaseMetaData metaData, DbProperties dbProperties, String schema, String functionName) throws SQLException {
        try (ResultSet rs = metaData.getFunctions(null, schema,
                DbManager.convertDbIdentifierCase(dbProperties, functionName))) {
            return rs.next();
        }
    }

    @Override
    public String getSequenceName(String entityName) {
        if (StringUtils.isBlank(entityName)) {
            throw new IllegalArgumentException("entityName is blank");
        }
        return "seq_id_" + entityName.replace("$", "_");
    }

    /**
     * SQL NULL reads as 0 through getLong, so an empty table gives 0, and the last row read
     * decides.
     */
    protected long getMaxIdValue(DatabaseMetaData metaData, String idColumnName, String tableName) throws SQLException {
        long lastIdValue = 0L;
        try (Statement statement = metaData.getConnection().createStatement();
             ResultSet rs = statement.executeQuery(String.format("select max(%s) from %s", idColumnName, tableName))) {
            while (rs.next()) {
                lastIdValue = rs.getLong(1);
            }
        }
        return lastIdValue;
    }

    @Override
    public String generateSequenceForIdColumn(Entity entity, DatabaseMetaData metaData, String schema, long numberIdCacheSize) throws SQLException {
        String tableName = entity.getTable();
        Preconditions.checkNotNullArgument(tableName, "Table not found for " + entity.getFqn());

        Entity parent = entity.getParent();
        Preconditions.checkNotNullArgument(parent, "Parent is null");

        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);

        if (idType == IdTypeHelper.IdType.INTEGER || idType == IdTypeHelper.IdType.LONG) {
            EntityAttribute idAttr = EntityDesignHelper.getIdAttribute(entity);
            String idColumnName = entity.getColumnName(idAttr);

            long maxIdValue = getMaxIdValue(metaData, idColumnName, tableName);
            long startValue = 1L;
            if (maxIdValue > 0) {
                if (maxIdValue % numberIdCacheSize == 0) {
                    startValue = maxIdValue + 1;
                } else {
                    startValue = maxIdValue + (numberIdCacheSize - (maxIdValue % numberIdCacheSize));
                }
            }

            String sequenceName = getSequenceName(entity.getName());
            return generateSequence(sequenceName, startValue, numberIdCacheSize);
        }

        throw new IllegalStateException("Incorrect id type(" + idType +") for generation sequence");
    }

    @Nullable
    protected String getImportedKeyName(DatabaseMetaData metaData, String schema, String tableName, String fkColumnName) {
        try (ResultSet rs = metaData.getImportedKeys(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(project, tableName))) {
            while (rs.next()) {
                if (StringUtils.trimToEmpty(rs.getString("FKCOLUMN_NAME"))
                        .equals(DbManager.convertDbIdentifierCase(project, fkColumnName))) {
                    return rs.getString("FK_NAME");
                }
            }
        } catch (SQLException e) {
            // do nothing
        }

        return null;
    }

    @Nullable
    protected EntityAttribute.DeletePolicy getImportedKeyDeletePolicy(DatabaseMetaData metaData, String schema, String tableName, String fkColumnName) {
        try (ResultSet rs = metaData.getImportedKeys(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(project, tableName))) {
            while (rs.next()) {
                if (StringUtils.trimToEmpty(rs.getString("FKCOLUMN_NAME"))
                        .equals(DbManager.convertDbIdentifierCase(project, fkColumnName))) {
                    int deleteRule = rs.getInt("DELETE_RULE");
                    if (deleteRule == DatabaseMetaData.importedKeyCascade) {
                        return EntityAttribute.DeletePolicy.CASCADE;
                    } else if (deleteRule == DatabaseMetaData.importedKeySetNull) {
                        return EntityAttribute.DeletePolicy.UNLINK;
                    }
                    return null;
                }
            }
        } catch (SQLException e) {
            // do nothing
        }

        return null;
    }

    /**
     * True when a foreign key on the table uses the attribute's column and references the
     * attribute's target table and key column, all compared without case; metadata failures are
     * logged and read as false.
     */
    protected boolean isForeignKey(DatabaseMetaData metaData, String schema, String tableName,
                                   EntityAttribute attribute, @Nullable String columnName) {
        try (ResultSet rs = metaData.getImportedKeys(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(project, tableName))) {
            while (rs.next()) {
                String fkColumnName = StringUtils.trimToEmpty(rs.getString("FKCOLUMN_NAME"));
                String pkTableName = StringUtils.trimToEmpty(rs.getString("PKTABLE_NAME"));
                String pkColumnName = StringUtils.trimToEmpty(rs.getString("PKCOLUMN_NAME"));

                String attrTable = getAttributeTable(attribute);
                String referencedPrimaryKeyColumn = getPrimaryKeyColumn((Entity) attribute.getType());
                String attrName = getColumnName(attribute, columnName);

                if (StringUtils.equalsIgnoreCase(pkTableName, attrTable) &&
                        StringUtils.equalsIgnoreCase(pkColumnName, referencedPrimaryKeyColumn) &&
                        StringUtils.equalsIgnoreCase(fkColumnName, attrName)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            log.error("Exception when try get imported keys", e);
            return false;
        }

        return false;
    }

    @Override
    @Nullable
    public EntityAttribute.TemporalType getTemporalType(String sqlType) {
        EntityAttribute.TemporalType temporalType = findTemporalTypeByColumnType(sqlType);
        if (temporalType != null)
            return temporalType;

        for (String sqlTypeSynonym : getSqlTypeSynonyms(sqlType)) {
            temporalType = findTemporalTypeByColumnType(sqlTypeSynonym);
            if (temporalType != null)
                return temporalType;
        }

        return null;
    }

    @Nullable
    public EntityAttribute.TemporalType findTemporalTypeByColumnType(String sqlType) {
        for (Map.Entry<String, String> entry : getTemporalTypes().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(sqlType))
                return EntityAttribute.TemporalType.findById(entry.getKey());
        }
        return null;
    }

    @Override
    public Map<String, JoinTableAttribute> getJoinTables() {
        return getJoinTables(project.getEntitiesOf(project.getMainDataStore()));
    }

    /**
     * Keys join tables by lower-cased name, so two attributes naming the same table produce one
     * entry, and the later attribute wins. Only many-to-many attributes with a join table
     * annotation count.
     */
    public Map<String, JoinTableAttribute> getJoinTables(Collection<? extends Entity> entities) {
        Map<String, JoinTableAttribute> map = new HashMap<>();
        for (Entity e : entities) {
            for (EntityAttribute attribute : e.getAttributes()) {
                if (attribute.getJoinTable() != JoinTable.NULL_ANNOTATION && attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY) {
                    map.put(attribute.getJoinTable().getName().toLowerCase(), new JoinTableAttribute(e, attribute));
                }
            }
        }
        return map;
    }

    /**
     * Builds a name from the prefix with underscores removed, the table's namespace, the rest of
     * the table name, the suffix and the column parts. Names at or over the limit are shortened by
     * turning parts after the prefix and namespace into acronyms, one part at a time. For example,
     * with limit 30, FK, SALES_CUSTOMER_ORDER and DELIVERY_ADDRESS give 40 characters. Four-letter
     * acronyms then give FK_SALES_CUSTORDE_DELIADDR, which is 26. The result is cut to the limit,
     * and only shortened names go through makeUnique.
     */
    protected String getShortName(String prefix, String tableName, String suffix, LinkedHashSet<String> attrName,
                                  boolean checkDbDuplicateName) {
        List<String> nameElems = new ArrayList<>();
        int idxNamespace = -1;

        if (StringUtils.isNotBlank(prefix)) {
            nameElems.add(prefix.replace("_", ""));
        }
        if (StringUtils.isNotBlank(tableName)) {
            // The namespace is whatever comes before the first underscore, so a table name without
            // an underscore has no namespace part.
            idxNamespace = tableName.indexOf("_");
            if (idxNamespace != -1) {
                String namespace = tableName.substring(0, idxNamespace);
                nameElems.add(namespace);
                tableName = tableName.replace(namespace + "_", "");
            }
            nameElems.add(tableName);
        }
        if (StringUtils.isNotBlank(suffix)) {
            nameElems.add(suffix);
        }
        if (!attrName.isEmpty()) {
            nameElems.addAll(attrName);
        }

        int identifierMaxLength = getIdentifierMaxLength();
        // A name exactly at the limit counts as too long and is shortened.
        boolean isSuitableLength = shortNameLength(nameElems) < identifierMaxLength;
        int acronymIdx = !Strings.isNullOrEmpty(prefix) ? 1 : 0;
        if (idxNamespace != -1) {
            acronymIdx++;  //move in order not to change namespace and prefix
        }
        int acronymLength = 1;
        if (!isSuitableLength) {
            acronymLength = getAcronymLength(nameElems, acronymIdx);
        }
        boolean wasCircumcised = false;
        while (!isSuitableLength && acronymIdx < nameElems.size()) {
            nameElems.set(acronymIdx, getAcronym(nameElems.get(acronymIdx), acronymLength));
            isSuitableLength = shortNameLength(nameElems) < identifierMaxLength;
            acronymIdx += 1;
            wasCircumcised = true;
        }

        StringBuilder sb = new StringBuilder(
                Joiner.on("_").skipNulls().join(nameElems)
        );
        // Hard cut for names that acronyms could not bring under the limit.
        if (sb.length() >= identifierMaxLength) {
            sb.delete(identifierMaxLength, sb.length());
        }
        if (wasCircumcised) {
            makeUnique(sb, checkDbDuplicateName);
        }
        return sb.toString();
    }

    /**
     * Appends 1, 2 and so on until constraintExists reports the name as free, cutting the base so
     * the counter still fits. For example, a taken 30-character name with limit 30 becomes its
     * first 29 characters plus 1. With the base constraintExists, which always returns false, the
     * name is unchanged.
     */
    private void makeUnique(StringBuilder sb, boolean checkDbDuplicateName) {
        Integer i = 0;
        String constraintName = sb.toString();
        while (constraintExists(constraintName, checkDbDuplicateName)) {
            i++;
            int identifierMaxLength = getIdentifierMaxLength();
            int suffixLength = i.toString().length();
            if (sb.length() + suffixLength > identifierMaxLength) {
                constraintName = sb.substring(0, identifierMaxLength - suffixLength) + i;
            } else {
                constraintName = sb.toString() + i;
            }
        }

        sb.replace(0, sb.length(), constraintName);
    }

    /**
     * Total length with one underscore between parts; an empty list gives -1.
     */
    private int shortNameLength(List<String> name) {
        int length = 0;
        for (String elem : name) {
            length += elem.length() + 1;
        }
        return length - 1;
    }

    /**
     * Finds the largest number of letters per word that keeps the fixed parts, the acronyms and
     * the separators under the limit. In the getShortName example, 9 fixed characters, 4 words and
     * 1 separator allow 4 letters, since 5 letters would reach 30. When one letter per word
     * already reaches the limit, the result is 0.
     */
    private int getAcronymLength(List<String> names, int acronymIdx) {
        if (names.size() <= acronymIdx) {
            return 1;
        }

        int lengthUnchangeable = 0;
        for (int i = 0; i < acronymIdx; i++) {
            lengthUnchangeable += names.get(i).length();
            lengthUnchangeable++;
        }

        int wordsCount = 0;
        for (int i = acronymIdx; i < names.size(); i++) {
            String currName = names.get(i);
            if (StringUtils.isNotBlank(currName)) {
                wordsCount += currName.split("_").length;
            }
        }

        int acronymLength = 1;
        int separatorCount = names.size() - acronymIdx - 1;
        while (lengthUnchangeable + wordsCount * acronymLength + separatorCount < getIdentifierMaxLength()) {
            acronymLength++;
        }

        return acronymLength - 1;
    }

    /**
     * -1 means no limit, which turns off shortening and registration in every name generator;
     * dialects with a limit return it here.
     */
    protected int getIdentifierMaxLength() {
        return -1;
    }

    /**
     * Only consulted by makeUnique for shortened names; the base class reports no name as taken.
     */
    protected boolean constraintExists(String constraintName, boolean checkDbDuplicateName) {
        return false;
    }

    /**
     * Holds a column name with its database type text, as built by createColumnInfo.
     */
    public static class ColumnInfo {

        public String columnName;

        public String typeAndParams;
    }

    /**
     * Lower-cases the type and adds its size, and decimal digits when not zero, unless the size is
     * 0 or the type takes no parameters. For example, varchar with size 255 gives "varchar(255)"
     * and numeric with 19 and 2 gives "numeric(19, 2)". Metadata failures are wrapped in an
     * unchecked exception.
     */
    protected ColumnInfo createColumnInfo(String columnName, ResultSet dbColumn) {
        ColumnInfo info = new ColumnInfo();
        info.columnName = columnName;
        try {
            String type = dbColumn.getString("TYPE_NAME").toLowerCase();
            info.typeAndParams = type;
            int columnsSize = dbColumn.getInt("COLUMN_SIZE");
            if (columnsSize > 0 && !getNoParameterTypes().contains(type)) {
                int decimalDigits = dbColumn.getInt("DECIMAL_DIGITS");
                info.typeAndParams += "(" + columnsSize;
                if (decimalDigits != 0) {
                    info.typeAndParams += ", " + decimalDigits;
                }
                info.typeAndParams += ")";
            }
        } catch (SQLException e) {
            throw new RuntimeException("Exception when get column info", e);
        }
        return info;
    }

    /**
     * Blank names and names that already contain a double quote or backtick are returned
     * unchanged. Names that need no quoting and are not reserved words are upper-cased. All others
     * are wrapped in double quotes with their case kept, so a reserved word such as order becomes
     * "order".
     */
    public String wrapColumnInQuotesIfNeeded(String column) {
        if (StringUtils.isBlank(column)
                || StringUtils.contains(column, "\"")
                || StringUtils.contains(column, "`")
        ) {
            return column;
        } else if (!DbIdentifierHelper.identifierNeedsQuotes(project.getMainDbProperties().getType(), column)
                && !getDbDialect().isReservedKeyword(column)) {
            return column.toUpperCase();
        }
        return getWrapQuote(false) + column + getWrapQuote(false);
    }

    @Override
    public String wrapTableInQuotesIfNeeded(String tableName) {
        if (StringUtils.isBlank(tableName) || StringUtils.contains(tableName, "\"") || StringUtils.contains(tableName, "`")) {
            return tableName;
        }
        if (DbIdentifierHelper.identifierNeedsQuotes(project.getMainDbProperties().getType(), tableName) ||
                getDbDialect().isReservedKeyword(tableName)) {
            return getWrapQuote(false) + tableName + getWrapQuote(false);
        }
        return tableName;
    }

    /**
     * The escaped form, a backslash and a quote, is for writing the identifier inside a Java
     * string literal.
     */
    public String getWrapQuote(boolean inJavaString) {
        return inJavaString ? "\\\"" : "\"";
    }

    /**
     * Result of generateAlterColumn: the statements to run, and whether the old column may be
     * deleted after a non-convertible type change.
     */
    public static class AlterColumnInfo {
        public final String code;
        public final boolean needDeleteColumn;

        public AlterColumnInfo(String code, boolean needDeleteColumn) {
            this.code = code;
            this.needDeleteColumn = needDeleteColumn;
        }
    }

    /**
     * Comes from the project settings rather than the dialect.
     */
    public String getDefaultEnumColumnLength() {
        return SettingsHelper.getDefaultColumnLengthOfEnums(project);
    }
}
