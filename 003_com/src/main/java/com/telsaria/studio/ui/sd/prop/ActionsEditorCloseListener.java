/*
 * When the actions editor closes, reaches the properties panel through the click listener that
 * opened it and recomputes inheritance with argument false.
 */
package com.telsaria.studio.ui.sd.prop;

import com.vaadin.ui.Window;

class ActionsEditorCloseListener implements Window.CloseListener{
    final ActionsEditorClickListener clickListener;

    ActionsEditorCloseListener(ActionsEditorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        clickListener.panel.processInheritance(false);
    }
}
