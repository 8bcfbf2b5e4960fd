/*
 * Generates SQL DDL text from the project's entity model: create-table and constraint scripts
 * built from entity metadata, and per-column change statements found by comparing entity
 * attributes with JDBC DatabaseMetaData. Scripts are made of per-table sections between "-- begin
 * TABLE" and "-- end TABLE" markers; findTableBlock locates a section so appendTableBlock,
 * replaceTableBlock and removeTableBlock can add, overwrite or delete it. Generated statements use
 * '^' as the terminator, and replaceStatementDelimiters later turns a single '^' into ';' and a
 * doubled '^^' into '^'. The abstract members supply the dialect-specific parts, such as type
 * names, column constraints and alter statements. Overridable hooks such as getMaxNameLength,
 * isNameTaken, isSoftDeleteSupported and afterGeneration change naming and index rules.
 */
package com.telsaria.studio.backend.dbupdate;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.entity.IdEntities;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.metadata.datatype.DatatypeDescriptor;
import com.telsaria.studio.backend.settings.SettingsStore;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.events.LogMessage;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.InheritanceStrategy;
import com.telsaria.studio.common.model.ManyToManyRelation;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.NameValuePair;
import com.telsaria.studio.common.model.NamedAttributes;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.Property;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.ValueType;
import com.telsaria.studio.common.model.CharacterTypes;
import com.telsaria.studio.common.model.join.JoinConstants;
import com.telsaria.studio.common.model.join.JoinTable;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.NamedItem;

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

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The script-building methods here call the abstract members declared below, such as getTypeName,
 * buildColumnType and the alter statement builders, so a subclass controls the SQL types and alter
 * syntax that appear in the generated text.
 */
public abstract class AbstractDdlGenerator implements DbDialect {

    /**
     * The logger is bound to AbstractDdlGenerator.class, so messages from subclasses are also
     * logged under this class's name.
     */
    protected Logger logger = LoggerFactory.getLogger(AbstractDdlGenerator.class);
    /**
     * Table names are upper-cased before they are put into this marker, so a section for table
     * "orders" is opened by "-- begin ORDERS". Formatted with an empty name it gives the "-- begin
     * " prefix that collapseBlankLines looks for.
     */
    protected static final String BLOCK_BEGIN = "-- begin %s";
    protected static final String BLOCK_END = "-- end %s";
    /**
     * addSoftDeleteColumn appends this column to unique indexes of soft-delete entities, and
     * collectIndexChanges skips a unique index whose only column is this one.
     */
    protected static final String SOFT_DELETE_COLUMN = "DELETE_TS";
    protected static final String ID_COLUMN = "id";
    /**
     * Prefix for the index names built here. isUnmanagedIndex uses it together with the namespace
     * to decide which existing database indexes the model owns.
     */
    protected static final String INDEX_PREFIX = "IDX_";
    /**
     * getColumnLength(String) returns this value, so when an attribute has no length,
     * isLengthChanged compares the database length with the text of Integer.MAX_VALUE.
     */
    protected static final Integer MAX_NAME_LENGTH = Integer.MAX_VALUE;
    /**
     * Day-precision pattern (two-digit year, month, day) that getScriptName uses unless the
     * minute-format setting is on.
     */
    public static final DateFormat SCRIPT_DATE_FORMAT = new SimpleDateFormat("yyMMdd");
    public static final String UUID_TYPE = "UUID";

    /**
     * Project model that supplies the entities of the main data store, the base projects,
     * settings, the namespace and the main database properties. Nearly every method reads from it.
     */
    protected Project metadata;
    /**
     * Provides the main JDBC connection that getTypeMappings opens and closes around script
     * collection.
     */
    protected SchemaManager connectionProvider;
    /**
     * Helper used for embedded attribute maps, column attributes, embedded entities and inherited
     * member values.
     */
    protected EntityUtils2 entityTools;
    protected ReservedWords dialect;
    protected ColumnTypeMapper namer;
    protected SettingsStore context;
    /**
     * Event hub that receives the WARNING LogMessage posts for mandatory association columns.
     */
    protected EventHub project;
    /**
     * Supplies the localized text for those warning messages.
     */
    protected LocalizationManager messages;

    /**
     * Stores the collaborators as given, with no null checks, and the methods below rely on them;
     * subclasses pass them through this protected constructor.
     */
    protected AbstractDdlGenerator(Project metadata,
                                   SchemaManager connectionProvider,
                                   EntityUtils2 entityTools,
                                   ReservedWords dialect,
                                   ColumnTypeMapper namer,
                                   SettingsStore context,
                                   EventHub project,
                                   LocalizationManager messages) {
        this.metadata = metadata;
        this.connectionProvider = connectionProvider;
        this.entityTools = entityTools;
        this.dialect = dialect;
        this.namer = namer;
        this.context = context;
        this.project = project;
        this.messages = messages;
    }

    /**
     * Order matters: the first pattern needs a non-caret character on both sides of the '^', so
     * "^^" is left alone in the first pass and then reduced to "^" in the second. Reversing the
     * passes would turn an escaped "^^" into ';'. Example: "a^b" becomes "a;b" and "a^^b" becomes
     * "a^b". A '^' at the very start of the text has no preceding character and is not matched.
     */
    protected String replaceStatementDelimiters(String script) {
        script = script.replaceAll("([^\\^])\\^([^\\^]|\\z)", "$1;$2"); // replace single ^ with ;
        script = script.replaceAll("([^\\^])\\^{2}([^\\^]|\\z)", "$1\\^$2"); // replace double ^^ with ^
        return script;
    }

    /**
     * Removes one newline from a "\n\n" pair unless a "-- begin " tag starts right after the pair,
     * so blank lines inside and around sections shrink while one blank line before each section is
     * kept. Null or empty input is returned unchanged.
     */
    protected String collapseBlankLines(String script) {
        if (Strings.isNullOrEmpty(script)) {
            return script;
        }
        StringBuilder scriptBuilder = new StringBuilder(script);
        // After a deletion, the search restarts at the same position so longer runs shrink step by
        // step. For example, "a\n\n\nb" becomes "a\nb".
        int pos = scriptBuilder.indexOf("\n\n");
        String tag = String.format(BLOCK_BEGIN, "");
        while (pos != -1) {
            // indexOf(tag, pos) - 2 equals pos only when the tag begins immediately after the two
            // newlines. In that case the pair is kept and the search moves one character ahead.
            if (pos != scriptBuilder.indexOf(tag, pos) - 2) {
                scriptBuilder.deleteCharAt(pos);
                pos = scriptBuilder.indexOf("\n\n", pos);
            } else {
                pos = scriptBuilder.indexOf("\n\n", pos + 1);
            }
        }
        // The check is made on the original input, not the builder, and it removes the builder's
        // first character when the input began with a newline.
        if (script.startsWith("\n", 0)) {
            scriptBuilder.deleteCharAt(0);
        }
        scriptBuilder.trimToSize();
        return scriptBuilder.toString();
    }

    /**
     * Blank lines are collapsed before delimiters are converted, so the '^' handling works on text
     * that is already compacted.
     */
    protected String normalizeScript(String script) {
        script = collapseBlankLines(script);
        script = replaceStatementDelimiters(script);
        return script;
    }

    /**
     * Builds the table-creation script. First it adds one section per persistent, non-embeddable
     * entity that has a table and is not excluded, using the text from getDropTableSql
     * (EntityScriptBuilder). Then it adds a create-table section for each many-to-many join table,
     * and finally writes single-table inheritance columns through appendEntityConstraints.
     * appendTableBlock replaces the content of a section whose table already exists, so a later
     * call for the same table overwrites earlier text for that table.
     */
    @Override
    public String getDialectName() {
        StringBuilder script = new StringBuilder();
        for (ClassMetadata entity : metadata.getEntitiesByDataStore(metadata.getMainDataStore())) {
            if (entity.isPersistentEntity()
                    && !entity.isEmbeddable()
                    && !Strings.isNullOrEmpty(entity.getTable())
                    && !isTableExcluded(entity.getTable(), entity.isImported())) {
                String tableBlock = getDropTableSql(entity);
                appendTableBlock(script, entity.getTable(), tableBlock);
            }
        }
        for (ManyToManyRelation r : getSchemaTables().values()) {
            ClassMetadata entity = r.getEntity();
            MetaPropertyInfo attr = r.getAttribute();

            String table = attr.getJoinTable().getName();
            ClassIdentity attrType = attr.getType();
            // A join table counts as imported only when both the owning entity and the referenced
            // entity are imported. Otherwise isTableExcluded checks it as a local table.
            boolean imported = entity.isImported()
                    && attrType instanceof ClassMetadata
                    && ((ClassMetadata) attrType).isImported();

            if (isTableExcluded(table, imported)) {
                continue;
            }
            String tableBlock = buildJoinTableCreate(entity, attr);
            appendTableBlock(script, table, tableBlock);
        }
        appendEntityConstraints(metadata, script, true);

        return collapseBlankLines(script.toString());
    }

    /**
     * For each entity that has no table of its own but has an ancestor with one, gathers the
     * single-table sub-entities of that ancestor. It writes either their added columns (isCreate)
     * or their foreign keys and indexes into the ancestor's section. Entities already recorded in
     * processed are skipped.
     */
    private void appendEntityConstraints(Project metadata, StringBuilder script, boolean isCreate) {
        Set<ClassMetadata> processed = new HashSet<>();
        for (ClassMetadata entity : metadata.getEntitiesByDataStore(metadata.getMainDataStore())) {
            ClassMetadata tableParent = findTableParent(entity);
            if (tableParent == null || processed.contains(entity)) {
                continue;
            }
            List<ClassMetadata> subEntities = findSubEntities(tableParent, true);
            String columns = isCreate ?
                    buildColumnsScript(tableParent, subEntities) :
                    buildJoinTableScript(tableParent, subEntities);
            appendTableBlock(script, tableParent.getTable(), columns);
            processed.add(tableParent);
        }
    }

    /**
     * Requires an id attribute, and the Preconditions check uses a message naming the entity. The
     * id column is resolved through the entity so that column overrides apply. The result is the
     * "before" SQL of the statement that createTableStatement builds with that single key column.
     */
    @Override
    public String getCreateTableSql(ClassMetadata entity, boolean optimized) {
        MetaPropertyInfo idAttr = EntityUtils2.getIdAttribute(entity);
        Preconditions.checkNotNull(idAttr, "Id attribute not found. Entity: " + entity.getFqn());
        String table = entity.getTable();
        String idKey = entity.resolveColumn(idAttr);
        return createTableStatement(table, Collections.singletonList(idKey)).getBeforeSql();
    }

    /**
     * Builds the constraint script. Each entity that is neither a mapped superclass nor embeddable
     * and has a table gets a section from generateEntityScript, each many-to-many join table gets
     * its two foreign keys, and single-table sub-entity associations go into their parent's
     * section. afterGeneration runs before the blank lines are collapsed.
     */
    @Override
    public String getIdentifierQuote() {
        StringBuilder script = new StringBuilder();
        for (ClassMetadata entity : metadata.getEntitiesByDataStore(metadata.getMainDataStore())) {
            if (!entity.isMappedSuperclass()
                    && !entity.isEmbeddable()
                    && !Strings.isNullOrEmpty(entity.getTable())) {
                String defaultCheck = generateEntityScript(entity);
                // generateEntityScript returns "" for excluded tables, and skipping here avoids
                // adding an empty section.
                if (defaultCheck.isEmpty()) {
                    continue;
                }
                appendTableBlock(script, entity.getTable(), defaultCheck);
            }
        }

        for (ManyToManyRelation r : getSchemaTables().values()) {
            ClassMetadata entity = r.getEntity();
            MetaPropertyInfo attr = r.getAttribute();
            String table = attr.getJoinTable().getName();
            String tableScript = buildJoinTableConstraints(entity, attr);
            if (!Strings.isNullOrEmpty(tableScript)) {
                appendTableBlock(script, table, tableScript);
            }
        }
        appendEntityConstraints(metadata, script, false);

        afterGeneration();

        return collapseBlankLines(script.toString());
    }

    /**
     * Joins, one per line, the foreign key steps from getDropSteps, the unique index steps from
     * getCreateSteps and the plain index statements from getPrimaryKeyColumns. The order within
     * each group follows the list or map that supplies it.
     */
    protected String generateEntityScript(ClassMetadata entity) {
        if (isTableExcluded(entity.getTable(), entity.isImported())) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (DbScriptStep step : getDropSteps(entity)) {
            builder.append(step.getName()).append('\n');
        }
        for (DbScriptStep step : getCreateSteps(entity)) {
            builder.append(step.getName()).append('\n');
        }
        for (Map.Entry<String, String> entry : getPrimaryKeyColumns(entity).entrySet()) {
            builder.append(entry.getValue()).append('\n');
        }
        return builder.toString();
    }

    /**
     * Runs collectIndexChanges in create mode with no database metadata, so the result holds only
     * CREATE steps for the unique indexes derived from the model.
     */
    @Override
    public List<DbScriptStep> getCreateSteps(ClassMetadata entity) {
        List<DbScriptStep> result = new ArrayList<>();
        collectIndexChanges(entity, null, null, result, true);
        return result;
    }

