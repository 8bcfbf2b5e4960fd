/*
 * Builds the form of input fields for a template's properties, one field per property, placed in a
 * basic grid or in an advanced grid that the user can show or hide. createField picks a field kind
 * from the property type, fills its choices from the owner's data model, then applies the caption,
 * width, required state and default value before placing it. Some fields are linked: view and
 * table-type fields listen to a related property field fetched from the owner, so that field must
 * already exist. Entity, REST query and service method combos pass every value change on to
 * listener sets that callers register; clear empties both grids for a rebuild.
 */
package com.telsaria.studio.ui.template.browse;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Screen.Agent;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplateProperty.PropertyType;
import com.telsaria.studio.common.model.TableType;
import com.telsaria.studio.common.model.MenuCommandItem;
import com.telsaria.studio.common.model.MenuLinkItem;
import com.telsaria.studio.common.model.MenuItem2;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiDependencyGroup;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.common.model.template.ServiceMethodInfo;
import com.telsaria.studio.backend.ast.source.EntitySourceStore;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.ui.common.validation.NameFormatValidator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.Button.ClickListener;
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
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;

/**
 * Layout for template dynamic properties, split into basic and advanced sections
 */
public class DynamicPropertiesLayout extends VerticalLayout {

    /**
     * Panel that supplies messages, the data model and related property fields; it must be fully
     * usable before any field is created.
     */
    final TemplatePropertyPanel owner;
    private FormGridLayout basicLayout;
    /**
     * Kept hidden until the first advanced property arrives; its icon also records whether the
     * user has expanded the advanced grid.
     */
    private final StudioButton toggleAdvancedButton;
    private FormGridLayout advancedLayout;

    /**
     * Only createTableTypeField puts entries here, under the key "propertyHierarchicalField";
     * getField and getFields read this map.
     */
    private Map<String, Field> fieldsByName = new HashMap<>();

    /**
     * Each set is shared by every field of its kind that this layout creates; being a HashSet,
     * adding the same consumer twice registers it once and the call order is unspecified.
     */
    private Set<Consumer<ValueChangeEvent>> entityChangeListeners = new HashSet<>();
    private Set<Consumer<ValueChangeEvent>> restQueryChangeListeners = new HashSet<>();
    private Set<Consumer<ValueChangeEvent>> serviceMethodChangeListeners = new HashSet<>();
    /**
     * Kept so populateMenuItems can refill the menu item combo after it is created; stays null
     * until a MENU_ITEM property has been seen.
     */
    private ComboBox menuItemBox;

    public DynamicPropertiesLayout(TemplatePropertyPanel owner) {
        super();
        this.owner = owner;

        setWidth("100%");

        // The three components are added in this order so the toggle button sits between the basic
        // and the advanced grid.
        basicLayout = new FormGridLayout();
        basicLayout.setSizeFull();
        addComponent(basicLayout);

        toggleAdvancedButton = new StudioButton(owner.messages.getMessage("TemplatePropertiesLayout.showAdvancedProperties"));
        toggleAdvancedButton.addStyleName("toggle-advanced-btn");
        toggleAdvancedButton.addStyleName("borderless");
        toggleAdvancedButton.setIcon(FontAwesome.CARET_RIGHT);
        toggleAdvancedButton.setVisible(false);
        // The intersection cast makes the lambda serializable, which Vaadin needs because
        // components are stored in the serialized session.
        toggleAdvancedButton.addClickListener((ClickListener & Serializable)event -> {
            advancedLayout.setVisible(!advancedLayout.isVisible());

            if (advancedLayout.isVisible()) {
                toggleAdvancedButton.setCaption(owner.messages.getMessage("TemplatePropertiesLayout.hideAdvancedProperties"));
                toggleAdvancedButton.setIcon(FontAwesome.CARET_DOWN);
            } else {
                toggleAdvancedButton.setCaption(owner.messages.getMessage("TemplatePropertiesLayout.showAdvancedProperties"));
                toggleAdvancedButton.setIcon(FontAwesome.CARET_RIGHT);
            }
        });

        addComponent(toggleAdvancedButton);

        advancedLayout = new FormGridLayout();
        advancedLayout.setSizeFull();
        advancedLayout.setVisible(false);
        addComponent(advancedLayout);
    }

