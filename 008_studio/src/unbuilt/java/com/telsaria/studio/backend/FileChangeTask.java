/*
 * Applies one file change event to every mapping whose source directory contains the changed path.
 * A deletion removes the file from that mapping's target, and any other change type deploys it
 * there.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;

import java.nio.file.Path;

class FileChangeTask implements Runnable {
    final FileChangeEvent event;

    final HotDeploy owner;

    FileChangeTask(HotDeploy owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        for (Pair<Path, Path> pair : owner.mappings) {
            Path src = pair.first;
            Path dst = pair.second;

            // Path.startsWith compares whole name elements, so "src2/x" is not under "src".
            if (event.getPath().startsWith(src)) {
                if (event.getType() != FileChangeType.DELETE) {
                    owner.deployFile(src, dst, src.relativize(event.getPath()));
                } else {
                    owner.removeFile(dst, src.relativize(event.getPath()));
                }
            }
        }
    }
}