    @Override
    public String getDropTableSql(ClassMetadata entity) {
        return new EntityScriptBuilder(entity, this).build();
    }

    /**
     * Returns a value only for an entity that has a parent and no table of its own. It walks up
     * the ancestors to the first one with a nonblank table and returns that ancestor when it is a
     * NamedItem; in every other case it returns null.
     */
    @Nullable
    protected ClassMetadata findTableParent(ClassMetadata entity) {
        if (entity.getParent() != null && Strings.isNullOrEmpty(entity.getTable())) {
            ClassMetadata cur = entity.getParent();
            while (cur != null && StringUtils.isBlank(cur.getTable())) {
                cur = cur.getParent();
            }
            return cur instanceof NamedItem ? cur : null;
        }
        return null;
    }

    /**
     * Recursively collects the single-table descendants of parent. An entity qualifies when its
     * own inheritance type is SINGLE_TABLE, or, when createOnly is set, its effective type from
     * EntityUtils2 is. Its parent must also match by fully qualified name, or parent must be a
     * NamedItem that it inherits from. Mapped superclasses with no persistent child are left out,
     * and the recursive calls always pass createOnly as true.
     */
    protected List<ClassMetadata> findSubEntities(ClassMetadata parent, boolean createOnly) {
        List<ClassMetadata> subEntities = new ArrayList<>();
        for (ClassMetadata entity : metadata.getEntitiesByDataStore(metadata.getMainDataStore())) {
            if (entity.getInheritanceType() == InheritanceStrategy.SINGLE_TABLE ||
                    (createOnly && EntityUtils2.getInheritanceType(entity) == InheritanceStrategy.SINGLE_TABLE)
            ) {
                if (entity.getParent() != null
                        && (Objects.equals(parent.getFqn(), entity.getParent().getFqn())
                        || (parent instanceof NamedItem && entity.inheritsFrom(parent)))
                        && !(entity.isMappedSuperclass() && !EntityUtils2.hasPersistentChild(entity, metadata))) {
                    subEntities.add(entity);
                    subEntities.addAll(findSubEntities(entity, true));
                }
            }
        }
        return subEntities;
    }

    /**
     * Returns one line per column of the sub-entities: getColumnTypeName for plain mapped
     * attributes and an add-column statement for each embedded column. It may add a discriminator
     * column, and the trailing newline is removed. Sub-entities outside the main data store are
     * ignored.
     */
    protected String buildColumnsScript(ClassMetadata entity, List<ClassMetadata> subEntities) {
        StringBuilder script = new StringBuilder();
        List<ClassMetadata> result = new ArrayList<>();
        for (ClassMetadata subEntity : subEntities) {
            if (metadata.getEntitiesByDataStore(metadata.getMainDataStore()).contains(subEntity)) {
                result.add(subEntity);
                for (MetaPropertyInfo attr : subEntity.getAttributes()) {
                    if (!Strings.isNullOrEmpty(attr.getColumn()) && !attr.isEmbedded() && isMappableColumn(attr)) {
                        script.append(getColumnTypeName(entity, attr)).append("\n");
                    }
                }
                for (Map.Entry<String, MetaPropertyInfo> entry : entityTools.getEmbeddedAttributeMap(subEntity).entrySet()) {
                    String column = entry.getKey();
                    script.append(buildAddColumnStatement(entity, entry.getValue(), column)).append("\n");
                }
            }
        }
        // The discriminator is added only when the platform version check passes, at least one
        // sub-entity contributed columns, and the entity is a single-table root. The column is
        // written as "DTYPE" even when createDiscriminatorAttribute reads another name from the
        // entity.
        if (VersionUtils.isPlatformAboveFive999(metadata.getBaseProjectsGroup())
                && !result.isEmpty() && EntityUtils2.isSingleTableRoot(entity, metadata)) {
            MetaPropertyInfo attr = createDiscriminatorAttribute(entity);
            String column = "DTYPE";
            script.append(buildAddColumnStatement(entity, attr, column)).append("\n");
            // With exactly one sub-entity, existing rows can be filled with its discriminator, or
            // with its name when no discriminator is set. For sub-entity "Manager" this gives
            // "update T set DTYPE = 'Manager' where DTYPE is null ^".
            if (result.size() == 1) {
                ClassMetadata subEntity = result.get(0);
                String discriminatorValue = StringUtils.isNotBlank(subEntity.getDiscriminator())
                        ? subEntity.getDiscriminator()
                        : subEntity.getName();
                script.append(getConstraintSql(entity.getTable(), column, "'" + discriminatorValue + "'", true)).append("\n");
            }
        }
        if (script.length() > 0) {
            script.deleteCharAt(script.length() - 1);
        }
        return script.toString();
    }

    /**
     * Returning null leaves the schema choice to the caller.
     */
    @Override
    public @Nullable String getDefaultSchemaName(DatabaseMetaData databaseMetaData, DbProperties props) {
        return null;
    }

    /**
     * For each sub-entity in the main data store, adds a foreign key statement and
     * getColumnAlterSql for every single-value association, followed by the unique index steps of
     * the entity itself. The last newline and anything after it are cut off, so the result has no
     * trailing newline; an empty script stays empty.
     */
    protected String buildJoinTableScript(ClassMetadata entity, List<ClassMetadata> subEntities) {
        StringBuilder script = new StringBuilder();
        List<ClassMetadata> classMetadataList = metadata.getEntitiesByDataStore(metadata.getMainDataStore());
        for (ClassMetadata subEntity : subEntities) {
            if (classMetadataList.contains(subEntity)) {
                for (MetaPropertyInfo attr : subEntity.getAttributes()) {
                    if (isSingleValueAssociation(attr)) {
                        DbScriptStep constraint = createForeignKeyConstraint(entity, attr, null);
                        script.append(constraint.getName()).append("\n");
                        script.append(getColumnAlterSql(entity, attr, null)).append("\n");
                    }
                }
            }
        }
        List<DbScriptStep> steps = new ArrayList<>();
        collectIndexChanges(entity, null, null, steps, true);
        for (DbScriptStep step : steps) {
            script.append(step.getName());
            script.append("\n");
        }
        int lastNewlineIndex = script.lastIndexOf("\n");
        if (lastNewlineIndex != -1) {
            script.replace(lastNewlineIndex, script.length(), "");
        }

        return script.toString();
    }

    /**
     * Chooses the column that references the parent's key. Under JOINED inheritance, the entity's
     * own primary-key join column wins when it is set. Under SINGLE_TABLE, the parent's join
     * column is used when it is set. Otherwise the resolved id column is used. Example: a JOINED
     * child with join column "PARENT_ID" returns "PARENT_ID"; with none set it returns its own id
     * column.
     */
    protected String getPrimaryKeyColumn(ClassMetadata classMetadata) {
        String primaryKeyColumn;
        ClassMetadata parent = EntityUtils2.findPersistentParent(classMetadata);
        if (parent != null &&
                (EntityUtils2.getInheritanceType(parent) == InheritanceStrategy.JOINED
                        || EntityUtils2.getInheritanceType(classMetadata) == InheritanceStrategy.JOINED)
                && !Strings.isNullOrEmpty(classMetadata.getPrimaryKeyJoinColumnName())) {
            primaryKeyColumn = classMetadata.getPrimaryKeyJoinColumnName();
        } else if (parent != null
                && !Strings.isNullOrEmpty(parent.getPrimaryKeyJoinColumnName())
                && EntityUtils2.getInheritanceType(classMetadata) == InheritanceStrategy.SINGLE_TABLE) {
            primaryKeyColumn = parent.getPrimaryKeyJoinColumnName();
        } else {
            MetaPropertyInfo idAttribute = EntityUtils2.getIdAttribute(classMetadata);
            primaryKeyColumn = classMetadata.resolveColumn(idAttribute);
        }
        return primaryKeyColumn;
    }

    /**
     * Tables in a foreign namespace, as decided by EntityUtils2, are excluded from every script
     * built here.
     */
    protected boolean isTableExcluded(String table, boolean imported) {
        return EntityUtils2.isForeignNamespace(metadata, table, imported);
    }

    /**
     * Opens the main connection for the duration of script collection and closes it afterwards,
     * logging the elapsed milliseconds at debug level. A SQLException is rethrown as
     * RuntimeException. The LinkedHashMap keeps the order of the scripts that DbScriptBuilder
     * produced.
     */
    @Override
    public Map<String, String> getTypeMappings() {
        Map<String, String> result = new LinkedHashMap<>();
        try (Connection connection = connectionProvider.getMainConnection()) {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            long begin = System.currentTimeMillis();
            result.putAll(collectScripts(dbMetaData));
            logger.debug("[perf] Generate update scripts took " + (System.currentTimeMillis() - begin) + " ms");
        } catch (SQLException e) {
            throw new RuntimeException("Cannot generate update scripts", e);
        }
        return result;
    }

    /**
     * The scripts come from a DbScriptBuilder that calls back into this generator, so overridden
     * dialect methods shape them.
     */
    protected Map<String, String> collectScripts(DatabaseMetaData dbMetaData) {
        DbScriptBuilder builder = new DbScriptBuilder(dbMetaData, this);
        builder.generateScripts();
        return builder.getScripts();
    }

    /**
     * Builds a LIKE pattern: the normalized namespace, an escaped underscore so the '_' matches
     * literally, and '%'. With namespace "abc" normalized to "ABC", the pattern is "ABC\_%".
     */
    protected String getTableNamePattern() {
        return SchemaManager.normalizeAppIdentifier(metadata, metadata.getNamespace()) + "\\_%";
    }

    /**
     * Only the text between the markers is replaced and the tags are kept. If the table has no
     * section yet, a new one is appended.
     */
    protected void replaceTableBlock(StringBuilder script, String table, String value) {
        TableBlock tableBlock = findTableBlock(script, table);
        if (tableBlock == TableBlock.NONE) {
            appendTableBlock(script, table, value);
        } else {
            script.replace(tableBlock.getContentStart(), tableBlock.getContentEnd(), value);
        }
    }

    /**
     * Null or empty content is ignored, so sections are never created empty. findTableBlock would
     * reject an empty section with an exception.
     */
    protected void appendTableBlock(StringBuilder script, String table, String value) {
        if (Strings.isNullOrEmpty(value)) {
            return;
        }
        table = table.toUpperCase();
        TableBlock tableBlock = findTableBlock(script, table);
        if (tableBlock == TableBlock.NONE) {
            String beginTag = String.format(BLOCK_BEGIN, table);
            script.append(beginTag).append('\n');
            script.append(value).append('\n');
            String endTag = String.format(BLOCK_END, table);
            script.append(endTag).append('\n');
        } else {
            replaceTableBlock(script, table, value);
        }
    }

    /**
     * Removes the whole section, including the trailing spaces, carriage return and newline that
     * findTableBlock counts as part of it.
     */
    protected void removeTableBlock(StringBuilder script, String table) {
        table = table.toUpperCase();
        TableBlock tableBlock = findTableBlock(script, table);
        if (tableBlock != TableBlock.NONE)
            script.replace(tableBlock.getBlockStart(), tableBlock.getBlockEnd(), "");
    }

    /**
     * Returns the offsets of the section for a table, or NONE when the begin tag is absent or has
     * no end tag after it. blockEnd is extended over following spaces and one line break.
     * contentStart and contentEnd are moved inward past space characters. Content that is empty or
     * only spaces makes contentEnd fall before contentStart, which raises
     * IllegalArgumentException.
     */
    protected TableBlock findTableBlock(StringBuilder script, String table) {
        table = table.toUpperCase();

        String beginTag = String.format(BLOCK_BEGIN, table);
        String endTag = String.format(BLOCK_END, table);

        int blockStart = indexOfBlockMarker(script, beginTag, 0);
        if (blockStart == -1) {
            return TableBlock.NONE;
        }

        // The end tag is searched only from the begin tag onward, so an end tag placed earlier in
        // the text is not used.
        int beginTagEnd = indexOfBlockMarker(script, endTag, blockStart);
        // With no closing tag the section is treated as absent, so appendTableBlock will append a
        // second section for the same table.
        if (beginTagEnd == -1) {
            // unclosed table block
            logger.warn("Database init script has unclosed table block. Block starts in line: " + blockStart);
            return TableBlock.NONE;
        }
        int blockEnd = beginTagEnd + endTag.length();
        int scriptLength = script.length();
        while ((blockEnd + 1 < scriptLength) && (script.charAt(blockEnd + 1) == ' ')) {
            blockEnd++;
        }
        if (((blockEnd + 1) < scriptLength) && (script.charAt(blockEnd + 1) == '\r')) {
            blockEnd++;
        }
        if (((blockEnd + 1) < scriptLength) && (script.charAt(blockEnd + 1) == '\n')) {
            blockEnd++;
        }
        // The "+ 1" skips the line break after the begin tag, and the "- 1" steps back from the
        // end tag toward the content.
        int contentStart = blockStart + beginTag.length() + 1;
        while (Character.isSpaceChar(script.charAt(contentStart))) contentStart++;
        int contentEnd = blockEnd - endTag.length() - 1;
        while (Character.isSpaceChar(script.charAt(contentEnd))) contentEnd--;

        if (blockEnd < blockStart || contentEnd < contentStart) {
            throw new IllegalArgumentException("Cannot parse DDL script.\n" +
                    "A table block must be of the following form:\n" +
                    "-- begin {TABLE_NAME}\n" +
                    "{CONTENT}\n" +
                    "-- end {TABLE_NAME}\n" +
                    "Please check your 'Init tables' and 'Init constraints' scripts");
        }
        return new TableBlock(blockStart, blockEnd, contentStart, contentEnd);
    }

