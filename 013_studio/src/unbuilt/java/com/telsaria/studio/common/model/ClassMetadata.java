/*
 * Models one class of a project as data: names, package, table, persistence flags, attributes,
 * methods, views, nested enums and per-attribute column overrides. The parent link set by
 * setParent drives the derived answers: inherited attributes, the flags ending in Ex, merged
 * column overrides and resolveColumn all walk up the chain of parents. copyFrom fills an existing
 * instance from another, copying most lists but sharing the views list and several object
 * references. equals is strict about null versus empty values, while equalsByValue treats them as
 * the same. Sorting and compareTo go by fully qualified name only.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.model.annotations.MethodMarker;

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

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are volatile, so each single read or write is seen by other threads, but multi-step work
 * such as copyFrom or walking the parent chain is not atomic. The parent chain must not contain a
 * cycle, since the inherited lookups, the Ex flags, inheritsFrom and equals recurse or loop
 * through it without a depth limit.
 */
public class ClassMetadata implements Referable, ClassIdentity, Comparable {
    /**
     * Of these keys, only IMPORTED_KEY and UNMAPPED_COLUMNS_KEY are read in this class, both from
     * the designSupport JSON.
     */
    public static final String PACKAGE_NAME_KEY = "packageName";
    public static final String CLASS_NAME_KEY = "className";
    public static final String NAME_KEY = "name";
    public static final String DATA_STORE_KEY = "dataStore";
    public static final String TABLE_KEY = "table";
    public static final String PARENT_CLASS_NAME_KEY = "parentClassName";
    public static final String DISCRIMINATOR_KEY = "discriminator";
    public static final String UPDATABLE_KEY = "updatable";
    public static final String CREATABLE_KEY = "creatable";
    public static final String HAS_UUID_KEY = "hasUuid";
    public static final String SOFT_DELETE_KEY = "softDelete";
    public static final String VERSIONED_KEY = "versioned";
    public static final String REFERENCE_KEY = "reference";
    public static final String PARENT_KEY = "parent";
    public static final String COMP_KEY_TYPE_KEY = "compKeyType";
    public static final String PARENT_PACKAGE_KEY = "parentPackage";
    public static final String EMBEDDABLE_KEY = "embeddable";
    public static final String PERSISTENT_ENTITY_KEY = "persistentEntity";
    public static final String REPLACE_PARENT_KEY = "replaceParent";
    public static final String SYSTEM_LEVEL_KEY = "systemLevel";
    public static final String NAME_PATTERN_KEY = "namePattern";
    public static final String INHERITANCE_TYPE_KEY = "inheritanceType";
    public static final String DISCRIMINATOR_COLUMN_NAME_KEY = "discriminatorColumnName";
    public static final String DISCRIMINATOR_TYPE_KEY = "discriminatorType";
    public static final String PRIMARY_KEY_JOIN_COLUMN_NAME_KEY = "primaryKeyJoinColumnName";
    public static final String PRIMARY_KEY_REFERENCED_COLUMN_NAME_KEY = "primaryKeyReferencedColumnName";
    public static final String MAPPED_SUPERCLASS_KEY = "mappedSuperclass";
    public static final String ATTRIBUTES_KEY = "attributes";
    public static final String VIEWS_KEY = "views";
    public static final String DTYPE_KEY = "DTYPE";
    public static final String FQN_KEY = "fqn";
    public static final String IMPORTED_KEY = "imported";
    public static final String UNMAPPED_COLUMNS_KEY = "unmappedColumns";

    /**
     * packageName starts as null while className starts as "", and getFqn handles either being
     * null or empty.
     */
    protected volatile String packageName;
    protected volatile String className = "";
    /**
     * Backs getName and setName; getLabel and toString's leading part use className instead.
     */
    protected volatile String displayName = "";
    protected volatile String table = "";
    protected volatile String parentClassName = "";
    protected volatile String parentPackage;
    protected volatile String discriminator;
    /**
     * Holds only the attributes declared on this class; inherited ones are gathered from the
     * parent chain on demand.
     */
    protected volatile List<MetaPropertyInfo> attributes;
    protected volatile List<MethodInfo> methods;

