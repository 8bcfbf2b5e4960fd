/*
 * Module named "web-toolkit". That name also gives the module's src directory and its Gradle
 * variable "web-toolkitModule". It accepts only the project-package WebToolkitModule as a base
 * module.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.project.BaseModule;

public class WebToolkitModule extends Module {
    public static final String NAME = "web-toolkit";

    public WebToolkitModule(Project project) {
        super(project, "web-toolkit", "Web Toolkit Module");
    }

    @Override
    public boolean acceptsModule(BaseModule baseModule) {
        return baseModule instanceof com.telsaria.studio.common.model.project.WebToolkitModule;
    }
}
