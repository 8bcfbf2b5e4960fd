// Stand-in for IntelliJ's com.intellij.ide.projectView.ProjectViewSettings (not in kotlin-compiler): the project view's settings, which the code's settings override.
package com.intellij.ide.projectView;

public interface ProjectViewSettings extends ViewSettings {
    default boolean isShowExcludedFiles() {
        return false;
    }
}
