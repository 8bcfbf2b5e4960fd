package com.telsaria.studio.backend.project;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ScheduledRun;
import com.telsaria.studio.common.event.ProjectRefreshEvent;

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
        Map<String, Object> settings = watcher.settingsReader.readProperties();

        if ("<unknown>".equals(watcher.project.getTomcatPath())) {
            // Which key is read depends on VersionUtils.toMajor for the base projects group.
            String tomcatDir = (String) settings.get(VersionUtils.toMajor(watcher.project.getBaseProjectsGroup()) ? "cuba.tomcat.dir" : "tomcatDir");
            if (!Strings.isNullOrEmpty(tomcatDir)) {
                String absolutePath = watcher.toProjectRelativePath(tomcatDir);
                // The project is changed only through its app lock. The refresh event is posted
                // after the setter has been handed to the lock.
                watcher.project.getAppLock().execute(new TomcatPathSetter(this, absolutePath));
                watcher.eventBus.post(new ProjectRefreshEvent(watcher));
            }
        }
    }

}
