/*
 * Shows a scrollable list of templates, one row per template, with buttons below it to copy, edit,
 * delete or open the selected template in the IDE. The selection is kept only as a style name on a
 * row. TemplateComponent.select clears that style from every row, sets it on its own row, updates
 * the buttons and notifies the listener, and getSelectedComponent finds the selected row again by
 * scanning the rows. refreshItems rebuilds the rows from both template lists of the loader and can
 * limit them to templates with an entity property. Copy and edit open a TemplateEditor page, and
 * its close listener adds or renames a row only if the editor was applied.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.backend.template.TemplateLoader;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.resource.ResourceManager;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.template.editor.TemplateEditor;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class PaletteTemplatesLayout extends VerticalLayout {
    private final Panel templatesPanel;
    private final VerticalLayout templatesContent;

    /**
     * Icon values that start with this prefix name a resource whose text is shown as SVG markup,
     * instead of naming a StudioMoon constant.
     */
    private static final String RESOURCE_PREFIX = "resource://";


    protected Messages msg;
    protected App app;
    protected PageContainer pageContainer;
    protected TemplateLoader templateLoader;
    protected final IdeIntegration ideIntegration;
    protected final ResourceManager resourceManager;

    /**
     * Stays null until setValueChangeListener is called, and select checks for null before
     * notifying.
     */
    private ValueChangeListener valueChangeListener;

    protected StudioButton newTemplateBtn;
    protected StudioButton editTemplateBtn;
    protected StudioButton deleteTemplateBtn;
    protected StudioButton openInIde;

    /**
     * Only loadAllTemplates reads this flag, so it takes effect at the next refreshItems call.
     */
    protected boolean onlyEntityTemplate;

    public PaletteTemplatesLayout(Messages msg,
                                  App app,
                                  PageContainer pageContainer,
                                  TemplateLoader templateLoader,
                                  IdeIntegration ideIntegration,
                                  ResourceManager resourceManager) {
        this.msg = msg;
        this.app = app;
        this.pageContainer = pageContainer;
        this.templateLoader = templateLoader;
        this.ideIntegration = ideIntegration;
        this.resourceManager = resourceManager;

        setSpacing(true);
        setSizeFull();
        setCaption(msg.get("PaletteTemplatesLayout.choiceScreenTemplate"));

        templatesPanel = new Panel();
        templatesPanel.setSizeFull();
        addComponent(templatesPanel);
        // An expand ratio of 1 gives the panel all the height left over after the button row.
        setExpandRatio(templatesPanel, 1f);

        templatesContent = new VerticalLayout();
        templatesContent.addStyleName("templates-content");
        // With an undefined height the content grows with its rows and the fixed-size panel
        // scrolls.
        templatesContent.setHeightUndefined();
        templatesContent.setWidth("100%");
        templatesContent.setSpacing(true);

        templatesPanel.setContent(templatesContent);

        // The arrow-key shortcuts are registered on the panel, so they act only while it has
        // focus, which is why setValueChangeListener focuses it.
        templatesPanel.addShortcutListener(new NextShortcutListener(this, "next", this, ShortcutAction.KeyCode.ARROW_DOWN));
        templatesPanel.addShortcutListener(new PreviousShortcutListener(this, "previous", this, ShortcutAction.KeyCode.ARROW_UP));

        // The buttons must exist before any row is selected, because select calls updateButtons,
        // which uses all four.
        createButtonPanels();
    }

    /**
     * Copying needs only a selection that is not external, while edit, delete and IDE need a
     * template that is neither base nor external. For example, a base template enables only copy,
     * a project template enables all four, and an external one or null enables none.
     */
    private void updateButtons(@Nullable CommonTemplate selectedScreen) {
        boolean screenSelected = selectedScreen != null;
        boolean external = screenSelected && selectedScreen.isExternal();
        boolean nonBaseTemplate = screenSelected && !selectedScreen.isBase();
        newTemplateBtn.setEnabled(screenSelected && !external);
        editTemplateBtn.setEnabled(nonBaseTemplate && !external);
        deleteTemplateBtn.setEnabled(nonBaseTemplate && !external);
        openInIde.setEnabled(nonBaseTemplate && !external);
    }

    private void createButtonPanels() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        addComponent(buttonsPanel);

        newTemplateBtn = new StudioButton(msg.get("PaletteTemplatesLayout.copyTemplate"));
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the Vaadin session.
        newTemplateBtn.addClickListener((Button.ClickListener & Serializable) event -> addTemplate());
        buttonsPanel.addComponent(newTemplateBtn);

        editTemplateBtn = new StudioButton(msg.get(Messages.Common.EDIT));
        editTemplateBtn.setEnabled(false);
        editTemplateBtn.addClickListener((Button.ClickListener & Serializable) event -> editTemplate());
        buttonsPanel.addComponent(editTemplateBtn);

        deleteTemplateBtn = new StudioButton(msg.get(Messages.Common.DELETE));
        deleteTemplateBtn.setEnabled(false);
        deleteTemplateBtn.addClickListener((Button.ClickListener & Serializable) event -> deleteTemplate());
        buttonsPanel.addComponent(deleteTemplateBtn);

        openInIde = new StudioButton(msg.get(Messages.Common.IDE));
        openInIde.setEnabled(false);
        openInIde.addClickListener((Button.ClickListener & Serializable) event -> openInIde());
        buttonsPanel.addComponent(openInIde);
    }

    private void openInIde() {
        TemplateComponent selectedComponent = getSelectedComponent();
        if (selectedComponent == null)
            return;

        CommonTemplate template = selectedComponent.getTemplate();
        String dirName = template.getDirName();

        Path projectTemplateDir = templateLoader.getProjectTemplateDir();
        // The file is looked up only under the project template directory, as <type
        // dir>/<dirName>/settings.xml. For example, dirName "browse_copy" resolves to .../<type
        // dir>/browse_copy/settings.xml.
        Path templatePath = projectTemplateDir.resolve(template.getTemplateType().getTemplateDirName()).resolve(dirName).resolve("settings.xml");

        if (!Files.exists(templatePath)) {
            app.showWrapNotification(msg.format("PaletteTemplatesLayout.fileNotExist", templatePath));
            return;
        }

        ideIntegration.open(templatePath, 0);
    }

    private void editTemplate() {
        TemplateComponent selectedComponent = getSelectedComponent();
        if (selectedComponent == null) {
            app.showWrapNotification(msg.get("PaletteTemplatesLayout.chooseTemplateToEdit"));
            return;
        }

        TemplateEditor templateEditor = app.getBean(TemplateEditor.class);
        templateEditor.setScreenTemplate(selectedComponent.getTemplate(), false);
        // The listener runs when the editor page closes. Passing force=true is needed because the
        // row is already selected, and without it select would return early and neither the
        // buttons nor the listener would be refreshed.
        templateEditor.setCloseListener(() -> {
            if (templateEditor.isApplied()) {
                CommonTemplate editTemplate = templateEditor.getCommonTemplate();
                selectedComponent.setTemplateCaption(editTemplate.getName());
                selectedComponent.select(true);
            }
        });

        pageContainer.openPage(templateEditor, true);
    }

    private void addTemplate() {
        CommonTemplate selectedTemplate = getSelectedValue();
        if (selectedTemplate == null) {
            app.showWrapNotification(msg.get("PaletteTemplatesLayout.chooseTemplateToCreate"));
            return;
        }

        // The copy is marked non-base so that the edit, delete and IDE buttons apply to it. For
        // example, dirName "browse" and name "Browse" become "browse_copy" and "Browse_copy".
        CommonTemplate newTemplate = new CommonTemplate().copyFrom(selectedTemplate);
        newTemplate.setBase(false);
        newTemplate.setDirName(selectedTemplate.getDirName() + "_copy");
        newTemplate.setName(selectedTemplate.getName() + "_copy");

        TemplateEditor templateEditor = app.getBean(TemplateEditor.class);
        templateEditor.setScreenTemplate(newTemplate, true);
        templateEditor.setCloseListener(() -> {
            if (templateEditor.isApplied()) {
                CommonTemplate newCommittedTemplate = templateEditor.getCommonTemplate();
                // The new row is appended at the end, not in sorted order, until the next
                // refreshItems call. Because it starts unselected, select(false) makes it the
                // selection.
                TemplateComponent templateComponent = new TemplateComponent(newCommittedTemplate);
                templatesContent.addComponent(templateComponent);
                templateComponent.select(false);
            }
        });

        pageContainer.openPage(templateEditor, true);
    }

    private void deleteTemplate() {
        TemplateComponent selectedComponent = getSelectedComponent();
        if (selectedComponent == null) {
            return;
        }
        // The template is deleted through the loader and its row removed only after the user
        // confirms, and then the first remaining row becomes selected.
        app.showConfirmDialog(msg.get("PaletteTemplatesLayout.deleteTemplate"), confirmed -> {
            if (confirmed) {
                templateLoader.delete(selectedComponent.getTemplate());
                templatesContent.removeComponent(selectedComponent);
                selectFirstTemplate();
            }
        });
    }

    /**
     * Setting the listener selects the first row right away, so the listener is called at once.
     * This only has an effect if refreshItems has already added rows.
     */
    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
        selectFirstTemplate();
        templatesPanel.focus();
    }

    private List<CommonTemplate> loadAllTemplates(CommonTemplate.TemplateType templateType) {
        List<CommonTemplate> allTemplates = new ArrayList<>();
        allTemplates.addAll(templateLoader.getCubaTemplates(templateType));
        allTemplates.addAll(templateLoader.loadProjectTemplates(templateType));
        // A template is kept only if at least one of its properties has the ENTITY type, so
        // templates without properties are dropped.
        if (onlyEntityTemplate) {
            return allTemplates.stream()
                    .filter(currTemplate -> currTemplate.getProperties().stream()
                            .anyMatch(property -> property.getPropertyType() == TemplateProperty.PropertyType.ENTITY)
                    )
                    .collect(Collectors.toList());
        } else {
            return allTemplates;
        }
    }

    @Nullable
    public CommonTemplate getSelectedValue() {
        TemplateComponent selectedComponent = getSelectedComponent();
        return selectedComponent == null ? null : selectedComponent.getTemplate();
    }

    @Nullable
    private TemplateComponent getSelectedComponent() {
        // Returns the first row that carries the selected style, and select keeps at most one row
        // styled at a time.
        for (Component component : templatesContent) {
            if (component instanceof TemplateComponent && ((TemplateComponent) component).isSelected()) {
                return ((TemplateComponent) component);
            }
        }
        return null;
    }

    public void refreshItems(CommonTemplate.TemplateType templateType) {
        refreshItems(templateType, t -> true);
    }

    public void refreshItems(CommonTemplate.TemplateType templateType, Predicate<CommonTemplate> filterPredicate) {
        // Removing the rows also drops the selection, and the listener is not told about it.
        templatesContent.removeAllComponents();

        List<CommonTemplate> templates = loadAllTemplates(templateType);


        // The caller's predicate is applied after the entity-only filter.
        setTemplates(templates.stream()
        .filter(filterPredicate));
    }

    public void setTemplates(Stream<CommonTemplate> templatesStream) {
        // sorted() uses the natural order of CommonTemplate, so a template that is not Comparable
        // fails when the stream runs. Rows are appended without clearing the existing ones first.
        templatesStream.sorted().forEach(template -> {
            TemplateComponent templateComponent = new TemplateComponent(template);
            templatesContent.addComponent(templateComponent);
        });
    }

    public void selectFirstTemplate() {
        // The cast holds because only TemplateComponent rows are ever added to the content layout.
        if (templatesContent.getComponentCount() > 0) {
            ((TemplateComponent) templatesContent.getComponent(0)).select(false);
        }
    }

    /**
     * Right after the selected row, the iterator's next element is the following row. If the last
     * row is selected, nothing changes.
     */
    void selectNextTemplate() {
        for (Iterator<Component> it = templatesContent.iterator(); it.hasNext(); ) {
            Component c = it.next();
            if (!(c instanceof TemplateComponent)) continue;
            if (((TemplateComponent) c).isSelected() && it.hasNext()) {
                TemplateComponent next = ((TemplateComponent) it.next());
                next.select(false);
                break;
            }
        }
    }

    void selectPreviousTemplate() {
        // the layout's iterator is list-backed, so it can step backwards
        for (ListIterator<Component> it = (ListIterator<Component>) templatesContent.iterator(); it.hasNext(); ) {
            Component c = it.next();
            if (!(c instanceof TemplateComponent)) continue;
            if (!((TemplateComponent) c).isSelected()) continue;
            // The first previous() steps back over the selected row itself, and the second returns
            // the row before it. For example, with row 2 selected, next() leaves the cursor at 3,
            // previous() moves it to 2, and the next previous() returns row 1. With row 0
            // selected, nothing changes.
            it.previous();
            if (it.hasPrevious()) {
                TemplateComponent prev = ((TemplateComponent) it.previous());
                prev.select(false);
            }
            break;
        }
    }

    public void setOnlyEntityTemplate(boolean onlyEntityTemplate) {
        this.onlyEntityTemplate = onlyEntityTemplate;
    }

    /**
     * One row in the list, holding its template, an icon label and a caption label. Clicking
     * anywhere in the row selects it.
     */
    private class TemplateComponent extends HorizontalLayout {
        private final CommonTemplate template;
        private final Label captionLab;

        private TemplateComponent(@Nonnull CommonTemplate template) {
            this.template = template;

            setWidth("100%");
            addStyleName("template-component");
            setSpacing(true);

            Label iconLab = new Label();
            // Captions are rendered as HTML so that SVG text loaded from a resource shows as an
            // image.
            iconLab.setCaptionAsHtml(true);
            iconLab.addStyleName("template-icon");
            iconLab.setSizeUndefined();
            addComponent(iconLab);

            String templateIcon = template.getIcon();

            if (StringUtils.isBlank(templateIcon)) {
                iconLab.setIcon(StudioMoon.SERVICE);
            } else if (!templateIcon.startsWith(RESOURCE_PREFIX)) {
                StudioMoon icon = null;
                for (StudioMoon studioMoon : StudioMoon.values()) {
                    if (Objects.equals(templateIcon, studioMoon.name())) {
                        icon = studioMoon;
                        break;
                    }
                }
                iconLab.setIcon(icon == null ? StudioMoon.SERVICE : icon);
            } else {
                String iconPath = templateIcon.substring(RESOURCE_PREFIX.length());
                String svgContent;
                try {
                    svgContent = resourceManager.getResourceAsString(iconPath);
                    iconLab.setCaption(svgContent);
                    iconLab.addStyleName("svg-icon");
                } catch (IOException e) {
                    iconLab.setIcon(StudioMoon.SERVICE);
                }
            }

            captionLab = new Label(template.getName());
            captionLab.addStyleName("template-caption");
            addComponent(captionLab);
            // The caption takes all the width the icon does not use.
            setExpandRatio(captionLab, 1f);
            setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);

            // A click uses force=false, so clicking the row that is already selected does nothing.
            addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) event -> select(false));
        }

        public void setTemplateCaption(String caption) {
            captionLab.setValue(caption);
        }

        /**
         * With force=false an already selected row returns early, so the buttons and the listener
         * are updated only when the selection changes.
         */
        public void select(boolean force) {
            if (isSelected() && !force)
                return;
            for (Component component : templatesContent) {
                component.removeStyleName("selected-template-component");
            }
            addStyleName("selected-template-component");
            updateButtons(template);
            if (valueChangeListener != null)
                valueChangeListener.valueChange(template);
        }

        public boolean isSelected() {
            // getStyleName returns the space-separated style names, so this checks for the
            // selected style as a substring.
            return StringUtils.contains(getStyleName(), "selected-template-component");
        }

        public CommonTemplate getTemplate() {
            return template;
        }
    }

    /**
     * Receives the template of the row that has just been selected.
     */
    public interface ValueChangeListener {
        void valueChange(@Nullable CommonTemplate value);
    }
}