    /**
     * Chooses a field kind by property type; any type not matched below falls through to a plain
     * TextField.
     */
    public Field createField(TemplateProperty property) {
        Field field;

        PropertyType propertyType = property.getPropertyType();
        String defaultVal = property.getDefaultValue();
        if (propertyType == PropertyType.ENTITY) {
            field = createEntityField(property);

        } else if (propertyType == PropertyType.VIEW) {
            field = createViewField(property);

        } else if (propertyType == PropertyType.TABLE_TYPE) {
            field = createTableTypeField(property);

        } else if (propertyType == PropertyType.SCREEN) {
            ComboBox comboField = new ComboBox();
            comboField.setFilteringMode(FilteringMode.CONTAINS);
            // Lists this project's screens first, then the screens of each dependency project.
            owner.dataModel.getScreens().forEach(comboField::addItem);
            owner.dataModel.getDependencyProjects().forEach(project ->
                project.getScreens().forEach(comboField::addItem));
            // Only the property with code "extendScreen" reacts to a screen choice.
            if ("extendScreen".equals(property.getCode())) {
                comboField.addValueChangeListener(new ScreenReferenceListener(this));
            }
            field = comboField;

        } else if (propertyType == PropertyType.BOOLEAN) {
            field = new CheckBox();
            ((CheckBox) field).setValue(Boolean.valueOf(defaultVal));

        } else if (propertyType == PropertyType.INTEGER) {
            field = new TextField();
            // Both bounds are null, so the range is unbounded; the converter turns the typed text
            // into an Integer.
            field.addValidator(new IntegerRangeValidator(owner.messages.format("TemplatePropertiesLayout.incorrectIntegerValue", property.getCaption()), null, null));
            ((TextField) field).setConverter(new StringToIntegerConverter());

        } else if (propertyType == PropertyType.PX_SIZE) {
            field = new TextField();
            field.addValidator(new PixelSizeField(this, owner.messages.getMessage("TemplatePropertiesLayout.incorrectPxSize")));

        } else if (propertyType == PropertyType.AGENT_TYPE) {
            ComboBox comboBox = new ComboBox();
            comboBox.setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
            Agent[] agents = Agent.values();
            for (Agent agent : agents) {
                comboBox.addItem(agent);
            }
            comboBox.setValue(Agent.fromId(defaultVal));
            field = comboBox;

        } else if (propertyType == PropertyType.MENU_ITEM) {
            field = createMenuItemField();
        } else if (propertyType == PropertyType.OPTION) {
            ComboBox comboBox = new ComboBox();
            // The combo offers only the property's own options, preselecting the default value.
            comboBox.addItems(property.getOptions());
            comboBox.setValue(defaultVal);
            field = comboBox;
        } else if (propertyType == PropertyType.MULTI_OPTION) {
            OptionGroup optionGroup = new OptionGroup();
            optionGroup.setMultiSelect(true);
            optionGroup.addItems(property.getOptions());
            // A default such as "a, b ,c" is split on commas and trimmed into the ordered set
            // {"a", "b", "c"}, which becomes the initial selection.
            if (StringUtils.isNotBlank(defaultVal)) {
                String[] options = defaultVal.split(",");
                Set<String> trimmedValues = new LinkedHashSet<>();
                for (String option : options) {
                    trimmedValues.add(StringUtils.trim(option));
                }
                optionGroup.setValue(trimmedValues);
            }
            field = optionGroup;
        } else if (propertyType == PropertyType.POLYMER_COMPONENT_NAME) {
            TextField textField = new TextField();
            // Prefills the name with the namespace and a hyphen, for example "app-"; a non-empty
            // default applied below replaces it.
            textField.setValue(owner.dataModel.getNamespace() + "-");
            textField.addValidator(new NameFormatValidator(owner.messages.getMessage("PolymerComponent.validation.nameMalformed")));
            field = textField;
        } else if (propertyType == PropertyType.REST_QUERY) {
            ComboBox restQueryCombo = new ComboBox();
            owner.dataModel.getRestQueries().forEach(restQueryCombo::addItem);
            // Forwards each change of the selected query to every consumer added through
            // addRestQueryChangeListener.
            restQueryCombo.addValueChangeListener((ValueChangeListener & Serializable)e -> {
                restQueryChangeListeners.forEach(l -> l.accept(e));
            });
            field = restQueryCombo;
        } else if (propertyType == PropertyType.REST_SERVICE_METHOD) {
            field = createServiceMethodField();
        } else {
            field = new TextField();
        }

        // The table type combo already got its caption in its constructor, so it is not set again
        // here.
        if (propertyType != PropertyType.TABLE_TYPE) {
            field.setCaption(property.getCaption());
        }
        // Immediate mode sends each change to the server at once, so the forwarding listeners fire
        // without waiting for a form submit.
        field.setWidth("100%");
        ((AbstractComponent) field).setImmediate(true);

        if (property.isRequired()) {
            field.setRequired(true);
            // Without a selection the field fails validation with this message, which names the
            // property's caption.
            field.setRequiredError(owner.messages.format("fieldRequiredMsg", property.getCaption()));

            // Disabling null selection removes the empty choice, so a required combo cannot be
            // reset to nothing.
            if (field instanceof ComboBox) {
                ((ComboBox) field).setNullSelectionAllowed(false);
            }
            if (field instanceof LookupPickerField) {
                ((LookupPickerField) field).setNullSelectionAllowed(false);
            }
        }
        // Only text fields take the raw default string here; other kinds have already applied
        // their defaults in their own branch.
        if (!Strings.isNullOrEmpty(defaultVal) && field instanceof TextField) {
            ((TextField) field).setValue(defaultVal);
        }

        // table type fields are added to the layout by createTableTypeField itself
        if (propertyType != PropertyType.TABLE_TYPE) {
            // Showing the advanced section first makes the toggle button visible as soon as any
            // advanced field exists.
            if (property.isAdvanced()) {
                showAdvancedSection();
                advancedLayout.addField(field);
            } else {
                basicLayout.addField(field);
            }
        }
        return field;
    }

