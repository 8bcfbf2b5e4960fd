/*
 * Hosts the screen template browser beside its properties layout and turns the chosen template and
 * properties into a new screen. bindProperties must run first: it installs the selection listener
 * that pushes entity, view, initial module and package into the layout. createScreen builds a
 * screen and validates it. With no conflicts it generates the screen at once; otherwise it opens
 * ScreenResolveConflictWindow and generates only after that window commits.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.backend.sd.template.ScreenTemplateGenerator;
import com.telsaria.studio.backend.store.ItemStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.OpenScreenEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateKind;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.templates.base.TemplateBrowser;
import com.telsaria.studio.ui.templates.base.TemplateWindow;

import java.util.Collection;

import javax.annotation.Nullable;

public class ScreenTemplateWindow extends TemplateWindow {

    private final ScreenTemplateGenerator templateGenerator;

    private final ScreenTemplatePropertiesLayout propertiesLayout;

    private ScreenValidator validator;

    public ScreenTemplateWindow(App app,
                                AppNavigator appNavigator,
                                Messages messages,
                                ItemStore itemStore,
                                ScreenTemplatePropertiesLayout propertiesLayout,
                                ScreenValidator validator,
                                ScreenTemplateGenerator templateGenerator,
                                TemplateBrowser templateBrowser) {
        super(app, appNavigator, messages, itemStore, templateBrowser);
        this.propertiesLayout = propertiesLayout;
        this.validator = validator;
        this.templateGenerator = templateGenerator;
        splitPanel.setSecondComponent(propertiesLayout);
    }

    /**
     * The listener captures these arguments. Entity and view are set on the layout before
     * refreshFields, so the layout holds them when its fields are rebuilt.
     */
    public void bindProperties(Module module, String packageName, @Nullable Entity entity, @Nullable View view) {
        splitPanel.setFirstComponent(templateBrowser);
        templateBrowser.setEntityAvailable(entity != null);
        templateBrowser.setTemplateKind(TemplateKind.SCREEN);
        templateBrowser.setSelectionListener(template -> {
            propertiesLayout.setEntity(entity);
            propertiesLayout.setView(view);
            propertiesLayout.refreshFields(template, module, packageName);
        });
    }

    @Override
    protected void createScreen(boolean openAfterCreate) {
        if (!propertiesLayout.isValid()) {
            return;
        }

        Template template = templateBrowser.getSelectedTemplate();
        if (template == null) {
            app.showNotification(messages.getMessage("TemplateBrowse.templateIsNull"));
            return;
        }

        Screen initialScreen = templateGenerator.buildScreen(template,
                propertiesLayout.getModule(),
                propertiesLayout.getPackageName(),
                propertiesLayout.getControllerLanguage());
        Collection<String> validationResult = validator.validateScreen(initialScreen);
        if (validationResult.isEmpty()) {
            createAndNotify(template, initialScreen, openAfterCreate);
            return;
        }

        // The conflict window edits initialScreen itself, so the commit listener generates from
        // the user's corrected values. Registering the listener after showWindow is enough because
        // it runs only on commit.
        ScreenResolveConflictWindow listener = new ScreenResolveConflictWindow(app, initialScreen, validationResult);
        app.showWindow(listener);
        listener.addCommitListener(() -> createAndNotify(template, initialScreen, openAfterCreate));
    }

    /**
     * Generates the screen from the template. When opening, the screens panel is activated and an
     * OpenScreenEvent is published; otherwise only a notification appears.
     */
    private void createAndNotify(Template template, Screen initialScreen, boolean openAfterCreate) {
        Screen screen = templateGenerator.generateScreen(template, initialScreen);

        if (openAfterCreate) {
            screensPanel.setActive(true);
            eventBus.publish(new OpenScreenEvent(screen));
        } else {
            app.showNotification(messages.getMessage("ScreenTemplateBrowse.screenWasCreated"));
        }
    }
}
