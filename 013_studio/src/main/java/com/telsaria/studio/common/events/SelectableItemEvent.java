/*
 * Tracks an EntityAttribute as a TrackedModel and adds two values: a selected flag and an Entity
 * selection. The selection can be replaced later through setSelection. The selected flag can only
 * be set through a constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

/**
 * An arbitrary {@link EntityAttribute} instance wrapped with some additional
 * features like being selected and tracked.
 */
public class SelectableItemEvent extends TrackedModel<EntityAttribute> {

    /**
     * This initializer is always overwritten, because every constructor ends in the four-argument
     * one, which assigns selected.
     */
    private boolean selected = false;
    private Entity selection;

    /**
     * This constructor delegates with a null selection and selected false, and the three-argument
     * constructor below delegates with selected false, so they build the same object as calling
     * the full constructor with those defaults.
     */
    public SelectableItemEvent(EntityAttribute item, Object source) {
        this(item, source, null, false);
    }

    public SelectableItemEvent(EntityAttribute item, Object source, Entity selection) {
        this(item, source, selection, false);
    }

    public SelectableItemEvent(EntityAttribute item, Object source, Entity selection, boolean selected) {
        super(item, source);
        this.selection = selection;
        this.selected = selected;
    }

    public boolean getSelected() {
        return selected;
    }

    public Entity getSelection() {
        return selection;
    }

    public void setSelection(Entity selection) {
        this.selection = selection;
    }
}
