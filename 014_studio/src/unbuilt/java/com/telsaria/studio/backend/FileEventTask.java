package com.telsaria.studio.backend;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.a.ChangeType;
import com.telsaria.studio.common.a.FileChangeEvent;

import java.nio.file.Path;

/**
 * Applies one file event against the mappings current when the task runs. Every mapping whose
 * source contains the path is used, so one file can reach several targets. DELETE removes the
 * copy, and other change types copy the file.
 */
class FileEventTask implements Runnable {

    final FileChangeEvent event;

    final HotDeployManager owner;

    FileEventTask(HotDeployManager owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        for (Pair<Path, Path> deployMapping : owner.deployMappings) {
            Path sourcePath = deployMapping.first;
            Path targetPath = deployMapping.second;
            if (event.getPath().startsWith(sourcePath)) {
                if (event.getChangeType() != ChangeType.DELETE) {
                    owner.deployChangedFile(sourcePath, targetPath, sourcePath.relativize(event.getPath()));
                } else {
                    owner.removeDeployedFile(targetPath, sourcePath.relativize(event.getPath()));
                }
            }
        }
    }
}
