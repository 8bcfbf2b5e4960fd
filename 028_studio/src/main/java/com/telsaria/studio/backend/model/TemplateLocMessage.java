/*
 * A localized message that also holds a role and a mutable map of prompt values. The copy
 * constructor gives the new message its own map, so editing one copy's prompts does not change the
 * other's.
 */
package com.telsaria.studio.backend.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Additional fields for localized message of translate template
 */
public class TemplateLocMessage extends LocMessage {
    private Map<String, String> promptValues;
    private String role;

    public TemplateLocMessage(String key) {
        super(key);
        this.promptValues = new HashMap<>();
    }

    public TemplateLocMessage(TemplateLocMessage other) {
        super(other);
        this.promptValues = new HashMap<>(other.getPromptValues());
        this.role = other.getRole();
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
