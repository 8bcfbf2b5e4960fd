/*
 * Supplies one entity view to a screen template's "entityView" property. ScreenGenerator creates
 * it with the "browse-screen" template directory and passes the view it built or reused for the
 * entity.
 */
package com.telsaria.studio.backend.screens.template;

import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.View;

class BrowseScreenBuilder extends ScreenBuilder {
    final View entityView;
    final ScreenGenerator screenGenerator;

    BrowseScreenBuilder(ScreenGenerator generator, Entity entity, String screenType, AppModule module, String packageName, View entityView) {
        super(generator, entity, screenType, module, packageName);
        this.screenGenerator = generator;
        this.entityView = entityView;
    }

    @Override
    protected void configureScreen(Template screenTemplate) {
        // This runs after applyDefaults in ScreenBuilder.generate, so this value wins over
        // anything the defaults left in "entityView".
        screenTemplate.getProperty("entityView").setValue(entityView);
    }
}
