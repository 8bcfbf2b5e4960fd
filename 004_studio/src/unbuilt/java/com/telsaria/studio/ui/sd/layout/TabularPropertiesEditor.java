/*
 * Builds the property panel for the component selected in the layout editor and keeps it in step
 * with the model. The constructor creates two grids once: a fixed one for the four grid placement
 * properties, whose fields survive every selection, and a two-column label/field grid that
 * setComponent clears and refills. createField picks a field kind per property, loads the current
 * value, sets read-only state and inheritance style, and attaches a FieldListener that writes
 * edits through the PropertyChangeManager. The editor also listens to that manager and pushes
 * reported changes back into fields via propertyToFieldMap, and renaming the id rewrites dependent
 * references through IdDependencyVisitor.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.versions.ProjectGroups;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.groups.ProjectGroupType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.ButtonAction;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.util.ComponentRules;
import com.telsaria.studio.ui.screennavigator.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.components.GridLayoutColumnsField;
import com.telsaria.studio.ui.sd.layout.components.MarginsField;
import com.telsaria.studio.ui.sd.layout.components.PresetSizeField;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.components.htmltemplate.HtmlTemplateField;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedWidth;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Link;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.TimeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.LogoutButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.NewWindowButton;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnmodifiableXmlComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.datefield.Resolution;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TabularPropertiesEditor extends VerticalLayout implements PropertyChangeManager.ComponentPropertyListener {

    private static final String STYLENAME = "property-editor";
    /**
     * Container property id that holds each combo box option's caption, while item ids hold the
     * stored value as text.
     */
    public static final String OPTIONS_PROP_ID = "Name";
    /**
     * The component being edited, package-private because the listener and action classes read it.
     * It stays null until setComponent is first called, and createField tolerates that by skipping
     * value loading.
     */
    Component component;
    App app;
    private Project project;
    EditorTools tools;
    InheritanceManager inheritanceManager;
    PropertyChangeManager changeManager;

    /**
     * One field per shown property, filled by createField. Entries for the four placement
     * properties persist across selections, and all others are dropped on setComponent.
     */
    protected Map<ComponentProperty, Field> propertyToFieldMap = new HashMap<>();
    private Map<ComponentProperty, FieldListener> propertyToFieldListenerMap = new HashMap<>();
    /**
     * Last known value per property. It is seeded with the current id when the id field is built
     * and overwritten by FieldListener on each edit, so the id listener can tell which id is being
     * replaced. This map is not cleared on reselection.
     */
    Map<ComponentProperty, Object> oldValueMap = new HashMap<>();
    
    private Logger log = LoggerFactory.getLogger(getClass());

    private GridLayout gridRowPropLayout;
    /**
     * Placement properties shown in the fixed gridRowPropLayout rather than in the sorted list.
     * clearMap keeps their map entries and createPropertiesContainer skips them.
     */
    private final List<ComponentProperty> gridRowProps = Arrays.asList(
            GuiComponentProperties.GRID_ROW,
            GuiComponentProperties.GRID_COLUMN,
            GuiComponentProperties.GRID_ROWSPAN,
            GuiComponentProperties.GRID_COLSPAN);
    /**
     * Two-column grid with labels in column 0 and fields in the expanding column 1, rebuilt by
     * refresh.
     */
    private GridLayout fieldsLayout;

    public TabularPropertiesEditor(App app, EditorTools tools, InheritanceManager inheritanceManager, PropertyChangeManager changeManager) {
        this.app = app;
        this.project = app.getRequiredBean(Project.class);
        this.addStyleName(STYLENAME);
        this.setSpacing(true);
        this.setWidth(100 ,Unit.PERCENTAGE);
        this.setHeightUndefined();
        this.tools = tools;
        this.inheritanceManager = inheritanceManager;
        // Built while component is still null, so the placement fields start empty;
        // initGridRowPropLayout loads their values later.
        createGridRowPropLayot();
        createPropsLayout();
        // Assigned after the fields exist, which works because FieldListener reads changeManager
        // only when a value changes.
        this.changeManager = changeManager;
        this.changeManager.addListener(this);
    }

    /**
     * The raw property key doubles as the field caption and label text.
     */
    static String getPropertyName(ComponentProperty prop) {
        return prop.getProperty();
    }

    // Hides properties that the project's base platform version does not support
    private boolean checkVersion(ComponentProperty prop) {
        // Rules are checked in order, and the first one that matches decides; a property that no
        // rule names is shown. For example, ICON on a Button fails the isNewIconComponent test,
        // matches nothing else and is always shown, while ICON on a Link depends on
        // supportsLinkIcon.
        String propertyName = prop.getProperty();
        ProjectGroupType baseVersion = project.getBaseProjectsGroup();
        if ("inputPrompt".equals(propertyName)) {
            return ProjectGroups.supportsInputPrompt(baseVersion);
        }
        if (component instanceof Link && (prop == GuiComponentProperties.ICON)) {
            return ProjectGroups.supportsLinkIcon(baseVersion);
        }
        // The time field format is gated by the same check as the link icon.
        if (component instanceof TimeField && prop == GuiComponentProperties.TIME_FIELD_FORMAT) {
            return ProjectGroups.supportsLinkIcon(baseVersion);
        }

        // This one capability also decides the table selection option, the column header option
        // and any split position property.
        boolean sizeLimitSupported = ProjectGroups.supportsFileSizeLimit(baseVersion);
        if (component instanceof FileUploadField && prop == GuiComponentProperties.FILE_SIZE_LIMIT) {
            return sizeLimitSupported;
        }
        if (component instanceof Table
                && (prop == GuiComponentProperties.TABLE_SHOW_SELECTION
                    || prop == GuiComponentProperties.TABLE_COLUMN_HEADER_VISIBLE)) {
            return sizeLimitSupported;
        }
        if (prop instanceof SplitPositionComponentProperty) {
            return sizeLimitSupported;
        }

        boolean extensionsSupported = ProjectGroups.supportsPermittedExtensions(baseVersion);
        if (component instanceof FileUploadField
                && prop == GuiComponentProperties.FILE_UPLOAD_PERMITTED_EXTENSIONS) {
            return extensionsSupported;
        }
        // ICON on components outside the button and link family needs the permitted-extensions
        // capability.
        if (prop == GuiComponentProperties.ICON && isNewIconComponent()) {
            return extensionsSupported;
        }

        // The drop-zone, upload button, upload mode, date range, lookup null option, twin column
        // caption and group box panel options all share the drop-zone capability.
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
                prop == GuiComponentProperties.FILE_UPLOAD_MODE) {
            return ProjectGroups.supportsFileUploadDropZone(baseVersion);
        }

        return true;
    }

    /**
     * True for every component except the listed button types and links. It is consulted only for
     * the ICON property.
     */
    private boolean isNewIconComponent() {
        return !(component instanceof PopupButton)
                && !(component instanceof TableButton)
                && !(component instanceof LogoutButton)
                && !(component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Button)
                && !(component instanceof NewWindowButton)
                && !(component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Link);
    }

    /**
     * Fills fieldsLayout for the current component: the id row comes first, then every other
     * applicable property sorted by name, then, for layouts, the two design-preview rows. The
     * placement grid is shown only when the component accepts GRID_ROW.
     */
    private void createPropertiesContainer() {
        // Seeded with the placement properties so they are not duplicated in the sorted list.
        Set<ComponentProperty> skipList = new HashSet<>(gridRowProps);

        gridRowPropLayout.setVisible(GuiComponentProperties.GRID_ROW.isValid(component));
        // Runs after setVisible because it reloads the fields only when the grid is visible.
        initGridRowPropLayout();

        // The id gets its own top row and is then skipped in the loop; layouts get no id row here.
        if (ComponentProperties.ID.isValid(component) && !(component instanceof Layout)) {
            propertyToFieldMap.put(ComponentProperties.ID, addPropertyToGrid(ComponentProperties.ID, fieldsLayout));
            skipList.add(ComponentProperties.ID);
        }

        List<ComponentProperty> propertyList = new ArrayList<>(ComponentProperties.getProperties());
        // Case-insensitive order by key, so align, Caption and width appear in that order.
        Collections.sort(propertyList, new Comparator<ComponentProperty>() {
            @Override
            public int compare(ComponentProperty o1, ComponentProperty o2) {
                String s1 = o1.getProperty();
                String s2 = o2.getProperty();
                if (s1 != null) {
                    return s1.compareToIgnoreCase(s2);
                }
                return 0;
            }
        });

        // A property is shown only if it applies to the component, the project's base version
        // supports it, it is not deprecated for this component and it is not hidden from this tab.
        for (ComponentProperty prop : propertyList) {
            if (!skipList.contains(prop) &&
                    prop.isValid(component) &&
                    checkVersion(prop) &&
                    !isDeprecatedProperty(prop) &&
                    !doNotShowOnPropertiesTab(prop)) {
                Field field = addPropertyToGrid(prop, fieldsLayout);
                propertyToFieldMap.put(prop, field);
            }
        }

        // Layouts get the preset size and preview mode as full-width rows at the end.
        // doNotShowOnPropertiesTab keeps them out of the loop above, so each appears once.
        if (component instanceof Layout) {
            Label label = new Label("Design layout dimensions");
            label.setWidthUndefined();
            Field field = createField(GuiComponentProperties.LAYOUT_PRESENT_SIZE);
            field.setWidth(100, Unit.PERCENTAGE);
            propertyToFieldMap.put(GuiComponentProperties.LAYOUT_PRESENT_SIZE, field);
            addPropertyFieldWithWrap(label, field);

            Label previewModeLabel = new Label("Preview mode");
            previewModeLabel.setWidthUndefined();
            Field previewModelField = createField(GuiComponentProperties.LAYOUT_PREVIEW_MODE);
            // The separate label carries the text, so the field's own caption is dropped.
            previewModelField.setCaption(null);
            propertyToFieldMap.put(GuiComponentProperties.LAYOUT_PREVIEW_MODE, previewModelField);
            addPropertyFieldWithWrap(previewModeLabel, previewModelField);
        }
    }

    /**
     * Puts a label and a field into one horizontal row that spans both grid columns, letting the
     * field take the remaining width.
     */
    private void addPropertyFieldWithWrap(Label label, Field field) {
        HorizontalLayout hl = new HorizontalLayout();
        hl.setSpacing(true);
        hl.setWidth(100, Unit.PERCENTAGE);
        hl.addComponents(label, field);
        hl.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
        hl.setExpandRatio(field, 1);
        hl.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        hl.setSizeFull();
        // The grid is grown to include the cursor row before the area add, which needs the row to
        // exist. With the cursor at row 7, rows become 8 and the pair fills cells (0,7) to (1,7).
        int cursorY = fieldsLayout.getCursorY();
        fieldsLayout.setRows(cursorY + 1);
        fieldsLayout.addComponent(hl, 0, cursorY, 1, cursorY);
    }

    /**
     * Returns null for a property that has no field on the current panel.
     */
    @Nullable
    public Field getField(ComponentProperty prop) {
        return propertyToFieldMap.get(prop);
    }

    /**
     * Loads the current component's values into the persistent placement fields, whose read-only
     * flag is re-evaluated for that component.
     */
    private void initGridRowPropLayout() {
        if (gridRowPropLayout.isVisible()) {
            for (ComponentProperty prop : gridRowProps) {
                Field field = propertyToFieldMap.get(prop);
                // Read-only is lifted first because a Vaadin field refuses setValue while
                // read-only. It is then set again from the inheritance rule for the new component.
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, prop.getValue(component));
                if (component != null) {
                    field.setReadOnly(!ComponentRules.isUniqueInherited(component));
                }
                updateFieldInheritanceStyle(field, prop);
            }
        }
    }

    private void createPropsLayout() {
        // Starts with one row; adding labels and fields at the cursor and calling newLine grows it
        // downward.
        fieldsLayout = new GridLayout(2, 1);
        fieldsLayout.setHideEmptyRowsAndColumns(true);
        fieldsLayout.setWidth(100, Unit.PERCENTAGE);
        fieldsLayout.setStyleName("properties-tab");
        fieldsLayout.setMargin(true);
        fieldsLayout.setSpacing(true);
        fieldsLayout.setColumnExpandRatio(1, 1);
        addComponent(fieldsLayout);
    }

    private void createGridRowPropLayot() {
        // Four columns by two rows hold the four label/field pairs. Row 0 has GRID_ROW and
        // GRID_COLUMN, row 1 has GRID_ROWSPAN and GRID_COLSPAN, and field columns 1 and 3 expand.
        gridRowPropLayout = new GridLayout(4, 2);
        gridRowPropLayout.setHideEmptyRowsAndColumns(true);
        gridRowPropLayout.setWidth(100, Unit.PERCENTAGE);
        gridRowPropLayout.setMargin(true);
        gridRowPropLayout.setSpacing(true);
        gridRowPropLayout.setColumnExpandRatio(1, 1);
        gridRowPropLayout.setColumnExpandRatio(3, 1);
        addComponent(gridRowPropLayout);
        // These fields are created once and registered in propertyToFieldMap by createField, so
        // later selections reuse them.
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

    private Field addPropertyToGrid(ComponentProperty prop, GridLayout grid) {
        Field field = createField(prop);
        // The caption set by createField is copied to a separate label in column 0 and then
        // removed from the field, which goes in column 1. newLine then starts the next row.
        Label label = new Label(field.getCaption());
        label.setWidthUndefined();
        grid.addComponent(label);
        grid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        field.setCaption(null);
        field.setWidth(100, Unit.PERCENTAGE);
        grid.addComponent(field);
        grid.setComponentAlignment(field, Alignment.MIDDLE_RIGHT);
        grid.newLine();
        return field;
    }

    /**
     * FORMATTER is hidden only for text fields; other components still list it.
     */
    private boolean isDeprecatedProperty(ComponentProperty prop) {
        return component instanceof TextField && GuiComponentProperties.FORMATTER == prop;
    }

    /**
     * Switching components drops every field and listener entry except the placement ones, then
     * rebuilds the panel.
     */
    public void setComponent(Component component) {
        this.component = component;
        clearMap(propertyToFieldListenerMap);
        clearMap(propertyToFieldMap);

        refresh();
    }

    public void clearMap(Map<ComponentProperty, ?> map) {
        // Keys are collected first and removed afterwards, because removing while iterating keySet
        // would throw ConcurrentModificationException.
        List<ComponentProperty> keysToRemove = new ArrayList<>();
        for (ComponentProperty key : map.keySet()) {
            if (!gridRowProps.contains(key))
                keysToRemove.add(key);
        }
        for (ComponentProperty key : keysToRemove) {
            map.remove(key);
        }
    }

    /**
     * Hidden here are unmodifiable XML properties, the UNKNOWN placeholder, and, for layouts, the
     * two preview settings that get their own rows.
     */
    private boolean doNotShowOnPropertiesTab(ComponentProperty prop) {
        return prop instanceof UnmodifiableXmlComponentProperty
                || prop == ComponentProperties.UNKNOWN
                || (component instanceof Layout && (prop == GuiComponentProperties.LAYOUT_PRESENT_SIZE
                || prop == GuiComponentProperties.LAYOUT_PREVIEW_MODE));
    }

    private void refresh() {
        // Only fieldsLayout is cleared; gridRowPropLayout and its fields stay.
        fieldsLayout.removeAllComponents();
        createPropertiesContainer();
    }

    /**
     * Builds one editor field, whose kind is chosen by the first matching branch. Specific
     * properties are checked first, then any property with options becomes a combo box, then the
     * value type decides. A STRING property that has options therefore gets a combo box, not a
     * text field. After that, the value is loaded, read-only state and style are applied, and
     * listeners are attached.
     */
    private Field createField(final ComponentProperty property) {
        Map<?, ?> options = null;
        ComponentProperty.OptionsType optionsType = property.getOptionsType();
        // Options are fetched only for properties that declare an options type; otherwise options
        // stays null and the combo branch is skipped.
        if (optionsType != ComponentProperty.OptionsType.NONE)
            options = property.getOptions(component, tools.getScreen());
        String propertyName = getPropertyName(property);

        Field valueField;
        if (property == GuiComponentProperties.WIDTH || property == GuiComponentProperties.HEIGHT) {
            // A component with a fixed undefined width or height passes that size to the field;
            // other components pass null.
            SizeValue undefinedSize = null;
            if (property == GuiComponentProperties.WIDTH && component instanceof FixedUndefinedWidth) {
                undefinedSize = ((FixedUndefinedWidth) component).getUndefinedWidth();
            } else if (property == GuiComponentProperties.HEIGHT && component instanceof FixedUndefinedHeight){
                undefinedSize = ((FixedUndefinedHeight) component).getUndefinedHeight();
            }
            valueField = new SizeTextField(undefinedSize);
            valueField.setCaption(propertyName);
            ((SizeTextField) valueField).setImmediate(true);
        } else if (property == GuiComponentProperties.HTML_BOX_TEMPLATE) {
            valueField = new HtmlTemplateField(app, component);
        } else if (property instanceof SplitPositionComponentProperty) {
            valueField = new TextField();
            ((TextField) valueField).setNullRepresentation("");
            valueField.setCaption(propertyName);
            ((TextField) valueField).setImmediate(true);
        } else if (property == GuiComponentProperties.LAYOUT_PRESENT_SIZE) {
            valueField = new PresetSizeField(tools.getScreen());
            valueField.setCaption(null);
        } else if (property == GuiComponentProperties.MARGIN) {
            valueField = new MarginsField();
            valueField.setCaption(propertyName);
        } else if (property == GuiComponentProperties.GRID_COLUMNS) {
            valueField = new GridLayoutColumnsField();
            valueField.setCaption(propertyName);
        } else if (options != null) {
            ComboBox combo;
            // STRICT lists accept only the given options, and any other options type lets the user
            // type a new value.
            if (optionsType == ComponentProperty.OptionsType.STRICT) {
                combo = new ComboBox(propertyName);
                combo.setNewItemsAllowed(false);
            } else {
                combo = new ComboBox(propertyName);
                combo.setNewItemsAllowed(true);
                combo.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                    @Override
                    public void addNewItem(String newItemCaption) {
                        // The typed text becomes both the item id and its caption, and that text
                        // becomes the value.
                        Item addedItem = combo.addItem(newItemCaption);
                        // addItem returns null when an item with that id already exists, and the
                        // existing item is then just selected.
                        if (addedItem != null) {
                            addedItem.getItemProperty(OPTIONS_PROP_ID).setValue(newItemCaption);
                        }
                        combo.select(newItemCaption);
                    }
                });
            }
            // The user cannot pick an empty entry.
            combo.setNullSelectionAllowed(false);
            combo.setImmediate(true);
            combo.addContainerProperty(OPTIONS_PROP_ID, String.class, "");
            // Option keys become string item ids, and option values become captions through
            // OPTIONS_PROP_ID. An entry with key 1 and value Left stores "1" and shows Left.
            for (Map.Entry<?, ?> opt : options.entrySet()) {
                combo.addItem(opt.getKey().toString()).getItemProperty(OPTIONS_PROP_ID).setValue(opt.getValue());
            }
            combo.setItemCaptionPropertyId(OPTIONS_PROP_ID);
            combo.setFilteringMode(FilteringMode.CONTAINS);
            valueField = combo;
        } else if (property.getType() == ComponentProperty.Type.STRING) {
            if (property instanceof Localizable) {
                if (property == GuiComponentProperties.ICON
                        || property == GuiComponentProperties.TOKEN_LIST_ADD_BUTTON_ICON
                        || property == GuiComponentProperties.TOKEN_LIST_CLEAR_BUTTON_ICON
                        || property == GuiComponentProperties.FILE_UPLOAD_BUTTON_ICON
                        || property == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_ICON) {
                    valueField = createIconField(propertyName);
                } else {
                    valueField = createLocalizableTextField(propertyName);
                }
            } else {
                valueField = new TextField(propertyName);
                ((TextField) valueField).setNullRepresentation("");
                ((TextField) valueField).setImmediate(true);
            }
        } else if (property.getType() == ComponentProperty.Type.BOOLEAN) {
            valueField = new CheckBox(propertyName);
            ((CheckBox) valueField).setImmediate(true);
        } else if (property.getType() == ComponentProperty.Type.LAYOUT) {
            if (property instanceof Localizable) {
                valueField = createLocalizableTextField(propertyName);
            } else {
                valueField = new TextField(propertyName);
                ((TextField) valueField).setImmediate(true);
            }
        } else if (property.getType() == ComponentProperty.Type.RESOURCE) {
            valueField = new TextField(propertyName);
            ((TextField) valueField).setDescription("Resource URL<br/>ComponentProperty http:// and theme:// supported");
            ((TextField) valueField).setImmediate(true);
        } else if (property.getType() == ComponentProperty.Type.DATE) {
            PopupDateField pdf = new PopupDateField(propertyName);
            pdf.setDateFormat("yyyy-MM-dd HH:mm");
            pdf.setResolution(Resolution.YEAR);
            pdf.setResolution(Resolution.MONTH);
            pdf.setResolution(Resolution.DAY);
            pdf.setResolution(Resolution.HOUR);
            // Each resolution call replaces the previous one, so MINUTE remains, matching the
            // minute-level date format.
            pdf.setResolution(Resolution.MINUTE);
            pdf.setLocale(Locale.UK);
            valueField = pdf;
        } else if (property instanceof ObjectComponentProperty) {
            ObjectPropertyHandler handler = ((ObjectComponentProperty) property).createHandler(component, app, tools.getScreen(), tools.getCodeNavigator());
            valueField = new ObjectPropertyField(propertyName, handler);

        } else if (property instanceof MethodInvokeComponentProperty) {
            valueField = new MethodInvokeField(propertyName, component, tools.getCodeNavigator(), app);
        } else if (property == ComponentProperties.ID) {
            valueField = new ComponentIdFiled(propertyName, component, tools.getComponentHierarchy());
        } else {
            valueField = new TextField(propertyName);
            ((TextField)valueField).setImmediate(true);
            ((TextField) valueField).setNullRepresentation("");
        }

        // The id field gets a uniqueness check, read-only state from the component's style names
        // and an extra listener for renames; other properties only load their value.
        if (property == ComponentProperties.ID) {
            // Empty ids pass, and any other value already in the screen's used-id set fails with
            // Id already used.
            valueField.addValidator(new AbstractStringValidator("Id already used") {
                @Override
                protected boolean isValidValue(String value) {
                    return Strings.isNullOrEmpty(value)
                            || !tools.getScreen().getIdsUsed().contains(value);
                }
            });
            // Set before the listeners are attached, so loading the current id does not count as
            // an edit.
            valueField.setValue(tools.getComponentId(component));
            valueField.setReadOnly(ComponentHelper.containsStyleName(component, "inherited", "modified"));
            // Seeds the previous id for the first rename.
            oldValueMap.put(property, tools.getComponentId(component));
            valueField.addValueChangeListener(new IdValueChangeListener(this, property));
        } else {
            try {
                // With no component selected, the field stays empty.
                if (component != null) {
                    Object propertyValue = property.getValue(component);

                    if (valueField instanceof AbstractSelect) {
                        AbstractSelect selectField = (AbstractSelect) valueField;
                        String strOptionId = propertyValue == null ? null : propertyValue.toString();
                        // A stored value missing from the options is added so it can still be
                        // selected. Only NON_STRICT gives it its own text as caption; otherwise it
                        // keeps the container's default empty caption.
                        if (strOptionId != null && !selectField.containsId(strOptionId)) {
                            Item newItem = selectField.addItem(strOptionId);
                            if (optionsType == ComponentProperty.OptionsType.NON_STRICT) {
                                newItem.getItemProperty(OPTIONS_PROP_ID).setValue(strOptionId);
                            }
                        }
                        selectField.select(strOptionId);
                    } else {
                        FormHelper.setPropertyValue(valueField, propertyValue);
                    }
                }
            } catch (Exception e) {
                // Read failures leave the field empty and are printed rather than stopping the
                // panel build.
                System.out.println("Could not get value for " + property);
                e.printStackTrace();
            }
        }

        // An already read-only field stays read-only. Otherwise the field is editable only when
        // ComponentRules.isUniqueInherited accepts the component.
        if (!valueField.isReadOnly() && component != null) {
            valueField.setReadOnly(!ComponentRules.isUniqueInherited(component));
        }

        updateFieldInheritanceStyle(valueField, property);

        propertyToFieldMap.put(property, valueField);
        // All values above were set before these listeners exist, so building the panel writes
        // nothing back to the model.
        FieldListener listener = new FieldListener(this, property, valueField);
        propertyToFieldListenerMap.put(property, listener);

        valueField.addValueChangeListener(listener);
        // Marks the layout dirty on every change, including changes whose write FieldListener
        // rejected.
        valueField.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                tools.getLayoutEditor().markAsDirty();
            }
        });
        checkEnabled(property, valueField);

        return valueField;
    }

    private void checkEnabled(ComponentProperty property, Field valueField) {
        // Method-invoke buttons are enabled only when the screen's controller is editable.
        if (property instanceof MethodInvokeComponentProperty && valueField instanceof ActionField) {
            ((ActionField) valueField).getButton().setEnabled(tools.getScreen().isControllerEditable());
        }
    }

    /**
     * Clears both markers and adds the one matching the component's recorded InheritanceState for
     * this property key. Any other or missing state leaves the field unmarked, and fields are left
     * as they are when the component is not Inheritable.
     */
    final void updateFieldInheritanceStyle(Field field, ComponentProperty prop) {
        if (component instanceof Inheritable) {
            field.removeStyleName("inherited");
            field.removeStyleName("modified");
            Inheritable inheritableComp = (Inheritable) component;
            InheritanceState inheritState = (InheritanceState) inheritableComp.getInheritanceMap().get(prop.getProperty());
            if (inheritState != null) {
                switch (inheritState) {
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
     * A localizable field plus an ellipsis button that opens the icon editor.
     */
    private Field createIconField(String propertyName) {
        LocalizableTextField field = createLocalizableTextField(propertyName);
        Map<Resource, ButtonAction> buttons = new HashMap<>();
        buttons.put(FontAwesome.ELLIPSIS_H, new IconEditAction(this, field));
        field.setExtraActions(buttons);
        return field;
    }

    /**
     * The field's main action opens the localized message editor for the property.
     */
    private LocalizableTextField createLocalizableTextField(String propertyName) {
        LocalizableTextField field = new LocalizableTextField(propertyName);
        field.setAction(new MessageEditAction(this, field));
        return field;
    }

    @Override
    public void componentPropertyChange(Component component, ComponentProperty property, Object value) {
        // Mirrors a reported change into the shown field. A property with no field on the panel,
        // such as one filtered out by checkVersion, is only logged.
        Field field = propertyToFieldMap.get(property);
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        } else {
            log.warn("Field not found for " + property);
        }
    }

    final void updateIdDependencies(final Object prevId, final Object currId) {
        // Every descendant of the layout containing the edited component is visited with the old
        // and new id.
        Component mainLayout = ModelHelper.findLayout(component);
        ModelHelper.acceptChildrenRecursively(mainLayout, new IdDependencyVisitor(this, prevId, currId));
    }
}
