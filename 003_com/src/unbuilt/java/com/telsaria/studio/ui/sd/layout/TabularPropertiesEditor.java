/*
 * Builds the property sheet for the component selected in the screen designer. The sheet has two
 * grids. The top grid holds row, column, rowspan and colspan editors, which are built once in the
 * constructor and reused. The lower grid is two columns wide and gets one label and one editor for
 * each property that suits the component, passes the project version gate and is not hidden. It is
 * rebuilt on every setComponent call. An edit flows through FieldListener into the
 * PropertyChangeManager, which then refreshes inheritance styles, the component hierarchy and the
 * layout editor. Changes reported by the manager come back through componentPropertyChange into
 * propertyToFieldMap, the field registry that validators and listeners share.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.events.OpenScreenEvent;
import com.telsaria.studio.common.exception.DetailedException;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.ChooseCallback;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.MethodField;
import com.telsaria.studio.ui.common.validation.CaptionWidthValidator;
import com.telsaria.studio.ui.common.validation.PivotPropertiesValidator;
import com.telsaria.studio.ui.common.validation.PopupWidthValidator;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.container2.InheritanceChecks;
import com.telsaria.studio.ui.screendesigner.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.sd.layout.components.GridLayoutColumnsField;
import com.telsaria.studio.ui.sd.layout.components.MarginsField;
import com.telsaria.studio.ui.sd.layout.components.ResourceField;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.components.htmltemplate.HtmlTemplateField;
import com.telsaria.studio.ui.sd.layout.gui.GroupBoxLayout;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Link;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.LogoutButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.NewWindowButton;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnmodifiableXmlComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ResourceEditor;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The editor registers itself with the change manager, so changes made elsewhere to the edited
 * component's properties show up in the matching fields.
 */
public class TabularPropertiesEditor extends VerticalLayout implements PropertyChangeManager.ComponentPropertyListener {
    /**
     * This is the container property id that holds the caption of each combo box item. The item id
     * is the option key as a string, and this property holds the text the user sees.
     */
    public static final String OPTIONS_PROP_ID = "Name";
    private static final String STYLENAME = "property-editor";
    /**
     * Both Image cross-field validators use this message, because a resource and an image property
     * are mutually exclusive.
     */
    private static final String IMAGE_VALIDATION_MESSAGE = "Setting both property and resource is not allowed";

    /**
     * This is the component being edited. It stays null until setComponent is called, and the
     * grid-row fields are created while it is still null, so several methods check it before
     * reading values.
     */
    Component component;
    App app;
    Project project;

    EditorTools tools;
    ComponentInheritanceUpdater inheritanceManager;
    PropertyChangeManager changeManager;

    /**
     * Holds one editor for each displayed property. The four grid-row entries outlive component
     * switches, and all other entries are dropped in setComponent. The Image validators and the
     * broadcast listener in createField read this map when events fire, not when they are created.
     */
    protected Map<ComponentProperty, Field> propertyToFieldMap = new HashMap<>();

    /**
     * Uses the same keys as propertyToFieldMap and is cleared the same way, so the grid-row
     * listeners stay attached to their reused fields.
     */
    private Map<ComponentProperty, FieldListener> propertyToFieldListenerMap = new HashMap<>();
    /**
     * Holds the last known component id. Both ID listeners use it to ignore events that do not
     * change the id, and it supplies the old id when references to the component are renamed.
     */
    Object prevIdValue;

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * This is the top grid of four columns and two rows for the grid-placement properties. It is
     * shown only when the component can be placed in a grid.
     */
    private GridLayout gridRowPropLayout;

    /**
     * This is the main two-column grid of label and editor rows. It is emptied and refilled
     * whenever the component changes.
     */
    private GridLayout fieldsLayout;

    /**
     * The order here sets the placement in the four-column grid. Each label and field pair fills
     * two cells, so row 0 holds row and column, and row 1 holds rowspan and colspan. These
     * properties are also kept out of the main list.
     */
    final List<ComponentProperty> gridRowProps = Arrays.asList(
            GuiComponentProperties.GRID_ROW,
            GuiComponentProperties.GRID_COLUMN,
            GuiComponentProperties.GRID_ROWSPAN,
            GuiComponentProperties.GRID_COLSPAN
    );

    /**
     * The top grid is created before the main grid, so it sits above it. The grid-row fields are
     * built while component is still null, so createField skips loading values and the inheritance
     * read-only check for them. tools must be assigned first because createField asks it for the
     * screen when a property has options.
     */
    public TabularPropertiesEditor(App app, EditorTools tools,
                                   ComponentInheritanceUpdater inheritanceManager, PropertyChangeManager changeManager) {
        this.app = app;
        // The project is resolved once and used by the version checks in checkVersion and
        // createField.
        this.project = app.getInstance(Project.class);
        addStyleName(STYLENAME);
        setSpacing(true);
        setWidth(100, Unit.PERCENTAGE);
        setHeightUndefined();

        this.tools = tools;
        this.inheritanceManager = inheritanceManager;
        createGridRowPropLayot();
        createPropsLayout();
        this.changeManager = changeManager;
        changeManager.addListener(this);
    }

    /**
     * The property name serves as the field caption and as the sort key for the alphabetical order
     * of the main grid.
     */
    static String getPropertyName(ComponentProperty p) {
        return p.getProperty();
    }


