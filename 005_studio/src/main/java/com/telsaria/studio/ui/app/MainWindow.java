/*
 * Hosts one MainView at a time in a full-size vertical layout and binds the studio's global
 * keyboard shortcuts. setView swaps the view in place and then calls its open method. On each
 * shortcut press the handler looks up the beans it needs from App through getBeanOrNull, so an
 * absent bean makes that shortcut do nothing. The search, new-item and history shortcuts also
 * return early unless ProjectState passes checkGradleProjectPropertiesLoaded. The tab shortcuts
 * cycle through the open page's tabs, or hand the move to Navigator when no page is open.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.HelpPanelToggleEvent;
import com.telsaria.studio.common.events.ToolsPanelToggleEvent;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.Page;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainWindow extends Panel {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The view now in the layout, replaced by setView; null until the first call.
     */
    private MainView currentView;

    public MainWindow(App app) {
        VerticalLayout content = new VerticalLayout();

        setSizeFull();
        setContent(content);
        content.setSizeFull();
        content.setMargin(false);

        initShortcutActions(app);
    }

    /**
     * Registers one handler that lists all the shortcuts and dispatches a press by comparing the
     * action instance against each local action.
     */
    private void initShortcutActions(App app) {
        final Action restartAction = new ShortcutAction("Restart application server",
                ShortcutAction.KeyCode.F9, new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT});

        final Action showContextHelpAction = new ShortcutAction("Toggle help panel",
                ShortcutAction.KeyCode.F1, new int[0]);

        // 191 is the slash key, 111 the numpad divide key
        final Action searchAction = new ShortcutAction("Search",
                191, new int[]{ShortcutAction.ModifierKey.ALT});

        // The same search bound to the numpad divide key, so either slash key works; the tools
        // toggle pair below repeats this with Ctrl+Shift.
        final Action searchDivideAction = new ShortcutAction("Search",
                111, new int[]{ShortcutAction.ModifierKey.ALT});

        final Action toggleToolsAction = new ShortcutAction("Toggle left panel",
                191, new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT});

        final Action toggleToolsDivideAction = new ShortcutAction("Toggle left panel",
                111, new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT});

        final Action leftTabAction = new ShortcutAction("Prev tab", ShortcutAction.KeyCode.PAGE_UP,
                new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT});

        final Action rightTabAction = new ShortcutAction("Next tab", ShortcutAction.KeyCode.PAGE_DOWN,
                new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT});

        // Escape closes the open page, or the project when no page is open; see
        // closeProjectOrPage.
        final Action closeProjectOrPageAction = new ShortcutAction("Close project or page", ShortcutAction.KeyCode.ESCAPE, new int[0]);

        // 220 is the backslash key
        final Action newItemAction = new ShortcutAction("New", 220, new int[]{ShortcutAction.ModifierKey.CTRL});

        final Action pageHistoryAction = new ShortcutAction("History", ShortcutAction.KeyCode.H, new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT});

        addActionHandler(new Action.Handler() {
            public Action[] getActions(Object target, Object sender) {
                // Returns the same instances on every call, and the identity checks in
                // handleAction rely on that.
                return new Action[]{restartAction, searchAction, searchDivideAction, toggleToolsAction, toggleToolsDivideAction,
                        leftTabAction, rightTabAction, closeProjectOrPageAction, showContextHelpAction, newItemAction, pageHistoryAction};
            }

            public void handleAction(Action action, Object sender, Object target) {
                // Beans are fetched on each press rather than kept, so a press uses whatever beans
                // exist at that moment and skips those that are null.
                ToolsPanel toolsPanel = app.getBeanOrNull(ToolsPanel.class);
                EventEngine eventEngine = app.getBeanOrNull(EventEngine.class);
                if (action == restartAction) {
                    if (toolsPanel != null) {
                        log.debug("Restart shortcut pressed");
                        toolsPanel.restart();
                    }
                } else if (action == showContextHelpAction) {
                    if (eventEngine != null) {
                        // Inside the anonymous handler, this refers to the handler object, so the
                        // handler rather than the window is the event source here and in the tools
                        // toggle event.
                        HelpPanelToggleEvent helpPanelToggleEvent = new HelpPanelToggleEvent(this);
                        helpPanelToggleEvent.setOpenContextHelp(true);
                        eventEngine.post(helpPanelToggleEvent);
                    }
                } else if (action == searchAction || action == searchDivideAction) {
                    ProjectState projectState = app.getBeanOrNull(ProjectState.class);
                    // Returns early, without opening search, when there is no ProjectState or its
                    // check fails.
                    if (projectState == null || !projectState.checkGradleProjectPropertiesLoaded(true))
                        return;

                    SearchWindow searchWindow = app.getBeanOrNull(SearchWindow.class);
                    if (searchWindow != null) {
                        searchWindow.showPopup(SearchWindow.Mode.SEARCH);
                    }
                } else if (action == toggleToolsAction || action == toggleToolsDivideAction) {
                    if (eventEngine != null)
                        eventEngine.post(new ToolsPanelToggleEvent(this));
                } else if (action == rightTabAction) {
                    toggleTab(app, true);
                } else if (action == leftTabAction) {
                    toggleTab(app, false);
                } else if (action == closeProjectOrPageAction) {
                    closeProjectOrPage(app, toolsPanel);
                } else if (action == newItemAction) {
                    ProjectState projectState = app.getBeanOrNull(ProjectState.class);
                    PageContainer pageContainer = app.getBeanOrNull(PageContainer.class);
                    if (projectState == null || pageContainer == null || !projectState.checkGradleProjectPropertiesLoaded(true))
                        return;

                    // With no open page, the new item dialog opens; a page implementing
                    // NewItemShortcutHandler handles the shortcut itself; any other page ignores
                    // it.
                    if (pageContainer.getPage() == null) {
                        app.addWindow(new NewItemWindow(app));
                    } else if (pageContainer.getPage() instanceof NewItemShortcutHandler) {
                        ((NewItemShortcutHandler) pageContainer.getPage()).handleNewItemShortcut();
                    }
                } else if (action == pageHistoryAction) {
                    ProjectState projectState = app.getBeanOrNull(ProjectState.class);
                    PageContainer pageContainer = app.getBeanOrNull(PageContainer.class);
                    if (projectState == null || pageContainer == null || !projectState.checkGradleProjectPropertiesLoaded(true))
                        return;

                    SearchWindow searchWindow = app.getBeanOrNull(SearchWindow.class);
                    if (searchWindow != null) {
                        searchWindow.showPopup(SearchWindow.Mode.HISTORY);
                    }
                }
            }
        });
    }

    /**
     * Closes only AbstractPage pages, with closePage(true). An open page of another type makes
     * Escape do nothing, and the project is closed only when no page is open.
     */
    private void closeProjectOrPage(App app, @Nullable ToolsPanel toolsPanel) {
        PageContainer pageContainer = app.getBeanOrNull(PageContainer.class);
        if (pageContainer != null && pageContainer.getPage() != null) {
            Page currPage = pageContainer.getPage();
            if (currPage instanceof AbstractPage) {
                ((AbstractPage) pageContainer.getPage()).closePage(true);
            }
        } else {
            if (toolsPanel != null) {
                toolsPanel.closeProject();
            }
        }
    }

    /**
     * Moves the selection one tab right or left, wrapping at the ends. With no open page the move
     * goes to Navigator.changeTab. A page that is not an AbstractPage, a missing tab sheet, or
     * fewer than two tabs leave everything unchanged.
     */
    private void toggleTab(App app, boolean right) {
        PageContainer pageContainer = app.getBeanOrNull(PageContainer.class);

        if (pageContainer == null) {
            return;
        }

        if (pageContainer.getPage() == null) {
            Navigator navigator = app.getBeanOrNull(Navigator.class);
            if (navigator != null)
                navigator.changeTab(right);
        } else if (pageContainer.getPage() instanceof AbstractPage) {
            AbstractPage abstractPage = (AbstractPage) pageContainer.getPage();
            TabSheet tabSheet = abstractPage.getTabSheet();
            if (tabSheet == null) return;

            int componentCount = tabSheet.getComponentCount();
            if (componentCount < 2) {
                return;
            }

            Component selectedComponent = tabSheet.getSelectedTab();
            // Position of the selected tab, from 0 to componentCount - 1.
            int selectedTabPosition = tabSheet.getTabPosition(tabSheet.getTab(selectedComponent));

            int nextPosition;
            // Wraps at both ends: with 3 tabs, right from position 2 gives 0 and left from
            // position 0 gives 2; otherwise the position moves by one.
            if (right && selectedTabPosition != componentCount - 1) {
                nextPosition = selectedTabPosition + 1;
            } else if (right) {
                nextPosition = 0;
            } else if (selectedTabPosition != 0) {
                nextPosition = selectedTabPosition - 1;
            } else {
                nextPosition = componentCount - 1;
            }

            TabSheet.Tab nextTab = tabSheet.getTab(nextPosition);
            if (nextTab == null) return;

            Component nextComponent = nextTab.getComponent();
            // Focus goes to the new tab's component when it can take focus, otherwise to this
            // panel, and this happens before the tab is selected.
            if (nextComponent instanceof Focusable) {
                ((Focusable) nextComponent).focus();
            } else {
                focus();
            }
            tabSheet.setSelectedTab(nextComponent);
        }
    }

    /**
     * The first call adds the view, and later calls replace the previous one in the same slot. The
     * cast holds because the constructor set a VerticalLayout as the content. open runs only after
     * the view is attached and expanded.
     */
    public void setView(MainView view) {
        if (currentView != null) {
            ((AbstractOrderedLayout) getContent()).replaceComponent(currentView, view);
        } else {
            ((AbstractOrderedLayout) getContent()).addComponent(view);
        }
        ((AbstractOrderedLayout) getContent()).setExpandRatio(view, 1);
        currentView = view;
        currentView.open();
    }
}
