/*
 * Mutable box around one Entity, kept in the folder field and replaceable through setFolder.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

public class ModelFolderHolder {

    private Entity folder;

    public ModelFolderHolder(final Entity folder) {
        this.folder = folder;
    }

    public Entity getFolder() {
        return folder;
    }

    public void setFolder(final Entity folder) {
        this.folder = folder;
    }
}
