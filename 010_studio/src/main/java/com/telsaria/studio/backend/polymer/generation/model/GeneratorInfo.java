/*
 * Mutable description of one generator: its name, a map keyed by the option names it accepts, and
 * its template properties as parameters. FrontGenerator reads the name and checks option keys to
 * decide which flags to pass.
 */
package com.telsaria.studio.backend.polymer.generation.model;

import com.telsaria.studio.common.model.TemplateProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneratorInfo {
    private String name;
    /**
     * Starts as an empty map, so option lookups work before setOptions is called.
     */
    private Map<String, Option> options = new HashMap<>();
    private List<TemplateProperty> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Option> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Option> options) {
        this.options = options;
    }

    public List<TemplateProperty> getParams() {
        return params;
    }

    public void setParams(List<TemplateProperty> params) {
        this.params = params;
    }
}
