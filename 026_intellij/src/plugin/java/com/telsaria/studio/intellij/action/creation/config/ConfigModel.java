/*
 * Carries the choices made in ConfigCreationDialog to ConfigCreator: class name, package, source
 * type, module, and the source language that template selection reads through SourceLanguageOwner.
 */
package com.telsaria.studio.intellij.action.creation.config;

import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.intellij.ui.dialog.SourceLanguageOwner;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;

public class ConfigModel implements SourceLanguageOwner {

    private final String className;
    private final String packageName;
    private final ConfigSourceType sourceType;
    private final SourceLanguage sourceLanguage;
    private Module module;

    /**
     * Package-private, so only code in this package, such as the dialog's createResult, builds
     * instances; no value is checked here.
     */
    ConfigModel(String className, String packageName, ConfigSourceType sourceType, SourceLanguage sourceLanguage, Module module) {
        this.className = className;
        this.packageName = packageName;
        this.sourceType = sourceType;
        this.sourceLanguage = sourceLanguage;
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

    @NotNull
    @Override
    public SourceLanguage getSourceLanguage() {
        return sourceLanguage;
    }
}
