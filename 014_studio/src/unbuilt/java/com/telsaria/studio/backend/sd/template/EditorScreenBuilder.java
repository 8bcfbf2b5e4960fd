/*
 * Builds an editor screen from the template registered under the screen type name it is given.
 * ScreenBuilder.build fetches the template, sets its entity and initialises its properties, then
 * calls configure here.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.TemplateDescriptor;
import com.telsaria.studio.common.model.View;

class EditorScreenBuilder extends ScreenBuilder {

    final View view;

    EditorScreenBuilder(ScreenTemplateGenerator owner, EntityDescriptor entity,
                        String screenName, Module module, String packagePrefix, View view) {
        super(owner, entity, screenName, module, packagePrefix);
        this.view = view;
    }

    @Override
    protected void configure(TemplateDescriptor screenTemplate) {
        // The editor gets the same shared view as the browse screen, set through the "entityView"
        // property before rendering.
        screenTemplate.getPropertyByCode("entityView").setValue(view);
    }
}