    protected volatile boolean mappedSuperclass;
    protected volatile boolean persistentEntity;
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

    protected volatile InheritanceStrategy inheritanceType;
    protected volatile String discriminatorColumnName;
    protected volatile PropertyType discriminatorType;
    protected volatile String primaryKeyJoinColumnName = "";
    protected volatile String primaryKeyReferencedColumnName;

    protected volatile String reference = "";
    /**
     * The single link used by every inheritance lookup; equals also compares it, which in turn
     * compares that parent's own parent.
     */
    protected volatile ClassMetadata parent;
    private volatile Module module;
    protected volatile DataStore dataStore;
    protected volatile String source;
    protected volatile String namePattern;

    protected volatile List<NamedAttributes> uniqueConstraints;
    protected volatile List<String> listeners;
    protected volatile List<View> views;
    protected volatile List<ClassDescriptor> nestedEnums;
    /**
     * Not part of equals, equalsByValue or hashCode, and neither are designSupport,
     * commonDataStore, views, uniqueConstraints or the replaceParent, systemLevel, metaClass and
     * abstractClass flags.
     */
    private LinkedHashMap<String, String> attributeOverrides; // key = attr name, value = column name
    /**
     * May be null; isImported and getUnmappedColumns treat null as "not imported" and "no unmapped
     * columns".
     */
    private JSONObject designSupport;
    private boolean commonDataStore;

    /**
     * Every list and the overrides map start empty rather than null, so lookups such as
     * findOwnAttribute, findView and findNestedEnum work on a fresh instance; packageName and
     * parentPackage stay null.
     */
    public ClassMetadata() {
        discriminator = "";
        attributes = new ArrayList<>();
        methods = new ArrayList<>();
        uniqueConstraints = new ArrayList<>();
        views = new ArrayList<>();
        nestedEnums = new ArrayList<>();
        listeners = new ArrayList<>();
        attributeOverrides = new LinkedHashMap<>();
    }

    public ClassMetadata(String className, String packageName) {
        this();
        this.className = className;
        this.packageName = packageName;
    }

    /**
     * Recurses up first, then adds the parent's own attributes, so the result runs from the
     * topmost ancestor down. For a chain A <- B <- C, C's list is A's attributes followed by B's.
     * Duplicate names are kept, and a fresh list is built on every call.
     */
    public List<MetaPropertyInfo> getInheritedAttributes() {
        List<MetaPropertyInfo> inherited = new ArrayList<>();
        if (parent == null)
            return inherited;

        inherited.addAll(parent.getInheritedAttributes());
        inherited.addAll(parent.getAttributes());

        return inherited;
    }

    /**
     * Returns the first match in top-down order, so if A and B both declare "code", C gets A's
     * attribute; a null name throws when equals is called on it.
     */
    public @Nullable MetaPropertyInfo findInheritedAttribute(String name) {
        for (MetaPropertyInfo attr : getInheritedAttributes()) {
            if (name.equals(attr.getName()))
                return attr;
        }
        return null;
    }

    /**
     * Inherited attributes come first and this class's own attributes last, in a new list.
     */
    public List<MetaPropertyInfo> getAllAttributes() {
        List<MetaPropertyInfo> all = new ArrayList<>(getInheritedAttributes());
        all.addAll(getAttributes());
        return all;
    }

    @MethodMarker
    public @Nullable JSONObject getDesignSupport() {
        return designSupport;
    }

    public void setDesignSupport(JSONObject designSupport) {
        this.designSupport = designSupport;
    }

    @MethodMarker
    public boolean isImported() {
        // optBoolean gives false when the key is absent, so only an explicit true value marks the
        // class as imported.
        return designSupport != null && designSupport.optBoolean(IMPORTED_KEY);
    }

