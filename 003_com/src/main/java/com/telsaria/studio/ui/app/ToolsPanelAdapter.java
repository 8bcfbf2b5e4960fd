/*
 * Routes both outcomes of the unapplied-scripts prompt, skipped or applied, to the same database
 * schema check on the tools panel.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.explorer.UnappliedScriptsListener;

class ToolsPanelAdapter implements UnappliedScriptsListener {

    final ToolsPanel panel;

    ToolsPanelAdapter(ToolsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onSkip() {
        panel.checkDbSchemaOutdated();
    }

    @Override
    public void onApplied() {
        panel.checkDbSchemaOutdated();
    }
}
