/*
 * Builds a Vaadin form from template property descriptions, splitting fields between a main grid
 * and an advanced grid that a caret button shows or hides. createField picks a widget by
 * PropertyKind, then applies caption, requiredness and a default, and places the widget in a grid;
 * entity, view, hierarchy, menu and service method kinds use helpers that fill items from the
 * editor's project. View lookups and the hierarchical-property picker repopulate when their
 * related field changes. Entity, REST query and service method selections are forwarded to
 * consumers registered through the add...ChangeListener methods.
 */
package com.telsaria.studio.ui.template.lookup;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ChoiceValue;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuGroup;
import com.telsaria.studio.common.model.MenuSource;
import com.telsaria.studio.common.model.RootMenuSource;
import com.telsaria.studio.common.model.HierarchyMode;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.EntityProperty;
import com.telsaria.studio.common.model.template.ServiceMethodInfo;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DynamicPropertiesLayout extends VerticalLayout {

    private FormGridLayout mainLayout;
    /**
     * Read by getField and getFields; within this class only createHierarchyField stores an entry,
     * under the key propertyHierarchicalField.
     */
    private Map<String, Field> fieldsByName = new HashMap<>();
    /**
     * Hidden until an advanced field is created, and hidden again by clear().
     */
    private final StudioButton toggleButton;
    private FormGridLayout advancedLayout;
    /**
     * These three sets receive every value change of the entity, REST query and service method
     * combos; as hash sets, adding one consumer twice has no effect and notification order is not
     * defined.
     */
    private Set<Consumer<Property.ValueChangeEvent>> entityChangeListeners = new HashSet<>();
    private Set<Consumer<Property.ValueChangeEvent>> restQueryChangeListeners = new HashSet<>();
    private Set<Consumer<Property.ValueChangeEvent>> serviceMethodChangeListeners = new HashSet<>();
    final TemplateEditor templateEditor;

    public DynamicPropertiesLayout(TemplateEditor templateEditor) {
        this.templateEditor = templateEditor;
        setWidth("100%");

        mainLayout = new FormGridLayout();
        mainLayout.setSizeFull();

        addComponent(mainLayout);

        // The click listener reads advancedLayout, which is assigned further down; this works
        // because the lambda only runs on a click, after the constructor has finished.
        toggleButton = new StudioButton(templateEditor.messages.getMessage("TemplatePropertiesLayout.showAdvancedProperties"));
        toggleButton.addStyleName("toggle-advanced-btn");
        toggleButton.addStyleName("borderless");
        toggleButton.setIcon(FontAwesome.CARET_RIGHT);
        toggleButton.setVisible(false);
        // The intersection cast makes the lambda serializable, since Vaadin components may be
        // serialized with the session. Each click flips the advanced grid's visibility and sets
        // caption and caret to match the new state.
        toggleButton.addClickListener((Button.ClickListener & Serializable) event -> {
            advancedLayout.setVisible(!advancedLayout.isVisible());
            if (advancedLayout.isVisible()) {
                toggleButton.setCaption(templateEditor.messages.getMessage("TemplatePropertiesLayout.hideAdvancedProperties"));
                toggleButton.setIcon(FontAwesome.CARET_DOWN);
            } else {
                toggleButton.setCaption(templateEditor.messages.getMessage("TemplatePropertiesLayout.showAdvancedProperties"));
                toggleButton.setIcon(FontAwesome.CARET_RIGHT);
            }
        });
        addComponent(toggleButton);

        advancedLayout = new FormGridLayout();
        advancedLayout.setSizeFull();
        advancedLayout.setVisible(false);

        addComponent(advancedLayout);
    }

    /**
     * The kind selects the widget, then shared steps set caption, width, immediate mode,
     * requiredness and a text default, and place the field in the main or advanced grid. Hierarchy
     * fields skip caption and placement because createHierarchyField already did both. The field
     * is returned but not stored in fieldsByName.
     */
    public Field createField(TemplateProperty property) {
        Field field;
        PropertyKind propertyType = property.getPropertyType();
        String defaultValue = property.getDefaultValue();
        if (propertyType == PropertyKind.ENTITY) {
            field = createEntityField(property);
        } else if (propertyType ==  PropertyKind.VIEW) {
            field = createLookupField(property);
        } else if (propertyType ==  PropertyKind.HIERARCHY) {
            field = createHierarchyField(property);
        } else if (propertyType ==  PropertyKind.SCREEN) {
            // Offers the project's screens followed by those of every dependency; CONTAINS
            // filtering matches typed text anywhere in a caption.
            ComboBox screenCombo = new ComboBox();
            screenCombo.setFilteringMode(FilteringMode.CONTAINS);
            templateEditor.project.getScreens().forEach(screenCombo::addItem);
            templateEditor.project.getDependencies().forEach(m ->
                    m.getScreens().forEach(screenCombo::addItem));
            // Only the property coded extendScreen gets a DescriptorExtListener bound to this
            // layout.
            if ("extendScreen".equals(property.getCode())) {
                screenCombo.addValueChangeListener(new DescriptorExtListener(this));
            }
            field = screenCombo;
        } else if (propertyType ==  PropertyKind.BOOLEAN) {
            // Boolean.valueOf is true only for "true" in any letter case, so a null or other
            // default leaves the box unchecked.
            field = new CheckBox();
            ((CheckBox) field).setValue(Boolean.valueOf(defaultValue));
        } else if (propertyType ==  PropertyKind.INTEGER) {
            TextField integerField = new TextField();
            // Null minimum and maximum leave the range open, so any value the converter turns into
            // an Integer passes; the message names the property caption.
            integerField.addValidator(new IntegerRangeValidator(
                    templateEditor.messages.getMessage("TemplatePropertiesLayout.incorrectIntegerValue",
                            new Object[]{property.getCaption()}),
                    null, null));
            integerField.setConverter(new StringToIntegerConverter());
            field = integerField;
        } else if (propertyType ==  PropertyKind.PX_SIZE) {
            TextField pxSize = new TextField();
            pxSize.addValidator(new PxSizeValidator(this,
                    templateEditor.messages.getMessage("TemplatePropertiesLayout.incorrectPxSize")));
            field = pxSize;
        } else if (propertyType ==  PropertyKind.CHOICE) {
            ComboBox choices = new ComboBox();
            // ID_TOSTRING captions each constant by its toString; every ChoiceValue is offered and
            // the parsed default preselected.
            choices.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            for (ChoiceValue choiceValue : ChoiceValue.values()) {
                choices.addItem(choiceValue);
            }
            choices.setValue(ChoiceValue.fromString(defaultValue));
            field = choices;
        } else if (propertyType ==  PropertyKind.MENU) {
            field = createMenuField();
        } else if (propertyType ==  PropertyKind.OPTION) {
            ComboBox options = new ComboBox();
            options.addItems(property.getOptions());
            options.setValue(defaultValue);
            field = options;
        } else if (propertyType ==  PropertyKind.MULTI_OPTION) {
            OptionGroup options = new OptionGroup();
            options.setMultiSelect(true);
            options.addItems(property.getOptions());

            // The default is split on commas and trimmed in order, so "a, b ,c" selects a, b and
            // c; a blank default selects nothing.
            if (StringUtils.isNotBlank(defaultValue)) {
                String[] defaultOptions = defaultValue.split(",");
                Set<String> ids = new LinkedHashSet<>();
                for (String defaultOption : defaultOptions) {
                    ids.add(StringUtils.trim(defaultOption));
                }
                options.setValue(ids);
            }
            field = options;
        } else if (propertyType ==  PropertyKind.POLYMER_COMPONENT_NAME) {
            TextField screenId = new TextField();
            // Prefills the namespace and a hyphen, so namespace abc starts the field as "abc-".
            screenId.setValue(templateEditor.project.getNamespace() + "-");
            screenId.addValidator(new com.telsaria.studio.ui.common.validation.ComponentNameValidator(
                    templateEditor.messages.getMessage("PolymerComponent.validation.nameMalformed")));
            field = screenId;
        } else if (propertyType ==  PropertyKind.REST_QUERY) {
            ComboBox restQueries = new ComboBox();
            templateEditor.project.getRestQueries().forEach(restQueries::addItem);
            restQueries.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                    restQueryChangeListeners.forEach(listener -> listener.accept(event)));
            field = restQueries;
        } else if (propertyType ==  PropertyKind.SERVICE_METHOD) {
            field = createServiceMethodField();
        } else {
            field = new TextField();
        }

        if (propertyType != PropertyKind.HIERARCHY) {
            field.setCaption(property.getCaption());
        }

        field.setWidth("100%");
        ((AbstractComponent) field).setImmediate(true);

        // Combos and lookup pickers of required properties also lose their empty entry, so null
        // cannot be picked from the list.
        if (property.isRequired()) {
            field.setRequired(true);
            field.setRequiredError(templateEditor.messages.getMessage("fieldRequiredMsg",
                    new Object[]{property.getCaption()}));

            if (field instanceof ComboBox) {
                ((ComboBox) field).setNullSelectionAllowed(false);
            }

            if (field instanceof LookupPickerField) {
                ((LookupPickerField) field).setNullSelectionAllowed(false);
            }
        }

        // Runs after the type-specific setup, so for any TextField (integer, pixel size, component
        // name or the fallback) a non-empty default overwrites earlier text such as the namespace
        // prefix.
        if (!Strings.isNullOrEmpty(defaultValue) && field instanceof TextField) {
            ((TextField) field).setValue(defaultValue);
        }

        // The first advanced field reveals the toggle button; hierarchy fields are skipped because
        // createHierarchyField placed them itself.
        if (propertyType != PropertyKind.HIERARCHY) {
            if (property.isAdvanced()) {
                toggleButton.setVisible(true);
                advancedLayout.addField(field);
            } else {
                mainLayout.addField(field);
            }
        }

        return field;
    }

    /**
     * Items follow the field named by the property's related property. Without a related property,
     * or when the editor finds no such field, a bare picker with no items, actions or listeners is
     * returned.
     */
    private Field createLookupField(TemplateProperty property) {
        LookupPickerField lookupPickerField = new LookupPickerField();
        lookupPickerField.setFilteringMode(FilteringMode.CONTAINS);

        if (StringUtils.isBlank(property.getRelatedProperty())) {
            return lookupPickerField;
        }

        Field relatedField = templateEditor.getRelatedField(property.getRelatedProperty());
        if (relatedField == null) {
            return lookupPickerField;
        }

        // Old views are dropped first on each change, so views of a previously chosen entity never
        // linger; a value that is not a Config, such as null, leaves the picker empty.
        relatedField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            lookupPickerField.removeAllItems();
            Object object = event.getProperty().getValue();
            if (object instanceof Config) {
                Config entity = (Config) object;
                entity.getViews().forEach(lookupPickerField::addItem);
            }
        });

        // Both actions receive the related field; the create action reads its entity from it, and
        // the refresher updates the owner's view action buttons whenever the selected view
        // changes.
        lookupPickerField.addAction(new CreateLookupViewAction(templateEditor, lookupPickerField,
                relatedField, property.getRelatedProperty()));
        lookupPickerField.addAction(new LookupEditAction(templateEditor, lookupPickerField, relatedField));

        lookupPickerField.addValueChangeListener(new LookupFieldRefresher(this, lookupPickerField));

        templateEditor.updateLookupFieldValue(lookupPickerField);

        return lookupPickerField;
    }

    /**
     * Empties both grids and the name map and hides the toggle; the advanced grid keeps its
     * current visibility and the toggle its caption.
     */
    public void clear() {
        mainLayout.removeAllComponents();
        advancedLayout.removeAllComponents();
        toggleButton.setVisible(false);
        this.fieldsByName.clear();
    }

    public Field getField(String name) {
        return fieldsByName.get(name);
    }

    /**
     * HashMap.values is a live view, so later puts and clear() show through it.
     */
    public Collection<Field> getFields() {
        return fieldsByName.values();
    }

    /**
     * Adds the mode combo, preselected to DEFAULT, to its grid here, plus a hidden
     * hierarchical-property combo when a related field exists. That combo is shown and filled only
     * while the mode is HIERARCHICAL and the related field holds a Config.
     */
    private Field createHierarchyField(TemplateProperty property) {
        FormGridLayout layout = property.isAdvanced() ? advancedLayout : mainLayout;

        ComboBox hierarchyMode = new ComboBox(property.getCaption());
        for (HierarchyMode mode : HierarchyMode.values()) {
            hierarchyMode.addItems(mode);
        }
        hierarchyMode.setValue(HierarchyMode.DEFAULT);

        layout.addField(hierarchyMode);

        if (StringUtils.isBlank(property.getRelatedProperty())) {
            return hierarchyMode;
        }

        Field relatedField = templateEditor.getRelatedField(property.getRelatedProperty());
        if (relatedField == null) {
            return hierarchyMode;
        }

        // Shown only while the hierarchical mode is selected for an entity
        ComboBox hierarchicalProperty = new ComboBox(templateEditor.messages.getMessage("TemplatePropertiesLayout.hierarchicalProperty"));
        hierarchicalProperty.setWidth("100%");
        hierarchicalProperty.setImmediate(true);
        hierarchicalProperty.setRequiredError(templateEditor.messages.getMessage("fieldRequiredMsg",
                new Object[]{hierarchicalProperty.getCaption()}));
        hierarchicalProperty.setNullSelectionAllowed(false);
        layout.setVisibleField(hierarchicalProperty, false);

        fieldsByName.put("propertyHierarchicalField", hierarchicalProperty);
        layout.addField(hierarchicalProperty);

        // A related-field change refreshes the list only in HIERARCHICAL mode, since in other
        // modes the combo is already hidden; the cast expects a Config or null.
        relatedField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            if (hierarchyMode.getValue() == HierarchyMode.HIERARCHICAL) {
                Config config = (Config) event.getProperty().getValue();
                updateHierarchyItems(layout, hierarchicalProperty, HierarchyMode.HIERARCHICAL, config);
            }
        });

        // Every mode change recomputes, which shows the combo for HIERARCHICAL and hides it again
        // for other modes.
        hierarchyMode.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            HierarchyMode value = (HierarchyMode) event.getProperty().getValue();
            Config config = (Config) relatedField.getValue();
            updateHierarchyItems(layout, hierarchicalProperty, value, config);
        });

        return hierarchyMode;
    }

    /**
     * Requiredness follows visibility so a hidden combo never fails validation. Items are rebuilt
     * from the entity's hierarchical property names and the first is selected, so [parent, group]
     * selects parent; with no names nothing is selected and the required combo reports its
     * required error on validation.
     */
    private void updateHierarchyItems(FormGridLayout layout, ComboBox comboBoxHierarchicalProperty, HierarchyMode value, Config config) {
        if (config != null && value == HierarchyMode.HIERARCHICAL) {
            layout.setVisibleField(comboBoxHierarchicalProperty, true);
            comboBoxHierarchicalProperty.setRequired(true);
            comboBoxHierarchicalProperty.removeAllItems();

            List<String> properties = EntityUtils.getHierarchicalProperties(config)
                    .stream().map(EntityProperty::getName).collect(Collectors.toList());

            comboBoxHierarchicalProperty.addItems(properties);
            if (!properties.isEmpty()) {
                comboBoxHierarchicalProperty.setValue(properties.get(0));
            }
        } else {
            layout.setVisibleField(comboBoxHierarchicalProperty, false);
            comboBoxHierarchicalProperty.setRequired(false);
        }
    }

    /**
     * With no items the value stays null, which null selection allows.
     */
    private Field createMenuField() {
        ComboBox menuField = new ComboBox();
        menuField.setNullSelectionAllowed(true);
        RootMenuSource rootMenuSource = templateEditor.project.getElement(RootMenuSource.class);
        fillMenuItems(rootMenuSource, menuField);

        if (!menuField.getItemIds().isEmpty()) {
            menuField.setValue(menuField.getItemIds().iterator().next());
        }
        return menuField;
    }

    /**
     * Adds one ServiceMethodInfo per method of each REST service, so a service with three methods
     * contributes three items; changes go to the service-method consumers.
     */
    private ComboBox createServiceMethodField() {
        ComboBox serviceQueries = new ComboBox();
        templateEditor.project.getRestServices().forEach(restService ->
                restService.getMethods().forEach(method ->
                        serviceQueries.addItem(new ServiceMethodInfo(restService, method))));
        serviceQueries.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                serviceMethodChangeListeners.forEach(listener -> listener.accept(event)));
        return serviceQueries;
    }

    /**
     * Clears the combo before filling. A root source is swapped for the project's Module element,
     * and a null source leaves the combo empty; otherwise all collected items are added and the
     * first is selected.
     */
    protected void fillMenuItems(MenuSource parent, ComboBox menuField) {
        menuField.removeAllItems();
        if (parent instanceof RootMenuSource) {
            parent = templateEditor.project.findElement(Module.class);
        }
        if (parent == null) {
            return;
        }
        List<MenuItem> firstLevelItems = new ArrayList<>();
        collectMenuItems(parent.getMenuConfig().getRoot(), firstLevelItems);

        if (!firstLevelItems.isEmpty()) {
            for (MenuItem item : firstLevelItems) {
                menuField.addItem(item);
            }

            menuField.setValue(firstLevelItems.get(0));
        }
    }

    /**
     * Walks submenus depth first, adding each item before its children; groups and separators are
     * skipped with everything under them. For children A (holding A1), group G (holding G1), a
     * separator and B, the list becomes A, A1, B.
     */
    protected void collectMenuItems(MenuItem parent, List<MenuItem> list) {
        for (MenuItem menuItem : parent.getSubmenus()) {
            if (!(menuItem instanceof MenuGroup) && !menuItem.isSeparator()) {
                list.add(menuItem);
                collectMenuItems(menuItem, list);
            }
        }
    }

    /**
     * Offers the project's entities and those each dependency collects for the project, and
     * forwards every change to the entity consumers. Placement in a grid happens in createField;
     * an advanced property also reveals the toggle here.
     */
    public Field createEntityField(TemplateProperty property) {
        if (property.isAdvanced()) {
            toggleButton.setVisible(true);
        }

        ComboBox entityCombo = new ComboBox(property.getCaption());
        entityCombo.setFilteringMode(FilteringMode.CONTAINS);

        templateEditor.project.getEntities().forEach(entityCombo::addItem);
        templateEditor.project.getDependencies().forEach(m ->
                m.collectEntities(templateEditor.project).forEach(entityCombo::addItem));

        entityCombo.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                entityChangeListeners.forEach(listener -> listener.accept(event)));

        return entityCombo;
    }

    public void addEntityChangeListener(Consumer<Property.ValueChangeEvent> listener) {
        entityChangeListeners.add(listener);
    }

    public void addRestQueryChangeListener(Consumer<Property.ValueChangeEvent> listener) {
        restQueryChangeListeners.add(listener);
    }

    public void addServiceMethodChangeListener(Consumer<Property.ValueChangeEvent> listener) {
        serviceMethodChangeListeners.add(listener);
    }
}
