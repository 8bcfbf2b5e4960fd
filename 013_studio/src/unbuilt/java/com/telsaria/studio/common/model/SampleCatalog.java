/*
 * Holds an organization URL, a query string, a prefix and a list of samples; only the list can be
 * replaced.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SampleCatalog {
    private final String organizationUrl;
    private final String queryAll;
    private final String prefix;
    private List<Sample> samples = new ArrayList<>();

    public SampleCatalog(String organizationUrl, String queryAll, String prefix) {
        this.organizationUrl = organizationUrl;
        this.queryAll = queryAll;
        this.prefix = prefix;
    }

    public String getOrganizationUrl() {
        return organizationUrl;
    }

    public String getQueryAll() {
        return queryAll;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<Sample> getSamples() {
        // An unmodifiable view: callers cannot add or remove through it, yet it reflects later
        // changes to the stored list, which setSamples keeps by reference.
        return Collections.unmodifiableList(samples);
    }

    public void setSamples(List<Sample> samples) {
        this.samples = samples;
    }
}
