/*
 * A VerticalSplitPanel whose setters write a splitter caption and an extra bottom offset into its
 * shared state, which getState returns as PropertyEditorSplitPanelState.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.client.propertysplit.PropertyEditorSplitPanelState;
import com.vaadin.ui.VerticalSplitPanel;

public class PropertyEditorSplitPanel extends VerticalSplitPanel {

    public void setSplitterCaption(String splitterCaption) {
        getState().splitterCaption = splitterCaption;
    }

    public void setAdditionalBottomOffset(int additionalBottomOffset) {
        getState().additionalBottomOffset = additionalBottomOffset;
    }

    @Override
    protected PropertyEditorSplitPanelState getState() {
        return (PropertyEditorSplitPanelState) super.getState();
    }
}
