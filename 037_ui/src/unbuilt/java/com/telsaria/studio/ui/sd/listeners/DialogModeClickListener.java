/*
 * On button click, opens a dialog-mode editor window for the panel's screen and focuses it.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.telsaria.studio.ui.sd.layout.model.prop.edit.DialogModeEditor;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.io.Serializable;

class DialogModeClickListener implements Button.ClickListener {
    final ScreenPanel panel;

    DialogModeClickListener(ScreenPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        DialogModeEditor editor = panel.window.createWindow(DialogModeEditor.class);
        editor.setScreen(panel.screen);
        // When the editor closes, setUpdating(panel, false) is called; the intersection cast makes
        // the lambda Serializable, as Vaadin may serialize components and their listeners with the
        // session.
        editor.addCloseListener(((Window.CloseListener & Serializable) window ->
                ScreenPanel.setUpdating(panel, false)));
        panel.window.addWindow(editor);
        editor.focus();
    }
}
