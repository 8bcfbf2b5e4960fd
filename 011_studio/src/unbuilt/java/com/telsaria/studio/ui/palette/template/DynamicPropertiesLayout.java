/*
 * Builds the Vaadin form for a template's properties, with one input per TemplateProperty,
 * choosing the widget by PropertyType and filling its choices from the owner panel's entityClass
 * (screens, entities, REST queries, services, menus). createField is the entry point: it sets
 * caption, width, required rules and defaults, then puts the field in the main grid or in the
 * collapsible advanced grid. Some fields follow others: view pickers and hierarchy selectors track
 * the entity field that owner.findField returns. Entity, REST query and service method choices are
 * forwarded to consumers registered through the add*ChangeListener methods. clear() empties both
 * grids so a new property set can be built.
 */
package com.telsaria.studio.ui.palette.template;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.metadata.DbMetadataService;
import com.telsaria.studio.common.model.AgentType;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.DataModuleDependencies;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.HierarchyMode;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuLink;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.NamedEntity;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.template.ServiceMethodInfo;
import com.telsaria.studio.ui.common.validation.NameValidator;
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
    /**
     * Panel that supplies messages, entityClass, findField and updateEditButton;
     * ReferenceValueListener reaches the panel's fieldsByProperty through this field.
     */
    final AbstractPropertyPanel owner;
    private FormGridLayout mainLayout;
    private FormGridLayout advancedLayout;
    /**
     * Hidden until an advanced property is added; a click shows or hides advancedLayout and swaps
     * caption and caret icon to match.
     */
    private final StudioButton advancedToggle;
    /**
     * Backs getField and getFields; createHierarchyField stores its attribute picker here under
     * propertyHierarchicalField, and clear() empties it.
     */
    private Map<String, Field> fieldsByCode = new HashMap<>();
    /**
     * These are sets, so registering the same consumer twice keeps one copy; clear() does not
     * empty them, so consumers also get events from fields built after a clear.
     */
    private Set<Consumer<Property.ValueChangeEvent>> entityChangeConsumers = new HashSet<>();
    private Set<Consumer<Property.ValueChangeEvent>> restQueryChangeConsumers = new HashSet<>();
    private Set<Consumer<Property.ValueChangeEvent>> serviceMethodChangeConsumers = new HashSet<>();

    @SuppressWarnings("unchecked")
    public DynamicPropertiesLayout(AbstractPropertyPanel owner) {
        this.owner = owner;
        setWidth("100%");
        mainLayout = new FormGridLayout();
        mainLayout.setSizeFull();
        addComponent(mainLayout);

        advancedToggle = new StudioButton(owner.messages.getMessage("TemplatePropertiesLayout.showAdvancedProperties"));
        advancedToggle.addStyleName("toggle-advanced-btn");
        advancedToggle.addStyleName("borderless");
        advancedToggle.setIcon(FontAwesome.CARET_RIGHT);
        advancedToggle.setVisible(false);
        // The intersection cast makes the lambda Serializable, since Vaadin serializes components
        // with their listeners as part of the session; every listener in this class uses the same
        // cast. advancedLayout is assigned below, but it is only read when the button is clicked.
        advancedToggle.addClickListener((Button.ClickListener & Serializable)(event) -> {
            advancedLayout.setVisible(!advancedLayout.isVisible());
            if (advancedLayout.isVisible()) {
                advancedToggle.setCaption(owner.messages.getMessage("TemplatePropertiesLayout.hideAdvancedProperties"));
                advancedToggle.setIcon(FontAwesome.CARET_DOWN);
            } else {
                advancedToggle.setCaption(owner.messages.getMessage("TemplatePropertiesLayout.showAdvancedProperties"));
                advancedToggle.setIcon(FontAwesome.CARET_RIGHT);
            }
        });
        addComponent(advancedToggle);

        advancedLayout = new FormGridLayout();
        advancedLayout.setSizeFull();
        advancedLayout.setVisible(false);
        addComponent(advancedLayout);
    }

    /**
     * Returns the new field after placing it in a grid, so callers can keep it to read the user's
     * input later; HIERARCHY fields are placed by createHierarchyField instead.
     */
    public Field createField(TemplateProperty property) {
        Field field;
        PropertyType type = property.getPropertyType();
        String defaultValue = property.getDefaultValue();
        if (type == PropertyType.ENTITY) {
            field = createEntityField(property);
        } else if (type == PropertyType.VIEW) {
            field = createLookupField(property);
        } else if (type == PropertyType.HIERARCHY) {
            field = createHierarchyField(property);
        } else if (type == PropertyType.SCREEN) {
            ComboBox comboBox = new ComboBox();
            comboBox.setFilteringMode(FilteringMode.CONTAINS);

            // Items are the screen objects themselves, this class's own screens first, then those
            // of each dependency.
            owner.entityClass.getScreens().forEach(comboBox::addItem);
            owner.entityClass.getDependencies().forEach(d -> d.getScreens().forEach(comboBox::addItem));

            // Picking a screen to extend prefills the descriptorName field through
            // ReferenceValueListener.
            if ("extendScreen".equals(property.getCode())) {
                comboBox.addValueChangeListener(new ReferenceValueListener(this));
            }
            field = comboBox;
        } else if (type == PropertyType.BOOLEAN) {
            field = new CheckBox();
            ((CheckBox) field).setValue(Boolean.valueOf(defaultValue));
        } else if (type == PropertyType.INTEGER) {
            field = new TextField();
            // Both bounds are null, so no range is enforced; the converter turns the text into an
            // Integer.
            field.addValidator(new IntegerRangeValidator(owner.messages.getMessage("TemplatePropertiesLayout.incorrectIntegerValue", property.getCaption()), null, null));
            ((TextField) field).setConverter(new StringToIntegerConverter());
        } else if (type == PropertyType.PX_SIZE) {
            field = new TextField();
            field.addValidator(new PxSizeValidator(this, owner.messages.getMessage("TemplatePropertiesLayout.incorrectPxSize")));
        } else if (type == PropertyType.AGENT_TYPE) {
            ComboBox comboBox = new ComboBox();
            // Items are the enum constants, shown by their toString.
            comboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            for (AgentType agentType : AgentType.values()) {
                comboBox.addItem(agentType);
            }
            // The default value is a code, mapped to an enum constant before it is selected.
            comboBox.setValue(AgentType.fromCode(defaultValue));

            field = comboBox;
        } else if (type == PropertyType.DATA_MODULE) {
            field = createMenuField();
        } else if (type == PropertyType.OPTION) {
            ComboBox comboBox = new ComboBox();
            comboBox.addItems(property.getOptions());
            comboBox.setValue(defaultValue);

            field = comboBox;
        } else if (type == PropertyType.MULTI_OPTION) {
            OptionGroup optionGroup = new OptionGroup();
            optionGroup.setMultiSelect(true);
            optionGroup.addItems(property.getOptions());

            if (StringUtils.isNotBlank(defaultValue)) {
                // A default of "a, b ,a" splits into "a", " b ", "a", trims to a, b, a, and the
                // LinkedHashSet keeps {a, b} in that order as the initial selection.
                String[] arr = defaultValue.split(",");
                Set<String> itemIds = new LinkedHashSet<>();

                for (String id : arr) {
                    itemIds.add(StringUtils.trim(id));
                }
                optionGroup.setValue(itemIds);
            }

            field = optionGroup;
        } else if (type == PropertyType.COMPONENT_NAME) {
            TextField textField = new TextField();
            // Prefills the namespace and a hyphen as a name prefix; a non-empty default value is
            // applied further down and replaces it.
            textField.setValue(owner.entityClass.getNamespace() + '-');
            textField.addValidator(new NameValidator(owner.messages.getMessage("PolymerComponent.validation.nameMalformed")));

            field = textField;
        } else if (type == PropertyType.REST_QUERY) {
            ComboBox comboBox = new ComboBox();
            owner.entityClass.getRestQueries().forEach(comboBox::addItem);
            // Each selection is forwarded to every consumer added through
            // addRestQueryChangeListener.
            comboBox.addValueChangeListener((Property.ValueChangeListener & Serializable)event -> {
                restQueryChangeConsumers.forEach(c -> c.accept(event));
            });
            field = comboBox;
        } else if (type == PropertyType.SERVICE_METHOD) {
            field = createServiceMethodField();
        } else {
            field = new TextField();
        }

        // createHierarchyField already gave its mode box the caption.
        if (type != PropertyType.HIERARCHY) {
            field.setCaption(property.getCaption());
        }
        field.setWidth("100%");
        ((AbstractComponent) field).setImmediate(true);

        // For required select fields the empty choice is switched off so it cannot be picked.
        if (property.isRequired()) {
            field.setRequired(true);
            field.setRequiredError(owner.messages.getMessage("fieldRequiredMsg", property.getCaption()));

            if (field instanceof ComboBox) {
                ((ComboBox) field).setNullSelectionAllowed(false);
            }

            if (field instanceof LookupPickerField) {
                ((LookupPickerField) field).setNullSelectionAllowed(false);
            }
        }

        // Only text fields take the default here; checkboxes, agent types and option lists applied
        // theirs in their own branches.
        if (!Strings.isNullOrEmpty(defaultValue) && field instanceof TextField) {
            ((TextField) field).setValue(defaultValue);
        }

        // hierarchy fields are placed into the layout by createHierarchyField itself
        if (type != PropertyType.HIERARCHY) {
            // The first advanced field makes the toggle visible, while the advanced grid stays
            // collapsed until the toggle is clicked.
            if (property.isAdvanced()) {
                advancedToggle.setVisible(true);
                advancedLayout.addField(field);
            } else {
                mainLayout.addField(field);
            }
        }
        return field;
    }

    /**
     * Builds a picker of views for the entity chosen in the related field. With no
     * relatedProperty, or when findField returns null, the picker is returned with no items,
     * actions or listeners.
     */
    private Field createLookupField(TemplateProperty property) {
        LookupPickerField pickerField = new LookupPickerField();
        pickerField.setFilteringMode(FilteringMode.CONTAINS);

        if (StringUtils.isBlank(property.getRelatedProperty())) {
            return pickerField;
        }
        Field related = owner.findField(property.getRelatedProperty());

        if (related == null) {
            return pickerField;
        }

        // Each entity change empties the list and refills it with that entity's views; a null or
        // non-EntityModel value leaves it empty.
        related.addValueChangeListener((Property.ValueChangeListener & Serializable)(event) -> {
            pickerField.removeAllItems();
            Object value = event.getProperty().getValue();

            if (value instanceof EntityModel) {
                ((EntityModel) value).getViews().forEach(pickerField::addItem);
            }
        });

        // Both actions get the related field so they act on whichever entity is chosen at the
        // time.
        pickerField.addAction(new LookupViewAction(owner, pickerField, related, property.getRelatedProperty()));
        pickerField.addAction(new EntityViewAction(owner, pickerField, related));
        pickerField.addValueChangeListener(new LookupValueListener(this, pickerField));
        owner.updateEditButton(pickerField);
        return pickerField;
    }

    /**
     * Removes every field and hides the toggle so the next createField calls start from empty
     * grids; registered consumers are kept.
     */
    public void clear() {
        mainLayout.removeAllComponents();
        advancedLayout.removeAllComponents();
        advancedToggle.setVisible(false);
        fieldsByCode.clear();
    }

    public Field getField(String code) {
        return fieldsByCode.get(code);
    }

    /**
     * HashMap.values() is a live view, so it reflects later createHierarchyField calls and
     * clear().
     */
    public Collection<Field> getFields() {
        return fieldsByCode.values();
    }

    /**
     * Adds a mode selector preset to NONE and, when the related entity field exists, a hidden
     * attribute picker below it in the same grid. Both are placed here, which is why createField
     * skips placement for HIERARCHY; only the mode box is returned.
     */
    private Field createHierarchyField(TemplateProperty property) {
        FormGridLayout layout = property.isAdvanced() ? advancedLayout : mainLayout;
        ComboBox modeField = new ComboBox(property.getCaption());
        for (HierarchyMode mode : HierarchyMode.values()) {
            modeField.addItems(mode);
        }
        modeField.setValue(HierarchyMode.NONE);

        layout.addField(modeField);

        if (StringUtils.isBlank(property.getRelatedProperty())) {
            return modeField;
        }
        Field related = owner.findField(property.getRelatedProperty());
        if (related == null) {
            return modeField;
        }

        ComboBox related2 = new ComboBox(owner.messages.getMessage("TemplatePropertiesLayout.hierarchicalProperty"));
        related2.setWidth("100%");
        related2.setImmediate(true);
        related2.setRequiredError(owner.messages.getMessage("fieldRequiredMsg", related2.getCaption()));
        // The required message is prepared now, but required itself is switched on only by
        // updateHierarchyField while the picker is shown.
        related2.setNullSelectionAllowed(false);

        layout.setVisibleField(related2, false);
        fieldsByCode.put("propertyHierarchicalField", related2);

        layout.addField(related2);
        // An entity change refreshes the picker only in FIELD mode; in any other mode the picker
        // is already hidden.
        related.addValueChangeListener((Property.ValueChangeListener & Serializable)(event) -> {
            if (modeField.getValue() == HierarchyMode.FIELD) {
                EntityModel entity = (EntityModel) event.getProperty().getValue();
                updateHierarchyField(layout, related2, HierarchyMode.FIELD, entity);
            }
        });
        // A mode change always refreshes, using the entity currently chosen in the related field.
        modeField.addValueChangeListener((Property.ValueChangeListener & Serializable)(event) -> updateHierarchyField(layout, related2, (HierarchyMode) event.getProperty().getValue(), (EntityModel) related.getValue()));
        return modeField;
    }

    /**
     * Shows the attribute picker only when mode is FIELD and an entity is chosen. Example: FIELD
     * with an entity whose attributes are id and name gives items id, name and selects id;
     * switching to NONE hides it and drops required, so the hidden picker is no longer required.
     */
    private void updateHierarchyField(FormGridLayout layout, ComboBox hierarchyField, HierarchyMode mode, EntityModel value) {
        if (value == null || mode != HierarchyMode.FIELD) {
            layout.setVisibleField(hierarchyField, false);
            hierarchyField.setRequired(false);
        } else {
            layout.setVisibleField(hierarchyField, true);
            hierarchyField.setRequired(true);

            hierarchyField.removeAllItems();
            // Attribute names come from DbMetadataService for the chosen entity, in the order it
            // returns them.
            List<String> attrs = DbMetadataService.getAttributes(value).stream().map(NamedEntity::getName).collect(Collectors.toList());
            hierarchyField.addItems(attrs);
            if (!attrs.isEmpty()) {
                hierarchyField.setValue(attrs.get(0));
            }
        }
    }

    private Field createMenuField() {
        ComboBox comboBox = new ComboBox();
        comboBox.setNullSelectionAllowed(true);

        fillMenuItems(owner.entityClass.getModule(DataModuleDependencies.class), comboBox);

        // fillMenuItems already selected the first item when there was one; with no items the box
        // stays empty with nothing selected.
        if (!comboBox.getItemIds().isEmpty()) {
            comboBox.setValue(comboBox.getItemIds().iterator().next());
        }
        return comboBox;
    }

    private ComboBox createServiceMethodField() {
        ComboBox comboBox = new ComboBox();
        // One item per pair of service and REST method, so a service with three methods adds three
        // entries.
        owner.entityClass.getServices().forEach(s -> s.getRestService().getRestMethods()
                .forEach(m -> comboBox.addItem(new ServiceMethodInfo(s.getRestService(), m))));
        comboBox.addValueChangeListener((Property.ValueChangeListener & Serializable)(event) -> {
            serviceMethodChangeConsumers.forEach(c -> c.accept(event));
        });
        return comboBox;
    }

    @SuppressWarnings("unchecked")
    protected void fillMenuItems(Module module, ComboBox comboBox) {
        comboBox.removeAllItems();
        // the menu of a data module dependency is taken from the application menu module
        if (module instanceof DataModuleDependencies) {
            module = owner.entityClass.getByType(ApplicationMenu.class);
        }
        if (module == null) {
            return;
        }
        List<MenuItem> items = new ArrayList<>();
        collectMenuItems(module.getMenuConfig().getRoot(), items);

        if (!items.isEmpty()) {
            for (MenuItem item : items) {
                comboBox.addItem(item);
            }
            comboBox.setValue(items.get(0));
        }
    }

    @SuppressWarnings("unchecked")
    protected void collectMenuItems(MenuItem root, List<MenuItem> arr) {
        for (MenuItem submenu : (List<MenuItem>) (List) root.getSubmenus()) {
            if (!(submenu instanceof MenuLink) && !submenu.isSeparator()) {
                arr.add(submenu);
                collectMenuItems(submenu, arr);
            }
        }
    }

    /**
     * Choices are this entityClass's entities, then those each dependency provides for it. Because
     * it is public, it also shows the toggle itself for advanced properties, though it does not
     * place the box in a grid.
     */
    public Field createEntityField(TemplateProperty property) {
        if (property.isAdvanced()) {
            advancedToggle.setVisible(true);
        }
        ComboBox comboBox = new ComboBox(property.getCaption());
        comboBox.setFilteringMode(FilteringMode.CONTAINS);

        owner.entityClass.getEntities().forEach(comboBox::addItem);
        owner.entityClass.getDependencies()
                .forEach(d -> d.getEntities(owner.entityClass).forEach(comboBox::addItem));

        // Every selection is passed to all consumers added through addEntityChangeListener.
        comboBox.addValueChangeListener((Property.ValueChangeListener & Serializable)(event) -> {
            entityChangeConsumers.forEach(c -> c.accept(event));
        });
        return comboBox;
    }

    public void addEntityChangeListener(Consumer<Property.ValueChangeEvent> consumer) {
        entityChangeConsumers.add(consumer);
    }

    public void addRestQueryChangeListener(Consumer<Property.ValueChangeEvent> consumer) {
        restQueryChangeConsumers.add(consumer);
    }

    public void addServiceMethodChangeListener(Consumer<Property.ValueChangeEvent> consumer) {
        serviceMethodChangeConsumers.add(consumer);
    }
}
