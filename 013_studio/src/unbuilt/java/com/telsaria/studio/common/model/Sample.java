/*
 * Describes a sample project: its name, a web page URL, description, readme text and platform
 * version, plus a prefix fixed at construction.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.project.BaseProjectsManager;

import org.apache.commons.lang.StringUtils;

public class Sample {
    public static final String NAME_KEY = "name";

    private String name;
    private String htmlUrl;
    private String description;
    private String readmeContent;
    private String platformVersion;
    private final String prefix;

    public Sample(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    /**
     * @return name with prefix
     */
    public String getFullName() {
        // Plain concatenation: prefix "demo-" and name "sales" give "demo-sales", and a null name
        // appends the text "null".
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
        // Appends a fixed archive path suffix to htmlUrl, and stays null while no page URL is set.
        return htmlUrl == null ? null : htmlUrl + "/archive/master.zip";
    }

    public String getReadmeContent() {
        return readmeContent;
    }

    public void setReadmeContent(String readmeContent) {
        this.readmeContent = readmeContent;
    }

    public boolean isValid() {
        // The blank check runs first and short-circuits, so isSupportedVersion only ever sees a
        // non-blank version; an unset version makes the sample invalid.
        return StringUtils.isNotBlank(platformVersion) && BaseProjectsManager.isSupportedVersion(platformVersion);
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }
}
