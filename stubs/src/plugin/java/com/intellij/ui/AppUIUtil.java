// Stand-in for IntelliJ's com.intellij.ui.AppUIUtil (IDE platform, not in kotlin-compiler): only
// invokeLaterIfProjectAlive, written from its caller; the runnable is run later on the real core
// application's UI queue unless the project has been disposed by then.
package com.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class AppUIUtil {
    public static void invokeLaterIfProjectAlive(@NotNull Project project, @NotNull Runnable runnable) {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                runnable.run();
            }
        });
    }
}
