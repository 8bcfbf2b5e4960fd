package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample projects listed in the studio config: the GitHub organization URL, the search URL
 * that lists them all, the repository name prefix shared by the samples and the samples read
 * from their README pages.
 */
public class GitSamplesInfo {
    private final String organizationUrl;
    private final String queryAll;
    private final String prefix;
    private List<Sample> samples = new ArrayList<>();

    public GitSamplesInfo(String organizationUrl, String queryAll, String prefix) {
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
        return samples;
    }

    public void setSamples(List<Sample> samples) {
        this.samples = samples;
    }

    /**
     * One sample repository. Its full name is the prefix joined to the name, e.g. "sample-" and
     * "sales" give "sample-sales"; the master zip is GitHub's archive of the master branch.
     */
    public static class Sample {
        private final String prefix;
        private String name;
        private String description;
        private String htmlUrl;
        private String readmeContent;
        private String platformVersion;
        private boolean valid = true;

        public Sample(String prefix) {
            this.prefix = prefix;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFullName() {
            return prefix + name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getHtmlUrl() {
            return htmlUrl;
        }

        public void setHtmlUrl(String htmlUrl) {
            this.htmlUrl = htmlUrl;
        }

        public String getMasterZipUrl() {
            return htmlUrl + "/archive/master.zip";
        }

        public String getReadmeContent() {
            return readmeContent;
        }

        public void setReadmeContent(String readmeContent) {
            this.readmeContent = readmeContent;
        }

        /**
         * The platform version named in the README ("Based on CUBA Platform x.y.z"), or null.
         */
        public String getPlatformVersion() {
            return platformVersion;
        }

        public void setPlatformVersion(String platformVersion) {
            this.platformVersion = platformVersion;
        }

        public boolean isValid() {
            return valid;
        }

        @Override
        public String toString() {
            return getFullName();
        }
    }
}
