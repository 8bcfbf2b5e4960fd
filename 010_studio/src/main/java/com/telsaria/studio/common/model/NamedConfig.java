/*
 * Named set of string parameters kept in a LinkedHashMap, so they come back in insertion order;
 * getParams returns the live map, which callers edit in place.
 */
package com.telsaria.studio.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class NamedConfig {
    private String name;
    private Map<String, String> params = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
