/*
 * Holds one extra field group for rendering: its id, datasource name, and field attribute maps
 * kept in insertion order.
 */
package com.telsaria.studio.backend.screen;

import java.util.LinkedHashMap;
import java.util.Map;

class FieldGroupSpec {
    public String fieldGroupId;
    public String datasource;
    public Map<String, Map<String, String>> fields;

    FieldGroupSpec() {
        fields = new LinkedHashMap<>();
    }
}
