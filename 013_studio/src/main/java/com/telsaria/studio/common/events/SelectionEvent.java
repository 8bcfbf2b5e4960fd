package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;

/**
 * A tracked {@link MetaPropertyInfo} event that carries a {@link ClassMetadata}
 * selection.
 */
public class SelectionEvent extends TrackedModel<MetaPropertyInfo> {

    /**
     * Unlike SelectableItemEvent, carries no selected flag; it is held outside the tracked item
     * and may be replaced after construction.
     */
    private ClassMetadata selection;

    public SelectionEvent(MetaPropertyInfo item, Object source, ClassMetadata selection) {
        super(item, source);
        this.selection = selection;
    }

    public ClassMetadata getSelection() {
        return selection;
    }

    public void setSelection(ClassMetadata selection) {
        this.selection = selection;
    }
}
