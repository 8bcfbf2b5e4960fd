/*
 * Background task that fills in the project's Tomcat directory while it still holds the
 * "<unknown>" placeholder. It reads the Gradle script properties and picks the key by platform
 * version. It then resolves symlinks in the found path, hands the write to TomcatPathUpdater under
 * the project's app lock, and posts a TomcatPathChangeEvent.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectWatcher;
import com.telsaria.studio.common.Background;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;

import java.util.Map;

class TomcatDirResolver implements Runnable {
    final ProjectWatcher watcher;

    TomcatDirResolver(ProjectWatcher watcher) {
        this.watcher = watcher;
    }

    @Background
    @Override
    public void run() {
        Map<String, String> allProperties = watcher.scriptRunner.getGradleScriptProperties();
        // Only the placeholder triggers resolution, so a path that is already known is never
        // overwritten here.
        if ("<unknown>".equals(watcher.project.getTomcatPath())) {
            boolean isAbove596 = BaseProjectVersions.platform_6_0_plus(watcher.project.getBaseProjectsGroup());
            // Platform 6.0+ projects keep the path under cuba.tomcat.dir and older ones under
            // tomcatDir. A missing key gives null, which the emptiness check treats like an empty
            // value.
            String tomcatPath = allProperties.get(isAbove596 ? "cuba.tomcat.dir" : "tomcatDir");
            if (!Strings.isNullOrEmpty(tomcatPath)) {
                tomcatPath = watcher.handleProjectPathWithSymlink(tomcatPath);

                // The path is written under the project's app lock. The TomcatPathChangeEvent is
                // posted only when a non-empty path was found.
                watcher.project.getAppLock().execute(new TomcatPathUpdater(this, tomcatPath));

                TomcatPathChangeEvent source = new TomcatPathChangeEvent(watcher);
                watcher.eventEngine.post(source);
            }
        }
    }
}
