package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.vaadin.ui.Window;

/**
 * When the mapping dialog closes, clears the list returned by getNewAttrs, so the next apply
 * does not offer the same attributes again.
 */
public class WindowCloseHandler implements Window.CloseListener {
    final EntityDesignPage page;

    public WindowCloseHandler(EntityDesignPage page) {
        this.page = page;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        page.propertiesPanel.getNewAttrs().clear();
    }
}
