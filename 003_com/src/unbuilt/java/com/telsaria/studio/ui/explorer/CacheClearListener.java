/*
 * Empties the cache of the editor's properties tab whenever the watched window closes, however it
 * was closed.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.vaadin.ui.Window;

class CacheClearListener implements Window.CloseListener {
    final EntityDesignPage editor;

    CacheClearListener(EntityDesignPage editor) {
        this.editor = editor;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        editor.propertiesTab.getCache().clear();
    }
}
