/*
 * Opens the dialog mode editor for the properties panel's current screen when its button is
 * clicked. The editor comes from the app as a bean, is bound to the screen, gets a close listener,
 * and is then shown as a window and focused.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DialogModeEditor;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.io.Serializable;

public class DialogModeButtonListener implements Button.ClickListener {
    final ScreenPropertiesPanel owner;

    public DialogModeButtonListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        DialogModeEditor dialog = owner.app.getBean(DialogModeEditor.class);
        dialog.setScreen(owner.screen);
        // The intersection cast makes the lambda serializable along with the session. Closing the
        // dialog recomputes inheritance.
        dialog.addCloseListener((Window.CloseListener & Serializable) e ->
                owner.processInheritance(false)
        );
        // The close listener is attached before the window is added, so closing the window at any
        // point recomputes inheritance.
        owner.app.addWindow(dialog);
        dialog.focus();
    }
}
