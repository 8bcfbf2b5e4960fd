/*
 * Runnable that, when run, normalizes the stored path with FileUtils2.normalizePath and sets it as
 * the Tomcat path of the project reached through the detector's watcher.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.FileUtils2;

class TomcatPathSetter implements Runnable {

    final String tomcatPath;
    final TomcatPathDetector task;

    TomcatPathSetter(TomcatPathDetector task, String tomcatPath) {
        this.task = task;
        this.tomcatPath = tomcatPath;
    }

    @Override
    public void run() {
        task.watcher.project.setTomcatPath(FileUtils2.normalizePath(tomcatPath));
    }

}
