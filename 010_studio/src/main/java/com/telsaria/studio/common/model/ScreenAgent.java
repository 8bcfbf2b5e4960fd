/*
 * Lists the screen agents, each carrying a string value equal to its constant name; toString
 * prints that value and fromId maps a string back to its constant.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum  ScreenAgent {

    PHONE("PHONE"),
    DESKTOP("DESKTOP"),
    TABLET("TABLET");

    private String value;

    ScreenAgent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Matches by exact, case-sensitive equality of the value, so an unknown id, a lower-case one
     * or null gives null.
     */
    @Nullable
    public static ScreenAgent fromId(String id) {
        for (ScreenAgent agent : ScreenAgent.values()) {
            if (agent.getValue().equals(id))
                return agent;
        }
        return null;
    }
}
