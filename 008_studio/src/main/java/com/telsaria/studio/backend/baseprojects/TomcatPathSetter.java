/*
 * A Runnable that stores the given Tomcat path on the owner's project when run, after converting
 * it with FileUtils2.toUnixPath. The constructor only captures the owner and the raw path.
 */
package com.telsaria.studio.backend.baseprojects;

import com.telsaria.studio.backend.pm.ProjectWatcher;
import com.telsaria.studio.common.FileUtils2;

class TomcatPathSetter implements Runnable {
    final String tomcatPath;
    final ProjectWatcher owner;

    TomcatPathSetter(ProjectWatcher owner, String tomcatPath) {
        this.owner = owner;
        this.tomcatPath = tomcatPath;
    }

    @Override
    public void run() {
        owner.project
                .setTomcatPath(FileUtils2.toUnixPath(tomcatPath));
    }
}
