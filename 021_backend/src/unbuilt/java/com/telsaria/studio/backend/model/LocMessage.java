/*
 * Holds one localized message: a key, a map from locale to text whose DEF_LOC entry is the
 * default, and a second map of ancestor values. Identity is the key alone, so equals, hashCode and
 * toString all use it. hasChanges compares the locale maps of two messages, and a message flagged
 * as new always counts as changed.
 */
package com.telsaria.studio.backend.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LocMessage {

    public static final String DEF_LOC = "default";

    public static final String MSG_PREFIX = "msg://";

    public static final String MAIN_MSG_PREFIX = "mainMsg://";

    public static final String FONT_ICON_PREFIX = "font-icon:";

    private String key;

    /**
     * Keyed by locale name; the default text sits under DEF_LOC, as createDefaultMsg shows.
     */
    private Map<String, String> values;

    private Map<String, String> ancestorValues;

    private boolean isNew = false;

    public LocMessage(@NotNull String key) {
        this.values = new HashMap<>();
        this.ancestorValues = new HashMap<>();
        this.key = key;
    }

    /**
     * The maps are copied, so edits to the copy leave the source untouched; the isNew flag is not
     * carried over and stays false.
     */
    public LocMessage(LocMessage mmm) {
        key = mmm.getKey();
        values = new HashMap<>(mmm.getValues());
        ancestorValues = new HashMap<>(mmm.getAncestorValues());
    }

    public static LocMessage createDefaultMsg(String key, String value){
        LocMessage mmm = new LocMessage(key);
        mmm.getValues().put(DEF_LOC, value);
        return mmm;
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

        // Only the key is compared, so two messages with the same key but different texts are
        // equal.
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

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean hasChanges(LocMessage anotherMmm) {

        //this message was not exist yes
        if ((anotherMmm == null) || anotherMmm.isNew) {
            return true;
        }

        // Ancestor values are not part of this comparison.
        Map<String, String> thisValues = values;
        Map<String, String> anotherValues = anotherMmm.values;
        // Different entry counts mean a locale was added or removed.
        if (thisValues.size() != anotherValues.size()) {
            return true;
        }

        for (String key : thisValues.keySet()) {
            // Texts are compared after trimming, so "Save " against "Save" is no change. A locale
            // missing from the other map reads as null and differs from any non-null text here.
            if (!StringUtils.equals(StringUtils.trim(thisValues.get(key)), StringUtils.trim(anotherValues.get(key)))) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static LocMessage copy(@Nullable LocMessage locMessage) {
        // Null in gives null out; otherwise the result is a copy made by the copy constructor.
        return (locMessage != null ) ? new LocMessage(locMessage) : null;
    }
}