    /**
     * Returns an immutable empty set when there is no design-support JSON or no array under the
     * key. Elements that are not strings are skipped. The LinkedHashSet keeps first-seen order and
     * drops duplicates, so with uppercase true, "col" and "COL" collapse into one "COL" entry.
     */
    @MethodMarker
    public Set<String> getUnmappedColumns(boolean uppercase) {
        if (designSupport == null) {
            return Collections.emptySet();
        }
        JSONArray arr = designSupport.optJSONArray(UNMAPPED_COLUMNS_KEY);
        if (arr == null) {
            return Collections.emptySet();
        } else {
            Set<String> result = new LinkedHashSet<>();
            for (int i = 0; i < arr.length(); i++) {
                Object element = arr.opt(i);
                if (element instanceof String) {
                    String value = (String) element;
                    result.add(uppercase ? value.toUpperCase() : value);
                }
            }
            return result;
        }
    }

    public boolean isPersistentEntity() {
        return persistentEntity;
    }

    public void setPersistentEntity(boolean persistentEntity) {
        this.persistentEntity = persistentEntity;
    }

    public boolean isMappedSuperclass() {
        return mappedSuperclass;
    }

    public void setMappedSuperclass(boolean mappedSuperclass) {
        this.mappedSuperclass = mappedSuperclass;
    }

    public InheritanceStrategy getInheritanceType() {
        return inheritanceType;
    }

