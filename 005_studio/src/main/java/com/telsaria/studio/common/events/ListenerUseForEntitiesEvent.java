/*
 * Links an EntityListener to two Entity collections, one for before and one for after a change.
 * Receivers can compare them to see which entities were added or dropped. Every field has a
 * setter, so any of them can be replaced after construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;

import java.util.Collection;

public class ListenerUseForEntitiesEvent {

    /**
     * The collections are stored by reference, not copied. Changes the sender makes to them later
     * are seen by receivers.
     */
    private Collection<Entity> prevEntities;
    private Collection<Entity> currEntities;
    private EntityListener listener;

    public ListenerUseForEntitiesEvent(Collection<Entity> prevEntities, Collection<Entity> currEntities, EntityListener listener) {
        this.prevEntities = prevEntities;
        this.currEntities = currEntities;
        this.listener = listener;
    }

    public Collection<Entity> getPrevEntities() {
        return prevEntities;
    }

    public void setPrevEntities(Collection<Entity> prevEntities) {
        this.prevEntities = prevEntities;
    }

    public Collection<Entity> getCurrEntities() {
        return currEntities;
    }

    public void setCurrEntities(Collection<Entity> currEntities) {
        this.currEntities = currEntities;
    }

    public EntityListener getListener() {
        return listener;
    }

    public void setListener(EntityListener listener) {
        this.listener = listener;
    }
}
