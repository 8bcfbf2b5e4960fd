/*
 * Drives the generation of one screen for one entity. generate creates a SCREEN template for the
 * key the caller passes, sets its entity property, lets the owner fill default values, lets the
 * subclass set its own properties, and then has the owner render and write the descriptor. The
 * template and descriptor are only available through the getters after generate has run; before
 * that both getters return null.
 */
package com.telsaria.studio.backend.screen.template;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateType;

public abstract class ScreenGenerator {

    private Entity entity;

    private String screenKey;

    private ProjectModule project;

    private String packageName;

    private Template screenTemplate;

    private ScreenDescriptor screenDescriptor;

    final ScreenTemplateGenerator owner;

    public ScreenGenerator(ScreenTemplateGenerator owner, Entity entity, String screenKey, ProjectModule project, String packageName) {
        this.owner = owner;
        this.entity = entity;
        this.screenKey = screenKey;
        this.project = project;
        this.packageName = packageName;
    }

    public void generate() {
        this.screenTemplate = this.owner.templateFactory.createTemplate(this.owner.project, TemplateType.SCREEN, this.screenKey);
        screenTemplate.getProperty("entity").setValue(this.entity);
        this.owner.fillDefaultValues(screenTemplate);

        configureTemplate(screenTemplate);

        // The target package gets the entity subpackage appended; for example, with default
        // settings a base package app.web and an entity class Order give app.web.order.
        this.screenDescriptor = this.owner.generateScreen(screenTemplate, project, packageName + "." + ScreenTemplateGenerator.getEntitySubpackage(this.owner.project, entity));
    }

    protected abstract void configureTemplate(Template screenTemplate);

    public Template getScreenTemplate() {
        return screenTemplate;
    }

    public ScreenDescriptor getScreenDescriptor() {
        return screenDescriptor;
    }
}