    /**
     * Reveals only the toggle button; the advanced grid itself opens only if the icon shows the
     * user had expanded it earlier, for example before a clear.
     */
    private void showAdvancedSection() {
        toggleAdvancedButton.setVisible(true);
        if (toggleAdvancedButton.getIcon() == FontAwesome.CARET_DOWN) {
            advancedLayout.setVisible(true);
        }
    }

    /**
     * Returns a plain picker with no actions when there is no related property or the owner has no
     * field for it yet.
     */
    private Field createViewField(TemplateProperty property) {
        LookupPickerField viewField = new LookupPickerField();
        viewField.setFilteringMode(FilteringMode.CONTAINS);
        if (StringUtils.isBlank(property.getRelatedProperty())) {
            return viewField;
        }
        Field propertyField = owner.getProperty(property.getRelatedProperty());
        if (propertyField == null) {
            return viewField;
        }
        // Each change of the related field empties the picker and refills it with the views of the
        // chosen entity; any non-Entity value leaves it empty.
        propertyField.addValueChangeListener((ValueChangeListener & Serializable)e -> {
            viewField.removeAllItems();
            Object propertyValue = e.getProperty().getValue();
            if (propertyValue instanceof Entity) {
                ((Entity) propertyValue).getViews().forEach(viewField::addItem);
            }
        });

        // The create and edit actions get the related field so they can act on the entity
        // currently selected there.
        viewField.addAction(new PropertyCreateViewAction(owner, viewField, propertyField, property.getRelatedProperty()));
        viewField.addAction(new PropertyEditViewAction(owner, viewField, propertyField));
        viewField.addValueChangeListener(new LookupChangeListener(this, viewField));

        owner.updateViewFieldReadOnly(viewField);

        return viewField;
    }