    /**
     * Requires the marker to be followed by '\n', ' ' or '\r', so "-- begin AB" does not match
     * inside "-- begin ABC". The three forms are tried in turn and each searches the whole
     * remaining text. A blank script gives -1.
     */
    private int indexOfBlockMarker(StringBuilder script, String markerToLookFor, int scriptStart) {
        if (StringUtils.isBlank(script.toString())) {
            return -1;
        }

        int result = script.indexOf(markerToLookFor + "\n", scriptStart); // unix ending
        if (result == -1) {
            result = script.indexOf(markerToLookFor + " ", scriptStart); // windows ending w/ single whitespace
        }
        if (result == -1) {
            result = script.indexOf(markerToLookFor + "\r", scriptStart); // windows ending w/o whitespace
        }
        // The last fallback finds a marker that ends the text without a newline. The marker is
        // compiled into the regular expression as written.
        if (result == -1 && script.charAt(script.length() - 1) != '\n') {
            Matcher matcher = Pattern.compile(markerToLookFor + "$").matcher(script); // ending at the last line w/o newline character
            if (matcher.find())
                result = matcher.start();
        }

        return result;
    }

    /**
     * Boolean.valueOf accepts "true" in any case, and the default "false" selects the day pattern.
     * With the setting on, the name also gets hours and minutes, for example yyMMddHHmm.
     */
    public static String getScriptName(Project metadata, Date scriptDate) {
        if (Boolean.valueOf(metadata.getSettingOrDefault("scriptNameMinuteFormat", "false"))) {
            return new SimpleDateFormat("yyMMddHHmm").format(scriptDate);
        } else
            return SCRIPT_DATE_FORMAT.format(scriptDate);
    }

    /**
     * The name is normalized the way the database stores identifiers and then looked up in both
     * index listings. A null map, which getIndexInfo returns after a SQLException, counts as no
     * match.
     */
    protected boolean indexExists(String indexName, String table, DatabaseMetaData dbMetaData, String schema) {
        Map<String, List<String>> singleColumnResult = getIndexInfo(table, dbMetaData, schema, false);
        Map<String, List<String>> multiColumnResult = getIndexInfo(table, dbMetaData, schema, true);
        indexName = SchemaManager.normalizeAppIdentifier(metadata, indexName);
        return singleColumnResult != null && singleColumnResult.get(indexName) != null
                || multiColumnResult != null && multiColumnResult.get(indexName) != null;
    }

    /**
     * Nothing is produced for entities without a table or that are not persistent. In create mode
     * every unique index from the model becomes a CREATE step. In update mode the existing unique
     * indexes are read first: an index that matches the model and has the same columns is taken
     * out of the to-create map, and the others that the conditions below select get a DROP step.
     */
    protected void collectIndexChanges(ClassMetadata classMetadata, DatabaseMetaData dbMetaData,
                                       String schemaPattern, List<DbScriptStep> scriptSteps, boolean isCreate) {
        if (!(Strings.isNullOrEmpty(classMetadata.getTable()) || !classMetadata.isPersistentEntity())) {
            Map<String, LinkedHashSet<String>> uniqueIndexes = getUniqueIndexes(classMetadata);

            if (!isCreate) {
                Map<String, List<String>> originalIndexNames = getIndexInfo(classMetadata.getTable(), dbMetaData, schemaPattern, true);
                if (originalIndexNames != null) {
                    for (Map.Entry<String, List<String>> originalIndexEntry : originalIndexNames.entrySet()) {
                        // The database may report names in either case, so the model map is
                        // checked with the upper-case name first and then with the lower-case
                        // name.
                        String indexName = originalIndexEntry.getKey().toUpperCase();
                        LinkedHashSet<String> indexColumns = uniqueIndexes.get(indexName);
                        if (indexColumns == null) {
                            indexName = originalIndexEntry.getKey().toLowerCase();
                            indexColumns = uniqueIndexes.get(indexName);
                        }
                        // A database index that is absent from the model and does not start with
                        // IDX_ plus the namespace is neither unmanaged nor changed, so it is
                        // skipped and left in place. An index with changed columns is dropped and
                        // stays in the map, so it is recreated below.
                        if (!isUnmanagedIndex(classMetadata, originalIndexEntry, indexName, indexColumns)
                                && !hasIndexChanged(indexColumns, originalIndexEntry)) {
                            uniqueIndexes.remove(indexName);
                            continue;
                        }

                        // an unmanaged index or one whose columns changed is dropped
                        scriptSteps.add(new DbScriptStep(ScriptStepType.DROP, buildDropIndex(classMetadata.getTable(), indexName)));
                    }
                }
            }

            for (Map.Entry<String, LinkedHashSet<String>> indexEntry : uniqueIndexes.entrySet()) {
                // An index whose only column is DELETE_TS is not created.
                if (!(indexEntry.getValue().size() == 1
                        && indexEntry.getValue().iterator().next().equalsIgnoreCase(SOFT_DELETE_COLUMN))) {
                    scriptSteps.add(new DbScriptStep(
                            ScriptStepType.CREATE,
                            buildCreateUniqueIndex(classMetadata.getTable(),
                                    indexEntry.getKey(),
                                    indexEntry.getValue(),
                                    classMetadata)
                    ));
                }
            }
        }
    }

    /**
     * Returns false when the model has no index of that name. Otherwise it compares the columns
     * case-insensitively and in order; wrapping the database list in a set drops repeated column
     * names.
     */
    private boolean hasIndexChanged(LinkedHashSet<String> indexColumns, Map.Entry<String, List<String>> originalIndexEntry) {
        return indexColumns != null && columnsDiffer(new LinkedHashSet<>(originalIndexEntry.getValue()), indexColumns);
    }

    /**
     * True for a database index missing from the model whose name starts with IDX_ plus the
     * upper-cased namespace, unless isIndexCovered reports it. With namespace "abc",
     * "IDX_ABC_ORDER_UNIQ_CODE" qualifies when no model index of that name exists.
     */
    private boolean isUnmanagedIndex(ClassMetadata classMetadata, Map.Entry<String, List<String>> originalIndexEntry, String indexName, LinkedHashSet<String> indexColumns) {
        return indexColumns == null
                && indexName.toUpperCase().startsWith(INDEX_PREFIX + metadata.getNamespace().toUpperCase(), 0)
                && !isIndexCovered(originalIndexEntry.getValue(), classMetadata);
    }

