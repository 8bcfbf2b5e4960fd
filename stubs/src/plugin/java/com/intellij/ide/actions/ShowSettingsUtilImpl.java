// Stand-in for IntelliJ's com.intellij.ide.actions.ShowSettingsUtilImpl (not in kotlin-compiler): the
// groups of the settings dialog's pages. The host has no settings dialog, so there are none.
package com.intellij.ide.actions;

import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowSettingsUtilImpl {
    @NotNull
    public static ConfigurableGroup[] getConfigurableGroups(@Nullable Project project, boolean withIdeSettings) {
        return new ConfigurableGroup[0];
    }
}
