/*
 * Extends LocalizedMessage with a map of prompt values and a role string. A copy constructor
 * duplicates both.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class PromptedParameter extends LocalizedMessage {

    private Map<String, String> promptValues = new HashMap<>();
    private String role;

    public PromptedParameter(String id) {
        super(id);
    }

    public PromptedParameter(PromptedParameter otherLocalizedMessage) {
        super(otherLocalizedMessage);
        // A new HashMap is built so that later puts on either parameter's map leave the other
        // unchanged. The key and value strings themselves are shared.
        this.promptValues = new HashMap<>(otherLocalizedMessage.getPromptValues());
        this.role = otherLocalizedMessage.getRole();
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
