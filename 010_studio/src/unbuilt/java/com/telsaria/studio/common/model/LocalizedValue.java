/*
 * Holds a message key with per-locale values and with values inherited from an ancestor, keyed by
 * locale string and using DEFAULT_KEY for the default locale. Identity is the key alone.
 * isModifiedFrom compares the local values to decide whether anything changed, and treats an other
 * value marked as new as always changed.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class LocalizedValue {

    /** The key for specifying the value in the default locale. */
    public static final String DEFAULT_KEY = "default";

    /**
     * Prefix indicating that the text contains message pack keys.
     *
     */
    public static final String MSG_PREFIX = "msg://";

    public static final String MAIN_MSG_PREFIX = "mainMsg://";

    public static final String FONT_ICON_PREFIX = "font-icon:";

    /** the message key */
    private String key;

    /** a key-value mapping of locale and value */
    private Map<String, String> values = new HashMap<>();

    /** a key-value mapping coming from base ancestor */
    private Map<String, String> ancestorValues = new HashMap<>();

    /**
     * Read only when this instance is the argument of isModifiedFrom. The copy constructor does
     * not carry it over, so copies start as not new.
     */
    private boolean isNew = false;

    public LocalizedValue(String key) {
        this.key = key;
    }

    /**
     * Both maps are copied into new HashMaps, so edits to the copy's maps do not reach the source,
     * though the strings themselves are shared.
     */
    public LocalizedValue(LocalizedValue other) {
        this.key = other.getKey();
        this.values = new HashMap<>(other.getValues());
        this.ancestorValues = new HashMap<>(other.getAncestorValues());
    }

    public static LocalizedValue ofDefault(String key, String value) {
        LocalizedValue localizedValue = new LocalizedValue(key);
        localizedValue.getValues().put(DEFAULT_KEY, value);
        return localizedValue;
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
        if (!(o instanceof LocalizedValue)) return false;

        LocalizedValue that = (LocalizedValue) o;

        // Only the key matters and the values are ignored. The key must be non-null here and in
        // hashCode, otherwise a NullPointerException is thrown.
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

    public boolean isModifiedFrom(LocalizedValue other) {
        if (other == null || other.isNew) return true;
        Map<String,String> values = this.values;
        Map<String, String> otherValues = other.values;
        // Ancestor values are not compared. A differing number of locales counts as modified
        // straight away.
        if (values.size() != otherValues.size()) {
            return true;
        }
        for (String key : values.keySet()) {
            // Values are trimmed before comparing, so "Name " and "Name" are equal. A locale
            // missing on the other side compares as null.
            if (!StringUtils.equals(StringUtils.trim(values.get(key)), StringUtils.trim(otherValues.get(key)))) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static LocalizedValue copyOf(@Nullable LocalizedValue value) {
        return value != null ? new LocalizedValue(value) : null;
    }
}
