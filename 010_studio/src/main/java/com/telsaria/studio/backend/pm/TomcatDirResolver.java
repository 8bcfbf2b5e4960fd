/*
 * Background task, submitted by ProjectWatcher, that fills in the project's Tomcat directory from
 * Gradle script properties while the project still holds the "<unknown>" placeholder. It picks the
 * property key by base-project group, passes the value through the watcher's symlink handling and
 * hands the result to TomcatPathSetter.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.common.MethodMarker;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;

import java.util.Map;

class TomcatDirResolver implements Runnable {
    final ProjectWatcher watcher;

    TomcatDirResolver(ProjectWatcher watcher) {
        this.watcher = watcher;
    }

    @MethodMarker
    @Override
    public void run() {
        Map<String, String> projectProperties = watcher.scriptRunner.getGradleScriptProperties();
        if ("<unknown>".equals(watcher.project.getTomcatPath())) {
            boolean isCubaGroup = BaseProjectVersions.platform_6_0_plus(watcher.project.getBaseProjectsGroup());
            String tomcatDir = projectProperties.get(isCubaGroup ? "cuba.tomcat.dir" : "tomcatDir");
            // A missing or empty property leaves the path unchanged and posts no event.
            if (!Strings.isNullOrEmpty(tomcatDir)) {
                String fixedPath = watcher.handleProjectPathWithSymlink(tomcatDir);

                // The path is set under the app lock, and the event is posted after execute
                // returns.
                watcher.project.getAppLock().execute(new TomcatPathSetter(this, fixedPath));
                watcher.eventEngine.post(new TomcatPathChangeEvent(watcher));
            }
        }
    }
}
