/*
 * Main work-area panel that holds one activatable content view in a full-size vertical layout and
 * owns the application's keyboard shortcuts. The constructor registers a ShortcutHandler, which
 * calls back into cycleTabs and closeAppOnNoScreen. setContentView swaps the displayed view and
 * then activates it.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.TabbedPage;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkAreaPanel extends Panel {
    /**
     * Package-private so ShortcutHandler can log through it.
     */
    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The view currently shown; it stays null until the first setContentView call.
     */
    private ActivatableComponent contentView;

    public WorkAreaPanel(App app) {
        VerticalLayout content = new VerticalLayout();
        setContent(content);
        setSizeFull();
        content.setSizeFull();
        content.setMargin(false);

        registerShortcuts(app);
    }

    private void registerShortcuts(App app) {
        // key code 191 is the slash key, 111 is the divide key of the numeric keypad
        Action restartAction = new ShortcutAction("Restart application server", ShortcutAction.KeyCode.F9, new int[]{ ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT });
        // Slash and keypad divide come in pairs that differ only by modifiers: Alt+Shift toggles
        // help, Alt alone opens search, and Ctrl+Shift goes full screen; restart is Ctrl+Shift+F9.
        Action toggleHelpAction = new ShortcutAction("Toggle help panel", 191, new int[]{ ShortcutAction.ModifierKey.ALT, ShortcutAction.ModifierKey.SHIFT });
        Action toggleHelpAltAction = new ShortcutAction("Toggle help panel", 111, new int[]{ ShortcutAction.ModifierKey.ALT, ShortcutAction.ModifierKey.SHIFT });
        Action searchAction = new ShortcutAction("Search", 191, new int[]{ ShortcutAction.ModifierKey.ALT });
        Action searchAltAction = new ShortcutAction("Search", 111, new int[]{ ShortcutAction.ModifierKey.ALT } );
        Action fullScreenAction = new ShortcutAction("Full Screen", 191, new int[]{ ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT });
        Action fullScreenAltAction = new ShortcutAction("Full Screen", 111, new int[]{ ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT } );
        // Ctrl+Shift with PageUp or PageDown cycles tabs, and Escape with no modifiers closes the
        // project.
        Action prevTabAction = new ShortcutAction("Prev tab", ShortcutAction.KeyCode.PAGE_UP, new int[]{ ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT } );
        Action nextTabAction = new ShortcutAction("Next tab", ShortcutAction.KeyCode.PAGE_DOWN, new int[]{ ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT } );
        Action closeProjectAction = new ShortcutAction("Close project", ShortcutAction.KeyCode.ESCAPE, new int[] {});

        addActionHandler(new ShortcutHandler(this, restartAction, toggleHelpAction, toggleHelpAltAction, searchAction, searchAltAction,
                fullScreenAction, fullScreenAltAction, prevTabAction, nextTabAction, closeProjectAction, app));
    }

    /**
     * Closes the project only when a navigator exists and no page is open, so Escape inside an
     * open page does nothing here.
     */
    void closeAppOnNoScreen(App app, ToolsPanel toolsPanel) {
        PageNavigator navigator = app.findBean(PageNavigator.class);
        if ((navigator == null) || (navigator.getCurrentPage() != null)) {
            return;
        }
        toolsPanel.closeProject();
    }

    void cycleTabs(App app, boolean forward) {
        PageNavigator navigator = app.findBean(PageNavigator.class);
        // Cycling applies only when the current page is a TabbedPage.
        if ((navigator == null) || (navigator.getCurrentPage() == null)
                || (!(navigator.getCurrentPage() instanceof TabbedPage)))
            return;
        TabbedPage page = (TabbedPage) navigator.getCurrentPage();
        TabSheet tabSheet = page.getTabSheet();
        if (tabSheet == null)
            return;
        int maxIndex = tabSheet.getComponentCount();
        // With fewer than two tabs there is nothing to switch to.
        if (maxIndex < 2)
            return;
        TabSheet.Tab selectedTab = tabSheet.getTab(tabSheet.getSelectedTab());
        int selectedIndex = tabSheet.getTabPosition(selectedTab);
        int newIndex;

        // Wraps at both ends: with 4 tabs, forward from index 3 gives 0 and backward from 0 gives
        // 3; in all other cases the index moves by one.
        if (forward && selectedIndex != (maxIndex - 1))
            newIndex = selectedIndex + 1;
        else if (forward)
            newIndex = 0;
        else if (selectedIndex != 0)
            newIndex = selectedIndex - 1;
        else
            newIndex = maxIndex - 1;

        TabSheet.Tab newTab = tabSheet.getTab(newIndex);
        if (newTab == null)
            return;
        // Focus moves to the new tab's component when it is focusable, otherwise to this panel,
        // and only then is the tab selected.
        Component newComponent = newTab.getComponent();
        if (newComponent instanceof Component.Focusable)
            ((Component.Focusable) newComponent).focus();
        else
            this.focus();
        tabSheet.setSelectedTab(newComponent);
    }

    /**
     * The first call adds the view; later calls replace the old view in place, keeping its
     * position. The cast holds because the constructor set a VerticalLayout as content.
     */
    public void setContentView(ActivatableComponent contentView) {
        if (this.contentView != null) {
            ((AbstractOrderedLayout) getContent()).replaceComponent(this.contentView, contentView);
        } else {
            ((AbstractOrderedLayout) getContent()).addComponent(contentView);
        }
        ((AbstractOrderedLayout) getContent()).setExpandRatio(contentView, 1.0F);
        // activate runs only after the new view is in the layout, has its expand ratio, and is
        // stored in the field.
        this.contentView = contentView;
        this.contentView.activate();
    }
}
