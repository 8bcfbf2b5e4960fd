/*
 * Builds a two-column property sheet for the selected screen-designer component, with a caption
 * label and an editing field for each property. setComponent rebuilds the main grid from all known
 * properties sorted by name, keeping only those valid for the component, supported by the base
 * project version (checkVersion) and not excluded. The four grid-position fields are created once
 * in the constructor and only refreshed on each selection. createField picks a widget by property
 * identity, options, type or class, loads the current value, and attaches listeners that push
 * edits to both the inheritance updater and the PropertyChangeManager. The editor also listens to
 * that manager and writes its notifications back into the matching field from propertyToFieldMap,
 * and renaming a component id rewrites link properties elsewhere in the layout that held the old
 * id.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.event.OpenScreenEvent;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.version.ArtifactVersion;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.validation.CaptionWidthValidator;
import com.telsaria.studio.ui.common.validation.PivotUnusedPropertiesValidator;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.screendesign.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.sd.layout.components.GridLayoutColumnsField;
import com.telsaria.studio.ui.sd.layout.components.MarginsField;
import com.telsaria.studio.ui.sd.layout.components.ResourceField;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.components.htmltemplate.HtmlTemplateField;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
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
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentLinkProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnmodifiableXmlComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ResourceEditor;
import com.telsaria.studio.ui.task.ComponentEditability;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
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
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-selection state lives in component and the two property maps; grid position entries in both
 * maps survive a reselection (see clearMap), everything else is rebuilt by setComponent.
 */
public class TabularPropertiesEditor extends VerticalLayout implements PropertyChangeManager.ComponentPropertyListener {

    private static final String STYLENAME = "property-editor";

    App app;

    Project project;

    /**
     * Selected component; null until the first setComponent, which is why createField and
     * initGridRowPropLayout test it before reading values.
     */
    Component component;

    /**
     * Field shown for each property; used to apply manager notifications and by FieldListener to
     * find the timeout field. Grid position entries are kept across reselection because those
     * fields are reused.
     */
    protected Map<ComponentProperty, Field> propertyToFieldMap = new HashMap<>();

    /**
     * Cleared in step with propertyToFieldMap by setComponent, keeping the same grid position
     * entries.
     */
    private Map<ComponentProperty, FieldListener> propertyToFieldListenerMap = new HashMap<>();

    /**
     * Used to detect changed component id
     */
    Map<ComponentProperty, Object> oldValueMap = new HashMap<>();

    EditorTools tools;

    ComponentInheritanceUpdater inheritanceManager;

    PropertyChangeManager changeManager;

    /**
     * Container property holding each combo box item's display caption; the item ids themselves
     * are option keys as strings.
     */
    public static final String OPTIONS_PROP_ID = "Name";

    private Logger log = LoggerFactory.getLogger(getClass());

    private GridLayout gridRowPropLayout;

    private GridLayout fieldsLayout;

    /**
     * The four placement properties, laid out as label/field pairs in their own layout; they are
     * skipped by the main sorted list and kept by clearMap.
     */
    final List<ComponentProperty> gridRowProps = Arrays.asList(
            GuiComponentProperties.GRID_ROW,
            GuiComponentProperties.GRID_COLUMN,
            GuiComponentProperties.GRID_ROWSPAN,
            GuiComponentProperties.GRID_COLSPAN);

    /**
     * Order matters: project must be set before any checkVersion call, the grid-row layout is
     * added above the main fields layout, and the grid-row fields are created while component is
     * still null, so they start with no value and are not locked by task editability.
     */
    public TabularPropertiesEditor(App app,
                                   EditorTools tools,
                                   ComponentInheritanceUpdater inheritanceManager,
                                   PropertyChangeManager changeManager) {
        this.app = app;
        this.project = app.getBean(Project.class);
        addStyleName(STYLENAME);
        setSpacing(true);
        setWidth(100, Unit.PERCENTAGE);
        setHeightUndefined();
        this.tools = tools;
        this.inheritanceManager = inheritanceManager;
        createGridRowPropLayot();
        createPropsLayout();

        this.changeManager = changeManager;
        // From here on, manager notifications reach componentPropertyChange.
        this.changeManager.addListener(this);
    }

