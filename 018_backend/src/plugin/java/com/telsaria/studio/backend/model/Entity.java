/*
 * Abstract model of an entity class. Subclasses supply the declared properties through the
 * abstract getters, and the concrete methods derive further values from them. Results that depend
 * on the hierarchy are built by walking getParent() up to the root, so attribute lookups,
 * attribute overrides and the name pattern also see inherited data. Column and table names are
 * resolved through the override maps and identifier helpers that strip or keep escape quotes. A
 * few flags are read from the optional design-support JSON. Equality, hashing and ordering all go
 * by the fully qualified name.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Entity implements DataModelItem {

    /**
     * Property keys. Of these, IMPORTED, UNMAPPED_COLUMNS, DB_VIEW and GENERATE_DDL are the ones
     * the methods below look up in the design-support JSON.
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
    public static final String PRIMARY_KEY_JOIN_COL_NAME = "primaryKeyJoinColumnName";
    public static final String PRIMARY_KEY_REFERENCED_COL_NAME = "primaryKeyReferencedColumnName";
    public static final String MAPPED_SUPERCLASS = "mappedSuperclass";
    public static final String ATTRIBUTES = "attributes";
    public static final String VIEWS = "views";
    public static final String FQN = "fqn";
    public static final String GENERATE_DDL = "generateDdl";
    public static final String PUBLISH_EVENTS = "publishEvents";

    /**
     * May be null. In that case isImported and isDbView report false and isGenerateDdl reports
     * true.
     */
    @Nullable
    public abstract JSONObject getDesignSupport();

    public abstract boolean isPersistentEntity();

    public abstract boolean isNonPersistent();

    public abstract boolean isMappedSuperclass();

    public abstract InheritanceType getInheritanceType();

    public abstract String getDiscriminatorColumnName();

    /**
     * Type of column discriminator
     */
    public abstract DiscriminatorType getDiscriminatorType();

    /**
     * Maps an attribute name to a column name for this entity only. getAllAttributeOverrides
     * merges in the parents' maps, with this entity's entries taking precedence.
     */
    public abstract LinkedHashMap<String, String> getAttributeOverrides();

    public abstract String getPrimaryKeyJoinColumnName();

    public abstract String getPrimaryKeyReferencedColumnName();

    @NotNull
    public abstract List<Index> getIndexes();

    /**
     * Unique constraints, it is a separate type of indexes
     */
    @NotNull
    public abstract List<Index> getUniqueConstraints();

    @NotNull
    public abstract List<View> getViews();

    @NotNull
    public abstract List<Enum> getNestedEnums();


    /**
     * Name pattern of the entity
     */
    public abstract String getNamePattern();

    /**
     * @return true if this is an embeddable class
     */
    public abstract boolean isEmbeddable();

    /**
     * @return replace persistent or mapped superclass by another entity with {@code @Replaces} or {@code @ExtendsBean} annotations}
     */
    public abstract boolean isReplaceParent();

    @NotNull
    public abstract List<Method> getMethods();

    /**
     * @return parent entity or null
     */
    public abstract Entity getParent();

    public abstract DataStore getDataStore();

    public abstract String getName();

    public abstract String getTable();

    public abstract String getDiscriminator();

    public abstract boolean isAbstractClass();

    @NotNull
    public abstract List<EntityAttribute> getAttributes();

    public abstract boolean isUpdatable();

    public abstract boolean isCreatable();

    public abstract boolean isHasUuid();

    /**
     * @return an entity is extends the given entity class
     */
    public abstract boolean isExtends(Entity superClass);

    /**
     * @return the same as {#link {@link #isUpdatable()}, but calculates the property considering inheritance
     */
    public abstract boolean isUpdatableEx();

    /**
     * @return the same as {#link {@link #isCreatable()}}, but calculates the property considering inheritance
     */
    public abstract boolean isCreatableEx();

    /**
     * @return the same as {#link {@link #isHasUuid()}}, but calculates the property considering inheritance
     */
    public abstract boolean isHasUuidEx();

    @Contract(pure = true)
    public abstract boolean isSoftDeleteEx();

    public abstract boolean isVersionedEx();

    public abstract boolean isSoftDelete();

    public abstract boolean isVersioned();

    public abstract boolean isMetaClass();

    public abstract boolean isSystemLevel();

    public abstract boolean isPublishEntityChangedEvents();

    @Nullable
    public abstract String getParentFqn();

    @NotNull
    public abstract String getDiscriminatorLength();

    /**
     * Read by isEmptyDdlGeneration. It is separate from the overload below that reads the
     * design-support JSON.
     */
    public abstract Set<String> getUnmappedColumns();

    public abstract Set<String> getUnmappedConstraints();

    @NotNull
    public abstract Entity.DbScriptGenerationMode getDbScriptGenerationMode();

    /**
     * True only when the mode is CREATE_AND_DROP and there are no unmapped columns or constraints.
     * Any other mode, or a single unmapped column or constraint, gives false.
     */
    public boolean isEmptyDdlGeneration(){
        return getDbScriptGenerationMode() == Entity.DbScriptGenerationMode.CREATE_AND_DROP
                && getUnmappedColumns().isEmpty() && getUnmappedConstraints().isEmpty();
    }

    /**
     * The base answer is always true, and a subclass can override it.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * The modes of CUBA's com.telsaria.cuba.core.global.DdlGeneration.DbScriptGenerationMode, under
     * the constant names that the entity source carries in its DdlGeneration annotation.
     */
    public enum DbScriptGenerationMode {
        CREATE_AND_DROP,
        CREATE_ONLY,
        DISABLED
    }

    /**
     * Builds a fresh list, sized up front, with plain indexes first and unique constraints after
     * them. Adding to or removing from the result leaves both source lists as they were.
     */
    @NotNull
    public List<Index> getIndexesWithUniqueConstraints() {
        List<Index> indexes = getIndexes();
        List<Index> uniqueConstraints = getUniqueConstraints();
        List<Index> res = new ArrayList<>(indexes.size() + uniqueConstraints.size());
        res.addAll(indexes);
        res.addAll(uniqueConstraints);

        return res;
    }

    /**
     * Wraps this entity in a new EntityModel on every call, and nothing is cached.
     */
    public EntityModel getModel() {
        return new EntityModel(this);
    }

    /**
     * Resolution order is as follows. An override from this entity or any ancestor wins. Otherwise
     * the attribute's own column is used in its DDL form. Otherwise, for an embedded id, the
     * columns of the embeddable's attributes are joined by ", ", so columns A and B give "A, B".
     * Any other case gives null.
     */
    public String getColumnName(EntityAttribute attributeEx) {
        String columnName = getAllAttributeOverrides().get(attributeEx.getName());
        if (columnName != null)
            return columnName;

        if (StringUtils.isNotBlank(attributeEx.getColumn())) {
            return attributeEx.getDdlManipulationColumn();

        } else if (attributeEx.isId() && attributeEx.isEmbedded() && attributeEx.getType() != null) {
            Entity embeddableEntity = (Entity) attributeEx.getType();

            // Attributes of the embeddable that have no column are skipped, so they add nothing to
            // the joined string.
            List<String> columns = embeddableEntity.getAttributes().stream()
                    .filter(a -> StringUtils.isNotBlank(a.getColumn()))
                    .map(EntityAttribute::getDdlManipulationColumn)
                    .collect(Collectors.toList());

            return Joiner.on(", ").join(columns);

        } else {
            return null;
        }
    }

    /**
     * Starts from a copy of this entity's own overrides, then walks up the parent chain, adding a
     * parent's entry only when its key is not present yet. The nearest declaration therefore wins:
     * if the child maps "code" to C1 and its parent maps "code" to P1, the result holds C1.
     */
    public LinkedHashMap<String, String> getAllAttributeOverrides() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>(getAttributeOverrides());

        Entity parent = getParent();
        while (parent != null) {
            for (Map.Entry<String, String> entry : parent.getAttributeOverrides().entrySet()) {
                if (!result.containsKey(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            parent = parent.getParent();
        }

        return result;
    }

    /**
     * Attributes without non-createField transient attribute
     */
    @NotNull
    public List<EntityAttribute> getAttributesWithField() {
        // A non-transient attribute is always kept, and a transient one only when it still creates
        // a field.
        List<EntityAttribute> attributes = new ArrayList<>();
        for (EntityAttribute ea : getAttributes()) {
            if (!ea.isTransient() || ea.isCreateField())
                attributes.add(ea);
        }

        return attributes;
    }

    /**
     * Looks in this entity's own attributes first, then in the inherited ones in root-first order.
     * If several ancestors declare the same name, the most distant ancestor's attribute is
     * returned.
     */
    @Nullable
    public EntityAttribute getAttributeEx(String attributeName) {
        EntityAttribute attribute = getAttribute(attributeName);
        if (attribute != null)
            return attribute;

        for (EntityAttribute ea : getInheritedAttributes()) {
            if (attributeName.equals(ea.getName())) {
                return ea;
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive match over this entity's own attributes only. A null name returns null
     * without scanning.
     */
    @Nullable
    public EntityAttribute getAttribute(@Nullable String name) {
        if (name == null)
            return null;
        for (EntityAttribute ea : getAttributes()) {
            if (name.equals(ea.getName()))
                return ea;
        }

        return null;
    }

    @Contract("null, _ -> null")
    @Nullable
    public EntityAttribute getAttributeEx(@Nullable String attributeName, boolean ignoreCase){
        // Own attributes are checked first, then inherited ones from the root down. With
        // ignoreCase, "Name" and "name" match each other.
        EntityAttribute inherited = getAttribute(attributeName, ignoreCase);
        if(inherited != null)
            return inherited;
        Predicate<EntityAttribute> filter = ignoreCase
                ? e -> StringUtils.equalsIgnoreCase(attributeName, e.getName())
                : e -> StringUtils.equals(attributeName, e.getName());
        return StreamEx.of(getInheritedAttributes())
                .findFirst(filter)
                .orElse(null);
    }

    @Contract("null, _ -> null")
    @Nullable
    public EntityAttribute getAttribute(@Nullable String attributeName, boolean ignoreCase) {
        if(attributeName == null)
            return null;
        Predicate<EntityAttribute> filter = ignoreCase
                ? attr -> StringUtils.equalsIgnoreCase(attributeName, attr.getName())
                : attr -> StringUtils.equals(attributeName, attr.getName());
        return StreamEx.of(getAttributes())
                .findFirst(filter)
                .orElse(null);
    }

    @Nullable
    public EntityAttribute getAttributeByColumnName(@Nonnull String columnName, boolean multiHierarchy) {
        // With multiHierarchy the search covers inherited attributes, root first, then this
        // entity's own; otherwise only its own attributes.
        List<EntityAttribute> entityAttributes = multiHierarchy ? getAllAttributes() : getAttributes();
        for (EntityAttribute ea : entityAttributes) {
            // The override looked up is from this entity's own map, not the merged one from
            // getAllAttributeOverrides. When an override exists, only it is compared, ignoring
            // case, and the attribute's declared column is not checked. Otherwise compareColumn
            // matches ignoring case and escape quotes.
            String attributeOverride = getAttributeOverrides().get(ea.getName());
            if (attributeOverride != null) {
                if (columnName.equalsIgnoreCase(attributeOverride))
                    return ea;
            } else {
                if (ea.compareColumn(columnName))
                    return ea;
            }
        }

        return null;
    }

    public String getClearValidTable() {
        return DbIdentifierHelper.convertToClearValidIdentifier(getTable());
    }

    public String getClearTable() {
        return DbIdentifierHelper.trimEscapeQuotes(getTable(), true);
    }

    public String getDdlManipulationTable() {
        return DbIdentifierHelper.trimEscapeQuotes(getTable(), false);
    }

    /**
     * compare this table name with another one, "t_name" equals "t_name", \"t_name\" etc, f.e. mssql
     */
    public boolean compareTable(String anotherTable) {
        return DbIdentifierHelper.compareIdentifier(getTable(), anotherTable);
    }

    /**
     * Returns the id attribute's type only when that type is an embeddable entity. A missing id
     * attribute, a non-entity id type or a non-embeddable entity all give null.
     */
    @Nullable
    public Entity getCompKeyType() {
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttributeOrNull(this);
        if (idAttribute == null || !(idAttribute.getType() instanceof Entity)) {
            return null;
        }

        Entity type = (Entity) idAttribute.getType();
        return type.isEmbeddable() ? type : null;
    }

    @Nullable
    public String getDataStoreName() {
        final DataStore dataStore = getDataStore();

        // Null when no data store is set.
        return dataStore == null ? null : dataStore.getName();
    }

    /**
     * Matches by method name only, so any method named equals or hashCode counts; both names must
     * be present.
     */
    public boolean hasEqualsAndHashCode() {
        return getMethod("equals") != null && getMethod("hashCode") != null;
    }

    @Nullable
    public Method getMethod(String name) {
        return getMethods().stream()
                .filter(m -> Objects.equals(name, m.getName()))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public String getNamePatternEx() {
        // A blank pattern counts as absent, so the search moves to the parent recursively. It
        // stops at the first non-blank pattern, or returns null after passing the root.
        String namePattern = getNamePattern();
        if (StringUtils.isNotBlank(namePattern))
            return namePattern;
        Entity parent = getParent();
        return parent == null ? null : parent.getNamePatternEx();
    }

    /**
     * Getting inherited attributes by steps, from most parent to child.
     */
    @NotNull
    public List<EntityAttribute> getInheritedAttributes() {
        // The recursion puts the parent's own inherited list before the parent's attributes. For a
        // chain A <- B <- C, C gets A's attributes followed by B's. A root entity gets an empty
        // list, and each call builds a new list.
        List<EntityAttribute> inheritedAttributes = new ArrayList<>();

        Entity parent = getParent();
        if (parent == null)
            return inheritedAttributes;

        inheritedAttributes.addAll(parent.getInheritedAttributes());
        inheritedAttributes.addAll(parent.getAttributes());

        return inheritedAttributes;
    }

    /**
     * Checks if entity was imported from database
     */
    @IgnoreChanges
    public boolean isImported() {
        JSONObject designSupport = getDesignSupport();
        // A missing design-support object and a missing key both read as false.
        return designSupport != null && designSupport.optBoolean(IMPORTED);
    }

    /**
     * Return attributes of this class and its parents in the hierarchy
     */
    @NotNull
    public List<EntityAttribute> getAllAttributes() {
        // Inherited attributes come first, root first, then this entity's own, matching the order
        // getInheritedAttributes produces.
        List<EntityAttribute> allAttributes = new ArrayList<>(getInheritedAttributes());
        allAttributes.addAll(getAttributes());

        return allAttributes;
    }

    @Nullable
    public EntityAttribute getInheritedAttribute(String name) {
        // Searches only the ancestors, never this entity's own attributes, and returns the first
        // match in root-first order.
        for (EntityAttribute ea : getInheritedAttributes()) {
            if (name.equals(ea.getName())) {
                return ea;
            }
        }

        return null;
    }

    @IgnoreChanges
    public Set<String> getUnmappedColumns(boolean upperCase) {
        JSONObject design = getDesignSupport();

        // Returns an empty set when the design-support object or its unmapped-columns array is
        // missing.
        if (design == null)
            return Collections.emptySet();

        JSONArray jsonArray = design.optJSONArray(UNMAPPED_COLUMNS);
        if (jsonArray == null)
            return Collections.emptySet();

        // The LinkedHashSet keeps array order and drops duplicates. With upperCase set, "id" and
        // "ID" collapse into one entry.
        Set<String> unmappedColumns = new LinkedHashSet<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object item = jsonArray.opt(i);

            // Array items that are not strings are skipped.
            if (item instanceof String) {
                String text = (String) item;
                unmappedColumns.add(upperCase ? text.toUpperCase() : text);
            }
        }

        return unmappedColumns;
    }

    /**
     * @return true if this is a DB view
     */
    public boolean isDbView() {
        JSONObject designSupport = getDesignSupport();
        // Defaults to false when the design-support object or the key is absent.
        return designSupport != null && designSupport.optBoolean(DB_VIEW, false);
    }

    public boolean isGenerateDdlAndNotDbView() {
        return isGenerateDdl() && !isDbView();
    }

    public boolean isGenerateDdl() {
        // Only an explicitly stored false turns generation off.
        JSONObject designSupport = getDesignSupport();

        // note: it is considered to be enabled by default
        return designSupport == null || designSupport.optBoolean(GENERATE_DDL, true);
    }

    @Nullable
    public View getView(String name) {
        List<View> views = getViewsByName(name);
        // When several views share the name, the last one in getViews() order is returned. No
        // match gives null.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private List<View> getViewsByName(String name) {
        // A view with a null name is compared as an empty string, so asking for "" matches unnamed
        // views.
        return getViews().stream()
                .filter(v -> Strings.nullToEmpty(v.getName()).equals(name))
                .collect(Collectors.toList());
    }

    @Nullable
    public View getParentViewWithSameName(String name, View view) {
        // Works on the same-name views with the given view removed. If nothing remains, there is
        // no parent view.
        List<View> views = getViewsByName(name);
        views.remove(view);
        if (views.isEmpty())
            return null;

        // by default get last view, it is a previous view to this one
        int i = views.size() - 1;

        // try to find another which has {@view} view config
        for (int j = views.size() - 1; j > 0; j--) {
            // Scans from the end down to index 1 for a view whose config equals the given view's,
            // and returns the one just before it. Index 0 is never tested because it has no
            // earlier view. For remaining views [v0, v1, v2] with v2 matching, the result is v1.
            // With no match, the fallback is v2.
            if (views.get(j).getViewConfig().equals(view.getViewConfig())) {
                i = j - 1; // return the previous one
                break;
            }
        }

        return views.get(i);
    }

    @Nullable
    public Enum getNestedEnum(String enumFqn) {
        for (Enum nestedEnum : getNestedEnums()) {
            // A nested enum with a null fqn is compared as an empty string.
            if (Strings.nullToEmpty(nestedEnum.getFqn()).equals(enumFqn)) {
                return nestedEnum;
            }
        }

        return null;
    }

    public boolean hasAttribute(String attrName) {
        // Only this entity's own attributes count, and only those that create a field. A
        // same-named transient attribute without a field gives false.
        for (EntityAttribute attr : getAttributes()) {
            if (attr.getName().equals(attrName) && attr.isCreateField()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Datatype datatype) {
        // ObjectUtils.compare accepts null and orders a null fqn before any non-null one.
        return ObjectUtils.compare(getFqn(), datatype.getFqn());
    }

    @Nullable
    public String getDeleteTsColumnName() {
        // Continues when soft delete is set on this entity or is true through inheritance.
        if (!isSoftDelete() && !isSoftDeleteEx())
            return null;

        // The deleteTs attribute may be inherited, and its column goes through getColumnName, so
        // overrides apply.
        EntityAttribute deleteEntityAttribute = getAttributeEx("deleteTs");

        return deleteEntityAttribute == null ? null : getColumnName(deleteEntityAttribute);
    }

    @Override
    public String toString() {
        // For example, name "order" with class name "Order" gives "Order [order]". An empty name
        // gives just the class name, a name with no class name gives " [order]", and both empty
        // gives "unnamed".
        String name = getName();
        String className = getClassName();

        if (Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(className))
            return "unnamed";

        return Strings.isNullOrEmpty(name) ?
                className :
                Strings.nullToEmpty(className) + " [" + Strings.nullToEmpty(name) + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the same runtime class, so two different subclasses with the same fqn are not
        // equal.
        if (o == null || getClass() != o.getClass())
            return false;

        Entity entity = (Entity) o;
        return Objects.equals(getFqn(), entity.getFqn());
    }

    @Override
    public int hashCode() {
        // Hashes only the fqn, which keeps it consistent with equals.
        return Objects.hash(getFqn());
    }

    public static boolean isSupportDdlGeneration(Project project) {
        // True when either of the two PlatformVersion checks passes for the project.
        return PlatformVersion.platform_7_2_2_plus(project) || PlatformVersion.platform_7_1_6_plus(project);
    }
}
