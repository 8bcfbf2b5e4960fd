package com.telsaria.studio.intellij.component;

import com.telsaria.studio.intellij.config.PluginConfig;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Project component holding the plug-in's settings of one project; dialogs read and change them
 * through getConfig.
 */
public class ProjectPlugin {

    private final PluginConfig config = new PluginConfig();

    public static ProjectPlugin getInstance(@NotNull Project project) {
        return project.getComponent(ProjectPlugin.class);
    }

    public PluginConfig getConfig() {
        return config;
    }
}
