/*
 * Global module for a custom project whose artifact coordinates come from that project's
 * presentationGav instead of being built from its own name.
 */
package com.telsaria.studio.common.model.base;

public class PresentationModule extends GlobalModule {
    public PresentationModule(CustomProject customProject, String moduleName) {
        super(customProject, moduleName);
    }

    @Override
    public String getGAV() {
        // The constructor accepts only a CustomProject, so the cast holds; the result is null
        // until setPresentationGav is called.
        CustomProject customProject = (CustomProject) baseProject;
        return customProject.getPresentationGav();
    }
}
