/*
 * Models a listener class that reacts to entity lifecycle events. Eight boolean flags mark which
 * events it handles: before and after insert, update and delete, plus before detach and before
 * attach. It also holds the entity type it is written for and a set of entities it is used for.
 * State is filled through setters or copied in bulk with copyFrom. equals and hashCode cover the
 * same fields, so instances can serve as hash keys as long as they are not changed while stored.
 */
package com.telsaria.studio.common.model;

import java.util.LinkedHashSet;

import org.apache.commons.lang.StringUtils;

public class EntityListener extends AbstractListener {

    /**
     * Property-name keys; each of the eight matches the name of the flag field it pairs with, and
     * ENTITY_TYPE and USE_FOR_ENTITIES likewise match their fields.
     */
    public static final String BEFORE_DETACH_ENTITY_LISTENER = "beforeDetachEntityListener";
    public static final String BEFORE_INSERT_ENTITY_LISTENER = "beforeInsertEntityListener";
    public static final String AFTER_INSERT_ENTITY_LISTENER = "afterInsertEntityListener";
    public static final String BEFORE_UPDATE_ENTITY_LISTENER = "beforeUpdateEntityListener";
    public static final String AFTER_UPDATE_ENTITY_LISTENER = "afterUpdateEntityListener";
    public static final String BEFORE_DELETE_ENTITY_LISTENER = "beforeDeleteEntityListener";
    public static final String AFTER_DELETE_ENTITY_LISTENER = "afterDeleteEntityListener";
    public static final String BEFORE_ATTACH_ENTITY_LISTENER = "beforeAttachEntityListener";

    public static final String ENTITY_TYPE = "entityType";
    public static final String USE_FOR_ENTITIES = "useForEntities";
    public static final String ENTITY_LISTENERS = "entityListeners";


    /**
     * One flag per lifecycle event, all independent. volatile makes each single read or write
     * visible across threads, but a multi-field update such as copyFrom is not atomic, so another
     * thread may see some fields old and some new.
     */
    private volatile boolean beforeDetachEntityListener;
    private volatile boolean beforeInsertEntityListener;
    private volatile boolean afterInsertEntityListener;
    private volatile boolean beforeUpdateEntityListener;
    private volatile boolean afterUpdateEntityListener;
    private volatile boolean beforeDeleteEntityListener;
    private volatile boolean afterDeleteEntityListener;
    private volatile boolean beforeAttachEntityListener;

    /**
     * Kept separately from entityType; nothing here derives one from the other, so callers set
     * both.
     */
    private volatile String simpleEntityType;
    private volatile Entity entityType;
    /**
     * Starts as an empty set, but setUseForEntities accepts null, and equals and hashCode handle a
     * null set.
     */
    private volatile LinkedHashSet<Entity> useForEntities = new LinkedHashSet<>();

    public EntityListener() {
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
     * True only when the inherited beanName has non-whitespace text; null, "" and "   " all give
     * false.
     */
    public boolean isBean() {
        return StringUtils.isNotBlank(beanName);
    }

    public Entity getEntityType() {
        return entityType;
    }

    public void setEntityType(Entity entityType) {
        this.entityType = entityType;
    }

    public String getSimpleEntityType() {
        return simpleEntityType;
    }

    /**
     * With no entity type set, falls back to a fixed base entity name; otherwise it delegates to
     * the entity's own getFqn.
     */
    public String getFqnEntityType(){
        return entityType == null ? "com.telsaria.cuba.core.entity.Entity" : entityType.getFqn();
    }

    public void setSimpleEntityType(String simpleEntityType) {
        this.simpleEntityType = simpleEntityType;
    }

    public LinkedHashSet<Entity> getUseForEntities() {
        return useForEntities;
    }

    public void setUseForEntities(LinkedHashSet<Entity> useForEntities) {
        this.useForEntities = useForEntities;
    }

    /**
     * Prefers the bean name, so a listener with beanName "auditListener" is identified by that
     * text, while one with a blank bean name uses getFqn from the parent class.
     */
    public String getIdentifier() {
        return StringUtils.isNotBlank(beanName) ? beanName : getFqn();
    }

    /**
     * Overwrites this listener field by field and returns this for chaining. reference and
     * language are copied too, although equals ignores them. useForEntities is assigned rather
     * than duplicated, so both listeners share one set afterwards and an add on either shows in
     * both.
     */
    public EntityListener copyFrom(EntityListener other) {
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
        this.setLanguage(other.getLanguage());
        return this;
    }

    /**
     * Short-name counterpart of getFqnEntityType: "Entity" when no type is set, else the entity's
     * class name.
     */
    public String getGenericType() {
        return entityType == null ? "Entity" : entityType.getClassName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // EntityListener even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        EntityListener listener = (EntityListener) o;

        // Each reference field uses the same null-safe test: two nulls match, and null against
        // non-null does not. reference and language are not compared.
        if (className != null ? !className.equals(listener.className) : listener.className != null) return false;
        if (packageName != null ? !packageName.equals(listener.packageName) : listener.packageName != null)
            return false;
        if (afterDeleteEntityListener != listener.afterDeleteEntityListener) return false;
        if (beforeAttachEntityListener != listener.beforeAttachEntityListener) return false;
        if (afterInsertEntityListener != listener.afterInsertEntityListener) return false;
        if (afterUpdateEntityListener != listener.afterUpdateEntityListener) return false;
        if (beforeDeleteEntityListener != listener.beforeDeleteEntityListener) return false;
        if (beforeDetachEntityListener != listener.beforeDetachEntityListener) return false;
        if (beforeInsertEntityListener != listener.beforeInsertEntityListener) return false;
        if (beforeUpdateEntityListener != listener.beforeUpdateEntityListener) return false;
        if (beanName != null ? !beanName.equals(listener.beanName) : listener.beanName != null) return false;
        if (simpleEntityType != null ? !simpleEntityType.equals(listener.simpleEntityType) : listener.simpleEntityType != null)
            return false;
        if (entityType != null ? !entityType.equals(listener.entityType) : listener.entityType != null) return false;
        if (useForEntities != null ? !useForEntities.equals(listener.useForEntities) : listener.useForEntities != null) return false;
        if (source != null ? !source.equals(listener.source) : listener.source != null) return false;
        if (module != null ? !module.equals(listener.module) : listener.module != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields compared in equals, in a fixed order with multiplier 31, so
        // equal listeners get equal codes. Each flag adds 1 or 0; for example, if every flag is
        // false and every reference field is null except module, the result is just
        // module.hashCode(). Because the code depends on mutable fields, changing a listener while
        // it sits in a hash set makes it unfindable.
        int result = (beforeAttachEntityListener ? 1 : 0);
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
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (module != null ? module.hashCode() : 0);
        return result;
    }

}
