/*
 * Lets the user pick a screen template, fill in its properties and generate screens from it.
 * activate must run first. It shows the palette, restricts it to entity templates when an entity
 * is given, and passes each chosen template to the properties layout with the module, package,
 * entity and view. applyTemplate then creates the screens. A single screen with validation errors
 * is sent to ScreenResolveConflictWindow, and several screens that would overwrite existing files
 * need confirmation. Saving either opens the designer on the last screen or positions the
 * navigator on it.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.backend.sd.template.ScreenCreator;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.GoToScreenEvent;
import com.telsaria.studio.common.events.ScreensNavigatorPositioningEvent;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.template.browse.PaletteTemplatesLayout;
import com.telsaria.studio.ui.template.browse.TemplateBrowse;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class ScreenTemplateBrowse extends TemplateBrowse {

    private ScreenValidator screenValidator;

    private final ScreenCreator screenCreator;

    private final ScreenTemplatePropertiesLayout propertiesLayout;

    private final Project project;

    public ScreenTemplateBrowse(App app, PageContainer pageContainer, Messages msg, StatManager statManager,
                                ScreenTemplatePropertiesLayout propertiesLayout,
                                ScreenValidator screenValidator, ScreenCreator screenCreator,
                                PaletteTemplatesLayout paletteTemplatesLayout, Project project) {
        super(app, pageContainer, msg, statManager, paletteTemplatesLayout);

        this.propertiesLayout = propertiesLayout;
        this.screenValidator = screenValidator;
        this.screenCreator = screenCreator;
        this.project = project;

        // The properties panel stays as the second component. The first is set each time activate
        // runs.
        mainSplit.setSecondComponent(propertiesLayout);
    }

    public void activate(Module module, String packageName, @Nullable Entity entity, @Nullable View view) {
        mainSplit.setFirstComponent(paletteTemplatesLayout);

        paletteTemplatesLayout.setOnlyEntityTemplate(entity != null);
        paletteTemplatesLayout.refreshItems(CommonTemplate.TemplateType.SCREEN);
        // The entity and view from this activation are handed to the properties layout only when a
        // template is selected, together with the module and package.
        paletteTemplatesLayout.setValueChangeListener(template -> {
            propertiesLayout.setEntity(entity);
            propertiesLayout.setView(view);
            propertiesLayout.activate(template, module, packageName);
        });
    }

    @Override
    public boolean commit() {
        Module module = propertiesLayout.getModule();
        if (module == null) {
            app.showWrapNotification(msg.format("fieldRequiredMsg", "Module"));
            return false;
        }
        String mainMsgPack = project.getRootPackage() + "." + module.getName();
        String screenPack = propertiesLayout.getPackageName();
        if (Objects.equals(mainMsgPack, screenPack)) {
            app.showWrapNotification(msg.get("ScreenDesignPage.invalidScreenLocTitle"),
                    msg.get("ScreenDesignPage.invalidScreenLocDesc"));
            return false;
        }

        return true;
    }

    @Override
    protected void applyTemplate(boolean openDesigner) {
        CommonTemplate template = paletteTemplatesLayout.getSelectedValue();
        if (template == null) {
            app.showWrapNotification(msg.get("TemplateBrowse.templateIsNull"));
            return;
        }

        // When the properties layout rejects the template, nothing is created.
        if (!propertiesLayout.commit(template)) {
            return;
        }

        Module module = propertiesLayout.getModule();
        Collection<Screen> newScreens = screenCreator.create(template, module,
                propertiesLayout.getPackageName(), propertiesLayout.getControllerSourceType());
        // Only a single generated screen gets full validation. With several screens, only clashes
        // with files that already exist are checked.
        if (newScreens.size() == 1) {
            Screen newScreen = newScreens.iterator().next();
            Collection<String> screenError = screenValidator.getValidationErrors(newScreen);
            if (screenError.isEmpty()) {
                saveScreen(template, newScreens, openDesigner);
            } else {
                // The window edits the same screen object held in newScreens, so the corrected
                // values are what saveScreen writes after the window commits.
                ScreenResolveConflictWindow errorWindow = new ScreenResolveConflictWindow(app, newScreen, screenError);
                app.showWindow(errorWindow);
                errorWindow.setAfterCommitAction(() -> saveScreen(template, newScreens, openDesigner));
            }
        } else {
            List<Path> existingFiles = screenValidator.getExistingFiles(newScreens);
            if (existingFiles.isEmpty()) {
                saveScreen(template, newScreens, openDesigner);
            } else {
                // Lists each existing file relative to the module's source path, one per line,
                // under the header message.
                StringBuilder sb = new StringBuilder(msg.format("standardScreensExist", module.getDescription()));
                for (Path file : existingFiles) {
                    sb.append("<br/>")
                            .append(module.getSrcPath().relativize(file));
                }
                app.showConfirmDialog(sb.toString(), confirmed -> {
                    if (confirmed) {
                        saveScreen(template, newScreens, openDesigner);
                    }
                });
            }
        }
    }

    /**
     * Saves the screens in iteration order and keeps the screen returned for the last one. That
     * screen is the one the designer opens or the navigator is positioned on.
     */
    private void saveScreen(CommonTemplate template, Collection<Screen> newScreens, boolean openDesigner) {
        Screen lastNewScreen = null;

        for (Screen s : newScreens) {
            lastNewScreen = screenCreator.saveScreen(template, s);
        }

        if (openDesigner) {
            // The template page is closed before the event that opens the new screen is posted.
            pageContainer.closePage(true);
            eventEngine.post(new GoToScreenEvent(lastNewScreen));
        } else {
            app.showWrapNotification(msg.get("ScreenTemplateBrowse.screenWasCreated"));
            eventEngine.post(new ScreensNavigatorPositioningEvent(this,
                    ScreenDesignHelper.getPackage(lastNewScreen), lastNewScreen));
        }

        // The overridden messages are cleared after saving, so the next use of the same template
        // starts without them.
        template.getOverriddenMessages().clear();
    }

}
