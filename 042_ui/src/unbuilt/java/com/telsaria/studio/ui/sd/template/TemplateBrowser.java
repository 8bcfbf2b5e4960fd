/*
 * Lets the user create a screen from a template, with the template palette on one side of a split
 * panel and a ScreenDesignForm on the other. open wires palette selection so that each chosen
 * template refreshes the form with the module, package, entity and view passed to open.
 * refreshContent commits the form, builds a descriptor from the selected template, module and
 * package, and validates it. If there are no conflicts it creates the screen at once; otherwise it
 * opens ScreenResolveConflictWindow, whose commit action creates the screen instead.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.backend.ProjectScanner;
import com.telsaria.studio.backend.sd.template.ScreenTemplateLoader;
import com.telsaria.studio.backend.tasks.ThreadPoolHolder;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ScreenCreatedEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.ScreenTemplate;
import com.telsaria.studio.common.model.TemplateFilter;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Navigator;
import com.telsaria.studio.ui.template.browse.PaletteTemplatesLayout;
import com.telsaria.studio.ui.template.browse.TemplateBrowseScreen;

import java.util.Collection;

import javax.annotation.Nullable;

public class TemplateBrowser extends TemplateBrowseScreen {

    private final ScreenDesignForm designPanel;
    private final ScreenTemplateLoader templateService;
    private ScreenValidator validator;

    public TemplateBrowser(App app,
                           Navigator navigator,
                           Messages messages,
                           ThreadPoolHolder threadPool,
                           ScreenDesignForm designPanel,
                           ScreenValidator validator,
                           ScreenTemplateLoader templateService,
                           PaletteTemplatesLayout palette,
                           ProjectScanner projectScanner) {
        super(app, navigator, messages, threadPool, palette, projectScanner);

        this.designPanel = designPanel;
        this.validator = validator;
        this.templateService = templateService;

        // The design form is placed once here; the palette is placed on each call to open.
        splitPanel.setSecondComponent(designPanel);
    }

    public void open(Module module, String parentPackage, @Nullable Entity entity, @Nullable View view) {
        splitPanel.setFirstComponent(palette);

        // Template filtering is enabled only when an entity is given.
        palette.setFilterEnabled(entity != null);
        palette.showTemplates(TemplateFilter.ALL);
        // The listener captures this call's arguments, so each selection pushes the same module,
        // package, entity and view into the form, together with the new template.
        palette.setValueChangeListener(template -> {
            designPanel.setEntity(entity);
            designPanel.setView(view);
            designPanel.updateFields(template, module, parentPackage);
        });
    }

    @Override
    protected void refreshContent(boolean create) {
        // A failed commit of the form stops before any descriptor is built.
        if (!designPanel.commit()) {
            return;
        }

        ScreenTemplate template = palette.getSelectedTemplate();
        if (template == null) {
            app.showNotification(messages.getMessage("TemplateBrowse.templateIsNull"));
        } else {
            // validateFields yields the chosen module and applyParentValue yields the package
            // text.
            ScreenDescriptor descriptor = templateService.buildDescriptor(template,
                    designPanel.validateFields(), designPanel.applyParentValue());
            Collection<String> conflicts = validator.validate(descriptor);
            if (conflicts.isEmpty()) {
                createScreen(template, descriptor, create);
            } else {
                ScreenResolveConflictWindow window = new ScreenResolveConflictWindow(app, descriptor, conflicts);
                app.showWindow(window);
                // The window edits this same descriptor object, so the deferred createScreen sees
                // the user's corrected values.
                window.setCommitAction(() ->
                        createScreen(template, descriptor, create));
            }
        }
    }

    /**
     * When create is true, shows the tabs and announces the new screen; otherwise only a
     * notification confirms that the screen was created.
     */
    private void createScreen(ScreenTemplate template, ScreenDescriptor descriptor, boolean create) {
        ScreenDescriptor result = templateService.createFromTemplate(template, descriptor);
        if (create) {
            tabs.setShowTabs(true);
            screenNavigator.post(new ScreenCreatedEvent(result));
        } else {
            app.showNotification(messages.getMessage("ScreenTemplateBrowse.screenWasCreated"));
        }
    }

}
