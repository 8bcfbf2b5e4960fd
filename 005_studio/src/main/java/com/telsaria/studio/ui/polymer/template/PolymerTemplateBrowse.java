/*
 * Drives the page for creating a Polymer component from a template. activate fills the palette,
 * either with templates built from external generators that carry an "answers" option or with
 * built-in component templates filtered by the project's Polymer version. It then wires palette
 * selection to the properties layout. applyTemplate validates the chosen template's properties,
 * starts asynchronous creation through PolymerComponentCreator and, when asked, opens the design
 * page for the new component once creation finishes. The palette and the properties layout share
 * the main split, and the palette is placed in it only when activation succeeds.
 */
package com.telsaria.studio.ui.polymer.template;

import com.telsaria.studio.backend.polymer.PolymerComponentCreator;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.CommonTemplate.TemplateType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.common.model.polymer.PolymerProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.polymer.PolymerComponentDesignPage;
import com.telsaria.studio.ui.template.browse.PaletteTemplatesLayout;
import com.telsaria.studio.ui.template.browse.TemplateBrowse;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class PolymerTemplateBrowse extends TemplateBrowse {

    private Project project;
    private PolymerComponentCreator polymerComponentCreator;

    private PolymerTemplatePropertiesLayout templatePropertiesLayout;

    public PolymerTemplateBrowse(App app,
                                 PageContainer pageContainer,
                                 Messages msg,
                                 StatManager statManager,
                                 PaletteTemplatesLayout paletteTemplatesLayout,
                                 PolymerTemplatePropertiesLayout templatePropertiesLayout,
                                 PolymerComponentCreator polymerComponentCreator,
                                 Project project) {
        super(app, pageContainer, msg, statManager, paletteTemplatesLayout);

        this.polymerComponentCreator = polymerComponentCreator;
        this.templatePropertiesLayout = templatePropertiesLayout;
        this.project = project;

        // The properties layout occupies the second pane from construction on; the first pane gets
        // the palette in activate.
        mainSplit.setSecondComponent(templatePropertiesLayout);
    }

    /**
     * Returns false and leaves the palette untouched while the project's package.json is not yet
     * loaded; otherwise it fills the palette and returns true.
     */
    public boolean activate(String dir, @Nullable Entity entity,
                            @Nullable View view) {
        final PolymerProject polymerProject = project.getPolymerProject();
        if (polymerProject.getPackageJson() == null) {
            app.showWrapNotification("Please wait for Polymer module initialization");
            return false;
        }

        mainSplit.setFirstComponent(paletteTemplatesLayout);

        final Integer projectPolymerVersion = polymerProject.getPolymerVersion();
        // A non-null entity restricts the palette to templates that take an entity.
        boolean onlyEntityTemplate = entity != null;

        paletteTemplatesLayout.setOnlyEntityTemplate(onlyEntityTemplate);

        // external components
        if (polymerProject.isGeneratedOutside()) {
            // Only generators whose options map contains the "answers" key are offered. Each one
            // is converted by generatorToCommonTemplate, and in entity mode it is kept only if one
            // of its parameters has the ENTITY property type.
            Stream<CommonTemplate> templatesStream = polymerProject.getGeneratorsInfo().getGenerators().stream()
                    .filter(g -> g.getOptions() != null && g.getOptions().containsKey("answers"))
                    .map(this::generatorToCommonTemplate)
                    .filter(t -> {
                        if (onlyEntityTemplate) {
                            return t.getProperties().stream()
                                    .anyMatch(property -> property.getPropertyType() == TemplateProperty.PropertyType.ENTITY);
                        } else {
                            return true;
                        }
                    });

            paletteTemplatesLayout.setTemplates(templatesStream);
        } else {
            // templates matching the project's Polymer version
            paletteTemplatesLayout.refreshItems(TemplateType.POLYMER_COMPONENT,
                    template -> {
                        // Trace: for project version 1 or null, templates with no version are
                        // shown. For project version 2, a template with no version fails both
                        // checks because "2" does not equal null, while a template with version
                        // "2" passes the equality check. When the project version is null, every
                        // template is shown.
                        if (template.getPolymerVersion() == null && (projectPolymerVersion == null || projectPolymerVersion.equals(1)))
                            return true;

                        return projectPolymerVersion == null
                                || projectPolymerVersion.toString().equals(template.getPolymerVersion());
                    });
        }
        // The listener captures the entity, view and dir of this activate call and passes them on
        // each time a template is selected.
        paletteTemplatesLayout.setValueChangeListener(template -> {
            templatePropertiesLayout.setEntity(entity);
            templatePropertiesLayout.setView(view);
            templatePropertiesLayout.activate(template, dir);
        });
        return true;
    }

    @Override
    protected void applyTemplate(boolean openDesigner) {
        final CommonTemplate template = paletteTemplatesLayout.getSelectedValue();
        if (template == null) {
            app.showWrapNotification(msg.get("TemplateBrowse.templateIsNull"));
            return;
        }

        // Creation is skipped when the properties layout rejects its values.
        if (!templatePropertiesLayout.commit(template))
            return;

        // Creation runs asynchronously; only the returned future ties later steps to its
        // completion.
        CompletableFuture<PolymerComponent> completableFuture =
                polymerComponentCreator.create(template,
                        templatePropertiesLayout.getDirName(),
                        templatePropertiesLayout.addToMenu());

        // Without openDesigner the future is not waited on, and nothing further happens on this
        // page.
        if (openDesigner) {
            // thenAccept runs only if creation completes normally, and the page changes are routed
            // through app.access instead of running directly on the completing thread.
            completableFuture.thenAccept(polymerComponent ->
                    app.access(() -> {
                        // The current page is closed before the design page for the new component
                        // is opened.
                        pageContainer.closePage(true);
                        PolymerComponentDesignPage polymerDesignPage = app.getBean(PolymerComponentDesignPage.class);
                        polymerDesignPage.setPolymerComponent(polymerComponent);
                        pageContainer.openPage(polymerDesignPage);
                    }));
        }
    }

    @Override
    public String getPageCaption() {
        return msg.get("PolymerTemplateBrowse.caption");
    }

    /**
     * Builds a palette entry from an external generator: its name and parameters become the
     * template's name and properties, it is flagged as base and external, and the icon depends on
     * whether the project is Polymer-based.
     */
    private CommonTemplate generatorToCommonTemplate(GeneratorInfo generatorInfo) {
        CommonTemplate template = new CommonTemplate();
        template.setName(generatorInfo.getName());
        template.setBase(true);

        if (project.getPolymerProject().isPolymerBased())
            template.setIcon("resource://template/polymer_template_blank.svg");
        else
            template.setIcon("resource://template/template_blank.svg");

        template.setExternal(true);
        template.setTemplateType(TemplateType.POLYMER_COMPONENT);
        template.setProperties(generatorInfo.getParams());

        return template;
    }
}
