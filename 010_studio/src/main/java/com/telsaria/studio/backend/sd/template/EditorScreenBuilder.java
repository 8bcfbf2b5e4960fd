/*
 * Builder for editor screens. It plugs into the base build sequence by writing the view given at
 * construction into the template's "editView" property before the screen is created.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;

class EditorScreenBuilder extends ScreenBuilder {

    final View view;

    EditorScreenBuilder(ScreenCreator generator, Entity entity, String screenType, Module module, String packageName, View view) {
        super(generator, entity, screenType, module, packageName);
        this.view = view;
    }

    @Override
    protected void configureTemplate(CommonTemplate editorTemplate) {
        // The property lookup is not null-checked, so the loaded template has to declare
        // "editView".
        TemplateProperty editViewProperty = editorTemplate.getProperty("editView");
        editViewProperty.setValue(view);
    }
}
