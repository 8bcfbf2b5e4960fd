/*
 * Builds Vaadin input fields from template property descriptors, picking a widget for each
 * TemplatePropertyType, and puts each field into either a general grid or a collapsible advanced
 * grid. Choices are filled from the owner's project: screens, entities, REST queries, service
 * methods and menu items. Entity, REST query and service combos pass their value changes to
 * consumer sets filled through the add…Listener methods. View pickers and table-type fields listen
 * to a related field fetched through owner.getField, so that related property must be created
 * first. clearFields empties both grids so a new property set can be built.
 */
package com.telsaria.studio.ui.template.properties;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityHelper;
import com.telsaria.studio.backend.codegen.source.SourceWriter;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplatePropertyType;
import com.telsaria.studio.common.model.HorizontalAlignment;
import com.telsaria.studio.common.model.TableType;
import com.telsaria.studio.common.model.NamedEntity;
import com.telsaria.studio.common.model.readonly.ReadOnlyEntity;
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
    private FormGridLayout generalLayout;
    /**
     * Stays hidden until an advanced field is added. Its icon also records whether the advanced
     * grid is expanded, and showAdvancedToggle reads it back.
     */
    private final StudioButton advancedToggle;
    private FormGridLayout advancedLayout;
    /**
     * Inside this class the only entry ever put here is the hierarchical property combo. The
     * fields returned by createField are not stored.
     */
    private Map<String, Field> fieldsByName = new HashMap<>();

    /**
     * Consumers are looked up when each event fires, so listeners added after a field was created
     * still receive its events. Being a HashSet, the same consumer instance runs once, and the
     * firing order is not defined.
     */
    private Set<Consumer<Property.ValueChangeEvent>> valueChangeListeners = new HashSet<>();
    private Set<Consumer<Property.ValueChangeEvent>> restQueryListeners = new HashSet<>();
    private Set<Consumer<Property.ValueChangeEvent>> serviceListeners = new HashSet<>();

    /**
     * Supplies messages, the project, the bean locator, the script evaluator, the template and
     * lookup of related fields.
     */
    final TemplatePropertiesLayout owner;

    public DynamicPropertiesLayout(TemplatePropertiesLayout owner) {
        this.owner = owner;
        setWidth("100%");

        generalLayout = new FormGridLayout();
        generalLayout.setSizeFull();
        addComponent(generalLayout);

        advancedToggle = new StudioButton(owner.messages.getMessage("TemplatePropertiesLayout.showAdvancedProperties"));
        advancedToggle.addStyleName("toggle-advanced-btn");
        advancedToggle.addStyleName("borderless");
        advancedToggle.setIcon(FontAwesome.CARET_RIGHT);
        advancedToggle.setVisible(false);
        // The intersection cast makes the lambda serializable, as Vaadin components may be
        // serialized with the session. Each click flips the advanced grid's visibility, then sets
        // the caption and icon to match the new state.
        advancedToggle.addClickListener((Button.ClickListener & Serializable) event -> {
            advancedLayout.setVisible(!advancedLayout.isVisible());
            if (advancedLayout.isVisible()) {
                advancedToggle.setCaption(this.owner.messages.getMessage("TemplatePropertiesLayout.hideAdvancedProperties"));
                advancedToggle.setIcon(FontAwesome.CARET_DOWN);
            } else {
                advancedToggle.setCaption(this.owner.messages.getMessage("TemplatePropertiesLayout.showAdvancedProperties"));
                advancedToggle.setIcon(FontAwesome.CARET_RIGHT);
            }
        });
        addComponent(advancedToggle);

        // The click lambda reads advancedLayout only when clicked, so creating it after the button
        // is fine.
        advancedLayout = new FormGridLayout();
        advancedLayout.setSizeFull();
        advancedLayout.setVisible(false);
        addComponent(advancedLayout);
    }

    /**
     * Each branch builds the widget for one property type. Shared steps follow: caption, width,
     * immediate mode, required handling, the text default and placement in a grid. The caller must
     * keep the returned field.
     */
    public Field createField(TemplateProperty fieldInfo) {
        Field field;
        TemplatePropertyType type = fieldInfo.getPropertyType();
        String defaultValue = fieldInfo.getDefaultValue();

        if (type == TemplatePropertyType.ENTITY) {
            field = createEntityField(fieldInfo);
        } else if (type == TemplatePropertyType.VIEW) {
            field = createPickerField(fieldInfo);
        } else if (type == TemplatePropertyType.TABLE_TYPE) {
            field = createHierarchicalField(fieldInfo);
        } else if (type == TemplatePropertyType.SCREEN) {
            ComboBox screenCombobox = new ComboBox();
            screenCombobox.setFilteringMode(FilteringMode.CONTAINS);

            owner.project.getScreens().forEach(screenCombobox::addItem);
            owner.project.getAddons()
                    .forEach(addon -> addon.getScreens().forEach(screenCombobox::addItem));
            // Only the property coded "extendScreen" gets the listener that reacts to a chosen
            // screen.
            if ("extendScreen".equals(fieldInfo.getCode())) {
                screenCombobox.addValueChangeListener(new ExtendScreenListener(this));
            }
            field = screenCombobox;

        } else if (type == TemplatePropertyType.BOOLEAN) {
            // Boolean.valueOf yields true only for "true" in any letter case. Null or any other
            // text gives an unchecked box.
            field = new CheckBox();
            ((CheckBox) field).setValue(Boolean.valueOf(defaultValue));
        } else if (type == TemplatePropertyType.INTEGER) {
            field = new TextField();
            // Null bounds leave the range open on both sides, and the converter maps the text to
            // an Integer.
            field.addValidator(new IntegerRangeValidator(owner.messages.getMessage("TemplatePropertiesLayout.incorrectIntegerValue", fieldInfo.getCaption()), null, null));
            ((TextField) field).setConverter(new StringToIntegerConverter());
        } else if (type == TemplatePropertyType.SIZE) {
            field = new TextField();
            // Accepts values such as "120" or "120px".
            field.addValidator(new PxSizeValidator(this, owner.messages.getMessage("TemplatePropertiesLayout.incorrectPxSize")));
        } else if (type == TemplatePropertyType.HORIZONTAL_ALIGNMENT) {
            ComboBox horizontalAlignment = new ComboBox();
            horizontalAlignment.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            for (HorizontalAlignment s : HorizontalAlignment.values()) {
                horizontalAlignment.addItem(s);
            }
            horizontalAlignment.setValue(HorizontalAlignment.fromString(defaultValue));
            field = horizontalAlignment;
        } else if (type == TemplatePropertyType.MENU_ITEM) {
            field = createMenuField();
        } else if (type == TemplatePropertyType.OPTION) {
            final ComboBox combo = new ComboBox();
            combo.addItems(fieldInfo.getOptions());
            combo.setValue(defaultValue);
            field = combo;
        } else if (type == TemplatePropertyType.MULTI_OPTION) {
            OptionGroup combo = new OptionGroup();
            combo.setMultiSelect(true);
            combo.addItems(fieldInfo.getOptions());
            if (StringUtils.isNotBlank(defaultValue)) {
                // A default of "a, b" becomes the ordered set {"a", "b"}. The LinkedHashSet keeps
                // the written order, and trimming removes the spaces after commas.
                String[] ids = defaultValue.split(",");
                Set<String> value = new LinkedHashSet<>();
                for (String id : ids) {
                    value.add(StringUtils.trim(id));
                }
                combo.setValue(value);
            }
            field = combo;
        } else if (type == TemplatePropertyType.POLYMER_COMPONENT_NAME) {
            TextField idField = new TextField();
            // Prefills the namespace and a hyphen. A non-empty default applied further down
            // replaces this whole prefix.
            idField.setValue(owner.project.getNamespace() + "-");
            idField.addValidator(new com.telsaria.studio.ui.common.validation.ElementNameValidator(owner.messages.getMessage("PolymerComponent.validation.nameMalformed")));
            field = idField;
        } else if (type == TemplatePropertyType.REST_QUERY) {
            ComboBox combo = new ComboBox();
            owner.project.getRestQueries().forEach(combo::addItem);
            // Every selection is passed to whichever REST query consumers are registered at that
            // moment.
            combo.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                    restQueryListeners.forEach(consumer -> consumer.accept(event)));
            field = combo;
        } else if (type == TemplatePropertyType.SERVICE_METHOD) {
            field = createServiceMethodField();
        } else {
            field = new TextField();
        }

        // Table-type combos already got their caption from their constructor in
        // createHierarchicalField.
        if (type != TemplatePropertyType.TABLE_TYPE) {
            field.setCaption(fieldInfo.getCaption());
        }
        field.setWidth("100%");
        ((AbstractComponent) field).setImmediate(true);

        if (fieldInfo.isRequired()) {
            field.setRequired(true);
            field.setRequiredError(owner.messages.getMessage("fieldRequiredMsg", fieldInfo.getCaption()));
            // Required combos and pickers drop the empty choice, so the user cannot clear them
            // back to null.
            if (field instanceof ComboBox) {
                ((ComboBox) field).setNullSelectionAllowed(false);
            }
            if (field instanceof LookupPickerField) {
                ((LookupPickerField) field).setNullSelectionAllowed(false);
            }
        }

        // This runs after validators and converters are attached, and only for text fields:
        // integer, size, component name and the fallback type.
        if (!Strings.isNullOrEmpty(defaultValue) && field instanceof TextField) {
            TextField textField = (TextField) field;
            textField.setValue(defaultValue);
        }

        // Table-type fields were already added to a grid by createHierarchicalField, so adding
        // them here would duplicate them.
        if (type != TemplatePropertyType.TABLE_TYPE) {
            if (fieldInfo.isAdvanced()) {
                showAdvancedToggle();
                advancedLayout.addField(field);
            } else {
                generalLayout.addField(field);
            }
        }

        return field;
    }

    /**
     * clearFields hides the advanced grid but leaves the button's caption and icon alone. If the
     * icon still shows the expanded state, the grid is shown again so the button and the grid
     * agree.
     */
    private void showAdvancedToggle() {
        advancedToggle.setVisible(true);
        if (advancedToggle.getIcon() == FontAwesome.CARET_DOWN) {
            advancedLayout.setVisible(true);
        }
    }

    /**
     * Without a related property the picker stays empty and gets no actions.
     */
    private Field createPickerField(TemplateProperty fieldInfo) {
        LookupPickerField picker = new LookupPickerField();
        picker.setFilteringMode(FilteringMode.CONTAINS);
        if (StringUtils.isBlank(fieldInfo.getRelatedProperty())) {
            return picker;
        }

        // Returns null when the related property has not been created yet. In that case the picker
        // is left unwired.
        Field relatedField = owner.getField(fieldInfo.getRelatedProperty());
        if (relatedField == null)
            return picker;

        relatedField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            // Items are rebuilt on each change of the related field. A null or non-Entity value
            // leaves the picker empty.
            picker.removeAllItems();
            Object data = event.getProperty().getValue();
            if (data instanceof Entity) {
                ((Entity) data).getViews().forEach(picker::addItem);
            }
        });
        picker.addAction(new NewViewAction(owner, picker, relatedField, fieldInfo.getRelatedProperty()));
        picker.addAction(new EditViewAction(owner, picker, relatedField));
        picker.addValueChangeListener(new PickerValueListener(this, picker));
        // Sets the action state once now, because the value listener only fires on later changes.
        owner.updateActionsEnabled(picker);
        return picker;
    }

    /**
     * Registered consumers and the toggle's caption and icon are kept, so they carry over to the
     * next property set.
     */
    public void clearFields() {
        generalLayout.removeAllComponents();
        advancedLayout.removeAllComponents();
        advancedLayout.setVisible(false);
        advancedToggle.setVisible(false);
        fieldsByName.clear();
    }

    public Field getField(String id) {
        // Gives null for any id that was never stored.
        return fieldsByName.get(id);
    }

    public Collection<Field> getFields() {
        // HashMap.values() is a live view, so a later clearFields also empties the collection
        // returned earlier.
        return fieldsByName.values();
    }

    /**
     * Builds a table-type combo that defaults to SIMPLE, plus a hidden combo of hierarchy
     * properties that appears only for HIERARCHICAL tables with an entity chosen. Both are added
     * straight to the grid picked by the advanced flag, and only the type combo is returned.
     */
    private Field createHierarchicalField(TemplateProperty fieldInfo) {
        FormGridLayout layout = fieldInfo.isAdvanced() ? advancedLayout : generalLayout;

        ComboBox type = new ComboBox(fieldInfo.getCaption());
        for (TableType tableType : TableType.values()) {
            // Each call adds a single enum constant through the varargs addItems.
            type.addItems(tableType);
        }
        type.setValue(TableType.SIMPLE);
        layout.addField(type);

        if (StringUtils.isBlank(fieldInfo.getRelatedProperty())) {
            return type;
        }

        Field relatedField = owner.getField(fieldInfo.getRelatedProperty());
        if (relatedField == null) {
            return type;
        }

        ComboBox property = new ComboBox(owner.messages.getMessage("TemplatePropertiesLayout.hierarchicalProperty"));
        property.setWidth("100%");
        property.setImmediate(true);
        property.setRequiredError(owner.messages.getMessage("fieldRequiredMsg", property.getCaption()));
        property.setNullSelectionAllowed(false);
        layout.setVisibleField(property, false);
        // Registered under a fixed key so the owner can find this combo through getField.
        fieldsByName.put("propertyHierarchicalField", property);
        layout.addField(property);

        // A change of entity matters only while HIERARCHICAL is selected. Switching the type
        // recomputes the list from the current entity.
        relatedField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            if (type.getValue() == TableType.HIERARCHICAL) {
                Entity entity = (Entity) event.getProperty().getValue();
                updateEntityList(layout, property, TableType.HIERARCHICAL, entity);
            }
        });
        type.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            TableType tableType = (TableType) event.getProperty().getValue();
            Entity entity = (Entity) relatedField.getValue();
            updateEntityList(layout, property, tableType, entity);
        });

        return type;
    }

    /**
     * Shows, requires and refills the property combo, choosing the first name when there is one.
     * Otherwise the combo is hidden and made optional, so a hidden field cannot fail required
     * validation.
     */
    private void updateEntityList(FormGridLayout layout, ComboBox property, TableType type,
                                  Entity entity) {
        if (entity != null && type == TableType.HIERARCHICAL) {
            layout.setVisibleField(property, true);
            property.setRequired(true);
            property.removeAllItems();
            // An entity with no hierarchy properties leaves the combo visible and required but
            // empty, with no value.
            List<String> names = EntityHelper.getHierarchyProperties(entity).stream()
                    .map(NamedEntity::getName)
                    .collect(Collectors.toList());
            property.addItems(names);
            if (!names.isEmpty()) {
                property.setValue(names.get(0));
            }
        } else {
            layout.setVisibleField(property, false);
            property.setRequired(false);
        }
    }

    /**
     * Selects the first menu item, or leaves null when the menu has no eligible items.
     */
    private Field createMenuField() {
        ComboBox menuItem = new ComboBox();
        menuItem.setNullSelectionAllowed(true);
        Module module = owner.project.getModule(GuiModule.class);
        fillMenuItems(module, menuItem);
        if (!menuItem.getItemIds().isEmpty()) {
            menuItem.setValue(menuItem.getItemIds().iterator().next());
        }
        return menuItem;
    }

    private ComboBox createServiceMethodField() {
        ComboBox combo = new ComboBox();
        owner.project.getServices().forEach(service ->
                service.getRestService().getRestMethods().forEach(method ->
                        combo.addItem(new ServiceMethodInfo(service.getRestService(), method))));
        combo.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                serviceListeners.forEach(consumer -> consumer.accept(event)));
        return combo;
    }

    /**
     * Always clears the combo first. If the module is missing, the combo stays empty.
     */
    protected void fillMenuItems(Module module, ComboBox menuItemCb) {
        menuItemCb.removeAllItems();

        // the GUI module's menu is taken from the web module
        if (module instanceof GuiModule) {
            // A GUI module is swapped for the project's web module. If no web module is found, the
            // combo stays empty.
            module = owner.project.findModule(WebModule.class);
        }
        if (module == null)
            return;

        List<MenuItem> openScreenItems = new ArrayList<>();
        collectMenuItems(module.getMenuConfig().getRoot(), openScreenItems);
        if (!openScreenItems.isEmpty()) {
            for (MenuItem menuItem : openScreenItems) {
                menuItemCb.addItem(menuItem);
            }
            menuItemCb.setValue(openScreenItems.get(0));
        }
    }

    /**
     * Depth-first, pre-order walk. Items that are neither screen items nor separators are added
     * and then searched further, while screen items and separators are skipped along with their
     * children. For root→A(menu)→[B(menu), C(screen)], the list becomes [A, B].
     */
    protected void collectMenuItems(MenuItem root, List<MenuItem> openScreenItems) {
        // The double cast reads the submenu list as MenuItems. An element of any other type fails
        // with ClassCastException inside the loop.
        for (MenuItem item : (List<MenuItem>) (List) root.getSubmenus()) {
            if (!(item instanceof ScreenMenuItem) && !item.isSeparator()) {
                openScreenItems.add(item);
                collectMenuItems(item, openScreenItems);
            }
        }
    }

    /**
     * Collects the project's entities and each addon's entities. When a filter script is set, each
     * entity is wrapped read-only and bound as "items" together with "templateDirName". Only the
     * ReadOnlyEntity elements of the script's result are kept, unwrapped back to their editable
     * entities.
     */
    public Field createEntityField(TemplateProperty fieldInfo) {
        // This only reveals the toggle. Placing the combo in a grid is left to createField.
        if (fieldInfo.isAdvanced()) {
            showAdvancedToggle();
        }

        ComboBox entityCombobox = new ComboBox(fieldInfo.getCaption());
        entityCombobox.setFilteringMode(FilteringMode.CONTAINS);

        List<Entity> entities = new ArrayList<>(owner.project.getEntities());
        owner.project.getAddons()
                .forEach(addon -> entities.addAll(addon.getEntities(owner.project)));
        if (StringUtils.isNotBlank(fieldInfo.getFilterScript())) {
            Map<String, Object> binding = new HashMap<>();
            binding.put("items", entities.stream().map(item -> new ReadOnlyEntity(owner.beanLocator.getBean(SourceWriter.class), item)).collect(Collectors.toList()));
            binding.put("templateDirName", owner.template.getDirName());

            Object filteredEntities = owner.scriptEvaluator.evaluateScript(fieldInfo.getFilterScript(), binding);
            // A script result that is not a Collection stops field creation with a
            // RuntimeException naming the actual class.
            if (!(filteredEntities instanceof Collection)) {
                throw new RuntimeException("Incorrect return filter script type. "
                        + filteredEntities.getClass()
                        + " instead of java.util.Collection");
            }

            ((Collection) filteredEntities).forEach(entity -> {
                // Elements of other types in the script's result are dropped without notice.
                if (entity instanceof ReadOnlyEntity) {
                    entityCombobox.addItem(((ReadOnlyEntity) entity).getEditableObject());
                }
            });
        } else {
            entities.forEach(entityCombobox::addItem);
        }

        entityCombobox.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                valueChangeListeners.forEach(consumer -> consumer.accept(event)));

        return entityCombobox;
    }

    /**
     * Receives value changes from every entity combo, whether created before or after
     * registration.
     */
    public void addValueChangeListener(Consumer<Property.ValueChangeEvent> valueChangeListener) {
        valueChangeListeners.add(valueChangeListener);
    }

    /**
     * Receives selection changes from every REST query combo.
     */
    public void addRestQueryListener(Consumer<Property.ValueChangeEvent> queryValueChangeListener) {
        restQueryListeners.add(queryValueChangeListener);
    }

    /**
     * Receives selection changes from every service method combo.
     */
    public void addServiceListener(Consumer<Property.ValueChangeEvent> serviceValueChangeListener) {
        serviceListeners.add(serviceValueChangeListener);
    }
}
