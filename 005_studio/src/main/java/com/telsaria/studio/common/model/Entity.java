/*
 * Models one entity class of a data model: its Java name and package, table, inheritance settings,
 * boolean flags, attributes, methods, indexes, views and nested enums. Many lookups combine this
 * entity with its ancestors by following the parent reference until it is null: the Ex methods,
 * getInheritedAttributes, getNamePatternEx, getAllAttributeOverrides and getColumnName all read
 * that chain, so it must be acyclic. Design-time settings such as imported, unmapped columns, DDL
 * generation and database view live in an optional JSON object that is created only when a
 * non-default value is stored. equals, equalsIgnoredNull and hashCode cover a fixed subset of
 * fields, and copyFrom fills this instance from another one.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.common.IgnoreChanges;

import java.util.ArrayList;
import java.util.Collection;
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

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Entity implements DataModelItem {

    public static final String PACKAGE_NAME = "packageName";
    public static final String CLASS_NAME = "className";
    public static final String NAME = "name";
    public static final String DATA_STORE = "dataStore";

    public static final String TABLE = "table";
    public static final String PARENT_CLASS_NAME = "parentClassName";

    public static final String DISCRIMINATOR = "discriminator";
    public static final String UPDATABLE = "updatable";
    public static final String CREATABLE = "creatable";
    public static final String HAS_UUID = "hasUuid";
    public static final String SOFTDELETE = "softDelete";
    public static final String VERSIONED = "versioned";
    public static final String REFERENCE = "reference";
    public static final String PARENT = "parent";
    public static final String COMP_KEY_TYPE = "compKeyType";
    public static final String PARENT_PACKAGE = "parentPackage";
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

    public static final String DEFAULT_DISCRIMINATOR_COLUMN_NAME = "DTYPE";

    public static final String FQN = "fqn";

    /**
     * These four keys are the ones read and written in the designSupport JSON object, by
     * isImported, getUnmappedColumns, isGenerateDdl/setGenerateDdl and isDbView/setDbView.
     */
    public static final String IMPORTED = "imported";
    public static final String UNMAPPED_COLUMNS = "unmappedColumns";
    public static final String GENERATE_DDL = "generateDdl";
    public static final String DB_VIEW = "dbView";

    /**
     * The constructors leave inheritanceType null, so getDefault applies only where a caller asks
     * for it.
     */
    public enum InheritanceType {
        SINGLE_TABLE,
        TABLE_PER_CLASS,
        JOINED;

        public static InheritanceType getDefault() {
            return SINGLE_TABLE;
        }
    }
    /**
     * Each constant carries the Datatype used for discriminator values, and getClassname reads the
     * class name from that datatype.
     */
    public enum DiscriminatorType {
        STRING(Datatypes.BasicDatatype.String),
        CHAR(Datatypes.CharDatatype.VALUE),
        INTEGER(Datatypes.BasicDatatype.Integer);

        private Datatype datatype;

        public static DiscriminatorType getDefault() {
            return STRING;
        }

        DiscriminatorType(Datatype datatype) {
            this.datatype = datatype;
        }

        public String getClassname() {
            return datatype.getClassName();
        }

        public Datatype getDatatype() {
            return datatype;
        }
    }

    /**
     * volatile makes each single read or write of a field visible across threads; a sequence of
     * calls such as copyFrom is still not atomic as a whole.
     */
    protected volatile String packageName;
    /**
     * className, name, table and parentClassName start as empty strings while packageName and
     * parentPackage start null; getFqn, toString and equalsIgnoredNull treat null and empty alike.
     */
    protected volatile String className = "";
    protected volatile String name = "";
    protected volatile String table = "";
    protected volatile String parentClassName = "";
    protected volatile String parentPackage;
    protected volatile String discriminator;
    protected volatile List<EntityAttribute> attributes;
    protected volatile List<Method> methods;

    protected volatile boolean mappedSuperclass;
    protected volatile boolean persistentEntity;
    protected volatile boolean nonPersistent;
    protected volatile boolean updatable;
    protected volatile boolean creatable;
    protected volatile boolean hasUuid;
    protected volatile boolean softDelete;
    protected volatile boolean versioned;
    protected volatile boolean embeddable;
    protected volatile boolean replaceParent;
    protected volatile boolean systemLevel;
    protected volatile boolean metaClass;
    protected volatile boolean abstractClass;

    /**
     * Every collection starts empty so getters such as getAttribute, getMethod and getView can
     * iterate without null checks; discriminatorColumnName, primaryKeyReferencedColumnName and
     * namePattern stay null until set.
     */
    public Entity() {
        discriminator = "";
        primaryKeyJoinColumnName = "";
        attributes = new ArrayList<>();
        methods = new ArrayList<>();
        indexes = new ArrayList<>();
        uniqueConstraints = new ArrayList<>();
        views = new ArrayList<>();
        nestedEnums = new ArrayList<>();
        listeners = new ArrayList<>();
        attributeOverrides = new LinkedHashMap<>();
    }

    /**
     * The constructor chain sets up the empty collections first, then the two names that getFqn
     * joins.
     */
    public Entity(String className, String packageName) {
        this();
        this.className = className;
        this.packageName = packageName;
    }

    /**
     * Recurses up the parent chain and returns a new list ordered from the root down to the direct
     * parent: for C extends B extends A it holds A's attributes, then B's. An entity with no
     * parent gets an empty list, and names repeated across ancestors are kept twice.
     */
    public List<EntityAttribute> getInheritedAttributes() {
        List<EntityAttribute> inheritedAttrs = new ArrayList<>();
        if (parent == null)
            return inheritedAttrs;

        inheritedAttrs.addAll(parent.getInheritedAttributes());
        inheritedAttrs.addAll(parent.getAttributes());
        return inheritedAttrs;
    }

    /**
     * Because the root's attributes come first, a name declared by two ancestors resolves to the
     * one nearer the root. name must not be null, since equals is called on it.
     */
    @Nullable
    public EntityAttribute getInheritedAttribute(String name) {
        for (EntityAttribute attr : getInheritedAttributes()) {
            if (name.equals(attr.getName()))
                return attr;
        }

        return null;
    }

    /**
     * Inherited attributes come before this entity's own, with duplicates kept; the result is a
     * new list each call.
     */
    public List<EntityAttribute> getAllAttributes() {
        List<EntityAttribute> attrs = new ArrayList<>(getInheritedAttributes());
        attrs.addAll(getAttributes());
        return attrs;
    }

    /**
     * Nullable bag of design-time settings keyed by the IMPORTED, UNMAPPED_COLUMNS, GENERATE_DDL
     * and DB_VIEW constants.
     */
    private JSONObject designSupport;
    @IgnoreChanges
    @Nullable
    public JSONObject getDesignSupport() {
        return designSupport;
    }
    public void setDesignSupport(JSONObject designSupport) {
        this.designSupport = designSupport;
    }
    /**
     * optBoolean gives false for a missing key, so an entity with no design support or no flag
     * counts as not imported.
     */
    @IgnoreChanges
    public boolean isImported() {
        return (designSupport != null) && designSupport.optBoolean(IMPORTED);
    }
    /**
     * Non-string entries in the array are skipped. The LinkedHashSet keeps first-seen order and
     * collapses duplicates after the optional uppercasing, so ["a", "A"] with toUpperCase true
     * yields just {"A"}. Both empty cases return Collections.emptySet, which cannot be modified.
     */
    @IgnoreChanges
    public Set<String> getUnmappedColumns(boolean toUpperCase) {
        if (designSupport == null)
            return Collections.emptySet();

        JSONArray unmappedArray = designSupport.optJSONArray(UNMAPPED_COLUMNS);
        if (unmappedArray == null)
            return Collections.emptySet();

        Set<String> unmappedColumns = new LinkedHashSet<>();
        for (int i = 0; i<unmappedArray.length(); i++) {
            Object unmappedItem = unmappedArray.opt(i);
            if (unmappedItem instanceof String) {
                String columnName = (String)unmappedItem;
                unmappedColumns.add(toUpperCase ? columnName.toUpperCase() : columnName);
            }
        }
        return unmappedColumns;
    }

    /**
     * DDL generation defaults to on: only an explicit false stored in designSupport turns it off.
     */
    public boolean isGenerateDdl() {
        return ((designSupport == null) || designSupport.optBoolean(GENERATE_DDL, true));
    }
    /**
     * Only the non-default value is stored. true removes the key, or does nothing when
     * designSupport is null because isGenerateDdl already reads true; false creates designSupport
     * if needed and stores false.
     */
    public void setGenerateDdl(boolean generateDdl) {
        if ((designSupport != null) && generateDdl)
            designSupport.remove(GENERATE_DDL);
        else if (!generateDdl) {
            if (designSupport == null)
                designSupport = new JSONObject();
            designSupport.put(GENERATE_DDL, false);
        }
    }

    /**
     * Defaults to false when designSupport or the key is missing.
     */
    public boolean isDbView() {
        return designSupport != null && designSupport.optBoolean(DB_VIEW, false);
    }

    /**
     * Mirrors setGenerateDdl with the opposite default: true is stored, creating designSupport if
     * needed, and false removes the key or does nothing when there is no designSupport.
     */
    public void setDbView(boolean dbView) {
        if (this.designSupport != null && !dbView) {
            this.designSupport.remove(DB_VIEW);
        } else if (dbView) {
            if (designSupport == null) {
                designSupport = new JSONObject();
            }
            designSupport.put(DB_VIEW, true);
        }
    }

    public boolean isPersistentEntity() {
        return this.persistentEntity;
    }

    public void setPersistentEntity(boolean persistentEntity) {
        this.persistentEntity = persistentEntity;
    }
    public boolean isNonPersistent() {
        return nonPersistent;
    }

    public void setNonPersistent(boolean nonPersistent) {
        this.nonPersistent = nonPersistent;
    }
    public boolean isMappedSuperclass() {
        return mappedSuperclass;
    }

    public void setMappedSuperclass(boolean mappedSuperclass) {
        this.mappedSuperclass = mappedSuperclass;
    }

    /**
     * Stays null until set; copyFrom copies it and equals and hashCode include it.
     */
    protected volatile InheritanceType inheritanceType;
    public InheritanceType getInheritanceType() {
        return inheritanceType;
    }
    public void setInheritanceType(InheritanceType inheritanceType) {
        this.inheritanceType = inheritanceType;
    }

    protected volatile String discriminatorColumnName;
    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }
    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        this.discriminatorColumnName = discriminatorColumnName;
    }

    protected volatile DiscriminatorType discriminatorType;
    public DiscriminatorType getDiscriminatorType() {
        return discriminatorType;
    }
    public void setDiscriminatorType(DiscriminatorType discriminatorType) {
        this.discriminatorType = discriminatorType;
    }

    /**
     * Maps attribute name to column name for this entity only; getAllAttributeOverrides merges it
     * with the ancestors' maps. It must not be set to null, since getAllAttributeOverrides copies
     * it with the LinkedHashMap copy constructor.
     */
    private LinkedHashMap<String, String> attributeOverrides;
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return attributeOverrides;
    }
    public void setAttributeOverrides(LinkedHashMap<String, String> attributeOverrides) {
        this.attributeOverrides = attributeOverrides;
    }

    protected volatile String primaryKeyJoinColumnName;
    public String getPrimaryKeyJoinColumnName() {
        return this.primaryKeyJoinColumnName;
    }
    public void setPrimaryKeyJoinColumnName(String primaryKeyJoinColumnName) {
        this.primaryKeyJoinColumnName = primaryKeyJoinColumnName;
    }

    protected volatile String primaryKeyReferencedColumnName;
    public String getPrimaryKeyReferencedColumnName() {
        return this.primaryKeyReferencedColumnName;
    }
    public void setPrimaryKeyReferencedColumnName(String primaryKeyReferencedColumnName) {
        this.primaryKeyReferencedColumnName = primaryKeyReferencedColumnName;
    }

    protected volatile List<String> listeners;
    @IgnoreChanges
    public List<String> getListeners() {
        return listeners;
    }

    public void setListeners(List<String> listeners) {
        this.listeners = listeners;
    }

    protected volatile List<Index> indexes;
    public List<Index> getIndexes() {
        return indexes;
    }
    public void setIndexes(List<Index> indexes) {
        this.indexes = indexes;
    }

    protected volatile List<Index> uniqueConstraints;
    public List<Index> getUniqueConstraints() {
        return uniqueConstraints;
    }
    public void setUniqueConstraints(List<Index> uniqueConstraints) {
        this.uniqueConstraints = uniqueConstraints;
    }

    protected volatile List<View> views;
    @IgnoreChanges
    public List<View> getViews() {
        return views;
    }
    public void setViews(List<View> views) {
        this.views = views;
    }

    /**
     * No setter exists; the list is filled through the returned reference or replaced by copyFrom.
     */
    protected volatile List<Enum> nestedEnums;
    @IgnoreChanges
    public List<Enum> getNestedEnums() {
        return nestedEnums;
    }

    protected volatile String namePattern;
    public String getNamePattern() {
        return namePattern;
    }
    /**
     * Returns this entity's pattern when it is non-blank, otherwise the nearest ancestor's. A
     * whitespace-only pattern counts as unset; for example child "  " and parent "{name}" yield
     * "{name}", and null comes back when no entity in the chain has one.
     */
    @Nullable
    public String getNamePatternEx() {
        if (StringUtils.isNotBlank(namePattern))
            return namePattern;
        else
            return parent == null ? null : parent.getNamePatternEx();
    }
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    public boolean isEmbeddable() {
        return embeddable;
    }

    public void setEmbeddable(boolean embeddable) {
        this.embeddable = embeddable;
    }

    public boolean isReplaceParent() {
        return replaceParent;
    }

    public void setReplaceParent(boolean replaceParent) {
        this.replaceParent = replaceParent;
    }

    /**
     * Returns the first method with that name, so among overloads only the earliest in the list is
     * found. Objects.equals makes a null methodName match a method whose name is null.
     */
    @Nullable
    public Method getMethod(String methodName) {
        return methods.stream()
                .filter(method -> Objects.equals(methodName, method.getName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Checks names only, not parameter lists.
     */
    public boolean hasEqualsAndHashCode() {
        return getMethod("equals") != null && getMethod("hashCode") != null;
    }

    public List<Method> getMethods() {
        return methods;
    }

    /**
     * Joins package and class with a dot only when both are non-empty: "com.x" and "Order" give
     * "com.x.Order", while a null or empty package gives "Order". A null or empty className is
     * returned as it is.
     */
    @Override
    public String getFqn() {
        return Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className) ? className : packageName + "." + className;
    }

    public String getParentPackage() {
        return this.parentPackage;
    }

    public void setParentPackage(String parentClassPackage) {
        this.parentPackage = parentClassPackage;
    }

    @Nullable
    public Entity getParent() {
        return this.parent;
    }

    public void setParent(Entity parent) {
        this.parent = parent;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    @Nullable
    public String getDataStoreName() {
        return dataStore == null ? null : dataStore.getName();
    }

    @Nullable
    public DataStore getDataStore() {
        return dataStore;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Finds the id attribute through EntityDesignHelper and returns its type only when that type
     * is an embeddable entity; a plain datatype id or a non-embeddable entity id both yield null.
     */
    @Nullable
    public Entity getCompKeyType() {
        EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(this);
        if ((idAttr != null) && (idAttr.getType() instanceof Entity)) {
            Entity compKeyType = (Entity) idAttr.getType();
            return compKeyType.isEmbeddable() ? compKeyType : null;
        }
        return null;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * The label shown for an entity is its bare class name, without the package.
     */
    @Override
    public String getLabel() {
        return className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /**
     * The three table accessors all start from the raw table value and differ only in which
     * DbIdentifierHelper call, and flag, they use.
     */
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
     * isSoftDeleteEx is also true when only this entity sets the flag, so the result is null only
     * when no entity in the chain uses soft delete. The deleteTs attribute may be declared here or
     * inherited, and getColumnName applies overrides from the whole chain.
     */
    @Nullable
    public String getDeleteTsColumnName() {
        if (!isSoftDelete() && !isSoftDeleteEx())
            return null;

        EntityAttribute deleteEntityAttribute = getAttributeEx("deleteTs");

        return deleteEntityAttribute == null ? null : getColumnName(deleteEntityAttribute);
    }

    public String getParentClassName() {
        return this.parentClassName;
    }

    public void setParentClassName(String parentClassName) {
        this.parentClassName = parentClassName;
    }

    public String getDiscriminator() {
        return this.discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    public boolean isAbstractClass() {
        return abstractClass;
    }

    public void setAbstractClass(boolean abstractClass) {
        this.abstractClass = abstractClass;
    }

    /**
     * Uses only this entity's own overrides, not the parent chain's as getColumnName does. An
     * overridden attribute matches only its override, compared ignoring case, so its original
     * column no longer finds it; other attributes are matched by compareColumn. The first match in
     * declaration order wins, inherited ones first when includeInheritance is true.
     */
    @Nullable
    public EntityAttribute getAttributeByColumnName(@Nonnull String columnName, boolean includeInheritance) {
        for (EntityAttribute attribute : includeInheritance ? getAllAttributes() : getAttributes()) {
            String columnOverridden = getAttributeOverrides().get(attribute.getName());
            if (columnOverridden != null) {
                if (columnName.equalsIgnoreCase(columnOverridden))
                    return attribute;
            } else {
                if (attribute.compareColumn(columnName))
                    return attribute;
            }
        }
        return null;
    }

    /**
     * Searches only this entity's own attributes; name is checked against null before the loop.
     */
    @Nullable
    public EntityAttribute getAttribute(String name) {
        Preconditions.checkNotNullArgument(name, "Null attribute name");
        for (EntityAttribute attr : attributes) {
            if (name.equals(attr.getName()))
                return attr;
        }

        return null;
    }

    /**
     * An own attribute shadows an inherited one of the same name; among inherited ones the
     * root-most match wins, as in getInheritedAttribute.
     */
    @Nullable
    public EntityAttribute getAttributeEx(String name) {
        EntityAttribute attribute = getAttribute(name);
        if (attribute != null)
            return attribute;

        for (EntityAttribute attr : getInheritedAttributes()) {
            if (name.equals(attr.getName()))
                return attr;
        }

        return null;
    }

    public List<EntityAttribute> getAttributes() {
        return this.attributes;
    }

    /**
     * Keeps non-transient attributes plus transient ones flagged createField, from this entity's
     * own attributes only.
     */
    public List<EntityAttribute> getAttributesWithField() {
        List<EntityAttribute> result = new ArrayList<>();
        for (EntityAttribute attr: attributes) {
            if (!attr.isTransient() || attr.isCreateField()) {
                result.add(attr);
            }
        }
        return result;
    }

    public void setAttributes(List<EntityAttribute> attributes) {
        this.attributes = attributes;
    }

    public boolean isUpdatable() {
        return this.updatable;
    }

    public boolean isCreatable() {
        return creatable;
    }

    public void setCreatable(boolean creatable) {
        this.creatable = creatable;
    }

    public boolean isHasUuid() {
        return hasUuid;
    }

    public void setHasUuid(boolean hasUuid) {
        this.hasUuid = hasUuid;
    }

    /**
     * Walks every ancestor and compares with equals, so a structurally equal entity counts, and an
     * entity never extends itself unless an ancestor equals it. With root null, an entity without
     * a parent returns true because Objects.equals(null, null) holds.
     */
    public boolean isExtends(Entity root) {
        Entity parent = getParent();
        return Objects.equals(root, parent) || (parent != null && parent.isExtends(root));
    }

    /**
     * Each Ex flag is true when this entity or any ancestor sets it, so a subclass cannot switch
     * off a flag its parent enables.
     */
    public boolean isUpdatableEx() {
        return updatable || (parent != null && parent.isUpdatableEx());
    }
    public boolean isCreatableEx() {
        return creatable || (parent != null && parent.isCreatableEx());
    }
    public boolean isHasUuidEx() {
        return hasUuid || (parent != null && parent.isHasUuidEx());
    }
    public boolean isSoftDeleteEx() {
        return softDelete || (parent != null && parent.isSoftDeleteEx());
    }
    public boolean isVersionedEx() {
        return versioned || (parent != null && parent.isVersionedEx());
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    public boolean isVersioned() {
        return versioned;
    }

    public void setVersioned(boolean versioned) {
        this.versioned = versioned;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isMetaClass() {
        return this.metaClass;
    }

    public void setMetaClass(boolean metaClass) {
        this.metaClass = metaClass;
    }

    public boolean isSystemLevel() {
        return this.systemLevel;
    }

    public void setSystemLevel(boolean systemLevel) {
        this.systemLevel = systemLevel;
    }

    /**
     * Precedence: an override from the chain, then the attribute's own column in its DDL form,
     * then for an embedded id the DDL columns of the embeddable type's own attributes that have a
     * non-blank column, joined as "A, B". Anything else yields null, and attributes the embeddable
     * type inherits are not consulted.
     */
    public String getColumnName(EntityAttribute attribute) {
        LinkedHashMap<String, String> attributeOverrides = getAllAttributeOverrides();
        String columnOverridden = attributeOverrides.get(attribute.getName());
        if (columnOverridden != null)
            return columnOverridden;

        if (StringUtils.isNotBlank(attribute.getColumn()))
            return attribute.getDdlManipulationColumn();

        if (attribute.isId() && attribute.isEmbedded()) {
            Entity embdAttrType = (Entity)attribute.getType();
            List<String> filteredAttrs = embdAttrType.getAttributes().stream()
                    .filter(entityAttribute -> StringUtils.isNotBlank(entityAttribute.getColumn()))
                    .map(EntityAttribute::getDdlManipulationColumn)
                    .collect(Collectors.toList());
            return Joiner.on(", ").join(filteredAttrs);
        }
        return null;
    }
    /**
     * Starts from a copy of this entity's map and walks up the chain, adding a key only if it is
     * not yet present, so the nearest entity wins. Example: child {a:X} and parent {a:Y, b:Z} give
     * {a:X, b:Z}. The returned map is new, so changing it leaves the entities untouched.
     */
    public LinkedHashMap<String, String> getAllAttributeOverrides() {
        LinkedHashMap<String, String> attributeOverrides = new LinkedHashMap<>(getAttributeOverrides());
        Entity parent = getParent();
        while (parent != null) {
            for (Map.Entry<String, String> entry : parent.getAttributeOverrides().entrySet()) {
                if (!attributeOverrides.containsKey(entry.getKey()))
                    attributeOverrides.put(entry.getKey(), entry.getValue());
            }
            parent = parent.getParent();
        }
        return attributeOverrides;
    }

    /**
     * reference starts empty rather than null; parent is the link every inherited lookup follows.
     */
    protected volatile String reference = "";
    protected volatile Entity parent;
    private volatile Module module;
    protected volatile DataStore dataStore;
    protected volatile String source;

    @Override
    public String getReference() {
        return reference;
    }

    /**
     * Examples: both names empty gives "unnamed", only className "Order" gives "Order", and both
     * set gives "Order [shop_Order]".
     */
    @Override
    public String toString() {
        if (Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(className))
            return "unnamed";
        if (Strings.isNullOrEmpty(name))
            return className;
        return Strings.nullToEmpty(className) + " [" + Strings.nullToEmpty(name) + "]";
    }

    /**
     * getClass must match exactly, so an instance of a subclass never equals a plain Entity.
     * parent is compared with equals, which walks the whole ancestor chain. nonPersistent,
     * metaClass, abstractClass, systemLevel, replaceParent, attributeOverrides, indexes,
     * uniqueConstraints, views and designSupport take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity entity = (Entity) o;

        if (embeddable != entity.embeddable) return false;
        if (mappedSuperclass != entity.mappedSuperclass) return false;
        if (persistentEntity != entity.persistentEntity) return false;
        if (softDelete != entity.softDelete) return false;
        if (updatable != entity.updatable) return false;
        if (creatable != entity.creatable) return false;
        if (hasUuid != entity.hasUuid) return false;
        if (versioned != entity.versioned) return false;
        if (attributes != null ? !attributes.equals(entity.attributes) : entity.attributes != null) return false;
        if (listeners != null ? !listeners.equals(entity.listeners) : entity.listeners != null) return false;
        if (className != null ? !className.equals(entity.className) : entity.className != null) return false;
        if (discriminator != null ? !discriminator.equals(entity.discriminator) : entity.discriminator != null)
            return false;
        if (discriminatorColumnName != null ? !discriminatorColumnName.equals(entity.discriminatorColumnName) : entity.discriminatorColumnName != null) return false;
        if (discriminatorType != entity.discriminatorType) return false;
        if (inheritanceType != entity.inheritanceType) return false;
        if (methods != null ? !methods.equals(entity.methods) : entity.methods != null) return false;
        if (module != null ? !module.equals(entity.module) : entity.module != null) return false;
        if (name != null ? !name.equals(entity.name) : entity.name != null) return false;
        if (dataStore != null ? !dataStore.equals(entity.dataStore) : entity.dataStore != null) return false;
        if (namePattern != null ? !namePattern.equals(entity.namePattern) : entity.namePattern != null)
            return false;
        if (packageName != null ? !packageName.equals(entity.packageName) : entity.packageName != null)
            return false;
        if (parent != null ? !parent.equals(entity.parent) : entity.parent != null) return false;
        if (parentClassName != null ? !parentClassName.equals(entity.parentClassName) : entity.parentClassName != null)
            return false;
        if (parentPackage != null ? !parentPackage.equals(entity.parentPackage) : entity.parentPackage != null)
            return false;
        if (primaryKeyJoinColumnName != null ? !primaryKeyJoinColumnName.equals(entity.primaryKeyJoinColumnName) : entity.primaryKeyJoinColumnName != null) return false;
        if (primaryKeyReferencedColumnName != null ? !primaryKeyReferencedColumnName.equals(entity.primaryKeyReferencedColumnName) : entity.primaryKeyReferencedColumnName != null) return false;
        if (reference != null ? !reference.equals(entity.reference) : entity.reference != null) return false;
        if (source != null ? !source.equals(entity.source) : entity.source != null) return false;
        if (table != null ? !table.equals(entity.table) : entity.table != null) return false;
        if (nestedEnums != null ? !nestedEnums.equals(entity.nestedEnums) : entity.nestedEnums != null) return false;

        return true;
    }

    /**
     * A null collection and an empty one both count as absent here.
     */
    private boolean isNullOrEmptyCollection(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * Same fields as equals except listeners, but a null string equals an empty one and a null
     * collection equals an empty one, so className null and "" match. module, dataStore and parent
     * are still compared strictly, parent through equals rather than this method.
     */
    public boolean equalsIgnoredNull(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity entity = (Entity) o;

        if (embeddable != entity.embeddable) return false;
        if (mappedSuperclass != entity.mappedSuperclass) return false;
        if (persistentEntity != entity.persistentEntity) return false;
        if (softDelete != entity.softDelete) return false;
        if (updatable != entity.updatable) return false;
        if (creatable != entity.creatable) return false;
        if (hasUuid != entity.hasUuid) return false;
        if (versioned != entity.versioned) return false;
        if (!isNullOrEmptyCollection(attributes) ? !attributes.equals(entity.attributes) : !isNullOrEmptyCollection(entity.attributes))
            return false;
        if (!Strings.isNullOrEmpty(className) ? !className.equals(entity.className) : !Strings.isNullOrEmpty(entity.className))
            return false;
        if (!Strings.isNullOrEmpty(discriminator) ? !discriminator.equals(entity.discriminator) : !Strings.isNullOrEmpty(entity.discriminator))
            return false;
        if (!Strings.isNullOrEmpty(discriminatorColumnName) ? !discriminatorColumnName.equals(entity.discriminatorColumnName) : !Strings.isNullOrEmpty(entity.discriminatorColumnName)) return false;
        if (discriminatorType != entity.discriminatorType) return false;
        if (inheritanceType != entity.inheritanceType) return false;
        if (!isNullOrEmptyCollection(methods) ? !methods.equals(entity.methods) : !isNullOrEmptyCollection(entity.methods))
            return false;
        if (module != null ? !module.equals(entity.module) : entity.module != null) return false;
        if (!Strings.isNullOrEmpty(name) ? !name.equals(entity.name) : !Strings.isNullOrEmpty(entity.name)) return false;
        if (dataStore != null ? !dataStore.equals(entity.dataStore) : entity.dataStore != null) return false;
        if (!Strings.isNullOrEmpty(namePattern) ? !namePattern.equals(entity.namePattern) : !Strings.isNullOrEmpty(entity.namePattern))
            return false;
        if (!Strings.isNullOrEmpty(packageName) ? !packageName.equals(entity.packageName) : !Strings.isNullOrEmpty(entity.packageName))
            return false;
        if (parent != null ? !parent.equals(entity.parent) : entity.parent != null) return false;
        if (!Strings.isNullOrEmpty(parentClassName) ? !parentClassName.equals(entity.parentClassName) : !Strings.isNullOrEmpty(entity.parentClassName))
            return false;
        if (!Strings.isNullOrEmpty(parentPackage) ? !parentPackage.equals(entity.parentPackage) : !Strings.isNullOrEmpty(entity.parentPackage))
            return false;
        if (!Strings.isNullOrEmpty(primaryKeyJoinColumnName) ? !primaryKeyJoinColumnName.equals(entity.primaryKeyJoinColumnName) : !Strings.isNullOrEmpty(entity.primaryKeyJoinColumnName)) return false;
        if (!Strings.isNullOrEmpty(primaryKeyReferencedColumnName) ? !primaryKeyReferencedColumnName.equals(entity.primaryKeyReferencedColumnName) : !Strings.isNullOrEmpty(entity.primaryKeyReferencedColumnName)) return false;
        if (!Strings.isNullOrEmpty(reference) ? !reference.equals(entity.reference) : !Strings.isNullOrEmpty(entity.reference)) return false;
        if (!Strings.isNullOrEmpty(source) ? !source.equals(entity.source) : !Strings.isNullOrEmpty(entity.source)) return false;
        if (!Strings.isNullOrEmpty(table) ? !table.equals(entity.table) : !Strings.isNullOrEmpty(entity.table)) return false;
        if (!isNullOrEmptyCollection(nestedEnums) ? !nestedEnums.equals(entity.nestedEnums) : !isNullOrEmptyCollection(entity.nestedEnums))
            return false;

        return true;
    }

    /**
     * Uses every field equals compares except parent, so equal entities hash alike and hashing
     * does not walk the ancestor chain. The value changes whenever those fields do, so an entity
     * must not change while it is a key in a hash-based collection. Entities equal only under
     * equalsIgnoredNull may hash differently, such as a null list against an empty one.
     */
    @Override
    public int hashCode() {
        int result = (mappedSuperclass ? 1 : 0);
        result = 31 * result + (persistentEntity ? 1 : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (dataStore != null ? dataStore.hashCode() : 0);
        result = 31 * result + (table != null ? table.hashCode() : 0);
        result = 31 * result + (parentClassName != null ? parentClassName.hashCode() : 0);
        result = 31 * result + (parentPackage != null ? parentPackage.hashCode() : 0);
        result = 31 * result + (discriminator != null ? discriminator.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        result = 31 * result + (listeners != null ? listeners.hashCode() : 0);
        result = 31 * result + (methods != null ? methods.hashCode() : 0);
        result = 31 * result + (updatable ? 1 : 0);
        result = 31 * result + (creatable ? 1 : 0);
        result = 31 * result + (hasUuid ? 1 : 0);
        result = 31 * result + (softDelete ? 1 : 0);
        result = 31 * result + (versioned ? 1 : 0);
        result = 31 * result + (embeddable ? 1 : 0);
        result = 31 * result + (inheritanceType != null ? inheritanceType.hashCode() : 0);
        result = 31 * result + (discriminatorColumnName != null ? discriminatorColumnName.hashCode() : 0);
        result = 31 * result + (discriminatorType != null ? discriminatorType.hashCode() : 0);
        result = 31 * result + (primaryKeyJoinColumnName != null ? primaryKeyJoinColumnName.hashCode() : 0);
        result = 31 * result + (primaryKeyReferencedColumnName != null ? primaryKeyReferencedColumnName.hashCode() : 0);
        result = 31 * result + (reference != null ? reference.hashCode() : 0);
        result = 31 * result + (module != null ? module.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (namePattern != null ? namePattern.hashCode() : 0);
        result = 31 * result + (nestedEnums != null ? nestedEnums.hashCode() : 0);
        return result;
    }

    /**
     * Orders by fully qualified name through commons-lang ObjectUtils.compare, which sorts a null
     * name before any non-null one.
     */
    @Override
    public int compareTo(Datatype o) {
        return ObjectUtils.compare(getFqn(), o.getFqn());
    }

    /**
     * When several views share a name, the last one declared wins.
     */
    @Nullable
    public View getView(String viewName) {
        List<View> viewsByName = getViewsByName(viewName);
        return viewsByName.isEmpty() ? null : viewsByName.get(viewsByName.size() - 1);
    }

    /**
     * Get views by name
     * Note that several views can have the same name (overriding).
     * @param viewName - name of the view/views to search
     * @return list of views with particular name, in the order they are declared
     */
    private List<View> getViewsByName(String viewName) {
        return views.stream().filter(view -> Strings.nullToEmpty(view.getName()).equals(viewName)).collect(Collectors.toList());
    }

    /**
     * Removes view from the same-named list, then scans from the end down to index 1 for a view
     * with an equal config and returns the entry just before it. For [V0, V1, V2] where V2 shares
     * view's config, V1 is returned. Index 0 is never tested, so when no match is found the last
     * entry is returned; a list left empty gives null.
     */
    @Nullable
    public View getParentViewWithSameName(String viewName, View view) {
        List<View> viewList = getViewsByName(viewName);
        viewList.remove(view);
        if (viewList.isEmpty()) {
            return null;
        }
        //Try to find a view with the same config
        int idx = viewList.size() - 1;
        for (int i = idx; i > 0; i--) {
            if (viewList.get(i).getViewConfig().equals(view.getViewConfig())) {
                idx = i - 1;
                break;
            }
        }
        return viewList.get(idx);
    }


    /**
     * An enum with a null FQN is compared as an empty string; the first match wins.
     */
    @Nullable
    public Enum getNestedEnum(String fqn) {
        for (Enum e : nestedEnums) {
            if (Strings.nullToEmpty(e.getFqn()).equals(fqn))
                return e;
        }

        return null;
    }

    /**
     * Copies other into this entity and returns this. Attributes, methods and nested enums get new
     * lists of copied elements, and attribute overrides and listeners get new containers. Views,
     * designSupport, parent, module and dataStore stay shared with other, so changing the views
     * list or calling setGenerateDdl on either entity is seen by both.
     */
    public Entity copyFrom(Entity other) {
        // Scalar fields and flags are copied through the setters first, then the collection fields
        // are rebuilt below.
        setName(other.getName());
        setClassName(other.getClassName());
        setDiscriminator(other.getDiscriminator());
        setPackageName(other.getPackageName());
        setParentClassName(other.getParentClassName());
        setReference(other.getReference());
        setDataStore(other.getDataStore());
        setTable(other.getTable());
        setSource(other.getSource());
        setModule(other.getModule());
        setParent(other.getParent());
        setReplaceParent(other.isReplaceParent());
        setParentPackage(other.getParentPackage());
        setDiscriminatorColumnName(other.getDiscriminatorColumnName());
        setDiscriminatorType(other.getDiscriminatorType());
        setPrimaryKeyJoinColumnName(other.getPrimaryKeyJoinColumnName());
        setPrimaryKeyReferencedColumnName(other.getPrimaryKeyReferencedColumnName());
        setInheritanceType(other.getInheritanceType());
        setNamePattern(other.getNamePattern());
        setPersistentEntity(other.isPersistentEntity());
        setNonPersistent(other.isNonPersistent());
        setUpdatable(other.isUpdatable());
        setCreatable(other.isCreatable());
        setHasUuid(other.isHasUuid());
        setSoftDelete(other.isSoftDelete());
        setVersioned(other.isVersioned());
        setEmbeddable(other.isEmbeddable());
        setMappedSuperclass(other.isMappedSuperclass());
        setMetaClass(other.isMetaClass());
        setSystemLevel(other.isSystemLevel());
        setAbstractClass(other.isAbstractClass());
        // A new map holding the same entries, so later puts on either entity's overrides do not
        // affect the other.
        setAttributeOverrides(new LinkedHashMap<>(other.getAttributeOverrides()));
        setDesignSupport(other.getDesignSupport());

        // A null list in other stays null here. Each attribute is copied through EntityAttribute's
        // copy constructor into a list presized to twice the source size.
        if (other.getAttributes() == null) {
            attributes = null;
        } else {
            attributes = new ArrayList<>(other.getAttributes().size() * 2);

            for (EntityAttribute attr : other.getAttributes()) {
                attributes.add(new EntityAttribute(attr));
            }
        }

        // Methods follow the same pattern, each copied through Method's copy constructor.
        if (other.getMethods() == null) {
            methods = null;
        } else {
            methods = new ArrayList<>(other.getMethods().size() * 2);

            for (Method method : other.getMethods()) {
                methods.add(new Method(method));
            }
        }

        // Each index is rebuilt from its name, attributes and unique flag, so the Index objects
        // are new; the same is done for unique constraints below.
        if (other.getIndexes() == null) {
            indexes = null;
        } else {
            indexes = new ArrayList<>();
            for (Index idx : other.getIndexes()) {
                indexes.add(new Index(idx.getName(), idx.getAttributes(), idx.isUnique()));
            }
        }

        if (other.getUniqueConstraints() == null) {
            uniqueConstraints = null;
        } else {
            uniqueConstraints = new ArrayList<>();
            for (Index uc : other.getUniqueConstraints()) {
                uniqueConstraints.add(new Index(uc.getName(), uc.getAttributes(), uc.isUnique()));
            }
        }

        // A new list with the same listener strings, so adding or removing on one entity does not
        // change the other.
        if (other.getListeners() == null) {
            listeners = null;
        } else {
            listeners = new ArrayList<>();
            for (String listener : other.getListeners()) {
                listeners.add(listener);
            }
        }

        views = other.getViews();

        // Nested enums are copied one by one through Enum's copy constructor, and a null list
        // stays null.
        if (other.getNestedEnums() == null) {
            nestedEnums = null;
        } else {
            nestedEnums = new ArrayList<>(other.getNestedEnums().size() * 2);

            for (Enum e : other.getNestedEnums()) {
                nestedEnums.add(new Enum(e));
            }
        }

        return this;
    }
}
