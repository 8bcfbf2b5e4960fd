/*
 * Carries a single string value, set once in the constructor and read back through getNewValue.
 */
package com.telsaria.studio.backend.events;

public class AppComponentDescriptorChangeEvent {
    private String newValue;

    public AppComponentDescriptorChangeEvent(String newValue) {
        this.newValue = newValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
