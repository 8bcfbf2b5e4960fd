// Stand-in for IntelliJ's com.intellij.application.options.CodeStyle (IDE platform, not in
// kotlin-compiler): a project's code style settings, kept on the project; doWithTemporarySettings
// puts other settings in their place while a runnable runs.
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class CodeStyle {
    private static final Key<CodeStyleSettings> SETTINGS = Key.create("CodeStyle.settings");
    private static final Key<CodeStyleSettings> TEMPORARY_SETTINGS = Key.create("CodeStyle.temporarySettings");

    @NotNull
    public static CodeStyleSettings getSettings(@NotNull Project project) {
        CodeStyleSettings temporary = project.getUserData(TEMPORARY_SETTINGS);
        if (temporary != null) {
            return temporary;
        }
        synchronized (CodeStyle.class) {
            CodeStyleSettings settings = project.getUserData(SETTINGS);
            if (settings == null) {
                // Settings here are a fresh default CodeStyleSettings kept in the project's user
                // data, unlike IntelliJ, which takes them from the project's
                // CodeStyleSettingsManager.
                settings = new CodeStyleSettings();
                project.putUserData(SETTINGS, settings);
            }
            return settings;
        }
    }

    @NotNull
    public static CodeStyleSettings getSettings(@NotNull PsiFile file) {
        return getSettings(file.getProject());
    }

    public static void doWithTemporarySettings(@NotNull Project project, @NotNull CodeStyleSettings tempSettings,
                                               @NotNull Runnable runnable) {
        CodeStyleSettings previous = project.getUserData(TEMPORARY_SETTINGS);
        project.putUserData(TEMPORARY_SETTINGS, tempSettings);
        try {
            runnable.run();
        } finally {
            project.putUserData(TEMPORARY_SETTINGS, previous);
        }
    }
}
