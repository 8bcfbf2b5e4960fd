/*
 * A Runnable that appends one screen to a base project's screen list when run; ScreenLoader hands
 * it to the project's app lock so the list changes through that lock rather than directly.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.sd.RegisteredScreensLoader;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseScreen;

public class AddScreenTask implements Runnable {
    final BaseProject baseProject;
    final BaseScreen moduleProject;
    final RegisteredScreensLoader loader;

    public AddScreenTask(RegisteredScreensLoader loader, BaseProject baseProject, BaseScreen moduleProject) {
        this.loader = loader;
        this.baseProject = baseProject;
        this.moduleProject = moduleProject;
    }

    @Override
    public void run() {
        baseProject.getScreens().add(moduleProject);
    }
}
