// Stand-in for IntelliJ's com.intellij.ide.plugins.InstalledPluginsState (not in kotlin-compiler): what
// the IDE knows of plug-in updates. The host checks no plug-in repository, so it knows of no newer version.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import org.jetbrains.annotations.NotNull;

public class InstalledPluginsState {
    private static final InstalledPluginsState INSTANCE = new InstalledPluginsState();

    @NotNull
    public static InstalledPluginsState getInstance() {
        return INSTANCE;
    }

    public boolean hasNewerVersion(@NotNull PluginId id) {
        return false;
    }
}
