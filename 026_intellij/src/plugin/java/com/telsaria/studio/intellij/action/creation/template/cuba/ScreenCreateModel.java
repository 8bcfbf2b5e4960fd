/*
 * Carries the package name, module and language chosen while creating a screen, on top of the base
 * template model. All three are plain setters and getters with no checks. Each value stays null
 * until its setter is called.
 */
package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.telsaria.studio.intellij.action.creation.template.AbstractCreateFromTemplateModel;
import com.intellij.openapi.module.Module;

public class ScreenCreateModel extends AbstractCreateFromTemplateModel {

    private String packageName;
    private Module module;
    private String language;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public Module getModule() {
        return module;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
