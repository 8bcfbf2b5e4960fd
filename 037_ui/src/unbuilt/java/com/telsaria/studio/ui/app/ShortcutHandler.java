/*
 * Dispatches the workspace keyboard shortcuts. getActions offers the same nine actions for every
 * target and sender, and handleAction matches the fired action by identity against the stored
 * ones. If the ServerController or EventBus is missing, the restart, help and tools shortcuts do
 * nothing. Tab switching and closing are handed back to the owning WorkspacePanel.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.event.ActionEvent;
import com.telsaria.studio.common.event.ToggleEvent;
import com.vaadin.event.Action;

class ShortcutHandler implements Action.Handler {

    final Action restartAction;
    final Action searchAction;
    final Action searchAltAction;
    final Action toolsAction;
    final Action toolsAltAction;
    final Action prevTabAction;
    final Action nextTabAction;
    final Action closeAction;
    final Action helpAction;

    final App app;
    final WorkspacePanel panel;

    ShortcutHandler(WorkspacePanel panel, Action restartAction, Action searchAction, Action searchAltAction, Action toolsAction, Action toolsAltAction, Action prevTabAction, Action nextTabAction, Action closeAction, Action helpAction, App app) {
        this.panel = panel;
        this.restartAction = restartAction;
        this.searchAction = searchAction;
        this.searchAltAction = searchAltAction;
        this.toolsAction = toolsAction;
        this.toolsAltAction = toolsAltAction;
        this.prevTabAction = prevTabAction;
        this.nextTabAction = nextTabAction;
        this.closeAction = closeAction;
        this.helpAction = helpAction;

        this.app = app;
    }

    @Override
    public Action[] getActions(Object o, Object o1) {
        return new Action[]{restartAction, searchAction, searchAltAction, toolsAction, toolsAltAction, prevTabAction, nextTabAction, closeAction, helpAction};
    }

    @Override
    public void handleAction(Action action, Object o, Object o1) {
        // Looked up on every key press rather than cached, so the handler uses whatever components
        // the App holds at that moment.
        ServerController server = app.getComponent(ServerController.class);
        EventBus eventBus = app.getComponent(EventBus.class);

        if (action == restartAction) {
            if (server != null) {
                panel.logger.debug("Restart shortcut pressed");
                server.restart();
            }
        } else if (action == helpAction) {
            if (eventBus != null) {
                ToggleEvent toggleEvent = new ToggleEvent(this);
                toggleEvent.setValue(true);

                eventBus.post(toggleEvent);
            }
        } else if (action == searchAction || action == searchAltAction) {
            ProjectStateMonitor projectStateMonitor = app.getComponent(ProjectStateMonitor.class);

            if (projectStateMonitor == null || !projectStateMonitor.checkPropertiesReady(true)) {
                return;
            }

            CommitDialog commitDialog = new CommitDialog(app);
            // Modality is set before addWindow, so the dialog blocks the workspace from the moment
            // it appears.
            commitDialog.setModal(true);
            app.addWindow(commitDialog);
        } else if (action == toolsAction || action == toolsAltAction) {
            if (eventBus != null) {
                eventBus.post(new ActionEvent(this));
            }
        } else if (action == nextTabAction) {
            panel.switchTab(app, true);
        } else if (action == prevTabAction) {
            panel.switchTab(app, false);
        } else if (action == closeAction) {
            // Closes the active page, or stops the server when no page is active.
            panel.handleClose(app, server);
        }
    }
}
