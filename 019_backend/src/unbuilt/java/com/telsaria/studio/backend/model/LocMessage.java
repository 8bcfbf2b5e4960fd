/*
 * Holds one localized message: a key, values per locale (the "default" locale is used for the
 * default text), and separate ancestor values. Identity is the key alone. hasChanges compares the
 * current values with another message, trimming them, and treats a missing or new message as
 * changed.
 */
package com.telsaria.studio.backend.model;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LocMessage {
    public static final String DEF_LOC = "default";
    public static final String MSG_PREFIX = "msg://";
    public static final String MAIN_MSG_PREFIX = "mainMsg://";
    public static final String FONT_ICON_PREFIX = "font-icon:";

    private String key;
    private Map<String, String> values;
    private Map<String, String> ancestorValues = new HashMap<>();

    private boolean isNew = false;

    public LocMessage(@NotNull String key) {
        values = new HashMap<>();
        this.key = key;
    }

    /**
     * Copies the values and ancestor maps, so edits to the copy stay separate. The isNew flag is
     * not copied and stays false.
     */
    public LocMessage(LocMessage other) {
        values = new HashMap<>();
        key = other.getKey();
        values = new HashMap<>(other.getValues());
        ancestorValues = new HashMap<>(other.getAncestorValues());
    }

    public static LocMessage createDefaultMsg(String key, String value) {
        LocMessage tmpMsg = new LocMessage(key);
        putDefaultValueToMsg(tmpMsg, value);
        return tmpMsg;
    }

    public static void putDefaultValueToMsg(LocMessage msg, String value) {
        msg.getValues().put(DEF_LOC, value);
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

    /**
     * Equality and hashCode use only the key. Two messages with the same key but different texts
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocMessage)) {
            return false;
        }

        LocMessage other = (LocMessage)obj;
        if (!key.equals(other.key)) {
            return false;
        }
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

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Returns true when other is null or marked new, or when the value counts differ. Otherwise it
     * checks each key of this message, comparing trimmed values. For example, " Hi" against "Hi"
     * counts as unchanged, but a key that is present here and missing in other counts as changed.
     * Ancestor values are not compared.
     */
    public boolean hasChanges(LocMessage other) {
        if (other == null || other.isNew) return true;

        Map<String, String> thisValues = this.values;
        Map<String, String> otherValues = other.values;
        if (thisValues.size() != otherValues.size()) {
            return true;
        }
        for (String key : thisValues.keySet()) {
            if (!StringUtils.equals(StringUtils.trim(thisValues.get(key)), StringUtils.trim(otherValues.get(key)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe wrapper around the copy constructor: null in gives null out.
     */
    @SuppressWarnings("squid:S1170")
    public static @Nullable LocMessage copy(@Nullable LocMessage msg) {
        LocMessage copy = null;
        if (msg != null) {
            copy = new LocMessage(msg);
        }
        return copy;
    }
}
