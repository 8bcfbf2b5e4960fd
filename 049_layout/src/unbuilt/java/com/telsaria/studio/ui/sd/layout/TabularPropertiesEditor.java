/*
 * Builds the property sheet for whichever layout component is selected. It shows one editor field
 * per applicable ComponentProperty, loads each field with the component's current value, and
 * relays edits through attached listeners. The constructor builds two stacked grids and registers
 * with the PropertyChangeManager. The top grid holds the four grid-position fields, which are
 * created once and reused. The lower grid is rebuilt on every setComponent call.
 * propertyToFieldMap ties each property to its live field. The map is read by the reverse path
 * componentPropertyChange, by cross-field validators and by the grid-position refresh, so it must
 * be filled before any of those run.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.ScreenType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.autocomplete.JpqlSuggestionFactory;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.common.validator.FieldCaptionWidthFieldValidator;
import com.telsaria.studio.ui.common.validator.SuggestionFieldPopupWidthValidator;
import com.telsaria.studio.ui.common.validator.UnusedPropertiesVerticalValidator;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.components.GridLayoutColumnsField;
import com.telsaria.studio.ui.sd.layout.components.MarginsField;
import com.telsaria.studio.ui.sd.layout.components.ResourceField;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.components.htmltemplate.HtmlTemplateField;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GroupBoxLayout;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Link;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.LogoutButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.NewWindowButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.SizeProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataContainerProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RootClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnmodifiableXmlComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.XmlTagComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ResourceEditor;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.aceeditor.AceMode;

/**
 * Vertical panel whose first child is the grid-position layout and whose second is the general
 * property grid. This order comes from the constructor calling the two layout builders in
 * sequence.
 */
public class TabularPropertiesEditor extends VerticalLayout implements PropertyChangeManager.ComponentPropertyListener {

    /**
     * Error raised by the paired image validators in createField when both the image property and
     * the resource are filled.
     */
    private static final String IMAGE_VALIDATION_MESSAGE = "Setting both property and resource is not allowed";
    private static final String STYLENAME = "property-editor";
    /**
     * The same column also gives captions to items added later for values that are missing from
     * the option list.
     */
    public static final String OPTIONS_PROP_ID = "Name"; //for ComboBox container

    /**
     * Currently edited component. It is null while the constructor builds the grid-position
     * fields, so every component-dependent step in createField is skipped for them.
     */
    Component component;
    Project project;
    StudioProject studioProject;
    EditorTools tools;
    InheritanceManager inheritanceManager;
    PropertyChangeManager changeManager;

    /**
     * Lookup from property to its current field. Entries for the four grid-position properties
     * survive clearMap, because those fields are built once in the constructor and
     * initGridRowPropLayout fetches them from here on every refresh.
     */
    protected Map<ComponentProperty, Field> propertyToFieldMap = new HashMap<>();
    /**
     * Keeps the FieldListener attached to each field, keyed the same way and trimmed by the same
     * clearMap rule as propertyToFieldMap.
     */
    private Map<ComponentProperty, FieldListener> propertyToFieldListenerMap = new HashMap<>();

    Logger log = LoggerFactory.getLogger(this.getClass());

    private GridLayout gridRowPropLayout;
    private GridLayout fieldsLayout;

    /**
     * Row, column, rowspan and colspan are edited in the separate two-row grid above the main
     * list. createPropertiesContainer therefore skips them so they are not shown twice.
     */
    final List<ComponentProperty> gridRowProps = Arrays.asList(
            GuiComponentProperties.GRID_ROW,
            GuiComponentProperties.GRID_COLUMN,
            GuiComponentProperties.GRID_ROWSPAN,
            GuiComponentProperties.GRID_COLSPAN);

    /**
     * Component id captured just before the id field's change listener is attached. It gives that
     * listener the old value to compare against a new one.
     */
    Object prevIdValue;

    final JpqlSuggestionFactory jpqlSuggestionFactory;


    /**
     * The constructor must run both layout builders before listener registration. Building the
     * grid-position fields fills propertyToFieldMap, which the first setComponent call relies on.
     */
    public TabularPropertiesEditor(Project project, EditorTools tools, InheritanceManager inheritanceManager, PropertyChangeManager changeManager) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        jpqlSuggestionFactory = JpqlSuggestionFactory.getInstance(project);

        addStyleName(STYLENAME);

        setSpacing(true);
        setWidth(100, Unit.PERCENTAGE);
        setHeightUndefined();
        this.tools = tools;
        this.inheritanceManager = inheritanceManager;

        // Runs while component is still null, so the four position fields are created without
        // values, read-only state or inheritance styling. initGridRowPropLayout fills these in
        // later.
        createGridRowPropLayot();
        createPropsLayout();

