/*
 * Keyboard shortcut handler created by WorkAreaPanel. It offers a fixed set of ten actions and
 * dispatches each key press by comparing it with the stored action instances. Beans such as the
 * tools panel, event bus and page navigator are looked up through app.findBean at press time. The
 * restart, help and full-screen branches do nothing when their bean is absent. Tab cycling and
 * project closing are handed back to the panel.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.event.ConsoleRequestEvent;
import com.telsaria.studio.common.event.ConsoleToggleEvent;
import com.vaadin.event.Action;

class ShortcutHandler implements Action.Handler {
    final Action restartAction;
    final Action toggleHelpAction;
    final Action toggleHelpAltAction;
    final Action searchAction;
    final Action searchAltAction;
    final Action fullScreenAction;
    final Action fullScreenAltAction;
    final Action prevTabAction;
    final Action nextTabAction;
    final Action closeProjectAction;
    final App app;
    final WorkAreaPanel panel;

    ShortcutHandler(WorkAreaPanel panel, Action restartAction, Action toggleHelpAction, Action toggleHelpAltAction, Action searchAction, Action searchAltAction, Action fullScreenAction, Action fullScreenAltAction, Action prevTabAction, Action nextTabAction, Action closeProjectAction, App app) {
        this.panel = panel;
        this.restartAction = restartAction;
        this.toggleHelpAction = toggleHelpAction;
        this.toggleHelpAltAction = toggleHelpAltAction;
        this.searchAction = searchAction;
        this.searchAltAction = searchAltAction;
        this.fullScreenAction = fullScreenAction;
        this.fullScreenAltAction = fullScreenAltAction;
        this.prevTabAction = prevTabAction;
        this.nextTabAction = nextTabAction;
        this.closeProjectAction = closeProjectAction;
        this.app = app;
    }

    @Override
    public Action[] getActions(Object o, Object o1) {
        return new Action[]{restartAction, toggleHelpAction, toggleHelpAltAction, searchAction, searchAltAction, fullScreenAction, fullScreenAltAction, prevTabAction, nextTabAction, closeProjectAction};
    }

    @Override
    public void handleAction(Action action, Object o, Object o1) {
        // Looked up on every key press, before the branches, because both the restart case and the
        // close-project case use it.
        ToolsPanel toolsPanel = app.findBean(ToolsPanel.class);
        // Actions are matched by identity, so only the exact instances passed to the constructor
        // trigger a branch; each alternate action shares its branch with its primary.
        if (action == restartAction) {
            if (toolsPanel != null) {
                panel.log.debug("Restart shortcut pressed");
                toolsPanel.requestStart();
            }
        } else if (action == toggleHelpAction || action == toggleHelpAltAction) {
            EventBus eventBus = app.findBean(EventBus.class);
            if (eventBus != null)
                eventBus.post(new ConsoleToggleEvent(this));
        } else if (action == searchAction || action == searchAltAction) {
            // Each key press creates a new modal search window and adds it to the app.
            SearchWindow searchWindow = new SearchWindow(app);
            searchWindow.setModal(true);
            app.addWindow(searchWindow);
        } else if (action == fullScreenAction || action == fullScreenAltAction) {
            EventBus eventBus = app.findBean(EventBus.class);
            if (eventBus != null)
                eventBus.post(new ConsoleRequestEvent(this));
        } else if (action == nextTabAction) {
            // true cycles forward and false cycles backward; cycleTabs wraps around at both ends.
            panel.cycleTabs(app, true);
        } else if (action == prevTabAction) {
            panel.cycleTabs(app, false);
        } else if (action == closeProjectAction) {
            panel.closeAppOnNoScreen(app, toolsPanel);
        }
    }
}
