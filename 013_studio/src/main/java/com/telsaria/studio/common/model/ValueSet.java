/*
 * A keyed set of string values plus a separate map of ancestor values, both created empty;
 * withDefault seeds the values map under the "default" key.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class ValueSet {
    public static final String DEFAULT_KEY = "default";

    private String key;
    private Map<String, String> values = new HashMap<>();
    private Map<String, String> ancestorValues = new HashMap<>();

    public ValueSet(String key) {
        this.key = key;
    }

    public static ValueSet withDefault(String key, String defaultValue) {
        ValueSet valueSet = new ValueSet(key);
        valueSet.getValues().put(DEFAULT_KEY, defaultValue);
        return valueSet;
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ValueSet))
            return false;
        ValueSet valueSet = (ValueSet) o;
        // Identity rests on the key alone: two sets keyed "color" with different maps are equal.
        // Subclasses pass the instanceof test, and a null key makes equals and hashCode throw
        // NullPointerException.
        if (!key.equals(valueSet.key))
            return false;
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
}
