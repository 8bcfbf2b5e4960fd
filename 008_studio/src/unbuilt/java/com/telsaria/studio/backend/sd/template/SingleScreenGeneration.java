/*
 * Single-screen step of ScreenGeneration, run for SINGLE_SCREEN with the "single-screen" template.
 * Before rendering, it stores the same supplied view in both the "browseView" and "editView"
 * properties, so one screen serves as browser and editor.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ProjectTemplate;
import com.telsaria.studio.common.model.ViewDescriptor;

class SingleScreenGeneration extends ScreenGeneration {

    final ViewDescriptor view;
    final ScreenGenerator owner5;

    SingleScreenGeneration(ScreenGenerator owner, Entity entity, String templateName, AppModule module, String packageName, ViewDescriptor view) {
        super(owner, entity, templateName, module, packageName);
        this.owner5 = owner;
        this.view = view;
    }

    @Override
    protected void configureScreen(ProjectTemplate screen) {
        screen.requirePropertyByCode("browseView").setValue(view);
        screen.requirePropertyByCode("editView").setValue(view);
    }

}
