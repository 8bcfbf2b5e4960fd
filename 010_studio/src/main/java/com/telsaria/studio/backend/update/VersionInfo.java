/*
 * Immutable result of an update check: a version string plus newer and updatable flags; the
 * no-argument constructor gives an empty, non-updatable result.
 */
package com.telsaria.studio.backend.update;

public class VersionInfo {
    private final String version;
    private final boolean newer;
    private final boolean updatable;

    public VersionInfo() {
        this(null, false, false);
    }

    public VersionInfo(String version, boolean newer, boolean updatable) {
        this.version = version;
        this.newer = newer;
        this.updatable = updatable;
    }

    public String getVersion() {
        return version;
    }

    public boolean isNewer() {
        return newer;
    }

    public boolean isUpdatable() {
        // Requires all three, so a null version or a version that is not newer never reports
        // updatable, whatever the flag holds.
        return version != null && newer && updatable;
    }
}
