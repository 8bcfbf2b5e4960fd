/*
 * Lets a refresh source drive the tools panel. Both a finished refresh and a refresh request end
 * in the same ToolsPanel.refresh() call, so neither callback carries extra state.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.attribute.RefreshListener;

class RefreshActionListener implements RefreshListener
{
  final ToolsPanel toolsPanel;
  
  RefreshActionListener(final ToolsPanel toolsPanel) {
    this.toolsPanel = toolsPanel;
  }
  
  @Override
  public void onRefresh()
  {
    this.toolsPanel.refresh();
  }
  
  @Override
  public void onRefreshRequested()
  {
    this.toolsPanel.refresh();
  }
}
