// Stand-in for IntelliJ's com.intellij.psi.codeStyle.CodeStyleSettingsManager (not in kotlin-compiler): a project's code style settings, as CodeStyle keeps them.
package com.intellij.psi.codeStyle;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CodeStyleSettingsManager {
    @NotNull
    public static CodeStyleSettings getSettings(@NotNull Project project) {
        return CodeStyle.getSettings(project);
    }
}
