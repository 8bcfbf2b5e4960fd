package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenActionsEditor;
import com.vaadin.ui.Button;

public class ActionsEditorButtonListener implements Button.ClickListener {
    final ScreenPropertiesPanel owner;

    public ActionsEditorButtonListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Each click gets a new editor for the current screen. The "openType" column is disabled,
        // and closing the editor recomputes inheritance.
        ScreenActionsEditor actionsEditor = owner.app.getBean(ScreenActionsEditor.class);
        actionsEditor.setScreen(owner.screen);
        actionsEditor.setCodeNavigator(owner.page.getCodeNavigator());
        actionsEditor.setDisabledColumns(new String[]{"openType"});
        actionsEditor.editActions();
        actionsEditor.addCloseListener(new ActionsEditorCloseListener(this));
        owner.app.addWindow(actionsEditor);
        actionsEditor.focus();
    }
}
