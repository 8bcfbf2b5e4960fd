/*
 * Handles one file change event by walking the owner's source→target mappings and, for each
 * mapping whose source directory contains the changed path, asking the owner to deploy or delete
 * that file under the target.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.events.FileChangeEvent;

import java.nio.file.Path;

class FileEventTask implements Runnable {

    final FileChangeEvent event;

    final HotDeployer owner;

    FileEventTask(HotDeployer owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        for (Pair<Path, Path> deployMapping : owner.directories) {
            Path sourcePath = deployMapping.first;
            Path targetPath = deployMapping.second;
            // Every matching mapping acts, so a file under two sources goes to both targets;
            // relativizing /p/src/a/b.xml against /p/src gives a/b.xml.
            if (event.getPath().startsWith(sourcePath)) {
                if (event.getType() != FileChangeEvent.Type.DELETE) {
                    owner.deployFile(sourcePath, targetPath, sourcePath.relativize(event.getPath()));
                } else {
                    owner.deleteFile(targetPath, sourcePath.relativize(event.getPath()));
                }
            }
        }
    }
}
