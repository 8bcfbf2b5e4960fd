/*
 * Configures a combined screen template by setting both its "browseView" and "editView" properties
 * to one entity view. ScreenGenerator uses it with the "single-screen" template directory for the
 * SINGLE_SCREEN type.
 */
package com.telsaria.studio.backend.screens.template;

import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.View;

class SingleScreenBuilder extends ScreenBuilder {
    final View entityView;
    final ScreenGenerator screenGenerator;

    SingleScreenBuilder(ScreenGenerator generator, Entity entity, String screenType, AppModule module, String packageName, View entityView) {
        super(generator, entity, screenType, module, packageName);
        this.screenGenerator = generator;
        this.entityView = entityView;
    }

    @Override
    protected void configureScreen(Template screenTemplate) {
        // Both properties receive the identical View object, so a change to that view affects both
        // parts of the screen.
        screenTemplate.getProperty("browseView").setValue(entityView);
        screenTemplate.getProperty("editView").setValue(entityView);
    }
}
