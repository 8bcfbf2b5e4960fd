/*
 * Holds the editable definition of one entity. That covers its class and package names, table and
 * discriminator mapping, inheritance settings and behavior flags. It also keeps lists of
 * attributes, methods, indexes, unique constraints and views, plus a JSON object of design-time
 * options. Getters return the stored lists and map themselves, so callers that change them change
 * this model. The "Ex" queries combine a local flag with the same query on the parent chain, and
 * isExtends walks that chain too. copyFrom overwrites this instance from another model, rebuilding
 * some collections and sharing others by reference.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class EntityModel extends Entity {
    /**
     * Has no default, so after the no-argument constructor it stays null until set; getFqn
     * tolerates that.
     */
    protected volatile String packageName;
    protected volatile String className = "";
    protected volatile String name = "";
    protected volatile String table = "";
    protected volatile String discriminator = "";
    /**
     * Volatile makes each reassignment of a list visible to other threads, but not changes made
     * inside the list.
     */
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
    protected volatile InheritanceType inheritanceType;
    protected volatile String discriminatorColumnName;
    protected volatile DiscriminatorType discriminatorType;
    protected volatile String primaryKeyJoinColumnName = "";
    protected volatile String primaryKeyReferencedColumnName;
    protected volatile Entity parent;
    protected volatile DataStore dataStore;
    protected volatile String namePattern;
    protected volatile List<Index> indexes;
    protected volatile List<Index> uniqueConstraints;
    protected volatile List<String> listeners;
    protected volatile List<View> views;
    protected volatile List<Enum> nestedEnums;
    /**
     * Unlike the fields above it is not volatile, and the getter hands out this live map.
     */
    private LinkedHashMap<String, String> attributeOverrides;
    /**
     * Stays null until setDesignSupport stores a value or setDbView or setGenerateDdl needs to
     * write a key.
     */
    private JSONObject designSupport;

    /**
     * Every collection starts empty rather than null; copyFrom can later set the lists to null
     * when the source's lists are null.
     */
    public EntityModel() {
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
     * packageName may be null or empty here; getFqn then returns the bare class name.
     */
    public EntityModel(String className, String packageName) {
        this();
        this.className = className;
        this.packageName = packageName;
    }

    @Nullable
    @IgnoreChanges
    @Override
    public JSONObject getDesignSupport() {
        return designSupport;
    }

    public void setDesignSupport(JSONObject designSupport) {
        this.designSupport = designSupport;
    }

    /**
     * Only a true value is stored. True creates the JSON object if needed and puts "dbView" as
     * true. False just removes the key, and does nothing when no JSON object exists yet, so an
     * absent key means false.
     */
    public void setDbView(boolean dbView) {
        if (designSupport != null && !dbView) {
            designSupport.remove("dbView");
        } else if (dbView) {
            if (designSupport == null)
                designSupport = new JSONObject();

            designSupport.put("dbView", true);
        }
    }

    /**
     * Mirrors setDbView with the default inverted: only false is stored as "generateDdl", and true
     * removes the key, so an absent key means true. For example, setGenerateDdl(true) on a model
     * with null designSupport leaves it null.
     */
    public void setGenerateDdl(boolean generateDdl) {
        if (designSupport != null && generateDdl) {
            designSupport.remove("generateDdl");
        } else if (!generateDdl) {
            if (designSupport == null)
                designSupport = new JSONObject();

            designSupport.put("generateDdl", false);
        }
    }

    @Override
    public boolean isPersistentEntity() {
        return persistentEntity;
    }

    public void setPersistentEntity(boolean persistentEntity) {
        this.persistentEntity = persistentEntity;
    }

    @Override
    public boolean isNonPersistent() {
        return nonPersistent;
    }

    public void setNonPersistent(boolean nonPersistent) {
        this.nonPersistent = nonPersistent;
    }

    @Override
    public boolean isMappedSuperclass() {
        return mappedSuperclass;
    }

    public void setMappedSuperclass(boolean mappedSuperclass) {
        this.mappedSuperclass = mappedSuperclass;
    }

    @Override
    public InheritanceType getInheritanceType() {
        return inheritanceType;
    }

    public void setInheritanceType(InheritanceType inheritanceType) {
        this.inheritanceType = inheritanceType;
    }

    @Override
    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }

    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        this.discriminatorColumnName = discriminatorColumnName;
    }

    @Override
    public DiscriminatorType getDiscriminatorType() {
        return discriminatorType;
    }

    public void setDiscriminatorType(DiscriminatorType discriminatorType) {
        this.discriminatorType = discriminatorType;
    }

    /**
     * Returns the live map. copyFrom passes it to the LinkedHashMap copy constructor, which needs
     * it to be non-null.
     */
    @Override
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return attributeOverrides;
    }

    public void setAttributeOverrides(LinkedHashMap<String, String> attributeOverrides) {
        this.attributeOverrides = attributeOverrides;
    }

    @Override
    public String getPrimaryKeyJoinColumnName() {
        return primaryKeyJoinColumnName;
    }

    public void setPrimaryKeyJoinColumnName(String primaryKeyJoinColumnName) {
        this.primaryKeyJoinColumnName = primaryKeyJoinColumnName;
    }

    @Override
    public String getPrimaryKeyReferencedColumnName() {
        return primaryKeyReferencedColumnName;
    }

    public void setPrimaryKeyReferencedColumnName(String primaryKeyReferencedColumnName) {
        this.primaryKeyReferencedColumnName = primaryKeyReferencedColumnName;
    }

    /**
     * Stores the given list itself, not a copy; the other list setters below behave the same way.
     */
    public void setListeners(List<String> listeners) {
        this.listeners = listeners;
    }

    @Override
    public List<Index> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<Index> indexes) {
        this.indexes = indexes;
    }

    /**
     * This class has no setter for it, so the list is replaced only by copyFrom; otherwise callers
     * change it through this returned reference.
     */
    @Override
    public List<Index> getUniqueConstraints() {
        return uniqueConstraints;
    }

    @IgnoreChanges
    @Override
    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }

    @IgnoreChanges
    @Override
    public List<Enum> getNestedEnums() {
        return nestedEnums;
    }

    @Override
    public String getNamePattern() {
        return namePattern;
    }

    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    @Override
    public boolean isEmbeddable() {
        return embeddable;
    }

    public void setEmbeddable(boolean embeddable) {
        this.embeddable = embeddable;
    }

    @Override
    public boolean isReplaceParent() {
        return replaceParent;
    }

    public void setReplaceParent(boolean replaceParent) {
        this.replaceParent = replaceParent;
    }

    @Override
    public List<Method> getMethods() {
        return methods;
    }

    /**
     * Joins package and class with a dot only when both are non-empty. Package "a.b" and class
     * "Foo" give "a.b.Foo", a null or empty package gives "Foo", and an empty class name is
     * returned as is.
     */
    @Override
    public String getFqn() {
        if (Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className))
            return className;
        return packageName + "." + className;
    }

    @Nullable
    @Override
    public Entity getParent() {
        return parent;
    }

    public void setParent(Entity parent) {
        this.parent = parent;
    }

    @Nullable
    @Override
    public DataStore getDataStore() {
        return dataStore;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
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
     * The label is the class name only, without the package.
     */
    @Override
    public String getLabel() {
        return className;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    @Override
    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    @Override
    public boolean isAbstractClass() {
        return abstractClass;
    }

    public void setAbstractClass(boolean abstractClass) {
        this.abstractClass = abstractClass;
    }

    @Override
    public List<EntityAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<EntityAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean isUpdatable() {
        return updatable;
    }

    @Override
    public boolean isCreatable() {
        return creatable;
    }

    public void setCreatable(boolean creatable) {
        this.creatable = creatable;
    }

    @Override
    public boolean isHasUuid() {
        return hasUuid;
    }

    public void setHasUuid(boolean hasUuid) {
        this.hasUuid = hasUuid;
    }

    /**
     * True if the given entity is the direct parent or any further ancestor, found by recursing
     * through each parent's isExtends. With EntityModel parents the chain must end at an entity
     * without a parent, since a cycle would recurse until the stack overflows.
     */
    @Override
    public boolean isExtends(Entity entity) {
        Entity parent = getParent();
        return Objects.equals(entity, parent) || (parent != null && parent.isExtends(entity));
    }

    /**
     * Inherited flag: true if this model or any ancestor reached through isUpdatableEx is
     * updatable. With updatable false here and true on the parent, the result is true, and
     * evaluation stops at the first true.
     */
    @Override
    public boolean isUpdatableEx() {
        return updatable || (parent != null && parent.isUpdatableEx());
    }

    /**
     * Same rule as isUpdatableEx, applied to the creatable flag.
     */
    @Override
    public boolean isCreatableEx() {
        return creatable || (parent != null && parent.isCreatableEx());
    }
    @Override
    public boolean isHasUuidEx() {
        return hasUuid || (parent != null && parent.isHasUuidEx());
    }

    /**
     * Same pattern for soft delete; the plain isSoftDelete below ignores the parent.
     */
    @Override
    public boolean isSoftDeleteEx() {
        return softDelete || (parent != null && parent.isSoftDeleteEx());
    }
    @Override
    public boolean isVersionedEx() {
        return versioned || (parent != null && parent.isVersionedEx());
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    @Override
    public boolean isSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }
    @Override
    public boolean isVersioned() {
        return versioned;
    }

    public void setVersioned(boolean versioned) {
        this.versioned = versioned;
    }

    @Override
    public boolean isMetaClass() {
        return metaClass;
    }

    public void setMetaClass(boolean metaClass) {
        this.metaClass = metaClass;
    }

    @Override
    public boolean isSystemLevel() {
        return systemLevel;
    }

    /**
     * Returns itself, so code holding this object as an Entity can reach the EntityModel setters.
     */
    @Override
    public EntityModel getModel() {
        return this;
    }

    public void setSystemLevel(boolean systemLevel) {
        this.systemLevel = systemLevel;
    }

    /**
     * Overwrites this model with the source's values and returns this for chaining. Scalars,
     * parent and dataStore are copied as references. systemLevel, listeners and nestedEnums are
     * not touched and keep this model's values.
     */
    public EntityModel copyFrom(EntityModel model) {
        setName(model.getName());
        setClassName(model.getClassName());
        setDiscriminator(model.getDiscriminator());
        setPackageName(model.getPackageName());
        setDataStore(model.getDataStore());
        setTable(model.getTable());
        setParent(model.getParent());
        setReplaceParent(model.isReplaceParent());
        setDiscriminatorColumnName(model.getDiscriminatorColumnName());
        setDiscriminatorType(model.getDiscriminatorType());
        setPrimaryKeyJoinColumnName(model.getPrimaryKeyJoinColumnName());
        setPrimaryKeyReferencedColumnName(model.getPrimaryKeyReferencedColumnName());
        setInheritanceType(model.getInheritanceType());
        setNamePattern(model.getNamePattern());
        setPersistentEntity(model.isPersistentEntity());
        setNonPersistent(model.isNonPersistent());
        setUpdatable(model.isUpdatable());
        setCreatable(model.isCreatable());
        setHasUuid(model.isHasUuid());
        setSoftDelete(model.isSoftDelete());
        setVersioned(model.isVersioned());
        setEmbeddable(model.isEmbeddable());
        setMappedSuperclass(model.isMappedSuperclass());
        setMetaClass(model.isMetaClass());
        setAbstractClass(model.isAbstractClass());
        // The overrides get a fresh LinkedHashMap that keeps insertion order, so adding or
        // removing entries in either map does not affect the other.
        setAttributeOverrides(new LinkedHashMap<>(model.getAttributeOverrides()));
        // The JSON object is shared, not cloned. While both models point to it, setDbView or
        // setGenerateDdl on either one changes the other's design options as well.
        setDesignSupport(model.getDesignSupport());
        // A null source list stays null here. Otherwise each attribute is wrapped in a new
        // EntityAttributeModel, and the list starts with room for twice the source size.
        if (model.getAttributes() == null) {
            attributes = null;
        } else {
            attributes = new ArrayList<>(model.getAttributes().size() * 2);
            for (EntityAttribute attribute : model.getAttributes()) {
                attributes.add(new EntityAttributeModel(attribute));
            }
        }
        if (model.getMethods() == null) {
            methods = null;
        } else {
            methods = new ArrayList<>(model.getMethods().size() * 2);
            for (Method method : model.getMethods()) {
                methods.add(new Method(method));
            }
        }
        if (model.getIndexes() == null) {
            indexes = null;
        } else {
            // Each index is rebuilt from its name, attribute list and unique flag, so the new
            // Index objects are separate from the source's. The attribute list is passed exactly
            // as the source returns it.
            indexes = new ArrayList<>();
            for (Index index : model.getIndexes()) {
                indexes.add(new Index(index.getName(), index.getAttributes(), index.isUnique()));
            }
        }
        if (model.getUniqueConstraints() == null) {
            uniqueConstraints = null;
        } else {
            // Built the same way as the indexes above, including staying null when the source list
            // is null.
            uniqueConstraints = new ArrayList<>();
            for (Index index : model.getUniqueConstraints()) {
                uniqueConstraints.add(new Index(index.getName(), index.getAttributes(), index.isUnique()));
            }
        }
        // The views list is shared with the source, not copied, so adding a view to one model adds
        // it to the other.
        views = model.getViews();
        return this;
    }
}
