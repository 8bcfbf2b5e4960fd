/*
 * Hosts the workspace's single active view in a full-size vertical layout and registers the
 * workspace shortcuts through a ShortcutHandler. The handler calls back into switchTab and
 * handleClose, which act on whatever page the App's ActiveTabHolder reports as active. setView
 * swaps the displayed view in place and then activates it.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.TabbedPage;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Component.Focusable;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.Tab;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspacePanel extends Panel {

    /**
     * Package-visible so the ShortcutHandler can log through it.
     */
    Logger logger = LoggerFactory.getLogger(getClass());
    private ViewComponent currentView;

    public WorkspacePanel(App app) {
        VerticalLayout layout = new VerticalLayout();
        setSizeFull();
        setContent(layout);
        layout.setSizeFull();
        layout.setMargin(false);

        registerShortcuts(app);
    }

    private void registerShortcuts(App app) {
        ShortcutAction restartShortcut = new ShortcutAction("Restart application server", KeyCode.F9, new int[] { ModifierKey.CTRL, ModifierKey.SHIFT });
        ShortcutAction helpShortcut = new ShortcutAction("Toggle help panel", KeyCode.F1, new int[0]);

        // 191 is the '/' key, 111 the numpad '/' key
        ShortcutAction searchShortcut = new ShortcutAction("Search", 191, new int[] { ModifierKey.ALT });
        // Each search and tools shortcut has a main-keyboard and a numpad variant, and the handler
        // treats both the same.
        ShortcutAction searchShortcutNum = new ShortcutAction("Search", 111, new int[] { ModifierKey.ALT });

        ShortcutAction toolKitShortcut = new ShortcutAction("Toggle tools panel", 191, new int[] { ModifierKey.CTRL, ModifierKey.SHIFT });
        ShortcutAction toolKitShortcutNum = new ShortcutAction("Toggle tools panel", 111, new int[] { ModifierKey.CTRL, ModifierKey.SHIFT });

        ShortcutAction switchPrevTabShortcut = new ShortcutAction("Prev tab", KeyCode.PAGE_UP, new int[] { ModifierKey.CTRL, ModifierKey.SHIFT });
        ShortcutAction switchNextTabShortcut = new ShortcutAction("Next tab", KeyCode.PAGE_DOWN, new int[] { ModifierKey.CTRL, ModifierKey.SHIFT });

        // Escape with no modifier; the handler decides whether it closes a page or stops the
        // server.
        ShortcutAction closeShortcut = new ShortcutAction("Close project or page", KeyCode.ESCAPE, new int[0]);

        addActionHandler(new ShortcutHandler(this, restartShortcut, searchShortcut, searchShortcutNum, toolKitShortcut, toolKitShortcutNum, switchPrevTabShortcut, switchNextTabShortcut, closeShortcut, helpShortcut, app));
    }

    /**
     * With no holder or no active page, the server is stopped. An active page that is not a
     * TabbedPage is left as it is.
     */
    void handleClose(App app, ServerController server) {
        ActiveTabHolder activeTabHolder = app.getComponent(ActiveTabHolder.class);
        if (activeTabHolder == null || activeTabHolder.getActive() == null) {
            server.stop();
            return;
        }

        if (activeTabHolder.getActive() instanceof TabbedPage) {
            ((TabbedPage) activeTabHolder.getActive()).requestClose(true);
        }
    }

    void switchTab(App app, boolean next) {
        ActiveTabHolder activeTabHolder = app.getComponent(ActiveTabHolder.class);
        if (activeTabHolder == null || activeTabHolder.getActive() == null) {
            return;
        }

        if (activeTabHolder.getActive() instanceof TabbedPage) {
            TabSheet tabSheet = ((TabbedPage) activeTabHolder.getActive()).getTabSheet();
            if (tabSheet == null)
                return;

            // The tab sheet's component count is used as the number of tabs; with fewer than two
            // there is nothing to switch to.
            int tabsCnt = tabSheet.getComponentCount();

            if (tabsCnt < 2)
                return;

            int pos = tabSheet.getTabPosition(tabSheet.getTab(tabSheet.getSelectedTab()));

            // Wraps around at both ends. With 3 tabs, next from position 2 goes to 0 and previous
            // from 0 goes to 2; otherwise the position moves by one.
            int newPos;
            if (next && pos != tabsCnt - 1)
                newPos = pos + 1;
            else if (next)
                newPos = 0;
            else if (pos != 0)
                newPos = pos - 1;
            else
                newPos = tabsCnt - 1;

            Tab tab = tabSheet.getTab(newPos);
            if (tab == null)
                return;

            Component tabContent = tab.getComponent();
            // Focus moves before the selection changes: to the new tab's content if it can take
            // focus, otherwise to the panel itself.
            if (tabContent instanceof Focusable) {
                ((Focusable) tabContent).focus();
            } else {
                focus();
            }
            tabSheet.setSelectedTab(tabContent);
        }
    }

    public void setView(ViewComponent view) {
        // Replacing keeps the new view in the old one's place instead of adding a second view.
        // Expand ratio 1 then lets it fill the layout's free height.
        if (currentView != null) {
            ((AbstractOrderedLayout) getContent()).replaceComponent(currentView, view);
        } else {
            ((AbstractOrderedLayout) getContent()).addComponent(view);
        }

        ((AbstractOrderedLayout) getContent()).setExpandRatio(view, 1);
        currentView = view;
        // activate is called only after the view is in the layout and recorded as current.
        currentView.activate();
    }
}
