/*
 * Sends one file change event to every source-to-target directory pair of the owner whose source
 * contains the changed path. Each match calls owner.deployFile, or owner.deleteFile for a DELETE
 * event, with the path made relative to that source.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.events.FileChangeEvent;

import java.nio.file.Path;

class FileChangeTask implements Runnable {
    final FileChangeEvent event;
    final HotDeployer owner;

    FileChangeTask(HotDeployer owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        for (Pair<Path, Path> y : owner.directories) {
            Path source = y.first;
            Path target = y.second;

            if (event.getPath().startsWith(source)) {

                // Every type except DELETE, creation as well as modification, goes to deployFile.
                if (event.getType() != FileChangeEvent.Type.DELETE) {
                    owner.deployFile(source, target, source.relativize(event.getPath()));
                } else {
                    owner.deleteFile(target, source.relativize(event.getPath()));
                }
            }
        }
    }
}
