/*
 * Callback that UpdateChecker runs after the browser supplies fresh update information.
 */
package com.telsaria.studio.ui.app;

public interface UpdateInfoListener {
    void onInitUpdateInfo();
}
