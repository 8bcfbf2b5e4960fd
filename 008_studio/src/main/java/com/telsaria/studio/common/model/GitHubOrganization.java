/*
 * Holds one GitHub organization's URL, query string and name prefix, all fixed at construction,
 * plus a replaceable list of sample repositories. getSamples hands out a read-only view of the
 * current list, while setSamples stores the caller's list as is.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GitHubOrganization {
    private final String organizationUrl;
    private final String queryAll;
    private final String prefix;
    private List<GitHubRepo> samples = new ArrayList<>();

    public GitHubOrganization(String organizationUrl, String queryAll, String prefix) {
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

    public List<GitHubRepo> getSamples() {
        return Collections.unmodifiableList(samples);
    }

    public void setSamples(List<GitHubRepo> samples) {
        this.samples = samples;
    }
}
