/*
 * Describes one sample repository: a prefix fixed at construction plus a mutable name, web URL,
 * description, readme text and platform version, from which it derives a full name, an archive
 * download URL and a validity check.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.pm.BaseProjectsRepo;

import org.apache.commons.lang.StringUtils;

public class SampleRepo {

    public static final String NAME = "name";

    private final String prefix;
    private String name;
    private String htmlUrl;
    private String description;
    private String readmeContent;
    private String platformVersion;

    public SampleRepo(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        // Plain concatenation with no separator: prefix "demo-" and name "orders" give
        // "demo-orders".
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

    public String getMasterZipUrl() {
        // For an htmlUrl ending in /app the result ends in /app/archive/master.zip; a null htmlUrl
        // gives null rather than a partial URL.
        return htmlUrl == null ? null : htmlUrl + "/archive/master.zip";
    }

    public String getReadmeContent() {
        return readmeContent;
    }

    public void setReadmeContent(String readmeContent) {
        this.readmeContent = readmeContent;
    }

    public boolean isValid() {
        // The blank check runs first and short-circuits, so isSupported is never called with a
        // null or blank version.
        return StringUtils.isNotBlank(platformVersion)
                && BaseProjectsRepo.isSupported(platformVersion);
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }
}
