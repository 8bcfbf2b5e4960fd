/*
 * Turns the entity model of the project's main data store into DDL text and leaves type names,
 * column options and alter statements to subclasses. Output is built in a StringBuilder as
 * per-table sections framed by "-- begin TABLE" and "-- end TABLE" lines. Writing a section for a
 * table that already has one replaces that section's body. Statements end with a caret that
 * unescapeCaret later turns into a semicolon. Both model-only script builders handle entity tables
 * first, then many-to-many join tables, then inheritance roots whose table is shared by table-less
 * subclasses. generateUpdateScripts opens one JDBC connection and hands its DatabaseMetaData, with
 * this generator, to a DatabaseChangeReader; the metadata-reading helpers further down take that
 * metadata as a parameter.
 */
package com.telsaria.studio.backend.ddl;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.db.EntityHelper;
import com.telsaria.studio.backend.db.IdType;
import com.telsaria.studio.backend.db.IdTypeResolver;
import com.telsaria.studio.backend.db.types.CustomDbType;
import com.telsaria.studio.backend.platform.PlatformFeatures;
import com.telsaria.studio.backend.settings.SettingsStorage;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.events.Notice;
import com.telsaria.studio.common.model.AttributeKind;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.EntityAttribute2;
import com.telsaria.studio.common.model.EnumDatatype;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.NameValuePair;
import com.telsaria.studio.common.model.NamedAttributes;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.TypeInfo;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.module.DataStoreEntity;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.common.model.jpa.JpaDefaults;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the dialect pieces through the abstract methods: column types and options,
 * identity id types, alter scripts, datatype comparison and superclass lookup. The hooks
 * onScriptEnd, isDeleteTsIndexSkipped, getMaxIdentifierLength and isNameInUse have neutral
 * defaults here.
 */
public abstract class AbstractDdlGenerator implements DbTypeMapper{
    /**
     * Instance logger registered under the base class name, so subclass messages also appear under
     * AbstractDdlGenerator.
     */
    protected Logger log = LoggerFactory.getLogger(AbstractDdlGenerator.class);

    /**
     * Section markers are formatted with the upper-cased table name, e.g. "-- begin SHOP_ORDER";
     * findTableBlock searches for exactly this text, so it has to match what indexOfBlockMarker
     * looks for.
     */
    protected static final String BEGIN_BLOCK_FORMAT = "-- begin %s";
    protected static final String END_BLOCK_FORMAT = "-- end %s";
    protected static final String ID_COLUMN = "id";
    /**
     * Prefix of every generated plain and unique index name; isObsoleteIndex uses it together with
     * the namespace to pick database indexes that may be dropped.
     */
    protected static final String INDEX_PREFIX = "IDX_";
    /**
     * Default string column length returned by getDefaultLength; with Integer.MAX_VALUE a String
     * attribute without a declared length compares as longer than any shorter database column in
     * isLengthChanged.
     */
    protected static final Integer MAX_LENGTH = Integer.MAX_VALUE;

    /**
     * Day-precision pattern for script names; getScriptName switches to a minute-precision pattern
     * when the project enables it.
     */
    public static final DateFormat SCRIPT_NAME_DATE_FORMAT = new SimpleDateFormat("yyMMdd");

    /**
     * Project model that entity, join-table and setting lookups go through; most entity scans here
     * use the entities of its main data store.
     */
    protected Project metadata;
    /**
     * Source of the JDBC connection used by generateUpdateScripts; that method closes the
     * connection before returning.
     */
    protected DbMetadataHelper connectionProvider;
    /**
     * Resolves embedded columns, embeddables and source constants; static EntityHelper methods
     * cover the other entity lookups.
     */
    protected EntityHelper entityHelper;
    protected JavaSourceEditor dbDialect;
    protected ProjectPaths typeMapping;
    protected SettingsStorage scriptStore;
    /**
     * Receives WARNING notices when a mandatory column cannot be filled with a generated default.
     */
    protected ProjectEventBus warningCollector;
    /**
     * Formats those warning texts from message keys.
     */
    protected LocalizationManager messages;

    /**
     * Stores the collaborators as given; no argument is checked here, so a null surfaces only when
     * a method that uses it runs.
     */
    protected AbstractDdlGenerator(Project metadata,
                                   DbMetadataHelper connectionProvider,
                                   EntityHelper entityHelper,
                                   JavaSourceEditor dbDialect,
                                   ProjectPaths typeMapping,
                                   SettingsStorage scriptStore,
                                   ProjectEventBus warningCollector,
                                   LocalizationManager messages) {

        this.metadata = metadata;
        this.connectionProvider = connectionProvider;
        this.entityHelper = entityHelper;
        this.dbDialect = dbDialect;
        this.typeMapping = typeMapping;
        this.scriptStore = scriptStore;
        this.warningCollector = warningCollector;
        this.messages = messages;
    }

    // simple mechanism for escaping ^ character
    protected String unescapeCaret(String script) {
        return script.replaceAll("([^\\^])\\^([^\\^]|\\z)", "$1;$2")
                .replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2");
    }

    /**
     * Collapses each run of consecutive newlines to one newline, except that one blank line
     * directly in front of a "-- begin" marker is kept, and drops one leading newline; null or
     * empty input comes back unchanged. For "a\n\n\nb" the hit at index 1 loses a newline twice,
     * giving "a\nb", while "x\n\n\n-- begin T" ends as "x\n\n-- begin T".
     */
    protected String removeBlankLines(String str) {
        if (Strings.isNullOrEmpty(str)) {
            return str;
        }
        // remove blank lines, except the ones right before a '-- begin %s' marker
        StringBuilder builder = new StringBuilder(str);
        int index = builder.indexOf("\n\n");
        // Formatting with an empty name leaves "-- begin " with its trailing space, which matches
        // the start of any table's begin marker.
        String beginBlockPattern = String.format(BEGIN_BLOCK_FORMAT, "");
        while (index != -1) {
            // a blank line right before the start of a block is kept
            if (index == builder.indexOf(beginBlockPattern, index) - 2) {
                // The kept blank line is passed over by searching again one character further on.
                index = builder.indexOf("\n\n", index + 1);
            }
            else {
                // Removing one newline of the pair and searching again from the same index lets
                // longer runs shrink one character per pass.
                builder.deleteCharAt(index);
                index = builder.indexOf("\n\n", index);
            }
        }
        // Tested on the input text: if it began with a newline, the collapsed text still begins
        // with one, and one is removed here.
        if (str.startsWith("\n", 0)) {
            builder.deleteCharAt(0);
        }
        builder.trimToSize();
        return builder.toString();
    }

    /**
     * Blank lines are removed before carets are converted, so the regexes in unescapeCaret see the
     * collapsed text.
     */
    protected String cleanScript(String str) {
        return unescapeCaret(removeBlankLines(str));
    }

    /**
     * Builds the full create script from the model alone. The result still holds caret terminators
     * because only blank lines are cleaned at the end.
     */
    @Override
    public String generateCreateScript() {
        StringBuilder builder = new StringBuilder();

        // Only persistent, non-embeddable entities with a table that EntityHelper allows DDL for
        // get a create-table section here.
        for (com.telsaria.studio.common.model.Entity entity : metadata.getEntities(metadata.getMainDataStore())) {
            if (entity.isPersistentEntity() && !entity.isEmbeddable() && !Strings.isNullOrEmpty(entity.getTable()) &&
                    EntityHelper.shouldGenerateDdl(metadata, entity)) {
                // CreateTableBuilder renders the table statement with this generator as its type
                // mapper.
                String entityDdl = getEntityDdl(entity);
                appendTableBlock(builder, entity.getTable(), entityDdl);
            }
        }

        // getManyToManyAttributes holds one entry per lower-cased join table name, so a join table
        // declared on both sides of a relation is handled once.
        for (EntityAttribute2 entityAttribute2 : getManyToManyAttributes().values()) {
            com.telsaria.studio.common.model.Entity entity = entityAttribute2.getEntity();
            com.telsaria.studio.common.model.EntityAttribute attribute = entityAttribute2.getAttribute();
            String joinTableName = attribute.getJoinTable().getName();

            TypeInfo attributeType = attribute.getType();
            // Both flags require the attribute's type to be an entity and both ends to carry the
            // flag; a datatype-typed attribute yields false for both.
            boolean imported = entity.isImported() && attributeType instanceof com.telsaria.studio.common.model.Entity && ((com.telsaria.studio.common.model.Entity) attributeType).isImported();
            boolean generated = entity.isGenerateDdl() && attributeType instanceof com.telsaria.studio.common.model.Entity && ((com.telsaria.studio.common.model.Entity) attributeType).isGenerateDdl();

            // EntityHelper decides from the join table name and the two flags; a skipped join
            // table gets no section at all.
            if (!EntityHelper.shouldGenerateJoinTable(metadata, joinTableName, imported, generated)) {
                continue;
            }

            String joinTableScript = getJoinTableScript(entity, attribute);
            appendTableBlock(builder, joinTableName, joinTableScript);
        }

        // Adds sub-entity columns in a block of their own for a root whose table is not created
        // above; a root created above already lists its single-table children's columns.
        appendEntityScripts(metadata, builder, true);

        // Only blank lines are removed; carets are left for cleanScript.
        return removeBlankLines(builder.toString());
    }

    /**
     * For each entity that has no table of its own but inherits one from an ancestor, writes into
     * the ancestor's section either the added columns of its single-table descendants
     * (columnDefinitions true) or their foreign keys and indexes (false).
     */
    private void appendEntityScripts(Project project,
                                     StringBuilder builder, boolean columnDefinitions) {
        Set<com.telsaria.studio.common.model.Entity> processed = new HashSet<>();
        for (com.telsaria.studio.common.model.Entity entity : project.getEntities(project.getMainDataStore())) {
            // findTableParent returns null for entities with their own table, so only table-less
            // subclasses lead to a root here.
            com.telsaria.studio.common.model.Entity root = findTableParent(entity);
            if (root != null && !processed.contains(entity)) {
                // A root's create-table statement is kept: it lists the columns of its single-table
                // children itself. A root met before already has its add-column block.
                if (columnDefinitions && hasTableBlock(builder, root.getTable())) {
                    continue;
                }
                // Descendants are gathered through every single-table level below the root, not
                // only direct children.
                List<com.telsaria.studio.common.model.Entity> allEntities = collectSubEntities(root, true);

                String columnScript = columnDefinitions ?
                        buildColumnDefinitions(root, allEntities) :
                        buildEntityDdl(root, allEntities, false);

                // When the root already has a section, appendTableBlock replaces its body, so in
                // update mode this foreign-key script supersedes what the first loop of
                // generateUpdateScript wrote for the root.
                appendTableBlock(builder, root.getTable(), columnScript);

                processed.add(root);
            }
        }
    }

    /**
     * Builds the primary key constraint for the entity's id column through getPrimaryKeyScripts
     * and returns only its constraint part.
     */
    @Override
    public String getIdColumnScript(com.telsaria.studio.common.model.Entity entity, boolean quoted) {
        String columnScript;

        com.telsaria.studio.common.model.EntityAttribute idAttribute = EntityHelper.getIdAttribute(entity);
        // Checks.checkState stops with the entity's FQN when no id attribute exists.
        Checks.checkState(idAttribute, "Id attribute not found. Entity: " + entity.getFqn());

        String idColumnDefinition = entity.getColumnName(idAttribute);

        // The column name comes from entity.getColumnName for the id attribute and is passed as a
        // one-element list.
        columnScript = getPrimaryKeyScripts(entity.getTable(), Collections.singletonList(idColumnDefinition)).getConstraintScript();

        return columnScript;
    }

    /**
     * Builds an update script from the model alone, without reading the database: per-entity
     * foreign keys and indexes, join-table foreign keys, then foreign keys and indexes for roots
     * shared by table-less subclasses.
     */
    @Override
    public String generateUpdateScript() {
        StringBuilder builder = new StringBuilder();

        for (com.telsaria.studio.common.model.Entity entity : metadata.getEntities(metadata.getMainDataStore())) {
            // Mapped superclasses, embeddables and table-less entities get no section of their
            // own; table-less subclasses are covered later through their root.
            if (entity.isMappedSuperclass() || entity.isEmbeddable() || Strings.isNullOrEmpty(entity.getTable())) {
                continue;
            }

            // includeCycleFk is false here; the result is empty when EntityHelper excludes the
            // entity, and empty text adds no section.
            String entityScript = getEntityCreateScript(entity, false);
            if (!entityScript.isEmpty()) {
                appendTableBlock(builder, entity.getTable(), entityScript);
            }
        }

        for (EntityAttribute2 entityAttribute2 : getManyToManyAttributes().values()) {
            com.telsaria.studio.common.model.Entity entity = entityAttribute2.getEntity();
            com.telsaria.studio.common.model.EntityAttribute attribute = entityAttribute2.getAttribute();
            String joinTableName = attribute.getJoinTable().getName();

            // dropExisting is false; null comes back when the join table is excluded, and then
            // nothing is appended.
            String foreignKeys = getJoinTableForeignKeys(entity, attribute, false);
            if (!Strings.isNullOrEmpty(foreignKeys)) {
                appendTableBlock(builder, joinTableName, foreignKeys);
            }
        }
        // columnDefinitions false selects buildEntityDdl, so roots receive constraint and index
        // statements rather than add-column statements.
        appendEntityScripts(metadata, builder, false);

        // onScriptEnd runs after every section is written and before blank lines are removed.
        onScriptEnd();

        return removeBlankLines(builder.toString());
    }

