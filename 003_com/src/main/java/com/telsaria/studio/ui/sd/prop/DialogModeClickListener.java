/*
 * Opens the dialog mode editor for the panel's screen on a button click. When that window closes,
 * recomputes the panel's inheritance with argument false.
 */
package com.telsaria.studio.ui.sd.prop;

import com.telsaria.studio.ui.sd.layout.model.prop.edit.DialogModeEditor;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.io.Serializable;

class DialogModeClickListener implements Button.ClickListener {
    final ScreenPropertiesPanel panel;

    DialogModeClickListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        DialogModeEditor modeEditor = panel.app.getBean(DialogModeEditor.class);
        modeEditor.setScreen(panel.screen);
        // The intersection cast makes the lambda implement Serializable as well as CloseListener.
        modeEditor.addCloseListener((Window.CloseListener & Serializable) closeEvent -> panel.processInheritance(false));
        panel.app.addWindow(modeEditor);
        modeEditor.focus();
    }
}
