/*
 * Opens the screen actions editor when the button is clicked. The editor gets the panel's screen
 * and the page's code navigator. Its close listener keeps this listener so that it can reach the
 * panel after the window closes.
 */
package com.telsaria.studio.ui.sd.prop;

import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenActionsEditor;
import com.vaadin.ui.Button;

class ActionsEditorClickListener implements Button.ClickListener {
    final ScreenPropertiesPanel panel;

    ActionsEditorClickListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        ScreenActionsEditor window = panel.app.getBean(ScreenActionsEditor.class);
        window.setScreen(panel.screen);
        window.setCodeNavigator(panel.page.getCodeNavigator());
        // Hides the openType column, so actions cannot set how the screen opens.
        window.setDisabledColumns(new String[]{"openType"});
        window.editActions();
        // Closing the editor recomputes inheritance with processInheritance(false).
        window.addCloseListener(new ActionsEditorCloseListener(this));
        panel.app.addWindow(window);
        window.focus();
    }
}
