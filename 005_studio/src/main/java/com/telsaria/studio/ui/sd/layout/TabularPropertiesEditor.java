/*
 * Builds a Vaadin property panel for one selected layout component, with one editor field for each
 * property that applies to it. Edits flow both ways through the PropertyChangeManager. The
 * constructor builds a grid-position block (row, column, spans) once and registers this editor as
 * a change listener. setComponent swaps the target component, drops every other field and rebuilds
 * a list sorted by name, filtered by validity, platform version and hidden-property rules.
 * createField picks the widget, loads the current value, adds validators, read-only state and
 * inheritance styles, and attaches a FieldListener that writes edits back; componentPropertyChange
 * pushes outside changes into fields. Renaming the id also rewrites references to it held by other
 * components.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.events.GoToScreenEvent;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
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
import com.telsaria.studio.ui.util.UiHelper;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TabularPropertiesEditor extends VerticalLayout implements PropertyChangeManager.ComponentPropertyListener {

    /**
     * Container property id that holds each option's display caption in the combo boxes built by
     * createField; option item ids are the option keys as strings.
     */
    public static final String OPTIONS_PROP_ID = "Name";
    private static final String STYLENAME = "property-editor";
    /**
     * Shared by the two image validators below, which reject a non-empty resource and a non-empty
     * image property set together, in either direction.
     */
    private static final String IMAGE_VALIDATION_MESSAGE = "Setting both property and resource is not allowed";

    /**
     * The component being edited; null until setComponent is first called, which is why
     * createField checks it before reading values or applying edit rights.
     */
    Component component;
    private App app;
    private Project project;
    private EditorTools tools;

    private InheritanceManager inheritanceManager;
    PropertyChangeManager changeManager;

    /**
     * Maps each shown property to its field, plus the four grid position properties, whose entries
     * survive setComponent. The cross-property listener, the image validators and
     * componentPropertyChange all look fields up here.
     */
    protected Map<ComponentProperty, Field> propertyToFieldMap = new HashMap<>();
    /**
     * Holds the FieldListener made for each property; clearMap prunes it together with
     * propertyToFieldMap on every component switch.
     */
    private Map<ComponentProperty, FieldListener> propertyToFieldListenerMap = new HashMap<>();

    /**
     * Holds the id as it was before the current edit: set when the ID field is built and
     * overwritten by FieldListener when a different id arrives.
     */
    private Object prevIdValue; // consistent value between property set events
    private Logger log = LoggerFactory.getLogger(getClass());

    private GridLayout gridRowPropLayout;
    private GridLayout fieldsLayout;

    /**
     * Order matters: createGridRowPropLayot lays these out as label and field pairs on a
     * four-column grid, so row and column fill the first grid row and the two spans fill the
     * second.
     */
    private final List<ComponentProperty> gridRowProps = Arrays.asList(GuiComponentProperties.GRID_ROW, GuiComponentProperties.GRID_COLUMN,
            GuiComponentProperties.GRID_ROWSPAN, GuiComponentProperties.GRID_COLSPAN);

    /**
     * The grid position fields are built here while component is still null, so they load no value
     * yet; their listeners read the component field when an event fires, which lets the same
     * fields serve every later component.
     */
    public TabularPropertiesEditor(App app, EditorTools tools, InheritanceManager inheritanceManager, PropertyChangeManager propertyChangeManager) {
        this.app = app;
        this.project = app.getBean(Project.class);
        addStyleName(STYLENAME);
        setSpacing(true);
        setWidth(100.0f, Unit.PERCENTAGE);
        setHeightUndefined();
        this.tools = tools;
        this.inheritanceManager = inheritanceManager;
        // Runs before changeManager is assigned; this is only safe because field listeners use
        // changeManager when an event fires, not when they are built.
        createGridRowPropLayot();
        createPropsLayout();
        this.changeManager = propertyChangeManager;
        // From here on, component property changes made elsewhere reach this editor through
        // componentPropertyChange.
        changeManager.addListener(this);
    }

    /**
     * Serves as both the field caption and the sort key for the properties list.
     */
    private static String getPropertyName(ComponentProperty prop) {
        return prop.getProperty();
    }

    /**
     * Decides whether a property is shown for the current project's platform version; groups are
     * checked in order and the first match returns. Properties matched by no group are always
     * shown.
     */
    private boolean checkVersion(ComponentProperty property) {
        BaseProjectsGroup baseProjectsGroup = project.getBaseProjectsGroup();
        boolean platform_6_1_plus = BaseProjectVersions.platform_6_1_plus(baseProjectsGroup);
        // Some properties are gated only for certain component types: FILE_SIZE_LIMIT needs 6.1+
        // only on a FileUploadField and is otherwise not gated by version.
        if (component instanceof FileUploadField && property == GuiComponentProperties.FILE_SIZE_LIMIT) {
            return platform_6_1_plus;
        } else if (component instanceof Table && (property == GuiComponentProperties.TABLE_SHOW_SELECTION || property == GuiComponentProperties.TABLE_COLUMN_HEADER_VISIBLE)) {
            return platform_6_1_plus;
        } else if (property instanceof SplitPositionComponentProperty) {
            return platform_6_1_plus;
        }

        boolean platform_6_2_plus = BaseProjectVersions.platform_6_2_plus(baseProjectsGroup);
        if (component instanceof FileUploadField && property == GuiComponentProperties.FILE_UPLOAD_PERMITTED_EXTENSIONS) {
            return platform_6_2_plus;
        } else if (property == GuiComponentProperties.ICON && isNewIconComponent()) {
            return platform_6_2_plus;
        }

        // Each gated group returns the result of its own version check; e.g.
        // BUTTON_DISABLE_ON_CLICK on a 6.2 project gives false and is hidden.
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
            return BaseProjectVersions.platform_6_3_plus(baseProjectsGroup);
        } else if (property == GuiComponentProperties.TEXT_CASE_CONVERSION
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
            return BaseProjectVersions.platform_6_4_plus(baseProjectsGroup);
        }

        if (property == GuiComponentProperties.DATA_GRID_EDITOR_ENABLED
                || property == GuiComponentProperties.DATA_GRID_EDITOR_BUFFERED
                || property == GuiComponentProperties.DATA_GRID_EDITOR_SAVE_CAPTION
                || property == GuiComponentProperties.DATA_GRID_EDITOR_CANCEL_CAPTION
                || property == GuiComponentProperties.TAB_INDEX
                || property == GuiComponentProperties.OPTIONS_ENUM
                || property == GuiComponentProperties.OPTION_LIST_NULL_OPTION_VISIBLE) {
            return BaseProjectVersions.platform_6_5_plus(baseProjectsGroup);
        } else if ((property == GuiComponentProperties.SETTINGS_ENABLED && component instanceof Split)
                || property == GuiComponentProperties.TEXT_AREA_RESIZABLE_DIRECTION
                || property == GuiComponentProperties.TOKEN_LIST_LOOKUP_INPUT_PROMPT) {
            return BaseProjectVersions.platform_6_6_plus(baseProjectsGroup);
        } else if (property == GuiComponentProperties.POPUP_BUTTON_POPUP_OPEN_DIRECTION
                || property == GuiComponentProperties.POPUP_BUTTON_TOGGLE_POPUP_VISIBILITY_ON_CLICK
                || property == GuiComponentProperties.POPUP_BUTTON_CLOSE_POPUP_ON_CLICK
                || property == GuiComponentProperties.POPUP_BUTTON_MENU_WIDTH
                || property == GuiComponentProperties.POPUP_BUTTON_AUTO_CLOSE
                || property == GuiComponentProperties.SUGGESTION_FIELD_QUERY
                || property == GuiComponentProperties.HTML_BOX_TEMPLATE_CONTENT
                || property == GuiComponentProperties.GROUPBOX_OUTER_MARGIN
                || property == GuiComponentProperties.TAB_CAPTIONS_AS_HTML
                || property == GuiComponentProperties.TABS_VISIBLE) {
            return BaseProjectVersions.platform_6_7_plus(baseProjectsGroup);
        } else if (property == GuiComponentProperties.CONTEXT_HELP_TEXT
                || property == GuiComponentProperties.CONTEXT_HELP_TEXT_HTML_ENABLED
                || property == GuiComponentProperties.LINK_REL
                || property == GuiComponentProperties.SUGGESTION_FIELD_POPUP_WIDTH
                || property == GuiComponentProperties.BULK_EDITOR_INCLUDE
                || property == GuiComponentProperties.FILE_UPLOAD_PASTE_ZONE) {
            return BaseProjectVersions.platform_6_8_plus(baseProjectsGroup);
        } else if (property == GuiComponentProperties.SPLIT_DOCKABLE
                || property == GuiComponentProperties.SPLIT_DOCK_MODE
                || property == GuiComponentProperties.BUTTON_CAPTION_AS_HTML) {
            return BaseProjectVersions.platform_6_9_plus(baseProjectsGroup);
        } else if (property == GuiComponentProperties.TEXT_AREA_RESIZABLE) {
            // Works the opposite way from the others: the property is shown only on projects below
            // 6.6.
            return !BaseProjectVersions.platform_6_6_plus(baseProjectsGroup); // hide if has texArea.resizableDirection property
        }
        return true;
    }

    /**
     * True for every component except the listed button and link types; checkVersion uses it to
     * pick the platform version that gates ICON.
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
     * Fills fieldsLayout for the current component: the ID field first, then every other valid
     * property in name order. Called from refresh after the layout has been emptied.
     */
    private void createPropertiesContainer() {
        // Seeded with the grid position properties so they are never added to fieldsLayout; they
        // live in gridRowPropLayout instead.
        Set<ComponentProperty> existingProperties = new HashSet<>(gridRowProps);

        // The whole grid position block is hidden for components that GRID_ROW does not apply to;
        // initGridRowPropLayout then skips loading values.
        gridRowPropLayout.setVisible(GuiComponentProperties.GRID_ROW.isValid(component));

        initGridRowPropLayout();
        // Layout components get no ID row, and their ID stays out of existingProperties, so the
        // loop below may still add it if it passes the other checks.
        if (ComponentProperties.ID.isValid(component) && !(component instanceof Layout)) {
            propertyToFieldMap.put(ComponentProperties.ID,
                    addPropertyToGrid(ComponentProperties.ID, fieldsLayout));
            existingProperties.add(ComponentProperties.ID);
        }

        // Copied so that sorting does not touch the shared list; ObjectUtils.compare is null-safe
        // and sorts a null name first.
        List<ComponentProperty> componentProperties = new ArrayList<>(ComponentProperties.getProperties());
        Collections.sort(componentProperties, new Comparator<ComponentProperty>() {
            @Override
            public int compare(ComponentProperty o1, ComponentProperty o2) {
                return ObjectUtils.compare(getPropertyName(o1), getPropertyName(o2));
            }
        });

        for (ComponentProperty property : componentProperties) {
            // A property is shown only if it is not already placed, applies to the component,
            // passes the version gate and is neither deprecated nor hidden.
            if (!existingProperties.contains(property) && property.isValid(component) && checkVersion(property)
                    && !isDeprecatedProperty(property) && !doNotShowOnPropertiesTab(property)) {
                Field field = addPropertyToGrid(property, fieldsLayout);
                propertyToFieldMap.put(property, field);
            }
        }
    }

    /**
     * Places a label and field pair in one row that spans both columns of fieldsLayout. E.g. with
     * the cursor on row 5, the grid grows to 6 rows and the wrap covers cells (0,5) to (1,5).
     */
    private void addPropertyFieldWithWrap(Label label, Field field) {
        HorizontalLayout wrap = new HorizontalLayout();
        wrap.setSpacing(true);
        wrap.setWidth(100f, Unit.PERCENTAGE);
        wrap.addComponents(label, field);
        wrap.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
        wrap.setExpandRatio(field, 1f);
        wrap.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        wrap.setSizeFull();

        int rows = fieldsLayout.getCursorY();
        fieldsLayout.setRows(rows + 1);
        fieldsLayout.addComponent(wrap, 0, rows, 1, rows);
    }

    @Nullable
    public Field getField(ComponentProperty property) {
        return propertyToFieldMap.get(property);
    }

    /**
     * Reloads the persistent grid position fields for a new component. Their entries are always
     * present, because clearMap keeps them and createField registered them in the constructor.
     */
    private void initGridRowPropLayout() {
        if (gridRowPropLayout.isVisible()) {
            for (ComponentProperty property : gridRowProps) {
                Field field = propertyToFieldMap.get(property);
                // Read-only is lifted first so the new value can be written; edit rights are then
                // applied again from the current component.
                field.setReadOnly(false);
                Object value = property.getValue(component);
                FormHelper.setPropertyValue(field, value);
                if (component != null) {
                    // With a null component the field is left editable.
                    field.setReadOnly(!UiHelper.canEditComponent(component));
                }
                updateFieldInheritanceStyle(field, property);
            }
        }
    }

    /**
     * Two columns: captions in column 0 and fields in column 1, which takes all spare width
     * through its expand ratio.
     */
    private void createPropsLayout() {
        fieldsLayout = new GridLayout(2, 1);
        fieldsLayout.setHideEmptyRowsAndColumns(true);
        fieldsLayout.setWidth(100, Unit.PERCENTAGE);
        fieldsLayout.setStyleName("properties-tab");
        fieldsLayout.setMargin(true);
        fieldsLayout.setSpacing(true);
        fieldsLayout.setColumnExpandRatio(1, 1.0f);
        addComponent(fieldsLayout);
    }

    /**
     * Builds the fixed row, column, rowspan and colspan editors once; columns 1 and 3 hold fields
     * and share the spare width.
     */
    private void createGridRowPropLayot() {
        gridRowPropLayout = new GridLayout(4, 2);
        gridRowPropLayout.setHideEmptyRowsAndColumns(true);
        gridRowPropLayout.setWidth(100, Unit.PERCENTAGE);
        gridRowPropLayout.setMargin(true);
        gridRowPropLayout.setSpacing(true);
        gridRowPropLayout.setColumnExpandRatio(1, 1.0f);
        gridRowPropLayout.setColumnExpandRatio(3, 1.0f);
        addComponent(gridRowPropLayout);

        for (ComponentProperty property : gridRowProps) {
            Field layoutField = createField(property);
            layoutField.setWidth(100, Unit.PERCENTAGE);
            // The caption moves to a separate label and the field's own caption is cleared, so it
            // is not drawn twice.
            Label captionLabel = new Label(layoutField.getCaption());
            captionLabel.setWidthUndefined();
            gridRowPropLayout.addComponent(captionLabel);
            gridRowPropLayout.setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);
            layoutField.setCaption(null);
            gridRowPropLayout.addComponent(layoutField);
        }
    }

    /**
     * Adds one caption and field row to the given grid at its cursor and then moves to a new line.
     * The caption is read before it is nulled, so checkRequired inside createField still sees it.
     */
    private Field addPropertyToGrid(ComponentProperty property, GridLayout gridLayout) {
        Field field = createField(property);
        Label captionLab = new Label(field.getCaption());
        captionLab.setWidthUndefined();
        HorizontalLayout captionLabLayout = new HorizontalLayout();
        // Fixed-height wrapper so the label centres vertically against fields of different
        // heights.
        captionLabLayout.setHeight("30px");
        captionLabLayout.addComponent(captionLab);
        captionLabLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
        gridLayout.addComponent(captionLabLayout);
        gridLayout.setComponentAlignment(captionLabLayout, Alignment.MIDDLE_LEFT);
        field.setCaption(null);
        field.setWidth(100, Unit.PERCENTAGE);
        gridLayout.addComponent(field);
        gridLayout.setComponentAlignment(field, Alignment.MIDDLE_RIGHT);
        gridLayout.newLine();
        return field;
    }

    /**
     * FORMATTER is hidden only for plain TextField components; other components still show it.
     */
    private boolean isDeprecatedProperty(ComponentProperty property) {
        return component instanceof TextField && GuiComponentProperties.FORMATTER == property;
    }

    /**
     * Switching the target keeps the grid position fields but drops every other field and
     * listener, then rebuilds the list for the new component.
     */
    public void setComponent(Component component) {
        this.component = component;
        clearMap(propertyToFieldListenerMap);
        clearMap(propertyToFieldMap);

        refresh();
    }

    /**
     * Removes every entry except the four grid position ones. Keys are collected first because
     * removing from a HashMap while iterating its keySet would throw
     * ConcurrentModificationException.
     */
    public void clearMap(Map<ComponentProperty, ?> map) {
        List<ComponentProperty> toRemove = new ArrayList<>();
        for (ComponentProperty componentProperty : map.keySet()) {
            if (!gridRowProps.contains(componentProperty)) {
                toRemove.add(componentProperty);
            }
        }
        for (ComponentProperty componentProperty : toRemove) {
            map.remove(componentProperty);
        }
    }

    /**
     * Unmodifiable XML properties and the UNKNOWN placeholder never get a field.
     */
    private boolean doNotShowOnPropertiesTab(ComponentProperty property) {
        return property instanceof UnmodifiableXmlComponentProperty || property == ComponentProperties.UNKNOWN;
    }


    /**
     * Old fields are removed from the layout before the map is rebuilt, so stale rows never stay
     * beside new ones.
     */
    private void refresh() {
        fieldsLayout.removeAllComponents();
        createPropertiesContainer();
    }

    /**
     * Chooses the widget by checking the property in a fixed order, loads its value, then adds
     * validators, edit rights, styles and listeners. The order of branches matters: width and
     * height get SizeTextField even if they have options, and any other property with options
     * becomes a ComboBox whatever its type.
     */
    private Field createField(ComponentProperty property) {
        Map<Object, String> options = null;
        ComponentProperty.OptionsType optionsType = property.getOptionsType();
        // Options are fetched only for properties with an options type; the result stays null
        // otherwise, which sends such properties past the combo box branch.
        if (optionsType != ComponentProperty.OptionsType.NONE) {
            options = property.getOptions(component, tools.getScreen());
        }

        String caption = getPropertyName(property);
        Field field;

        if (property == GuiComponentProperties.WIDTH || property == GuiComponentProperties.HEIGHT
                || property == GuiComponentProperties.POPUP_BUTTON_MENU_WIDTH) {
            field = new SizeTextField(null);
            field.setCaption(caption);
            ((SizeTextField) field).setImmediate(true);
        } else if (property == GuiComponentProperties.HTML_BOX_TEMPLATE) {
            field = new HtmlTemplateField(app, component);
        } else if (property instanceof SplitPositionComponentProperty) {
            field = new TextField();
            ((TextField) field).setNullRepresentation("");
            field.setCaption(caption);
            ((TextField) field).setImmediate(true);
        } else if (property instanceof MarginComponentProperty) {
            field = new MarginsField();
            field.setCaption(caption);
            // The outer margin of a group box cannot be edited while the box is shown as a panel.
            if (property == GuiComponentProperties.GROUPBOX_OUTER_MARGIN) {
                GroupBoxLayout groupBox = (GroupBoxLayout) component;
                field.setEnabled(!groupBox.isShowAsPanel());
            }
        } else if (property == GuiComponentProperties.GRID_COLUMNS) {
            field = new GridLayoutColumnsField();
            field.setCaption(caption);
        } else if (property == GuiComponentProperties.IFRAME_SCREEN) {
            field = createIFrameScreenField(options);
            field.setCaption(caption);
        } else if (options != null) {
            final ComboBox sel;
            if (optionsType == ComponentProperty.OptionsType.STRICT) {
                sel = new ComboBox(caption);
                sel.setNewItemsAllowed(false);
            } else {
                sel = new ComboBox(caption);
                sel.setNewItemsAllowed(true);
                sel.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                    public void addNewItem(String newItemCaption) {
                        if (!sel.containsId(newItemCaption)) {
                            Item item = sel.addItem(newItemCaption);
                            item.getItemProperty(OPTIONS_PROP_ID).setValue(newItemCaption);
                            sel.setValue(newItemCaption);
                        }
                    }
                });
            }
            // Null selection is turned off, so the only way to show an empty value is the
            // select(null) call made when loading a missing value.
            sel.setNullSelectionAllowed(false);
            sel.setImmediate(true);
            sel.addContainerProperty(OPTIONS_PROP_ID, String.class, "");
            // Item ids are the option keys as strings and captions are the option values, so the
            // field value is the key text, not the caption.
            for (Map.Entry<Object, String> option : options.entrySet()) {
                String id = option.getKey().toString();
                Item item = sel.addItem(id);
                item.getItemProperty(OPTIONS_PROP_ID).setValue(option.getValue());
            }
            sel.setItemCaptionPropertyId(OPTIONS_PROP_ID);
            sel.setFilteringMode(FilteringMode.CONTAINS);
            field = sel;
        } else if (property == GuiComponentProperties.STYLE_NAME && BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup())) {
            field = createStyleNameField(caption);
        } else if (property.getType() == ComponentProperty.Type.STRING) {
            if (property instanceof Localizable) {
                if (property == GuiComponentProperties.ICON
                        || property == GuiComponentProperties.TOKEN_LIST_ADD_BUTTON_ICON
                        || property == GuiComponentProperties.TOKEN_LIST_CLEAR_BUTTON_ICON
                        || property == GuiComponentProperties.FILE_UPLOAD_BUTTON_ICON
                        || property == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_ICON) {
                    field = createIconField(caption);
                } else {
                    field = createLocalizableTextField(caption);
                }
            } else {
                field = new TextField(caption);
                ((TextField) field).setNullRepresentation("");
                ((TextField) field).setImmediate(true);
            }
        } else if (property.getType() == ComponentProperty.Type.BOOLEAN) {
            field = new CheckBox(caption);
            ((CheckBox) field).setImmediate(true);
        } else if (property.getType() == ComponentProperty.Type.LAYOUT) {
            if (property instanceof Localizable) {
                field = createLocalizableTextField(caption);
            } else {
                field = new TextField(caption);
                ((TextField) field).setImmediate(true);
            }
        } else if (property.getType() == ComponentProperty.Type.RESOURCE) {
            field = new TextField(caption);
            ((TextField) field).setDescription("Resource URL<br/>ComponentProperty http:// and theme:// supported");
            ((TextField) field).setImmediate(true);
        } else if (property.getType() == ComponentProperty.Type.DATE) {
            // Date values use the ISO-style yyyy-MM-dd format under a UK locale.
            PopupDateField df = new PopupDateField(caption);
            df.setDateFormat("yyyy-MM-dd");
            // Each call replaces the last, so the field ends with DAY resolution.
            df.setResolution(Resolution.YEAR);
            df.setResolution(Resolution.MONTH);
            df.setResolution(Resolution.DAY);
            df.setLocale(Locale.UK);
            field = df;
        } else if (property instanceof ObjectComponentProperty) {
            final ObjectPropertyHandler handler = ((ObjectComponentProperty) property).createHandler(component, app, tools.getScreen(), tools.getCodeNavigator());
            field = new ObjectPropertyField(caption, handler);
        } else if (property instanceof MethodInvokeComponentProperty) {
            field = new MethodInvokeField(caption, component, tools.getCodeNavigator(), app);
        } else if (property instanceof ResourceViewResourceComponentProperty) {
            field = new ResourceField(caption, new ResourceEditor(app));
        } else if (property == ComponentProperties.ID) {
            field = new ComponentIdFiled(caption, component, tools.getComponentHierarchy());
        } else {
            field = new TextField(caption);
            ((TextField) field).setImmediate(true);
            ((TextField) field).setNullRepresentation("");
        }

        // The ID field gets its own validator and rename listener; it skips the generic value
        // loading below because the value is set here directly.
        if (property == ComponentProperties.ID) {
            field.addValidator(new Validator() {
                @Override
                public void validate(Object value) throws InvalidValueException {
                    // An id passes when no component has it or when the owner is the edited
                    // component itself. E.g. keeping "table1" on table1 passes, while giving
                    // another component "table1" fails.
                    if (value != null) {
                        if (tools.findComponent(String.valueOf(value)) != null) {
                            if (tools.findComponent(String.valueOf(value)) != component) {
                                throw new InvalidValueException("Name must be unique.");
                            }
                        }
                    }
                }
            });

            field.setValue(tools.getComponentId(component));
            // Made read-only when ComponentHelper.containsStyleName matches the component against
            // "inherited" or "modified".
            field.setReadOnly(ComponentHelper.containsStyleName(component, "inherited", "modified"));
            prevIdValue = tools.getComponentId(component);
            final Field idField = field;
            idField.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(final Property.ValueChangeEvent event) {
                    String propertyValue = (String) event.getProperty().getValue();
                    // Also absorbs the change event caused by the trim below, once that event
                    // arrives with a value equal to prevIdValue.
                    if (ObjectUtils.equals(propertyValue, prevIdValue)) {
                        return; // skip unchanged values
                    }
                    // Surrounding whitespace is removed by writing the trimmed value back, which
                    // fires a new change event; e.g. " table1 " becomes "table1" and processing
                    // goes on in that second event.
                    String trimmed = propertyValue != null ? propertyValue.trim() : null;
                    if (!ObjectUtils.equals(trimmed, propertyValue)) {
                        idField.setValue(trimmed);
                        return;
                    }

                    // If the old id was the screen's focus or lookup component, that screen
                    // reference follows the rename.
                    if (prevIdValue != null && prevIdValue.equals(tools.getScreen().getFocusComponent())) {
                        tools.getScreen().setFocusComponent(propertyValue);
                    }
                    if (prevIdValue != null && prevIdValue.equals(tools.getScreen().getLookupComponent())) {
                        tools.getScreen().setLookupComponent(propertyValue);
                    }
                    // Rewrites references to the old id held by other components in the same
                    // layout.
                    updateIdDependencies(prevIdValue, propertyValue);
                }
            });
        } else {
            // validators
            if (property == GuiComponentProperties.FIELD_GROUP_FIELD_CAPTION_WIDTH) {
                field.addValidator(new FieldCaptionWidthFieldValidator());
            } else if (property == GuiComponentProperties.PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL){
                field.addValidator(new UnusedPropertiesVerticalValidator());
            } else if (property == GuiComponentProperties.RESOURCE_VIEW_RESOURCE && component instanceof Image) {
                // For Image components, a resource value is rejected while the image property
                // field holds text. The other field is read from the map when validation runs, so
                // creation order does not matter.
                field.addValidator((Validator & Serializable) resourceValue -> {
                    Field imagePropertyField = propertyToFieldMap.get(GuiComponentProperties.IMAGE_PROPERTY);
                    if (imagePropertyField != null) {
                        if (resourceValue != null && !resourceValue.equals("") && StringUtils.isNotEmpty((String) imagePropertyField.getValue())) {
                            throw new Validator.InvalidValueException(IMAGE_VALIDATION_MESSAGE);
                        }
                    }
                });
            } else if (property == GuiComponentProperties.IMAGE_PROPERTY) {
                // Mirror of the check above: a non-empty image property is rejected while the
                // resource field has any non-null value.
                field.addValidator((Validator & Serializable) imagePropertyValue -> {
                    Field resourceField = propertyToFieldMap.get(GuiComponentProperties.RESOURCE_VIEW_RESOURCE);
                    if (StringUtils.isNotEmpty((String) imagePropertyValue) && resourceField != null && resourceField.getValue() != null) {
                        throw new Validator.InvalidValueException(IMAGE_VALIDATION_MESSAGE);
                    }
                });
            } else if (property == GuiComponentProperties.LINK_REL) {
                ((TextField) field).setInputPrompt("noopener noreferrer");
            } else if (property == GuiComponentProperties.SUGGESTION_FIELD_POPUP_WIDTH) {
                field.addValidator(new SuggestionFieldPopupWidthValidator());
            }
            // If reading the value fails, the error is printed and the field keeps its default,
            // but it is still returned and wired up below.
            try {
                if (component != null) {
                    Object value = property.getValue(component);
                    if (field instanceof AbstractSelect) {
                        AbstractSelect select = (AbstractSelect) field;
                        // Values are matched as strings and an empty string counts as no value. A
                        // value missing from the options is added so the select can show it.
                        String strValue = value == null ? null : Strings.emptyToNull(value.toString());
                        if (strValue != null && !select.containsId(strValue)) {
                            Item item = select.addItem(strValue);
                            // Only non-strict items get their text as caption; a value added to a
                            // STRICT list keeps the container default caption "".
                            if (optionsType == ComponentProperty.OptionsType.NON_STRICT) {
                                item.getItemProperty(OPTIONS_PROP_ID).setValue(strValue);
                            }
                        }
                        select.select(strValue);

                    } else {
                        FormHelper.setPropertyValue((Property) field, value);
                    }
                }
            } catch (Exception e) {
                System.out.println("Could not get value for " + property);
                e.printStackTrace();
            }
        }

        // Edit rights can only lock a field here, never unlock it, so an ID field already locked
        // by inheritance stays locked.
        if (!field.isReadOnly() && component != null) {
            field.setReadOnly(!UiHelper.canEditComponent(component));
            // Width and height are also read-only while the component carries the matching
            // presentation user data (widthPresentationValue or heightPresentationValue).
            if (property == GuiComponentProperties.WIDTH || property == GuiComponentProperties.HEIGHT) {
                boolean isSizeAsPresentation = property == GuiComponentProperties.WIDTH && FormHelper.getUserData((AbstractComponent) component, "widthPresentationValue") != null
                        || property == GuiComponentProperties.HEIGHT && FormHelper.getUserData((AbstractComponent) component, "heightPresentationValue") != null;
                field.setReadOnly(field.isReadOnly() || isSizeAsPresentation);
            }
        }

        // Styles set here reflect the inheritance state at creation; FieldListener refreshes them
        // after edits on extending screens.
        updateFieldInheritanceStyle(field, property);

        // Registering here is what puts the grid position fields into the map, since the
        // constructor adds them to the grid directly.
        propertyToFieldMap.put(property, field);

        // Each FieldListener is kept per property in propertyToFieldListenerMap and registered on
        // the field, so edits reach the change manager.
        FieldListener listener = new FieldListener(property, field);
        propertyToFieldListenerMap.put(property, listener);
        field.addValueChangeListener(listener);

        // Lets every property react to this one changing: each entry's otherPropertyChanged gets
        // the changed property, its new value, that entry's own field, the component and the
        // screen.
        field.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Iterator<Map.Entry<ComponentProperty, Field>> iterator = propertyToFieldMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<ComponentProperty, Field> entry = iterator.next();
                    entry.getKey().otherPropertyChanged(property, event.getProperty().getValue(), entry.getValue(), component, tools.getScreen());
                }
            }
        });

        // Both checks run last, on the finished field, while it still has its caption.
        checkEnabled(property, field);
        checkRequired(property, field);

        return field;
    }

    /**
     * Fields that the component lists as required get a required flag and an error text built from
     * the caption; FieldListener shows that error when the value is null or blank.
     */
    private void checkRequired(ComponentProperty property, Field field) {
        if (component instanceof HasRequiredProperties && ((HasRequiredProperties) component).getRequiredProperties().contains(property)) {
            field.setRequired(true);
            field.setRequiredError("Field "+field.getCaption()+" is required");
        }
    }

    /**
     * For method-invoke fields, the navigate button is enabled only when the screen's controller
     * can be edited.
     */
    private void checkEnabled(ComponentProperty property, Field field) {
        if (property instanceof MethodInvokeComponentProperty && field instanceof NavigateTextField) {
            ((NavigateTextField) field).getButton().setEnabled(tools.getScreen().isControllerEditable());
        }
    }

    /**
     * Shows inheritance state on extending screens: PARENT gives "inherited", MODIFIED gives
     * "modified", and any other state or no entry gives neither. The state is looked up by
     * property name.
     */
    private void updateFieldInheritanceStyle(Field field, ComponentProperty property) {
        if (component instanceof Inheritable) {
            // Both styles are cleared first, so a change from MODIFIED to PARENT, or to no state,
            // leaves at most one style.
            field.removeStyleName("inherited");
            field.removeStyleName("modified");
            InheritanceState state = ((Inheritable) component).getInheritanceMap().get(property.getProperty());
            if (state != null) {
                switch (state) {
                    case PARENT:
                        field.addStyleName("inherited");
                        break;
                    case MODIFIED:
                        field.addStyleName("modified");
                        break;
                }
            }
        }
    }

    /**
     * Style names are picked through a PickerField whose plus action opens a StyleNameEditor
     * window bound to this field.
     */
    private Field createStyleNameField(String caption) {
        PickerField styleField = new PickerField();
        styleField.setCaption(caption);
        AbstractPickerField.Action addAction = new AbstractPickerField.Action("addStyle") {
            @Override
            protected void actionPerformed(com.vaadin.ui.Button.ClickEvent event, AbstractPickerField pickerField) {
                StyleNameEditor styleNameEditor = new StyleNameEditor(app, styleField);
                app.showWindow(styleNameEditor);
            }
        };
        addAction.setIcon(FontAwesome.PLUS);
        styleField.addAction(addAction);
        return styleField;
    }

    /**
     * Icon properties use a localizable text field with an extra ellipsis action that opens an
     * icon picker for the screen's module.
     */
    private Field createIconField(String caption) {
        LocalizableTextField iconField = createLocalizableTextField(caption);
        Map<FontIcon, LocalizableTextField.Action> map = new HashMap<>();
        map.put(FontAwesome.ELLIPSIS_H, new IconSelectAction(app, tools.getScreen().getModule(), iconField));
        iconField.addExtraAction(map);
        return iconField;
    }

    /**
     * The action opens the localized message editor on the current text; the window is shown only
     * when editMessage returns true, and CommitToField writes the result back into this field.
     */
    private LocalizableTextField createLocalizableTextField(String caption) {
        final LocalizableTextField field = new LocalizableTextField(caption);
        field.addAction(new LocalizableTextField.Action() {
            @Override
            public void actionPerformed(com.vaadin.ui.Button.ClickEvent event, String currentValue) {
                final LocMessageEditor messageEditor = app.getBean(LocMessageEditor.class);
                if (messageEditor.editMessage(tools.getScreen(), currentValue, new LocMessageEditor.CommitToField(field))) {
                    app.showWindow(messageEditor);
                }
            }
        });
        return field;
    }

    /**
     * Items are the option captions, not their keys, so the selected value is the text passed to
     * project.getScreen when the go-to action runs.
     */
    private Field createIFrameScreenField(Map<Object, String> options) {
        LookupPickerField field = new LookupPickerField();

        options.values().forEach(field::addItem);
        field.setFilteringMode(FilteringMode.CONTAINS);
        field.setNullSelectionAllowed(false);

        final EventEngine eventEngine = app.getBean(EventEngine.class);
        LookupPickerField.Action goToScreenAction = new LookupPickerField.Action("goToScreen") {
            @Override
            protected void actionPerformed(com.vaadin.ui.Button.ClickEvent event, Object currentValue) {
                // With no selection or an unknown name, getScreen gives null and the user is asked
                // to pick a screen instead of navigating.
                Screen screen = project.getScreen((String) field.getValue());
                if (screen != null) {
                    eventEngine.post(new GoToScreenEvent(screen));
                } else {
                    app.showWrapNotification("Please select screen");
                }
            }
        };
        goToScreenAction.setIcon(FontAwesome.ARROW_RIGHT);
        goToScreenAction.setDescription("Open screen");
        field.addAction(goToScreenAction);

        return field;
    }

    /**
     * Pushes a change made outside the panel into the matching field. Properties with no field,
     * such as ones hidden for this component, are only logged at warn level.
     */
    @Override
    public void componentPropertyChange(Component component, ComponentProperty property, Object newValue) {
        Field field = propertyToFieldMap.get(property);
        if (field != null) {
            FormHelper.setPropertyValue(field, newValue);
        } else {
            log.warn("Field not found for " + property);
        }
    }

    /**
     * Writes a field edit to the component through the change manager and then refreshes what
     * depends on it. Failures raised as SilentException are shown on the field.
     */
    private class FieldListener implements Property.ValueChangeListener {
        private final ComponentProperty property;
        private final Field field;

        public FieldListener(ComponentProperty property, Field field) {
            this.property = property;
            this.field = field;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            try {
                Object newValue = event.getProperty().getValue();
                // Repeated events carrying the same id stop here; otherwise the new id is stored
                // as the previous value for the next edit.
                if (property == ComponentProperties.ID) {
                    if (prevIdValue != null && prevIdValue.equals(newValue)) {
                        return; // ignore unchanged value
                    }
                    prevIdValue = newValue;
                }
                // A required field with a null or blank value shows its required error, but the
                // value is still passed to the change manager.
                if (field.isRequired() && (newValue == null || newValue instanceof String && StringUtils.isBlank((String) newValue))) {
                    setFieldError(new UserError(field.getRequiredError()));
                } else {
                    setFieldError(null);
                }
                changeManager.setComponentProperty(component, property, newValue);
                // The inheritance state of the whole tree is recomputed after each edit on an
                // extending screen; grid position edits skip this.
                if (tools.isScreenExtends() && !gridRowProps.contains(property)) {
                    inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
                    updateFieldInheritanceStyle(field, property);
                }

                tools.getComponentHierarchy().screenChanged();
                tools.getLayoutEditor().markAsDirty();
            } catch (SilentException e) {
                // Replaces any required error set above with the exception's message.
                setFieldError(new UserError(e.getMessage()));
            }
        }

        /**
         * Only fields that are AbstractComponents can show an error; for others the message is
         * dropped.
         */
        private void setFieldError(ErrorMessage msg) {
            if (field instanceof AbstractComponent) {
                AbstractComponent abstractComponent = (AbstractComponent) field;
                abstractComponent.setComponentError(msg);
            }
        }
    }

    /**
     * Visits every child of the layout holding the edited component and retargets references from
     * prevId to currId; the first matching case is used for each child.
     */
    private void updateIdDependencies(final Object prevId, final Object currId) {
        Layout layout = ModelHelper.findLayout(component);
        ModelHelper.acceptChildrenRecursively(layout, new ModelHelper.ComponentVisitor() {
            @Override
            public void visit(Component child) {
                if (component instanceof GuiComponent.ActionsHolder && child instanceof GuiComponent.ActionOwner) {
                    GuiComponent.ActionOwner actionOwner = (GuiComponent.ActionOwner) child;
                    String actionValue = actionOwner.getAction();
                    // Actions are matched by the prefix "prevId."; e.g. with prevId "table1",
                    // currId "customers" and action "table1.create", the text from the first dot
                    // on is kept, giving "customers.create".
                    if (actionValue != null && actionValue.startsWith(prevId + ".")) {
                        // A blank new id clears the action to null instead of building one such as
                        // ".create".
                        String newValueAction = StringUtils.isBlank((String) currId) ? null : currId + actionValue.substring(actionValue.indexOf('.'));
                        changeManager.setComponentProperty(child, GuiComponentProperties.ACTION, newValueAction);
                    }
                } else if (component instanceof Table && child instanceof TableButton) {
                    String forTableValue = ((TableButton) child).getForTable();
                    if (forTableValue != null && forTableValue.equals(prevId)) {
                        changeManager.setComponentProperty(child, GuiComponentProperties.TABLE_BUTTON_FOR_TABLE, currId);
                    }
                } else if (component instanceof Table && child instanceof Filter) {
                    String applyToValue = ((Filter) child).getApplyTo();
                    if (applyToValue != null && applyToValue.equals(prevId)) {
                        changeManager.setComponentProperty(child, GuiComponentProperties.FILTER_APPLY_TO, currId);
                    }
                }
            }
        });
    }

}