    /**
     * Each branch maps a group of properties to one ProjectGroups capability and the first
     * matching branch wins; properties not listed anywhere are shown for every version. For
     * example ICON on a non-button component is decided by the upload capability before the text
     * branch below is reached.
     */
    private boolean checkVersion(ComponentProperty prop) {
        ArtifactVersion baseVersion = project.getBaseProjectsGroup();
        boolean supportsBasic = ProjectGroups.supportsBasicProperties(baseVersion);

        if (component instanceof FileUploadField && prop == GuiComponentProperties.FILE_SIZE_LIMIT) {
            return supportsBasic;
        }

        if (component instanceof Table && (prop == GuiComponentProperties.TABLE_SHOW_SELECTION ||
                                           prop == GuiComponentProperties.TABLE_COLUMN_HEADER_VISIBLE)) {
            return supportsBasic;
        }

        // Every SplitPositionComponentProperty instance is gated by the basic capability, whatever
        // the component.
        if (prop instanceof SplitPositionComponentProperty) {
            return supportsBasic;
        }

        boolean supportsNewUploadProperties = ProjectGroups.supportsUploadProperties(baseVersion);
        if (component instanceof FileUploadField &&
                prop == GuiComponentProperties.FILE_UPLOAD_PERMITTED_EXTENSIONS) {
            return supportsNewUploadProperties;
        }

        // ICON on the six classes excluded by isNewIconComponent falls through to the HasIcon64
        // test in the text branch, or is shown by default.
        if (prop == GuiComponentProperties.ICON && isNewIconComponent()) {
            return supportsNewUploadProperties;
        }

        if (prop == GuiComponentProperties.FILE_UPLOAD_DROP_ZONE ||
                prop == GuiComponentProperties.FILE_UPLOAD_DROP_ZONE_PROMPT ||
                prop == GuiComponentProperties.DATE_FIELD_RANGE_START ||
                prop == GuiComponentProperties.DATE_FIELD_RANGE_END ||
                prop == GuiComponentProperties.LOOKUP_NULL_OPTION_VISIBLE ||

                prop == GuiComponentProperties.TWIN_COLUMN_LEFT_CAPTION ||
                prop == GuiComponentProperties.TWIN_COLUMN_RIGHT_CAPTION ||
                prop == GuiComponentProperties.GROUPBOX_SHOW_AS_PANEL ||
                prop == GuiComponentProperties.FILE_UPLOAD_SHOW_FILE_NAME ||

                prop == GuiComponentProperties.FILE_UPLOAD_BUTTON_CAPTION ||
                prop == GuiComponentProperties.FILE_UPLOAD_BUTTON_DESCRIPTION ||
                prop == GuiComponentProperties.FILE_UPLOAD_BUTTON_ICON ||

                prop == GuiComponentProperties.FILE_UPLOAD_SHOW_CLEAR_BTN ||
                prop == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_CAPTION ||
                prop == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_DESCRIPTION ||
                prop == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_ICON ||

                prop == GuiComponentProperties.FILE_UPLOAD_MODE ||

                prop == GuiComponentProperties.BUTTON_DISABLE_ON_CLICK) {
            return ProjectGroups.supportsDropZoneProperties(baseVersion);
        }

        // SETTINGS_ENABLED is split by component: non-Split components are checked against the
        // text capability here, Split components against the resizable capability further down.
        if (prop == GuiComponentProperties.TEXT_CASE_CONVERSION ||
                prop == GuiComponentProperties.RESPONSIVE ||
                ((prop == GuiComponentProperties.SETTINGS_ENABLED) && !(component instanceof Split)) ||
                prop == GuiComponentProperties.TEXT_CHANGE_TIMEOUT ||
                prop == GuiComponentProperties.TEXT_CHANGE_EVENT_MODE ||
                (prop == GuiComponentProperties.CAPTION && component instanceof HasCaption64) ||
                (prop == GuiComponentProperties.DESCRIPTION && component instanceof HasDescription64) ||
                (prop == GuiComponentProperties.ICON && component instanceof HasIcon64) ||
                prop == GuiComponentProperties.TABLE_TEXT_SELECTION_ENABLED ||

                prop == GuiComponentProperties.EMBEDDED_TYPE ||
                prop == GuiComponentProperties.EMBEDDED_SRC ||
                prop == GuiComponentProperties.EMBEDDED_RELATIVE_SRC) {
            return ProjectGroups.supportsTextProperties(baseVersion);
        }

        if (prop == GuiComponentProperties.DATA_GRID_EDITOR_ENABLED ||
                prop == GuiComponentProperties.DATA_GRID_EDITOR_BUFFERED ||
                prop == GuiComponentProperties.DATA_GRID_EDITOR_SAVE_CAPTION ||
                prop == GuiComponentProperties.DATA_GRID_EDITOR_CANCEL_CAPTION ||

                prop == GuiComponentProperties.TAB_INDEX ||

                prop == GuiComponentProperties.OPTIONS_ENUM ||
                prop == GuiComponentProperties.OPTION_LIST_NULL_OPTION_VISIBLE) {
            return ProjectGroups.supportsDataGridProperties(baseVersion);
        }

        if ((prop == GuiComponentProperties.SETTINGS_ENABLED && component instanceof Split) ||
                prop == GuiComponentProperties.TEXT_AREA_RESIZABLE_DIRECTION ||
                prop == GuiComponentProperties.TOKEN_LIST_LOOKUP_INPUT_PROMPT
        ) {
            return ProjectGroups.supportsResizableProperties(baseVersion);
        }

        // Inverse of the branch above, so for a given base version exactly one of
        // TEXT_AREA_RESIZABLE and TEXT_AREA_RESIZABLE_DIRECTION passes this check.
        if (prop == GuiComponentProperties.TEXT_AREA_RESIZABLE) {
            return !ProjectGroups.supportsResizableProperties(baseVersion);
        }

        return true;
    }

