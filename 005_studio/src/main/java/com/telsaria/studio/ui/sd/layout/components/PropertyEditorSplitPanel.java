/*
 * A vertical split panel that carries a splitter caption and an extra bottom offset in pixels to
 * the client side. Both setters write straight into the shared state.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.client.propertysplit.PropertyEditorSplitPanelState;
import com.vaadin.ui.VerticalSplitPanel;

public class PropertyEditorSplitPanel extends VerticalSplitPanel {

    public void setSplitterCaption(String caption) {
        getState().splitterCaption = caption;
    }

    public void setAdditionalBottomOffset(int offsetInPixels) {
        getState().additionalBottomOffset = offsetInPixels;
    }

    @Override
    protected PropertyEditorSplitPanelState getState() {
        return (PropertyEditorSplitPanelState) super.getState();
    }
}
