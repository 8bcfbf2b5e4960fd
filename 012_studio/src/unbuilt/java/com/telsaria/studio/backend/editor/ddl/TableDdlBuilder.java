/*
 * Builds the text of a "create table" statement for one entity. Column definition strings are
 * gathered from the entity, its mapped-superclass ancestors, inheritance-dependent key and
 * discriminator columns, and subclasses that share its table. DdlContext renders each column,
 * primary key and discriminator; this class only decides which attributes appear and in which
 * group. Groups are joined by separator lines, optional "-- from" headers mark child columns, and
 * the primary key line comes last, followed by "\n)^". An entity without a table, or a non-root
 * entity whose strategy resolves to SINGLE_TABLE, yields "".
 */
package com.telsaria.studio.backend.editor.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.editor.BaseEntityLookup;
import com.telsaria.studio.backend.editor.IdType;
import com.telsaria.studio.backend.editor.IdTypes;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityModel;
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

import static com.telsaria.studio.common.StudioPreconditions.checkNotNull;

/**
 * getAttributes and appendAttributeColumns are protected so subclasses can change which attributes
 * become plain columns.
 */
public class TableDdlBuilder {
    protected static final String COMMENT_PREFIX = "--";
    protected static final String INDENT = "    ";
    protected EntityModel entity;
    protected DdlContext generator;
    public TableDdlBuilder(EntityModel entity, DdlContext generator) {
        this.entity = entity;
        this.generator = generator;
    }
    public String generateCreateTable() {
        if (Strings.isNullOrEmpty(entity.getTable())) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(entity.getTable()).append(" (\n");
        // childColumns maps a child entity fqn to its column definitions. ids holds column names
        // already written, so the attribute pass skips them. lines is the first column group.
        Map<String, Collection<String>> childColumns = new HashMap<>();
        List<String> ids = new ArrayList<>();
        List<String> lines = new LinkedList<>();
        EntityModel baseEntity = BaseEntityLookup.getBaseEntity(entity);
        // With no base entity, the inherited, id and system columns, the discriminator and the
        // subclass columns are collected here. The returned map replaces the empty one.
        if (baseEntity == null) {
            childColumns = collectTablePerClassColumns(childColumns, ids, lines);
        } else {
            InheritanceType strategy = entity.getInheritanceType();
            // Strategy falls back to the parent's explicit type, then to SINGLE_TABLE.
            if (strategy == null) {
                EntityModel parent = BaseEntityLookup.getParentEntity(entity);
                strategy = parent != null && parent.getInheritanceType() != null
                        ? parent.getInheritanceType()
                        : InheritanceType.SINGLE_TABLE;
            }
            // A true result means the entity's columns are not in a table of its own, so no
            // statement is produced.
            if (appendInheritanceColumns(ids, lines, strategy)) return "";
        }
        // The first group is written without a leading separator.
        appendColumnList(sb, lines);
        // Each append step returns the last non-empty group it wrote, or the one passed in. The
        // next step uses it to decide whether a comma separator is needed first.
        List<String> separators = appendAttributeColumns(sb, ids, appendMappedSuperclassColumns(sb, lines));
        // Entries from collectChildColumns overwrite those with the same fqn found by
        // collectSubclassColumns.
        childColumns.putAll(collectChildColumns(this.entity));
        int idCount = 0;
        if (!childColumns.isEmpty()) {
            // HashMap iteration, so the order of child groups is not fixed. A child whose fqn is
            // not in the project fails checkNotNull.
            for (String fqn : childColumns.keySet()) {
                EntityModel child = this.generator.project.findEntity(fqn);
                checkNotNull(child, "Entity " + fqn + " not found");
                Collection<String> childcollection = childColumns.get(child.getFqn());
                // An empty child group writes no header and leaves separators unchanged;
                // appendColumnList then adds nothing.
                if (!childcollection.isEmpty()) {
                    if (!separators.isEmpty()) {
                        appendSeparator(sb);
                    }
                    sb.append(INDENT).append(COMMENT_PREFIX).append(" ");
                    sb.append("from ")
                            .append(child.isMappedSuperclass() ? child.getClassName() : child.getName())
                            .append("\n");
                    separators = new ArrayList<>(childcollection);
                }
                // idCount counts every child column written, and appendPrimaryKey uses it to
                // decide whether a comma is needed before the key.
                idCount += appendColumnList(sb, childcollection);
            }
        }
        // For a ScriptDdlContext with an identity id the primary key line is omitted, so the last
        // column has no trailing comma.
        if (!(generator instanceof ScriptDdlContext && IdTypes.isIdentity(entity))) {
            appendPrimaryKey(sb, separators, idCount);
        }
        sb.append("\n)^");
        return sb.toString();
    }
    private void appendPrimaryKey(StringBuilder sb, List<String> separator, int idCount) {
        String pkColumn = generator.generatePrimaryKey(entity);
        if (!Strings.isNullOrEmpty(pkColumn)) {
            // A separator is written only if something precedes the key. When the key is the only
            // line it gets no comma.
            if (idCount > 0 || !separator.isEmpty()) {
                appendSeparator(sb);
            }
            sb.append(INDENT).append(pkColumn);
        }
    }

