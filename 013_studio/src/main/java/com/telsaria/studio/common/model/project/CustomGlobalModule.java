/*
 * Global module of a CustomProject whose GAV is that project's presentationGav, which stays null
 * until setPresentationGav is called.
 */
package com.telsaria.studio.common.model.project;

public class CustomGlobalModule extends GlobalModule {
    public CustomGlobalModule(CustomProject customProject, String suffix) {
        super(customProject, suffix);
    }

    @Override
    public String getGAV() {
        CustomProject customProject = (CustomProject) baseProject;
        return customProject.getPresentationGav();
    }
}
