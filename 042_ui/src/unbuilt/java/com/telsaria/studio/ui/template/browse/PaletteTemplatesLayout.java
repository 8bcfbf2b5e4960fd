/*
 * Shows the templates of one group as a scrollable list of rows, with copy, edit and remove
 * buttons below the list. Selection is not kept in a field. Each TemplateComponent marks itself
 * with a style name, and findSelectedComponent scans the content layout for that mark. Copy and
 * edit open a TemplateEditor window, and its after-close handler changes the list only if the
 * editor committed. Removal asks for confirmation, then removes the template through the usage
 * tracker and drops the row. Selecting a row updates the button states and notifies the registered
 * ValueChangeListener.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.backend.usage.UsageTracker;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateGroup;
import com.telsaria.studio.common.model.TemplatePropertyType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Navigator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.template.editor.TemplateEditor;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class PaletteTemplatesLayout extends VerticalLayout {

    /**
     * Package-private because TemplateComponent iterates it to clear the selection style from
     * every row.
     */
    final VerticalLayout templatesContent;

    protected Messages messages;
    protected App app;
    protected Navigator windowManager;
    protected UsageTracker dataProvider;

    /**
     * Null until setValueChangeListener is called. TemplateComponent.select reads it and skips
     * notification while it is null.
     */
    ValueChangeListener valueListener;
    protected StudioButton copyButton;
    protected StudioButton deleteButton;
    protected StudioButton editButton;

    /**
     * Read only in collectTemplates, so a change takes effect at the next showTemplates call.
     */
    protected boolean filterEnabled;

    public PaletteTemplatesLayout(Messages messages, App app, Navigator windowManager,
                                  UsageTracker dataProvider) {

        this.messages = messages;
        this.app = app;
        this.windowManager = windowManager;
        this.dataProvider = dataProvider;

        setSpacing(true);
        setSizeFull();
        setCaption(messages.getMessage("PaletteTemplatesLayout.choiceScreenTemplate"));

        Panel templatesPanel = new Panel();
        templatesPanel.setSizeFull();
        addComponent(templatesPanel);
        // Gives the panel all spare height, so the button row added later keeps its natural size
        // at the bottom.
        setExpandRatio(templatesPanel, 1);

        templatesContent = new VerticalLayout();
        templatesContent.addStyleName("templates-content");
        // An undefined size lets the content grow with its rows, so the fixed-size panel scrolls
        // instead of squeezing them.
        templatesContent.setSizeUndefined();
        templatesContent.setSpacing(true);
        templatesPanel.setContent(templatesContent);

        // Called after the panel is added, so the buttons sit below the list.
        createButtonPanels();
    }

    /**
     * Copying is allowed for any selected template, including base ones. The other two buttons
     * need a non-base template, so a base template enables only copy, and no selection disables
     * all three.
     */
    void updateButtonStates(@Nullable Template template) {
        copyButton.setEnabled(template != null);
        deleteButton.setEnabled(template != null && !template.isBase());
        editButton.setEnabled(template != null && !template.isBase());
    }

    private void createButtonPanels() {
        HorizontalLayout buttonPanel = new HorizontalLayout();
        buttonPanel.setSpacing(true);
        addComponent(buttonPanel);

        copyButton = new StudioButton(messages.getMessage("PaletteTemplatesLayout.copyTemplate"));
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the component tree.
        copyButton.addClickListener((Button.ClickListener & Serializable) event -> copyTemplate());
        buttonPanel.addComponent(copyButton);

        deleteButton = new StudioButton(messages.getMessage(MessageKeys.EDIT));
        // Starts disabled until a selection passes the non-base check in updateButtonStates.
        deleteButton.setEnabled(false);
        deleteButton.addClickListener((Button.ClickListener & Serializable) event -> editTemplate());
        buttonPanel.addComponent(deleteButton);

        editButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener & Serializable) event -> deleteTemplate());
        buttonPanel.addComponent(editButton);
    }

    private void editTemplate() {
        TemplateComponent selectedComponent = findSelectedComponent();
        if (selectedComponent == null) {
            // Nothing opens when no row is selected; the user only gets a notice.
            app.showNotification(messages.getMessage("PaletteTemplatesLayout.chooseTemplateToEdit"));

        } else {
            TemplateEditor selectTemplateScreen = app.createScreen(TemplateEditor.class);
            selectTemplateScreen.setTemplate(selectedComponent.getTemplate(), false);

            // On a committed close, the row caption is refreshed and the row is selected again, so
            // the listener and buttons see the edited template.
            selectTemplateScreen.setAfterCloseHandler(() -> {
                if (selectTemplateScreen.isCommitted()) {
                    Template template = selectTemplateScreen.getTemplate();
                    selectedComponent.updateCaption(template.getName());
                    selectedComponent.select();
                }
            });
            windowManager.openWindow(selectTemplateScreen, true);
        }
    }

    private void copyTemplate() {
        Template selectedTemplate = getSelectedTemplate();
        if (selectedTemplate == null) {
            app.showNotification(messages.getMessage("PaletteTemplatesLayout.chooseTemplateToCreate"));

        } else {
            // The copy is forced to non-base so it can be edited and removed. Its name and
            // directory get a "_copy" suffix: "grid" becomes "grid_copy".
            Template newTemplate = new Template().copyFrom(selectedTemplate);
            newTemplate.setBase(false);
            newTemplate.setDirName(selectedTemplate.getDirName() + "_copy");
            newTemplate.setName(selectedTemplate.getName() + "_copy");

            TemplateEditor selectTemplateScreen = app.createScreen(TemplateEditor.class);
            selectTemplateScreen.setTemplate(newTemplate, true);

            selectTemplateScreen.setAfterCloseHandler(() -> {
                if (selectTemplateScreen.isCommitted()) {
                    Template template = selectTemplateScreen.getTemplate();
                    // A new row is built only on commit and is appended at the end without
                    // re-sorting, then selected.
                    TemplateComponent templateComponent = new TemplateComponent(this, template);
                    templatesContent.addComponent(templateComponent);
                    templateComponent.select();
                }
            });
            windowManager.openWindow(selectTemplateScreen, true);
        }
    }

    private void deleteTemplate() {
        TemplateComponent selectedComponent = findSelectedComponent();
        if (selectedComponent == null) {
            // Unlike copy and edit, this path gives no notice when nothing is selected.
            return;
        }

        String title = messages.getMessage("PaletteTemplatesLayout.deleteTemplate");
        app.showConfirmDialog(title, confirmed -> {
            if (confirmed) {
                dataProvider.removeTemplate(selectedComponent.getTemplate());
                templatesContent.removeComponent(selectedComponent);
                // After removal the first remaining row is selected. If no rows remain, nothing is
                // selected.
                selectFirst();
            }
        });
    }

    public void setValueChangeListener(ValueChangeListener listener) {
        this.valueListener = listener;
        // Selecting the first row right away sends the current template to the new listener,
        // provided at least one row exists.
        selectFirst();
    }

    private List<Template> collectTemplates(TemplateGroup screenTemplate) {
        List<Template> templates = new ArrayList<>();

        // Templates from getTemplates come first and custom ones after, before the optional
        // filter. The final order is set by the sort in showTemplates.
        templates.addAll(dataProvider.getTemplates(screenTemplate));
        templates.addAll(dataProvider.getCustomTemplates(screenTemplate));

        if (filterEnabled) {
            // With the filter on, only templates that have at least one ENTITY property are kept.
            // A template with only VIEW and INTEGER properties is dropped.
            return templates.stream()
                    .filter(template -> template.getProperties().stream()
                            .anyMatch(property -> property.getPropertyType() == TemplatePropertyType.ENTITY))
                    .collect(Collectors.toList());
        }

        return templates;
    }

    @Nullable
    public Template getSelectedTemplate() {
        TemplateComponent selectedComponent = findSelectedComponent();
        return selectedComponent == null ? null : selectedComponent.getTemplate();
    }

    @Nullable
    private TemplateComponent findSelectedComponent() {
        // Returns the first row that reports itself selected, or null if no row does.
        for (Component component : templatesContent) {
            if (component instanceof TemplateComponent && ((TemplateComponent) component).isSelected()) {
                return (TemplateComponent) component;
            }
        }
        return null;
    }

    public void showTemplates(TemplateGroup screenTemplate) {
        // Rebuilding leaves no row selected; callers use selectFirst to select one and fire the
        // listener.
        templatesContent.removeAllComponents();
        List<Template> templates = collectTemplates(screenTemplate);
        // Sorts by Template's natural ordering, so Template must be Comparable.
        Collections.sort(templates);
        templates.forEach(template -> {
            TemplateComponent templateComponent = new TemplateComponent(this, template);
            templatesContent.addComponent(templateComponent);
        });
    }

    public void selectFirst() {
        // Assumes the first child is a TemplateComponent, which holds while only this class adds
        // rows to templatesContent.
        if (templatesContent.getComponentCount() > 0) {
            ((TemplateComponent) templatesContent.getComponent(0)).select();
        }
    }

    public void setFilterEnabled(boolean value) {
        this.filterEnabled = value;
    }
}
