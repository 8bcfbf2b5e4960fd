/*
 * Builds a browse screen from the template registered under the screen type name it is given.
 * ScreenBuilder.build fetches the template, sets its entity and initialises its properties, then
 * calls configure here.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.TemplateDescriptor;
import com.telsaria.studio.common.model.View;

class BrowseScreenBuilder extends ScreenBuilder {

    final View view;

    BrowseScreenBuilder(ScreenTemplateGenerator owner, EntityDescriptor entity,
                        String screenName, Module module, String packagePrefix, View view) {
        super(owner, entity, screenName, module, packagePrefix);
        this.view = view;
    }

    @Override
    protected void configure(TemplateDescriptor screenTemplate) {
        // The view chosen by the generator becomes the template's "entityView" value before the
        // screen sources are rendered.
        screenTemplate.getPropertyByCode("entityView").setValue(view);
    }
}
