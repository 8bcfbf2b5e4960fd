/*
 * Editor-screen step of ScreenGeneration. The owner runs it for EDITOR and BROWSER_AND_EDITOR
 * types with the "editor-screen" template. Before rendering, it stores the supplied view in the
 * template's "editView" property.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ProjectTemplate;
import com.telsaria.studio.common.model.ViewDescriptor;

class EditorScreenGeneration extends ScreenGeneration {

    final ViewDescriptor view;
    final ScreenGenerator owner4;

    EditorScreenGeneration(ScreenGenerator owner, Entity entity, String sourceTemplate, AppModule module, String screenKey, ViewDescriptor view) {
        super(owner, entity, sourceTemplate, module, screenKey);
        owner4 = owner;
        this.view = view;
    }

    @Override
    protected void configureScreen(ProjectTemplate screen) {
        screen.requirePropertyByCode("editView").setValue(view);
    }

}
