/*
 * Carries the source of a help-panel toggle. It also has an openContextHelp flag that defaults to
 * false and can only be turned on through its setter.
 */
package com.telsaria.studio.common.events;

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
