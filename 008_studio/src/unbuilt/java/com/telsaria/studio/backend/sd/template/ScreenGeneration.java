/*
 * Generates one entity screen in a fixed order. generate loads the named SCREEN template through
 * the owner's loader, sets its entity property and applies the owner's defaults. It then lets the
 * subclass fill view properties in configureScreen and has the owner build the descriptor.
 * getScreen and getResult stay null until generate has run, and the result is not registered in
 * the project here.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ProjectTemplate;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.TemplateType;

public abstract class ScreenGeneration {

    private Entity entity;
    private String templateName;
    private AppModule module;
    private String namePrefix;
    private ProjectTemplate screen;
    private ScreenDescriptor result;
    final ScreenGenerator owner;

    public ScreenGeneration(ScreenGenerator owner, Entity entity, String templateName, AppModule module, String namePrefix) {
        this.owner = owner;
        this.entity = entity;
        this.templateName = templateName;
        this.module = module;
        this.namePrefix = namePrefix;
    }

    public void generate() {
        screen = owner.screenFactory.getTemplate(owner.project, TemplateType.SCREEN, templateName);
        screen.requirePropertyByCode("entity").setValue(entity);
        owner.applyDefaults(screen);
        // configureScreen runs after applyDefaults, so the subclass writes the last values before
        // createScreen.
        configureScreen(screen);
        // Example: namePrefix "com.acme.web" and an entity of class "Order" give package
        // "com.acme.web.order".
        result = owner.createScreen(screen, module, namePrefix + "." + ScreenGenerator.getEntityPackageSegment(owner.project, entity),
                SourceLanguage.JAVA, null);
    }

    protected abstract void configureScreen(ProjectTemplate screen);

    public ProjectTemplate getScreen() {
        return screen;
    }

    public ScreenDescriptor getResult() {
        return result;
    }
}
