package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.common.model.ClassDescriptor;

/**
 * Hands a saved enum to the enum processor; EnumManager runs it through the project's app lock.
 */
class EnumSaveTask implements Runnable {
    final ClassDescriptor enumToSave;
    final EnumManager manager;

    EnumSaveTask(EnumManager manager, ClassDescriptor enumToSave) {
        this.manager = manager;
        this.enumToSave = enumToSave;
    }

    @Override
    public void run() {
        manager.enumProcessor.onEnumSaved(enumToSave);
    }
}
