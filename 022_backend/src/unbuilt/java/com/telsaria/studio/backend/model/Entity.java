/*
 * Abstract base for an entity in the model: subclasses supply the raw properties through the
 * abstract getters, and the concrete methods here derive values from them. Several of them walk
 * the getParent chain, so that attribute overrides, inherited attributes and the name pattern
 * combine the values of this entity and its ancestors. Column and table names are resolved through
 * the override maps and the quote-trimming helpers. Flags such as imported, database view and DDL
 * generation come from the optional design-support JSON object, with a default when it is absent.
 * Equality, hashing and ordering all depend only on the fully qualified name.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Entity implements Datatype, Comparable<Datatype> {

    /**
     * These three keys, together with GENERATE_DDL, are looked up in the design-support object by
     * isImported, getUnmappedColumns, isDbView and isGenerateDdl.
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


    /**
     * May return null. Every reader below then falls back to a default: not imported, no unmapped
     * columns, not a database view, and DDL generated.
     */
    @Nullable
    public abstract JSONObject getDesignSupport();

    public abstract boolean isPersistentEntity();

    public abstract boolean isNonPersistent();

    public abstract boolean isMappedSuperclass();

    public abstract InheritanceType getInheritanceType();

    public abstract String getDiscriminatorColumnName();

    public abstract DiscriminatorType getDiscriminatorType();

    public abstract LinkedHashMap<String, String> getAttributeOverrides();

    public abstract String getPrimaryKeyJoinColumnName();

    public abstract String getPrimaryKeyReferencedColumnName();

    public abstract List<Index> getIndexes();

    public abstract List<Index> getUniqueConstraints();

    public abstract List<View> getViews();

    public abstract List<Enum> getNestedEnums();

    public abstract String getNamePattern();

    public abstract boolean isEmbeddable();

    public abstract boolean isReplaceParent();

    public abstract List<Method> getMethods();

    public abstract Entity getParent();

    public abstract DataStore getDataStore();

    public abstract String getName();

    public abstract String getTable();

    public abstract String getDiscriminator();

    public abstract boolean isAbstractClass();

    public abstract List<EntityAttribute> getAttributes();

    public abstract boolean isUpdatable();

    public abstract boolean isCreatable();

    public abstract boolean isHasUuid();

    public abstract boolean isExtends(Entity e);

    public abstract boolean isUpdatableEx();

    public abstract boolean isCreatableEx();

    public abstract boolean isHasUuidEx();

    public abstract boolean isSoftDeleteEx();

    public abstract boolean isVersionedEx();

    public abstract boolean isSoftDelete();

    public abstract boolean isVersioned();

    public abstract boolean isMetaClass();

    public abstract boolean isSystemLevel();

    public abstract EntityModel getModel();


    /**
     * Resolution order: an override from this entity or any ancestor, then the attribute's own
     * column with escape quotes made DDL-ready, then, for an embedded id, the joined columns of
     * the embeddable type. For example, an embedded id with columns A and B yields "A, B". Any
     * other case yields null.
     */
    public String getColumnName(EntityAttribute attribute) {
        String columnName = getAllAttributeOverrides().get(attribute.getName());
        if (columnName != null)
            return columnName;
        else if (StringUtils.isNotBlank(attribute.getColumn()))
            return attribute.getDdlManipulationColumn();

        else if (attribute.isId() && attribute.isEmbedded()) {

            // The cast assumes that an embedded id attribute always has an Entity type. Attributes
            // of the embeddable with a blank column are left out of the list.
            List<String> columns = ((Entity)attribute.getType())
                    .getAttributes()
                    .stream()
                    .filter(a -> StringUtils.isNotBlank(a.getColumn()))
                    .map(EntityAttribute::getDdlManipulationColumn)
                    .collect(Collectors.toList());
            return Joiner.on(", ").join(columns);
        } else {
            return null;
        }
    }


    /**
     * The child's own overrides are copied first, and each ancestor only adds keys that are not
     * present yet, so the nearest level wins. For example, child {name=C_NAME} and parent
     * {name=P_NAME, code=P_CODE} give {name=C_NAME, code=P_CODE}.
     */
    public LinkedHashMap<String, String> getAllAttributeOverrides() {
        LinkedHashMap<String, String> overrides = new LinkedHashMap<>(getAttributeOverrides());
        Entity parent = getParent();
        while (parent != null) {
            //add overrides that does not exist yet to map (prioritize lower level)
            parent.getAttributeOverrides().forEach((k, v) -> {
                if (!overrides.containsKey(k))
                    overrides.put(k, v);
            });
            parent = parent.getParent();
        }
        return overrides;
    }


    public List<EntityAttribute> getAttributesWithField() {
        List<EntityAttribute> attributes = new ArrayList<>();
        for (EntityAttribute attr : getAttributes()) {
            // A transient attribute is kept only when it still asks for a field to be created.
            if (attr.isTransient() && !attr.isCreateField())
                continue;

            attributes.add(attr);
        }
        return attributes;
    }

    /**
     * @param name attribute name
     * @return attribute declared in this entity, otherwise attribute inherited from a parent, or null
     */
    @Nullable
    public EntityAttribute getAttributeEx(String name) {
        EntityAttribute attr = getAttribute(name);
        if (attr != null)
            return attr;

        // This is reached only when the entity does not declare the name itself. Inherited
        // attributes are searched root-first, so when two ancestors declare the same name, the one
        // higher up is returned.
        for (EntityAttribute inherited : getInheritedAttributes()) {

            if (name.equals(inherited.getName()))
                return inherited;
        }
        return null;
    }

    @Nullable
    public EntityAttribute getAttribute(@Nullable String name) {
        if (name == null) {
            return null;
        }
        for (EntityAttribute attr : getAttributes()) {
            if (name.equals(attr.getName())) {
                return attr;
            }
        }
        return null;
    }


    @Nullable
    public EntityAttribute getAttributeByColumnName(@Nonnull String attributeColumn, boolean inherit) {
        // With inherit set, the search covers ancestors first and then this entity. The override
        // lookup uses this entity's own map only.
        for (EntityAttribute attribute : inherit ? getAllAttributes() : getAttributes()) {
            final String columnName = getAttributeOverrides().get(attribute.getName());
            // An overridden column is matched case-insensitively against the override exactly as
            // written. Otherwise compareColumn also tolerates escape quotes on either side.
            if (columnName != null) {
                if (attributeColumn.equalsIgnoreCase(columnName))
                    return attribute;
            } else {
                if (attribute.compareColumn(attributeColumn))
                    return attribute;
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

    public boolean compareTable(String tableName) {
        return DbIdentifierHelper.compareIdentifier(getTable(), tableName);
    }

    @Nullable
    public Entity getCompKeyType() {
        // Returns the id's type only when it is an embeddable Entity. A missing id, a non-entity
        // id type, or a non-embeddable entity all give null.
        final EntityAttribute id = EntityDesignHelper.getIdAttributeOrNull(this);
        if (id == null || !(id.getType() instanceof Entity)) {
            return null;
        }

        final Entity type = (Entity) id.getType();
        return type.isEmbeddable() ? type : null;
    }

    @Nullable
    public String getDataStoreName() {
        DataStore dataStore = getDataStore();
        return dataStore == null ? null : dataStore.getName();
    }

    public boolean hasEqualsAndHashCode() {
        // Methods are matched by their name alone, so any method named equals or hashCode counts.
        return getMethod("equals") != null && getMethod("hashCode") != null;
    }

    @Nullable
    public Method getMethod(String signature) {
        return getMethods().stream()
                .filter(method -> Objects.equals(signature, method.getName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Climbs the parent chain until some level has a non-blank pattern, and returns null when none
     * does.
     */
    @Nullable
    public String getNamePatternEx() {
        String namePattern = getNamePattern();
        if (StringUtils.isNotBlank(namePattern)) {
            return namePattern;
        }
        Entity parent = getParent();
        return parent == null ? null : parent.getNamePatternEx();
    }

    /**
     * The recursion puts ancestors first. For Root <- Mid <- this, the result is Root's attributes
     * followed by Mid's, and an entity without a parent gets an empty list.
     */
    public List<EntityAttribute> getInheritedAttributes() {
        List<EntityAttribute> inherited = new ArrayList<>();
        Entity parent = getParent();
        if (parent == null)
            return inherited;

        inherited.addAll(parent.getInheritedAttributes());
        inherited.addAll(parent.getAttributes());
        return inherited;
    }


    @IgnoreChanges
    public boolean isImported() {
        JSONObject designSupport = getDesignSupport();

        return designSupport != null && designSupport.optBoolean(IMPORTED);
    }


    /**
     * The order is inherited (root-first) and then this entity's own attributes.
     */
    public List<EntityAttribute> getAllAttributes() {
        List<EntityAttribute> attributeList = new ArrayList<>(getInheritedAttributes());
        attributeList.addAll(getAttributes());
        return attributeList;
    }


    @Nullable
    public EntityAttribute getInheritedAttribute(String name) {
        for (EntityAttribute attribute : getInheritedAttributes()) {
            if (name.equals(attribute.getName()))
                return attribute;
        }
        return null;
    }


    /**
     * Only string entries of the JSON array are taken. The LinkedHashSet keeps the JSON order and
     * drops duplicates, including names that become equal after upper-casing in the default
     * locale.
     */
    @IgnoreChanges
    public Set<String> getUnmappedColumns(boolean upperCase) {
        JSONObject designSupport = getDesignSupport();
        if (designSupport == null)
            return Collections.emptySet();

        JSONArray unmappedColumnsArray = designSupport.optJSONArray(UNMAPPED_COLUMNS);

        if (unmappedColumnsArray == null)
            return Collections.emptySet();

        Set<String> unmappedColumns = new LinkedHashSet<>();
        for (int i = 0; i < unmappedColumnsArray.length(); i++) {
            Object val = unmappedColumnsArray.opt(i);
            if (val instanceof String) {
                String stringVal = (String) val;
                unmappedColumns.add(upperCase ? stringVal.toUpperCase() : stringVal);
            }
        }

        return unmappedColumns;
    }


    public boolean isDbView() {
        JSONObject designSupport = getDesignSupport();

        return designSupport != null && designSupport.optBoolean(DB_VIEW, false);
    }


    /**
     * Requires DDL generation, which is on by default, and that the entity is not flagged as a
     * database view.
     */
    public boolean isGenerateDdlAndNotDbView() {
        return isGenerateDdl() && !isDbView();
    }

    public boolean isGenerateDdl() {
        JSONObject designSupport = getDesignSupport();

        return designSupport == null || designSupport.optBoolean(GENERATE_DDL, true);
    }

    /**
     * When several views share the name, the one latest in the list is returned. A view with a
     * null name matches an empty baseName.
     */
    @Nullable
    public View getView(String baseName) {
        List<View> views = getViewsByName(baseName);
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private List<View> getViewsByName(String baseName) {
        return getViews().stream()
                .filter(view -> Strings.nullToEmpty(view.getName()).equals(baseName))
                .collect(Collectors.toList());
    }


    /**
     * After the given view is removed, the list is scanned from its end down to index 1 for a view
     * with an equal config, and the view just before the first hit is returned. With [A, B, C]
     * left and C's config equal to view's, B is returned. With no hit, the last view (C) is
     * returned, and index 0 is never compared.
     */
    @Nullable
    public View getParentViewWithSameName(String baseName, View view) {
        List<View> sameNameViews = getViewsByName(baseName);
        sameNameViews.remove(view);
        if (sameNameViews.isEmpty())
            return null;

        int parentViewIndex = sameNameViews.size() - 1;
        for (int i = parentViewIndex; i > 0; i--) {
            View sameNameView = sameNameViews.get(i);
            if (sameNameView.getViewConfig().equals(view.getViewConfig())) {
                parentViewIndex = i - 1;
                break;
            }
        }

        return sameNameViews.get(parentViewIndex);
    }

    @Nullable
    public Enum getNestedEnum(String enumFqn) {
        for (Enum e : getNestedEnums()) {
            if (Strings.nullToEmpty(e.getFqn()).equals(enumFqn)) {
                return e;
            }
        }

        return null;
    }

    @Override
    public int compareTo(Datatype o) {
        // ObjectUtils.compare is null-safe and puts a null fqn before any non-null one.
        return ObjectUtils.compare(this.getFqn(), o.getFqn());
    }

    @Nullable
    public String getDeleteTsColumnName() {
        // Soft delete may be flagged either directly or through the Ex variant. The deleteTs
        // attribute may be inherited, and its column goes through the full override resolution of
        // getColumnName.
        if (!isSoftDelete() && !isSoftDeleteEx()) {
            return null;
        }
        EntityAttribute deleteTsAttr = getAttributeEx("deleteTs");
        return deleteTsAttr == null ? null : getColumnName(deleteTsAttr);
    }

    @Override
    public String toString() {
        String name = getName();
        String className = getClassName();

        // Examples: no name and no class name gives "unnamed", only "Order" as class name gives
        // "Order", and both give "Order [sales_Order]".
        if (Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(className))
            return "unnamed";

        else if (Strings.isNullOrEmpty(name))
            return className;

        return Strings.nullToEmpty(className) + " [" + Strings.nullToEmpty(name) + "]";
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Instances of different subclasses are never equal, even when their fqn matches. hashCode
        // uses the same fqn, so the two stay consistent.
        if (o == null || getClass() != o.getClass()) return false;
        Entity datatype = (Entity) o;
        return Objects.equals(getFqn(), datatype.getFqn());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFqn());
    }
}