    public void setInheritanceType(InheritanceStrategy inheritanceType) {
        this.inheritanceType = inheritanceType;
    }

    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }

    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        this.discriminatorColumnName = discriminatorColumnName;
    }

    public PropertyType getDiscriminatorType() {
        return discriminatorType;
    }

    public void setDiscriminatorType(PropertyType discriminatorType) {
        this.discriminatorType = discriminatorType;
    }

    /**
     * Returns the live map, so changes through it alter this instance; getAllAttributeOverrides
     * returns a merged copy instead.
     */
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return attributeOverrides;
    }

    public void setAttributeOverrides(LinkedHashMap<String, String> attributeOverrides) {
        this.attributeOverrides = attributeOverrides;
    }

    public String getPrimaryKeyJoinColumnName() {
        return primaryKeyJoinColumnName;
    }

    public void setPrimaryKeyJoinColumnName(String primaryKeyJoinColumnName) {
        this.primaryKeyJoinColumnName = primaryKeyJoinColumnName;
    }

    public String getPrimaryKeyReferencedColumnName() {
        return primaryKeyReferencedColumnName;
    }

    public void setPrimaryKeyReferencedColumnName(String primaryKeyReferencedColumnName) {
        this.primaryKeyReferencedColumnName = primaryKeyReferencedColumnName;
    }

    @MethodMarker
    public List<String> getListeners() {
        return listeners;
    }

    public void setListeners(List<String> listeners) {
        this.listeners = listeners;
    }

    public List<NamedAttributes> getUniqueConstraints() {
        return uniqueConstraints;
    }

    public void setUniqueConstraints(List<NamedAttributes> uniqueConstraints) {
        this.uniqueConstraints = uniqueConstraints;
    }

    @MethodMarker
    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }

    @MethodMarker
    public List<ClassDescriptor> getNestedEnums() {
        return nestedEnums;
    }

    public String getNamePattern() {
        return namePattern;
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
     * Matches by name only, so with overloaded methods the first one in list order is returned;
     * Objects.equals lets a null name match a method whose name is null.
     */
    public @Nullable MethodInfo findMethod(String name) {
        return methods.stream().filter(f -> Objects.equals(name, f.getName())).findFirst().orElse(null);
    }

    /**
     * Checks names only, not parameter lists, so any method called "equals" counts even if its
     * signature differs.
     */
    public boolean hasEqualsAndHashCode() {
        return findMethod("equals") != null && findMethod("hashCode") != null;
    }

    public List<MethodInfo> getMethods() {
        return methods;
    }

    /**
     * Joins the two parts only when both are non-empty: package "com.x" with class "Order" gives
     * "com.x.Order", while an empty or null package gives just "Order". An empty or null className
     * is returned as is, even when a package is set.
     */
    @Override
    public String getFqn() {
        if (!Strings.isNullOrEmpty(packageName) && !Strings.isNullOrEmpty(className))
            return packageName + "." + className;
        else
            return className;
    }

    public String getParentPackage() {
        return parentPackage;
    }

    public void setParentPackage(String parentPackage) {
        this.parentPackage = parentPackage;
    }

    public @Nullable ClassMetadata getParent() {
        return parent;
    }

    public void setParent(ClassMetadata parent) {
        this.parent = parent;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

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
     * Takes the id attribute found by EntityUtils2.findIdAttribute and returns its type only when
     * that type is a ClassMetadata marked embeddable; any other id type, or no id attribute,
     * yields null.
     */
    public @Nullable ClassMetadata getCompKeyType() {
        MetaPropertyInfo attr = EntityUtils2.findIdAttribute(this);
        if (attr != null) {
            if (attr.getType() instanceof ClassMetadata) {
                ClassMetadata idAttrType = (ClassMetadata) attr.getType();
                return idAttrType.isEmbeddable() ? idAttrType : null;
            } else {
                return null;
            }
        } else {
            return null;
        }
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
     * The label is the class name, not the display name held in displayName.
     */
    @Override
    public String getLabel() {
        return className;
    }

    public String getName() {
        return displayName;
    }

    public void setName(String name) {
        this.displayName = name;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getParentClassName() {
        return parentClassName;
    }

    public void setParentClassName(String parentClassName) {
        this.parentClassName = parentClassName;
    }

    public String getDiscriminator() {
        return discriminator;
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
     * Searches this class's own list only, with no inheritance; it needs attributes to be
     * non-null, which setAttributes or copyFrom can break.
     */
    public @Nullable MetaPropertyInfo findOwnAttribute(String name) {
        Checks.checkNotNull(name, "Null attribute name");
        for (MetaPropertyInfo a : attributes)
            if (name.equals(a.getName()))
                return a;
        return null;
    }

    /**
     * Own attributes are checked first, so an own attribute shadows an inherited one with the same
     * name; among ancestors the topmost match wins, as in findInheritedAttribute.
     */
    public @Nullable MetaPropertyInfo findAttribute(String name) {

        MetaPropertyInfo ownAttribute = findOwnAttribute(name);
        if (ownAttribute != null) {
            return ownAttribute;
        }

        for (MetaPropertyInfo a : getInheritedAttributes()) {
            if (name.equals(a.getName())) {
                return a;
            }
        }

        return null;
    }

    public List<MetaPropertyInfo> getAttributes() {
        return attributes;
    }

    /**
     * Drops an attribute only when it is transient and not flagged to create a field: transient
     * with createField kept, transient without it skipped, non-transient always kept. List order
     * is preserved.
     */
    public List<MetaPropertyInfo> getAttributesWithField() {
        List<MetaPropertyInfo> result = new ArrayList<>();
        for (MetaPropertyInfo p: attributes) {
            if (p.isTransient() && !p.isCreateField()) {
                continue;
            }
            result.add(p);
        }
        return result;
    }

    public void setAttributes(List<MetaPropertyInfo> list) {
        this.attributes = list;
    }

    public boolean isUpdatable() {
        return updatable;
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
     * Compares with equals, not identity, at each step up the chain, and a class is not counted as
     * inheriting from itself. With c null the result is true only at a root, because
     * Objects.equals(null, null) holds there.
     */
    public boolean inheritsFrom(ClassMetadata c) {
        ClassMetadata parent = getParent();
        return Objects.equals(c, parent) || (parent != null && parent.inheritsFrom(c));
    }

    /**
     * True when this class or any ancestor sets the flag, so a subclass cannot turn it off by
     * storing false. For example, a parent with updatable true makes isUpdatableEx true for all
     * its descendants.
     */
    public boolean isUpdatableEx() {
        return updatable || parent != null && parent.isUpdatableEx();
    }

    public boolean isCreatableEx() {
        return creatable || parent != null && parent.isCreatableEx();
    }

    public boolean isHasUuidEx() {
        return hasUuid || parent != null && parent.isHasUuidEx();
    }

    public boolean isSoftDeleteEx() {
        return softDelete || parent != null && parent.isSoftDeleteEx();
    }

    public boolean isVersionedEx() {
        return versioned || parent != null && parent.isVersionedEx();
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
        return metaClass;
    }

    public void setMetaClass(boolean metaClass) {
        this.metaClass = metaClass;
    }

    public boolean isSystemLevel() {
        return systemLevel;
    }

    public void setSystemLevel(boolean systemLevel) {
        this.systemLevel = systemLevel;
    }

    /**
     * Picks the column in a fixed order. First comes an override from the merged chain, where
     * nearer classes win. Next is the attribute's own column if it is not blank. For an embedded
     * id, the non-blank columns of the embeddable type's own attributes are joined, as "ORDER_ID,
     * LINE_NO". Otherwise the result is null. In the embedded case the type must be a
     * ClassMetadata, and if none of its attributes has a column the result is "" rather than null.
     */
    public String resolveColumn(MetaPropertyInfo attribute) {
        String override = getAllAttributeOverrides().get(attribute.getName());
        if (override != null) {
            return override;
        } else if (StringUtils.isNotBlank(attribute.getColumn())) {
            return attribute.getColumn();
        } else if (attribute.isId() && attribute.isEmbedded()) {
            List<String> columns = ((ClassMetadata) attribute.getType()).getAttributes().stream()
                    .filter(a-> StringUtils.isNotBlank(a.getColumn()))
                    .map(MetaPropertyInfo::getColumn)
                    .collect(Collectors.toList());
            return Joiner.on(", ").join(columns);
        } else {
            return null;
        }
    }

    /**
     * Starts from a copy of this class's map and walks up, adding a parent's entry only when the
     * key is not yet present, so the nearest class wins. Own {code=C1} with parent {code=P1,
     * name=P2} gives {code=C1, name=P2}, with own keys listed first.
     */
    public LinkedHashMap<String, String> getAllAttributeOverrides() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>(getAttributeOverrides());
        ClassMetadata p = getParent();
        while (p != null) {
            for (Map.Entry<String, String> entry : p.getAttributeOverrides().entrySet()) {
                if (!result.containsKey(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            p = p.getParent();
        }
        return result;
    }

    /**
     * Overwrites this instance field by field and returns it so calls can be chained. parent,
     * module, dataStore, designSupport and the views list are shared with the source rather than
     * copied, so changes made to them through one instance show in the other.
     */
    public ClassMetadata copyFrom(ClassMetadata e) {
        setName(e.getName());
        setClassName(e.getClassName());
        setDiscriminator(e.getDiscriminator());
        setPackageName(e.getPackageName());
        setParentClassName(e.getParentClassName());
        setReference(e.getReference());
        setDataStore(e.getDataStore());
        setTable(e.getTable());
        setSource(e.getSource());
        setModule(e.getModule());
        setParent(e.getParent());
        setReplaceParent(e.isReplaceParent());
        setParentPackage(e.getParentPackage());
        setDiscriminatorColumnName(e.getDiscriminatorColumnName());
        setDiscriminatorType(e.getDiscriminatorType());
        setPrimaryKeyJoinColumnName(e.getPrimaryKeyJoinColumnName());
        setPrimaryKeyReferencedColumnName(e.getPrimaryKeyReferencedColumnName());
        setInheritanceType(e.getInheritanceType());
        setNamePattern(e.getNamePattern());

        setPersistentEntity(e.isPersistentEntity());
        setUpdatable(e.isUpdatable());
        setCreatable(e.isCreatable());
        setHasUuid(e.isHasUuid());
        setSoftDelete(e.isSoftDelete());
        setVersioned(e.isVersioned());
        setEmbeddable(e.isEmbeddable());
        setMappedSuperclass(e.isMappedSuperclass());
        setMetaClass(e.isMetaClass());
        setSystemLevel(e.isSystemLevel());
        setAbstractClass(e.isAbstractClass());
        setCommonDataStore(e.isCommonDataStore());
        // A new map, so later overrides on either instance do not leak into the other; the source
        // map must be non-null.
        setAttributeOverrides(new LinkedHashMap<>(e.getAttributeOverrides()));
        setDesignSupport(e.getDesignSupport());

        // A null list in the source stays null here; otherwise each attribute is rebuilt through
        // its copy constructor, and the doubled size only presizes the new list.
        if (e.getAttributes() == null) {
            this.attributes = null;
        } else {
            this.attributes = new ArrayList<>(e.getAttributes().size() * 2);
            for (MetaPropertyInfo a : e.getAttributes()) {
                this.attributes.add(new MetaPropertyInfo(a));
            }
        }

        if (e.getMethods() == null) {
            this.methods = null;
        } else {
            this.methods = new ArrayList<MethodInfo>(e.getMethods().size() * 2);
            for (MethodInfo method : e.getMethods()) {
                this.methods.add(new MethodInfo(method));
            }
        }

        // Each constraint is rebuilt from the source's name and attribute list through the
        // NamedAttributes constructor.
        if (e.getUniqueConstraints() == null) {
            this.uniqueConstraints = null;
        } else {
            this.uniqueConstraints = new ArrayList<>();
            for (NamedAttributes unique : e.getUniqueConstraints()) {
                this.uniqueConstraints.add(new NamedAttributes(unique.getName(), unique.getAttributes()));
            }
        }

        // Strings are immutable, so copying the references into a new list fully separates the two
        // listener lists.
        if (e.getListeners() == null) {
            this.listeners = null;
        } else {
            this.listeners = new ArrayList<>();
            for (String listener : e.getListeners()) {
                this.listeners.add(listener);
            }
        }

        // Unlike the other lists, this assigns the same list object, so adding or removing a view
        // on either instance affects both.
        this.views = e.getViews();

        if (e.getNestedEnums() == null) {
            this.nestedEnums = null;
        } else {
            this.nestedEnums = new ArrayList<>(e.getNestedEnums().size() * 2);
            for (ClassDescriptor enumDescriptor : e.getNestedEnums()) {
                this.nestedEnums.add(new ClassDescriptor(enumDescriptor));
            }
        }
        return this;
    }

    public boolean isCommonDataStore() {
        return commonDataStore;
    }

    public void setCommonDataStore(boolean commonDataStore) {
        this.commonDataStore = commonDataStore;
    }

    @Override
    public String getReference() {
        return reference;
    }

    /**
     * Builds the text by case: both names empty gives "unnamed", an empty display name gives
     * "Order", both set gives "Order [Orders]", and an empty class name with display name "Orders"
     * gives " [Orders]".
     */
    @Override
    public String toString() {
        if (Strings.isNullOrEmpty(displayName) && Strings.isNullOrEmpty(className)) {
            return "unnamed";
        }
        if (Strings.isNullOrEmpty(displayName)) {
            return className;
        }
        return Strings.nullToEmpty(className) + " [" + Strings.nullToEmpty(displayName) + "]";
    }

    /**
     * Requires the exact same runtime class, so an instance of a subclass never equals a plain
     * ClassMetadata. null and an empty string or list count as different here, and parent is
     * compared with equals, which compares that parent's own parent in turn.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassMetadata entity = (ClassMetadata) o;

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
        if (discriminatorColumnName != null ? !discriminatorColumnName.equals(entity.discriminatorColumnName) : entity.discriminatorColumnName != null)
            return false;
        if (discriminatorType != entity.discriminatorType) return false;
        if (inheritanceType != entity.inheritanceType) return false;
        if (methods != null ? !methods.equals(entity.methods) : entity.methods != null) return false;
        if (module != null ? !module.equals(entity.module) : entity.module != null) return false;
        if (displayName != null ? !displayName.equals(entity.displayName) : entity.displayName != null) return false;
        if (dataStore != null ? !dataStore.equals(entity.dataStore) : entity.dataStore != null) return false;
        if (namePattern != null ? !namePattern.equals(entity.namePattern) : entity.namePattern != null) return false;
        if (packageName != null ? !packageName.equals(entity.packageName) : entity.packageName != null) return false;
        if (parent != null ? !parent.equals(entity.parent) : entity.parent != null) return false;
        if (parentClassName != null ? !parentClassName.equals(entity.parentClassName) : entity.parentClassName != null)
            return false;
        if (parentPackage != null ? !parentPackage.equals(entity.parentPackage) : entity.parentPackage != null)
            return false;
        if (primaryKeyJoinColumnName != null ? !primaryKeyJoinColumnName.equals(entity.primaryKeyJoinColumnName) : entity.primaryKeyJoinColumnName != null)
            return false;
        if (primaryKeyReferencedColumnName != null ? !primaryKeyReferencedColumnName.equals(entity.primaryKeyReferencedColumnName) : entity.primaryKeyReferencedColumnName != null)
            return false;
        if (reference != null ? !reference.equals(entity.reference) : entity.reference != null) return false;
        if (source != null ? !source.equals(entity.source) : entity.source != null) return false;
        if (table != null ? !table.equals(entity.table) : entity.table != null) return false;
        if (nestedEnums != null ? !nestedEnums.equals(entity.nestedEnums) : entity.nestedEnums != null) return false;

        return true;
    }

    /**
     * Treats null and zero size alike, which is what lets equalsByValue match a null list with an
     * empty one.
     */
    private boolean isEmptyCollection(Collection<?> c) {
        return c == null || c.size() == 0;
    }

    /**
     * Same checks as equals, except that null and empty strings or collections count as equal, so
     * className null and "" match here but not in equals. listeners are not compared, and module,
     * dataStore and parent still use plain null checks, with parent compared by equals.
     */
    public boolean equalsByValue(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassMetadata entity = (ClassMetadata) o;

        if (embeddable != entity.embeddable) return false;
        if (mappedSuperclass != entity.mappedSuperclass) return false;
        if (persistentEntity != entity.persistentEntity) return false;
        if (softDelete != entity.softDelete) return false;
        if (updatable != entity.updatable) return false;
        if (creatable != entity.creatable) return false;
        if (hasUuid != entity.hasUuid) return false;
        if (versioned != entity.versioned) return false;
        if (!isEmptyCollection(attributes) ? !attributes.equals(entity.attributes) : !isEmptyCollection(entity.attributes)) return false;
        if (!Strings.isNullOrEmpty(className) ? !className.equals(entity.className) : !Strings.isNullOrEmpty(entity.className)) return false;
        if (!Strings.isNullOrEmpty(discriminator) ? !discriminator.equals(entity.discriminator) : !Strings.isNullOrEmpty(entity.discriminator))
            return false;
        if (!Strings.isNullOrEmpty(discriminatorColumnName) ? !discriminatorColumnName.equals(entity.discriminatorColumnName) : !Strings.isNullOrEmpty(entity.discriminatorColumnName))
            return false;
        if (discriminatorType != entity.discriminatorType) return false;
        if (inheritanceType != entity.inheritanceType) return false;
        if (!isEmptyCollection(methods) ? !methods.equals(entity.methods) : !isEmptyCollection(entity.methods)) return false;
        if (module != null ? !module.equals(entity.module) : entity.module != null) return false;
        if (!Strings.isNullOrEmpty(displayName) ? !displayName.equals(entity.displayName) : !Strings.isNullOrEmpty(entity.displayName)) return false;
        if (dataStore != null ? !dataStore.equals(entity.dataStore) : entity.dataStore != null) return false;
        if (!Strings.isNullOrEmpty(namePattern) ? !namePattern.equals(entity.namePattern) : !Strings.isNullOrEmpty(entity.namePattern)) return false;
        if (!Strings.isNullOrEmpty(packageName) ? !packageName.equals(entity.packageName) : !Strings.isNullOrEmpty(entity.packageName)) return false;
        if (parent != null ? !parent.equals(entity.parent) : entity.parent != null) return false;
        if (!Strings.isNullOrEmpty(parentClassName) ? !parentClassName.equals(entity.parentClassName) : !Strings.isNullOrEmpty(entity.parentClassName))
            return false;
        if (!Strings.isNullOrEmpty(parentPackage) ? !parentPackage.equals(entity.parentPackage) : !Strings.isNullOrEmpty(entity.parentPackage))
            return false;
        if (!Strings.isNullOrEmpty(primaryKeyJoinColumnName) ? !primaryKeyJoinColumnName.equals(entity.primaryKeyJoinColumnName) : !Strings.isNullOrEmpty(entity.primaryKeyJoinColumnName))
            return false;
        if (!Strings.isNullOrEmpty(primaryKeyReferencedColumnName) ? !primaryKeyReferencedColumnName.equals(entity.primaryKeyReferencedColumnName) : !Strings.isNullOrEmpty(entity.primaryKeyReferencedColumnName))
            return false;
        if (!Strings.isNullOrEmpty(reference) ? !reference.equals(entity.reference) : !Strings.isNullOrEmpty(entity.reference)) return false;
        if (!Strings.isNullOrEmpty(source) ? !source.equals(entity.source) : !Strings.isNullOrEmpty(entity.source)) return false;
        if (!Strings.isNullOrEmpty(table) ? !table.equals(entity.table) : !Strings.isNullOrEmpty(entity.table)) return false;
        if (!isEmptyCollection(nestedEnums) ? !nestedEnums.equals(entity.nestedEnums) : !isEmptyCollection(entity.nestedEnums)) return false;

        return true;
    }

    /**
     * Combines a subset of the fields equals compares, leaving out parent so hashing does not walk
     * the chain; equal objects therefore hash alike. Objects equal only by equalsByValue may
     * differ, since a null list adds 0 and an empty list adds 1. The hash changes with any listed
     * field, so an instance must not be mutated while it sits in a hash-based set or map.
     */
    @Override
    public int hashCode() {
        int result = (mappedSuperclass ? 1 : 0);
        result = 31 * result + (persistentEntity ? 1 : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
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
     * ObjectUtils.compare orders a null name before any non-null one, and otherwise compares the
     * names as strings, so "a.B" sorts before "a.C".
     */
    public int compareFqn(ClassIdentity o) {
        return ObjectUtils.compare(getFqn(), o.getFqn());
    }

    /**
     * A view with a null name is treated as "", so findView("") finds unnamed views, while a null
     * argument never matches; a null views list throws.
     */
    public @Nullable View findView(String name) {
        for (View view : views) {
            if (Strings.nullToEmpty(view.getName()).equals(name))
                return view;
        }
        return null;
    }

    /**
     * Compares against each enum's fully qualified name, with null names treated as "", in list
     * order; a null nestedEnums list throws.
     */
    public @Nullable ClassDescriptor findNestedEnum(String fqn) {
        for (ClassDescriptor enumClass : nestedEnums) {
            if (Strings.nullToEmpty(enumClass.getFqn()).equals(fqn))
                return enumClass;
        }
        return null;
    }

    /**
     * The argument must implement ClassIdentity or the cast throws ClassCastException. Two
     * instances with the same fully qualified name compare as 0 even when equals is false, so a
     * sorted set using this ordering keeps only one of them.
     */
    @Override
    public int compareTo(Object o) {
        return compareFqn((ClassIdentity) o);
    }
}
