/*
 * Builds the text of one SQL create table statement for a single entity, or returns an empty
 * string when the entity has no table or is stored in a parent's single table. processing() writes
 * the columns in groups: inherited or join-key columns first, then embedded and composite-key
 * columns, then the entity's remaining own attributes, then columns of subclasses that share this
 * table, and last the primary key clause. Groups are split by a comma plus a "--" comment line.
 * The appendedColumns list, filled while the first group is built, later keeps the same column
 * from being written twice. Column and key text comes from the AbstractDdlGenerator.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TableGenerator {
    /**
     * SQL line-comment marker, used both as the bare group divider and as the prefix of the "from
     * <entity>" label lines.
     */
    protected static final String COL_SEPARATOR = "--";
    protected static final String INDENT = "    ";

    /**
     * Entity whose table is generated; set once by the constructor and read by every method.
     */
    protected Entity entity;
    /**
     * Supplies column, key and discriminator text, plus the project used to look up entities and
     * subclasses.
     */
    protected AbstractDdlGenerator ddl;

    public TableGenerator(Entity entity, AbstractDdlGenerator ddl) {
        this.entity = entity;
        this.ddl = ddl;
    }

    /**
     * Returns "" when the entity has no table name, or when a persistent parent resolves to
     * SINGLE_TABLE, because the rows then belong to the parent's table.
     */
    public String processing() {
        if (Strings.isNullOrEmpty(entity.getTable())) {
            return "";
        }

        StringBuilder table = new StringBuilder();
        table.append("create table ").append(entity.getDdlManipulationTable()).append(" (\n");

        // Filled only on the path without a persistent parent; child columns from single-table
        // children are merged into it later.
        Map<String, Collection<String>> childrenColumns = new HashMap<>();
        // Names of columns already written, checked by processRestPersistentAttributes so an
        // inherited column is not repeated.
        List<String> appendedColumns = new ArrayList<>();
        List<String> generated = new LinkedList<>();
        if (EntityDesignHelper.getPersistentParent(entity) == null) {
            childrenColumns = processNotPersistentParent(childrenColumns, appendedColumns, generated);
        } else {
            InheritanceType inheritanceType = entity.getInheritanceType();
            if (inheritanceType == null) {
                // With no strategy of its own, the nearest ancestor that declares one decides;
                // with none found, SINGLE_TABLE is assumed, and that makes processing return "".
                Entity closestParentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
                inheritanceType = (closestParentWithStrategy != null && closestParentWithStrategy.getInheritanceType() != null)
                        ? closestParentWithStrategy.getInheritanceType() : InheritanceType.SINGLE_TABLE;
            }
            if (processInheritanceType(appendedColumns, generated, inheritanceType)) return "";
        }
        // The first group gets no leading separator, since nothing has been written yet.
        appendRows(table, generated);

        List<String> lastAppended = processEmbeddedAttributes(table, generated);

        lastAppended = processRestPersistentAttributes(table, appendedColumns, lastAppended);


        // putAll replaces an entry with the same FQN key, so single-table children override
        // columns gathered for that subclass earlier.
        childrenColumns.putAll(collectColumnsFromChildrenWithSingleTableStrategy(entity));

        int childColumnsAppended = 0;
        if (!childrenColumns.isEmpty()) {
            // Blocks are written in HashMap key order, which need not follow the class hierarchy.
            for (String fqn : childrenColumns.keySet()) {
                Entity subclass = ddl.project.getEntity(fqn);
                // A key with no matching entity in the project fails here rather than producing an
                // incomplete table.
                Preconditions.checkNotNullArgument(subclass, "Entity " + fqn + " not found");

                Collection<String> subclassColumns = childrenColumns.get(subclass.getFqn());
                if (!subclassColumns.isEmpty()) {
                    // Only a block with rows gets a label; a separator is needed only if some
                    // group was written before it.
                    if (!lastAppended.isEmpty()) {
                        appendSeparator(table);
                    }

                    table.append(INDENT).append(COL_SEPARATOR).append(" ");
                    table.append("from ")
                            .append(subclass.isMappedSuperclass() ? subclass.getClassName() : subclass.getName())
                            .append("\n");
                    lastAppended = new ArrayList<>(subclassColumns);
                }

                // Counted even for empty collections (adding zero), so insertPrimaryKey knows
                // whether any child row ended the column list.
                childColumnsAppended += appendRows(table, subclassColumns);
            }
        }

        insertPrimaryKey(table, lastAppended, childColumnsAppended);
        table.append("\n)^");
        return table.toString();
    }

    /**
     * Adds the key clause as the last item. A separator is needed only when some row precedes it,
     * so an entity with no columns gets the bare key without a leading comma.
     */
    private void insertPrimaryKey(StringBuilder table, List<String> lastAppended, int childColumnsAppended) {
        String primaryKey = ddl.generatePrimaryKey(entity);
        if (!Strings.isNullOrEmpty(primaryKey)) {
            if (childColumnsAppended > 0 || !lastAppended.isEmpty()) {
                appendSeparator(table);
            }
            table.append(INDENT).append(primaryKey);
        }
    }

    /**
     * Writes the entity's own attributes as the last group of own columns. Embedded and
     * composite-key attributes are skipped because processEmbeddedAttributes already wrote them.
     * Columns matching appendedColumns (identifier comparison via DbIdentifierHelper) and system
     * attributes are skipped too. Returns the new group, or lastAppended unchanged when nothing
     * was written.
     */
    protected List<String> processRestPersistentAttributes(StringBuilder table, List<String> appendedColumns, List<String> lastAppended) {
        List<String> generated;
        generated = new LinkedList<>();
        List<EntityAttribute> actualRestPersistentAttributes = getActualPersistentAttributes();
        for (EntityAttribute attribute : actualRestPersistentAttributes) {
            if (!attribute.isEmbedded()
                    && !attribute.isCompKeyType()
                    && !deniedToInsert(attribute)
                    && appendedColumns.stream().noneMatch(s -> DbIdentifierHelper.compareIdentifier(s, entity.getColumnName(attribute)))
                    && !attribute.isSystem()
            ) {
                generated.add(ddl.getColumnDefinition(entity, attribute, true));
            }
        }
        if (!generated.isEmpty()) {
            if (!lastAppended.isEmpty()) {
                appendSeparator(table);
            }
            lastAppended = generated;
            appendRows(table, generated);
        }
        return lastAppended;
    }

    /**
     * Protected hook that subclasses can override to change which attributes count as the entity's
     * own.
     */
    protected List<EntityAttribute> getActualPersistentAttributes() {
        return entity.getAttributes();
    }

    /**
     * The incoming generated list is the first group already written; it becomes lastAppended so
     * the next group knows whether to lead with a separator.
     */
    private List<String> processEmbeddedAttributes(StringBuilder table, List<String> generated) {
            List<String> lastAppended;
            lastAppended = generated;
            // Also yields composite-key columns, because generateEmbeddedColumns(Entity) expands
            // both kinds.
            generated = generateEmbeddedColumns(entity);
            if (!generated.isEmpty()) {
                if (!lastAppended.isEmpty()) {
                    appendSeparator(table);
                }
                lastAppended = generated;
                appendRows(table, generated);
            }

            // Embedded columns from @MappedSuperclass parents
            Entity parent = entity.getParent();
            // Embedded columns of all consecutive mapped-superclass ancestors form one combined
            // group, since those classes have no table of their own.
            if (parent != null && parent.isMappedSuperclass()) {
                List<String> embeddedColumns = new LinkedList<>();
                while (parent != null && parent.isMappedSuperclass()) {
                    embeddedColumns.addAll(generateEmbeddedColumns(parent));
                    parent = parent.getParent();
                }

                generated = embeddedColumns;
                if (!generated.isEmpty()) {
                    if (!lastAppended.isEmpty()) {
                        appendSeparator(table);
                    }
                    lastAppended = generated;
                    appendRows(table, generated);
                }
            }
        return lastAppended;
    }

    /**
     * Returns true only for SINGLE_TABLE, telling processing to produce no statement. JOINED
     * starts with the join key column and then the non-embedded attributes of mapped-superclass
     * ancestors. TABLE_PER_CLASS copies the whole sorted inherited block so the table stands
     * alone.
     */
    private boolean processInheritanceType(List<String> appendedColumns, List<String> generated, InheritanceType inheritanceType) {
        if (inheritanceType == InheritanceType.SINGLE_TABLE) {
            return true;
        }
        if (inheritanceType == InheritanceType.JOINED) {
            String primaryKeyReferencedColumnName = getPrimaryKeyJoinColumnName(entity);
            // The join column is first looked up among inherited attributes; the id attribute is
            // the fallback that supplies its type.
            EntityAttribute attribute = ddl.getAttributeByColumn(entity, primaryKeyReferencedColumnName, entity.getInheritedAttributes());
            if (attribute == null) {
                attribute = EntityDesignHelper.getIdAttributeOrNull(entity);
            }
            generated.add(primaryKeyReferencedColumnName + " " + ddl.getPrimaryKeyDefinition(attribute));

            // Always true here, since processing calls this method only when a persistent parent
            // exists.
            if ((EntityDesignHelper.getPersistentParent(entity) != null)) {
                // Inherited attributes by mapped superclass
                List<EntityAttribute> parentMappedSuperClassAttrs = new ArrayList<>();
                Entity parentEntity = entity.getParent();
                while (parentEntity != null && parentEntity.isMappedSuperclass()) {
                    parentMappedSuperClassAttrs.addAll(parentEntity.getAttributes());
                    parentEntity = parentEntity.getParent();
                }

                for (EntityAttribute parentMappedSuperClassAttr : parentMappedSuperClassAttrs) {
                    if (parentMappedSuperClassAttr.isEmbedded()) {
                        continue;
                    }
                    addAttrToTable(appendedColumns, generated, parentMappedSuperClassAttr);
                }
            }
        } else if (inheritanceType == InheritanceType.TABLE_PER_CLASS) {
            for (EntityAttribute attribute : getSortedBlockOfInheritedAttributes(entity)) {
                addAttrToTable(appendedColumns, generated, attribute);
            }
        }
        return false;
    }

    /**
     * Embedded attributes expand to several columns that are not recorded in appendedColumns;
     * plain attributes are recorded by name without escape quotes.
     */
    private void addAttrToTable(List<String> appendedColumns, List<String> generated, EntityAttribute attribute) {
        if (deniedToInsert(attribute)) return;

        if (attribute.isEmbedded()) {
            generated.addAll(generateEmbeddedColumns(entity, attribute));

        } else {
            String columnName = DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(attribute), false);
            String columnType = ddl.generateColumn(entity, attribute, true);
            // An attribute whose column name or type text is empty yields no row at all.
            if (Strings.isNullOrEmpty(columnName) || Strings.isNullOrEmpty(columnType)) return;

            generated.add(columnName + " " + columnType);
            appendedColumns.add(columnName);
        }
    }

    /**
     * Writes the first group of a root entity and chooses the discriminator column and subclass
     * columns by inheritance type. On platform 6.0+, single-table roots get a discriminator only
     * when it is named or a persistent child exists. Older platforms always add one for
     * SINGLE_TABLE or JOINED. The passed-in map is replaced, not merged, when subclass columns are
     * collected.
     */
    private Map<String, Collection<String>> processNotPersistentParent(Map<String, Collection<String>> childrenColumns,
                                                                       List<String> appendedColumns,
                                                                       List<String> generated
    ) {
        for (EntityAttribute attribute : getSortedBlockOfInheritedAttributes(entity)) {
            if (attribute.isEmbedded() || deniedToInsert(attribute)) continue;

            String columnName = DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(attribute), false);
            String columnType = ddl.generateColumn(entity, attribute, true);
            if (Strings.isNullOrEmpty(columnName) || Strings.isNullOrEmpty(columnType)) continue;

            generated.add(columnName + " " + columnType);
            appendedColumns.add(columnName);
        }

        if (BaseProjectVersions.platform_6_0_plus(ddl.project.getBaseProjectsGroup())) {
            // The 6.0+ single-table test goes through EntityDesignHelper.getInheritanceType, while
            // the later branches read the entity's own declared type.
            if (EntityDesignHelper.getInheritanceType(entity) == InheritanceType.SINGLE_TABLE) {
                if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                        || EntityDesignHelper.existPersistentChild(entity, ddl.project)
                ) {
                    generated.add(ddl.generateDiscriminatorColumn(entity));
                }
                childrenColumns = collectSubclassColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.JOINED) {
                generated.add(ddl.generateDiscriminatorColumn(entity));
            } else if (entity.getInheritanceType() == null) {
                childrenColumns = collectSubclassColumns(entity);
            }
        } else {
            if (entity.getInheritanceType() == null) {
                childrenColumns = collectSubclassColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE) {
                generated.add(ddl.generateDiscriminatorColumn(entity));
                childrenColumns = collectSubclassColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.JOINED) {
                generated.add(ddl.generateDiscriminatorColumn(entity));
            }
        }
        return childrenColumns;
    }

    /**
     * Inherited attributes, plus the id attribute when the id type is STRING, plus system
     * attributes. contains() keeps each attribute once before ColumnOrderComparator orders the
     * block.
     */
    private List<EntityAttribute> getSortedBlockOfInheritedAttributes(Entity entity) {
        List<EntityAttribute> result = new ArrayList<>();
        result.addAll(entity.getInheritedAttributes());

        if (IdTypeHelper.getIdType(entity) == IdType.STRING) {
            EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
            if (idAttr != null && !result.contains(idAttr)) {
                result.add(idAttr);
            }
        }

        for (EntityAttribute entityAttribute : entity.getAttributes()) {
            if (entityAttribute.isSystem() && !result.contains(entityAttribute)) {
                result.add(entityAttribute);
            }
        }

        Collections.sort(result, new ColumnOrderComparator(this));
        return result;
    }

    /**
     * Recurses down the hierarchy: each direct subclass without its own strategy adds its columns
     * under its FQN, and its descendants follow. A mapped superclass is included only if it has a
     * persistent child.
     */
    protected Map<String, Collection<String>> collectSubclassColumns(Entity entity) {
        Map<String, Collection<String>> columns = new HashMap<>();
        for (Entity subclass : ddl.project.getEntitiesOf(ddl.project.getMainDataStore())) {
            if (subclass.getParent() != null
                    && !entity.equals(subclass)
                    && subclass.getParent().getFqn().equals(entity.getFqn())
                    && subclass.getInheritanceType() == null
                    && (!subclass.isMappedSuperclass() || EntityDesignHelper.existPersistentChild(subclass, ddl.project))
            ) {
                collectColumns(columns, subclass);

                columns.putAll(collectSubclassColumns(subclass));
            }
        }
        return columns;
    }

    private List<String> generateEmbeddedColumns(Entity entity) {
        List<String> generated = new ArrayList<>();

        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.isEmbedded()) {
                generated.addAll(generateEmbeddedColumns(entity, attribute));
            } else if (attribute.isCompKeyType()) {
                generated.addAll(generateCompKeyColumns(entity, attribute));
            }
        }
        return generated;
    }

    /**
     * Each key column uses a copy of the key attribute, so the NOT NULL state can follow the
     * association mapped to that join column. For example, a column with no association, or with
     * an optional one, is written as nullable, while the key attribute itself stays unchanged.
     */
    private Collection<? extends String> generateCompKeyColumns(Entity entity, EntityAttribute attr) {
        List<String> generated = new ArrayList<>();
        Map<String, EntityAttribute> compKeyAttrs = ddl.entityDesignHelper.fetchCompKeyAttributes(attr);
        for (Map.Entry<String, EntityAttribute> e : compKeyAttrs.entrySet()) {
            String column = e.getKey();
            EntityAttribute pkAttr = e.getValue();
            EntityAttribute associationCompKeyAttr = ddl.getAssociationAttrByJoinColumnName(entity, column);
            EntityAttribute copyAttrWithFixMandatoryState = new EntityAttribute().copyFrom(pkAttr);
            copyAttrWithFixMandatoryState.setMandatory(associationCompKeyAttr != null && associationCompKeyAttr.isMandatory());

            generated.add(ddl.getColumnDefinition(entity, copyAttrWithFixMandatoryState, column, true));
        }
        return generated;
    }

    private List<String> generateEmbeddedColumns(Entity entity, EntityAttribute attribute) {
        List<String> generated = new ArrayList<>();

        // Map keys are the column names used for the embedded fields, passed as the explicit
        // column to getColumnDefinition.
        Map<String, EntityAttribute> embeddedAttrs = ddl.entityDesignHelper.fetchEmbeddedAttributes(attribute);
        for (Map.Entry<String, EntityAttribute> e : embeddedAttrs.entrySet()) {
            generated.add(ddl.getColumnDefinition(entity, e.getValue(), e.getKey(), true));
        }
        return generated;
    }

    /**
     * The flag passed as false and the hierarchy contents are decided by the DDL generator. Each
     * returned entity contributes its own attributes under its FQN.
     */
    private Map<String, Collection<String>> collectColumnsFromChildrenWithSingleTableStrategy(Entity entity) {
        Map<String, Collection<String>> childrenColumns = new HashMap<>();
        List<Entity> hierarchyEntities = ddl.getChildEntitiesHierarchyWithSingleTableStrategy(entity, false);

        Map<String, Collection<String>> columns = new HashMap<>();
        for (Entity hierarchyEntity : hierarchyEntities) {
            collectColumns(columns, hierarchyEntity);
        }
        childrenColumns.putAll(columns);
        return childrenColumns;
    }

    /**
     * Always puts an entry, even an empty list. processing then prints no label for it, and adds
     * no rows from it.
     */
    private void collectColumns(Map<String, Collection<String>> columns, Entity hierarchyEntity) {
        List<String> subclassCols = new LinkedList<>();
        for (EntityAttribute attr : hierarchyEntity.getAttributes()) {
            if (deniedToInsert(attr)) continue;

            if (attr.isEmbedded()) {
                subclassCols.addAll(generateEmbeddedColumns(hierarchyEntity, attr));
            } else if (attr.isCompKeyType()) {
                subclassCols.addAll(generateCompKeyColumns(hierarchyEntity, attr));
            } else {
                subclassCols.add(ddl.getColumnDefinition(hierarchyEntity, attr, true));
            }
        }

        columns.put(hierarchyEntity.getFqn(), subclassCols);
    }

    /**
     * An attribute gets no column when it is not persistent, has an unknown type, is mapped by
     * MapsId, or is a custom type without SQL.
     */
    private boolean deniedToInsert(EntityAttribute attr) {
        return !ddl.isPersistent(attr)
                || attr.isUnknownType()
                || attr.isMapsId()
                || attr.isCustomTypeSqlLess();
    }

    /**
     * Produces ",\n    --\n". For example, groups [a, b] and [c] become "    a,\n    b,\n    --\n
     * c".
     */
    protected void appendSeparator(StringBuilder table) {
        table.append(",\n").append(INDENT).append(COL_SEPARATOR).append('\n');
    }

    /**
     * Writes a comma only between rows, never after the last one, so callers add appendSeparator
     * or nothing before the next group. Returns the number of rows written.
     */
    protected int appendRows(StringBuilder table, Collection<String> generatedEmbeddedCols) {
        int appended = 0;
        Iterator<String> iter = generatedEmbeddedCols.iterator();
        while (iter.hasNext()) {
            String row = iter.next();
            table.append(INDENT).append(row);
            appended++;

            if (iter.hasNext()) {
                table.append(',');
                table.append('\n');
            }
        }
        return appended;
    }

    /**
     * An explicitly set join column name wins; otherwise the id attribute's column is used.
     */
    protected String getPrimaryKeyJoinColumnName(Entity entity) {
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            return entity.getPrimaryKeyJoinColumnName();
        }

        EntityAttribute id = EntityDesignHelper.getIdAttribute(entity);
        return id.getColumn();
    }
}