    /**
     * Decides whether a property is offered for the project's base projects group. Groups are
     * checked in order and the first matching branch decides, so a property not matched by any
     * branch is always shown. For example, SETTINGS_ENABLED on a Split skips the version 4 branch
     * and is gated by isVersion6, while on any other component it is gated by isVersion4.
     */
    private boolean checkVersion(ComponentProperty property) {
        BaseProjectsGroup baseProjectsGroup = project.getBaseProjectsGroup();
        boolean hasIncludeExcludeFileUpload = ProjectGroups.isVersion1(baseProjectsGroup);
        // These first three cases all depend on isVersion1: upload size limit, two table options,
        // and every split position property.
        if (component instanceof FileUploadField && (property == GuiComponentProperties.FILE_SIZE_LIMIT)) {
            return hasIncludeExcludeFileUpload;
        } else if (component instanceof Table && (property == GuiComponentProperties.TABLE_SHOW_SELECTION
                || property == GuiComponentProperties.TABLE_COLUMN_HEADER_VISIBLE)) {
            return hasIncludeExcludeFileUpload;
        } else if (property instanceof SplitPositionComponentProperty) {
            return hasIncludeExcludeFileUpload;
        }

        boolean hasVersion2Properties = ProjectGroups.isVersion2(baseProjectsGroup);
        if (component instanceof FileUploadField && (property == GuiComponentProperties.FILE_UPLOAD_PERMITTED_EXTENSIONS)) {
            return hasVersion2Properties;
        } else if (property == GuiComponentProperties.ICON && isNewIconComponent()) {
            return hasVersion2Properties;
        }

        // Drop zone, date range, twin column caption and other upload options appear only when
        // isVersion3 holds.
        if (property == GuiComponentProperties.FILE_UPLOAD_DROP_ZONE
                || property == GuiComponentProperties.FILE_UPLOAD_DROP_ZONE_PROMPT
                || property == GuiComponentProperties.DATE_FIELD_RANGE_START
                || property == GuiComponentProperties.DATE_FIELD_RANGE_END
                || property == GuiComponentProperties.LOOKUP_NULL_OPTION_VISIBLE
                || property == GuiComponentProperties.TWIN_COLUMN_LEFT_CAPTION
                || property == GuiComponentProperties.TWIN_COLUMN_RIGHT_CAPTION
                || property == GuiComponentProperties.GROUPBOX_SHOW_AS_PANEL
                || property == GuiComponentProperties.FILE_UPLOAD_SHOW_FILE_NAME
                || property == GuiComponentProperties.FILE_UPLOAD_BUTTON_CAPTION
                || property == GuiComponentProperties.FILE_UPLOAD_BUTTON_DESCRIPTION
                || property == GuiComponentProperties.FILE_UPLOAD_BUTTON_ICON
                || property == GuiComponentProperties.FILE_UPLOAD_SHOW_CLEAR_BTN
                || property == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_CAPTION
                || property == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_DESCRIPTION
                || property == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_ICON
                || property == GuiComponentProperties.FILE_UPLOAD_MODE
                || property == GuiComponentProperties.BUTTON_DISABLE_ON_CLICK) {
            return ProjectGroups.isVersion3(baseProjectsGroup);
        }

        // Properties for version 4 include caption, description and icon, but only on components
        // that implement the matching 64 marker interfaces.
        if (property == GuiComponentProperties.TEXT_CASE_CONVERSION
                || property == GuiComponentProperties.RESPONSIVE
                || (property == GuiComponentProperties.SETTINGS_ENABLED && !(component instanceof Split))
                || property == GuiComponentProperties.TEXT_CHANGE_TIMEOUT
                || property == GuiComponentProperties.TEXT_CHANGE_EVENT_MODE
                || (property == GuiComponentProperties.CAPTION && component instanceof GuiComponent.HasCaption64)
                || (property == GuiComponentProperties.DESCRIPTION && component instanceof GuiComponent.HasDescription64)
                || (property == GuiComponentProperties.ICON && component instanceof GuiComponent.HasIcon64)
                || property == GuiComponentProperties.TABLE_TEXT_SELECTION_ENABLED
                || property == GuiComponentProperties.EMBEDDED_TYPE
                || property == GuiComponentProperties.EMBEDDED_SRC
                || property == GuiComponentProperties.EMBEDDED_RELATIVE_SRC) {
            return ProjectGroups.isVersion4(baseProjectsGroup);
        }

        if (property == GuiComponentProperties.DATA_GRID_EDITOR_ENABLED
                || property == GuiComponentProperties.DATA_GRID_EDITOR_BUFFERED
                || property == GuiComponentProperties.DATA_GRID_EDITOR_SAVE_CAPTION
                || property == GuiComponentProperties.DATA_GRID_EDITOR_CANCEL_CAPTION
                || property == GuiComponentProperties.TAB_INDEX
                || property == GuiComponentProperties.OPTIONS_ENUM
                || property == GuiComponentProperties.OPTION_LIST_NULL_OPTION_VISIBLE) {
            return ProjectGroups.isVersion5(baseProjectsGroup);
        }

        if ((property == GuiComponentProperties.SETTINGS_ENABLED && component instanceof Split)
                || property == GuiComponentProperties.TEXT_AREA_RESIZABLE_DIRECTION
                || property == GuiComponentProperties.TOKEN_LIST_LOOKUP_INPUT_PROMPT) {
            return ProjectGroups.isVersion6(baseProjectsGroup);
        }

        if (property == GuiComponentProperties.POPUP_BUTTON_POPUP_OPEN_DIRECTION
                || property == GuiComponentProperties.POPUP_BUTTON_TOGGLE_POPUP_VISIBILITY_ON_CLICK
                || property == GuiComponentProperties.POPUP_BUTTON_CLOSE_POPUP_ON_CLICK
                || property == GuiComponentProperties.POPUP_BUTTON_MENU_WIDTH
                || property == GuiComponentProperties.POPUP_BUTTON_AUTO_CLOSE
                || property == GuiComponentProperties.SUGGESTION_FIELD_QUERY
                || property == GuiComponentProperties.HTML_BOX_TEMPLATE_CONTENT
                || property == GuiComponentProperties.GROUPBOX_OUTER_MARGIN
                || property == GuiComponentProperties.TAB_CAPTIONS_AS_HTML
                || property == GuiComponentProperties.TABS_VISIBLE) {
            return ProjectGroups.isVersion7(baseProjectsGroup);
        }

        if (property == GuiComponentProperties.CONTEXT_HELP_TEXT
                || property == GuiComponentProperties.CONTEXT_HELP_TEXT_HTML_ENABLED
                || property == GuiComponentProperties.LINK_REL
                || property == GuiComponentProperties.SUGGESTION_FIELD_POPUP_WIDTH
                || property == GuiComponentProperties.BULK_EDITOR_INCLUDE
                || property == GuiComponentProperties.FILE_UPLOAD_PASTE_ZONE) {
            return ProjectGroups.isVersion8(baseProjectsGroup);
        }
        if (property == GuiComponentProperties.SPLIT_DOCKABLE
                || property == GuiComponentProperties.SPLIT_DOCK_MODE) {
            return ProjectGroups.isVersion9(baseProjectsGroup);
        }

        // This is the inverse gate. TEXT_AREA_RESIZABLE is shown only while isVersion6 is false,
        // and TEXT_AREA_RESIZABLE_DIRECTION above only while it is true, so the two are never
        // offered together.
        if (property == GuiComponentProperties.TEXT_AREA_RESIZABLE) {
            return !ProjectGroups.isVersion6(baseProjectsGroup);
        }

        return true;
    }