    /**
     * Removes the fields from both grids and hides the advanced part; the registered change
     * listener sets are left intact.
     */
    public void clear() {
        basicLayout.removeAllComponents();
        advancedLayout.removeAllComponents();
        advancedLayout.setVisible(false);

        toggleAdvancedButton.setVisible(false);

        fieldsByName.clear();
    }

    public Field getField(String propertyCode) {
        return fieldsByName.get(propertyCode);
    }

    public Collection<Field> getFields() {
        return fieldsByName.values();
    }

    /**
     * Adds its own combos straight to the basic or advanced grid, so createField must not place
     * the returned field again.
     */
    private Field createTableTypeField(TemplateProperty property) {
        FormGridLayout targetLayout = property.isAdvanced() ? advancedLayout : basicLayout;

        ComboBox idColumnCombo = new ComboBox(property.getCaption());
        for (TableType t : TableType.values()) {
            idColumnCombo.addItems(t);
        }
        // GROUP_TABLE is preselected, which keeps the hierarchical combo hidden until TREE_TABLE
        // is chosen.
        idColumnCombo.setValue(TableType.GROUP_TABLE);
        targetLayout.addField(idColumnCombo);

        if (StringUtils.isBlank(property.getRelatedProperty())) {
            return idColumnCombo;
        }
        Field propertyField = owner.getProperty(property.getRelatedProperty());
        if (propertyField == null) {
            return idColumnCombo;
        }

        ComboBox propertyHierarchicalCombo = new ComboBox(owner.messages.getMessage("TemplatePropertiesLayout.hierarchicalProperty"));
        propertyHierarchicalCombo.setWidth("100%");
        propertyHierarchicalCombo.setImmediate(true);
        // The error text is prepared now, but the combo only becomes required when it is shown.
        propertyHierarchicalCombo.setRequiredError(owner.messages.format("fieldRequiredMsg", propertyHierarchicalCombo.getCaption()));
        propertyHierarchicalCombo.setNullSelectionAllowed(false);

        // Starts hidden; updateHierarchicalField decides later whether it appears.
        targetLayout.setVisibleField(propertyHierarchicalCombo, false);
        fieldsByName.put("propertyHierarchicalField", propertyHierarchicalCombo);

        targetLayout.addField(propertyHierarchicalCombo);

        // A new entity only matters while TREE_TABLE is chosen; in any other case the hierarchical
        // combo is already hidden and stays so.
        propertyField.addValueChangeListener((ValueChangeListener & Serializable)e -> {
            if (idColumnCombo.getValue() == TableType.TREE_TABLE){
                // The cast assumes the related field holds an Entity or null.
                Entity property1 = (Entity) e.getProperty().getValue();
                updateHierarchicalField(targetLayout, propertyHierarchicalCombo, TableType.TREE_TABLE, property1);
            }

        });

        // Every table type change reruns the update, so switching away from TREE_TABLE hides the
        // combo again.
        idColumnCombo.addValueChangeListener((ValueChangeListener & Serializable) e -> {
            Entity property1 = (Entity) propertyField.getValue();
            updateHierarchicalField(targetLayout, propertyHierarchicalCombo, (TableType) e.getProperty().getValue(), property1);
        });

        return idColumnCombo;
    }

