/*
 * Event object sent with a source; openContextHelp starts false and is set only through
 * setOpenContextHelp, so a sender wanting it true calls the setter before handing the event on.
 */
package com.telsaria.studio.backend.events;

public class HelpPanelToggleEvent {

    private Object source;
    private boolean openContextHelp;

    public HelpPanelToggleEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isOpenContextHelp() {
        return openContextHelp;
    }

    public void setOpenContextHelp(boolean openContextHelp) {
        this.openContextHelp = openContextHelp;
    }
}
