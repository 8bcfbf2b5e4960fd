package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.GridLayout;

/**
 * The grid the designer's form is drawn in: fields fill its cells column by column, and each
 * field's caption is put either beside the field (inline) or above it.
 */
public class CubaFieldGroupLayout extends GridLayout {

    private boolean useInlineCaption = true;

    public boolean isUseInlineCaption() {
        return useInlineCaption;
    }

    public void setUseInlineCaption(boolean useInlineCaption) {
        this.useInlineCaption = useInlineCaption;
        markAsDirty();
    }
}
