/*
 * Model change event for an EntityListener with a mutable isNew flag. It reads class and package
 * name changes from the inherited changes.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

public class EntityListenerChangeEvent extends ModelChangeEvent<EntityListener> {

    private EntityListener object;
    private boolean isNew;

    public EntityListenerChangeEvent(EntityListener object, Object source, boolean isNew) {
        super(object, source);
        this.object = object;
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isFqnChanged() {
        return changes.isChanged("className") || changes.isChanged("packageName");
    }

    /**
     * If packageName went from "a.b" to "a.c" while className stayed "L", this returns "a.b.L".
     * Without either change it returns object.getFqn().
     */
    public String getPrevFqn() {
        if (isFqnChanged()) {
            String prevClassName = changes.isChanged("className") ? changes.getPrev("className") : object.getClassName();
            String prevPackageName = changes.isChanged("packageName") ? changes.getPrev("packageName") : object.getPackageName();
            return prevPackageName + "." + prevClassName;
        } else {
            return object.getFqn();
        }
    }
}
