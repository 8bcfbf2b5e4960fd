package com.telsaria.studio.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An annotation read from source: its simple name and its parameters as written, keyed by
 * parameter name; the single unnamed parameter is kept under "value".
 */
public class AnnotationModel {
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

    @Override
    public String toString() {
        return name;
    }
}
