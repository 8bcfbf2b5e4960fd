package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TemplateProperty;

/**
 * Creates one screen from a screen template looked up by type. Subclasses only set view
 * properties.
 */
public abstract class ScreenBuilder {
    private Entity entity;
    private String screenType;
    private AbstractModule module;
    private String packageName;

    private CommonTemplate template;
    private Screen screen;
    final ScreenGenerator generator;

    public ScreenBuilder(ScreenGenerator generator, Entity entity, String screenType, AbstractModule module, String packageName) {
        this.generator = generator;
        this.entity = entity;
        this.screenType = screenType;
        this.module = module;
        this.packageName = packageName;
    }

    /**
     * The order matters. The entity is set, defaults are applied, and then the subclass configures
     * the template, so subclass values override defaults. The controller is always Java, and the
     * entity's package name is appended to the package.
     */
    public void build() {
        template = generator.templateFactory.findTemplate(generator.project, CommonTemplate.TemplateType.SCREEN, this.screenType);
        TemplateProperty entityProperty = template.getPropertyByCode("entity");
        entityProperty.setValue(entity);
        generator.applyDefaultValues(template);
        configureTemplate(template);
        screen = generator.createScreen(template, module, packageName + "." + ScreenGenerator.entityPackageName(generator.project, entity), Language.JAVA, null);
    }

    protected abstract void configureTemplate(CommonTemplate template);

    /**
     * Null until build has run.
     */
    public CommonTemplate getTemplate() {
        return template;
    }

    public Screen getScreen() {
        return screen;
    }
}
