/*
 * Edits a template's general fields and its ordered list of properties. The left side of a split
 * panel holds a form bound to the template and a table of TemplateProperty beans. Selecting a row
 * shows a TemplatePropertyPanel for it on the right, created on first selection and then cached
 * per bean item. The add, remove, up and down buttons change the container, and its order is the
 * order that gets saved. saveTemplate commits the form and every cached property panel, validates
 * related properties, only-one types and duplicate codes, then replaces the template's property
 * list.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DialogCallback;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class TemplatePropertiesEditorPanel extends VerticalLayout implements SaveableTab {

    private final Messages messages;
    private final App app;

    private final HorizontalSplitPanel splitPanel;

    private final StudioForm form;
    private Table propertiesTable;
    private BeanItemContainer<TemplateProperty> propertiesContainer;

    private StudioButton addButton;
    private StudioButton removeButton;
    /**
     * Detail panels cached by BeanItem. Moving a property removes it and inserts it again, which
     * can yield a different BeanItem, so the move handlers re-key the cached panel. Only panels in
     * this map are saved by saveTemplate.
     */
    private Map<BeanItem, TemplatePropertyPanel> itemPanels = new HashMap<>();

    private StudioButton moveUpButton;
    private StudioButton moveDownButton;

    /**
     * Template from the last loadTemplate call, passed to each new TemplatePropertyPanel.
     */
    private Template template;

    public TemplatePropertiesEditorPanel(Messages messages, App app) {
        this.messages = messages;
        this.app = app;
        setSizeFull();

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);
        splitPanel.setSizeFull();
        // With reverse set to true, the 50% position is measured from the second (right) region.
        splitPanel.setSplitPosition(50, Unit.PERCENTAGE, true);

        Panel formPanel = new Panel();
        formPanel.setSizeFull();
        VerticalLayout formLayout = new VerticalLayout();
        formLayout.setMargin(true);
        formLayout.setSizeFull();
        formPanel.setContent(formLayout);

        form = new StudioForm();
        formLayout.addComponent(form);

        VerticalLayout propertiesLayout = createPropertiesLayout();
        propertiesLayout.setSizeFull();
        formLayout.addComponent(propertiesLayout);
        formLayout.setExpandRatio(propertiesLayout, 1);

        // The right side stays empty until a property is selected.
        splitPanel.setFirstComponent(formPanel);
    }

    private VerticalLayout createPropertiesLayout() {
        VerticalLayout propertiesLayout = new VerticalLayout();
        propertiesLayout.setSpacing(true);

        propertiesTable = new Table();
        propertiesTable.setSizeFull();
        propertiesTable.setCaption(messages.getMessage("TemplatePropertiesEditorPanel.properties"));
        propertiesTable.setSortEnabled(false);
        propertiesTable.setSelectable(true);
        propertiesTable.setMultiSelect(false);
        propertiesTable.setImmediate(true);
        // The table's item ids are the TemplateProperty beans themselves, so the value is the
        // selected bean, or null when nothing is selected.
        propertiesTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Object value = event.getProperty().getValue();
            if (value != null) {
                BeanItem<TemplateProperty> item = (BeanItem<TemplateProperty>) propertiesContainer.getItem(value);
                TemplatePropertyPanel templatePropertyPanel = itemPanels.get(item);
                if (templatePropertyPanel == null) {
                    templatePropertyPanel = new TemplatePropertyPanel(app, template, item);
                    itemPanels.put(item, templatePropertyPanel);
                }
                // Related-property choices are refreshed on every selection, so the panel always
                // gets the container's current list of properties.
                templatePropertyPanel.refreshRelatedProperties(propertiesContainer.getItemIds());
                splitPanel.setSecondComponent(templatePropertyPanel);
                removeButton.setEnabled(true);
                // Example: selecting the first of three rows disables up and enables down, and
                // selecting the middle row enables both.
                moveUpButton.setEnabled(!propertiesContainer.isFirstId(value));
                moveDownButton.setEnabled(!propertiesContainer.isLastId(value));
            } else {
                // On a null selection only remove is disabled. The up and down handlers also
                // return early when nothing is selected.
                splitPanel.setSecondComponent(null);
                removeButton.setEnabled(false);
            }
        });
        propertiesLayout.addComponent(propertiesTable);
        propertiesLayout.setExpandRatio(propertiesTable, 1);

        createButtonsPanels(propertiesLayout);

        return propertiesLayout;
    }

    private void createButtonsPanels(VerticalLayout propertiesLayout) {
        HorizontalLayout actionsWrap = new HorizontalLayout();
        actionsWrap.setWidth("100%");

        HorizontalLayout leftActions = new HorizontalLayout();
        leftActions.setWidthUndefined();
        leftActions.setSpacing(true);
        actionsWrap.addComponent(leftActions);
        actionsWrap.setComponentAlignment(leftActions, Alignment.MIDDLE_LEFT);

        addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        addButton.addClickListener((Button.ClickListener & Serializable) event -> addProperty());
        addButton.setWidth("65px");
        addButton.setDescription("Ctrl+\\");
        leftActions.addComponent(addButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.addClickListener((Button.ClickListener & Serializable) event -> removeSelectedProperty());
        removeButton.setWidth("65px");
        removeButton.setEnabled(false);
        leftActions.addComponent(removeButton);

        HorizontalLayout rightActions = new HorizontalLayout();
        rightActions.setWidthUndefined();
        rightActions.setSpacing(true);
        actionsWrap.addComponent(rightActions);
        actionsWrap.setComponentAlignment(rightActions, Alignment.BOTTOM_RIGHT);

        moveUpButton = new StudioButton(messages.getMessage("up"));
        moveUpButton.addClickListener((Button.ClickListener & Serializable) event -> {
            TemplateProperty value = (TemplateProperty) propertiesTable.getValue();
            if (value == null) {
                return;
            }
            if (propertiesContainer.isFirstId(value)) {
                return;
            }
            // A move removes the item and inserts it one slot earlier. The cached panel is taken
            // out of itemPanels before removeItem, because the old BeanItem key can no longer be
            // looked up afterwards.
            int itemIndex = propertiesContainer.indexOfId(value);
            TemplatePropertyPanel movedPanel = itemPanels.remove(propertiesContainer.getItem(value));
            propertiesContainer.removeItem(value);
            propertiesContainer.addItemAt(itemIndex - 1, value);
            if (movedPanel != null) {
                itemPanels.put(propertiesContainer.getItem(value), movedPanel);
            }
            // itemIndex is the old position. Example: with rows A, B, C and B selected (index 1),
            // B moves to index 0 and becomes first, so up is disabled. A row now lies below it, so
            // down is enabled.
            if (itemIndex == 1) {
                moveUpButton.setEnabled(false);
            }
            if (itemIndex >= 1) {
                moveDownButton.setEnabled(true);
            }
        });
        moveUpButton.setWidth("65px");
        moveUpButton.setEnabled(false);
        rightActions.addComponent(moveUpButton);

        moveDownButton = new StudioButton(messages.getMessage("down"));
        moveDownButton.addClickListener((Button.ClickListener & Serializable) event -> {
            TemplateProperty value = (TemplateProperty) propertiesTable.getValue();
            if (value == null) {
                return;
            }
            if (propertiesContainer.isLastId(value)) {
                return;
            }
            int itemIndex = propertiesContainer.indexOfId(value);
            TemplatePropertyPanel movedPanel = itemPanels.remove(propertiesContainer.getItem(value));
            propertiesContainer.removeItem(value);
            propertiesContainer.addItemAt(itemIndex + 1, value);
            if (movedPanel != null) {
                itemPanels.put(propertiesContainer.getItem(value), movedPanel);
            }
            // The container's size is the same after the move. Example: with four rows and index 2
            // selected, the item moves to 3, the last slot. Since 2 equals 4 - 2, down is
            // disabled.
            if (itemIndex == propertiesContainer.size() - 2) {
                moveDownButton.setEnabled(false);
            }
            if (itemIndex <= propertiesContainer.size() - 2) {
                moveUpButton.setEnabled(true);
            }
        });
        moveDownButton.setWidth("65px");
        moveDownButton.setEnabled(false);
        rightActions.addComponent(moveDownButton);

        propertiesLayout.addComponent(actionsWrap);
    }

    /**
     * This relies on a row being selected. The remove button is enabled only by a non-null
     * selection and disabled again when the selection is cleared.
     */
    private void removeSelectedProperty() {
        Object value = propertiesTable.getValue();
        final TemplateProperty templateProperty = (TemplateProperty) value;

        // A PARENT property that another property still points to is kept, and the user is told
        // why.
        if (hasDependentProperties(templateProperty)) {
            return;
        }

        // The panel cache entry is dropped first, while the item can still be looked up in the
        // container.
        itemPanels.remove(propertiesContainer.getItem(value));
        propertiesContainer.removeItem(value);
        propertiesTable.removeItem(value);
    }

    /**
     * Only a PARENT property can have dependents. A dependent is any property whose
     * relatedProperty equals this property's code. The first one found triggers a dialog naming
     * both codes, with no callback, and blocks the removal.
     */
    private boolean hasDependentProperties(TemplateProperty property) {
        if (property.getPropertyType() != PropertyType.PARENT) {
            return false;
        }
        for (TemplateProperty p : propertiesContainer.getItemIds()) {
            if (Objects.equals(property.getCode(), p.getRelatedProperty())) {
                app.showConfirmDialog(
                        messages.formatMessage("TemplatePropertiesEditorPanel.deleteDependsProperty",
                                property.getCode(), p.getCode()), (DialogCallback) null);
                return true;
            }
        }
        return false;
    }

    public void addProperty() {
        // Every new property starts as DEFAULT with the code "property". Adding two without
        // renaming them makes saveTemplate fail its duplicate-code check.
        TemplateProperty prop = new TemplateProperty(PropertyType.DEFAULT, "property", "Property");
        propertiesContainer.addBean(prop);
        // Selecting the new bean fires the table's value listener, which opens its detail panel
        // and enables remove.
        propertiesTable.setValue(prop);
    }

    @Override
    public void loadTemplate(Template template) {
        this.template = template;

        BeanItem beanItem = new BeanItem(template);
        form.setItemDataSource(beanItem);

        StudioFieldGroup studioFieldGroup = form.getFieldGroup();
        FormGridLayout formContainer = form.getContainer();

        // Fields built after this point are marked required, so the version field has to be
        // switched back afterwards.
        studioFieldGroup.setMakeFieldRequired(true);
        TextField nameField = studioFieldGroup.buildAndBind(messages.getMessage("TemplatePropertiesEditorPanel.name"), "name", TextField.class);
        formContainer.addField(nameField);

        TextArea descriptionField = studioFieldGroup.buildAndBind(messages.getMessage("TemplatePropertiesEditorPanel.description"), "description", TextArea.class);
        formContainer.addField(descriptionField);

        TextField dirNameField = studioFieldGroup.buildAndBind(messages.getMessage("TemplatePropertiesEditorPanel.dirName"), "dirName", TextField.class);
        formContainer.addField(dirNameField);

        TextField versionField = studioFieldGroup.buildAndBind(messages.getMessage("TemplatePropertiesEditorPanel.platformVersionRange"), "platformVersionRange", TextField.class);
        // the version range is optional
        versionField.setRequired(false);
        formContainer.addField(versionField);

        // A fresh container on each load holds the template's own TemplateProperty objects in list
        // order. The table shows only their caption and code columns.
        propertiesContainer = new BeanItemContainer<>(TemplateProperty.class);
        template.getProperties().forEach(property -> propertiesContainer.addBean(property));
        propertiesTable.setContainerDataSource(propertiesContainer);
        propertiesTable.setVisibleColumns("caption", "code");

        addButton.focus();
    }

    @Override
    public boolean saveTemplate(Template template) {
        // Each check returns false at the first failure, before template.getProperties() is
        // replaced, so a failed save leaves the property list unchanged.
        if (!form.commit(app)) {
            return false;
        }
        // Only panels opened at least once are saved. Properties that were never selected keep
        // their current bean values.
        for (TemplatePropertyPanel panel : itemPanels.values()) {
            if (!panel.save()) {
                return false;
            }
        }

        // The container's item ids, in table order, are used both for the checks and as the list
        // that is saved.
        List<TemplateProperty> properties = propertiesContainer.getItemIds();

        // Codes of PARENT properties, the only values a relatedProperty may name. Example: a
        // property whose relatedProperty is x fails unless some PARENT property has the code x.
        List<String> visibleProperties = properties.stream()
                .filter(property -> property.getPropertyType() == PropertyType.PARENT)
                .map(TemplateProperty::getCode)
                .collect(Collectors.toList());

        // Only properties that have a relatedProperty are counted here. Example: two such
        // properties of the same type, where isOnlyOne is true for that type, fail with
        // ambiguousPropertyType. Properties without a relatedProperty are skipped and never
        // counted.
        List<PropertyType> onlyOnePropertyTypes = new ArrayList<>();
        for (TemplateProperty property : properties) {
            if (StringUtils.isBlank(property.getRelatedProperty())) {
                continue;
            }
            if (!visibleProperties.contains(property.getRelatedProperty())) {
                app.showTrayNotificationWithDescription(messages.getMessage(MessageKeys.ERROR),
                        messages.formatMessage("TemplatePropertiesEditorPanel.relatedPropertyNotFound",
                                property.getRelatedProperty(),
                                property.getCode()));
                return false;
            }
            PropertyType propertyType = property.getPropertyType();
            if (propertyType.isOnlyOne() && onlyOnePropertyTypes.contains(propertyType)) {
                app.showTrayNotification(messages.formatMessage("TemplatePropertiesEditorPanel.ambiguousPropertyType", propertyType));
                return false;
            }
            onlyOnePropertyTypes.add(propertyType);
        }

        // Each code is counted against the whole list, and null codes match each other through
        // Objects.equals. Example: with codes a, b, a, the first a counts 2 and the save fails
        // naming a.
        for (TemplateProperty property : properties) {
            String propertyCode = property.getCode();
            long numDuplicatePropertyCodes = properties.stream().filter(p -> Objects.equals(p.getCode(), propertyCode)).count();
            if (numDuplicatePropertyCodes > 1) {
                app.showTrayNotificationWithDescription(messages.getMessage(MessageKeys.ERROR),
                        messages.formatMessage("TemplatePropertiesEditorPanel.duplicateCodeName", propertyCode));
                return false;
            }
        }

        // Clearing and then re-adding from the container stores the properties in on-screen order,
        // including any moves, additions and removals.
        template.getProperties().clear();
        properties.forEach(property -> template.getProperties().add(property));

        return true;
    }
}
