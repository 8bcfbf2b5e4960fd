package com.telsaria.studio.backend.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.common.MethodMarker;
import com.telsaria.studio.common.events.ObjectHolder;

import java.util.Map;

/**
 * Sets the project's Tomcat path only while it equals "<unknown>". CUBA-group projects read
 * cuba.tomcat.dir and others read tomcatDir. Null or empty values are ignored.
 */
class TomcatDirResolver implements Runnable {
    final ProjectWatcher watcher;

    TomcatDirResolver(ProjectWatcher watcher) {
        this.watcher = watcher;
    }

    @MethodMarker
    @Override
    public void run() {
        Map<String, Object> projectProperties = watcher.propertyProvider.getProjectProperties();
        if ("<unknown>".equals(watcher.project.getTomcatPath())) {
            boolean isCubaGroup = ProjectUtils.isCubaGroup(watcher.project.getBaseProjectsGroup());
            String tomcatDir = (String) projectProperties.get(isCubaGroup ? "cuba.tomcat.dir" : "tomcatDir");
            if (!Strings.isNullOrEmpty(tomcatDir)) {
                String fixedPath2 = watcher.toRealPath2(tomcatDir);

                // The path is set under the app lock, and the event is posted after runLocked
                // returns.
                watcher.project.getAppLock().runLocked(new TomcatPathSetter(this, fixedPath2));
                watcher.eventBus.post(new ObjectHolder(watcher));
            }
        }
    }
}
