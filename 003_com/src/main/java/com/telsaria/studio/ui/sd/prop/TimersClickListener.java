/*
 * Opens the screen timers editor on a button click, loaded with the screen's timers and the page's
 * code navigator. Its close listener keeps this listener so that inheritance can be recomputed on
 * the panel after editing.
 */
package com.telsaria.studio.ui.sd.prop;

import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenTimersEditor;
import com.vaadin.ui.Button;

class TimersClickListener implements Button.ClickListener{
    final ScreenPropertiesPanel panel;

    TimersClickListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        ScreenTimersEditor window = panel.app.getBean(ScreenTimersEditor.class);
        window.setScreen(panel.screen);
        window.setCodeNavigator(panel.page.getCodeNavigator());
        window.editTimers(panel.screen.getTimers());
        window.addCloseListener(new TimersCloseListener(this));
        panel.app.addWindow(window);
        window.focus();
    }
}
