/*
 * Renders a "create table" statement for an entity as text that ends in ")^". processing chooses
 * the first block of columns from the entity's inheritance: an entity with no persistent parent
 * takes its inherited attributes, a discriminator and its subclass columns; a child under
 * SINGLE_TABLE yields an empty string; JOINED and TABLE_PER_CLASS children gather their own
 * columns. After that it appends embedded and composite-key columns, the remaining persistent
 * attributes, the columns of single-table subclasses under "-- from" headings, and finally the
 * primary key. Groups are divided by a "--" line, and attributes rejected by deniedToInsert are
 * skipped at every stage.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.Entity.InheritanceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TableGenerator {

    /**
     * The SQL line-comment marker serves both as the empty line between column groups and as the
     * start of each subclass heading.
     */
    protected static final String COL_SEPARATOR = "--";
    protected static final String INDENT = "    ";

    protected Entity entity;
    protected AbstractDdlGenerator ddl;

    public TableGenerator(Entity entity, AbstractDdlGenerator ddl) {
        this.entity = entity;
        this.ddl = ddl;
    }

    /**
     * columnNames collects the names already written so that processRestPersistentAttributes does
     * not emit them twice. columnDefs always refers to the last non-empty group written, which
     * tells the later stages whether a separator is needed.
     */
    public String processing() {
        if (Strings.isNullOrEmpty(entity.getTable()))
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(entity.getDdlManipulationTable()).append(" (\n");
        Map<String, Collection<String>> subclassColumns = new HashMap<>();
        ArrayList<String> columnNames = new ArrayList<>();
        List<String> columnDefs = new LinkedList<>();

        if (EntityDesignHelper.getPersistentParent(entity) == null)
            subclassColumns = processNotPersistentParent(subclassColumns, columnNames, columnDefs);
        else {
            InheritanceType inheritanceType = entity.getInheritanceType();

            // With no strategy of its own, the entity takes the strategy of the nearest parent
            // that declares one, and defaults to SINGLE_TABLE; for example, a child of a JOINED
            // parent is treated as JOINED.
            if (inheritanceType == null) {
                Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
                inheritanceType = parentWithStrategy == null || parentWithStrategy.getInheritanceType() == null
                        ? InheritanceType.SINGLE_TABLE
                        : parentWithStrategy.getInheritanceType();
            }

            // A true result means a single-table child, whose columns live in the parent's table,
            // so no statement is produced.
            if (processInheritanceType(columnNames, columnDefs, inheritanceType))
                return "";
        }

        // The first group is written without a leading separator. appendRows leaves no trailing
        // comma, so each later group supplies its own through appendSeparator.
        appendRows(sb, columnDefs);

        columnDefs = processEmbeddedAttributes(sb, columnDefs);

        columnDefs = processRestPersistentAttributes(sb, columnNames, columnDefs);

        // Subclass lists from the single-table hierarchy replace any entry already stored under
        // the same fully qualified name.
        subclassColumns.putAll(collectColumnsFromChildrenWithSingleTableStrategy(entity));
        int rowsInserted = 0;

        if (!subclassColumns.isEmpty()) {
            // Keys are fully qualified names, and each one must resolve to a project entity or the
            // precondition fails. HashMap iteration order decides the order of the subclass
            // groups.
            for (String subclass : subclassColumns.keySet()) {
                Entity subEntity = ddl.studioProject.getEntity(subclass);
                Preconditions.checkNotNullArgument(subEntity, "Entity " + subclass + " not found");

                Collection<String> subclassAttrsDefs = subclassColumns.get(subEntity.getFqn());
                if (!subclassAttrsDefs.isEmpty()) {
                    if (!columnDefs.isEmpty())
                        appendSeparator(sb);

                    sb.append(INDENT).append(COL_SEPARATOR).append(" ");
                    // The heading shows the class name for a mapped superclass and the entity name
                    // for any other subclass.
                    sb.append("from ").append(subEntity.isMappedSuperclass() ? subEntity.getClassName() : subEntity.getName()).append("\n");
                    // Pointing columnDefs at this group makes the next subclass group and the
                    // primary key add their separator.
                    columnDefs = new ArrayList<>(subclassAttrsDefs);
                }
                rowsInserted += appendRows(sb, subclassAttrsDefs);
            }
        }

        insertPrimaryKey(sb, columnDefs, rowsInserted);

        sb.append("\n)^");
        return sb.toString();
    }

    /**
     * A separator comes before the key whenever any row precedes it, whether from subclass groups
     * (rowsInserted) or from the last group held in columnDefs. If the primary-key definition is
     * empty, nothing is written.
     */
    private void insertPrimaryKey(StringBuilder sb, List<String> columnDefs, int rowsInserted) {
        String primaryKeyDef = ddl.generatePrimaryKey(entity);
        if (!Strings.isNullOrEmpty(primaryKeyDef)) {
            if (rowsInserted > 0 || !columnDefs.isEmpty())
                appendSeparator(sb);

            sb.append(INDENT).append(primaryKeyDef);
        }
    }

    /**
     * Writes every attribute not handled yet, skipping embedded and composite-key attributes
     * (processEmbeddedAttributes writes those), denied and system attributes, and any attribute
     * whose column name matches an entry in columnNames under
     * DbIdentifierHelper.compareIdentifier. It returns the new group if it is non-empty; otherwise
     * it returns the incoming list, which keeps the "rows already written" signal intact.
     */
    protected List<String> processRestPersistentAttributes(StringBuilder sb, List<String> columnNames, List<String> columnDefs) {

        List<String> restPersistentAttributes = new LinkedList<>();
        for (EntityAttribute attr : getActualPersistentAttributes()) {
            if (!attr.isEmbedded() && !attr.isCompKeyType() && !deniedToInsert(attr)
                    && !columnNames.stream().anyMatch(columnName -> DbIdentifierHelper.compareIdentifier(columnName, entity.getColumnName(attr)))
                    && !attr.isSystem()
            ) {
                restPersistentAttributes.add(ddl.getColumnDefinition(entity, attr, true));
            }
        }

        if (!restPersistentAttributes.isEmpty()) {
            if (!columnDefs.isEmpty())
                appendSeparator(sb);

            columnDefs = restPersistentAttributes;
            appendRows(sb, columnDefs);
        }
        return columnDefs;
    }

    /**
     * Subclasses can override this hook. By default it returns the entity's own attributes.
     */
    protected List<EntityAttribute> getActualPersistentAttributes() {
        return entity.getAttributes();
    }

    /**
     * First writes the entity's embedded and composite-key columns, then those of its chain of
     * mapped-superclass parents, stopping at the first parent that is not a mapped superclass.
     * Each non-empty group gets a separator if earlier rows exist.
     */
    private List<String> processEmbeddedAttributes(StringBuilder sb, List<String> columnDefs) {
        List<String> embeddedColumns = generateEmbeddedColumns(entity);
        if (!embeddedColumns.isEmpty()) {
            if (!columnDefs.isEmpty())
                appendSeparator(sb);

            columnDefs = embeddedColumns;
            appendRows(sb, columnDefs);
        }

        Entity mappedSuper = this.entity.getParent();
        if (mappedSuper != null && mappedSuper.isMappedSuperclass()) {
            List<String> mappedSuperEmbeddedColumns = new LinkedList<>();
            while (mappedSuper != null && mappedSuper.isMappedSuperclass()) {
                mappedSuperEmbeddedColumns.addAll(generateEmbeddedColumns(mappedSuper));
                mappedSuper = mappedSuper.getParent();
            }

            if (!mappedSuperEmbeddedColumns.isEmpty()) {
                if (!columnDefs.isEmpty())
                    appendSeparator(sb);

                columnDefs = mappedSuperEmbeddedColumns;
                appendRows(sb, columnDefs);
            }
        }
        return columnDefs;
    }

    /**
     * Returns true only for SINGLE_TABLE. JOINED adds the primary-key join column first, typed by
     * the inherited attribute that has that column or, failing that, by the id attribute. It then
     * adds the non-embedded attributes of the mapped superclasses directly above, then the columns
     * of subclasses that share this table. TABLE_PER_CLASS copies every inherited attribute, as a
     * root entity does.
     */
    private boolean processInheritanceType(List<String> columnNames, List<String> columnDefs, InheritanceType inheritanceType) {
        switch (inheritanceType) {
            case SINGLE_TABLE:
                return true;

            case JOINED:
                //append primary key column name
                String idColumnName = getPrimaryKeyJoinColumnName(entity);
                EntityAttribute idAttr = ddl.getAttributeByColumn(
                        this.entity,
                        idColumnName,
                        this.entity.getInheritedAttributes()
                );

                if (idAttr == null) {
                    idAttr = EntityDesignHelper.getIdAttribute(entity);
                }
                columnDefs.add(idColumnName + " " + ddl.getPrimaryKeyDefinition(idAttr));

                Entity parent = EntityDesignHelper.getPersistentParent(entity);
                if (parent != null) {
                    List<EntityAttribute> superInheritedAttributes = new ArrayList<>();
                    // The persistent-parent check only guards this block. The walk restarts from
                    // the direct parent and collects mapped superclasses until it reaches a
                    // persistent parent or the top.
                    parent = entity.getParent();
                    while (parent != null && parent.isMappedSuperclass()) {
                        superInheritedAttributes.addAll(parent.getAttributes());
                        parent = parent.getParent();
                    }

                    for (EntityAttribute attr : superInheritedAttributes) {
                        if (attr.isEmbedded())
                            continue;

                        addAttrToTable(columnNames, columnDefs, attr);
                    }
                }

                processJoinedSubclassColumns(columnNames, columnDefs);
                break;

            case TABLE_PER_CLASS:
                //append all attributes and columns as for not persistent parent
                for (EntityAttribute attr : getSortedBlockOfInheritedAttributes(this.entity)) {
                    addAttrToTable(columnNames, columnDefs, attr);
                }
                break;
        }
        return false;
    }

    /**
     * The column name is taken as the text before the first space of each definition, so "NAME
     * varchar(255)" records "NAME" and later stages skip that column.
     */
    private void processJoinedSubclassColumns(List<String> columnNames, List<String> columnDefs) {
        Map<String, Collection<String>> persistentSubclassColumns = collectSubclassColumns(entity);
        for (Collection<String> subclassTable : persistentSubclassColumns.values()) {
            for (String columnDef : subclassTable) {
                columnNames.add(StringUtils.substringBefore(columnDef, " "));
                columnDefs.add(columnDef);
            }
        }
    }


    /**
     * Embedded attributes expand into their column definitions, but their names are not added to
     * columnNames. Any other attribute becomes "name definition", and it is dropped when either
     * the escape-trimmed name or the definition is empty.
     */
    private void addAttrToTable(List<String> columnNames, List<String> columnDefs, EntityAttribute attr) {
        if (deniedToInsert(attr))
            return;

        if (attr.isEmbedded())
            columnDefs.addAll(generateEmbeddedColumns(entity, attr));
        else {
            String columnName = DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(attr), false);
            String columnDef = ddl.generateColumn(entity, attr, true);

            if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(columnDef)) {
                columnDefs.add(columnName + " " + columnDef);
                columnNames.add(columnName);
            }
        }
    }


    /**
     * Path for an entity with no persistent parent. Sorted inherited attributes come first, with
     * ids and the UUID column leading. Under the resolved SINGLE_TABLE type, a discriminator is
     * added only when a discriminator name is set or a persistent child exists, while a declared
     * JOINED type always adds one. For SINGLE_TABLE, JOINED or no declared type the subclass
     * columns are collected; otherwise the map passed in is returned unchanged.
     */
    private Map<String, Collection<String>> processNotPersistentParent(Map<String, Collection<String>> subclassColumns, List<String> columnNames, List<String> columnDefs) {

        for (EntityAttribute attr : getSortedBlockOfInheritedAttributes(this.entity)) {

            boolean deniedDataBaseRepresentation = attr.isEmbedded() || deniedToInsert(attr);
            if (deniedDataBaseRepresentation) continue;

            String columnName = DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(attr), false);
            String columnDef = ddl.generateColumn(entity, attr, true);

            if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(columnDef)) {
                columnDefs.add(columnName + " " + columnDef);
                columnNames.add(columnName);
            }
        }


        if (EntityDesignHelper.getInheritanceType(entity) == InheritanceType.SINGLE_TABLE) {
            if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || EntityDesignHelper.existPersistentChild(entity, ddl.project))
                columnDefs.add(ddl.generateDiscriminatorColumn(entity));

            subclassColumns = collectSubclassColumns(entity);
        } else if (entity.getInheritanceType() == InheritanceType.JOINED) {
            columnDefs.add(ddl.generateDiscriminatorColumn(entity));

            subclassColumns = collectSubclassColumns(entity);
        } else if (entity.getInheritanceType() == null) {
            subclassColumns = collectSubclassColumns(entity);
        }
        checkDuplicateColumns(entity, subclassColumns);
        return subclassColumns;
    }

    /**
     * Runs only for single-table hierarchies. When the same column name appears in the lists of
     * two subclasses, it throws IllegalStateException naming both entities. Names are compared as
     * exact strings, and the root entity's own columns are not part of the check.
     */
    private void checkDuplicateColumns(Entity entity, Map<String, Collection<String>> subclassColumns) {
        if (EntityDesignHelper.getInheritanceType(entity) != InheritanceType.SINGLE_TABLE) {
            return;
        }

        Map<String, String> columns = new HashMap<>();
        for (Map.Entry<String, Collection<String>> columnsInfo : subclassColumns.entrySet()) {
            String ownerEntity = columnsInfo.getKey();
            Collection<String> attributesColumns = subclassColumns.get(ownerEntity);
            for (String columnDef : attributesColumns) {
                String columnName = extractColumnName(columnDef);
                if (StringUtils.isBlank(columnName)) {
                    continue;
                }
                if (columns.containsKey(columnName)) {
                    String message = String.format("Table '%s' contains duplicate columns '%s'. Please, check entities: '%s' and '%s'",
                            entity.getTable(),
                            columnName,
                            columns.get(columnName),
                            ownerEntity);
                    throw new IllegalStateException(message);
                } else {
                    columns.put(columnName, ownerEntity);
                }
            }
        }
    }

    @Nullable
    private String extractColumnName(@NotNull String columnDef) {
        // The reluctant "\\s+?" splits at single whitespace characters, so "CODE varchar(50)"
        // gives "CODE". A definition with leading whitespace gives an empty first token, and the
        // caller skips it as blank.
        String[] parts = columnDef.split("\\s+?");
        return parts.length == 0 ? null : parts[0].trim();
    }

    /**
     * Besides the inherited attributes, adds the id attribute when the id type is STRING and the
     * entity's own system attributes, each only if not already present.
     */
    private List<EntityAttribute> getSortedBlockOfInheritedAttributes(Entity entity) {
        List<EntityAttribute> inheritedAttributes = new ArrayList<>(entity.getInheritedAttributes());
        if (IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.STRING) {
            EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
            if (idAttr != null && !inheritedAttributes.contains(idAttr)) {
                inheritedAttributes.add(idAttr);
            }
        }

        for (EntityAttribute systemAttribute : entity.getAttributes()) {
            if (systemAttribute.isSystem() && !inheritedAttributes.contains(systemAttribute)) {
                inheritedAttributes.add(systemAttribute);
            }
        }

        //Sort columns: id and UUID columns first, then the rest
        inheritedAttributes.sort((x, y) -> {
            if (x.isId() && !y.isId() || !x.isId() && !y.isId()
                    && "UUID".equals(x.getColumn()) && !"UUID".equals(y.getColumn()))
                return -1;
            else if (y.isId() && !x.isId() || !x.isId() && !y.isId()
                    && "UUID".equals(y.getColumn()) && !"UUID".equals(x.getColumn()))
                return 1;
            else
                return 0;
        });
        return inheritedAttributes;
    }

    /**
     * Goes through the project entity list and collects, keyed by fully qualified name, the
     * columns of each direct child. A child qualifies when its parent's name matches, its own
     * strategy is unset or equals the parent's, it is not a mapped superclass without persistent
     * children, and, under JOINED, it shares this entity's table. Only non-joined hierarchies
     * recurse, which pulls in grandchildren.
     */
    protected Map<String, Collection<String>> collectSubclassColumns(Entity entity) {
        Map<String, Collection<String>> result = new HashMap<>();
        InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(entity);
        boolean joined = inheritanceType == InheritanceType.JOINED;

        for (Entity childEntity : this.ddl.projectEntities) {
            InheritanceType childInheritanceType = childEntity.getInheritanceType();

            if ((!joined || entity.compareTable(childEntity.getTable())) &&
                    childEntity.getParent() != null &&
                    !entity.equals(childEntity) &&
                    childEntity.getParent().getFqn().equals(entity.getFqn()) &&
                    (childInheritanceType == null || childInheritanceType == inheritanceType) &&
                    !(childEntity.isMappedSuperclass() && !EntityDesignHelper.existPersistentChild(childEntity, this.ddl.project))) {
                collectColumns(result, childEntity);

                if (!joined)
                    result.putAll(collectSubclassColumns(childEntity));
            }
        }
        return result;
    }

    /**
     * Only embedded and composite-key attributes contribute here; all other attributes are
     * ignored.
     */
    private List<String> generateEmbeddedColumns(Entity entity) {
        List<String> embeddedColumns = new ArrayList<>();
        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.isEmbedded()) {
                embeddedColumns.addAll(generateEmbeddedColumns(entity, attr));
                continue;
            }

            if (attr.isCompKeyType()) {
                embeddedColumns.addAll(generateCompKeyColumns(entity, attr));
            }
        }
        return embeddedColumns;
    }

    /**
     * For each key column, a new model copied from the key attribute gets its mandatory flag from
     * the association attribute that uses that join column, or false when there is none. Because
     * the flag is set on the copy, the key attribute itself is left unchanged.
     */
    private Collection<? extends String> generateCompKeyColumns(Entity entity, EntityAttribute attr) {
        List<String> columns = new ArrayList<>();
        Map<String, EntityAttribute> compKeyAttributes = EntityDesignHelper.fetchCompKeyAttributes(attr);
        for (Map.Entry<String, EntityAttribute> e : compKeyAttributes.entrySet()) {
            String joinColumnName = e.getKey();
            EntityAttribute keyAttr = e.getValue();
            EntityAttribute associationAttr = ddl.getAssociationAttrByJoinColumnName(entity, joinColumnName);
            EntityAttributeModel clonedModel = (EntityAttributeModel) new EntityAttributeModel().copyFrom(keyAttr);
            clonedModel.setMandatory(associationAttr != null && associationAttr.isMandatory());
            columns.add(ddl.getColumnDefinition(entity, clonedModel, joinColumnName, true));
        }
        return columns;
    }

    private List<String> generateEmbeddedColumns(Entity entity, EntityAttribute embedded) {
        List<String> columns = new ArrayList<>();
        Map<String, EntityAttribute> embeddedAttributes = EntityDesignHelper.fetchEmbeddedAttributes(embedded);
        for (Map.Entry<String, EntityAttribute> e : embeddedAttributes.entrySet()) {
            columns.add(ddl.getColumnDefinition(entity, e.getValue(), e.getKey(), true));
        }
        return columns;
    }


    /**
     * Collects each child's columns, keyed by fully qualified name, from the single-table
     * hierarchy returned by the DDL generator, and returns a fresh map.
     */
    private Map<String, Collection<String>> collectColumnsFromChildrenWithSingleTableStrategy(Entity entity) {
        List<Entity> childsList = this.ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity);
        Map<String, Collection<String>> result = new HashMap<>();
        for (Entity childEntity : childsList) {
            collectColumns(result, childEntity);
        }
        return new HashMap<>(result);
    }

    /**
     * Stores the child's columns under its fully qualified name, replacing any earlier entry.
     * Embedded and composite-key attributes expand into several definitions.
     */
    private void collectColumns(Map<String, Collection<String>> result, Entity childEntity) {
        List<String> ownColumns = new LinkedList<>();
        for (EntityAttribute attr : childEntity.getAttributes()) {
            if (deniedToInsert(attr))
                continue;

            if (attr.isEmbedded()) {
                ownColumns.addAll(generateEmbeddedColumns(childEntity, attr));
                continue;
            }

            if (attr.isCompKeyType()) {
                ownColumns.addAll(generateCompKeyColumns(childEntity, attr));
                continue;
            }
            ownColumns.add(ddl.getColumnDefinition(childEntity, attr, true));
        }
        result.put(childEntity.getFqn(), ownColumns);
    }

    /**
     * Leaves an attribute out of the DDL when it is not persistent, has an unknown type, is
     * maps-id, is a custom type with no SQL for the data store, or is neither insertable nor
     * updatable.
     */
    private boolean deniedToInsert(EntityAttribute attr) {
        return !ddl.isPersistent(attr)
                || attr.isUnknownType()
                || attr.isMapsId()
                || attr.isCustomTypeSqlLess(ddl.dataStore)
                || !(attr.isInsertable() || attr.isUpdatable());
    }

    /**
     * Closes the previous row with a comma and adds an indented "--" line between groups.
     */
    protected void appendSeparator(StringBuilder sb) {
        sb.append(",\n")
                .append(INDENT).append(COL_SEPARATOR).append('\n');
    }

    /**
     * Joins the rows with ",\n" and adds nothing after the last one, so the caller can follow it
     * with a separator or the closing parenthesis. The count returned is the number of
     * definitions; for example, three definitions return 3.
     */
    protected int appendRows(StringBuilder sb, Collection<String> columnDefs) {
        int rows = 0;
        for (Iterator<String> iterator = columnDefs.iterator(); iterator.hasNext(); ) {
            String columnDef = iterator.next();
            sb.append(INDENT).append(columnDef);
            rows++;
            if (iterator.hasNext()) {
                sb.append(',');
                sb.append('\n');
            }
        }
        return rows;
    }

    /**
     * Uses the explicit primary-key join column name when one is set; otherwise it falls back to
     * the column of the id attribute.
     */
    protected String getPrimaryKeyJoinColumnName(Entity entity) {
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            return entity.getPrimaryKeyJoinColumnName();
        } else {
            return EntityDesignHelper.getIdAttribute(entity).getColumn();
        }
    }
}
