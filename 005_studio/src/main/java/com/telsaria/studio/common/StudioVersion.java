/*
 * Immutable pair holding a release string and a flag saying whether automatic update is enabled
 * for it.
 */
package com.telsaria.studio.common;

public class StudioVersion {
    private final String release;
    private final boolean autoUpdate;

    public StudioVersion(String release, boolean autoUpdate) {
        this.release = release;
        this.autoUpdate = autoUpdate;
    }

    public String getRelease() {
        return release;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }
}
