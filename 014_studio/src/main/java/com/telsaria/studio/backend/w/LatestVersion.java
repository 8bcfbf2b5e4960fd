/*
 * Immutable result of an update check holding the fetched version string and two flags; an update
 * counts as available only when a version was read, is newer, and shares the running base version.
 */
package com.telsaria.studio.backend.w;

public class LatestVersion {
    private String version;
    private boolean newer;
    private boolean sameBaseVersion;

    LatestVersion(String version, boolean newer, boolean sameBaseVersion) {
        this.version = version;
        this.newer = newer;
        this.sameBaseVersion = sameBaseVersion;
    }

    public String getVersion() {
        return version;
    }

    public boolean isNewer() {
        return newer;
    }

    public boolean isUpdateAvailable() {
        return (version != null && newer && sameBaseVersion);
    }

}
