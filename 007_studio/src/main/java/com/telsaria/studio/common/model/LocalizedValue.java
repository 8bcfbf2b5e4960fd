/*
 * Holds a message key together with per-locale text, where DEFAULT_KEY marks the fallback entry,
 * plus a separate map of values inherited from ancestors. Identity rests on the key alone, while
 * differsFrom compares the own values, so two instances can be equal yet differ in content.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class LocalizedValue {
    public static final String DEFAULT_KEY = "default";

    public static final String MSG_PREFIX = "msg://";
    public static final String MAIN_MSG_PREFIX = "mainMsg://";
    public static final String FONT_ICON_PREFIX = "font-icon:";

    private String key;
    private Map<String, String> values = new HashMap<>();
    /** Localized values inherited from ancestors */
    private Map<String, String> ancestorValues = new HashMap<>();

    private boolean modified = false;

    public LocalizedValue(String key) {
        this.key = key;
    }

    /**
     * Copies the key and both maps into new HashMaps, so edits to the copy's maps leave the source
     * untouched. The modified flag is not copied and starts false.
     */
    public LocalizedValue(LocalizedValue source) {
        this.key = source.getKey();
        this.values = new HashMap<>(source.getValues());
        this.ancestorValues = new HashMap<>(source.getAncestorValues());
    }

    public static LocalizedValue withDefault(String key, String defaultValue) {
        LocalizedValue result = new LocalizedValue(key);
        result.getValues().put(DEFAULT_KEY, defaultValue);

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
        if (!(o instanceof LocalizedValue)) return false;

        LocalizedValue that = (LocalizedValue) o;

        // Only the key decides equals and hashCode, and values and ancestor values are ignored, so
        // a hash set keeps one entry per key.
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

    /**
     * Sets the modified flag, which differsFrom reads on its argument.
     */
    public void setIsNew(boolean modified) {
        this.modified = modified;
    }

    public boolean differsFrom(LocalizedValue otherLocalizedValue) {
        // A null or flagged other value counts as different without any map comparison.
        if (otherLocalizedValue == null || otherLocalizedValue.modified) {
            return true;
        }
        Map<String, String> thisValues = this.values;
        Map<String, String> otherValues = otherLocalizedValue.values;
        // Equal sizes, with every own locale present in the other and equal after trimming, mean
        // no difference. For example {default:"Save "} against {default:"Save"} gives false, while
        // a size mismatch gives true at once. Ancestor values take no part.
        if (thisValues.size() == otherValues.size()) {
            for (String locale : thisValues.keySet()) {
                String thisValue = thisValues.get(locale);
                String otherValue = otherValues.get(locale);
                if (otherValue == null) {
                    return true;
                }
                if (!thisValue.trim().equals(otherValue.trim())) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null-tolerant wrapper around the copy constructor: null in gives null out.
     */
    public static LocalizedValue copyOf(LocalizedValue source) {
        return (source != null) ? new LocalizedValue(source) : null;
    }

}
