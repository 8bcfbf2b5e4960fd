/*
 * Full-size Vaadin panel that wraps a vertical layout, hosts one RefreshableComponent at a time
 * and registers the studio's keyboard shortcuts. The constructor installs the layout, then hands a
 * fixed set of ShortcutAction definitions, the panel itself and the App to a ShortcutHandler.
 * setContent2 swaps the hosted component into the layout, lets it take the spare space and
 * refreshes it. The close and tab-cycling helpers look up the PageNavigator and NavigatorLayout
 * beans from the App and act on the current page when one is open.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.AbstractPage;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortcutPanel extends Panel {

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Currently hosted component. It is null until the first setContent2 call, and that decides
     * whether the layout adds or replaces.
     */
    private RefreshableComponent content;

    public ShortcutPanel(App app) {
        // This local layout is separate from the content field. setContent2 casts getContent() to
        // AbstractOrderedLayout, so the panel's content must stay an ordered layout.
        final VerticalLayout content = new VerticalLayout();
        setSizeFull();

        setContent(content);
        content.setSizeFull();
        content.setMargin(false);

        registerShortcuts(app);
    }

    private void registerShortcuts(App app) {
        // Each action pairs a caption, a key code and a modifier array, and an empty array binds
        // the bare key.
        final ShortcutAction RESTART_APP_SERVER =
                new ShortcutAction("Restart application server", KeyCode.F9, new int[]{ModifierKey.CTRL, ModifierKey.SHIFT});
        final ShortcutAction HELP_TOGGLE =
                new ShortcutAction("Toggle help panel", KeyCode.F1, new int[]{});
        final ShortcutAction SEARCH =
                new ShortcutAction("Search", KeyCode.SLASH, new int[]{ModifierKey.ALT});

        // ALT + NUMPAD_DIVIDE
        final ShortcutAction SEARCH_NUMPAD =
                new ShortcutAction("Search", KeyCode.NUMPAD_DIVIDE, new int[]{ModifierKey.ALT});

        // Both slash and numpad divide are bound, so search and the left-panel toggle work from
        // either key.
        final ShortcutAction TOGGLE =
                new ShortcutAction("Toggle left panel", KeyCode.SLASH, new int[]{ModifierKey.CTRL, ModifierKey.SHIFT});
        final ShortcutAction TOGGLE_NUMPAD =
                new ShortcutAction("Toggle left panel", KeyCode.NUMPAD_DIVIDE, new int[]{ModifierKey.CTRL, ModifierKey.SHIFT});

        final ShortcutAction PREV_TAB =
                new ShortcutAction("Prev tab", KeyCode.PAGE_UP, new int[]{ModifierKey.CTRL, ModifierKey.SHIFT});
        final ShortcutAction NEXT_TAB =
                new ShortcutAction("Next tab", KeyCode.PAGE_DOWN, new int[]{ModifierKey.CTRL, ModifierKey.SHIFT});
        final ShortcutAction CLOSE =
                new ShortcutAction("Close project or page", KeyCode.ESCAPE, new int[]{});

        final ShortcutAction QUICK_NEW =
                new ShortcutAction("New", KeyCode.BACKSLASH, new int[]{ModifierKey.CTRL});
        final ShortcutAction QUICK_HISTORY =
                new ShortcutAction("History", KeyCode.H, new int[]{ModifierKey.CTRL, ModifierKey.SHIFT});

        // One handler receives every action together with the panel and the App, so it dispatches
        // all of these shortcuts.
        addActionHandler(new ShortcutHandler(
                this, RESTART_APP_SERVER, SEARCH, SEARCH_NUMPAD, TOGGLE,
                TOGGLE_NUMPAD, PREV_TAB, NEXT_TAB, CLOSE, HELP_TOGGLE,
                QUICK_NEW, QUICK_HISTORY, app));
    }

    /**
     * An open page takes precedence and is closed with closePage(true) only if it is an
     * AbstractPage; otherwise nothing happens. With no page open, the tools panel, when given,
     * asks to close the project.
     */
    private void handleClose(App app, @Nullable ToolsPanel toolsPanel) {
        PageNavigator pageNavigator = app.getBean(PageNavigator.class);
        if ((pageNavigator != null) && (pageNavigator.getCurrentPage() != null)) {
            if (pageNavigator.getCurrentPage() instanceof AbstractPage) {
                ((AbstractPage) pageNavigator.getCurrentPage()).closePage(true);
            }
        } else if (toolsPanel != null) {
            toolsPanel.confirmCloseProject();
        }

    }

    private void switchTab(App app, boolean next) {
        PageNavigator pageNavigator = app.getBean(PageNavigator.class);
        if (pageNavigator == null) {
            return;
        }

        // With no page open, tab cycling is left to the NavigatorLayout bean.
        if (pageNavigator.getCurrentPage() == null) {
            NavigatorLayout view = app.getBean(NavigatorLayout.class);
            if (view != null) {
                view.selectNextTab(next);
            }
        } else if (pageNavigator.getCurrentPage() instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) pageNavigator.getCurrentPage();
            TabSheet tabSheet = page.getTabSheet();
            if (tabSheet == null) return;
            int count = tabSheet.getComponentCount();
            // Fewer than two tabs leaves nothing to switch to.
            if (count < 2) return;
            Component component = tabSheet.getSelectedTab();
            int tabPosition = tabSheet.getTabPosition(tabSheet.getTab(component));
            // The position wraps around. With 3 tabs, next from position 2 goes to 0, and previous
            // from 0 goes to 2.
            if (next && tabPosition != (count - 1)) tabPosition++;
            else if (next)
                tabPosition = 0;
            else if (tabPosition != 0) tabPosition--;
            else tabPosition = count - 1;
            TabSheet.Tab tab = tabSheet.getTab(tabPosition);
            if (tab == null) return;
            Component tabComponent = tab.getComponent();
            // Focus moves to the new tab's component if it is Focusable, otherwise to this panel,
            // before the tab is selected.
            if (tabComponent instanceof Focusable)
                ((Focusable) tabComponent).focus();
            else
                focus();
            tabSheet.setSelectedTab(tabComponent);
        }
    }

    public void setContent2(RefreshableComponent content) {
        // Replacing keeps the old component's slot in the layout, while the first call appends
        // instead.
        if (this.content != null) {
            ((AbstractOrderedLayout) getContent()).replaceComponent(this.content, content);
        } else {
            ((AbstractOrderedLayout) getContent()).addComponent(content);
        }

        ((AbstractOrderedLayout) getContent()).setExpandRatio(content, 1);

        this.content = content;

        // The refresh runs only after the component is placed in the layout and stored in the
        // field.
        this.content.refresh();
    }
}
