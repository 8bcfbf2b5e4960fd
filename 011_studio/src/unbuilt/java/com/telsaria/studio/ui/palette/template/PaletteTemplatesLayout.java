/*
 * Shows a group's templates as a scrollable list of TemplateItem components, with buttons to copy,
 * edit, delete, or open the settings of the selected one. No selection is stored: findSelectedItem
 * scans contentLayout for the first item that reports itself selected, and every button action
 * goes through it. reloadTemplates rebuilds the list from TemplateService, and refreshSelection
 * selects the first item. Copy and edit open a TemplateEditorPage and change the list only from
 * its close listener, and only when the editor reports a save.
 */
package com.telsaria.studio.ui.palette.template;

import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateGroup;
import com.telsaria.studio.backend.template.TemplateService;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.resource.ResourceManager;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.template.editor.TemplateEditorPage;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

@SuppressWarnings({"serial", "unchecked"})
public class PaletteTemplatesLayout extends VerticalLayout {
    protected Messages messages;
    protected App app;
    protected PageNavigator windowManager;
    protected TemplateService templateService;
    protected final EditorNavigator fileOpener;
    protected final ResourceManager resourceManager;
    SelectionListener selectionListener;

    // refreshSelection casts the first child to TemplateItem, so only TemplateItem components may
    // be added here.
    final VerticalLayout contentLayout;

    protected StudioButton copyButton;
    protected StudioButton editButton;
    protected StudioButton deleteButton;
    protected StudioButton openSettingsButton;

    private static final String RESOURCE_PREFIX = "resource://";
    // Read only by collectTemplates. Changing it affects the list at the next reloadTemplates
    // call.
    protected boolean filterEnabled;

    public PaletteTemplatesLayout(Messages messages, App app, PageNavigator windowManager,
                                  TemplateService templateService, EditorNavigator fileOpener,
                                  ResourceManager resourceManager) {
        this.messages = messages;
        this.app = app;
        this.windowManager = windowManager;
        this.templateService = templateService;
        this.fileOpener = fileOpener;
        this.resourceManager = resourceManager;
        setSpacing(true);
        setSizeFull();
        setCaption(messages.getMessage("PaletteTemplatesLayout.choiceScreenTemplate"));

        Panel panel = new Panel();
        panel.setSizeFull();
        addComponent(panel);
        setExpandRatio(panel, 1);

        contentLayout = new VerticalLayout();
        contentLayout.addStyleName("templates-content");
        contentLayout.setHeightUndefined();
        contentLayout.setWidth("100%");
        contentLayout.setSpacing(true);
        panel.setContent(contentLayout);

        createButtons();
    }

    void updateButtonStates(@Nullable Template selectedTemplate) {
        // Copy needs only a selection. Edit, delete and settings also require a non-base template,
        // so a selected base template can only be copied.
        copyButton.setEnabled(selectedTemplate != null);
        boolean isEnabled = selectedTemplate != null && !selectedTemplate.isBase();
        editButton.setEnabled(isEnabled);
        deleteButton.setEnabled(isEnabled);
        openSettingsButton.setEnabled(isEnabled);
    }

    private void createButtons() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        addComponent(buttonsPanel);

