/*
 * Tracks an EntityAttribute through TrackedModel and carries a separate Entity selection. The
 * selection is not part of the tracked object itself and can be replaced with setSelection.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

/**
 * A tracked {@link EntityAttribute} event that carries a {@link Entity}
 * selection.
 */
public class SelectionEvent extends TrackedModel<EntityAttribute> {

    private Entity selection;

    /**
     * A null selection is stored as given, because it is not checked.
     */
    public SelectionEvent(EntityAttribute item, Object source, Entity selection) {
        super(item, source);
        this.selection = selection;
    }

    public Entity getSelection() {
        return selection;
    }

    public void setSelection(Entity selection) {
        this.selection = selection;
    }
}
