/*
 * Builds one template-driven screen for an entity. A subclass fixes the screen type and fills its
 * own template properties in configureTemplate. build() runs a fixed sequence: load the template,
 * set the entity, apply defaults, call the subclass hook, then create the screen. It keeps the
 * loaded template and the resulting screen for getTemplate and getScreen, which return null until
 * build has run.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TemplateProperty;

public abstract class ScreenBuilder {
    private Entity entity;
    private String screenType;
    private Module module;
    private String packageName;

    private CommonTemplate template;
    private Screen screen;
    final ScreenCreator generator;

    public ScreenBuilder(ScreenCreator generator, Entity entity, String screenType, Module module, String packageName) {
        this.generator = generator;
        this.entity = entity;
        this.screenType = screenType;
        this.module = module;
        this.packageName = packageName;
    }

    /**
     * The entity and default properties are set before configureTemplate, so a subclass sees them
     * already filled. The screen is created last, from the fully configured template. The target
     * package is packageName plus a dot plus the entity folder name from ScreenCreator.
     */
    public void build() {
        template = generator.appTemplateLoader.findCubaTemplateByDirName(module.getProject(), CommonTemplate.TemplateType.SCREEN, this.screenType);
        TemplateProperty entityProperty = template.getProperty("entity");
        entityProperty.setValue(entity);
        generator.initDefaultTemplateProperties(template);
        configureTemplate(template);
        screen = generator.create(template, module, packageName + "." + ScreenCreator.generateEntityFolderName(module.getProject(), entity), SourceType.JAVA, null);
    }

    protected abstract void configureTemplate(CommonTemplate template);

    public CommonTemplate getTemplate() {
        return template;
    }

    public Screen getScreen() {
        return screen;
    }
}
