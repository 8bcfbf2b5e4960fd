package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenActionsEditor;
import com.vaadin.ui.Button;

class ActionsEditorButtonListener implements Button.ClickListener {
    final ScreenPropertiesPanel owner;

    ActionsEditorButtonListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Each click gets a new editor for the current screen. The "openType" column is disabled,
        // and closing the editor rebuilds the screen XML.
        ScreenActionsEditor actionsEditor = owner.app.getRequiredBean(ScreenActionsEditor.class);
        actionsEditor.setScreen(owner.screen);
        actionsEditor.setCodeNavigator(owner.page.createControllerNavigator());
        actionsEditor.setDisabledColumns(new String[]{"openType"});
        actionsEditor.editActions();
        actionsEditor.addCloseListener(new ActionsEditorCloseListener(this));
        owner.app.addWindow(actionsEditor);
        actionsEditor.focus();
    }
}
