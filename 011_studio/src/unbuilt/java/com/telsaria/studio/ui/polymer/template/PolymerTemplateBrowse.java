/*
 * Presents the Polymer template picker. browse puts the template list in the split layout's first
 * pane, next to the properties panel placed in the second pane by the constructor, and each
 * selection re-binds that panel. createComponent is reached through the EditorPresenter base. It
 * checks the selection, lets the panel save its values, asks ComponentFactory for a new component
 * in the chosen directory and publishes ComponentCreatedEvent. Depending on editComponent, it then
 * either replaces this page with the component designer or only shows a tray notification.
 */
package com.telsaria.studio.ui.polymer.template;

import com.telsaria.studio.backend.page.PageContext;
import com.telsaria.studio.backend.polymer.ComponentFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ComponentCreatedEvent;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.TemplateGroup;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.polymer.PolymerComponentDesignPage;
import com.telsaria.studio.ui.palette.template.EditorPresenter;
import com.telsaria.studio.ui.palette.template.PaletteTemplatesLayout;

import javax.annotation.Nullable;

public class PolymerTemplateBrowse extends EditorPresenter {

    private ComponentFactory componentFactory;
    private PolymerTemplateProperties properties;

    public PolymerTemplateBrowse(App app,
                                 PageNavigator pageNavigator,
                                 Messages messages,
                                 PageContext pageContext,
                                 PaletteTemplatesLayout templatesLayout,
                                 PolymerTemplateProperties properties,
                                 ComponentFactory componentFactory) {
        super(app, pageNavigator, messages, pageContext, templatesLayout);
        this.componentFactory = componentFactory;
        this.properties = properties;
        splitLayout.setSecondComponent(properties);
    }

    public void browse(String dirName, @Nullable EntityModel defaultEntityModel, @Nullable View defaultView) {
        splitLayout.setFirstComponent(templatesLayout);
        // The template filter is enabled only when a default entity is given.
        templatesLayout.setFilterEnabled(defaultEntityModel != null);
        templatesLayout.reloadTemplates(TemplateGroup.POLYMER);
        // The defaults captured from this call are set on the panel before bindTemplate on every
        // selection, so they are in place when the template is bound.
        templatesLayout.setSelectionListener(template -> {
            properties.setDefaultEntity(defaultEntityModel);
            properties.setDefaultView(defaultView);
            properties.bindTemplate(template, dirName);
        });
    }

    @Override
    protected void createComponent(boolean editComponent) {
        Template template = templatesLayout.getSelectedTemplate();
        if (template == null) {
            app.showTrayNotification(messages.getMessage("TemplateBrowse.templateIsNull"));
            return;
        }

        // If the panel refuses to save, nothing is created and no event is published.
        if (!properties.saveTemplate(template)) {
            return;
        }

        // The directory and the flag are read from the panel only after saveTemplate succeeds, so
        // they reflect the saved values.
        PolymerComponent component = componentFactory.createComponent(template,
                properties.getDirName(),
                properties.applyPreviousValues());
        // Published before either branch runs, so listeners learn of the component whether or not
        // the designer opens.
        eventBus.publish(new ComponentCreatedEvent(component));

        if (editComponent) {
            // replace this page with the designer of the new component
            pageNavigator.closePage(true);
            // The designer bean is obtained after the current page closes and receives the
            // component before it is shown.
            PolymerComponentDesignPage componentDesignPage = app.getBean(PolymerComponentDesignPage.class);
            componentDesignPage.showComponent(component);
            pageNavigator.showPage(componentDesignPage);
        } else {
            app.showTrayNotification(messages.getMessage("PolymerTemplateBrowse.componentWasCreated"));
        }
    }

    @Override
    public String getCaption() {
        return messages.getMessage("PolymerTemplateBrowse.caption");
    }
}
