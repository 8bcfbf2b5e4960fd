package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;

/**
 * An arbitrary {@link MetaPropertyInfo} instance wrapped with some additional
 * features like being selected and tracked.
 */
public class SelectableItemEvent extends TrackedModel<MetaPropertyInfo> {

    /**
     * Has no setter; it is fixed by the constructor and is false unless passed.
     */
    private boolean selected = false;
    private ClassMetadata selection;

    /**
     * Leaves selection null and selected false.
     */
    public SelectableItemEvent(MetaPropertyInfo item, Object source) {
        this(item, source, null, false);
    }

    public SelectableItemEvent(MetaPropertyInfo item, Object source, ClassMetadata selection) {
        this(item, source, selection, false);
    }

    /**
     * The shorter constructors delegate here, so this is the one place the fields are set.
     */
    public SelectableItemEvent(MetaPropertyInfo item, Object source, ClassMetadata selection, boolean selected) {
        super(item, source);
        this.selection = selection;
        this.selected = selected;
    }

    public boolean getSelected() {
        return selected;
    }

    public ClassMetadata getSelection() {
        return selection;
    }

    public void setSelection(ClassMetadata selection) {
        this.selection = selection;
    }
}
