package com.telsaria.studio.backend.project;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Background;
import com.telsaria.studio.common.events.SourceHolder;

import java.util.Map;

/**
 * Fills in the Tomcat path only while it is still "<unknown>". A path that is already set is left
 * alone.
 */
class TomcatDirResolver implements Runnable {
    final ProjectWatcher watcher;

    TomcatDirResolver(ProjectWatcher watcher) {
        this.watcher = watcher;
    }

    @Background
    @Override
    public void run() {
        Map<String, String> allProperties = watcher.propertyStore.readProperties();
        if ("<unknown>".equals(watcher.project.getTomcatPath())) {
            boolean isAbove596 = VersionUtils.isAfter5999Snapshot(watcher.project.getBaseProjectsGroup());
            // Newer platform groups read cuba.tomcat.dir and older ones read tomcatDir.
            String tomcatPath = allProperties.get(isAbove596 ? "cuba.tomcat.dir" : "tomcatDir");
            if (!Strings.isNullOrEmpty(tomcatPath)) {
                tomcatPath = watcher.resolveProjectPath(tomcatPath);

                // The path is written under the project's app lock. The SourceHolder event is
                // posted only when a non-empty path was found.
                watcher.project.getAppLock().runLocked(new TomcatPathUpdater(this, tomcatPath));

                SourceHolder source = new SourceHolder(watcher);
                watcher.eventBus.post(source);
            }
        }
    }
}
