/*
 * A LocMessage carrying a role and a map of prompt values; the copy constructor puts the source's
 * prompt values into a new HashMap, so later edits to one map do not reach the other.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class TemplateLocMessage extends LocMessage {
    private Map<String, String> promptValues = new HashMap<>();
    private String role;

    public TemplateLocMessage(String key) {
        super(key);
    }

    public TemplateLocMessage(TemplateLocMessage locMessage) {
        super(locMessage);
        this.promptValues = new HashMap<>(locMessage.getPromptValues());
        this.role = locMessage.getRole();
    }

    public Map<String, String> getPromptValues() {
        return promptValues;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
