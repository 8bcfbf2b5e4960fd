// Stand-in for IntelliJ's com.intellij.openapi.startup.StartupManager (not in kotlin-compiler): runs what the code registers for when its project is initialized and opened; the host's project is open before the plug-in's code runs, so the code's activity runs at once.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

public class StartupManager {
    private static final Key<StartupManager> KEY = Key.create("host.startupManager");

    private final Project project;

    private StartupManager(Project project) {
        this.project = project;
    }

    public static StartupManager getInstance(Project project) {
        synchronized (KEY) {
            StartupManager manager = project.getUserData(KEY);
            if (manager == null) {
                manager = new StartupManager(project);
                project.putUserData(KEY, manager);
            }
            return manager;
        }
    }

    public void runWhenProjectIsInitialized(Runnable action) {
        runUnlessDisposed(action);
    }

    public void registerPostStartupActivity(Runnable runnable) {
        runUnlessDisposed(runnable);
    }

    public void runAfterOpened(Runnable runnable) {
        runUnlessDisposed(runnable);
    }

    private void runUnlessDisposed(Runnable runnable) {
        if (!project.isDisposed()) {
            runnable.run();
        }
    }
}
