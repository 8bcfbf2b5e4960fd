/*
 * Mutable name and value strings with equality over both, where null matches only null.
 */
package com.telsaria.studio.common.model;

public class NameValuePair {
    public static final String NAME_KEY = "name";
    public static final String VALUE_KEY = "value";

    private String name;
    private String value;

    public NameValuePair() {
    }

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NameValuePair that = (NameValuePair) o;

        // Both fields count: ("a", "1") and ("a", "2") are unequal, even though
        // ClassDescriptor.findValue, matching on name alone, would find either.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields as equals, so equal pairs share a hash; changing either field
        // after storing the pair in a hash set leaves it filed under the old hash.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

}
