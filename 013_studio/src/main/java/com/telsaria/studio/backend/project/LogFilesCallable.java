/*
 * Asks the watcher to refresh its log file list, then returns the watcher's current logFiles array
 * as a fixed-size list view.
 */
package com.telsaria.studio.backend.project;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

class LogFilesCallable implements Callable<List<File>> {

    final TomcatLogWatcher watcher;

    LogFilesCallable(TomcatLogWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public List<File> call() {
        watcher.refreshLogFiles();
        return Arrays.asList(watcher.logFiles);
    }
}
