/*
 * Supplies the single-screen variant of the screen generation flow: after the base generator
 * creates and fills the template, configureTemplate binds one shared entity view to both the
 * browseView and editView properties.
 */
package com.telsaria.studio.backend.screen.template;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityView;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.Template;

class SingleScreenGenerator extends ScreenGenerator {

    final EntityView view;

    SingleScreenGenerator(ScreenTemplateGenerator owner, Entity entity, String groupId, ProjectModule module, String packageName, EntityView view) {
        super(owner, entity, groupId, module, packageName);
        this.view = view;
    }

    @Override
    protected void configureTemplate(Template template) {
        template.getProperty("browseView").setValue(view);
        template.getProperty("editView").setValue(view);
    }
}
