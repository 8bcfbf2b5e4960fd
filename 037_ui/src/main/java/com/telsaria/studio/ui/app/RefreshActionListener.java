package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.attribute.RefreshListener;

/**
 * A finished refresh and a requested refresh both trigger the same full controller refresh.
 */
class RefreshActionListener implements RefreshListener
{
  final ToolsPanel app;
  
  RefreshActionListener(final ToolsPanel app) {
    this.app = app;
  }
  
  @Override
  public void onRefresh()
  {
    this.app.refresh();
  }
  
  @Override
  public void onRefreshRequested()
  {
    this.app.refresh();
  }
}
