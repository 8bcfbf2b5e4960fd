/*
 * Module created for a custom project type that has no dedicated class; it keeps its owning
 * project and the Gradle module name it was declared with.
 */
package com.telsaria.studio.common.model.base;

class CustomModule extends BaseModule {
    final String gradleModuleName;
    final CustomProject owner;

    CustomModule(CustomProject owner, BaseProject project, String name, boolean isDefault, boolean dataTypes,
                 boolean scripts, boolean screens, String gradleModuleName) {
        super(project, name, isDefault, dataTypes, scripts, screens);
        this.owner = owner;
        this.gradleModuleName = gradleModuleName;
    }

    /**
     * Appends "Module" to the stored name, so a module declared with type "foo" yields
     * "fooModule".
     */
    @Override
    public String getGradleBuildVariableName() {
        return gradleModuleName + "Module";
    }
}
