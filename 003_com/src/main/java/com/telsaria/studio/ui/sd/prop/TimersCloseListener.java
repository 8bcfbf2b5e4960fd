/*
 * When the timers editor closes, reaches the panel through the click listener that opened it and
 * recomputes inheritance with argument false.
 */
package com.telsaria.studio.ui.sd.prop;

import com.vaadin.ui.Window;

class TimersCloseListener implements Window.CloseListener {
    final TimersClickListener clickListener;

    TimersCloseListener(TimersClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void windowClose(Window.CloseEvent event) {
        clickListener.panel.processInheritance(false);
    }
}
