/*
 * Extends LocalizedValue with a map of prompt values and a role.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class PromptTemplate extends LocalizedValue {

    /**
     * There is no setter, so callers change entries through the live map returned by
     * getPromptValues.
     */
    private Map<String, String> promptValues = new HashMap<>();
    private String role;

    public PromptTemplate(String promptTemplate) {
        super(promptTemplate);
    }

    public PromptTemplate(PromptTemplate other) {
        super(other);
        // Copies the map into a new HashMap, so later edits to one template's map do not reach the
        // other.
        promptValues = new HashMap<>(other.getPromptValues());
        role = other.getRole();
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
