/*
 * Carries a new string value, set once in the constructor and only read afterwards.
 */
package com.telsaria.studio.common.events;

public class AppComponentDescriptorChangeEvent {

    private String newValue;

    public AppComponentDescriptorChangeEvent(String newValue) {
        this.newValue = newValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