    protected List<String> appendAttributeColumns(StringBuilder sb, List<String> ids, List<String> separator) {
        List<String> columns = new LinkedList<>();
        for (EntityAttribute attribute : getAttributes()) {
            // Embedded and composite-key attributes are written by appendMappedSuperclassColumns,
            // and system ones by the root-entity path. Columns already in ids, such as the JOINED
            // key, are not repeated.
            if (!attribute.isEmbedded() && !attribute.isCompKeyType() && !isSkipped(attribute) && !ids.contains(entity.getColumnName(attribute)) && !attribute.isSystem()) {
                columns.add(generator.getColumnDefinition(entity, attribute, true));
            }
        }
        if (!columns.isEmpty()) {
            if (!separator.isEmpty()) {
                appendSeparator(sb);
            }
            // Reassigning the parameter is only local; the return value is what tells the caller
            // about the new group.
            separator = columns;
            appendColumnList(sb, columns);
        }
        return separator;
    }

    protected List<EntityAttribute> getAttributes() {
        return entity.getAttributes();
    }

    /**
     * Writes the entity's own embedded/composite-key columns, then those of the unbroken chain of
     * mapped-superclass ancestors. The chain stops at the first parent that is not a mapped
     * superclass. The ancestor group is written only when it yields columns.
     */
    private List<String> appendMappedSuperclassColumns(StringBuilder sb, List<String> separator) {
        // Returns the last non-empty group written here, or the incoming one if neither group had
        // columns.
        List<String> localSeparator = separator;
        List<String> columns = collectOwnColumns(entity);
        if (!columns.isEmpty()) {
            if (!localSeparator.isEmpty()) {
                appendSeparator(sb);
            }
            localSeparator = columns;
            appendColumnList(sb, columns);
        }
        EntityModel parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            List<String> parentColumns = new LinkedList<>();
            while (parent != null && parent.isMappedSuperclass()) {
                parentColumns.addAll(collectOwnColumns(parent));
                parent = parent.getParent();
            }
            columns = parentColumns;
            if (!columns.isEmpty()) {
                if (!localSeparator.isEmpty()) {
                    appendSeparator(sb);
                }
                localSeparator = columns;
                appendColumnList(sb, parentColumns);
            }
        }
        return localSeparator;
    }

    private boolean appendInheritanceColumns(List<String> ids, List<String> lines, InheritanceType strategy) {
        // True makes generateCreateTable return "". JOINED and TABLE_PER_CLASS fill lines and ids
        // and return false, and any other strategy adds nothing.
        if (strategy == InheritanceType.SINGLE_TABLE) {
            return true;
        } else if (strategy == InheritanceType.JOINED) {
            String primaryKey = getPrimaryKeyColumn(entity);
            // The key column's definition comes from the inherited attribute mapped to that
            // column, or else from the id attribute.
            EntityAttribute attrByColumn = generator.getAttributeByColumn(entity, primaryKey, entity.getInheritedAttributes());
            if (attrByColumn == null) {
                attrByColumn = BaseEntityLookup.findIdAttribute(entity);
            }
            lines.add(primaryKey + " " + generator.getPrimaryKeyDefinition(attrByColumn));

            if (BaseEntityLookup.getBaseEntity(entity) != null) {
                List<EntityAttribute> baseAttrs = new ArrayList<>();
                // The local entity shadows the field; the walk starts at this.entity's parent and
                // stops at the first ancestor that is not a mapped superclass.
                EntityModel entity = this.entity.getParent();
                while (entity != null && entity.isMappedSuperclass()) {
                    baseAttrs.addAll(entity.getAttributes());
                    entity = entity.getParent();
                }
                for (EntityAttribute attribute : baseAttrs) {
                    if (!attribute.isEmbedded()) {
                        appendColumn(ids, lines, attribute);
                    }
                }
            }
        } else if (strategy == InheritanceType.TABLE_PER_CLASS) {
            for (EntityAttribute attribute : collectColumnAttributes(entity)) {
                appendColumn(ids, lines, attribute);
            }
        }
        return false;
    }
    private void appendColumn(List<String> id, List<String> lines, EntityAttribute attribute) {
        if (isSkipped(attribute)) {
            return;
        }
        if (attribute.isEmbedded()) {
            // Embedded columns arrive as full definitions and are not added to ids, so only plain
            // column names guard against repeats.
            lines.addAll(collectEmbeddedColumns(entity, attribute));
        } else {
            String columnName = this.entity.getColumnName(attribute);
            String columnDefinition = this.generator.generateColumn(this.entity, attribute, true);
            // An attribute is written and recorded in ids only when both its column name and its
            // definition are non-empty.
            if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(columnDefinition)) {
                lines.add(columnName + " " + columnDefinition);
                id.add(columnName);
            }
        }
    }
    private Map<String, Collection<String>> collectTablePerClassColumns(Map<String, Collection<String>> childColumns, List<String> ids, List<String> lines) {
        // add inherited, id and system columns
        for (EntityAttribute attribute : collectColumnAttributes(entity)) {
            // Embedded attributes are left out here; own embedded columns are written later by
            // appendMappedSuperclassColumns.
            if (!attribute.isEmbedded() && !isSkipped(attribute)) {
                String columnName = this.entity.getColumnName(attribute);
                String columnDefinition = this.generator.generateColumn(this.entity, attribute, true);
                if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(columnDefinition)) {
                    lines.add(columnName + " " + columnDefinition);
                    ids.add(columnName);
                }
            }
        }
        // On a modern platform, SINGLE_TABLE (per getInheritanceStrategy) adds a discriminator
        // only when a column name is set or one is required, and always gathers subclasses. An
        // explicit JOINED adds only the discriminator, and an explicit null only gathers
        // subclasses.
        if (ProjectGroupUtils.isModernPlatform(this.generator.project.getBaseProjectsGroup())) {
            if (BaseEntityLookup.getInheritanceStrategy(entity) == InheritanceType.SINGLE_TABLE) {
                // add discriminator column
                if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || BaseEntityLookup.isDiscriminatorRequired(this.entity, this.generator.project)) {
                    lines.add(this.generator.generateDiscriminatorColumn(this.entity));
                }
                childColumns = collectSubclassColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.JOINED) {
                lines.add(this.generator.generateDiscriminatorColumn(this.entity));
            } else if (entity.getInheritanceType() == null) {
                childColumns = collectSubclassColumns(entity);
            }
        } else {
            // On older platforms the explicit type decides. Null gathers subclasses without a
            // discriminator, SINGLE_TABLE adds a discriminator and subclasses, and JOINED adds the
            // discriminator only. TABLE_PER_CLASS adds neither.
            if (entity.getInheritanceType() == null) {
                childColumns = collectSubclassColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE) {
                // add discriminator column
                lines.add(this.generator.generateDiscriminatorColumn(this.entity));
                childColumns = collectSubclassColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.JOINED) {
                lines.add(this.generator.generateDiscriminatorColumn(this.entity));
            }
        }
        return childColumns;
    }

    private List<EntityAttribute> collectColumnAttributes(EntityModel entity) {
        List<EntityAttribute> attrList = new ArrayList<>();
        attrList.addAll(entity.getInheritedAttributes());
        // Only a STRING id is added explicitly. contains relies on EntityAttribute equality to
        // avoid duplicates of inherited or system attributes.
        if (IdTypes.getIdType(entity) == IdType.STRING) {
            EntityAttribute idAttr = BaseEntityLookup.findIdAttribute(entity);
            if (idAttr != null && !attrList.contains(idAttr)) {
                attrList.add(idAttr);
            }
        }
        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.isSystem() && !attrList.contains(attr)) {
                attrList.add(attr);
            }
        }
        // ColumnOrderComparator gets this builder, so the column order can depend on it.
        Collections.sort(attrList, new ColumnOrderComparator(this));
        return attrList;
    }

    protected Map<String, Collection<String>> collectSubclassColumns(EntityModel parent) {
        Map<String, Collection<String>> result = new HashMap<>();
        Collection<EntityModel> entities = this.generator.project.getEntitiesForStore(this.generator.project.getMainDataStore());
        for (EntityModel entity : entities) {
            // A child qualifies if its parent has the same fqn, it has no explicit inheritance
            // type, and it is not a mapped superclass unless a discriminator is required.
            // Recursion flattens the whole tree: for A ← B ← C, collecting for A gives entries for
            // B and C.
            if (entity.getParent() != null && !parent.equals(entity) && entity.getParent().getFqn().equals(parent.getFqn()) && entity.getInheritanceType() == null
                    && (!entity.isMappedSuperclass() || BaseEntityLookup.isDiscriminatorRequired(entity, this.generator.project))) {
                collectEntityColumns(result, entity);
                result.putAll(collectSubclassColumns(entity));
            }
        }
        return result;
    }

    /**
     * Only embedded and composite-key attributes count here; plain attributes are written by
     * appendAttributeColumns.
     */
    private List<String> collectOwnColumns(EntityModel entity) {
        List<String> result = new ArrayList<>();
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.isEmbedded()) {
                result.addAll(collectEmbeddedColumns(entity, attribute));
            } else if (attribute.isCompKeyType()) {
                result.addAll(collectCompositeKeyColumns(entity, attribute));
            }
        }
        return result;
    }

    private Collection<? extends String> collectCompositeKeyColumns(EntityModel entity, EntityAttribute compKeyAttribute) {
        List<String> result = new ArrayList<>();
        Map<String, EntityAttribute> map = this.generator.entityDesignHelper.getCompKeyColumns(compKeyAttribute);
        for (Map.Entry<String, EntityAttribute> entry : map.entrySet()) {
            String columnName = entry.getKey();
            EntityAttribute attribute = entry.getValue();
            EntityAttribute refAttr = this.generator.getAssociationAttrByJoinColumnName(entity, columnName);
            // Works on a copy so the key model's attribute keeps its own flag. The column is
            // mandatory only if an association joined on that column is mandatory, and a column
            // with no such association is optional.
            EntityAttribute compKeyAttr = new EntityAttribute().copyFrom(attribute);
            compKeyAttr.setMandatory(refAttr != null && refAttr.isMandatory());
            result.add(this.generator.getColumnDefinition(entity, compKeyAttr, columnName, true));
        }
        return result;
    }

    private List<String> collectEmbeddedColumns(EntityModel entity, EntityAttribute embedded) {
        List<String> result = new ArrayList<>();
        Map<String, EntityAttribute> map = this.generator.entityDesignHelper.getEmbeddedColumns(embedded);
        for (Map.Entry<String, EntityAttribute> entry : map.entrySet()) {
            // One definition per embedded column, rendered under the column name from the map key.
            result.add(this.generator.getColumnDefinition(entity, entry.getValue(), entry.getKey(), true));
        }
        return result;
    }

    private Map<String, Collection<String>> collectChildColumns(EntityModel parent) {
        Map<String, Collection<String>> result = new HashMap<>();
        // Each child returned by DdlContext contributes one entry keyed by its fqn.
        List<EntityModel> accessibleEntities = this.generator.getChildEntitiesHierarchyWithSingleTableStrategy(parent, false);
        Map<String, Collection<String>> hierarchyColumnsMap = new HashMap<>();
        for (EntityModel childEntity : accessibleEntities) {
            collectEntityColumns(hierarchyColumnsMap, childEntity);
        }
        result.putAll(hierarchyColumnsMap);
        return result;
    }

    private void collectEntityColumns(Map<String, Collection<String>> result, EntityModel entity) {
        List<String> columns = new LinkedList<>();
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (!isSkipped(attribute)) {
                if (attribute.isEmbedded()) {
                    columns.addAll(collectEmbeddedColumns(entity, attribute));
                } else if (attribute.isCompKeyType()) {
                    columns.addAll(collectCompositeKeyColumns(entity, attribute));
                } else {
                    columns.add(this.generator.getColumnDefinition(entity, attribute, true));
                }
            }
        }
        // A later call for the same fqn replaces the earlier column list.
        result.put(entity.getFqn(), columns);
    }

    private boolean isSkipped(EntityAttribute attribute) {
        // An attribute is left out of the DDL if it is not persistent, has an unknown type, is a
        // MapsId attribute, or is a custom type without SQL.
        return !this.generator.isPersistent(attribute)
                || attribute.isUnknownType()
                || attribute.isMapsId()
                || attribute.isCustomTypeSqlLess();
    }

    protected void appendSeparator(StringBuilder sb) {
        // Ends the previous column line with a comma and puts an indented "--" line between
        // groups, giving ",\n    --\n".
        sb.append(",\n").append(INDENT).append(COMMENT_PREFIX).append('\n');
    }

    /**
     * Joins the columns with ",\n" and adds no trailing comma or newline, so the next separator or
     * "\n)^" finishes the line. For ["a int", "b int"] it writes "    a int,\n    b int" and
     * returns 2, and an empty list writes nothing and returns 0.
     */
    protected int appendColumnList(StringBuilder sb, Collection<String> columns) {
        int i = 0;
        for (Iterator<String> iterator = columns.iterator(); iterator.hasNext(); ) {
            String s = iterator.next();
            sb.append(INDENT).append(s);
            i++;
            if (iterator.hasNext()) {
                sb.append(',');
                sb.append('\n');
            }
        }
        return i;
    }
    protected String getPrimaryKeyColumn(EntityModel entity) {
        // A primary-key join column name takes precedence; otherwise the id attribute's column is
        // used, and that attribute is expected to exist.
        if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
            return entity.getPrimaryKeyJoinColumnName();
        } else {
            return BaseEntityLookup.getIdAttribute(entity).getColumn();
        }
    }
}
