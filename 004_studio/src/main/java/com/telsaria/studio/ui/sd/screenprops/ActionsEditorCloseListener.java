package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.vaadin.ui.Window;

class ActionsEditorCloseListener implements Window.CloseListener {
    final ActionsEditorButtonListener buttonListener;

    ActionsEditorCloseListener(ActionsEditorButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    /**
     * Recomputes inheritance once the actions editor closes, so edited actions show up.
     */
    @Override
    public void windowClose(Window.CloseEvent e) {
        buttonListener.owner.processInheritance(false);
    }
}
