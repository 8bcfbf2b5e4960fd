package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.NotifyEvent;
import com.telsaria.studio.common.events.ShowEventsEvent;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.vaadin.event.Action;

/**
 * Keyboard shortcut handler that offers a fixed set of actions and maps each one to an app-level
 * effect. Panels, windows and the event engine are looked up from the app on every key press and
 * may be absent, in which case that shortcut does nothing. Search, new-item and history-search
 * shortcuts first require the project state handler to confirm the project properties, and stop if
 * it does not. Tab switching and closing are delegated to the shortcut panel.
 */
class ShortcutHandler implements Action.Handler {
    final Action restartAction, searchAction, quickSearchAction, notifyAction,
        notifyAltAction, disableAction, enableAction, historyAction, eventsAction, newItemAction, searchHistoryAction;
    final App app;
    final ShortcutPanel shortcuts;

    ShortcutHandler(ShortcutPanel shortcuts, Action restartAction, Action searchAction, Action quickSearchAction,
                    Action notifyAction, Action notifyAltAction, Action disableAction, Action enableAction,
                    Action historyAction, Action eventsAction, Action newItemAction, Action searchHistoryAction,
                    App app) {
        this.shortcuts = shortcuts;
        this.restartAction = restartAction;
        this.searchAction = searchAction;
        this.quickSearchAction = quickSearchAction;
        this.notifyAction = notifyAction;
        this.notifyAltAction = notifyAltAction;
        this.disableAction = disableAction;
        this.enableAction = enableAction;
        this.historyAction = historyAction;
        this.eventsAction = eventsAction;
        this.newItemAction = newItemAction;
        this.searchHistoryAction = searchHistoryAction;
        this.app = app;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        // A new array is built on every call, with the same actions regardless of target and
        // sender.
        return new Action[]{restartAction, searchAction, quickSearchAction, notifyAction,
            notifyAltAction, disableAction, enableAction, historyAction, eventsAction, newItemAction,
            searchHistoryAction};
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // Looked up per press so a missing panel or event engine disables only the shortcuts that
        // need it.
        ToolsPanel tools = app.findBean(ToolsPanel.class);
        EventEngine eventBus = app.getBeanOrNull(EventEngine.class);
        if (action == restartAction) {
            if (tools != null) {
                shortcuts.logger.debug("Restart shortcut pressed");
                tools.restartWithConfirm();
            }
        } else if (action == eventsAction) {
            if (eventBus != null) {
                ShowEventsEvent event = new ShowEventsEvent(this);
                // The event is marked as forced before it is posted.
                event.setForced(true);
                eventBus.post(event);
            }
        } else if (action == searchAction || action == quickSearchAction) {
            // Both search actions open the window in SEARCH mode, but only after the project
            // properties check passes.
            ProjectStateHandler projectStateHandler = app.findBean(ProjectStateHandler.class);
            if (projectStateHandler == null || !projectStateHandler.checkProjectProperties(true))
                return;
            SearchWindow searchWindow = app.findBean(SearchWindow.class);
            if (searchWindow != null) {
                searchWindow.show(SearchWindow.Mode.SEARCH);
            }
        } else if (action == notifyAction || action == notifyAltAction) {
            // Both notify actions post the same event.
            if (eventBus != null)
                eventBus.post(new NotifyEvent(this));
        } else if (action == enableAction) {
            // The enable and disable actions both switch tabs through the panel, differing only in
            // the boolean flag passed.
            shortcuts.switchTab(app, true);
        } else if (action == disableAction) {
            shortcuts.switchTab(app, false);
        } else if (action == historyAction) {
            // The tools panel is passed even when the lookup found none.
            shortcuts.handleClose(app, tools);
        } else if (action == newItemAction) {
            ProjectStateHandler projectStateHandler = app.findBean(ProjectStateHandler.class);
            PageNavigator pageNavigator = app.findBean(PageNavigator.class);
            if (projectStateHandler == null || pageNavigator == null ||
                !projectStateHandler.checkProjectProperties(true)) {
                return;
            }
            // With no page open, a new item selection window is added; a page that handles the
            // new-item shortcut gets the call; any other page ignores the key.
            if (pageNavigator.getCurrentPage() == null) {
                SelectItemWindow selectItemWindow = new SelectItemWindow(app);
                app.addWindow(selectItemWindow);
            } else if (pageNavigator.getCurrentPage() instanceof NewItemShortcutHandler) {
                ((NewItemShortcutHandler) pageNavigator.getCurrentPage()).handleNewItemShortcut();
            }
        } else if (action == searchHistoryAction) {
            // Same checks as the new-item shortcut, but it opens the search window in HISTORY
            // mode.
            ProjectStateHandler projectStateHandler = app.findBean(ProjectStateHandler.class);
            PageNavigator pageNavigator = app.findBean(PageNavigator.class);
            if (projectStateHandler == null || pageNavigator == null ||
                !projectStateHandler.checkProjectProperties(true)) {
                return;
            }
            SearchWindow searchWindow = app.findBean(SearchWindow.class);
            if (searchWindow != null)
                searchWindow.show(SearchWindow.Mode.HISTORY);
        }
    }
}
