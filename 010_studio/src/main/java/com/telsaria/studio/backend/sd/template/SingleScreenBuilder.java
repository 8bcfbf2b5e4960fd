/*
 * Builder for the single screen that both lists and edits. It stores the same view in both the
 * "browseView" and "editView" properties of the loaded template, so listing and editing in the
 * produced screen use one view.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;

class SingleScreenBuilder extends ScreenBuilder {

    final View view;

    SingleScreenBuilder(ScreenCreator generator, Entity entity, String screenType, Module module, String packageName, View view) {
        super(generator, entity, screenType, module, packageName);
        this.view = view;
    }

    @Override
    protected void configureTemplate(CommonTemplate singleTemplate) {
        // Neither lookup is null-checked, so the template has to declare both properties. Each
        // property receives the same view object.
        TemplateProperty browseViewProperty = singleTemplate.getProperty("browseView");
        browseViewProperty.setValue(view);
        TemplateProperty editViewProperty = singleTemplate.getProperty("editView");
        editViewProperty.setValue(view);
    }
}
