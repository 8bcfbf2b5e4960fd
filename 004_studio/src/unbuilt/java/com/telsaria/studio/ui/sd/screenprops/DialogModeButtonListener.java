package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DialogModeEditor;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.io.Serializable;

class DialogModeButtonListener implements Button.ClickListener {
    final ScreenPropertiesPanel owner;

    DialogModeButtonListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        DialogModeEditor dialog = owner.app.getRequiredBean(DialogModeEditor.class);
        dialog.setScreen(owner.screen);
        // The intersection cast makes the lambda serializable along with the session. Closing the
        // dialog rebuilds the screen XML.
        dialog.addCloseListener((Window.CloseListener & Serializable) e ->
                ScreenPropertiesPanel.refreshScreenXml(owner, false)
        );
        owner.app.addWindow(dialog);
        dialog.focus();
    }
}
