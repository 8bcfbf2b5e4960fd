/*
 * Sends the manager's statistics files, leaving out the file still being written unless this is a
 * final flush.
 */
package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Background;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public class SendStatsTask implements Runnable {
    final boolean finalFlush;
    final Path currentFile;
    final StatManager manager;

    public SendStatsTask(StatManager manager, boolean finalFlush, Path currentFile) {
        this.manager = manager;
        this.finalFlush = finalFlush;
        this.currentFile = currentFile;
    }

    @Override
    @Background
    public void run() {
        try {
            List<Path> files = manager.getStatFiles();
            // remove relies on Path equality; with a null current file nothing is excluded.
            if (!finalFlush && currentFile != null)
                files.remove(currentFile);
            manager.sendFiles(files);
        } catch (IOException e) {
            // An IOException is only logged, so a failed send never escapes run.
            manager.log.info("Unable to send statistics: " + e);
        }
    }
}
