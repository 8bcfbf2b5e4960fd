/*
 * Renders one entity's create-table statement as text, asking the generator for every
 * dialect-specific column, discriminator and key fragment. createTableDdl drives the work: it
 * first gathers inherited, system and discriminator columns, or, for an entity with a persistent
 * parent, the columns its inheritance strategy requires. It then appends composite-key and
 * embedded columns, the entity's own attribute columns, subclass columns merged into the same
 * table, and finally the primary key. Columns are written in groups, and each step passes on the
 * last non-empty group so the next one knows whether a separator is needed.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper.IdType;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.model.ColumnNames;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class EntityDdlBuilder {

    protected static final String SQL_COMMENT = "--";
    protected static final String INDENT = "    ";

    /**
     * The entity whose table is rendered; only createTableDdl's locals change between calls.
     */
    protected Entity entity;
    /**
     * Supplies column, discriminator and key fragments, persistence checks and the project used
     * for entity lookups.
     */
    protected AbstractDdlGenerator generator;

    public EntityDdlBuilder(Entity entity, AbstractDdlGenerator generator) {
        this.entity = entity;
        this.generator = generator;
    }

    /**
     * Returns an empty string when the entity has no table, or when it inherits with the
     * single-table strategy, because its columns then go into the root's table. Output shape:
     * "create table T (\n    a ...,\n    b ...,\n    --\n    <pk>\n)^".
     */
    public String createTableDdl() {
        if (Strings.isNullOrEmpty(this.entity.getTable())) {
            return "";
        }
        StringBuilder appender = new StringBuilder();
        appender.append("create table ").append(entity.getDdlManipulationTable()).append(" (\n");

        // subclassesMap maps a subclass FQN to its column definitions. constraintLabels starts
        // with the names of the columns collected up front and later holds the last appended
        // group. existingColumns holds full "name definition" lines.
        Map<String, Collection<String>> subclassesMap = new HashMap();
        List<String> constraintLabels = new ArrayList();
        List<String> existingColumns = new LinkedList();

        // Entities with no persistent parent get inherited, system and discriminator columns and
        // may absorb subclass columns.
        if (EntitySchemaHelper.findPersistentParent(this.entity) == null) {
            subclassesMap = this.collectDiscriminatorColumns(subclassesMap, constraintLabels, existingColumns);
        } else {
            InheritanceType inheritanceStrategy = entity.getInheritanceType();
            // With no strategy of its own, the entity takes the root's strategy, and SINGLE_TABLE
            // when the root has none either.
            if (inheritanceStrategy == null) {
                // take strategy from root entity
                Entity root = EntitySchemaHelper.findInheritanceRoot(entity);
                if (root != null && root.getInheritanceType() != null) {
                    inheritanceStrategy = root.getInheritanceType();
                } else {
                    inheritanceStrategy = InheritanceType.SINGLE_TABLE;
                }
            }

            // True only for SINGLE_TABLE, where this entity gets no table of its own.
            if (this.collectInheritanceColumns(constraintLabels, existingColumns, inheritanceStrategy))
                return "";
        }

        appendColumnList(appender, existingColumns);

        // The collected column names go in as the duplicate filter, while the composite-key step's
        // result goes in as the last group for separator decisions.
        constraintLabels = appendAttributeColumns(appender, constraintLabels, appendCompositeKeyColumns(appender, existingColumns));

        // will generate additional table columns for single table strategy
        Map<String, Collection<String>> nestedMap = getSingleTableChildColumns(entity);
        // putAll replaces an entry with the same FQN, so the single-table child columns win over
        // those from collectSubclassColumns.
        subclassesMap.putAll(nestedMap);

        int totalColumnsCount = 0;

        if (!subclassesMap.isEmpty()) {
            // HashMap iteration order is unspecified, so the order of the subclass blocks is not
            // fixed.
            for (String entityFqn : subclassesMap.keySet()) {
                Entity chEntity = this.generator.project.findEntityByFqn(entityFqn);
                Assert.notNull(chEntity, "Entity " + entityFqn + " not found");

                Collection<String> childColumns = subclassesMap.get(chEntity.getFqn());

                if (!childColumns.isEmpty()) {
                    if (!constraintLabels.isEmpty()) {
                        appendSeparator(appender);
                    }

                    appender.append(INDENT).append(SQL_COMMENT).append(" ");
                    // The comment line names a mapped superclass by its class name and any other
                    // entity by its entity name.
                    appender.append("from ").append(chEntity.isMappedSuperclass() ? chEntity.getClassName() : chEntity.getName()).append("\n");
                    // A copy of this subclass's columns becomes the last group, so the next block
                    // or the primary key is preceded by a separator.
                    constraintLabels = new ArrayList(childColumns);
                }

                // Subclasses with no columns add 0 and write nothing.
                totalColumnsCount += appendColumnList(appender, childColumns);
            }
        }

        // The primary key clause is left out only when both hold: the generator is the HSQL one
        // and the entity's id is an identity type.
        if (!(generator instanceof HsqlDdlGenerator) || !IdTypeHelper.isIdentityType(entity)) {
            appendPrimaryKey(appender, constraintLabels, totalColumnsCount);
        }

        // No trailing comma needs removing here, because appendColumnList never ends with one.
        appender.append("\n)^");

        return appender.toString();
    }

    /**
     * i counts the subclass columns already written. A separator is added when any were written or
     * the last group is non-empty, and an empty key fragment from the generator adds nothing.
     */
    private void appendPrimaryKey(StringBuilder appender, List<String> constraintScripts, int i) {
        String pkConstraintStr = generator.generatePrimaryKey(entity);
        if (!Strings.isNullOrEmpty(pkConstraintStr)) {
            if (i > 0 || !constraintScripts.isEmpty())
                appendSeparator(appender);

            appender.append(INDENT).append(pkConstraintStr);
        }
    }

    /**
     * Appends the entity's plain columns. Embedded and composite-key attributes are left out
     * because appendCompositeKeyColumns already wrote them, system attributes are left out because
     * the up-front steps cover them, and excluded attributes are left out as well.
     */
    protected List<String> appendAttributeColumns(StringBuilder appender, List<String> existingColumns, List<String> constraintLabels) {
        List<String> names = new LinkedList();

        for (EntityAttribute property : getEntityAttributes()) {
            if (property.isEmbedded() || property.isCompKeyType() || isExcludedAttribute(property)) {
                continue;
            }

            String columnDefinition = null;

            // existingColumns holds bare column names, and a column matching one of them by
            // isSameColumn is not written again.
            if (!existingColumns.stream().anyMatch(s -> ColumnNames.isSameColumn(s, entity.getAttributeColumn(property))) &&
                    !property.isSystem()) {
                columnDefinition = generator.getColumnDefinition(entity, property, true);
                names.add(columnDefinition);
            }
        }

        if (!names.isEmpty()) {
            if (!constraintLabels.isEmpty()) {
                appendSeparator(appender);
            }

            // Returns the new names when any were written, and otherwise the incoming last group,
            // so the caller's separator logic stays correct.
            constraintLabels = names;
            appendColumnList(appender, names);
        }

        return constraintLabels;
    }

    /**
     * Hook so subclasses can supply a different attribute list.
     */
    protected List<EntityAttribute> getEntityAttributes() {
        return entity.getAttributes();
    }

    /**
     * Writes the entity's embedded and composite-key columns, then those of its mapped-superclass
     * ancestors. Returns the last non-empty group written, or existingColumns when nothing was
     * added.
     */
    private List<String> appendCompositeKeyColumns(StringBuilder appender, List<String> existingColumns) {
        List<String> constraintLabels = existingColumns;

        List<String> columnsForCompositeKey = getCompositeKeyColumns(entity);
        if (!columnsForCompositeKey.isEmpty()) {
            if (!constraintLabels.isEmpty()) {
                appendSeparator(appender);
            }

            constraintLabels = columnsForCompositeKey;
            appendColumnList(appender, columnsForCompositeKey);
        }

        Entity parent = entity.getParent();

        if (parent != null && parent.isMappedSuperclass()) {
            List<String> columns = new LinkedList();

            // Only an unbroken chain of mapped superclasses directly above the entity contributes
            // columns; the walk stops at the first ancestor that is not one.
            while (parent != null && parent.isMappedSuperclass()) {
                columns.addAll(getCompositeKeyColumns(parent));
                parent = parent.getParent();
            }

            List<String> columnsForCompositeKey1 = columns;
            if (!columnsForCompositeKey1.isEmpty()) {
                if (!constraintLabels.isEmpty()) {
                    appendSeparator(appender);
                }

                constraintLabels = columnsForCompositeKey1;
                appendColumnList(appender, columnsForCompositeKey1);
            }
        }

        return constraintLabels;
    }

    /**
     * Returns true for SINGLE_TABLE to signal that no table is produced. JOINED adds the key
     * column and the columns of the mapped-superclass ancestors. TABLE_PER_CLASS adds inherited
     * and system attributes. Any other value adds nothing and returns false.
     */
    private boolean collectInheritanceColumns(List<String> constraintScripts, List<String> columnDefinitions, InheritanceType inheritanceType) {
        if (inheritanceType == InheritanceType.SINGLE_TABLE) {
            return true;
        } else if (inheritanceType == InheritanceType.JOINED) {
            String pkDefName = this.getPrimaryKeyColumnName(entity);
            // The key attribute is first looked up among inherited attributes by its column, and
            // otherwise the entity's id attribute is used.
            EntityAttribute pkAttr = generator.getAttributeByColumn(entity, pkDefName, entity.getInheritedAttributes());
            if (pkAttr == null)
                pkAttr = EntitySchemaHelper.findIdAttribute(entity);

            columnDefinitions.add(pkDefName + " " + generator.getPrimaryKeyDefinition(pkAttr));

            if (EntitySchemaHelper.findPersistentParent(entity) != null) {
                List<EntityAttribute> everyPropertyDef = new ArrayList();
                Entity ent = entity.getParent();

                while (ent != null && ent.isMappedSuperclass()) {
                    everyPropertyDef.addAll(ent.getAttributes());
                    ent = ent.getParent();
                }

                for (EntityAttribute subclassProperty : everyPropertyDef) {
                    if (subclassProperty.isEmbedded())
                        continue;

                    collectColumn(constraintScripts, columnDefinitions, subclassProperty);
                }
            }
        } else if (inheritanceType == InheritanceType.TABLE_PER_CLASS) {
            List<EntityAttribute> inheritedAndSystemAttributes = getInheritedAndSystemAttributes(entity);
            for (EntityAttribute property : inheritedAndSystemAttributes) {
                collectColumn(constraintScripts, columnDefinitions, property);
            }
        }

        return false;
    }

    /**
     * An embedded attribute expands into full definitions added only to columnDefinitions. Any
     * other attribute adds "name definition" plus its name to scripts, but only when both parts
     * are non-empty.
     */
    private void collectColumn(List<String> scripts, List<String> columnDefinitions, EntityAttribute subclassProperty) {
        if (!this.isExcludedAttribute(subclassProperty)) {
            if (subclassProperty.isEmbedded()) {
                columnDefinitions.addAll(getEmbeddedColumns(entity, subclassProperty));
            } else {
                String columnName = ColumnNames.toColumnName(entity.getAttributeColumn(subclassProperty), false);
                String definition = generator.generateColumn(entity, subclassProperty, true);
                if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(definition)) {
                    columnDefinitions.add(columnName + " " + definition);
                    scripts.add(columnName);
                }
            }
        }
    }

    /**
     * Fills the column lists for an entity without a persistent parent and returns the subclass
     * column map. That map is the one passed in unless a strategy branch replaces it, and a
     * TABLE_PER_CLASS root takes no subclass columns.
     */
    private Map<String, Collection<String>> collectDiscriminatorColumns(Map<String, Collection<String>> subclassesMap, List<String> constraintLabels, List<String> existingColumns) {
        List<EntityAttribute> properties = getInheritedAndSystemAttributes(this.entity);

        for (EntityAttribute property : properties) {
            if (property.isEmbedded() || isExcludedAttribute(property))
                continue;

            String columnName = ColumnNames.toColumnName(entity.getAttributeColumn(property), false);
            String definition = generator.generateColumn(entity, property, true);
            if (!Strings.isNullOrEmpty(columnName) && !Strings.isNullOrEmpty(definition)) {
                existingColumns.add(columnName + " " + definition);
                constraintLabels.add(columnName);
            }
        }

        // With base projects, the effective strategy decides SINGLE_TABLE, and a discriminator is
        // added only when a column name is set or the entity has descendants.
        if (ProjectUtils.hasBaseProjects((generator.project.getBaseProjectsGroup()))) {

            InheritanceType inheritanceType = EntitySchemaHelper.getEffectiveInheritanceType(entity);
            if (inheritanceType == InheritanceType.SINGLE_TABLE) {
                if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) ||
                        EntitySchemaHelper.hasDescendant(entity, generator.project)) {
                    existingColumns.add(generator.generateDiscriminatorColumn(entity));
                }

                subclassesMap = collectSubclassColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.JOINED) {
                existingColumns.add(generator.generateDiscriminatorColumn(entity));
            } else if (entity.getInheritanceType() == null) {
                subclassesMap = collectSubclassColumns(entity);
            }
        } else if (entity.getInheritanceType() == null) {
            subclassesMap = collectSubclassColumns(this.entity);
        } else {
            if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE) {
                existingColumns.add(generator.generateDiscriminatorColumn(entity));
                subclassesMap = collectSubclassColumns(entity);
            } else if (entity.getInheritanceType() == InheritanceType.JOINED) {
                existingColumns.add(generator.generateDiscriminatorColumn(entity));
            }
        }

        return subclassesMap;
    }

    /**
     * Collects inherited attributes, the id attribute when the id type is STRING, and the entity's
     * system attributes, skipping any already present by equals. It then sorts them so id and UUID
     * columns lead.
     */
    private List<EntityAttribute> getInheritedAndSystemAttributes(Entity entity) {
        List<EntityAttribute> inheritedAndSystemAttributes = new ArrayList<>();

        inheritedAndSystemAttributes.addAll(entity.getInheritedAttributes());

        IdType pkIdType = IdTypeHelper.getIdType(entity);
        if (pkIdType == IdType.STRING) {
            EntityAttribute idAttr = EntitySchemaHelper.findIdAttribute(entity);
            if (idAttr != null && !inheritedAndSystemAttributes.contains(idAttr)) {
                inheritedAndSystemAttributes.add(idAttr);
            }
        }

        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.isSystem() && !inheritedAndSystemAttributes.contains(attribute)) {
                inheritedAndSystemAttributes.add(attribute);
            }
        }

        Collections.sort(inheritedAndSystemAttributes, new ColumnOrderComparator(this));

        return inheritedAndSystemAttributes;
    }


    /**
     * Recursively collects column definitions for direct subclasses of ent within the main data
     * store. A child that declares its own strategy is skipped together with its subtree, as is a
     * mapped superclass with no descendants.
     */
    protected Map<String, Collection<String>> collectSubclassColumns(Entity ent) {
        Entity parent;
        Map<String, Collection<String>> subclassesMap = new HashMap();

        for (Entity e : generator.project.getEntitiesByDataStore(generator.project.getMainDataStore())) {

            parent = e.getParent();

            // Parentage is compared by FQN, not by object identity.
            if (parent != null && !ent.equals(e) && e.getParent().getFqn().equals(ent.getFqn())) {
                // Check subclass has its own strategy, if it has you should not take it columns into account

                if (e.getInheritanceType() != null) {
                    continue;
                }

                if (!e.isMappedSuperclass() || EntitySchemaHelper.hasDescendant(e, generator.project)) {
                    putEntityColumns(subclassesMap, e);

                    subclassesMap.putAll(this.collectSubclassColumns(e));
                }
            }
        }

        return subclassesMap;
    }

    /**
     * Expands every embedded and composite-key attribute of ent into column definitions, ignoring
     * plain attributes.
     */
    private List<String> getCompositeKeyColumns(Entity ent) {
        List<String> columnsForCompositeKey = new ArrayList();

        for (EntityAttribute property : ent.getAttributes()) {
            if (property.isEmbedded()) {
                columnsForCompositeKey.addAll(getEmbeddedColumns(ent, property));
            } else if (property.isCompKeyType()) {
                columnsForCompositeKey.addAll(getCompositeKeyAttributeColumns(ent, property));
            }
        }

        return columnsForCompositeKey;
    }

    /**
     * Builds one definition per column of the composite key, using the column name from the map
     * key.
     */
    private Collection<? extends String> getCompositeKeyAttributeColumns(Entity ent, EntityAttribute property) {
        List<String> columns = new ArrayList<>();

        Map<String, EntityAttribute> entityAttributeMap = generator.entityDesignHelper.getCompKeyColumnMap(property);
        for (Map.Entry<String, EntityAttribute> entry : entityAttributeMap.entrySet()) {
            String columnName = entry.getKey();
            EntityAttribute attrDef = entry.getValue();

            // check that column is assoc column
            EntityAttribute assocAttr = generator.getAssociationAttrByJoinColumnName(ent, columnName);

            // create copy to not override required attr of prop
            EntityAttribute attrDef1 = new EntityAttribute().copyFrom(attrDef);
            // The copy is mandatory only when the column is the join column of a mandatory
            // association; every other key column is set non-mandatory.
            attrDef1.setMandatory(assocAttr != null && assocAttr.isMandatory());

            columns.add(generator.getColumnDefinition(ent, attrDef1, columnName, true));
        }

        return columns;
    }

    /**
     * Builds one definition per embedded column, keyed by the column name the helper maps to each
     * attribute.
     */
    private List<String> getEmbeddedColumns(Entity entity, EntityAttribute property) {
        List<String> columns = new ArrayList<>();

        Map<String, EntityAttribute> colNameToAttrDefMap = generator.entityDesignHelper.getEmbeddedColumnMap(property);
        for (Map.Entry<String, EntityAttribute> entry : colNameToAttrDefMap.entrySet()) {
            String columnName = entry.getKey();
            EntityAttribute attrDef1 = entry.getValue();

            columns.add(generator.getColumnDefinition(entity, attrDef1, columnName, true));
        }

        return columns;
    }

    /**
     * Maps each child entity of the single-table hierarchy, as returned by the generator, to its
     * column definitions.
     */
    private Map<String, Collection<String>> getSingleTableChildColumns(Entity entity) {
        Map<String, Collection<String>> columnsChidMap = new HashMap<>();

        List<Entity> chEntities = generator.getChildEntitiesHierarchyWithSingleTableStrategy(entity, false);

        Map<String, Collection<String>> subclassesMap = new HashMap<>();
        for (Entity ent : chEntities) {
            putEntityColumns(subclassesMap, ent);
        }

        columnsChidMap.putAll(subclassesMap);

        return columnsChidMap;
    }

    /**
     * Stores definitions for all non-excluded attributes under the entity's FQN, with embedded and
     * composite-key attributes expanded. An existing entry for that FQN is replaced.
     */
    private void putEntityColumns(Map<String, Collection<String>> subclassesMap, Entity ent) {
        List<String> names = new LinkedList<>();

        for (EntityAttribute property : ent.getAttributes()) {
            if (isExcludedAttribute(property)) {
                continue;
            } else if (property.isEmbedded()) {
                names.addAll(getEmbeddedColumns(ent, property));
            } else if (property.isCompKeyType()) {
                names.addAll(getCompositeKeyAttributeColumns(ent, property));
            } else {
                names.add(generator.getColumnDefinition(ent, property, true));
            }
        }

        subclassesMap.put(ent.getFqn(), names);
    }

    /**
     * Excludes non-persistent attributes, attributes of unknown type, mapsId attributes and custom
     * types without SQL.
     */
    private boolean isExcludedAttribute(EntityAttribute property) {
        return !generator.isPersistent(property) || property.isUnknownType() || property.isMapsId() || property.isCustomTypeSqlLess();
    }

    /**
     * Ends the previous group with a comma, then writes an empty SQL comment line between groups.
     */
    protected void appendSeparator(StringBuilder appender) {
        appender.append(",\n").append(INDENT).append(SQL_COMMENT).append('\n');
    }

    /**
     * Writes columns separated by ",\n" with none after the last one: ["a INT", "b INT"] writes "
     * a INT,\n    b INT" and returns 2; an empty collection writes nothing and returns 0.
     */
    protected int appendColumnList(StringBuilder appender, Collection<String> columns) {
        int controlCounter = 0;

        for (Iterator<String> iterator = columns.iterator(); iterator.hasNext(); ) {
            String column = iterator.next();
            appender.append(INDENT).append(column);
            controlCounter++;
            if (iterator.hasNext()) {
                appender.append(',').append('\n');
            }
        }

        return controlCounter;
    }

    /**
     * An explicit primary-key join column name takes precedence over the id attribute's column.
     */
    protected String getPrimaryKeyColumnName(Entity ent) {
        if (!Strings.isNullOrEmpty(ent.getPrimaryKeyJoinColumnName())) {
            return ent.getPrimaryKeyJoinColumnName();
        }

        return EntitySchemaHelper.getRequiredIdAttribute(ent).getColumn();
    }

}
