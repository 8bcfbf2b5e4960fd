/*
 * Holds one front generator's description as used when running it: its name, the options it
 * accepts keyed by option name, and its template parameters.
 */
package com.telsaria.studio.backend.polymer.generation.model;

import com.telsaria.studio.backend.model.TemplateProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneratorInfo {
    private String name;
    /**
     * Starts empty rather than null so a key lookup on a fresh instance finds nothing; the runner
     * adds a command-line flag only for keys present here.
     */
    private Map<String, Option> options = new HashMap<>();
    private List<TemplateProperty> params;
    // as the generator listing describes the generator; null when it gives none
    private String description;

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

    public String getDescription() {
        return description;
    }

    public List<TemplateProperty> getParams() {
        return params;
    }

    public void setParams(List<TemplateProperty> params) {
        this.params = params;
    }
}
