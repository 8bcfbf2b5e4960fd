/*
 * Handles creating screens from a template. The palette lists screen templates, and picking one
 * configures the properties layout. Creation asks TemplateFactory for the screens to generate. A
 * single screen is checked by ScreenValidator, and any conflicts go to a
 * ScreenResolveConflictWindow whose commit action resumes creation. With several screens, existing
 * files are listed and the user must confirm before anything is created. initTemplateEditor has to
 * run first, because it installs the selection listener that passes entity, view, module and
 * package to the properties layout.
 */
package com.telsaria.studio.ui.sd.conflict;

import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.backend.sd.ScreenControllerResolver;
import com.telsaria.studio.backend.sd.template.TemplateFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NotificationEvent2;
import com.telsaria.studio.common.events.ScreenOpenEvent;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.template.browse.PaletteTemplatesLayout;
import com.telsaria.studio.ui.template.browse.TemplateBrowseScreen;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import com.telsaria.studio.ui.sd.template.ScreenResolveConflictWindow;
import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;

public class ScreenCreationWindow extends TemplateBrowseScreen {

    /**
     * Holds the chosen template, module, package and entity; canSave and createTemplate read them
     * back from here.
     */
    private final ScreenTemplatePropertiesLayout designComponent;
    /**
     * Supplies the root package that canSave compares against.
     */
    private final Project rootPackageProvider;

    private final TemplateFactory templateService;
    /**
     * Validates a single screen, and collects the existing file paths for a batch of screens.
     */
    private ScreenValidator controllerFactory;

    public ScreenCreationWindow(App app, PageNavigator pageNavigator, Messages messages,
                                EditorSettings editorSettings, ScreenTemplatePropertiesLayout designComponent,
                                ScreenValidator controllerFactory, TemplateFactory templateService,
                                PaletteTemplatesLayout templateGrid, Project rootPackageProvider) {
        super(app, pageNavigator, messages, editorSettings, templateGrid);

        this.designComponent = designComponent;
        this.controllerFactory = controllerFactory;
        this.templateService = templateService;
        this.rootPackageProvider = rootPackageProvider;

        // The properties layout takes the second side of the split panel; initTemplateEditor puts
        // the palette on the first.
        splitPanel.setSecondComponent(designComponent);
    }

    /**
     * Limits the palette to screen templates, with entity-only mode on exactly when an entity is
     * given. The selection listener captures the entity, view, module and package, and pushes them
     * to the properties layout each time a template is picked.
     */
    public void initTemplateEditor(Module parentModule, String mp,
                                   @Nullable Entity entity, @Nullable View view) {
        splitPanel.setFirstComponent(palette);
        palette.setEntityOnly(entity != null);
        palette.showTemplates(CommonTemplate.TemplateType.SCREEN);
        palette.setSelectionListener((t) -> {
            designComponent.setEntity(entity);
            designComponent.setView(view);
            designComponent.setTemplate(t, parentModule, mp);
        });
    }

    /**
     * Fails with a notification when no module is chosen, or when the package equals the root
     * package plus a dot and the module name. For example, root app with module core rejects
     * exactly app.core, and any other package passes.
     */
    @Override
    public boolean canSave() {
        Module module = designComponent.getModule();
        if (module == null) {
            app.showNotification(messages.getMessage("fieldRequiredMsg", "Module"));
            return false;
        }

        String savePackage = designComponent.getPackageName();
        String requiredPackage = rootPackageProvider.getRootPackage() + "." + module.getName();

        if (Objects.equals(requiredPackage, savePackage)) {
            app.showNotification(messages.getMessage("ScreenDesignPage.invalidScreenLocTitle"), messages.getMessage("ScreenDesignPage.invalidScreenLocDesc"));
            return false;
        }

        return true;
    }

    @Override
    protected void createTemplate(boolean open) {
        final CommonTemplate template = palette.getSelectedTemplate();
        if (template == null) {
            app.showNotification(messages.getMessage("TemplateBrowse.templateIsNull"));
            return;
        }

        final boolean formTemplate = designComponent.validateTemplate(template);
        if (!formTemplate) {
            return;
        }

        final Module parentModule = designComponent.getModule();
        String beanName = designComponent.getPackageName();

        Entity entity = designComponent.getEntity();

        // Builds the screens in memory from the template and the layout's module, package and
        // entity; createScreenFromTemplate persists them later.
        final Collection<Screen> screens = templateService.createScreens(template, parentModule, beanName, entity);

        // With exactly one screen, the problem list decides. An empty list creates at once.
        // Otherwise the conflict window edits the same Screen object, so its fixes carry into the
        // collection handed to creation.
        if (screens.size() == 1) {
            Screen screen = screens.iterator().next();
            Collection<String> problems = controllerFactory.validateScreen(screen);
            if (problems.isEmpty()) {
                createScreenFromTemplate(template, screens, open);
            } else {
                ScreenResolveConflictWindow conflict = new ScreenResolveConflictWindow(
                        app, screen, problems);
                app.addWindow(conflict);
                // The commit action reuses the template, screens and open flag captured here.
                conflict.setCommitAction(() -> createScreenFromTemplate(template, screens, open));
            }
        } else {
            // For any other count, existing paths are shown relative to the module's source path,
            // one per line, and creation waits for the user to confirm.
            List<Path> existingPaths = controllerFactory.collectExistingPaths(screens);
            if (existingPaths.isEmpty()) {
                createScreenFromTemplate(template, screens, open);
            } else {
                StringBuilder builder = new StringBuilder(
                        messages.getMessage("standardScreensExist", parentModule.getDescription()));
                for (Path ep : existingPaths) {
                    builder.append("<br/>").append(parentModule.getSrcPath().relativize(ep));
                }

                app.showConfirmation(builder.toString(), (yes) -> {
                    if (yes) {
                        createScreenFromTemplate(template, screens, open);
                    }
                });
            }
        }
    }

    /**
     * Creates each screen in turn and keeps only the last result, which is then opened or
     * announced. When open is set, the current page closes before ScreenOpenEvent is published.
     * Otherwise a notification and an event carrying the screen's controller package are sent. The
     * template's overridden messages are cleared once everything is created.
     */
    private void createScreenFromTemplate(CommonTemplate template, Collection<Screen> screens, boolean open) {
        Screen s = null;
        for (Screen screen : screens) {
            s = templateService.createScreen(template, screen);
        }

        if (open) {
            pageManager.closePage(true);
            eventBus.publish(new ScreenOpenEvent(s));
        } else {
            app.showNotification(messages.getMessage("ScreenTemplateBrowse.screenWasCreated"));

            eventBus.publish(new NotificationEvent2(this,
                    ScreenControllerResolver.getControllerPackage(s), s));
        }

        template.getOverriddenMessages().clear();
    }
}
