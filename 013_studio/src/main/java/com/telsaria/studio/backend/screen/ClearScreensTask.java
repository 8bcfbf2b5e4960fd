/*
 * A Runnable that empties a base project's screen list; ScreenLoader runs it through the app lock
 * before it reloads that base project's window config files.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.sd.RegisteredScreensLoader;

import com.telsaria.studio.common.model.base.BaseProject;

public class ClearScreensTask implements Runnable {
    final BaseProject baseProject;
    final RegisteredScreensLoader loader;

    public ClearScreensTask(RegisteredScreensLoader loader, BaseProject baseProject) {
        this.loader = loader;
        this.baseProject = baseProject;
    }

    @Override
    public void run() {
        baseProject.getScreens().clear();
    }
}
