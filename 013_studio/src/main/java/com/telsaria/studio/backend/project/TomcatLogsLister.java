/*
 * Refreshes the watcher's shared logFiles from the logs folder under the project's Tomcat path,
 * then notifies listeners even when nothing was found.
 */
package com.telsaria.studio.backend.project;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

class TomcatLogsLister implements Runnable {
    final TomcatLogWatcher context;

    TomcatLogsLister(TomcatLogWatcher context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Reset first, so a blank or "<unknown>" path or a missing folder leaves an empty array
        // rather than the previous listing.
        context.logFiles = new File[0];

        String tomcatPath = context.project.getTomcatPath();

        if (StringUtils.isNotBlank(tomcatPath) && !"<unknown>".equals(tomcatPath)) {

            File logsDir = Paths.get(tomcatPath, "logs").toFile();

            if (logsDir.exists() && logsDir.isDirectory()) {
                context.logFiles = logsDir.listFiles(new LogFileFilter(this));
            }
        }

        context.notifyListeners();
    }
}
