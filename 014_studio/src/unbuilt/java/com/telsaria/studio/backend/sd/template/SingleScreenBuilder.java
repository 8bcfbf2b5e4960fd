/*
 * Builds a combined browse-and-edit screen from the template named by its screen type. When
 * ScreenBuilder.build calls configure, the one view given to the constructor is used for both
 * browsing and editing.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.TemplateDescriptor;
import com.telsaria.studio.common.model.View;

class SingleScreenBuilder extends ScreenBuilder {

    final View view;

    SingleScreenBuilder(ScreenTemplateGenerator owner, EntityDescriptor entity,
                        String screenName, Module module, String packagePrefix, View view) {
        super(owner, entity, screenName, module, packagePrefix);
        this.view = view;
    }

    @Override
    protected void configure(TemplateDescriptor screenTemplate) {
        // The same view fills both "browseView" and "editView", so the list and the edit form load
        // the same attributes.
        screenTemplate.getPropertyByCode("browseView").setValue(view);
        screenTemplate.getPropertyByCode("editView").setValue(view);
    }
}
