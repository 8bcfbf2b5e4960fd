/*
 * Mutable data bean describing a class by package and name, eight boolean lifecycle flags, an
 * optional bean name, a target entity type with a separate simple name, and the set of entities it
 * applies to. It also holds source, module and reference values. getFqn and getIdentifier derive
 * its names, getFqnEntityType and getGenericType derive the target type's names with defaults, and
 * copyFrom overwrites every field from another instance. Equality and hashing use every field;
 * ordering uses only the qualified name.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.LinkedHashSet;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class EntityDescriptor implements Referable, Comparable {

    /**
     * Property-name strings for className and packageName; each equals the name of its field and
     * of its bean property.
     */
    public static final String CLASS_NAME = "className";
    public static final String PACKAGE_NAME = "packageName";

    /**
     * Names of the eight boolean lifecycle flags below, again matching their field and getter
     * names.
     */
    public static final String BEFORE_DETACH_ENTITY_LISTENER = "beforeDetachEntityListener";
    public static final String BEFORE_INSERT_ENTITY_LISTENER = "beforeInsertEntityListener";
    public static final String AFTER_INSERT_ENTITY_LISTENER = "afterInsertEntityListener";
    public static final String BEFORE_UPDATE_ENTITY_LISTENER = "beforeUpdateEntityListener";
    public static final String AFTER_UPDATE_ENTITY_LISTENER = "afterUpdateEntityListener";
    public static final String BEFORE_DELETE_ENTITY_LISTENER = "beforeDeleteEntityListener";
    public static final String AFTER_DELETE_ENTITY_LISTENER = "afterDeleteEntityListener";
    public static final String BEFORE_ATTACH_ENTITY_LISTENER = "beforeAttachEntityListener";

    /**
     * Names of further properties; fqn matches getFqn, which is computed rather than stored.
     */
    public static final String BEAN_NAME = "beanName";
    public static final String ENTITY_TYPE = "entityType";
    public static final String USE_FOR_ENTITIES = "useForEntities";
    public static final String ENTITY_LISTENERS = "entityListeners";
    public static final String FQN = "fqn";

    /**
     * Every field is volatile, so each single read or write is visible to other threads, but work
     * over several fields, such as copyFrom, equals or hashCode, is not atomic.
     */
    private volatile String className;
    private volatile String packageName;

    private volatile boolean beforeDetachEntityListener;
    private volatile boolean beforeInsertEntityListener;
    private volatile boolean afterInsertEntityListener;
    private volatile boolean beforeUpdateEntityListener;
    private volatile boolean afterUpdateEntityListener;
    private volatile boolean beforeDeleteEntityListener;
    private volatile boolean afterDeleteEntityListener;
    private volatile boolean beforeAttachEntityListener;

    private volatile String beanName;

    /**
     * simpleEntityType is a plain string kept apart from entityType; nothing in this class keeps
     * the two in step.
     */
    private volatile String simpleEntityType;
    private volatile ClassMetadata entityType;

    /**
     * Starts as an empty insertion-ordered set. The setter stores the given set itself, possibly
     * null, and the getter hands out that same set, so outside edits to it change this descriptor.
     */
    private volatile LinkedHashSet<ClassMetadata> useForEntities = new LinkedHashSet<>();
    private volatile String reference;
    private volatile String source;
    private volatile Module module;

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isBeforeDetachEntityListener() {
        return beforeDetachEntityListener;
    }

    public void setBeforeDetachEntityListener(boolean beforeDetachEntityListener) {
        this.beforeDetachEntityListener = beforeDetachEntityListener;
    }

    public boolean isBeforeInsertEntityListener() {
        return beforeInsertEntityListener;
    }

    public void setBeforeInsertEntityListener(boolean beforeInsertEntityListener) {
        this.beforeInsertEntityListener = beforeInsertEntityListener;
    }

    public boolean isAfterInsertEntityListener() {
        return afterInsertEntityListener;
    }

    public void setAfterInsertEntityListener(boolean afterInsertEntityListener) {
        this.afterInsertEntityListener = afterInsertEntityListener;
    }

    public boolean isBeforeUpdateEntityListener() {
        return beforeUpdateEntityListener;
    }

    public void setBeforeUpdateEntityListener(boolean beforeUpdateEntityListener) {
        this.beforeUpdateEntityListener = beforeUpdateEntityListener;
    }

    public boolean isAfterUpdateEntityListener() {
        return afterUpdateEntityListener;
    }

    public void setAfterUpdateEntityListener(boolean afterUpdateEntityListener) {
        this.afterUpdateEntityListener = afterUpdateEntityListener;
    }

    public boolean isBeforeDeleteEntityListener() {
        return beforeDeleteEntityListener;
    }

    public void setBeforeDeleteEntityListener(boolean beforeDeleteEntityListener) {
        this.beforeDeleteEntityListener = beforeDeleteEntityListener;
    }

    public boolean isAfterDeleteEntityListener() {
        return afterDeleteEntityListener;
    }

    public void setAfterDeleteEntityListener(boolean afterDeleteEntityListener) {
        this.afterDeleteEntityListener = afterDeleteEntityListener;
    }

    public boolean isBeforeAttachEntityListener() {
        return beforeAttachEntityListener;
    }

    public void setBeforeAttachEntityListener(boolean beforeAttachEntityListener) {
        this.beforeAttachEntityListener = beforeAttachEntityListener;
    }

    /**
     * True only for a bean name that has some non-whitespace character; null, "" and "  " all give
     * false.
     */
    public boolean isBean() {
        return StringUtils.isNotBlank(beanName);

    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public ClassMetadata getEntityType() {
        return entityType;
    }

    public void setEntityType(ClassMetadata entityType) {
        this.entityType = entityType;
    }

    public String getSimpleEntityType() {
        return simpleEntityType;
    }

    /**
     * Falls back to a fixed, fully qualified Entity class name when no entity type is set.
     */
    public String getFqnEntityType() {
        return entityType == null ? "com.telsaria.cuba.core.entity.Entity" : entityType.getFqn();
    }

    public void setSimpleEntityType(String simpleEntityType) {
        this.simpleEntityType = simpleEntityType;
    }

    public LinkedHashSet<ClassMetadata> getUseForEntities() {
        return useForEntities;
    }

    public void setUseForEntities(LinkedHashSet<ClassMetadata> useForEntities) {
        this.useForEntities = useForEntities;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    /**
     * Joins with a dot only when both parts are non-empty. Package com.acme with class Order gives
     * com.acme.Order, an empty or null package gives Order, and a null class name gives null.
     */
    public String getFqn() {
        if (!Strings.isNullOrEmpty(packageName) && !Strings.isNullOrEmpty(className)) {
            return packageName + "." + className;
        } else {
            return className;
        }
    }

    /**
     * A non-blank bean name takes precedence over the qualified name, so a descriptor with bean
     * name orderBean and class Order reports orderBean.
     */
    public String getIdentifier() {
        if (StringUtils.isNotBlank(beanName)) {
            return beanName;
        }
        return getFqn();
    }

    /**
     * Shallow copy of all seventeen fields that returns this for chaining. The useForEntities set,
     * entityType and module are shared with other rather than duplicated, so later edits to that
     * set show in both descriptors.
     */
    public EntityDescriptor copyFrom(EntityDescriptor other) {
        this.setClassName(other.getClassName());
        this.setPackageName(other.getPackageName());
        this.setAfterDeleteEntityListener(other.isAfterDeleteEntityListener());
        this.setAfterInsertEntityListener(other.isAfterInsertEntityListener());
        this.setAfterUpdateEntityListener(other.isAfterUpdateEntityListener());
        this.setBeforeDeleteEntityListener(other.isBeforeDeleteEntityListener());
        this.setBeforeInsertEntityListener(other.isBeforeInsertEntityListener());
        this.setBeforeUpdateEntityListener(other.isBeforeUpdateEntityListener());
        this.setBeforeDetachEntityListener(other.isBeforeDetachEntityListener());
        this.setBeforeAttachEntityListener(other.isBeforeAttachEntityListener());
        this.setBeanName(other.getBeanName());
        this.setSimpleEntityType(other.getSimpleEntityType());
        this.setEntityType(other.getEntityType());
        this.setUseForEntities(other.getUseForEntities());
        this.setSource(other.getSource());
        this.setModule(other.getModule());
        this.setReference(other.getReference());
        return this;
    }

    @Override
    public String getReference() {
        return reference;
    }

    /**
     * Short form of getFqnEntityType: the entity type's class name, or Entity when no type is set.
     */
    public String getGenericType() {
        return entityType == null ? "Entity" : entityType.getClassName();
    }

    @Override
    public String toString() {
        // Shows the class name alone, or unnamed when the name is null, empty or whitespace.
        if (StringUtils.isBlank(className)) {
            return "unnamed";
        } else {
            return className;
        }
    }

    /**
     * Compares all seventeen fields, and null equals only null. The exact class check means a
     * subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityDescriptor that = (EntityDescriptor) o;

        if (className != null ? !className.equals(that.className) : that.className != null) return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null) return false;
        if (afterDeleteEntityListener != that.afterDeleteEntityListener) return false;
        if (beforeAttachEntityListener != that.beforeAttachEntityListener) return false;
        if (afterInsertEntityListener != that.afterInsertEntityListener) return false;
        if (afterUpdateEntityListener != that.afterUpdateEntityListener) return false;
        if (beforeDeleteEntityListener != that.beforeDeleteEntityListener) return false;
        if (beforeDetachEntityListener != that.beforeDetachEntityListener) return false;
        if (beforeInsertEntityListener != that.beforeInsertEntityListener) return false;
        if (beforeUpdateEntityListener != that.beforeUpdateEntityListener) return false;
        if (beanName != null ? !beanName.equals(that.beanName) : that.beanName != null) return false;
        if (simpleEntityType != null ? !simpleEntityType.equals(that.simpleEntityType) : that.simpleEntityType != null)
            return false;
        if (entityType != null ? !entityType.equals(that.entityType) : that.entityType != null) return false;
        if (useForEntities != null ? !useForEntities.equals(that.useForEntities) : that.useForEntities != null)
            return false;
        if (source != null ? !source.equals(that.source) : that.source != null) return false;
        if (module != null ? !module.equals(that.module) : that.module != null) return false;
        if (reference != null ? !reference.equals(that.reference) : that.reference != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same seventeen fields as equals, so equal descriptors hash alike. Every field
        // is mutable, so changing one while the descriptor is in a HashSet or is a HashMap key
        // leaves it filed under its old hash.
        int result = beforeAttachEntityListener ? 1 : 0;
        result = 31 * result + (beforeDetachEntityListener ? 1 : 0);
        result = 31 * result + (beforeDeleteEntityListener ? 1 : 0);
        result = 31 * result + (beforeInsertEntityListener ? 1 : 0);
        result = 31 * result + (beforeUpdateEntityListener ? 1 : 0);
        result = 31 * result + (afterDeleteEntityListener ? 1 : 0);
        result = 31 * result + (afterInsertEntityListener ? 1 : 0);
        result = 31 * result + (afterUpdateEntityListener ? 1 : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (beanName != null ? beanName.hashCode() : 0);
        result = 31 * result + (simpleEntityType != null ? simpleEntityType.hashCode() : 0);
        result = 31 * result + (entityType != null ? entityType.hashCode() : 0);
        result = 31 * result + (useForEntities != null ? useForEntities.hashCode() : 0);
        result = 31 * result + (reference != null ? reference.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (module != null ? module.hashCode() : 0);
        return result;
    }

    /**
     * Orders by getFqn alone using commons-lang ObjectUtils.compare, which puts a null fqn before
     * any non-null one. Two descriptors with the same fqn compare as 0 even when equals is false,
     * which matters in sorted sets and maps.
     */
    public int compareByFqn(EntityDescriptor o) {
        return ObjectUtils.compare(this.getFqn(), o.getFqn());
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable: an argument that is not an EntityDescriptor fails with
        // ClassCastException, and null fails with NullPointerException inside compareByFqn.
        return this.compareByFqn((EntityDescriptor) o);
    }
}
