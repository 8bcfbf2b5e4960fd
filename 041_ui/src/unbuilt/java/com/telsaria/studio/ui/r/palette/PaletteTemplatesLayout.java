/*
 * Shows the templates of one template group as a scrollable list of selectable rows, with copy,
 * edit and delete buttons beneath it. loadTemplates fills the list from the template manager's
 * base and custom templates. Selection is stored in the rows themselves as a style name, and the
 * rows call back into this layout to refresh the buttons and notify the selection listener. Copy
 * and edit open a template editor window, and only a committed edit adds or renames a row.
 * Templates must be loaded before setSelectionListener or selectFirstTemplate can select anything.
 */
package com.telsaria.studio.ui.r.palette;

import com.telsaria.studio.common.model.Property;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateGroup;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Captions;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.UiContext;
import com.telsaria.studio.backend.template.TemplateManager;
import com.telsaria.studio.ui.template.editor.TemplateEditorWindow;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class PaletteTemplatesLayout extends VerticalLayout {
    /**
     * Holds only TemplateComponent rows: selectFirstTemplate casts its first child without a
     * check, and TemplateComponent reads this field directly to clear the selection on every
     * sibling row.
     */
    final VerticalLayout templatesContent;
    protected Messages messages;
    protected App app;
    protected UiContext uiContext;
    protected TemplateManager templateManager;
    /**
     * Read directly by TemplateComponent.setSelected. While it is null, a selection change only
     * restyles the rows and updates the buttons.
     */
    SelectionListener selectionListener;

    protected StudioButton copyButton;
    protected StudioButton editButton;
    protected StudioButton deleteButton;

    /**
     * When true, collectTemplates keeps only templates that have at least one ENTITY property. A
     * change takes effect at the next loadTemplates call.
     */
    protected boolean propertyFilter;

    public PaletteTemplatesLayout(Messages messages, App app, UiContext uiContext, TemplateManager templateManager) {
        this.messages = messages;
        this.app = app;
        this.uiContext = uiContext;
        this.templateManager = templateManager;

        setSpacing(true);
        setSizeFull();

        setCaption(messages.getMessage("PaletteTemplatesLayout.choiceScreenTemplate"));

        Panel panel = new Panel();
        panel.setSizeFull();
        addComponent(panel);
        // Ratio 1 gives the scrolling panel all the height left over by the button row added after
        // it.
        setExpandRatio(panel, 1);

        templatesContent = new VerticalLayout();
        templatesContent.addStyleName("templates-content");
        // With an undefined size the content grows past the panel, so the panel scrolls instead of
        // clipping rows.
        templatesContent.setSizeUndefined();
        templatesContent.setSpacing(true);

        panel.setContent(templatesContent);

        createButtonPanels();
    }

    /**
     * Called by a row each time it is selected. Base templates can be copied but not edited or
     * deleted, and with null all three buttons are disabled.
     */
    void updateButtonStates(@Nullable Template template) {
        copyButton.setEnabled(template != null);
        editButton.setEnabled(template != null && !template.isBase());
        deleteButton.setEnabled(template != null && !template.isBase());
    }

    private void createButtonPanels() {
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setSpacing(true);
        addComponent(buttons);

        copyButton = new StudioButton(messages.getMessage("PaletteTemplatesLayout.copyTemplate"));
        // Unlike edit and delete, copy starts enabled; copyTemplate shows a notification itself
        // when no row is selected.
        copyButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> copyTemplate());
        buttons.addComponent(copyButton);

        editButton = new StudioButton(messages.getMessage(Captions.EDIT));
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> editTemplate());
        buttons.addComponent(editButton);

        deleteButton = new StudioButton(messages.getMessage(Captions.REMOVE));
        deleteButton.setEnabled(false);
        deleteButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> deleteTemplate());
        buttons.addComponent(deleteButton);
    }

    private void editTemplate() {
        TemplateComponent templateComponent = getSelectedComponent();
        if (templateComponent == null) {
            app.showNotification(messages.getMessage("PaletteTemplatesLayout.chooseTemplateToEdit"));
            return;
        }

        TemplateEditorWindow templateEditorWindow = app.create(TemplateEditorWindow.class);
        // false marks an existing template being edited, whereas copyTemplate passes true for a
        // new copy.
        templateEditorWindow.setTemplate(templateComponent.getTemplate(), false);
        templateEditorWindow.addCloseListener(() -> {
            if (templateEditorWindow.isCommitted()) {
                templateComponent.setTemplateName(templateEditorWindow.getTemplate().getName());
                // true forces the selection to be reapplied even though this row is already
                // selected, so the selection listener receives the edited template again.
                templateComponent.setSelected(true);
            }
        });

        uiContext.showWindow(templateEditorWindow, true);
    }

    private void copyTemplate() {
        Template template = getSelectedTemplate();
        if (template == null) {
            app.showNotification(messages.getMessage("PaletteTemplatesLayout.chooseTemplateToCreate"));
            return;
        }

        // The copy is never a base template, so edit and delete become available for it. The name
        // and directory get a suffix: a template named main becomes main_copy, stored in its
        // directory name plus _copy.
        Template copyTemplate = new Template().copyFrom(template);
        copyTemplate.setBase(false);
        copyTemplate.setDirName(template.getDirName() + "_copy");
        copyTemplate.setName(template.getName() + "_copy");

        TemplateEditorWindow templateEditorWindow = app.create(TemplateEditorWindow.class);
        templateEditorWindow.setTemplate(copyTemplate, true);
        templateEditorWindow.addCloseListener(() -> {
            if (templateEditorWindow.isCommitted()) {
                Template resultTemplate = templateEditorWindow.getTemplate();
                TemplateComponent templateComponent = new TemplateComponent(this, resultTemplate);
                // The new row is appended at the end, not at its sorted position; the list is
                // sorted again only on the next loadTemplates.
                templatesContent.addComponent(templateComponent);
                // false still selects the new row, because a freshly built row is not yet
                // selected, and the listener receives the copy.
                templateComponent.setSelected(false);
            }
        });

        uiContext.showWindow(templateEditorWindow, true);
    }

    private void deleteTemplate() {
        TemplateComponent templateComponent = getSelectedComponent();
        if (templateComponent == null) {
            // Returns without a notification, unlike edit and copy.
            return;
        }

        app.showConfirmation(messages.getMessage("PaletteTemplatesLayout.deleteTemplate"), confirmed -> {
            if (confirmed) {
                templateManager.removeTemplate(templateComponent.getTemplate());
                templatesContent.removeComponent(templateComponent);
                // The template is removed from the manager first, then from the list, and then the
                // first remaining row is selected. If the list is now empty, no row is selected.
                selectFirstTemplate();
            }
        });
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        // Selects the first row so the new listener gets an initial value. Before loadTemplates
        // has added rows, this does nothing.
        selectFirstTemplate();
    }

    private List<Template> collectTemplates(TemplateGroup templateGroup) {
        List<Template> templates = new ArrayList<>();
        templates.addAll(templateManager.getBaseTemplates(templateGroup));
        templates.addAll(templateManager.getCustomTemplates(templateGroup));

        if (propertyFilter) {
            // Keeps a template as soon as one of its properties has type ENTITY; a template with
            // no properties is dropped.
            return templates.stream()
                    .filter(template -> {
                        List<Property> properties = template.getProperties();
                        for (Property property : properties) {
                            if (property.getPropertyType() == PropertyType.ENTITY) {
                                return true;
                            }
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
        }

        return templates;
    }

    @Nullable
    public Template getSelectedTemplate() {
        // Null when no row is selected, for example right after loadTemplates.
        TemplateComponent selectedComponent = getSelectedComponent();

        return selectedComponent == null ? null : selectedComponent.getTemplate();
    }

    @Nullable
    private TemplateComponent getSelectedComponent() {
        // Returns the first row whose style marks it as selected. TemplateComponent.setSelected
        // clears that mark from every row before setting it, so at most one row carries it.
        Iterator<Component> componentIterator = templatesContent.iterator();
        while (componentIterator.hasNext()) {
            Component component = componentIterator.next();
            if (component instanceof TemplateComponent && ((TemplateComponent) component).isSelected()) {
                return ((TemplateComponent) component);
            }
        }

        return null;
    }

    /**
     * Rebuilds the list from scratch. Afterwards no row is selected and the buttons are left as
     * they were, so a caller that wants a selection calls selectFirstTemplate next.
     */
    public void loadTemplates(TemplateGroup templateGroup) {
        templatesContent.removeAllComponents();

        List<Template> templates = collectTemplates(templateGroup);
        // Uses Template's natural ordering.
        Collections.sort(templates);
        templates.forEach(template -> {
            TemplateComponent templateComponent = new TemplateComponent(this, template);

            templatesContent.addComponent(templateComponent);
        });
    }

    public void selectFirstTemplate() {
        // false is the click path: if the first row is already selected, nothing is sent to the
        // listener again.
        if (templatesContent.getComponentCount() > 0) {
            ((TemplateComponent) templatesContent.getComponent(0)).setSelected(false);
        }
    }

    public void setPropertyFilter(boolean propertyFilter) {
        this.propertyFilter = propertyFilter;
    }
}