    /**
     * Concatenates, one per line, the entity's foreign key statements, its unique index statements
     * and the plain indexes on its many-to-one references, in that order; returns "" when
     * EntityHelper excludes the entity.
     */
    protected String getEntityCreateScript(com.telsaria.studio.common.model.Entity entity, boolean includeCycleFk) {
        if (!EntityHelper.shouldGenerateDdl(metadata, entity)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // includeCycleFk is passed through as the naming flag of each foreign key.
        List<DdlStatement> statements = getEntityStatements(entity, includeCycleFk);

        for (DdlStatement statement : statements) {
            sb.append(statement.getScript()).append('\n');
        }

        // Unique indexes come from the model only, because getIndexStatements runs
        // collectIndexChanges without database metadata.
        List<DdlStatement> indexes = getIndexStatements(entity);
        for (DdlStatement statement : indexes) {
            sb.append(statement.getScript()).append('\n');
        }

        // Reference index scripts arrive already terminated with "^".
        Collection<String> references = getReferenceIndexScripts(entity);
        for (String reference : references) {
            sb.append(reference).append('\n');
        }

        return sb.toString();
    }

    /**
     * With ignoreDatabase true and no metadata, collectIndexChanges yields only CREATE statements
     * for the expected unique indexes and never a DROP.
     */
    @Override
    public List<DdlStatement> getIndexStatements(com.telsaria.studio.common.model.Entity entity) {
        List<DdlStatement> result = new ArrayList<>();
        collectIndexChanges(entity, null, null, result, true);
        return result;
    }

    /**
     * Delegates the create-table rendering to CreateTableBuilder, passing this generator for type
     * and column lookups.
     */
    @Override
    public String getEntityDdl(com.telsaria.studio.common.model.Entity entity) {
        CreateTableBuilder builder = new CreateTableBuilder(entity, this);
        return builder.generateScript();
    }

    /**
     * Returns the nearest ancestor with a non-blank table when the entity itself has none, and
     * only when that ancestor is a DataStoreEntity; otherwise null. For C without a table under B
     * without a table under A with table SHOP_A, the loop steps from B to A and returns A if A is
     * a DataStoreEntity.
     */
    @Nullable
    protected com.telsaria.studio.common.model.Entity findTableParent(com.telsaria.studio.common.model.Entity entity) {
        if (entity.getParent() != null && Strings.isNullOrEmpty(entity.getTable())) {
            com.telsaria.studio.common.model.Entity parent = entity.getParent();
            // The walk ends at the first ancestor with a table, or past the top of the hierarchy,
            // which gives null.
            while (parent != null && StringUtils.isBlank(parent.getTable())) {
                parent = parent.getParent();
            }

            return parent instanceof DataStoreEntity ? parent : null;
        }
        return null;
    }

    /**
     * Lists main data store entities that descend from root through single-table inheritance, each
     * child followed by its own descendants, depth first. Direct children are matched by parent
     * FQN; when root is a DataStoreEntity, any subclass of it qualifies.
     */
    protected List<com.telsaria.studio.common.model.Entity> collectSubEntities(com.telsaria.studio.common.model.Entity root, boolean recursive) {
        List<com.telsaria.studio.common.model.Entity> subEntities = new ArrayList<>();
        for (com.telsaria.studio.common.model.Entity e : metadata.getEntities(metadata.getMainDataStore())) {
            // A candidate must declare SINGLE_TABLE itself or, when recursive, at least resolve to
            // SINGLE_TABLE through EntityHelper.
            if (e.getInheritanceType() != InheritanceType.SINGLE_TABLE
                    && (!recursive || EntityHelper.resolveInheritanceType(e) != InheritanceType.SINGLE_TABLE)) {
                continue;
            }

            // Both tests require a parent, so top-level entities are never collected.
            if (e.getParent() != null && (Objects.equals(root.getFqn(), e.getParent().getFqn()) ||
                    root instanceof DataStoreEntity && e.isSubclassOf(root))) {
                // Mapped superclasses count only when EntityHelper treats them as persistent.
                if (e.isMappedSuperclass() && !EntityHelper.isPersistentMappedSuperclass(e, metadata)) {
                    continue;
                }
                // A child already in the list is not added again and its subtree is not collected
                // again through this branch.
                if (!subEntities.contains(e)) {
                    subEntities.add(e);
                    // The recursive call always passes true, whatever the caller asked for.
                    subEntities.addAll(collectSubEntities(e, true));
                }
            }
        }
        return subEntities;
    }

    /**
     * Produces an add-column statement for each persistent, non-embedded mapped column of the
     * listed entities, one definition per flattened embedded column, and, when needed, the
     * discriminator column plus an update that fills it; lines are joined with newlines.
     */
    protected String buildColumnDefinitions(com.telsaria.studio.common.model.Entity root,
                                            List<com.telsaria.studio.common.model.Entity> allEntities) {
        StringBuilder builder = new StringBuilder();

        List<com.telsaria.studio.common.model.Entity> persistentEntities = new ArrayList<>();
        for (com.telsaria.studio.common.model.Entity e : allEntities) {
            // Entities missing from the main data store's entity list contribute nothing and are
            // not counted as persistent below.
            if (!metadata.getEntities(metadata.getMainDataStore()).contains(e)) {
                continue;
            }
            persistentEntities.add(e);
            for (com.telsaria.studio.common.model.EntityAttribute a : e.getAttributes()) {
                // Embedded attributes are skipped here because their columns come from
                // getEmbeddedColumns below under their flattened names.
                if (Strings.isNullOrEmpty(a.getColumn()) || a.isEmbedded() || !isPersistentColumn(a)) {
                    continue;
                }
                builder.append(getAddColumnScript(root, a)).append("\n");
            }

            // Keys serve as column names and values as the member attributes they come from.
            Map<String, com.telsaria.studio.common.model.EntityAttribute> embeddedAttributes = entityHelper.getEmbeddedColumns(e);
            for (Map.Entry<String, com.telsaria.studio.common.model.EntityAttribute> mapEntry : embeddedAttributes.entrySet()) {
                builder.append(getNamedColumnDefinition(root, mapEntry.getValue(), mapEntry.getKey())).append("\n");
            }
        }

        // The discriminator is added only when the platform supports it, at least one listed
        // entity is persistent and EntityHelper says the root needs one.
        if (PlatformFeatures.isDiscriminatorSupported(metadata.getBaseProjectsGroup()) &&
                !persistentEntities.isEmpty() && EntityHelper.needsDiscriminatorColumn(root, metadata)) {
            com.telsaria.studio.common.model.EntityAttribute discriminator = buildDiscriminatorAttribute(root);
            // The column is added under the attribute's column name, which is DTYPE unless a
            // discriminator column name is configured.
            builder.append(getNamedColumnDefinition(root, discriminator, discriminator.getColumn())).append("\n");

            // Set discriminator value for the rows where it is null
            if (!persistentEntities.isEmpty()) {
                // An entity that replaces its parent has higher priority
                com.telsaria.studio.common.model.Entity childEntity = findReplacingParent(persistentEntities);
                String value;
                // For a root named Customer with table SHOP_CUSTOMER, no discriminator value and
                // no replacing child, the value is 'Customer' and the script reads "update
                // SHOP_CUSTOMER set DTYPE = 'Customer' where DTYPE is null ^".
                if (childEntity != null) {
                    value = StringUtils.isNotBlank(childEntity.getDiscriminator()) ?
                            childEntity.getDiscriminator() : childEntity.getName();
                } else {
                    value = StringUtils.isNotBlank(root.getDiscriminator()) ? root.getDiscriminator() : root.getName();
                }

                // Only rows whose discriminator is null are filled. An entity that replaces its parent
                // supplies the value, otherwise the root does, using the discriminator if set and
                // the entity name if not.
                String script = updateColumnValue(root.getTable(), discriminator.getColumn(), "'" + value + "'", true);
                builder.append(script).append("\n");
            }
        }

        // Drops the newline after the last line, since appendTableBlock adds its own.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * Returns the first entity, in collection order, that replaces its parent, or null when none
     * does.
     */
    @Nullable
    protected com.telsaria.studio.common.model.Entity findReplacingParent(Collection<com.telsaria.studio.common.model.Entity> persistentEntities) {
        return persistentEntities.stream()
                .filter(com.telsaria.studio.common.model.Entity::isReplaceParent)
                .findFirst()
                .orElse(null);
    }

    /**
     * No database initialisation script in this class; subclasses that need one override this.
     */
    @Override
    @Nullable
    public String getDatabaseInitScript(DatabaseMetaData dbMetaData, DatabaseConnection2 connection) {
        return null;
    }

    /**
     * Builds foreign keys and indexes for the root table from the to-one and embedded attributes
     * of each listed entity, then the root's unique indexes; the text has no trailing newline.
     * Constraints are named and placed on the table of the entity argument, not on the listed
     * entity that declares the attribute.
     */
    protected String buildEntityDdl(com.telsaria.studio.common.model.Entity entity,
                                    List<com.telsaria.studio.common.model.Entity> allEntities,
                                    boolean includeCycleRefs) {
        StringBuilder builder = new StringBuilder();
        List<com.telsaria.studio.common.model.Entity> allDataStoreEntities = metadata.getEntities(metadata.getMainDataStore());

        for (com.telsaria.studio.common.model.Entity e : allEntities) {
            if (!allDataStoreEntities.contains(e)) {
                continue;
            }

            for (com.telsaria.studio.common.model.EntityAttribute a : e.getAttributes()) {
                if (!isToOneReference(a) && !a.isEmbedded()) {
                    continue;
                }

                // includeCycleRefs is passed on as the naming flag of the foreign key.
                DdlStatement fkStatement = buildForeignKeyStatement(entity, a, null, includeCycleRefs);
                if (fkStatement != null) {
                    builder.append(fkStatement.getScript())
                            .append("\n");

                    // The index is written only together with its foreign key, and only for
                    // many-to-one or embedded attributes, since getIndexScriptWithTerminator
                    // returns null otherwise.
                    String indexStatement = getIndexScriptWithTerminator(entity, a, (String) null);
                    if (StringUtils.isNotBlank(indexStatement)) {
                        builder.append(indexStatement)
                                .append("\n");
                    }
                }
            }
        }

        // The unique indexes come from the model alone, as collectIndexChanges runs with
        // ignoreDatabase true.
        List<DdlStatement> indexes = new ArrayList<>();
        collectIndexChanges(entity, null, null, indexes, true);

        for (DdlStatement statement : indexes) {
            builder.append(statement.getScript());
            builder.append("\n");
        }

        // Each line above ends with "\n", so this removes only the final newline.
        int separator = builder.lastIndexOf("\n");
        if (separator != -1) {
            builder.replace(separator, builder.length(), "");
        }

        return builder.toString();
    }

    /**
     * Chooses the column other tables reference as the entity's key: for a joined subclass with
     * its own primary key join column, that column; for a single-table entity whose joined parent
     * names one, the parent's; otherwise the entity's own id column name.
     */
    protected String getPrimaryKeyColumn(com.telsaria.studio.common.model.Entity entity) {
        String idAttributeName;
        com.telsaria.studio.common.model.Entity parent = EntityHelper.getJoinedParent(entity);

        // getJoinedParent is consulted first, so entities without a joined parent always fall
        // through to the id column.
        if (parent != null &&
                (EntityHelper.resolveInheritanceType(parent) == InheritanceType.JOINED
                        || EntityHelper.resolveInheritanceType(entity) == InheritanceType.JOINED) &&
                !Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            idAttributeName = entity.getPrimaryKeyJoinColumnName();

        } else if (parent != null &&
                !Strings.isNullOrEmpty(parent.getPrimaryKeyJoinColumnName()) &&
                EntityHelper.resolveInheritanceType(entity) == InheritanceType.SINGLE_TABLE) {
            // Reached when the entity resolves to SINGLE_TABLE under a joined parent that declares
            // a primary key join column name.
            idAttributeName = parent.getPrimaryKeyJoinColumnName();
        } else {
            // The id attribute's column name as resolved by the entity.
            idAttributeName = entity.getColumnName(EntityHelper.getIdAttribute(entity));
        }
        return idAttributeName;
    }

    /**
     * Compares the model with the live database over one connection and returns the reader's
     * scripts in the reader's map order; the connection closes on return or on failure.
     */
    @Override
    public Map<String, String> generateUpdateScripts() {
        Map<String, String> scripts = new LinkedHashMap<>();
        try (Connection connection = connectionProvider.getConnection()) {
            DatabaseMetaData dbMetaData = connection.getMetaData();

            long startTime = System.currentTimeMillis();
            scripts.putAll(readDatabaseChanges(dbMetaData));
            long duration = System.currentTimeMillis() - startTime;
            log.debug("[perf] Generate update scripts took " + duration + " ms");

        } catch (SQLException e) {
            // SQLExceptions from getting, using or closing the connection are rethrown unchecked
            // with this message.
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return scripts;
    }

    /**
     * Overridable; the reader receives this generator together with the metadata, and its scripts
     * are taken after read() completes.
     */
    protected Map<String, String> readDatabaseChanges(DatabaseMetaData metaData) {
        DatabaseChangeReader reader = new DatabaseChangeReader(metaData, this);
        reader.read();

        return reader.getScripts();
    }

    /**
     * Returns the normalized namespace followed by a backslash-escaped underscore and a %
     * wildcard, a search pattern for names that begin with the namespace and an underscore; with a
     * normalized namespace APP the text is APP\_%.
     */
    protected String getNamespaceLikePattern() {
        return DbMetadataHelper.normalizeName(metadata, metadata.getNamespace()) + "\\_%";
    }

    /**
     * Replaces the body of the table's existing section with tableScript, or appends a new section
     * when there is none. With "-- begin T\nX\n-- end T\n" the body range covers "X\n"; a newline
     * is first inserted before "-- end T", so after replacing with "Y" the text reads "-- begin
     * T\nY\n-- end T\n".
     */
    protected void upsertTableBlock(StringBuilder script, String tableName, String tableScript) {
        TableBlock block = findTableBlock(script, tableName);
        if (block == TableBlock.NONE) {
            appendTableBlock(script, tableName, tableScript);
            return;
        }

        // The newline is added only when the character just after the body is not a line break and
        // is not the last character of the text.
        if (block.getContentEnd() + 1 < script.length()) {
            char ch = script.charAt(block.getContentEnd());
            if (ch != '\r' && ch != '\n') {
                script.insert(block.getContentEnd(), '\n');
            }
        }
        // The insertion sits at the range end, so replacing the same range leaves it between the
        // new body and the end marker.
        script.replace(block.getContentStart(), block.getContentEnd(), tableScript);
    }

    /**
     * Appends a new section framed by the markers, or replaces an existing section's body; empty
     * or null content leaves the builder untouched.
     */
    protected void appendTableBlock(StringBuilder builder, String tableName, String content) {
        if (Strings.isNullOrEmpty(content)) {
            return;
        }
        // Upper-casing makes section lookup case-insensitive, so "shop_order" and "SHOP_ORDER"
        // share one section.
        tableName = tableName.toUpperCase();

        TableBlock existingBlock = findTableBlock(builder, tableName);
        // Content is replaced, not merged, so the last writer for a table wins.
        if (existingBlock != TableBlock.NONE) {
            upsertTableBlock(builder, tableName, content);
        } else {
            builder.append(String.format(BEGIN_BLOCK_FORMAT, tableName)).append('\n');
            builder.append(content).append('\n');
            builder.append(String.format(END_BLOCK_FORMAT, tableName)).append('\n');
        }
    }

    /**
     * Deletes from the begin marker to the end of the end marker; the line break after the end
     * marker stays.
     */
    protected void removeTableBlock(StringBuilder script, String tableName) {
        tableName = tableName.toUpperCase();
        TableBlock block = findTableBlock(script, tableName);
        if (block != TableBlock.NONE) {
            script.replace(block.getStart(), block.getEnd(), "");
        }
    }

    /**
     * True when a complete section exists; an unclosed begin marker counts as no section.
     */
    protected boolean hasTableBlock(StringBuilder script, String tableName) {
        tableName = tableName.toUpperCase();
        return findTableBlock(script, tableName) != TableBlock.NONE;
    }

    /**
     * Locates a table's section and returns its outer range, from the begin marker to the end of
     * the end marker, and the body range between them; NONE when the begin marker is absent or no
     * end marker follows it.
     */
    protected TableBlock findTableBlock(StringBuilder script, String tableName) {
        tableName = tableName.toUpperCase();
        String beginBlockStr = String.format(BEGIN_BLOCK_FORMAT, tableName);

        // indexOfBlockMarker requires a delimiter after the name, so looking up T does not stop at
        // "-- begin TX".
        int beginIdx = indexOfBlockMarker(script, beginBlockStr, 0);
        if (beginIdx == -1) {
            return TableBlock.NONE;
        }

        String endBlockStr = String.format(END_BLOCK_FORMAT, tableName);
        // The end marker is searched only from the begin marker onward.
        int endIdx = indexOfBlockMarker(script, endBlockStr, beginIdx);
        if (endIdx == -1) {
            // An unclosed section is logged and treated as absent, so callers append a fresh
            // section for the same table.
            log.warn("Database init script has unclosed table block. Block starts in line: " + beginIdx);
            return TableBlock.NONE;
        }

        // Starts just past the end marker and moves left only while the character before that
        // position is whitespace.
        int blockEndIdx = endIdx + endBlockStr.length();
        int endLn = script.length();
        while (blockEndIdx < endLn && Character.isWhitespace(script.charAt(blockEndIdx - 1))) {
            blockEndIdx--;
        }

        // Skips the begin marker and the one character after it, normally its newline, then any
        // further whitespace, so the body starts at its first visible character.
        int startContentIdx = beginIdx + beginBlockStr.length() + 1;
        while (Character.isSpaceChar(script.charAt(startContentIdx)) ||
                Character.isWhitespace(script.charAt(startContentIdx))) {
            startContentIdx++;
        }

        // Starts at the end marker and moves left over space characters only; since the marker
        // begins with '-', it normally stays put and the body range keeps the newline before the
        // end marker.
        int endContentIdx = blockEndIdx - endBlockStr.length();
        while (Character.isSpaceChar(script.charAt(endContentIdx))) {
            endContentIdx--;
        }

        // Crossed ranges mean the markers are not laid out as begin line, body, end line, and the
        // script is rejected with instructions.
        if (blockEndIdx < beginIdx || startContentIdx > endContentIdx) {
            throw new IllegalArgumentException("Cannot parse DDL script.\n" +
                    "A table block must be of the following form:\n" +
                    "-- begin {TABLE_NAME}\n" +
                    "{CONTENT}\n" +
                    "-- end {TABLE_NAME}\n" +
                    "Please check your 'Init tables' and 'Init constraints' scripts");
        }

        return new TableBlock(beginIdx, blockEndIdx, startContentIdx, endContentIdx);
    }

    /**
     * Finds the marker followed by a newline, then by a space, then by a carriage return, each
     * search running over the whole text from start; failing all three, and only when the text
     * does not end with a newline, a marker at the very end. Blank text gives -1.
     */
    private int indexOfBlockMarker(StringBuilder script, String marker, int start) {
        if (StringUtils.isBlank(script.toString())) {
            return -1;
        }

        // The required delimiter keeps "-- begin ORDER" from matching inside "-- begin
        // ORDER_LINE".
        int idx = script.indexOf(marker + "\n", start);
        if (idx == -1) {
            idx = script.indexOf(marker + " ", start);
        }
        if (idx == -1) {
            idx = script.indexOf(marker + "\r", start);
        }
        // Covers a final marker with nothing after it, such as a last "-- end T" without a
        // newline.
        if (idx == -1 && script.charAt(script.length() - 1) != '\n') {
            Pattern p = Pattern.compile(Pattern.quote(marker) + "$");
            Matcher m = p.matcher(script);
            if (m.find()) {
                idx = m.start();
            }
        }
        return idx;
    }

    /**
     * Uses yyMMddHHmm when the project property scriptNameMinuteFormat parses as true, ignoring
     * case, and yyMMdd otherwise, including when the property is absent.
     */
    public static String getScriptName(Project metadata, Date currentDate) {
        return Boolean.valueOf(metadata.getProperty("scriptNameMinuteFormat", "false")) ?
                new SimpleDateFormat("yyMMddHHmm").format(currentDate) : SCRIPT_NAME_DATE_FORMAT.format(currentDate);
    }

    /**
     * True when the normalized index name appears among either all indexes or the unique ones of
     * the table; a table whose metadata cannot be read counts as having neither.
     */
    protected boolean indexExists(String indexName, String tableName, DatabaseMetaData dbMetaData, String namespace) {
        Map<String, List<String>> indexes = readIndexes(tableName, dbMetaData, namespace, false);
        Map<String, List<String>> uniqueIndexes = readIndexes(tableName, dbMetaData, namespace, true);
        String dbIndexName = DbMetadataHelper.normalizeName(metadata, indexName);
        return indexes != null && indexes.get(dbIndexName) != null
                || uniqueIndexes != null && uniqueIndexes.get(dbIndexName) != null;
    }

    /**
     * Adds the unique index statements needed to match the model. With ignoreDatabase true, each
     * expected index except one made only of DELETE_TS becomes a CREATE. Otherwise each unique
     * database index is matched against the expected ones by its ordered, case-insensitive column
     * list before deciding what to drop and create.
     */
    protected void collectIndexChanges(com.telsaria.studio.common.model.Entity entity,
                                       DatabaseMetaData dbMetaData,
                                       String namespace,
                                       List<DdlStatement> statements,
                                       boolean ignoreDatabase) {
        // Table-less or non-persistent entities get no index statements.
        if (Strings.isNullOrEmpty(entity.getTable()) || !entity.isPersistentEntity()) {
            return;
        }

        // A fresh map comes back on each call, so the removals below do not leak into later calls.
        Map<String, LinkedHashSet<String>> expectedIndexes = getUniqueIndexes(entity);
        if (!ignoreDatabase) {
            Map<String, List<String>> dbIndexes = readIndexes(entity.getTable(), dbMetaData, namespace, true);
            if (dbIndexes != null) {
                for (Map.Entry<String, List<String>> dbIndex : dbIndexes.entrySet()) {
                    String indexName = dbIndex.getKey();
                    LinkedHashSet<String> matchedColumns = null;
                    // Null column names become "" before lower-casing.
                    List<String> dbColumns = toLowerCaseList(dbIndex.getValue());
                    for (Map.Entry<String, LinkedHashSet<String>> expected : expectedIndexes.entrySet()) {
                        // Column order matters: (A, B) does not match (B, A). A match adopts the
                        // expected name, so an index present under another name is still not
                        // created again.
                        if (Objects.equals(dbColumns, toLowerCaseList(expected.getValue()))) {
                            indexName = expected.getKey();
                            matchedColumns = expected.getValue();
                            break;
                        }
                    }

                    // An unmatched obsolete index is dropped, and an expected index of the same
                    // name is still created. If an unmatched index is not obsolete, any expected
                    // index with its name is removed, so a differently defined index under that
                    // name is neither dropped nor recreated.
                    if (matchedColumns == null && isObsoleteIndex(entity, dbIndex, indexName)) {
                        statements.add(new DdlStatement(DdlOperation.DROP, dropIndexScript(entity.getTable(), indexName)));
                    } else {
                        expectedIndexes.remove(indexName);
                    }
                }
            }
        }

        // Remaining entries iterate in HashMap order, so the order of the CREATE statements is not
        // fixed.
        for (Map.Entry<String, LinkedHashSet<String>> index : expectedIndexes.entrySet()) {
            LinkedHashSet<String> columns = index.getValue();
            // an index consisting of DELETE_TS only is not created
            if (columns.size() == 1 && columns.iterator().next().equalsIgnoreCase("DELETE_TS")) {
                continue;
            }
            statements.add(new DdlStatement(DdlOperation.CREATE,
                    createUniqueIndexScript(entity.getTable(), index.getKey(), columns, entity)));
        }
    }

    /**
     * Maps null to "" and lower-cases with the default locale.
     */
    private List<String> toLowerCaseList(Collection<String> values) {
        return values.stream().map(value -> StringUtils.defaultString(value).toLowerCase()).collect(Collectors.toList());
    }

    /**
     * True only when expected columns are given and differ from the database columns in count or,
     * position by position, ignoring case; the database list is first put into a LinkedHashSet,
     * which drops repeated names.
     */
    private boolean isIndexChanged(@Nullable LinkedHashSet<String> expectedColumns, Map.Entry<String, List<String>> dbIndex) {
        return expectedColumns != null && hasDifferentColumns(new LinkedHashSet<>(dbIndex.getValue()), expectedColumns);
    }

    /**
     * Obsolete means the name starts, ignoring case, with IDX_ followed by the namespace and
     * isUnmanagedIndex is false for its columns; for namespace app, IDX_APP_ORDER_UNIQ_CODE passes
     * the name test.
     */
    private boolean isObsoleteIndex(com.telsaria.studio.common.model.Entity entity,
                                    Map.Entry<String, List<String>> dbIndex, String indexName) {
        return indexName.toUpperCase().startsWith(INDEX_PREFIX + metadata.getNamespace().toUpperCase(), 0)
                && !isUnmanagedIndex(dbIndex.getValue(), entity);
    }

    /**
     * Different sizes decide at once; otherwise the sets are compared pairwise in iteration order,
     * ignoring case.
     */
    private boolean hasDifferentColumns(LinkedHashSet<String> first, LinkedHashSet<String> second) {
        if (first.size() != second.size()) {
            return true;
        }
        Iterator<String> firstIterator = first.iterator();
        Iterator<String> secondIterator = second.iterator();
        while (firstIterator.hasNext() && secondIterator.hasNext()) {
            if (!firstIterator.next().equalsIgnoreCase(secondIterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An index counts as managed whenever the entity gets generated DDL; otherwise only if one of
     * its columns matches, ignoring case, a mapped column of some entity in the entity's
     * hierarchy.
     */
    protected boolean isUnmanagedIndex(List<String> columns, com.telsaria.studio.common.model.Entity entity) {
        if (EntityHelper.shouldGenerateDdl(metadata, entity)) {
            return false;
        }
        Iterator<?> iterator = EntityHelper.getEntityHierarchy(metadata, entity).iterator();
        while (iterator.hasNext()) {
            for (com.telsaria.studio.common.model.EntityAttribute attribute :
                    ((com.telsaria.studio.common.model.Entity) iterator.next()).getAttributes()) {
                String column = attribute.getColumn();
                if (!Strings.isNullOrEmpty(column) && containsIgnoreCase(column, columns)) {
                    return false;
                }
            }
        }
        // No column of the index belongs to the hierarchy.
        return true;
    }

    private boolean containsIgnoreCase(String value, Iterable<String> values) {
        for (String item : values) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the expected unique indexes of a table, keyed by index name, from unique attributes
     * of the entity, its single-table descendants and its mapped superclasses, from unique
     * embedded columns, and from declared unique constraints. Later entries with the same name
     * overwrite earlier ones, and a table-less entity gives an empty map.
     */
    protected Map<String, LinkedHashSet<String>> getUniqueIndexes(com.telsaria.studio.common.model.Entity entity) {
        Map<String, LinkedHashSet<String>> indexes = new HashMap<>();
        if (StringUtils.isBlank(entity.getTable())) {
            return indexes;
        }

        List<com.telsaria.studio.common.model.EntityAttribute> attributes = new ArrayList<>();
        // A DataStoreEntity root contributes none of its own attributes, embedded columns or
        // unique constraints; only non-DataStoreEntity descendants add theirs.
        boolean dataStoreEntity = entity instanceof DataStoreEntity;
        if (!dataStoreEntity) {
            attributes.addAll(EntityHelper.collectAttributes(entity));
        }

        List<com.telsaria.studio.common.model.Entity> subEntities = collectSubEntities(entity, true);
        for (com.telsaria.studio.common.model.Entity subEntity : subEntities) {
            if (!(subEntity instanceof DataStoreEntity)) {
                attributes.addAll(subEntity.getAttributes());
            }
        }

        Map<String, com.telsaria.studio.common.model.EntityAttribute> embeddedColumns = new LinkedHashMap<>();
        if (!dataStoreEntity) {
            embeddedColumns.putAll(entityHelper.getEmbeddedColumns(entity));
        }
        for (com.telsaria.studio.common.model.Entity subEntity : subEntities) {
            if (!(subEntity instanceof DataStoreEntity)) {
                embeddedColumns.putAll(entityHelper.getEmbeddedColumns(subEntity));
            }
        }

        for (Map.Entry<String, com.telsaria.studio.common.model.EntityAttribute> mapEntry : embeddedColumns.entrySet()) {
            com.telsaria.studio.common.model.EntityAttribute attribute = mapEntry.getValue();
            if (!Strings.isNullOrEmpty(attribute.getColumn()) && attribute.isUnique()) {
                // Embedded column names are upper-cased here, unlike plain attribute columns
                // below.
                LinkedHashSet<String> columns = new LinkedHashSet<>(Collections.singletonList(mapEntry.getKey().toUpperCase()));
                // Arguments evaluate left to right, so the name is taken before addDeleteTs
                // extends the set: column EMAIL on SHOP_CUSTOMER gives
                // IDX_SHOP_CUSTOMER_UNIQ_EMAIL mapped to [EMAIL, DELETE_TS] when soft-delete
                // indexes apply.
                indexes.put(uniqueIndexName(entity.getTable(), columns), addDeleteTs(columns, entity));
            }
        }

        // Mapped superclass attributes join the list here, so the loop below covers own,
        // descendant and mapped superclass attributes alike.
        if (!dataStoreEntity) {
            attributes.addAll(collectMappedSuperclassAttributes(entity));
        }

        for (com.telsaria.studio.common.model.EntityAttribute attribute : attributes) {
            if (!Strings.isNullOrEmpty(attribute.getColumn()) && attribute.isUnique()) {
                // The column keeps its model case; only the index name is upper-cased.
                LinkedHashSet<String> columns = new LinkedHashSet<>(Collections.singletonList(attribute.getColumn()));
                indexes.put(uniqueIndexName(entity.getTable(), columns), addDeleteTs(columns, entity));
            }
        }

        if (!dataStoreEntity) {
            List<com.telsaria.studio.common.model.EntityAttribute> columnAttributes = entityHelper.getColumnAttributes(entity);
            // Constraint entries are column names; those matching no column attribute of the
            // entity, attribute overrides included, are removed through the list's iterator before
            // the index is recorded.
            for (NamedAttributes constraint : entity.getUniqueConstraints()) {
                Iterator<String> iterator = constraint.getAttributes().iterator();
                while (iterator.hasNext()) {
                    if (findAttributeByColumn(entity, iterator.next(), columnAttributes) == null) {
                        iterator.remove();
                    }
                }
                // Keyed by the upper-cased constraint name; a constraint whose columns were all
                // removed still yields an entry.
                indexes.put(constraint.getName().toUpperCase(),
                        addDeleteTs(new LinkedHashSet<>(constraint.getAttributes()), entity));
            }
        }
        return indexes;
    }

    /**
     * Mutates and returns the given set; DELETE_TS goes last, and only when the entity has
     * soft-delete indexes, the hook allows it and no DELETE_TS entry exists in any case.
     */
    protected LinkedHashSet<String> addDeleteTs(LinkedHashSet<String> columns, com.telsaria.studio.common.model.Entity entity) {
        if (hasSoftDeleteIndexes(entity) && !isDeleteTsIndexSkipped() && !containsIgnoreCase("DELETE_TS", columns)) {
            columns.add("DELETE_TS");
        }
        return columns;
    }

    /**
     * Collects attributes of the unbroken chain of mapped superclasses directly above the entity,
     * nearest first; the walk stops at the first parent that is not a mapped superclass.
     */
    private List<com.telsaria.studio.common.model.EntityAttribute> collectMappedSuperclassAttributes(com.telsaria.studio.common.model.Entity entity) {
        List<com.telsaria.studio.common.model.EntityAttribute> attributes = new ArrayList<>();
        com.telsaria.studio.common.model.Entity parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            attributes.addAll(parent.getAttributes());
            attributes.addAll(collectMappedSuperclassAttributes(parent));
        }
        return attributes;
    }

    /**
     * Groups the table's index columns by index name in result-set order, which JDBC defines as
     * ordinal position within each index; unique true limits the rows to unique indexes. Returns
     * null, after logging, when the metadata call fails.
     */
    @Nullable
    protected Map<String, List<String>> readIndexes(String tableName, DatabaseMetaData dbMetaData, String namespace, boolean unique) {
        Map<String, List<String>> indexes = new HashMap<>();
        try (ResultSet indexInfo = dbMetaData.getIndexInfo(dbMetaData.getConnection().getCatalog(), namespace,
                DbMetadataHelper.normalizeName(metadata, tableName), unique, false)) {
            while (indexInfo.next()) {
                String indexName = indexInfo.getString("INDEX_NAME");
                String columnName = indexInfo.getString("COLUMN_NAME");
                // Rows without an index or column name, such as JDBC's table statistic rows, are
                // skipped.
                if (!Strings.isNullOrEmpty(indexName) && !Strings.isNullOrEmpty(columnName)) {
                    if (indexes.get(indexName) == null) {
                        indexes.put(indexName, new ArrayList<>(Arrays.asList(columnName)));
                    } else {
                        indexes.get(indexName).add(columnName);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Exception when try get database indexes from '" + tableName + "'", e);
            return null;
        }
        return indexes;
    }

    /**
     * Lists persistent main data store entities, then entities of each base project's _MAIN_
     * store, whose super entity is the given entity and whose own-table entity is absent or is
     * that super entity. Candidates from the main store must also declare no inheritance type.
     */
    protected List<com.telsaria.studio.common.model.Entity> findDirectSubEntities(com.telsaria.studio.common.model.Entity entity) {
        List<com.telsaria.studio.common.model.Entity> result = new ArrayList<>();
        for (com.telsaria.studio.common.model.Entity candidate : metadata.getEntities(metadata.getMainDataStore())) {
            if (candidate.isPersistentEntity() && !candidate.equals(entity) && candidate.getParent() != null) {
                com.telsaria.studio.common.model.Entity ownTableEntity = EntityHelper.getOwnTableEntity(candidate);
                com.telsaria.studio.common.model.Entity superEntity = EntityHelper.getSuperEntity(candidate);
                // The own-table entity and super entity are compared by identity, while the super
                // entity is compared with the argument through equals.
                if (ownTableEntity != null && superEntity != ownTableEntity || superEntity == null
                        || !superEntity.equals(entity) || candidate.getInheritanceType() != null) {
                    continue;
                }
                result.add(candidate);
            }
        }

        Iterator<?> iterator = metadata.getBaseProjects().iterator();
        while (iterator.hasNext()) {
            for (DataStoreEntity candidate : ((BaseProject) iterator.next()).getEntities("_MAIN_")) {
                if (candidate.getParent() != null && !candidate.equals(entity)) {
                    com.telsaria.studio.common.model.Entity ownTableEntity = EntityHelper.getOwnTableEntity(candidate);
                    com.telsaria.studio.common.model.Entity superEntity = EntityHelper.getSuperEntity(candidate);
                    if (ownTableEntity != null && superEntity != ownTableEntity || superEntity == null
                            || !superEntity.equals(entity)) {
                        continue;
                    }
                    result.add(candidate);
                }
            }
        }
        return result;
    }

    /**
     * Builds a synthetic attribute named discriminator for the discriminator column: its column is
     * the entity's discriminator column name or DTYPE, its type the declared discriminator type's
     * datatype or the JPA default, and its length depends on that type.
     */
    protected com.telsaria.studio.common.model.EntityAttribute buildDiscriminatorAttribute(com.telsaria.studio.common.model.Entity entity) {
        String columnName = entity.getDiscriminatorColumnName();
        if (Strings.isNullOrEmpty(columnName)) {
            columnName = "DTYPE";
        }

        TypeInfo type = entity.getDiscriminatorType() != null
                ? entity.getDiscriminatorType().getDatatype() : JpaDefaults.DISCRIMINATOR_TYPE;
        com.telsaria.studio.common.model.EntityAttribute attribute = new com.telsaria.studio.common.model.EntityAttribute(
                "discriminator", type, AttributeKind.DATATYPE, columnName);

        // STRING takes the default discriminator length and CHAR takes 1; other declared types get
        // no length.
        if (entity.getDiscriminatorType() != null) {
            switch (entity.getDiscriminatorType()) {
                case STRING:
                    attribute.setLength(String.valueOf(JpaDefaults.DISCRIMINATOR_LENGTH));
                    break;
                case CHAR:
                    attribute.setLength("1");
                    break;
                default:
                    break;
            }
        } else if (!StringUtils.isBlank(entity.getDiscriminatorColumnName())) {
            // A custom column name without a declared type still gets the standard discriminator
            // length; only the plain DTYPE fallback uses DTYPE_LENGTH.
            attribute.setLength(String.valueOf(JpaDefaults.DISCRIMINATOR_LENGTH));
        } else {
            attribute.setLength(String.valueOf(JpaDefaults.DTYPE_LENGTH));
        }
        return attribute;
    }

    /**
     * Finds the first attribute whose effective column equals column, ignoring case; null entries
     * are skipped and no match gives null. With attribute overrides, an overridden attribute
     * matches only through its override: with name overridden to CUSTOMER_NAME, "customer_name"
     * finds it and "NAME" does not.
     */
    @Nullable
    protected com.telsaria.studio.common.model.EntityAttribute findAttributeByColumn(@Nullable com.telsaria.studio.common.model.Entity entity,
                                                                                     String column,
                                                                                     Collection<com.telsaria.studio.common.model.EntityAttribute> attributes) {
        if (entity != null && !entity.getAllAttributeOverrides().isEmpty()) {
            Map<String, String> overrides = entity.getAllAttributeOverrides();
            return attributes.stream().filter(attribute -> {
                if (attribute == null) {
                    return false;
                }
                if (column.equalsIgnoreCase(overrides.get(attribute.getName()))) {
                    return true;
                }
                return column.equalsIgnoreCase(attribute.getColumn()) && !overrides.containsKey(attribute.getName());
            }).findFirst().orElseGet(() -> null);
        }
        return attributes.stream()
                .filter(attribute -> attribute != null && column.equalsIgnoreCase(attribute.getColumn()))
                .findFirst()
                .orElseGet(() -> null);
    }

    /**
     * Column name as stored on the attribute, a space, then its definition.
     */
    protected String getColumnDeclaration(com.telsaria.studio.common.model.Entity entity,
                                          com.telsaria.studio.common.model.EntityAttribute attribute,
                                          boolean generateSE) {
        return attribute.getColumn() + " " + getColumnDefinition(entity, attribute, generateSE);
    }

    protected String getNamedColumnDeclaration(com.telsaria.studio.common.model.Entity entity,
                                               com.telsaria.studio.common.model.EntityAttribute attribute,
                                               String columnName,
                                               boolean generateSE) {
        return columnName + " " + getColumnDefinition(entity, attribute, generateSE);
    }

    /**
     * The discriminator definition is built with generateSE false.
     */
    protected String getDiscriminatorColumnDeclaration(com.telsaria.studio.common.model.Entity entity) {
        return getColumnDeclaration(entity, buildDiscriminatorAttribute(entity), false);
    }

    protected abstract String getTableOptions(com.telsaria.studio.common.model.Entity entity);

    /**
     * Type and options for a single primary key column; an embeddable id type fails with
     * IllegalArgumentException. The options text is appended directly, with no separator added
     * here.
     */
    protected String getIdColumnDefinition(com.telsaria.studio.common.model.EntityAttribute attribute) {
        if (attribute.getType() instanceof com.telsaria.studio.common.model.Entity
                && ((com.telsaria.studio.common.model.Entity) attribute.getType()).isEmbeddable()) {
            throw new IllegalArgumentException("Incorrect id type '" + attribute.getType() + "' for primary key definition");
        }
        return getDbType(attribute) + getIdColumnOptions(attribute);
    }

    protected abstract String getDbType(com.telsaria.studio.common.model.EntityAttribute attribute);

    protected abstract String getIdColumnOptions(com.telsaria.studio.common.model.EntityAttribute attribute);

    /**
     * For a class-typed attribute returns the referenced entity's id attribute, so a join table
     * column gets the referenced key's type; other attributes come back unchanged.
     */
    protected com.telsaria.studio.common.model.EntityAttribute resolveIdAttribute(com.telsaria.studio.common.model.EntityAttribute attribute) {
        if (attribute.isClass()) {
            return EntityHelper.getIdAttribute((com.telsaria.studio.common.model.Entity) attribute.getType());
        }
        return attribute;
    }

    /**
     * Index script for one many-to-one or embedded attribute, ended with "^"; null for other
     * attributes or when nothing is produced. Embedded member scripts are already joined by "^\n",
     * so the added caret ends the last one.
     */
    @Override
    @Nullable
    public String getIndexScriptWithTerminator(com.telsaria.studio.common.model.Entity entity,
                                               com.telsaria.studio.common.model.EntityAttribute attribute,
                                               @Nullable String columnName) {
        if (!isManyToOneReference(attribute) && !attribute.isEmbedded()) {
            return null;
        }
        String script = buildIndexScript(entity, attribute, columnName);
        return StringUtils.isBlank(script) ? null : script + "^";
    }

    /**
     * Collects plain index scripts for each many-to-one or embedded attribute of the entity, its
     * single-table descendants and its mapped superclasses, each ended with "^". The LinkedHashSet
     * keeps first-seen order and drops identical scripts, such as those from an attribute reached
     * twice.
     */
    @Override
    public Collection<String> getReferenceIndexScripts(com.telsaria.studio.common.model.Entity entity) {
        List<com.telsaria.studio.common.model.EntityAttribute> attributes = EntityHelper.collectAttributes(entity);
        for (com.telsaria.studio.common.model.Entity subClass : collectSubEntities(entity, true)) {
            attributes.addAll(subClass.getAttributes());
        }
        attributes.addAll(collectMappedSuperclassAttributes(entity));

        Set<String> scripts = new LinkedHashSet<>();
        for (com.telsaria.studio.common.model.EntityAttribute attribute : attributes) {
            if (!isManyToOneReference(attribute) && !attribute.isEmbedded()) {
                continue;
            }
            String script = buildIndexScript(entity, attribute, null);
            if (StringUtils.isNotBlank(script)) {
                scripts.add(script + '^');
            }
        }
        return scripts;
    }

    /**
     * Only MANY_TO_ONE references that are neither transient nor isMapsId qualify, so one-to-one
     * references get no reference index.
     */
    protected boolean isManyToOneReference(com.telsaria.studio.common.model.EntityAttribute attribute) {
        return !attribute.isTransient() && !attribute.isMapsId() && attribute.isClass()
                && attribute.getCardinality() == Cardinality.MANY_TO_ONE;
    }

    /**
     * Names only the upper-cased index, e.g. "drop index IDX_APP_ORDER_UNIQ_CODE ^"; the table
     * argument does not appear in the text.
     */
    protected String dropIndexScript(String table, String indexName) {
        return String.format("drop index %s ^", indexName.toUpperCase());
    }

    /**
     * Blank names fail with IllegalStateException naming the entity. Soft-delete entities go
     * through the overridable createSoftDeleteUniqueIndexScript; otherwise the text is, for
     * example, "create unique index IDX_SHOP_CUSTOMER_UNIQ_EMAIL on SHOP_CUSTOMER (EMAIL) ^".
     */
    protected String createUniqueIndexScript(String table, String indexName, LinkedHashSet<String> columns,
                                             com.telsaria.studio.common.model.Entity entity) {
        if (StringUtils.isBlank(indexName)) {
            throw new IllegalStateException("Name for a unique index is empty. Check entity: " + entity.getFqn());
        }
        if (hasSoftDeleteIndexes(entity)) {
            return createSoftDeleteUniqueIndexScript(table, indexName, columns);
        }
        // Null columns are skipped when joining.
        String columnList = Joiner.on(", ").skipNulls().join(columns);
        return String.format("create unique index %s on %s (%s) ^", indexName, table, columnList);
    }

    /**
     * Soft-delete unique indexes apply to entities flagged soft-delete on any main database type
     * except HSQL.
     */
    protected boolean hasSoftDeleteIndexes(com.telsaria.studio.common.model.Entity entity) {
        return entity.isSoftDeleteEx() && metadata.getMainDbProperties().getType() != DbType.HSQL;
    }

    /**
     * Hook: returning true stops addDeleteTs from appending DELETE_TS.
     */
    protected boolean isDeleteTsIndexSkipped() {
        return false;
    }

    /**
     * The base form is the same plain unique index used for other entities; DELETE_TS is already
     * among the columns when addDeleteTs added it.
     */
    protected String createSoftDeleteUniqueIndexScript(String table, String indexName, LinkedHashSet<String> columns) {
        String columnList = Joiner.on(", ").skipNulls().join(columns);
        return String.format("create unique index %s on %s (%s) ^", indexName, table, columnList);
    }

    /**
     * Plain index statement without terminator for a reference column, or, for an embedded
     * attribute, the member index statements joined by "^\n" with recursion into nested
     * embeddables; null when an embedded attribute yields nothing.
     */
    @Nullable
    protected String buildIndexScript(com.telsaria.studio.common.model.Entity entity,
                                      com.telsaria.studio.common.model.EntityAttribute attribute,
                                      @Nullable String columnName) {
        // Embedded members pass their flattened column name down as columnName.
        if (attribute.isEmbedded()) {
            List<String> scripts = new ArrayList<>();
            Map<String, com.telsaria.studio.common.model.EntityAttribute> embeddedAttributes = entityHelper.getEmbeddedAttributeColumns(attribute);
            for (Map.Entry<String, com.telsaria.studio.common.model.EntityAttribute> mapEntry : embeddedAttributes.entrySet()) {
                com.telsaria.studio.common.model.EntityAttribute memberAttribute = mapEntry.getValue();
                if (!isManyToOneReference(memberAttribute) && !memberAttribute.isEmbedded()) {
                    continue;
                }
                String script = buildIndexScript(entity, memberAttribute, mapEntry.getKey());
                if (StringUtils.isNotBlank(script)) {
                    scripts.add(script);
                }
            }
            if (!scripts.isEmpty()) {
                return Joiner.on("^\n").join(scripts);
            }
            return null;
        }

        // A table is required; Checks.checkState stops with the entity's FQN otherwise.
        Checks.checkState(entity.getTable(), "Table not found for " + entity.getFqn());
        String column = resolveColumnName(attribute, columnName);
        String table = entity.getTable();
        // For table SHOP_ORDER and column CUSTOMER_ID the name is IDX_SHOP_ORDER_CUSTOMER and the
        // script "create index IDX_SHOP_ORDER_CUSTOMER on SHOP_ORDER (CUSTOMER_ID)".
        String indexName = indexName(table, column).toUpperCase();
        return String.format("create index %s on %s (%s)", indexName, table, column);
    }

    protected String shortenColumnName(String column) {
        if (column.contains(",")) {
            // A comma-separated list is joined with underscores and cut to two letters per word:
            // "ORDER_ID, LINE_NO" becomes ORDER_ID_LINE_NO and then ORIDLINO.
            return abbreviate(column.replaceAll(",\\s*", "_"), 2);
        }
        int lastDelimiter = column.lastIndexOf('_');
        // A trailing _ID, ignoring case, is cut at the last underscore, so customer_id becomes
        // customer; a column without that suffix, such as ID, is kept as it is.
        return column.toUpperCase().endsWith("_ID") ? column.substring(0, lastDelimiter) : column;
    }

    /**
     * IDX_ + table + "_" + shortened column, in the case of its inputs; callers upper-case the
     * result.
     */
    protected String indexName(String table, String column) {
        String shortColumn = shortenColumnName(column);
        return String.format("%s%s_%s", INDEX_PREFIX, table, shortColumn);
    }

    /**
     * IDX_ + table + "_UNIQ" + an underscore and the upper-cased name of each column in set order;
     * columns [email, code] on SHOP_ITEM give IDX_SHOP_ITEM_UNIQ_EMAIL_CODE.
     */
    protected String uniqueIndexName(String table, LinkedHashSet<String> columns) {
        StringBuilder builder = new StringBuilder();
        for (String column : columns) {
            builder.append("_");
            builder.append(column.toUpperCase());
        }
        return String.format("%s%s_UNIQ%s", INDEX_PREFIX, table, builder.toString());
    }

    /**
     * Hook run by generateUpdateScript after all sections are written.
     */
    protected void onScriptEnd() {
        // do nothing
    }

    /**
     * No-op here; subclasses may override it.
     */
    public void onScriptStart(String executingScript) {
        // do nothing
    }

    /**
     * A non-blank explicit column definition is returned verbatim, with no options appended;
     * otherwise getColumnType's result is followed by any non-empty options.
     */
    @Override
    public String getColumnDefinition(com.telsaria.studio.common.model.Entity entity,
                                      com.telsaria.studio.common.model.EntityAttribute attribute,
                                      boolean generateSE) {
        if (StringUtils.isNotBlank(attribute.getColumnDefinition())) {
            return attribute.getColumnDefinition();
        }

        StringBuilder builder = new StringBuilder();

        String columnDatatype = getColumnType(entity, attribute);
        builder.append(columnDatatype);

        String columnOptions = getColumnOptions(entity, attribute, generateSE);
        if (!Strings.isNullOrEmpty(columnOptions)) {
            builder.append(columnOptions);
        }

        return builder.toString();
    }

    /**
     * Builds the create statement for a many-to-many join table: the join column typed like the
     * owner's id, the inverse column typed like the referenced entity's id, and a composite
     * primary key over both, ended with "^" and a newline. Attributes without a join table fail
     * with IllegalStateException.
     */
    protected String getJoinTableScript(com.telsaria.studio.common.model.Entity entity,
                                        com.telsaria.studio.common.model.EntityAttribute attribute) {
        JoinTable jt = attribute.getJoinTable();
        if (jt == JoinTable.EMPTY) {
            throw new IllegalStateException("Join table can be generated for attributes with @JoinTable annotation only");
        }

        StringBuilder builder = new StringBuilder();

        String joinColumn = jt.getJoinColumn().getName();
        String inverseJoinColumn = jt.getInverseJoinColumn().getName();

        com.telsaria.studio.common.model.EntityAttribute entityId = EntityHelper.findIdAttribute(entity);
        // getIdColumnDefinition rejects an embeddable owner id.
        String baseTableIdColumn = getIdColumnDefinition(entityId);

        com.telsaria.studio.common.model.EntityAttribute typeId = resolveIdAttribute(attribute);
        String typeTableIdColumn = getIdColumnDefinition(typeId);

        String joinTable = jt.getName();
        // For join table SHOP_ORDER_PRODUCT with columns ORDER_ID and PRODUCT_ID the text is
        // "create table SHOP_ORDER_PRODUCT (", a line per column with its type, "primary key
        // (ORDER_ID, PRODUCT_ID)", then ")^".
        builder.append(String.format(
                "create table %1$s (\n" +
                        "    %2$s %4$s,\n" +
                        "    %3$s %5$s,\n" +
                        "    primary key (%2$s, %3$s)\n)^",
                joinTable,
                joinColumn,
                inverseJoinColumn,
                baseTableIdColumn,
                typeTableIdColumn));
        builder.append("\n");

        return builder.toString();
    }

    /**
     * Two foreign keys for a join table, first from the join column to the owner's table and then
     * from the inverse column to the referenced table, separated by a newline; null when
     * EntityHelper excludes the join table.
     */
    @Nullable
    public String getJoinTableForeignKeys(com.telsaria.studio.common.model.Entity entity,
                                          com.telsaria.studio.common.model.EntityAttribute attribute,
                                          boolean dropExisting) {
        JoinTable jt = attribute.getJoinTable();
        TypeInfo attributeType = attribute.getType();
        boolean imported = entity.isImported() && attributeType instanceof com.telsaria.studio.common.model.Entity && ((com.telsaria.studio.common.model.Entity) attributeType).isImported();
        boolean generated = entity.isGenerateDdl() && attributeType instanceof com.telsaria.studio.common.model.Entity && ((com.telsaria.studio.common.model.Entity) attributeType).isGenerateDdl();

        // Same imported and generated flags as in generateCreateScript.
        if (!EntityHelper.shouldGenerateJoinTable(metadata, jt.getName(), imported, generated)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        String joinColumn = jt.getJoinColumn().getName();
        String inverseJoinColumn = jt.getInverseJoinColumn().getName();

        // Names shorter than 10 characters are kept; longer ones shrink to the first letter of
        // each word, so SHOP_ORDER_PRODUCT becomes SOP.
        String shortJoinTableName = jt.getName().length() < 10 ? jt.getName() : abbreviate(jt.getName(), 1);

        // For a self reference both ends share one class, so the join column names are used to
        // keep the two constraint names apart.
        boolean selfReference = Objects.equals(entity.getFqn(), attribute.getType().getFqn());
        String baseTableClassNameUppercase = selfReference ? StringUtils.defaultString(joinColumn) : toUpperSnakeCase(entity.getClassName());
        String t1ShortClassName = foreignKeyName(shortJoinTableName, baseTableClassNameUppercase, dropExisting);
        // An explicit referenced column name wins; otherwise getPrimaryKeyColumn picks the owner's
        // key column.
        String entityPkColumn = jt.getJoinColumn().getReferencedColumnName();
        if (Strings.isNullOrEmpty(entityPkColumn)) {
            entityPkColumn = getPrimaryKeyColumn(entity);
        }

        String sourceTable = EntityHelper.getTableName(entity);
        String joinTable = jt.getName();
        // The constraint name is FK_ + short table name + "_" + the class part after
        // shortenColumnName, e.g. FK_SOP_ORDER for a class part ORDER.
        builder.append(buildForeignKeyScript(joinTable, t1ShortClassName, joinColumn, sourceTable, entityPkColumn));
        builder.append('\n');

        // The referenced side mirrors the owner side, using the inverse join column and the
        // referenced entity.
        String typeTableClassNameUppercase = selfReference ? StringUtils.defaultString(inverseJoinColumn) : toUpperSnakeCase(attribute.getType().getClassName());
        String t2ShortClassName = foreignKeyName(shortJoinTableName, typeTableClassNameUppercase, dropExisting);
        String typePkColumn = jt.getInverseJoinColumn().getReferencedColumnName();
        if (Strings.isNullOrEmpty(typePkColumn)) {
            typePkColumn = getPrimaryKeyColumn((com.telsaria.studio.common.model.Entity) attribute.getType());
        }

        // getReferencedTable falls back to the first ancestor of the referenced entity that has a
        // table.
        String referencedTable = getReferencedTable(attribute);
        builder.append(buildForeignKeyScript(joinTable, t2ShortClassName, inverseJoinColumn, referencedTable, typePkColumn));

        return builder.toString();
    }

    /**
     * Keeps the first countChars characters of each underscore-separated word, skips empty words
     * and upper-cases the result: "shop_order_product" with 2 gives SHORPR.
     */
    protected String abbreviate(String compoundName, int countChars) {
        StringBuilder sb = new StringBuilder();
        for (String part : compoundName.split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            sb.append(part.length() < countChars ? part : part.substring(0, countChars));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Foreign key statements for the entity, with includeCycles passed through as the naming flag.
     */
    @Override
    public List<DdlStatement> getEntityStatements(com.telsaria.studio.common.model.Entity entity, boolean includeCycles) {
        return collectEntityStatements(entity, includeCycles);
    }

    /**
     * Null unless the attribute is a to-one reference or embedded; otherwise built with the naming
     * flag true.
     */
    @Nullable
    protected DdlStatement getForeignKeyStatement(com.telsaria.studio.common.model.Entity entity,
                                                  com.telsaria.studio.common.model.EntityAttribute attribute,
                                                  @Nullable String columnName) {
        if (!isToOneReference(attribute) && !attribute.isEmbedded()) {
            return null;
        }
        return buildForeignKeyStatement(entity, attribute, columnName, true);
    }

    /**
     * Gathers a CREATE foreign key for each to-one or embedded attribute of the entity, its
     * single-table descendants and its mapped superclasses, then, for joined inheritance, the key
     * from the entity's table to its parent's table.
     */
    private List<DdlStatement> collectEntityStatements(com.telsaria.studio.common.model.Entity entity, boolean includeCycles) {
        List<DdlStatement> statements = new ArrayList<>();
        com.telsaria.studio.common.model.Entity superEntity = EntityHelper.getSuperEntity(entity);
        com.telsaria.studio.common.model.Entity ownTableEntity = EntityHelper.getOwnTableEntity(entity);
        com.telsaria.studio.common.model.Entity joinedParent = EntityHelper.getJoinedParent(entity);

        // Descendant and mapped superclass attributes are appended to the list
        // EntityHelper.collectAttributes returns.
        List<com.telsaria.studio.common.model.EntityAttribute> attributes = EntityHelper.collectAttributes(entity);
        for (com.telsaria.studio.common.model.Entity subClass : collectSubEntities(entity, true)) {
            attributes.addAll(subClass.getAttributes());
        }
        attributes.addAll(collectMappedSuperclassAttributes(entity));

        for (com.telsaria.studio.common.model.EntityAttribute attribute : attributes) {
            if (!isToOneReference(attribute) && !attribute.isEmbedded()) {
                continue;
            }

            DdlStatement statement = buildForeignKeyStatement(entity, attribute, null, includeCycles);
            if (statement != null) {
                statements.add(statement);
            }
        }

        // The parent key is added when the entity has a table and one of three joined layouts
        // holds: the super entity uses JOINED, owns the table and the entity declares no
        // inheritance type; the entity declares JOINED under a joined parent; or the own-table
        // entity differs from the super entity and declares JOINED.
        if (((joinedParent != null && superEntity != null &&
                superEntity.getInheritanceType() == InheritanceType.JOINED && superEntity == ownTableEntity && entity.getInheritanceType() == null)
                || (joinedParent != null && entity.getInheritanceType() == InheritanceType.JOINED)
                || (ownTableEntity != null && superEntity != ownTableEntity && ownTableEntity.getInheritanceType() == InheritanceType.JOINED))
                && !Strings.isNullOrEmpty(entity.getTable())) {

            statements.add(buildInheritanceForeignKey(entity, includeCycles));
        }

        return statements;
    }

    /**
     * E.g. SHOP_ORDER, FK_SHOP_ORDER_CUSTOMER, CUSTOMER_ID, SHOP_CUSTOMER, ID give "alter table
     * SHOP_ORDER add constraint FK_SHOP_ORDER_CUSTOMER foreign key (CUSTOMER_ID) references
     * SHOP_CUSTOMER(ID)^".
     */
    @Override
    public String buildForeignKeyScript(String sourceTable, String foreignKeyName,
                                        String sourceColumn, String referencedTable,
                                        String referencedColumn) {
        return String.format(
                "alter table %s add constraint %s foreign key (%s) references %s(%s)^",
                sourceTable, foreignKeyName, sourceColumn, referencedTable, referencedColumn);
    }

    /**
     * Foreign key from a joined subclass's key column to the nearest joined ancestor that has a
     * table; a parent-less entity fails with IllegalArgumentException.
     */
    private DdlStatement buildInheritanceForeignKey(com.telsaria.studio.common.model.Entity entity, boolean dropSupported) {
        if (entity.getParent() == null) {
            throw new IllegalArgumentException("Parent entity is null");
        }

        String table = entity.getTable();

        com.telsaria.studio.common.model.EntityAttribute idAttribute = EntityHelper.getIdAttribute(entity);
        String column;
        // An explicit primary key join column replaces the id column on the subclass side, and an
        // explicit referenced column replaces it on the parent side.
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            column = entity.getPrimaryKeyJoinColumnName();
        } else {
            column = idAttribute.getColumn();
        }

        String referencedColumn;
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
            referencedColumn = entity.getPrimaryKeyReferencedColumnName();
        } else {
            referencedColumn = idAttribute.getColumn();
        }

        // With table SHOP_VIP and column ID the name is FK_SHOP_VIP_ID, since ID has no _ID suffix
        // to strip.
        String foreignKeyName = foreignKeyName(table, column, dropSupported).toUpperCase();

        com.telsaria.studio.common.model.Entity parent = EntityHelper.getJoinedParent(entity);
        // Skips joined ancestors that have no table of their own.
        while (Strings.isNullOrEmpty(parent.getTable())) {
            parent = EntityHelper.getJoinedParent(parent);
        }

        String referencedTable = parent.getTable();

        String script = buildForeignKeyScript(table, foreignKeyName, column, referencedTable, referencedColumn);
        return new DdlStatement(DdlOperation.CREATE, script);
    }

    /**
     * Foreign key for a to-one attribute on the entity's table, or one CREATE statement combining
     * the keys of an embedded attribute's reference members; null when an embedded attribute
     * yields none. The plain statement also carries its constraint name.
     */
    @Nullable
    protected DdlStatement buildForeignKeyStatement(com.telsaria.studio.common.model.Entity entity,
                                                    com.telsaria.studio.common.model.EntityAttribute attribute,
                                                    @Nullable String columnName,
                                                    boolean dropSupported) {
        if (attribute.isEmbedded()) {
            List<DdlStatement> scriptParts = new ArrayList<>();
            Map<String, com.telsaria.studio.common.model.EntityAttribute> embeddedAttributes = entityHelper.getEmbeddedAttributeColumns(attribute);
            for (Map.Entry<String, com.telsaria.studio.common.model.EntityAttribute> mapEntry : embeddedAttributes.entrySet()) {
                com.telsaria.studio.common.model.EntityAttribute embeddedMemberAttribute = mapEntry.getValue();
                if (!isToOneReference(embeddedMemberAttribute) && !embeddedMemberAttribute.isEmbedded()) {
                    continue;
                }
                // Members always use the naming flag true, whatever the caller passed.
                DdlStatement statement = buildForeignKeyStatement(entity, embeddedMemberAttribute, mapEntry.getKey(), true);
                if (statement != null) {
                    scriptParts.add(statement);
                }
            }

            // Joiner joins the member statements through their toString() forms, one per line.
            if (!scriptParts.isEmpty()) {
                return new DdlStatement(DdlOperation.CREATE,
                        Joiner.on('\n').join(scriptParts));
            }
            return null;
        }

        Checks.checkState(entity.getTable(), "Table not found for " + entity.getFqn());
        String table = entity.getTable();

        // An explicit column name wins; otherwise the attribute's column, or a composite key's
        // concatenated join columns, upper-cased.
        String column = resolveColumnName(attribute, columnName);

        String foreignKeyName = foreignKeyName(table, column, dropSupported).toUpperCase();
        String referencedTable = getReferencedTable(attribute);
        // The referenced column comes from getPrimaryKeyColumn for the target entity and may be a
        // primary key join column.
        String referencedColumn = getPrimaryKeyColumn((com.telsaria.studio.common.model.Entity) attribute.getType());

        String script = buildForeignKeyScript(table, foreignKeyName, column, referencedTable, referencedColumn);
        return new DdlStatement(DdlOperation.CREATE, script, foreignKeyName);
    }

    /**
     * Foreign key from schemaTable.columnName to the entity's table and id column, falling back to
     * ID when the entity has no id attribute.
     */
    protected DdlStatement buildReferenceStatement(String schemaTable, String columnName, com.telsaria.studio.common.model.Entity entity, boolean dropSupported) {
        String referencedTable = EntityHelper.getTableName(entity);
        com.telsaria.studio.common.model.EntityAttribute idAttribute = EntityHelper.findIdAttribute(entity);
        String referencedColumn = idAttribute == null ? "ID" : idAttribute.getColumn();

        String foreignKeyName = foreignKeyName(schemaTable, columnName, dropSupported).toUpperCase();
        String script = buildForeignKeyScript(schemaTable, foreignKeyName, columnName, referencedTable, referencedColumn);
        return new DdlStatement(DdlOperation.CREATE, script);
    }

    /**
     * FK_ + table + "_" + shortened column, e.g. SHOP_ORDER and CUSTOMER_ID give
     * FK_SHOP_ORDER_CUSTOMER.
     */
    protected String foreignKeyName(String table, String column, boolean dropSupported) {
        String name = "FK_" + table + "_";
        return name + shortenColumnName(column);
    }

    /**
     * Table of the attribute's target entity or of its nearest ancestor that has one, e.g.
     * SHOP_CUSTOMER for a table-less subclass of it; IllegalStateException when the project does
     * not know the entity or no table is found.
     */
    protected String getReferencedTable(com.telsaria.studio.common.model.Attribute attribute) {
        String referencedClassName = attribute.getType().getFqn();
        com.telsaria.studio.common.model.Entity referencedEntity = metadata.findEntity(referencedClassName);

        if (referencedEntity == null) {
            throw new IllegalStateException("Cannot find entity " + referencedClassName);
        }

        String table = referencedEntity.getTable();

        com.telsaria.studio.common.model.Entity parentEntity = referencedEntity.getParent();
        while (Strings.isNullOrEmpty(table) && parentEntity != null) {
            table = parentEntity.getTable();
            parentEntity = parentEntity.getParent();
        }

        if (StringUtils.isBlank(table)) {
            throw new IllegalStateException("Cannot find table for entity: " + referencedEntity.getFqn());
        }

        return table;
    }

    /**
     * Class names to try for a type label, in order; findJavaDatatype and findTemporalType walk
     * them, and buildColumnChange skips the type comparison when the list is empty.
     */
    @Override
    public abstract Collection<String> getSuperClassNames(String label);

    protected abstract String getColumnTypeForClass(String className);

    /**
     * The third flag receives generateSE from getColumnDefinition.
     */
    protected abstract String getColumnOptions(com.telsaria.studio.common.model.Entity entity,
                                               com.telsaria.studio.common.model.EntityAttribute attribute,
                                               boolean includeNull);

    protected abstract ColumnScripts readColumnScripts(DatabaseMetaData dbMetaData, String namespace, String tableName);

    protected abstract String getNamedColumnDefinition(com.telsaria.studio.common.model.Entity entity,
                                                       com.telsaria.studio.common.model.EntityAttribute attribute,
                                                       String columnName);

    protected abstract String getAlterLengthScript(com.telsaria.studio.common.model.Entity entity,
                                                   com.telsaria.studio.common.model.EntityAttribute attribute,
                                                   String columnType,
                                                   @Nullable String columnName);

    protected abstract String getAlterPrecisionScript(com.telsaria.studio.common.model.Entity entity,
                                                      com.telsaria.studio.common.model.EntityAttribute attribute,
                                                      String columnType,
                                                      @Nullable String columnName);

    protected abstract String getAlterTypeScript(com.telsaria.studio.common.model.Entity entity,
                                                 com.telsaria.studio.common.model.EntityAttribute attribute,
                                                 String columnType,
                                                 @Nullable String columnName);

    protected abstract String getNullableColumnPart(com.telsaria.studio.common.model.Entity entity,
                                                    com.telsaria.studio.common.model.EntityAttribute attribute,
                                                    @Nullable String columnName);

    /**
     * Column types used for LONG_IDENTITY and INTEGER_IDENTITY ids in getColumnType.
     */
    protected abstract String getLongIdType();

    protected abstract String getIntegerIdType();

    /**
     * A custom database type with a non-blank name wins. Non-reference, non-id attributes map only
     * temporal types, through the temporal mapping, and enums, through their String or Integer
     * storage class; any other such attribute gives null. Identity ids use the dialect's identity
     * types, and everything else goes to getDbType.
     */
    @Override
    public String getColumnType(com.telsaria.studio.common.model.Entity entity,
                                com.telsaria.studio.common.model.EntityAttribute attribute) {
        if (attribute.getType() instanceof CustomDbType) {
            String dbType = ((CustomDbType) attribute.getType()).getDbType();
            if (StringUtils.isNotBlank(dbType)) {
                return dbType;
            }
        }

        if (!attribute.isClass() && !attribute.isId()) {
            if (attribute.getTemporalType() != null) {
                return getTemporalTypeMapping().get(attribute.getTemporalType().toString());
            }
            if (attribute.isEnum()) {
                EnumDatatype enumDatatype = (EnumDatatype) attribute.getType();
                if (enumDatatype.getType() == DataType.String) {
                    return getColumnTypeForClass(com.telsaria.studio.common.model.JavaDatatype.String.getClassName());
                }
                if (enumDatatype.getType() == DataType.Integer) {
                    return getColumnTypeForClass(com.telsaria.studio.common.model.JavaDatatype.Integer.getClassName());
                }
                // Enums stored as anything but String or Integer fail here.
                throw new IllegalStateException("Unknown enum type: " + enumDatatype.getType());
            }
            return null;
        }

        // A non-identity id falls through to getDbType like a reference does.
        if (attribute.isId()) {
            IdType idType = IdTypeResolver.resolve(entity);
            if (idType == IdType.LONG_IDENTITY) {
                return getLongIdType();
            }
            if (idType == IdType.INTEGER_IDENTITY) {
                return getIntegerIdType();
            }
        }
        return getDbType(attribute);
    }

    /**
     * Script that makes an existing column match the attribute's nullability. For a mandatory
     * attribute it is preceded by an update filling null rows: with the attribute's default value,
     * or, for references and unique columns, a commented-out update with a <default_value>
     * placeholder plus a WARNING notice.
     */
    protected String buildMandatoryAlter(com.telsaria.studio.common.model.Entity entity,
                                         com.telsaria.studio.common.model.EntityAttribute attribute,
                                         @Nullable String dbColumnName) {
        String column = resolveColumnName(attribute, dbColumnName);

        String alterScript = getNullableColumnPart(entity, attribute, column);
        if (attribute.isMandatory()) {
            if (StringUtils.isNotBlank(alterScript)) {
                // Puts the nullability part on its own line below the update.
                alterScript = "\n" + alterScript;
            }

            String table = entity.getTable();
            String defaultValue = getDefaultValue(attribute);

            if (attribute.isClass() || attribute.isUnique()) {
                String msg = messages.formatMessage(
                        "AbstractDdlGenerator.alterMandatoryWarning", entity.getName(), attribute.getName(), table, column);
                warningCollector.post(new Notice("WARNING", msg));

                String updateScript = updateColumnValue(table, column, "<default_value>", true);
                alterScript = "-- " + updateScript + alterScript;
            } else {
                // E.g. a mandatory QTY on SHOP_LINE with default v gives "update SHOP_LINE set QTY
                // = v where QTY is null ^", a newline, then the nullability part; without a
                // default only the nullability part remains.
                if (defaultValue != null) {
                    String updateScript = updateColumnValue(table, column, defaultValue, true);
                    alterScript = updateScript + alterScript;
                }
            }
        }
        return alterScript;
    }

    /**
     * Extends an add-column script for a mandatory attribute; optional attributes leave it
     * unchanged. References and unique columns get three commented-out lines prepended, the add
     * statement without "not null ", an update of every row to a placeholder and the nullability
     * change, while the existing text stays below, and a warning is posted. Other columns get "^",
     * a newline and buildMandatoryAlter's script appended.
     */
    protected void appendMandatoryColumn(StringBuilder updateScript, com.telsaria.studio.common.model.Entity entity, com.telsaria.studio.common.model.EntityAttribute attribute, String dbColumnName) {
        if (!attribute.isMandatory()) {
            return;
        }

        if (attribute.isClass() || attribute.isUnique()) {
            String createScript = updateScript.toString();

            // Only the text "not null " with its trailing space is removed.
            createScript = createScript.replace("not null ", "");
            updateScript.insert(0, "-- " + getNullableColumnPart(entity, attribute, dbColumnName) + "\n");
            // nullOnly is false, so the commented update targets every row.
            updateScript.insert(0, "-- " + updateColumnValue(entity.getTable(), dbColumnName, "<default_value>", false) + "\n");
            updateScript.insert(0, "-- " + createScript + "^\n");

            String msg = messages.formatMessage(
                    "AbstractDdlGenerator.addMandatoryWarning", attribute.getColumn(), entity.getTable());
            warningCollector.post(new Notice("WARNING", msg));
        } else {
            updateScript.append("^\n").append(buildMandatoryAlter(entity, attribute, dbColumnName));
        }
    }

    /**
     * E.g. SHOP_LINE, qty, 0, true give "update SHOP_LINE set QTY = 0 where QTY is null ^". Table
     * and column must be present; the column is upper-cased, the table and value are used as
     * given.
     */
    @Override
    public String updateColumnValue(String table, String column, String value, boolean nullOnly) {
        Checks.checkState(table, "Table not found");
        Checks.checkState(column, "column is null");
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("update %1$s set %2$s = %3$s", table, column.toUpperCase(), value));
        if (nullOnly) {
            builder.append(" where ").append(column.toUpperCase()).append(" is null");
        }

        builder.append(" ^");
        return builder.toString();
    }

    /**
     * E.g. {A: 1, B: 2} with predicate "where ID = 5" gives "update T set A = 1,\n B = 2\nwhere ID
     * = 5 ^\n"; pairs follow the map's iteration order and the predicate must carry its own where
     * keyword.
     */
    @Override
    public String updateTableScript(String table, Map<String, String> set, @Nullable String predicate) {
        StringBuilder sb = new StringBuilder()
                .append("update ")
                .append(table)
                .append(" set");

        int size = set.size();
        int i = 0;
        for (Map.Entry<String, String> e : set.entrySet()) {
            sb.append(" ")
                    .append(e.getKey())
                    .append(" = ")
                    .append(e.getValue());
            // No comma after the last pair.
            if (i < size - 1) {
                sb.append(",\n");
            }
            i++;
        }
        if (predicate != null) {
            sb.append("\n").append(predicate);
        }
        sb.append(" ^\n");

        return sb.toString();
    }

    /**
     * Explicit names win; a composite key uses its concatenated join columns; a missing column
     * stops Checks.checkState with the attribute name. The result is always upper-cased.
     */
    protected String resolveColumnName(com.telsaria.studio.common.model.EntityAttribute attribute, @Nullable String columnName) {
        if (columnName != null) {
            return columnName.toUpperCase();
        }

        String column = attribute.isCompKeyType() ? attribute.getConcatJoinColumns() : attribute.getColumn();
        Checks.checkState(column, attribute.getName() + " column is null");

        return column.toUpperCase();
    }

    /**
     * Value used to fill null rows of a mandatory column: null for references and untyped
     * attributes; an enum's first declared value, quoted for String enums, e.g. 'A';
     * getDefaultValueForType for a plain Java datatype label; otherwise null.
     */
    @Nullable
    protected String getDefaultValue(com.telsaria.studio.common.model.EntityAttribute attribute) {
        TypeInfo attributeType = attribute.getType();
        if (attributeType == null || attribute.isClass()) {
            return null;
        }

        if (attributeType instanceof EnumDatatype) {
            EnumDatatype enumDatatype = (EnumDatatype) attributeType;
            if (enumDatatype.getValues().isEmpty()) {
                return null;
            }

            // Empty enums were handled above, so the first value exists.
            NameValuePair pair = enumDatatype.getValues().get(0);
            return enumDatatype.getType() == DataType.String ? "'" + pair.getValue() + "'" : pair.getValue();
        }
        if (attributeType instanceof com.telsaria.studio.common.model.JavaDatatype) {
            return getDefaultValueForType(attributeType.getLabel());
        }
        return null;
    }

    /**
     * Tries each name from getSuperClassNames in order and returns the first datatype found, or
     * null; length, scale and unique do not take part here.
     */
    @Nullable
    @Override
    public com.telsaria.studio.common.model.JavaDatatype findJavaDatatype(String className, int length, int scale, boolean unique) {
        for (String parentHierarchyClass : getSuperClassNames(className)) {
            com.telsaria.studio.common.model.JavaDatatype datatype = findDatatypeForClass(parentHierarchyClass);
            if (datatype != null) {
                return datatype;
            }
        }
        return null;
    }

    /**
     * Maps a database class name back to a datatype: names in the temporal mapping give Date;
     * otherwise the first Java type mapping entry whose value equals the name is resolved by class
     * name, then by label, with the character type mapped to String.
     */
    @Nullable
    private com.telsaria.studio.common.model.JavaDatatype findDatatypeForClass(String parentHierarchyClass) {
        if (getTemporalTypeMapping().values().contains(parentHierarchyClass)) {
            return com.telsaria.studio.common.model.JavaDatatype.Date;
        }
        for (Map.Entry<String, String> entry : getJavaTypeMapping().entrySet()) {
            if (Objects.equals(entry.getValue(), parentHierarchyClass)) {
                String key = entry.getKey();
                if (com.telsaria.studio.common.model.CharacterType.INSTANCE.getClassName().equals(key)) {
                    return com.telsaria.studio.common.model.JavaDatatype.String;
                }
                com.telsaria.studio.common.model.JavaDatatype jt = com.telsaria.studio.common.model.JavaDatatype.findByClassName(key);
                return jt != null ? jt : com.telsaria.studio.common.model.JavaDatatype.findByLabel(key);
            }
        }
        return null;
    }

    /**
     * E.g. "alter table SHOP_ORDER drop constraint FK_SHOP_ORDER_CUSTOMER^\n"; the constraint name
     * is upper-cased.
     */
    @Override
    public String dropConstraintScript(String table, String constraintName) {
        return String.format("alter table %s drop constraint %s^\n", table,
                constraintName.toUpperCase());
    }

    /**
     * Appends a drop only for constraints whose table and column the model knows: an entity table
     * with an attribute on that column, or a many-to-many join table with its join or inverse
     * column, all compared ignoring case.
     */
    private void appendDropForeignKeys(StringBuilder builder,
                                       String constraintName,
                                       String tableName,
                                       String columnName) {
        boolean canDrop = false;
        for (com.telsaria.studio.common.model.Entity entity : metadata.getEntities(metadata.getMainDataStore())) {
            if (StringUtils.equalsIgnoreCase(tableName, entity.getTable())) {
                for (com.telsaria.studio.common.model.EntityAttribute attribute : entity.getAllAttributes()) {
                    if (StringUtils.equalsIgnoreCase(columnName, attribute.getColumn())) {
                        canDrop = true;
                        break;
                    }
                }
            }
        }
        if (!canDrop) {
            Map<String, EntityAttribute2> manyToManyAttributes = getManyToManyAttributes();
            for (Map.Entry<String, EntityAttribute2> entry : manyToManyAttributes.entrySet()) {
                String joinTable = entry.getKey();
                String joinColumn = entry.getValue().getAttribute().getJoinTable().getJoinColumn().getName();
                String inverseJoinColumn = entry.getValue().getAttribute().getJoinTable().getInverseJoinColumn().getName();
                if (tableName.equalsIgnoreCase(joinTable) &&
                        (columnName.equalsIgnoreCase(joinColumn) || columnName.equalsIgnoreCase(inverseJoinColumn))) {
                    canDrop = true;
                    break;
                }
            }
        }
        if (canDrop) {
            builder.append(dropConstraintScript(tableName, constraintName.toUpperCase()));
        }
    }

    /**
     * Reads the foreign keys that reference this table's primary key, per getExportedKeys, and
     * returns one DROP statement holding their drop scripts, or null when none. With dropSupported
     * only keys whose referencing table and column the model maps are dropped; without it, every
     * one is.
     */
    protected DdlStatement readForeignKeyDrops(DatabaseMetaData dbMetaData,
                                               String namespacePattern,
                                               String tableName,
                                               boolean dropSupported) {
        StringBuilder builder = new StringBuilder();
        try {
            // A null catalog tells JDBC not to narrow the search by catalog.
            try (ResultSet foreignKeys = dbMetaData.getExportedKeys(null, namespacePattern, DbMetadataHelper.normalizeName(metadata, tableName))) {
                while (foreignKeys.next()) {
                    String fkName = foreignKeys.getString("FK_NAME");
                    String fkTable = foreignKeys.getString("FKTABLE_NAME");

                    String fkColumn = foreignKeys.getString("FKCOLUMN_NAME");

                    if (dropSupported) {
                        appendDropForeignKeys(builder, fkName, fkTable, fkColumn);
                    } else {
                        builder.append(dropConstraintScript(fkTable, fkName.toUpperCase()));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQL exception", e);
        }
        if (builder.length() > 0) {
            return new DdlStatement(DdlOperation.DROP, builder.toString());
        }
        return null;
    }

    /**
     * Add-column scripts for the members of an embedded attribute, one per line, recursing into
     * nested embeddables; members in transientAttributes are skipped at every level.
     */
    protected String buildEmbeddedColumns(com.telsaria.studio.common.model.Entity entity, com.telsaria.studio.common.model.EntityAttribute embeddedAttribute, Collection<com.telsaria.studio.common.model.EntityAttribute> transientAttributes) {
        StringBuilder builder = new StringBuilder();
        com.telsaria.studio.common.model.Entity embeddedEntity = entityHelper.getEmbeddable(embeddedAttribute);
        for (com.telsaria.studio.common.model.EntityAttribute memberAttribute : embeddedEntity.getAttributes()) {
            if (transientAttributes.contains(memberAttribute)) {
                continue;
            }

            // The separator goes before each member but the first, so the text has no trailing
            // newline.
            if (builder.length() != 0) {
                builder.append('\n');
            }

            if (!memberAttribute.isEmbedded()) {
                builder.append(getAddColumnScript(entity, memberAttribute));
            } else {
                builder.append(buildEmbeddedColumns(entity, memberAttribute, transientAttributes));
            }
        }
        return builder.toString();
    }

    @SneakyThrows
    protected String buildColumnChange(com.telsaria.studio.common.model.Entity entity,
                                       com.telsaria.studio.common.model.EntityAttribute attribute,
                                       ResultSet column,
                                       @Nullable String dbColumnName,
                                       boolean checkColumnLength,
                                       boolean checkNullable) {
        StringBuilder builder = new StringBuilder();
        // TYPE_NAME is lower-cased before every comparison.
        String dbType = column.getString("TYPE_NAME").toLowerCase();
        // Columns with an explicit definition are left alone unless the database type is among the
        // mapped type names.
        if (StringUtils.isNotBlank(attribute.getColumnDefinition()) && !getJavaTypeMapping().values().contains(dbType)) {
            return "";
        }

        int precision = column.getInt("COLUMN_SIZE");
        int scale = column.getInt("DECIMAL_DIGITS");

        // Any IS_NULLABLE value other than NO, including the empty value JDBC uses for unknown,
        // counts as nullable.
        Boolean dbMandatory = column.getString("IS_NULLABLE").equals("NO") ? true : false;
        String expectedType = getColumnType(entity, attribute);

        boolean needsColumnChange = false;
        // Type comparison runs only when the dialect knows superclass names for the expected type;
        // an explicit definition is compared in place of the expected type.
        if (!getSuperClassNames(expectedType).isEmpty()) {
            needsColumnChange = needsColumnChange(entity, attribute, dbType,
                    StringUtils.isNotBlank(attribute.getColumnDefinition()) ?
                            attribute.getColumnDefinition() : expectedType,
                    precision);
        }
        // Length is checked against the expected type when the type will change and against the
        // current database type otherwise.
        boolean needsLengthChange = isLengthChanged(entity, attribute, precision,
                needsColumnChange ? expectedType : dbType, checkColumnLength);

        boolean needsMandatoryChange;
        // With checkNullable, nullability follows the composite-key attribute whose join columns
        // include dbColumnName, and no such attribute means no change; otherwise ids and mandatory
        // attributes must be not null, except members of an embedded id.
        if (checkNullable) {
            com.telsaria.studio.common.model.EntityAttribute compAttribute = findCompositeKeyAttribute(entity, dbColumnName);
            needsMandatoryChange = compAttribute != null && dbMandatory != compAttribute.isMandatory();
        } else {
            needsMandatoryChange = dbMandatory != (attribute.isMandatory() || attribute.isId()) && !isInEmbeddedId(entity, attribute);
        }

        boolean needsPrecisionChange = isPrecisionChanged(entity, attribute, precision, dbType);
        boolean needsScaleChange = isScaleChanged(entity, attribute, scale, dbType);
        boolean isSameDatatype = isSameDatatype(dbType, expectedType);
        String columnName = dbColumnName != null ? dbColumnName : attribute.getColumn();

        // A different datatype is handled by dropping the column, constraints first, when
        // canDropColumn allows, and then adding it with its full definition.
        if (needsColumnChange && !isSameDatatype) {
            if (canDropColumn(entity, columnName)) {
                ColumnScripts ddl = getDropColumnScripts(entity.getTable(), columnName);
                if (!ddl.getConstraintScript().isEmpty()) {
                    builder.append(ddl.getConstraintScript()).append('\n');
                }
                if (!ddl.getColumnScript().isEmpty()) {
                    builder.append(ddl.getColumnScript()).append('\n');
                }
            }
            builder.append(getNamedColumnDefinition(entity, attribute, columnName)).append('\n');
        } else {
            TypeInfo type = attribute.getType();
            // Otherwise at most one alteration is chosen: length for String, precision or scale
            // when either differs, or a type change for types other than String and BigDecimal.
            if (type.equals(com.telsaria.studio.common.model.JavaDatatype.String) && needsLengthChange) {
                builder.append(getAlterLengthScript(entity, attribute, expectedType, columnName)).append('\n');
            } else if (needsPrecisionChange || needsScaleChange) {
                // With precision 0 the plain type alteration is used instead.
                if (attribute.getPrecision() != 0) {
                    builder.append(getAlterPrecisionScript(entity, attribute, expectedType, columnName)).append('\n');
                } else {
                    builder.append(getAlterTypeScript(entity, attribute, expectedType, columnName)).append('\n');
                }
            } else if (needsColumnChange && !type.equals(com.telsaria.studio.common.model.JavaDatatype.String) && !type.equals(com.telsaria.studio.common.model.JavaDatatype.BigDecimal)) {
                builder.append(getAlterTypeScript(entity, attribute, expectedType, columnName)).append('\n');
            }
            // Nullability is handled after any type alteration, as a separate script.
            if (needsMandatoryChange) {
                com.telsaria.studio.common.model.EntityAttribute tmp = attribute;
                // Marking the copy unique steers buildMandatoryAlter to the commented update and
                // warning instead of filling a default, and leaves the model attribute untouched.
                if (checkNullable) {
                    tmp = new com.telsaria.studio.common.model.EntityAttribute().copyFrom(attribute);
                    tmp.setUnique(true);
                }
                builder.append(buildMandatoryAlter(entity, tmp, columnName)).append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * True when the owner's id is an embeddable whose attribute list holds this attribute.
     */
    private boolean isInEmbeddedId(com.telsaria.studio.common.model.Entity owner, com.telsaria.studio.common.model.EntityAttribute attribute) {
        com.telsaria.studio.common.model.EntityAttribute id = EntityHelper.findIdAttribute(owner);
        if (id != null && id.getType() instanceof com.telsaria.studio.common.model.Entity && ((com.telsaria.studio.common.model.Entity) id.getType()).isEmbeddable()) {
            return ((com.telsaria.studio.common.model.Entity) id.getType()).getAttributes().contains(attribute);
        }
        return false;
    }

    /**
     * First composite-key attribute among all of the owner's attributes whose join columns include
     * column, ignoring case; null otherwise.
     */
    @Nullable
    protected com.telsaria.studio.common.model.EntityAttribute findCompositeKeyAttribute(com.telsaria.studio.common.model.Entity owner, String column) {
        for (com.telsaria.studio.common.model.EntityAttribute attribute : owner.getAllAttributes()) {
            if (!attribute.isCompKeyType()) {
                continue;
            }

            for (String joinColumn : attribute.getJoinColumns().keySet()) {
                if (StringUtils.equalsIgnoreCase(column, joinColumn)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    protected abstract boolean isSameDatatype(String dbType, String expectedType);

    /**
     * Only BigDecimal attributes are checked; differing scales count unless the database scale is
     * -84 or lower and the model scale is not 0.
     */
    protected boolean isScaleChanged(com.telsaria.studio.common.model.Entity owner,
                                     com.telsaria.studio.common.model.EntityAttribute attribute,
                                     int dbScale, String datatype) {
        return attribute.getType() == com.telsaria.studio.common.model.JavaDatatype.BigDecimal &&
                dbScale != attribute.getScale() &&
                (dbScale > -84 || attribute.getScale() == 0);
    }

    /**
     * A column may be dropped when its name is not blank, it is not a primary key column of the
     * entity (compared upper-cased) and it does not start with the doNotDeleteColumnsStartedWith
     * setting; with OLD_ set, OLD_NAME is kept. A null entity skips the key check.
     */
    protected boolean canDropColumn(@Nullable com.telsaria.studio.common.model.Entity entity, String columnName) {
        if (!StringUtils.isBlank(columnName)
                && (entity == null || !entity.getPrimaryKeyColumnNames(true).contains(columnName.toUpperCase()))) {
            String skipPrefix = metadata.getSetting("doNotDeleteColumnsStartedWith");
            return StringUtils.isBlank(skipPrefix) || !columnName.startsWith(skipPrefix);
        }
        return false;
    }

    protected abstract boolean isPrecisionChanged(com.telsaria.studio.common.model.Entity owner,
                                                  com.telsaria.studio.common.model.EntityAttribute attribute,
                                                  int dbPrecision, String datatype);

    public abstract boolean needsColumnChange(com.telsaria.studio.common.model.Entity entity, com.telsaria.studio.common.model.EntityAttribute attribute, String dbType, String fullDbType, int dbColumnLength);

    /**
     * String attributes only. Lengths are compared as text, then as numbers: a declared length
     * must equal the database length, while a length from getDefaultLength counts as changed only
     * when larger. E.g. declared "50" against 50 is unchanged, declared "100" against 255 is a
     * change.
     */
    protected boolean isLengthChanged(com.telsaria.studio.common.model.Entity entity,
                                      com.telsaria.studio.common.model.EntityAttribute attribute,
                                      int dbColumnLength, String dbType,
                                      boolean checkDbType) {
        if (attribute.getType() != com.telsaria.studio.common.model.JavaDatatype.String) {
            return false;
        }

        // A database length of 0 is treated as no length.
        String dbValue = dbColumnLength == 0 ? "" : String.valueOf(dbColumnLength);
        Integer length = getColumnLength(entity, attribute);

        String newValue;
        if (length != null) {
            // With checkDbType, a database length of 3 against a model length of 31 is reported as
            // unchanged.
            if (checkDbType && dbColumnLength == 3 && length == 31) {
                return false;
            }
            newValue = length.toString();
        } else {
            // Undeclared lengths take getDefaultLength for the type, Integer.MAX_VALUE in this
            // class.
            newValue = getDefaultLength(dbType).toString();
        }

        if (Objects.equals(Strings.nullToEmpty(dbValue), Strings.nullToEmpty(newValue))) {
            return false;
        }

        long dbColumnLengthValue = Long.parseLong(StringUtils.defaultIfEmpty(dbValue, "0"));
        long attributeColumnLength = Long.parseLong(StringUtils.defaultIfEmpty(newValue, "0"));

        if (Strings.isNullOrEmpty(attribute.getLength())) {
            return attributeColumnLength > dbColumnLengthValue;
        } else {
            return attributeColumnLength != dbColumnLengthValue;
        }
    }

    @Override
    public Integer getDefaultLength(String type) {
        return MAX_LENGTH;
    }

    @Override
    public String dropConstraint(String table, String constraintName) {
        return dropConstraintScript(table, constraintName);
    }

    /**
     * Reads the declared length: a number is parsed directly; otherwise the text is looked up as a
     * constant of the owner's source, or of the parent's when the owner has none, so NAME_LENGTH
     * with a constant value of 255 gives 255. Returns null when nothing is declared or the
     * constant is not found.
     */
    protected Integer getColumnLength(com.telsaria.studio.common.model.Entity owner,
                                      com.telsaria.studio.common.model.EntityAttribute attribute) {
        Integer length = null;
        if (!Strings.isNullOrEmpty(attribute.getLength())) {
            try {
                length = Integer.parseInt(attribute.getLength());
            } catch (NumberFormatException e) {
                // the length may refer to a constant declared in the entity source
                com.telsaria.studio.common.model.Entity sourceEntity = null;
                if (StringUtils.isNotBlank(owner.getSource())) {
                    sourceEntity = owner;
                } else if (owner.getParent() != null && StringUtils.isNotBlank(owner.getParent().getSource())) {
                    sourceEntity = owner.getParent();
                }

                if (sourceEntity != null) {
                    Map<String, String> constants = entityHelper.getConstantValues(sourceEntity);
                    if (constants.containsKey(attribute.getLength())) {
                        try {
                            length = Integer.parseInt(constants.get(attribute.getLength()));
                        } catch (NumberFormatException nfe) {
                            // A constant whose value is not a number fails with
                            // IllegalStateException.
                            throw new IllegalStateException("Cannot parse attribute length: " + attribute.getLength());
                        }
                    }
                }
            }
        }
        return length;
    }

    /**
     * A mapped datatype or enum column, a to-one reference or an embedded attribute.
     */
    protected boolean isPersistentColumn(com.telsaria.studio.common.model.EntityAttribute attribute) {
        return isSimpleColumn(attribute) || isToOneReference(attribute) || attribute.isEmbedded();
    }

    /**
     * Guava conversion from lowerCamel to UPPER_UNDERSCORE, e.g. orderLine to ORDER_LINE.
     */
    protected String toUpperSnakeCase(String str) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, str);
    }

    /**
     * A class-typed attribute whose cardinality is not many and that maps to a column, or, for a
     * composite key, to a non-blank set of join columns.
     */
    protected boolean isToOneReference(com.telsaria.studio.common.model.EntityAttribute attribute) {
        return (StringUtils.isNotBlank(attribute.getColumn()) ||
                attribute.isCompKeyType() && StringUtils.isNotBlank(attribute.getConcatJoinColumns()))
                && attribute.isClass() && !attribute.getCardinality().isMany();
    }

    private boolean isSimpleColumn(com.telsaria.studio.common.model.EntityAttribute attribute) {
        return !Strings.isNullOrEmpty(attribute.getColumn()) && (attribute.isDatatype() || attribute.isEnum());
    }

    /**
     * Returns "precision, scale", or precision alone when the scale is 0. Unset values (-1) fall
     * back to 19 and 2 with a warning: precision 10 with scale -1 gives "10, 2", precision 12 with
     * scale 0 gives "12".
     */
    protected String getPrecisionScale(com.telsaria.studio.common.model.Entity entity,
                                       com.telsaria.studio.common.model.EntityAttribute attribute) {
        int precision = attribute.getPrecision();
        int scale = attribute.getScale();
        if (precision == -1) {
            log.warn(String.format(
                    "Decimal precision for attribute %s of the entity %s hasn't been set. Use default value 19",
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

    /**
     * Names are normalized with the main database connection settings.
     */
    protected boolean hasTable(DatabaseMetaData dbMetaData, String namespace, String tableName) {
        return hasTableIn(dbMetaData, metadata.getMainDbProperties(), namespace, tableName);
    }

    /**
     * True when getTables returns at least one row of type TABLE for the normalized name; views do
     * not count, and a null catalog does not narrow the search.
     */
    @SneakyThrows
    protected boolean hasTableIn(DatabaseMetaData dbMetaData,
                                 DatabaseConnection2 connectionParams,
                                 String namespace,
                                 String tableName) {
        try (ResultSet tables = dbMetaData.getTables(null, namespace,
                DbMetadataHelper.normalizeName(connectionParams, tableName),
                new String[]{"TABLE"})) {
            return tables.next();
        }
    }

    /**
     * Same lookup for functions; SQLExceptions are declared rather than hidden.
     */
    protected boolean hasFunction(DatabaseMetaData dbMetaData, DatabaseConnection2 connectionParams, String namespace, String functionName) throws SQLException {
        try (ResultSet functions = dbMetaData.getFunctions(
                null, namespace,
                DbMetadataHelper.normalizeName(connectionParams, functionName))) {
            return functions.next();
        }
    }

    /**
     * Blank names are rejected; each $ becomes an underscore, so shop$Customer gives
     * seq_id_shop_Customer.
     */
    @Override
    public String getSequenceName(String entityName) {
        if (StringUtils.isBlank(entityName)) {
            throw new IllegalArgumentException("entityName is blank");
        }
        return "seq_id_" + entityName.replace("$", "_");
    }

    /**
     * Runs "select max(column) from table" on the metadata's connection and keeps the last row
     * read; JDBC's getLong returns 0 for SQL NULL, so an empty table gives 0.
     */
    @SneakyThrows
    protected long queryMaxValue(DatabaseMetaData dbMetaData, String column, String table) {
        long maxPk = 0L;
        try (Statement st = dbMetaData.getConnection().createStatement()) {
            try (ResultSet rs = st.executeQuery(String.format("select max(%s) from %s", column, table))) {
                while (rs.next()) {
                    maxPk = rs.getLong(1);
                }
            }
        }
        return maxPk;
    }

    /**
     * Creates a sequence that starts above the table's current maximum id and lines up with step;
     * a table, a parent and an INTEGER or LONG id type are required.
     */
    @Override
    public String buildSequenceScript(com.telsaria.studio.common.model.Entity entity, DatabaseMetaData metaData, String namespace, long step) {
        String table = entity.getTable();
        Checks.checkState(table, "Table not found for " + entity.getFqn());
        Checks.checkState(entity.getParent(), "Parent is null");

        IdType idType = IdTypeResolver.resolve(entity);
        if (idType != IdType.INTEGER && idType != IdType.LONG) {
            throw new IllegalStateException("Incorrect id type(" + idType + ") for generation sequence");
        }

        long maxId = queryMaxValue(metaData, entity.getColumnName(EntityHelper.getIdAttribute(entity)), table);
        long start = 1L;
        // Empty tables start at 1. Otherwise max 40 with step 10 starts at 41, and max 37 with
        // step 10 at 37 + 3 = 40. A step of 0 with rows present throws ArithmeticException from
        // the modulo.
        if (maxId > 0L) {
            if (maxId % step == 0L) {
                start = maxId + 1L;
            } else {
                start = maxId + (step - maxId % step);
            }
        }
        return createSequenceScript(getSequenceName(entity.getName()), start, step);
    }

    /**
     * Name of the first imported foreign key on the table whose trimmed column equals the
     * normalized column name exactly; null when none matches or the metadata cannot be read.
     */
    @Nullable
    protected String findForeignKeyName(DatabaseMetaData dbMetaData, String namespace, String tableName, String columnName) {
        try (ResultSet keys = dbMetaData.getImportedKeys(dbMetaData.getConnection().getCatalog(), namespace,
                DbMetadataHelper.normalizeName(metadata, tableName))) {
            while (keys.next()) {
                String column = StringUtils.trimToEmpty(keys.getString("FKCOLUMN_NAME"));
                if (column.equals(DbMetadataHelper.normalizeName(metadata, columnName))) {
                    return keys.getString("FK_NAME");
                }
            }
        } catch (SQLException e) {
            return null;
        }
        return null;
    }

    /**
     * True when the table has an imported key from the attribute's column to the referenced
     * table's key column, all compared ignoring case; metadata errors are logged and give false.
     */
    protected boolean hasImportedKeyTo(DatabaseMetaData dbMetaData,
                                       String namespace,
                                       String tableName,
                                       com.telsaria.studio.common.model.EntityAttribute attribute,
                                       @Nullable String dbColumnName) {
        try (ResultSet keys = dbMetaData.getImportedKeys(dbMetaData.getConnection().getCatalog(), namespace,
                DbMetadataHelper.normalizeName(metadata, tableName))) {
            while (keys.next()) {
                String fkColumn = StringUtils.trimToEmpty(keys.getString("FKCOLUMN_NAME"));
                String pkTable = StringUtils.trimToEmpty(keys.getString("PKTABLE_NAME"));
                String pkColumn = StringUtils.trimToEmpty(keys.getString("PKCOLUMN_NAME"));
                String expectedTable = getReferencedTable(attribute);
                String expectedColumn = getPrimaryKeyColumn((com.telsaria.studio.common.model.Entity) attribute.getType());
                String sourceColumn = resolveColumnName(attribute, dbColumnName);
                if (StringUtils.equalsIgnoreCase(pkTable, expectedTable)
                        && StringUtils.equalsIgnoreCase(pkColumn, expectedColumn)
                        && StringUtils.equalsIgnoreCase(fkColumn, sourceColumn)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            log.error("Exception when try get imported keys", e);
        }
        return false;
    }

    /**
     * Tries the label itself, then each of its superclass names, against the temporal mapping.
     */
    @Override
    @Nullable
    public TemporalType findTemporalType(String label) {
        TemporalType type = findTemporalTypeByLabel(label);
        if (type != null) {
            return type;
        }
        for (String parentHierarchyClass : getSuperClassNames(label)) {
            type = findTemporalTypeByLabel(parentHierarchyClass);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    /**
     * First temporal mapping entry whose value equals the label, ignoring case, converted from its
     * key.
     */
    @Nullable
    private TemporalType findTemporalTypeByLabel(String label) {
        for (Map.Entry<String, String> entry : getTemporalTypeMapping().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(label)) {
                return TemporalType.fromString(entry.getKey());
            }
        }
        return null;
    }

    /**
     * Map from lower-cased join table name to owner and attribute, for MANY_TO_MANY attributes
     * with a join table declared directly on main data store entities; a join table declared twice
     * keeps the last attribute seen.
     */
    @Override
    public Map<String, EntityAttribute2> getManyToManyAttributes() {
        Map<String, EntityAttribute2> manyToManyAttributes = new HashMap<>();
        for (com.telsaria.studio.common.model.Entity entity : metadata.getEntities(metadata.getMainDataStore())) {
            for (com.telsaria.studio.common.model.EntityAttribute attribute : entity.getAttributes()) {
                if (attribute.getJoinTable() != JoinTable.EMPTY &&
                        attribute.getCardinality() == Cardinality.MANY_TO_MANY) {
                    manyToManyAttributes.put(attribute.getJoinTable().getName().toLowerCase(),
                            new EntityAttribute2(entity, attribute));
                }
            }
        }
        return manyToManyAttributes;
    }

    /**
     * Builds an underscore-joined name from the table prefix without its underscores, first split
     * at its first underscore, second and the attributes, keeping it under getMaxIdentifierLength.
     * A name that is too long is abbreviated entry by entry after the prefix and split-off part,
     * then cut to the limit; an abbreviated name is made unique through isNameInUse.
     */
    protected String buildShortName(String tablePrefix, String first, String second, LinkedHashSet<String> attributes, boolean deleteTs) {
        List<String> details = new ArrayList<>();

        int delimiterPos = -1;
        if (StringUtils.isNotBlank(tablePrefix)) {
            details.add(tablePrefix.replace("_", ""));
        }
        if (StringUtils.isNotBlank(first)) {
            delimiterPos = first.indexOf("_");
            if (delimiterPos != -1) {
                String part = first.substring(0, delimiterPos);
                details.add(part);
                // Removes every "PART_" occurrence from first, so SHOP_ORDER gives SHOP as its own
                // entry and ORDER after it.
                first = first.replace(part + "_", "");
            }
            details.add(first);
        }
        if (StringUtils.isNotBlank(second)) {
            details.add(second);
        }
        if (!attributes.isEmpty()) {
            details.addAll(attributes);
        }

        boolean fits = true;
        int startAbbrIndex = 0;
        int max = getMaxIdentifierLength();
        // A name fits only when strictly shorter than the limit.
        if (totalLength(details) >= max) {
            fits = false;
        }
        // The prefix and the split-off first part are never abbreviated.
        if (!Strings.isNullOrEmpty(tablePrefix)) {
            startAbbrIndex++;
        }
        if (delimiterPos != -1) {
            startAbbrIndex++;
        }

        // With the unlimited length of this class no name is abbreviated.
        int characters = 1;
        if (!fits) {
            characters = computeAbbreviation(details, startAbbrIndex);
        }

        boolean abbreviated = false;
        // Entries are abbreviated one at a time, stopping as soon as the name fits.
        for (int i = startAbbrIndex; !fits && i < details.size(); i++) {
            details.set(i, abbreviate(details.get(i), characters));
            fits = totalLength(details) < max;
            abbreviated = true;
        }

        StringBuilder fqn = new StringBuilder(Joiner.on("_").skipNulls().join(details));
        // A name still too long is cut to exactly max characters.
        if (fqn.length() >= max) {
            fqn.delete(max, fqn.length());
        }

        if (abbreviated) {
            makeNameUnique(fqn, deleteTs);
        }
        return fqn.toString();
    }

    /**
     * Appends 1, 2, ... until isNameInUse rejects the candidate no more, each try starting from
     * the base name and cutting it so name and counter stay within the limit; with max 30 and a
     * 30-character name, try 1 is the first 29 characters plus 1.
     */
    private void makeNameUnique(StringBuilder fqn, boolean deleteTs) {
        Integer indexCounter = 0;
        String tableFqn = fqn.toString();
        while (isNameInUse(tableFqn, deleteTs)) {
            indexCounter++;
            int max = getMaxIdentifierLength();
            int counterLength = indexCounter.toString().length();
            int nameLength = fqn.length();
            if (nameLength + counterLength > max) {
                tableFqn = fqn.substring(0, max - counterLength) + indexCounter;
            } else {
                tableFqn = fqn.toString() + indexCounter;
            }
        }
        fqn.replace(0, fqn.length(), tableFqn);
    }

    /**
     * Sum of entry lengths plus one separator between each pair: SHOP, ORDER, CUSTOMER give 5 + 6
     * + 9 - 1 = 19, the length of SHOP_ORDER_CUSTOMER.
     */
    private int totalLength(List<String> details) {
        int length = 0;
        for (String detail : details) {
            length += (detail.length() + 1);
        }
        return length - 1; // minus group separator('_')
    }

    /**
     * Largest letters-per-word count that keeps the fixed entries, each word of the remaining
     * entries at that count, and their separators under the limit.
     */
    private int computeAbbreviation(List<String> fqn, int rightIdx) {
        int characters;
        // With no entries after the fixed ones, 1 is returned.
        if (fqn.size() <= rightIdx) {
            characters = 1;
        } else {
            // Fixed entries count in full, each with its separator.
            int left = 0;
            for (int i = 0; i < rightIdx; i++) {
                left += fqn.get(i).length();
                left++; //separator
            }

            // Each remaining entry counts as many words as abbreviate will cut from it.
            int totalWords = 0;
            for (int i = rightIdx; i < fqn.size(); i++) {
                String section = fqn.get(i);
                if (StringUtils.isBlank(section)) {
                    continue;
                }
                totalWords += section.split("_").length;
            }

            int separators = fqn.size() - rightIdx - 1;

            characters = 1;
            // With max 30, fixed text of 5, 4 words and 1 separator, counts 1 to 5 give 10 to 26
            // and 6 gives 30, so the loop stops at 6.
            while (left + totalWords * characters + separators < getMaxIdentifierLength()) {
                characters++;
            }
            // Steps back to the last count that fit, 5 in that example; the result is 0 when even
            // one letter per word does not fit.
            characters -= 1;
        }

        return characters;
    }

    /**
     * Hook: no length limit unless a dialect overrides it.
     */
    protected int getMaxIdentifierLength() {
        return Integer.MAX_VALUE;
    }

    /**
     * Hook: no name counts as taken here, so makeNameUnique keeps its first candidate.
     */
    protected boolean isNameInUse(String id, boolean deleteTs) {
        return false;
    }
}