    /**
     * True unless the component is an instance of one of the six listed classes, subclasses
     * included.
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
     * props starts with the grid position properties so the loop skips them; ID is placed first,
     * above the sorted list, except for Layout components, and is then marked as placed too. The
     * rest are ordered by String.compareTo on the property name, so for example a property named
     * caption comes before one named width regardless of registry order.
     */
    private void createPropertiesContainer() {
        Set<ComponentProperty> props = new HashSet<>(gridRowProps);

        // Visibility follows GRID_ROW validity alone, and initGridRowPropLayout reads that
        // visibility, so this must run before it.
        gridRowPropLayout.setVisible(GuiComponentProperties.GRID_ROW.isValid(component));
        initGridRowPropLayout();

        if (ComponentProperties.ID.isValid(component) && !(component instanceof Layout)) {
            Field field = addPropertyToGrid(ComponentProperties.ID, fieldsLayout);
            propertyToFieldMap.put(ComponentProperties.ID, field);
            props.add(ComponentProperties.ID);
        }

        List<ComponentProperty> allProperties = new ArrayList<>(ComponentProperties.getProperties());
        Collections.sort(allProperties, new Comparator<ComponentProperty>() {
            @Override
            public int compare(ComponentProperty o1, ComponentProperty o2) {
                return o1.getProperty().compareTo(o2.getProperty());
            }
        });

        for (ComponentProperty componentProperty : allProperties) {
            // A property gets a row only if it passes all five tests: not already placed, valid
            // for the component, supported by the base version, not deprecated for this component,
            // and not hidden from this tab.
            if (!props.contains(componentProperty) &&
                    componentProperty.isValid(component) &&
                    checkVersion(componentProperty) && !isDeprecatedProperty(componentProperty) &&
                    !doNotShowOnPropertiesTab(componentProperty)) {
                Field field = addPropertyToGrid(componentProperty, fieldsLayout);
                propertyToFieldMap.put(componentProperty, field);
            }
        }
    }

