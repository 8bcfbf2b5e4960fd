/*
 * Horizontal split-panel state for docking: a dockable flag, a dock side that defaults to LEFT, a
 * default position, a minimum dockable size and a description. Each field is marked @NoLayout, so
 * a change to one alone does not start a client layout pass.
 */
package com.telsaria.studio.ui.client.split;

import com.vaadin.shared.annotations.NoLayout;
import com.vaadin.shared.ui.splitpanel.HorizontalSplitPanelState;

public class StudioHorizontalSplitPanelState extends HorizontalSplitPanelState {
	@NoLayout
	public boolean dockable = false;
	@NoLayout
	public SplitPanelDockMode dockMode = SplitPanelDockMode.LEFT;
	@NoLayout
	public String defaultPosition = null;
	@NoLayout
	public int minDockableSize = 0;
	@NoLayout
	public String dockableDescription = null;
}
