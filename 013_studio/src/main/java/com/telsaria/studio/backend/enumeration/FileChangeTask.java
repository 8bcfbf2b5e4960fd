/*
 * Applies one file change event to the enum model: a deletion removes the enum known for the path,
 * and any other event type either registers the file as a new enum or reloads the enum it already
 * maps to.
 */
package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Enum;

import java.nio.file.Path;

public class FileChangeTask implements Runnable {
    final Path path;
    final FileChangeEvent event;
    final EnumLoader manager;

    public FileChangeTask(EnumLoader manager, Path path, FileChangeEvent event) {
        this.manager = manager;
        this.path = path;
        this.event = event;
    }

    @Override
    public void run() {
        Enum e = manager.getEnum(path);
        // A deleted file that no enum maps to is ignored.
        if (event.getType() == FileChangeEvent.Type.DELETE) {
            if (e != null) {
                manager.removeEnum(e);
            }
        } else {
            // An unknown file may be any Java class; addEnum adds it only if it parses as
            // an enum.
            if (e == null) {
                manager.addEnum(path);
            } else {
                manager.load(e);
            }
        }
    }
}
