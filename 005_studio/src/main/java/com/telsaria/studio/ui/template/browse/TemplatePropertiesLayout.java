/*
 * Builds a Vaadin panel that turns the property list of a chosen template into typed input fields,
 * then writes the entered values back onto those properties. activate() rebuilds the form. Before
 * clearing the old fields it saves their values by property code. It then adds one field per
 * property through DynamicPropertiesLayout, presets any entity and view given earlier through
 * setEntity/setView, and restores saved values where the property allows it. Fields that depend on
 * another property find it through the shared fields map and follow it through value-change
 * listeners. commit() validates every field before copying any value into the template properties.
 */
package com.telsaria.studio.ui.template.browse;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MenuBeanItem;
import com.telsaria.studio.common.model.MenuClassItem;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TableType;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.common.model.template.ServiceMethodInfo;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractCreateViewAction;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractEditViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.common.validator.PolymerComponentNameValidator;
import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;
import com.telsaria.studio.ui.template.properties.PickerValueListener;
import com.telsaria.studio.ui.template.properties.PxSizeValidator;
import com.vaadin.data.Property;
import com.vaadin.data.Validatable;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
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

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TemplatePropertiesLayout  extends Panel {

    /**
     * Instance logger, used only to report a saved value that could not be put back into a new
     * field.
     */
    Logger log = LoggerFactory.getLogger(TemplatePropertiesLayout.class);

    /**
     * Key in DynamicPropertiesLayout's additional fields for the extra hierarchy-attribute combo
     * box created next to a table-type property; validate() checks that field and commit() reads
     * it.
     */
    private static final String PROPERTY_HIERARCHICAL_FIELD = "propertyHierarchicalField";
    /**
     * A SCREEN property with this code gets ExtendScreenChangeListener, which fills the
     * descriptor-name property from the chosen screen.
     */
    private static final String CODE_EXTEND_SCREEN = "extendScreen";
    private static final String CODE_DESCRIPTOR_NAME = "descriptorName";

    /**
     * Shows the active template's name as its caption and its description, rendered as HTML;
     * hidden when no template is active.
     */
    private final Label descriptionLab;

    protected final Project project;
    public final Messages msg;
    public final App app;
    protected final VerticalLayout panelContent;
    protected final DynamicPropertiesLayout dynamicPropertiesLayout;

    /**
     * Live property-to-field map for the active template, cleared and refilled on each activate();
     * dependent fields find their related entity field here while they are being created.
     */
    public Map<TemplateProperty, Field> fields = new HashMap<>();

    //values of the previous template's properties by code, reapplied when another template is activated
    protected Map<String, Object> previousValues = new HashMap<>();

    /**
     * Preset entity and view, applied to the first entity field and its related view fields on
     * each activate(); null means nothing is preset.
     */
    private Entity entity;
    private View entityView;
    private TemplateApi templateApi;

    /**
     * Template last passed to activate(); createEntityFields reads its directory name when it runs
     * a filter script, so it is assigned before any field is built.
     */
    protected CommonTemplate template;

    /**
     * The constructor ends with initCommonProperties(), so a subclass override runs before the
     * subclass's own field initializers and constructor body have run.
     */
    public TemplatePropertiesLayout(Messages msg, Project project, App app, TemplateApi templateApi) {
        this.msg = msg;
        this.project = project;
        this.app = app;

        this.templateApi = templateApi;

        panelContent = new VerticalLayout();
        panelContent.setSizeFull();
        panelContent.setSpacing(true);
        // MarginInfo takes top, right, bottom and left, so only the left edge gets a margin.
        panelContent.setMargin(new MarginInfo(false, false, false, true));
        setContent(panelContent);

        descriptionLab = new Label();
        descriptionLab.setStyleName("description-lab");
        descriptionLab.setContentMode(ContentMode.HTML);
        descriptionLab.setWidth("100%");

        panelContent.addComponent(descriptionLab);

        dynamicPropertiesLayout = new DynamicPropertiesLayout();
        panelContent.addComponent(dynamicPropertiesLayout);
        // An expand ratio of 1 gives the properties layout all the vertical space the description
        // label does not use.
        panelContent.setExpandRatio(dynamicPropertiesLayout, 1);

        initCommonProperties();
    }

    /**
     * Hook for subclasses to add fields shared by every template; empty here.
     */
    protected void initCommonProperties() {
    }

    /**
     * Returns the value of the first ENTITY field met while iterating the HashMap, whose order
     * need not match the template's property order; null if no entity property exists or none is
     * selected.
     */
    @Nullable
    protected Entity getFirstEntity() {
        for (TemplateProperty property : fields.keySet()) {
            if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                Field entityField = fields.get(property);
                return (Entity) entityField.getValue();
            }
        }
        return null;
    }

    /**
     * The steps run in a fixed order: old components are removed, the current values are saved by
     * updatePreviousValues() while fields still holds them, and only then is the map cleared. The
     * new fields are built, initDynamicField() presets the entity and view, and
     * applyPreviousValues() runs last, so restored values override those presets. Passing null
     * hides the form and leaves it empty, while the saved values are kept for the next template.
     */
    protected void activate(@Nullable CommonTemplate commonTemplate) {
        template = commonTemplate;
        boolean isTemplateSpecified = commonTemplate != null;

        dynamicPropertiesLayout.setVisible(isTemplateSpecified);
        descriptionLab.setVisible(isTemplateSpecified);

        dynamicPropertiesLayout.removeAllProperties();
        updatePreviousValues();
        fields.clear();

        if (isTemplateSpecified) {
            descriptionLab.setCaption(commonTemplate.getName());
            descriptionLab.setValue(commonTemplate.getDescription());

            for (TemplateProperty property : commonTemplate.getProperties()) {
                Field field = dynamicPropertiesLayout.addProperty(property);
                fields.put(property, field);
            }

            initDynamicField();
            applyPreviousValues();
        }
    }

    private void applyPreviousValues() {
        List<TemplateProperty> properties = new ArrayList<>(fields.keySet());
        // ENTITY properties are moved ahead of the rest. Setting an entity fires listeners that
        // clear and refill its view fields, so a view restored before its entity would be dropped
        // again.
        properties.sort((o1, o2) -> {
            if (o1 == null || o2 == null) {
                return 0;
            }

            if (o1.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                return -1;
            }
            if (o2.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                return 1;
            }
            return 0;
        });
        // Only properties flagged isApplyPreviousValue() and whose code was seen on an earlier
        // template are restored. A value that does not fit the new field is logged and skipped, so
        // one bad value does not stop the rest.
        for (TemplateProperty property : properties) {
            if (!property.isApplyPreviousValue()) {
                continue;
            }

            String propertyCode = property.getCode();
            if (!previousValues.containsKey(propertyCode)) {
                continue;
            }

            Object prevValue = previousValues.get(propertyCode);
            Field propertyField = fields.get(property);

            try {
                FormHelper.setPropertyValue(propertyField, prevValue);
            } catch (Exception e) {
                log.error("Unable to set property value. Property: {}, Value: {}", property.getCode(), prevValue);
            }
        }
    }

    /**
     * Merges the current values into previousValues by code, so a code missing from the new
     * template still keeps its value for later templates. A value of null is stored as well and
     * can later clear a field.
     */
    private void updatePreviousValues() {
        if (fields.isEmpty())
            return;

        for (Map.Entry<TemplateProperty, Field> entry : fields.entrySet()) {
            previousValues.put(entry.getKey().getCode(), entry.getValue().getValue());
        }
    }

    /**
     * Does nothing unless setEntity() supplied an entity. Only the first ENTITY property found
     * receives it; its code then selects the VIEW fields that receive the preset view.
     */
    private void initDynamicField() {
        if (entity == null)
            return;

        String firstEntityCode = null;
        for (TemplateProperty templateProperty : fields.keySet()) {
            if (templateProperty.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                Field entityField = fields.get(templateProperty);
                entityField.setValue(entity);

                firstEntityCode = templateProperty.getCode();
                break;
            }
        }

        // By this point the entity value change has already filled the view fields with that
        // entity's views, so the preset view can be selected among them.
        if (entityView != null && !StringUtils.isBlank(firstEntityCode)) {
            getRelatedViewFields(firstEntityCode).forEach(field -> {
                field.setValue(entityView);
            });
        }
    }

    /**
     * Collects the fields of VIEW properties whose related property equals entityCode, keeping
     * only LookupPickerField instances. entityCode must not be null because equals is called on
     * it.
     */
    public Collection<LookupPickerField> getRelatedViewFields(String entityCode) {
        List<LookupPickerField> result = new ArrayList<>();
        for (TemplateProperty templateProperty : fields.keySet()) {
            if (templateProperty.getPropertyType() == TemplateProperty.PropertyType.VIEW &&
                    entityCode.equals(templateProperty.getRelatedProperty())) {
                Field viewField = fields.get(templateProperty);
                if (viewField instanceof LookupPickerField) {
                    result.add((LookupPickerField) viewField);
                }
            }
        }
        return result;
    }

    /**
     * Holds the generated fields in two grids, main and advanced. The advanced grid is shown or
     * hidden by a toggle button. The class also builds every field type and passes entity, query
     * and service-method changes on to registered consumers.
     */
    public class DynamicPropertiesLayout extends VerticalLayout {

        private FormGridLayout mainPropertiesLayout;
        private final StudioButton toggleAdvancedBtn;
        private FormGridLayout advancedPropertiesLayout;

        /**
         * Extra fields that belong to no template property, such as the hierarchy-attribute combo
         * box; cleared with the other components so validate() never sees fields of an old
         * template.
         */
        private Map<String, Field> additionalProperties = new HashMap<>();

        /**
         * Consumers registered by subclasses through the on...ValueChange methods. Each field's
         * own listener forwards every change event to all of them, in HashSet order.
         */
        private Set<Consumer<Property.ValueChangeEvent>> entityFieldChangeConsumers = new HashSet<>();
        private Set<Consumer<Property.ValueChangeEvent>> queryFieldChangeConsumers = new HashSet<>();
        private Set<Consumer<Property.ValueChangeEvent>> serviceMethodFieldChangeConsumers = new HashSet<>();

        /**
         * The menu-item combo box of the current template, kept so initMenuSelect() can reload it
         * when the module changes; it stays null until a MENU_ITEM property is built.
         */
        private ComboBox menuItemField;

        public DynamicPropertiesLayout() {
            setWidth("100%");

            mainPropertiesLayout = new FormGridLayout();
            mainPropertiesLayout.setSizeFull();
            addComponent(mainPropertiesLayout);

            toggleAdvancedBtn = new StudioButton(msg.get("TemplatePropertiesLayout.showAdvancedProperties"));
            toggleAdvancedBtn.addStyleName("toggle-advanced-btn");
            toggleAdvancedBtn.addStyleName("borderless");
            toggleAdvancedBtn.setIcon(FontAwesome.CARET_RIGHT);
            toggleAdvancedBtn.setVisible(false);
            // Casting the lambda to Serializable as well lets it be serialized with the Vaadin
            // session. The caption and the icon flip together, and activateAdvancedLayout() later
            // reads the icon to recover whether the user had expanded the section.
            toggleAdvancedBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                advancedPropertiesLayout.setVisible(!advancedPropertiesLayout.isVisible());

                if (advancedPropertiesLayout.isVisible()) {
                    toggleAdvancedBtn.setCaption(msg.get("TemplatePropertiesLayout.hideAdvancedProperties"));
                    toggleAdvancedBtn.setIcon(FontAwesome.CARET_DOWN);
                } else {
                    toggleAdvancedBtn.setCaption(msg.get("TemplatePropertiesLayout.showAdvancedProperties"));
                    toggleAdvancedBtn.setIcon(FontAwesome.CARET_RIGHT);
                }
            });
            addComponent(toggleAdvancedBtn);

            // The advanced grid starts hidden; it is shown by the toggle, or by
            // activateAdvancedLayout() when the section was left expanded.
            advancedPropertiesLayout = new FormGridLayout();
            advancedPropertiesLayout.setSizeFull();
            advancedPropertiesLayout.setVisible(false);
            addComponent(advancedPropertiesLayout);
        }

        /**
         * Builds the field for one property according to its type, then applies the caption,
         * width, required rule, text default and placement that all types share. Any type not
         * listed here becomes a plain TextField. TABLE_TYPE fields place themselves, together with
         * their hierarchy field, so the shared caption and placement steps skip them.
         */
        public Field addProperty(TemplateProperty property) {
            Field field;

            TemplateProperty.PropertyType propertyType = property.getPropertyType();
            String defaultValue = property.getDefaultValue();

            if (propertyType == TemplateProperty.PropertyType.ENTITY) {
                field = createEntityFields(property);
            } else if (propertyType == TemplateProperty.PropertyType.VIEW) {
                field = createViewField(property);
            } else if (propertyType == TemplateProperty.PropertyType.TABLE_TYPE) {
                field = createTableType(property);
            } else if (propertyType == TemplateProperty.PropertyType.SCREEN) {
                // Screens of this project and of all its base projects are offered together, in
                // that order.
                ComboBox screensField = new ComboBox();
                screensField.setFilteringMode(FilteringMode.CONTAINS);
                project.getScreens().forEach(screensField::addItem);

                project.allBaseProjects().forEach((baseProject) -> baseProject.getScreens().forEach(screensField::addItem));

                if (CODE_EXTEND_SCREEN.equals(property.getCode())) {
                    screensField.addValueChangeListener(new ExtendScreenChangeListener());
                }

                field = screensField;
            } else if (propertyType == TemplateProperty.PropertyType.BOOLEAN) {
                // Boolean.valueOf is true only for "true" in any letter case; a null or other
                // default gives an unchecked box.
                field = new CheckBox();
                ((CheckBox) field).setValue(Boolean.valueOf(defaultValue));
            } else if (propertyType == TemplateProperty.PropertyType.INTEGER) {
                // With both bounds null the range validator limits nothing and only checks that
                // the text is an integer. The converter maps between the text and an Integer.
                field = new TextField();
                field.addValidator(
                        new IntegerRangeValidator(
                                msg.format("TemplatePropertiesLayout.incorrectIntegerValue", property.getCaption()),
                                null,
                                null
                        )
                );
                ((TextField) field).setConverter(new StringToIntegerConverter());
            } else if (propertyType == TemplateProperty.PropertyType.PX_SIZE) {
                field = new TextField();
                field.addValidator(new PxSizeValidator(getOwner(), msg.get("TemplatePropertiesLayout.incorrectPxSize")));
            } else if (propertyType == TemplateProperty.PropertyType.AGENT_TYPE) {
                // Agents are shown by their toString(). Screen.Agent.fromId() chooses the starting
                // value from the property's default string.
                ComboBox agentTypeField = new ComboBox();
                agentTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);

                for (Screen.Agent agent : Screen.Agent.values()) {
                    agentTypeField.addItem(agent);
                }

                Screen.Agent defaultAgent = Screen.Agent.fromId(defaultValue);
                agentTypeField.setValue(defaultAgent);

                field = agentTypeField;
            } else if (propertyType == TemplateProperty.PropertyType.MENU_ITEM) {
                field = createMenuItemField();
            } else if (propertyType == TemplateProperty.PropertyType.OPTION) {
                // The default is selected only when it matches one of the listed options.
                ComboBox optionField = new ComboBox();
                optionField.addItems(property.getOptions());
                optionField.setValue(defaultValue);
                field = optionField;
            } else if (propertyType == TemplateProperty.PropertyType.MULTI_OPTION) {
                // A default such as "a, b" is split on commas and trimmed to the set {"a", "b"},
                // with order kept by LinkedHashSet.
                OptionGroup multiOptionField = new OptionGroup();
                multiOptionField.setMultiSelect(true);
                multiOptionField.addItems(property.getOptions());
                if (StringUtils.isNotBlank(defaultValue)) {
                    String[] splitDefaultValue = defaultValue.split(",");
                    Set<String> defaultOptions = new LinkedHashSet<>();
                    for (String val : splitDefaultValue) {
                        defaultOptions.add(StringUtils.trim(val));
                    }
                    multiOptionField.setValue(defaultOptions);
                }
                field = multiOptionField;
            } else if (propertyType == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME) {
                // For a Polymer-based project the field starts as the namespace plus a dash. A
                // non-empty property default, set further down, replaces this prefix.
                TextField textField = new TextField();
                if (project.getPolymerProject().isPolymerBased()) {
                    textField.setValue(project.getNamespace() + "-");
                    textField.addValidator(new PolymerComponentNameValidator(msg.get("PolymerComponent.validation.nameMalformed")));
                }

                field = textField;
            } else if (propertyType == TemplateProperty.PropertyType.REST_QUERY) {
                // Lists the project's REST queries and forwards selection changes to
                // queryFieldChangeConsumers.
                ComboBox queriesField = new ComboBox();
                project.getRestQueries().forEach(queriesField::addItem);
                queriesField.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> queryFieldChangeConsumers.forEach(c -> c.accept(e)));

                field = queriesField;
            } else if (propertyType == TemplateProperty.PropertyType.REST_SERVICE_METHOD) {
                field = createServiceMethodField();
            } else {
                field = new TextField();
            }

            // Shared settings for the new field. Required ComboBox and LookupPickerField fields
            // also disallow an empty selection, so the user cannot clear them.
            if (propertyType != TemplateProperty.PropertyType.TABLE_TYPE) {
                field.setCaption(property.getCaption());
            }
            field.setWidth("100%");
            ((AbstractComponent) field).setImmediate(true);

            if (property.isRequired()) {
                field.setRequired(true);
                field.setRequiredError(msg.format("fieldRequiredMsg", property.getCaption()));
                if (field instanceof ComboBox) {
                    ((ComboBox) field).setNullSelectionAllowed(false);
                }
                if (field instanceof LookupPickerField) {
                    ((LookupPickerField) field).setNullSelectionAllowed(false);
                }
            }

            // Defaults for text-based types are applied here, after their validators and
            // converters are in place. The other types handle their own defaults, or have none.
            if (!Strings.isNullOrEmpty(defaultValue) && field instanceof TextField) {
                ((TextField) field).setValue(defaultValue);
            }

            // An advanced property also reveals the toggle button, so the section can be opened.
            if (propertyType != TemplateProperty.PropertyType.TABLE_TYPE) {
                if (property.isAdvanced()) {
                    activateAdvancedLayout();
                    advancedPropertiesLayout.addField(field);
                } else {
                    mainPropertiesLayout.addField(field);
                }
            }

            return field;
        }

        /**
         * Shows the toggle and, when its icon is CARET_DOWN, meaning the user left the section
         * open, shows the advanced grid again. removeAllProperties() hides the grid but leaves the
         * icon as it was.
         */
        private void activateAdvancedLayout() {
            toggleAdvancedBtn.setVisible(true);

            if (toggleAdvancedBtn.getIcon() == FontAwesome.CARET_DOWN) {
                advancedPropertiesLayout.setVisible(true);
            }
        }

        /**
         * The related entity field is found in fields, so the entity property must come before
         * this view property in the template's list. Otherwise, or when no related property is
         * named, the view field is returned empty, without actions or listeners.
         */
        private Field createViewField(TemplateProperty property) {
            LookupPickerField viewField = new LookupPickerField();
            viewField.setFilteringMode(FilteringMode.CONTAINS);

            if (StringUtils.isBlank(property.getRelatedProperty())) {
                return viewField;
            }

            Field entityField = findFieldByCode(property.getRelatedProperty());
            if (entityField == null) {
                return viewField;
            }

            // Each entity change clears the view list and refills it with the new entity's views.
            // A non-Entity or null value leaves the list empty.
            entityField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                viewField.removeAllItems();
                Object value = event.getProperty().getValue();
                if (value instanceof Entity) {
                    ((Entity) value).getViews().forEach(viewField::addItem);
                }
            });

            // Adds the lookup and edit-view actions; the listener and the first
            // updateViewActionButtons() call keep the edit button's enabled state in step with the
            // selection.
            viewField.addAction(new ViewLookupAction(TemplatePropertiesLayout.this, viewField, entityField, property.getRelatedProperty()));
            viewField.addAction(new EditViewAction(viewField, entityField));
            viewField.addValueChangeListener(new PickerValueListener(this, viewField));
            updateViewActionButtons(viewField);

            return viewField;
        }

        public TemplatePropertiesLayout getOwner() {
            return TemplatePropertiesLayout.this;
        }

        /**
         * Clears both grids and the extra fields and hides the advanced controls. The toggle's
         * caption and icon keep their state for activateAdvancedLayout().
         */
        public void removeAllProperties() {
            mainPropertiesLayout.removeAllComponents();
            advancedPropertiesLayout.removeAllComponents();
            advancedPropertiesLayout.setVisible(false);
            toggleAdvancedBtn.setVisible(false);
            additionalProperties.clear();
        }

        /**
         * Returns null when no extra field exists under that name, for example when no table-type
         * property found its related entity.
         */
        public Field getAdditionalField(String fieldName) {
            return additionalProperties.get(fieldName);
        }

        public Collection<Field> getAdditionalFields() {
            return additionalProperties.values();
        }

        /**
         * Adds the combo box to its grid at once, so it lands ahead of the hierarchy field.
         * GROUP_TABLE is preselected, which keeps the hierarchy field hidden at first.
         */
        private Field createTableType(TemplateProperty property) {
            if (property.isAdvanced()) {
                activateAdvancedLayout();
            }
            FormGridLayout container = property.isAdvanced()
                    ? advancedPropertiesLayout
                    : mainPropertiesLayout;

            ComboBox tableTypeField = new ComboBox(property.getCaption());
            for (TableType tableType : TableType.values()) {
                tableTypeField.addItems(tableType);
            }
            tableTypeField.setValue(TableType.GROUP_TABLE);
            container.addField(tableTypeField);

            // Without a related entity field, which must be added earlier, only the table-type box
            // exists and no hierarchy handling is attached.
            if (StringUtils.isBlank(property.getRelatedProperty())) {
                return tableTypeField;
            }

            Field entityField = findFieldByCode(property.getRelatedProperty());
            if (entityField == null) {
                return tableTypeField;
            }

            // The hierarchy field starts hidden and not required, but is registered as an extra
            // field. It is shown and required only while TREE_TABLE is selected and an entity is
            // chosen.
            ComboBox hierarchyAttrField = new ComboBox(msg.get("TemplatePropertiesLayout.hierarchicalProperty"));
            hierarchyAttrField.setWidth("100%");
            hierarchyAttrField.setImmediate(true);
            hierarchyAttrField.setRequiredError(msg.format("fieldRequiredMsg", hierarchyAttrField.getCaption()));
            hierarchyAttrField.setNullSelectionAllowed(false);

            container.setVisibleField(hierarchyAttrField, false);
            additionalProperties.put(PROPERTY_HIERARCHICAL_FIELD, hierarchyAttrField);
            container.addField(hierarchyAttrField);

            // An entity change refreshes the attribute list only while TREE_TABLE is selected. A
            // table-type change always re-evaluates, which hides the field again when another type
            // is picked.
            entityField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                if (tableTypeField.getValue() == TableType.TREE_TABLE) {
                    Entity selectedEntity = (Entity) event.getProperty().getValue();
                    initHierarchyAttrField(container, hierarchyAttrField, TableType.TREE_TABLE, selectedEntity);
                }
            });
            tableTypeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                TableType tableType = (TableType) event.getProperty().getValue();
                Entity selectedEntity = (Entity) entityField.getValue();
                initHierarchyAttrField(container, hierarchyAttrField, tableType, selectedEntity);
            });

            return tableTypeField;
        }

        /**
         * With an entity and TREE_TABLE, loads the names of the attributes
         * EntityDesignHelper.getItselfAttributes() returns and selects the first. Otherwise it
         * hides the field and drops the required flag, so validate() does not fail on a hidden,
         * empty field.
         */
        private void initHierarchyAttrField(FormGridLayout container, ComboBox hierarchyAttrField, TableType tableType,
                                                           Entity selectedEntity) {
            if (selectedEntity != null && tableType == TableType.TREE_TABLE) {
                container.setVisibleField(hierarchyAttrField, true);
                hierarchyAttrField.setRequired(true);
                hierarchyAttrField.removeAllItems();
                List<EntityAttribute> itselfAttributes = EntityDesignHelper.getItselfAttributes(selectedEntity);
                List<String> processedValues = itselfAttributes.stream()
                        .map(Attribute::getName)
                        .collect(Collectors.toList());

                hierarchyAttrField.addItems(processedValues);
                if (!processedValues.isEmpty()) {
                    hierarchyAttrField.setValue(processedValues.get(0));
                }
            } else {
                container.setVisibleField(hierarchyAttrField, false);
                hierarchyAttrField.setRequired(false);
            }
        }


        /**
         * Takes the module from the screen subclass when available, otherwise the project's Gui
         * module; initMenuSelect() adds further fallbacks.
         */
        private Field createMenuItemField() {
            Module module = null;
            if (TemplatePropertiesLayout.this instanceof ScreenTemplatePropertiesLayout) {
                module = ((ScreenTemplatePropertiesLayout) TemplatePropertiesLayout.this).getModule();
            }
            if (module == null) {
                module = project.getModuleOrNull(Module.Gui.class);
            }

            menuItemField = new ComboBox();
            menuItemField.setNullSelectionAllowed(true);

            initMenuSelect(module);

            // Preselects the first menu item whenever any was found.
            if (!menuItemField.getItemIds().isEmpty()) {
                //noinspection unchecked
                menuItemField.setValue(menuItemField.getItemIds().iterator().next());
            }
            return menuItemField;
        }

        /**
         * Adds one item per REST method of every project service, each wrapped in a
         * ServiceMethodInfo with its service. Selection changes are forwarded to
         * serviceMethodFieldChangeConsumers.
         */
        private ComboBox createServiceMethodField() {
            ComboBox serviceMethodsField = new ComboBox();
            project.getServices().forEach(service ->
                    service.getRestService().getRestMethods().forEach(method ->
                            serviceMethodsField.addItem(new ServiceMethodInfo(service.getRestService(), method))
                    )
            );

            serviceMethodsField.addValueChangeListener((Property.ValueChangeListener & Serializable) e ->
                    serviceMethodFieldChangeConsumers.forEach(c -> c.accept(e))
            );


            return serviceMethodsField;
        }

        /**
         * Public so a subclass can reload the menu list when its module changes. It does nothing
         * before a MENU_ITEM field exists. A null module falls back to Web, then Desktop, and
         * leaves the list empty if neither exists.
         */
        @SuppressWarnings("unchecked")
        public void initMenuSelect(Module module) {
            if (menuItemField == null)
                return;

            menuItemField.removeAllItems();

            if (module == null) {
                module = project.getModuleOrNull(Module.Web.class);
            }
            if (module == null) {
                module = project.getModuleOrNull(Module.Desktop.class);
            }
            if (module == null)
                return;

            List<MenuItem> items = new ArrayList<>();
            // A Gui module has no menu of its own here, so the menus of both the Web and the
            // Desktop module are merged. Items whose ids repeat across them are listed once.
            if (module instanceof Module.Gui) {
                Module webModule = project.getModuleOrNull(Module.Web.class);
                if (webModule != null)
                    findMenus(webModule.getMenuConfig().getRoot(), items);

                Module desktopModule = project.getModuleOrNull(Module.Desktop.class);
                if (desktopModule != null)
                    findMenus(desktopModule.getMenuConfig().getRoot(), items);

            } else {
                findMenus(module.getMenuConfig().getRoot(), items);
            }

            // Selects the first item, in depth-first order, whenever the list is not empty.
            if (!items.isEmpty()) {
                for (MenuItem menuItem : items) {
                    menuItemField.addItem(menuItem);
                }
                menuItemField.setValue(items.get(0));
            }
        }

        /**
         * Walks the menu tree depth first and appends each item not yet listed by id. Screen, bean
         * and class items and separators are skipped together with their whole subtree, while a
         * duplicate id is not added but its children are still searched.
         */
        protected void findMenus(MenuItem rootItem, List<MenuItem> items) {
            for (MenuItem menuItem : rootItem.getSubmenus()) {
                if (menuItem instanceof MenuScreenItem || menuItem.isSeparator()
                        || (menuItem instanceof MenuBeanItem) || (menuItem instanceof MenuClassItem))
                    continue;

                boolean idAlreadyExists = items.stream().anyMatch(
                        mi -> Objects.equals(menuItem.getId(), mi.getId()));
                if (!idAlreadyExists)
                    items.add(menuItem);
                findMenus(menuItem, items);
            }
        }

        /**
         * Offers the project's entities followed by the suitable entities of each base project. An
         * optional filter script receives them as ReadOnlyEntity wrappers under "items", together
         * with "templateDirName". It must return a Collection, otherwise a RuntimeException stops
         * the form from being built.
         */
        public Field createEntityFields(TemplateProperty property) {
            if (property.isAdvanced()) {
                activateAdvancedLayout();
            }

            ComboBox entityField = new ComboBox(property.getCaption());
            entityField.setFilteringMode(FilteringMode.CONTAINS);

            List<Entity> allEntities = new ArrayList<>(project.getEntities());
            project.allBaseProjects().forEach((baseProject -> allEntities.addAll(baseProject.getSuitableEntities(project))));

            if (StringUtils.isNotBlank(property.getFilterScript())) {
                Map<String, Object> binding = new HashMap<>();
                binding.put("items", allEntities.stream().map(e -> new ReadOnlyEntity(app.getBean(JavaParser.class), e)).collect(Collectors.toList()));
                binding.put("templateDirName", template.getDirName());
                Object filteredEntities = templateApi.evaluateScript(property.getFilterScript(), binding);
                if (!(filteredEntities instanceof java.util.Collection<?>)) {
                    throw new RuntimeException("Incorrect return filter script type. " + filteredEntities.getClass() + " instead of java.util.Collection");
                }

                ((Collection<?>) filteredEntities).forEach(roe -> {
                    // Only ReadOnlyEntity results are kept, unwrapped back to their editable
                    // entities. Any other element the script returns is ignored.
                    if (roe instanceof ReadOnlyEntity) {
                        entityField.addItem(((ReadOnlyEntity) roe).getEditableObject());
                    }
                });
            } else {
                allEntities.forEach(entityField::addItem);
            }

            // Forwards every entity change to the consumers registered through
            // onEntityFieldValueChange().
            entityField.addValueChangeListener(
                    (Property.ValueChangeListener & Serializable) event ->
                            entityFieldChangeConsumers.forEach(c -> c.accept(event))
            );

            return entityField;
        }

        /**
         * Registrations last as long as this layout, across template changes. Adding the same
         * consumer object twice has no effect, because the consumers are kept in a set.
         */
        public void onEntityFieldValueChange(Consumer<Property.ValueChangeEvent> consumer) {
            entityFieldChangeConsumers.add(consumer);
        }

        public void onQueryFieldValueChange(Consumer<Property.ValueChangeEvent> consumer) {
            queryFieldChangeConsumers.add(consumer);
        }

        public void onServiceMethodFieldValueChange(Consumer<Property.ValueChangeEvent> consumer) {
            serviceMethodFieldChangeConsumers.add(consumer);
        }


        /**
         * Example: picking a screen whose reference is "com/app/order-edit.xml" sets the
         * descriptor-name field to "ext-order-edit". Nothing changes when no property has code
         * descriptorName or the screen has a blank reference.
         */
        private class ExtendScreenChangeListener implements Property.ValueChangeListener {

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Object selectedScreen = event.getProperty().getValue();
                if (selectedScreen != null && selectedScreen instanceof Screen) {
                    Field descriptorField = null;
                    for (Map.Entry<TemplateProperty, Field> entry : fields.entrySet()) {
                        if (CODE_DESCRIPTOR_NAME.equals(entry.getKey().getCode())) {
                            descriptorField = entry.getValue();
                            break;
                        }
                    }
                    if (descriptorField == null) {
                        return;
                    }
                    String screenRef = ((Screen) selectedScreen).getReference();
                    if (StringUtils.isBlank(screenRef)) {
                        return;
                    }
                    // Guava's getNameWithoutExtension drops both the directory part and the last
                    // extension.
                    String descriptorName = Files.getNameWithoutExtension(screenRef);
                    String newDescriptorName = "ext-" + descriptorName;

                    FormHelper.setPropertyValue(descriptorField, newDescriptorName);
                }
            }
        }
    }

    /**
     * Returns false and changes nothing when validation fails, so the template properties are
     * never half updated. The template argument is passed only to commitCommonFields(). The fields
     * write into their own TemplateProperty objects.
     */
    public boolean commit(CommonTemplate template) {
        if (!validate()) {
            return false;
        }

        for (Map.Entry<TemplateProperty, Field> entry : fields.entrySet()) {
            TemplateProperty property = entry.getKey();
            Field field = entry.getValue();
            Object value = field.getValue();

            TemplateProperty.PropertyType propertyType = property.getPropertyType();
            // INTEGER values go through toString() and Ints.tryParse, so "42" becomes 42, and text
            // that does not parse or a null value becomes null.
            if (propertyType == TemplateProperty.PropertyType.INTEGER) {
                property.setValue(value == null ? null : Ints.tryParse(value.toString()));
            } else {
                property.setValue(value);
            }

            // For TREE_TABLE the selected attribute name from the extra hierarchy field is also
            // stored on the table-type property.
            if (propertyType == TemplateProperty.PropertyType.TABLE_TYPE && value == TableType.TREE_TABLE) {
                Field hierarchicalField = dynamicPropertiesLayout.getAdditionalField(PROPERTY_HIERARCHICAL_FIELD);
                if (hierarchicalField != null)
                    property.setHierarchicalProperty((String) hierarchicalField.getValue());
            }
        }

        commitCommonFields(template);

        return true;
    }

    /**
     * Hook for subclasses to write their common fields into the template after the dynamic ones;
     * empty here.
     */
    protected void commitCommonFields(CommonTemplate template) {
    }

    /**
     * Hook for subclasses to check their common fields; it reports a problem by throwing
     * Validator.InvalidValueException.
     */
    protected void validateCommonFields() {
    }

    /**
     * Checks the common fields first, then every property field, then the extra fields. The first
     * exception stops the check, and only its message is shown to the user.
     */
    private boolean validate() {
        try {
            validateCommonFields();
            fields.values().forEach(Validatable::validate);
            dynamicPropertiesLayout.getAdditionalFields().forEach(Validatable::validate);
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(msg.get(Messages.Common.VALIDATION_ERROR), e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Takes effect on the next activate(), where initDynamicField() applies it.
     */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return this.entity;
    }

    /**
     * Applied on the next activate(), and only when an entity is also set and a view property is
     * related to the first entity property.
     */
    public void setView(View view) {
        this.entityView = view;
    }

    /**
     * Linear search of the current fields by property code. It returns null when the code is
     * absent, and only fields already added during activate() can be found.
     */
    @Nullable
    private Field findFieldByCode(String code) {
        for (Map.Entry<TemplateProperty, Field> entry : fields.entrySet()) {
            if (Objects.equals(entry.getKey().getCode(), code)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Enables the "editView" action only when a view is selected that has a non-blank name and is
     * not a system view. Without that button it does nothing.
     */
    public void updateViewActionButtons(LookupPickerField viewField) {
        Button editViewBtn = viewField.getActionButton("editView");
        if (editViewBtn == null)
            return;


        View view = (View) viewField.getValue();
        if (view == null) {
            editViewBtn.setEnabled(false);
            return;
        }
        String viewName = view.getName();

        boolean editActionEnabled = StringUtils.isNotBlank(viewName) && !view.isSystem();
        editViewBtn.setEnabled(editActionEnabled);
    }

    private class CreateViewAction extends AbstractCreateViewAction {

        private LookupPickerField viewField;
        private Field entityField;
        private String entityRelatedProperty;

        public CreateViewAction(LookupPickerField viewField, Field entityField, String entityRelatedProperty) {
            super(TemplatePropertiesLayout.this.app, "view");
            this.viewField = viewField;
            this.entityField = entityField;
            this.entityRelatedProperty = entityRelatedProperty;
        }


        @Override
        @Nullable
        protected Entity getEntity() {
            return (Entity) entityField.getValue();
        }

        @Override
        protected void setViewActionPerformed(View newView) {
            getRelatedViewFields(entityRelatedProperty).forEach(field -> {
                field.addItem(newView);
            });
            viewField.setValue(newView);
        }
    }

    /**
     * Supplies the edit action with the currently selected entity and view name; either can be
     * null when nothing is selected.
     */
    private class EditViewAction extends AbstractEditViewAction {

        private LookupPickerField viewField;
        private Field entityField;

        public EditViewAction(LookupPickerField viewField, Field entityField) {
            super(TemplatePropertiesLayout.this.app);
            this.viewField = viewField;
            this.entityField = entityField;
        }

        @Override
        @Nullable
        protected Entity getEntity() {
            return (Entity) entityField.getValue();
        }

        @Override
        protected String getViewName() {
            return viewField.getValue() == null ? null : ((View) viewField.getValue()).getName();
        }
    }
}
