// Stand-in for IntelliJ's com.intellij.ide.projectView.ViewSettings (not in kotlin-compiler): the view settings a project view node is built with; the code's settings override what they change.
package com.intellij.ide.projectView;

public interface ViewSettings {
    default boolean isFlattenPackages() {
        return false;
    }

    default boolean isShowMembers() {
        return false;
    }
}
