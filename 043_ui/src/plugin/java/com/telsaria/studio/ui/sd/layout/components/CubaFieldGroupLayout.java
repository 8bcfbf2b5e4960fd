package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.client.fieldgrouplayout.CubaFieldGroupLayoutState;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;

/**
 * Designer grid of a field group: the editable grid (placeholders in empty cells, drops) whose
 * state also carries how the children's captions are laid out.
 */
public class CubaFieldGroupLayout extends EditableGridLayout {

    @Override
    protected CubaFieldGroupLayoutState getState() {
        return (CubaFieldGroupLayoutState) super.getState();
    }

    @Override
    protected CubaFieldGroupLayoutState getState(boolean markAsDirty) {
        return (CubaFieldGroupLayoutState) super.getState(markAsDirty);
    }

    public void setUseInlineCaption(boolean useInlineCaption) {
        getState().useInlineCaption = useInlineCaption;
    }
}
