package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.common.model.ClassDescriptor;

/**
 * Replaces a descriptor's source with text read from disk. EnumManager submits it to the app lock.
 */
class EnumSourceUpdateTask implements Runnable {
    final ClassDescriptor enumModel;
    final String source;
    final EnumManager manager;

    EnumSourceUpdateTask(EnumManager manager, ClassDescriptor enumModel, String source) {
        this.manager = manager;
        this.enumModel = enumModel;
        this.source = source;
    }

    @Override
    public void run() {
        enumModel.setSource(source);
    }
}
