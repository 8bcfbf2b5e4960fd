/*
 * Supplies the editor-screen variant of the screen generation flow: the base generator creates and
 * fills the template, then calls configureTemplate, where this subclass binds the given entity
 * view to the entityView property.
 */
package com.telsaria.studio.backend.screen.template;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityView;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.Template;

class EditorScreenGenerator extends ScreenGenerator {

    final EntityView view;

    EditorScreenGenerator(ScreenTemplateGenerator owner, Entity entity, String groupId, ProjectModule module, String packageName, EntityView view) {
        super(owner, entity, groupId, module, packageName);
        this.view = view;
    }

    @Override
    protected void configureTemplate(Template template) {
        template.getProperty("entityView").setValue(view);
    }
}