        // Unlike the other buttons, copy starts enabled. With nothing selected, copyTemplate shows
        // a notification instead.
        copyButton = new StudioButton(messages.getMessage("PaletteTemplatesLayout.copyTemplate"));
        // The intersection cast makes the lambda Serializable, so it can be serialized together
        // with the component.
        copyButton.addClickListener((Button.ClickListener & Serializable) event -> copyTemplate());
        buttonsPanel.addComponent(copyButton);

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener & Serializable) event -> editTemplate());
        buttonsPanel.addComponent(editButton);

        deleteButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        deleteButton.setEnabled(false);
        deleteButton.addClickListener((Button.ClickListener & Serializable) event -> deleteTemplate());
        buttonsPanel.addComponent(deleteButton);

        openSettingsButton = new StudioButton(messages.getMessage(MessageKeys.OPEN_SETTINGS));
        openSettingsButton.setEnabled(false);
        openSettingsButton.addClickListener((Button.ClickListener & Serializable) event -> openSettingsFile());
        buttonsPanel.addComponent(openSettingsButton);
    }

    private void openSettingsFile() {
        TemplateItem templateItem = findSelectedItem();
        if (templateItem == null) {
            return;
        }
        Template template =  templateItem.getTemplate();
        String templateFolder = template.getDirName();
        Path templateDirsPath = templateService.getTemplatesDir();
        // The settings file path is built as templates dir / template type dir / template dirName
        // / settings.xml.
        Path templatePath = templateDirsPath.resolve(template.getTemplateType().getTemplateDirName())
                .resolve(templateFolder);
        Path settingsPath = templatePath.resolve("settings.xml");
        // A missing file produces a notification that shows the full path, and no editor is
        // opened.
        if (!Files.exists(settingsPath)){
            app.showTrayNotification(messages.format("PaletteTemplatesLayout.fileNotExist", settingsPath));
            return;
        }
        fileOpener.openFile(settingsPath, 0);
    }

    private void editTemplate() {
        TemplateItem templateItem = findSelectedItem();
        if (templateItem == null) {
            app.showTrayNotification(messages.getMessage("PaletteTemplatesLayout.chooseTemplateToEdit"));
            return;
        }
        TemplateEditorPage editor = app.getBean(TemplateEditorPage.class);
        editor.showTemplate(templateItem.getTemplate(), false);
        // The listener acts only on a saved edit. It renames the item from the editor's original
        // template and selects it again.
        editor.setCloseListener(() -> {
            if (editor.isSaved()) {
                templateItem.setTemplateName(editor.getOriginalTemplate().getName());
                templateItem.select(true);
            }
        });
        windowManager.openPage(editor, true);
    }

    private void copyTemplate() {
        final Template template = getSelectedTemplate();
        if (template == null) {
            app.showTrayNotification(messages.getMessage("PaletteTemplatesLayout.chooseTemplateToCreate"));
            return;
        }

        Template templateCopy = new Template().copyFrom(template);
        templateCopy.setBase(false);
        // The copy gets "_copy" added to both its directory and its name, for example "browse"
        // becomes "browse_copy", and it is never a base template.
        templateCopy.setDirName(template.getDirName() + "_copy");
        templateCopy.setName(template.getName() + "_copy");

        TemplateEditorPage editor = app.getBean(TemplateEditorPage.class);
        editor.showTemplate(templateCopy, true);
        editor.setCloseListener(() -> {
            if (editor.isSaved()) {
                Template originalTemplate = editor.getOriginalTemplate();
                // A saved copy is appended at the end of the list without re-sorting, and then
                // selected.
                TemplateItem templateItem = new TemplateItem(this, originalTemplate);
                contentLayout.addComponent(templateItem);
                templateItem.select(false);
            }
        });
        windowManager.openPage(editor, true);
    }

    private void deleteTemplate() {
        final TemplateItem templateItem = findSelectedItem();
        if (templateItem == null) {
            return;
        }
        app.showConfirmDialog(messages.getMessage("PaletteTemplatesLayout.deleteTemplate"), confirmed -> {
            if (confirmed) {
                templateService.deleteTemplate(templateItem.getTemplate());
                contentLayout.removeComponent(templateItem);
                // After deletion the first remaining item is selected. If no items remain, nothing
                // is selected.
                refreshSelection();
            }
        });
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        // Setting a listener immediately selects the first item, if there is one.
        refreshSelection();
    }

    private List<Template> collectTemplates(TemplateGroup group) {
        final List<Template> result = new ArrayList<>();
        result.addAll(templateService.getTemplates(group));
        // The standard templates come first, followed by the additional ones for the same group.
        result.addAll(templateService.getAdditionalTemplates(group));

        if (filterEnabled) {
            // With the filter on, only templates having at least one ENTITY property are kept.
            return result.stream()
                    .filter(v -> v.getProperties().stream()
                            .anyMatch(p -> p.getPropertyType() == PropertyType.ENTITY))
                    .collect(Collectors.toList());
        }

        return result;
    }

    @Nullable
    public Template getSelectedTemplate() {
        TemplateItem templateItem = findSelectedItem();
        return templateItem == null ? null : templateItem.getTemplate();
    }

    @Nullable
    private TemplateItem findSelectedItem() {
        for (Component component : contentLayout) {
            // If several items report themselves selected, the first in layout order wins.
            if (component instanceof TemplateItem && ((TemplateItem) component).isSelected()) {
                return ((TemplateItem) component);
            }
        }
        return null;
    }

    public void reloadTemplates(TemplateGroup group) {
        // Replaces all items and sorts them by Template's natural ordering. No item is selected
        // here, and callers use refreshSelection for that.
        contentLayout.removeAllComponents();
        List<Template> templates = collectTemplates(group);
        Collections.sort(templates);
        templates.forEach(template -> {
            TemplateItem templateItem = new TemplateItem(this, template);
            contentLayout.addComponent(templateItem);
        });
    }

    public void refreshSelection() {
        // An empty list is left as it is.
        if (contentLayout.getComponentCount() > 0) {
            ((TemplateItem) contentLayout.getComponent(0)).select(false);
        }
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }
}