    /**
     * Comparison depends on order: [A, B] and [B, A] differ, while [a, B] and [A, b] do not.
     */
    private boolean columnsDiffer(LinkedHashSet<String> columnsInDb, LinkedHashSet<String> columnsInEntity) {
        if (columnsInDb.size() != columnsInEntity.size()) {
            return true;
        } else {
            Iterator<String> i1 = columnsInDb.iterator();
            Iterator<String> i2 = columnsInEntity.iterator();
            while (i1.hasNext() && i2.hasNext()) {
                if (!i1.next().equalsIgnoreCase(i2.next())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * For a table that is not excluded this returns false, so isUnmanagedIndex will drop the
     * index. For an excluded table it returns true unless a subclass attribute maps a column that
     * is in the index.
     */
    protected boolean isIndexCovered(List<String> indexColumns, ClassMetadata classMetadata) {
        if (!isTableExcluded(classMetadata.getTable(), classMetadata.isImported())) {
            return false;
        } else {
            for (ClassMetadata subclass : EntityUtils2.findSubclassEntities(metadata, classMetadata)) {
                for (MetaPropertyInfo attribute : subclass.getAttributes()) {
                    String column = attribute.getColumn();
                    if (!Strings.isNullOrEmpty(column) && containsIgnoreCase(column, indexColumns)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean containsIgnoreCase(String str, Iterable<String> list) {
        for (String value : list) {
            if (value.equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps unique index names to their column sets. The sources are unique attributes of the
     * entity, its single-table sub-entities and mapped superclasses, unique embedded columns, and
     * the entity's named unique constraints. Attributes of NamedItem entities are left out. Later
     * entries replace earlier ones with the same name.
     */
    protected Map<String, LinkedHashSet<String>> getUniqueIndexes(ClassMetadata classMetadata) {
        Map<String, LinkedHashSet<String>> uniqueIndexes = new HashMap<>();
        if (StringUtils.isBlank(classMetadata.getTable())) {
            return uniqueIndexes;
        }
        List<MetaPropertyInfo> allAttributes = new ArrayList<>();

        boolean isNamedItem = classMetadata instanceof NamedItem;
        if (!isNamedItem) {
            allAttributes.addAll(EntityUtils2.getEntityAttributes(classMetadata));
        }
        List<ClassMetadata> subEntities = findSubEntities(classMetadata, true);
        for (ClassMetadata subEntity : subEntities) {
            if (!(subEntity instanceof NamedItem)) {
                allAttributes.addAll(subEntity.getAttributes());
            }
        }

        Map<String, MetaPropertyInfo> embeddedAttributeMap = new LinkedHashMap<>();
        if (!isNamedItem) {
            embeddedAttributeMap.putAll(entityTools.getEmbeddedAttributeMap(classMetadata));
        }
        for (ClassMetadata subEntity : subEntities) {
            if (!(subEntity instanceof NamedItem)) {
                embeddedAttributeMap.putAll(entityTools.getEmbeddedAttributeMap(subEntity));
            }
        }

        for (Map.Entry<String, MetaPropertyInfo> entry : embeddedAttributeMap.entrySet()) {
            MetaPropertyInfo attribute = entry.getValue();
            if (Strings.isNullOrEmpty(attribute.getColumn())) {
                continue;
            }
            if (attribute.isUnique()) {
                // Embedded column keys are upper-cased, while plain attribute columns below keep
                // the case written in the model. For table ORDERS and column code, the name is
                // "IDX_ORDERS_UNIQ_CODE".
                LinkedHashSet<String> columns = new LinkedHashSet<>(Collections.singletonList(entry.getKey().toUpperCase()));
                String indexName = buildUniqueIndexName(classMetadata.getTable(), columns);
                uniqueIndexes.put(indexName, addSoftDeleteColumn(columns, classMetadata));
            }
        }

        if (!isNamedItem) {
            allAttributes.addAll(getMappedSuperclassAttributes(classMetadata));
        }
        for (MetaPropertyInfo attribute : allAttributes) {
            if (Strings.isNullOrEmpty(attribute.getColumn())) {
                continue;
            }
            if (attribute.isUnique()) {
                String column = attribute.getColumn();
                LinkedHashSet<String> columns = new LinkedHashSet<>(Collections.singletonList(column));
                String indexName = buildUniqueIndexName(classMetadata.getTable(), columns);
                uniqueIndexes.put(indexName, addSoftDeleteColumn(columns, classMetadata));
            }
        }

        if (!isNamedItem) {
            List<MetaPropertyInfo> jpaColumnAttributes = entityTools.getColumnAttributes(classMetadata);
            // Column names that findAttributeByColumn cannot match are removed through the list's
            // iterator before the set is built, so only resolvable columns reach the index. The
            // constraint name is upper-cased to serve as the key.
            for (NamedAttributes na : classMetadata.getUniqueConstraints()) {
                Iterator<String> iterator = na.getAttributes().iterator();
                while (iterator.hasNext()) {
                    String column = iterator.next();
                    MetaPropertyInfo metaPropertyInfo = findAttributeByColumn(classMetadata, column, jpaColumnAttributes);
                    if (metaPropertyInfo == null) {
                        iterator.remove();
                    }
                }
                uniqueIndexes.put(na.getName().toUpperCase(),
                        addSoftDeleteColumn(new LinkedHashSet<>(na.getAttributes()), classMetadata)
                );
            }
        }
        return uniqueIndexes;
    }

    /**
     * Changes the given set in place and returns it. DELETE_TS is added only once, and only when
     * soft delete is enabled and the dialect does not report native support.
     */
    protected LinkedHashSet<String> addSoftDeleteColumn(LinkedHashSet<String> indexColumns, ClassMetadata classMetadata) {
        if (isSoftDeleteEnabled(classMetadata)
                && !isSoftDeleteSupported()
                && !containsIgnoreCase(SOFT_DELETE_COLUMN, indexColumns)) {
            indexColumns.add(SOFT_DELETE_COLUMN);
        }
        return indexColumns;
    }

    /**
     * Climbs only while the parent is a mapped superclass. For A extends M1 extends M2 extends E,
     * it returns the attributes of M1 and M2.
     */
    private List<MetaPropertyInfo> getMappedSuperclassAttributes(ClassMetadata classMetadata) {
        List<MetaPropertyInfo> attributes = new ArrayList<>();
        ClassMetadata parent = classMetadata.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            attributes.addAll(parent.getAttributes());
            attributes.addAll(getMappedSuperclassAttributes(parent));
        }
        return attributes;
    }

    /**
     * Groups column names by index name in the order of the result set, skipping rows that have no
     * index or column name. The boolean is passed as the JDBC "unique" argument and approximate is
     * false. Returns null when the query throws SQLException, which callers read as no
     * information.
     */
    @Nullable
    protected Map<String, List<String>> getIndexInfo(String ownerTable,
                                                     DatabaseMetaData dbMetaData,
                                                     String schemaPattern,
                                                     boolean returnOnlyMultiColumnIndexes) {
        Map<String, List<String>> result = new HashMap<>();
        try (ResultSet indexRS = dbMetaData.getIndexInfo(
                    dbMetaData.getConnection().getCatalog(),
                    schemaPattern,
                    SchemaManager.normalizeAppIdentifier(metadata, ownerTable),
                    returnOnlyMultiColumnIndexes,
                    false
            )) {
            while (indexRS.next()) {
                String fkName = indexRS.getString("INDEX_NAME");
                String columnName = indexRS.getString("COLUMN_NAME");
                if (Strings.isNullOrEmpty(fkName) || Strings.isNullOrEmpty(columnName)) {
                    continue;
                }
                List<String> columns = result.get(fkName);
                if (columns == null) {
                    columns = new ArrayList<>(Arrays.asList(columnName));
                    result.put(fkName, columns);
                } else {
                    columns.add(columnName);
                }
            }
        } catch (SQLException e) {
            return null;
        }
        return result;
    }

    /**
     * Collects the persistent entities in the main data store whose root entity is classMetadata,
     * whose inheritance root is absent or is that same root (compared by reference), and that
     * declare no inheritance type of their own. Base-project entities are added by the same rules
     * without the inheritance-type check. The entity itself and entities without a parent are
     * excluded.
     */
    protected List<ClassMetadata> findInheritingEntities(ClassMetadata classMetadata) {
        List<ClassMetadata> inheritingEntities = new ArrayList<>();
        for (ClassMetadata e : metadata.getEntitiesByDataStore(metadata.getMainDataStore())) {
            if (!e.isPersistentEntity() || e.equals(classMetadata) || e.getParent() == null) {
                continue;
            }
            ClassMetadata compiledEntityRoot = EntityUtils2.findInheritanceRoot(e);
            ClassMetadata entityRoot = EntityUtils2.findRootEntity(e);
            if (!(compiledEntityRoot == null || entityRoot == compiledEntityRoot)
                    || entityRoot == null
                    || !entityRoot.equals(classMetadata)
                    || e.getInheritanceType() != null) {
                continue;
            }
            inheritingEntities.add(e);
        }
        for (BaseProject prj : metadata.getBaseProjects()) {
            for (NamedItem namedItem : prj.getEntities()) {
                if (namedItem.getParent() == null) {
                    continue;
                }
                if (namedItem.equals(classMetadata)) {
                    continue;
                }
                ClassMetadata compiledEntityRoot = EntityUtils2.findInheritanceRoot(namedItem);
                ClassMetadata entityRoot = EntityUtils2.findRootEntity(namedItem);
                if (!(compiledEntityRoot == null || entityRoot == compiledEntityRoot)
                        || entityRoot == null
                        || !entityRoot.equals(classMetadata)) {
                    continue;
                }
                inheritingEntities.add(namedItem);
            }
        }
        return inheritingEntities;
    }

    /**
     * Defaults are the name "DTYPE" and a string type. The length is 100 when no discriminator
     * type is set, 1 for CHAR and 31 for STRING; other discriminator types leave the length unset.
     */
    protected MetaPropertyInfo createDiscriminatorAttribute(ClassMetadata classMetadata) {
        String name = classMetadata.getDiscriminatorColumnName();
        if (Strings.isNullOrEmpty(name)) {
            name = "DTYPE";
        }
        ClassIdentity type = JoinConstants.stringType;
        if (classMetadata.getDiscriminatorType() != null) {
            type = classMetadata.getDiscriminatorType().getDatatype();
        }

        MetaPropertyInfo attribute = new MetaPropertyInfo("discriminator", type, PropertyKind.DATATYPE, name);
        if (classMetadata.getDiscriminatorType() == null) {
            attribute.setLength("100");
        } else {
            switch (classMetadata.getDiscriminatorType()) {
                case CHAR:
                    attribute.setLength("1");
                    break;
                case STRING:
                    attribute.setLength("31");
                    break;
            }
        }
        return attribute;
    }

    /**
     * Without attribute overrides, returns the first attribute whose column equals the given one,
     * ignoring case. With overrides, an attribute matches through its override column, or through
     * its own column only when it has no override. Example: with override code to CODE2, "CODE2"
     * finds code and "CODE" does not.
     */
    @Nullable
    protected MetaPropertyInfo findAttributeByColumn(@Nullable ClassMetadata classMetadata,
                                                     String column,
                                                     Collection<MetaPropertyInfo> attributes) {
        if (classMetadata == null || classMetadata.getAllAttributeOverrides().isEmpty()) {
            return attributes.stream()
                    .filter(mpi -> mpi != null && column.equalsIgnoreCase(mpi.getColumn()))
                    .findFirst()
                    .orElseGet(() -> null);
        }
        LinkedHashMap<String, String> overrides = classMetadata.getAllAttributeOverrides();
        return attributes.stream()
                .filter(mpi -> {
                    if (mpi == null) {
                        return false;
                    }
                    if (column.equalsIgnoreCase(overrides.get(mpi.getName()))) {
                        return true;
                    }
                    return column.equalsIgnoreCase(mpi.getColumn()) && !overrides.containsKey(mpi.getName());
                })
                .findFirst()
                .orElseGet(() -> null);
    }

    /**
     * The SQL text follows the attribute's own column name. The variant below takes the column
     * name from the caller instead, for example for embedded or renamed columns.
     */
    protected String getColumnDefinition(ClassMetadata classMetadata, MetaPropertyInfo attribute, boolean isNull) {
        return attribute.getColumn() + " " + getColumnSql(classMetadata, attribute, isNull);
    }

    protected String getTypedColumnDefinition(ClassMetadata classMetadata, MetaPropertyInfo attribute, String columnName, boolean isNull) {
        return columnName + " " + getColumnSql(classMetadata, attribute, isNull);
    }

    protected String getDiscriminatorDefinition(ClassMetadata classMetadata) {
        return getColumnDefinition(classMetadata, createDiscriminatorAttribute(classMetadata), false);
    }

    /**
     * Used for the two columns of a join table: the subclass's type name followed by its column
     * constraints.
     */
    protected String getAttributeDefinition(MetaPropertyInfo attribute) {
        return getTypeName(attribute) + getColumnConstraints(attribute);
    }

    protected abstract String getSequenceDdl(ClassMetadata classMetadata);

    protected abstract String getTypeName(MetaPropertyInfo attribute);

    protected abstract String getColumnConstraints(MetaPropertyInfo attribute);

    /**
     * For an association, the referenced entity's id attribute stands in for the attribute; the
     * cast expects the attribute type to be a ClassMetadata.
     */
    protected MetaPropertyInfo resolveEntityIdAttribute(MetaPropertyInfo attribute) {
        if (attribute.isClass()) {
            return EntityUtils2.getIdAttribute((ClassMetadata) attribute.getType());
        }
        return attribute;
    }

    /**
     * Returns, keyed by column, a "create index ... ^" statement for each non-transient
     * MANY_TO_ONE association among the entity's own, single-table sub-entity and mapped
     * superclass attributes. Two attributes on the same column leave one entry, and HashMap
     * ordering decides the order in generateEntityScript.
     */
    @Override
    public Map<String, String> getPrimaryKeyColumns(ClassMetadata classMetadata) {
        List<MetaPropertyInfo> allAttributes = EntityUtils2.getEntityAttributes(classMetadata);
        for (ClassMetadata subEntity : findSubEntities(classMetadata, true)) {
            allAttributes.addAll(subEntity.getAttributes());
        }
        allAttributes.addAll(getMappedSuperclassAttributes(classMetadata));

        Map<String, String> primaryKeyColumns = new HashMap<>();
        for (MetaPropertyInfo attribute : allAttributes) {
            String column = attribute.getColumn();
            if (attribute.isTransient() || !attribute.isClass() || attribute.getCardinality() != Cardinality.MANY_TO_ONE) {
                continue;
            }
            String indexScript = buildCreateIndex(classMetadata, attribute, null);
            primaryKeyColumns.put(column, indexScript + '^');
        }
        return primaryKeyColumns;
    }

    /**
     * The table argument is not used in this form; the result is "drop index NAME ^" with the name
     * upper-cased.
     */
    protected String buildDropIndex(String owningTable, String fromIndexName) {
        return String.format("drop index %s ^", fromIndexName.toUpperCase());
    }

    /**
     * A blank name raises IllegalStateException naming the entity. For soft-delete entities the
     * statement comes from buildCreateUniqueIndexStatement, which a subclass can override. Null
     * column entries are skipped when the list is joined.
     */
    protected String buildCreateUniqueIndex(String tableName,
                                            String indexName,
                                            LinkedHashSet<String> indexColumns,
                                            ClassMetadata classMetadata) {

        if (StringUtils.isBlank(indexName)) {
            throw new IllegalStateException("Name for a unique index is empty. Check entity: " + classMetadata.getFqn());
        }

        if (isSoftDeleteEnabled(classMetadata)) {
            return buildCreateUniqueIndexStatement(tableName, indexName, indexColumns);
        }

        String columns = Joiner.on(", ").skipNulls().join(indexColumns);
        return String.format("create unique index %s on %s (%s) ^", indexName, tableName, columns);
    }

    /**
     * Soft delete is off for HSQL databases even when the entity declares it.
     */
    protected boolean isSoftDeleteEnabled(ClassMetadata classMetaData) {
        return classMetaData.isSoftDeleteEx()
                && metadata.getMainDbProperties().getType() != DbType.HSQL;
    }

    /**
     * Because this returns false, addSoftDeleteColumn adds DELETE_TS to the unique indexes of
     * soft-delete entities unless a subclass overrides it.
     */
    protected boolean isSoftDeleteSupported() {
        return false;
    }

    protected String buildCreateUniqueIndexStatement(String tableName, String indexName, LinkedHashSet<String> indexColumns) {
        String columns = Joiner.on(", ").skipNulls().join(indexColumns);
        return String.format("create unique index %s on %s (%s) ^", indexName, tableName, columns);
    }

    /**
     * Returns the statement without a terminator; getPrimaryKeyColumns appends the '^'. For table
     * ORDERS and column CUSTOMER_ID it returns "create index IDX_ORDERS_CUSTOMER on ORDERS
     * (CUSTOMER_ID)".
     */
    protected String buildCreateIndex(ClassMetadata classMetadata,
                                      MetaPropertyInfo attribute,
                                      @Nullable String updatedColumn) {
        Preconditions.checkNotNull(classMetadata.getTable(), "Table not found for " + classMetadata.getFqn());
        String column = getColumnName(attribute, updatedColumn);
        String tableName = classMetadata.getTable();
        String indexName = buildIndexName(tableName, column).toUpperCase();
        return String.format("create index %s on %s (%s)", indexName, tableName, column);
    }

    /**
     * A comma-separated list becomes underscore-joined parts cut to two characters each:
     * "FIRST_NAME, LAST_NAME" becomes "FINALANA". A single name ending in "_ID" loses that suffix,
     * so "CUSTOMER_ID" becomes "CUSTOMER". The suffix check is case-sensitive, so "customer_id" is
     * kept as is.
     */
    protected String getShortColumnName(String columns) {
        if (columns.contains(",")) {
            columns = columns.replaceAll(",\\s*", "_");
            return abbreviateName(columns, 2);
        }
        int posOfUnderscore = columns.lastIndexOf('_');
        return columns.endsWith("_ID") ? columns.substring(0, posOfUnderscore) : columns;
    }

    protected String buildIndexName(String tableName, String columns) {
        String columnForIndex = getShortColumnName(columns);
        return String.format("%s%s_%s", INDEX_PREFIX, tableName, columnForIndex);
    }

    /**
     * Each column is upper-cased and prefixed with '_'. Table ORDERS with columns [code, type]
     * gives "IDX_ORDERS_UNIQ_CODE_TYPE".
     */
    protected String buildUniqueIndexName(String tableName, LinkedHashSet<String> columnsSet) {
        StringBuilder columnsString = new StringBuilder();
        for (String column : columnsSet) {
            columnsString.append("_").append(column.toUpperCase());
        }
        return String.format("%s%s_UNIQ%s", INDEX_PREFIX, tableName, columnsString.toString());
    }

    /**
     * Called at the end of getIdentifierQuote before blank lines are collapsed; the base version
     * does nothing.
     */
    protected void afterGeneration() {
    }

    public void setNamespace(String namespace) {

    }

    /**
     * Concatenates the SQL type from getDefaultValueSql with whatever buildColumnType adds for the
     * column. An empty or null addition is skipped.
     */
    @Override
    public String getColumnSql(ClassMetadata classMetadata, MetaPropertyInfo attribute, boolean isNull) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDefaultValueSql(classMetadata, attribute));
        String constraints = buildColumnType(classMetadata, attribute, isNull);
        if (!Strings.isNullOrEmpty(constraints)) {
            builder.append(constraints);
        }
        return builder.toString();
    }

    /**
     * Attributes without a join table raise IllegalStateException. The join column takes the
     * owning entity's id type and the inverse column takes the association's type, and the two
     * form a composite primary key. Example: "create table T (\n    A_ID <type>,\n    B_ID
     * <type>,\n    primary key (A_ID, B_ID)\n)^" followed by a newline.
     */
    protected String buildJoinTableCreate(ClassMetadata attrContainer, MetaPropertyInfo attr) {
        JoinTable joinTable = attr.getJoinTable();
        if (joinTable == JoinTable.NULL_JOIN_TABLE) {
            throw new IllegalStateException("Join table can be generated for attributes with @JoinTable annotation only");
        }
        StringBuilder script = new StringBuilder();
        String table = joinTable.getName();
        String column1 = joinTable.getJoinColumn().getName();
        String column2 = joinTable.getInverseJoinColumn().getName();

        MetaPropertyInfo entityId = EntityUtils2.findIdAttribute(attrContainer);
        String idAttributeType = getAttributeDefinition(entityId);
        String entityType = getAttributeDefinition(attr);
        String join = String.format("create table %1$s (\n" +
                        "    %2$s %4$s,\n" +
                        "    %3$s %5$s,\n" +
                        "    primary key (%2$s, %3$s)\n" +
                        ")^",
                table, column1, column2,
                idAttributeType, entityType);
        script.append(join);
        script.append("\n");
        return script.toString();
    }

    @Nullable
    public String buildJoinTableConstraints(ClassMetadata attrContainer, MetaPropertyInfo attr) {
        JoinTable joinTable = attr.getJoinTable();
        ClassIdentity attrType = attr.getType();
        boolean imported = attrContainer.isImported()
                && attrType instanceof ClassMetadata
                && ((ClassMetadata) attrType).isImported();

        if (isTableExcluded(joinTable.getName(), imported)) {
            return null;
        }
        StringBuilder script = new StringBuilder();
        String column1 = joinTable.getJoinColumn().getName();
        String column2 = joinTable.getInverseJoinColumn().getName();
        // Names of 10 or more characters are cut to the first letter of each part:
        // "ORDER_PRODUCT_LINK" becomes "OPL", while "ORD_PROD" is kept.
        String tbName = joinTable.getName().length() < 10 ? joinTable.getName() : abbreviateName(joinTable.getName(), 1);
        // When both sides are the same entity, class names would give two identical constraint
        // names, so the join column names are used instead.
        boolean isSelfReferencing = Objects.equals(attrContainer.getFqn(), attr.getType().getFqn());
        String fkName1 = buildFkName(tbName, isSelfReferencing ?
                StringUtils.defaultString(column1) :
                toUpperSnakeCase(attrContainer.getClassName()));
        String referencedColumnName = joinTable.getJoinColumn().getReferencedColumnName();
        if (Strings.isNullOrEmpty(referencedColumnName)) {
            referencedColumnName = getPrimaryKeyColumn(attrContainer);
        }
        script.append(getForeignKeySql(joinTable.getName(), fkName1, column1, EntityUtils2.getTableName(attrContainer), referencedColumnName));
        script.append('\n');
        String fkName2 = buildFkName(tbName, isSelfReferencing ?
                StringUtils.defaultString(column2) :
                toUpperSnakeCase(attr.getType().getClassName()));
        referencedColumnName = joinTable.getInverseJoinColumn().getReferencedColumnName();
        if (Strings.isNullOrEmpty(referencedColumnName)) {
            referencedColumnName = getPrimaryKeyColumn((ClassMetadata) attr.getType());
        }
        script.append(getForeignKeySql(joinTable.getName(), fkName2, column2,
                getReferencedTable(attr), referencedColumnName));
        return script.toString();
    }

    /**
     * Empty parts from repeated underscores are dropped, and parts shorter than len are kept
     * whole. "order__line" with len 2 gives "ORLI".
     */
    protected String abbreviateName(String name, int len) {
        StringBuilder abbreviated = new StringBuilder();
        for (String str : name.split("_")) {
            if (!str.isEmpty()) {
                if (str.length() < len) {
                    abbreviated.append(str);
                } else {
                    abbreviated.append(str.substring(0, len));
                }
            }
        }
        return abbreviated.toString().toUpperCase();
    }

    /**
     * Returns the foreign key creation steps from buildEntityConstraints.
     */
    @Override
    public List<DbScriptStep> getDropSteps(ClassMetadata classMetadata) {
        return buildEntityConstraints(classMetadata);
    }

    /**
     * Returns null for attributes that are not single-value associations, so callers must check
     * the result.
     */
    protected DbScriptStep createForeignKey(ClassMetadata classMetadata,
                                            MetaPropertyInfo attribute,
                                            @Nullable String updatedColumn) {
        DbScriptStep key = null;
        if (isSingleValueAssociation(attribute)) {
            key = createForeignKeyConstraint(classMetadata, attribute, updatedColumn);
        }
        return key;
    }

    /**
     * Builds a foreign key step for each single-value association among the entity's own,
     * single-table sub-entity and mapped superclass attributes, and for each embedded association
     * column. It also adds an inheritance key to the parent table when JOINED inheritance applies.
     */
    private List<DbScriptStep> buildEntityConstraints(ClassMetadata classMetadata) {
        List<DbScriptStep> result = new ArrayList<>();

        ClassMetadata parentEntity = EntityUtils2.findRootEntity(classMetadata);
        ClassMetadata compiledEntityRoot = EntityUtils2.findInheritanceRoot(classMetadata);
        ClassMetadata persistedParent = EntityUtils2.findPersistentParent(classMetadata);
        List<MetaPropertyInfo> allAttributes = EntityUtils2.getEntityAttributes(classMetadata);
        for (ClassMetadata subEntity : findSubEntities(classMetadata, true)) {
            allAttributes.addAll(subEntity.getAttributes());
        }
        allAttributes.addAll(getMappedSuperclassAttributes(classMetadata));

        for (MetaPropertyInfo attribute : allAttributes) {
            if (isSingleValueAssociation(attribute)) {
                DbScriptStep key = createForeignKeyConstraint(classMetadata, attribute, null);
                result.add(key);
            }
        }

        Map<String, MetaPropertyInfo> embeddedAttributeMap = entityTools.getEmbeddedAttributeMap(classMetadata);
        for (Map.Entry<String, MetaPropertyInfo> entry : embeddedAttributeMap.entrySet()) {
            MetaPropertyInfo embeddedAttribute = entry.getValue();
            if (isSingleValueAssociation(embeddedAttribute)) {
                ClassMetadata idAttrItem = (ClassMetadata) embeddedAttribute.getType();
                result.add(createJoinConstraint(classMetadata.getTable(), entry.getKey().toUpperCase(), idAttrItem));
            }
        }

        // JOINED applies in three cases: the root entity is JOINED, is also the inheritance root,
        // and the entity sets no type of its own; the entity itself is JOINED and has a persistent
        // parent; or an inheritance root that is not the root entity is JOINED. The entity must
        // also have a table.
        if (((persistedParent != null &&
                parentEntity != null && parentEntity.getInheritanceType() == InheritanceStrategy.JOINED
                && parentEntity == compiledEntityRoot
                && classMetadata.getInheritanceType() == null) ||
                (persistedParent != null && classMetadata.getInheritanceType() == InheritanceStrategy.JOINED) ||
                (compiledEntityRoot != null && parentEntity != compiledEntityRoot &&
                        compiledEntityRoot.getInheritanceType() == InheritanceStrategy.JOINED)
        ) && !Strings.isNullOrEmpty(classMetadata.getTable())) {
            result.add(buildInheritanceConstraint(classMetadata));
        }
        return result;
    }

    /**
     * Example: ("ORDERS", "FK_ORDERS_CUSTOMER", "CUSTOMER_ID", "CUSTOMER", "ID") gives "alter
     * table ORDERS add constraint FK_ORDERS_CUSTOMER foreign key (CUSTOMER_ID) references
     * CUSTOMER(ID)^".
     */
    @Override
    public String getForeignKeySql(String table, String name, String column, String tableRef, String columnRef) {
        return String.format("alter table %s add constraint %s foreign key (%s) references %s(%s)^",
                table, name, column,
                tableRef, columnRef);
    }

    /**
     * The local column is the primary-key join column or the id column, and the referenced column
     * is the declared referenced column or the id column. For child table MANAGER with id column
     * ID, the constraint name is "FK_MANAGER_ID", because "ID" alone has no "_ID" suffix to strip.
     */
    private DbScriptStep buildInheritanceConstraint(ClassMetadata classMetadata) {
        String columns;
        String referencedColumn;
        if (classMetadata.getParent() == null) {
            throw new IllegalArgumentException("Parent entity is null");
        }
        String tableName = classMetadata.getTable();

        MetaPropertyInfo idAttribute = EntityUtils2.getIdAttribute(classMetadata);
        if (!Strings.isNullOrEmpty(classMetadata.getPrimaryKeyJoinColumnName())) {
            columns = classMetadata.getPrimaryKeyJoinColumnName();
        } else {
            columns = idAttribute.getColumn();
        }
        if (!Strings.isNullOrEmpty(classMetadata.getPrimaryKeyReferencedColumnName())) {
            referencedColumn = classMetadata.getPrimaryKeyReferencedColumnName();
        } else {
            referencedColumn = idAttribute.getColumn();
        }
        String name = buildFkName(tableName, columns).toUpperCase();
        ClassMetadata parentEntity = EntityUtils2.findPersistentParent(classMetadata);
        // Persistent parents without a table are skipped, so the key references the nearest
        // ancestor that has one.
        while (Strings.isNullOrEmpty(parentEntity.getTable())) {
            parentEntity = EntityUtils2.findPersistentParent(parentEntity);
        }
        String refTable = parentEntity.getTable();

        return new DbScriptStep(
                ScriptStepType.CREATE,
                getForeignKeySql(tableName, name, columns, refTable, referencedColumn)
        );
    }

    /**
     * The table must be set, and the Preconditions check uses a message naming the entity. The
     * referenced side comes from getReferencedTable and getPrimaryKeyColumn, and the cast expects
     * the attribute type to be a ClassMetadata. The constraint name is also passed to the step.
     * For ORDERS.CUSTOMER_ID the name is "FK_ORDERS_CUSTOMER".
     */
    protected DbScriptStep createForeignKeyConstraint(ClassMetadata classMetadata,
                                                      MetaPropertyInfo attribute,
                                                      @Nullable String updatedColumn) {
        Preconditions.checkNotNull(classMetadata.getTable(), "Table not found for " + classMetadata.getFqn());
        String tableName = classMetadata.getTable();
        String column = getColumnName(attribute, updatedColumn);
        String name = buildFkName(tableName, column).toUpperCase();
        String refTable = getReferencedTable(attribute);
        String refColumn = getPrimaryKeyColumn((ClassMetadata) attribute.getType());

        return new DbScriptStep(
                ScriptStepType.CREATE,
                getForeignKeySql(tableName, name, column, refTable, refColumn),
                name
        );
    }

    /**
     * Falls back to the column "ID" when the referenced entity has no id attribute.
     */
    protected DbScriptStep createJoinConstraint(String tableName, String column, ClassMetadata entityItem) {
        String refTable = EntityUtils2.getTableName(entityItem);
        MetaPropertyInfo idAttr = EntityUtils2.findIdAttribute(entityItem);
        String refColumn = idAttr == null ? "ID" : idAttr.getColumn();
        String name = buildFkName(tableName, column).toUpperCase();
        return new DbScriptStep(
                ScriptStepType.CREATE,
                getForeignKeySql(tableName, name, column, refTable, refColumn)
        );
    }

    /**
     * The result is not upper-cased here; the callers that need it upper-case it themselves.
     */
    protected String buildFkName(String tableName, String columns) {
        String FK_PREFIX = "FK_";
        return FK_PREFIX + tableName + "_" + getShortColumnName(columns);
    }

    /**
     * Looks the entity up by fully qualified name and climbs through parents until one has a
     * table. An unknown entity or a chain with no table raises IllegalStateException.
     */
    protected String getReferencedTable(Property attribute) {
        String tableFqn = attribute.getType().getFqn();
        ClassMetadata classMetadata = metadata.findEntityByFqn(tableFqn);
        if (classMetadata == null) {
            throw new IllegalStateException("Cannot find entity " + tableFqn);
        }
        String table = classMetadata.getTable();
        ClassMetadata parent = classMetadata.getParent();
        while (Strings.isNullOrEmpty(table) && parent != null) {
            table = parent.getTable();
            parent = parent.getParent();
        }
        if (StringUtils.isBlank(table)) {
            throw new IllegalStateException("Cannot find table for entity: " + classMetadata.getFqn());
        }
        return table;
    }

    @Override
    public abstract Collection<String> getIndexNames(String table);

    protected abstract String quoteName(String value);

    protected abstract String buildColumnType(ClassMetadata classMetadata, MetaPropertyInfo attribute, boolean isNewColumn);

    protected abstract SqlStatement readColumnMetadata(DatabaseMetaData dbMetaData, String schemaPattern, String columnName);

    protected abstract String buildAddColumnStatement(ClassMetadata classMetadata, MetaPropertyInfo attribute, String column);

    protected abstract String buildAlterColumnStatement(ClassMetadata classMetadata, MetaPropertyInfo attribute, String metadataType, @Nullable String updatedColumn);

    protected abstract String buildAlterTypeStatement(ClassMetadata classMetadata, MetaPropertyInfo attribute, String metadataType, @Nullable String updatedColumn);

    protected abstract String buildAlterNullableStatement(ClassMetadata classMetadata, MetaPropertyInfo attribute, String metadataType, @Nullable String updatedColumn);

    protected abstract String buildAddDefaultStatement(ClassMetadata classMetadata, MetaPropertyInfo attribute, @Nullable String updatedColumn);

    protected abstract String getIdentityType();

    /**
     * Returns the column's SQL type. The order is: a custom datatype's SQL type; the identity type
     * for IDENTITY ids; getTypeName for other ids and associations; the getViewNames entry for
     * temporal attributes; the quoted String or Integer class name for enums by their value type.
     * Anything else gives null.
     */
    @Override
    public String getDefaultValueSql(ClassMetadata classMetadata, MetaPropertyInfo attribute) {
        if (attribute.getType() instanceof DatatypeDescriptor) {
            DatatypeDescriptor customDataType = (DatatypeDescriptor) attribute.getType();
            String sqlType = customDataType.getSqlType();
            if (StringUtils.isNotBlank(sqlType)) {
                return sqlType;
            }
        }
        if (attribute.isClass() || attribute.isId()) {
            if (attribute.isId() && IdEntities.resolveIdType(classMetadata) == IdType.IDENTITY) {
                return getIdentityType();
            } else {
                return getTypeName(attribute);
            }
        } else if (attribute.getTemporalType() != null) {
            return getViewNames().get(attribute.getTemporalType().toString());
        } else if (attribute.isEnum()) {
            ClassDescriptor enumInfo = (ClassDescriptor) attribute.getType();
            if (enumInfo.getType() == ValueType.String) {
                return quoteName(DataType.String.getClassName());
            } else if (enumInfo.getType() == ValueType.Integer) {
                return quoteName(DataType.Integer.getClassName());
            } else {
                throw new IllegalStateException("Unknown enum type: " + enumInfo.getType());
            }
        }
        return null;
    }

    /**
     * Non-mandatory attributes return only the subclass's add-default statement. For mandatory
     * ones, an update filling nulls with the default value goes first. Without a default,
     * association columns get a commented-out update with a placeholder and a posted warning.
     * Example: enum column STATUS with first value 'A' gives "update T set STATUS = 'A' where
     * STATUS is null ^" and the alter statement on the next line.
     */
    protected String buildColumnDefinition(ClassMetadata classMetadata,
                                           MetaPropertyInfo attribute,
                                           @Nullable String updatedColumn) {
        String column = getColumnName(attribute, updatedColumn);
        String addDefaultStatement = buildAddDefaultStatement(classMetadata, attribute, column);
        if (attribute.isMandatory()) {
            if (StringUtils.isNotBlank(addDefaultStatement)) {
                addDefaultStatement = "\n" + addDefaultStatement;
            }
            String tableName = classMetadata.getTable();
            String defaultValue = getDefaultValue(attribute);
            if (defaultValue != null) {
                addDefaultStatement = getConstraintSql(
                        tableName,
                        column,
                        defaultValue,
                        true) + addDefaultStatement;
            } else {
                if (attribute.isClass()) {
                    project.post(new LogMessage("WARNING", messages.getFormattedMessage("AbstractDdlGenerator.alterMandatoryWarning",
                            classMetadata.getName(), attribute.getName(), tableName, column)));
                    addDefaultStatement = "-- " + getConstraintSql(
                            tableName,
                            column,
                            "<default_value>",
                            true) + addDefaultStatement;
                }
            }
        }
        return addDefaultStatement;
    }

    /**
     * Each insert goes at position 0, so the final order is: the definition without "not null " as
     * a comment, then a commented update with a placeholder and no where clause, then the
     * commented add-default statement, then the original definition. Applies only to mandatory
     * associations, and a warning is posted.
     */
    protected void addMandatoryColumnComment(StringBuilder definition, ClassMetadata classMetadata,
                                             MetaPropertyInfo attribute, String column) {
        if (attribute.isMandatory() && attribute.isClass()) {
            String updateStatement = definition.toString().replace("not null ", "");
            definition.insert(0, "-- " + buildAddDefaultStatement(classMetadata, attribute, column) + "\n");
            definition.insert(0, "-- " + getConstraintSql(
                    classMetadata.getTable(),
                    column,
                    "<default_value>",
                    false) + "\n");
            definition.insert(0, "-- " + updateStatement + "^\n");
            project.post(new LogMessage("WARNING", messages.getFormattedMessage("AbstractDdlGenerator.addMandatoryWarning",
                    attribute.getColumn(), classMetadata.getTable())));
        }
    }

    /**
     * Only the column is upper-cased. Example: ("ORDERS", "status", "'A'", true) gives "update
     * ORDERS set STATUS = 'A' where STATUS is null ^".
     */
    @Override
    public String getConstraintSql(String tableName, String column, String defaultValue, boolean isNullConstraint) {
        Preconditions.checkNotNull(tableName, "Table not found");
        Preconditions.checkNotNull(column, "column is null");
        String query = String.format("update %1$s set %2$s = %3$s",
                tableName,
                column.toUpperCase(),
                defaultValue);
        if (isNullConstraint)
            query += " where " + column.toUpperCase() + " is null";
        query += " ^";
        return query;
    }

    /**
     * Builds an update statement whose assignments follow the map's iteration order, separated by
     * ",\n". Example: {A='1', B='2'} gives "update T set A = '1',\n B = '2' ^\n". A non-null
     * enumCheck is appended on its own line before the terminator.
     */
    @Override
    public String getInsertSql(String table, Map<String, String> values, @Nullable String enumCheck) {
        StringBuilder sql = new StringBuilder("update ").append(table).append(" set");
        int counter = 0;
        int size = values.size();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            sql.append(" ").append(entry.getKey()).append(" = ").append(entry.getValue());
            if (counter < size - 1) {
                sql.append(",\n");
            }
            counter++;
        }
        if (enumCheck != null) {
            sql.append("\n").append(enumCheck);
        }
        sql.append(" ^\n");
        return sql.toString();
    }

    /**
     * A non-null updatedColumn wins. Otherwise composite-key attributes use their concatenated
     * join columns. The column is checked for null with the attribute name in the message and
     * returned in upper case.
     */
    protected String getColumnName(MetaPropertyInfo attribute, @Nullable String updatedColumn) {
        if (updatedColumn != null) {
            return updatedColumn.toUpperCase();
        } else {
            String column = attribute.isCompKeyType() ? attribute.getConcatJoinColumns() : attribute.getColumn();
            Preconditions.checkNotNull(column, attribute.getName() + " column is null");
            return column.toUpperCase();
        }
    }

    /**
     * Associations and untyped attributes get null. Enum-like descriptors use their first value,
     * quoted for string enums, so values [A, B] give "'A'" and an integer enum starting at 10
     * gives "10". An enum with no values gives null. Plain datatypes use getQuotedName of the type
     * label.
     */
    @Nullable
    protected String getDefaultValue(MetaPropertyInfo attribute) {
        String value = null;
        ClassIdentity type = attribute.getType();
        if (type != null && !attribute.isClass()) {
            if (type instanceof ClassDescriptor) {
                ClassDescriptor e = (ClassDescriptor) type;
                if (e.getValues().isEmpty())
                    return value;
                NameValuePair firstEnumValue = e.getValues().get(0);
                value = (e.getType() == ValueType.String) ? ("'" + firstEnumValue.getValue() + "'") : firstEnumValue.getValue();
            } else {
                if (type instanceof DataType) {
                    value = getQuotedName(type.getLabel());
                }
            }
        }
        return value;
    }

    /**
     * Tries each candidate name from getIndexNames in turn and returns the first that
     * resolveDatatype maps to a DataType, or null when none does.
     */
    @Override
    @Nullable
    public DataType findColumnInfo(String indexName, int attrLen, int attrPrec) {
        Collection<String> indexNames = getIndexNames(indexName);
        for (String name : indexNames) {
            DataType columnType = resolveDatatype(name);
            if (columnType != null) {
                return columnType;
            }
        }
        return null;
    }

    /**
     * A name that appears among the getViewNames values maps to Date. Otherwise the first
     * getSequenceMappings entry with that value supplies a class name: CHARACTER maps to String,
     * and other names go through findByClassName with findByClassNameOrDefault as fallback.
     */
    @Nullable
    private DataType resolveDatatype(String name) {
        if (getViewNames().values().contains(name)) {
            return DataType.Date;
        } else {
            for (Map.Entry<String, String> entry : getSequenceMappings().entrySet()) {
                if (Objects.equals(entry.getValue(), name)) {
                    String typeName = entry.getKey();
                    if (CharacterTypes.CHARACTER.getClassName().equals(typeName)) {
                        return DataType.String;
                    }
                    DataType dataType = DataType.findByClassName(typeName);
                    if (dataType == null) {
                        dataType = DataType.findByClassNameOrDefault(typeName);
                    }
                    return dataType;
                }
            }
        }
        return null;
    }

    /**
     * Returns a drop-constraint statement with its own '^' and newline. For example, ("ORDERS",
     * "fk_x") gives "alter table ORDERS drop constraint FK_X^\n".
     */
    @Override
    public String getRenameSql(String tableName, String columnName) {
        return String.format("alter table %s drop constraint %s^\n", tableName, columnName.toUpperCase());
    }

    /**
     * Writes the drop statement only when the referencing column is still mapped, either by an
     * attribute of an entity with that table (compared ignoring case) or as a column of a
     * many-to-many join table.
     */
    private void appendDropForeignKeys(StringBuilder script, String keyName, String table, String column) {
        boolean duplicate = false;
        List<ClassMetadata> classMetadataList = metadata.getEntitiesByDataStore(metadata.getMainDataStore());
        for (ClassMetadata entity : classMetadataList) {
            if (StringUtils.equalsIgnoreCase(table, entity.getTable())) {
                for (MetaPropertyInfo attribute : entity.getAllAttributes()) {
                    if (StringUtils.equalsIgnoreCase(column, attribute.getColumn())) {
                        duplicate = true;
                        break;
                    }
                }
            }
        }
        if (!duplicate) {
            for (Map.Entry<String, ManyToManyRelation> entry : getSchemaTables().entrySet()) {
                String manyToManyTableName = entry.getKey();
                String manyToManyColumn1 = entry.getValue().getAttribute().getJoinTable().getJoinColumn().getName();
                String manyToManyColumn2 = entry.getValue().getAttribute().getJoinTable().getInverseJoinColumn().getName();
                if (!table.equalsIgnoreCase(manyToManyTableName)) {
                    continue;
                }
                if (column.equalsIgnoreCase(manyToManyColumn1)
                        || column.equalsIgnoreCase(manyToManyColumn2)) {
                    duplicate = true;
                    break;
                }
            }
        }
        if (!duplicate) {
            return;
        }
        script.append(getRenameSql(table, keyName.toUpperCase()));
    }

    /**
     * Reads the exported keys, that is foreign keys in other tables that reference ownerTable.
     * With isCheckForDuplicate it writes a drop only for keys whose column appendDropForeignKeys
     * still finds mapped; otherwise it drops each key. Returns null when nothing was written, and
     * wraps SQLException in RuntimeException.
     */
    protected DbScriptStep buildDropForeignKeyStatement(DatabaseMetaData dbMetaData,
                                                        String schemaPatterns,
                                                        String ownerTable,
                                                        boolean isCheckForDuplicate) {
        StringBuilder script = new StringBuilder();
        try {
            try (ResultSet fkRS = dbMetaData.getExportedKeys(
                    null,
                    schemaPatterns,
                    SchemaManager.normalizeAppIdentifier(metadata, ownerTable))) {
                while (fkRS.next()) {
                    String keyName = fkRS.getString("FK_NAME");
                    String table = fkRS.getString("FKTABLE_NAME");
                    String column = fkRS.getString("FKCOLUMN_NAME");
                    if (isCheckForDuplicate) {
                        appendDropForeignKeys(script, keyName, table, column);
                    } else {
                        script.append(getRenameSql(table, keyName.toUpperCase()));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQL exception", e);
        }

        if (script.length() > 0) {
            return new DbScriptStep(ScriptStepType.DROP, script.toString());
        }

        return null;
    }

    /**
     * Lists one column per line for the embedded entity and recurses into nested embedded
     * attributes. Entries in excluded are skipped by equality.
     */
    protected String buildEmbeddedColumns(ClassMetadata classMetadata, ClassMetadata embeddedClass,
                                          MetaPropertyInfo attribute, Collection<MetaPropertyInfo> excluded) {
        StringBuilder columnList = new StringBuilder();
        ClassMetadata embeddedEntity = entityTools.getEmbeddedEntity(embeddedClass, attribute);
        List<MetaPropertyInfo> attributes = embeddedEntity.getAttributes();
        for (MetaPropertyInfo embeddedAttr : attributes) {
            if (excluded.contains(embeddedAttr)) {
                continue;
            }
            if (columnList.length() != 0) {
                columnList.append('\n');
            }
            if (!embeddedAttr.isEmbedded()) {
                columnList.append(getColumnTypeName(classMetadata, embeddedAttr));
            } else {
                columnList.append(buildEmbeddedColumns(classMetadata, embeddedEntity, embeddedAttr, excluded));
            }
        }
        return columnList.toString();
    }

    /**
     * Compares a database column row with the attribute. When the type changed to a different
     * kind, it writes an add-column statement, preceded by the getSequenceInfo SQL when the column
     * may be dropped. Otherwise it writes an alter for string length, for type or scale, or for a
     * type change on non-string, non-decimal attributes, and then a mandatory-column definition
     * when nullability changed. useComment is passed on as isLengthChanged's composite-key flag.
     */
    protected String getColumnChangeScript(ClassMetadata classMetadata,
                                           MetaPropertyInfo attribute,
                                           ResultSet columnRS,
                                           @Nullable String updatedColumn,
                                           boolean useComment, boolean embedded) throws SQLException {

        StringBuilder constraint = new StringBuilder();
        String metadataType = columnRS.getString("TYPE_NAME").toLowerCase();
        int attrLen = columnRS.getInt("COLUMN_SIZE");
        int attrPrec = columnRS.getInt("DECIMAL_DIGITS");
        // Holds true when the database reports the column as not nullable ("NO"), which is then
        // compared with the model's mandatory flag.
        Boolean isNull = columnRS.getString("IS_NULLABLE").equals("NO");
        String type = getDefaultValueSql(classMetadata, attribute);
        boolean typeChanged = false;

        // Type comparison runs only when getIndexNames knows the model's type; otherwise
        // typeChanged stays false.
        if (!getIndexNames(type).isEmpty()) {
            typeChanged = isColumnTypeChanged(classMetadata, attribute, metadataType, type, attrLen);
        }
        boolean lengthChanged = isLengthChanged(classMetadata, attribute, attrLen, typeChanged ? type : metadataType, useComment);
        boolean requiredChanged;
        if (embedded) {
            MetaPropertyInfo embeddedKeyAttr = findEmbeddedKeyAttribute(classMetadata, updatedColumn);
            // An embedded column is compared with the composite-key attribute that owns it as a
            // join column; when there is no such attribute, nothing counts as changed.
            requiredChanged = embeddedKeyAttr != null && (isNull != embeddedKeyAttr.isMandatory());
        } else {
            requiredChanged = isNull != (attribute.isMandatory() || attribute.isId())
                    && !isEmbeddedIdAttribute(classMetadata, attribute);
        }

        boolean isTypeChanged = isTypeChanged(classMetadata, attribute, attrLen, metadataType);
        boolean isDecimalScaleChanged = isScaleChanged(classMetadata, attribute, attrPrec, metadataType);
        boolean isTypeSame = isSameType(metadataType, type);
        String column = updatedColumn == null ? attribute.getColumn() : updatedColumn;
        if (typeChanged && !isTypeSame) {
            if (isDroppableColumn(classMetadata, column)) {
                SqlStatement sqlStatement = getSequenceInfo(classMetadata.getTable(), column);
                if (!sqlStatement.getBeforeSql().isEmpty()) {
                    constraint.append(sqlStatement.getBeforeSql()).append('\n');
                }
                if (!sqlStatement.getAfterSql().isEmpty()) {
                    constraint.append(sqlStatement.getAfterSql()).append('\n');
                }
            }
            constraint.append(buildAddColumnStatement(classMetadata, attribute, column)).append('\n');
        } else {
            ClassIdentity attrItemType = attribute.getType();
            if (attrItemType.equals(DataType.String) && lengthChanged) {
                constraint.append(buildAlterColumnStatement(classMetadata, attribute, type, column)).append('\n');
            } else {
                if (isTypeChanged || isDecimalScaleChanged) {
                    if (attribute.getPrecision() != 0) {
                        constraint.append(buildAlterTypeStatement(classMetadata, attribute, type, column)).append('\n');
                    } else {
                        constraint.append(buildAlterNullableStatement(classMetadata, attribute, type, column)).append('\n');
                    }
                } else {
                    if (typeChanged && !attrItemType.equals(DataType.String)
                            && !attrItemType.equals(DataType.BigDecimal)) {
                        constraint.append(buildAlterNullableStatement(classMetadata, attribute, type, column)).append('\n');
                    }
                }
            }
            if (requiredChanged) {
                constraint.append(buildColumnDefinition(classMetadata, attribute, column)).append('\n');
            }
        }
        return constraint.toString();
    }

    /**
     * True when the entity's id attribute is an embeddable class that contains this attribute, so
     * those columns are exempt from the nullability comparison.
     */
    private boolean isEmbeddedIdAttribute(ClassMetadata classMetadata, MetaPropertyInfo attribute) {
        MetaPropertyInfo idAttribute = EntityUtils2.findIdAttribute(classMetadata);
        if (idAttribute != null && idAttribute.getType() instanceof ClassMetadata
                && ((ClassMetadata) idAttribute.getType()).isEmbeddable()) {
            ClassMetadata idClass = (ClassMetadata) idAttribute.getType();
            return idClass.getAttributes().contains(attribute);
        }
        return false;
    }

    /**
     * Returns the first composite-key attribute whose join-column map has a key equal to the
     * column, ignoring case, or null.
     */
    @Nullable
    protected MetaPropertyInfo findEmbeddedKeyAttribute(ClassMetadata classMetadata, String column) {
        for (MetaPropertyInfo attr : classMetadata.getAllAttributes()) {
            if (!attr.isCompKeyType()) {
                continue;
            }
            Map<String, String> joinColumns = attr.getJoinColumns();
            for (String joinColumn : joinColumns.keySet()) {
                if (StringUtils.equalsIgnoreCase(column, joinColumn)) {
                    return attr;
                }
            }
        }
        return null;
    }

    protected abstract boolean isSameType(String metadataType, String type);

    /**
     * Only BigDecimal attributes are compared. Example: the database reports 4 decimal digits and
     * the model scale is 2, and 4 is above -84, so this returns true.
     */
    protected boolean isScaleChanged(ClassMetadata classMetadata, MetaPropertyInfo attribute, int attrPrec, String metadataType) {
        return attribute.getType() == DataType.BigDecimal && attrPrec != attribute.getScale() && (attrPrec > -84 || attribute.getScale() == 0);
    }

    /**
     * Blank names are never droppable. Neither are columns listed among the entity's unmapped
     * columns, compared upper-cased, nor columns that start with the doNotDeleteColumnsStartedWith
     * prefix, which is checked case-sensitively. With prefix "OLD_", "OLD_NAME" is kept.
     */
    protected boolean isDroppableColumn(@Nullable ClassMetadata classMetadata, String column) {
        if (StringUtils.isBlank(column)) {
            return false;
        }
        if (classMetadata != null && classMetadata.getUnmappedColumns(true).contains(column.toUpperCase())) {
            return false;
        }
        String prefix = metadata.getSettingValue("doNotDeleteColumnsStartedWith");
        return StringUtils.isBlank(prefix) || !column.startsWith(prefix);
    }

    protected abstract boolean isTypeChanged(ClassMetadata classMetadata, MetaPropertyInfo attribute, int attrLen, String metadataType);

    public abstract boolean isColumnTypeChanged(ClassMetadata classMetadata, MetaPropertyInfo attribute, String metadataType, String type, int attrLen);

    /**
     * Applies only to String attributes. A database length of 0 becomes "", and a missing model
     * length falls back to getColumnLength(metadataType). The two lengths are compared as strings,
     * so database 255 and model 100 count as changed.
     */
    protected boolean isLengthChanged(ClassMetadata classMetadata,
                                      MetaPropertyInfo attribute,
                                      int attrLen,
                                      String metadataType,
                                      boolean isCompKeyElement) {
        if (attribute.getType() == DataType.String) {
            boolean result;
            String dbMetadataLen = attrLen == 0 ? "" : String.valueOf(attrLen);
            Integer attrMetadataLen = getColumnLength(classMetadata, attribute);
            String metadataLen;
            if (attrMetadataLen != null) {
                // A composite-key element with database length 3 and model length 31 is reported
                // as unchanged.
                if (isCompKeyElement && attrLen == 3 && attrMetadataLen == 31) {
                    return false;
                }
                metadataLen = attrMetadataLen.toString();
            } else {
                metadataLen = getColumnLength(metadataType).toString();
            }

            result = Strings.isNullOrEmpty(dbMetadataLen) != Strings.isNullOrEmpty(metadataLen)
                    || !Objects.equals(dbMetadataLen, metadataLen);

            return result;
        } else {
            return false;
        }
    }

    @Override
    public Integer getColumnLength(String metadataType) {
        return MAX_NAME_LENGTH;
    }

    /**
     * Builds a drop-constraint statement for the given name through getRenameSql.
     */
    @Override
    public String getIndexSql(String tableName, String indexName) {
        return getRenameSql(tableName, indexName);
    }

    /**
     * A numeric length is parsed directly. A non-numeric length is treated as a member name and
     * looked up among the inherited members of the entity, or of its parent when only the parent
     * has a source. If it resolves, the value must be numeric or IllegalStateException is raised;
     * if it does not resolve, the result is null. Example: "NAME_LENGTH" mapped to "50" gives 50.
     */
    protected Integer getColumnLength(ClassMetadata classMetadata, MetaPropertyInfo attribute) {
        String length = null;
        if (!Strings.isNullOrEmpty(attribute.getLength())) {
            try {
                length = String.valueOf(Integer.parseInt(attribute.getLength()));
            } catch (NumberFormatException e) {
                ClassMetadata origin = null;
                if (StringUtils.isNotBlank(classMetadata.getSource())) {
                    origin = classMetadata;
                } else if (classMetadata.getParent() != null
                        && StringUtils.isNotBlank(classMetadata.getParent().getSource())) {
                    origin = classMetadata.getParent();
                }
                if (origin != null) {
                    Map<String, String> inheritedMembers = entityTools.collectInheritedMembers(origin);
                    if (inheritedMembers.containsKey(attribute.getLength())) {
                        try {
                            length = String.valueOf(Integer.parseInt(inheritedMembers.get(attribute.getLength())));
                        } catch (NumberFormatException e1) {
                            throw new IllegalStateException("Cannot parse attribute length: " + attribute.getLength());
                        }
                    }
                }
            }
        }
        return length != null ? Integer.parseInt(length) : null;
    }

    protected boolean isMappableColumn(MetaPropertyInfo attr) {
        return isDatatypeColumn(attr) || isSingleValueAssociation(attr) || attr.isEmbedded();
    }

    protected String toUpperSnakeCase(String id) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, id);
    }

    /**
     * True for an association that has a column or a composite key and whose cardinality is not
     * to-many.
     */
    protected boolean isSingleValueAssociation(MetaPropertyInfo attribute) {
        return  (!Strings.isNullOrEmpty(attribute.getColumn()) || attribute.isCompKeyType())
                && attribute.isClass() && !attribute.getCardinality().isMany();
    }

    private boolean isDatatypeColumn(MetaPropertyInfo attribute) {
        return !Strings.isNullOrEmpty(attribute.getColumn()) && (attribute.isDatatype() || attribute.isEnum());
    }

    /**
     * A precision or scale of -1 means unset; the defaults 19 and 2 are used and a warning is
     * logged. Scale 0 is left out. Examples: (10, 0) gives "10" and (-1, -1) gives "19, 2".
     */
    protected String getPrecisionAndScale(ClassMetadata classMetadata, MetaPropertyInfo attribute) {
        int precision = attribute.getPrecision();
        int scale = attribute.getScale();
        if (precision == -1) {
            logger.warn(String.format("Decimal precision for attribute %s of the entity %s hasn't been set. Use default value 19", attribute, classMetadata));
            precision = 19;
        }
        if (scale == -1) {
            logger.warn(String.format("Decimal scale for attribute %s of the entity %s hasn't been set. Use default value 2", attribute, classMetadata));
            scale = 2;
        }
        return (scale != 0) ? precision + ", " + scale : String.valueOf(precision);
    }

    protected boolean tableExists(DatabaseMetaData dbMetaData, String schemaPattern, String table) {
        return tableExistsIn(dbMetaData, metadata.getMainDbProperties(), schemaPattern, table);
    }

    @SneakyThrows
    protected boolean tableExistsIn(DatabaseMetaData dbMetaData, DbProperties dbProperties, String schemaPattern, String table) {
        try (ResultSet tableResultSet = dbMetaData.getTables(
                null,
                schemaPattern,
                SchemaManager.normalizeDbIdentifier(dbProperties, table),
                new String[]{"TABLE"})) {
            return tableResultSet.next();
        }
    }

    protected boolean functionExists(DatabaseMetaData dbMetaData, DbProperties dbProperties, String schemaPattern, String functionName) throws SQLException {
        try (ResultSet resultSet = dbMetaData.getFunctions(
                null,
                schemaPattern,
                SchemaManager.normalizeDbIdentifier(dbProperties, functionName))) {
            return resultSet.next();
        }
    }

    /**
     * Example: "Order$Line" gives "seq_id_Order_Line". A blank name raises
     * IllegalArgumentException.
     */
    @Override
    public String getLowerCaseName(String entityName) {
        if (StringUtils.isBlank(entityName)) {
            throw new IllegalArgumentException("entityName is blank");
        }
        return "seq_id_" + entityName.replace("$", "_");
    }

    /**
     * Returns one more than the column's maximum. For an empty table the SQL max is NULL, which
     * getLong reads as 0, so the result is 1.
     */
    @SneakyThrows
    protected long getMaxValue(DatabaseMetaData dbMetaData, String column, String table) {
        try (Statement statement = dbMetaData.getConnection().createStatement();
             ResultSet resultSet = statement.executeQuery(String.format("select max(%s) from %s", column, table))) {
            long num = 0;
            while (resultSet.next()) {
                num = resultSet.getLong(1);
            }
            return num + 1;
        }
    }

    /**
     * Only entities whose direct parent is one of the two named base id classes are accepted; any
     * other parent raises IllegalStateException. The sequence named by getLowerCaseName starts
     * after the current maximum id, and 1 is passed as the third argument to getPaginationSql.
     */
    @Override
    public String getUpdateSql(ClassMetadata classMetadata, DatabaseMetaData dbMetaData, String schemaPattern) {
        String table = classMetadata.getTable();
        Preconditions.checkNotNull(table, "Table not found for " + classMetadata.getFqn());
        ClassMetadata parent = classMetadata.getParent();
        Preconditions.checkNotNull(parent, "Parent is null");

        boolean canGenerateSequence = Objects.equals(parent.getFqn(), "com.telsaria.cuba.core.entity.BaseIntegerIdEntity")
                || Objects.equals(parent.getFqn(), "com.telsaria.cuba.core.entity.BaseLongIdEntity");

        if (!canGenerateSequence) {
            throw new IllegalStateException("Incorrect parent(" + parent.getFqn() + ") for generation sequence");
        }
        String idColumn = classMetadata.resolveColumn(EntityUtils2.getIdAttribute(classMetadata));
        long maxValue = getMaxValue(dbMetaData, idColumn, table);
        return getPaginationSql(getLowerCaseName(classMetadata.getName()), maxValue, 1L);
    }

    /**
     * Returns the name of the first imported foreign key whose column equals the normalized
     * property column exactly. Returns null when there is none or when the query throws
     * SQLException.
     */
    @Nullable
    protected String getFkConstraintName(DatabaseMetaData dbMetaData, String schemaPattern, String table, String propertyColumn) {
        try (ResultSet keysRS = dbMetaData.getImportedKeys(
                dbMetaData.getConnection().getCatalog(),
                schemaPattern,
                SchemaManager.normalizeAppIdentifier(metadata, table))) {
            while (keysRS.next()) {
                String pkTableColumnName = StringUtils.trimToEmpty(keysRS.getString("FKCOLUMN_NAME"));
                if (pkTableColumnName.equals(SchemaManager.normalizeAppIdentifier(metadata, propertyColumn))) {
                    return keysRS.getString("FK_NAME");
                }
            }
        } catch (SQLException e) {
            // ignore
        }
        return null;
    }

    /**
     * True when an imported key of the table matches, ignoring case, the attribute's referenced
     * table, that table's key column and the attribute's own column. A SQLException gives false.
     */
    protected boolean isForeignKeyToEntity(DatabaseMetaData dbMetaData,
                                           String schemaPattern,
                                           String table,
                                           MetaPropertyInfo attribute,
                                           @Nullable String metadataColumnName) {
        try (ResultSet keysRS = dbMetaData.getImportedKeys(
                    dbMetaData.getConnection().getCatalog(),
                    schemaPattern,
                    SchemaManager.normalizeAppIdentifier(metadata, table))) {
            while (keysRS.next()) {
                String foreignKeyColumn = StringUtils.trimToEmpty(keysRS.getString("FKCOLUMN_NAME"));
                String primaryKeyTable = StringUtils.trimToEmpty(keysRS.getString("PKTABLE_NAME"));
                String primaryKeyColumn = StringUtils.trimToEmpty(keysRS.getString("PKCOLUMN_NAME"));
                String attrTable = getReferencedTable(attribute);
                String attrPrimaryKey = getPrimaryKeyColumn((ClassMetadata) attribute.getType());
                String attrForeignKey = getColumnName(attribute, metadataColumnName);

                if (StringUtils.equalsIgnoreCase(primaryKeyTable, attrTable)
                        && StringUtils.equalsIgnoreCase(primaryKeyColumn, attrPrimaryKey)
                        && StringUtils.equalsIgnoreCase(foreignKeyColumn, attrForeignKey)
                ) {
                    return true;
                }
            }
        } catch (SQLException e) {
            // ignore
        }
        return false;
    }

    /**
     * Tries the name itself first, then each candidate from getIndexNames, and returns the first
     * temporal type found.
     */
    @Override
    @Nullable
    public TemporalType findIndexInfo(String indexName) {
        TemporalType columnType = findDatatypeByValue(indexName);
        if (columnType != null) {
            return columnType;
        }
        Collection<String> indexNames = getIndexNames(indexName);
        for (String name : indexNames) {
            TemporalType datatypeType = findDatatypeByValue(name);
            if (datatypeType != null) {
                return datatypeType;
            }
        }
        return null;
    }

    /**
     * Matches values ignoring case and converts the first matching key with TemporalType.fromId.
     */
    @Nullable
    private TemporalType findDatatypeByValue(String name) {
        for (Map.Entry<String, String> entry : getViewNames().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return TemporalType.fromId(entry.getKey());
            }
        }
        return null;
    }

    /**
     * Keys are lower-cased join-table names, so when two attributes use the same join table, the
     * one found later replaces the earlier one. Only MANY_TO_MANY attributes that have a join
     * table are included.
     */
    @Override
    public Map<String, ManyToManyRelation> getSchemaTables() {
        Map<String, ManyToManyRelation> result = new HashMap<>();

        List<ClassMetadata> classMetadataList = metadata.getEntitiesByDataStore(metadata.getMainDataStore());
        for (ClassMetadata entity : classMetadataList) {
            for (MetaPropertyInfo attr : entity.getAttributes()) {
                if (attr.getJoinTable() != JoinTable.NULL_JOIN_TABLE && attr.getCardinality() == Cardinality.MANY_TO_MANY) {
                    result.put(attr.getJoinTable().getName().toLowerCase(), new ManyToManyRelation(entity, attr));
                }
            }
        }

        return result;
    }

    /**
     * Joins the prefix without underscores, the part of the name before its first '_', the rest of
     * the name, the suffix and the columns with '_'. The leading prefix and name part are never
     * abbreviated. If the result is not shorter than getMaxNameLength, later parts are abbreviated
     * one at a time, then the name is cut to the limit and made unique.
     */
    protected String generateIndexName(String indexPrefix,
                                       String indexName,
                                       String indexSuffix,
                                       LinkedHashSet<String> indexColumns) {
        List<String> identifiers = new ArrayList<>();
        int delimiterIndex = -1;
        if (StringUtils.isNotBlank(indexPrefix)) {
            identifiers.add(indexPrefix.replace("_", ""));
        }
        if (StringUtils.isNotBlank(indexName)) {
            delimiterIndex = indexName.indexOf("_");
            if (delimiterIndex != -1) {
                String namePrefix = indexName.substring(0, delimiterIndex);
                identifiers.add(namePrefix);
                indexName = indexName.replace(namePrefix + "_", "");
            }
            identifiers.add(indexName);
        }
        if (StringUtils.isNotBlank(indexSuffix)) {
            identifiers.add(indexSuffix);
        }
        if (!indexColumns.isEmpty()) {
            identifiers.addAll(indexColumns);
        }
        int maxLength = getMaxNameLength();
        // Example with a limit of 20: prefix "IDX_", name "SALES_ORDER_ITEM", suffix "UNIQ" and
        // column CODE give [IDX, SALES, ORDER_ITEM, UNIQ, CODE], a total of 30, so it does not
        // fit. Two leading parts stay fixed and reduceTo comes out as 1.
        boolean fitsMaxLength = totalLength(identifiers) < maxLength;
        int lastReduced = !Strings.isNullOrEmpty(indexPrefix) ? 1 : 0;
        if (delimiterIndex != -1) {
            lastReduced += 1;
        }
        int reduceTo = 1;
        if (!fitsMaxLength) {
            reduceTo = computeAbbreviationLength(identifiers, lastReduced);
        }
        // Continuing the example, ORDER_ITEM becomes "OI" (total 22), then UNIQ becomes "U" (total
        // 19), which fits, giving "IDX_SALES_OI_U_CODE".
        while (!fitsMaxLength && lastReduced < identifiers.size()) {
            identifiers.set(lastReduced, abbreviateName(identifiers.get(lastReduced), reduceTo));
            fitsMaxLength = totalLength(identifiers) < maxLength;
            lastReduced++;
        }
        StringBuilder indexNameBuilder = new StringBuilder(Joiner.on("_")
                .skipNulls()
                .join(identifiers));
        // This hard cut catches names that are still too long after every part has been
        // abbreviated.
        if (indexNameBuilder.length() >= maxLength) {
            indexNameBuilder.delete(maxLength, indexNameBuilder.length());
        }
        ensureUniqueIdentifier(indexNameBuilder);
        return indexNameBuilder.toString();
    }

    /**
     * Appends 1, 2 and so on while isNameTaken reports the name. The base is shortened so the
     * number still fits: with a limit of 10, a taken "IDX_ABCDEF" becomes "IDX_ABCDE1". With the
     * base isNameTaken the name is unchanged.
     */
    private void ensureUniqueIdentifier(StringBuilder indexNameBuilder) {
        Integer increment = 0;
        String newIndexName = indexNameBuilder.toString();
        while (isNameTaken(newIndexName)) {
            increment++;
            int maxLength = getMaxNameLength();
            int incrementLength = increment.toString().length();
            if (indexNameBuilder.length() + incrementLength > maxLength) {
                newIndexName = indexNameBuilder.substring(0, maxLength - incrementLength) + increment;
            } else {
                newIndexName = indexNameBuilder.toString() + increment;
            }
        }
        indexNameBuilder.replace(0, indexNameBuilder.length(), newIndexName);
    }

    /**
     * Adds one separator per part and removes the last one, so an empty list gives -1.
     */
    private int totalLength(List<String> indexParts) {
        int result = 0;
        for (String part : indexParts) {
            result += part.length() + 1;
        }
        return result - 1;
    }

    /**
     * Counts the length of the fixed leading parts with their separators, and the
     * underscore-separated pieces in the remaining parts. It then finds the largest per-piece
     * length n for which the fixed part, pieces times n and separators stay under the limit. In
     * the example: 10 + 4n + 2 < 20 holds for n = 1 but not for n = 2, so it returns 1.
     */
    private int computeAbbreviationLength(List<String> identifiers, int skipFirst) {
        if (identifiers.size() <= skipFirst) {
            return 1;
        }
        int firstParts = 0;
        for (int i = 0; i < skipFirst; i++) {
            firstParts += identifiers.get(i).length();
            firstParts++;
        }
        int identifiersLength = 0;
        for (int i = skipFirst; i < identifiers.size(); i++) {
            String identifier = identifiers.get(i);
            if (StringUtils.isNotBlank(identifier)) {
                identifiersLength += identifier.split("_").length;
            }
        }
        int numberOfProbableParts = 1;
        int separators = identifiers.size() - skipFirst - 1;
        while (firstParts + identifiersLength * numberOfProbableParts + separators < getMaxNameLength()) {
            numberOfProbableParts++;
        }

        return numberOfProbableParts - 1;
    }

    /**
     * The base has no length limit, so generateIndexName never abbreviates unless a subclass
     * returns a smaller value.
     */
    protected int getMaxNameLength() {
        return Integer.MAX_VALUE;
    }

    /**
     * The base reports no name as taken; a subclass can override this to make
     * ensureUniqueIdentifier add numbers.
     */
    protected boolean isNameTaken(String name) {
        return false;
    }
}
