/*
 * Carries a source, a setting name and a boolean ask flag. All three are set in the constructor
 * and exposed only through getters.
 */
package com.telsaria.studio.common.events;

public class AskBeforeClosingEvent {

    private Object source;
    private String settingName;
    private boolean ask;

    public AskBeforeClosingEvent(Object source, String settingName, boolean ask) {
        this.source = source;
        this.settingName = settingName;
        this.ask = ask;
    }

    public Object getSource() {
        return source;
    }

    public String getSettingName() {
        return settingName;
    }

    public boolean isAsk() {
        return ask;
    }
}
