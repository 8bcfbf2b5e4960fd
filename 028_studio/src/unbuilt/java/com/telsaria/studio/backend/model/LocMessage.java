/*
 * Holds one localized message key together with its text per locale and a second map of ancestor
 * values. Identity and hashing use the key alone. hasChanges compares only the values maps,
 * ignoring surrounding whitespace, and treats a missing or new message as changed. The copy
 * helpers duplicate both maps so edits to a copy leave the source untouched.
 */
package com.telsaria.studio.backend.model;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class LocMessage {
    /**
     * Locale key under which createDefaultMsg stores its value.
     */
    public static final String DEF_LOC = "default";

    public static final String MSG_PREFIX = "msg://";
    public static final String MAIN_MSG_PREFIX = "mainMsg://";

    public static final String FONT_ICON_PREFIX = "font-icon:";

    private String key;
    private Map<String, String> values = new HashMap<>();
    private Map<String, String> ancestorValues = new HashMap<>();
    private boolean isNew = false;

    public LocMessage(String key) {
        this.key = key;
    }

    /**
     * Both maps are copied shallowly. isNew is not copied, so every copy starts with isNew false.
     */
    public LocMessage(LocMessage original) {
        this.key = original.getKey();
        this.values = new HashMap<>(original.getValues());
        this.ancestorValues = new HashMap<>(original.getAncestorValues());
    }

    public static LocMessage createDefaultMsg(String key, String defaultValue) {
        LocMessage locMessage = new LocMessage(key);
        locMessage.getValues().put(DEF_LOC, defaultValue);
        return locMessage;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocMessage)) return false;

        LocMessage message = (LocMessage) o;

        // Only the key is compared, so messages with different texts are still equal.
        if (!key.equals(message.key)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }

    public Map<String, String> getAncestorValues() {
        return ancestorValues;
    }

    public void setIsNew(boolean isNew){
        this.isNew = isNew;
    }

    public boolean hasChanges(LocMessage message) {

        // It is the argument's isNew flag that is checked here, not this message's.
        if (message == null || message.isNew) {
            return true;
        }

        Map<String, String> values1 = this.values;
        Map<String, String> values2 = message.values;

        // A different number of locales counts as a change without comparing any text.
        if (values1.size() != values2.size()) {
            return true;
        }

        // Texts are compared after trimming: "Name " and "Name" match. A locale missing from the
        // other map gives null there, which differs from any non-null text.
        for (String key : values1.keySet()) {
            if (!StringUtils.equals(StringUtils.trim(values1.get(key)), StringUtils.trim(values2.get(key)))) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    public static LocMessage copy(@Nullable LocMessage message) {
        // Null in gives null out; otherwise the result is a copy made with the copy constructor.
        return message != null ? new LocMessage(message) : null;
    }
}
