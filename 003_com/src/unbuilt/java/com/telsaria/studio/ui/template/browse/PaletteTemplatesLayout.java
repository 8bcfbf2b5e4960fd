/*
 * Shows a scrollable list of templates of one type, each as a TemplateComponent, with Copy, Edit,
 * Delete and IDE buttons below it. Templates come from the repository plus its additional
 * templates, are optionally narrowed to those with an entity property, filtered by the caller and
 * sorted. Selection is kept in the components' style names. TemplateComponent.select marks one,
 * calls updateButtonStates here and notifies the selection listener; this class finds the current
 * selection by scanning templateList. Arrow-key shortcuts on the panel move the selection. Copy
 * and edit open a TemplateEditorScreen and change the list only when the editor was committed.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.backend.template.TemplateRepository;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.resource.ResourceManager;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.template.editor.TemplateEditorScreen;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class PaletteTemplatesLayout extends VerticalLayout {

    /**
     * Takes all space left above the button row. Because templateList has undefined height, a long
     * list scrolls inside this panel rather than growing the layout.
     */
    private final Panel templatePanel;

    /**
     * Every child added in this class is a TemplateComponent. selectFirstTemplate and the
     * navigation methods cast children to that type, and TemplateComponent iterates this list to
     * clear other selections.
     */
    final VerticalLayout templateList;

    /**
     * An icon string starting with this prefix names a resource whose text TemplateComponent uses
     * as an HTML icon caption.
     */
    static final String RESOURCE_PREFIX = "resource://";

    protected Messages messages;
    protected App app;
    protected PageNavigator windowManager;
    protected TemplateRepository templateRepository;
    protected final FileOpener fileOpener;
    protected final ResourceManager resourceManager;

    /**
     * Read by TemplateComponent.select. It stays null until setSelectionListener is called, and
     * until then selections happen without notification.
     */
    TemplateSelectionListener selectionListener;

    protected StudioButton copyButton;
    protected StudioButton editButton;
    protected StudioButton deleteButton;
    protected StudioButton ideButton;

    /**
     * Read by loadTemplates at each show, so it must be set before showTemplates or
     * showTemplatesFiltered to take effect.
     */
    protected boolean entityOnly;

    public PaletteTemplatesLayout(Messages messages, App app, PageNavigator windowManager,
                                  TemplateRepository templateRepository, FileOpener fileOpener,
                                  ResourceManager resourceManager) {
        this.messages = messages;
        this.app = app;
        this.windowManager = windowManager;
        this.templateRepository = templateRepository;
        this.fileOpener = fileOpener;
        this.resourceManager = resourceManager;
        setSpacing(true);
        setSizeFull();
        setCaption(messages.getMessage("PaletteTemplatesLayout.choiceScreenTemplate"));

        templatePanel = new Panel();
        templatePanel.setSizeFull();
        addComponent(templatePanel);
        setExpandRatio(templatePanel, 1.0f);

        templateList = new VerticalLayout();
        templateList.addStyleName("templates-content");
        templateList.setHeightUndefined();
        templateList.setWidth("100%");
        templateList.setSpacing(true);
        templatePanel.setContent(templateList);
        // Both shortcuts are registered on the panel with this layout as their container, so the
        // up and down arrows step through the list.
        templatePanel.addShortcutListener(new NextShortcutListener(this, "next",
                this, ShortcutAction.KeyCode.ARROW_DOWN));
        templatePanel.addShortcutListener(new PreviousShortcutListener(this, "previous",
                this, ShortcutAction.KeyCode.ARROW_UP));

        // Must run before any TemplateComponent is selected, because select calls
        // updateButtonStates, which uses all four buttons.
        createButtonPanels();
    }

    /**
     * Copy needs a selected, non-external template; edit, delete and IDE also need a non-base one.
     * For example, a selected base template that is not external enables only copy, and null
     * disables all four.
     */
    void updateButtonStates(@Nullable CommonTemplate templateNew) {
        boolean isTemplateSelected = templateNew != null;
        boolean isTemplateExternal = isTemplateSelected && templateNew.isExternal();
        boolean isEditAvailable = isTemplateSelected && !templateNew.isBase();
        copyButton.setEnabled(isTemplateSelected && !isTemplateExternal);
        editButton.setEnabled(isEditAvailable && !isTemplateExternal);
        deleteButton.setEnabled(isEditAvailable && !isTemplateExternal);
        ideButton.setEnabled(isEditAvailable && !isTemplateExternal);
    }

    /**
     * Edit, delete and IDE start disabled until the first selection. Copy starts enabled, and
     * copyTemplate reports a missing selection itself.
     */
    private void createButtonPanels() {
        HorizontalLayout buttonPanel = new HorizontalLayout();
        buttonPanel.setSpacing(true);
        addComponent(buttonPanel);

        copyButton = new StudioButton(messages.getMessage("PaletteTemplatesLayout.copyTemplate"));
        copyButton.addClickListener((Button.ClickListener & Serializable) event -> copyTemplate());
        buttonPanel.addComponent(copyButton);

        editButton = new StudioButton(messages.getCommonMessage(Messages.Common.EDIT));
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener & Serializable) event -> editTemplate());
        buttonPanel.addComponent(editButton);

        deleteButton = new StudioButton(messages.getCommonMessage(Messages.Common.DELETE));
        deleteButton.setEnabled(false);
        deleteButton.addClickListener((Button.ClickListener & Serializable) event -> deleteTemplate());
        buttonPanel.addComponent(deleteButton);

        ideButton = new StudioButton(messages.getCommonMessage(Messages.Common.IDE));
        ideButton.setEnabled(false);
        ideButton.addClickListener((Button.ClickListener & Serializable) event -> openSettings());
        buttonPanel.addComponent(ideButton);
    }

    /**
     * Resolves templatesDir/<type dir name>/<dir name>/settings.xml for the selected template.
     * With no selection it returns silently, and a missing file produces a notification naming the
     * path.
     */
    private void openSettings() {
        TemplateComponent selectedComponent = getSelectedComponent();
        if (selectedComponent == null) {
            return;
        }
        CommonTemplate selectedTemplate = selectedComponent.getTemplate();
        String dirName = selectedTemplate.getDirName();
        Path templateDir = templateRepository.getTemplatesDir();
        Path settings = templateDir.resolve(selectedTemplate.getTemplateType().getTemplateDirName())
                .resolve(dirName)
                .resolve("settings.xml");

        if (Files.exists(settings)) {
            fileOpener.openFile(settings, 0);
        } else {
            app.showNotification(messages.formatMessage("PaletteTemplatesLayout.fileNotExist", new Object[]{settings}));
        }
    }

    /**
     * With no selection it shows a notification and returns. Otherwise it opens the selected
     * template in a TemplateEditorScreen page.
     */
    private void editTemplate() {
        TemplateComponent selectedComponent = getSelectedComponent();
        if (selectedComponent == null) {
            app.showNotification(messages.getMessage("PaletteTemplatesLayout.chooseTemplateToEdit"));
            return;
        }
        TemplateEditorScreen templateEditorScreen =
                app.getBean(TemplateEditorScreen.class);
        templateEditorScreen.setTemplate(selectedComponent.getTemplate(), false);
        // Only a committed edit changes the list. The caption takes the new name, and select(true)
        // forces the already selected row to re-run button updates and listener notification.
        templateEditorScreen.addCloseListener(() -> {
            if (templateEditorScreen.isCommitted()) {
                CommonTemplate modifiedTemplate = templateEditorScreen.getTemplate();
                selectedComponent.setLabelText(modifiedTemplate.getName());
                selectedComponent.select(true);
            }
        });
        windowManager.openPage(templateEditorScreen, true);
    }

    /**
     * Opens an editor on a non-base clone of the selected template whose dir name and name get a
     * _copy suffix; for example, dir name reports becomes reports_copy.
     */
    private void copyTemplate() {
        CommonTemplate selectedTemplate = getSelectedTemplate();
        if (selectedTemplate == null) {
            app.showNotification(messages.getMessage("PaletteTemplatesLayout.chooseTemplateToCreate"));
            return;
        }
        CommonTemplate candidateTemplate = new CommonTemplate().copyFrom(selectedTemplate);
        candidateTemplate.setBase(false);
        candidateTemplate.setDirName(selectedTemplate.getDirName() + "_copy");
        candidateTemplate.setName(selectedTemplate.getName() + "_copy");

        TemplateEditorScreen templateEditorScreen =
                app.getBean(TemplateEditorScreen.class);
        templateEditorScreen.setTemplate(candidateTemplate, true);
        // On commit, the new component is appended at the end, outside the sorted order, and
        // selected. Cancelling leaves the list unchanged.
        templateEditorScreen.addCloseListener(() -> {
            if (templateEditorScreen.isCommitted()) {
                CommonTemplate candidateTemplateRet = templateEditorScreen.getTemplate();
                TemplateComponent templateComponent = new TemplateComponent(this, candidateTemplateRet);
                templateList.addComponent(templateComponent);
                templateComponent.select(false);
            }
        });
        windowManager.openPage(templateEditorScreen, true);
    }

    /**
     * After a confirmed deletion from both the repository and the list, selection moves to the
     * first remaining template. If none remains, nothing is selected.
     */
    private void deleteTemplate() {
        TemplateComponent selectedComponent = getSelectedComponent();
        if (selectedComponent == null) {
            return;
        }
        app.showConfirmDialog(messages.getMessage("PaletteTemplatesLayout.deleteTemplate"),
                yes -> {
                    if (yes) {
                        templateRepository.deleteTemplate(selectedComponent.getTemplate());
                        templateList.removeComponent(selectedComponent);
                        selectFirstTemplate();
                    }
                });
    }

    /**
     * Installing the listener also selects the first template, so the listener is notified at once
     * when the list is not empty. It then focuses the panel that carries the arrow-key shortcuts.
     */
    public void setSelectionListener(TemplateSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        selectFirstTemplate();
        templatePanel.focus();
    }

    /**
     * Concatenates repository templates with additional templates, unsorted. With entityOnly set,
     * only templates having at least one property of type ENTITY are kept.
     */
    private List<CommonTemplate> loadTemplates(CommonTemplate.TemplateType templateType) {
        List<CommonTemplate> commonTemplates = new ArrayList<>();
        commonTemplates.addAll(templateRepository.getTemplates(templateType));
        commonTemplates.addAll(templateRepository.getAdditionalTemplates(templateType));
        if (entityOnly)
            return commonTemplates.stream()
                    .filter(t -> t.getProperties().stream()
                            .anyMatch(p ->
                                    p.getPropertyType() == TemplateProperty.PropertyType.ENTITY))
                    .collect(Collectors.toList());
        else
            return commonTemplates;
    }

    /**
     * Returns null when no row is selected.
     */
    @Nullable
    public CommonTemplate getSelectedTemplate() {
        TemplateComponent selectedComponent = getSelectedComponent();
        return selectedComponent == null ? null : selectedComponent.getTemplate();
    }

    /**
     * Linear scan that returns the first child whose style marks it selected, or null when none
     * is.
     */
    @Nullable
    private TemplateComponent getSelectedComponent() {
        for (Iterator<Component> iterator = templateList.iterator(); iterator.hasNext(); ) {
            Component next = iterator.next();
            if (next instanceof TemplateComponent && ((TemplateComponent) next).isSelected()) {
                return (TemplateComponent) next;
            }
        }
        return null;
    }

    public void showTemplates(CommonTemplate.TemplateType templateType) {
        showTemplatesFiltered(templateType, t -> true);
    }

    /**
     * Replaces the whole list, which also drops the current selection. Nothing is selected
     * afterwards, so callers select explicitly, for example through selectFirstTemplate.
     */
    public void showTemplatesFiltered(CommonTemplate.TemplateType templateType,
                                      Predicate<CommonTemplate> filterFunc) {
        templateList.removeAllComponents();
        addTemplates(loadTemplates(templateType).stream().filter(filterFunc));
    }

    /**
     * Appends one component per template in CommonTemplate's natural order, which Stream.sorted
     * relies on. Existing components are kept, so calling this without clearing first adds after
     * them.
     */
    public void addTemplates(Stream<CommonTemplate> templates) {
        templates.sorted()
                .forEach(template -> {
                    TemplateComponent templateComponent = new TemplateComponent(this, template);
                    templateList.addComponent(templateComponent);
                });
    }

    /**
     * Selects without forcing, so an already selected first template triggers no update. An empty
     * list is left alone.
     */
    public void selectFirstTemplate() {
        if (templateList.getComponentCount() > 0) {
            TemplateComponent firstComponent = (TemplateComponent) templateList.getComponent(0);
            firstComponent.select(false);
        }
    }

    /**
     * Moves the selection one row down. For components A, B, C with B selected, C becomes
     * selected; with C selected, or with nothing selected, nothing changes.
     */
    final void selectNextTemplate() {
        for (Iterator<Component> iterator = templateList.iterator(); iterator.hasNext(); ) {
            Component next = iterator.next();
            if (next instanceof TemplateComponent
                    && (((TemplateComponent) next).isSelected())) {
                if (iterator.hasNext()) {
                    next = iterator.next();
                    ((TemplateComponent) next).select(false);
                }
                break;
            }
        }
    }

    /**
     * Moves the selection one row up by walking a ListIterator. For A, B, C with B selected,
     * next() returns B, previous() steps back over B, and the second previous() returns A, which
     * is then selected. With A selected, hasPrevious is false and nothing changes.
     */
    final void selectPreviousTemplate() {
        for (ListIterator<Component> iterator = (ListIterator<Component>)
                templateList.iterator(); iterator.hasNext(); ) {
            Component next = iterator.next();
            if (!(next instanceof TemplateComponent) || !(((TemplateComponent) next).isSelected())) {
                continue;
            }
            // move to selected item
            iterator.previous();
            // move to previous
            if (iterator.hasPrevious()) {
                next = iterator.previous();
                ((TemplateComponent) next).select(false);
            }
            break;
        }
    }

    /**
     * Affects only the next load; the list currently shown is not reloaded.
     */
    public void setEntityOnly(boolean entityOnly) {
        this.entityOnly = entityOnly;
    }
}
