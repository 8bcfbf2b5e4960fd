/*
 * Abstract base for an entity in the data model. Subclasses supply the raw per-entity settings
 * through the abstract getters, and the concrete methods here derive combined answers from them,
 * mostly by walking the getParent chain. Attribute lookups search the entity's own attributes
 * before the ones inherited from ancestors. Column names resolve through attribute overrides
 * gathered from the entity and every ancestor, with the nearest one winning. Equality, hashing and
 * ordering all rest on getFqn, so two instances with the same fully qualified name count as the
 * same entity.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SCollectionUtilKt;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Entity implements DataModelItem {

    /**
     * Shared zero-length array, so callers needing an empty Entity[] need not allocate one.
     */
    public static final Entity[] EMPTY_ARRAY = new Entity[0];

    /**
     * Names of the entity's properties, kept as string keys.
     */
    public static final String IMPORTED = "imported";
    public static final String UNMAPPED_COLUMNS = "unmappedColumns";
    public static final String DB_VIEW = "dbView";
    public static final String PACKAGE_NAME = "packageName";
    public static final String CLASS_NAME = "className";
    public static final String NAME = "name";
    public static final String DATA_STORE = "dataStore";
    public static final String TABLE = "table";
    public static final String DISCRIMINATOR = "discriminator";
    public static final String UPDATABLE = "updatable";
    public static final String CREATABLE = "creatable";
    public static final String HAS_UUID = "hasUuid";
    public static final String SOFTDELETE = "softDelete";
    public static final String VERSIONED = "versioned";
    public static final String PARENT = "parent";
    public static final String COMP_KEY_TYPE = "compKeyType";
    public static final String PARENT_PACKAGE = "parentPackage";
    public static final String PARENT_CLASS_NAME = "parentClassName";
    public static final String EMBEDDABLE = "embeddable";
    public static final String PERSISTENT_ENTITY = "persistentEntity";
    public static final String REPLACE_PARENT = "replaceParent";
    public static final String SYSTEM_LEVEL = "systemLevel";
    public static final String NAME_PATTERN = "namePattern";

    public static final String INHERITANCE_TYPE = "inheritanceType";
    public static final String DISCRIMINATOR_COL_NAME = "discriminatorColumnName";
    public static final String DISCRIMINATOR_TYPE = "discriminatorType";
    public static final String DISCRIMINATOR_LENGTH = "discriminatorLength";
    public static final String PRIMARY_KEY_JOIN_COL_NAME = "primaryKeyJoinColumnName";
    public static final String PRIMARY_KEY_REFERENCED_COL_NAME = "primaryKeyReferencedColumnName";
    public static final String MAPPED_SUPERCLASS = "mappedSuperclass";

    public static final String ATTRIBUTES = "attributes";
    public static final String VIEWS = "views";

    public static final String FQN = "fqn";
    public static final String GENERATE_DDL = "generateDdl";
    public static final String PUBLISH_EVENTS = "publishEvents";

    public abstract boolean isPersistentEntity();

    public abstract boolean isNonPersistent();

    public abstract boolean isMappedSuperclass();

    public abstract InheritanceType getInheritanceType();

    public abstract String getDiscriminatorColumnName();

    public abstract DiscriminatorType getDiscriminatorType();

    public abstract LinkedHashMap<String, String> getAttributeOverrides();

    public abstract String getPrimaryKeyJoinColumnName();

    public abstract String getPrimaryKeyReferencedColumnName();

    @NotNull
    public abstract List<Index> getIndexes();

    @NotNull
    public abstract List<Index> getUniqueConstraints();

    @NotNull
    public abstract List<View> getViews();

    @NotNull
    public abstract List<Enum> getNestedEnums();

    public abstract String getNamePattern();

    public abstract boolean isEmbeddable();

    public abstract boolean isReplaceParent();

    @NotNull
    public abstract List<Method> getMethods();


    @Nullable
    public abstract String getParentFqn();

    @Nullable
    public abstract Entity getParent();

    public abstract DataStore getDataStore();

    @Nullable
    public abstract String getName();

    public abstract String getTable();

    public abstract String getDiscriminator();

    @NotNull
    public abstract String getDiscriminatorLength();

    public abstract boolean isAbstractClass();

    @NotNull
    public abstract List<EntityAttribute> getAttributes();

    public abstract boolean isUpdatable();

    public abstract boolean isCreatable();

    public abstract boolean isHasUuid();

    public abstract boolean isExtends(Entity parentEntity);

    public abstract boolean isUpdatableEx();

    public abstract boolean isCreatableEx();

    public abstract boolean isHasUuidEx();

    @Contract(pure = true)
    public abstract boolean isSoftDeleteEx();

    public abstract boolean isVersionedEx();

    public abstract boolean isSoftDelete();

    public abstract boolean isVersioned();

    public abstract boolean isMetaClass();

    public abstract boolean isSystemLevel();

    public abstract boolean isPublishEntityChangedEvents();

    public abstract boolean isDbView();

    public abstract Set<String> getUnmappedColumns();

    public abstract Set<String> getUnmappedConstraints();

    @NotNull
    public abstract Entity.DbScriptGenerationMode getDbScriptGenerationMode();

    /**
     * True only when the mode is CREATE_AND_DROP and neither unmapped set has entries; both sets
     * must be non-null here, since isEmpty is called on them directly.
     */
    public boolean isEmptyDdlGeneration(){
        return getDbScriptGenerationMode() == Entity.DbScriptGenerationMode.CREATE_AND_DROP
                && getUnmappedColumns().isEmpty() && getUnmappedConstraints().isEmpty();
    }

    /**
     * Builds a new list with the indexes first and the unique constraints after them, presized to
     * their total; changing the result leaves both source lists untouched.
     */
    @NotNull
    public List<Index> getIndexesWithUniqueConstraints() {
        List<Index> indexes = getIndexes();
        List<Index> constraints = getUniqueConstraints();
        List<Index> result = new ArrayList<>(indexes.size() + constraints.size());
        result.addAll(indexes);
        result.addAll(constraints);
        return result;
    }

    /**
     * Each call wraps this entity in a fresh EntityModel, so two calls give two distinct model
     * objects.
     */
    public EntityModel getModel() {
        return new EntityModel(this);
    }

    /**
     * Resolves the column in priority order: an override from this entity or any ancestor, then
     * the attribute's own column in DDL form, then for an embedded id the DDL columns of the
     * embeddable type joined with ", ". For example, an embedded id whose type has columns A and B
     * yields "A, B"; anything else yields null.
     */
    public String getColumnName(EntityAttribute attribute) {
        String attrOverrideCol = getAllAttributeOverrides().get(attribute.getName());
        if (attrOverrideCol != null)
            return attrOverrideCol;

        if (StringUtils.isNotBlank(attribute.getColumn()))
            return attribute.getDdlManipulationColumn();

        // The cast assumes an embedded id's type is an Entity; attributes of that type with a
        // blank column are skipped rather than joined as empty parts.
        if (attribute.isId() && attribute.isEmbedded() && attribute.getType() != null) {
            List<String> columnNameList = ((Entity) attribute.getType()).getAttributes()
                    .stream()
                    .filter(e -> StringUtils.isNotBlank(e.getColumn()))
                    .map(EntityAttribute::getDdlManipulationColumn)
                    .collect(Collectors.toList());
            return Joiner.on(", ").join(columnNameList);
        }
        return null;
    }

    @SuppressWarnings("ConstantConditions")
    public LinkedHashMap<String, String> getAllAttributeOverrides(){
        // Working on a copy means the puts below never reach the map the subclass returned.
        LinkedHashMap<String, String> attributeOverrides = new LinkedHashMap<>(getAttributeOverrides());
        for (Entity parentEntity = getParent(); parentEntity != null; parentEntity = parentEntity.getParent()){

            for (Map.Entry<String, String> parentOverride: parentEntity.getAttributeOverrides().entrySet()){
                if(!attributeOverrides.containsKey(parentOverride.getKey())){
                    attributeOverrides.put(parentOverride.getKey(), parentOverride.getValue());
                }
            }
        }
        return attributeOverrides;
    }

    /**
     * Keeps non-transient attributes, plus transient ones that still have isCreateField set; a
     * transient attribute without createField is dropped.
     */
    @NotNull
    public List<EntityAttribute> getAttributesWithField() {
        List<EntityAttribute> filteredAttributes = new ArrayList<>();
        for (EntityAttribute attr : getAttributes()) {
            if (!attr.isTransient() || attr.isCreateField()) {
                filteredAttributes.add(attr);
            }
        }
        return filteredAttributes;
    }

    @Contract("null -> null")
    @Nullable
    public EntityAttribute getAttributeEx(@Nullable String attributeName){
        return getAttributeEx(attributeName, false);
    }

    @Contract("null, _ -> null")
    @Nullable
    public EntityAttribute getAttributeEx(@Nullable String attributeName, boolean ignoreCase){
        EntityAttribute inherited = getAttribute(attributeName, ignoreCase);
        if(inherited != null)
            return inherited;
        Predicate<EntityAttribute> filter = ignoreCase
                ? e -> StringUtil.equalsIgnoreCase(attributeName, e.getName())
                : e -> StringUtil.equals(attributeName, e.getName());
        return StreamEx.of(getInheritedAttributes())
                .findFirst(filter)
                .orElse(null);
    }

    @Contract("null -> null")
    @Nullable
    public EntityAttribute getAttribute(@Nullable String attributeName) {
        return getAttribute(attributeName, false);
    }

    @Contract("null, _ -> null")
    @Nullable
    public EntityAttribute getAttribute(@Nullable String attributeName, boolean ignoreCase) {
        if(attributeName == null)
            return null;
        Predicate<EntityAttribute> filter = ignoreCase
                ? attr -> StringUtil.equalsIgnoreCase(attributeName, attr.getName())
                : attr -> StringUtil.equals(attributeName, attr.getName());
        return StreamEx.of(getAttributes())
                .findFirst(filter)
                .orElse(null);
    }

    @Nullable
    public EntityAttribute getAttributeByColumnName(@Nonnull String column, boolean includeInherited) {
        for (EntityAttribute attribute : includeInherited ? getAllAttributes() : getAttributes()) {
            String attrOverrideCol = getAttributeOverrides().get(attribute.getName());
            if (attrOverrideCol != null) {
                if (column.equalsIgnoreCase(attrOverrideCol)) {
                    return attribute;
                } else {
                    continue;
                }
            }
            if (attribute.compareColumn(column)) {
                return attribute;
            }
        }
        return null;
    }

    public String getClearValidTable() {
        return DbIdentifierHelper.convertToClearValidIdentifier(getTable());
    }

    /**
     * The two trimEscapeQuotes calls differ only in the boolean flag; the false form is the one
     * named for DDL statements.
     */
    public String getClearTable() {
        return DbIdentifierHelper.trimEscapeQuotes(getTable(), true);
    }

    public String getDdlManipulationTable() {
        return DbIdentifierHelper.trimEscapeQuotes(getTable(), false);
    }

    /**
     * Compares through DbIdentifierHelper, so that helper's identifier rules apply instead of
     * plain string equality.
     */
    public boolean compareTable(String table) {
        return DbIdentifierHelper.compareIdentifier(getTable(), table);
    }

    @Nullable
    public Entity getCompKeyType() {
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttributeOrNull(this);
        if (idAttribute == null || !(idAttribute.getType() instanceof Entity))
            return null;
        Entity type = (Entity) idAttribute.getType();
        return type.isEmbeddable() ? type : null;
    }

    @Nullable
    public String getDataStoreName() {
        DataStore dataStore = getDataStore();
        return dataStore == null ? null : dataStore.getName();
    }

    /**
     * Methods are matched by name only, so any method named equals or hashCode counts, whatever
     * its parameters.
     */
    public boolean hasEqualsAndHashCode() {
        return getMethod("equals") != null && getMethod("hashCode") != null;
    }

    @Nullable
    public Method getMethod(String name) {
        return getMethods()
                .stream()
                .filter(e -> Objects.equals(name, e.getName()))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public String getNamePatternEx() {
        String namePattern = getNamePattern();
        if (StringUtils.isNotBlank(namePattern))
            return namePattern;
        Entity parent = getParent();
        return parent == null ? null : parent.getNamePatternEx();
    }

    @NotNull
    public List<EntityAttribute> getInheritedAttributes() {
        Entity parent = getParent();
        //noinspection ConstantConditions
        return parent == null ? Collections.emptyList() : SCollectionUtilKt.union(parent.getInheritedAttributes(), parent.getAttributes());
    }

    @NotNull
    public List<EntityAttribute> getAllAttributes() {
        List<EntityAttribute> attributes = new ArrayList<>(getInheritedAttributes());
        attributes.addAll(getAttributes());
        return attributes;
    }

    @Nullable
    public EntityAttribute getInheritedAttribute(String name) {
        for (EntityAttribute attribute : getInheritedAttributes()) {
            if (name.equals(attribute.getName()))
                return attribute;
        }
        return null;
    }

    public boolean isGenerateDdlAndNotDbView() {
        // Requires a script mode that creates and that the entity is not a database view.
        return getDbScriptGenerationMode().isCreate() && !isDbView();
    }

    @Nullable
    public View getView(String viewName) {
        List<View> list = getViewsByName(viewName);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private List<View> getViewsByName(String viewName) {
        // A null view name is compared as the empty string, so a null viewName never matches and
        // an empty one matches unnamed views.
        return getViews().stream()
                .filter(e -> Strings.nullToEmpty(e.getName()).equals(viewName))
                .collect(Collectors.toList());
    }

    @Nullable
    public View getParentViewWithSameName(String viewName, View childView) {
        List<View> list = getViewsByName(viewName);
        list.remove(childView);
        if (list.isEmpty())
            return null;
        int result = list.size() - 1;
        // The loop stops above index 0 because a match there has no earlier view to return, so the
        // last view is kept.
        for (int i = result; i > 0; --i) {
            if (list.get(i).getViewConfig().equals(childView.getViewConfig())) {
                result = i - 1;
                break;
            }
        }
        return list.get(result);
    }

    @Nullable
    public Enum getNestedEnum(String fqn) {
        for (Enum nestedEnum : getNestedEnums()) {
            if (Strings.nullToEmpty(nestedEnum.getFqn()).equals(fqn))
                return nestedEnum;
        }
        return null;
    }

    public boolean hasAttribute(String attrName) {
        // Unlike getAttribute, a name match counts only when the attribute has isCreateField set;
        // ancestors are not searched, and attribute names must be non-null here.
        for (EntityAttribute attr : getAttributes()) {
            if (attr.getName().equals(attrName) && attr.isCreateField()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int compareTo(Datatype o) {
        return ObjectUtils.compare(this.getFqn(), o.getFqn());
    }

    @Nullable
    public String getDeleteTsColumnName() {
        if (!isSoftDelete() && !isSoftDeleteEx())
            return null;
        EntityAttribute deleteTsAttribute = getAttributeEx("deleteTs");
        return deleteTsAttribute == null ? null : getColumnName(deleteTsAttribute);
    }

    public boolean isValid() {
        // Always true at this level.
        return true;
    }

    @Override
    public String toString() {
        String name = getName();
        String className = getClassName();

        if(Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(className))
            return "unnamed";

        return Strings.isNullOrEmpty(name)
                ? className
                : Strings.nullToEmpty(className) + " [" + Strings.nullToEmpty(name) + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj != null) {
            if (Entity.class.isAssignableFrom(obj.getClass())) {
                Entity entity = (Entity) obj;
                return Objects.equals(this.getFqn(), entity.getFqn());
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFqn());
    }

    public static boolean isSupportDdlGeneration(Project project) {
        // True if either of the two platform-version checks holds for the project.
        return PlatformVersion.platform_7_2_2_plus(project) || PlatformVersion.platform_7_1_6_plus(project);
    }

}
