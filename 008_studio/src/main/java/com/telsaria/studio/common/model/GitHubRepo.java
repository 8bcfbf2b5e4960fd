/*
 * Describes one GitHub repository: its name, page URL, description, readme text and target
 * platform version, plus a prefix fixed at construction.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.pm.BaseProjectsRepo;

import org.apache.commons.lang.StringUtils;

public class GitHubRepo {

    public static final String NAME = "name";

    private String name;
    private String htmlUrl;
    private String description;
    private String readmeContent;
    private String platformVersion;
    private final String prefix;

    public GitHubRepo(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    /**
     * Joins prefix and name with nothing between them, e.g. "sample-" and "sales" give
     * "sample-sales"; a null part shows as "null".
     */
    public String getFullName() {
        return prefix + name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Appends /archive/master.zip to the page URL, so a URL ending in /repo gives one ending in
     * /repo/archive/master.zip. With no page URL, this returns null.
     */
    public String getMasterZipUrl() {
        return htmlUrl == null ? null : htmlUrl + "/archive/master.zip";
    }

    public String getReadmeContent() {
        return readmeContent;
    }

    public void setReadmeContent(String readmeContent) {
        this.readmeContent = readmeContent;
    }

    /**
     * Valid only when the platform version is set, not blank and reported supported by
     * BaseProjectsRepo; the blank check runs first, so isSupported never sees a blank value.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(platformVersion) && BaseProjectsRepo.isSupported(platformVersion);
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }
}
