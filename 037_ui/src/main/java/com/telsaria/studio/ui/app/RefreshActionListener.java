package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;

/**
 * Continuing past the unapplied scripts and updating them both go on with the same remaining
 * database checks and restart.
 */
class RefreshActionListener implements UnappliedScriptsDialog.Listener
{
  final ToolsPanel app;
  
  RefreshActionListener(final ToolsPanel app) {
    this.app = app;
  }
  
  @Override
  public void onContinue()
  {
    this.app.checkDbStateAfterCheckUnappliedScriptsAndRestart();
  }
  
  @Override
  public void onUpdate()
  {
    this.app.checkDbStateAfterCheckUnappliedScriptsAndRestart();
  }
}
