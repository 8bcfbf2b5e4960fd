/*
 * Builds the text of one CREATE TABLE statement for a model entity, taking every column definition
 * from the generator held as context. generateScript first uses the inheritance setup to decide
 * whether the entity gets a table at all, and gathers its leading columns. It then writes groups
 * in a fixed order: leading columns, key columns from embedded and composite keys, the remaining
 * own attributes, columns of sub-entities stored in the same table, and extra generator SQL. A
 * comma and an empty SQL comment line separate the groups. Helpers hand back the last group they
 * wrote, so the next step knows whether a separator is needed.
 */
package com.telsaria.studio.backend.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityStyle;
import com.telsaria.studio.backend.entity.EntityTypeUtils;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CreateTableBuilder {

    /**
     * Used by appendSeparator and by the "from" headings that mark each sub-entity's group.
     */
    protected static final String COMMENT = "--";
    protected static final String INDENT = "    ";

    protected Entity entity;

    protected AbstractDdlGenerator context;

    public CreateTableBuilder(Entity entity, AbstractDdlGenerator context) {
        this.entity = entity;
        this.context = context;
    }

    /**
     * Returns an empty string when the entity has no table name, or when inheritance puts its
     * columns in another table (single-table subclasses, or a SINGLE_TABLE entity below a root).
     */
    public String generateScript() {
        if (Strings.isNullOrEmpty(entity.getTable())) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(entity.getTable()).append(" (\n");

        Map<String, Collection<String>> subEntity = new HashMap<>();
        List<String> relatedColumns = new ArrayList<>();
        LinkedList<String> mainColumns = new LinkedList<>();

        // A null root selects the plain path: the entity is standalone or is itself the top of a
        // hierarchy.
        Entity rootEntity = EntityHelper.findRootEntity(entity);
        if (rootEntity == null) { // simple entity or it's parent
            subEntity = collectTableColumns(subEntity, relatedColumns, mainColumns);
        } else { // inherited entity
            if (entity.getInheritanceType() == null) { // subclass
                // A true result means this subclass owns no table of its own, so no statement is
                // produced.
                if (appendSubclassColumns(relatedColumns, mainColumns))
                    return "";
            } else { // inherited
                if (appendInheritanceColumns(relatedColumns, mainColumns))
                    return "";
            }
        }
        // Must run before the key and attribute groups, because those helpers decide on a
        // separator by checking whether this list is empty.
        appendColumnList(sb, mainColumns);

        // The returned list is whichever group was written last (the key columns, parent keys or
        // main columns). It is used only for its emptiness.
        List<String> keyColumns = appendMappedSuperclassColumns(sb, mainColumns);
        // Attributes already written as main columns are passed in via relatedColumns so they are
        // not written twice.
        List<String> nestedColumns = appendAttributeColumns(sb, relatedColumns, keyColumns);

        // Adds child entities found by the generator to any sub-entity columns collected for a
        // single-table hierarchy. For an equal FQN key, the child's list replaces the earlier one.
        subEntity.putAll(collectChildEntityColumns(entity));

        // Counts only sub-entity columns; appendAdditionalSql uses it to decide on a separator.
        int columnsCount = 0;
        if (!subEntity.isEmpty()) {
            for (String name : subEntity.keySet()) {
                Entity child = context.metadata.findEntityByName(name);

                Checks.checkNotNull(child, "Entity "+entity.getFqn()+ " not found");
                // The map is keyed by entity FQN, the key putTableColumns uses.
                Collection<String> columnList = subEntity.get(child.getFqn());
                if (!columnList.isEmpty()) {
                    // nestedColumns starts as the last own group and becomes the previous child's
                    // list, so each non-empty child after the first also gets a separator.
                    if (!nestedColumns.isEmpty()) {
                        appendSeparator(sb);
                    }
                    sb.append(INDENT).append(COMMENT).append(" ");
                    sb.append("from ").append(child.isMappedSuperclass() ? child.getClassName() : child.getName()).append("\n");
                    // An empty child list writes no heading, appends nothing and adds 0 to the
                    // count.
                    nestedColumns = new ArrayList<>(columnList);
                }
                columnsCount += appendColumnList(sb, columnList);
            }
        }

        // Extra SQL is left out only when the generator is single-table aware and the entity is
        // single-table; every other case gets it.
        if (!(context instanceof SingleTableAwareDdlGenerator) || !EntityTypeUtils.isSingleTable(entity)) {
            appendAdditionalSql(sb, nestedColumns, columnsCount);
        }

        // Closes the column list and ends the statement with a caret.
        sb.append("\n)^");

        return sb.toString();
    }

    private void appendAdditionalSql(StringBuilder sb, List<String> nestedColumns, int columnsCount) {
        String additionalSql = context.getAdditionalColumnScript(entity);
        if (!Strings.isNullOrEmpty(additionalSql)) {
            // A separator is needed if anything precedes, either child columns or a non-empty
            // earlier group.
            if (columnsCount > 0 || !nestedColumns.isEmpty()) {
                appendSeparator(sb);
            }
            sb.append(INDENT).append(additionalSql);
        }
    }

    /**
     * Writes own attributes not covered elsewhere. Embedded and composite-key attributes went into
     * the key group, system attributes and already-written columns into main columns. The return
     * value is the new list if anything was written, otherwise the list passed in.
     */
    protected List<String> appendAttributeColumns(StringBuilder sb, List<String> relatedColumns, List<String> nestedColumns) {
        List<String> attributeColumns = new LinkedList<>();
        for (EntityAttribute ea : getAttributes()) {
            // relatedColumns holds bare column names, so the check compares against
            // entity.getColumnName, not the full definition.
            if (!ea.isEmbedded() && !ea.isCompKeyType() && !isSkipped(ea)
                    && !relatedColumns.contains(entity.getColumnName(ea)) && !ea.isSystem()) {
                attributeColumns.add(context.getColumnDefinition(entity, ea, true));
            }
        }
        if (!attributeColumns.isEmpty()) {
            if (!nestedColumns.isEmpty()) {
                appendSeparator(sb);
            }
            nestedColumns = attributeColumns;
            appendColumnList(sb, attributeColumns);
        }
        return nestedColumns;
    }

    /**
     * Overridable source of the attributes that appendAttributeColumns writes.
     */
    protected List<EntityAttribute> getAttributes() {
        return entity.getAttributes();
    }

    /**
     * First writes the entity's own embedded and composite-key columns. It then climbs the parent
     * chain while each parent is a mapped superclass, writing those parents' key columns as one
     * group. For E with parents A and B (mapped superclasses) and then C (an entity), keys come
     * from E, A and B but not C.
     */
    private List<String> appendMappedSuperclassColumns(StringBuilder sb, List<String> mainColumns) {
        List<String> idColumns = collectKeyColumns(entity);
        if (!idColumns.isEmpty()) {
            if (!mainColumns.isEmpty()) {
                appendSeparator(sb);
            }
            mainColumns = idColumns;
            appendColumnList(sb, idColumns);
        }
        Entity parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            LinkedList<String> parentIds = new LinkedList<>();
            // Stops at the first parent that is not a mapped superclass, or at the top of the
            // chain.
            while (parent != null && parent.isMappedSuperclass()) {
                parentIds.addAll(collectKeyColumns(parent));
                parent = parent.getParent();
            }
            if (!parentIds.isEmpty()) {
                if (!mainColumns.isEmpty()) {
                    appendSeparator(sb);
                }
                mainColumns = parentIds;
                appendColumnList(sb, parentIds);
            }
        }
        return mainColumns;
    }

    /**
     * Handles an entity that has its own inheritance type but also sits under a root. SINGLE_TABLE
     * means no table of its own (true). JOINED gives one join column typed like the matching
     * inherited attribute, or like the id when none matches. TABLE_PER_CLASS repeats the inherited
     * and system columns.
     */
    private boolean appendInheritanceColumns(List<String> relatedColumns, List<String> mainColumns) {
        if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE) {
            return true;
        }
        if (entity.getInheritanceType() == InheritanceType.JOINED) {
            String joinColumn = getPrimaryKeyJoinColumn(entity);

            EntityAttribute attr = context.findInheritanceAttribute(entity, joinColumn, entity.getInheritedAttributes());
            if (attr == null) {
                attr = EntityHelper.findIdAttribute(entity);
            }

            mainColumns.add(
                    joinColumn + " " + context.getColumnType(attr)
            );
        }
        // Unlike the subclass variant, embedded attributes are left out here.
        if (entity.getInheritanceType() == InheritanceType.TABLE_PER_CLASS) {
            List<EntityAttribute> attributes = collectAttributes(entity);
            for (EntityAttribute ea : attributes) {
                if (!ea.isEmbedded() && !isSkipped(ea)) {
                    String columnName = entity.getColumnName(ea);
                    String columnDefinition = context.getAttributeDefinition(entity, ea, true);
                    if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(columnDefinition)) {
                        mainColumns.add(columnName + " " + columnDefinition);
                        relatedColumns.add(columnName);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles a subclass without its own inheritance type, driven by the nearest inheritance
     * parent. With no such parent, no type on it, or SINGLE_TABLE, the subclass shares another
     * table, so it returns true.
     */
    private boolean appendSubclassColumns(List<String> relatedColumns, List<String> mainColumns) {
        Entity parent = EntityHelper.findInheritanceParent(entity);
        if (parent == null || parent.getInheritanceType() == null
                || parent.getInheritanceType() == InheritanceType.SINGLE_TABLE){
            return true;
        }
        if (parent.getInheritanceType() == InheritanceType.JOINED) {
            String joinColumn = getPrimaryKeyJoinColumn(entity);
            EntityAttribute attr = context.findInheritanceAttribute(entity, joinColumn, entity.getInheritedAttributes());
            if (attr == null) {
                attr = EntityHelper.findIdAttribute(entity);
            }

            mainColumns.add(
                    joinColumn + " " + context.getColumnType(attr)
            );
        } else if (parent.getInheritanceType() == InheritanceType.TABLE_PER_CLASS) {
            List<EntityAttribute> attributes = collectAttributes(entity);
            for (EntityAttribute ea : attributes) {
                if (isSkipped(ea))
                    continue;

                // Embedded columns are added without names in relatedColumns;
                // appendAttributeColumns skips embedded attributes by itself.
                if (ea.isEmbedded()) {
                    mainColumns.addAll(buildEmbeddedColumns(entity, ea));
                } else {
                    String columnName = entity.getColumnName(ea);
                    String columnDefinition = context.getAttributeDefinition(entity, ea, true);
                    if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(columnDefinition)) {
                        mainColumns.add(columnName + " " + columnDefinition);
                        relatedColumns.add(columnName);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects main columns for a standalone or top-level entity. What else is added depends on
     * the base-project group and the inheritance type. The result is either the map passed in,
     * unchanged, or the sub-entity columns to merge into this table.
     */
    private Map<String, Collection<String>> collectTableColumns(Map<String, Collection<String>> subEntity,
                                                                List<String> relatedColumns, LinkedList<String> mainColumns) {
        List<EntityAttribute> attributes = collectAttributes(entity);
        for (EntityAttribute ea : attributes) {
            if (!ea.isEmbedded() && !isSkipped(ea)) {
                String columnName = entity.getColumnName(ea);
                String columnDefinition = context.getAttributeDefinition(entity, ea, true);
                if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(columnDefinition)) {
                    mainColumns.add(columnName + " " + columnDefinition);
                    relatedColumns.add(columnName);
                }
            }
        }

        // Supported groups use the effective inheritance type for SINGLE_TABLE and add its
        // discriminator only when a discriminator name is set or the entity owns the table. Other
        // groups add it for SINGLE_TABLE and JOINED.
        if (BaseProjectUtils.isSupportedGroup(context.metadata.getBaseProjectsGroup())) {
            if (EntityHelper.getEffectiveInheritanceType(entity) == InheritanceType.SINGLE_TABLE) {
                if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || EntityHelper.isTableOwned(entity, context.metadata)){
                    mainColumns.add(context.getDiscriminatorColumn(entity));
                }
                return collectSubEntityColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.JOINED) {
                mainColumns.add(context.getDiscriminatorColumn(entity));
            } else if (entity.getInheritanceType() == null) {
                return collectSubEntityColumns(entity);
            }
        } else {
            if (entity.getInheritanceType() == null) {
                return collectSubEntityColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE) {
                mainColumns.add(context.getDiscriminatorColumn(entity));
                return collectSubEntityColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.JOINED) {
                mainColumns.add(context.getDiscriminatorColumn(entity));
            }
        }
        return subEntity;
    }

    /**
     * Inherited attributes, then the id when the entity style is STRING, then system attributes.
     * Duplicates are skipped by contains. The result is sorted by AttributeOrderComparator.
     */
    private List<EntityAttribute> collectAttributes(Entity entity) {
        List<EntityAttribute> attributes = new ArrayList<>();
        attributes.addAll(entity.getInheritedAttributes());

        if (EntityTypeUtils.getEntityStyle(entity) == EntityStyle.STRING){
            EntityAttribute id = EntityHelper.findIdAttribute(entity);
            if (id != null && !attributes.contains(id)){
                attributes.add(id);
            }
        }

        entity.getAttributes().forEach(atr -> {
            if (atr.isSystem() && !attributes.contains(atr)) {
                attributes.add(atr);
            }
        });
        // Collections.sort is stable, so ids move first and a UUID column next, while the rest
        // keep the order collected. For [name, UUID, id], the result is [id, UUID, name].
        Collections.sort(attributes, new AttributeOrderComparator(this));
        return attributes;
    }

    /**
     * Recursively gathers, per FQN, the columns of every descendant in the main data store whose
     * direct parent is this entity. A descendant is included only if it has no inheritance type of
     * its own and is not a mapped superclass, unless it owns the table. Grandchildren come from
     * the recursive call.
     */
    protected Map<String, Collection<String>> collectSubEntityColumns(Entity entity) {
        Map<String, Collection<String>> map = new HashMap<>();
        for (Entity entityB : context.metadata.getEntities(context.metadata.getMainDataStore())) {
            if (entityB.getParent() != null
                    && !entity.equals(entityB)
                    && entityB.getParent().getFqn().equals(entity.getFqn())
                    && entityB.getInheritanceType() == null &&
                  (!entityB.isMappedSuperclass() || EntityHelper.isTableOwned(entityB, context.metadata))) {

                putTableColumns(map, entityB);
                map.putAll(collectSubEntityColumns(entityB));
            }
        }
        return map;
    }

    /**
     * Only embedded and composite-key attributes contribute; each is expanded into one definition
     * per mapped member.
     */
    private List<String> collectKeyColumns(Entity entity) {
        List<String> keyColumns = new ArrayList<>();
        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.isEmbedded()) {
                keyColumns.addAll(buildEmbeddedColumns(entity, attr));
            } else if (attr.isCompKeyType()) {
                keyColumns.addAll(buildCompositeKeyColumns(entity, attr));
            }
        }
        return keyColumns;
    }

    private Collection<? extends String> buildCompositeKeyColumns(Entity entity, EntityAttribute compAttribute) {
        List<String> columns = new ArrayList<>();
        Map<String, EntityAttribute> mapping = context.entityHelper.getCompKeyMapping(compAttribute);

        for (Map.Entry<String, EntityAttribute> e : mapping.entrySet()) {
            String embName = e.getKey();
            EntityAttribute embAttr = e.getValue();

            EntityAttribute entityAttr = context.findAttributeByName(entity, embName);
            // The mandatory flag comes from the entity's attribute with the same name, and is
            // false when there is none. It is set on the object copyFrom returns.
            EntityAttribute attrForColumn = new EntityAttribute().copyFrom(embAttr);

            attrForColumn.setMandatory(entityAttr != null && entityAttr.isMandatory());
            columns.add(context.getColumnDefinition(entity, attrForColumn, embName, true));
        }
        return columns;
    }

    /**
     * One definition per entry of the embedded mapping, with the mapping key passed along as the
     * name.
     */
    private List<String> buildEmbeddedColumns(Entity entity, EntityAttribute attr) {
        List<String> columns = new ArrayList<>();
        String embAttrName;
        EntityAttribute embAttribute;
        Map<String, EntityAttribute> embMapping = context.entityHelper.getEmbeddedMapping(attr);
        for (Map.Entry<String, EntityAttribute> e : embMapping.entrySet()) {
            embAttrName = e.getKey();
            embAttribute = e.getValue();
            columns.add(context.getColumnDefinition(entity, embAttribute, embAttrName, true));
        }
        return columns;
    }

    private Map<String, Collection<String>> collectChildEntityColumns(Entity entity) {
        Map<String, Collection<String>> map = new HashMap<>();
        List<Entity> entities = context.findChildEntities(entity, false);
        Map<String,Collection<String>> columnsMap = new HashMap<>();
        for (Entity child : entities) {
            putTableColumns(columnsMap, child);
        }
        map.putAll(columnsMap);
        return map;
    }

    /**
     * Stores one list of definitions per entity under its FQN, expanding embedded and
     * composite-key attributes. A second call for the same FQN replaces the first.
     */
    private void putTableColumns(Map<String, Collection<String>> subEntityTable,
                                 Entity entity) {
        List<String> columnDefinitions = new LinkedList<>();
        List<EntityAttribute> attributes = entity.getAttributes();
        for (EntityAttribute a : attributes) {
            if (isSkipped(a))
                continue;

            if (a.isEmbedded()) {
                columnDefinitions.addAll(buildEmbeddedColumns(entity, a));
            } else if (a.isCompKeyType()) {
                columnDefinitions.addAll(buildCompositeKeyColumns(entity, a));
            } else {
                columnDefinitions.add(context.getColumnDefinition(entity, a, true));
            }
        }
        subEntityTable.put(entity.getFqn(), columnDefinitions);
    }

    /**
     * An attribute is left out if it has no column mapping, an unknown type, maps-id, or a custom
     * type without SQL.
     */
    private boolean isSkipped(EntityAttribute a) {
        return !context.isColumnMapped(a) || a.isUnknownType() || a.isMapsId() || a.isCustomTypeSqlLess();
    }

    /**
     * Ends the previous group's last line with a comma and writes an empty comment line, e.g. "a
     * int" becomes "a int,\n    --\n".
     */
    protected void appendSeparator(StringBuilder sb) {
        sb.append(",\n").append(INDENT).append(COMMENT).append('\n');
    }

    /**
     * Puts commas between entries but not after the last. ["a int","b int"] gives "    a int,\n
     * b int" and returns 2; an empty list writes nothing and returns 0.
     */
    protected int appendColumnList(StringBuilder sb, Collection<String> columns) {
        int count = 0;
        for (Iterator<String> iterator = columns.iterator(); iterator.hasNext(); ) {
            String col = iterator.next();
            sb.append(INDENT).append(col);
            count++;
            if (iterator.hasNext()) {
                sb.append(',');
                sb.append('\n');
            }
        }
        return count;
    }

    /**
     * An explicit join column name wins; otherwise the id attribute's column is used.
     */
    protected String getPrimaryKeyJoinColumn(Entity entity) {
        if(!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName()))
            return entity.getPrimaryKeyJoinColumnName();
        
        return EntityHelper.getIdAttribute(entity).getColumn();
    }
}
