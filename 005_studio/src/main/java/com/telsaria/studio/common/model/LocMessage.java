/*
 * Represents a localized message: a key, a map from locale to text, a second map of ancestor
 * values, and a flag marking the message as new. Identity rests on the key alone, so messages with
 * the same key are equal whatever their texts. hasChanges is the method that compares the texts.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class LocMessage {

    /**
     * Locale key under which createDefaultMsg stores its single value.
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
     * Copies both maps into fresh HashMaps, so edits to the copy never reach the source. isNew is
     * not copied and starts false.
     */
    public LocMessage(LocMessage locMessage) {
        this.key = locMessage.getKey();
        this.values = new HashMap<>(locMessage.getValues());
        this.ancestorValues = new HashMap<>(locMessage.getAncestorValues());
    }

    public static LocMessage createDefaultMsg(String key, String value) {
        LocMessage result = new LocMessage(key);
        result.getValues().put(DEF_LOC, value);
        return result;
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
        LocMessage that = (LocMessage) o;
        // Relies on key being non-null; a null key makes equals and hashCode throw
        // NullPointerException.
        if (!key.equals(that.key)) return false;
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

    public void setIsNew(boolean aNew) {
        this.isNew = aNew;
    }

    /**
     * Returns true when the other message is null or marked new. Otherwise it compares values
     * only, not ancestorValues, and ignores surrounding whitespace. For example,
     * {"default":"Save"} against {"default":" Save "} gives false, while against
     * {"default":"Save","fr":"x"} the size check gives true.
     */
    public boolean hasChanges(LocMessage locMessage) {
        if (locMessage == null || locMessage.isNew) {
            return true;
        }

        Map<String, String> values1 = this.values;
        Map<String, String> values2 = locMessage.values;
        if (values1.size() != values2.size()) return true;
        for (String key : values1.keySet()) {
            // A key missing from the other map reads as null, so it counts as a change unless this
            // map's value is null too.
            if (!StringUtils.equals(StringUtils.trim(values1.get(key)), StringUtils.trim(values2.get(key)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-tolerant wrapper around the copy constructor: null in, null out.
     */
    @Nullable
    public static LocMessage copy(@Nullable LocMessage locMessage) {
        return locMessage != null ? new LocMessage(locMessage) : null;
    }

}
