package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;

/**
 * Builds a browse screen whose template gets the given view as "browseView".
 */
class BrowseScreenBuilder extends ScreenBuilder {

    final View view;

    BrowseScreenBuilder(ScreenGenerator generator, Entity entity, String screenType, AbstractModule module, String packageName, View view) {
        super(generator, entity, screenType, module, packageName);
        this.view = view;
    }

    @Override
    protected void configureTemplate(CommonTemplate browseTemplate) {
        TemplateProperty browseViewProperty = browseTemplate.getPropertyByCode("browseView");
        browseViewProperty.setValue(view);
    }
}
