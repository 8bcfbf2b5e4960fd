/*
 * Fills PlatformVersionResolver's version cache from its ExternalConfigManager; the resolver runs
 * it through its AppLock whenever the cache is still null.
 */
package com.telsaria.studio.backend.project;

import java.util.ArrayList;
import java.util.Collection;

class VersionLoader implements Runnable {
    final PlatformVersionResolver owner;

    VersionLoader(PlatformVersionResolver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Checked again here so that a cache filled between the caller's check and this run is
        // kept.
        if (owner.versionCache == null) {
            Collection versions = owner.provider.getPlatformVersions();
            if (versions.isEmpty()) {
                owner.log.warn("Unable to read published platform versions. Url: '" + owner.provider.getStudioConfigUrl() + "'");
            }
            // An empty result is still cached after the warning, so later lookups do not fetch
            // again.
            owner.versionCache = new ArrayList<>(versions);
        }
    }
}
