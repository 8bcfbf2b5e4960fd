/*
 * Base for generating one entity screen. generate looks up a SCREEN template by directory name,
 * sets its "entity" property, applies the generator's defaults, calls the subclass hook, and then
 * has ScreenGenerator render the result. The template and the rendered screen are kept for the
 * getters, which return null until generate has run.
 */
package com.telsaria.studio.backend.screens.template;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.GeneratedScreen;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateType;

public abstract class ScreenBuilder {

    private Entity entity;
    private String screenType;
    private AppModule module;
    private String packageName;
    
    private Template screenTemplate;
    private GeneratedScreen screenView;

    final ScreenGenerator generator;

    public ScreenBuilder(ScreenGenerator generator, Entity entity, String screenType, AppModule module,
                         String packageName) {
        this.generator = generator;
        this.entity = entity;
        this.screenType = screenType;
        this.module = module;
        this.packageName = packageName;
    }

    /**
     * The hook runs after applyDefaults, so subclass values take effect. The target package is
     * packageName plus the entity segment: "com.app.web" with entity Customer gives
     * "com.app.web.customer" when the underscore setting is off.
     */
    public void generate() {
        screenTemplate = generator.templateFactory.getTemplateByDirName(generator.projectGroup, TemplateType.SCREEN, screenType);
        screenTemplate.getProperty("entity").setValue(entity);
        generator.applyDefaults(screenTemplate);
        configureScreen(screenTemplate);
        screenView = generator.buildScreen(screenTemplate, module,
                packageName + '.' + ScreenGenerator.getEntityPackageSegment(generator.projectGroup, entity));
    }

    /**
     * Subclasses set only their own template properties here; the template has already been
     * loaded, given its entity and filled with defaults.
     */
    protected abstract void configureScreen(Template screenTemplate);

    public Template getScreenTemplate() {
        return screenTemplate;
    }

    public GeneratedScreen getScreenView() {
        return screenView;
    }
}
