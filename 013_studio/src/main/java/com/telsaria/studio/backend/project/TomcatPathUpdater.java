/*
 * Writes a resolved Tomcat directory, normalized by FileUtils2, into the resolver's project;
 * TomcatDirResolver runs it under the project's app lock.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.FileUtils2;

class TomcatPathUpdater implements Runnable {
    final String tomcatDir;
    final TomcatDirResolver owner;

    TomcatPathUpdater(TomcatDirResolver owner, String tomcatDir) {
        this.owner = owner;
        this.tomcatDir = tomcatDir;
    }

    @Override
    public void run() {
        owner.watcher.project.setTomcatPath(FileUtils2.normalizePath(tomcatDir));
    }
}
