/*
 * Vertical split-panel state that adds a splitter caption, empty by default, and an extra bottom
 * offset that starts at zero.
 */
package com.telsaria.studio.ui.client.propertysplit;

import com.vaadin.shared.ui.splitpanel.VerticalSplitPanelState;

public class PropertyEditorSplitPanelState extends VerticalSplitPanelState {
	public String splitterCaption = "";
	public int additionalBottomOffset = 0;
}