    /**
     * Shows the hierarchical combo only for a tree table with an entity set, filling it with that
     * entity's hierarchy attribute names.
     */
    private void updateHierarchicalField(FormGridLayout targetLayout, ComboBox propertyHierarchicalCombo, TableType v, Entity property) {
        if (property == null || v != TableType.TREE_TABLE){
            targetLayout.setVisibleField(propertyHierarchicalCombo, false);
            // Dropping the required flag while hidden stops an invisible combo from failing form
            // validation.
            propertyHierarchicalCombo.setRequired(false);
            return;
        }

        targetLayout.setVisibleField(propertyHierarchicalCombo, true);
        propertyHierarchicalCombo.setRequired(true);

        // Clears the previous entity's attributes before adding the new ones.
        propertyHierarchicalCombo.removeAllItems();

        List<String> hierarchicalPropertyAttrs = EntityDesignHelper.getHierarchyAttributes(property).stream().map(Attribute::getName)
                .collect(Collectors.toList());

        propertyHierarchicalCombo.addItems(hierarchicalPropertyAttrs);
        // Preselects the first attribute; with an entity such as one offering ["parent"], the
        // value becomes "parent", while an entity without hierarchy attributes leaves the shown
        // combo empty.
        if(!hierarchicalPropertyAttrs.isEmpty()) {
            propertyHierarchicalCombo.setValue(hierarchicalPropertyAttrs.get(0));
        }
    }

    /**
     * Picks the module whose menu is offered: the value collected by a
     * ScreenTemplatePropertiesLayout owner, otherwise the GuiDependencyGroup module.
     */
    private Field createMenuItemField() {
        Module entityContainerProject = null;
        if (owner instanceof ScreenTemplatePropertiesLayout) {
            entityContainerProject = ((ScreenTemplatePropertiesLayout) owner).collectPreviousValues();
        }
        if (entityContainerProject == null) {
            entityContainerProject = owner.dataModel.getModule(GuiDependencyGroup.class);
        }

        menuItemBox = new ComboBox();
        menuItemBox.setNullSelectionAllowed(true);

        populateMenuItems(entityContainerProject);

        // Selects the first item in the box; populateMenuItems has already selected that same
        // first item when it found any.
        if (!menuItemBox.getItemIds().isEmpty()) {
            menuItemBox.setValue(menuItemBox.getItemIds().iterator().next());
        }

        return menuItemBox;
    }

    private ComboBox createServiceMethodField() {
        ComboBox serviceMethodComboBox = new ComboBox();
        owner.dataModel.getServices().forEach(sb ->
                sb.getRestService().getRestMethods().forEach(m -> serviceMethodComboBox.addItem(new ServiceMethodInfo(sb.getRestService(), m))
        ));
        serviceMethodComboBox.addValueChangeListener((ValueChangeListener & Serializable)e -> {
            serviceMethodChangeListeners.forEach(l -> l.accept(e));
        });
        return serviceMethodComboBox;
    }

    /**
     * Does nothing until createMenuItemField has created the box; a null module falls back to the
     * web module and then to the desktop module.
     */
    public void populateMenuItems(Module entityContainerProject) {
        if (menuItemBox == null) {
            return;
        }
        menuItemBox.removeAllItems();
        if (entityContainerProject == null) {
            entityContainerProject = owner.dataModel.getModule(WebModule.class);
        }

        if (entityContainerProject == null) {
            entityContainerProject = owner.dataModel.getModule(DesktopModule.class);
        }

        // With no module found the box stays empty, with no value.
        if (entityContainerProject == null) {
            return;
        }

        List<MenuItem2> menuItems = new ArrayList<>();
        // Web items are collected before desktop items, so on an id clash the web entry is the one
        // kept.
        if (entityContainerProject instanceof GuiDependencyGroup) {
            // the shared GUI group takes menu items from both the web and the desktop module
            Module webProject = owner.dataModel.getModule(WebModule.class);
            if (webProject != null) {
                collectMenuItems(webProject.getMenuConfig().getRoot(), menuItems);
            }
            Module desktopProject = owner.dataModel.getModule(DesktopModule.class);
            if (desktopProject != null) {
                collectMenuItems(desktopProject.getMenuConfig().getRoot(), menuItems);
            }
        } else {
            collectMenuItems(entityContainerProject.getMenuConfig().getRoot(), menuItems);
        }

        // Selects the first collected item so the box is never left blank when items exist.
        if (!menuItems.isEmpty()) {
            for (MenuItem2 menuItem : menuItems) {
                menuItemBox.addItem(menuItem);
            }
            menuItemBox.setValue(menuItems.get(0));
        }
    }

