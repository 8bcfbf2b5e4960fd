/*
 * Runnable that normalizes the resolved path and stores it on the project reached through the
 * resolver's watcher; TomcatDirResolver runs it under the app lock.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.common.FileUtils2;

class TomcatPathSetter implements Runnable {
    final String tomcatPath;
    final TomcatDirResolver parent;

    TomcatPathSetter(TomcatDirResolver parent, String tomcatPath) {
        this.parent = parent;
        this.tomcatPath = tomcatPath;
    }

    @Override
    public void run() {
        parent.watcher.project.setTomcatPath(FileUtils2.normalizePath(tomcatPath));
    }
}
