/*
 * Immutable result of an update check: the newest release number reported, whether it is newer
 * than the running one, and whether an automatic update was allowed.
 */
package com.telsaria.studio.backend.um;

public class NewVersionInfo {
    private final String lastReleaseNumber;
    private final boolean isNewRelease;
    private final boolean autoUpdate;

    public NewVersionInfo() {
        this(null, false, false);
    }

    public NewVersionInfo(String lastReleaseNumber, boolean isNewRelease, boolean autoUpdate) {
        this.lastReleaseNumber = lastReleaseNumber;
        this.isNewRelease = isNewRelease;
        this.autoUpdate = autoUpdate;
    }

    public String getLastReleaseNumber() {
        return lastReleaseNumber;
    }

    public boolean isNewRelease() {
        return isNewRelease;
    }

    public boolean isAutoUpdate() {
        // Auto-update is reported only when a release number is known and it is newer, whatever
        // the constructor's flag says.
        return (lastReleaseNumber != null) && isNewRelease && autoUpdate;
    }
}
