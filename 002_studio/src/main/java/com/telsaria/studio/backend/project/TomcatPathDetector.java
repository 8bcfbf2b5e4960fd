package com.telsaria.studio.backend.project;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectWatcher;
import com.telsaria.studio.common.ScheduledRun;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;

import java.util.Map;

/**
 * Reads the Tomcat directory from the Gradle settings when the project's Tomcat path is unknown.
 */
class TomcatPathDetector implements Runnable {

    /**
     * Runs on the watcher's executor. It reads Gradle settings and fills in the project's Tomcat
     * path only while that path is still "<unknown>".
     */
    final ProjectWatcher watcher;

    TomcatPathDetector(ProjectWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    @ScheduledRun
    public void run() {
        Map<String, String> settings = watcher.scriptRunner.getGradleScriptProperties();

        if ("<unknown>".equals(watcher.project.getTomcatPath())) {
            // Which key is read depends on BaseProjectVersions.platform_6_0_plus for the base projects group.
            String tomcatDir = settings.get(BaseProjectVersions.platform_6_0_plus(watcher.project.getBaseProjectsGroup()) ? "cuba.tomcat.dir" : "tomcatDir");
            if (!Strings.isNullOrEmpty(tomcatDir)) {
                String absolutePath = watcher.handleProjectPathWithSymlink(tomcatDir);
                // The project is changed only through its app lock. The TomcatPathChangeEvent is posted
                // after the setter has been handed to the lock.
                watcher.project.getAppLock().execute(new TomcatPathSetter(this, absolutePath));
                watcher.eventEngine.post(new TomcatPathChangeEvent(watcher));
            }
        }
    }

}