    /**
     * Returns false for PopupButton, TableButton, LogoutButton, Button, NewWindowButton and Link,
     * and true for every other component, including null.
     */
    private boolean isNewIconComponent() {
        return !(component instanceof PopupButton)
                && !(component instanceof TableButton)
                && !(component instanceof LogoutButton)
                && !(component instanceof Button)
                && !(component instanceof NewWindowButton)
                && !(component instanceof Link);
    }

    /**
     * Fills the main grid for the current component. displayedProps starts with the grid-row
     * properties so they never appear twice. ID is placed first, ahead of the alphabetical list,
     * for every component where it is valid except layouts.
     */
    private void createPropertiesContainer() {
        Set<ComponentProperty> displayedProps = new HashSet<>(gridRowProps);

        // Visibility must be set before initGridRowPropLayout runs, because that method refreshes
        // the shared fields only when the top grid is visible.
        gridRowPropLayout.setVisible(GuiComponentProperties.GRID_ROW.isValid(component));
        initGridRowPropLayout();
        if (ComponentProperties.ID.isValid(component) && !(component instanceof Layout)) {
            propertyToFieldMap.put(ComponentProperties.ID, addPropertyToGrid(ComponentProperties.ID, fieldsLayout));
            displayedProps.add(ComponentProperties.ID);
        }
        // A copy is sorted so the shared property list itself is not reordered.
        List<ComponentProperty> properties = new ArrayList<>(ComponentProperties.getProperties());
        Collections.sort(properties, new Comparator<ComponentProperty>() {
            @Override
            public int compare(ComponentProperty o1, ComponentProperty o2) {
                // commons-lang ObjectUtils.compare puts a null name before any non-null name, so a
                // property without a name sorts to the top.
                return ObjectUtils.compare(getPropertyName(o1), getPropertyName(o2));
            }
        });
        for (ComponentProperty property : properties) {
            // A property is added only if it is not already shown, is valid for the component,
            // passes the version gate, is not the TextField formatter and is not hidden.
            if (!displayedProps.contains(property) && property.isValid(component)
                    && checkVersion(property) && !isDeprecatedProperty(property) && !doNotShowOnPropertiesTab(property)) {
                Field fld = addPropertyToGrid(property, fieldsLayout);
                propertyToFieldMap.put(property, fld);
            }
        }
    }

    /**
     * Places a label and field pair in one row spanning both columns of the main grid, at the row
     * under the cursor. For example, with the cursor on row 5 the grid is resized to 6 rows and
     * the wrapper fills cells (0,5) to (1,5).
     */
    private void addPropertyFieldWithWrap(Label label, Field field) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.addComponents(label, field);
        layout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
        layout.setExpandRatio(field, 1.0f);
        layout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        layout.setSizeFull();

