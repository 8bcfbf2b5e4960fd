package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.common.model.Enum;

/**
 * Hands a saved enum to the enum source parser; EnumLoader runs it through the project's app lock.
 */
public class EnumSaveTask implements Runnable {
    final Enum enumToSave;
    final EnumLoader manager;

    public EnumSaveTask(EnumLoader manager, Enum enumToSave) {
        this.manager = manager;
        this.enumToSave = enumToSave;
    }

    @Override
    public void run() {
        manager.enumSourceParser.sourceToModel(enumToSave);
    }
}
