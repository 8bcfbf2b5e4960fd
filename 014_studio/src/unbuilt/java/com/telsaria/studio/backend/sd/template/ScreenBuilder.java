/*
 * Drives the generation of one screen for one entity, with subclasses plugging in
 * template-specific property values. build is the single entry point: it fetches the template by
 * screen type, fills the entity and common properties, lets configure adjust it, then asks the
 * owning generator to render and save the screen. Both getters return null until build has run.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.EditableScreen;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.TemplateDescriptor;
import com.telsaria.studio.common.model.TemplateType;

public abstract class ScreenBuilder {

    private EntityDescriptor entity;
    private String screenType;
    private Module module;
    private String packagePrefix;

    private TemplateDescriptor template;
    private EditableScreen screen;

    final ScreenTemplateGenerator owner;

    public ScreenBuilder(ScreenTemplateGenerator owner, EntityDescriptor entity,
                         String screenType, Module module, String packagePrefix) {
        this.owner = owner;
        this.entity = entity;
        this.screenType = screenType;
        this.module = module;
        this.packagePrefix = packagePrefix;
    }

    /**
     * The order matters: configure runs after initProperties, so values a subclass sets are not
     * overwritten by the generator's defaults, and all of it happens before rendering.
     */
    public void build() {
        template = owner.templateFactory.getTemplate(owner.project, TemplateType.SCREEN,
                screenType);
        template.getPropertyByCode("entity").setValue(entity);
        owner.initProperties(template);
        configure(template);
        // The target package is the prefix plus the lower-cased entity class name, so prefix
        // "com.acme.web" and class "Customer" give "com.acme.web.customer".
        screen = owner.createScreenTemplate(template, module,
                packagePrefix + "." + entity.getClassName().toLowerCase());
    }

    protected abstract void configure(TemplateDescriptor screenTemplate);

    public TemplateDescriptor getTemplate() {
        return template;
    }

    public EditableScreen getScreen() {
        return screen;
    }
}