    /**
     * Walks the menu depth first and appends items in pre-order, skipping each item already
     * present by id.
     */
    protected void collectMenuItems(MenuItem2 rootItem, List<MenuItem2> menuItems) {
        for (MenuItem2 menuItem : rootItem.getSubmenus()) {
            if (menuItem instanceof MenuScreenItem
                    || menuItem.isSeparator()
                    || menuItem instanceof MenuCommandItem
                    || menuItem instanceof MenuLinkItem) {

                // Skipped items are not descended into, so their children are never collected;
                // root → [A → [B, screen S], link L] yields [A, B].
                continue;
            }

            // A linear scan by id, so the cost grows with the square of the menu size.
            boolean contains = menuItems.stream()
                    .anyMatch(item -> Objects.equals(menuItem.getId(), item.getId()));

            if (!contains) {
                menuItems.add(menuItem);
            }

            collectMenuItems(menuItem, menuItems);
        }
    }

    /**
     * Offers this project's entities plus each dependency project's entities, optionally narrowed
     * by the property's filter script.
     */
    public Field createEntityField(TemplateProperty property){
        if(property.isAdvanced()) showAdvancedSection();

        ComboBox entityCombo = new ComboBox(property.getCaption());
        entityCombo.setFilteringMode(FilteringMode.CONTAINS);
        List<Entity> entityList = new ArrayList<>(owner.dataModel.getEntities());
        owner.dataModel.getDependencyProjects().forEach(project ->
            entityList.addAll(project.collectEntities(owner.dataModel)));

        if(StringUtils.isNotBlank(property.getFilterScript())){
            Map<String, Object> bindings = new HashMap<>();
            // The script sees read-only wrappers under "items" and the template's directory name
            // under "templateDirName".
            bindings.put("items", entityList.stream()
                    .map(entity -> new ReadOnlyEntity(owner.app.getBean(EntitySourceStore.class), entity))
                    .collect(Collectors.toList()));
            bindings.put("templateDirName", owner.template.getDirName());
            Object filteredItems = owner.templateApi.evaluateScript(property.getFilterScript(), bindings);
            // The script must return a Collection; any other result aborts field creation with a
            // RuntimeException.
            if(!(filteredItems instanceof Collection)){
                throw new RuntimeException("Incorrect return filter script type. " + filteredItems.getClass() + " instead of java.util.Collection");
            }
            ((Collection) filteredItems).forEach(item -> {
                // Only ReadOnlyEntity results are added, unwrapped back to the editable entity;
                // items of other types are ignored.
                if(item instanceof ReadOnlyEntity){
                    entityCombo.addItem(((ReadOnlyEntity) item).getEditableObject());
                }
            });

        }else{
            entityList.forEach(entityCombo::addItem);
        }

        // Forwards changes to every consumer added through addEntityChangeListener.
        entityCombo.addValueChangeListener((ValueChangeListener & Serializable)e -> {
            entityChangeListeners.forEach(l -> l.accept(e));
        });
        return entityCombo;
    }

    /**
     * Registers a consumer for all entity combos, including ones created after this call.
     */
    public void addEntityChangeListener(Consumer<ValueChangeEvent> listener) {
        entityChangeListeners.add(listener);
    }

    public void addRestQueryChangeListener(Consumer<ValueChangeEvent> listener) {
        restQueryChangeListeners.add(listener);
    }

    public void addServiceMethodChangeListener(Consumer<ValueChangeEvent> listener) {
        serviceMethodChangeListeners.add(listener);
    }

}
