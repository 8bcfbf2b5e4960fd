/*
 * Carries the dialog's choices (class name, package, source type and target module) from
 * ConfigCreationDialog to ConfigCreator.
 */
package com.telsaria.studio.intellij.action.creation.config;

import com.intellij.openapi.module.Module;

public class ConfigModel {

    private final String className;
    private final String packageName;
    private final ConfigSourceType sourceType;
    private Module module;

    /**
     * Package-private, so only classes in this package can build a model.
     */
    ConfigModel(String className, String packageName, ConfigSourceType sourceType, Module module) {
        this.className = className;
        this.packageName = packageName;
        this.sourceType = sourceType;
        this.module = module;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public ConfigSourceType getSourceType() {
        return sourceType;
    }

    public Module getModule() {
        return module;
    }
}