        int newRow = this.fieldsLayout.getCursorY();
        this.fieldsLayout.setRows(newRow + 1);
        this.fieldsLayout.addComponent(layout, 0, newRow, 1, newRow);
    }

    /**
     * Returns null when the property is not displayed for the current component.
     */
    @Nullable
    public Field getField(ComponentProperty property) {
        return propertyToFieldMap.get(property);
    }

    /**
     * The shared grid row fields get the new component's value and inheritance style each time a
     * component is selected. The read-only flag is cleared before the value is loaded and then set
     * again from the component's inheritance.
     */
    private void initGridRowPropLayout() {
        // Nothing happens while the top grid is hidden, so the shared fields keep the previous
        // component's values until a grid-placed component is selected.
        if (gridRowPropLayout.isVisible()) {
            for (ComponentProperty comProp : gridRowProps) {
                Field f = propertyToFieldMap.get(comProp);
                f.setReadOnly(false);
                FormHelper.setPropertyValue(f, comProp.getValue(component));
                // When no component is set, the fields stay editable because the read-only flag
                // was cleared above and is not set again.
                if (component != null) {
                    f.setReadOnly(!InheritanceChecks.isInheritedVisible(component));
                }
                updateFieldInheritanceStyle(f, comProp);
            }
        }
    }

    /**
     * Column 0 holds labels and column 1 holds editors. Column 1 takes all spare width. The grid
     * starts with one row, and Vaadin's GridLayout adds rows as cursor-based addComponent calls
     * run past the end.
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
     * The grid has four columns and two rows, and columns 1 and 3 hold the fields and take the
     * spare width. Each field is registered in propertyToFieldMap by createField itself, which
     * initGridRowPropLayout relies on when it later looks the field up.
     */
    private void createGridRowPropLayot() {
        this.gridRowPropLayout = new GridLayout(4, 2);
        this.gridRowPropLayout.setHideEmptyRowsAndColumns(true);

        this.gridRowPropLayout.setWidth(100, Unit.PERCENTAGE);

        this.gridRowPropLayout.setMargin(true);
        this.gridRowPropLayout.setSpacing(true);

        this.gridRowPropLayout.setColumnExpandRatio(1, 1);
        this.gridRowPropLayout.setColumnExpandRatio(3, 1);

        addComponent(gridRowPropLayout);

        for (ComponentProperty gridRowProp : gridRowProps) {
            Field fld = createField(gridRowProp);
            fld.setWidth(100, Unit.PERCENTAGE);
            // The field's caption is moved into a separate label and then cleared, so the text is
            // not shown twice.
            Label label = new Label(fld.getCaption());
            label.setWidthUndefined();
            this.gridRowPropLayout.addComponent(label);
            this.gridRowPropLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
            fld.setCaption(null);
            this.gridRowPropLayout.addComponent(fld);
        }
    }

    /**
     * The label sits in a 30px-high wrapper in column 0 and the editor in column 1. newLine then
     * moves the cursor so the next property starts on a fresh row.
     */
    private Field addPropertyToGrid(ComponentProperty property, GridLayout layout) {
        Field fld = createField(property);
        Label label = new Label(fld.getCaption());
        label.setWidthUndefined();
        HorizontalLayout hLayout = new HorizontalLayout();
        hLayout.setHeight("30px");
        hLayout.addComponent(label);
        hLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        layout.addComponent(hLayout);
        layout.setComponentAlignment(hLayout, Alignment.MIDDLE_LEFT);
        fld.setCaption(null);
        fld.setWidth(100, Unit.PERCENTAGE);
        layout.addComponent(fld);
        layout.setComponentAlignment(fld, Alignment.MIDDLE_RIGHT);
        layout.newLine();
        return fld;
    }

    /**
     * FORMATTER is hidden only on TextField components, and is still shown on other components
     * where it is valid.
     */
    private boolean isDeprecatedProperty(ComponentProperty prop) {
        return (component instanceof TextField) && GuiComponentProperties.FORMATTER == prop;
    }

    /**
     * Entries for the previous component are dropped, except the four grid-row fields and
     * listeners. These are reused, and FieldListener reads component when an event fires, so they
     * write to the newly set component.
     */
    public void setComponent(Component component) {
        this.component = component;

        clearMap(propertyToFieldListenerMap);
        clearMap(propertyToFieldMap);

        refresh();
    }

    /**
     * Keys are collected first and removed afterwards, because removing from a HashMap while
     * iterating over its keySet throws ConcurrentModificationException.
     */
    public void clearMap(Map<ComponentProperty, ?> componentPropertyMap) {
        List<ComponentProperty> list = new ArrayList<>();
        for (ComponentProperty componentProperty : componentPropertyMap.keySet()) {
            if (!gridRowProps.contains(componentProperty)) {
                list.add(componentProperty);
            }
        }
        for (ComponentProperty componentProperty : list) {
            componentPropertyMap.remove(componentProperty);
        }
    }

    /**
     * Properties of the unmodifiable XML kind and the UNKNOWN placeholder never get an editor.
     */
    private boolean doNotShowOnPropertiesTab(ComponentProperty prop) {
        return prop instanceof UnmodifiableXmlComponentProperty
                || prop == ComponentProperties.UNKNOWN;
    }

    /**
     * Only the main grid is cleared. The top grid keeps its components and is refreshed through
     * initGridRowPropLayout.
     */
    private void refresh() {
        fieldsLayout.removeAllComponents();
        createPropertiesContainer();
    }

    /**
     * Creates value editor for specified property depending on its type
     */
    private Field createField(ComponentProperty property) {
        Field result;

        // Options are fetched only for option-bearing properties. A null map later means no combo
        // box is built.
        Map<Object, String> options = null;
        ComponentProperty.OptionsType optionsType = property.getOptionsType();
        if (optionsType != ComponentProperty.OptionsType.NONE) {
            options = property.getOptions(component, tools.getScreen());
        }

        String propertyName = getPropertyName(property);
        // The branch order matters. Special properties are matched first, then any property with
        // options becomes a combo box, and only then is the type consulted.
        // POPUP_BUTTON_MENU_WIDTH, for example, gets a SizeTextField even if it also offered
        // options.
        if (property == GuiComponentProperties.WIDTH
                || property == GuiComponentProperties.HEIGHT
                || property == GuiComponentProperties.POPUP_BUTTON_MENU_WIDTH) {
            result = new SizeTextField(null);
            result.setCaption(propertyName);
            ((SizeTextField) result).setImmediate(true);
        } else if (property == GuiComponentProperties.HTML_BOX_TEMPLATE) {
            result = new HtmlTemplateField(app, component);
        } else if (property instanceof SplitPositionComponentProperty) {
            result = new TextField();
            ((TextField) result).setNullRepresentation("");
            result.setCaption(propertyName);
            ((TextField) result).setImmediate(true);
        } else if (property instanceof MarginComponentProperty) {
            result = new MarginsField();
            result.setCaption(propertyName);
            // The outer margin editor is disabled while the group box is shown as a panel. This is
            // read only once, when the field is created.
            if (property == GuiComponentProperties.GROUPBOX_OUTER_MARGIN) {
                result.setEnabled(!((GroupBoxLayout) component).isShowAsPanel());
            }
        } else if (property == GuiComponentProperties.GRID_COLUMNS) {
            result = new GridLayoutColumnsField();
            result.setCaption(propertyName);
        } else if (property == GuiComponentProperties.IFRAME_SCREEN) {
            // The picker is given only the option captions, not the keys.
            result = createIFrameScreenField(options);
            result.setCaption(propertyName);
        } else if (options != null) {
            ComboBox cb;
            // A STRICT combo accepts only the listed options. Any other options type lets typed
            // text become a new item whose id and caption are both that text.
            if (optionsType == ComponentProperty.OptionsType.STRICT) {
                cb = new ComboBox(propertyName);
                cb.setNewItemsAllowed(false);
            } else {
                cb = new ComboBox(propertyName);
                cb.setNewItemsAllowed(true);
                cb.setNewItemHandler(new ComboBox.NewItemHandler() {
                    @Override
                    public void addNewItem(String newItemCaption) {
                        // If the typed text already exists as an item id, the handler does
                        // nothing, so that item is not selected for the user.
                        if (!cb.containsId(newItemCaption)) {
                            cb.addItem(newItemCaption).getItemProperty(OPTIONS_PROP_ID).setValue(newItemCaption);
                            cb.setValue(newItemCaption);
                        }
                    }
                });
            }
            cb.setNullSelectionAllowed(false);
            cb.setImmediate(true);
            cb.addContainerProperty(OPTIONS_PROP_ID, String.class, "");
            // Each item id is the option key turned into a string, and its caption is the map
            // value. With options {1 -> "One"}, the user sees "One" and the field value is "1".
            for (Map.Entry<Object, String> e : options.entrySet()) {
                cb.addItem(e.getKey().toString()).getItemProperty(OPTIONS_PROP_ID).setValue(e.getValue());
            }
            cb.setItemCaptionPropertyId(OPTIONS_PROP_ID);
            cb.setFilteringMode(FilteringMode.CONTAINS);
            result = cb;
        } else if (property == GuiComponentProperties.STYLE_NAME && ProjectGroups.isVersion4(project.getBaseProjectsGroup())) {
            result = createStyleNameField(propertyName);
        } else if (property.getType() == ComponentProperty.Type.STRING) {
            if (property instanceof Localizable) {
                // These five icon properties get a localizable field plus an icon chooser action.
                // Every other localizable string gets the plain localizable field.
                if (property == GuiComponentProperties.ICON
                        || property == GuiComponentProperties.TOKEN_LIST_ADD_BUTTON_ICON
                        || property == GuiComponentProperties.TOKEN_LIST_CLEAR_BUTTON_ICON
                        || property == GuiComponentProperties.FILE_UPLOAD_BUTTON_ICON
                        || property == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_ICON) {
                    result = createIconField(propertyName);
                } else {
                    result = createLocalizableTextField(propertyName);
                }
            } else {
                result = new TextField(propertyName);
                ((TextField) result).setNullRepresentation("");
                ((TextField) result).setImmediate(true);
            }
        } else if (property.getType() == ComponentProperty.Type.BOOLEAN) {
            result = new CheckBox(propertyName);
            ((CheckBox) result).setImmediate(true);
        } else if (property.getType() == ComponentProperty.Type.LAYOUT) {
            if (property instanceof Localizable) {
                result = createLocalizableTextField(propertyName);
            } else {
                result = new TextField(propertyName);
                ((TextField) result).setImmediate(true);
            }
        } else if (property.getType() == ComponentProperty.Type.RESOURCE) {
            result = new TextField(propertyName);
            ((TextField) result).setDescription("Resource URL<br/>ComponentProperty http:// and theme:// supported");
            ((TextField) result).setImmediate(true);
        } else if (property.getType() == ComponentProperty.Type.DATE) {
            // Dates use a fixed yyyy-MM-dd pattern and the UK locale. Each setResolution call
            // replaces the previous one, so DAY is the resolution in effect.
            PopupDateField dateField = new PopupDateField(propertyName);
            dateField.setDateFormat("yyyy-MM-dd");
            dateField.setResolution(Resolution.YEAR);
            dateField.setResolution(Resolution.MONTH);
            dateField.setResolution(Resolution.DAY);
            dateField.setLocale(Locale.UK);
            result = dateField;
        } else if (property instanceof ObjectComponentProperty) {
            // The property supplies its own handler, which is given the component, the screen and
            // the code navigator.
            ObjectPropertyHandler handler = ((ObjectComponentProperty) property)
                    .createHandler(component, app, tools.getScreen(), tools.getCodeNavigator());
            result = new ObjectPropertyField(propertyName, handler);
        } else if (property instanceof MethodInvokeComponentProperty) {
            result = new MethodInvokeField(propertyName, component, tools.getCodeNavigator(), app);
        } else if (property instanceof ResourceViewResourceComponentProperty) {
            result = new ResourceField(propertyName, new ResourceEditor(app));
        } else if (property == ComponentProperties.ID) {
            result = new ComponentIdFiled(propertyName, component, tools.getComponentHierarchy());
        } else {
            result = new TextField(propertyName);
            ((TextField) result).setImmediate(true);
            ((TextField) result).setNullRepresentation("");
        }
        // The ID validator rejects a name held by another component. A component's own id passes,
        // because findComponent then returns the edited component.
        if (property == ComponentProperties.ID) {
            Field idField = result;
            result.addValidator(new Validator() {
                @Override
                public void validate(Object value) {
                    if (value != null && tools.findComponent(String.valueOf(value)) != null &&
                            tools.findComponent(String.valueOf(value)) != component) {
                        throw new InvalidValueException("Name must be unique.");
                    }
                }
            });
            // The initial id is set before any value change listener is attached, so loading it
            // fires no rename and no write to the model.
            result.setValue(tools.getComponentId(component));
            result.setReadOnly(ComponentHelper.containsStyleName(component, "inherited", "modified"));
            prevIdValue = tools.getComponentId(component);
            result.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    String id = (String) event.getProperty().getValue();
                    // Events that do not change the id are ignored, including the event that
                    // follows a rename already recorded by FieldListener.
                    if (ObjectUtils.equals(id, prevIdValue)) return;
                    String trimmedId = id != null ? id.trim() : null;
                    // Surrounding spaces are trimmed by writing the trimmed value back and
                    // returning. That write fires a new event, which performs the rename. For
                    // example, " btn " becomes "btn".
                    if (!ObjectUtils.equals(trimmedId, id)) {
                        idField.setValue(trimmedId);
                        return;
                    }
                    // The screen's focus and lookup components are stored by id, so they are
                    // renamed together with the component.
                    if (prevIdValue != null && prevIdValue.equals(tools.getScreen().getFocusComponent()))
                        tools.getScreen().setFocusComponent(id);
                    if (prevIdValue != null && prevIdValue.equals(tools.getScreen().getLookupComponent()))
                        tools.getScreen().setLookupComponent(id);
                    // prevIdValue is not updated here. FieldListener records the new id.
                    updateIdDependencies(prevIdValue, id);
                }
            });
        } else {
            // Fields other than ID get a validator chosen by the property. Most properties get
            // none.
            if (property == GuiComponentProperties.FIELD_GROUP_FIELD_CAPTION_WIDTH) {
                result.addValidator(new CaptionWidthValidator());
            } else if (property == GuiComponentProperties.PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL) {
                result.addValidator(new PivotPropertiesValidator());
            } else if (property == GuiComponentProperties.RESOURCE_VIEW_RESOURCE && component instanceof Image) {
                // On an Image, a non-empty resource is rejected while the image property field
                // holds text. The other field is looked up when validation runs, so the check
                // works whichever field was created first.
                result.addValidator((Validator & Serializable) newValue -> {
                    Field imgField = propertyToFieldMap.get(GuiComponentProperties.IMAGE_PROPERTY);
                    if (imgField != null && newValue != null && !newValue.equals("")
                            && StringUtils.isNotEmpty((String) imgField.getValue())) {
                        throw new Validator.InvalidValueException(IMAGE_VALIDATION_MESSAGE);
                    }
                });
            } else if (property == GuiComponentProperties.IMAGE_PROPERTY) {
                // This is the mirror check. Non-empty image property text is rejected while the
                // resource field has any non-null value.
                result.addValidator((Validator & Serializable) newValue -> {
                    Field resField = propertyToFieldMap.get(GuiComponentProperties.RESOURCE_VIEW_RESOURCE);
                    if (StringUtils.isNotEmpty((String) newValue) && resField != null && resField.getValue() != null) {
                        throw new Validator.InvalidValueException(IMAGE_VALIDATION_MESSAGE);
                    }
                });
            } else if (property == GuiComponentProperties.LINK_REL) {
                ((TextField) result).setInputPrompt("noopener noreferrer");
            } else if (property == GuiComponentProperties.SUGGESTION_FIELD_POPUP_WIDTH) {
                result.addValidator(new PopupWidthValidator());
            }

            // Values are loaded only when a component is set. The grid-row fields created in the
            // constructor are loaded later by initGridRowPropLayout.
            try {
                if (component != null) {
                    Object propertyValue = property.getValue(component);
                    if (result instanceof AbstractSelect) {
                        AbstractSelect lc = (AbstractSelect) result;
                        // An empty value counts as no selection. A stored value missing from the
                        // options is added as an item so it can still be selected. Only NON_STRICT
                        // options get the id as the item's caption, and other types keep the
                        // container default of "".
                        String id = propertyValue == null ? null : Strings.emptyToNull(propertyValue.toString());
                        if (id != null && !lc.containsId(id)) {
                            Item newItem = lc.addItem(id);
                            if (optionsType == ComponentProperty.OptionsType.NON_STRICT) {
                                newItem.getItemProperty(OPTIONS_PROP_ID).setValue(id);
                            }
                        }
                        lc.select(id);
                    } else {
                        FormHelper.setPropertyValue(result, propertyValue);
                    }
                }
            } catch (Exception e) {
                System.out.println("Could not get value for " + property);
                e.printStackTrace();
            }
        }
        // A field that is already read-only, such as an inherited ID field, is left as it is.
        // Otherwise fields are locked whenever the component is not inherited-visible.
        if (!result.isReadOnly()) {
            if (component != null) {
                result.setReadOnly(!InheritanceChecks.isInheritedVisible(component));
                if (property == GuiComponentProperties.WIDTH || property == GuiComponentProperties.HEIGHT) {
                    // Width and height are also read-only when a presentation value is stored in
                    // the component's user data. This line assumes the component is an
                    // AbstractComponent.
                    result.setReadOnly(result.isReadOnly() || property == GuiComponentProperties.WIDTH
                            && FormHelper.getUserData((AbstractComponent) component, "widthPresentationValue") != null
                            || property == GuiComponentProperties.HEIGHT
                            && FormHelper.getUserData((AbstractComponent) component, "heightPresentationValue") != null);
                }
            }
        }

        // The field is registered here for every caller, including the grid-row setup, which never
        // puts the field into the map itself.
        updateFieldInheritanceStyle(result, property);
        propertyToFieldMap.put(property, result);

        // Listeners are attached only after the initial value is loaded, so populating the editor
        // never writes back to the model.
        FieldListener fieldListener = new FieldListener(property, result);
        propertyToFieldListenerMap.put(property, fieldListener);
        result.addValueChangeListener(fieldListener);

        // Every displayed property hears about every change through otherPropertyChanged, along
        // with its own field, so dependent editors can react. The map is read when the event
        // fires, so fields added after this one are included.
        result.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                for (Map.Entry<ComponentProperty, Field> entry : propertyToFieldMap.entrySet()) {
                    entry.getKey().otherPropertyChanged(property, event.getProperty().getValue(),
                            entry.getValue(), component, tools.getScreen());
                }
            }
        });

        // Method buttons and required markers are applied last, once the field's caption is final.
        checkEnabled(property, result);
        checkRequired(property, result);

        return result;
    }

    /**
     * This only marks the field. FieldListener shows the required error when the value is null or
     * blank, but still writes the value to the model.
     */
    private void checkRequired(ComponentProperty property, Field field) {
        if (component instanceof HasRequiredProperties &&
                ((HasRequiredProperties) component).getRequiredProperties().contains(property)) {
            field.setRequired(true);
            field.setRequiredError("Field " + field.getCaption() + " is required");
        }
    }

    /**
     * The method field's button is enabled only while the screen's controller is editable.
     */
    private void checkEnabled(ComponentProperty property, Field result) {
        if (property instanceof MethodInvokeComponentProperty && result instanceof MethodField) {
            ((MethodField) result).getButton().setEnabled(tools.getScreen().isControllerEditable());
        }
    }

    /**
     * Both styles are removed first, so a change of inheritance state never leaves both on the
     * field. The state is looked up by property name: PARENT adds "inherited", MODIFIED adds
     * "modified", and any other or missing state leaves the field unstyled. Fields of
     * non-inheritable components are left untouched.
     */
    final void updateFieldInheritanceStyle(Field fld, ComponentProperty property) {
        if (component instanceof Inheritable) {
            // Remove styles
            fld.removeStyleName("inherited");
            fld.removeStyleName("modified");

            // Add styles
            InheritanceState state = ((Inheritable) component).getInheritanceMap().get(property.getProperty());
            if (state != null) {
                switch (state) {
                    case PARENT:
                        fld.addStyleName("inherited");
                        break;
                    case MODIFIED:
                        fld.addStyleName("modified");
                        break;
                }
            }
        }
    }

    /**
     * The add action opens a StyleNameEditor bound to this picker, so the dialog writes the chosen
     * style into the field.
     */
    private Field createStyleNameField(String propertyName) {
        PickerField field = new PickerField();
        field.setCaption(propertyName);
        AbstractPickerField.Action action = new AbstractPickerField.Action("addStyle") {
            @Override
            protected void actionPerformed(ClickEvent e, AbstractPickerField target) {
                StyleNameEditor dlg = new StyleNameEditor(app, field);
                app.openWindow(dlg);
            }
        };
        action.setIcon(FontAwesome.PLUS);
        field.addAction(action);

        return field;
    }

    private Field createIconField(String propertyName) {
        LocalizableTextField n = createLocalizableTextField(propertyName);
        Map actions = new HashMap<>();
        // The ellipsis action opens an icon chooser scoped to the screen's module. The chooser
        // writes into this same field.
        actions.put(FontAwesome.ELLIPSIS_H, new IconSelectAction(app, tools.getScreen().getModule(), n));
        n.setIconActions(actions);
        return n;
    }

    /**
     * The message editor opens only when showScreenMessage accepts the key. The chosen message
     * goes back into the field through ChooseCallback.
     */
    private LocalizableTextField createLocalizableTextField(String propertyName) {
        LocalizableTextField n = new LocalizableTextField(propertyName);
        n.setActionHandler(new LocalizableTextField.Action() {
            @Override
            public void actionPerformed(ClickEvent event, String locMsgKey) {
                LocMessageEditor d = app.getInstance(LocMessageEditor.class);
                if (d.showScreenMessage(tools.getScreen(), locMsgKey, new ChooseCallback(n))) {
                    app.openWindow(d);
                }
            }
        });
        return n;
    }

    /**
     * Items are the screen option captions. The go-to action looks up a screen by the selected
     * caption and publishes OpenScreenEvent. When no screen matches, it shows a notification
     * instead.
     */
    private Field createIFrameScreenField(Map<Object, String> allScreenOptions) {
        LookupPickerField picker = new LookupPickerField();
        allScreenOptions.values().forEach(picker::addItem);
        picker.setFilteringMode(FilteringMode.CONTAINS);
        picker.setNullSelectionAllowed(false);

        EventBus eventBus = app.getInstance(EventBus.class);
        LookupPickerField.Action action = new LookupPickerField.Action("goToScreen") {
            @Override
            protected void actionPerformed(ClickEvent clickEvent, Object o) {
                Screen screen = project.findScreen((String) picker.getValue());
                if (screen != null) {
                    eventBus.publish(new OpenScreenEvent(screen));
                } else {
                    app.showNotification("Please select screen");
                }
            }
        };
        action.setIcon(FontAwesome.ARROW_RIGHT);
        action.setDescription("Open screen");

        picker.addAction(action);
        return picker;
    }

    /**
     * Changes reported by the change manager are copied into the matching field. A property
     * without a displayed field only produces a warning.
     */
    @Override
    public void componentPropertyChange(Component component, ComponentProperty componentProperty, Object value) {
        Field fld = propertyToFieldMap.get(componentProperty);
        if (fld != null) {
            FormHelper.setPropertyValue(fld, value);
        } else {
            log.warn("Field not found for " + componentProperty);
        }
    }

    /**
     * Renames references to the edited component across every component under the layout found for
     * it. For each visited component, the first matching branch applies. The inner parameter hides
     * the field, so the edited component is reached through TabularPropertiesEditor.this.
     */
    final void updateIdDependencies(final Object prevId, final Object currId) {
        ModelHelper.acceptChildrenRecursively(ModelHelper.findLayout(component), new ModelHelper.ComponentVisitor() {
            @Override
            public void visit(Component component) {
                if (TabularPropertiesEditor.this.component instanceof GuiComponent.ActionsHolder
                        && component instanceof GuiComponent.ActionOwner) {
                    String action = ((GuiComponent.ActionOwner) component).getAction();
                    // An action of the form old id, dot, rest is rebuilt from the first dot. With
                    // prevId "table", action "table.edit" and currId "grid", the result is
                    // "grid.edit". A blank new id clears the action to null.
                    if (action != null && action.startsWith(prevId + ".")) {
                        String newAction = StringUtils.isBlank((String) currId) ? null :
                                currId + action.substring(action.indexOf('.'));
                        changeManager.setComponentProperty(component, GuiComponentProperties.ACTION, newAction);
                    }
                } else if (TabularPropertiesEditor.this.component instanceof Table
                        && component instanceof TableButton) {
                    String forTable = ((TableButton) component).getForTable();
                    // A TableButton or Filter that points at the old table id is repointed to the
                    // new id through the change manager.
                    if (forTable != null && forTable.equals(prevId)) {
                        changeManager.setComponentProperty(component, GuiComponentProperties.TABLE_BUTTON_FOR_TABLE, currId);
                    }
                } else if (TabularPropertiesEditor.this.component instanceof Table
                        && component instanceof Filter) {
                    String applyTo = ((Filter) component).getApplyTo();
                    if (applyTo != null && applyTo.equals(prevId)) {
                        changeManager.setComponentProperty(component, GuiComponentProperties.FILTER_APPLY_TO, currId);
                    }
                }
            }
        });
    }

    /**
     * Each editor has one of these listeners, which turns each value change into a model write and
     * the designer refreshes that follow it.
     */
    class FieldListener implements Property.ValueChangeListener {
        private final ComponentProperty property;
        private final Field field;

        public FieldListener(ComponentProperty property, Field field) {
            this.property = property;
            this.field = field;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            try {
                Object value = event.getProperty().getValue();
                // An id equal to the last recorded one is skipped. Otherwise it is recorded as the
                // new previous id before being written.
                if (property == ComponentProperties.ID) {
                    if (prevIdValue != null && prevIdValue.equals(value)) {
                        return;
                    }
                    prevIdValue = value;
                }
                // An empty required value shows an error on the field, but the write below still
                // happens.
                if (field.isRequired() && (value == null || value instanceof String &&
                        StringUtils.isBlank((String) value))) {
                    setFieldError(new UserError(field.getRequiredError()));
                } else {
                    setFieldError(null);
                }
                changeManager.setComponentProperty(component, property, value);
                // When the screen extends another screen, inheritance is recomputed from the root
                // and this field is restyled. Grid-placement edits skip this step.
                if (tools.isScreenExtends() && !gridRowProps.contains(property)) {
                    inheritanceManager.updateComponentInheritance(tools.getAncestorModel(), tools.getRootComponent());
                    updateFieldInheritanceStyle(field, property);
                }
                tools.getComponentHierarchy().screenChanged();
                tools.getLayoutEditor().markAsDirty();
            } catch (DetailedException e) {
                setFieldError(new UserError(e.getMessage()));
            }
        }

        /**
         * Only fields that are AbstractComponent can show an error. Passing null clears the error.
         */
        private void setFieldError(ErrorMessage errorMessage) {
            if (field instanceof AbstractComponent) {
                ((AbstractComponent) field).setComponentError(errorMessage);
            }
        }
    }
}
