/*
 * Holds an organization URL, a query string and a name prefix, all fixed at construction, together
 * with a replaceable list of SampleRepo entries.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrganizationRepo {
    private final String organizationUrl;
    private final String queryAll;
    private final String prefix;
    private List<SampleRepo> samples = new ArrayList<>();

    public OrganizationRepo(String organizationUrl, String queryAll, String prefix) {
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

    public List<SampleRepo> getSamples() {
        // A read-only view of the current list, not a snapshot; setSamples keeps the given list as
        // is, so the caller's later changes to it show through here.
        return Collections.unmodifiableList(samples);
    }

    public void setSamples(List<SampleRepo> repos) {
        this.samples = repos;
    }
}