    /**
     * Places a caption and field together across both columns of one row: rows are grown to
     * cursorY + 1 so the span fits at the cursor. Example: with cursorY 5, rows becomes 6 and the
     * wrapper occupies cells (0,5) to (1,5), the field taking all spare width.
     */
    private void addPropertyFieldWithWrap(Label captionLabel, Field field) {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);
        horizontalLayout.setWidth(100, Unit.PERCENTAGE);
        horizontalLayout.addComponents(captionLabel, field);
        horizontalLayout.setComponentAlignment(captionLabel, Alignment.MIDDLE_CENTER);
        horizontalLayout.setExpandRatio(field, 1);
        horizontalLayout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        horizontalLayout.setSizeFull();
        int cursorY = fieldsLayout.getCursorY();
        fieldsLayout.setRows(cursorY + 1);
        fieldsLayout.addComponent(horizontalLayout, 0, cursorY, 1, cursorY);
    }

    /**
     * Returns null for a property with no field for the current component, such as one filtered
     * out by checkVersion or isValid.
     */
    @Nullable
    public Field getField(ComponentProperty componentProperty) {
        return propertyToFieldMap.get(componentProperty);
    }

    /**
     * Rebinds the persistent position fields to the new component. Read-only is cleared first
     * because Vaadin fields refuse programmatic value changes while read-only, then it is
     * reapplied from task editability. The lookup relies on clearMap having kept these map
     * entries; without them field would be null.
     */
    private void initGridRowPropLayout() {
        if (gridRowPropLayout.isVisible()) {
            for (ComponentProperty gridRowProp : gridRowProps) {
                Field field = propertyToFieldMap.get(gridRowProp);
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, gridRowProp.getValue(component));
                // The read-only flag follows the newly selected component.
                if (component != null) {
                    boolean taskIsolationEditable = ComponentEditability.isEditable(component);
                    field.setReadOnly(!taskIsolationEditable);
                }
                updateFieldInheritanceStyle(field, gridRowProp);
            }
        }
    }

    /**
     * Column 0 holds labels and column 1 the fields, which takes all extra width. It starts with
     * one row and Vaadin extends the rows as addComponent moves the cursor past the bottom; empty
     * rows and columns are hidden.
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
     * Built once as 4 columns by 2 rows: GRID_ROW, GRID_COLUMN, GRID_ROWSPAN and GRID_COLSPAN fill
     * it in that order as label/field pairs, two pairs per row, with field columns 1 and 3 sharing
     * the extra width.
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

        for (ComponentProperty gridRowProp : gridRowProps) {
            Field<?> field = createField(gridRowProp);
            field.setWidth(100, Unit.PERCENTAGE);
            // The caption moves into its own Label and is cleared on the field, so it appears in
            // the neighbouring cell instead of above the field.
            Label label = new Label(field.getCaption());
            label.setWidthUndefined();
            gridRowPropLayout.addComponent(label);
            gridRowPropLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
            field.setCaption(null);
            gridRowPropLayout.addComponent(field);
        }
    }

    /**
     * Adds one row: the caption label inside a 30px-high wrapper in column 0 and the field in
     * column 1, then newLine returns the cursor to column 0 of the next row. Callers also put the
     * returned field into propertyToFieldMap.
     */
    private Field addPropertyToGrid(ComponentProperty prop, GridLayout formLayout) {
        Field field = createField(prop);
        Label label = new Label(field.getCaption());
        label.setWidthUndefined();
        HorizontalLayout propertyLayout = new HorizontalLayout();
        propertyLayout.setHeight("30px");
        propertyLayout.addComponent(label);
        propertyLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        formLayout.addComponent(propertyLayout);
        formLayout.setComponentAlignment(propertyLayout, Alignment.MIDDLE_LEFT);
        field.setCaption(null);
        field.setWidth(100, Unit.PERCENTAGE);
        formLayout.addComponent(field);
        formLayout.setComponentAlignment(field, Alignment.MIDDLE_RIGHT);
        formLayout.newLine();
        return field;
    }

    /**
     * FORMATTER is hidden only for TextField components; it stays listed for any other component
     * where it is valid.
     */
    private boolean isDeprecatedProperty(ComponentProperty property) {
        return component instanceof TextField &&
               GuiComponentProperties.FORMATTER == property;
    }

    /**
     * component is stored first because refresh and every field listener read this.component; both
     * maps then drop all entries except the grid position ones before the sheet is rebuilt.
     */
    public void setComponent(Component component) {
        this.component = component;
        clearMap(propertyToFieldListenerMap);
        clearMap(propertyToFieldMap);
        refresh();
    }

    /**
     * Keys are collected first and removed afterwards, since removing from a HashMap while
     * iterating its keySet throws ConcurrentModificationException.
     */
    public void clearMap(Map<ComponentProperty, ?> map) {
        List<ComponentProperty> removedKeys = new ArrayList<>();
        for (ComponentProperty componentProperty : map.keySet()) {
            if (!gridRowProps.contains(componentProperty)) {
                removedKeys.add(componentProperty);
            }
        }
        for (ComponentProperty componentProperty : removedKeys) {
            map.remove(componentProperty);
        }
    }

    /**
     * UnmodifiableXmlComponentProperty instances and the UNKNOWN property never get a row here.
     */
    private boolean doNotShowOnPropertiesTab(ComponentProperty componentProperty) {
        return (componentProperty instanceof UnmodifiableXmlComponentProperty) ||
                (componentProperty == ComponentProperties.UNKNOWN);
    }

    /**
     * Only the main fields are removed; the grid position layout is a separate child updated in
     * place by createPropertiesContainer.
     */
    private void refresh() {
        fieldsLayout.removeAllComponents();
        createPropertiesContainer();
    }

    /**
     * The widget is chosen in this order: exact property identity (WIDTH or HEIGHT, HTML template,
     * margins, grid columns, iframe screen) or split position class, then whether options exist,
     * then value type, then property class, with a plain TextField as fallback. Because options
     * are tested before type, a STRING or BOOLEAN property that offers options gets a combo box,
     * and ID reaches ComponentIdFiled only if it has no options and none of the listed types.
     */
    private Field createField(final ComponentProperty componentProperty) {
        Map<Object, String> options = null;
        ComponentProperty.OptionsType optionsType = componentProperty.getOptionsType();
        // options stays null for properties without an options type, which routes them past the
        // combo box branch.
        if (optionsType != ComponentProperty.OptionsType.NONE) {
            options = componentProperty.getOptions(component, tools.getScreen());
        }
        String caption = getPropertyName(componentProperty);
        Field field;
        if (componentProperty == GuiComponentProperties.WIDTH || componentProperty == GuiComponentProperties.HEIGHT) {
            field = new SizeTextField(null);
            field.setCaption(caption);
            ((SizeTextField) field).setImmediate(true);
        } else if (componentProperty == GuiComponentProperties.HTML_BOX_TEMPLATE) {
            field = new HtmlTemplateField(app, component);
        } else if (componentProperty instanceof SplitPositionComponentProperty) {
            field = new TextField();
            ((TextField) field).setNullRepresentation("");
            field.setCaption(caption);
            ((TextField) field).setImmediate(true);
        } else if (componentProperty == GuiComponentProperties.MARGIN) {
            field = new MarginsField();
            field.setCaption(caption);
        } else if (componentProperty == GuiComponentProperties.GRID_COLUMNS) {
            field = new GridLayoutColumnsField();
            field.setCaption(caption);
        } else if (componentProperty == GuiComponentProperties.IFRAME_SCREEN) {
            // IFRAME_SCREEN is tested before the generic options branch, so its option values
            // become picker items instead of combo box entries.
            field = createIFrameScreenField(options);
            field.setCaption(caption);
        } else if (options != null) {
            final ComboBox comboBox;
            // STRICT limits input to the listed keys; any other options type accepts typed text,
            // which the handler adds as an item whose id and caption are both that text, then
            // selects it.
            if (optionsType == ComponentProperty.OptionsType.STRICT) {
                comboBox = new ComboBox(caption);
                comboBox.setNewItemsAllowed(false);
            } else {
                comboBox = new ComboBox(caption);
                comboBox.setNewItemsAllowed(true);
                comboBox.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                    @Override
                    public void addNewItem(String newItemCaption) {
                        // containsId prevents a duplicate item when the typed text matches an
                        // existing key; select still runs, so the existing key becomes the value.
                        if (!comboBox.containsId(newItemCaption)) {
                            Item itm = comboBox.addItem(newItemCaption);
                            if (itm != null) {
                                itm.getItemProperty(OPTIONS_PROP_ID).setValue(newItemCaption);
                            }
                        }
                        comboBox.select(newItemCaption);
                    }
                });
            }
            comboBox.setNullSelectionAllowed(false);

            comboBox.setImmediate(true);
            comboBox.addContainerProperty(OPTIONS_PROP_ID, String.class, "");
            // Item ids are the keys converted with toString and captions are the option values.
            // Example: an entry mapping the key 3 to Large gives item id "3" shown as Large.
            for (Map.Entry<Object, String> entry : options.entrySet()) {
                Item item = comboBox.addItem(entry.getKey().toString());
                item.getItemProperty(OPTIONS_PROP_ID).setValue(entry.getValue());
            }
            comboBox.setItemCaptionPropertyId(OPTIONS_PROP_ID);
            comboBox.setFilteringMode(FilteringMode.CONTAINS);
            field = comboBox;
        } else if (componentProperty.getType() == ComponentProperty.Type.STRING) {
            if (componentProperty instanceof Localizable) {
                if (componentProperty == GuiComponentProperties.ICON ||
                        componentProperty == GuiComponentProperties.TOKEN_LIST_ADD_BUTTON_ICON ||
                        componentProperty == GuiComponentProperties.TOKEN_LIST_CLEAR_BUTTON_ICON ||
                        componentProperty == GuiComponentProperties.FILE_UPLOAD_BUTTON_ICON ||
                        componentProperty == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_ICON
                ) {
                    field = createIconField(caption);
                } else {
                    field = createLocalizableTextField(caption);
                }
            } else {
                field = new TextField(caption);
                ((TextField) field).setNullRepresentation("");
                ((TextField) field).setImmediate(true);
            }
        } else if (componentProperty.getType() == ComponentProperty.Type.BOOLEAN) {
            field = new CheckBox(caption);
            ((CheckBox) field).setImmediate(true);
        } else if (componentProperty.getType() == ComponentProperty.Type.LAYOUT) {
            if (componentProperty instanceof Localizable) {
                field = createLocalizableTextField(caption);
            } else {
                field = new TextField(caption);
                ((TextField) field).setImmediate(true);
            }
        } else if (componentProperty.getType() == ComponentProperty.Type.RESOURCE) {
            field = new TextField(caption);
            ((TextField) field).setDescription("Resource URL<br/>ComponentProperty http:// and theme:// supported");
            ((TextField) field).setImmediate(true);
        } else if (componentProperty.getType() == ComponentProperty.Type.DATE) {
            // Dates show as yyyy-MM-dd with the UK locale; of the three setResolution calls, the
            // last one, DAY, is the one in effect.
            PopupDateField dateField = new PopupDateField(caption);
            dateField.setDateFormat("yyyy-MM-dd");
            dateField.setResolution(Resolution.YEAR);
            dateField.setResolution(Resolution.MONTH);
            dateField.setResolution(Resolution.DAY);
            dateField.setLocale(Locale.UK);
            field = dateField;
        } else if (componentProperty instanceof ObjectComponentProperty) {
            ObjectComponentProperty objectProperty = (ObjectComponentProperty) componentProperty;
            // Editing is delegated to a handler the property creates for this component, screen
            // and code navigator.
            ObjectPropertyHandler handler = objectProperty.createHandler(component, app, tools.getScreen(), tools.getCodeNavigator());
            field = new ObjectPropertyField(caption, handler);
        } else if (componentProperty instanceof MethodInvokeComponentProperty) {
            field = new MethodInvokeField(caption, component, tools.getCodeNavigator(), app);
        } else if (componentProperty instanceof ResourceViewResourceComponentProperty) {
            field = new ResourceField(caption, new ResourceEditor(app));
        } else if (componentProperty == ComponentProperties.ID) {
            field = new ComponentIdFiled(caption, component, tools.getComponentHierarchy());
        } else {
            field = new TextField(caption);
            ((TextField) field).setImmediate(true);
            ((TextField) field).setNullRepresentation("");
        }

        // ID gets its own validator and change listener, and its initial value comes from
        // tools.getComponentId instead of componentProperty.getValue.
        if (componentProperty == ComponentProperties.ID) {
            field.addValidator(new Validator() {
                @Override
                public void validate(Object o) throws InvalidValueException {
                    // Checks run in order: empty, allowed characters, then uniqueness. Example:
                    // main-btn_2 passes the pattern, main btn fails on the space, and an id
                    // reported by idExists fails last.
                    if (o == null || ((String) o).isEmpty())
                        throw new InvalidValueException("Id is empty");
                    if (!Pattern.matches("^([a-z]|[A-Z]|[0-9]|_|-)*$", (String) o)) {
                        throw new InvalidValueException(
                                "Id contains not alphanumerical char or -/_: " + component.getClass().getName());
                    }

                    if (tools.idExists((String) o)) {
                        throw new InvalidValueException("Another component contains the same id");
                    }
                }
            });

            field.setValue(tools.getComponentId(component));
            // The id is locked when the component carries the inherited or modified style name;
            // the task editability check below cannot unlock it.
            field.setReadOnly(ComponentHelper.containsStyleName(component, "inherited", "modified"));
            // oldValueMap keeps the id last applied, so the next rename knows which link values to
            // rewrite.
            oldValueMap.put(componentProperty, tools.getComponentId(component));

            field.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                    // Only a valid id different from the component's current one is applied. After
                    // setProperty, links holding the previous id are rewritten and the new id is
                    // remembered. Example: renaming okBtn to saveBtn turns every matching link
                    // value okBtn into saveBtn.
                    if (field.isValid()) {
                        String id = (String) field.getValue();
                        if (id != null && !id.equals(tools.getComponentId(component))) {
                            changeManager.setProperty(component, componentProperty, id);
                            updateIdDependencies(oldValueMap.get(componentProperty), id);
                            oldValueMap.put(componentProperty, id);
                        }
                    }
                }
            });
        } else {
            if (componentProperty == GuiComponentProperties.FIELD_GROUP_FIELD_CAPTION_WIDTH) {
                field.addValidator(new CaptionWidthValidator());
            } else if (componentProperty == GuiComponentProperties.PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL) {
                field.addValidator(new PivotUnusedPropertiesValidator());
            }

            // Value loading failures are printed and swallowed, so one unreadable property does
            // not stop the rest of the sheet from being built.
            try {
                if (component != null) {
                    Object value = componentProperty.getValue(component);
                    if (field instanceof AbstractSelect) {
                        AbstractSelect select = (AbstractSelect) field;

                        // Selects use string ids, so the value is turned into a string and an
                        // empty string is treated as no value. A value missing from the options is
                        // added as an extra item so it can still be shown; only NON_STRICT items
                        // get a caption, and others keep the empty default caption.
                        String string = value == null ? null : Strings.emptyToNull(value.toString());
                        if (string != null && !select.containsId(string)) {
                            Item item = select.addItem(string);
                            if (optionsType == ComponentProperty.OptionsType.NON_STRICT) {
                                item.getItemProperty(OPTIONS_PROP_ID).setValue(string);
                            }
                        }

                        select.select(string);

                    } else FormHelper.setPropertyValue(field, value);
                }
            } catch (Exception e) {
                System.out.println("Could not get value for " + componentProperty);
                e.printStackTrace();
            }
        }
        // Task editability can only lock a field, never unlock one that is already read-only.
        if (!field.isReadOnly() && component != null) {
            boolean taskIsolationEditable = ComponentEditability.isEditable(component);
            field.setReadOnly(!taskIsolationEditable);
        }
        // The property is stored as the field's data because the text change listener from
        // createLocalizableTextField reads it from there.
        if (field instanceof LocalizableTextField) {
            ((LocalizableTextField) field).setData(componentProperty);
        }
        updateFieldInheritanceStyle(field, componentProperty);
        // Putting the field here as well covers the grid position fields built in the constructor,
        // whose callers do not add them to the map.
        propertyToFieldMap.put(componentProperty, field);

        // FieldListener writes through the inheritance updater and the anonymous listener reports
        // to the PropertyChangeManager. Both read this.component when the event arrives, not the
        // component the field was built for, which is what lets the reused position fields follow
        // the selection.
        FieldListener listener = new FieldListener(componentProperty, field);
        propertyToFieldListenerMap.put(componentProperty, listener);
        field.addValueChangeListener(listener);

        field.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                if (field.isValid()) {
                    changeManager.setProperty(component, componentProperty, valueChangeEvent.getProperty().getValue());
                }
            }
        });

        // checkEnabled disables a method-invoke action button when the screen controller is not
        // editable; checkRequired marks fields the component lists as required.
        checkEnabled(componentProperty, field);
        checkRequired(componentProperty, field);
        return field;
    }

    /**
     * The caption is still set at this point, so for a property named width the message reads
     * "Field width is required".
     */
    private void checkRequired(ComponentProperty componentProperty, Field field) {
        if (component instanceof HasRequiredProperties &&
                ((HasRequiredProperties) component).getRequiredProperties().contains(componentProperty)) {
            field.setRequired(true);
            field.setRequiredError("Field " + field.getCaption() + " is required");
        }
    }

    private void checkEnabled(ComponentProperty componentProperty, Field field) {
        if (componentProperty instanceof MethodInvokeComponentProperty && field instanceof ActionField) {
            ((ActionField) field).getButton().setEnabled(tools.getScreen().isControllerEditable());
        }
    }

    /**
     * Visits every component reached from ModelHelper.findLayout(component) and, for each link
     * property valid on that child, replaces a value equal to oldVal with newVal. Values are
     * written with setValue directly, not through the change manager or inheritance updater.
     * Inside the visitor, component is the visited child and shadows the editor's field.
     */
    final void updateIdDependencies(final Object oldVal, final Object newVal) {
        ModelHelper.acceptChildrenRecursively(ModelHelper.findLayout(component), new ModelHelper.ComponentVisitor() {
            @Override
            public boolean doIt(ComponentProperties componentProperties, Component component) {
                Iterator<ComponentProperty> i = componentProperties.getProperties().iterator();
                ComponentProperty componentProperty;
                while (i.hasNext()) {
                    componentProperty = i.next();
                    if (componentProperty instanceof ComponentLinkProperty) {
                        ComponentLinkProperty componentLinkProperty = (ComponentLinkProperty) componentProperty;
                        if (componentLinkProperty.isLink() && componentLinkProperty.isValid(component)) {
                            Object value = componentProperty.getValue(component);
                            // A null oldVal matches nothing, so no link is rewritten when no
                            // previous id was recorded.
                            if (oldVal != null && oldVal.equals(value)) {
                                componentProperty.setValue(component, newVal);
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Both style names are removed first so a reused field does not keep a stale marker; the
     * inheritance map, keyed by property name, then decides which to add. No entry or any other
     * state leaves the field unstyled, and non-Inheritable components leave the styles untouched.
     */
    final void updateFieldInheritanceStyle(Field field, ComponentProperty componentProperty) {
        if (component instanceof Inheritable) {
            field.removeStyleName("inherited");
            field.removeStyleName("modified");
            InheritanceState state = (InheritanceState) ((Inheritable) component).getInheritanceMap().get(componentProperty.getProperty());
            if (state != null) {
                switch (state) {
                    case INHERITED:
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
     * An icon field is a localizable text field with one extra action, shown with the ellipsis
     * icon, that opens icon selection for the screen's module for this text field.
     */
    private Field createIconField(String caption) {
        LocalizableTextField textField = createLocalizableTextField(caption);
        Map icons = new HashMap<>();
        icons.put(FontAwesome.ELLIPSIS_H, new IconSelectAction(app, tools.getScreen().getModule(), textField));
        textField.setActions(icons);
        return textField;
    }

    /**
     * Typed text is copied into the field value and sent straight to the change manager on every
     * text change, using the property that createField stores in the field's data.
     */
    private LocalizableTextField createLocalizableTextField(String caption) {
        LocalizableTextField textField = new LocalizableTextField(caption);
        textField.setTextChangeListener(new FieldEvents.TextChangeListener() {
            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                textField.setValue(event.getText());
                changeManager.setProperty(component, (ComponentProperty) textField.getData(),
                        event.getText());
            }
        });
        return textField;
    }

    /**
     * Items are the option values; the action looks the selected value up as a screen name and
     * publishes an OpenScreenEvent, or shows a tray notification when no screen matches.
     */
    private Field createIFrameScreenField(Map<Object, String> options) {
        LookupPickerField field = new LookupPickerField();
        options.values().forEach(field::addItem);
        field.setFilteringMode(FilteringMode.CONTAINS);
        field.setNullSelectionAllowed(false);

        EventBus eventBus = app.getBean(EventBus.class);
        LookupPickerField.Action action = new LookupPickerField.Action("goToScreen") {
            @Override
            protected void actionPerformed(com.vaadin.ui.Button.ClickEvent event, Object target) {
                Screen screen = project.findScreenByName((String) field.getValue());
                if (screen != null) eventBus.publish(new OpenScreenEvent(screen));
                else app.showTrayNotification("Please select screen");

            }
        };
        action.setIcon(FontAwesome.ARROW_RIGHT);
        action.setDescription("Open screen");
        field.addAction(action);
        return field;
    }

    /**
     * The caption is the raw property name, the same string used for sorting and as the
     * inheritance map key.
     */
    static String getPropertyName(ComponentProperty prop) {
        return prop.getProperty();
    }

    /**
     * Looks the field up by property only, ignoring the component argument; a property without a
     * field is logged as a warning.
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
     * Bound to one property and field; it acts on whichever component the editor holds when an
     * event arrives.
     */
    private class FieldListener implements Property.ValueChangeListener {

        private Field field;

        private ComponentProperty componentProperty;

        private FieldListener(ComponentProperty componentProperty, Field field) {
            this.field = field;
            this.componentProperty = componentProperty;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
            // Invalid values are not written, but the inheritance style is refreshed in every
            // case. Localizable properties are also marked MODIFIED through the inheritance
            // updater before the style is re-read.
            if (field.isValid()) {
                if (componentProperty instanceof Localizable) {
                    inheritanceManager.setComponentProperty(component, componentProperty, field.getValue());
                    inheritanceManager.markComponentPropertyChanged(component, componentProperty.getProperty(), InheritanceState.MODIFIED, false);
                } else {
                    inheritanceManager.setComponentProperty(component, componentProperty, field.getValue());
                }
                checkEnabledOrDisabled();
            }
            updateFieldInheritanceStyle(field, componentProperty);
        }

        /**
         * Only TEXT_CHANGE_EVENT_MODE drives another field: selecting LAZY or TIMEOUT enables the
         * TEXT_CHANGE_TIMEOUT field, and any other mode disables it. Nothing happens when the mode
         * field is not a combo box or has no value.
         */
        private void checkEnabledOrDisabled() {
            if (componentProperty == GuiComponentProperties.TEXT_CHANGE_EVENT_MODE) {
                ComboBox comboBox = null;
                if (field instanceof ComboBox) comboBox = (ComboBox) field;
                if (comboBox != null && comboBox.getValue() != null) {
                    String value = comboBox.getValue().toString();
                    AbstractTextField timeoutField = (AbstractTextField) propertyToFieldMap
                            .get(GuiComponentProperties.TEXT_CHANGE_TIMEOUT);
                    timeoutField.setEnabled(value.equals("LAZY") || value.equals("TIMEOUT"));
                }
            }
        }
    }
}
