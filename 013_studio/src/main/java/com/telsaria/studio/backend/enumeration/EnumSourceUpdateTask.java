package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.common.model.Enum;

/**
 * Replaces a descriptor's source with text read from disk. EnumLoader submits it to the app lock.
 */
public class EnumSourceUpdateTask implements Runnable {
    final Enum enumModel;
    final String source;
    final EnumLoader manager;

    public EnumSourceUpdateTask(EnumLoader manager, Enum enumModel, String source) {
        this.manager = manager;
        this.enumModel = enumModel;
        this.source = source;
    }

    @Override
    public void run() {
        enumModel.setSource(source);
    }
}
