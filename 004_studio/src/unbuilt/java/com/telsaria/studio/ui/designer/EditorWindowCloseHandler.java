/*
 * When an entity settings window closes, reopens its entity in the navigator's editor, but only if
 * the window reports that it was saved.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.vaadin.ui.Window;

class EditorWindowCloseHandler implements Window.CloseListener {

    final EntitiesNavigatorContent designer;

    EditorWindowCloseHandler(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        // The cast requires that this listener is registered only on entity settings windows; any
        // other window type throws ClassCastException here.
        EntitySettingsWindow w = (EntitySettingsWindow) e.getWindow();
        if (w.isSaved()) {
            designer.openEntityEditor(w.getEntity(), true);
        }
    }
}