        this.changeManager = changeManager;
        this.changeManager.addListener(this);
    }

    private static String getPropertyName(ComponentProperty property) {
        return property.getPropertyCaption();
    }

    /**
     * Returns false for properties that the project's platform version does not support, so they
     * are left out of the sheet. Scroll-content, layout min/max/size, tree hierarchy, loader
     * chooser and several datatype properties need 7.0 or later. The meta-class property on tables
     * needs 7.1 or later. The property attribute on a token list also needs a new-type screen.
     * Every other property passes.
     */
    private boolean checkVersion(ComponentProperty property) {
        if (property == GuiComponentProperties.SCROLL_CONTENT_MIN_WIDTH ||
                property == GuiComponentProperties.SCROLL_CONTENT_MIN_HEIGHT ||
                property == GuiComponentProperties.SCROLL_CONTENT_MAX_WIDTH ||
                property == GuiComponentProperties.SCROLL_CONTENT_MAX_HEIGHT ||
                property == GuiComponentProperties.SCROLL_CONTENT_WIDTH ||
                property == GuiComponentProperties.SCROLL_CONTENT_HEIGHT ||
                property == GuiComponentProperties.LAYOUT_MIN_WIDTH ||
                property == GuiComponentProperties.LAYOUT_MAX_WIDTH ||
                property == GuiComponentProperties.LAYOUT_MIN_HEIGHT ||
                property == GuiComponentProperties.LAYOUT_MAX_HEIGHT ||
                property == GuiComponentProperties.TREE_HIERARCHY_PROPERTY ||
                property == GuiComponentProperties.DATA_LOADER_CHOOSER ||
                property == GuiComponentProperties.MASKED_FIELD_DATATYPE ||
                property == GuiComponentProperties.DATE_FIELD_DATATYPE ||
                property == GuiComponentProperties.TIME_FIELD_DATATYPE ||
                property == GuiComponentProperties.LAYOUT_HEIGHT ||
                property == GuiComponentProperties.LAYOUT_WIDTH) {
            return PlatformVersion.platform_7_0_plus(project);
        }

        if (component instanceof AbstractTable && property == GuiComponentProperties.META_CLASS_PROPERTY) {
            return PlatformVersion.platform_7_1_plus(project);
        }

        if (property == GuiComponentProperties.PROPERTY && component instanceof TokenList) {
            return tools.getScreen().getType().isNew() && PlatformVersion.platform_7_0_plus(project);
        }

        return true;
    }

    /**
     * True unless the component is one of the listed button and link types.
     */
    private boolean isNewIconComponent() {
        return !(component instanceof PopupButton) &&
                !(component instanceof TableButton) &&
                !(component instanceof LogoutButton) &&
                !(component instanceof Button) &&
                !(component instanceof NewWindowButton) &&
                !(component instanceof Link);
    }

    /**
     * Rebuilds the main grid for the current component. The Form "Add Field" button goes in first
     * so it lands on the top row. Next the grid-position block is shown or hidden and refreshed.
     * Then each remaining property is added in sorted order if it applies to the component, the
     * platform version allows it, and it is neither deprecated nor hidden from this tab.
     */
    private void createPropertiesContainer() {
        initAddFieldBtnInForm();

        Set<ComponentProperty> specialProps = new HashSet<>(gridRowProps);
        gridRowPropLayout.setVisible(GuiComponentProperties.GRID_ROW.isValid(component));
        initGridRowPropLayout();

        List<ComponentProperty> propertyList = new ArrayList<>(ComponentProperties.getProperties());
        // Orders properties by position index. Ties fall back to comparing captions with
        // StudioUtils.compare. For example, two properties with index 10 appear in caption order,
        // and a property with index 5 appears before both.
        propertyList.sort((p1, p2) -> {
            int comparePosition = Integer.compare(p1.getPositionIndex(), p2.getPositionIndex());
            if (comparePosition != 0) {
                return comparePosition;
            }

            return StudioUtils.compare(getPropertyName(p1), getPropertyName(p2), false);
        });

        for (ComponentProperty property : propertyList) {
            if (!specialProps.contains(property) && property.isValid(component) && checkVersion(property)
                    && !isDeprecatedProperty(property) && !doNotShowOnPropertiesTab(property)
            ) {
                Field field = addPropertyToGrid(property, fieldsLayout);
                propertyToFieldMap.put(property, field);
            }
        }
    }

    /**
     * Only components that are both containers and a Form or FormColumn get the button. It spans
     * both columns of the row at the cursor.
     */
    private void initAddFieldBtnInForm() {
        if (component instanceof ComponentContainer
                && (component instanceof Form || component instanceof FormColumn)) {
            com.vaadin.ui.Button btn = new StudioButton("Add Field");
            btn.setImmediate(true);
            btn.setSizeFull();
            int row = fieldsLayout.getCursorY();
            // Placing a component at explicit coordinates needs the row to exist already. Example:
            // with one row and cursor row 1, the grid grows to two rows before the button goes
            // into row 1.
            if (row >= fieldsLayout.getRows()) {
                fieldsLayout.setRows(row + 1);
            }
            fieldsLayout.addComponent(btn, 0, row, 1, row);

            // Each click opens a new dialog that adds a field to the current component. The lambda
            // is cast to Serializable so the listener can be serialized with the Vaadin component
            // tree.
            btn.addClickListener((ClickListener & Serializable) clickEvent -> {
                AddFieldToFormDialog dialog = new AddFieldToFormDialog(project, tools);
                dialog.showDialog((ComponentContainer) component);
            });
        }
    }

    /**
     * Returns null when the property has no field for the current component, for example because
     * it was filtered out or hidden.
     */
    @Nullable
    public Field getField(ComponentProperty property) {
        return propertyToFieldMap.get(property);
    }

    /**
     * Refreshes the reused position fields for the new component, but only when the block is
     * visible. Read-only is cleared first because a read-only Vaadin field rejects a new value.
     * The component's edit permission is then applied again, and the inheritance styles are reset.
     */
    private void initGridRowPropLayout() {
        if (gridRowPropLayout.isVisible()) {

            for (ComponentProperty gridRowProp : gridRowProps) {
                Field field = propertyToFieldMap.get(gridRowProp);
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, gridRowProp.getValue(component));

                // The field is locked when the component cannot be edited.
                if (component != null) {
                    boolean viewOnly = !UiHelper.canEditComponent(component);
                    field.setReadOnly(viewOnly);
                }
                updateFieldInheritanceStyle(field, gridRowProp);
            }
        }
    }

    /**
     * Two columns: captions in column 0, and editors in column 1, which takes all spare width
     * through its expand ratio. The grid starts with one row and grows as rows are appended.
     */
    private void createPropsLayout() {
        fieldsLayout = new GridLayout(2, 1);
        fieldsLayout.setHideEmptyRowsAndColumns(true);
        fieldsLayout.setWidth(100, Unit.PERCENTAGE);
        fieldsLayout.setStyleName("properties-tab");
        fieldsLayout.setMargin(true);
        fieldsLayout.setSpacing(true);
        fieldsLayout.setColumnExpandRatio(1, 1);
        addComponent(fieldsLayout);
    }

    /**
     * Four columns hold two label/field pairs per row across two rows. Columns 1 and 3 hold the
     * fields and share the spare width. Each field's caption is moved into a separate Label so the
     * label can be aligned beside the field.
     */
    private void createGridRowPropLayot() {
        gridRowPropLayout = new GridLayout(4, 2);
        gridRowPropLayout.setHideEmptyRowsAndColumns(true);
        gridRowPropLayout.setWidth(100, Unit.PERCENTAGE);
        gridRowPropLayout.setMargin(true);
        gridRowPropLayout.setSpacing(true);
        gridRowPropLayout.setColumnExpandRatio(1, 1);
        gridRowPropLayout.setColumnExpandRatio(3, 1);

        addComponent(gridRowPropLayout);

        for (ComponentProperty prop : gridRowProps) {
            Field field = createField(prop);
            field.setWidth(100, Unit.PERCENTAGE);
            Label label = new Label(field.getCaption());
            label.setWidthUndefined();
            gridRowPropLayout.addComponent(label);
            gridRowPropLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
            field.setCaption(null);
            gridRowPropLayout.addComponent(field);
        }
    }

    /**
     * Appends one property row at the grid cursor and ends it with newLine. Every call therefore
     * starts at column 0. Usually the caption goes in a 30px-high label cell in column 0 and the
     * field goes in column 1. The query editor is the exception: it has no label cell and takes
     * both columns.
     */
    private Field addPropertyToGrid(ComponentProperty property, GridLayout layout) {
        Field field = createField(property);

        if (property != NoGuiComponentProperties.DS_QUERY) {
            Label label = new Label(field.getCaption());
            label.setWidthUndefined();
            HorizontalLayout propLayout = new HorizontalLayout();
            propLayout.setHeight("30px");
            propLayout.addComponent(label);

            propLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

            layout.addComponent(propLayout);
            layout.setComponentAlignment(propLayout, Alignment.MIDDLE_LEFT);
        }
        field.setCaption(null);
        field.setWidth(100, Unit.PERCENTAGE);

        // The post-increment places the editor from the old cursor column to the next one.
        // Example: with the cursor at (0, 4), the call becomes addComponent(field, 0, 4, 1, 4), so
        // the editor spans the full row. Row 4 is created first if the grid has only four rows.
        if (property == NoGuiComponentProperties.DS_QUERY) {
            int cursorX = layout.getCursorX();
            int cursorY = layout.getCursorY();
            if (layout.getCursorY() >= layout.getRows()) {
                layout.setRows(layout.getCursorY() + 1);
            }
            layout.addComponent(field, cursorX++, cursorY, cursorX, cursorY);
        } else {
            layout.addComponent(field);
            layout.setComponentAlignment(field, Alignment.MIDDLE_RIGHT);
        }
        layout.newLine();

        return field;
    }

    /**
     * The formatter property is hidden on text fields; other component types still show it.
     */
    private boolean isDeprecatedProperty(ComponentProperty property) {
        return (component instanceof TextField) && (GuiComponentProperties.FORMATTER == property);
    }

    /**
     * Switching components drops every cached field except the four reused grid-position fields,
     * then rebuilds the sheet. The maps must be trimmed before refresh, because createField puts
     * new entries into them.
     */
    public void setComponent(Component component) {
        this.component = component;
        clearMap(propertyToFieldListenerMap);
        clearMap(propertyToFieldMap);

        refresh();
    }

    /**
     * Removes every key that is not a grid-position property. Keys are collected first and removed
     * afterwards, so the map is not changed while its key set is being iterated.
     */
    public void clearMap(Map<ComponentProperty, ?> map) {
        List<ComponentProperty> propertiesToRemove = new ArrayList<>();
        for (ComponentProperty property : map.keySet()) {
            if (!gridRowProps.contains(property)) {
                propertiesToRemove.add(property);
            }
        }

        for (ComponentProperty property : propertiesToRemove) {
            map.remove(property);
        }
    }

    /**
     * Decides which properties stay off this tab based on the screen and the component.
     * Datasource-style, lookup-component and root-window-class properties are hidden on new
     * screens and fragments. Data-container properties are hidden on old screens. The root-window
     * class is hidden on fragment roots. The "provided" container and loader flags are shown only
     * when the controller inherits the ScreenFragment class. A fixed set of XML, unknown and
     * datasource condition or filter properties is always hidden.
     */
    private boolean doNotShowOnPropertiesTab(ComponentProperty property) {
        Screen screen = tools.getScreen();
        ScreenType screenType = screen.getType();
        if ((      (property instanceof DatasourceComponentProperty)
                || (property == NoGuiComponentProperties.LOOKUP_COMPONENT)
                || (property == NoGuiComponentProperties.ROOT_WINDOW_CLASS))
                && ((screenType == ScreenType.NEW_SCREEN) || (screenType == ScreenType.FRAGMENT))
        ) {
            return true;
        }

        if ((property instanceof DataContainerProperty) && screenType == ScreenType.OLD_SCREEN) {
            return true;
        }

        if ((component instanceof FragmentRoot) && (property == GuiComponentProperties.ROOT_WINDOW_CLASS)) {
            return true;
        }

        if (property == NoGuiComponentProperties.DATA_CONTAINER_PROVIDED || property == NoGuiComponentProperties.DATA_LOADER_PROVIDED) {
            PsiClass controller = screen.getController();
            // A screen without a controller class also hides both flags.
            return controller == null || !MetadataUtil.isDeepInheritor(controller, "com.telsaria.cuba.gui.screen.ScreenFragment", true);
        }

        return ((property == NoGuiComponentProperties.DATA_HAS_LOADER)
                || (property == NoGuiComponentProperties.ROOT_WINDOW_EXTENDS_PROPERTY)
                || ((property instanceof UnmodifiableXmlComponentProperty) || (property instanceof XmlTagComponentProperty))
                || (property == ComponentProperties.UNKNOWN)
                || (property == GuiComponentProperties.DS_CONDITION)
                || (property == GuiComponentProperties.DS_FILTER));
    }

    /**
     * Clears the whole main grid, Add Field button included, before rebuilding it. The separate
     * grid-position layout is not touched.
     */
    private void refresh() {
        fieldsLayout.removeAllComponents();
        createPropertiesContainer();
    }

    /**
     * Picks an editor for the property, loads the component's value into it, locks it when the
     * component cannot be edited, and registers it with its listeners. The branch order decides
     * the result. Special properties are tested first. Next, any property with options becomes a
     * ComboBox. Style name and loader id are reached only when no options exist. After that the
     * property's basic type decides.
     */
    private Field createField(ComponentProperty property) {
        Map<Object, String> values = null;
        OptionsType optionsType = property.getOptionsType();
        // Options are fetched only when the property declares an options type other than NONE.
        // values stays null otherwise, which sends the property past the option-based branches
        // below.
        if (optionsType != OptionsType.NONE) {
            values = property.getOptions(component, tools.getScreen());
        }

        Object field;
        String propName = getPropertyName(property);

        if ((property == GuiComponentProperties.WIDTH)
                || (property == GuiComponentProperties.HEIGHT)
                || (property == GuiComponentProperties.POPUP_BUTTON_MENU_WIDTH)) {
            field = new SizeTextField(null);
            ((Field) field).setCaption(propName);
            ((SizeTextField) field).setImmediate(true);
        } else if (property instanceof RootClassComponentProperty) {
            field = createControllerField(propName);
        } else if (property == GuiComponentProperties.HTML_BOX_TEMPLATE) {
            field = new HtmlTemplateField(MainUi.getCurrentMainUi(), project, component);
        } else if (property instanceof SplitPositionComponentProperty) {
            field = new TextField();
            ((TextField) field).setNullRepresentation("");
            ((Field) field).setCaption(propName);
            ((TextField) field).setImmediate(true);
        } else if (property instanceof MarginComponentProperty) {
            field = new MarginsField();
            ((Field) field).setCaption(propName);

            // The outer-margin field is disabled while the group box is shown as a panel. This
            // branch casts the component, so it assumes this property is only valid for
            // GroupBoxLayout.
            if (property == GuiComponentProperties.GROUPBOX_OUTER_MARGIN) {
                ((Field) field).setEnabled(!((GroupBoxLayout) component).isShowAsPanel());
            }
        } else if (property == GuiComponentProperties.GRID_COLUMNS) {
            field = new GridLayoutColumnsField();
            ((Field) field).setCaption(propName);
        } else if (property == GuiComponentProperties.IFRAME_SCREEN) {
            field = createIFrameScreenField(values);
            ((Field) field).setCaption(propName);
        } else if ((values != null) && (property == GuiComponentProperties.DS_VIEW_NAME)) {
            field = new DatasourceViewField(values, component, project, tools.getApp());
            ((Field) field).setCaption(propName);
        } else if (property instanceof SizeProperty) {
            field = new SizeTextField(null);
            ((Field) field).setCaption(propName);
            ((SizeTextField) field).setImmediate(true);
        } else if (values != null) {
            // STRICT options allow picking from the list only. Any other options type also accepts
            // typed values, which go through NewItemHandler. Example: options {1: "One"} add an
            // item with id "1" and caption "One", because keys become item ids through toString
            // and values become captions.
            ComboBox comboBox;
            if (optionsType == OptionsType.STRICT) {
                comboBox = new ComboBox(propName);
                comboBox.setNewItemsAllowed(false);
            } else {
                comboBox = new ComboBox(propName);
                comboBox.setNewItemsAllowed(true);
                comboBox.setNewItemHandler(new NewItemHandler(this, comboBox));
            }
            comboBox.setNullSelectionAllowed(false);
            comboBox.setImmediate(true);
            comboBox.addContainerProperty(OPTIONS_PROP_ID, String.class, "");

            for (Map.Entry<Object, String> o : values.entrySet()) {
                Item item = comboBox.addItem(o.getKey().toString());
                item.getItemProperty(OPTIONS_PROP_ID).setValue(o.getValue());
            }

            comboBox.setItemCaptionPropertyId(OPTIONS_PROP_ID);
            comboBox.setFilteringMode(FilteringMode.CONTAINS);

            field = comboBox;
        } else if (property == GuiComponentProperties.STYLE_NAME) {
            field = createStyleNameField(propName);
        } else if (property == GuiComponentProperties.DATA_LOADER_ID) {
            field = new LoaderIdField(propName, component, tools.getComponentHierarchy(), project);
        } else if (property.getType() == Type.STRING) {
            if (property instanceof Localizable) {
                if (property == GuiComponentProperties.ICON
                        || property == GuiComponentProperties.TOKEN_LIST_ADD_BUTTON_ICON
                        || property == GuiComponentProperties.TOKEN_LIST_CLEAR_BUTTON_ICON
                        || property == GuiComponentProperties.FILE_UPLOAD_BUTTON_ICON
                        || property == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_ICON) {
                    field = createIconField(propName);
                } else {
                    field = createLocalizableTextField(propName);
                }
            } else if (property == NoGuiComponentProperties.DS_QUERY) {
                CodeEditor codeEditor = new CodeEditor();
                codeEditor.setCaption("Query");
                codeEditor.setShowGutter(false);
                codeEditor.setHandleTabKey(false);
                codeEditor.setMode(AceMode.sql);
                codeEditor.setWidth(100, Unit.PERCENTAGE);
                codeEditor.setHeight(100, Unit.PIXELS);
                codeEditor.addStyleName("editor-with-focus");
                DebugIdHelper.setDebugId(codeEditor, "DS_PANEL_QUERY_FIELD");

                StudioSuggestionExtension studioSuggestionExtension = new StudioSuggestionExtension(new DsQuerySuggester(this));
                studioSuggestionExtension.extend(codeEditor);

                codeEditor.setImmediate(true);
                field = codeEditor;
            } else {
                field = new TextField(propName);
                ((TextField) field).setNullRepresentation("");
                ((TextField) field).setImmediate(true);
            }
        } else if (property.getType() == Type.BOOLEAN) {
            field = new CheckBox(propName);
            ((CheckBox) field).setImmediate(true);
        } else if (property.getType() == Type.LAYOUT) {
            if (property instanceof Localizable) {
                field = createLocalizableTextField(propName);
            } else {
                field = new TextField(propName);
                ((TextField) field).setImmediate(true);
            }
        } else if (property.getType() == Type.RESOURCE) {
            field = new TextField(propName);
            ((TextField) field).setDescription("Resource URL<br/>ComponentProperty http:// and theme:// supported");
            ((TextField) field).setImmediate(true);
        } else if (property.getType() == Type.DATE) {
            PopupDateField dateField = new PopupDateField(propName);
            dateField.setDateFormat("yyyy-MM-dd");

            // Each call replaces the previous resolution, so the picker ends at day resolution to
            // match the yyyy-MM-dd format.
            dateField.setResolution(Resolution.YEAR);
            dateField.setResolution(Resolution.MONTH);
            dateField.setResolution(Resolution.DAY);

            dateField.setLocale(Locale.UK);

            field = dateField;
        } else if (property instanceof ObjectComponentProperty) {
            ObjectComponentProperty objectComponentProperty = (ObjectComponentProperty) property;
            ObjectPropertyHandler handler = objectComponentProperty.createHandler(component, tools.getScreen(), tools.getCodeNavigator());
            field = new ObjectPropertyField(propName, handler);
        } else if (property instanceof MethodInvokeComponentProperty) {
            field = new MethodInvokeField(propName, component, tools.getCodeNavigator());
        } else if (property instanceof ResourceViewResourceComponentProperty) {
            field = new ResourceField(propName, new ResourceEditor(project));
        } else if (property == ComponentProperties.ID) {
            field = new ComponentIdFiled(propName, component, tools.getComponentHierarchy());
        } else {
            field = new TextField(propName);
            ((TextField) field).setImmediate(true);
            ((TextField) field).setNullRepresentation("");
        }

        // The id field takes its value from tools.getComponentId rather than property.getValue. It
        // is locked when the component carries the inherited or modified style. The common
        // read-only step below then skips it, because it is already read-only.
        if (property == ComponentProperties.ID) {
            ((Field) field).addValidator(new IdValidator(this));
            ((Field) field).setValue(tools.getComponentId(component));

            ((Field) field).setReadOnly(ComponentHelper.containsStyleName(component, "inherited", "modified"));

            prevIdValue = tools.getComponentId(component);
            ((Field) field).addValueChangeListener(new IdValueChangeListener(this, ((Field) field)));
        } else {
            // Adds per-property validators and hints. These are attached before the value is
            // loaded, so a loaded value is checked against them.
            if (property == GuiComponentProperties.FIELD_GROUP_FIELD_CAPTION_WIDTH) {
                ((Field) field).addValidator(new FieldCaptionWidthFieldValidator());
            } else if (property == GuiComponentProperties.PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL) {
                ((Field) field).addValidator(new UnusedPropertiesVerticalValidator());
            } else if (property == GuiComponentProperties.RESOURCE_VIEW_RESOURCE && component instanceof Image) {
                ((Field) field).addValidator((Validator & Serializable) value -> {
                    Field imageProperty = propertyToFieldMap.get(GuiComponentProperties.IMAGE_PROPERTY);
                    if (imageProperty != null && value != null && !value.equals("")
                            && StringUtils.isNotEmpty((String) imageProperty.getValue())) {
                        throw new InvalidValueException(IMAGE_VALIDATION_MESSAGE);
                    }
                });
            } else if (property == GuiComponentProperties.IMAGE_PROPERTY) {
                ((Field) field).addValidator((Validator & Serializable) value -> {
                    Field resourceViewResourceProperty = propertyToFieldMap.get(GuiComponentProperties.RESOURCE_VIEW_RESOURCE);
                    if (StringUtils.isNotEmpty((String) value) && resourceViewResourceProperty != null && resourceViewResourceProperty.getValue() != null) {
                        throw new InvalidValueException(IMAGE_VALIDATION_MESSAGE);
                    }
                });
            } else if (property == GuiComponentProperties.LINK_REL) {
                ((TextField) field).setInputPrompt("noopener noreferrer");
            } else if (property == GuiComponentProperties.SUGGESTION_FIELD_POPUP_WIDTH) {
                ((Field) field).addValidator(new SuggestionFieldPopupWidthValidator());
            }
            // Loads the current value only for a real component, which rules out the grid-position
            // fields built in the constructor. Any exception is printed and the field is kept
            // empty rather than aborting the whole sheet.
            try {
                if (component != null) {
                    Object value = property.getValue(component);
                    if (field instanceof AbstractSelect) {
                        AbstractSelect select = (AbstractSelect) field;
                        // For selects, an empty string counts as no value. A value missing from
                        // the options is added as an item so it can still be shown as selected.
                        // Only for NON_STRICT is its caption set to the value itself. Example: a
                        // stored "custom" that is not among the options becomes a new item with
                        // caption "custom".
                        value = value == null ? null : Strings.emptyToNull(value.toString());
                        if (value != null) {
                            if (!select.containsId(value)) {
                                Item item = select.addItem(value);
                                if (optionsType == OptionsType.NON_STRICT) {
                                    item.getItemProperty(OPTIONS_PROP_ID).setValue(value);
                                }
                            }
                        }

                        select.select(value);
                    } else {
                        FormHelper.setPropertyValue((Property) field, value);
                    }
                }
            } catch (Exception e) {
                System.out.println("Could not get value for " + property);
                e.printStackTrace();
            }
        }

        // Tightens read-only only for fields that are still editable and only when a component is
        // set. Width and height are also locked when the component holds the matching presentation
        // user data, even if the component is otherwise editable.
        if (!((Field) field).isReadOnly() && component != null) {
            boolean viewOnly = !UiHelper.canEditComponent(component);
            ((Field) field).setReadOnly(viewOnly);

            if (property == GuiComponentProperties.WIDTH || property == GuiComponentProperties.HEIGHT) {
                ((Field) field).setReadOnly(viewOnly ||
                        ((property == GuiComponentProperties.WIDTH) && FormHelper.getUserData((AbstractComponent) component, "widthPresentationValue") != null) ||
                                ((property == GuiComponentProperties.HEIGHT) && FormHelper.getUserData((AbstractComponent) component, "heightPresentationValue") != null));
            }
        }

        updateFieldInheritanceStyle(((Field) field), property);

        // Registration happens for every property, including the four grid-position ones built in
        // the constructor; that is how initGridRowPropLayout finds them later.
        propertyToFieldMap.put(property, ((Field) field));

        // Both change listeners are attached only after the initial value has been loaded, so
        // loading a value does not trigger them. Only later edits, and values pushed in by
        // componentPropertyChange, pass through them.
        FieldListener listener = new FieldListener(this, property, ((Field) field));
        propertyToFieldListenerMap.put(property, listener);
        ((Field) field).addValueChangeListener(listener);
        ((Field) field).addValueChangeListener(new PropertyValueChangeListener(this, property));

        // These run while the field still has its caption, so the required message contains the
        // property caption. Example: "Field Caption is required". addPropertyToGrid clears the
        // caption later.
        checkEnabled(property, (Field) field);
        checkRequired(property, (Field) field);

        return (Field) field;
    }

    /**
     * A field is marked required only when the component declares the property among its required
     * properties.
     */
    private void checkRequired(ComponentProperty property, Field field) {
        if (component instanceof HasRequiredProperties
                && ((HasRequiredProperties) component).getRequiredProperties().contains(property)) {
            field.setRequired(true);
            field.setRequiredError("Field " + field.getCaption() + " is required");
        }
    }

    /**
     * For method-invoke properties edited in a NavigateTextField, the navigation button is enabled
     * only when the screen's controller is editable.
     */
    private void checkEnabled(ComponentProperty property, Field field) {
        if (property instanceof MethodInvokeComponentProperty && field instanceof NavigateTextField) {
            NavigateTextField navigateTextField = (NavigateTextField) field;
            navigateTextField.getButton().setEnabled(tools.getScreen().isControllerEditable());
        }
    }

    /**
     * Both styles are removed first because the grid-position fields are reused across components
     * and could otherwise keep a stale style. The state is looked up under property.getProperty().
     * PARENT gives "inherited", MODIFIED gives "modified", and any other state or a missing entry
     * leaves the field unstyled. Non-inheritable components are left untouched.
     */
    final void updateFieldInheritanceStyle(Field field, ComponentProperty property) {
        if (component instanceof Inheritable) {
            field.removeStyleName("inherited");
            field.removeStyleName("modified");

            Map<String, InheritanceState> inheritanceMap
                    = ((Inheritable) component).getInheritanceMap();
            InheritanceState inheritanceState = inheritanceMap.get(property.getProperty());
            if (inheritanceState != null) {
                switch (inheritanceState) {
                    case PARENT: {
                        field.addStyleName("inherited");
                        break;
                    }
                    case MODIFIED: {
                        field.addStyleName("modified");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Picker field for root-class properties. Its single edit action is built by
     * EditControllerAction against this editor.
     */
    private Field createControllerField(String caption) {
        PickerField field = new PickerField();
        field.setCaption(caption);

        AbstractPickerField.Action editControllerAction = new EditControllerAction(this, "editController");
        editControllerAction.setIcon(FontAwesome.EDIT);
        field.addAction(editControllerAction);
        return field;
    }

    /**
     * Picker whose plus action, AddStyleAction, receives the field it writes into.
     */
    private Field createStyleNameField(String caption) {
        PickerField field = new PickerField();
        field.setCaption(caption);

        AbstractPickerField.Action addStyleNameAction = new AddStyleAction(this, "addStyle", field);
        addStyleNameAction.setIcon(FontAwesome.PLUS);
        field.addAction(addStyleNameAction);
        return field;
    }

    /**
     * Localizable field with an extra ellipsis action that opens icon selection for the screen's
     * module. It is used for the icon properties of components, token lists and file uploads.
     */
    private Field createIconField(String caption) {
        LocalizableTextField field = createLocalizableTextField(caption);

        Map extraActions = new HashMap<>();
        extraActions.put(FontAwesome.ELLIPSIS_H,
                new IconSelectAction(MainUi.getCurrentMainUi(), tools.getScreen().getModule(), field, project));
        field.addExtraAction(extraActions);
        return field;
    }

    /**
     * Every localizable field gets a LocalizableFieldAction bound to this editor.
     */
    private LocalizableTextField createLocalizableTextField(String caption) {
        LocalizableTextField textField = new LocalizableTextField(caption);
        textField.addAction(new LocalizableFieldAction(this, textField));
        return textField;
    }

    /**
     * Items are the option captions, not their keys, so the picker's value is a caption string. A
     * null selection is not allowed, and the arrow action opens the chosen screen.
     */
    private Field createIFrameScreenField(Map<Object, String> values) {
        LookupPickerField field = new LookupPickerField();
        values.values().forEach(field::addItem);

        field.setFilteringMode(FilteringMode.CONTAINS);
        field.setNullSelectionAllowed(false);

        LookupPickerField.Action goToScreenAction = new GoToScreenAction(this, "goToScreen", field);
        goToScreenAction.setIcon(FontAwesome.ARROW_RIGHT);
        goToScreenAction.setDescription("Open screen");
        field.addAction(goToScreenAction);
        return field;
    }

    /**
     * Callback from the PropertyChangeManager that copies a model value back into the matching
     * field. It only logs a warning when the property has no field, for example because it is
     * hidden or belongs to another component's sheet.
     */
    @Override
    public void componentPropertyChange(Component component, ComponentProperty property, Object value) {
        Field field = propertyToFieldMap.get(property);
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        } else {
            log.warn("Field not found for " + property);
        }
    }

    /**
     * Visits every component under the root window's layout with a ChildrenVisitor that carries
     * the old and new id. It needs a component that sits under a root window.
     */
    final void updateIdDependencies(Object oldId, Object newId) {
        ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(component).getLayout(), new ChildrenVisitor(this, oldId, newId));
    }

    /**
     * Rebinds one component when one of its bindings equals target. A matching datasource updates
     * DATASOURCE, or TABLE_DATASOURCE or TREE_DATASOURCE for tables and trees. A matching data
     * container updates DATA_CONTAINER. The options checks run independently, so one component can
     * receive two updates. Each write goes through changeManager and happens only if the chosen
     * property is valid for the component.
     */
    final void processDataDatasource(Component component, Object target, Object value) {
        if (component instanceof DataAware) {
            ComponentProperty property = null;
            DataAware existedDataAware = (DataAware) component;
            if (existedDataAware.getDatasource() != null && existedDataAware.getDatasource().equals(target)) {
                property = GuiComponentProperties.DATASOURCE;
                if (component instanceof Table) {
                    property = GuiComponentProperties.TABLE_DATASOURCE;
                } else if (component instanceof Tree) {
                    property = GuiComponentProperties.TREE_DATASOURCE;
                }
            } else if (existedDataAware.getDataContainer() != null && existedDataAware.getDataContainer().equals(target)) {
                property = GuiComponentProperties.DATA_CONTAINER;
            }

            if (property != null && property.isValid(component)) {
                changeManager.setComponentProperty(component, property, value);
            }
        }
        if (component instanceof HasOptionsDatasource) {
            ComponentProperty property = null;
            HasOptionsDatasource existedDataAware = (HasOptionsDatasource) component;
            if (existedDataAware.getOptionsDatasource() != null && existedDataAware.getOptionsDatasource().equals(target)) {
                property = GuiComponentProperties.OPTIONS_DATASOURCE_PROPERTY;
                if (component instanceof TokenList) {
                    property = GuiComponentProperties.TOKEN_LIST_OPTIONS_DATASOURCE;
                }
            } else if (existedDataAware.getOptionsContainer() != null && existedDataAware.getOptionsContainer().equals(target)) {
                property = GuiComponentProperties.OPTIONS_DATA_CONTAINER_PROPERTY;
            }

            if (property != null && property.isValid(component)) {
                changeManager.setComponentProperty(component, property, value);
            }
        }
    }

    /**
     * Collects the non-blank ids of every attribute-bound or table component under the current
     * root window and returns them sorted alphabetically. Example: tables "t2" and "t1" plus an
     * unnamed field give [t1, t2].
     */
    final List<String> getComponentSuggestions() {
        List<String> suggestions = new ArrayList<>();
        ModelHelper.acceptChildrenRecursively(RootWindow.getInstance(component).getLayout(), jtComponent -> {
            if (!(jtComponent instanceof Identifiable)) return;
            String id = ((Identifiable) jtComponent).getComponentId();
            if (StringUtils.isNotBlank(id) && (jtComponent instanceof AttributeDataAware || jtComponent instanceof AbstractTable)) {
                suggestions.add(id);
            }
        });
        Collections.sort(suggestions);

        return suggestions;
    }

    /**
     * Returns the ids of all data datasources in the root window, in encounter order, without
     * blanks, duplicates or the current datasource's own id. Example: datasources "a", "b" and ""
     * with "b" selected give {a}.
     */
    final Set<String> getExistDsNames() {
        RootWindow rootWindow = RootWindow.getInstance(component);
        String currentId = null;
        if (component instanceof AbstractDataDatasource) {
            currentId = ((AbstractDataDatasource) component).getComponentId();
        }

        Set<String> idSet = new LinkedHashSet<>();
        for (AbstractDataDatasource ds : rootWindow.getAllDataDatasources()) {
            String id = ds.getComponentId();
            if (StringUtils.isNotBlank(id) && !id.equals(currentId)) {
                idSet.add(id);
            }
        }

        return idSet;
    }
}
