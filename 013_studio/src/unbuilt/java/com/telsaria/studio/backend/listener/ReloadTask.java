/*
 * Runs one file-change reaction for EntityListenerLoader. It looks up the descriptor already
 * loaded for the path. A DELETE removes that descriptor if one exists. Any other change kind loads
 * the file only when no descriptor is found, so changes to a listener file that is already known
 * are not reloaded here.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.model.EntityDescriptor;

import java.nio.file.Path;

class ReloadTask implements Runnable {
    final Path path;
    final FileChangeType changeKind;
    final EntityListenerLoader loader;

    ReloadTask(EntityListenerLoader loader, Path path, FileChangeType changeKind) {
        this.loader = loader;
        this.path = path;
        this.changeKind = changeKind;
    }

    @Override
    public void run() {
        EntityDescriptor descriptor = loader.listenerStore.findByPath(path);
        if (changeKind == FileChangeType.DELETE) {
            if (descriptor != null) {
                loader.removeListener(descriptor);
            }
        } else {
            if (descriptor == null) {
                //if listener wasn't in session before
                loader.reloadFile(path);
            }
        }
    }
}
