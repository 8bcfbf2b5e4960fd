/*
 * Holds one message key with its values per language, where DEFAULT keys the fallback, plus
 * separate ancestor values. Equality and hash use only the key, while hasChangedValues compares
 * the value maps. Two equal messages can therefore still differ in content.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class LocalizedMessage {
    public static final String DEFAULT = "default";
    public static final String MSG_PREFIX = "msg://";
    public static final String MAIN_MSG_PREFIX = "mainMsg://";
    public static final String FONT_ICON_PREFIX = "font-icon:";

    private String key;
    private Map<String, String> values = new HashMap<>();
    private Map<String, String> ancestorValues = new HashMap<>();
    /**
     * Marks a message as just created; hasChangedValues treats any comparison against a new
     * message as changed.
     */
    private boolean isNew = false;

    public LocalizedMessage(String key) {
        this.key = key;
    }

    /**
     * Both maps are copied into new HashMaps, so edits to the copy do not reach the original.
     * isNew is not carried over and starts false.
     */
    public LocalizedMessage(LocalizedMessage m) {
        this.key = m.getKey();
        this.values = new HashMap<>(m.getValues());
        this.ancestorValues = new HashMap<>(m.getAncestorValues());
    }

    public static LocalizedMessage createWithDefault(String key, String defaultValue) {
        LocalizedMessage m = new LocalizedMessage(key);
        m.getValues().put(DEFAULT, defaultValue);
        return m;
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
        if (!(o instanceof LocalizedMessage)) return false;

        LocalizedMessage that = (LocalizedMessage) o;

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
        isNew = aNew;
    }

    public boolean hasChangedValues(LocalizedMessage o) {
        // A null other message, or one marked new, counts as changed.
        if (o == null || o.isNew) {
            return true;
        }

        Map<String, String> vals1 = this.values;
        Map<String, String> vals2 = o.values;

        // Different numbers of languages count as changed before any value is read.
        if (vals1.size() != vals2.size())
            return true;

        // Only this message's languages are walked. With equal sizes, a language missing in o
        // yields null and differs unless this side is null too. Trimming makes " Hi " equal "Hi",
        // and null equals null.
        for (String lang : vals1.keySet()) {
            if (!StringUtils.equals(
                    StringUtils.trim(vals1.get(lang)),
                    StringUtils.trim(vals2.get(lang))
            ))
                return true;
        }

        return false;
    }

    @Nullable
    public static LocalizedMessage copyOf(@Nullable LocalizedMessage message) {
        return message != null ? new LocalizedMessage(message) : null;
    }
}
