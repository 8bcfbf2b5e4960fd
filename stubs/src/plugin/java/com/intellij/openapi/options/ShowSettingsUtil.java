// Stand-in for IntelliJ's com.intellij.openapi.options.ShowSettingsUtil (IDE platform, not in
// kotlin-compiler): only showSettingsDialog. The host has no settings dialog, so it logs which
// settings page the user is sent to.
package com.intellij.openapi.options;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowSettingsUtil {
    private static final Logger LOG = Logger.getInstance(ShowSettingsUtil.class);
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    public void showSettingsDialog(@Nullable Project project, @NotNull String nameToSelect) {
        LOG.info("Open the settings page '" + nameToSelect + "'");
    }
}
