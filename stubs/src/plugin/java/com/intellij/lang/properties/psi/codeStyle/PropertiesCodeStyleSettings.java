// Stand-in for IntelliJ's com.intellij.lang.properties.psi.codeStyle.PropertiesCodeStyleSettings
// (Properties plug-in, not in kotlin-compiler): the project's key/value delimiter for properties
// files. The core keeps no code-style settings, so it is the format's plain '='.
package com.intellij.lang.properties.psi.codeStyle;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class PropertiesCodeStyleSettings {
    private static final PropertiesCodeStyleSettings DEFAULT = new PropertiesCodeStyleSettings();

    @NotNull
    public static PropertiesCodeStyleSettings getInstance(@NotNull Project project) {
        return DEFAULT;
    }

    public char getDelimiter() {
        return '=';
    }
}
