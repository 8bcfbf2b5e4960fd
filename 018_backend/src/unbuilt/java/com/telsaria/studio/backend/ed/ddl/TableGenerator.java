/*
 * Builds the text of one SQL "create table" statement for a single entity, asking the dialect
 * generator for each column, primary key and discriminator definition. processing drives the flow.
 * It first collects inherited and key columns according to the inheritance strategy. Then it
 * appends embedded and composite-key columns, the entity's remaining persistent attributes, the
 * columns of subclasses stored in the same table, and finally the primary key. Rows go into one
 * StringBuilder in groups, and each step decides whether to open with a separator from the group
 * written before it, so the call order matters.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.model.Entity.InheritanceType.JOINED;
import static com.telsaria.studio.backend.model.Entity.InheritanceType.SINGLE_TABLE;
import static com.telsaria.studio.backend.model.Entity.InheritanceType.TABLE_PER_CLASS;

public class TableGenerator {
    /**
     * Written as an SQL line comment between column groups and before each subclass's "from"
     * label.
     */
    protected static final String COL_SEPARATOR = "--";
    protected static final String INDENT = "    ";
    protected Entity entity;
    /**
     * Dialect generator used by every step: column, primary key and discriminator definitions,
     * attribute lookups, the project and its entity list.
     */
    protected AbstractDdlGenerator ddl;

    public TableGenerator(Entity entity, AbstractDdlGenerator ddl) {
        this.entity = entity;
        this.ddl = ddl;
    }

    /**
     * Returns the full statement ending in ")^". Returns an empty string when the entity has no
     * table name or resolves to SINGLE_TABLE under a persistent parent.
     */
    public String processing() {
        if (Strings.isNullOrEmpty(entity.getTable())) return "";

        StringBuilder output = new StringBuilder();
        output.append("create table ").append(entity.getDdlManipulationTable()).append(" (\n");

        // Maps an entity fqn to the column definitions of subclasses stored in this table. The
        // helper may return a different map instance, so its result is reassigned.
        Map<String, Collection<String>> columnsFromChildrenWithSingleTableStrategy = new HashMap<>();
        // At first holds the bare column names of inherited attributes, which
        // processRestPersistentAttributes uses to skip duplicates. From the
        // processRestPersistentAttributes call on, it only signals whether a row was written,
        // which decides later separators.
        List<String> columns = new ArrayList<>();
        // Full "name definition" rows for the leading block: inherited attributes, the join key or
        // the discriminator.
        List<String> beforeColumns = new LinkedList<>();

        if (EntityDesignHelper.getPersistentParent(entity) == null) {
            columnsFromChildrenWithSingleTableStrategy =
                    processNotPersistentParent(columnsFromChildrenWithSingleTableStrategy, columns, beforeColumns);
        }else {
            InheritanceType inheritanceType = entity.getInheritanceType();

            // Without its own strategy, an entity with a persistent parent takes the strategy of
            // the ancestor found by getParentWithStrategy. SINGLE_TABLE is assumed when that
            // ancestor is absent or has no strategy.
            if (inheritanceType == null) {
                Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
                if (parentWithStrategy != null && parentWithStrategy.getInheritanceType() != null)
                    inheritanceType = parentWithStrategy.getInheritanceType();
                else
                    inheritanceType = SINGLE_TABLE;
            }

            // True only for SINGLE_TABLE: the child's columns are gathered into the root's
            // statement by the subclass collection, so nothing is produced here.
            if (processInheritanceType(columns, beforeColumns, inheritanceType)) {
                return "";
            }
        }
        // Writes the leading block without a trailing comma; each later group starts with
        // appendSeparator, which supplies it.
        appendRows(output, beforeColumns);
        // Returns the last non-empty group, so the next step knows whether to open with a
        // separator.
        beforeColumns = processEmbeddedAttributes(output, beforeColumns);

        columns = processRestPersistentAttributes(output, columns, beforeColumns);

        // Adds columns of SINGLE_TABLE descendants reported by the generator; an entry with the
        // same fqn replaces one from collectSubclassColumns.
        columnsFromChildrenWithSingleTableStrategy.putAll(collectColumnsFromChildrenWithSingleTableStrategy(entity));
        // Sums the subclass rows written, so insertPrimaryKey adds a separator even when columns
        // ends up empty.
        int count = 0;
        if (!columnsFromChildrenWithSingleTableStrategy.isEmpty()) {
            for (String keyClass : columnsFromChildrenWithSingleTableStrategy.keySet()) {
                // An fqn with no matching project entity fails through checkNotNullArgument with a
                // message naming it.
                Entity childEntity = ddl.studioProject.getEntity(keyClass);
                Preconditions.checkNotNullArgument(childEntity, "Entity " + keyClass + " not found");
                Collection<String> cols = columnsFromChildrenWithSingleTableStrategy.get(childEntity.getFqn());
                if (!cols.isEmpty()) {
                    if (!columns.isEmpty())
                        appendSeparator(output);
                    // Each non-empty subclass group gets a comment line such as "    -- from
                    // Customer", using the class name for mapped superclasses and the entity name
                    // otherwise.
                    output.append(INDENT).append(COL_SEPARATOR).append(" ");
                    output.append("from ")
                            .append(childEntity.isMappedSuperclass() ? childEntity.getClassName() : childEntity.getName())
                            .append("\n");
                    // Records that the last written group was non-empty.
                    columns = new ArrayList<>(cols);
                }
                count += appendRows(output, cols);
            }
        }
        // With the HSQL generator and an identity-type id, no primary key clause is appended;
        // every other combination gets one.
        if (!(ddl instanceof HsqlDdlGenerator) || !IdTypeHelper.isIdentityIdType(entity)) {
            insertPrimaryKey(output, columns, count);
        }
        // Closes the last row with a line break, the closing parenthesis and "^".
        output.append("\n)^");
        return output.toString();
    }

    /**
     * Appends the generator's primary key definition, preceded by a separator when any row came
     * before it. A null or empty definition adds nothing.
     */
    private void insertPrimaryKey(StringBuilder output, List<String> columns, int count) {
        String primaryKeyDef = ddl.generatePrimaryKey(entity);
        if (!Strings.isNullOrEmpty(primaryKeyDef)) {
            if (count > 0 || !columns.isEmpty()) {
                appendSeparator(output);
            }
            output.append(INDENT).append(primaryKeyDef);
        }
    }

    /**
     * Emits, as one group, each own attribute not written yet. Skipped are embedded and
     * composite-key attributes (processEmbeddedAttributes writes those), denied and system
     * attributes, and any whose column matches a name in columns by
     * DbIdentifierHelper.compareIdentifier. Returns the new group if it has rows, else the
     * previous group, so the caller can still tell whether anything was written.
     */
    protected List<String> processRestPersistentAttributes(StringBuilder output,
                                                           List<String> columns,
                                                           List<String> beforeColumns) {
        List<String> remainColumns = new LinkedList<>();

        for (EntityAttribute attr : getActualPersistentAttributes()) {
            if (!attr.isEmbedded()
                    && !attr.isCompKeyType()
                    && !deniedToInsert(attr)
                    && !columns.stream()
                                   .anyMatch(column -> DbIdentifierHelper
                                           .compareIdentifier(column, entity.getColumnName(attr)))
                    && !attr.isSystem()) {
                remainColumns.add(ddl.getColumnDefinition(entity, attr, true));
            }
        }
        if (!remainColumns.isEmpty()) {
            if (!beforeColumns.isEmpty()) {
                appendSeparator(output);
            }
            beforeColumns = remainColumns;
            appendRows(output, remainColumns);
        }
        return beforeColumns;
    }

    /**
     * Protected so a subclass can supply another list; here it is every attribute of the entity.
     */
    protected List<EntityAttribute> getActualPersistentAttributes() {
        return entity.getAttributes();
    }

    /**
     * Writes embedded and composite-key columns of the entity, then those of its chain of
     * mapped-superclass ancestors as a second group. Returns the last non-empty group, or the
     * incoming list when both are empty.
     */
    private List<String> processEmbeddedAttributes(StringBuilder output, List<String> beforeColumns) {
        List<String> columnsForInsert = beforeColumns;

        List<String> embeddedColumns = generateEmbeddedColumns(entity);
        if (!embeddedColumns.isEmpty()) {
            if (!beforeColumns.isEmpty())
                appendSeparator(output);
            columnsForInsert = beforeColumns = embeddedColumns;
            appendRows(output, embeddedColumns);
        }

        Entity parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            List<String> embeddedParentColumns = new LinkedList<>();
            // Stops at the first ancestor that is not a mapped superclass, or at the top.
            while (parent != null && parent.isMappedSuperclass()) {
                embeddedParentColumns.addAll(generateEmbeddedColumns(parent));
                parent = parent.getParent();
            }
            if (!embeddedParentColumns.isEmpty()) {
                if (!beforeColumns.isEmpty())
                    appendSeparator(output);
                columnsForInsert = beforeColumns = embeddedParentColumns;
                appendRows(output, embeddedParentColumns);
            }
        }

        return columnsForInsert;
    }

    /**
     * Fills the leading block for an entity with a persistent parent. Returns true only for
     * SINGLE_TABLE, meaning no table is generated; every other value returns false.
     */
    private boolean processInheritanceType(List<String> columns,
                                           List<String> beforeColumns,
                                           InheritanceType inheritanceType) {
        if (inheritanceType == SINGLE_TABLE) {
            return true;
        } else if (inheritanceType == JOINED) {
            // The join column is the explicit primary-key join column, else the id column. Its
            // type comes from the inherited attribute mapped to that column, or from the id
            // attribute when none matches.
            String joinColName = getPrimaryKeyJoinColumnName(entity);
            EntityAttribute attribute = ddl.getAttributeByColumn(entity, joinColName, entity.getInheritedAttributes());
            if (attribute == null)
                attribute = EntityDesignHelper.getIdAttributeOrNull(entity);
            beforeColumns.add(joinColName + " " + ddl.getPrimaryKeyDefinition(attribute));

            if (EntityDesignHelper.getPersistentParent(entity) != null) {
                List<EntityAttribute> attributes = new ArrayList<>();
                Entity parent = entity.getParent();
                // Collects attributes of the mapped-superclass ancestors directly above this
                // entity; embedded ones are then skipped.
                while (parent != null && parent.isMappedSuperclass()) {
                    attributes.addAll(parent.getAttributes());
                    parent = parent.getParent();
                }
                for (EntityAttribute fa : attributes) {
                    if (fa.isEmbedded()) continue;
                    addAttrToTable(columns, beforeColumns, fa);
                }
            }
        } else if (inheritanceType == TABLE_PER_CLASS) {
            // Adds the inherited attributes, the string id and the system attributes in sorted
            // order; embedded ones expand through addAttrToTable.
            List<EntityAttribute> inheritedAttrs = getSortedBlockOfInheritedAttributes(entity);
            for (EntityAttribute fa : inheritedAttrs) {
                addAttrToTable(columns, beforeColumns, fa);
            }
        }
        return false;
    }

    /**
     * Adds one attribute to the leading block. An embedded attribute expands into several rows but
     * adds no names to columns, so those rows take no part in the later duplicate check. A regular
     * attribute is skipped when its unquoted column name or its generated definition is null or
     * empty.
     */
    private void addAttrToTable(List<String> columns, List<String> beforeColumns, EntityAttribute attr) {
        if (deniedToInsert(attr)) return;

        if (attr.isEmbedded()) {
            beforeColumns.addAll(generateEmbeddedColumns(entity, attr));
        } else {
            String columnName = DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(attr), false);
            String colDef = ddl.generateColumn(entity, attr, true);
            if (!Strings.isNullOrEmpty(columnName)&& !Strings.isNullOrEmpty(colDef)) {
                beforeColumns.add(columnName + " " + colDef);
                columns.add(columnName);
            }
        }
    }

    /**
     * Handles an entity without a persistent parent: writes the sorted inherited block, skipping
     * embedded attributes. SINGLE_TABLE adds a discriminator when a discriminator column name is
     * set or a persistent child exists, and collects subclass columns. JOINED always adds a
     * discriminator. No declared strategy collects subclass columns without a discriminator. Any
     * other strategy keeps the incoming map.
     */
    private Map<String, Collection<String>> processNotPersistentParent(
            Map<String, Collection<String>> childEntityColumns,
            List<String> columns, List<String> beforeColumns) {
        List<EntityAttribute> inheritedAttrs = getSortedBlockOfInheritedAttributes(entity);
        for (EntityAttribute fa : inheritedAttrs) {
            if (!fa.isEmbedded()) {
                if (deniedToInsert(fa)) continue;
                String columnName = DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(fa), false);
                String colDef = ddl.generateColumn(entity, fa, true);
                if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(colDef)) {
                    beforeColumns.add(columnName + " " + colDef);
                    columns.add(columnName);
                }
            }
        }
        if (EntityDesignHelper.getInheritanceType(entity) == SINGLE_TABLE) {
            if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                    || EntityDesignHelper.existPersistentChild(entity, ddl.studioProject)) {
                beforeColumns.add(ddl.generateDiscriminatorColumn(entity));
            }
            childEntityColumns = collectSubclassColumns(entity);
        } else if (entity.getInheritanceType() == JOINED) {
            beforeColumns.add(ddl.generateDiscriminatorColumn(entity));
        } else if (entity.getInheritanceType() == null) {
            childEntityColumns = collectSubclassColumns(entity);
        }
        checkDuplicateColumns(entity, childEntityColumns);
        return childEntityColumns;
    }

    /**
     * Applies only to SINGLE_TABLE and fails when two subclass definitions share a column name,
     * compared as exact strings. Example: A and B both giving "CODE varchar(50)" throw
     * IllegalStateException naming the table, CODE and both fqns. Which fqn is named first follows
     * HashMap iteration order.
     */
    private void checkDuplicateColumns(Entity entity, Map<String, Collection<String>> childEntityColumns) {
        if (EntityDesignHelper.getInheritanceType(entity) != SINGLE_TABLE) {
            return;
        }
        Map<String, String> checkDuplicates = new HashMap<>();
        for (Map.Entry<String, Collection<String>> entry : childEntityColumns.entrySet()) {
            String fqn = entry.getKey();
            for (String col : childEntityColumns.get(fqn)) {
                String duplicateColumn = extractColumnName(col);
                if (StringUtils.isBlank(duplicateColumn)) {
                    continue;
                }
                if (checkDuplicates.containsKey(duplicateColumn)) {
                    throw new IllegalStateException(
                            String.format("Table '%s' contains duplicate columns '%s'. Please, check entities: '%s' and '%s'",
                                    entity.getTable(),
                                    duplicateColumn,
                                    checkDuplicates.get(duplicateColumn),
                                    fqn));
                } else {
                    checkDuplicates.put(duplicateColumn, fqn);
                }
            }
        }
    }

    @Nullable
    private String extractColumnName(@NotNull String columnDef) {
        // The reluctant pattern splits at each single whitespace character, so the first token is
        // the column name. A definition starting with whitespace yields an empty first token,
        // which the caller skips as blank.
        String[] columnDefElements = columnDef.split("\\s+?");
        return columnDefElements.length == 0 ? null : columnDefElements[0].trim();
    }

    /**
     * Collects inherited attributes, the id attribute when the id type is STRING, and the entity's
     * own system attributes, each added once by equals. Sorts non-system before system and, among
     * non-system, persistent before non-persistent. Collections.sort is stable, so each group
     * keeps its order. Example: [VERSION(system), NAME, NOTE(non-persistent)] becomes [NAME, NOTE,
     * VERSION].
     */
    private List<EntityAttribute> getSortedBlockOfInheritedAttributes(Entity entity) {
        List<EntityAttribute> attrs = new ArrayList<>();
        attrs.addAll(entity.getInheritedAttributes());
        if (IdTypeHelper.getIdType(entity) == IdType.STRING) {
            EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
            if (idAttr != null && !attrs.contains(idAttr))
                attrs.add(idAttr);
        }

        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.isSystem() && !attrs.contains(attr))
                attrs.add(attr);
        }

        Collections.sort(attrs, new Comparator<EntityAttribute>() {
            @Override
            public int compare(EntityAttribute o1, EntityAttribute o2) {
                if (o1.isSystem() && !o2.isSystem()) {
                    return 1;
                } else if (o1.isSystem() && o2.isSystem()) {
                    return 0;
                } else if (!o1.isSystem() && o2.isSystem()) {
                    return -1;
                } else { //both are not system
                    if (ddl.isPersistent(o1) && ddl.isPersistent(o2)) {
                        return 0;
                    } else if (ddl.isPersistent(o1) && !ddl.isPersistent(o2)) {
                        return -1;
                    } else if (!ddl.isPersistent(o1) && !ddl.isPersistent(o2)) {
                        return 0;
                    } else if (!ddl.isPersistent(o1) && ddl.isPersistent(o2)) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        return attrs;
    }

    /**
     * Recursively gathers column definitions of subclasses from the generator's main data store
     * entity list, keyed by fqn. Only children with no inheritance type of their own are included.
     * A mapped-superclass child counts only when it has a persistent child. A skipped child is not
     * descended into.
     */
    protected Map<String, Collection<String>> collectSubclassColumns(Entity entity) {
        Map<String, Collection<String>> map = new HashMap<>();
        for (Entity e : ddl.projectEntitiesOfMainDs) {
            if (e.getParent() == null) continue;
            if (!entity.equals(e) && e.getParent().getFqn().equals(entity.getFqn())) {
                if (e.getInheritanceType() == null) {
                    if (!e.isMappedSuperclass() || EntityDesignHelper.existPersistentChild(e, ddl.studioProject)) {
                        collectColumns(map, e);
                        map.putAll(collectSubclassColumns(e));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Covers only the entity's own attributes and expands embedded and composite-key ones;
     * everything else is ignored here.
     */
    private List<String> generateEmbeddedColumns(Entity entity) {
        List<String> owner = new ArrayList<>();
        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.isEmbedded()) {
                owner.addAll(generateEmbeddedColumns(entity, attr));
            } else if (attr.isCompKeyType()) {
                owner.addAll(generateCompKeyColumns(entity, attr));
            }
        }
        return owner;
    }

    /**
     * One column per join column of the composite key, typed by a copy of the key attribute. The
     * copy's mandatory flag comes from the association using that join column. Example: a join
     * column with no matching association becomes non-mandatory even if the key attribute is
     * mandatory.
     */
    private Collection<? extends String> generateCompKeyColumns(Entity entity, EntityAttribute attribute) {
        Collection<String> owner = new ArrayList<>();
        Map<String, EntityAttribute> compKeyAttributes = EntityDesignHelper.fetchCompKeyAttributes(attribute);
        for (Map.Entry<String, EntityAttribute> entry : compKeyAttributes.entrySet()) {
            String joinColumnName = entry.getKey();
            EntityAttribute compKeyAttribute = entry.getValue();
            EntityAttribute relatedAssociation = ddl.getAssociationAttrByJoinColumnName(entity, joinColumnName);
            // setMandatory acts on the new model, leaving compKeyAttribute itself unchanged.
            EntityAttributeModel primitiveAttr = (EntityAttributeModel) new EntityAttributeModel().copyFrom(compKeyAttribute);
            primitiveAttr.setMandatory(relatedAssociation != null && relatedAssociation.isMandatory());
            owner.add(ddl.getColumnDefinition(entity, primitiveAttr, joinColumnName, true));
        }
        return owner;
    }

    /**
     * One definition per entry, with the map key used as the column name.
     */
    private List<String> generateEmbeddedColumns(Entity entity, EntityAttribute attr) {
        List<String> owner = new ArrayList<>();
        Map<String, EntityAttribute> compKeyAttributes = EntityDesignHelper.fetchEmbeddedAttributes(attr);
        for (Map.Entry<String, EntityAttribute> entry : compKeyAttributes.entrySet()) {
            String joinColumnName = entry.getKey();
            EntityAttribute attribute = entry.getValue();
            owner.add(ddl.getColumnDefinition(entity, attribute, joinColumnName, true));
        }
        return owner;
    }

    /**
     * Column lists for each single-table descendant reported by the generator, keyed by fqn.
     */
    private Map<String, Collection<String>> collectColumnsFromChildrenWithSingleTableStrategy(Entity entity) {
        Map<String, Collection<String>> ownerMap = new HashMap<>();
        List<Entity> children = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity, false);
        Map<String, Collection<String>> filteredMap = new HashMap<>();
        for (Entity child : children) {
            collectColumns(filteredMap, child);
        }
        ownerMap.putAll(filteredMap);
        return ownerMap;
    }

    /**
     * Builds every insertable column definition of one entity, expanding embedded and composite
     * keys, and stores them under its fqn, replacing any earlier list for it.
     */
    private void collectColumns(Map<String, Collection<String>> ownerMap, Entity entity) {
        List<String> columns = new LinkedList<>();
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (deniedToInsert(attribute)) continue;

            if (attribute.isEmbedded()) {
                columns.addAll(generateEmbeddedColumns(entity, attribute));
            } else if (attribute.isCompKeyType()) {
                columns.addAll(generateCompKeyColumns(entity, attribute));
            } else {
                columns.add(ddl.getColumnDefinition(entity, attribute, true));
            }
        }
        ownerMap.put(entity.getFqn(), columns);
    }

    /**
     * An attribute gets no column when it is not persistent, has an unknown type, is flagged
     * maps-id, or is reported by isCustomTypeSqlLess for the project.
     */
    private boolean deniedToInsert(EntityAttribute attribute) {
        return !ddl.isPersistent(attribute)
                || attribute.isUnknownType()
                || attribute.isMapsId()
                || attribute.isCustomTypeSqlLess(ddl.studioProject);
    }

    /**
     * Ends the previous row with a comma, then writes an indented "--" line, giving ",\n    --\n".
     */
    protected void appendSeparator(StringBuilder stringBuilder) {
        stringBuilder.append(',')
                .append('\n')
                .append(INDENT)
                .append(COL_SEPARATOR)
                .append('\n');
    }

    /**
     * Writes each definition on its own indented line, with commas between rows but none after the
     * last, and returns the count (0 when empty). Example: ["ID uuid", "NAME varchar(50)"] gives "
     * ID uuid,\n    NAME varchar(50)" and returns 2.
     */
    protected int appendRows(StringBuilder result, Collection<String> sqlColumns) {
        int count = 0;
        for (Iterator<String> ie = sqlColumns.iterator(); ie.hasNext(); ) {
            String columnDefinition = ie.next();
            result.append(INDENT)
                    .append(columnDefinition);
            count++;
            if (ie.hasNext()) {
                result.append(',');
                result.append('\n');
            }
        }
        return count;
    }

    /**
     * Uses the explicit primary-key join column name when set, else the id attribute's column.
     */
    protected String getPrimaryKeyJoinColumnName(Entity entity) {
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            return entity.getPrimaryKeyJoinColumnName();
        } else {
            return EntityDesignHelper.getIdAttribute(entity).getColumn();
        }
    }
}
