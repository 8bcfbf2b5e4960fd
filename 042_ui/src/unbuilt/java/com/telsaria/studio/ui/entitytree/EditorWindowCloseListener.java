/*
 * When an editor window closes, asks the grid builder to close the editor for the edited object,
 * but only if the window reports changes. An unchanged window triggers nothing.
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.ui.entitytree.window.EditorWindow;
import com.vaadin.ui.Window;

class EditorWindowCloseListener implements Window.CloseListener {
    final GridBuilder owner;

    EditorWindowCloseListener(GridBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        EditorWindow window = (EditorWindow) e.getWindow();
        if (window.isChanged()) {
            Object editedObject = window.getEditedObject();
            owner.closeEditor(editedObject, true);
        }
    }
}
