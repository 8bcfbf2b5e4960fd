/*
 * Browse-screen step of ScreenGeneration. The owner runs it for BROWSER and BROWSER_AND_EDITOR
 * types with the "browse-screen" template. Before rendering, it stores the supplied view in the
 * template's "browseView" property.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ProjectTemplate;
import com.telsaria.studio.common.model.ViewDescriptor;

class BrowseScreenGeneration extends ScreenGeneration {

    final ViewDescriptor view;
    final ScreenGenerator owner3;

    BrowseScreenGeneration(ScreenGenerator owner, Entity entity, String templateName, AppModule module, String packageName, ViewDescriptor view) {
        super(owner, entity, templateName, module, packageName);
        this.owner3 = owner;
        this.view = view;
    }

    @Override
    protected void configureScreen(ProjectTemplate screen) {
        screen.requirePropertyByCode("browseView").setValue(view);
    }

}
