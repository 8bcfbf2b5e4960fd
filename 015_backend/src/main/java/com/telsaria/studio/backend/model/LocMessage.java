/*
 * Holds one localized message: a key plus a map of locale-to-text values, with a separate map for
 * values inherited from an ancestor. Identity rests on the key alone. The static helpers build a
 * message whose text sits under the default locale, or copy one with fresh maps. hasChanges
 * decides whether this message's values differ from an ancestor's and treats a missing or new
 * ancestor as a change.
 */
package com.telsaria.studio.backend.model;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LocMessage {
    /**
     * Locale key under which createDefaultMsg and putDefaultValueToMsg store the text.
     */
    public static final String DEF_LOC = "default";
    public static final String MSG_PREFIX = "msg://";
    public static final String MAIN_MSG_PREFIX = "mainMsg://";
    public static final String FONT_ICON_PREFIX = "font-icon:";

    private String key;
    private Map<String, String> values = new HashMap<>();
    private Map<String, String> ancestorValues = new HashMap<>();

    /**
     * When set on an ancestor, hasChanges reports a change regardless of values.
     */
    private boolean isNew = false;

    public LocMessage(@NotNull String key) {
        this.key = key;
    }

    /**
     * Builds new HashMaps from the source maps so later edits to either message do not affect the
     * other; isNew is not carried over and stays false.
     */
    public LocMessage(LocMessage locMessage) {
        this.key = locMessage.getKey();
        this.values = new HashMap<>(locMessage.getValues());
        this.ancestorValues = new HashMap<>(locMessage.getAncestorValues());
    }

    public static LocMessage createDefaultMsg(String key, String value) {
        LocMessage newLocMsg = new LocMessage(key);
        putDefaultValueToMsg(newLocMsg, value);
        return newLocMsg;
    }

    public static void putDefaultValueToMsg(LocMessage msg, String value) {
        // Writes through the map returned by getValues, so the message's own values map is
        // modified in place.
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
     * Only the key is compared, so two messages with the same key but different values are equal,
     * matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LocMessage)) return false;

        LocMessage locMessage = (LocMessage) obj;

        if (!key.equals(locMessage.key)) return false;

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
     * Compares this message's values with the ancestor's values, not with either ancestorValues
     * map.
     */
    public boolean hasChanges(LocMessage ancestorLocMsg) {
        if (ancestorLocMsg == null || ancestorLocMsg.isNew) {
            return true;
        } else {
            Map<String, String> map = this.values;
            Map<String, String> ancestorMsgValues = ancestorLocMsg.values;

            // Equal sizes are needed because the loop below only walks this message's keys.
            if (map.size() != ancestorMsgValues.size())
                return true;

            // values are compared ignoring surrounding whitespace
            for (String key : map.keySet()) {

                // A key absent from the ancestor yields null there, which differs from any
                // non-null value; for example " Hi " against "Hi" trims to equal and counts as
                // unchanged.
                if (!StringUtils.equals(StringUtils.trim(map.get(key)),
                        StringUtils.trim(ancestorMsgValues.get(key)))) {

                    return true;
                }
            }
            return false;
        }
    }

    @Nullable
    public static LocMessage copy(@Nullable LocMessage copiedMsg) {
        return copiedMsg != null ? new LocMessage(copiedMsg) : null;
    }
}
