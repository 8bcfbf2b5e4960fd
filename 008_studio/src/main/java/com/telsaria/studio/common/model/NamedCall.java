/*
 * Holds a call name with its string parameters. The LinkedHashMap keeps the parameters in
 * insertion order, and the getter returns the live map, which the setter can replace.
 */
package com.telsaria.studio.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class NamedCall {

    private String name;
    private Map<String, String> params = new LinkedHashMap<>();

    public NamedCall() {
    }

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
