package com.telsaria.studio.ui.app;

/**
 * Called after initUpdateInfo has replaced the update info.
 */
public interface UpdateInfoListener {
    void onInitUpdateInfo();
}
